import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules a race rests on: track loading, ranking, lap counting, object hits, the saved state. */
@RunWith(EmulatorHarness.Runner.class)
public class RaceRulesTest {

	/** Ranking key as the race sorts by: laps, then distance (opponents +10). */
	private static int key(Racer r) {
		return (r == SpriteManager.player ? RacingCanvas.nSpApp.distanceTravelled : r.distance + 10) | r.lapCount << 16;
	}

	@Test
	public void aRaceLoadsItsTrackRanksItsRacersAndActsOnObjects() throws Exception {
		EmulatorHarness h = Play.start();
		Play.choose(h, 0, 0);
		Play.choose(h, 0, 19);
		Play.startRace(h);
		// the track: /trx record 10, one lap is the sum of its blocks' lengths
		assertEquals(960, SpriteManager.lapLength);
		assertEquals(960, SpriteManager.segmentCurves.length);
		assertEquals(2, SpriteManager.totalLaps);
		int points = SpriteManager.bonusCounters[2];
		int pointsAfter60 = -1;
		boolean boosted = false;
		int pointsBefore540 = -1;
		SpriteManager race = RacingCanvas.nSpApp;
		while (race.distanceTravelled < 580) {
			int d = race.distanceTravelled;
			if (d > 80 && d < 190) {
				pointsAfter60 = SpriteManager.bonusCounters[2]; // +100 points at 60
			}
			if (d > 200 && d < 240) {
				boosted |= race.boosting; // the boost pad at 200
			}
			if (d > 500 && d < 530) {
				pointsBefore540 = SpriteManager.bonusCounters[2];
			}
			// leader first, within one frame of movement
			for (int i = 0; i + 1 < SpriteManager.racers.length; i++) {
				assertTrue("rank " + i, key(SpriteManager.racers[i]) + 12 >= key(SpriteManager.racers[i + 1]));
			}
			Thread.sleep(50);
		}
		assertEquals("points at 60", points + 100, pointsAfter60);
		assertTrue(boosted);
		assertEquals("the obstacle at 540 gives 50", pointsBefore540 + 50, SpriteManager.bonusCounters[2]);
		assertEquals("the player overtook all", SpriteManager.player, SpriteManager.racers[0]);
		// the lap counts when the distance wraps at the lap length
		assertEquals(0, SpriteManager.player.lapCount);
		h.waitUntil(20000, () -> race.distanceTravelled < 100);
		assertEquals(1, SpriteManager.player.lapCount);
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void savedRaceStateReadsBackAsWritten() throws Exception {
		RacingCanvas.currentLevel = 11;
		RacingCanvas.trackSeed = 1234567890123L;
		RacingCanvas.carType = 2;
		SpriteManager.bonusCounters = new int[] { 5, 1, 700 };
		SpriteManager.statValues = new int[] { 1, 2, 3, 4, 5, 6 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SpriteManager.writeState(new DataOutputStream(out));
		RacingCanvas.currentLevel = 0;
		RacingCanvas.trackSeed = 0;
		RacingCanvas.carType = 0;
		SpriteManager.bonusCounters = null;
		SpriteManager.statValues = null;
		SpriteManager.readState(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(11, RacingCanvas.currentLevel);
		assertEquals(1234567890123L, RacingCanvas.trackSeed);
		assertEquals(2, RacingCanvas.carType);
		assertEquals("boost charges are saved as 3", 3, SpriteManager.bonusCounters[1]);
		assertEquals(700, SpriteManager.bonusCounters[2]);
		assertEquals(6, SpriteManager.statValues[5]);
	}
}
