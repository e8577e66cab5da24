import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** A career from the first race to its end, and kept; laps, steering, the pit stop and the cheat on the way. */
@RunWith(EmulatorHarness.Runner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

	@Test
	public void a_careerRacesWithPitStopThenTheEndOfCareerQuestion() throws Exception {
		EmulatorHarness h = Play.start();
		Play.choose(h, 0, 0); // Play
		Play.choose(h, 0, 19); // Career: the track preview
		Thread.sleep(1500);
		assertEquals("the preview waits for Start", 19, Play.screen());
		assertNull(RacingCanvas.nSpApp);
		Play.startRace(h);
		// steer into the pit-stop entry (48 to 80 px right of the centre at 760)
		h.waitUntil(40000, () -> RacingCanvas.nSpApp.distanceTravelled > 620);
		Play.holdUntil(h, 54, () -> SpriteManager.player.posX > 56);
		h.waitUntil(20000, () -> SpriteManager.pitStopActive);
		assertEquals(0, SpriteManager.player.velocity);
		// the minigame: 5 pages its messages and sets its tiles until it ends
		long end = System.currentTimeMillis() + 60000;
		while (SpriteManager.pitStopActive && System.currentTimeMillis() < end) {
			Play.hold(h, 53, 150);
		}
		h.waitUntil(5000, () -> SpriteManager.player.velocity > 0);
		assertEquals("the race goes on", 1, RacingCanvas.nGameState);
		// to the finish: two laps, the player first; the result screen keeps the race time
		h.waitUntil(90000, () -> Play.screen() == 35);
		assertTrue(RacingCanvas.lastRaceWon);
		assertEquals(0, SpriteManager.racers[0].carId);
		assertEquals(SpriteManager.totalLaps, SpriteManager.racers[0].lapCount);
		RacingCanvas c = TextMenu.gameCanvas;
		assertTrue(c.resultRace.minutes * 60 + c.resultRace.raceSeconds > 20);
		assertTrue(c.score + c.bonusPoints > 0);
		// Continue: progress saved, then the next career track
		h.key(GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(5000, () -> Play.screen() == 40);
		assertEquals(11, RacingCanvas.currentLevel);
		h.key(GMIDlet.KEY_LEFT_SOFT);
		Play.startRace(h);
		// the cheat wins the running race at once
		Play.cheat(h);
		h.waitUntil(5000, () -> Play.screen() == 35);
		assertTrue(RacingCanvas.lastRaceWon);
		h.key(GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(5000, () -> Play.screen() == 40);
		h.key(GMIDlet.KEY_LEFT_SOFT);
		h.waitUntil(5000, () -> Play.screen() == 29); // the last track is done
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void b_savedCareerIsRestoredAtTheNextStart() throws Exception {
		EmulatorHarness h = Play.start();
		Play.choose(h, 0, 0);
		Play.choose(h, 0, 29);
		assertEquals(12, RacingCanvas.currentLevel);
	}
}
