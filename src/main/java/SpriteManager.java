/*
 * Runs a single race and its pit-stop minigame on a pseudo-3D road. loadRace reads the level,
 * track, object, image and script resources in a fixed order, then calls resetRace and resume.
 * After that the host calls runFrame once per tick and paint to draw, while keyDown and keyUp fill
 * the inputFlags bit set. runFrame handles the message box, or steps the pit-stop phases in
 * updatePitStop, or runs timeline scripts, rebuilds the road projection in updateSegments and
 * updates speed, steering, damage, distance and track objects. Most race state is static and
 * shared with RacingCanvas, Racer and GMIDlet, and currentInstance points at the last manager
 * built.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Frames are paced at 100 milliseconds by waitForFrame, so boostTimer, skidTimer, damageCooldown,
 * steerHoldCounter and the minigame counters count frames, not wall-clock time.
 */
public final class SpriteManager
{
	/**
	 * Nonzero starts a short counter in paint: hits by object types 2 and 3 set it to 1, and paint
	 * steps it up and puts it back to 0 once it passes 3.
	 */
	public byte shakeFrame = 0;
	/**
	 * Counts up toward 12 while Racer.pendingNudge is set during paint; values 12 to 18 then log a
	 * message each painted frame and wrap to 0 after 18.
	 */
	public byte nudgeCount = 0;
	/**
	 * Speed shown on the HUD at the car's base top speed, computed once when still 0; warningLevel
	 * compares the live display against it.
	 */
	public int speedBaseline = 0;
	/**
	 * Changes only once it is already positive: it rises by 3 when the shown speed is more than 10
	 * below speedBaseline and falls by 1 when it is 10 or more above. Above 100, runFrame forces
	 * targetSpeed to 0; at 200 or more showEndScreen picks menu 21 and resets it.
	 */
	public short warningLevel = 0;
	/**
	 * Race clock in milliseconds, advanced by a fixed 100 per HUD paint while raceActive rather
	 * than read from the system clock.
	 */
	public long raceTimeMillis = 0L;
	/**
	 * Holds the low 32 bits of Log.currentTime; the HUD draws it divided by 10 in its rightmost
	 * two-digit field.
	 */
	public int clockMillis = 0;
	/**
	 * Whole seconds within the current minute of raceTimeMillis, for example 83500 ms gives 23.
	 */
	public int raceSeconds = 0;
	/**
	 * Whole minutes of raceTimeMillis modulo 60, for example 83500 ms gives 1.
	 */
	public int minutes = 0;
	/**
	 * Every racer including the player, reordered leader-first by sortRacers; paint finds the
	 * player's index here to pick the opponents' speed.
	 */
	public static Racer[] racers;
	/**
	 * Distance ahead of the camera at which each road segment ends, strictly increasing; the last
	 * entry becomes trackLength and sizes segmentIndexByPos, and updateSegments sums track data
	 * between consecutive entries.
	 */
	public static final short[] segmentDepths = {
		1, 2, 3, 5, 6, 8, 10, 12, 14, 16, 
		18, 21, 24, 28, 33, 39, 46, 57, 74, 103, 
		165
	};
	/**
	 * Per-segment divisor in updateSegments: curve sums are shifted left 7 and divided by it,
	 * slope sums by it minus 16, so 128 at the nearest segment leaves curves unscaled and larger
	 * values flatten far segments.
	 */
	private static final short[] segmentScales = {
		128, 128, 129, 129, 130, 131, 131, 132, 133, 134, 
		135, 136, 138, 140, 142, 145, 149, 155, 166, 190, 
		285
	};
	/**
	 * Stripe frame (0 or 1) per road slice, indexed by slice plus distanceTravelled & 7, so
	 * segmentCount must stay at or below 24 to keep the index within its 31 entries.
	 */
	private static final byte[] stripePattern = {
		0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 
		0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 
		1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 
		0
	};
	/**
	 * Lateral steer step indexed by player velocity / 10, with out-of-range indices clamped to the
	 * last entry; velocity 47 gives index 4 and step 6.
	 */
	private static final byte[] steerSteps = {
		2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 
		12, 13, 14
	};
	/**
	 * Frames a slide continues after steering stops; level event 0 sets it, loadRace falls back to
	 * 5 when the level leaves it negative, and timeline op 10 sets it to 0.
	 */
	private static int steerHoldFrames;
	/**
	 * Maps a distance ahead of the player (0 to trackLength - 1) to the segment it falls in;
	 * resetRace builds it once and keeps it for later races.
	 */
	public static byte[] segmentIndexByPos;
	public static int trackLength;
	/**
	 * Horizontal screen shift that puts the player at the centre of the screen; paint recomputes
	 * it each frame.
	 */
	private static int cameraOffsetX;
	/**
	 * Vertical counterpart of cameraOffsetX; paint always sets it to 0.
	 */
	private static int cameraOffsetY;
	/**
	 * Screen row where sky meets ground, set in loadRace to screenHeight - sliceCount + 1.
	 */
	private static int roadY;
	/**
	 * Index 0 counts type-0 pickups, index 1 holds boost charges spent by the up key and written
	 * as 3 by writeState, index 2 is the score.
	 */
	public static int[] bonusCounters;
	public static final int[] placePoints;
	/**
	 * Six values carried across sessions by readState and writeState; nothing else shown touches
	 * them.
	 */
	public static int[] statValues;
	private RacingCanvas canvas;
	/**
	 * While set, paint and both key handlers do nothing; resetRace sets it and resume clears it.
	 */
	public boolean paused;
	/**
	 * While set and no message box is open, key events are ignored; loadRace sets it and race
	 * start or timeline ops 6 and 10 clear it.
	 */
	public boolean inputLocked;
	/**
	 * Low 31 bits of the current time taken at the start of runFrame; pause, resume and message
	 * dismissal measure paused spans with it.
	 */
	public static int frameTimeMillis;
	public static int frameCount;
	/**
	 * Hint lines stay on screen while frameCount is at or below this; loadRace sets -1 so none
	 * show until it is raised.
	 */
	public static int hintUntilFrame;
	/**
	 * Translation that paint applies before drawing the message box, together with viewOffsetY.
	 */
	public static int viewOffsetX;
	/**
	 * Rows reserved at the top of the screen; setViewport removes them from screenHeight.
	 */
	public static int viewOffsetY;
	public static int screenWidth;
	public static int screenHeight;
	public long startTimeMillis;
	/**
	 * 0 means not paused; otherwise the paused span is added to startTimeMillis when play
	 * continues, so race time excludes pauses.
	 */
	public long pauseStartMillis;
	/**
	 * Colours picked in loadRace from fixed constants for each trackIndex group; groundColor and
	 * hillColor fill the horizon shadow and bands in paint.
	 */
	public int skyColor;
	public int groundColor;
	public int hillColor;
	/**
	 * Width of image 12, the hill strip that drawBackground tiles horizontally.
	 */
	public int hillImageWidth;
	/**
	 * Half-width of the drivable road around cameraWorldX; beyond it runFrame damages and slows
	 * the player, and endPitStop shifts the player left by it.
	 */
	public static int lateralRange;
	public int roadImageWidth;
	/**
	 * Divisor in applyDrag, fixed at 186 by loadRace before applyDrag is first called there.
	 */
	public int dragDivisor;
	/**
	 * Number of projected road segments, half of sliceCount; it must not exceed the 21 entries of
	 * segmentDepths and segmentScales.
	 */
	public static int segmentCount;
	public static int focusOffset;
	/**
	 * Object images, types and definitions, indexed by object kind and filled by loadObjectImages
	 * from the "/ob" resource.
	 */
	public Image[] objectImages;
	public byte[][] objectDefs;
	public byte[] objectTypes;
	/**
	 * Track distance units per lap; segmentCurves and segmentSlopes are indexed from 0 to
	 * lapLength - 1 and distances wrap at it.
	 */
	public static int lapLength;
	public static byte[] segmentCurves;
	public static byte[] segmentSlopes;
	/**
	 * Per-object kind, position and distance, filled in parallel by loadRace; a kind of -1 marks a
	 * removed object, and the searches in updateSegments rely on distances read in ascending
	 * order.
	 */
	public byte[] objectKinds;
	public short[] objectPositions;
	public short[] objectDistances;
	/**
	 * Shape code of each track part; drawRoadPath turns each code into a length and optional turn,
	 * and steerPlayer treats code 0 as a straight.
	 */
	public static byte[] trackBlockIds;
	/**
	 * Lateral centre of the road at the player's distance, accumulated from segmentCurves as the
	 * player advances and reset to 0 by loadRace.
	 */
	public static int cameraWorldX;
	/**
	 * Curve accumulated since the last correction; runFrame adds it to the player's steering
	 * target when driving straight at speed, then clears it.
	 */
	public static int accumulatedCurve;
	public static int objectCount;
	public static Racer player;
	/**
	 * Player extents from its sprite bounds, set in loadRace; collidesWithObject tests object
	 * overlap with them.
	 */
	public static int playerRearOffset;
	public static int playerFrontOffset;
	public static int playerLeftSpan;
	public static int playerRightSpan;
	/**
	 * All racers except the player; the player is appended as the last entry of racers before the
	 * first sort.
	 */
	public static Racer[] opponents;
	/**
	 * Per-index multiplier in adjustedSpeed, used only when RacingCanvas.carType is 0.
	 */
	public static byte[] upgradeLevels;
	public static byte[] baseUpgradeLevels;
	public static int totalLaps;
	/**
	 * Starting heading of the minimap path, one of the eight directions of moveByDirection, taken
	 * from RacingCanvas.trackStartDirections.
	 */
	public static byte mapStartDirection;
	public int animFrame;
	/**
	 * Player's track position in whole units; subDistance holds it in sixteenths and lastDistance
	 * the value from the previous advance.
	 */
	public int distanceTravelled;
	public int subDistance;
	public int lastDistance;
	/**
	 * Number of two-row slices in road image 11, which is half its height.
	 */
	public static int sliceCount;
	/**
	 * 2 while the player is off the right side, 4 off the left, otherwise -1; steering back toward
	 * the road with it set quadruples the steer step.
	 */
	public static int steerState;
	/**
	 * Shared across races once created; it appears at lap end when the car is damaged, and
	 * pressing confirm while it shows starts timeline event 1.
	 */
	public static Sprite pickupSprite;
	public static SpriteManager currentInstance;
	/**
	 * Index of the first message line shown; it moves in steps of 2 because the box shows two
	 * lines at a time.
	 */
	private int messageScroll;
	/**
	 * Non-null shows the message box, and runFrame then handles only scrolling and dismissal
	 * instead of race updates.
	 */
	public String[] messageLines;
	/**
	 * -1 means paint recomputes it as four line heights on its next message box.
	 */
	private int messageBoxHeight = -1;
	public static int inputDelayFrames;
	/**
	 * First object not behind the player, where updateSegments starts each search; it resets to 0
	 * on lap wrap.
	 */
	private int objectCursor;
	/**
	 * Next object that runFrame tests for a hit; endRace sets -100 so the non-negative check in
	 * runFrame stops all further triggers.
	 */
	public int nextObjectIndex;
	public static byte steerDirectionPending;
	private int steerHoldCounter;
	/**
	 * Direction (-1, 0 or 1) of the slide that runs while steerHoldCounter is positive after
	 * steering stops.
	 */
	public int steerSign;
	/**
	 * topSpeed is the normal target and cruiseLimit the boost target; baseSpeedLimit and
	 * baseTopSpeed keep their undamaged values so damagePart cuts speeds only once and endPitStop
	 * can restore them.
	 */
	public static int topSpeed;
	public static int cruiseLimit;
	public static int baseSpeedLimit;
	public static int baseTopSpeed;
	/**
	 * Condition of four parts from 0 to 100; bit n of the mask passed to damagePart selects part
	 * n.
	 */
	public static int[] partCondition;
	/**
	 * Frames during which damagePart ignores hits; each accepted hit sets it to 10.
	 */
	public static int damageCooldown;
	/**
	 * Added to player.velocityFine each accelerating frame, in sixteenths of a velocity unit;
	 * boost shifts it left 2 and expiry restores baseAccel.
	 */
	public static int accel;
	public static int baseAccel;
	public static int targetSpeed;
	public int boostTimer;
	public boolean boosting;
	/**
	 * Frames of skid left after oil-like objects; -1 means none, and runFrame never lets it go
	 * below -1.
	 */
	public int skidTimer;
	/**
	 * -1 when idle; otherwise the player's sequence at the moment a steer had to wait for the car
	 * to face the new way, with queuedSteerAmount as the lateral speed to apply once the sequence
	 * returns to 0.
	 */
	public static int queuedSteer;
	public static int queuedSteerAmount;
	/**
	 * Five distance bands, 15 units long, that scroll toward the player and restart 120 units
	 * ahead; paint draws them as hill bands when horizonShadow is nonzero.
	 */
	public static int[] markerStarts;
	public static int[] markerEnds;
	/**
	 * 0 skips the horizon shadow and band drawing; otherwise its value is the height of the
	 * shadow's slope.
	 */
	public static int horizonShadow;
	/**
	 * Indexed by RacingCanvas.carType to pick the colour variant of the pit crew sprites.
	 */
	private static final byte[] crewColorVariants = {
		0, 2, 0, 1, 2, 0
	};
	private int fogColor;
	/**
	 * Per segment: screen row, smoothed road centre X, and up to two object indices plus 1 packed
	 * into the low and high 16 bits, with 0 meaning empty.
	 */
	public int[] segmentYPositions;
	public int[] segmentSmooth;
	public int[] segmentObjIndex;
	/**
	 * Per segment, an interpolated X offset of each bucketed object across the segment's width,
	 * packed in the same halves as segmentObjIndex; filled only for segments above 12.
	 */
	public int[] segmentObjOffsetX;
	/**
	 * Countdown sprite: while the race is not active runFrame updates it, and timeline op 5
	 * repeats until its sequence ends at -1.
	 */
	public static Sprite hudSprite;
	public static boolean pitStopActive;
	/**
	 * Five pit-stop tiles; minigameChoices holds the sequence each should end on, 0 or 1 for the
	 * first tile and 2 or 3 for the rest.
	 */
	public static Sprite[] minigameSlots;
	public static int[] minigameChoices;
	/**
	 * -1 outside a pit stop, 0 while loading it, then 1 to 6 for its stages.
	 */
	public static byte minigamePhase;
	/**
	 * Tile the player is setting during phase 3; it stops at 4.
	 */
	public static byte minigameSlot;
	/**
	 * Panel flags: entering means slideMinigame(true) runs each frame, done means the current
	 * stage asks to slide out.
	 */
	public static boolean minigameEntering;
	public static boolean minigameDone;
	/**
	 * minigameOffset[0] is the sliding panel edge, moved by 9 rows per frame; paint and the bar
	 * height in phase 2 read it.
	 */
	public static int[] minigameOffset;
	public static int minigameTargetX;
	public static int minigameTimer;
	public static int minigameDuration;
	/**
	 * Level parameters; entry 0 times 10 is the number of frames the phase 2 memorise stage lasts.
	 */
	public static byte[] raceParams;
	public static byte[] trackTextData;
	public static Sprite minigameCar;
	public static Sprite[] minigameSprites;
	/**
	 * Minimap colour per carIndex, used by drawRoadPath.
	 */
	public static int[] carColors;
	/**
	 * Minimap length unit for one track part step; loadRace sets 1.
	 */
	public static int lineStep;
	public static int[] trackBounds;
	/**
	 * Pit-stop help messages show only while this is below 1; phase 3 raises it once they have all
	 * been shown.
	 */
	public static byte pitHelpCount;
	/** Unlock level of the race, from level event 1; -1 when the level names none. */
	public static byte unlockLevel;
	/** Prototype index of the player's car in the current race; -1 before the first race. */
	public static int playerCarType = -1;
	/**
	 * Drawn beside the player for one frame when a collision pushes another racer, offset by
	 * Racer.pendingNudge.
	 */
	public static Sprite ghostCar;
	private boolean showHUD;
	private boolean raceActive;
	public int messageFont;
	public String[] hintLines;
	public static int clipPadding;
	/**
	 * Held key bits: 1 boosts or scrolls up, 2 brakes or scrolls down, 8 steers left, 4 steers
	 * right, 16 confirms; several handlers clear it after use.
	 */
	public int inputFlags;
	/**
	 * Number of started timeline scripts; runFrame runs the timelines only while it is positive.
	 */
	private static int activeSlotCount;
	/**
	 * Returned by runFrame; showEndScreen sets it when the race ends.
	 */
	private boolean finished = false;
	public boolean started;
	public Sprite powerUpSprite;
	public boolean inputEnabled;
	public boolean showLapRanking;
	private static int lookupTableLength;
	private static byte[] lookupTableA;
	private static byte[] lookupTableB;
	private byte[] pickupData;
	private byte[] extraData;
	/**
	 * Set to 7 whenever a pit-stop message opens and to -1 when one closes; nothing shown reads
	 * it.
	 */
	private static int messageLineTimer;
	/**
	 * Timeline scripts from the "/s" resource; each row has three header slots in front of the
	 * shorts read from the file.
	 */
	public static short[][] spriteScripts;
	public static Object[] scriptData;
	/**
	 * While set, runFrame keeps running timelines with a message open, and the next op run closes
	 * the message.
	 */
	private boolean messageDismissed = false;
	/**
	 * Timeline index started when the race begins; -1 means none. When the endEvent or exitEvent
	 * script finishes, endRace runs with a win or a loss.
	 */
	public int startingEvent = -1;
	public int endEvent = -1;
	public int exitEvent = -1;
	/**
	 * Set by timeline op 10 to stop runTimeline's loop for the current frame.
	 */
	public boolean waitingForEvent;

	static 
	{
		// Default slide length; loadRace reloads it from level data.
		steerHoldFrames = 5;
		// Left null so the first resetRace builds the position-to-segment table.
		segmentIndexByPos = null;
		bonusCounters = new int[3];
		placePoints = (new int[] {
			10, 8, 6, 4, 2, 0
		});
		statValues = new int[6];
		steerState = -1;
		partCondition = new int[4];
		queuedSteer = -1;
		markerStarts = new int[5];
		markerEnds = new int[5];
		horizonShadow = 0;
		pitStopActive = false;
		minigameSlots = new Sprite[5];
		minigamePhase = -1;
		minigameSlot = 0;
		minigameEntering = true;
		minigameDone = false;
		minigameOffset = new int[2];
		carColors = (new int[] {
			15883304, 14751775, 16765441, 3170446, 13836126, 10526623
		});
		activeSlotCount = 0;
	}

	public static void setViewport(int width, int height)
	{
		// hudSprite must already exist. The visible height excludes viewOffsetY, and the countdown
		// sprite is centred 80 rows above the bottom.
		screenWidth = width;
		screenHeight = height - viewOffsetY;
		hudSprite.posX = screenWidth >> 1;
		hudSprite.posY = screenHeight - 80;
	}

	public SpriteManager(RacingCanvas canvas)
	{
		this.canvas = canvas;
		// Registers the instance so static code can reach it.
		currentInstance = this;
	}

	private void resetRace()
	{
		// Clears each script's cursor, wait counter and repeat count, so isScriptRunning reports
		// every timeline as stopped.
		for (int index = 0; index < spriteScripts.length; index++)
		{
			short[] script;
			(script = spriteScripts[index])[0] = 0;
			script[1] = 0;
			script[2] = 0;
		}
		paused = true;
		int index = 0;
		// Walks positions and bumps the segment index when a position reaches the current
		// segment's end: positions 0,1,2,3,4,5 map to 0,1,2,3,3,4. One step per position is enough
		// because segmentDepths rises by at least 1 each entry.
		if (segmentIndexByPos == null)
		{
			trackLength = segmentDepths[segmentDepths.length - 1];
			segmentIndexByPos = new byte[trackLength];
			for (int pos = 0; pos < trackLength; pos++)
			{
				if (pos >= segmentDepths[index]) {
					index++;
				}
				segmentIndexByPos[pos] = (byte) index;
			}
		}
		focusOffset = 22;
		boosting = false;
		boostTimer = 0;
		skidTimer = -1;
		objectCursor = 0;
		nextObjectIndex = 0;
		inputDelayFrames = 0;
		// Later race stages give the player a faster car; in stage one a base speed of 100 gives
		// topSpeed 150 and cruiseLimit 150 + 22 + 10 = 182.
		if (RacingCanvas.mediumMode)
		{
			topSpeed = adjustedSpeed(0, 0, false) + 50;
			cruiseLimit = topSpeed + (topSpeed * 15) / 100 + 10;
		} else if (RacingCanvas.hardMode)
		{
			topSpeed = adjustedSpeed(0, 0, false) + 30;
			cruiseLimit = topSpeed + (topSpeed * 15) / 100;
		} else
		{
			topSpeed = adjustedSpeed(0, 0, false);
			cruiseLimit = topSpeed + (topSpeed * 15) / 100 - 10;
		}
		baseSpeedLimit = cruiseLimit;
		baseTopSpeed = topSpeed;
		// Acceleration is 16 percent of the track's acceleration value in sixteenths; a value of
		// 50 gives 8, half a velocity unit per frame.
		baseAccel = accel = 16 * adjustedSpeed(1, 0, false) / 100;
		for (int slot = 0; slot < 4; slot++) {
			partCondition[slot] = 100;
		}
		damageCooldown = 0;
		targetSpeed = topSpeed;
		// Opponents take speed and acceleration from their own car rows of carStats.
		for (int opp = 0; opp < opponents.length; opp++)
		{
			opponents[opp].acceleration = 16 * adjustedSpeed(1, opponents[opp].carIndex, false) / 100;
			opponents[opp].maxSpeed = adjustedSpeed(0, opponents[opp].carIndex, false);
		}
		// Bands start 30 units apart: slot 0 covers 0 to 15, slot 1 covers 30 to 45, up to slot 4
		// at 120 to 135.
		for (int slot = 0; slot < 5; slot++)
		{
			markerStarts[slot] = ((slot * 2) * 15);
			markerEnds[slot] = (markerStarts[slot] + 15);
		}
		// Marks no pit-stop message as open.
		messageLineTimer = -1;
	}

	public static int adjustedSpeed(int index, int carType, boolean proportionalStep)
	{
		// Reads row index + 2 * carType of carStats; index 0 is used as top speed and 1 as
		// acceleration. The adjustment below depends on the global RacingCanvas.carType, not the
		// carType argument.
		int speed = RacingCanvas.carStats[index + (carType * 2)];
		if (RacingCanvas.carType == 0)
		{
			int delta;
			// With proportionalStep, the step grows with the distance from 100 ((100 - 80) / 5 = 4
			// for a value of 80) and is negated for acceleration; without it, top speed gains 3 and
			// acceleration loses 5 per upgradeLevels step.
			if (proportionalStep)
			{
				delta = (100 - speed) / 5;
				if (index == 1) {
					delta *= -1;
				}
			} else if (index == 0) {
				delta = 3;
			} else {
				delta = -5;
			}
			speed += delta * upgradeLevels[index];
		}
		return speed;
	}

	public final void endRace(boolean win)
	{
		// A short pause before switching to the end screen.
		try {
			Thread.sleep(100L);
		} catch (Exception ex) {
		}
		// Negative stops triggerObjects, whose guard in runFrame requires a non-negative index.
		nextObjectIndex = -100;
		canvas.lastWinGame = win;
		showHUD = false;
		showEndScreen();
	}

	private final void showEndScreen()
	{
		// Makes runFrame report the race as over from now on.
		finished = true;
		GMIDlet.stopSound();
		GMIDlet.playSound(0);
		// A high warning level picks menu 21 instead of the normal end menu 35, and is cleared so
		// it doesn't carry into the next race.
		if (warningLevel >= 200)
		{
			canvas.setCurrentScreen(canvas.createMenu(21, (TextMenu) null));
			warningLevel = 0;
			return;
		}
		canvas.setCurrentScreen(canvas.createMenu(35, (TextMenu) null));
	}

	public final void resume()
	{
		// Drops held keys so a key released while paused is not stuck down.
		inputFlags = 0;
		paused = false;
		// Paused time is credited here only when no message box is open; otherwise dismissing the
		// message credits it.
		if ((pauseStartMillis > 0L) && (messageLines == null))
		{
			startTimeMillis += frameTimeMillis - pauseStartMillis;
			pauseStartMillis = 0L;
		}
		// The HUD is hidden while a message or pit screen has input.
		if (inputEnabled) {
			showHUD = false;
		} else
		{
			showHUD = true;
		}
		Log.now();
	}

	public final void pause()
	{
		inputFlags = 0;
		paused = true;
		// Only the first pause is recorded, so repeated pauses measure from the earliest one.
		if (pauseStartMillis == 0L) {
			pauseStartMillis = frameTimeMillis;
		}
	}

	public final void keyDown(int key)
	{
		// Keys are ignored while paused, and during non-interactive scripted phases unless a
		// message box is open.
		if ((paused) || ((inputLocked) && (messageLines == null))) {
			return;
		}
		// While a message or pit screen owns input, key -6 is read as key 53, which maps to the
		// confirm bit 16.
		if ((inputEnabled) && (key == -6)) {
			key = 53;
		}
		inputFlags |= keyToBit(key);
	}

	public final void keyUp(int key)
	{
		if ((paused) || ((inputLocked) && (messageLines == null))) {
			return;
		}
		// Clears only this key's bit, leaving other held keys set.
		inputFlags &= (keyToBit(key) ^ 0xffffffff);
	}

	public final void paint()
	{
		// Drawing order: background, horizon shadow and hill bands, road slices far to near,
		// RacingCanvas.drawScene, rankings and HUD, hints, then the message box on top.
		if (paused) {
			return;
		}
		int centerX;
		// Shifts the world so the player's X lands at the screen centre.
		cameraOffsetX = (centerX = screenWidth >> 1) - player.posX;
		cameraOffsetY = 0;
		if (pitStopActive)
		{
			// Pit phases 0, 2, 3 and 4 draw on black; phases 1, 5 and 6 show the background with
			// pit images 24 to 26 centred on the road line.
			if ((minigamePhase <= 0) || ((minigamePhase >= 2) && (minigamePhase <= 4)))
			{
				GMIDlet.g.setColor(0);
				GMIDlet.g.fillRect(0, 0, screenWidth, screenHeight);
			} else
			{
				drawBackground();
				int halfWidth = GMIDlet.getImageWidth(25) / 2;
				GMIDlet.drawImage(25, centerX, roadY + 18, 33);
				GMIDlet.drawImage(24, centerX - halfWidth, roadY + 18, 40);
				GMIDlet.drawImage(26, centerX + halfWidth, roadY + 18, 36);
				GMIDlet.g.setColor(10640708);
				GMIDlet.g.fillRect(0, roadY + 18 + 10, screenWidth, 30);
			}
			drawPitStop();
		} else
		{
			drawBackground();
			// Top row of the farthest segment, the base for converting band distances into screen
			// rows.
			int sliceY = segmentYPositions[segmentCount - 1];
			if (horizonShadow == 0) {
			} else
			{
				// Distance indices become rows by counting segments up from the far edge; the
				// shadow meets the road centre of the farthest segment.
				int shadowY = sliceY - segmentIndexByPos[segmentIndexByPos.length - 1] + segmentCount;
				int shadowX = segmentSmooth[segmentCount - 1] + cameraOffsetX;
				GMIDlet.g.setClip(0, 0, screenWidth, screenHeight);
				GMIDlet.g.setColor(groundColor);
				GMIDlet.g.fillTriangle(0, shadowY - horizonShadow, shadowX, shadowY, 0, shadowY);
				GMIDlet.g.fillTriangle(screenWidth, shadowY - horizonShadow, shadowX, shadowY, screenWidth, shadowY);
				GMIDlet.g.fillRect(0, shadowY, screenWidth, screenHeight - shadowY);
				// Bands are drawn farthest first so nearer ones overlap them; a band whose end is
				// behind the player starts at sliceY, and one whose start is behind reaches the
				// screen bottom.
				for (int band = 4; band >= 0; band--)
				{
					int bandTop = markerEnds[band] < 0 ? sliceY : sliceY - segmentIndexByPos[markerEnds[band]] + segmentCount;
					int bandBottomY = markerStarts[band] < 0 ? screenHeight : sliceY - segmentIndexByPos[markerStarts[band]] + segmentCount;
					int bandMidY;
					int bandMidEdge = (bandMidY = bandTop - horizonShadow) + (bandBottomY - bandTop);
					GMIDlet.g.setColor(hillColor);
					GMIDlet.g.fillTriangle(0, bandMidY, shadowX, bandTop, 0, bandMidEdge);
					GMIDlet.g.fillTriangle(0, bandMidEdge, shadowX, bandTop, shadowX, bandBottomY);
					GMIDlet.g.fillTriangle(screenWidth, bandMidY, shadowX, bandTop, screenWidth, bandMidEdge);
					GMIDlet.g.fillTriangle(screenWidth, bandMidEdge, shadowX, bandTop, shadowX, bandBottomY);
				}
			}
			// Distance modulo 8 offsets the stripe pattern so stripes appear to move with the car.
			int drawPhase = distanceTravelled & 0x7;
			GMIDlet.g.setClip(0, 0, screenWidth, screenHeight);
			animFrame = 0;
			// Road slices are drawn far to near, each picking its stripe frame.
			for (int seg = segmentCount - 1; seg >= 0; seg--)
			{
				// Each slice is centred on its smoothed road X shifted by the camera.
				int segX = segmentSmooth[seg] + cameraOffsetX;
				int segY = segmentYPositions[seg];
				// The source strip is row plus stripe frame times segmentCount: with segmentCount
				// 20, the farthest slice (row 0) in frame 1 uses strip 20, source Y 40, since
				// strips are 2 rows high.
				int segRow = segmentCount - seg - 1;
				animFrame = stripePattern[seg + drawPhase];
				int segFrame = segRow + animFrame * segmentCount;
				// The nearest slice uses 2 rows; the others fill down to the next nearer slice,
				// and heights of zero or less are skipped where hills hide the road.
				int segHeight = 2;
				if (seg > 0) {
					segHeight = segmentYPositions[seg - 1] - segY;
				}
				if (segHeight > 0) {
					GMIDlet.drawImagePart(11, segX - (roadImageWidth >> 1), segY, 0, segFrame * 2, roadImageWidth, segHeight, 0);
				}
			}
			RacingCanvas.drawScene();
			if (this.shakeFrame != 0)
			{
				this.shakeFrame++;
				if (this.shakeFrame > 3) {
					this.shakeFrame = 0;
				}
			}
			if ((this.nudgeCount >= 12) && (this.nudgeCount <= 18))
			{
				Log.out.println("Message =>> Aggressive nudge!");
				if (this.nudgeCount == 18) {
					this.nudgeCount = 0;
				} else {
					this.nudgeCount++;
				}
			}
			if (showLapRanking)
			{
				// Only the player's rank is drawn, followed by fixed digits 11 and 6; the image
				// size queries here return unused values.
				GMIDlet.getImageHeight(32);
				GMIDlet.getImageWidth(32);
				for (int r = 0; r < Racer.racerCount; r++)
				{
					Racer rc;
					if ((rc = Racer.racerList[r]).outOfView == 0)
					{
						int rank;
						// Linear search for the racer's place in the sorted racers array, giving a
						// 0-based rank.
						for (rank = 0; (rank < racers.length) && (rc != racers[rank]); rank++) {
						}
						if (rc == player)
						{
							GMIDlet.drawNums(32, rank + 1, 1, 15, 8, 0, true, false);
							GMIDlet.drawNums(32, 11, 2, 20, 8, 0, false, true);
							GMIDlet.drawNums(32, 6, 2, 25, 8, 0, false, false);
						}
						rc.draw(cameraOffsetX, cameraOffsetY);
					}
					if (rc == player)
					{
						// After a push, the ghost car is drawn for one frame on the opposite side
						// of the nudge and pendingNudge is cleared; penaltyTimer drops by one
						// every painted frame.
						if (Racer.pendingNudge != 0)
						{
							if (this.nudgeCount < 12) {
								this.nudgeCount++;
							}
							if (ghostCar.currentSeq != 0) {
								ghostCar.setSequence(0, false);
							}
							ghostCar.alive = true;
							ghostCar.update();
							ghostCar.forcedDirection = (Racer.pendingNudge < 0 ? 1 : 3);
							ghostCar.draw(player.posX + cameraOffsetX - Racer.pendingNudge, player.posY + cameraOffsetY - 12);
							Racer.pendingNudge = 0;
							ghostCar.alive = false;
						}
						Racer.penaltyTimer--;
					}
				}
			}
			if (!raceActive) {
				hudSprite.draw(0, 0);
			}
			if (showHUD)
			{
				GMIDlet.g.setClip(0, 0, screenWidth, screenHeight + clipPadding);
				GMIDlet.g.setClip(0, 0, screenWidth, screenHeight + clipPadding);
				// The minimap is drawn at an offset taken from trackBounds, with racer markers.
				int hudBaseX = 5 - trackBounds[0];
				drawRoadPath(hudBaseX, 29 - trackBounds[1] + 14, 16580348, true);
				// Opponent speed depends on the player's current position.
				for (int i = 0; i < opponents.length; i++)
				{
					// The further back the player is, the lower the opponents' speed; in the last
					// stage, leading sets them to 37 and sixth place to 15. velocityFine is set to
					// velocity shifted left 5.
					if (RacingCanvas.mediumMode)
					{
						if (racers[0] == player) {
							opponents[i].velocity = 60;
						} else if (racers[1] == player) {
							opponents[i].velocity = 55;
						} else if (racers[2] == player) {
							opponents[i].velocity = 55;
						} else if (racers[3] == player) {
							opponents[i].velocity = 50;
						} else if (racers[4] == player) {
							opponents[i].velocity = 40;
						} else if (racers[5] == player) {
							opponents[i].velocity = 30;
						}
					} else if (RacingCanvas.hardMode)
					{
						if (racers[0] == player) {
							opponents[i].velocity = 50;
						} else if (racers[1] == player) {
							opponents[i].velocity = 48;
						} else if (racers[2] == player) {
							opponents[i].velocity = 48;
						} else if (racers[3] == player) {
							opponents[i].velocity = 45;
						} else if (racers[4] == player) {
							opponents[i].velocity = 40;
						} else if (racers[5] == player) {
							opponents[i].velocity = 35;
						}
					} else if (racers[0] == player) {
						opponents[i].velocity = 37;
					} else if (racers[1] == player) {
						opponents[i].velocity = 35;
					} else if (racers[2] == player) {
						opponents[i].velocity = 30;
					} else if (racers[3] == player) {
						opponents[i].velocity = 25;
					} else if (racers[4] == player) {
						opponents[i].velocity = 20;
					} else if (racers[5] == player) {
						opponents[i].velocity = 15;
					}
					opponents[i].velocityFine = (opponents[i].velocity << 5);
					opponents[i].maxSpeed = cruiseLimit;
				}
				// Lap counter: the current lap, digit 11 as a separator, then the total laps, with
				// the third field nudged right for two-digit totals.
				GMIDlet.drawNums(32, player.lapCount > totalLaps ? totalLaps : player.lapCount + 1, 2, -34 + hudBaseX + trackBounds[2] + (2 * GMIDlet.getImageWidth(32)) / 12, 21, 0, false, false);
				GMIDlet.drawNums(32, 11, 2, -34 + hudBaseX + trackBounds[2] + (3 * GMIDlet.getImageWidth(32)) / 12, 21, 0, false, true);
				GMIDlet.drawNums(32, totalLaps, 2, -34 + hudBaseX + trackBounds[2] + ((totalLaps < 10 ? 4 : 5) * GMIDlet.getImageWidth(32)) / 12, 21, 0, false, false);
				// Shown speed is velocity times the car's speedScale over 10; for example velocity
				// 120 with scale 15 shows 180.
				int speedDisplay = (player.velocity * CarData.speedFactors[RacingCanvas.carType]) / 10;
				if (speedBaseline == 0)
				{
					speedDisplay = (adjustedSpeed(0, RacingCanvas.carType, false) * CarData.speedFactors[RacingCanvas.carType]) / 10;
					speedBaseline = speedDisplay;
				}
				// For cars other than 0, the gap between car 0's and this car's top speed is
				// subtracted before scaling, and at exactly baseSpeedLimit the figure shows the
				// base speed plus 15 percent.
				if ((!RacingCanvas.careerMode) && (RacingCanvas.carType != 0) && (player.velocity > 0))
				{
					int speedGap = RacingCanvas.carStats[0] - RacingCanvas.carStats[0 + 2 * RacingCanvas.carType];
					if (player.velocity - speedGap > 0) {
						speedDisplay = (((player.velocity - speedGap) * CarData.speedFactors[RacingCanvas.carType]) / 10);
					}
					if (player.velocity == baseSpeedLimit)
					{
						int baseSpeed;
						speedDisplay = (((baseSpeed = adjustedSpeed(0, RacingCanvas.carType, false)) + (baseSpeed * 15) / 100) * CarData.speedFactors[RacingCanvas.carType]) / 10;
					}
				}
				// Option 64 scales the figure by 1000/1609, so 161 becomes 100.
				if (GMIDlet.getOption(GMIDlet.OPT_SPEEDOMETER) != 0) {
					speedDisplay = (speedDisplay * 1000) / 1609;
				}
				if ((warningLevel > 0) && (speedDisplay < speedBaseline - 10)) {
					warningLevel += 3;
				} else if ((warningLevel > 0) && (speedDisplay >= speedBaseline + 10)) {
					warningLevel -= 1;
				}
				GMIDlet.g.setClip(0, 0, screenWidth, screenHeight + clipPadding);
				// The clock only runs once the race is active, and advances 100 ms per HUD paint.
				if (raceActive)
				{
					raceTimeMillis += 100L;
					clockMillis = (int)Log.now();
					raceSeconds = (int)(raceTimeMillis / 1000L) % 60;
					minutes = (int)(raceTimeMillis / 60000L % 60L);
				}
				TextRenderer.drawText(2, ":", RacingCanvas.areaW - 38, 30, 40);
				TextRenderer.drawText(2, ":", RacingCanvas.areaW - 24, 30, 40);
				GMIDlet.drawNums(32, speedDisplay, 3, RacingCanvas.areaW - 33, 8, 0, true, false);
				GMIDlet.drawNums(32, clockMillis / 10, 2, RacingCanvas.areaW - 10, 20, 0, true, false);
				GMIDlet.drawNums(32, raceSeconds, 2, RacingCanvas.areaW - 25, 20, 0, true, false);
				GMIDlet.drawNums(32, minutes, 2, RacingCanvas.areaW - 40, 20, 0, true, false);
			}
			if (hintLines != null)
			{
				int hintY = 94;
				int showHints;
				// Hints are shown only with no message open and before hintUntilFrame; after that
				// they are dropped for good.
				if ((messageLines == null) && (frameCount <= hintUntilFrame)) {
					showHints = 1;
				} else {
					showHints = 0;
					hintLines = null;
				}
				if (showHints != 0)
				{
					int hintStep = TextRenderer.lineHeight(messageFont) + 2;
					for (int line = 0; line < hintLines.length; line++)
					{
						TextRenderer.drawText(messageFont, hintLines[line], screenWidth >> 1, hintY, 33);
						hintY += hintStep;
					}
				}
			}
		}
		if (messageLines != null)
		{
			// Undoes any current translation and applies the view offsets, so the box sits at the
			// same place whatever was drawn before.
			GMIDlet.g.translate(viewOffsetX - GMIDlet.g.getTranslateX(), viewOffsetY - GMIDlet.g.getTranslateY());
			// Two lines per page; with 5 lines and messageScroll 4 only one is shown.
			int visibleLines = Math.min(messageLines.length - messageScroll, 2);
			// The first paint of a new message sizes the box to four line heights and removes any
			// hints.
			if (messageBoxHeight < 0)
			{
				messageBoxHeight = (TextRenderer.lineHeight(2) + 2) * 4;
				if (hintLines != null) {
					hintLines = null;
				}
			}
			int boxY;
			int textY = (boxY = screenHeight - messageBoxHeight) + 2;
			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(0, boxY, screenWidth, messageBoxHeight);
			drawRoadEdge(boxY);
			GMIDlet.g.setClip(0, boxY, screenWidth, messageBoxHeight);
			for (int line = messageScroll; line < messageScroll + visibleLines; line++)
			{
				TextRenderer.drawText(2, messageLines[line], 8, textY, 20);
				textY += TextRenderer.lineHeight(2) + 2;
			}
			int arrowHalf = GMIDlet.getImageWidth(31) / 2;
			int arrowX = screenWidth / 2 - arrowHalf;
			// An up arrow shows when earlier lines exist and a down arrow when more than two lines
			// remain from messageScroll.
			if (messageScroll > 0) {
				GMIDlet.drawTileImage(31, arrowX - 1, boxY + messageBoxHeight - arrowHalf - 1, 1, 2, 0, 0);
			}
			if (messageScroll < messageLines.length - 2) {
				GMIDlet.drawTileImage(31, arrowX + arrowHalf + 1, boxY + messageBoxHeight - arrowHalf - 1, 1, 2, 0, 1);
			}
		}
		// The label shows while input is not taken by a message or pit screen.
		if (!inputEnabled) {
			TextRenderer.drawText(2, "pause", RacingCanvas.screenW - 2, RacingCanvas.screenH + 2, 40);
		}
		GMIDlet.g.setColor(0);
		GMIDlet.g.fillRect(0, screenHeight, 0, 1);
	}

	private final void drawBackground()
	{
		int offsetY = 0;
		// In sequences 21 and above, the horizon rises by a quarter of the player's bottom edge.
		if (player.currentSeq >= 21) {
			offsetY = 0 - player.getBottom() / 4;
		}
		GMIDlet.g.setColor(98, 155, 210);
		GMIDlet.g.fillRect(0, 0, screenWidth, (roadY + offsetY));
		GMIDlet.g.setColor(117, 132, 30);
		GMIDlet.g.fillRect(0, (roadY + offsetY), screenWidth, screenHeight - roadY - offsetY);
		int tileX;
		// The hill strip scrolls at a quarter of the player's X. With width 176 and posX 800,
		// tileX is -200, which is folded to -24, and a second copy is drawn at 152 when that is
		// still on screen.
		int bgX = tileX = -player.posX / 4;
		if (tileX <= 0)
		{
			if (tileX < -hillImageWidth) {
				bgX -= (tileX / hillImageWidth) * hillImageWidth;
			}
			GMIDlet.drawImage(12, bgX, (roadY + offsetY), 36);
			if (bgX + hillImageWidth < screenWidth) {
				GMIDlet.drawImage(12, bgX + hillImageWidth, roadY + offsetY, 36);
			}
		} else if (tileX > 0)
		{
			if (tileX > hillImageWidth) {
				bgX -= (tileX / hillImageWidth) * hillImageWidth;
			}
			GMIDlet.drawImage(12, bgX - hillImageWidth, roadY + offsetY, 36);
			if (bgX < screenWidth) {
				GMIDlet.drawImage(12, bgX, roadY + offsetY, 36);
			}
		}
	}

	private void updateSegments()
	{
		// Projects the road ahead: for each segment it sums track curve and slope over the
		// distance the segment covers, turns them into a centre X and a screen row, then assigns
		// objects within 90 units ahead to segments.
		int segEnd = distanceTravelled;
		int curveX = cameraWorldX;
		int curY = screenHeight;
		int steerDelta;
		// The player's offset from the road centre is clamped to plus or minus 60 and shared out
		// linearly, so far segments lean most: with 20 segments and offset 60, segment 10 gets 30.
		if ((steerDelta = player.posX - cameraWorldX) < -60) {
			steerDelta = -60;
		} else if (steerDelta > 60) {
			steerDelta = 60;
		}
		for (int seg = 0; seg < segmentCount; seg++)
		{
			int prevSmooth = curveX;
			int steerShare = (seg * steerDelta) / segmentCount;
			int prevDistance = segEnd;
			// Each segment covers distances from the previous segment's end up to
			// distanceTravelled plus its own depth.
			segEnd = distanceTravelled + segmentDepths[seg];
			int from = prevDistance;
			int curveSum = 0;
			int slopeSum = 0;
			// Past lap end, the rest of the lap is summed first and counting restarts at 0: with
			// lapLength 1000, 995 to 1003 sums 995 to 999 then 0 to 2. A range whose start has
			// already wrapped (the second-half check) goes on from that start, so nothing is
			// summed twice.
			if (segEnd >= lapLength)
			{
				if (prevDistance > lapLength / 2) {
					for (int k = prevDistance; k < lapLength; k++)
					{
						curveSum += segmentCurves[k];
						slopeSum += segmentSlopes[k];
					}
					from = 0;
				}
				segEnd -= lapLength;
			}
			for (int k = from; k < segEnd; k++)
			{
				curveSum += segmentCurves[k];
				slopeSum += segmentSlopes[k];
			}
			short scale = segmentScales[seg];
			// A curve sum of 3 moves segment 0 by 3 * 128 / 128 = 3 but the last segment by 384 /
			// 285 = 1, so distant curves bend less per unit.
			curveX += ((curveSum << 7) / scale);
			int slopeTerm = ((slopeSum << 7) / (scale - 16));
			// The segment's target X is the curve gathered up to its near edge plus its steer
			// share; averaging with last frame's value halves the remaining gap each frame.
			segmentSmooth[seg] += prevSmooth + steerShare;
			segmentSmooth[seg] >>= 1;
			// Each segment rises 2 rows; slope terms within plus or minus 2 shift it by that
			// amount, larger ones by just 1, and the nearest segment never shifts.
			curY -= 2;
			if (slopeTerm < -2) {
				slopeTerm = -1;
			} else if (slopeTerm > 2) {
				slopeTerm = 1;
			}
			if (seg == 0) {
				slopeTerm = 0;
			}
			curY += slopeTerm;
			segmentYPositions[seg] = curY;
			segmentObjIndex[seg] = 0;
			segmentObjOffsetX[seg] = 0;
		}
		if (objectDistances != null)
		{
			int cursor;
			// Finds the first object at or past the player, starting from last frame's cursor,
			// which relies on ascending object distances.
			for (cursor = objectCursor; cursor < objectCount; cursor++)
			{
				if (objectDistances[cursor] >= distanceTravelled)
				{
					objectCursor = cursor;
					break;
				}
			}
			// Objects are gathered up to 90 units ahead. If none lie ahead, the search restarts at
			// object 0 with the limit reduced by a lap: at 950 of 1000 the limit 1040 becomes 40.
			int limit = distanceTravelled + 90;
			if (cursor == objectCount)
			{
				cursor = 0;
				limit -= lapLength;
				objectCursor = 0;
			}
			// Assign visible objects to road slices, up to two per slice.
			while (cursor < objectCount)
			{
				if (objectDistances[cursor] >= limit) {
					return;
				}
				byte kind;
				// Removed objects (kind -1) are skipped.
				if ((kind = objectKinds[cursor]) < 0)
				{
					cursor++;
					continue;
				}
				byte objType = objectTypes[kind];
				int objOffset;
				// An object behind the player's raw distance lies on the next lap, so its offset
				// wraps: at 950 of 1000, an object at 30 is 80 ahead.
				if ((objOffset = objectDistances[cursor] - distanceTravelled) < 0) {
					objOffset = lapLength - distanceTravelled + objectDistances[cursor];
				}
				byte segIndex = segmentIndexByPos[objOffset];
				if (objType >= 0)
				{
					// Indices are stored plus 1 so 0 means empty: the first object takes the low
					// half, a second the high half, and a third replaces the second.
					int slotValue = segmentObjIndex[segIndex];
					int shift = 0;
					if (slotValue == 0) {
						segmentObjIndex[segIndex] = ((short)(cursor + 1));
					} else
					{
						shift = 16;
						segmentObjIndex[segIndex] = slotValue & 0x7fff | cursor + 1 << 16;
					}
					// Only far segments get a mask: the object's offset within the segment depth
					// is interpolated across the segment's X span, from the whole span at its near
					// edge down to 0 at its far edge.
					if (segIndex > 12)
					{
						int spanX = segmentSmooth[segIndex - 1] - segmentSmooth[segIndex];
						int spanDepth = segmentDepths[segIndex] - segmentDepths[segIndex - 1];
						int objOffsetX = spanX - (objOffset - segmentDepths[segIndex - 1]) * spanX / spanDepth;
						segmentObjOffsetX[segIndex] |= (short) objOffsetX << shift;
					}
				}
				cursor++;
				// After the last object the search continues from object 0 when the window runs
				// past lap end.
				if ((cursor >= objectCount) && (limit > lapLength))
				{
					cursor = 0;
					limit -= lapLength;
				}
			}
			return;
		}
	}

	public final int applyDrag(int value, int drag)
	{
		if (drag > 0) {
			// Shrinks a value by 8 * drag / dragDivisor of itself; with dragDivisor 186,
			// applyDrag(88, 1) gives 88 - 704 / 186 = 85.
			return value - ((4 * drag * value) << 1) / dragDivisor;
		}
		return value;
	}

	public static void skipRecords(DataInputStream stream, int count) throws IOException
	{
		// The resource starts with a short record count and a table of int record sizes. Reading
		// the first count sizes and then skipping the rest of the table plus those records leaves
		// the stream at record number count.
		int total = 2 + stream.readShort() * 4;
		int consumed = 2;
		for (int i = 0; i < count; i++)
		{
			consumed += 4;
			total += stream.readInt();
		}
		// skipBytes may skip fewer bytes than asked, so it is repeated until all are consumed.
		for (int remaining = total - consumed; remaining > 0; remaining -= stream.skipBytes(remaining))
		{
		}
	}

	public final void loadRace()
	{
		// Loading runs in a fixed order, reporting progress after each step. An exception anywhere
		// in the outer try is swallowed, and resetRace and resume still run afterwards.
		RacingCanvas.resetLoadProgress();
		try {
			GMIDlet.stopSound();
			GMIDlet.imageCache[10] = null;
			byte finishData = RacingCanvas.trackFinishData[RacingCanvas.currentLevel];
			try {
				Log.out.println(new StringBuffer().append("Loading LandScape Image Index=").append(finishData).toString());
				// The landscape image is kept in cache slot 12 between races and is freed by
				// dispose.
				if (GMIDlet.imageCache[12] == null) {
					GMIDlet.imageCache[12] = Image.createImage("/bg1.png");
					Log.out.println(new StringBuffer().append("Loaded LandScape Image Index=").append(finishData).toString());
				}
			} catch (Exception ex) {
				Log.out.println(new StringBuffer().append("Exception in loading bg").append(finishData).append(".png  Image at Game->load()").append(ex).toString());
			}
			Thread.yield();
			canvas.addLoadProgress(6);
			canvas.addLoadProgress(6);
			if (RacingCanvas.easyMode || RacingCanvas.mediumMode || RacingCanvas.hardMode) {
			}
			DataInputStream stream = RacingCanvas.openLevelStream(0);
			// Colours come from fixed constants per track group, and the three ints in the stream
			// are read and dropped; for a trackIndex outside these cases they are not read, so
			// every later field depends on the index being listed.
			switch (RacingCanvas.currentLevel)
			{
				case 0:
				case 1:
				case 5:
				case 7:
				case 11:
					skyColor = 13944241;
					stream.readInt();
					stream.readInt();
					groundColor = 13073476;
					stream.readInt();
					break;
				case 2:
				case 3:
				case 6:
				case 8:
					skyColor = 7059430;
					stream.readInt();
					stream.readInt();
					groundColor = 8421439;
					stream.readInt();
					break;
				case 4:
				case 9:
				case 10:
					skyColor = 593699;
					stream.readInt();
					stream.readInt();
					groundColor = 6654111;
					stream.readInt();
					break;
				default:
					break;
			}
			canvas.addLoadProgress(6);
			// After one skipped byte come the player colour flag, the track bank for "/trx" and
			// the object bank for "/obj".
			stream.readByte();
			byte playerFlag = stream.readByte();
			byte trxBank = stream.readByte();
			byte objBank = stream.readByte();
			// Exactly one branch reads the lap byte, adding 0, 1 or 2 laps by stage, and some
			// branches set or clear stage flags so the next load takes a different branch. With no
			// stage flag set the byte is not read.
			if ((RacingCanvas.mediumMode) && (RacingCanvas.difficultyLevel == 1) && (!RacingCanvas.expertMode))
			{
				totalLaps = stream.readByte() + 1;
				RacingCanvas.hardMode = true;
			} else if ((RacingCanvas.hardMode) && (RacingCanvas.difficultyLevel == 2) && (!RacingCanvas.expertMode))
			{
				totalLaps = stream.readByte() + 2;
				RacingCanvas.easyMode = true;
			} else if (RacingCanvas.expertMode) {
				totalLaps = stream.readByte();
				RacingCanvas.expertMode = false;
				RacingCanvas.easyMode = true;
			} else if (RacingCanvas.mediumMode) {
				totalLaps = stream.readByte() + 1;
				RacingCanvas.mediumMode = false;
			} else if (RacingCanvas.hardMode) {
				totalLaps = stream.readByte() + 2;
			} else if (RacingCanvas.easyMode) {
				totalLaps = stream.readByte();
			}
			mapStartDirection = RacingCanvas.trackStartDirections[RacingCanvas.currentLevel];
			short paramsLen;
			// Both blocks are length-prefixed; the shorts give their sizes in bytes.
			raceParams = new byte[paramsLen = stream.readShort()];
			stream.readFully(raceParams, 0, paramsLen);
			short textLen;
			trackTextData = new byte[textLen = stream.readShort()];
			stream.readFully(trackTextData, 0, textLen);
			pitStopActive = false;
			switch (RacingCanvas.currentLevel)
			{
				case 0:
				case 1:
				case 5:
				case 7:
				case 11:
					hillColor = 11430454;
					stream.readInt();
					break;
				case 2:
				case 3:
				case 6:
				case 8:
					hillColor = 7038257;
					stream.readInt();
					break;
				case 4:
				case 9:
				case 10:
					hillColor = 5665927;
					stream.readInt();
					break;
				default:
					break;
			}
			horizonShadow = stream.readInt();
			canvas.addLoadProgress(6);
			lookupTableLength = stream.readShort();
			lookupTableA = new byte[lookupTableLength];
			stream.readFully(lookupTableA);
			short tableBLen;
			lookupTableB = new byte[tableBLen = stream.readShort()];
			stream.readFully(lookupTableB);
			// Reset before the event list so a level without event 0 falls back to 5 below.
			steerHoldFrames = -1;
			unlockLevel = -1;
			steerState = -1;
			steerDirectionPending = -1;
			fogColor = 1052688;
			byte powerUpType = -1;
			pickupData = null;
			extraData = null;
			int eventCount = stream.readShort();
			// Event types 5 and 6 fall through to an extra int read after the switch.
			while (--eventCount >= 0)
			{
				byte eventType;
				// Each event is a type byte followed by a type-specific payload; types 14 to 16
				// carry their own counts, and unknown types have no payload.
				switch (eventType = stream.readByte())
				{
					case 0:
						steerHoldFrames = stream.readByte();
						continue;
					case 1:
						unlockLevel = stream.readByte();
						continue;
					case 2:
					case 3:
					case 4:
						stream.readByte();
						continue;
					case 5:
						stream.readInt();
						break;
					case 6:
						break;
					case 7:
						fogColor = stream.readInt();
						continue;
					case 12:
						powerUpType = stream.readByte();
						continue;
					case 13:
						startingEvent = stream.readByte();
						continue;
					case 14:
						short pointCount = stream.readShort();
						for (int p = 0; p < pointCount; p++) {
							stream.readInt();
						}
						continue;
					case 15:
						pickupData = new byte[stream.readShort()];
						stream.readFully(pickupData);
						continue;
					case 16:
						extraData = new byte[stream.readShort()];
						stream.readFully(extraData);
						continue;
					case 17:
						stream.readByte();
						continue;
					case 18:
						stream.readByte();
						continue;
					default:
						continue;
				}
				stream.readInt();
			}
			if (steerHoldFrames < 0) {
				steerHoldFrames = 5;
			}
			canvas.addLoadProgress(6);
			player = new Racer();
			// The player is a copy of prototype carType + 1, with the colour variant chosen by the
			// level flag.
			player.copyFrom(Sprite.prototypes[playerCarType = RacingCanvas.carType + 1]);
			player.colorVariant = (playerFlag > 0 ? 1 : 0);
			player.refCount = 1;
			player.loadImages(player.colorVariant);
			player.spawnX = ((short)(player.posX));
			player.spawnY = ((short)(player.posY));
			player.alive = true;
			player.start();
			// Every animation row gets the value 8 in slot 5, as the opponents do below.
			for (int i = 0; i < player.animations.length; i++) {
				player.animations[i][5] = 8;
			}
			player.maskIndex = 0;
			player.reset();
			// The sprite's right edge becomes the front offset and its negated left edge the rear
			// offset; the spans used by frame-based objects start equal to them.
			playerFrontOffset = player.getRight();
			playerRearOffset = -player.getLeft();
			playerLeftSpan = playerRearOffset;
			playerRightSpan = playerFrontOffset;
			canvas.addLoadProgress(6);
			short racerTotal;
			// The count includes the player, so opponents has one fewer slot.
			opponents = new Racer[(racerTotal = stream.readShort()) - 1];
			racers = new Racer[racerTotal];
			int oppIndex = -1;
			for (int i = 0; i < racerTotal; i++)
			{
				Racer racer;
				(racer = new Racer()).readAttributes(stream);
				// The record for the chosen car is not added as an opponent. For carIndex above 0
				// it swaps start places with opponents[0], which must already be filled, so that
				// record has to follow at least one other.
				if (racer.carIndex == RacingCanvas.carType)
				{
					player.carIndex = racer.carIndex;
					if (player.carIndex > 0)
					{
						player.distance = opponents[0].distance;
						player.distanceFine = opponents[0].distanceFine;
						player.lanePos = opponents[0].lanePos;
						opponents[0].distance = racer.distance;
						opponents[0].distanceFine = racer.distanceFine;
						opponents[0].lanePos = racer.lanePos;
					}
				} else
				{
					oppIndex++;
					racer.refCount = 1;
					racer.loadImages(racer.colorVariant);
					racer.start();
					racer.alive = true;
					// Opponents stand on the bottom of the screen.
					racer.posY = racer.spawnY = (short)(screenHeight - racer.getBottom());
					for (int j = 0; j < racer.animations.length; j++) {
						racer.animations[j][5] = 8;
					}
					opponents[oppIndex] = racer;
					racers[oppIndex] = opponents[oppIndex];
				}
			}
			canvas.addLoadProgress(6);
			// The player takes the last slot, then the first sort orders everyone by progress.
			racers[opponents.length] = player;
			sortRacers();
			stream.readShort();
			stream.close();
			canvas.addLoadProgress(6);
			if (powerUpType > 0)
			{
				powerUpSprite = new Sprite(Sprite.prototypes[powerUpType]);
				powerUpSprite.loadImages(-1);
				powerUpSprite.start();
				powerUpSprite.alive = false;
				powerUpSprite.setSequence(0, false);
			}
			// Created once and reused across races.
			if (pickupSprite == null)
			{
				pickupSprite = new Sprite(Sprite.prototypes[3]);
				pickupSprite.loadImages(-1);
				pickupSprite.start();
				pickupSprite.alive = false;
			}
			canvas.addLoadProgress(6);
			DataInputStream trxStream;
			// The track resource is positioned at record 10 no matter which bank is used, and
			// loadTrack reads the chosen bank from there.
			skipRecords(trxStream = new DataInputStream(getClass().getResourceAsStream("/trx")), 10);
			lineStep = 1;
			RacingCanvas.loadTrack(trxBank, trxStream);
			trxStream.close();
			canvas.addLoadProgress(6);
			DataInputStream objStream;
			skipRecords(objStream = new DataInputStream(getClass().getResourceAsStream("/obj")), objBank);
			objectCount = objStream.readShort();
			// A track without objects gets empty arrays, not those of an earlier race.
			objectDistances = new short[objectCount * 1];
			objectKinds = new byte[objectCount * 1];
			objectPositions = new short[objectCount * 1];
			if (objectCount > 0)
			{
				// Distances are stored as a plane of high bytes then a plane of low bytes: high 2
				// and low 16 give 528. The high byte is signed and the low byte is read unsigned.
				for (int i = 0; i < objectCount; i++) {
					objectDistances[i] = ((short)(256 * objStream.readByte()));
				}
				for (int i = 0; i < objectCount; i++) {
					objectDistances[i] += (objStream.readByte() & 0xff);
				}
				for (int i = 0; i < objectCount; i++) {
					objectKinds[i] = objStream.readByte();
				}
				for (int i = 0; i < objectCount; i++) {
					objectPositions[i] = objStream.readByte();
				}
				Thread.yield();
			}
			// Collects one bit per object kind below 7 present on the track, so loadObjectImages
			// only creates the images that are needed.
			long objectMask = 0L;
			for (int i = 0; i < objectKinds.length; i++) {
				if (((objectMask & (1 << objectKinds[i])) == 0L) && (objectKinds[i] < 7)) {
					objectMask |= (1 << objectKinds[i]);
				}
			}
			objStream.close();
			canvas.addLoadProgress(6);
			// Object images are read once per manager and kept for later races.
			if (objectImages == null)
			{
				DataInputStream obStream = new DataInputStream(getClass().getResourceAsStream("/ob"));
				loadObjectImages(obStream, objectMask);
				obStream.close();
			}
			// Positions are scaled by 6/4: 20 becomes 30 and -20 becomes -30.
			for (int i = 0; i < objectCount; i++)
			{
				short value = objectPositions[i];
				objectPositions[i] = ((short)((value * 6) >> 2));
			}
			canvas.addLoadProgress(6);
			canvas.addLoadProgress(6);
			Log.out.println("Loading Road Image");
			try {
				// Every track group currently loads the same road image into cache slot 11.
				switch (RacingCanvas.currentLevel)
				{
					case 0:
					case 1:
					case 5:
					case 7:
					case 11:
						GMIDlet.imageCache[11] = Image.createImage("/ro_0.png");
						break;
					case 2:
					case 3:
					case 6:
					case 8:
						GMIDlet.imageCache[11] = Image.createImage("/ro_0.png");
						break;
					case 4:
					case 9:
					case 10:
						GMIDlet.imageCache[11] = Image.createImage("/ro_0.png");
						break;
					default:
						break;
				}
				Log.out.println("Loaded Road Image");
			} catch (Exception ex) {
				Log.out.println(new StringBuffer().append("Exception in Loading Road Image at Game->load() for trackIndex ").append(RacingCanvas.currentLevel).append("::").append(ex).toString());
			}
			Thread.yield();
			canvas.addLoadProgress(6);
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
			}
			hillImageWidth = GMIDlet.getImageWidth(12);
			GMIDlet.getImageHeight(12);
			canvas.addLoadProgress(6);
			// Road image 11 holds two-row slices: an 80-row image gives 40 slices, a horizon 39
			// rows above the bottom, and 20 segments.
			sliceCount = GMIDlet.getImageHeight(11) / 2;
			segmentObjIndex = new int[sliceCount];
			segmentObjOffsetX = new int[sliceCount];
			roadY = (screenHeight - sliceCount + 1);
			this.dragDivisor = 186;
			roadImageWidth = GMIDlet.getImageWidth(11);
			segmentCount = sliceCount / 2;
			segmentSmooth = new int[segmentCount];
			segmentYPositions = new int[segmentCount];
			// The drivable half-width is half the road image less 12, slightly reduced by
			// applyDrag.
			lateralRange = applyDrag((roadImageWidth >> 1) - 12, 1);
			// Scripts are static and loaded only once; each row holds the file's byte length / 2
			// shorts plus three header slots.
			if (spriteScripts == null)
			{
				DataInputStream scriptStream;
				spriteScripts = new short[(scriptStream = new DataInputStream(getClass().getResourceAsStream("/s"))).readShort()][];
				scriptData = new Object[spriteScripts.length];
				for (int i = 0; i < spriteScripts.length; i++)
				{
					short[] script = new short[scriptStream.readShort() / 2 + 3];
					for (int j = 3; j < script.length; j++) {
						script[j] = scriptStream.readShort();
					}
					spriteScripts[i] = script;
				}
				scriptStream.close();
			}
			canvas.addLoadProgress(10);
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
			}
		} catch (Exception ex) {
		}
		// These run even after a failed load, so the race state is always reset.
		resetRace();
		resume();
		canvas.repaint();
		// Starting at 0 makes runFrame's start block fire on the frame after next.
		frameCount = 0;
		hintUntilFrame = -1;
		inputLocked = true;
		cameraWorldX = 0;
		started = false;
		RacingCanvas.resetLoadProgress();
	}

	private void waitForFrame(long frameStart)
	{
		long waitMillis;
		// Each frame targets 100 ms from its start; the rest is waited on this object's monitor,
		// and an overrun only yields.
		if ((waitMillis = frameStart + 100L - Log.now()) > 0L) {
			synchronized (this)
			{
				try {
					wait(waitMillis);
				} catch (InterruptedException ex) {
				}
			}
		} else
		{
			Thread.yield();
		}
	}

	public final boolean runFrame()
	{
		// Runs once when the frame count passes 1: rankings show, the screen closes, opponents
		// step once, and the start event script begins.
		if ((!started) && (frameCount > 1))
		{
			started = true;
			showLapRanking = true;
			canvas.setCurrentScreen(null);
			showHUD = false;
			Racer.stepAll(opponents, true);
			canvas.refresh();
			if (startingEvent >= 0) {
				setTimelineEvent(startingEvent, null);
			}
			inputLocked = false;
			startTimeMillis = Log.now();
		}
		long now;
		// Time is masked to 31 bits so it fits a non-negative int.
		frameTimeMillis = (int)((now = Log.now()) & 0x7fffffffL);
		frameCount++;
		// While a message is open and not dismissed, the frame only scrolls or closes it, then
		// waits 70 ms and returns without race updates.
		if ((!paused) && (messageLines != null) && (!messageDismissed))
		{
			int closeMessage = 0;
			inputEnabled = true;
			if (inputFlags != 0)
			{
				// Bit 1 pages back two lines; bit 2 or 16 pages forward once inputDelayFrames has
				// passed, and on the last page closes the message.
				if ((inputFlags & 1) != 0)
				{
					if ((messageScroll -= 2) < 0) {
						messageScroll = 0;
					}
				} else if ((((inputFlags & 2) != 0) || ((inputFlags & 16) != 0)) && (frameCount >= inputDelayFrames))
				{
					if (messageScroll + 2 < messageLines.length) {
						messageScroll += 2;
					} else {
						closeMessage = 1;
					}
				}
				inputFlags = 0;
			}
			if (closeMessage != 0)
			{
				// With collisions off, closing the first message starts the race and its start
				// event.
				if ((!raceActive) && (RacingCanvas.careerMode))
				{
					showLapRanking = true;
					raceActive = true;
					if (startingEvent >= 0) {
						setTimelineEvent(startingEvent, null);
					}
				}
				messageLines = null;
				messageBoxHeight = -1;
				messageLineTimer = -1;
				inputEnabled = false;
				messageScroll = 0;
				// Time spent reading the message is removed from race time.
				if (pauseStartMillis > 0L)
				{
					startTimeMillis += frameTimeMillis - pauseStartMillis;
					pauseStartMillis = 0L;
				}
			}
			canvas.refresh();
			synchronized (this)
			{
				try {
					wait(70L);
				} catch (Exception ex) {
				}
			}
			return finished;
		}
		if (pitStopActive)
		{
			// Pit-stop keys count only while the panel is still: in phase 2 confirm ends
			// memorising, in phase 4 any key ends the result screen.
			if ((inputFlags != 0) && (!minigameDone) && (!minigameEntering))
			{
				if (minigamePhase == 2)
				{
					if ((inputFlags & 16) != 0) {
						minigameDone = true;
					}
				} else if (minigamePhase == 3)
				{
					if ((inputFlags & 16) != 0)
					{
						// In phase 3, confirm moves to the next tile and finishing the fifth ends
						// the stage; up and down cycle the tile's sequence, between 0 and 1 for
						// the first tile and 2 and 3 for the others.
						minigameSlot = ((byte)(minigameSlot + 1));
						if (minigameSlot > 4)
						{
							minigameSlot = 4;
							minigameDone = true;
						}
					} else if ((inputFlags & 1) != 0)
					{
						int nextState = minigameSlots[minigameSlot].currentSeq + 1;
						if (minigameSlot == 0)
						{
							if (nextState > 1) {
								nextState = 0;
							}
						} else if (nextState > 3) {
							nextState = 2;
						}
						minigameSlots[minigameSlot].setSequence(nextState, false);
					} else if ((inputFlags & 2) != 0)
					{
						int prevState = minigameSlots[minigameSlot].currentSeq - 1;
						if (minigameSlot == 0)
						{
							if (prevState < 0) {
								prevState = 1;
							}
						} else if (prevState < 2) {
							prevState = 3;
						}
						minigameSlots[minigameSlot].setSequence(prevState, false);
					}
				} else if ((minigamePhase == 4) && (!minigameEntering))
				{
					inputEnabled = false;
					minigameDone = true;
				}
				inputFlags = 0;
			}
			updatePitStop();
			canvas.refresh();
		} else
		{
			// Scripts run only when no message blocks them or one is marked dismissed.
			if (((messageLines == null) || (messageDismissed)) && (activeSlotCount > 0)) {
				for (int slot = 0; slot < spriteScripts.length; slot++) {
					runTimeline(slot);
				}
			}
			// Segments are projected before the car moves, so triggers and drawing use this
			// frame's road.
			updateSegments();
			if (!raceActive)
			{
				// Until the race is active only the countdown advances, and the race start time is
				// stamped again while it shows its first sequence.
				hudSprite.update();
				if (hudSprite.currentSeq == 0) {
					startTimeMillis = Log.now();
				}
			} else
			{
				int steerAction = 0;
				skidTimer--;
				if (skidTimer < 0) {
					skidTimer = -1;
				}
				steerHoldCounter--;
				if (damageCooldown > 0) {
					damageCooldown--;
				}
				// When a boost runs out, acceleration returns to base and the target drops back to
				// topSpeed; while it lasts the target stays at cruiseLimit.
				if (boosting)
				{
					boostTimer--;
					if (boostTimer <= 0)
					{
						boosting = false;
						accel = baseAccel;
						if (targetSpeed > topSpeed) {
							targetSpeed = topSpeed;
						}
						boostTimer = 0;
					} else
					{
						targetSpeed = cruiseLimit;
					}
				}
				// Confirm while the pickup is shown takes it and starts timeline event 1; this
				// frame returns without the frame wait.
				if ((pickupSprite != null) && (pickupSprite.currentSeq != -1) && ((inputFlags & 16) != 0))
				{
					inputFlags = 0;
					pickupSprite.currentSeq = -1;
					pickupSprite.alive = false;
					setTimelineEvent(1, null);
					return finished;
				}
				// Letting go of the steering while moving sideways starts a slide of
				// steerHoldFrames frames in the same direction.
				if ((player.velocity != 0) && ((inputFlags & 0xc) == 0) && (player.velX != 0) && (steerSign == 0))
				{
					if (player.velX < 0)
					{
						steerHoldCounter = steerHoldFrames;
						steerSign = -1;
					} else
					{
						steerHoldCounter = steerHoldFrames;
						steerSign = 1;
					}
				}
				// Above 40 percent of top speed, with no steering and the car inside the road, the
				// curve built up since the last frame is added to the steering target, so the car
				// follows bends on its own.
				if ((player.velocity > 40 * topSpeed / 100) && ((inputFlags & 0xc) == 0) && (player.velX == 0) && (player.posX + playerFrontOffset < cameraWorldX + lateralRange) && (player.posX - playerRearOffset > cameraWorldX - lateralRange))
				{
					player.targetX -= accumulatedCurve;
					accumulatedCurve = 0;
				}
				// Up spends one boost charge when not already boosting; the bit is cleared so
				// holding the key uses only one.
				if ((inputFlags & 0x1) != 0)
				{
					if ((!boosting) && (bonusCounters[1] > 0))
					{
						boost();
						bonusCounters[1]--;
					}
					inputFlags &= ~1;
				}
				if ((player.velocity != 0) && ((inputFlags & 0xc) != 0) && (skidTimer < 0))
				{
					int speedIndex;
					// Faster cars steer in bigger steps; sequences 21 and above steer at a quarter
					// step, and sliding sequences (sequence % 4 == 3) steer 2 more.
					if ((speedIndex = player.velocity / 10) < 0 || speedIndex >= steerSteps.length) {
						speedIndex = steerSteps.length - 1;
					}
					int steerStep = steerSteps[speedIndex];
					if (player.currentSeq >= 21) {
						steerStep >>= 2;
					} else if (player.currentSeq % 4 == 3) {
						steerStep += 2;
					}
					steerSign = 0;
					if ((inputFlags & 0x8) != 0)
					{
						if (steerState == 2) {
							steerStep <<= 2;
						}
						steerAction = steerPlayer(0, steerStep, true);
					} else if ((inputFlags & 0x4) != 0)
					{
						if (steerState == 4) {
							steerStep <<= 2;
						}
						steerAction = steerPlayer(0, steerStep, false);
					}
				} else if (steerHoldCounter > 0) {
					player.setVelocity(steerHoldCounter * steerSign, 0);
				} else {
					player.setVelocity(0, 0);
				}
				if (skidTimer > 0) {
					steerAction = 3;
				}
				// Sequences with remainder 3 modulo 4 are slides.
				int drifting = player.currentSeq % 4 == 3 ? 1 : 0;
				// With no brake and a low warning level, a slide aims for 75 percent of top speed,
				// or during a skid 75 or 67 percent of the current speed depending on the car.
				// Otherwise the target is topSpeed, with a leftover boosted acceleration shifted
				// back down.
				if (((inputFlags & 0x2) == 0) && (warningLevel <= 100))
				{
					if (drifting != 0)
					{
						targetSpeed = topSpeed - topSpeed / 4;
						if (skidTimer > 0)
						{
							if (RacingCanvas.carType == 0) {
								targetSpeed = player.velocity - player.velocity / 4;
							} else {
								targetSpeed = player.velocity - player.velocity / 3;
							}
						}
					} else if ((!boosting) && (accel != baseAccel))
					{
						accel >>= 2;
						targetSpeed = topSpeed;
					} else if (!boosting) {
						targetSpeed = topSpeed;
					}
				} else
				{
					// Braking, or a warning level above 100, aims for a stop and cancels any
					// boost.
					targetSpeed = 0;
					boosting = false;
					boostTimer = 0;
				}
				int speedDiff;
				// Velocity is velocityFine in sixteenths: speeding up adds accel and stops at the
				// target; slowing takes 2 units per frame above 40 and 1 below, and at 1 or less
				// the car stops dead.
				if ((speedDiff = targetSpeed - player.velocity) > 0)
				{
					player.velocityFine += accel;
					player.velocity = (player.velocityFine >> 4);
					if (player.velocity > targetSpeed) {
						player.velocity = targetSpeed;
						player.velocityFine = targetSpeed << 4;
					}
				} else if (speedDiff < 0) {
					if (player.velocity > 1) {
						player.velocityFine -= (player.velocity > 40 ? 32 : 16);
						player.velocity = (player.velocityFine >> 4);
					} else
					{
						player.velocityFine = 0;
						player.velocity = 0;
						player.setVelocity(0, 0);
					}
				}
				// A stopped car shows its idle frame and the target resets for the next start.
				if (player.velocity == 0)
				{
					player.mainAnim = null;
					player.setFrame(0, 0);
					targetSpeed = topSpeed;
				} else
				{
					// A queued steer starts only once the sequence is back at 0.
					if (queuedSteer != -1)
					{
						steerAction = 0;
						if (player.currentSeq == 0)
						{
							player.setVelocity(queuedSteerAmount, 0);
							steerAction = queuedSteer;
							queuedSteer = -1;
						}
					}
					// Sequence numbers are a steering base of 0 to 3 plus 4 for braking, 12 for
					// boosting or 8 for speeding up; within 3 of the target the sequence moves one
					// step per frame (9 toward 11 gives 10), and targets of 16 or more are not
					// set.
					if ((speedDiff < 0) && ((inputFlags & 0x2) != 0)) {
						steerAction += 4;
					} else if (boosting) {
						steerAction += 12;
					} else if (speedDiff > 0) {
						steerAction += 8;
					}
					if (player.currentSeq != steerAction)
					{
						int currentSeq;
						if (Math.abs((currentSeq = player.currentSeq) - steerAction) <= 3) {
							if (currentSeq > steerAction) {
								steerAction = currentSeq - 1;
							} else {
								steerAction = currentSeq + 1;
							}
						}
						if (steerAction < 16) {
							player.setSequence(steerAction, false);
						}
					} else if (queuedSteer != -1) {
						queuedSteer = -1;
					}
				}
				Racer.stepAll(opponents, true);
				steerState = -1;
				// Driving off the road damages the car and slows it down.
				if ((player.velocity > 0) && (!pitStopActive) && ((player.posX > cameraWorldX + lateralRange) || (player.posX < cameraWorldX - lateralRange)))
				{
					// Mask 15 damages all four parts at the track's off-road amount; the car also
					// loses 2 units of speed per frame and is put back on the road centre when it
					// stops.
					byte damage = RacingCanvas.trackExtraData[0];
					if (player.posX > cameraWorldX + lateralRange)
					{
						steerState = 2;
						if (player.posX > cameraWorldX + lateralRange) {
							damagePart(damage, 15);
						} else {
							damagePart(damage, 10);
						}
					} else
					{
						steerState = 4;
						if (player.posX < cameraWorldX - lateralRange) {
							damagePart(damage, 15);
						} else {
							damagePart(damage, 5);
						}
					}
					player.velocityFine -= 32;
					player.velocity = (player.velocityFine >> 4);
					if (player.velocity <= 0)
					{
						player.velocityFine = 0;
						player.velocity = 0;
						player.posX = cameraWorldX;
					}
				}
			}
			canvas.refresh();
			if ((raceActive) && (!pitStopActive))
			{
				// Distance advances by velocity sixteenths per frame: velocity 32 moves 2 units.
				// Reaching the lap length counts a lap, may end the race, shows the pickup if the
				// car is damaged, and wraps all object cursors.
				if (player.velocity > 0)
				{
					lastDistance = distanceTravelled;
					subDistance += player.velocity;
					int newDistance;
					if ((newDistance = subDistance >> 4) >= lapLength)
					{
						player.lapCount++;
						if (player.lapCount >= totalLaps) {
							endRace(true);
						}
						if (((player.health <= 0) || (partCondition[0] <= 0) || (partCondition[1] <= 0) || (partCondition[2] <= 0) || (partCondition[3] <= 0)) && (pickupSprite != null))
						{
							pickupSprite.setSequence(0, false);
							pickupSprite.alive = true;
							pickupSprite.update();
						}
						newDistance -= lapLength;
						nextObjectIndex = 0;
						objectCursor = 0;
					}
					int advance;
					// After a wrap, the distance left on the old lap and the distance on the new one
					// are stepped through.
					if ((advance = newDistance - distanceTravelled) < 0) {
						advance = newDistance + lapLength - lastDistance;
					}
					// Each unit travelled adds its curve to the road centre and to the steering
					// correction, and checks the next object 7 units ahead.
					for (int step = 0; step < advance; step++)
					{
						accumulatedCurve += segmentCurves[(distanceTravelled + step) % lapLength];
						if (distanceTravelled + step >= lapLength) {
							cameraWorldX += segmentCurves[distanceTravelled + step - lapLength];
						} else {
							cameraWorldX += segmentCurves[distanceTravelled + step];
						}
						if ((nextObjectIndex >= 0) && (nextObjectIndex < objectDistances.length)) {
							triggerObjects(step + 1 + 6);
						}
					}
					// Bands that fall behind the player start again 135 units past their end, one
					// period of five bands (150 units) after their start.
					for (int slot = 0; slot < 5; slot++)
					{
						markerStarts[slot] -= advance;
						markerEnds[slot] -= advance;
						if (markerEnds[slot] < 0)
						{
							markerStarts[slot] = (markerEnds[slot] + 135);
							markerEnds[slot] = (markerStarts[slot] + 15);
						}
					}
					distanceTravelled = newDistance;
					// The fine distance restarts from the whole-unit distance, keeping its fraction.
					subDistance = (distanceTravelled << 4) | (subDistance & 15);
				}
				sortRacers();
				// Collisions with other racers are skipped in sequences 21 and above.
				if (player.currentSeq < 21) {
					for (int r = 0; r < Racer.racerCount; r++)
					{
						Racer other;
						if (((other = Racer.racerList[r]) != player) && (player.intersects(other)))
						{
							// On a straight sequence the other racer is pulled to the player's
							// lane. A faster player shoves it, takes damage on parts chosen by who
							// is ahead and on which side, slides away, and sets pendingNudge for
							// the ghost car. A slower player sees the other racer moved 29 units
							// away.
							if ((player.currentSeq % 4 == 0) && (other.targetX != other.lanePos)) {
								other.swerveFrom(player.lanePos - other.lanePos);
							} else if (player.velocity > other.velocity)
							{
								other.swerveFrom(player.lanePos - other.lanePos);
								// Half the track length is the wrap window, so a racer just past
								// lap start still counts as ahead of one near the end.
								if (wrapDistance(player.distance, other.distance, trackLength >> 1) > 0) {
									if (other.posX < player.posX) {
										damagePart(RacingCanvas.trackExtraData[2], 4);
									} else {
										damagePart(RacingCanvas.trackExtraData[2], 8);
									}
								} else if (other.posX < player.posX) {
									damagePart(RacingCanvas.trackExtraData[2], 1);
								} else {
									damagePart(RacingCanvas.trackExtraData[2], 2);
								}
								steerHoldCounter = 4;
								steerSign = 1;
								if (Racer.penaltyTimer < 0) {
									Racer.penaltyTimer = 24;
								}
								Racer.pendingNudge = 19;
								if (player.lanePos < other.lanePos)
								{
									steerSign = -1;
									Racer.pendingNudge = -16;
								}
							} else if (player.lanePos > 0)
							{
								other.lanePos -= 29;
								other.targetX -= 29;
							} else
							{
								other.lanePos += 29;
								other.targetX += 29;
							}
						}
					}
				}
			}
		}
		waitForFrame(now);
		return finished;
	}

	public final void dispose()
	{
		// Frees the cached road and landscape images and slot 13, and each racer's images, so a
		// new race can load its own.
		GMIDlet.imageCache[12] = null;
		GMIDlet.imageCache[13] = null;
		GMIDlet.imageCache[11] = null;
		if (opponents != null) {
			for (int i = 0; i < opponents.length; i++) {
				opponents[i].unloadImages();
			}
		}
		if (player != null) {
			player.unloadImages();
		}
		segmentCurves = null;
		segmentSlopes = null;
		objectKinds = null;
		objectPositions = null;
		objectDistances = null;
		if (powerUpSprite != null) {
			powerUpSprite.unloadImages();
		}
		player = null;
		opponents = null;
		Thread.yield();
		currentInstance = null;
	}

	private void triggerObjects(int distance)
	{
		// An object fires once the checked distance, taken within the lap, reaches it, and
		// nextObjectIndex moves on only then, so objects are handled one at a time in distance
		// order.
		short objectDistance = objectDistances[nextObjectIndex];
		if ((distanceTravelled + distance) % lapLength >= objectDistance)
		{
			byte kind;
			byte type;
			if ((kind = objectKinds[nextObjectIndex]) >= 0) {
				type = objectTypes[kind];
			} else {
				type = -1;
			}
			switch (type)
			{
				// Type 0 counts a pickup, type 1 adds 100 points, and both are removed; sequences
				// 21 and above don't collect.
				case 0:
					if ((collidesWithObject(nextObjectIndex, kind, player)) && (player.currentSeq < 21))
					{
						bonusCounters[0]++;
						objectKinds[nextObjectIndex] = -1;
					}
					break;
				case 1:
					if ((player.currentSeq < 21) && (collidesWithObject(nextObjectIndex, kind, player)))
					{
						bonusCounters[2] += 100;
						objectKinds[nextObjectIndex] = -1;
					}
					break;
				// Obstacles shake the view, add 50 points, stop sideways motion and damage the
				// parts named by the track flags. Type 3 also cuts 60 percent of speed and stays;
				// type 2 is removed.
				case 2:
				case 3:
					if (collidesWithObject(nextObjectIndex, kind, player))
					{
						shakeFrame = 1;
						if (player.currentSeq < 21)
						{
							if (type == 3)
							{
								player.velocity -= (60 * player.velocity / 100);
								player.velocityFine = (player.velocity << 4);
							}
							bonusCounters[2] += 50;
							if (bonusCounters[2] < 0) {
								bonusCounters[2] = 0;
							}
							player.setVelocity(0, 0);
							if (type == 2) {
								damagePart(RacingCanvas.trackExtraData[6], 3);
							} else {
								damagePart(RacingCanvas.trackExtraData[5], 3);
							}
							if (type == 2) {
								objectKinds[nextObjectIndex] = -1;
							}
						}
					}
					break;
				// Types 4 and 6 start a 20-frame skid unless the car is on a straight sequence,
				// cutting 10 or 20 percent of speed above 32.
				case 4:
					if ((player.currentSeq < 21) && (collidesWithObject(nextObjectIndex, kind, player)))
					{
						if (player.currentSeq % 4 != 0) {
							skidTimer = 20;
						} else {
							skidTimer = -1;
						}
						if ((player.velocity > 32) && (skidTimer > 0))
						{
							player.velocity -= (10 * player.velocity / 100);
							player.velocityFine = (player.velocity << 4);
						}
					}
					break;
				case 6:
					if ((player.currentSeq < 21) && (collidesWithObject(nextObjectIndex, kind, player)))
					{
						if (player.currentSeq % 4 != 0) {
							skidTimer = 20;
						} else {
							skidTimer = -1;
						}
						if ((player.velocity > 32) && (skidTimer > 0))
						{
							player.velocity -= (20 * player.velocity / 100);
							player.velocityFine = (player.velocity << 4);
						}
					}
					break;
				// Pit entry triggers once per lap, using pitStopLap.
				case 7:
					if ((player.pitStopLap != player.lapCount) && (collidesWithObject(nextObjectIndex, kind, player))) {
						startPitStop();
					}
					break;
				// Type 8 boosts and adds 30 points, type 9 halves speed above 32, type 10 gives a
				// boost charge and is removed, and type 11 stops the car and damages it.
				case 8:
					if ((player.currentSeq < 21) && (collidesWithObject(nextObjectIndex, kind, player)))
					{
						bonusCounters[2] += 30;
						boost();
					}
					break;
				case 9:
					if ((player.currentSeq < 21) && (collidesWithObject(nextObjectIndex, kind, player)) && (player.velocity > 32))
					{
						player.velocity -= (50 * player.velocity / 100);
						player.velocityFine = (player.velocity << 4);
					}
					break;
				case 10:
					if ((player.currentSeq < 21) && (collidesWithObject(nextObjectIndex, kind, player)))
					{
						bonusCounters[1]++;
						objectKinds[nextObjectIndex] = -1;
					}
					break;
				case 11:
					if (collidesWithObject(nextObjectIndex, kind, player))
					{
						player.velocity = 0;
						player.setVelocity(0, 0);
						damagePart(RacingCanvas.trackExtraData[4], 3);
					}
					break;
				default:
					break;
			}
			nextObjectIndex++;
		}
	}

	public final boolean collidesWithObject(int objIndex, int kind, Racer racer)
	{
		// Frame-based objects (definition slot 3 equal to -1) hit when the player's span overlaps
		// any frame's left and right offsets divided by 128; a frame whose first value is not 8,
		// or with a nonzero eighth value, ends the test with no hit.
		short objX = objectPositions[objIndex];
		byte[] def;
		if ((def = objectDefs[kind])[3] == -1)
		{
			short[][] frames;
			int numFrames = (frames = RacingCanvas.polygons[def[1]]).length;
			for (int f = 0; f < numFrames; f++)
			{
				short[] frame;
				if ((frame = frames[f])[0] != 8) {
					return false;
				}
				int frameLeft = frame[3] / 128;
				int frameRight = frame[5] / 128;
				if ((frame.length > 7) && (frame[7] != 0)) {
					return false;
				}
				if ((racer.lanePos + playerRightSpan > objX + frameLeft) && (racer.lanePos - playerLeftSpan < objX + frameRight)) {
					return true;
				}
			}
			return false;
		}
		// Other objects are a third wider than their stored width, for example 30 becomes 40; with
		// collisions on, kinds 0 and 2 never hit.
		int width = objectDefs[kind][2] + objectDefs[kind][2] / 3;
		if ((racer.lanePos + playerFrontOffset > objX) && (racer.lanePos - playerRearOffset < objX + width))
		{
			if ((!RacingCanvas.careerMode) && ((kind == 0) || (kind == 2)))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	private void loadObjectImages(DataInputStream stream, long objectMask) throws IOException
	{
		// The first pass reads one entry per kind: type 127 is followed by the real type and a
		// frame set index, and other non-negative types by a short count of 4-byte entries after
		// one skipped byte.
		objectImages = new Image[stream.readShort()];
		objectTypes = new byte[objectImages.length];
		objectDefs = new byte[objectImages.length][];
		for (int i = 0; i < objectImages.length; i++)
		{
			objectTypes[i] = stream.readByte();
			if (objectTypes[i] == 127)
			{
				objectTypes[i] = stream.readByte();
				objectDefs[i] = new byte[4];
				objectDefs[i][3] = -1;
				objectDefs[i][1] = stream.readByte();
			} else if (objectTypes[i] >= 0)
			{
				objectDefs[i] = new byte[stream.readShort() * 4];
				stream.readByte();
				stream.readFully(objectDefs[i]);
			}
		}
		// The second pass walks image blocks for kinds with normal definitions; the block bytes
		// are read and dropped, and the image comes from "/ob_<kind>.png" only when the kind's bit
		// is in the mask. Other blocks are skipped by length.
		for (int i = 0; i < objectImages.length; i++)
		{
			if ((objectTypes[i] >= 0) && (objectDefs[i][3] > -1) && ((objectMask & 1 << i) != 0L))
			{
				short imageLen;
				if ((imageLen = stream.readShort()) > 0)
				{
					stream.readFully(new byte[imageLen]);
					Log.out.println(new StringBuffer().append("*************** Loading Image object Index =>").append(i).append(" objectIndexes == >").append(objectMask).toString());
					try {
						objectImages[i] = Image.createImage(new StringBuffer().append("/ob_").append(i).append(".png").toString());
						Log.out.println(new StringBuffer().append("*************** Loaded Image object Index =>").append(i).append(" objectIndexes == >").append(objectMask).toString());
					} catch (Exception ex) {
						Log.out.println(new StringBuffer().append("Exception in Loading ob_").append(i).append(".png at Game->readObjects()").append(ex).toString());
					}
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ex) {
					}
					Thread.yield();
				}
			} else if ((objectTypes[i] >= 0) && (objectDefs[i][3] > -1)) {
				stream.skipBytes(stream.readShort());
			}
		}
	}

	// Maps a key code to its input flag bit.
	private static int keyToBit(int key)
	{
		// Unknown keys give 0 and change nothing.
		switch (key)
		{
			case -5:
			case 0:
			case 53:
				return 16;
			case -4:
			case 54:
				return 4;
			case -3:
			case 52:
				return 8;
			case -2:
			case 56:
				return 2;
			case -1:
			case 50:
				return 1;
			default:
				return 0;
		}
	}

	public static final void readState(DataInputStream stream) throws IOException
	{
		// Without stored data, a fresh seed and zeroed counters are used.
		if (stream == null)
		{
			RacingCanvas.trackSeed = Log.now();
			statValues = new int[6];
			bonusCounters = new int[3];
			return;
		}
		// Reads the same layout writeState writes: track index, seed, car type, three bonus
		// counters, six stats.
		RacingCanvas.currentLevel = stream.readByte();
		RacingCanvas.trackSeed = stream.readLong();
		RacingCanvas.carType = stream.readByte();
		bonusCounters = new int[3];
		for (int i = 0; i < bonusCounters.length; i++) {
			bonusCounters[i] = stream.readInt();
		}
		statValues = new int[6];
		for (int i = 0; i < 6; i++) {
			statValues[i] = stream.readInt();
		}
	}

	public static final void writeState(DataOutputStream stream) throws IOException
	{
		stream.writeByte(RacingCanvas.currentLevel);
		stream.writeLong(RacingCanvas.trackSeed);
		stream.writeByte(RacingCanvas.carType);
		// Boost charges are always saved as 3.
		bonusCounters[1] = 3;
		for (int i = 0; i < bonusCounters.length; i++) {
			stream.writeInt(bonusCounters[i]);
		}
		for (int i = 0; i < 6; i++) {
			stream.writeInt(statValues[i]);
		}
	}

	public static void clearHudSprite(Sprite sprite)
	{
		// Ends the countdown's sequence so timeline op 5 stops waiting on it.
		if (sprite == hudSprite) {
			hudSprite.currentSeq = -1;
		}
	}

	private static void setTimelineEvent(int index, Object data)
	{
		// A script not already running starts at slot 4, the first op after the header. The active
		// count rises for every non-negative index.
		if (index >= 0)
		{
			if (!isScriptRunning(spriteScripts[index]))
			{
				scriptData[index] = data;
				spriteScripts[index][0] = 4;
				spriteScripts[index][2] = 0;
				spriteScripts[index][1] = 0;
			}
			activeSlotCount++;
		}
	}

	private static boolean isScriptRunning(short[] script)
	{
		// A positive read cursor means the script is running.
		if ((script != null) && (script[0] > 0)) {
			return true;
		}
		return false;
	}

	// Script layout: [0] read cursor, [1] wait counter, [2] repeat count, [3] repeat limit, then opcode/delay pairs.
	private void runTimeline(int index)
	{
		short[] script;
		// The wait counter is decremented once per call, and an op runs each time it reaches -1: a
		// delay of 0 runs the next op in the same frame, and a delay of 3 runs it three frames
		// later.
		if (((script = spriteScripts[index]) != null) && (script[0] > 0))
		{
			waitingForEvent = false;
			while (--script[1] == -1 && !waitingForEvent)
			{
				// Running an op closes a message marked dismissed and credits the paused time.
				if (messageDismissed)
				{
					messageLines = null;
					messageDismissed = false;
					if (pauseStartMillis > 0L)
					{
						startTimeMillis += frameTimeMillis - pauseStartMillis;
						pauseStartMillis = 0L;
					}
				}
				// At the end of the script the repeat count rises; a positive limit stops the
				// script once reached, and a limit of 0 repeats it forever. If the stopped script
				// is the end or exit event, the race ends as a win or a loss.
				if (script[0] == script.length)
				{
					if (++script[2] >= script[3] && script[3] > 0)
					{
						activeSlotCount--;
						script[0] = 0;
						if ((index == endEvent) || (index == exitEvent))
						{
							boolean win = index == endEvent;
							endEvent = -1;
							exitEvent = -1;
							endRace(win);
						}
						return;
					}
					script[0] = 4;
					script[1] = 0;
				}
				short op = script[script[0]++];
				script[1] = script[script[0]++];
				switch (op)
				{
					// Op 3 sets player sequence 21; op 4 starts the countdown and hides the race;
					// op 5 steps back to itself until the countdown ends; op 6 starts the race
					// with a 15-frame boost.
					case 3:
						player.setSequence(21, false);
						break;
					case 4:
						raceActive = false;
						showHUD = true;
						hudSprite.start();
						hudSprite.alive = true;
						hudSprite.setSequence(0, false);
						break;
					case 5:
						if (hudSprite.currentSeq >= 0) {
							script[0] -= 2;
						}
						break;
					case 6:
						showHUD = true;
						boost();
						boostTimer = 15;
						inputLocked = false;
						raceActive = true;
						break;
					case 10:
						// Op 10 drives the car: while its target distance is ahead it steers
						// toward the target lane when more than 15 units off, rewinds to itself
						// and stops for this frame; once there, the pit stop starts.
						short targetDistance = script[script[0]++];
						short targetLane;
						int delta = (targetLane = script[script[0]++]) - player.lanePos;
						if ((!pitStopActive) && (targetDistance > distanceTravelled))
						{
							steerHoldFrames = 0;
							if (delta > 15) {
								inputFlags = 4;
							} else if (delta < -15) {
								inputFlags = 8;
							} else {
								inputFlags = 0;
							}
							script[0] -= 4;
							waitingForEvent = true;
							break;
						}
						waitingForEvent = false;
						inputLocked = false;
						if (!pitStopActive) {
							startPitStop();
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private static void damagePart(int amount, int mask)
	{
		// Hits are ignored during cooldown and on tracks below index 3; any accepted hit starts a
		// 10-frame cooldown even if no part is selected.
		if ((damageCooldown > 0) || (RacingCanvas.currentLevel < 3)) {
			return;
		}
		damageCooldown = 10;
		for (int part = 0; part < 4; part++) {
			if (((mask >> part & 1) == 1) && (partCondition[part] > 0))
			{
				// Negative amounts repair, capped at 100. The first part to reach 0 cuts
				// cruiseLimit and topSpeed by a third once, for example 182 to 122, until
				// endPitStop restores them.
				partCondition[part] -= amount;
				if (partCondition[part] > 100) {
					partCondition[part] = 100;
				} else if (partCondition[part] <= 0)
				{
					partCondition[part] = 0;
					if (cruiseLimit == baseSpeedLimit)
					{
						cruiseLimit -= cruiseLimit / 3;
						topSpeed -= topSpeed / 3;
						targetSpeed = cruiseLimit;
						if (player.velocity > cruiseLimit) {
							player.velocity = cruiseLimit;
						}
					}
				}
			}
		}
	}

	// Draws the track map and the racers' positions on it.
	private static void drawRoadPath(int startX, int startY, int color, boolean drawMarkers)
	{
		int curX = startX;
		int curY = startY;
		int distanceSum = 0;
		int laneDx = 0;
		int laneDy = 0;
		int stepSize = 0;
		int[] point = new int[2];
		int playerMarkerPending = 1;
		boolean[] opponentMarkerPending = {
			true, true, true, true, true
		};
		byte dir;
		// The offset perpendicular to the starting heading gives the second lane of each part and
		// the tick drawn at the start.
		switch (dir = mapStartDirection)
		{
			case 0:
				laneDy = lineStep;
				break;
			case 2:
				laneDx = -lineStep;
				break;
			case 4:
				laneDy = -lineStep;
				break;
			case 6:
				laneDx = lineStep;
				break;
			default:
				break;
		}
		int px = curX;
		int py = curY;
		point[0] = curX;
		point[1] = curY;
		if (drawMarkers)
		{
			GMIDlet.g.setColor(0);
			GMIDlet.g.drawLine(px - laneDx * 2, py - laneDy * 2, px + laneDx * 2, py + laneDy * 2);
		}
		byte turn = dir;
		for (int part = 0; part < trackBlockIds.length; part++)
		{
			// Codes 1 and 5 are 4 steps long, 2 and 6 are 3, 3 and 7 are 2, the rest 1; codes 9
			// and 10 turn one direction counterclockwise and 11 and 12 clockwise after the part is
			// drawn.
			switch (trackBlockIds[part])
			{
				case 0:
				case 4:
				case 8:
					stepSize = lineStep;
					break;
				case 1:
					stepSize = 4 * lineStep;
					break;
				case 2:
					stepSize = 3 * lineStep;
					break;
				case 3:
					stepSize = 2 * lineStep;
					break;
				case 5:
					stepSize = 4 * lineStep;
					break;
				case 6:
					stepSize = 3 * lineStep;
					break;
				case 7:
					stepSize = 2 * lineStep;
					break;
				case 9:
				case 10:
					stepSize = lineStep;
					turn--;
					break;
				case 11:
				case 12:
					stepSize = lineStep;
					turn++;
					break;
				default:
					break;
			}
			moveByDirection(dir, point, stepSize);
			GMIDlet.g.setColor(color);
			GMIDlet.g.drawLine(curX, curY, point[0], point[1]);
			if (part > 3 && part < 6)
			{
				if (part == 4) {
					GMIDlet.g.drawLine(curX, curY, point[0] + laneDx, point[1] + laneDy);
				} else if (part == 5) {
					GMIDlet.g.drawLine(curX + laneDx, curY + laneDy, point[0], point[1]);
				} else {
					GMIDlet.g.drawLine(curX + laneDx, curY + laneDy, point[0] + laneDx, point[1] + laneDy);
				}
			}
			// Direction wraps within 0 to 7.
			if (turn < 0) {
				turn = 7;
			} else if (turn > 7) {
				turn = 0;
			}
			dir = turn;
			// Running distance is the sum of the track block lengths; each racer is marked at the
			// start of the first part that ends past its distance, and that part becomes its
			// segmentIndex for steerPlayer.
			distanceSum += RacingCanvas.trackBlocks[trackBlockIds[part]].length;
			if (drawMarkers && opponents != null)
			{
				if (player != null)
				{
					for (int m = 0; m < opponents.length; m++)
					{
						// opponentMarkerPending has five entries, so at most five opponents are
						// marked.
						if ((opponentMarkerPending[m]) && (opponents[m].distance < distanceSum))
						{
							opponents[m].segmentIndex = part;
							GMIDlet.g.setColor(carColors[opponents[m].carIndex]);
							if (opponents[m].outOfView == 0) {
								GMIDlet.g.fillRect(curX - 1, curY - 1, 3, 3);
							} else {
								GMIDlet.g.fillRect(curX - 1 + laneDx, curY - 1 + laneDy, 3, 3);
							}
							opponentMarkerPending[m] = false;
						}
					}
				}
				// The player's marker is a coloured square with a white border, drawn once.
				if ((playerMarkerPending != 0) && (player.distance < distanceSum))
				{
					player.segmentIndex = part;
					GMIDlet.g.setColor(16777215);
					GMIDlet.g.fillRect(curX - 2, curY - 2, 5, 5);
					GMIDlet.g.setColor(carColors[player.carIndex]);
					GMIDlet.g.fillRect(curX - 1, curY - 1, 3, 3);
					playerMarkerPending = 0;
				}
			}
			curX = point[0];
			curY = point[1];
		}
	}

	public static void moveByDirection(int direction, int[] point, int step)
	{
		// Direction 0 moves along +X and each step turns 45 degrees toward +Y: 2 is +Y, 4 is -X, 6
		// is -Y; other values leave the point unchanged.
		switch (direction)
		{
			case 0:
				point[0] += step;
				return;
			case 1:
				point[0] += step;
				point[1] += step;
				return;
			case 2:
				point[1] += step;
				return;
			case 3:
				point[0] -= step;
				point[1] += step;
				return;
			case 4:
				point[0] -= step;
				return;
			case 5:
				point[0] -= step;
				point[1] -= step;
				return;
			case 6:
				point[1] -= step;
				return;
			case 7:
				point[0] += step;
				point[1] -= step;
				break;
			default:
				break;
		}
	}

	private static void startPitStop()
	{
		// Stops the car and records the lap so type 7 objects don't start another pit stop this
		// lap.
		player.velocity = 0;
		player.velocityFine = 0;
		player.pitStopLap = player.lapCount;
		pitStopActive = true;
		minigamePhase = 0;
		minigameSlot = 0;
		player.boostedFlag = false;
	}

	private final void updatePitStop()
	{
		// Phase 0 loads everything in one frame; each later phase slides the panel in, runs its
		// stage, slides out, then moves to the next phase.
		switch (minigamePhase)
		{
			case 0:
			{
				canvas.setCurrentScreen(canvas.createMenu(22, (TextMenu) null));
				inputEnabled = true;
				RacingCanvas.resetLoadProgress();
				RacingCanvas.afterSplash = true;
				minigameChoices = new int[5];
				canvas.addLoadProgress(20);
				String partPrefix = "pitstop_part";
				// The queen car uses its own part images; the three pit images go into cache slots
				// 24 to 26.
				byte crewVariant = crewColorVariants[RacingCanvas.carType];
				if (RacingCanvas.carType == 0) {
					partPrefix = "pitstop_queen_part";
				}
				Log.out.println(new StringBuffer().append("Loading Pits Stop Images ").append(partPrefix).toString());
				int imgIndex = 0;
				try
				{
					for (; imgIndex < 3; imgIndex++) {
						try {
							GMIDlet.imageCache[24 + imgIndex] = Image.createImage(new StringBuffer().append("/").append(partPrefix).append(imgIndex + 1).append(".png").toString());
						} catch (Exception ex) {
							Log.out.println(new StringBuffer().append("Exception in Loading Pits Stop Image: ").append(partPrefix).append(imgIndex + 1).append(".png at Game->onRunMinigame()").append(ex).toString());
						}
					}
					Log.out.println("Loaded Pits Stop Images");
				} catch (Exception ex)
				{
					Log.out.println(new StringBuffer().append("Exception in Loading Pits Stop Image :").append(ex).toString());
				}
				canvas.addLoadProgress(20);
				// Five tiles 25 units apart span 125 units, centred when the screen is wider.
				int startX = 125 < RacingCanvas.screenW ? (RacingCanvas.screenW - 125) / 2 : 0;
				for (int slot = 0; slot < 5; slot++)
				{
					// Random targets: 0 or 1 for the first tile, 2 or 3 for the others.
					minigameChoices[slot] = slot == 0 ? (byte)Math.abs(RacingCanvas.m_Random.nextInt() % 2) : (byte)(Math.abs(RacingCanvas.m_Random.nextInt() % 2) + 2);
					minigameSlots[slot].loadImages(-1);
					minigameSlots[slot].posX = slot == 0 ? startX + 12 : minigameSlots[slot - 1].posX + 25;
					minigameSlots[slot].posY = RacingCanvas.centerY;
					minigameSlots[slot].start();
					minigameSlots[slot].alive = true;
					minigameSlots[slot].setSequence(minigameChoices[slot], false);
				}
				canvas.addLoadProgress(20);
				minigameEntering = true;
				minigameDone = false;
				minigameOffset[0] = RacingCanvas.centerY;
				minigameOffset[1] = minigameOffset[0];
				// The pit car enters from the right edge at 5 units per frame.
				minigameCar = new Sprite(RacingCanvas.carType);
				minigameCar.colorVariant = 0;
				minigameCar.refCount = 1;
				minigameCar.loadImages(-1);
				minigameCar.alive = true;
				minigameCar.start();
				minigameTargetX = RacingCanvas.screenW;
				minigameCar.posX = minigameTargetX;
				minigameCar.posY = (roadY + 28);
				minigameCar.velX = -5;
				minigameCar.setSequence(0, false);
				canvas.addLoadProgress(20);
				// Crew members 0 to 2 stand right of the car facing one way and 3 to 4 left facing
				// the other; for cars other than the queen they start 20 further out and their
				// spawn X is that spot.
				int crewSprite = (RacingCanvas.carType == 0 ? RacingCanvas.carType : 1) + 2;
				minigameSprites = new Sprite[5];
				for (int i = 0; i < 5; i++)
				{
					minigameSprites[i] = new Sprite(crewSprite);
					minigameSprites[i].colorVariant = crewVariant;
					minigameSprites[i].setSequence(i % 2 != 0 ? 5 : 3, false);
					if (i <= 2)
					{
						minigameSprites[i].forcedDirection = 1;
						if (RacingCanvas.carType == 0) {
							minigameSprites[i].posX = RacingCanvas.centerX + minigameCar.getRight() - minigameSprites[i].getLeft();
							minigameSprites[i].spawnX = ((short)(minigameSprites[i].posX + 20));
						} else {
							minigameSprites[i].posX = RacingCanvas.centerX + minigameCar.getRight() - minigameSprites[i].getLeft() + 20;
							minigameSprites[i].spawnX = ((short)minigameSprites[i].posX);
						}
					} else
					{
						minigameSprites[i].forcedDirection = 3;
						if (RacingCanvas.carType == 0) {
							minigameSprites[i].posX = RacingCanvas.centerX + minigameCar.getLeft() - minigameSprites[i].getRight();
							minigameSprites[i].spawnX = ((short)(minigameSprites[i].posX - 20));
						} else {
							minigameSprites[i].posX = RacingCanvas.centerX + minigameCar.getLeft() - minigameSprites[i].getRight() - 20;
							minigameSprites[i].spawnX = ((short)minigameSprites[i].posX);
						}
					}
					if (i % 2 != 0) {
						minigameSprites[i].posY = (roadY + 38 - 10);
					} else {
						minigameSprites[i].posY = (roadY + 38 - 0);
					}
					if (i == 0) {
						minigameSprites[i].loadImages(crewVariant);
						minigameSprites[i].setSequence(6, false);
						minigameSprites[i].posY = (roadY + 38 - 20);
					} else if (i == 4) {
						minigameSprites[i].alive = true;
						minigameSprites[i].posY = minigameCar.posY;
					}
					minigameSprites[i].start();
				}
				canvas.addLoadProgress(20);
				RacingCanvas.afterSplash = false;
				inputEnabled = false;
				canvas.setCurrentScreen(null);
				minigamePhase++;
				return;
			}
			case 1:
				// Phase 1: the car drives to the centre and plays sequence 1; when that ends, the
				// panel slides out, the car is parked and the first help message may show.
				if (minigameEntering)
				{
					slideMinigame(true);
					return;
				}
				if (!minigameDone)
				{
					if (minigameCar.posX <= RacingCanvas.centerX)
					{
						if (minigameCar.currentSeq == -1) {
							minigameDone = true;
						} else if (minigameCar.currentSeq != 1)
						{
							minigameCar.velX = 0;
							minigameCar.setSequence(1, false);
						}
					}
					minigameCar.update();
					return;
				}
				if (slideMinigame(false))
				{
					minigameCar.posY = (roadY + 38);
					minigameCar.setSequence(2, false);
					minigameSprites[4].alive = true;
					minigameSprites[4].posY = (minigameCar.posY - 0);
					minigameSprites[4].setSequence(3, false);
					if (pitHelpCount < 1)
					{
						messageLineTimer = 7;
						messageLines = TextMenu.wrapText(RacingCanvas.labels[28], screenWidth - 20, 2);
					}
					inputEnabled = true;
					minigamePhase++;
					return;
				}
				break;
			case 2:
				// Phase 2: after sliding in, the player memorises the tiles for raceParams[0] * 10
				// frames; then the tiles are reset for the player to set and the crew shows.
				if (minigameEntering)
				{
					if (slideMinigame(true))
					{
						minigameTargetX = RacingCanvas.centerX;
						minigameTimer = raceParams[0] * 10;
						inputEnabled = true;
					}
				} else
				{
					minigameTimer--;
					if (minigameTimer < 0) {
						minigameDone = true;
					}
				}
				if (minigameDone)
				{
					if (slideMinigame(false))
					{
						minigameTimer = 0;
						for (int i = 0; i < minigameSlots.length; i++)
						{
							minigameSlots[i].setSequence(i == 0 ? 0 : 2, false);
							if ((RacingCanvas.carType == 0) && (i > 0)) {
								minigameSprites[i].alive = false;
							} else {
								minigameSprites[i].alive = true;
							}
						}
						if (pitHelpCount < 1)
						{
							messageLineTimer = 7;
							messageLines = TextMenu.wrapText(RacingCanvas.labels[29], screenWidth - 20, 2);
						}
						minigamePhase++;
						return;
					}
					break;
				}
				for (int i = 0; i < minigameSlots.length; i++) {
					minigameSlots[i].update();
				}
				return;
			case 3:
				// Phase 3: after the third help message, the player sets tiles one by one until
				// confirm passes the last.
				if (minigameEntering)
				{
					if ((slideMinigame(true)) && (pitHelpCount < 1))
					{
						pitHelpCount++;
						messageLineTimer = 7;
						messageLines = TextMenu.wrapText(RacingCanvas.labels[30], screenWidth - 20, 2);
					}
				} else
				{
					for (int i = 0; i <= minigameSlot; i++) {
						minigameSlots[i].update();
					}
				}
				if ((minigameDone) && (slideMinigame(false)))
				{
					inputEnabled = true;
					minigamePhase++;
					return;
				}
				break;
			case 4:
				if (minigameEntering) {
					slideMinigame(true);
				}
				// Phase 4: each tile set to its target, up to the last one reached, earns 50
				// points and a happy crew sequence; the others get the sad sequence.
				if ((minigameDone) && (slideMinigame(false)))
				{
					for (int i = 0; i < minigameSlots.length; i++)
					{
						if ((minigameSlots[i].currentSeq == minigameChoices[i]) && (i <= minigameSlot))
						{
							bonusCounters[2] += 50;
							minigameSprites[i].setSequence(i % 2 != 0 ? 9 : 7, false);
						} else {
							minigameSprites[i].setSequence(i % 2 != 0 ? 10 : 8, false);
						}
						minigameSprites[i].update();
					}
					minigameSprites[0].setSequence(6, false);
					minigameSprites[0].update();
					minigameTimer = 0;
					minigamePhase++;
					return;
				}
				break;
			case 5:
				if (minigameEntering)
				{
					// Phase 5 timer: the queen's crew works one after another, so their durations
					// add; other crews work together, so the longest counts, plus 40. A sequence
					// of 29 entries lasts (29 - 9) / 2 = 10 frames, and 15 frames are added for
					// the car.
					if (slideMinigame(true))
					{
						minigameTargetX = RacingCanvas.screenW;
						minigameTimer = 0;
						for (int i = 0; i < 5; i++) {
							if (RacingCanvas.carType == 0) {
								minigameTimer += (minigameSprites[i].mainAnim.length - 9) / 2;
							} else {
								int duration;
								if ((duration = (minigameSprites[i].mainAnim.length - 9) / 2) > minigameTimer) {
									minigameTimer = duration;
								}
							}
						}
						minigameTimer += 15;
						if (RacingCanvas.carType != 0)
						{
							minigameTimer += 40;
						}
						minigameDuration = minigameTimer;
					}
				} else if (!minigameDone)
				{
					minigameTimer--;
					if (minigameTimer <= 0)
					{
						minigameDone = true;
					} else if (minigameTimer < 15)
					{
						if (minigameCar.currentSeq != 3) {
							minigameCar.setSequence(3, false);
						}
					} else
					{
						for (int i = 0; i < 5; i++)
						{
							// The queen's crew members take turns, each waking the next when its
							// sequence ends.
							if (RacingCanvas.carType == 0)
							{
								if (minigameSprites[i].alive)
								{
									minigameSprites[i].update();
									if ((minigameSprites[i].currentSeq == -1) && (i + 1 < 5))
									{
										minigameSprites[i].alive = false;
										minigameSprites[i + 1].alive = true;
									}
								}
							} else
							{
								// Other crew members step 20 units toward the car, play their
								// sequence, then walk back to their spawn X.
								int target = minigameSprites[i].forcedDirection == 3 ? 20 : -20;
								if ((minigameSprites[i].currentSeq != -1) && (minigameSprites[i].posX != minigameSprites[i].spawnX + target))
								{
									if (minigameSprites[i].forcedDirection == 3)
									{
										minigameSprites[i].posX++;
										if (minigameSprites[i].posX > minigameSprites[i].spawnX + target) {
											minigameSprites[i].posX = minigameSprites[i].spawnX + target;
										}
									} else
									{
										minigameSprites[i].posX--;
										if (minigameSprites[i].posX < minigameSprites[i].spawnX + target) {
											minigameSprites[i].posX = minigameSprites[i].spawnX + target;
										}
									}
								} else {
									minigameSprites[i].update();
								}
								if ((minigameSprites[i].currentSeq == -1) && (minigameSprites[i].posX != minigameSprites[i].spawnX))
								{
									if (minigameSprites[i].forcedDirection == 3)
									{
										minigameSprites[i].posX--;
										if (minigameSprites[i].posX < minigameSprites[i].spawnX) {
											minigameSprites[i].posX = minigameSprites[i].spawnX;
										}
									} else
									{
										minigameSprites[i].posX++;
										if (minigameSprites[i].posX > minigameSprites[i].spawnX) {
											minigameSprites[i].posX = minigameSprites[i].spawnX;
										}
									}
								}
							}
						}
					}
					Racer.stepAll(opponents, false);
				}
				if ((minigameDone) && (slideMinigame(false)))
				{
					// The car leaves at 5 units per frame to the left.
					minigameCar.velX = -5;
					minigameCar.posY = (roadY + 28);
					minigameCar.setSequence(0, false);
					minigamePhase++;
				}
				minigameCar.update();
				return;
			case 6:
				if (minigameEntering)
				{
					slideMinigame(true);
					return;
				}
				// Phase 6 ends the pit stop once the car's right edge is off screen.
				if (!minigameDone)
				{
					minigameCar.update();
					if (minigameCar.posX + minigameCar.getRight() < 0)
					{
						minigameDone = true;
						endPitStop();
					}
				}
				break;
			default:
				break;
		}
	}

	private final void endPitStop()
	{
		// Frees the pit images and sprites, repairs the car and restores any speed lost to damage.
		GMIDlet.imageCache[24] = null;
		GMIDlet.imageCache[25] = null;
		GMIDlet.imageCache[26] = null;
		minigameCar.unloadImages();
		for (int i = 0; i < minigameSlots.length; i++)
		{
			minigameSprites[i].unloadImages();
			minigameSlots[i].currentSeq = -1;
			minigameSlots[i].unloadImages();
		}
		showHUD = true;
		inputEnabled = false;
		pitStopActive = false;
		minigamePhase = -1;
		minigameSlot = 0;
		player.health = 100;
		for (int i = 0; i < 4; i++) {
			partCondition[i] = 100;
		}
		if (cruiseLimit != baseSpeedLimit)
		{
			cruiseLimit = baseSpeedLimit;
			topSpeed = baseTopSpeed;
			targetSpeed = topSpeed;
		}
		// The player comes back shifted left by the road half-width and 50 units further on, with
		// a 15-frame boost.
		player.posX -= lateralRange;
		player.distance += 50;
		player.distanceFine = player.distance << 4;
		player.update();
		pickupSprite.currentSeq = -1;
		updateSegments();
		boost();
		boostTimer = 15;
	}

	private final void drawPitStop()
	{
		switch (minigamePhase)
		{
			case 1:
				if (!minigameEntering)
				{
					minigameSprites[4].draw(0, 0);
					minigameCar.draw(0, 0);
					return;
				}
				drawPitStopBackground();
				return;
			case 2:
				if (!minigameEntering)
				{
					for (int i = 0; i < 5; i++) {
						minigameSlots[i].draw(0, 0);
					}
				}
				drawPitStopBackground();
				if ((!minigameEntering) && (!minigameDone))
				{
					// The bar uses 16.16 fixed point: timer 25 of 50 on a 130-wide screen fills
					// (25 << 16) / 50 * 120 >> 16 = 60 pixels.
					int barFill = ((minigameTimer << 16) / (raceParams[0] * 10) * (RacingCanvas.screenW - 10)) >> 16;
					int barHeight = RacingCanvas.screenH - GMIDlet.getImageHeight(41) - minigameOffset[0] - 10;
					GMIDlet.g.setColor(11867136);
					GMIDlet.g.drawRect(5, 5, RacingCanvas.screenW - 10, barHeight);
					GMIDlet.g.setColor(16767744);
					GMIDlet.g.fillRect(6, 6, barFill - 1, barHeight - 1);
					return;
				}
				break;
			case 3:
				if (!minigameEntering)
				{
					// Arrows above and below the current tile use the same 125-unit layout as
					// phase 0.
					int tileBaseX = (125 < RacingCanvas.screenW ? (RacingCanvas.screenW - 125) / 2 : 0) + (25 - GMIDlet.getImageWidth(31)) / 2;
					for (int i = 0; i <= minigameSlot; i++) {
						minigameSlots[i].draw(0, 0);
					}
					GMIDlet.drawTileImage(31, tileBaseX + minigameSlot * 25, RacingCanvas.centerY - 20 - GMIDlet.getImageHeight(31) / 2, 1, 2, 0, 0);
					GMIDlet.drawTileImage(31, tileBaseX + minigameSlot * 25, RacingCanvas.centerY + 20, 1, 2, 0, 1);
				}
				drawPitStopBackground();
				return;
			case 4:
				if (!minigameEntering)
				{
					int halfHeight = GMIDlet.getImageHeight(42) / 2;
					// Each tile shows its target sequence 25 rows up; for set tiles a mark shows a
					// match or a miss, and the player's choice is drawn 25 rows down.
					for (int i = 0; i < minigameSlots.length; i++)
					{
						int oldSeq = minigameSlots[i].currentSeq;
						minigameSlots[i].setFrame(minigameChoices[i], 0);
						minigameSlots[i].draw(0, -25);
						if (i <= minigameSlot)
						{
							GMIDlet.drawTileImage(42, minigameSlots[i].posX - halfHeight, RacingCanvas.centerY - halfHeight, 8, 1, oldSeq == minigameChoices[i] ? 0 : 1, 0);
							minigameSlots[i].setSequence(oldSeq, false);
							minigameSlots[i].update();
							minigameSlots[i].draw(0, 25);
						}
					}
				}
				drawPitStopBackground();
				return;
			case 5:
			{
				if (!minigameEntering)
				{
					for (int i = 0; i < 5; i++)
					{
						if ((i == 0) && (minigameSprites[0].alive))
						{
							GMIDlet.g.setColor(0);
							GMIDlet.g.fillRect(minigameSprites[0].posX, minigameSprites[0].posY - 6, screenWidth - minigameSprites[0].posX, 3);
						}
						minigameSprites[i].draw(0, 0);
					}
				}
				minigameCar.draw(0, 0);
				if ((!minigameEntering) && (!minigameDone))
				{
					// Elapsed frames are shown as seconds and tenths, 10 frames a second: 37
					// frames show as "03:70".
					int elapsed = minigameDuration - minigameTimer;
					String secondsText = new StringBuffer().append(elapsed / 10 < 10 ? "0" : "").append(elapsed / 10).toString();
					int tenths = elapsed % 10 * 100 / 10;
					String tenthsText = new StringBuffer().append(tenths < 10 ? "0" : "").append(tenths).toString();
					String label = RacingCanvas.labels[14 + player.carIndex];
					TextRenderer.drawText(1, new StringBuffer().append(label).append(": ").append(secondsText).append(":").append(tenthsText).toString(), RacingCanvas.centerX - TextRenderer.stringWidth(1, new StringBuffer().append(label).append(": 00:00").toString()) / 2, 15, 20);
					return;
				}
				drawPitStopBackground();
				return;
			}
			case 6:
				if (!minigameEntering)
				{
					minigameCar.draw(0, 0);
					return;
				}
				drawPitStopBackground();
				break;
			default:
				break;
		}
	}

	private final void drawPitStopBackground()
	{
		GMIDlet.g.setColor(2162690);
		// Bands of 3 rows grow outward from both edges toward the panel, each raising the red part
		// by 5 and wrapping past 255, with green and blue at 0.
		for (int y = minigameOffset[0]; y < RacingCanvas.screenH + 3; y += 3)
		{
			GMIDlet.g.setColor(GMIDlet.g.getRedComponent() + 5 & 0xFF, 0, 0);
			GMIDlet.g.fillRect(0, RacingCanvas.screenH - y - 3, RacingCanvas.screenW, 3);
			GMIDlet.g.fillRect(0, y, RacingCanvas.screenW, 3);
		}
		drawRoadEdge(minigameOffset[0] + GMIDlet.getImageHeight(41));
		if (messageLines == null) {
			drawRoadEdge(RacingCanvas.screenH - minigameOffset[0]);
		}
	}

	private static boolean slideMinigame(boolean in)
	{
		// Sliding in stops at centerY + 40 and clears entering; sliding out stops below centerY
		// and re-arms both flags for the next phase. From centerY 100 it takes 5 frames in and 6
		// out.
		if (in)
		{
			minigameOffset[0] += 9;
			if (minigameOffset[0] >= RacingCanvas.centerY + 40)
			{
				minigameEntering = false;
				return true;
			}
		} else
		{
			minigameOffset[0] -= 9;
			if (minigameOffset[0] < RacingCanvas.centerY)
			{
				minigameDone = false;
				minigameEntering = true;
				return true;
			}
		}
		return false;
	}

	public static final int randomBetween(int a, int b)
	{
		if (b == a) {
			return b;
		}
		if (a > b)
		{
			// Swaps the bounds with XOR; the result is in [a, b), so (5, 2) gives 2, 3 or 4.
			int swap = a ^ b;
			b ^= swap;
			a = swap ^ b;
		}
		return a + Math.abs(RacingCanvas.m_Random.nextInt() % (b - a));
	}

	public static final int wrapDistance(int from, int to, int span)
	{
		int result;
		// Signed gap from 'to' to 'from' across the lap seam: with lapLength 1000 and span 100,
		// from 20 and to 950 gives 70, and swapping them gives -70.
		if ((from >= 0) && (to > lapLength - span) && (from < span)) {
			result = lapLength - to + from;
		} else if ((to >= 0) && (from > lapLength - span) && (to < span)) {
			result = -(lapLength - from + to);
		} else {
			result = from - to;
		}
		return result;
	}

	private static int steerPlayer(int index, int amount, boolean left)
	{
		// The result is a steering base of 1 to 3. On straights the step is halved below speed 40;
		// elsewhere it is 3 near top speed or while sliding (step + 2), 2 above 40, else 1.
		int steerBase = player.currentSeq % 4;
		int result;
		if (trackBlockIds[player.segmentIndex] == 0)
		{
			if (player.velocity < 40) {
				amount /= 2;
			}
			result = 1;
		} else
		{
			int sliding = steerBase == 3 ? 1 : 0;
			if ((player.velocity >= topSpeed - topSpeed / 4) && (sliding == 0)) {
				result = 3;
			} else if (sliding != 0)
			{
				result = 3;
				amount += 2;
			} else if (player.velocity > 40) {
				result = 2;
			} else {
				result = 1;
			}
		}
		int wanted = left ? 3 : 1;
		// When the car faces the other way and is not on a straight sequence, the steer is queued
		// for when the sequence returns to 0; otherwise it applies at once.
		if ((player.computeDirection() != wanted) && (steerBase != 0))
		{
			queuedSteer = player.currentSeq;
			queuedSteerAmount = ((left ? -1 : 1) * amount);
		} else
		{
			player.setVelocity((left ? -1 : 1) * amount, 0);
		}
		return result;
	}

	// Sorts racers by lap and distance, leader first.
	private void sortRacers()
	{
		int count;
		int[] keys = new int[count = racers.length];
		for (int i = 0; i < count; i++)
		{
			Racer racer = racers[i];
			// Keys pack laps above bit 16 and distance below, so lap 2 at 300 gives 131372;
			// opponents get 10 extra, so the player must be more than 10 units ahead to rank above
			// them.
			keys[i] = ((racer == player ? distanceTravelled : racer.distance + 10) | racer.lapCount << 16);
		}
		int swapped;
		// Bubble sort in descending key order, shrinking the range by one each pass until no swap
		// happens.
		do
		{
			swapped = 0;
			count--;
			for (int i = 0; i < count; i++)
			{
				if (keys[i] < keys[i + 1])
				{
					Racer racer = racers[i];
					racers[i] = racers[i + 1];
					racers[i + 1] = racer;
					int key = keys[i];
					keys[i] = keys[i + 1];
					keys[i + 1] = key;
					swapped = 1;
				}
			}
		} while (swapped != 0);
	}

	private static final void drawRoadEdge(int y)
	{
		int tileWidth = GMIDlet.getImageWidth(41);
		// Tiles image 41 across the screen width at the given row.
		for (int x = 0; x < screenWidth; x += tileWidth) {
			GMIDlet.drawImage(41, x, y, 36);
		}
	}

	private final void boost()
	{
		// Aims for cruiseLimit for 30 frames and quadruples acceleration; runFrame restores
		// baseAccel when the timer runs out.
		targetSpeed = cruiseLimit;
		boosting = true;
		boostTimer = 30;
		accel <<= 2;
	}
}
