import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The demo: the time left counts down only while a race runs (not in menus, nor while the
 * race is paused by a hide), shows in the race and the pause menu, and at 0:00 the end screen
 * takes Buy and Exit; the expiry is kept in the record store Cars for the next start.
 */
@RunWith(EmulatorHarness.Runner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

	@Test
	public void a_countsDownWhileRacingThenEndScreenBuyExit() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		// A short demo, 0:12 left, in the store where the demo keeps its time (read after the licence check).
		RecordStore rs = RecordStore.openRecordStore("Cars", true);
		rs.addRecord(new byte[] { 0, 0, 0, 0, 0, 0, 0, 12 }, 0, 8);
		rs.closeRecordStore();
		final ConfigTimer t = menusUp(h).m_DemoScreen;
		Thread.sleep(1500);
		assertEquals("00:12", t.formatTime());
		quickRace(h);
		h.waitUntil(4000, () -> t.seconds <= 10);
		assertTrue("time in the race", shows(h, 0x1C90FF));
		// Hidden, the race pauses and the countdown holds; shown and resumed, it goes on to 0:00.
		MIDletBridge.getMIDletAccess(h.midlet()).pauseApp();
		h.waitUntil(2000, () -> RacingCanvas.appState == 3);
		String held = t.formatTime();
		Thread.sleep(2500);
		assertEquals(held, t.formatTime());
		assertTrue("time in the pause menu", shows(h, 0x1C90FF));
		MIDletBridge.getMIDletAccess(h.midlet()).startApp();
		hold(h, GMIDlet.KEY_CENTER_SOFT); // Resume
		h.waitUntil(15000, () -> t.bShowMessage);
		Thread.sleep(500);
		assertTrue("demo end screen", shows(h, 1992363));
		hold(h, GMIDlet.KEY_CENTER_SOFT); // Buy
		h.waitUntil(3000, () -> !h.platformRequests().isEmpty());
		assertEquals("[http://localhost/buy]", h.platformRequests().toString());
		h.press(GMIDlet.KEY_RIGHT_SOFT); // Exit
		h.waitUntil(3000, () -> h.destroyed());
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void b_expiredDemoStartsAtTheEndScreen() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Cars", false);
		assertArrayEquals(new byte[8], rs.getRecord(1));
		rs.closeRecordStore();
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		h.waitUntil(40000, () -> h.current() instanceof RacingCanvas && ((RacingCanvas) h.current()).m_DemoScreen.bShowMessage
				&& RacingCanvas.appState == 3);
		Thread.sleep(1000);
		assertTrue("demo end screen", shows(h, 1992363));
		h.press(GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(3000, () -> h.destroyed());
	}

	@Test
	public void c_configTimerSavesSplitsAndFormats() throws Exception {
		ConfigTimer t = new ConfigTimer(null, true);
		t.finished = true;
		Thread.sleep(200);
		t.minutes = 2;
		t.seconds = 30;
		t.saveConfig();
		ConfigTimer u = new ConfigTimer(null, true);
		u.finished = true;
		assertEquals("02:30", u.formatTime());
		u.minutes = 100;
		u.seconds = 5;
		assertEquals("100:05", u.formatTime());
		// The end screen's text: '/' breaks lines, and a long line wraps at a space (4 px a character).
		assertArrayEquals(new String[] { "Trial version", "Buy the full", "game", "visit:", "localhost", "buy" },
				t.splitOptions("Trial version/Buy the full game/visit:/localhost/buy", 60));
	}

	static RacingCanvas menusUp(final EmulatorHarness h) {
		h.waitUntil(40000, () -> RacingCanvas.appState == 3 && h.current() instanceof RacingCanvas
				&& ((RacingCanvas) h.current()).m_pCurMenu != null);
		return (RacingCanvas) h.current();
	}

	/** From the demo welcome screen: main menu, Customize, Quick start, the preview's Start, until the race runs. */
	static void quickRace(EmulatorHarness h) throws InterruptedException {
		for (int k : new int[] { GMIDlet.KEY_LEFT_SOFT, GMIDlet.KEY_DOWN_ARROW, GMIDlet.KEY_CENTER_SOFT,
				GMIDlet.KEY_DOWN_ARROW, GMIDlet.KEY_CENTER_SOFT, GMIDlet.KEY_LEFT_SOFT }) {
			hold(h, k);
			Thread.sleep(600);
		}
		h.waitUntil(20000, () -> RacingCanvas.appState == 5 && RacingCanvas.nSpApp.started);
	}

	static void hold(EmulatorHarness h, int key) throws InterruptedException {
		h.press(key);
		Thread.sleep(200);
		h.release(key);
		Thread.sleep(300);
	}

	/** Whether the screen shows a pixel of this colour within 2 s (a screenshot may catch a frame half drawn). */
	static boolean shows(EmulatorHarness h, int rgb) throws Exception {
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			File f = File.createTempFile("screen", ".png");
			h.screenshot(f);
			BufferedImage img = ImageIO.read(f);
			f.delete();
			for (int y = 0; y < img.getHeight(); y++)
				for (int x = 0; x < img.getWidth(); x++)
					if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
						return true;
		}
		return false;
	}
}
