import java.io.InputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Creates the game's players, wrapped in PlayerWrapper, and keeps the started ones so that
 * suspend can pause them while the application is hidden and resumeSound can restart the
 * looping ones.
 */
public final class PlayerFactory {

	/** Set while the sound is suspended by hideNotify. */
	public static boolean soundSuspended;

	private static final Vector players = new Vector();

	public static Player createPlayer(InputStream is, String type) throws IOException, MediaException {
		return new PlayerWrapper(Manager.createPlayer(is, type));
	}

	public static void playerStarting(PlayerWrapper player) {
		if (!players.contains(player))
			players.addElement(player);
	}

	public static void playerClosed(PlayerWrapper player) {
		players.removeElement(player);
	}

	public static void suspend() throws MediaException {
		for (int i = players.size() - 1; i >= 0; i--) {
			PlayerWrapper player = (PlayerWrapper) players.elementAt(i);
			if (player.getState() == Player.STARTED)
				player.pause();
		}
	}

	public static void resumeSound() throws MediaException {
		for (int i = players.size() - 1; i >= 0; i--)
			((PlayerWrapper) players.elementAt(i)).restartIfLooping();
	}
}
