import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * What saveGame writes to Cars2_op (options, high scores, unlocks, career state) is what
 * the next start reads back; a damaged record gives the defaults. The methods run in order and
 * share the record store.
 */
@RunWith(EmulatorHarness.Runner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

	static Object get(RacingCanvas c, String name) throws Exception {
		Field f = RacingCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(c);
	}

	/** A saved race state (opaque to the record: stored with its length). */
	static final byte[] CAREER = { 4, 0, 0, 0, 0, 0, 0, 0, 7, 0, 9 };

	/** The canvas once loadGame has run (the logo screen follows it). */
	static RacingCanvas loaded(EmulatorHarness h) {
		h.waitUntil(20000, () -> RacingCanvas.nGameState == -2);
		return (RacingCanvas) h.current();
	}

	@Test
	public void a_optionsBackSavesTheProgress() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		RacingCanvas c = MenuTest.toMainMenu(h);
		// progress as races leave it: a high score, unlocks, career state
		((int[]) get(c, "mHiscores"))[0] = 9000;
		((String[]) get(c, "mHiNames"))[0] = "Me";
		c.unlockedTrackIndex = 6;
		c.prevUnlock = 3;
		RacingCanvas.bGiftIndex = 1;
		RacingCanvas.tmpDiff = 5;
		RacingCanvas.saveTrackIndex = 2;
		SpriteManager.pitHelpCount = 4;
		SpriteManager.upgradeLevels = new byte[] { 2, 1 };
		Field saved = RacingCanvas.class.getDeclaredField("savedInstance");
		saved.setAccessible(true);
		saved.set(c, CAREER);
		// Options > sound off > Back
		MenuTest.key(h, GMIDlet.KEY_DOWN_ARROW);
		MenuTest.key(h, GMIDlet.KEY_DOWN_ARROW);
		MenuTest.key(h, GMIDlet.KEY_CENTER_SOFT);
		MenuTest.key(h, GMIDlet.KEY_CENTER_SOFT);
		MenuTest.key(h, GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(2000, () -> c.m_pCurMenu == c.m_MainMenu);
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void b_theNextStartReadsItBack() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		RacingCanvas c = loaded(h);
		assertEquals(0, GMIDlet.options & GMIDlet.OPT_SOUND);
		assertEquals(9000, ((int[]) get(c, "mHiscores"))[0]);
		assertEquals("Me", ((String[]) get(c, "mHiNames"))[0]);
		assertEquals(Arrays.asList(6, 3, 1, 5, 2, 4), Arrays.asList(c.unlockedTrackIndex, c.prevUnlock, (int) RacingCanvas.bGiftIndex,
				(int) RacingCanvas.tmpDiff, RacingCanvas.saveTrackIndex, (int) SpriteManager.pitHelpCount));
		assertArrayEquals(new byte[] { 2, 1 }, SpriteManager.upgradeLevels);
		assertArrayEquals(CAREER, (byte[]) get(c, "savedInstance"));
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void c_aDamagedRecordGivesTheDefaults() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		// cut the last byte off the record while the licence answer shows, before loadGame
		RecordStore rs = RecordStore.openRecordStore("Cars2_op", false);
		byte[] record = rs.getRecord(1);
		rs.setRecord(1, record, 0, record.length - 1);
		rs.closeRecordStore();
		RacingCanvas c = loaded(h);
		assertEquals(8000, ((int[]) get(c, "mHiscores"))[0]);
		assertEquals(Arrays.asList(0, 0, 2, 0, -1, 0), Arrays.asList(c.unlockedTrackIndex, c.prevUnlock, (int) RacingCanvas.bGiftIndex,
				(int) RacingCanvas.tmpDiff, RacingCanvas.saveTrackIndex, (int) SpriteManager.pitHelpCount));
		assertArrayEquals(new byte[] { 0, 0 }, SpriteManager.upgradeLevels);
		assertEquals(null, get(c, "savedInstance"));
		MenuTest.toMainMenu(h);
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}
}
