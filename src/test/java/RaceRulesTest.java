import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules a race rests on: track loading, ranking, lap counting, object hits, the road ahead,
 * the saved state, and how sprite frames load and draw.
 */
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
		race.objectDistances[0] = 3; // an object just past the line, 7 units ahead already at the wrap
		h.waitUntil(20000, () -> race.distanceTravelled < 100);
		assertEquals(1, SpriteManager.player.lapCount);
		h.waitUntil(20000, () -> race.distanceTravelled > 130);
		assertTrue("the object at 3 and the next ones fire", race.nextObjectIndex >= 2);
		// the road ahead across the line counts the lap's first slope once
		h.key(GMIDlet.KEY_RIGHT_SOFT);
		h.waitUntil(3000, () -> Play.screen() == 9);
		Thread.sleep(200);
		Method update = SpriteManager.class.getDeclaredMethod("updateSegments");
		update.setAccessible(true);
		race.distanceTravelled = SpriteManager.lapLength - 3;
		Arrays.fill(SpriteManager.segmentSlopes, (byte) 0);
		update.invoke(race);
		int flat = race.segmentYPositions[SpriteManager.segmentCount - 1];
		SpriteManager.segmentSlopes[0] = 1;
		update.invoke(race);
		assertEquals(flat + 1, race.segmentYPositions[SpriteManager.segmentCount - 1]);
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void spriteFramesLoadTheirColourVariantAndDrawTurnedOrMirrored() throws Exception {
		Play.start();
		EmulatorHarness.stop(); // the game's threads end; its images stay
		GMIDlet.initImageCache(43, 70);
		int slot = 43 + 12; // /sx_12.png
		GMIDlet.imageColorVariantsCnt[slot] = 2;
		GMIDlet.fragments = new byte[] { 0, 0, 4, 4, (byte) slot };
		Sprite s = new Sprite();
		s.frameData = new byte[][] { { 4, 0, 0, 0, 0, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0, 0, 2, 0, 0 } };
		s.refCount = 1;
		s.colorVariant = 1;
		s.loadImages(1);
		assertNotNull("variant 1 is loaded where draw reads it", GMIDlet.imageCache[slot + 1]);
		int[] colour = new int[1];
		GMIDlet.imageCache[slot + 1].getRGB(colour, 0, 1, 0, 0, 1, 1);
		GMIDlet.mainCar = null;
		s.active = true;
		// kind 4 facing right is turned (TRANS_ROT270) and drawn at its offset
		s.forcedDirection = 1;
		assertEquals(colour[0], pixelAfterPaint(s, 21, 21));
		// kind 3 facing down is mirrored vertically, and so is its offset: y 2, height 4 gives -6
		s.frameIndex = 1;
		s.forcedDirection = 2;
		assertEquals(colour[0], pixelAfterPaint(s, 21, 15));
		assertEquals(0xFF000000, pixelAfterPaint(s, 21, 23));
	}

	/** The sprite painted at (20, 20) on a black 40 by 40 screen; the colour at (x, y). */
	private static int pixelAfterPaint(Sprite s, int x, int y) {
		Image screen = Image.createImage(40, 40);
		GMIDlet.g = screen.getGraphics();
		GMIDlet.g.setColor(0);
		GMIDlet.g.fillRect(0, 0, 40, 40);
		s.draw(20, 20);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0];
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
