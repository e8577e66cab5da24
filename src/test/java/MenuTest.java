/*
 * Drives the game through fresh starts in the emulator harness and checks what each start reaches:
 * the screens up to the main menu, the options menu turning sound off and saving it to the record
 * store, and the exit question, which in the demo ends on the demo end screen. The tests share
 * toMainMenu and key to get from a fresh start to the main menu. caption and captions read menu
 * items so the tests compare the text a player sees. Each test ends by asserting that the harness
 * recorded no errors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start, the options and the exit, each from a fresh start in the demo. */
@RunWith(EmulatorHarness.Runner.class)
public class MenuTest {

	/** Fresh start up to the main menu; returns the canvas. */
	static RacingCanvas toMainMenu(EmulatorHarness h) throws InterruptedException {
		// The 40 s limit covers loading, logo and splash before appState reaches 3.
		h.waitUntil(40000, () -> RacingCanvas.appState == 3);
		RacingCanvas c = (RacingCanvas) h.current();
		// The left soft key is pressed only once the welcome screen 46 is current, so it cannot
		// land on an earlier screen.
		h.waitUntil(2000, () -> c.m_pCurMenu.screenId == 46);
		key(h, GMIDlet.KEY_LEFT_SOFT);
		h.waitUntil(2000, () -> c.m_pCurMenu == c.m_MainMenu);
		return c;
	}

	/** A key as a person presses it: the menu loop takes one key per pass. */
	static void key(EmulatorHarness h, int keyCode) throws InterruptedException {
		h.key(keyCode);
		Thread.sleep(200);
	}

	/** The caption of a menu item as TextMenu paints it. */
	static String caption(Object item) {
		MenuItem m = (MenuItem) item;
		// Fixed text comes first, then the text table entry that optionIndex picks from ids, else
		// data as a string; with ids {a, b} and optionIndex 1 the caption is texts[b].
		return m.text != null ? m.text : m.ids != null ? RacingCanvas.texts[m.ids[m.optionIndex]] : (String) m.data;
	}

	static List<String> captions(TextMenu menu) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < menu.items.size(); i++) {
			list.add(caption(menu.items.elementAt(i)));
		}
		return list;
	}

	@Test
	public void startShowsLicenceAnswerSplashDemoWelcomeThenMainMenu() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		h.waitUntil(10000, () -> h.current() instanceof Form);
		assertEquals("License: invalid", ((StringItem) ((Form) h.current()).get(0)).getText());
		assertEquals("/mrc?app=racing&subNo=0000000001", h.licenseRequests().get(0));
		// loading (-3), logo (-2), splash (-1), menus (2)
		List<Integer> states = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 40000;
		// Polls every 5 ms until appState is 3 or 40 s pass.
		while (RacingCanvas.appState != 3 && System.currentTimeMillis() < end) {
			int s = RacingCanvas.nGameState;
			// A state is recorded only while the canvas is shown and only when it differs from the
			// last one recorded, so a state that lasts many polls appears once.
			if (h.current() instanceof RacingCanvas && (states.isEmpty() || states.get(states.size() - 1) != s)) {
				states.add(s);
			}
			Thread.sleep(5);
		}
		// The comparison starts at the first -3, so states seen before loading are ignored; if -3
		// never appeared, indexOf gives -1 and subList throws.
		assertEquals(Arrays.asList(-3, -2, -1, 2), states.subList(states.indexOf(-3), states.size()));
		// one language: no language or sound question; the demo welcome screen leads to the main menu
		RacingCanvas c = (RacingCanvas) h.current();
		assertEquals(46, c.m_pCurMenu.screenId);
		assertTrue(GMIDlet.afterSoundSelect);
		key(h, GMIDlet.KEY_LEFT_SOFT);
		h.waitUntil(2000, () -> c.m_pCurMenu == c.m_MainMenu);
		assertEquals(Arrays.asList("Play", "Customize", "Options", "Exit"), captions(c.m_MainMenu));
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void optionsSoundOffHelpAndBackSaves() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		RacingCanvas c = toMainMenu(h);
		assertEquals(1, GMIDlet.getOption(GMIDlet.OPT_SOUND));
		// Two downs from Play reach Options, the third of the four entries.
		key(h, GMIDlet.KEY_DOWN_ARROW);
		key(h, GMIDlet.KEY_DOWN_ARROW);
		key(h, GMIDlet.KEY_CENTER_SOFT);
		h.waitUntil(2000, () -> c.m_pCurMenu.screenId == 3);
		TextMenu options = c.m_pCurMenu;
		assertEquals(Arrays.asList("Sound: On", "Help"), captions(options));
		// Selecting the first options item flips sound from on to off.
		key(h, GMIDlet.KEY_CENTER_SOFT);
		h.waitUntil(2000, () -> GMIDlet.getOption(GMIDlet.OPT_SOUND) == 0);
		assertEquals("Sound: Off", caption(options.items.elementAt(0)));
		key(h, GMIDlet.KEY_DOWN_ARROW);
		key(h, GMIDlet.KEY_CENTER_SOFT);
		h.waitUntil(2000, () -> c.m_pCurMenu.screenId == 36);
		assertEquals("Controls:", captions(c.m_pCurMenu).get(0));
		assertTrue(String.join(" ", captions(c.m_pCurMenu)).contains("Left/Right (4/6): steer"));
		key(h, GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(2000, () -> c.m_pCurMenu == options);
		key(h, GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(2000, () -> c.m_pCurMenu == c.m_MainMenu);
		// Back wrote the options to the record store
		RecordStore rs = RecordStore.openRecordStore("Cars2_op", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		// Back must have written the options value as the first byte of record 1.
		assertEquals(GMIDlet.options, record[0]);
		assertEquals(0, GMIDlet.options & GMIDlet.OPT_SOUND);
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void exitAsksFirstAndInTheDemoShowsTheDemoEndScreen() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		RacingCanvas c = toMainMenu(h);
		// The first pass answers No and steps back to Play; the second pass leaves the question
		// open for Yes below.
		for (int i = 0; i < 2; i++) {
			key(h, GMIDlet.KEY_UP_ARROW); // wraps to Exit
			key(h, GMIDlet.KEY_CENTER_SOFT);
			h.waitUntil(2000, () -> c.m_pCurMenu.screenId == 14);
			assertEquals("Exit the game?", captions(c.m_pCurMenu).get(0));
			if (i == 0) {
				key(h, GMIDlet.KEY_RIGHT_SOFT); // No
				h.waitUntil(2000, () -> c.m_pCurMenu == c.m_MainMenu);
				key(h, GMIDlet.KEY_DOWN_ARROW); // back to Play
			}
		}
		// Before Yes the demo message must not show yet, so the wait below proves that Yes set it.
		assertFalse(c.m_DemoScreen.bShowMessage);
		key(h, GMIDlet.KEY_LEFT_SOFT); // Yes
		h.waitUntil(2000, () -> c.m_DemoScreen.bShowMessage);
		// In the demo, Yes shows the end screen rather than destroying the MIDlet.
		assertFalse(h.destroyed());
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}
}
