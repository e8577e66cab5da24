import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical menu of MenuItems with a scrolling window (firstVisible, visibleCount), one selected
 * item and soft key tiles. It is Runnable so that a shared thread can keep repainting while
 * animating is set.
 */
public final class TextMenu implements Runnable {

	/** Maps command ids to soft key tile frames */
	private final static int[] tileIndex = { 0, 1, 0, 1, 3, 2, 5, 0, 6, 7,

			1, 0, 1, 0, 9, };

	private int leftKeyTile;

	private int rightKeyTile = -1;

	/** Animation thread */ 
	public static Thread refreshThread;

	/** Command handler */
	public RacingCanvas handler; //parent
	
	/**
	 * Shared by every menu and must be set before keyPressed, paint or run are used.
	 */
	public static RacingCanvas gameCanvas; //parent

	public boolean keysDisabled;

	/** Used when menu items do not have their own command. */
	public MenuItem leftItem, rightItem;

	/** Item anchor, controls alignment of each menu item. */
	public int textAnchor = Graphics.TOP | Graphics.HCENTER;

	/** X origin of each menu item */
	public int textX = -20;

	/** Y origin (offset) of the first menu item */
	public int contentTop = 38;

	/** Base coordinate used for clipping regions */
	public int baseY = contentTop;

	/** List of menu items */
	public Vector items = new Vector();

	/** The currently selected menu item */
	public MenuItem selectedItem;

	/** The currently selected menu item index */
	public int selectedIndex = -1;

	/** Index of first visible menu item */
	private int firstVisible;

	/** The number of visible menu items */
	private int visibleCount = -1;

	/** Width of this menu */
	public int width;

	/** Height of this menu */
	public int height;

	/** Fixed height of this menu */
	public int fixedHeight = -1;

	/** This flag indicates whether a thread should be continuously refreshed */
	public boolean animating;

	/** Title ID */
	public int titleId = -1;

	/** Screen ID, used to pick soft key labels and titles. */
	public int screenId;

	/** Menu flags; bit 0x08 disables wrap-around selection. */
	public int flags;

	/** Force drawing of the scroll arrows. */
	public boolean hasUpArrow, hasDownArrow;

	public static int pendingCount;

	/**
	 * Order does not matter, because wrapText looks for the earliest occurrence of any of these.
	 */
	private static char[] wordBreakChars = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!' };

	// //////////////////////////////////////////////////////////////////////////

	public TextMenu(int width, int height, int imageId, int titleId) {
		this.width = width;
		this.height = height;
		// A header image, when given, takes its height away from the menu.
		if (imageId >= 0)
			this.height -= GMIDlet.getImageHeight(imageId);
		if (titleId >= 0)
			this.titleId = titleId;
		// Overrides the -20 initializer, so items are always centred on the screen.
		textX = RacingCanvas.centerX;
	}

	// //////////////////////////////////////////////////////////////////////////

	public final void addItem(MenuItem item) {
		items.addElement(item);
	}

	// //////////////////////////////////////////////////////////////////////////

	/** Add a new menu entry. This method is for backwards compatibility. */
	public final MenuItem addText(int type, Object data) {
		// Add string array
		if (type == 2 && data != null) {
			// Type 2 with a String wraps it at the menu width in font 2, adding each line as a
			// type 1 item with spacing 1, and returns null. A String[] is added element by
			// element. Any other object throws ClassCastException.
			if (data instanceof String) {
				// Wrap text
				String[] texts = wrapText((String) data, width, 2);

				for (int i = 0; i < texts.length; i++) {
					MenuItem item = new MenuItem(1, null, texts[i]);
					item.spacing = 1;
					items.addElement(item);
				}
			} else {
				int count = ((String[]) data).length;
				for (int i = 0; i < count; i++)
					addText(2, ((String[]) data)[i]);
			}
			return null;
		}
		MenuItem item = new MenuItem(type, null, data);

		items.addElement(item);
		return item;
	}

	/**
	 * Add word-wrapped entries, accepting a single string or an array of strings
	 */
	public final void addWrappedText(Object textOrArray, int fontId,
			int maxWidth, int spacingBefore) {
		if (textOrArray == null)
			return;

		// Only the first line gets spacingBefore. The array branch goes through addText, so it
		// ignores fontId, maxWidth and spacingBefore.
		if (textOrArray instanceof String) {
			String[] texts = wrapText((String) textOrArray, maxWidth, fontId);

			for (int i = 0; i < texts.length; i++) {
				MenuItem item = new MenuItem(1,
						null, texts[i]);

				item.spacing = i == 0 ? spacingBefore : 1;
				item.font = fontId;
				items.addElement(item);
			}
		} else {
			int count = ((String[]) textOrArray).length;
			for (int i = 0; i < count; i++)
				addText(2, ((String[]) textOrArray)[i]);
		}
	}

	/** Add a possibly word-wrapped menu entry and return its item. */
	public final MenuItem addLabelItem(int type, int textId, Object data) {
		// For type 2 the optional data is added first, then the text for textId. A negative textId
		// adds "Error!" instead.
		switch (type) {
		// Add string array
		case 2:
			if (data != null)
				addText(type, data);
			if (textId >= 0) {
				// Wrap text
				String[] texts = wrapText(RacingCanvas.texts[textId], width,
						2);

				for (int i = 0; i < texts.length; i++)
					items.addElement(new MenuItem(1, null,
							texts[i]));
			} else
				addText(2, "Error!");
			return null;
		default:
			MenuItem item;

			// Add text item (without bullet);
			if (textId != -1)
				item = new MenuItem(type, textId, data);
			else
				item = new MenuItem(type, null, data);

			// Add the item
			items.addElement(item);
			return item;
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	public final void layout() {
		firstVisible = 0;
		selectedIndex = -1;

		// visibleCount must be refitted for firstVisible 0 before it bounds the scan below.
		fitVisibleItems();

		int maxIndex = Math.min(visibleCount, items.size());

		// Scans only the visible window for the first selectable item. If none is found,
		// selectedIndex ends at maxIndex and is clamped to the last visible item. On an empty list
		// it stays -1 and selectedItem is left as it was.
		while (++selectedIndex < maxIndex
				&& !((MenuItem) items.elementAt(selectedIndex)).isSelectable())
			;

		if (selectedIndex == maxIndex)
			selectedIndex = maxIndex - 1;

		if (selectedIndex >= 0) {
			selectedItem = (MenuItem) items.elementAt(selectedIndex);
		}

		updateSoftKeys();
	}

	// //////////////////////////////////////////////////////////////////////////

	private int fitVisibleItems() {
		// Updates the visible count
		int entryHeight = 0;
		// Counts how many items, starting at firstVisible, fit in the clip height. For example,
		// with clipHeight 100 and items of height 30 and spacing 1, the running sums are 31, 62,
		// 93 and 124, so 3 items are visible.
		int lastVisible;
		int itemCount = items.size();
		// fixedHeight overrides the space left below contentTop. The height of image 31, drawn as
		// the scroll arrows in paint, is then reserved from it.
		int maxHeight = height - contentTop;

		// Use fixed height if given
		if (fixedHeight > 0)
			maxHeight = fixedHeight;

		// Get clip height
		int clipHeight = maxHeight - GMIDlet.getImageHeight(31);

		// Get the latest last visible item index
		lastVisible = firstVisible;

		// We need at least one item
		if (!items.isEmpty()) {
			// Go through all item starting from the first visible
			while (lastVisible < itemCount) {
				MenuItem item = (MenuItem) items
						.elementAt(lastVisible);

				// Keep track of the menu's visible item height.
				entryHeight += item.getHeight() + item.spacing;

				// Check if we went over the clip height
				if (entryHeight > clipHeight) {
					// Breaks before lastVisible++, so the item that crosses the limit is not
					// counted. If the first item alone is too tall, visibleCount becomes 0.
					break;
				}

				// Select the next target visible item
				lastVisible++;
			}
		}

		// Calculate the number of visible items
		visibleCount = lastVisible - firstVisible;
		return clipHeight;
	}

	// //////////////////////////////////////////////////////////////////////////

	private void moveSelection(boolean up) {

		if (items.isEmpty()) {
			return;
		}

		if (up) {

			// The up bound is one item above the window, so a single step can scroll by one.
			// Wrapping happens only at that bound and only while flag 0x08 is clear.
			int bound = Math.max(0, firstVisible - 1);

			if (selectedIndex == bound && (flags & 0x08) == 0) {
				// Wrap to bottom
				selectedIndex = items.size() - 1;
				selectedItem = (MenuItem) items
						.elementAt(selectedIndex);
				// Uses the visibleCount of the current window to place the last page, then refits
				// it and advances it until the last item is inside.
				firstVisible = items.size() - visibleCount;
				fitVisibleItems();
				while (selectedIndex >= firstVisible + visibleCount) {
					firstVisible++;
					fitVisibleItems();
				}
				updateSoftKeys();
				return;
			}

			// Skips non-selectable items but never goes past the bound, so it may stop on a
			// non-selectable item.
			while (selectedIndex > bound) {
				selectedIndex--;

				MenuItem item = (MenuItem) items
						.elementAt(selectedIndex);

				if (item.isSelectable())
					break;
			}

			// Scrolls one item at a time and refits after each step, because item heights differ.
			while (selectedIndex < firstVisible) {
				firstVisible--;
				fitVisibleItems();
			}
		} else {
			// The down bound is the first item below the window, clamped to the last index.
			int bound = Math.min(items.size() - 1, firstVisible
					+ visibleCount);

			if (selectedIndex == bound && (flags & 0x08) == 0) {
				// Wrap to top
				selectedIndex = 0;
				selectedItem = (MenuItem) items
						.elementAt(selectedIndex);
				firstVisible = 0;
				fitVisibleItems();
				updateSoftKeys();
				return;
			}

			while (selectedIndex < bound) {
				selectedIndex++;

				MenuItem item = (MenuItem) items
						.elementAt(selectedIndex);

				if (item.isSelectable())
					break;
			}

			// Advances the window until the selection is inside it, refitting each time.
			while (selectedIndex >= firstVisible + visibleCount) {
				firstVisible++;
				fitVisibleItems();
			}
		}

		selectedItem = (MenuItem) items.elementAt(selectedIndex);

		updateSoftKeys();
	}

	// //////////////////////////////////////////////////////////////////////////

	public final void updateSoftKeys() {
		// Both tiles are recomputed from scratch. A tile of -1 means nothing is drawn for that
		// key.
		leftKeyTile = rightKeyTile = -1;

		if (selectedItem != null) {

			// On screen 10 the left command's own tile is shown
			if (leftItem != null && screenId == 10) {
				// ids[0] indexes tileIndex, so it must be within 0..14.
				leftKeyTile = tileIndex[leftItem.ids[0]];
			}

			// Select soft key for single selection
			else if (selectedItem.type == 0) {

				// Items without text, item or id data, and items with a target, get the select tile
				if ((!(selectedItem.data instanceof String)
						&& !(selectedItem.data instanceof MenuItem)
						&& selectedItem.ids == null)
						|| selectedItem.targetId != -1) {
					// tileIndex[8] is 6 and tileIndex[7] is 0. paint labels both of these as
					// SELECT.
					leftKeyTile = tileIndex[8];
				} else {
					leftKeyTile = tileIndex[7];
				}
			}

			// Toggle soft key for multiple selection
			else if (selectedItem.type == 8)
				leftKeyTile = tileIndex[7];
		}

		if (leftKeyTile == -1 && leftItem != null)
			leftKeyTile = tileIndex[leftItem.ids[0]];
		if (rightKeyTile == -1 && rightItem != null) {

			// This is an identity comparison. It yields tileIndex[14], which is 9, and paint
			// labels 9 as EXIT.
			if (rightItem == gameCanvas.exitItem) {

				rightKeyTile = tileIndex[14];
			} else {

				rightKeyTile = tileIndex[rightItem.ids[0]];
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	public final void keyPressed(int keyCode) {
		// Up and down keys are consumed first. keysDisabled blocks them, the translated fire key
		// and the right soft key, but -6 and -5 still reach the left command.
		MenuItem command = null;

		// UP & DOWN move menu selection

		if (((keyCode == -2) || (keyCode == 56)) && !keysDisabled) { // DOWN || translated DOWN
			moveSelection(false);
			gameCanvas.repaint();
		} else if (((keyCode == -1) || (keyCode == 50)) && !keysDisabled) { // UP || translated UP
			moveSelection(true);
			gameCanvas.repaint();
		}

		// Handle toggle navigation
		else if (selectedItem != null
				&& (selectedItem.type == 0 || selectedItem.type == 8)) {
			// Firing on a type 0 or type 8 item makes the item itself the command. For type 0
			// items that have options, fire and right cycle optionIndex forward and left back:
			// with 3 options, index 2 wraps to 0.
			if (keyCode == -6 || keyCode == -5 || keyCode == -3 || keyCode == -4
					|| (!keysDisabled && keyCode == 53)) { // FIRE or SELECT, LEFT or RIGHT || translated FIRE/SELECT
				command = selectedItem;

				// Navigate selection for items holding an Object[]
				if (selectedItem.data instanceof Object[]
						&& selectedItem.type == 0) {
					if (keyCode == -3) {
						if (--selectedItem.optionIndex < 0)
							selectedItem.optionIndex = ((Object[]) selectedItem.data).length - 1;
					} else {
						++selectedItem.optionIndex;
						if (selectedItem.optionIndex == ((Object[]) selectedItem.data).length)
							selectedItem.optionIndex = 0;
					}
				} else if (selectedItem.ids != null
						&& selectedItem.ids.length > 1
						&& selectedItem.type == 0) {
					if (keyCode == -3) {
						if (--selectedItem.optionIndex < 0)
							selectedItem.optionIndex = selectedItem.ids.length - 1;
					} else {
						++selectedItem.optionIndex;
						if (selectedItem.optionIndex >= selectedItem.ids.length)
							selectedItem.optionIndex = 0;
					}
				} else if (keyCode == -3 || keyCode == -4)
					command = null;
			}
			gameCanvas.repaint();
		}

		// Get first command
		if (command == null
				&& (keyCode == -6 || keyCode == -5 || (!keysDisabled && keyCode == 53))
				&& leftItem != null) { // FIRE or SOFT1 || translated FIRE/SOFT1
			// The left command is used only when no item has claimed the key.
			command = leftItem;

			// When playerWon is set, the fire key also issues a platform request and clears the
			// flag, so this happens once per win. Exceptions are only logged, and leftItem
			// still runs.
			if (gameCanvas.playerWon) {
				try {
					Log.out
							.println("in here to launch facebook link");
					GMIDlet.instance
							.platformRequest("http://www.facebook.com/dialog/feed?app_id=YOUR_APP_ID&link=http://www.acme.example&picture=http://data.acme.example/wap/fr_dialog_doc.png&name=Play Now&caption=Racing Rustle&description= I've just won a gold trophy playing Acme's 'Racing Rustle' mobile game. Are you up for the challenge? Hit Play Now&message=www.acme.example&redirect_uri=http://www.facebook.com/");
					gameCanvas.playerWon = false;
					Log.out
							.println("in here to goes in links");
				} catch (Exception e) {
					Log.out
									.println("EXCEPTION :platformRequest err "
											+ " at GameController->actionPerformed()::"
											+ e);
				}
			}
		}
		
		// Get second command
		if (command == null && keyCode == -7 && rightItem != null && !keysDisabled && (selectedItem == null || !selectedItem.consumesBack)) { // RIGHT_SOFT || translated SOFT2
			gameCanvas.reverseCustomize = false;
			command = rightItem;
			gameCanvas.playerWon = false;
		}
		
		// Handle item as new screen
		if (command != null && command.type == 3) {
			if (handler != null)
				handler.commandAction(command, this);
			gameCanvas.setCurrentScreen((TextMenu) command.data);
			command = null;
		}

		// Finally execute command
		if (command != null && handler != null) {
			handler.commandAction(command, this);
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	public final void paint(Graphics g) {

		// Start animation thread if needed
		if (animating) {
			// One static thread serves all menus. Clearing the field when not animating is what
			// makes run() exit.
			if (refreshThread == null) {
				refreshThread = new Thread(this);
				refreshThread.start();
			}
		} else
			refreshThread = null;

		// Draw menu title, if one exists
		if (titleId >= 0)
			TextRenderer.drawText(2,
					RacingCanvas.texts[titleId].toUpperCase(), width, 30, Graphics.TOP | Graphics.RIGHT);

		// Get softkey bar height
		int softKeyHeight = GMIDlet
				.getImageHeight(42);
		// left and right are computed from the caller's current translation of g.
		int left = -g.getTranslateX() + 1;
		int right = -g.getTranslateX() + RacingCanvas.screenW - 1
				- softKeyHeight;
		int top = height - 0 - softKeyHeight;
		if (leftKeyTile != -1) {
			int anchor = Graphics.BOTTOM | Graphics.LEFT;
			int x = 1;
			int y = RacingCanvas.screenH + 2;
			// A text label is chosen from the tile and screenId. The tile image is drawn only when
			// no label applies. Screens 45, 35, 40 and 17 show OK whatever the tile is.
			if (leftKeyTile == 0
					&& (screenId == 7 || screenId == 15 || screenId == 29
							|| screenId == 28 || screenId == 14
							|| screenId == 16 || screenId == 6
							|| screenId == 47 || screenId == 48 ||screenId == 29)) {
				TextRenderer.drawText(2, "YES", x, y,
						anchor);
			} else if (screenId == 45 || screenId == 35 || screenId == 40 || screenId ==17) {
				anchor = Graphics.BOTTOM | Graphics.LEFT;
				TextRenderer.drawText(2, "OK", x, y,
						anchor);
			}

			else if (leftKeyTile == 3
					&& (screenId == 46||screenId==19 || screenId==20 || screenId == 18)) {
				TextRenderer.drawText(2, "CONTINUE", x, y,
						anchor);
			} else if (leftKeyTile == 0 || leftKeyTile == 6 || leftKeyTile == 3) {
				TextRenderer.drawText(2, "SELECT", x, y,
						anchor);
			} else {
				GMIDlet.drawTileImage(
						42, left, top, 8, 1,
						leftKeyTile, 0);
			}
		}
		if (rightKeyTile != -1) {
			int anchor = Graphics.BOTTOM | Graphics.RIGHT;
			int x = RacingCanvas.screenW - 1;
			int y = RacingCanvas.screenH + 2;

			// screenId 29 shows MAIN MENU unless the tile is 9.
			if (rightKeyTile == 9)
				TextRenderer.drawText(2, "EXIT", x,  y,
						anchor);
			else if (rightKeyTile == 5 || screenId == 29)
				TextRenderer.drawText(2, "MAIN MENU", x,
						y, anchor);
			else if (rightKeyTile == 1)
				TextRenderer.drawText(2, "NO", x, y,
						anchor);
			else if (rightKeyTile == 2)
				TextRenderer.drawText(2, "BACK", x, y,
						anchor);
			else
				GMIDlet.drawTileImage(
						42, right, top, 8, 1,
						rightKeyTile, 0);
		}

		// Screen titles are drawn at one eighth of centerY.
		int yTitle = RacingCanvas.centerY / 8;
		if (screenId == 26) {
			TextRenderer.drawText(2, "MAIN MENU",
					RacingCanvas.centerX,
					yTitle, Graphics.TOP | Graphics.HCENTER);
		} else if (screenId == 23) {
			TextRenderer.drawText(2, "CUSTOMIZE",
					RacingCanvas.centerX,
					yTitle, Graphics.TOP | Graphics.HCENTER);
		}

		else if (screenId == 24) {
			TextRenderer.drawText(2, "LEVEL",
					RacingCanvas.centerX,
					yTitle, Graphics.TOP | Graphics.HCENTER);
		}

		else if (screenId == 3) {
			TextRenderer.drawText(2, "SETTING",
					RacingCanvas.centerX,
					yTitle, Graphics.TOP | Graphics.HCENTER);
		}

		else if (screenId == 25) {
			TextRenderer.drawText(2, "TRACK",
					RacingCanvas.centerX,
					yTitle, Graphics.TOP | Graphics.HCENTER);
		} else if (screenId == 25) {
			TextRenderer.drawText(2, "TRACK",
					RacingCanvas.centerX,
					yTitle, Graphics.TOP | Graphics.HCENTER);
		}

		else if (screenId == 36) {
			TextRenderer.drawText(2, "TUTORIAL",
					RacingCanvas.centerX,
					yTitle, Graphics.TOP | Graphics.HCENTER);
		} else if (screenId == 35) {
			TextRenderer.drawText(2, "SCORE : ", 35,
					42, Graphics.TOP | Graphics.HCENTER);

			// The digit count and x offset change together: 6 digits at +20, 7 at +30, otherwise 5
			// at +40.
			if (RacingCanvas.mediumMode) {
				GMIDlet.drawNums(32, gameCanvas.score
						+ gameCanvas.bonusPoints, 6,
						RacingCanvas.centerX + 20, 45, 0, true,
						false);
			} else if (RacingCanvas.hardMode) {
				GMIDlet.drawNums(32, gameCanvas.score
						+ gameCanvas.bonusPoints, 7,
						RacingCanvas.centerX + 30, 45, 0, true,
						false);
			} else {
				GMIDlet.drawNums(32, gameCanvas.score
						+ gameCanvas.bonusPoints, 5,
						RacingCanvas.centerX + 40, 45, 0, true,
						false);
			}

			if (RacingCanvas.lastRaceWon) {
				TextRenderer.drawText(2, "YOU WIN ",
						RacingCanvas.centerX,
						RacingCanvas.centerY,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				TextRenderer.drawText(2, "YOU LOSE ",
						RacingCanvas.centerX, 
						RacingCanvas.centerY,
						Graphics.TOP | Graphics.HCENTER);
			}
		}

		boolean scrollDown = canScrollDown();
		boolean scrollUp = canScrollUp();
		// The two arrows sit side by side on either side of centerX, with the down frame on the
		// left and the up frame on the right. The arrow width also sets their vertical offset.
		// Screens 8, 9 and 3 draw both arrows once this block is entered.
		if (scrollDown || scrollUp || hasUpArrow || hasDownArrow) {
			int imageIndex = 31;
			int cxArrow = GMIDlet.getImageWidth(imageIndex);
			int xArrow = RacingCanvas.centerX
					- cxArrow;
			int yArrow;

			// Start drawing arrows for the menu
			if (screenId == 30) {
				yArrow = RacingCanvas.screenH - 15 - 
						GMIDlet.getImageHeight(41)
						- cxArrow;
			} else
				yArrow = RacingCanvas.screenH - cxArrow;

			if (scrollDown || screenId == 8 || screenId == 9
					|| screenId == 3)
				GMIDlet.drawTileImage(imageIndex,
						xArrow - 1,
						yArrow, 1, 2, 0, 1);
			if (scrollUp || screenId == 8 || screenId == 9
					|| screenId == 3)
				GMIDlet.drawTileImage(imageIndex,
						xArrow + cxArrow + 1, yArrow, 1, 2, 0, 0);
		}

		// Translate graphics to the item origin below the title
		g.translate(textX, contentTop);

		// Go through the visible items
		int itemCount = visibleCount;
		// Drawing stops after visibleCount items or at the end of the list.
		for (int i = firstVisible; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);

			// Must update font for the selected item
			if (item.type == 0) {
				// Only type 0 items switch fonts: 1 when selected, 0 otherwise. On screen 10 image
				// 31 also marks the selected item.
				if (i == selectedIndex) {
					if (screenId == 10) {
						GMIDlet.drawImage(31, -item
								.getWidth() / 2 - 10, 3, Graphics.TOP | Graphics.LEFT);
					}
					item.font = 1;
				} else {
					item.font = 0;
				}
			}

			// Draw a single menu item
			item.paint(g, textAnchor);

			// Translate the origin for the next menu item
			g.translate(0, item.spacing + item.getHeight());

			// Keep track of how many more visible items to draw
			itemCount--;
			// Exit when we reach the last visible item to draw
			if (itemCount == 0) {
				break;
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	/** Split text into an array based on word-wrap parameters. */
	public static String[] wrapText(String text, int maxWidth, int fontId) {
		// Splits text into trimmed lines no wider than maxWidth, with '|' forcing a break. text
		// must not be null, because replace runs before the loop's null check. Empty text yields a
		// single empty line.
		String[] result;
		String part, line, fullText;
		int partW, lineW, newlines, breakPos, spaceW;

		// Convert '|' to new lines
		text = text.replace('|', '\n');						
		lineW = newlines = 0;
		line = fullText = "";

		// Keep looping until no more text is left
		while (text != null && text.length() > 0) {

			// Find the first word break character, or use the entire text
			breakPos = text.length();
			// The earliest break character wins, and it stays attached to the end of part.
			for (int i = 0; i < wordBreakChars.length; i++) {
				int k = text.indexOf(wordBreakChars[i]);
				if (k < breakPos && k != -1)
					breakPos = k;
			}

			// Get part string up to the breakPos
			if (breakPos == text.length()) {
				part = text.substring(0, breakPos);
				text = "";
			} else {
				part = text.substring(0, breakPos + 1);
				text = text.substring(breakPos + 1, text.length());
			}

			// Width of a single part without spaces around it
			if (part.length() > 1)
				partW = TextRenderer.stringWidth(fontId, part.trim());
			else
				partW = TextRenderer.stringWidth(fontId, part);

			// Width of spaces around part
			if (part.trim().length() != part.length())
				spaceW = TextRenderer.stringWidth(fontId, " ");
			else
				spaceW = 0;

			// Add part to line if the line stays within maxWidth
			if ((lineW + partW + spaceW) < (maxWidth - 1)
					&& line.indexOf('\n') == -1) {
				line += part;
				lineW += partW + spaceW;
			}

			// Word is too long, split it up
			else {

				// Parts wider than a full line are split character by character.
				if (partW > maxWidth) {
					int charIndex = 0;
					while (true) {
						if (charIndex >= part.length())
							break;

						// Keep adding chars until we hit the right margin
						if (lineW + TextRenderer.charWidth(fontId,
								part.charAt(charIndex)) < maxWidth) {
							lineW += TextRenderer.charWidth(fontId,
									part.charAt(charIndex));
							charIndex++;
							continue;
						}

						// Char index is non-zero, we hit/need a split
						if (charIndex > 1) {
							// Add the chars up to char index minus 1
							line += part.substring(0, charIndex - 1);
							part = part.substring(charIndex - 1, part.length());

							// New part width
							partW = TextRenderer.stringWidth(fontId, part.trim());
						}

						// The new part fits into the next line, we need a new
						// line
						if (partW < maxWidth) {
							if (line.indexOf('\n') == 0)
								newlines++;
							fullText += line;
							if (line.indexOf('\n') == -1
									|| line.indexOf('\n') == 0)
								fullText += '\n';
							line = part;
							lineW = partW + spaceW;
							newlines++;
							break;
						}

						// part is still too long, complete a new line and
						// scan the rest of the part again
						if (line.indexOf('\n') == 0)
							newlines++;
						fullText += line;
						if (line.indexOf("\n") == -1
								|| line.indexOf('\n') == 0)
							fullText += '\n';
						line = "";
						newlines++;
						lineW = 0;
						charIndex = 0;
					}
				}

				// part doesn't fit into a line, copy line into fullText and
				// copy the part into the new line to be tested on the next
				// iteration.
				else {
					// Copy current line into the fullText
					if (line.length() > 0) {
						fullText += line;
						if (line.indexOf('\n') == -1 && part.indexOf('\n') != 0)
							fullText += '\n';
						if (part.indexOf('\n') != 0
								|| text.indexOf('\n') == 0
								&& part.indexOf('\n') == 0
								|| line.indexOf('\n') != -1)
							newlines++;
					}

					// Create a new line
					line = part;
					lineW = partW + spaceW;
				}
			}

			// We're at the end of the text, copy the partial line to fullText
			if (text.length() == 0 && part.length() > 0)
				fullText += line;
		}

		// One slot per counted line break, plus the final line. Slots the copy loop does not reach
		// stay null.
		result = new String[newlines + 1];

		int index = 0;

		// Copy result back into the text list
		int offset = 0;
		while (offset != -1 && index < result.length) {
			if ((offset = fullText.indexOf("\n")) == -1)
				result[index] = fullText.substring(0, fullText.length());
			else
				result[index] = fullText.substring(0, offset);
			result[index] = result[index].trim();
			// Check that there is enough text to proceed.
			if (offset < fullText.length() && offset != -1) {
				fullText = fullText.substring(offset + 1, fullText.length());
			} else {
				break;
			}
			index++;
		}

		return result;
	}

	// //////////////////////////////////////////////////////////////////////////

	private boolean canScrollUp() {
		if (firstVisible > 0) {
			return true;
		}
		return false;
	}

	// //////////////////////////////////////////////////////////////////////////

	private boolean canScrollDown() {
		// Depends on visibleCount from the most recent fit.
		if (firstVisible + visibleCount < items.size()) {
			return true;
		}
		return false;
	}

	// //////////////////////////////////////////////////////////////////////////

	public final void run() {
		while (refreshThread != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// Checked again after sleeping so that no repaint happens once the thread has been
			// released.
			if (refreshThread == null)
				return;
			gameCanvas.repaint();
		}
	}
}
