import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a TextMenu: a selectable entry or command (type 0), a text line (1), a "go to
 * menu data" command (3), a score row (7) or a toggle (8). Its caption is text if set, else
 * RacingCanvas.texts[ids[optionIndex]] (after texts[labelId] if labelId is set), else data if it
 * is a String. An Image in data is drawn instead of a caption.
 */
public final class MenuItem {

	public int type;

	/** Target menu (type 3), caption String, Image, or null */
	public Object data;

	/** Text ids of the choices, cycled by optionIndex; ids[0] is also the soft key command id. */
	public int[] ids;

	public int optionIndex;

	/** Font; TextMenu sets 0 or 1 on type 0 items when it paints them. */
	public int font;

	/** Gap below the item */
	public int spacing;

	public int targetId = -1;

	/** Keeps the right soft key from firing while this item is selected. */
	public boolean consumesBack;

	/** Caption that overrides the text ids */
	public String text;

	/** Text id of a label drawn before the chosen option, -1 for none */
	public int labelId = -1;

	public byte tag;

	/** Non-zero draws the item in the highlight font 1 */
	public int highlighted;

	/** X of the second column of a score row */
	private int columnX;

	public MenuItem(int type, int textId) {
		this(type, textId, null);
	}

	/** A textId of -1 means no caption from the texts. */
	public MenuItem(int type, int textId, Object data) {
		this(type, textId < 0 ? null : new int[] { textId }, data);
	}

	public MenuItem(int type, int[] ids, Object data) {
		this.type = type;
		this.ids = ids;
		this.data = data;
		// Text lines are wrapped in font 2; entries and rows use font 0, like the unselected
		// entries that TextMenu paints.
		if (type == 1) {
			font = 2;
			spacing = 1;
		} else
			spacing = 6;
	}

	/** A score row: left at x 0, right at x. */
	public MenuItem(int type, String left, String right, int x) {
		this(type, null, right);
		text = left;
		columnX = x;
	}

	public boolean isSelectable() {
		return type == 0 || type == 8;
	}

	private int currentFont() {
		return highlighted != 0 ? 1 : font;
	}

	private String caption() {
		if (text != null)
			return text;
		if (ids != null) {
			String s = RacingCanvas.texts[ids[optionIndex]];
			if (labelId >= 0)
				s = RacingCanvas.texts[labelId] + " " + s;
			return s;
		}
		if (data instanceof String)
			return (String) data;
		return null;
	}

	public int getHeight() {
		if (data instanceof Image)
			return ((Image) data).getHeight();
		return TextRenderer.lineHeight(currentFont());
	}

	public int getWidth() {
		if (data instanceof Image)
			return ((Image) data).getWidth();
		return TextRenderer.stringWidth(currentFont(), caption());
	}

	/** Draws the item at the origin of g, aligned by anchor. */
	public void paint(Graphics g, int anchor) {
		if (data instanceof Image) {
			g.drawImage((Image) data, 0, 0, anchor);
			return;
		}
		TextRenderer.drawText(currentFont(), caption(), 0, 0, anchor);
		if (type == 7)
			TextRenderer.drawText(currentFont(), (String) data, columnX, 0, anchor);
	}
}
