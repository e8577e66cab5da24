import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font text renderer. Draws on the static GMIDlet.g, so text follows the current
 * translation and clip of that Graphics.
 * 
 * Layout of the resource /font (big-endian, as DataInputStream reads it; written by
 * tools/gen_font.py):
 * 
 * <pre>
 * u8  fontCount
 * per font f = 0..fontCount-1:
 *     u8  type (0)          \  one image record, read by GMIDlet.readDiffImageNew with
 *     s16 rawLength (1)      } index f, colorVariant 0 and bMenu false; it loads the glyph
 *     u8  raw[rawLength]    /  sheet /font&lt;f&gt;.png and discards the raw bytes
 *     u8  height            cell height of every glyph, the line height
 *     u8  ascent            rows above the baseline, for the BASELINE anchor
 *     u8  firstChar         code of the first glyph
 *     u8  charCount
 *     u8  width[charCount]  advance of each glyph; the glyphs sit side by side in one row of
 *                           the sheet, starting at x 0, each width[i] x height pixels
 * </pre>
 * 
 * Characters outside firstChar..firstChar+charCount-1 have width 0 and are not drawn.
 */
public final class TextRenderer {

	private static Image[] images;

	private static int[] heights;

	private static int[] ascents;

	private static int[] firstChars;

	/** Advance of each glyph, per font */
	private static int[][] widths;

	/** X of each glyph in the sheet, per font */
	private static int[][] offsets;

	public static void loadFont(DataInputStream dis) throws IOException {
		int count = dis.readUnsignedByte();
		// New arrays on every load, because readDiffImageNew only fills empty slots.
		images = new Image[count];
		short[] variants = new short[count];
		heights = new int[count];
		ascents = new int[count];
		firstChars = new int[count];
		widths = new int[count][];
		offsets = new int[count][];
		for (int f = 0; f < count; f++) {
			GMIDlet.readDiffImageNew(dis, images, variants, f, 0, false);
			heights[f] = dis.readUnsignedByte();
			ascents[f] = dis.readUnsignedByte();
			firstChars[f] = dis.readUnsignedByte();
			int n = dis.readUnsignedByte();
			widths[f] = new int[n];
			offsets[f] = new int[n];
			int x = 0;
			for (int i = 0; i < n; i++) {
				offsets[f][i] = x;
				x += widths[f][i] = dis.readUnsignedByte();
			}
		}
	}

	/** True if font f was loaded; false before loadFont or after a failed load. */
	private static boolean hasFont(int f) {
		return widths != null && f >= 0 && f < widths.length && widths[f] != null;
	}

	public static int lineHeight(int font) {
		if (!hasFont(font))
			return 0;
		return heights[font];
	}

	public static int charWidth(int font, char c) {
		if (!hasFont(font))
			return 0;
		int i = c - firstChars[font];
		if (i < 0 || i >= widths[font].length)
			return 0;
		return widths[font][i];
	}

	public static int stringWidth(int font, String s) {
		int w = 0;
		if (s != null)
			for (int i = 0; i < s.length(); i++)
				w += charWidth(font, s.charAt(i));
		return w;
	}

	/**
	 * Draws s at (x, y); anchor is LEFT, HCENTER or RIGHT combined with TOP, BOTTOM or BASELINE.
	 */
	public static void drawText(int font, String s, int x, int y, int anchor) {
		if (s == null || s.length() == 0 || !hasFont(font) || images[font] == null)
			return;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(font, s) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(font, s);
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= heights[font];
		else if ((anchor & Graphics.BASELINE) != 0)
			y -= ascents[font];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int w = charWidth(font, c);
			if (w == 0)
				continue;
			// transform 0 is Sprite.TRANS_NONE
			GMIDlet.g.drawRegion(images[font], offsets[font][c - firstChars[font]], 0, w, heights[font], 0, x, y,
					Graphics.TOP | Graphics.LEFT);
			x += w;
		}
	}
}
