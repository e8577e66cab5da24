/*
 * Keeps a minutes:seconds countdown stored in the "Cars" record store. The constructor loads the
 * saved time, then runs the countdown on a new thread, or on the caller's thread when threaded is
 * false, in which case the constructor does not return until the countdown ends. run counts down
 * only during the race state. At 0:00 it saves, stops and sets bShowMessage.
 * splitOptions and findBreak split '/'-separated option text into lines using a width estimate,
 * and formatTime renders the time as text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class ConfigTimer implements Runnable {

    /**
     * Ends the loop in run when set to true. run sets it itself at 0:00, and other code may set it
     * to stop early.
     */
    public boolean finished;
    public String recordName = "Cars";
    /**
     * Read from record 1 in loadConfig and counted down by run. The seconds part stays between 0
     * and 59.
     */
    public int minutes;
    public int seconds;
    /** Set at 0:00: the demo end screen is due. */
    public boolean bShowMessage;
    public RacingCanvas game;
    public StringBuffer buffer = new StringBuffer();

    public ConfigTimer(RacingCanvas g, boolean threaded) {

        game = g;
        finished = false;
        loadConfig();

        // Loading happens before the countdown starts, so run always begins from the stored time.
        if (threaded) {
            new Thread(this).start();
        } else {
            run();
        }
    }

    public final void run() {
        try {
            // lastTimer marks the last tick. A tick happens only after more than 1000 ms have
            // passed and the game is in a counting state, so paused time is never subtracted.
            long lastTimer = Log.now();//main loop
            while (!finished) {

                // Reaching 0:00 writes the zero time to the store, so the next load starts already
                // finished.
                if (minutes == 0 && seconds == 0) {

                    saveConfig();
                    finished = true;
                    bShowMessage = true;
                } else {
                    // Counting happens only while appState is 5 and the race has started and is
                    // not paused.
                    if (Log.now() - lastTimer > 1000
                            && (RacingCanvas.appState == 5)
                            && RacingCanvas.nSpApp != null
                            && RacingCanvas.nSpApp.started
                            && !RacingCanvas.nSpApp.paused) {
                        lastTimer = Log.now();

                        // Borrows from minutes when seconds is 0, so 3:00 becomes 2:59.
                        if (seconds > 0) {
                            --seconds;
                        } else {
                            seconds = 59;
                            --minutes;
                        }

                    }
                }
                // Polls every 50 ms. Any exception is logged and ends the loop without setting
                // finished.
                Thread.sleep(50);
            }//(!finished)
        } catch (Exception e) {
            Log.out.println(" e = " + e.toString());
        }
    }//run()

    // splits the database levels options into several lines and stores their data in different positions, they are separated by '/'
    public final String[] splitOptions(String text, int limit) {
        // Each piece runs up to the break found by findBreak. Spaces at the start are skipped,
        // along with a '/' that follows such a space. Example with limit 100: "ab cd/ef" gives "ab
        // cd", and the '/' is then skipped, giving "ef".
        Vector newItems = new Vector();

        // if no numOptions remained, get out from the loop
        for (int start = 0, end = 0; end < text.length();) {
            // Starts from where the last piece ended.
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
                if (start < text.length() && text.charAt(start) == '/') {
                    start++;
                }
            }
            // Spaces that end the text start no piece.
            if (start == text.length()) {
                break;
            }

            // The break is a '/' or a space, or the end of the text.
            end = findBreak(text, start, limit);

            newItems.addElement(text.substring(start, end));

            // skip '/' word separator
            if (end < text.length()) {
                // Skipping the '/' keeps it out of both pieces.
                if (text.charAt(end) == '/') {
                    ++end;
                }
            }
        }

        // move newItems -> array
        String[] newOptions = new String[newItems.size()];

        for (int i = 0; i < newOptions.length; ++i) {
            newOptions[i] = (String) newItems.elementAt(i);
        }

        return newOptions;
    }

    /**
     * Returns where the piece that starts at offset should end. That is the next '/' when it comes
     * before the next space. Otherwise it is the last space or '/' reached while the estimated
     * width of the words from offset stays under limit. With no space and no '/', it is the text
     * length.
     */
    private int findBreak(String text, int offset, int limit) {
        String word;
        int nextSpace, nextEqual, lastWord = 0;
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        nextEqual = text.indexOf('/', offset);
        nextSpace = text.indexOf(' ', offset);

        // When a space comes first, words are added one at a time. A '/' after them limits how far
        // the piece can reach.
        if (nextEqual == -1 || (nextEqual >= nextSpace && nextSpace != -1)) {
            if (nextSpace != -1) {
                lastWord = nextSpace;
                word = text.substring(offset, nextSpace);

                // The loop stops once the words no longer fit, and lastWord keeps the last break
                // that did fit. It also stops when the next break is the '/' or the end of the
                // text.
                while (measureWidth(word) < limit) {
                    lastWord = nextSpace;
                    if (nextSpace == nextEqual || nextSpace == text.length()) {
                        break;
                    }
                    nextSpace = text.indexOf(' ', nextSpace + 1);

                    // Whichever comes first, the next space or the '/', becomes the candidate
                    // break. When no space is left, the end of the text is the candidate.
                    if (nextEqual != -1 && (nextEqual < nextSpace || nextSpace == -1)) {
                        nextSpace = nextEqual;
                    } else {
                        if (nextSpace == -1) {
                            nextSpace = text.length();
                        }
                    }

                    word = text.substring(offset, nextSpace);
                }

                // The first word is always kept even if it is already wider than limit, because
                // lastWord starts at the first space.
                return lastWord;
            }

            return text.length();
        }

        // A '/' that comes before any space ends the piece there, whatever its width.
        return nextEqual;
    }

    // rough width estimate: 4 pixels per character
    private static int measureWidth(String word) {
        // Each character is counted as 4 pixels, so "ab cd" measures 20.
        int length = 0;
        length = word.length() * 4;
        return length;
    }

    /**
     * Writes minutes then seconds as two big-endian ints into one record. run calls this only at
     * 0:00.
     */
    public final void saveConfig() {
        try {
            // true creates the store if it does not exist.
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bas);
            byte[] data;

            // save minutes and seconds
            os.writeInt(minutes);
            os.writeInt(seconds);
            data = bas.toByteArray();

            // if empty record store, add a new record
            if (rs.getNumRecords() == 0) {
                // In a new store the first record added gets id 1, which is the id that setRecord
                // and loadConfig use.
                rs.addRecord(data, 0, data.length);
            } else {// row already exists => update
                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
            bas.close();
            os.close();
        } catch (Exception e) {
            Log.out.println("write_config " + e);
        }//try
    }

    /**
     * Reads the two ints in the same order saveConfig wrote them. When the store is empty, the
     * countdown starts at game.demoSeconds minutes and 0 seconds. Errors are logged and leave the
     * current values as they are.
     */
    private void loadConfig() {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            ByteArrayInputStream bais = null;
            DataInputStream is = null;
            byte[] data;

            // Only an existing record gives the streams that are closed below.
            if (rs.getNumRecords() != 0) {
                // retrieve first the time info
                data = rs.getRecord(1);

                bais = new ByteArrayInputStream(data);
                is = new DataInputStream(bais);
                minutes = is.readInt();
                seconds = is.readInt();
            } else {// no record yet => start from the default
                minutes = game.demoTime;
                seconds = 0;
            }

            rs.closeRecordStore();

            if (is != null) {
                is.close();
                bais.close();
            }
        } catch (Exception e) {
            Log.out.println("read_config " + e);
        }//try
    }//loadConfig

    /**
     * Pads minutes and seconds to two digits each, so 5 minutes 7 seconds gives "05:07". A minutes
     * value of 100 or more keeps all its digits.
     */
    public final String formatTime() {
        // The buffer is reused on each call, so it is emptied first. The returned String is a
        // separate copy.
        buffer.delete(0, buffer.length());

        if (minutes < 10) {
            buffer.append("0");
        }
        buffer.append(Integer.toString(minutes));
        buffer.append(":");
        if (seconds < 10) {
            buffer.append("0");
        }
        buffer.append(Integer.toString(seconds));

        return buffer.toString();
    }
}
