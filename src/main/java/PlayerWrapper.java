/*
 * Wraps a Player and forwards most calls to it, while keeping its own loop count, time base and
 * started flag. start tells PlayerFactory before playing, and close reports to it once the player
 * has closed. pause stops the wrapped player but leaves started set if it was playing, so
 * restartIfLooping can later resume only an endlessly looping player that was interrupted.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public final class PlayerWrapper implements Player {

	public Player player;
	public int loopCount = 1;
	/**
	 * getTimeBase returns this field; setTimeBase only replaces it and leaves the wrapped player's
	 * own time base alone.
	 */
	public TimeBase timeBase = new SystemTimeBase();
	/**
	 * Set by start, cleared by stop, and set by pause when the player was playing.
	 */
	public boolean started;

	public PlayerWrapper(Player player) {
		this.player = player;
	}

	public final void addPlayerListener(PlayerListener playerlistener) {
		player.addPlayerListener(playerlistener);
	}

	public final void close() {
		player.close();
		// PlayerFactory is told only when the player reports state 0, Player.CLOSED, after closing.
		if (player.getState() == Player.CLOSED)
			PlayerFactory.playerClosed(this);
	}

	public final void deallocate() {
		player.deallocate();
	}

	public final String getContentType() {
		return player.getContentType();
	}

	public final Control getControl(String s) {
		return player.getControl(s);
	}

	public final Control[] getControls() {
		return player.getControls();
	}

	public final long getDuration() {
		return player.getDuration();
	}

	public final long getMediaTime() {
		return player.getMediaTime();
	}

	public final int getState() {
		return player.getState();
	}

	public final TimeBase getTimeBase() {
		return timeBase;
	}

	public final void pause() throws MediaException {
		// pause marks a playing player as started so that restartIfLooping can resume it; one
		// that was not playing stays as it was. Only stop clears it.
		if (player.getState() == STARTED)
			started = true;
		// The wrapped player's stop is called directly, not this.stop, so the started flag
		// survives the pause.
		player.stop();
	}

	public final void prefetch() throws MediaException {
		player.prefetch();
	}

	public final void realize() throws MediaException {
		player.realize();
	}

	public final void removePlayerListener(PlayerListener playerlistener) {
		player.removePlayerListener(playerlistener);
	}

	public final void restartIfLooping() throws MediaException {
		// A loop count of -1 means loop forever in the media API, so only such players are
		// resumed.
		if (loopCount == -1 && started) {
			player.start();
		}
	}

	public final void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
		player.setLoopCount(loopCount);
	}

	public final long setMediaTime(long mediaTime) throws MediaException {
		return player.setMediaTime(mediaTime);
	}

	public final void setTimeBase(TimeBase timeBase) throws MediaException {
		this.timeBase = timeBase;
	}

	public final void start() throws MediaException {
		// PlayerFactory is notified before playback starts.
		PlayerFactory.playerStarting(this);
		player.start();
		// Set only after start returns, so a start that throws leaves the flag as it was.
		started = true;
	}

	public final void stop() throws MediaException {
		player.stop();
		started = false;
	}
}
