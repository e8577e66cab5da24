/*
 * Holds a scrollable list of MenuItem rows, turns key presses into focus moves or commands, and
 * paints the list with its soft key labels, title, scroll arrows and a scrolling HUD line. Strings
 * are broken into one-line items by wrapText before they are stored in the items Vector.
 * resetFocus must run after items are added, because it is the first call that sets visibleCount
 * (which starts at -1) and focusedItem. moveFocus and paint both rely on the window
 * firstVisible..firstVisible+visibleCount that measureItems keeps. handleKey passes chosen
 * commands to listener.handleCommand or to canvas.setCurrentForm.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextWrapper implements Runnable {
    /**
     * Shared by every instance. paint creates and starts it while scrolling is true, and run keeps
     * repainting until it is set back to null.
     */
    public static Thread repaintThread;
    /**
     * Tile index for the left soft key, taken from iconMap by updateSoftKeys, or -1 when nothing
     * is drawn; rightKey works the same way for the right key.
     */
    private int leftKey;
    private int rightKey = -1;
    public RacingCanvas listener;
    // used to issue commands from this component
    public static RacingCanvas canvas;
    // pointer to parent canvas
    public boolean locked;
    // disable user interaction (except for the select keys)
    public MenuItem leftItem;
    // command associated with left key
    public MenuItem rightItem;
    // command associated with right key
    public int textAlign = 17;
    // text layout
    public int scrollX = -20;
    // horizontal viewport offset
    public int topY = 80;
    // vertical viewport top
    public int baseY = topY;
    // initial viewport top
    public Vector items = new Vector();
    // the actual menu items (MenuItem instances)
    public MenuItem focusedItem;
    // the focused menu item (if any)
    public int focusIndex = -1;
    // index of focused menu item
    private int firstVisible;
    // index of first visible item
    private int visibleCount = -1;
    // number of visible items (must be computed by measureItems)
    public int left;
    // viewport left
    public int bottom;
    /**
     * When positive, replaces bottom - topY as the height budget in measureItems.
     */
    public int maxHeight = -1;
    /**
     * Checked on every paint: true starts the 100 ms repaint loop in run, false clears
     * repaintThread so that loop ends.
     */
    public boolean scrolling;
    /**
     * Chooses which soft key words and which title paint draws. Screen 10 gets a fixed left key in
     * updateSoftKeys, and screen 8 paints only the focused item.
     */
    public int screenId;
    /**
     * Bit value 8 turns off wrap-around in moveFocus, so focus stops at the first and last item.
     */
    public int flags;
    /**
     * Either flag makes paint draw the scroll arrow block even when no items are hidden.
     */
    public boolean hasExtraLeft;
    public boolean hasExtraRight;
    public static int counter;
    // maps a command's resource index to a soft key icon tile
    private static final int[] iconMap = {
        0, 1, 0, 1, 3, 2, 5, 0, 6, 7, 1, 0, 1, 0, 9
    };

    /**
     * Start x of the HUD text. paint moves it 4 pixels left on each frame and puts it back at left
     * once the whole string has passed x = 0.
     */
    public int titleX = 0;

    // constructor
    public TextWrapper(int viewportLeft, int viewportBottom, int imageId, int itemWidth) {
        // The initializers for scrollX and titleX are overwritten below, so the values set here
        // are the ones in effect.
        left = viewportLeft;
        bottom = viewportBottom;

        // if an image is given, subtract its height from the bottom
        if (imageId >= 0) {
            // A negative imageId leaves bottom unchanged.
            bottom -= GMIDlet.getImageHeight(imageId);
        }

        scrollX = RacingCanvas.centerX;
        titleX = left;
    }

    public final void addItem(MenuItem item) {
        // Gives each item added this way a 30 pixel gap below it, which measureItems and paint
        // both add to the item height.
        item.padding = 30;
        items.addElement(item);
    }

    // - MenuItem addEntry( type, data ) ADDS A NEW MENU ITEM TO THE LIST
    @SuppressWarnings("unchecked")
    public final MenuItem addEntry(int type, Object data) {
        // empty text shouldn't be added as an item
        MenuItem item;
        // A String is wrapped to a width of left using font 2, and each line is added as a type 1
        // item with 10 pixels of padding. A String[] is handled by calling this method again for
        // each element. A null data with type 2 skips this branch and becomes one ordinary item.
        if (type == 2 && data != null) {
            if (data instanceof String) {
                data = wrapText((String) data, left, 2);
                for (int i = 0; i < ((String[]) data).length; ++i) {
                    item = new MenuItem(1, null, ((String[]) data)[i]);
                    item.padding = 10;
                    items.addElement(item);
                }
            } else {
                for (int i = 0, length = ((String[]) data).length; i < length; i++) {
                    addEntry(2, ((String[]) data)[i]);
                }
            }
            // Wrapped text creates several items, so no single item is returned.
            return null;
        }

        // Every other type becomes exactly one item with no resource index, and that item is
        // returned so the caller can set its fields.
        item = new MenuItem(type, null, data);
        items.addElement(item);
        return item;
    }

    /**
     * Need to wrap text and add it as a menu entry
     */
    @SuppressWarnings("unchecked")
    public final void addText(Object text, int font, int width, int fpadding) {
        // Unlike addEntry, the caller picks the wrap width and font here, and the font is also
        // stored as each line's style.
        if (text == null) {
            return;
        }

        if (text instanceof String) {
            text = wrapText((String) text, width, font);
            for (int i = 0; i < ((String[]) text).length; ++i) {
                MenuItem item = new MenuItem(1, null, ((String[]) text)[i]);
                // Only the first wrapped line uses the caller's padding; each later line gets 10.
                item.padding = (i == 0 ? fpadding : 10);
                item.style = font;
                items.addElement(item);
            }
        } else {
            // Array elements go through addEntry, so they are wrapped at width left with font 2,
            // whatever width and font were passed in.
            for (int i = 0, length = ((String[]) text).length; i < length; i++) {
                addEntry(2, ((String[]) text)[i]);
            }
        }
    }

    public final MenuItem addMenuItem(int type, int textIndex, Object data) {
        // Type 2 adds the optional data text first and then the wrapped resource string
        // RacingCanvas.texts[textIndex], and returns null.
        if (type == 2) {
            if (data != null) {
                addEntry(type, data);
            }

            // wrap the indexed text
            if (textIndex >= 0) {
                data = wrapText(RacingCanvas.texts[textIndex], left, 2);
                for (int i = 0; i < ((String[]) data).length; ++i) {
                    items.addElement(new MenuItem(1, null, ((String[]) data)[i]));
                }
            } else {
                addMenuItem(2, -1, "Error!");
            }

            return null;
        }
        // -1 means no resource index
        MenuItem item;
        // -1 selects the constructor without a resource index; any other value is given to
        // MenuItem as the text index.
        if (textIndex != -1) {
            item = new MenuItem(type, textIndex, data);
        } else {
            item = new MenuItem(type, null, data);
        }

        items.addElement(item);
        return item;
    }

    // - void resetFocus() PUTS THE FOCUS ON THE FIRST ITEM THAT IS SELECTABLE IN THE LIST
    public final void resetFocus() {
        // The window restarts at the top, and focusIndex is set to -1 so the pre-increment in the
        // scan begins at 0.
        firstVisible = 0;
        focusIndex = -1;

        // This must run before the scan, because the scan uses visibleCount as its upper bound.
        measureItems();

        // The search for a selectable item looks only at visible rows, never at rows further down.
        int limit = Math.min(visibleCount, items.size());
        // skip items that can't be selected
        while (++focusIndex < limit && !((MenuItem) items.elementAt(focusIndex)).isSelectable()) {
        }

        // When no visible row is selectable, focus goes to the last visible row. With no items,
        // limit is 0, so focusIndex ends at -1 and focusedItem keeps its old value.
        if (focusIndex == limit) {
            focusIndex = limit - 1;
        }

        if (focusIndex >= 0) {
            focusedItem = (MenuItem) items.elementAt(focusIndex);
        }

        // The soft key labels depend on the new focusedItem.
        updateSoftKeys();
    }

    // - int measureItems() COMPUTES THE NUMBER OF VISIBLE MENU ENTRIES AND RETURNS THE HEIGHT LIMIT
    private int measureItems() {
        // Adds up the height plus padding of each item from firstVisible onward, and stops at the
        // first item that goes past the budget. Example: bottom 300, topY 80 and an arrow image 20
        // high give a limit of 200. With rows of 50, the running sums are 50, 100, 150, 200, then
        // 250 at index 4, so visibleCount is 4.
        int height = 0;
        int count = items.size();
        int limit;
        // the bottom limit depends on the position of the top menu entry
        limit = bottom - topY;

        // maxHeight replaces the bottom - topY budget completely; it does not add to it.
        if (maxHeight > 0) {
            limit = maxHeight;
        }

        // Space for the arrow image (image 31) is always taken off the budget.
        limit -= GMIDlet.getImageHeight(31);

        int i = firstVisible;

        if (!items.isEmpty()) {
            // measure height for all visible items
            for (; i < count; i++) {
                MenuItem item = (MenuItem) items.elementAt(i);

                // The item that goes past the limit is not counted, so i ends at the first row
                // that does not fit. If every row fits, i ends at items.size().
                if ((height += item.getHeight() + item.padding) > limit) {
                    break;
                }
            }
        }

        // When the list is empty, i is still firstVisible, so visibleCount becomes 0.
        visibleCount = (i - firstVisible);
        return limit;
    }

    // -- void moveFocus( focusUp ) MOVES THE FOCUS UP OR DOWN
    public final void moveFocus(boolean focusUp) {
        // no items available? can't do much...
        if (items.isEmpty()) {
            return;
        }

        // Up uses firstVisible - 1, clamped to 0, as its stop row. That lets focus move one row
        // above the window, and the loop below then scrolls the window back to include it.
        if (focusUp) {
            // focus up
            int limit = Math.max(0, firstVisible - 1);

            // When focus is already at the stop row, it jumps to the last item, and the window is
            // placed so that the old visibleCount rows end at the list's end.
            if (focusIndex == limit && (flags & 8) == 0) {
                // wrap around to the last item unless flag 8 is set
                focusIndex = (items.size() - 1);
                focusedItem = ((MenuItem) items.elementAt(focusIndex));
                firstVisible = items.size() - visibleCount;
                measureItems();
                return;
            }

            // try to move to a previous selectable element
            for (; focusIndex > limit;) {
                // Steps back one row at a time until it finds a selectable item. If none is found,
                // it stays on the stop row, even when that row cannot be selected.
                focusIndex--;
                MenuItem item = (MenuItem) items.elementAt(focusIndex);

                if (item.isSelectable()) {
                    break;
                }
            }

            // we will have to scroll the list if we got to a non-visible element
            while (focusIndex < firstVisible) {
                // Each step back calls measureItems again, because visibleCount changes with the
                // heights of the rows that are now visible.
                firstVisible--;
                measureItems();
            }
        } else {// focus down
            // Down allows one row past the visible window, but never past the last item.
            int limit = Math.min(items.size() - 1, firstVisible + visibleCount);

            // wrap around to the first item unless flag 8 is set
            if (focusIndex == limit && (flags & 8) == 0) {
                // At the stop row with wrap-around allowed, focus and the window both return to
                // the top.
                focusIndex = 0;
                focusedItem = ((MenuItem) items.elementAt(focusIndex));
                firstVisible = 0;
                measureItems();
                return;
            }

            for (; focusIndex < limit;) {
                focusIndex++;
                MenuItem item = (MenuItem) items.elementAt(focusIndex);

                if (item.isSelectable()) {
                    break;
                }
            }

            // we will have to scroll the list if we got to a non-visible element
            while (focusIndex >= firstVisible + visibleCount) {
                // Scrolls down one row at a time until the focused row fits in the window that
                // measureItems recomputes.
                firstVisible++;
                measureItems();
            }
        }

        focusedItem = (MenuItem) items.elementAt(focusIndex);

        updateSoftKeys();
    }

    // --void updateSoftKeys() UPDATES THE SOFT KEYS ACCORDING TO THE CURRENT INFORMATION
    public final void updateSoftKeys() {
        // Both keys are cleared first. Any key still at -1 after the focused-item rules falls back
        // to the static commands. The values[0] of leftItem and rightItem are used as indexes into
        // iconMap, so they must be between 0 and 14.
        leftKey = rightKey = -1;

        if (focusedItem != null) {

            // On screen 10 the left key always follows leftItem, whatever row is focused.
            if (leftItem != null && screenId == 10) {
                // static LSK label on screen 10
                leftKey = iconMap[leftItem.values[0]];
            } else
            {
                // A type 0 item gets iconMap[8] when it has an icon, or when its data is neither a
                // String nor a MenuItem and it has no values. It gets iconMap[7] otherwise. A type
                // 8 item always gets iconMap[7].
                if (focusedItem.type == 0) {
                    // selector item: the label depends on its data and icon
                    if (!(focusedItem.data instanceof String) && !(focusedItem.data instanceof MenuItem) && (focusedItem.values == null)
                            || (focusedItem.iconIndex != -1)) {
                        leftKey = iconMap[8];
                    } else
                    {
                        leftKey = iconMap[7];
                    }
                } else
                {
                    if (focusedItem.type == 8) {
                        leftKey = iconMap[7];
                    }
                }
            }
        }

        // Also used when nothing is focused, so leftItem still sets the label.
        if (leftKey == -1) {
            // not set? then show static label
            if (leftItem != null) {
                leftKey = iconMap[leftItem.values[0]];
            }
        }

        if (rightKey == -1) {
            if (rightItem != null) {
                // The main back command is checked by identity and always uses iconMap[14],
                // whatever its values hold.
                if (rightItem == canvas.mainBackCmd) {
                    rightKey = iconMap[14];
                    return;
                }
                rightKey = iconMap[rightItem.values[0]];
            }
        }
    }

    /**
     * Up and down keys move the focus and repaint, but only while the component is not locked. 56
     * and 50 are the Canvas.KEY_NUM8 and KEY_NUM2 codes. Every other key is first tested against
     * the focused item and then against the soft key commands. At most one command is sent.
     */
    public final void handleKey(int key) {
        MenuItem command;
        command = null;

        // up or down?
        if ((key == -2 || key == 56) && !locked) {
            moveFocus(false);
            canvas.repaint();
        } else if ((key == -1 || key == 50) && !locked) {
            moveFocus(true);
            canvas.repaint();
        } else if (focusedItem != null && (focusedItem.type == 0 || focusedItem.type == 8)) {
            // Keys -6, -5 and 53 (Canvas.KEY_NUM5) make a type 0 or type 8 focused item the
            // command. A type 0 item whose data is an Object[], or which has more than one value,
            // also has its selectedIndex moved forward by one, going back to 0 after the last
            // entry.
            if (key == -6 || key == -5 || key == 53) {
                command = focusedItem;

                // selector item? need to change its selection
                if (focusedItem.data instanceof Object[] && focusedItem.type == 0) {
                    if (key == -3) {
                        if (--focusedItem.selectedIndex < 0) {
                            focusedItem.selectedIndex = (((Object[]) (focusedItem.data)).length - 1);
                        }
                    } else if (++focusedItem.selectedIndex == ((Object[]) (focusedItem.data)).length) {
                        focusedItem.selectedIndex = 0;
                    }
                } else if (focusedItem.values != null && focusedItem.values.length > 1 && focusedItem.type == 0) {
                    if (key == -3) {
                        if (--focusedItem.selectedIndex < 0) {
                            focusedItem.selectedIndex = (focusedItem.values.length - 1);
                        }
                    } else if (++focusedItem.selectedIndex >= focusedItem.values.length) {
                        focusedItem.selectedIndex = 0;
                    }
                } else if (key == -3 || key == -4) {
                    command = null;
                }
            }

            canvas.repaint();
        }

        // special keys
        if (command == null) {
            // fire up command associated with leftKey (if any)

            // LSK or OK?
            if ((key == -6 || key == -5 || (!locked && key == 53)) && leftItem != null) {
                // The left command is used only when the focused item did not take the key. 53
                // counts here only while unlocked, but -6 and -5 work even when locked.
                command = leftItem;
            }
            // RSK?
            else if (key == -7 && rightItem != null && !locked && (focusedItem == null || !focusedItem.disabled)) {
                // The right command is blocked while locked and while the focused item is
                // disabled. pauseToggle is cleared before the command is sent.
                canvas.pauseToggle = false;
                command = rightItem;
            }
        }

        if (command != null) {
            // type 3 commands open the form they carry
            if (command.type == 3) {
                // For a type 3 command, the listener is called first and then the canvas switches
                // to the TextWrapper held in the command's data. command is then set to null so
                // the command is not sent a second time below.
                if (listener != null) {
                    listener.handleCommand(command, this);
                }
                canvas.setCurrentForm((TextWrapper) command.data);
                command = null;
            }
        }

        if (command != null) {
            // Every other command goes only to the listener. Without a listener it is ignored.
            if (listener != null) {
                listener.handleCommand(command, this);
            }
        }
    }

    /**
     * Draws, in this order: soft key labels, the title, then either the single focused item
     * (screen 8) or the arrows, the HUD line and the visible rows. The Graphics translation is
     * shifted and not restored.
     */
    public final void paint(Graphics g) {
        // Only one repaint thread exists at a time because repaintThread is static. Clearing it
        // here is how the loop in run is told to stop.
        if (scrolling) {
            if (repaintThread == null) {
                repaintThread = new Thread(this);
                repaintThread.start();
            }
        } else {
            repaintThread = null;
        }

        // paint R/S keys
        int imageh = GMIDlet.getImageHeight(42);
        // Tile images for the soft keys go at the bottom corners, each inset by the icon size. The
        // text labels are drawn at screenH + 2 instead.
        int softKeyY, softKeyLeft, softKeyRight;
        softKeyLeft = -g.getTranslateX() + 1;
        softKeyRight = g.getTranslateX() + RacingCanvas.screenWidth - 1 - imageh;
        softKeyY = bottom - 1 - imageh;
        // The word drawn depends on both the iconMap value and screenId. Cases are checked in
        // order, so the first match wins.
        if (leftKey != -1) {
            int LeftKey = leftKey;
            int y = RacingCanvas.screenH + 2;
            int x = 0;
            if (LeftKey == 0 && (screenId == 7
                    || screenId == 15
                    || screenId == 32
                    || screenId == 34
                    || screenId == 28
                    || screenId == 14)) {
                //LSK YES
                FontUtil.drawString(2, "YES", x + 1, y, 36);
            } else if (LeftKey == 3 && (screenId == 45
                    || screenId == 35
                    || screenId == 41)) {
                FontUtil.drawString(2, "OK", x + 1, y, 36);
            } else if (LeftKey != 0 && LeftKey != 6 && LeftKey != 3) {
                // Any left key value other than 0, 3 or 6 is drawn as a tile from image 42 at that
                // index, except on screen 2.
                if (screenId == 2) {
                    FontUtil.drawString(2, "", x + 1, y, 36);
                } else {
                    GMIDlet.drawTileImage(42, softKeyLeft, softKeyY, 8, 1, leftKey, 0);
                }
            } else if (screenId == 19 && LeftKey == 3) {
                FontUtil.drawString(2, "CONTINUE", x + 1, y, 36);
            } else if (screenId == 6 && LeftKey == 0) {
                FontUtil.drawString(2, "YES", x + 1, y, 36);
            } else if (screenId != 21 && screenId != 49) {
                if (screenId == 47 && LeftKey == 0) {
                    //LSK YES
                    FontUtil.drawString(2, "YES", x + 1, y, 36);
                } else if (screenId == 30) {
                    //LSK CONTINUE
                    FontUtil.drawString(2, "CONTINUE", x + 1, y, 36);
                } else if (screenId == 42) {
                    //LSK OK
                    FontUtil.drawString(2, "OK", x + 1, y, 36);
                } else if (screenId == 29) {
                    //LSK YES
                    FontUtil.drawString(2, "YES", x + 1, y, 36);
                } else if (screenId == 40) {
                    //LSK OK
                    FontUtil.drawString(2, "OK", x + 1, y, 36);
                } else if (screenId == 17 && LeftKey == 3 && canvas.tuningTexts != null) {
                    //LSK OK
                    FontUtil.drawString(2, "OK", x + 1, y, 36);
                } else if (screenId == 17 && LeftKey == 3 && canvas.tuningTexts == null) {
                    //LSK CONTINUE
                    FontUtil.drawString(2, "CONTINUE", x + 1, y, 36);
                } else if (screenId == 44) {
                    //LSK SAVE
                    FontUtil.drawString(2, "SAVE", x + 1, y, 36);
                } else {
                    //LSK SELECT
                    FontUtil.drawString(2, "SELECT", x + 1, y, 36);
                }
            } else {
                //LSK YES
                FontUtil.drawString(2, "YES", x + 1, y, 36);
            }

        }
        // The right label follows the same first-match order. A tile from image 42 is drawn only
        // when no word case matches.
        if (rightKey != -1) {
            int RightKey = rightKey;
            int x = RacingCanvas.screenW - 1;
            int y = RacingCanvas.screenH + 2;
            if (RightKey == 9) {
                //RSK EXIT
                FontUtil.drawString(2, "EXIT", x, y, 40);
            } else if (RightKey == 1 && screenId == 44) {
                //RSK QUIT
                FontUtil.drawString(2, "QUIT", x, y, 40);
            } else if (RightKey == 2 && screenId != 41) {
                //RSK BACK
                FontUtil.drawString(2, "BACK", x, y, 40);
            } else if (RightKey == 5 && (screenId != 19 && screenId != 20 && screenId != 18)) {
                //RSK MAIN MENU
                FontUtil.drawString(2, "MAIN MENU", x, y, 40);
            } else if (screenId == 28 && RightKey == 0) {
                //RSK NO
                FontUtil.drawString(2, "NO", x, y, 40);
            } else if (screenId == 21) {
                //RSK MAIN MENU
                FontUtil.drawString(2, "MAIN MENU", x, y, 40);
            } else if (screenId == 46 && RightKey == 1) {
                //RSK EXIT
                FontUtil.drawString(2, "EXIT", x, y, 40);
            } else if (screenId == 41) {
                //RSK BACK
                FontUtil.drawString(2, "BACK", x, y, 40);
            } else if (screenId == 20 || screenId == 19) {
                //RSK BACK
                FontUtil.drawString(2, "BACK", x, y, 40);
            } else if (screenId == 18) {
                //RSK MAIN MENU
                FontUtil.drawString(2, "MAIN MENU", x, y, 40);
            } else {
                GMIDlet.drawTileImage(42, softKeyRight, softKeyY, 8, 1, rightKey, 0);
            }
        }
        // subtitle in the middle

        int x = RacingCanvas.centerX;
        // The title is drawn horizontally centred, at half of centerY plus 20, using align 17.
        int y = RacingCanvas.centerY / 2 + 20;

        if (screenId == 26) {
            FontUtil.drawString(2, "MAIN MENU", x, y, 17);
        } else if (screenId == 23) {
            FontUtil.drawString(2, "CUSTOMIZE", x, y, 17);
        } else if (screenId == 24) {
            FontUtil.drawString(2, "LEVEL", x, y, 17);
        } else if (screenId == 3) {
            FontUtil.drawString(2, "SETTING", x, y, 17);
        } else if (screenId == 25) {
            FontUtil.drawString(2, "TRACK", x, y, 17);
        } else if (screenId == 25) {
            FontUtil.drawString(2, "TRACK", x, y, 17);
        } else if (screenId == 36) {
            FontUtil.drawString(2, "TUTORIAL", x, y, 17);
        }

        // Screen 8 shows only the focused row, 38 pixels above bottom, and returns before the
        // arrows, HUD and list are drawn. It needs focusIndex to point at an existing item.
        if (screenId == 8) {
            // render single text item

            // move the graphics
            MenuItem me = ((MenuItem) items.elementAt(focusIndex));

            g.translate(scrollX, bottom - 38);
            me.paint(g, textAlign);
            return;
        }
        // a menu list has more items (above or below)?
        boolean hasBelow = hasItemsBelow();
        boolean hasAbove = hasItemsAbove();

        // Arrows are drawn beside the horizontal centre, with the down arrow on the left and the
        // up arrow on the right. Their top edge is worked out from the image width, and on screen
        // 30 it is raised further to clear image 41.
        if (hasBelow || hasAbove || hasExtraLeft || hasExtraRight) {
            int imageWidth = GMIDlet.getImageWidth(31);
            int imageLeft = RacingCanvas.centerX - imageWidth;
            int imageTop;

            if (screenId != 30) {
                imageTop = RacingCanvas.screenH - imageWidth;
            } else {
                imageTop = RacingCanvas.screenH - 38 - GMIDlet.getImageHeight(41) - imageWidth;
            }

            // one arrow (or both)?
            if (hasBelow) {
                GMIDlet.drawTileImage(31, imageLeft - 1, imageTop, 1, 2, 0, 1);
            }
            if (hasAbove) {
                GMIDlet.drawTileImage(31, imageLeft + imageWidth + 1, imageTop, 1, 2, 0, 0);
            }
        }

        // paint HUD text (if any)
        if (focusedItem != null && focusedItem.hudIndex != -1) {
            // The HUD string moves 4 pixels left on each paint. When its right edge reaches x = 0
            // it starts again at left, which gives a looping marquee.
            titleX -= 4;

            int len = FontUtil.stringWidth(2, RacingCanvas.hudTexts[focusedItem.hudIndex]);
            if (titleX + len <= 0) {
                titleX = left;
            }

            // Placed 15 pixels above the soft key icon row.
            int posY = bottom - GMIDlet.getImageHeight(42) - 15;
            FontUtil.drawString(2, RacingCanvas.hudTexts[ focusedItem.hudIndex ], titleX, posY, 36);
        }

        // move the graphics

        g.translate(scrollX, topY + 40);

        //paint the item
        for (int i = firstVisible, counter = visibleCount; i < items.size(); i++) {
            MenuItem me = (MenuItem) items.elementAt(i);

            // The style of selector rows is reset on every paint, so only the focused one is drawn
            // with style 1.
            if (me.type == 0) {
                if (i == focusIndex) {
                    me.style = 1;

                } else {
                    me.style = 0;
                }
            }

            me.paint(g, textAlign);
            // Each row shifts the origin down by its own height plus padding. This matches the sum
            // used in measureItems, so the rows drawn are the ones that were counted.
            g.translate(0, me.padding + me.getHeight());

            // counter starts at visibleCount. Before resetFocus has run it is -1, never reaches 0,
            // and every remaining row is drawn.
            if (--counter == 0) {
                break;
            }
        }
    }
    // -- String[] wrapText( String text, int width, int font ) WRAPS A STRING INTO LINES THAT FIT THE WIDTH
    // IN:
    // text - 
    // width - in pixels
    // font - 
    private static char[] separators = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};

    /**
     * Cuts the text into chunks, each ending just after the first separator character. Chunks are
     * added to the current line while their pixel width fits, and a full line is flushed into out
     * followed by a newline. The result is then split on newlines into an array of trimmed lines.
     * A '|' in the text is treated as a forced line break.
     */
    public static String[] wrapText(String text, int width, int font) {
        text = text.replace('|', '\n');
        int partW, lineW;
        lineW = 0;
        String out, rest, part, line;
        line = out = "";
        rest = text;

        int num_of_lines = 0;
        // Each pass takes one chunk and either adds it to the line being built in line, with its
        // width in lineW, or flushes that line to out.
        while (rest != null && rest.length() > 0) {
            //try to find first separator
            int next_break = rest.length();
            // Finds the earliest of all the separators. When none is found, next_break stays at
            // the length and the rest of the text is the last chunk.
            for (int i = 0; i < separators.length; ++i) {
                int pos = rest.indexOf(separators[i]);
                if (pos < next_break && pos != -1) {
                    next_break = pos;
                }
            }
            //separator was found?
            if (next_break == rest.length()) {
                // no, this is the last...
                part = rest.substring(0, next_break);
                rest = "";
            } else {
                // yes, we found it - include it now in string
                part = rest.substring(0, next_break + 1);
                rest = rest.substring(next_break + 1, rest.length());
            }

            // A chunk of one character or less is measured as it is, so a lone space or newline
            // still has its width counted. Longer chunks are measured without surrounding
            // whitespace.
            if (part.length() <= 1) {
                partW = FontUtil.stringWidth(font, part);
            } else {
                partW = FontUtil.stringWidth(font, part.trim());
            }
            // When trimming changed the chunk, one space width is added to its width instead of
            // the real whitespace width.
            int space_width = 0;
            if (part.trim().length() != part.length()) {
                space_width = FontUtil.stringWidth(font, " ");
            }

            // Requires a gap of at least 1 pixel to the width. A line that already contains a
            // newline never takes more chunks, so forced breaks end the line.
            if (lineW + partW + space_width < width - 1
                    && line.indexOf('\n') == -1) {
                // no, we can still add this word to the line
                line = line + part;
                lineW += partW + space_width;
            } else {
                // no, we need to start a new line

                // withough word, is the current line very long (width)?
                // need to split each character into separate line
                if (partW > width) {
                    // A chunk wider than the whole width is cut by characters. Characters are
                    // counted while they still fit after the current line width.
                    for (int j = 0; j < part.length();) {
                        if (lineW + FontUtil.charWidth(font, part.charAt(j)) < width) {
                            lineW += FontUtil.charWidth(font, part.charAt(j));
                            j++;
                            continue;
                        } else if (j > 1) {
                            // Two characters fewer than the count that fit go onto the current
                            // line, and the rest of the chunk is measured again.
                            line += part.substring(0, j - 1);
                            part = part.substring(j - 1, part.length());
                            partW = FontUtil.stringWidth(font, part.trim());
                        }
                        // the rest of the word fits: start a new line with it
                        if (partW < width) {
                            // When the rest of the chunk fits, the current line is flushed and the
                            // rest starts the next line.
                            if (line.indexOf('\n') == 0) {
                                ++num_of_lines;
                            }

                            out += line;
                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                                out += '\n';
                            }

                            line = part;
                            lineW = partW + space_width;
                            ++num_of_lines;
                            break;
                        }
                        // otherwise flush the current line and keep splitting
                        else {
                            if (line.indexOf('\n') == 0) {
                                ++num_of_lines;
                            }

                            out += line;
                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                                out += '\n';
                            }

                            // When the rest still does not fit, the current line is flushed, the
                            // width resets to 0, and counting starts again from the first
                            // character of what is left.
                            line = "";
                            lineW = 0;
                            j = 0;
                            ++num_of_lines;
                        }

                    }
                } else {
                    // add previously added words as 1 line
                    if (line.length() > 0) {
                        //..but not wrap when we want to have meny new lines in sequence
                        out += line;
                        // No newline is added when the flushed line already holds one or the next
                        // chunk starts with one, so forced breaks are not doubled.
                        if (line.indexOf('\n') == -1 && part.indexOf('\n') != 0) {
                            out += '\n';
                        }

                        // The line count rises for a normal wrap. For chunks that start with a
                        // newline, it rises only when another newline follows or the flushed line
                        // already had one, so several newlines in a row still add empty lines.
                        if (part.indexOf('\n') != 0 || (rest.indexOf('\n') == 0 && part.indexOf('\n') == 0) || line.indexOf('\n') != -1) {
                            ++num_of_lines;
                        }
                    }
                    // The chunk that did not fit becomes the start of the new line.
                    line = part;
                    lineW = partW + space_width;
                }
            }
            //stored line in 'rest' so it should be added
            if (rest.length() == 0 && part.length() > 0) {
                // Once the input is used up, the pending line is added to out without a closing
                // newline.
                out += line;
            }
        }

        // make an array
        String lines[] = new String[num_of_lines + 1];
        // The array has one more entry than the counted breaks. Each piece up to a newline is
        // trimmed and stored, and the loop stops when no newline is left.
        int end = 0;
        for (int i = 0; end != -1 && i < lines.length; ++i) {
            String single_line;
            end = out.indexOf("\n");
            if (end == -1) {
                single_line = out.substring(0, out.length());
            } else {
                single_line = out.substring(0, end);
            }

            lines[i] = single_line.trim();

            // A trailing newline at the very end also ends the loop.
            if (end >= out.length() || end == -1) {
                break;
            } else {
                out = out.substring(end + 1, out.length());
            }
        }
        return lines;
    }

    private boolean hasItemsAbove() {
        if (firstVisible > 0) {
            return true;
        }
        return false;
    }

    /**
     * True while rows remain past the visible window. It depends on visibleCount being up to date
     * from measureItems.
     */
    public final boolean hasItemsBelow() {
        if (firstVisible + visibleCount < items.size()) {
            return true;
        }
        return false;
    }

    @Override
    public final void run() {
        // Repaints the shared canvas about every 100 ms. An interrupt only cuts a sleep short. The
        // null check after the sleep lets paint stop the loop without one last repaint.
        while (repaintThread != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            if (repaintThread == null) {
                break;
            }
            canvas.repaint();
        }
    }
}
