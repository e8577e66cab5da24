import java.io.DataInputStream;
import java.io.IOException;

/**
 * A car in the race. SpriteManager drives the player; stepAll drives the opponents, keeps the
 * player's track fields in step and places every racer on the screen. Distances are track units
 * (fine values in sixteenths), lanePos and targetX are offsets from the road centre in pixels.
 */
public class Racer extends Sprite
{
	/**
	 * All racers of the race, the opponents ordered far to near and the player last, so paint draws
	 * nearer cars over farther ones; a new Racer empties it and the next stepAll fills it again.
	 */
	public static Racer[] racerList;
	public static int racerCount;
	/**
	 * Set by SpriteManager when the player shoves a racer and cleared by its paint.
	 */
	public static int pendingNudge;
	public static int penaltyTimer;
	/**
	 * 0 while the racer is on the projected road ahead of the player; 1 hides it.
	 */
	public int outOfView;
	/**
	 * Speed in sixteenths of a track unit per frame; velocityFine holds it in sixteenths.
	 */
	public int velocity;
	public int velocityFine;
	public int acceleration;
	public int maxSpeed;
	/**
	 * Car model, the prototype type less 1; carId is 0 for the player and 1 on for the opponents.
	 */
	public int carIndex;
	public int carId;
	public int distance;
	public int distanceFine;
	public int lanePos;
	public int targetX;
	public int lapCount;
	/**
	 * Lap of the last pit stop; -1 lets the first lap have one.
	 */
	public int pitStopLap = -1;
	public int health = 100;
	public int segmentIndex;
	public boolean boostedFlag;

	public Racer()
	{
		racerCount = 0;
	}

	public void readAttributes(DataInputStream stream) throws IOException
	{
		super.readAttributes(stream);
		carIndex = type - 1;
		lanePos = spawnX;
		distance = spawnY;
		distanceFine = distance << 4;
	}

	/**
	 * Swerves away from a racer dx to the right (left when negative).
	 */
	public void swerveFrom(int dx)
	{
		targetX = lanePos - dx;
	}

	/**
	 * One frame: the opponents drive and are placed on screen; withPlayer also runs the player's
	 * animation and sideways motion and brings its lane and distance up to date.
	 */
	public static void stepAll(Racer[] racers, boolean withPlayer)
	{
		Racer player = SpriteManager.player;
		if (racerCount == 0)
		{
			racerList = new Racer[racers.length + 1];
			for (int i = 0; i < racers.length; i++)
			{
				racerList[i] = racers[i];
				racers[i].carId = i + 1;
				racers[i].targetX = racers[i].lanePos;
			}
			racerList[racers.length] = player;
			player.carId = 0;
			racerCount = racerList.length;
		}
		if (withPlayer)
		{
			player.update();
			player.lanePos = player.posX - SpriteManager.cameraWorldX;
			player.distance = SpriteManager.currentInstance.distanceTravelled;
			player.distanceFine = SpriteManager.currentInstance.subDistance;
		}
		for (int i = 0; i < racers.length; i++) {
			racers[i].drive(player.distance);
		}
		for (int i = 1; i < racerCount - 1; i++)
		{
			Racer rc = racerList[i];
			int j = i;
			for (; (j > 0) && (racerList[j - 1].posY > rc.posY); j--) {
				racerList[j] = racerList[j - 1];
			}
			racerList[j] = rc;
		}
	}

	private void drive(int playerDistance)
	{
		velocityFine += acceleration;
		if (velocityFine > maxSpeed << 4) {
			velocityFine = maxSpeed << 4;
		}
		velocity = velocityFine >> 4;
		distanceFine += velocity;
		distance = distanceFine >> 4;
		if (distance >= SpriteManager.lapLength)
		{
			lapCount++;
			distance -= SpriteManager.lapLength;
			distanceFine -= SpriteManager.lapLength << 4;
		}
		// Lane changes move 3 pixels a frame toward a target kept on the road.
		int range = SpriteManager.lateralRange;
		targetX = Math.max(-range, Math.min(range, targetX));
		if (lanePos < targetX) {
			lanePos = Math.min(lanePos + 3, targetX);
		} else {
			lanePos = Math.max(lanePos - 3, targetX);
		}
		if (mainAnim == null) {
			setSequence(0, false);
		}
		update();
		int ahead = SpriteManager.wrapDistance(distance, playerDistance, SpriteManager.trackLength);
		int seg;
		if ((ahead < 0) || (ahead >= SpriteManager.trackLength) || ((seg = SpriteManager.segmentIndexByPos[ahead]) >= SpriteManager.segmentCount))
		{
			// Out of view, and below the screen so the player's box can't reach it.
			outOfView = 1;
			posY = SpriteManager.screenHeight << 1;
			return;
		}
		// On the road slice at that distance, the lane offset shrinking linearly toward the
		// horizon as the road does, and raised by the road's rise from the nearest slice.
		SpriteManager sm = SpriteManager.currentInstance;
		outOfView = 0;
		posX = sm.segmentSmooth[seg] + lanePos * (SpriteManager.segmentCount - seg) / SpriteManager.segmentCount;
		posY = spawnY + sm.segmentYPositions[seg] - sm.segmentYPositions[0];
	}
}
