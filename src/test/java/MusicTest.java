import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/**
 * The music (the emulator has no audio device, so the players' states tell): menu music
 * in the menus, race music in a race, both off on pause and hide and back on show or Resume;
 * nothing plays with sound off. Then the sound class's suspend and resume on their own.
 */
@RunWith(EmulatorHarness.Runner.class)
public class MusicTest {

	@Test
	public void menuAndRaceMusicFollowPauseHideShowAndTheSoundOption() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		DemoTest.menusUp(h);
		MIDletAccess app = MIDletBridge.getMIDletAccess(h.midlet());
		h.waitUntil(3000, () -> plays(0));
		// another music closes the one before
		Player menu = GMIDlet.soundPlayer;
		GMIDlet.playSound(1);
		h.waitUntil(3000, () -> plays(1));
		assertEquals(Player.CLOSED, menu.getState());
		GMIDlet.playSound(0);
		h.waitUntil(3000, () -> plays(0));
		app.pauseApp();
		assertTrue(silent());
		app.startApp();
		h.waitUntil(3000, () -> plays(0));

		DemoTest.quickRace(h);
		h.waitUntil(3000, () -> plays(1));
		DemoTest.hold(h, GMIDlet.KEY_RIGHT_SOFT); // pause
		h.waitUntil(2000, () -> RacingCanvas.appState == 3);
		assertTrue(silent());
		DemoTest.hold(h, GMIDlet.KEY_CENTER_SOFT); // Resume
		h.waitUntil(3000, () -> plays(1));
		app.pauseApp(); // hidden in the race: paused, silent, and still silent when shown
		h.waitUntil(2000, () -> RacingCanvas.appState == 3);
		assertTrue(silent());
		app.startApp();
		Thread.sleep(1000);
		assertTrue(silent());

		// Pause menu > Options: sound on again plays, sound off silences all; Resume stays silent.
		for (int k : new int[] { GMIDlet.KEY_DOWN_ARROW, GMIDlet.KEY_DOWN_ARROW, GMIDlet.KEY_CENTER_SOFT,
				GMIDlet.KEY_CENTER_SOFT }) {
			DemoTest.hold(h, k);
		}
		assertEquals(0, GMIDlet.getOption(GMIDlet.OPT_SOUND));
		DemoTest.hold(h, GMIDlet.KEY_CENTER_SOFT);
		assertFalse(silent());
		DemoTest.hold(h, GMIDlet.KEY_CENTER_SOFT);
		assertEquals(0, GMIDlet.getOption(GMIDlet.OPT_SOUND));
		assertTrue(silent());
		DemoTest.hold(h, GMIDlet.KEY_RIGHT_SOFT); // Back to the pause menu
		DemoTest.hold(h, GMIDlet.KEY_RIGHT_SOFT); // Resume
		h.waitUntil(2000, () -> RacingCanvas.appState == 5);
		Thread.sleep(1000);
		assertTrue(silent());
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}

	@Test
	public void suspendPausesStartedPlayersAndResumeRestartsOnlyLoopingOnes() throws Exception {
		Player loop = player(-1), once = player(1), stopped = player(-1);
		loop.start();
		once.start();
		stopped.start();
		stopped.stop();
		PlayerFactory.suspend();
		assertTrue(silent());
		PlayerFactory.resumeSound();
		assertEquals(Player.STARTED, loop.getState());
		assertTrue(once.getState() != Player.STARTED && stopped.getState() != Player.STARTED);
	}

	private static Player player(int loops) throws Exception {
		Player p = PlayerFactory.createPlayer(MusicTest.class.getResourceAsStream("/0.mid"), "audio/midi");
		p.setLoopCount(loops);
		p.prefetch();
		return p;
	}

	private static boolean plays(int music) {
		return GMIDlet.currentSound == music && GMIDlet.soundPlayer != null && GMIDlet.soundPlayer.getState() == Player.STARTED;
	}

	/** No player that the sound class made is started. */
	private static boolean silent() throws Exception {
		Field f = PlayerFactory.class.getDeclaredField("players");
		f.setAccessible(true);
		for (Object p : (Vector<?>) f.get(null))
			if (((Player) p).getState() == Player.STARTED)
				return false;
		return true;
	}
}
