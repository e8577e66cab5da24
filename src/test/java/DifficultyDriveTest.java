import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Difficulty (Medium locked until a win), quick start, driving keys, the pit stop after damage,
 * pause and restart.
 */
@RunWith(EmulatorHarness.Runner.class)
public class DifficultyDriveTest {

	@Test
	public void easyRaceDrivesPausesRestartsThenAWinUnlocksMedium() throws Exception {
		EmulatorHarness h = Play.start();
		RacingCanvas c = TextMenu.gameCanvas;
		Play.choose(h, 1, 23); // Customize
		Play.choose(h, 0, 24); // Difficulty
		assertTrue(c.m_pCurMenu.items.contains(c.easyItem));
		assertFalse("Medium locked", c.m_pCurMenu.items.contains(c.mediumItem));
		assertFalse("Hard locked", c.m_pCurMenu.items.contains(c.hardItem));
		Play.choose(h, 0, 19); // Easy
		Play.startRace(h);
		assertTrue(RacingCanvas.easyMode);
		// steer: 4 left, the right arrow right
		h.waitUntil(10000, () -> RacingCanvas.nSpApp.distanceTravelled > 30);
		int x = SpriteManager.player.posX;
		Play.holdUntil(h, 52, () -> SpriteManager.player.posX < x);
		int x2 = SpriteManager.player.posX;
		Play.holdUntil(h, -4, () -> SpriteManager.player.posX > x2);
		// 8 slows down
		h.waitUntil(10000, () -> RacingCanvas.nSpApp.distanceTravelled > 130);
		int v = SpriteManager.player.velocity;
		Play.holdUntil(h, 56, () -> SpriteManager.player.velocity < v);
		// 2 spends a boost charge
		h.waitUntil(20000, () -> RacingCanvas.nSpApp.distanceTravelled > 400 && !RacingCanvas.nSpApp.boosting);
		int charges = SpriteManager.bonusCounters[1];
		Play.holdUntil(h, 50, () -> RacingCanvas.nSpApp.boosting);
		assertEquals(charges - 1, SpriteManager.bonusCounters[1]);
		// pause (right soft key): Resume, Restart, Options, Quit; Resume goes on
		h.key(GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(3000, () -> Play.screen() == 9);
		assertTrue(c.m_pCurMenu.items.contains(c.resumeItem) && c.m_pCurMenu.items.contains(c.restartItem)
				&& c.m_pCurMenu.items.contains(c.optionsItem) && c.m_pCurMenu.items.contains(c.quitToMenuItem));
		Thread.sleep(200); // a frame begun before the pause may still end
		int d = RacingCanvas.nSpApp.distanceTravelled;
		Thread.sleep(500);
		assertEquals("paused", d, RacingCanvas.nSpApp.distanceTravelled);
		h.key(-5);
		h.waitUntil(3000, () -> RacingCanvas.nGameState == 1 && RacingCanvas.nSpApp.distanceTravelled > d);
		// the app hidden pauses too; Restart asks, then a new race from the saved career state
		// (none yet: no score)
		SpriteManager.bonusCounters[2] = 5000;
		c.hideNotify();
		h.waitUntil(3000, () -> Play.screen() == 9);
		SpriteManager race = RacingCanvas.nSpApp;
		Play.choose(h, 1, 48);
		h.key(GMIDlet.KEY_LEFT_SOFT);
		h.waitUntil(20000, () -> RacingCanvas.nGameState == 1 && RacingCanvas.nSpApp != null
				&& RacingCanvas.nSpApp.distanceTravelled > 0);
		assertNotSame(race, RacingCanvas.nSpApp);
		assertTrue(SpriteManager.bonusCounters[2] < 5000);
		// a win unlocks Medium, which then runs
		Play.cheat(h);
		h.waitUntil(5000, () -> Play.screen() == 35);
		h.key(GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(5000, () -> Play.screen() == 40);
		h.key(GMIDlet.KEY_LEFT_SOFT);
		h.waitUntil(5000, () -> Play.screen() == 19);
		h.key(GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(5000, () -> Play.screen() == 26);
		Play.choose(h, 0, 23); // the main menu keeps Customize selected
		Play.choose(h, 0, 24);
		assertTrue("Medium unlocked", c.m_pCurMenu.items.contains(c.mediumItem));
		Play.choose(h, 1, 19);
		Play.startRace(h);
		assertTrue(RacingCanvas.mediumMode);
		// damage cuts the stage's top speed; the pit stop gives it back
		int top = SpriteManager.topSpeed;
		Method damage = SpriteManager.class.getDeclaredMethod("damagePart", int.class, int.class);
		h.waitUntil(3000, () -> {
			invoke(damage, 100, 1);
			return SpriteManager.topSpeed < top;
		});
		invoke(SpriteManager.class.getDeclaredMethod("startPitStop"));
		long end = System.currentTimeMillis() + 60000;
		while (SpriteManager.pitStopActive && System.currentTimeMillis() < end) {
			Play.hold(h, 53, 150);
		}
		h.waitUntil(5000, () -> SpriteManager.player.velocity > 0);
		assertEquals(top, SpriteManager.topSpeed);
		// Quit to the main menu
		h.key(GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(3000, () -> Play.screen() == 9);
		Play.choose(h, 3, 26);
		assertNull(RacingCanvas.nSpApp);
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	private static void invoke(Method m, Object... args) {
		try {
			m.setAccessible(true);
			m.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void quickStartRunsARace() throws Exception {
		EmulatorHarness h = Play.start();
		Play.choose(h, 1, 23);
		Play.choose(h, 1, 19); // Quick start
		Play.startRace(h);
		h.waitUntil(10000, () -> RacingCanvas.nSpApp.distanceTravelled > 20);
	}
}
