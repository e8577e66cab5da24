/*
 * Runs one race: loadAssets reads the level, cars, track and obstacle data from resource streams
 * and builds the sprites, then resetRace and resume prepare the per-race values. Each update call
 * advances timers, scripts, steering, speed and track position, checks track items and racer
 * collisions and asks the canvas to repaint; paint then draws the sky, scrolled backdrops, the
 * road rows that updateTrack computed, side markers, racers, HUD and any message box. Most state
 * is static and shared by the instance methods and static helpers such as applyDamage,
 * createMessage and the pit-stop code, and current points at the last constructed game. A pit stop
 * swaps normal driving for the state machine in updatePitStop and drawPitStop until finishPitStop
 * restores the race. Keys arrive through pressKey and releaseKey as bit flags in inputKeys.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame
{

    /**
     * Lays out the view for a screen size: the road view is the height minus topBarHeight,
     * hudSprite is centred 80 pixels above the view bottom, and clipTop, 200 pixels above the view
     * bottom, is the highest y that the side markers in paint may reach. It dereferences
     * hudSprite, so that sprite must exist first, and topBarHeight must already be set.
     */
    public static void setScreenSize(int width, int height)
    {
	screenWidth = width;
	viewHeight = height - topBarHeight;
	hudSprite.x = screenWidth >> 1;
	hudSprite.y = viewHeight - 80;
	clipTop = viewHeight - 200;
    }

    /**
     * Zeroes the HUD counters and timers, marks the sound and end scripts as absent with -1, and
     * publishes this instance through current so static code can reach the running game.
     */
    public RaceGame(RacingCanvas racingcanvas)
    {
	rowsAhead = 0;
	lapState = 0;
	cachedMark = 0;
	damage = 0;
	elapsedMillis = 0L;
	lapSeconds = 0;
	seconds = 0;
	minutes = 0;
	loading = false;
	waitingInput = false;
	playSoundId = -1;
	endScriptA = -1;
	endScriptB = -1;
	canvas = racingcanvas;
	current = this;
    }

    /**
     * Prepares a race after loadAssets: stops every script, builds bandIndex once, derives the
     * player's speeds from the car attributes and difficulty, resets part health, rival speeds,
     * roadside strips and pit-stop state. It leaves suspended set, so paint draws nothing until
     * resume runs.
     */
    private void resetRace()
    {
	for(int i = 0; i < scripts.length; i++)
	{
	    short script[] = scripts[i];
	    // Slot 0 is the read cursor (0 marks the script inactive), slot 1 the countdown before the
	    // next opcode and slot 2 the number of finished passes; slot 3 onward holds the loaded
	    // data and is left alone.
	    script[0] = 0;
	    script[1] = 0;
	    script[2] = 0;
	}

	suspended = true;
	int band = 0;
	// bandIndex maps each distance ahead of the car, 0 to 339, to the road row that shows it, and
	// is built once and kept across races. Each step advances band by at most one, so for short
	// distances band equals the distance (bandIndex[20] is 20); later a boundary outgrows the
	// distance and band holds still, e.g. distances 43 to 46 all map to band 43 because
	// segmentSteps[43] is 47.
	if(bandIndex == null)
	{
	    roadLength = segmentSteps[segmentSteps.length - 1];
	    bandIndex = new byte[roadLength];
	    for(int l = 0; l < roadLength; l++)
	    {
		if(l >= segmentSteps[band])
		    band++;
		bandIndex[l] = (byte)band;
	    }

	}
	baseAngle = 57;
	boosting = false;
	boostTimer = 0;
	slowTimer = -1;
	obstacleCursor = 0;
	checkIndex = 0;
	nextHoldFrame = 0;
	// Medium and hard modes add 50 or 30 to the base speed attribute and a further 20 or 10 on
	// top; topSpeed is always base plus 15 percent. E.g. an attribute of 100 in medium mode gives
	// baseSpeed 150 and topSpeed 150 + 22 + 20 = 192.
	if(RacingCanvas.mediumMode)
	{
	    baseSpeed = getAdjustedValue(0, 0, false) + 50;
	    topSpeed = baseSpeed + (baseSpeed * 15) / 100 + 20;
	} else
	if(RacingCanvas.hardMode)
	{
	    baseSpeed = getAdjustedValue(0, 0, false) + 30;
	    topSpeed = baseSpeed + (baseSpeed * 15) / 100 + 10;
	} else
	{
	    baseSpeed = getAdjustedValue(0, 0, false);
	    topSpeed = baseSpeed + (baseSpeed * 15) / 100;
	}
	// normalTop keeps the undamaged top speed: applyDamage cuts topSpeed only while it still
	// equals normalTop, so a second broken part does not cut it again, and finishPitStop restores
	// it.
	normalTop = topSpeed;
	// Velocity is stored times 16 in the car's accumulator (velocity = accumulator >> 4), and
	// accelRate is added to the accumulator each tick; an attribute of 50 gives 8, i.e. half a
	// speed unit per tick.
	baseAccel = accelRate = (16 * getAdjustedValue(1, 0, false)) / 100;
	for(int i1 = 0; i1 < 4; i1++)
	    partHealth[i1] = 100;

	hitCooldown = 0;
	targetSpeed = baseSpeed;
	// Each rival takes acceleration and top speed from its own carIndex; paint later overwrites
	// rival velocity and maxSpeed while the HUD is drawn.
	for(int k1 = 0; k1 < rivals.length; k1++)
	{
	    rivals[k1].accel = (16 * getAdjustedValue(1, rivals[k1].carIndex, false)) / 100;
	    rivals[k1].maxSpeed = getAdjustedValue(0, rivals[k1].carIndex, false);
	}

	boostCharge = 0;
	brakeTimer = -1;
	currentMessage = null;
	// Seven roadside strips 15 distance units long and 30 apart: strip j covers 30j to 30j+15, so
	// 0-15, 30-45 up to 180-195. update moves them back as the car advances and puts a strip whose
	// end falls below 0 at 195 past that end, which is exactly 30 beyond the last strip, keeping
	// the spacing.
	for(int j1 = 0; j1 < 7; j1++)
	{
	    stripStart[j1] = j1 * 2 * 15;
	    stripEnd[j1] = stripStart[j1] + 15;
	}

	overlayIndex = -1;
	reverseSide = false;
	pitStarted = false;
	pitFinished = false;
	// Clears any images and sprites left from an earlier pit stop and leaves pitState at -1.
	updatePitStopReset();
    }

    /**
     * Returns attribute i of car j from RacingCanvas.carAttributes; update, paint and
     * finishPitStop use attribute 0 for speed values and attribute 1 for acceleration. Only when
     * car 0 is selected is the value tuned by a multiple of tuneTable[i]; the test is on
     * RacingCanvas.selectedCar, not on j, so the tuning applies to whichever car j is asked for.
     */
    public static int getAdjustedValue(int i, int j, boolean flag)
    {
	// Two attributes per car, so attribute i of car j is entry i + 2j; attribute 1 of car 3 is
	// entry 7.
	int k = RacingCanvas.carAttributes[i + j * 2];
	if(RacingCanvas.selectedCar == 0)
	{
	    int l;
	    // With flag set the step count grows with the distance from 100 and is negated for
	    // attribute 1: k = 80, i = 1 gives l = 4, then -4, and a result of 80 - 4 * tuneTable[1].
	    // Without the flag it is a fixed +3 for attribute 0 and -5 otherwise.
	    if(flag)
	    {
		l = (100 - k) / 5;
		if(i == 1)
		    l *= -1;
	    } else
	    if(i == 0)
		l = 3;
	    else
		l = -5;
	    k += l * tuneTable[i];
	}
	return k;
    }

    /**
     * Ends the race: unlocks medium mode, stops the HUD and shows the result form. The flag is
     * only logged. Setting checkIndex to -100 makes update's range test skip checkTrackItem,
     * though update's lap code sets it back to 0 right after calling endGame from there.
     */
    public final void endGame(boolean flag)
    {
	Util.log.println((new StringBuffer()).append("end game:").append(flag).toString());
	RacingCanvas.mediumUnlocked = true;
	finishShown = false;
	checkIndex = -100;
	drawing = false;
	showResult();
    }

    /**
     * Builds the points text for the tournament: for the ranked slot i whose car has carIndex 0 it
     * appends 100 times placementPoints[i] and adds the same amount to scores[2], e.g. second
     * place appends 800. Outside tournament mode it returns an empty string, and each call adds
     * the points again.
     */
    public static String displayResult()
    {
	StringBuffer stringbuffer = new StringBuffer();
	for(int i = 0; i < cars.length; i++)
	    if(RacingCanvas.tournamentOn && cars[i].carIndex == 0)
	    {
		stringbuffer.append((100 * placementPoints[i]) + 0);
		scores[2] += 100 * placementPoints[i];
	    }

	return stringbuffer.toString();
    }

    /**
     * Sets exitRequested, so every later update call returns true; a damage total of 200 or more
     * shows form 21 and clears damage, any other total shows form 35.
     */
    private final void showResult()
    {
	exitRequested = true;
	if(damage >= 200)
	{
	    canvas.setCurrentForm(canvas.createForm(21, null));
	    damage = 0;
	    return;
	}
	canvas.setCurrentForm(canvas.createForm(35, null));
    }

    /**
     * Clears held keys, unsuspends and adds the time spent paused (pauseStart up to currentTime)
     * to pausedTime; while a message box is open that accounting is left to update, which does it
     * when the box closes. The HUD is drawn only when neither hideHud nor paused is set.
     */
    public final void resume()
    {
	inputKeys = 0;
	suspended = false;
	if(pauseStart > 0L && messageLines == null)
	{
	    pausedTime += currentTime - pauseStart;
	    pauseStart = 0L;
	}
	if(hideHud)
	    drawing = false;
	else
	if(paused)
	    drawing = false;
	else
	    drawing = true;
	Util.now();
    }

    /**
     * Only the first pause since the last resume records pauseStart; repeated calls keep the
     * earlier time, so the paused interval is measured from the first call.
     */
    public final void pause()
    {
	inputKeys = 0;
	suspended = true;
	if(pauseStart == 0L)
	    pauseStart = currentTime;
    }

    /**
     * Key events are dropped while suspended, and while inputLocked unless a message box is open,
     * so scripted sections block driving but a shown box can still be scrolled. With the HUD
     * hidden, key -6 is treated as 53, which maps to bit 0x10.
     */
    public final void pressKey(int i)
    {
	if(suspended || inputLocked && messageLines == null)
	    return;
	if(hideHud && i == -6)
	    i = 53;
	inputKeys |= mapKeyToCode(i);
    }

    /**
     * Clears only the bit mapped from this key, leaving other held keys set; a release dropped by
     * the same gating as pressKey leaves its bit set until pause or resume clears inputKeys.
     */
    public final void releaseKey(int i)
    {
	if(suspended || inputLocked && messageLines == null)
	    return;
	inputKeys &= ~mapKeyToCode(i);
    }

    /**
     * Draws one frame from the state update left behind: the pit-stop screens, or the backdrop,
     * road rows, side markers, racers, rain and HUD, then any message box, the pause label and
     * touch buttons, and finally advances two small frame counters. Nothing is drawn while
     * suspended.
     */
    public final void paint()
    {
	if(suspended)
	    return;
	// cameraX shifts everything so the player's car x lands at the screen centre; on a 240-wide
	// screen with the car at x 100, cameraX is 20.
	int halfWidth = screenWidth >> 1;
	cameraX = halfWidth - playerCar.x;
	cameraY = 0;
	GMIDlet.g.setColor(0);
	GMIDlet.g.fillRect(0, 0, screenWidth, topBarHeight);
	if(inPitStop)
	{
	    // In pit states 1, 5 and 6 the pit backdrop is drawn over the scenery; states 2 to 4 draw
	    // over a black view.
	    if(pitState > 0 && (pitState < 2 || pitState > 4))
	    {
		drawBackground();
		// Image 25 is centred on the screen and images 24 and 26 are placed half its width to its
		// left and right, on the line horizonY + 18.
		int j1 = GMIDlet.getImageWidth(25) / 2;
		GMIDlet.drawImage(25, halfWidth, horizonY + 18, 33);
		GMIDlet.drawImage(24, halfWidth - j1, horizonY + 18, 40);
		GMIDlet.drawImage(26, halfWidth + j1, horizonY + 18, 36);
		GMIDlet.g.setColor(10640708);
		GMIDlet.g.fillRect(0, horizonY + 18 + 10, screenWidth, 35);
	    } else
	    {
		GMIDlet.g.setColor(0);
		GMIDlet.g.fillRect(0, 0, screenWidth, viewHeight);
	    }
	    drawPitStop();
	} else
	{
	    drawBackground();
	    // While a bonus sprite is alive and weatherState is non-zero, the first frame after
	    // updateWeather spawns it only fills the view with white, vibrates and returns, skipping
	    // the rest of the frame; later frames draw the sprite.
	    if(bonusSprite != null && bonusSprite.alive && weatherState > 0)
	    {
		if(flashPending)
		{
		    flashPending = false;
		    GMIDlet.g.setColor(255, 255, 255);
		    GMIDlet.g.fillRect(0, 0, screenWidth, viewHeight + hudExtra);
		    GMIDlet.triggerVibrator(100);
		    return;
		}
		bonusSprite.draw(0, 0);
	    }
	    int k1 = rowY[visibleRows - 1];
	    // When the level's skidHeight value is non-zero, the ground below the farthest row is
	    // filled with roadColor, with triangles of height skidHeight rising from the screen edges
	    // to the road point j1, and the seven strips are then painted over it in grassColor.
	    if(skidHeight != 0)
	    {
		// A distance d ahead is drawn at y = farthest row y - bandIndex[d] + visibleRows, the same
		// band mapping updateTrack uses for markers and obstacles.
		int j2 = (k1 - bandIndex[bandIndex.length - 1]) + visibleRows;
		int j1 = rowX[visibleRows - 1] + cameraX;
		GMIDlet.g.setClip(0, 0, screenWidth, viewHeight);
		GMIDlet.g.setColor(roadColor);
		GMIDlet.g.fillTriangle(0, j2 - skidHeight, j1, j2, 0, j2);
		GMIDlet.g.fillTriangle(screenWidth, j2 - skidHeight, j1, j2, screenWidth, j2);
		GMIDlet.g.fillRect(0, j2, screenWidth, viewHeight - j2);
		// Strips are painted from the last to the first; a strip whose end is already behind the
		// car starts at the farthest row's y, and one whose start is behind reaches down to
		// viewHeight.
		for(int l = 6; l >= 0; l--)
		{
		    int j3 = stripEnd[l] < 0 ? k1 : (k1 - bandIndex[stripEnd[l]]) + visibleRows;
		    int k2 = stripStart[l] < 0 ? viewHeight : (k1 - bandIndex[stripStart[l]]) + visibleRows;
		    int topY = j3 - skidHeight;
		    int l2 = topY + (k2 - j3);
		    GMIDlet.g.setColor(grassColor);
		    GMIDlet.g.fillTriangle(0, topY, j1, j3, 0, l2);
		    GMIDlet.g.fillTriangle(0, l2, j1, j3, j1, k2);
		    GMIDlet.g.fillTriangle(screenWidth, topY, j1, j3, screenWidth, l2);
		    GMIDlet.g.fillTriangle(screenWidth, l2, j1, j3, j1, k2);
		}
	    }
	    // The low three bits of trackPos shift the lookup into curveTable, so the alternating road
	    // texture moves as the car advances. row + curveOffset must stay below the table's 71
	    // entries, so visibleRows may be at most 64.
	    int curveOffset = trackPos & 7;
	    int parity = markerParity;
	    markerBaseY = -1;
	    int halfRoad = roadWidth >> 1;
	    GMIDlet.g.setClip(0, 0, screenWidth, viewHeight);
	    int l1 = -1;
	    int l10 = 0;
	    int i11 = 0;
	    curveBit = 0;
	    // Rows go from the farthest (top) row down to row 0 at the bottom; updateTrack places each
	    // row above the one before it.
	    for(int row = visibleRows - 1; row >= 0; row--)
	    {
		int i8 = rowX[row] + cameraX;
		int k8 = rowY[row];
		int depth = visibleRows - row - 1;
		curveBit = curveTable[row + curveOffset];
		// The road image holds two sets of visibleRows source rows, 2 pixels each, and curveBit
		// picks the set; e.g. with visibleRows 30, depth 5 and curveBit 1 the source y is (5 + 30)
		// * 2 = 70.
		int srcRow = depth + curveBit * visibleRows;
		// A row's height is the gap to the nearer row below; it is 0 when updateTrack stacked two
		// rows on the same y, and such a row draws no road.
		int rowHeight = 2;
		if(row > 0)
		    rowHeight = rowY[row - 1] - k8;
		if(rowHeight > 0)
		{
		    // The seven farthest rows are drawn one pixel line at a time, moving x by a whole step
		    // per line towards the nearer row, e.g. rows 6 pixels apart over 3 lines shift by 2
		    // per line. These rows read rowX[row - 1], so visibleRows must be at least 8.
		    if(row > visibleRows - 8)
		    {
			int k9 = srcRow * 2;
			int k10 = (rowX[row - 1] + cameraX - i8) / rowHeight;
			for(int k11 = 0; k11 < rowHeight; k11++)
			{
			    GMIDlet.drawImagePart(11, (i8 - halfRoad) + k10 * k11, k8 + k11 + cameraY, 0, k9 + k11, halfRoad, 1, 0);
			    GMIDlet.drawImagePart(11, i8 + k10 * k11, k8 + k11 + cameraY, 0, k9 + k11, halfRoad, 1, 2);
			}

		    } else
		    {
			int l9 = srcRow * 2;
			try
			{
			    GMIDlet.drawImagePart(11, i8 - halfRoad, k8 + cameraY, 0, l9, halfRoad, rowHeight, 0);
			    GMIDlet.drawImagePart(11, i8, k8 + cameraY, 0, l9, halfRoad, rowHeight, 2);
			}
			catch(Exception exception) { }
		    }
		}
		byte markHeight;
		// A non-zero markRow entry, written by updateTrack, puts a side marker on this row; its
		// value sets both the marker's height and its size (height * 3 + 4).
		if((markHeight = markRow[row]) != 0)
		{
		    int i9 = i8;
		    int i10 = k8 + cameraY;
		    // The marker's half span narrows with the row through computeRoadOffset, so farther
		    // markers sit closer to the road centre.
		    int j11 = computeRoadOffset(halfRoad, row);
		    int j9 = i9 - j11;
		    int j12 = i9 + j11;
		    int topY = i10 - markHeight;
		    int size = markHeight * 3 + 4;
		    int height = markHeight;
		    // Markers are clipped so they never rise above clipTop; the part cut off is removed
		    // from height, which can go negative.
		    markerBaseY = topY - height;
		    if(markerBaseY < clipTop)
		    {
			height -= clipTop - markerBaseY;
			markerBaseY = clipTop;
		    }
		    // Marker colours alternate between colour A and colour B from one marker to the next;
		    // updateTrack chooses the starting parity so the pattern stays fixed to the track as
		    // it scrolls.
		    int k12 = parity == 0 ? markerColorA : markerColorB;
		    GMIDlet.g.setColor(k12);
		    // With sideOut set only two blocks outside the road edges are drawn, and consecutive
		    // markers are joined by triangles; otherwise two posts with sloped sides and a bar
		    // spanning the road between them are drawn.
		    if(sideOut)
		    {
			markerBaseY -= size;
			GMIDlet.g.fillRect(j9 - size, markerBaseY, size, size << 1);
			GMIDlet.g.fillRect(j12, markerBaseY, size, size << 1);
		    } else
		    {
			// A negative height means the marker was clipped at clipTop; the band above and the
			// area right of the road are then filled as well, and the bar is widened to span both
			// posts.
			if(height < 0)
			{
			    GMIDlet.g.fillRect(0, 0, screenWidth, (RacingCanvas.screenH - 200) + 1);
			    GMIDlet.g.fillRect(j12, 0, screenWidth - j12, RacingCanvas.screenH);
			}
			GMIDlet.g.fillRect(j9 - size, markerBaseY + height, size, size - height);
			GMIDlet.g.fillRect(j12, markerBaseY + height, size, size - height);
			if(height < 0)
			    GMIDlet.g.fillRect(j9 - size, markerBaseY, (j12 - j9) + 2 * size, height / 2);
			else
			    GMIDlet.g.fillRect(j9, markerBaseY, j12 - j9, height / 2);
			GMIDlet.g.fillTriangle(j9 - size, markerBaseY + height, j9, markerBaseY, j9, markerBaseY + height);
			GMIDlet.g.fillTriangle(j12, markerBaseY + height, j12 + size, markerBaseY + height, j12, markerBaseY);
			GMIDlet.g.fillTriangle(j9, markerBaseY + height, j9 + size, markerBaseY, j9, markerBaseY);
			GMIDlet.g.fillTriangle(j12, markerBaseY + height, j12 - size, markerBaseY, j12, markerBaseY);
		    }
		    parity = 1 - parity;
		    // Joins this marker's blocks to the previous marker's edges, kept in l10, i11 and l1,
		    // with triangles in the next colour.
		    if(sideOut && l1 > 0)
		    {
			GMIDlet.g.setColor(parity == 0 ? markerColorA : markerColorB);
			GMIDlet.g.fillTriangle(j9, markerBaseY, l10, l1, j9, l1);
			GMIDlet.g.fillTriangle(j12, markerBaseY, i11, l1, j12, l1);
		    }
		    l10 = j9;
		    i11 = j12;
		    l1 = markerBaseY;
		    if(row > 10)
			markerBaseY = 0;
		}
	    }

	    // Canvas effects are drawn first, racers only in countdown mode, rain only on a wet track,
	    // and hudSprite only before the race becomes active.
	    RacingCanvas.drawEffects();
	    if(countdownMode)
		drawRacers();
	    if(RacingCanvas.wetTrack)
		drawRain(GMIDlet.g, screenWidth, viewHeight, 3);
	    if(!raceActive && hudSprite != null)
		hudSprite.draw(0, 0);
	    // The HUD also drives game state: it sets rival speeds, accumulates race time and moves
	    // the damage total, so these happen only on frames where drawing is set.
	    if(drawing)
	    {
		GMIDlet.g.setClip(0, 0, screenWidth, viewHeight + hudExtra);
		GMIDlet.g.setClip(0, 0, screenWidth, viewHeight + hudExtra);
		// The map is drawn four times in colour 0, shifted one pixel each way, then once in its
		// own colour with the racer dots, giving it a one-pixel outline.
		int i3 = 5 - mapOffset[0];
		int mapY = 48 - mapOffset[1];
		drawTrackMap(i3 - 1, mapY, 0, false);
		drawTrackMap(i3 + 1, mapY, 0, false);
		drawTrackMap(i3, mapY - 1, 0, false);
		drawTrackMap(i3, mapY + 1, 0, false);
		drawTrackMap(i3, mapY, 16580348, true);
		GMIDlet.drawImage(lapImage, 0, 0, 20);
		// Shows currentLap + 1 next to totalLaps, except that a lap count above totalLaps shows
		// totalLaps.
		GMIDlet.drawNums(32, playerCar.currentLap > totalLaps ? totalLaps : playerCar.currentLap + 1, 2, (lapImage.getWidth() >> 1) + 10, lapImage.getHeight() / 2 + lapImage.getHeight() / 8, 0, false, false);
		GMIDlet.drawNums(32, 11, 2, (lapImage.getWidth() >> 1) + 20, lapImage.getHeight() / 2 + (lapImage.getHeight() >> 3), 0, false, true);
		GMIDlet.drawNums(32, totalLaps, 2, (lapImage.getWidth() >> 1) + 32, lapImage.getHeight() / 2 + lapImage.getHeight() / 8, 0, false, false);
		// Sets every rival's velocity from the player's rank and the difficulty, e.g. in easy mode
		// with the player leading (cars[0]) each rival runs at 37, and with the player last of six
		// at 15. This runs on every HUD frame, so it overrides whatever Sprite.updateAll left.
		for(int l11 = 0; l11 < rivals.length; l11++)
		{
		    if(RacingCanvas.mediumMode)
		    {
			if(cars[0] == playerCar)
			    rivals[l11].velocity = 60;
			else
			if(cars[1] == playerCar)
			    rivals[l11].velocity = 55;
			else
			if(cars[2] == playerCar)
			    rivals[l11].velocity = 55;
			else
			if(cars[3] == playerCar)
			    rivals[l11].velocity = 50;
			else
			if(cars[4] == playerCar)
			    rivals[l11].velocity = 40;
			else
			if(cars[5] == playerCar)
			    rivals[l11].velocity = 30;
		    } else
		    if(RacingCanvas.hardMode)
		    {
			if(cars[0] == playerCar)
			    rivals[l11].velocity = 50;
			else
			if(cars[1] == playerCar)
			    rivals[l11].velocity = 48;
			else
			if(cars[2] == playerCar)
			    rivals[l11].velocity = 48;
			else
			if(cars[3] == playerCar)
			    rivals[l11].velocity = 45;
			else
			if(cars[4] == playerCar)
			    rivals[l11].velocity = 40;
			else
			if(cars[5] == playerCar)
			    rivals[l11].velocity = 35;
		    } else
		    if(cars[0] == playerCar)
			rivals[l11].velocity = 37;
		    else
		    if(cars[1] == playerCar)
			rivals[l11].velocity = 35;
		    else
		    if(cars[2] == playerCar)
			rivals[l11].velocity = 30;
		    else
		    if(cars[3] == playerCar)
			rivals[l11].velocity = 25;
		    else
		    if(cars[4] == playerCar)
			rivals[l11].velocity = 20;
		    else
		    if(cars[5] == playerCar)
			rivals[l11].velocity = 15;
		    // The rival accumulator is reset to the chosen velocity shifted by 5, and maxSpeed
		    // follows the player's current topSpeed.
		    rivals[l11].accumulator = rivals[l11].velocity << 5;
		    rivals[l11].maxSpeed = topSpeed;
		}

		// The two passes cover all six ranks: pass 0 shows 1 or 4, pass 1 shows 2 or 5, and either
		// pass shows 6 or 3, always followed by a total of 6. Both passes run only when there are
		// at least two rivals.
		for(int pos = 0; pos < 2 && pos < rivals.length; pos++)
		{
		    if(cars[pos] == playerCar)
			GMIDlet.drawNums(32, pos + 1, 2, (lapImage.getWidth() >> 1) - 5, lapImage.getHeight() / 8, 0, false, false);
		    else
		    if(cars[pos + 3] == playerCar)
			GMIDlet.drawNums(32, pos + 4, 2, (lapImage.getWidth() >> 1) - 5, lapImage.getHeight() / 8, 0, false, false);
		    else
		    if(cars[5] == playerCar)
			GMIDlet.drawNums(32, 6, 2, (lapImage.getWidth() >> 1) - 5, lapImage.getHeight() / 8, 0, false, false);
		    else
		    if(cars[2] == playerCar)
			GMIDlet.drawNums(32, 3, 2, (lapImage.getWidth() >> 1) - 5, lapImage.getHeight() / 8, 0, false, false);
		    GMIDlet.drawNums(32, 11, 2, (lapImage.getWidth() >> 1) + 5, lapImage.getHeight() / 8, 0, false, true);
		    GMIDlet.drawNums(32, 6, 2, (lapImage.getWidth() >> 1) + 15, lapImage.getHeight() / 8, 0, false, false);
		}

		GMIDlet.getImageWidth(5);
		GMIDlet.getImageHeight(5);
		GMIDlet.g.setColor(16773632);
		// cachedMark holds the car's speed attribute converted with Sprite.flags[selectedCar] /
		// 10, the same scale as the shown speed; it is computed on the first HUD frame that finds
		// it 0.
		if(cachedMark == 0)
		{
		    int limit = getAdjustedValue(0, RacingCanvas.selectedCar, false);
		    cachedMark = (limit * Sprite.flags[RacingCanvas.selectedCar]) / 10;
		}
		// The shown speed is velocity times Sprite.flags[selectedCar] / 10, e.g. velocity 100 with
		// a flag of 12 shows 120.
		int j2 = (playerCar.velocity * Sprite.flags[RacingCanvas.selectedCar]) / 10;
		if(!RacingCanvas.tournamentOn && RacingCanvas.selectedCar != 0 && playerCar.velocity > 0)
		{
		    // Outside the tournament, for cars other than 0, the shown speed first subtracts the
		    // gap between car 0's speed attribute and this car's, e.g. attributes 110 and 100 and
		    // velocity 90 show 80 scaled.
		    int l = RacingCanvas.carAttributes[0] - RacingCanvas.carAttributes[0 + 2 * RacingCanvas.selectedCar];
		    if(playerCar.velocity - l > 0)
			j2 = ((playerCar.velocity - l) * Sprite.flags[RacingCanvas.selectedCar]) / 10;
		    // At the undamaged top speed the shown value is the car's own attribute plus 15
		    // percent, scaled the same way.
		    if(playerCar.velocity == normalTop)
		    {
			int i2 = getAdjustedValue(0, RacingCanvas.selectedCar, false);
			i2 += (i2 * 15) / 100;
			j2 = (i2 * Sprite.flags[RacingCanvas.selectedCar]) / 10;
		    }
		}
		// Race time advances by a fixed 100 ms per HUD frame rather than by the clock; seconds and
		// minutes come from that sum, while lapSeconds takes Util.now() directly.
		if(raceActive)
		{
		    elapsedMillis += 100L;
		    lapSeconds = (int)Util.now();
		    seconds = (int)(elapsedMillis / 1000L) % 60;
		    minutes = (int)((elapsedMillis / 60000L) % 60L);
		}
		// With option 64 set the shown speed is scaled by 1000/1609, so 161 becomes 100.
		if(GMIDlet.getOption(64) != 0)
		    j2 = (j2 * 1000) / 1609;
		// Once damage is positive it grows by 3 per frame while the shown speed is more than 10
		// below cachedMark and falls by 1 per frame when it is at least 10 above; above 100 update
		// stops the car, and at 200 or more showResult picks form 21.
		if(damage > 0 && j2 < cachedMark - 10)
		    damage += 3;
		else
		if(damage > 0 && j2 >= cachedMark + 10)
		    damage--;
		GMIDlet.g.setClip(0, 0, screenWidth, viewHeight + hudExtra);
		GMIDlet.drawImage(speedImage, RacingCanvas.designWidth - speedImage.getWidth(), 0, 20);
		FontUtil.drawText(2, ":", RacingCanvas.designWidth - 28, speedImage.getHeight() - 2, 40);
		FontUtil.drawText(2, ":", RacingCanvas.designWidth - 55, speedImage.getHeight() - 2, 40);
		GMIDlet.drawNums(32, j2, 3, RacingCanvas.designWidth - speedImage.getWidth() / 3, speedImage.getHeight() / 5, 0, true, false);
		GMIDlet.drawNums(32, lapSeconds / 10, 2, RacingCanvas.designWidth, speedImage.getHeight() / 2 + speedImage.getHeight() / 8, 0, true, false);
		GMIDlet.drawNums(32, seconds, 2, RacingCanvas.designWidth - 30, speedImage.getHeight() / 2 + speedImage.getHeight() / 8, 0, true, false);
		GMIDlet.drawNums(32, minutes, 2, RacingCanvas.designWidth - 57, speedImage.getHeight() / 2 + speedImage.getHeight() / 8, 0, true, false);
		GMIDlet.getImageWidth(5);
		GMIDlet.getImageWidth(6);
		GMIDlet.getImageHeight(6);
	    }
	    // Prompt lines stay on screen while no message box is open and frameCount has not passed
	    // stateIndex; otherwise they are dropped for good.
	    if(promptLines != null)
	    {
		int textY = 94;
		boolean show;
		if(messageLines == null && frameCount <= stateIndex)
		{
		    show = true;
		} else
		{
		    show = false;
		    promptLines = null;
		}
		if(show)
		{
		    int k4 = FontUtil.lineHeight(messageFontId) + 2;
		    for(int j5 = 0; j5 < promptLines.length; j5++)
		    {
			FontUtil.drawText(messageFontId, promptLines[j5], screenWidth >> 1, textY, 33);
			textY += k4;
		    }

		}
	    }
	}
	// The message box sits at the bottom of the view, is six text lines tall, shows at most four
	// lines from listTop and draws arrows when more text lies above or below.
	if(messageLines != null)
	{
	    GMIDlet.g.translate(translateX - GMIDlet.g.getTranslateX(), topBarHeight - GMIDlet.g.getTranslateY());
	    // E.g. 10 lines with listTop 8 show 2 lines; update moves listTop in steps of 4.
	    int visibleLines = Math.min(messageLines.length - listTop, 4);
	    // A listHeight of -1 marks the box as not yet measured; update resets it to -1 when the
	    // box closes.
	    if(listHeight < 0)
	    {
		listHeight = (FontUtil.lineHeight(2) + 2) * 6;
		if(promptLines != null)
		    promptLines = null;
	    }
	    int j4 = viewHeight - listHeight;
	    int k5 = j4 + 2;
	    GMIDlet.g.setColor(0);
	    GMIDlet.g.fillRect(0, j4, screenWidth, listHeight);
	    drawRoad(j4);
	    if(overlayIndex != -1 && RacingCanvas.sprites[overlayIndex] != null)
		RacingCanvas.sprites[overlayIndex].draw(8 + RacingCanvas.sprites[overlayIndex].getBoxRight(), j4);
	    GMIDlet.g.setClip(0, j4, screenWidth, listHeight);
	    for(int i6 = listTop; i6 < listTop + visibleLines; i6++)
	    {
		FontUtil.drawText(2, messageLines[i6], 8, k5, 20);
		k5 += FontUtil.lineHeight(2) + 2;
	    }

	    int j6 = GMIDlet.getImageWidth(31) / 2;
	    int i7 = screenWidth / 2 - j6;
	    // The up arrow shows when listTop is above 0 and the down arrow when more than four lines
	    // remain from listTop.
	    if(listTop > 0)
		GMIDlet.drawTileImage(31, i7 - 1, ((j4 + listHeight) - j6) - 1, 1, 2, 0, 0);
	    if(listTop < messageLines.length - 4)
		GMIDlet.drawTileImage(31, i7 + j6 + 1, ((j4 + listHeight) - j6) - 1, 1, 2, 0, 1);
	}
	if(!hideHud)
	    FontUtil.drawText(2, "Pause", RacingCanvas.screenW - 2, RacingCanvas.screenH + 2, 40);
	GMIDlet.g.setColor(0);
	GMIDlet.g.fillRect(0, viewHeight, 0, 1);
	// Touch buttons are copied from regions of buttonImage at anchor 0; the left and right buttons
	// use a pressed or released region according to canvas.leftHeld and canvas.rightHeld.
	if(countdownMode && !inPitStop && messageLines == null)
	{
	    GMIDlet.g.drawRegion(buttonImage, 155, 0, 27, 50, 0, 203, 230, 0);
	    GMIDlet.g.drawRegion(buttonImage, 184, 0, 27, 50, 0, 11, 230, 0);
	    if(canvas.leftHeld)
		GMIDlet.g.drawRegion(buttonImage, 0, 0, 37, 23, 0, 7, 193, 0);
	    else
		GMIDlet.g.drawRegion(buttonImage, 38, 0, 37, 23, 0, 7, 193, 0);
	    if(canvas.rightHeld)
		GMIDlet.g.drawRegion(buttonImage, 77, 0, 37, 23, 0, 197, 193, 0);
	    else
		GMIDlet.g.drawRegion(buttonImage, 116, 0, 37, 23, 0, 197, 193, 0);
	}
	// rowsAhead is set to 1 by a hit in checkTrackItem; each painted frame advances it, and it
	// returns to 0 after it passes 3, so it stays non-zero for three frames.
	if(rowsAhead != 0)
	{
	    rowsAhead++;
	    if(rowsAhead > 3)
		rowsAhead = 0;
	}
	// drawRacers raises lapState by one per skidding frame up to 12; from there paint advances it
	// by one per frame and returns it to 0 on the frame it reaches 18.
	if(lapState >= 12 && lapState <= 18)
	{
	    if(lapState == 18)
	    {
		lapState = 0;
		return;
	    }
	    lapState++;
	}
    }

    /**
     * Draws every racer in Sprite.racers at the camera offset and, for the player's car, the skid
     * smoke and the active flame effects, advancing their animations as it goes.
     */
    private void drawRacers()
    {
	for(int i = 0; i < Sprite.racerCount; i++)
	{
	    Sprite sprite = Sprite.racers[i];
	    Sprite2 sprite2 = sprite;
	    // Racers with a non-zero waitTimer are not drawn; drawTrackMap shows them on the map at a
	    // side-shifted dot.
	    if(sprite.waitTimer == 0 && sprite2 != null)
		sprite2.draw(cameraX, cameraY);
	    if(sprite2 == playerCar)
	    {
		// A non-zero Sprite.skidOffset, set by update on a bump or the road edge, shows smoke for
		// one frame offset against the skid and facing 1 or 3 by its sign; the offset is then
		// cleared and the smoke hidden.
		if(Sprite.skidOffset != 0)
		{
		    if(lapState < 12)
			lapState++;
		    if(smokeSprite.animId != 0)
			smokeSprite.playScript(0, false);
		    smokeSprite.alive = true;
		    smokeSprite.update();
		    smokeSprite.facing = Sprite.skidOffset < 0 ? 1 : 3;
		    if(smokeSprite != null)
			smokeSprite.draw(playerCar.x + cameraX - Sprite.skidOffset, playerCar.y + cameraY - 12);
		    Sprite.skidOffset = 0;
		    smokeSprite.alive = false;
		}
		// Sprite.pitTimer counts down on every frame the player is drawn; update sets it to 24
		// when it has gone negative.
		Sprite.pitTimer--;
		// Each flame set is drawn on both sides of the car at minLeft distance, facing 3 on the
		// left and 1 on the right, with its centre part at the canvas centre; checkTrackItem
		// switches them on for obstacle kinds 6, 4 and 9.
		if(sideFlameA != null && sideFlameA.alive)
		{
		    sideFlameA.facing = 3;
		    sideFlameA.draw(cameraX + playerCar.x - minLeft, cameraY + playerCar.y);
		    sideFlameA.facing = 1;
		    sideFlameA.draw(cameraX + playerCar.x + minLeft, cameraY + playerCar.y);
		    sideFlameA.update();
		}
		if(centerFlameA != null && centerFlameA.alive)
		{
		    centerFlameA.draw(RacingCanvas.centerX, RacingCanvas.centerY);
		    centerFlameA.update();
		}
		if(sideFlameB != null && sideFlameB.alive)
		{
		    sideFlameB.facing = 3;
		    sideFlameB.draw(cameraX + playerCar.x - minLeft, cameraY + playerCar.y);
		    sideFlameB.facing = 1;
		    sideFlameB.draw(cameraX + playerCar.x + minLeft, cameraY + playerCar.y);
		    sideFlameB.update();
		}
		if(centerFlameB != null && centerFlameB.alive)
		{
		    centerFlameB.draw(RacingCanvas.centerX, RacingCanvas.centerY);
		    centerFlameB.update();
		}
		if(sideFlameC != null && sideFlameC.alive)
		{
		    sideFlameC.facing = 3;
		    sideFlameC.draw(cameraX + playerCar.x - minLeft, cameraY + playerCar.y);
		    sideFlameC.facing = 1;
		    sideFlameC.draw(cameraX + playerCar.x + minLeft, cameraY + playerCar.y);
		    sideFlameC.update();
		}
		if(centerFlameC != null && centerFlameC.alive)
		{
		    centerFlameC.draw(RacingCanvas.centerX, RacingCanvas.centerY);
		    centerFlameC.update();
		}
	    }
	}
    }

    /**
     * Fills the sky and ground around horizonY, then tiles the hills, the backdrop strip, the
     * clouds and the barrier, each scrolled by a different fraction of the player's x.
     */
    private final void drawBackground()
    {
	int i = 0;
	// While the player's animation is 21 or above the horizon moves by a quarter of the car's box
	// bottom.
	if(playerCar.animId >= 21)
	    i = 0 + playerCar.getBoxBottom() / 4;
	if(RacingCanvas.wetTrack)
	{
	    GMIDlet.g.setColor(76, 85, 96);
	    GMIDlet.g.fillRect(0, 0, screenWidth, horizonY + i);
	} else
	{
	    GMIDlet.g.setColor(98, 155, 210);
	    GMIDlet.g.fillRect(0, 0, screenWidth, horizonY + i);
	}
	GMIDlet.g.setColor(117, 132, 30);
	GMIDlet.g.fillRect(0, horizonY + i, screenWidth, viewHeight - horizonY + i);
	// Parallax: the barrier scrolls at a quarter of the car's x, the strip (image 16) at an eighth
	// and the clouds at a forty-eighth, so nearer layers move faster.
	int j = -playerCar.x / 4;
	int k = j;
	if(GMIDlet.imageCache[14] != null)
	{
	    int mountImageHeight = GMIDlet.getImageHeight(14);
	    int mountImageWidth = GMIDlet.getImageWidth(14);
	    // hillYOffsets and cloudYOffsets have three entries, so RacingCanvas.levelMusic must hold
	    // 0, 1 or 2 for the current level.
	    int y = horizonY + i - hillYOffsets[RacingCanvas.levelMusic[RacingCanvas.levelIndex]];
	    for(int tileX = 0; tileX < screenWidth; tileX += mountImageWidth)
		GMIDlet.drawImage(14, tileX, y, 36);

	    if(GMIDlet.imageCache[16] != null)
	    {
		int stripScroll = -playerCar.x / 8;
		int k3 = stripScroll;
		int l3 = GMIDlet.getImageWidth(16);
		int y1 = horizonY + i - cloudYOffsets[RacingCanvas.levelMusic[RacingCanvas.levelIndex]];
		// The scroll is brought within one image width and up to three copies are drawn to cover
		// the screen; with a 100-wide image and a scroll of -250, (-250 / 100) * 100 is -200, so
		// copies go at -50, 50 and 150.
		if(stripScroll <= 0)
		{
		    if(stripScroll < -l3)
			k3 -= (stripScroll / l3) * l3;
		    GMIDlet.drawImage(16, k3, y1, 36);
		    if(k3 + l3 < screenWidth)
		    {
			GMIDlet.drawImage(16, k3 + l3, y1, 36);
			GMIDlet.drawImage(16, k3 + (l3 << 1), y1, 36);
		    }
		} else
		if(stripScroll > 0)
		{
		    if(stripScroll > l3)
			k3 -= (stripScroll / l3) * l3;
		    GMIDlet.drawImage(16, k3 - l3, y1, 36);
		    if(k3 < screenWidth)
		    {
			GMIDlet.drawImage(16, k3, y1, 36);
			GMIDlet.drawImage(16, k3 + l3, y1, 36);
			GMIDlet.drawImage(16, k3 + (l3 << 1), y1, 36);
		    }
		}
	    }

	    if(GMIDlet.imageCache[15] != null)
	    {
		// Java's remainder keeps the sign, so a negative l3 draws a second copy at screenWidth +
		// l3 to fill the gap; with width 240 and a scroll of -300, l3 is -60 and the copies sit at
		// -60 and 180.
		int cloudScroll = j / 12;
		int l3 = cloudScroll - (cloudScroll / screenWidth) * screenWidth;
		GMIDlet.drawImage(15, l3, y - mountImageHeight, 36);
		if(l3 < 0)
		    GMIDlet.drawImage(15, screenWidth - l3 * -1, y - mountImageHeight, 36);
	    }
	}

	// The barrier wraps the same way as the strip, with barrierWidth taken from image 12 at load
	// time.
	if(j <= 0)
	{
	    if(j < -barrierWidth)
		k -= (j / barrierWidth) * barrierWidth;
	    GMIDlet.drawImage(12, k, horizonY + i, 36);
	    if(k + barrierWidth < screenWidth)
	    {
		GMIDlet.drawImage(12, k + barrierWidth, horizonY + i, 36);
		GMIDlet.drawImage(12, k + (barrierWidth << 1), horizonY + i, 36);
	    }
	} else
	if(j > 0)
	{
	    if(j > barrierWidth)
		k -= (j / barrierWidth) * barrierWidth;
	    GMIDlet.drawImage(12, k - barrierWidth, horizonY + i, 36);
	    if(k < screenWidth)
	    {
		GMIDlet.drawImage(12, k, horizonY + i, 36);
		GMIDlet.drawImage(12, k + barrierWidth, horizonY + i, 36);
	    }
	}
    }

    /**
     * Recomputes the road rows for the current trackPos: for each row it sums the sideways and
     * vertical segment data between the previous row's distance and its own to set rowX and rowY,
     * then marks marker rows and places the obstacles in view into the per-row tables that paint
     * reads.
     */
    private void updateTrack()
    {
	int i = trackPos;
	int j = roadShift;
	int i1 = viewHeight;
	int j1;
	// The car's offset from the road centre, clamped to ±60, leans the rows by row / visibleRows
	// of it, so farther rows shift more.
	if((j1 = playerCar.x - roadShift) < -60)
	    j1 = -60;
	else
	if(j1 > 60)
	    j1 = 60;
	for(int row = 0; row < visibleRows; row++)
	{
	    int k1 = j;
	    int lean = (row * j1) / visibleRows;
	    int i2 = i;
	    // Row r shows the track index trackPos + segmentSteps[r]; the loop below sums the segments
	    // between the previous row's index and this one.
	    i = trackPos + segmentSteps[row];
	    int j3 = i2;
	    int j2 = 0;
	    int k2 = 0;
	    if(i >= trackLength)
	    {
		// When the index runs past the lap end and the previous index lay in the second half of
		// the track, the tail up to trackLength is summed first and the sum continues from index
		// 0; the index is then wrapped.
		if(i2 > trackLength / 2)
		{
		    for(int i3 = i2; i3 < trackLength; i3++)
		    {
			j2 += segmentLengths[i3];
			k2 += segmentCurves[i3];
		    }

		    j3 = 0;
		}
		i -= trackLength;
	    }
	    for(int i3 = j3; i3 < i; i3++)
	    {
		j2 += segmentLengths[i3];
		k2 += segmentCurves[i3];
	    }

	    // Sums are scaled by 128 over a per-row divisor that grows with distance, so far segments
	    // move the road less; a divisor of 128 keeps near rows at 1:1, and the vertical sum uses
	    // divisor - 16, never below 112.
	    short divisor = stepDivisors[row];
	    j += (j2 << 7) / divisor;
	    int i4 = (k2 << 7) / (divisor - 16);
	    // The new x is averaged with last frame's value, smoothing the road's swing: old 100 and
	    // new 120 give 110.
	    rowX[row] += k1 + lean;
	    rowX[row] >>= 1;
	    // Each row sits 2 pixels above the previous one, moved by the curve term; terms from -2 to
	    // 2 pass unchanged, anything beyond becomes -1 or 1, and row 0 gets none.
	    i1 -= 2;
	    if(i4 < -2)
		i4 = -1;
	    else
	    if(i4 > 2)
		i4 = 1;
	    if(row == 0)
		i4 = 0;
	    i1 += i4;
	    rowY[row] = i1;
	    // Per-row marker and obstacle entries are cleared here and refilled below, so they hold
	    // only what is in view this frame.
	    markRow[row] = 0;
	    rowObstacles[row] = 0;
	    rowFlags[row] = 0;
	}

	// Markers stand every 8 distance units between markerFrom and markerTo, both measured ahead of
	// the car; a negative markerTo means the stretch is open-ended and is drawn to 110. A row gets
	// height rowCount * 2 - 4 * band, so far rows get shorter markers.
	if(obstacleActive || markerTo > -1)
	{
	    int l1 = markerTo;
	    int k3 = markerFrom;
	    if(markerTo < 0)
		l1 = 110;
	    // A stretch that began behind the car starts at its first point of the 8-unit grid at or
	    // ahead of it: markerFrom -13 gives -13 + 8 = -5, still negative, so +8 gives 3.
	    if(markerFrom < 0 && (k3 = (-markerFrom / 8) * 8 + markerFrom) < 0)
		k3 += 8;
	    markerParity = (k3 - markerFrom) / 8;
	    int k4 = rowCount << 1;
	    byte prevBand = -1;
	    int j5 = 0;
	    for(int i6 = k3; i6 < l1; i6 += 8)
	    {
		byte band;
		if((band = bandIndex[i6]) != prevBand)
		    j5++;
		prevBand = band;
		markRow[band] = (byte)(k4 - (band << 2));
	    }

	    // The starting parity counts the grid points skipped plus the number of distinct rows
	    // used, so each marker keeps its colour as it scrolls.
	    markerParity = markerParity + j5 & 1;
	}
	// Obstacles are kept in track order; obstacleCursor skips those already behind the car, and
	// all whose position falls within 130 units ahead are written into their row.
	if(obstaclePositions != null)
	{
	    int l2;
	    for(l2 = obstacleCursor; l2 < obstacleCount; l2++)
		if(obstaclePositions[l2] >= trackPos)
		{
		    obstacleCursor = l2;
		    break;
		}

	    // If every obstacle lies behind the car, the search restarts from the first one with the
	    // 130-unit window pulled back by one lap.
	    int k5 = trackPos + 130;
	    if(l2 == obstacleCount)
	    {
		l2 = 0;
		k5 -= trackLength;
		obstacleCursor = 0;
	    }
	    while(l2 < obstacleCount)
	    {
		if(obstaclePositions[l2] >= k5)
		    return;
		byte itemType;
		if((itemType = obstacleTypes[l2]) < 0)
		{
		    l2++;
		    continue;
		}
		byte itemKind = obstacleKinds[itemType];
		int k6;
		// A distance that comes out negative has wrapped past the lap end, so it is measured as
		// trackLength - trackPos + position.
		if((k6 = obstaclePositions[l2] - trackPos) < 0)
		    k6 = trackLength - trackPos + obstaclePositions[l2];
		byte band = bandIndex[k6];
		if(itemKind >= 0)
		{
		    // Row entries store the obstacle index plus 1, so 0 means empty; the first index keeps
		    // the low bits.
		    int packed = rowObstacles[band];
		    int shift = 0;
		    if(packed == 0)
		    {
			rowObstacles[band] = (short)(l2 + 1);
		    } else
		    {
			// a second obstacle on the same row goes into the upper half
			shift = 16;
			rowObstacles[band] = packed & 0x7fff | l2 + 1 << 16;
		    }
		    // Rows 31 and above also record in rowFlags an x offset interpolated between this row
		    // and the previous one; e.g. a 10-pixel gap over 4 distance units, 1 unit in, gives 10
		    // - 10 / 4 = 8.
		    if(band > 30 && band < rowX.length)
		    {
			int l3 = rowX[band - 1] - rowX[band];
			int i5 = segmentSteps[band] - segmentSteps[band - 1];
			int i7 = l3 - ((k6 - segmentSteps[band - 1]) * l3) / i5;
			rowFlags[band] |= (short)i7 << shift;
		    }
		}
		l2++;
		if(l2 >= obstacleCount && k5 > trackLength)
		{
		    l2 = 0;
		    k5 -= trackLength;
		}
	    }
	    return;
	}
    }

    /**
     * Narrows half-width i for row j: i - (16 * j * i / 3) / roadScale. With roadScale 352 and i
     * 100, row 10 gives 100 - 5333 / 352 = 100 - 15 = 85; row 0 and below return i unchanged.
     */
    public final int computeRoadOffset(int i, int j)
    {
	if(j > 0)
	    return i - ((16 * j * i) / 3) / roadScale;
	else
	    return i;
    }

    /**
     * Positions a packed resource at entry i: the header is a short entry count followed by one
     * int length per entry, so entry i begins at 2 + 4 * count plus the first i lengths. The bytes
     * already read (2 plus 4 for each length read) are subtracted, and skipBytes is called until
     * the rest is skipped, as it may skip fewer bytes than asked.
     */
    public static void readTrackData(DataInputStream datainputstream, int i)
	throws IOException
    {
	int j = 2 + datainputstream.readShort() * 4;
	int k = 2;
	for(int l = 0; l < i; l++)
	{
	    k += 4;
	    j += datainputstream.readInt();
	}

	for(j -= k; j > 0; j -= datainputstream.skipBytes(j));
    }

    /**
     * Loads one level: HUD and backdrop images, then the level stream's fields in a fixed order,
     * the player and rival cars, the track from /trx, obstacles from /obj with their images from
     * /ob, the flame sprites, the road image whose height fixes the row counts, and the scripts
     * from /s once. Progress is reported to the canvas step by step. An exception in the main
     * block is swallowed, and resetRace, resume and the start flags run either way.
     */
    public final void loadAssets()
    {
	RacingCanvas.prepareLoading();
	// The touch button image is loaded once and kept across races.
	if(buttonImage == null)
	{
	    try
	    {
		buttonImage = Image.createImage("/buttonsArrow.png");
	    }
	    catch(Exception exception) { Util.log.println((new StringBuffer()).append("Error in loading button Image for touch screen in GameController->Paint()").append(exception).toString()); }
	}
	try
	{
	    GMIDlet.stopSound();
	    loading = false;
	    RacingCanvas.loadMirrorImage(RacingCanvas.levelMusic[RacingCanvas.levelIndex]);
	    byte backgroundIndex = RacingCanvas.levelMusic[RacingCanvas.levelIndex];
	    byte cloudIndex = RacingCanvas.trackColors[RacingCanvas.levelIndex];
	    try
	    {
		// Slot 12 is loaded only when empty, so the landscape picked first stays until
		// unloadAssets clears it.
		if(GMIDlet.imageCache[12] == null)
		{
		    if(RacingCanvas.wetTrack)
			GMIDlet.imageCache[12] = Image.createImage("/bg1_wet.png");
		    else
			GMIDlet.imageCache[12] = Image.createImage((new StringBuffer()).append("/bg").append(backgroundIndex).append(".png").toString());
		}
	    }
	    catch(Exception exception1)
	    {
		Util.log.println((new StringBuffer()).append("Exception in loading landscape Image at Game->load()").append(exception1).toString());
	    }
	    try
	    {
		// The speed and lap images are loaded together the first time; the flag image is created
		// and not kept.
		if(speedImage == null)
		{
		    speedImage = Image.createImage("/speed.png");
		    lapImage = Image.createImage("/lap.png");
		    Image.createImage("/flag.png");
		}
	    }
	    catch(Exception exception1)
	    {
		Util.log.println((new StringBuffer()).append("Exception in loading landscape Image at Game->load()").append(exception1).toString());
	    }
	    Thread.yield();
	    canvas.addLoadProgress(6);
	    // Slots 16, 14 and 15 are cleared before loading, so a failed load leaves null and
	    // drawBackground, which tests those slots for null, skips that layer.
	    GMIDlet.imageCache[16] = null;
	    try
	    {
		if(!RacingCanvas.wetTrack)
		    GMIDlet.imageCache[16] = Image.createImage((new StringBuffer()).append("/bgd_strip").append(backgroundIndex).append(".png").toString());
		else
		    GMIDlet.imageCache[16] = Image.createImage("/bgd_strip1_wet.png");
		Thread.yield();
	    }
	    catch(Exception exception1) { }
	    canvas.addLoadProgress(6);
	    try
	    {
		GMIDlet.imageCache[14] = null;
		if(RacingCanvas.wetTrack)
		    GMIDlet.imageCache[14] = Image.createImage("/cloud_bgd1_wet.png");
		else
		    GMIDlet.imageCache[14] = Image.createImage((new StringBuffer()).append("/cloud_bgd").append(cloudIndex).append(".png").toString());
		Thread.yield();
		GMIDlet.imageCache[15] = null;
		GMIDlet.imageCache[15] = Image.createImage((new StringBuffer()).append("/cloud").append(backgroundIndex).append(".png").toString());
		Thread.yield();
	    }
	    catch(Exception exception1) { }
	    DataInputStream datainputstream;
	    (datainputstream = RacingCanvas.openLevelStream(0)).readInt();
	    datainputstream.readInt();
	    switch(RacingCanvas.levelIndex)
	    {
	    case 0:
	    case 1:
	    case 5:
	    case 7:
	    case 11:
		roadColor = datainputstream.readInt();
		break;

	    case 2:
	    case 3:
	    case 6:
	    case 8:
		roadColor = 8421439;
		datainputstream.readInt();
		break;

	    case 4:
	    case 9:
	    case 10:
		roadColor = 6654111;
		datainputstream.readInt();
		break;

	    default:
		break;
	    }
	    canvas.addLoadProgress(6);
	    // Four bytes follow: one unused, the player's variant flag, the track bank and the object
	    // bank.
	    datainputstream.readByte();
	    byte playerFlag = datainputstream.readByte();
	    byte trackBank = datainputstream.readByte();
	    byte objectBank = datainputstream.readByte();
	    // The lap byte is used as is in easy mode or when extraUnlocked, plus 1 in medium and plus
	    // 2 in hard; some combinations also switch the mode flags for later races.
	    if(RacingCanvas.mediumMode && RacingCanvas.bonusLevel == 1 && !RacingCanvas.extraUnlocked)
	    {
		totalLaps = datainputstream.readByte() + 1;
		RacingCanvas.hardMode = true;
	    } else
	    if(RacingCanvas.hardMode && RacingCanvas.bonusLevel == 2 && !RacingCanvas.extraUnlocked)
	    {
		totalLaps = datainputstream.readByte() + 2;
		RacingCanvas.easyMode = true;
	    } else
	    if(RacingCanvas.extraUnlocked)
	    {
		totalLaps = datainputstream.readByte();
		RacingCanvas.extraUnlocked = false;
		RacingCanvas.easyMode = true;
	    } else
	    if(RacingCanvas.mediumMode)
	    {
		totalLaps = datainputstream.readByte() + 1;
		RacingCanvas.mediumMode = false;
	    } else
	    if(RacingCanvas.hardMode)
		totalLaps = datainputstream.readByte() + 2;
	    else
	    if(RacingCanvas.easyMode)
		totalLaps = datainputstream.readByte();
	    direction = RacingCanvas.trackDirections[RacingCanvas.levelIndex];
	    short timingLength;
	    // pitTiming and pitActionDelays are length-prefixed byte arrays; pitTiming[0] times 14
	    // sets the state-2 pit timer.
	    pitTiming = new byte[timingLength = datainputstream.readShort()];
	    datainputstream.readFully(pitTiming, 0, timingLength);
	    short delaysLength;
	    pitActionDelays = new byte[delaysLength = datainputstream.readShort()];
	    datainputstream.readFully(pitActionDelays, 0, delaysLength);
	    inPitStop = false;
	    // Grass colour follows the same per-level rule as the road colour above.
	    switch(RacingCanvas.levelIndex)
	    {
	    case 0:
	    case 1:
	    case 5:
	    case 7:
	    case 11:
		grassColor = datainputstream.readInt();
		break;

	    case 2:
	    case 3:
	    case 6:
	    case 8:
		grassColor = 7038257;
		datainputstream.readInt();
		break;

	    case 4:
	    case 9:
	    case 10:
		grassColor = 567487;
		datainputstream.readInt();
		break;

	    default:
		break;
	    }
	    skidHeight = datainputstream.readInt();
	    canvas.addLoadProgress(6);
	    // levelExtra and pitLayout are also length-prefixed; pitLayout goes to
	    // RacingCanvas.preloadCars in tournament mode.
	    levelExtraLength = datainputstream.readShort();
	    levelExtra = new byte[levelExtraLength];
	    datainputstream.readFully(levelExtra);
	    pitLayout = new byte[datainputstream.readShort()];
	    datainputstream.readFully(pitLayout);
	    // Defaults before the tagged options; a turnDelay still negative afterwards becomes 8.
	    turnDelay = -1;
	    turnSide = -1;
	    tuneLevel = -1;
	    weatherType = -1;
	    weatherState = 3;
	    weatherPeriod = 800;
	    weatherTimer = -1;
	    int sideA = -1;
	    int frontA = -1;
	    int sideB = -1;
	    int frontB = -1;
	    int sideC = -1;
	    int frontC = -1;
	    byte bonusTemplate = -1;
	    extraDataA = null;
	    extraDataB = null;
	    // Tagged options: a count, then for each a tag byte and its value. Tags 7, 14, 17 and 18
	    // are read and dropped, and an unlisted tag reads no value, so the stream stays in step
	    // only when every tag is one handled here.
	    int k = datainputstream.readShort();
	    while(--k >= 0)
	    {
		switch(datainputstream.readByte())
		{
		case 0: // '\0'
		    turnDelay = datainputstream.readByte();
		    break;

		case 1: // '\001'
		    tuneLevel = datainputstream.readByte();
		    // A tuning level at or below RacingCanvas.unlockedCarIndex is ignored by resetting it
		    // to -1.
		    if(tuneLevel <= RacingCanvas.unlockedCarIndex)
			tuneLevel = -1;
		    break;

		case 2: // '\002'
		    weatherState = datainputstream.readByte();
		    // A negative weather state becomes 3.
		    if(weatherState < 0)
			weatherState = 3;
		    break;

		case 3: // '\003'
		    // The weather period byte counts hundreds of ticks and is made positive, e.g. -8 gives
		    // 800; updateWeather divides by it, so it must not be 0.
		    weatherPeriod = datainputstream.readByte() * 100;
		    weatherPeriod = Math.abs(weatherPeriod);
		    break;

		case 4: // '\004'
		    weatherType = datainputstream.readByte();
		    break;

		case 5: // '\005'
		    markerColorA = datainputstream.readInt();
		    break;

		case 6: // '\006'
		    markerColorB = datainputstream.readInt();
		    break;

		case 7: // '\007'
		    datainputstream.readInt();
		    break;

		case 12: // '\f'
		    bonusTemplate = datainputstream.readByte();
		    break;

		case 13: // '\r'
		    playSoundId = datainputstream.readByte();
		    break;

		case 14: // '\016'
		    short skipCount = datainputstream.readShort();
		    for(int j4 = 0; j4 < skipCount; j4++)
			datainputstream.readInt();

		    break;

		case 15: // '\017'
		    extraDataA = new byte[datainputstream.readShort()];
		    datainputstream.readFully(extraDataA);
		    break;

		case 16: // '\020'
		    extraDataB = new byte[datainputstream.readShort()];
		    datainputstream.readFully(extraDataB);
		    break;

		case 17: // '\021'
		    datainputstream.readByte();
		    break;

		case 18: // '\022'
		    datainputstream.readByte();
		    break;

		default:
		    break;
		}
	    }
	    if(turnDelay < 0)
		turnDelay = 8;
	    // One weather step here sets the first weather timer and state before the race starts.
	    if(weatherType > -1)
		updateWeather();
	    canvas.addLoadProgress(6);
	    // The player's sprite comes from template selectedCar + 6, its variant from the level
	    // flag, and every animation's slot 5 is set to 8, as is done for the rivals.
	    playerCar = new Sprite();
	    playerCar.copyFrom(Sprite2.templates[RacingCanvas.selectedCar + 6]);
	    playerCar.variant = playerFlag > 0 ? 1 : 0;
	    playerCar.imageMode = 1;
	    playerCar.loadImages(playerCar.variant);
	    playerCar.homeX = (short)playerCar.x;
	    playerCar.homeY = (short)playerCar.y;
	    playerCar.alive = true;
	    playerCar.start();
	    for(int i6 = 0; i6 < playerCar.animations.length; i6++)
		playerCar.animations[i6][5] = 8;

	    playerCar.frameIndex = 0;
	    playerCar.reset();
	    // The car's box extents bound the road-edge and collision tests; initLeft and initRight
	    // keep these load-time values for the table-based test in collides.
	    maxRight = playerCar.getBoxRight();
	    minLeft = -playerCar.getBoxLeft();
	    initLeft = minLeft;
	    initRight = maxRight;
	    canvas.addLoadProgress(6);
	    short carCount;
	    // The stream lists carCount cars, one of which is the player, so there are carCount - 1
	    // rivals and carCount ranking slots. Exactly one entry must have carIndex equal to
	    // selectedCar, otherwise the rival index runs past the array.
	    rivals = new Sprite[(carCount = datainputstream.readShort()) - 1];
	    cars = new Sprite[carCount];
	    int j7 = -1;
	    for(int k7 = 0; k7 < carCount; k7++)
	    {
		Sprite sprite3;
		(sprite3 = new Sprite()).readAttributes(datainputstream);
		if(k7 == 0)
		    firstTypeId = sprite3.typeId;
		// From the player's entry only carIndex is kept; for a carIndex above 0 the player swaps
		// start distance and lateral position with rivals[0], so that entry must come after at
		// least one rival.
		if(sprite3.carIndex == RacingCanvas.selectedCar)
		{
		    playerCar.carIndex = sprite3.carIndex;
		    if(playerCar.carIndex > 0)
		    {
			playerCar.distance = rivals[0].distance;
			playerCar.distanceFine = rivals[0].distanceFine;
			playerCar.lateralPos = rivals[0].lateralPos;
			rivals[0].distance = sprite3.distance;
			rivals[0].distanceFine = sprite3.distanceFine;
			rivals[0].lateralPos = sprite3.lateralPos;
		    }
		} else
		{
		    j7++;
		    sprite3.imageMode = 1;
		    sprite3.loadImages(sprite3.variant);
		    sprite3.start();
		    sprite3.alive = true;
		    // Rivals stand with their box bottom on the view bottom.
		    sprite3.y = sprite3.homeY = (short)(viewHeight - sprite3.getBoxBottom());
		    for(int l7 = 0; l7 < sprite3.animations.length; l7++)
			sprite3.animations[l7][5] = 8;

		    rivals[j7] = sprite3;
		    cars[j7] = rivals[j7];
		}
	    }

	    Thread.yield();
	    canvas.addLoadProgress(6);
	    // The player takes the last ranking slot before rankRacers orders all cars.
	    cars[rivals.length] = playerCar;
	    rankRacers();
	    datainputstream.readShort();
	    datainputstream.close();
	    if(RacingCanvas.tournamentOn)
	    {
		RacingCanvas.releaseCars();
		RacingCanvas.preloadCars(pitLayout);
	    }
	    canvas.addLoadProgress(6);
	    // A bonus sprite exists only when a template above 0 was given; it starts hidden and
	    // updateWeather shows it.
	    if(bonusTemplate > 0)
	    {
		bonusSprite = new Sprite2(Sprite2.templates[bonusTemplate]);
		bonusSprite.loadImages(-1);
		bonusSprite.start();
		bonusSprite.alive = false;
		bonusSprite.playScript(0, false);
	    }
	    if(markerSprite == null)
	    {
		markerSprite = new Sprite2(Sprite2.templates[18]);
		markerSprite.loadImages(-1);
		markerSprite.start();
		markerSprite.alive = false;
	    }
	    canvas.addLoadProgress(6);
	    DataInputStream trackStream;
	    // The track is taken from entry 10 of /trx, and stepSize 3 is the map's unit length in
	    // drawTrackMap.
	    readTrackData(trackStream = new DataInputStream(getClass().getResourceAsStream("/trx")), 10);
	    stepSize = 3;
	    RacingCanvas.loadCarTrack(trackBank, trackStream);
	    trackStream.close();
	    canvas.addLoadProgress(6);
	    DataInputStream objectStream;
	    readTrackData(objectStream = new DataInputStream(getClass().getResourceAsStream("/obj")), objectBank);
	    // Obstacle positions are stored as all high bytes, then all low bytes, then the types,
	    // then the lateral positions; a high byte 1 and low byte 44 give position 300.
	    obstacleCount = objectStream.readShort();
	    obstaclePositions = new short[obstacleCount * 1];
	    obstacleTypes = new byte[obstacleCount * 1];
	    rowMarkers = new short[obstacleCount * 1];
	    if(obstacleCount > 0)
	    {
		for(int obi = 0; obi < obstacleCount; obi++)
		    obstaclePositions[obi] = (short)(256 * objectStream.readByte());
		for(int obi = 0; obi < obstacleCount; obi++)
		    obstaclePositions[obi] += objectStream.readByte() & 0xff;
		for(int obi = 0; obi < obstacleCount; obi++)
		    obstacleTypes[obi] = objectStream.readByte();
		for(int obi = 0; obi < obstacleCount; obi++)
		    rowMarkers[obi] = objectStream.readByte();
		Thread.yield();
	    }
	    // Bit t of usedTypes is set for each type t below 7 present on the track, so readObjects
	    // loads images only for those types.
	    long usedTypes = 0L;
	    for(int obi = 0; obi < obstacleTypes.length; obi++)
		if((usedTypes & (1 << obstacleTypes[obi])) == 0L && obstacleTypes[obi] < 7)
		    usedTypes |= 1 << obstacleTypes[obi];
	    objectStream.close();
	    canvas.addLoadProgress(6);
	    // Obstacle definitions and images are read once and kept across races.
	    if(obstacleImages == null)
	    {
		DataInputStream obStream = new DataInputStream(getClass().getResourceAsStream("/ob"));
		readObjects(obStream, usedTypes);
		obStream.close();
	    }
	    // Kinds 6, 4 and 9 on the track enable flame sets A, B and C, all with centre template 17;
	    // lateral positions are rescaled by 16/6, so 30 becomes 80.
	    for(int obi = 0; obi < obstacleCount; obi++)
	    {
		if(obstacleKinds[obstacleTypes[obi]] == 6)
		{
		    sideA = 14;
		    frontA = 0;
		    flameTemplate = 17;
		} else
		if(obstacleKinds[obstacleTypes[obi]] == 4)
		{
		    sideB = 15;
		    frontB = 1;
		    flameTemplate = 17;
		} else
		if(obstacleKinds[obstacleTypes[obi]] == 9)
		{
		    sideC = 16;
		    frontC = 2;
		    flameTemplate = 17;
		}
		short offset = rowMarkers[obi];
		rowMarkers[obi] = (short)((offset * 16) / 6);
	    }

	    canvas.addLoadProgress(6);
	    canvas.addLoadProgress(6);
	    // Each flame sprite is created idle and hidden; checkTrackItem switches it on.
	    if(sideA >= 0)
	    {
		sideFlameA = new Sprite2(Sprite2.templates[sideA]);
		sideFlameA.loadImages(-1);
		sideFlameA.start();
		sideFlameA.alive = false;
		sideFlameA.playScript(0, false);
	    }
	    if(flameTemplate >= 0 && frontA >= 0)
	    {
		centerFlameA = new Sprite2(Sprite2.templates[flameTemplate]);
		centerFlameA.loadImages(0);
		centerFlameA.start();
		centerFlameA.alive = false;
		centerFlameA.playScript(0, false);
	    }
	    if(sideB >= 0)
	    {
		sideFlameB = new Sprite2(Sprite2.templates[sideB]);
		sideFlameB.loadImages(-1);
		sideFlameB.start();
		sideFlameB.alive = false;
		sideFlameB.playScript(0, false);
	    }
	    if(flameTemplate >= 0 && frontB >= 0)
	    {
		centerFlameB = new Sprite2(Sprite2.templates[flameTemplate]);
		centerFlameB.variant = 1;
		centerFlameB.loadImages(centerFlameB.variant);
		centerFlameB.start();
		centerFlameB.alive = false;
		centerFlameB.playScript(0, false);
	    }
	    if(sideC >= 0)
	    {
		sideFlameC = new Sprite2(Sprite2.templates[sideC]);
		sideFlameC.loadImages(-1);
		sideFlameC.start();
		sideFlameC.alive = false;
		sideFlameC.playScript(0, false);
	    }
	    if(flameTemplate >= 0 && frontC >= 0)
	    {
		centerFlameC = new Sprite2(Sprite2.templates[flameTemplate]);
		centerFlameC.variant = 2;
		centerFlameC.loadImages(centerFlameC.variant);
		centerFlameC.start();
		centerFlameC.alive = false;
		centerFlameC.playScript(0, false);
	    }
	    try
	    {
		// The road image is the same on every level except the wet variant on levels 0, 1, 5, 7
		// and 11.
		switch(RacingCanvas.levelIndex)
		{
		case 0:
		case 1:
		case 5:
		case 7:
		case 11:
		    if(RacingCanvas.wetTrack)
		    {
			GMIDlet.imageCache[11] = Image.createImage("/ro_2_wet.png");
			break;
		    }
		    GMIDlet.imageCache[11] = Image.createImage("/ro_2.png");
		    break;

		case 2:
		case 3:
		case 6:
		case 8:
		    GMIDlet.imageCache[11] = Image.createImage("/ro_2.png");
		    break;

		case 4:
		case 9:
		case 10:
		    GMIDlet.imageCache[11] = Image.createImage("/ro_2.png");
		    break;

		default:
		    break;
		}
	    }
	    catch(Exception exception3)
	    {
		Util.log.println((new StringBuffer()).append("Exception in Loading Road Image at Game->load() for trackIndex ").append(RacingCanvas.levelIndex).append("::").append(exception3).toString());
	    }
	    Thread.yield();
	    canvas.addLoadProgress(6);
	    try
	    {
		Thread.sleep(100L);
	    }
	    catch(InterruptedException interruptedexception) { }
	    barrierWidth = GMIDlet.getImageWidth(12);
	    GMIDlet.getImageHeight(12);
	    canvas.addLoadProgress(6);
	    // Road geometry comes from the road image height: rowCount is half of it and visibleRows
	    // half again, e.g. a height of 120 gives 60 and 30. segmentSteps and stepDivisors have 57
	    // entries, so visibleRows must be at most 57.
	    rowCount = GMIDlet.getImageHeight(11) / 2;
	    rowObstacles = new int[rowCount];
	    rowFlags = new int[rowCount];
	    horizonY = (viewHeight - rowCount) + 1;
	    roadScale = 352;
	    roadWidth = GMIDlet.getImageWidth(11) << 1;
	    visibleRows = rowCount / 2;
	    rowX = new int[visibleRows];
	    rowY = new int[visibleRows];
	    markRow = new byte[visibleRows + 1];
	    // playerOffset is the half road width less 12 narrowed by one row; update treats a car
	    // farther than this from roadShift as off the road.
	    playerOffset = computeRoadOffset((roadWidth >> 1) - 12, 1);
	    // Scripts are loaded once: a count, then for each a byte length and length / 2 shorts,
	    // stored after three header slots that runScript uses.
	    if(scripts == null)
	    {
		DataInputStream scriptStream;
		scripts = new short[(scriptStream = new DataInputStream(getClass().getResourceAsStream("/s"))).readShort()][];
		scriptPayloads = new Object[scripts.length];
		for(int i1 = 0; i1 < scripts.length; i1++)
		{
		    short script[] = new short[scriptStream.readShort() / 2 + 3];
		    for(int i5 = 3; i5 < script.length; i5++)
			script[i5] = scriptStream.readShort();

		    scripts[i1] = script;
		}

		scriptStream.close();
	    }
	    canvas.addLoadProgress(16);
	    try
	    {
		Thread.sleep(100L);
	    }
	    catch(InterruptedException interruptedexception1) { }
	}
	catch(Exception exception2) { }
	// resetRace and resume run even when loading failed; frameCount 0 and inputLocked make update
	// perform the race start on its third call.
	resetRace();
	resume();
	canvas.repaint();
	frameCount = 0;
	stateIndex = -1;
	inputLocked = true;
	roadShift = 0;
	initialized = false;
    }

    /**
     * Paces frames to about 70 ms: it waits until 70 ms after the frame began, e.g. a frame begun
     * at 1000 and checked at 1030 waits 40 ms, and only yields when the frame already overran.
     */
    private void waitFrame(long l)
    {
	long l1;
	if((l1 = (l + 70L) - Util.now()) > 0L)
	{
	    synchronized(this)
	    {
		try
		{
		    wait(l1);
		}
		catch(InterruptedException interruptedexception) { }
	    }
	} else
	{
	    Thread.yield();
	}
    }

    /**
     * Advances the game by one tick and returns exitRequested. A shown message box takes over the
     * tick; a pit stop runs its state machine; otherwise scripts, track rows, timers, abilities,
     * steering, speed, road-edge damage, position, lap counting, track items and racer collisions
     * are handled in that order, then the frame is paced.
     */
    public final boolean update()
    {
	// Race start happens on the third call after loading (frameCount 0 and 1 do not pass):
	// countdown mode, rivals placed, input unlocked and the start script launched.
	if(!initialized && frameCount > 1)
	{
	    initialized = true;
	    countdownMode = true;
	    canvas.setCurrentForm(null);
	    drawing = false;
	    Sprite.updateAll(rivals, true);
	    canvas.repaintNow();
	    if(playSoundId >= 0)
		setScriptPayload(playSoundId, null);
	    inputLocked = false;
	    pausedTime = Util.now();
	}
	long l;
	// currentTime keeps the low 31 bits of the clock so it stays a non-negative int.
	currentTime = (int)((l = Util.now()) & 0x7fffffffL);
	frameCount++;
	// While a message box is open and not waiting for a script, the game is frozen: only the box
	// scrolls, and the tick waits 70 ms and returns.
	if(!suspended && messageLines != null && !waitingInput)
	{
	    boolean closeMessage = false;
	    hideHud = true;
	    // Bit 1 pages back four lines, bit 2 forward, and bit 0x10 forward or closes the box on
	    // its last page once frameCount reaches nextHoldFrame; keys are cleared after each handled
	    // press.
	    if(inputKeys != 0)
	    {
		if((inputKeys & 1) != 0)
		{
		    if((listTop -= 4) < 0)
			listTop = 0;
		} else
		if((inputKeys & 2) != 0)
		{
		    if(listTop + 4 < messageLines.length)
			listTop += 4;
		} else
		if((inputKeys & 0x10) != 0 && frameCount >= nextHoldFrame)
		{
		    if(listTop + 4 < messageLines.length)
			listTop += 4;
		    else
			closeMessage = true;
		}
		inputKeys = 0;
	    }
	    if(closeMessage)
	    {
		// In the tournament, closing the box before the race starts releases the cars, starts the
		// race and launches the start script.
		if(!raceActive && RacingCanvas.tournamentOn)
		{
		    RacingCanvas.releaseCars();
		    countdownMode = true;
		    raceActive = true;
		    if(playSoundId >= 0)
			setScriptPayload(playSoundId, null);
		}
		messageLines = null;
		listHeight = -1;
		overlayIndex = -1;
		hideHud = false;
		listTop = 0;
		// The paused time while the box was open is added to pausedTime when it closes.
		if(pauseStart > 0L)
		{
		    pausedTime += currentTime - pauseStart;
		    pauseStart = 0L;
		}
	    }
	    if(overlayIndex != -1)
		RacingCanvas.sprites[overlayIndex].update();
	    canvas.repaintNow();
	    synchronized(this)
	    {
		try
		{
		    wait(70L);
		}
		catch(Exception exception) { }
	    }
	    return exitRequested;
	}
	// Outside a curtain slide, states 2 and 3 are marked done at once and state 4 waits for bit
	// 0x10; keys are then cleared.
	if(inPitStop)
	{
	    if(!pitDone && !pitSlideIn)
	    {
		if(pitState == 2)
		    pitDone = true;
		else
		if(pitState == 3)
		    pitDone = true;
		else
		if(pitState == 4 && !pitSlideIn && (inputKeys & 0x10) != 0)
		{
		    hideHud = false;
		    pitDone = true;
		}
		inputKeys = 0;
	    }
	    updatePitStop();
	    canvas.repaintNow();
	} else
	{
	    // Scripts run only when no box is open or a box is waiting for the script, and only while
	    // at least one is active.
	    if((messageLines == null || waitingInput) && activeScripts > 0)
	    {
		for(int i = 0; i < scripts.length; i++)
		    runScript(i);
	    }
	    updateTrack();
	    // Before the race is active only hudSprite animates, and pausedTime is pinned to now while
	    // its animation is 0.
	    if(!raceActive)
	    {
		hudSprite.update();
		if(hudSprite.animId == 0)
		    pausedTime = Util.now();
	    } else
	    {
		int k = 0;
		// slowTimer and brakeTimer stop at -1, which means off; turnTimer and turnCounter keep
		// counting down below 0.
		slowTimer--;
		if(slowTimer < 0)
		    slowTimer = -1;
		brakeTimer--;
		if(brakeTimer < 0)
		    brakeTimer = -1;
		turnTimer--;
		turnCounter--;
		if(hitCooldown > 0)
		    hitCooldown--;
		// When the boost runs out acceleration returns to baseAccel and the target drops to
		// baseSpeed if above it.
		if(boosting)
		{
		    boostTimer--;
		    if(boostTimer <= 0)
		    {
			boosting = false;
			accelRate = baseAccel;
			if(targetSpeed > baseSpeed)
			    targetSpeed = baseSpeed;
			boostTimer = 0;
		    } else
		    {
			targetSpeed = topSpeed;
		    }
		}
		// While the lap-end warning sprite shows, bit 0x10 hides it, starts script 1 and returns
		// at once, skipping the rest of the tick and waitFrame.
		if(markerSprite != null && markerSprite.animId != -1 && (inputKeys & 0x10) != 0)
		{
		    inputKeys = 0;
		    markerSprite.animId = -1;
		    markerSprite.alive = false;
		    setScriptPayload(1, null);
		    return exitRequested;
		}
		// keysHeld[1] with an open brakeTimer window (20 ticks, opened by obstacle kind 4) and bit
		// 1 gives a boost and closes the window.
		if(keysHeld[1] && brakeTimer >= 0 && (inputKeys & 1) != 0)
		{
		    brakeTimer = -1;
		    inputKeys = 0;
		    currentMessage = createMessage(7, 3, playerCar.x + cameraX, playerCar.y + cameraY);
		    setBoost();
		}
		// This test starts an else-if chain, so per tick at most one of the keysHeld[2], [5], [3]
		// and [4] actions runs, in that order; keysHeld[2] uses the window that obstacle kind 9
		// opens.
		if(keysHeld[2] && (inputKeys & 1) != 0 && brakeTimer >= 0)
		{
		    brakeTimer = -1;
		    inputKeys = 0;
		    currentMessage = createMessage(7, 3, playerCar.x + cameraX, playerCar.y + cameraY);
		    targetSpeed = topSpeed;
		    boosting = true;
		    boostTimer = 42;
		    accelRate <<= 2;
		} else
		if(keysHeld[5] && slowTimer > 0)
		{
		    // keysHeld[5] ends a slowdown early when the key pressed steers against the car's
		    // facing: facing 1 with bit 8, or facing 3 with bit 4.
		    int facing;
		    if((facing = playerCar.computeFacing()) == 1 && (inputKeys & 8) != 0)
		    {
			currentMessage = createMessage(7, 3, playerCar.x + cameraX, playerCar.y + cameraY);
			slowTimer = 0;
		    } else
		    if(facing == 3 && (inputKeys & 4) != 0)
		    {
			currentMessage = createMessage(7, 3, playerCar.x + cameraX, playerCar.y + cameraY);
			slowTimer = 0;
		    }
		} else
		if(keysHeld[3] && playerCar.velocity > 32 && playerCar.animId % 4 == 0 && (inputKeys & 0x10) != 0)
		{
		    // keysHeld[3] starts animation 21 or 22 with bit 0x10 above velocity 32 when the
		    // animation phase is 0, damaging all four parts by the RacingCanvas.carModels[3]
		    // amount.
		    Util.log.println((new StringBuffer()).append("SPECIAL_ABILITY_SWEN_JUMPING  pressedKeyCod ").append(inputKeys).append(" carSideDirection ").append(steerDir).toString());
		    playerCar.playScript(reverseSide ? 22 : 21, false);
		    applyDamage(RacingCanvas.carModels[3], 15);
		    inputKeys = 0;
		} else
		if(keysHeld[4])
		{
		    // keysHeld[4] charges boostCharge by one per tick up to 100; a full charge absorbs one
		    // obstacle hit of kind 2 or 3.
		    boostCharge++;
		    if(boostCharge > 100)
			boostCharge = 100;
		}
		// messageData[2] counts the frames a message has shown; past its lifetime in
		// messageData[3] the message and its data are cleared.
		if(currentMessage != null)
		{
		    messageData[2]++;
		    if(messageData[2] > messageData[3])
		    {
			messageData = new int[6];
			currentMessage = null;
		    }
		}
		// With no steer keys, a car still moving sideways starts a drift of turnDelay ticks in
		// that direction; the else branch below then sets a sideways speed that shrinks by one per
		// tick, e.g. 8, 7, down to 1.
		if(playerCar.velocity != 0 && (inputKeys & 0xc) == 0 && playerCar.velX != 0 && steerDir == 0)
		{
		    if(playerCar.velX < 0)
		    {
			turnTimer = turnDelay;
			steerDir = -1;
		    } else
		    {
			turnTimer = turnDelay;
			steerDir = 1;
		    }
		}
		// Above 40 percent of baseSpeed, with no steering and the car inside both road edges, the
		// target x is pulled back by the drift accumulated in steerOffset.
		if(playerCar.velocity > (40 * baseSpeed) / 100 && (inputKeys & 0xc) == 0 && playerCar.velX == 0 && playerCar.x + maxRight < roadShift + playerOffset && playerCar.x - minLeft > roadShift - playerOffset)
		{
		    playerCar.targetX -= steerOffset;
		    steerOffset = 0;
		}
		// Bit 1 uses one stored boost from scores[1] or, on the reverse side, starts a 5-tick
		// slowdown; it is ignored while boosting or inside an open ability window, and the bit is
		// cleared so each press acts once.
		if((inputKeys & 1) != 0)
		{
		    if(!boosting && (!keysHeld[1] && !keysHeld[2] || brakeTimer < 0))
		    {
			if(reverseSide)
			{
			    slowTimer = 5;
			} else
			if(scores[1] > 0)
			{
			    setBoost();
			    scores[1]--;
			    currentMessage = createMessage(1, 2, RacingCanvas.centerX, RacingCanvas.centerY);
			}
		    }
		    inputKeys &= ~1;
		}
		// Steering needs speed, a steer bit and slowTimer below 0.
		if(playerCar.velocity != 0 && (inputKeys & 0xc) != 0 && slowTimer < 0)
		{
		    int j;
		    // Steer strength comes from steerStrengths by velocity / 10: velocity 45 gives entry
		    // 4, 8; a velocity of 130 or more uses the last entry, 17.
		    if((j = playerCar.velocity / 10) < 0 || j >= steerStrengths.length)
			j = steerStrengths.length - 1;
		    int l1 = steerStrengths[j];
		    // Animation 21 and above quarters the strength, and the sliding phase 3 adds 2; when
		    // the car is at the edge it is steering into (turnSide), the strength is multiplied by
		    // 4.
		    if(playerCar.animId >= 21)
			l1 >>= 2;
		    else
		    if(playerCar.animId % 4 == 3)
			l1 += 2;
		    steerDir = 0;
		    if((inputKeys & 8) != 0)
		    {
			if(turnSide == 2)
			    l1 <<= 2;
			// The middle test cannot hold once turnCounter is 0 or more, so steering is blocked
			// while turnCounter is non-negative and turnDirection is 0 or more for bit 8, or 0 or
			// less for bit 4, after a road-edge bounce.
			if(turnCounter >= 0 && (turnCounter <= -1 || turnDirection >= 0))
			    playerCar.setVelocity(0, 0);
			else
			    k = steer(0, l1, true);
		    } else
		    if((inputKeys & 4) != 0)
		    {
			if(turnSide == 4)
			    l1 <<= 2;
			if(turnCounter >= 0 && (turnCounter <= -1 || turnDirection <= 0))
			    playerCar.setVelocity(0, 0);
			else
			    k = steer(0, l1, false);
		    }
		} else
		if(turnTimer > 0)
		{
		    // A negative steerDir makes this sideways speed negative, so the drift keeps its
		    // direction while it decays.
		    playerCar.setVelocity(turnTimer * steerDir, 0);
		} else
		{
		    playerCar.setVelocity(0, 0);
		}
		// A running slowdown forces animation base 3; slowTimer is 0 for exactly one tick when a
		// countdown ends, and then keysHeld[0] on car 0 flips reverseSide, swapping facing and
		// choosing animation 20 when entering the reverse side.
		if(slowTimer > 0)
		{
		    k = 3;
		} else
		if(slowTimer == 0 && keysHeld[0] && RacingCanvas.selectedCar == 0 && !keysHeld[5])
		{
		    if(!reverseSide)
		    {
			playerCar.facing = playerCar.computeFacing() == 1 ? 3 : 1;
			k = 20;
		    }
		    reverseSide = !reverseSide;
		}
		// Phase 3 of the animation cycle counts as sliding.
		boolean sliding = playerCar.animId % 4 == 3;
		// With no brake bit 2 and damage at most 100, sliding aims at three quarters of baseSpeed,
		// or during a slowdown at three quarters (car 0) or two thirds of the current velocity;
		// otherwise the target is 0 and any boost ends.
		if((inputKeys & 2) == 0 && damage <= 100)
		{
		    if(sliding)
		    {
			targetSpeed = baseSpeed - baseSpeed / 4;
			if(slowTimer > 0)
			    if(RacingCanvas.selectedCar == 0)
				targetSpeed = playerCar.velocity - playerCar.velocity / 4;
			    else
				targetSpeed = playerCar.velocity - playerCar.velocity / 3;
		    } else
		    if(!boosting && accelRate != baseAccel)
		    {
			accelRate >>= 2;
			targetSpeed = baseSpeed;
		    } else
		    if(!boosting)
			targetSpeed = baseSpeed;
		} else
		{
		    targetSpeed = 0;
		    boosting = false;
		    boostTimer = 0;
		}
		int l2;
		// Speeding up adds accelRate to the 16ths accumulator and caps at the target; slowing down
		// subtracts 32 above velocity 40 and 16 below, e.g. velocity 50 (800) becomes 768, i.e.
		// 48.
		if((l2 = targetSpeed - playerCar.velocity) > 0)
		{
		    playerCar.accumulator += accelRate;
		    playerCar.velocity = playerCar.accumulator >> 4;
		    if(playerCar.velocity > targetSpeed)
		    {
			playerCar.velocity = targetSpeed;
			playerCar.accumulator = targetSpeed << 4;
		    }
		} else
		if(l2 < 0)
		    if(playerCar.velocity > 1)
		    {
			playerCar.accumulator -= playerCar.velocity > 40 ? 32 : 16;
			playerCar.velocity = playerCar.accumulator >> 4;
		    } else
		    {
			playerCar.accumulator = 0;
			playerCar.velocity = 0;
			playerCar.setVelocity(0, 0);
		    }
		// A stopped car drops its script, shows frame 0 or 16 and aims at baseSpeed again.
		if(playerCar.velocity == 0)
		{
		    playerCar.activeScript = null;
		    playerCar.selectFrame(reverseSide ? 16 : 0, 0);
		    targetSpeed = baseSpeed;
		} else
		{
		    // A turn that steer deferred is applied once the car is back on its base animation.
		    if(pendingTurn != -1)
		    {
			k = reverseSide ? 16 : 0;
			if(playerCar.animId == k)
			{
			    playerCar.setVelocity(pendingTurnAmount, 0);
			    k = pendingTurn;
			    pendingTurn = -1;
			}
		    }
		    // The animation number is the steer base (1 to 3) plus 16 on the reverse side, 4 when
		    // braking, 12 when boosting or 8 when speeding up; e.g. base 2 while speeding up gives
		    // 10.
		    if(reverseSide)
		    {
			if(playerCar.animId == 20)
			    k = 20;
			else
			if(k < 16)
			{
			    if(playerCar.facing >= 0)
				playerCar.facing = -1;
			    k += 16;
			}
		    } else
		    if(l2 < 0 && (inputKeys & 2) != 0)
			k += 4;
		    else
		    if(boosting)
			k += 12;
		    else
		    if(l2 > 0)
			k += 8;
		    if(playerCar.animId != k)
		    {
			int k2;
			// Within 3 of the current animation the change goes one step per tick, e.g. 9 towards
			// 11 plays 10; farther targets are played directly, and animations 20 and above are
			// not restarted here.
			if(Math.abs((k2 = playerCar.animId) - k) <= 3)
			    if(k2 > k)
				k = k2 - 1;
			    else
				k = k2 + 1;
			if(k2 < 20)
			    playerCar.playScript(k, false);
		    } else
		    if(pendingTurn != -1)
			pendingTurn = -1;
		}
		// Rivals move after the player's speed is settled.
		Sprite.updateAll(rivals, true);
		turnSide = -1;
		// The car is off the road when it lies more than playerOffset from roadShift.
		if(playerCar.velocity > 0 && !inPitStop && (playerCar.x > roadShift + playerOffset || playerCar.x < roadShift - playerOffset))
		{
		    byte offRoadDamage = RacingCanvas.carModels[0];
		    // Inside a marked stretch the car is bounced back instead of damaged: a turn of 8
		    // ticks away from the side it is on, smoke, and 48 taken off the accumulator.
		    if(obstacleActive && markerFrom < 0 || markerTo > 0)
		    {
			turnTimer = 8;
			turnCounter = 8;
			turnDirection = 1;
			steerDir = 1;
			if(Sprite.pitTimer < 0)
			    Sprite.pitTimer = 24;
			Sprite.skidOffset = 19;
			if(playerCar.lateralPos > 0)
			{
			    steerDir = -1;
			    Sprite.skidOffset = -16;
			    turnDirection = -1;
			}
			playerCar.accumulator -= 48;
			playerCar.velocity = playerCar.accumulator >> 4;
			if(playerCar.velocity <= 0)
			{
			    playerCar.accumulator = 0;
			    playerCar.velocity = 0;
			    playerCar.x = roadShift;
			}
		    } else
		    if(playerCar.x > roadShift + playerOffset)
		    {
			// Off the road on either side all four parts (mask 15) take the
			// RacingCanvas.carModels[0] amount; turnSide records the side so steering into it is
			// strengthened.
			turnSide = 2;
			if(playerCar.x > roadShift + playerOffset)
			    applyDamage(offRoadDamage, 15);
			else
			    applyDamage(offRoadDamage, 10);
		    } else
		    {
			turnSide = 4;
			if(playerCar.x < roadShift - playerOffset)
			    applyDamage(offRoadDamage, 15);
			else
			    applyDamage(offRoadDamage, 5);
		    }
		    // Leaving the road also costs 32 from the accumulator, 2 speed units; a car that stops
		    // there is put back on the road centre.
		    playerCar.accumulator -= 32;
		    playerCar.velocity = playerCar.accumulator >> 4;
		    if(playerCar.velocity <= 0)
		    {
			playerCar.accumulator = 0;
			playerCar.velocity = 0;
			playerCar.x = roadShift;
		    }
		}
	    }
	    canvas.repaintNow();
	    if(raceActive && !inPitStop)
	    {
		// In the tournament on level 0 a hint shows on segment 3 of the first lap.
		if(RacingCanvas.tournamentOn && RacingCanvas.levelIndex == 0 && playerCar.segmentIndex == 3 && playerCar.currentLap == 0)
		    currentMessage = createMessage(11, 1, playerCar.x + cameraX, playerCar.y + cameraY);
		// Position moves in 16ths: trackPosFine 1605 (position 100) plus velocity 40 gives 1645,
		// position 102, a step of 2.
		if(playerCar.velocity > 0)
		{
		    lastTrackPos = trackPos;
		    trackPosFine += playerCar.velocity;
		    int k3;
		    if((k3 = trackPosFine >> 4) >= trackLength)
		    {
			playerCar.currentLap++;
			if(playerCar.currentLap == totalLaps - 1)
			    currentMessage = createMessage(0, 1, RacingCanvas.centerX, RacingCanvas.centerY);
			if(playerCar.currentLap >= totalLaps)
			    endGame(true);
			// Crossing the line with no health or a broken part shows the warning sprite, which
			// bit 0x10 dismisses.
			if((playerCar.health <= 0 || partHealth[0] <= 0 || partHealth[1] <= 0 || partHealth[2] <= 0 || partHealth[3] <= 0) && markerSprite != null)
			{
			    markerSprite.playScript(0, false);
			    markerSprite.alive = true;
			    markerSprite.update();
			}
			k3 -= trackLength;
			checkIndex = 0;
			obstacleCursor = 0;
		    }
		    int l3;
		    // After a wrap the step is k3 + trackLength - lastTrackPos; with length 1000, old
		    // position 998 and new 3, it is 5.
		    if((l3 = k3 - trackPos) < 0)
			l3 = k3 + trackLength - lastTrackPos;
		    for(int i2 = 0; i2 < l3; i2++)
		    {
			// While no bounce is running, each step's segment length moves the road centre and the
			// drift total, so curves push the road under the car.
			if(turnCounter < 0)
			{
			    steerOffset += segmentLengths[(trackPos + i2) % trackLength];
			    if(trackPos + i2 >= trackLength)
				roadShift += segmentLengths[trackPos + i2 - trackLength];
			    else
				roadShift += segmentLengths[trackPos + i2];
			}
			// Items are checked 11 units ahead of each step's position, in track order, while
			// checkIndex is within the list.
			if(checkIndex >= 0 && checkIndex < obstaclePositions.length)
			    checkTrackItem(i2 + 1 + 10);
		    }

		    // Marker bounds and strips are measured ahead of the car, so they move back by the
		    // same step.
		    markerFrom -= l3;
		    markerTo -= l3;
		    for(int j2 = 0; j2 < 7; j2++)
		    {
			stripStart[j2] -= l3;
			stripEnd[j2] -= l3;
			if(stripEnd[j2] < 0)
			{
			    stripStart[j2] = stripEnd[j2] + 195;
			    stripEnd[j2] = stripStart[j2] + 15;
			}
		    }

		    trackPos = k3;
		    // The whole position is stored back with the fractional 16ths kept.
		    trackPosFine = trackPos << 4 | trackPosFine & 15;
		}
		rankRacers();
		// Racer collisions run only below animation 21.
		if(playerCar.animId < 21)
		{
		    for(int i3 = 0; i3 < Sprite.racerCount; i3++)
		    {
			Sprite sprite;
			// In phase 0 against a racer moving sideways the racer is moved to the player's lane;
			// a faster player also takes damage and bounces; otherwise the racer is pushed 54
			// units away.
			if((sprite = Sprite.racers[i3]) != playerCar && playerCar.collidesWith(sprite))
			    if(playerCar.animId % 4 == 0 && sprite.targetX != sprite.lateralPos)
				sprite.scrollBy(playerCar.lateralPos - sprite.lateralPos);
			    else
			    if(playerCar.velocity > sprite.velocity)
			    {
				sprite.scrollBy(playerCar.lateralPos - sprite.lateralPos);
				// A player ahead of the racer (positive trackDistance within half the road length)
				// takes damage on part 2 or 3, and one behind on part 0 or 1, by which side the
				// racer is on.
				if(trackDistance(playerCar.distance, sprite.distance, roadLength >> 1) > 0)
				{
				    if(sprite.x < playerCar.x)
					applyDamage(RacingCanvas.carModels[2], 4);
				    else
					applyDamage(RacingCanvas.carModels[2], 8);
				} else
				if(sprite.x < playerCar.x)
				    applyDamage(RacingCanvas.carModels[2], 1);
				else
				    applyDamage(RacingCanvas.carModels[2], 2);
				turnTimer = 4;
				steerDir = 1;
				if(Sprite.pitTimer < 0)
				    Sprite.pitTimer = 24;
				Sprite.skidOffset = 19;
				if(playerCar.lateralPos < sprite.lateralPos)
				{
				    steerDir = -1;
				    Sprite.skidOffset = -16;
				}
			    } else
			    if(playerCar.lateralPos > 0)
			    {
				sprite.lateralPos -= 54;
				sprite.targetX -= 54;
			    } else
			    {
				sprite.lateralPos += 54;
				sprite.targetX += 54;
			    }
		    }

		}
	    }
	    // Weather advances one step per tick while a weather type is set.
	    if(weatherType > -1)
		updateWeather();
	}
	waitFrame(l);
	return exitRequested;
    }

    /**
     * Releases per-level images, sprite images, track and obstacle arrays, the player, the rivals
     * and current. bandIndex, the scripts, the obstacle images and buttonImage are kept for the
     * next load.
     */
    public final void unloadAssets()
    {
	GMIDlet.imageCache[12] = null;
	GMIDlet.imageCache[13] = null;
	GMIDlet.imageCache[11] = null;
	GMIDlet.imageCache[16] = null;
	GMIDlet.imageCache[14] = null;
	GMIDlet.imageCache[15] = null;
	if(rivals != null)
	{
	    for(int i = 0; i < rivals.length; i++)
		rivals[i].unloadImages();

	}
	if(playerCar != null)
	    playerCar.unloadImages();
	if(sideFlameA != null)
	    sideFlameA.unloadImages();
	if(centerFlameA != null)
	    centerFlameA.unloadImages();
	if(sideFlameB != null)
	    sideFlameB.unloadImages();
	if(centerFlameB != null)
	    centerFlameB.unloadImages();
	if(sideFlameC != null)
	    sideFlameC.unloadImages();
	if(centerFlameC != null)
	    centerFlameC.unloadImages();
	segmentLengths = null;
	segmentCurves = null;
	obstacleTypes = null;
	rowMarkers = null;
	obstaclePositions = null;
	if(bonusSprite != null)
	    bonusSprite.unloadImages();
	playerCar = null;
	rivals = null;
	Thread.yield();
	current = null;
	RacingCanvas.releaseCars();
	markerSprite = null;
	speedImage = null;
	lapImage = null;
    }

    /**
     * Handles the next unvisited track item when the position trackPos + i has reached it, acting
     * by its kind, and always advances checkIndex. Items are visited in order, once per lap, since
     * update resets checkIndex at each lap.
     */
    private void checkTrackItem(int i)
    {
	short itemPos = obstaclePositions[checkIndex];
	// The position wraps at trackLength, so an item near the lap start is not reached from the end
	// of the lap until the wrap.
	if((trackPos + i) % trackLength < itemPos)
	    return;
	byte itemType;
	byte itemKind;
	if((itemType = obstacleTypes[checkIndex]) >= 0)
	    itemKind = obstacleKinds[itemType];
	else
	    itemKind = -1;
	// A removed item has type -1 and is handled as kind -1, which does nothing.
	switch(itemKind)
	{
	// Kinds -15 and -11 end a marked stretch 110 units ahead.
	case -15:
	case -11:
	    obstacleActive = false;
	    markerTo = 110;
	    break;

	// Kinds -14 and -10 open a marked stretch 110 units ahead, -14 with side blocks and -10 with
	// road-spanning markers.
	case -14:
	    sideOut = true;
	    // fall through
	case -10:
	    if(itemKind == -10)
		sideOut = false;
	    obstacleActive = true;
	    markerFrom = 110;
	    markerTo = -1;
	    break;

	case 0: // '\0'
	    if(playerCar.animId < 21 && collides(checkIndex, itemType, playerCar))
	    {
		// A kind-0 pickup adds one to scores[0] and is removed by setting its type to -1, which
		// updateTrack skips.
		scores[0]++;
		obstacleTypes[checkIndex] = -1;
		currentMessage = createMessage(4, 3, playerCar.x + cameraX, playerCar.y + cameraY);
	    }
	    break;

	case 1: // '\001'
	    if(playerCar.animId < 21 && collides(checkIndex, itemType, playerCar))
	    {
		scores[2] += 100;
		obstacleTypes[checkIndex] = -1;
		currentMessage = createMessage(5, 3, playerCar.x + cameraX, playerCar.y + cameraY);
	    }
	    break;

	case 2: // '\002'
	case 3: // '\003'
	    if(collides(checkIndex, itemType, playerCar))
	    {
		// A hit of kind 2 or 3 sets rowsAhead and is absorbed by a full keysHeld[4] charge;
		// otherwise the car loses 60 percent of its speed (50 becomes 20), 50 points down to a
		// floor of 0, and damage. Only kind 2 is removed.
		rowsAhead = 1;
		if(keysHeld[4] && boostCharge == 100)
		{
		    boostCharge = 0;
		    break;
		}
		if(playerCar.animId < 21)
		{
		    playerCar.velocity -= (60 * playerCar.velocity) / 100;
		    playerCar.accumulator = playerCar.velocity << 4;
		    scores[2] -= 50;
		    if(scores[2] < 0)
			scores[2] = 0;
		    currentMessage = createMessage(6, 4, playerCar.x + cameraX, playerCar.y + cameraY);
		    playerCar.setVelocity(0, 0);
		    if(itemKind == 2)
			applyDamage(RacingCanvas.carModels[6], 3);
		    else
			applyDamage(RacingCanvas.carModels[5], 3);
		    if(itemKind == 2)
			obstacleTypes[checkIndex] = -1;
		}
	    }
	    break;

	case 4: // '\004'
	    if(playerCar.animId < 21 && collides(checkIndex, itemType, playerCar))
	    {
		// Kinds 4 and 6 start a 20-tick slowdown unless the animation is in phase 0; keysHeld[0]
		// above velocity 32 halves it and keysHeld[4] cancels it, and a running slowdown cuts
		// speed by 10 or 20 percent.
		if(playerCar.animId % 4 != 0)
		    slowTimer = 20;
		else
		    slowTimer = -1;
		if(keysHeld[1] && !reverseSide)
		    brakeTimer = 20;
		if(keysHeld[0] && playerCar.velocity > 32 && slowTimer > 0)
		    slowTimer /= 2;
		else
		if(keysHeld[4])
		    slowTimer = -1;
		if(playerCar.velocity > 32 && slowTimer > 0)
		{
		    playerCar.velocity -= (10 * playerCar.velocity) / 100;
		    playerCar.accumulator = playerCar.velocity << 4;
		}
		if(sideFlameB != null)
		{
		    sideFlameB.alive = true;
		    sideFlameB.playScript(0, false);
		}
		if(centerFlameB != null && playerCar.velocity > 30)
		{
		    centerFlameB.alive = true;
		    centerFlameB.playScript(0, false);
		}
	    }
	    break;

	case 6: // '\006'
	    if(playerCar.animId < 21 && collides(checkIndex, itemType, playerCar))
	    {
		if(playerCar.animId % 4 != 0)
		    slowTimer = 20;
		else
		    slowTimer = -1;
		if(keysHeld[0] && playerCar.velocity > 32 && slowTimer > 0)
		    slowTimer /= 2;
		else
		if(keysHeld[4])
		    slowTimer = -1;
		if(playerCar.velocity > 32 && slowTimer > 0)
		{
		    playerCar.velocity -= (20 * playerCar.velocity) / 100;
		    playerCar.accumulator = playerCar.velocity << 4;
		}
		if(sideFlameA != null)
		{
		    sideFlameA.alive = true;
		    sideFlameA.playScript(0, false);
		}
		if(centerFlameA != null && playerCar.velocity > 30)
		{
		    centerFlameA.alive = true;
		    centerFlameA.playScript(0, false);
		}
	    }
	    break;

	case 7: // '\007'
	    // The pit entry fires once per lap: startPitStop sets laps to currentLap, so it will not
	    // trigger again until the next lap.
	    if(playerCar.laps != playerCar.currentLap && collides(checkIndex, itemType, playerCar))
		startPitStop();
	    break;

	case 8: // '\b'
	    if(playerCar.animId < 21 && collides(checkIndex, itemType, playerCar))
	    {
		// Kind 8 adds 30 points and a boost.
		scores[2] += 30;
		currentMessage = createMessage(2, 3, playerCar.x + cameraX, playerCar.y + cameraY);
		setBoost();
	    }
	    break;

	case 9: // '\t'
	    if(playerCar.animId < 21 && collides(checkIndex, itemType, playerCar))
	    {
		// Kind 9 opens the keysHeld[2] boost window, or else halves a speed above 32 unless
		// keysHeld[4] is set.
		if(keysHeld[2])
		    brakeTimer = 20;
		else
		if(!keysHeld[4] && playerCar.velocity > 32)
		{
		    playerCar.velocity -= (50 * playerCar.velocity) / 100;
		    playerCar.accumulator = playerCar.velocity << 4;
		}
		if(sideFlameC != null)
		{
		    sideFlameC.alive = true;
		    sideFlameC.playScript(0, false);
		}
		if(centerFlameC != null && playerCar.velocity > 30)
		{
		    centerFlameC.alive = true;
		    centerFlameC.playScript(0, false);
		}
	    }
	    break;

	case 10: // '\n'
	    if(playerCar.animId < 21 && collides(checkIndex, itemType, playerCar))
	    {
		// Kind 10 adds one stored boost, used by bit 1 in update.
		scores[1]++;
		obstacleTypes[checkIndex] = -1;
		currentMessage = createMessage(3, 3, playerCar.x + cameraX, playerCar.y + cameraY);
	    }
	    break;

	case 11: // '\013'
	    if(collides(checkIndex, itemType, playerCar))
	    {
		// Kind 11 stops the car dead with damage on parts 0 and 1, whatever the animation.
		playerCar.velocity = 0;
		playerCar.setVelocity(0, 0);
		applyDamage(RacingCanvas.carModels[4], 3);
		GMIDlet.triggerVibrator(50);
	    }
	    break;

	case 12: // '\f'
	    if(playerCar.animId < 21 && collides(checkIndex, itemType, playerCar))
	    {
		// Kind 12 starts animation 21 or 22 with a boost and damage on all four parts.
		playerCar.playScript(reverseSide ? 22 : 21, false);
		setBoost();
		currentMessage = createMessage(9, 2, playerCar.x + cameraX, playerCar.y + cameraY);
		applyDamage(RacingCanvas.carModels[3], 15);
	    }
	    break;

	default:
	    break;
	}
	checkIndex++;
    }

    /**
     * Tests whether the car overlaps track item j of type i in lateral position. Table types
     * (data[3] is -1) check each entry of RacingCanvas.vertexTable[data[1]], whose slots 3 and 5
     * divided by 128 give the item's span, against the load-time box; other types use a width of
     * data[2] plus a third, e.g. 30 gives 40.
     */
    public final boolean collides(int j, int i, Sprite sprite)
    {
	short itemLateral = rowMarkers[j];
	byte data[];
	if((data = obstacleData[i])[3] == -1)
	{
	    short vertices[][];
	    int l = (vertices = RacingCanvas.vertexTable[data[1]]).length;
	    for(int i2 = 0; i2 < l; i2++)
	    {
		short vertex[];
		// An entry whose first value is not 8, or whose slot 7 is non-zero, ends the test with no
		// hit.
		if((vertex = vertices[i2])[0] != 8)
		    return false;
		int k1 = vertex[3] / 128;
		int l1 = vertex[5] / 128;
		if(vertex.length > 7 && vertex[7] != 0)
		    return false;
		if(sprite.lateralPos + initRight > itemLateral + k1 && sprite.lateralPos - initLeft < itemLateral + l1)
		    return true;
	    }

	    return false;
	}
	int width = obstacleData[i][2] + obstacleData[i][2] / 3;
	if(sprite.lateralPos + maxRight > itemLateral && sprite.lateralPos - minLeft < itemLateral + width)
	{
	    // Outside the tournament types 0 and 2 never register a hit.
	    if(!RacingCanvas.tournamentOn && (i == 0 || i == 2))
		return false;
	    return true;
	}
	return false;
    }

    /**
     * Reads obstacle definitions: a count, then per type a kind byte (127 escapes to a second kind
     * byte and a table index, stored with data[3] = -1), and for other non-negative kinds a short
     * count, a skipped byte and count * 4 data bytes. A second pass reads one length-prefixed
     * block per non-negative kind whose data[3] is 0 or more, loading ob_<i>.png only for types
     * set in usedTypes and skipping the block otherwise.
     */
    private void readObjects(DataInputStream datainputstream, long usedTypes)
	throws IOException
    {
	obstacleImages = new Image[datainputstream.readShort()];
	obstacleKinds = new byte[obstacleImages.length];
	obstacleData = new byte[obstacleImages.length][];
	for(int i = 0; i < obstacleImages.length; i++)
	{
	    obstacleKinds[i] = datainputstream.readByte();
	    if(obstacleKinds[i] == 127)
	    {
		obstacleKinds[i] = datainputstream.readByte();
		obstacleData[i] = new byte[4];
		obstacleData[i][3] = -1;
		obstacleData[i][1] = datainputstream.readByte();
	    } else
	    if(obstacleKinds[i] >= 0)
	    {
		obstacleData[i] = new byte[datainputstream.readShort() * 4];
		datainputstream.readByte();
		datainputstream.readFully(obstacleData[i]);
	    }
	}

	for(int i = 0; i < obstacleImages.length; i++)
	{
	    if(obstacleKinds[i] >= 0 && obstacleData[i][3] > -1 && (usedTypes & (1 << i)) != 0L)
	    {
		short dataLength;
		if((dataLength = datainputstream.readShort()) > 0)
		{
		    datainputstream.readFully(new byte[dataLength]);
		    try
		    {
			obstacleImages[i] = Image.createImage((new StringBuffer()).append("/ob_").append(i).append(".png").toString());
		    }
		    catch(Exception exception)
		    {
			Util.log.println((new StringBuffer()).append("Exception in Loading ob_").append(i).append(".png at Game->readObjects()").append(exception).toString());
		    }
		    try
		    {
			Thread.sleep(50L);
		    }
		    catch(InterruptedException interruptedexception) { }
		    Thread.yield();
		}
	    } else
	    if(obstacleKinds[i] >= 0 && obstacleData[i][3] > -1)
	    {
		datainputstream.skipBytes(datainputstream.readShort());
	    }
	}

    }

    /**
     * Folds a key code into one input bit: -1 or '2' give 1, -2 or '8' give 2, -4 or '6' give 4,
     * -3 or '4' give 8, and -5, 0 or '5' give 16; any other code gives 0 and changes nothing.
     */
    private static int mapKeyToCode(int i)
    {
	switch(i)
	{
	case -5: // '\373'
	case 0: // '\0'
	case 53: // '5'
	    return 16;

	case -4: // '\374'
	case 54: // '6'
	    return 4;

	case -3: // '\375'
	case 52: // '4'
	    return 8;

	case -2: // '\376'
	case 56: // '8'
	    return 2;

	case -1: // '\377'
	case 50: // '2'
	    return 1;

	default:
	    return 0;
	}
    }

    /**
     * Reads the saved state in the order writeState writes it: level byte, time long, car byte,
     * three score ints and six counters. A null stream starts fresh with zeroed arrays and the
     * current time.
     */
    public static final void readState(DataInputStream datainputstream)
	throws IOException
    {
	if(datainputstream == null)
	{
	    RacingCanvas.timeStamp = Util.now();
	    savedCounters = new int[6];
	    scores = new int[3];
	    return;
	}
	RacingCanvas.levelIndex = datainputstream.readByte();
	RacingCanvas.timeStamp = datainputstream.readLong();
	RacingCanvas.selectedCar = datainputstream.readByte();
	scores = new int[3];
	for(int i = 0; i < scores.length; i++)
	    scores[i] = datainputstream.readInt();

	savedCounters = new int[6];
	for(int j = 0; j < 6; j++)
	    savedCounters[j] = datainputstream.readInt();

    }

    public static final void writeState(DataOutputStream dataoutputstream)
	throws IOException
    {
	dataoutputstream.writeByte(RacingCanvas.levelIndex);
	dataoutputstream.writeLong(RacingCanvas.timeStamp);
	dataoutputstream.writeByte(RacingCanvas.selectedCar);
	// The stored boost count is always saved as 3, whatever was left.
	scores[1] = 3;
	for(int i = 0; i < scores.length; i++)
	    dataoutputstream.writeInt(scores[i]);

	for(int j = 0; j < 6; j++)
	    dataoutputstream.writeInt(savedCounters[j]);

    }

    /**
     * Giving hudSprite animation -1 ends the wait of script opcode 5.
     */
    public static void hideCar(Sprite2 sprite2)
    {
	if(sprite2 == hudSprite)
	    hudSprite.animId = -1;
    }

    /**
     * Starts script i with obj as its payload unless it is already running; activeScripts is
     * raised on every call with i of 0 or more, including when the script was already running.
     */
    private static void setScriptPayload(int i, Object obj)
    {
	if(i >= 0)
	{
	    if(!isActive(scripts[i]))
	    {
		scriptPayloads[i] = obj;
		scripts[i][0] = 4;
		scripts[i][2] = 0;
		scripts[i][1] = 0;
	    }
	    activeScripts++;
	}
    }

    private static boolean isActive(short script[])
    {
	if(script != null && script[0] > 0)
	    return true;
	return false;
    }

    /**
     * Runs script i: each call lowers its countdown, and when it drops to -1 the next opcode runs,
     * so an opcode's wait of w delays the next one by w calls and 0 runs it in the same call.
     * After the last opcode the script repeats from slot 4 until it has run script[3] passes; a
     * repeat count of 0 or less repeats forever.
     */
    private void runScript(int i)
    {
	short script[];
	if((script = scripts[i]) == null || script[0] <= 0)
	    return;
	scriptBreak = false;
	while(--script[1] == -1 && !scriptBreak)
	{
	    // Any opcode that runs while a box waits for the script closes that box and accounts its
	    // paused time.
	    if(waitingInput)
	    {
		messageLines = null;
		waitingInput = false;
		if(pauseStart > 0L)
		{
		    pausedTime += currentTime - pauseStart;
		    pauseStart = 0L;
		}
	    }
	    if(script[0] == script.length)
	    {
		if(++script[2] >= script[3] && script[3] > 0)
		{
		    activeScripts--;
		    script[0] = 0;
		    // Finishing one of the two end scripts ends the game, with flag true for endScriptA.
		    if(i == endScriptA || i == endScriptB)
		    {
			boolean flag = i == endScriptA;
			endScriptA = -1;
			endScriptB = -1;
			endGame(flag);
		    }
		    return;
		}
		script[0] = 4;
		script[1] = 0;
	    }
	    short opcode = script[script[0]++];
	    script[1] = script[script[0]++];
	    switch(opcode)
	    {
	    case 0: // '\0'
		inputLocked = true;
		break;

	    case 1: // '\001'
		inputLocked = false;
		break;

	    // Opcode 2 shows text: operands are the text index, the table (1 locale names, 2 menu
	    // labels, else HUD texts), an overlay car index loaded when 0 or more, and a flag choosing
	    // whether the box waits for the script.
	    case 2: // '\002'
		short i3 = script[script[0]++];
		short l3 = script[script[0]++];
		short l5 = script[script[0]++];
		switch(script[script[0]++])
		{
		case 0: // '\0'
		    waitingInput = false;
		    break;

		case 1: // '\001'
		    waitingInput = true;
		    break;

		default:
		    break;
		}
		String s;
		switch(l3)
		{
		case 1: // '\001'
		    s = RacingCanvas.localeNames[i3];
		    break;

		case 2: // '\002'
		    s = RacingCanvas.menuLabels[i3];
		    break;

		default:
		    s = RacingCanvas.hudTexts[i3];
		    break;
		}
		if(l5 >= 0)
		{
		    levelExtraLength = 0;
		    overlayIndex = l5;
		    RacingCanvas.releaseCars();
		    RacingCanvas.loadCar(overlayIndex);
		}
		messageLines = TextWrapper.wrap(s, screenWidth - 16, 2);
		break;

	    case 3: // '\003'
		playerCar.playScript(21, false);
		break;

	    // Opcode 4 starts the pre-race sequence: race inactive and hudSprite playing.
	    case 4: // '\004'
		raceActive = false;
		finishShown = false;
		drawing = true;
		RacingCanvas.loadCar(7);
		hudSprite.start();
		hudSprite.alive = true;
		hudSprite.playScript(0, false);
		break;

	    // Opcode 5 moves the cursor back onto itself while hudSprite still animates, so the script
	    // waits until hideCar gives it animation -1.
	    case 5: // '\005'
		if(hudSprite.animId >= 0)
		    script[0] -= 2;
		break;

	    // Opcode 6 starts the race with a 21-tick boost.
	    case 6: // '\006'
		drawing = true;
		setBoost();
		boostTimer = 21;
		inputLocked = false;
		raceActive = true;
		finishShown = true;
		break;

	    // Opcode 10 drives the car itself until trackPos passes operand i1, pressing bit 4 or 8
	    // when the lane is more than 15 from target l; it steps back over its four slots and
	    // breaks the loop so it repeats next call, then starts a pit stop.
	    case 10: // '\n'
		short i1 = script[script[0]++];
		short l = script[script[0]++];
		int j1 = l - playerCar.lateralPos;
		if(!inPitStop && i1 > trackPos)
		{
		    turnDelay = 0;
		    if(j1 > 15)
			inputKeys = 4;
		    else
		    if(j1 < -15)
			inputKeys = 8;
		    else
			inputKeys = 0;
		    script[0] -= 4;
		    scriptBreak = true;
		    break;
		}
		scriptBreak = false;
		inputLocked = false;
		if(!inPitStop)
		    startPitStop();
		break;

	    default:
		break;
	    }
	}
    }

    /**
     * Damages each of the four parts whose bit is set in mask j by i, e.g. mask 5 hits parts 0 and
     * 2. Hits are ignored during a 10-tick cooldown and on levels 0 to 2; a negative amount
     * repairs up to 100. The first part to reach 0 cuts topSpeed and baseSpeed by a third once,
     * e.g. 150 to 100.
     */
    private static void applyDamage(int i, int j)
    {
	if(hitCooldown > 0 || RacingCanvas.levelIndex < 3)
	    return;
	hitCooldown = 10;
	for(int k = 0; k < 4; k++)
	{
	    if((j >> k & 1) != 1)
		continue;
	    if(partHealth[k] > i)
		GMIDlet.triggerVibrator(100);
	    if(partHealth[k] <= 0)
		continue;
	    partHealth[k] -= i;
	    if(partHealth[k] > 100)
	    {
		partHealth[k] = 100;
		continue;
	    }
	    if(partHealth[k] <= 0)
	    {
		partHealth[k] = 0;
		if(topSpeed == normalTop)
		{
		    topSpeed -= topSpeed / 3;
		    baseSpeed -= baseSpeed / 3;
		    targetSpeed = topSpeed;
		    if(playerCar.velocity > topSpeed)
			playerCar.velocity = topSpeed;
		}
	    }
	}

    }

    /**
     * Gives each of the 300 drops a random position packed as y << 12 | x; width and height must
     * fit 12 bits, and lengths start at 0.
     */
    public static final void initRainDrops(int width, int height)
    {
	for(int i = 0; i < 300; i++)
	{
	    int x = Math.abs(RacingCanvas.random.nextInt() % width);
	    int y = Math.abs(RacingCanvas.random.nextInt() % height);
	    rainDrops[i] = y << 12 | x;
	}

    }

    /**
     * Moves each drop 2 left and 8 down per call and draws it as a slanted line; x wraps around
     * the width (-1 becomes width - 1), and a drop that has fallen past height minus twice its
     * length splashes as a 2x2 square and restarts at the top with a new random length of 0 to
     * 127.
     */
    private static void drawRain(Graphics graphics, int width, int height, int slant)
    {
	graphics.setColor(225, 225, 225);
	for(int i = 0; i < 300; i++)
	{
	    // each drop packs x in bits 0-11, y in bits 12-23 and a length in bits 24-30
	    int packed;
	    int x = (packed = rainDrops[i]) & 0xfff;
	    int length = (packed & 0x7f000000) >> 24;
	    int y = (packed & 0xfff000) >> 12;
	    x -= 2;
	    y += 8;
	    if(x < 0 || x > width)
		x = (x + width) % width;
	    if(y > height - (length << 1))
	    {
		length = RacingCanvas.random.nextInt() & 0x7f;
		graphics.setColor(13684960);
		graphics.fillRect(x, y, 2, 2);
		graphics.setColor(13684960);
		y = 0;
	    } else
	    {
		graphics.drawLine(x - 1, y, x, y - slant);
	    }
	    rainDrops[i] = x | y << 12 | length << 24;
	}

    }

    /**
     * Steps the weather: when the timer runs out the state cycles through 0 to 3 and a new timer
     * of period plus a random amount below the period is drawn (800 gives 800 to 1599), quartered
     * in states 1 and 3. The drift value counts up in state 1 and down in state 3. It also counts
     * down to the next bonus sprite, which appears at a random x with a flash.
     */
    private void updateWeather()
    {
	weatherTimer--;
	if(weatherTimer < 0)
	{
	    weatherState++;
	    if(weatherState > 3)
		weatherState = 0;
	    weatherTimer = weatherPeriod + (RacingCanvas.random.nextInt() & 0xffffff) % weatherPeriod;
	    switch(weatherState)
	    {
	    case 1:
		weatherTimer >>= 2;
		weatherDrift = -1;
		weatherDriftMax = weatherTimer;
		break;

	    case 2:
		weatherDrift = 1;
		weatherDriftMax = 1;
		break;

	    case 3:
		weatherTimer >>= 2;
		weatherDrift = weatherTimer;
		weatherDriftMax = weatherTimer;
		break;

	    default:
		break;
	    }
	}
	switch(weatherState)
	{
	case 1:
	    weatherDrift++;
	    break;

	case 3:
	    weatherDrift--;
	    break;

	default:
	    break;
	}
	if(bonusSprite != null)
	{
	    if(--bonusTimer <= 0)
	    {
		flashPending = true;
		// The next bonus sprite comes after a random 0 to 249 steps; flashPending makes paint show
		// one white frame first.
		bonusTimer = Math.abs(RacingCanvas.random.nextInt() % 250);
		bonusSprite.alive = true;
		bonusSprite.playScript(0, false);
		bonusSprite.x = Math.abs(RacingCanvas.random.nextInt() % screenWidth);
		bonusSprite.y = 120;
		return;
	    }
	    if(bonusSprite.alive)
		bonusSprite.update();
	}
    }

    /**
     * Draws the track map from laneChart, starting at (i, j) and heading in direction: each
     * segment code gives a length of 1 to 4 steps of stepSize and codes 9 to 12 turn one of the
     * eight headings afterwards. With markers it also sets each racer's segmentIndex, which steer
     * reads, and draws racer dots at the first segment whose summed lane length exceeds the
     * racer's distance.
     */
    public static final void drawTrackMap(int i, int j, int color, boolean drawMarkers)
    {
	int fromX = i;
	int fromY = j;
	int distanceSum = 0;
	int dx = 0;
	int dy = 0;
	int stepLength = 0;
	int point[] = new int[2];
	boolean playerPending = true;
	boolean rivalPending[] = {
	    true, true, true, true, true
	};
	byte heading;
	// dx and dy are at right angles to the start heading; they draw the start line across the
	// track, the double line on segments 4 and 5, and the side-shifted dots of waiting racers.
	switch(heading = direction)
	{
	case 0:
	    dy = stepSize;
	    break;

	case 2:
	    dx = -stepSize;
	    break;

	case 4:
	    dy = -stepSize;
	    break;

	case 6:
	    dx = stepSize;
	    break;

	default:
	    break;
	}
	int startX = fromX;
	int startY = fromY;
	point[0] = fromX;
	point[1] = fromY;
	if(drawMarkers)
	{
	    GMIDlet.g.setColor(0);
	    GMIDlet.g.drawLine(startX - dx * 2, startY - dy * 2, startX + dx * 2, startY + dy * 2);
	}
	byte nextHeading = heading;
	for(int seg = 0; seg < laneChart.length; seg++)
	{
	    switch(laneChart[seg])
	    {
	    case 0:
	    case 4:
	    case 8:
		stepLength = stepSize;
		break;

	    case 1:
		stepLength = 4 * stepSize;
		break;

	    case 2:
		stepLength = 3 * stepSize;
		break;

	    case 3:
		stepLength = 2 * stepSize;
		break;

	    case 5:
		stepLength = 4 * stepSize;
		break;

	    case 6:
		stepLength = 3 * stepSize;
		break;

	    case 7:
		stepLength = 2 * stepSize;
		break;

	    case 9:
	    case 10:
		stepLength = stepSize;
		nextHeading--;
		break;

	    case 11:
	    case 12:
		stepLength = stepSize;
		nextHeading++;
		break;

	    default:
		break;
	    }
	    moveInDirection(heading, point, stepLength);
	    GMIDlet.g.setColor(color);
	    GMIDlet.g.drawLine(fromX, fromY, point[0], point[1]);
	    if(seg > 3 && seg < 6)
	    {
		if(seg == 4)
		    GMIDlet.g.drawLine(fromX, fromY, point[0] + dx, point[1] + dy);
		else
		if(seg == 5)
		    GMIDlet.g.drawLine(fromX + dx, fromY + dy, point[0], point[1]);
		else
		    GMIDlet.g.drawLine(fromX + dx, fromY + dy, point[0] + dx, point[1] + dy);
	    }
	    // Headings wrap around 0 to 7.
	    if(nextHeading < 0)
		nextHeading = 7;
	    else
	    if(nextHeading > 7)
		nextHeading = 0;
	    heading = nextHeading;
	    distanceSum += RacingCanvas.lanePatterns[laneChart[seg]].length;
	    if(drawMarkers && rivals != null)
	    {
		// Rival dots show on levels after 0, or from lap 1 on; rivalPending has five entries, so
		// at most five rivals are marked.
		if(RacingCanvas.levelIndex > 0 || playerCar != null && playerCar.currentLap >= 1)
		{
		    for(int r = 0; r < rivals.length; r++)
			if(rivalPending[r] && rivals[r].distance < distanceSum)
			{
			    rivals[r].segmentIndex = seg;
			    GMIDlet.g.setColor(racerColors[rivals[r].carIndex]);
			    if(rivals[r].waitTimer == 0)
				GMIDlet.g.fillRect(fromX - 1, fromY - 1, 3, 3);
			    else
				GMIDlet.g.fillRect(fromX - 1 + dx, fromY - 1 + dy, 3, 3);
			    rivalPending[r] = false;
			}

		}
		if(playerPending && playerCar.distance < distanceSum)
		{
		    playerCar.segmentIndex = seg;
		    GMIDlet.g.setColor(16777215);
		    GMIDlet.g.fillRect(fromX - 2, fromY - 2, 5, 5);
		    GMIDlet.g.setColor(racerColors[playerCar.carIndex]);
		    GMIDlet.g.fillRect(fromX - 1, fromY - 1, 3, 3);
		    playerPending = false;
		}
	    }
	    fromX = point[0];
	    fromY = point[1];
	}

    }

    /**
     * Moves the point length units in one of eight headings, 0 along +x and each step of 1 turning
     * a further 45 degrees towards +y; other values leave it unchanged.
     */
    public static void moveInDirection(int i, int point[], int length)
    {
	switch(i)
	{
	case 0:
	    point[0] += length;
	    return;

	case 1:
	    point[0] += length;
	    point[1] += length;
	    return;

	case 2:
	    point[1] += length;
	    return;

	case 3:
	    point[0] -= length;
	    point[1] += length;
	    return;

	case 4:
	    point[0] -= length;
	    return;

	case 5:
	    point[0] -= length;
	    point[1] -= length;
	    return;

	case 6:
	    point[1] -= length;
	    return;

	case 7:
	    point[0] += length;
	    point[1] -= length;
	    break;

	default:
	    break;
	}
    }

    /**
     * Stops the player, marks this lap's pit entry as used, takes away control and puts the
     * pit-stop machine in state 0.
     */
    private static void startPitStop()
    {
	playerCar.velocity = 0;
	playerCar.accumulator = 0;
	playerCar.laps = playerCar.currentLap;
	inPitStop = true;
	pitState = 0;
	pitIndex = 0;
	playerCar.controllable = false;
    }

    /**
     * Pit-stop state machine run by update in place of driving. State 0 loads the images and
     * sprites and goes straight to state 6, which slides the curtain and drives the car off the
     * left edge into finishPitStop. The other states chain 1 to 2 to 5, 3 to 4 to 5 and 5 to 6,
     * each opening and closing the curtain with slideBanner.
     */
    private final void updatePitStop()
    {
	switch(pitState)
	{
	case 0:
	    {
		// The loading form stays up while state 0 loads; three pit images go in slots 24 to 26,
		// with their own set for car 0.
		canvas.setCurrentForm(canvas.createForm(22, null));
		hideHud = true;
		RacingCanvas.prepareLoading();
		RacingCanvas.pitStopLoading = true;
		pitOutcomes = new int[5];
		canvas.addLoadProgress(20);
		String imagePrefix = "/pitstop_part";
		byte crewVariant = crewVariants[RacingCanvas.selectedCar];
		if(RacingCanvas.selectedCar == 0)
		    imagePrefix = "/pitstop_queen_part";
		try
		{
		    for(int i1 = 0; i1 < 3; i1++)
		    {
			try
			{
			    GMIDlet.imageCache[24 + i1] = Image.createImage((new StringBuffer()).append(imagePrefix).append(i1 + 1).append(".png").toString());
			}
			catch(Exception exception)
			{
			    Util.log.println((new StringBuffer()).append("Exception in Loading Pits Stop Image: ").append(imagePrefix).append(i1 + 1).append(".png at Game->onRunMinigame()").append(exception).toString());
			}
		    }

		}
		catch(Exception exception)
		{
		    Util.log.println((new StringBuffer()).append("Exception in Loading Pits Stop Image :").append(exception).toString());
		}
		canvas.addLoadProgress(20);
		// Crew sprites are 49 pixels apart from 24 pixels into a 245-wide row centred on the
		// screen; crew 0 gets a random outcome of 0 or 1 and the others 2 or 3.
		int crewX = 245 < RacingCanvas.screenW ? (RacingCanvas.screenW - 245) / 2 : 0;
		for(int i2 = 0; i2 < 5; i2++)
		{
		    pitOutcomes[i2] = i2 == 0 ? Math.abs(RacingCanvas.random.nextInt() % 2) : Math.abs(RacingCanvas.random.nextInt() % 2) + 2;
		    pitCrew[i2].loadImages(-1);
		    pitCrew[i2].x = i2 == 0 ? crewX + 24 : pitCrew[i2 - 1].x + 49;
		    pitCrew[i2].y = RacingCanvas.centerY;
		    pitCrew[i2].start();
		    pitCrew[i2].alive = true;
		    pitCrew[i2].playScript(pitOutcomes[i2], false);
		}

		canvas.addLoadProgress(20);
		pitSlideIn = true;
		pitDone = false;
		curtainY[0] = RacingCanvas.centerY;
		curtainY[1] = curtainY[0];
		// The pit car starts at the right edge moving 5 pixels per update to the left.
		pitPlayer = new Sprite2(RacingCanvas.selectedCar);
		pitPlayer.variant = 0;
		pitPlayer.imageMode = 1;
		pitPlayer.loadImages(-1);
		pitPlayer.alive = true;
		pitPlayer.start();
		pitX = RacingCanvas.screenW;
		pitPlayer.x = pitX;
		pitPlayer.y = horizonY + 38;
		pitPlayer.velX = -5;
		pitPlayer.playScript(0, false);
		canvas.addLoadProgress(20);
		int workerTemplate = (RacingCanvas.selectedCar == 0 ? RacingCanvas.selectedCar : 1) + 12;
		pitWorkers = new Sprite2[5];
		// Workers 0 to 2 stand right of the car facing 1 and workers 3 and 4 left of it facing 3;
		// for car 0 they start beside the car with home 20 pixels out, for other cars they start
		// 20 pixels out at home and walk in during state 5.
		for(int i3 = 0; i3 < 5; i3++)
		{
		    pitWorkers[i3] = new Sprite2(workerTemplate);
		    pitWorkers[i3].variant = crewVariant;
		    pitWorkers[i3].playScript(i3 % 2 != 0 ? 5 : 3, false);
		    if(i3 <= 2)
		    {
			pitWorkers[i3].facing = 1;
			if(RacingCanvas.selectedCar == 0)
			{
			    pitWorkers[i3].x = (RacingCanvas.centerX + pitPlayer.getBoxRight()) - pitWorkers[i3].getBoxLeft();
			    pitWorkers[i3].homeX = (short)(pitWorkers[i3].x + 20);
			} else
			{
			    pitWorkers[i3].x = (RacingCanvas.centerX + pitPlayer.getBoxRight()) - pitWorkers[i3].getBoxLeft() + 20;
			    pitWorkers[i3].homeX = (short)pitWorkers[i3].x;
			}
		    } else
		    {
			pitWorkers[i3].facing = 3;
			if(RacingCanvas.selectedCar == 0)
			{
			    pitWorkers[i3].x = (RacingCanvas.centerX + pitPlayer.getBoxLeft()) - pitWorkers[i3].getBoxRight();
			    pitWorkers[i3].homeX = (short)(pitWorkers[i3].x - 20);
			} else
			{
			    pitWorkers[i3].x = (RacingCanvas.centerX + pitPlayer.getBoxLeft()) - pitWorkers[i3].getBoxRight() - 20;
			    pitWorkers[i3].homeX = (short)pitWorkers[i3].x;
			}
		    }
		    if(i3 % 2 != 0)
			pitWorkers[i3].y = (horizonY + 58) - 10;
		    else
			pitWorkers[i3].y = (horizonY + 58) - 0;
		    if(i3 == 0)
		    {
			pitWorkers[i3].loadImages(crewVariant);
			pitWorkers[i3].playScript(6, false);
			pitWorkers[i3].y = (horizonY + 58) - 20;
		    } else
		    if(i3 == 4)
		    {
			pitWorkers[i3].alive = true;
			pitWorkers[i3].y = pitPlayer.y;
		    }
		    pitWorkers[i3].start();
		}

		canvas.addLoadProgress(20);
		RacingCanvas.pitStopLoading = false;
		if(pitRound < 1)
		    RacingCanvas.loadCar(7);
		hideHud = false;
		canvas.setCurrentForm(null);
		pitIndex = 4;
		pitState = 6;
		return;
	    }

	case 1:
	    if(pitSlideIn)
	    {
		// While the curtain slides in nothing else moves.
		slideBanner(true);
		return;
	    }
	    if(!pitDone)
	    {
		if(pitPlayer.x <= RacingCanvas.centerX)
		{
		    if(pitPlayer.animId == -1)
			pitDone = true;
		    else
		    if(pitPlayer.animId != 1)
		    {
			pitPlayer.velX = 0;
			pitPlayer.playScript(1, false);
		    }
		}
		pitPlayer.update();
		return;
	    }
	    if(slideBanner(false))
	    {
		pitPlayer.y = horizonY + 58;
		pitPlayer.playScript(2, false);
		pitWorkers[4].alive = true;
		pitWorkers[4].y = pitPlayer.y - 0;
		pitWorkers[4].playScript(3, false);
		if(pitRound < 1)
		{
		    overlayIndex = 7;
		    messageLines = TextWrapper.wrap(RacingCanvas.hudTexts[28], screenWidth - 20, 2);
		}
		pitBannerX = screenWidth;
		hideHud = true;
		pitState++;
		return;
	    }
	    break;

	case 2:
	    if(pitSlideIn)
	    {
		if(slideBanner(true))
		{
		    pitX = RacingCanvas.centerX;
		    // The state-2 timer runs pitTiming[0] times 14 ticks.
		    pitTimer = pitTiming[0] * 14;
		    hideHud = true;
		}
	    } else
	    {
		pitTimer--;
		if(pitTimer < 0)
		    pitDone = true;
	    }
	    if(pitDone)
	    {
		if(slideBanner(false))
		{
		    pitTimer = 0;
		    for(int i1 = 0; i1 < pitCrew.length; i1++)
		    {
			// On leaving state 2 all workers show, except that for car 0 only worker 0 starts, the
			// rest following one by one in state 5.
			pitCrew[i1].playScript(i1 == 0 ? 0 : 2, false);
			if(RacingCanvas.selectedCar == 0 && i1 > 0)
			    pitWorkers[i1].alive = false;
			else
			    pitWorkers[i1].alive = true;
		    }

		    if(pitRound < 1)
		    {
			overlayIndex = 7;
			messageLines = TextWrapper.wrap(RacingCanvas.hudTexts[29], screenWidth - 20, 2);
		    }
		    pitIndex = 4;
		    pitDone = true;
		    pitState = 5;
		    return;
		}
		break;
	    }
	    for(int i1 = 0; i1 < pitCrew.length; i1++)
		pitCrew[i1].update();

	    return;

	case 3:
	    if(pitSlideIn)
	    {
		if(slideBanner(true) && pitRound < 1)
		{
		    pitRound++;
		    overlayIndex = 7;
		    messageLines = TextWrapper.wrap(RacingCanvas.hudTexts[30], screenWidth - 20, 2);
		}
	    } else
	    {
		for(int i1 = 0; i1 <= pitIndex; i1++)
		    pitCrew[i1].update();

	    }
	    if(pitDone && slideBanner(false))
	    {
		hideHud = false;
		pitState++;
	    }
	    hideHud = false;
	    return;

	case 4:
	    if(pitSlideIn)
		slideBanner(true);
	    if(pitDone && slideBanner(false))
	    {
		for(int i1 = 0; i1 < pitCrew.length; i1++)
		{
		    // Each revealed crew member whose animation matches its outcome scores 50 points and
		    // plays a success script; others play a failure script.
		    if(pitCrew[i1].animId == pitOutcomes[i1] && i1 <= pitIndex)
		    {
			scores[2] += 50;
			pitWorkers[i1].playScript(i1 % 2 != 0 ? 9 : 7, false);
		    } else
		    {
			pitWorkers[i1].playScript(i1 % 2 != 0 ? 10 : 8, false);
		    }
		    pitWorkers[i1].update();
		}

		pitWorkers[0].playScript(6, false);
		pitWorkers[0].update();
		pitTimer = 0;
		pitState++;
		return;
	    }
	    break;

	case 5:
	    if(pitSlideIn)
	    {
		if(slideBanner(true))
		{
		    // Pit time is the sum of the workers' script lengths for car 0, whose workers act one
		    // after another, or the longest for other cars, plus 15 and a further 40 for other
		    // cars; lengths 29 and 25 give max(10, 8) + 15 + 40 = 65 ticks.
		    pitX = RacingCanvas.screenW;
		    pitTimer = 0;
		    for(int i1 = 0; i1 < 5; i1++)
		    {
			if(RacingCanvas.selectedCar == 0)
			{
			    pitTimer += (pitWorkers[i1].activeScript.length - 9) / 2;
			} else
			{
			    int i2;
			    if((i2 = (pitWorkers[i1].activeScript.length - 9) / 2) > pitTimer)
				pitTimer = i2;
			}
		    }

		    pitTimer += 15;
		    if(RacingCanvas.selectedCar != 0)
			pitTimer += 40;
		    pitTotal = pitTimer;
		}
	    } else
	    if(!pitDone)
	    {
		pitTimer--;
		if(pitTimer <= 0)
		    pitDone = true;
		else
		if(pitTimer < 15)
		{
		    // The car plays animation 3 in the last 15 ticks.
		    if(pitPlayer.animId != 3)
			pitPlayer.playScript(3, false);
		} else
		{
		    for(int i1 = 0; i1 < 5; i1++)
		    {
			if(RacingCanvas.selectedCar == 0)
			{
			    if(pitWorkers[i1].alive)
			    {
				pitWorkers[i1].update();
				if(pitWorkers[i1].animId == -1 && i1 + 1 < 5)
				{
				    pitWorkers[i1].alive = false;
				    pitWorkers[i1 + 1].alive = true;
				}
			    }
			} else
			{
			    // Workers of other cars walk one pixel per tick 20 pixels towards the car, play
			    // their script, then walk back home.
			    int reach = pitWorkers[i1].facing == 3 ? 20 : -20;
			    if(pitWorkers[i1].animId != -1 && pitWorkers[i1].x != pitWorkers[i1].homeX + reach)
			    {
				if(pitWorkers[i1].facing == 3)
				{
				    pitWorkers[i1].x++;
				    if(pitWorkers[i1].x > pitWorkers[i1].homeX + reach)
					pitWorkers[i1].x = pitWorkers[i1].homeX + reach;
				} else
				{
				    pitWorkers[i1].x--;
				    if(pitWorkers[i1].x < pitWorkers[i1].homeX + reach)
					pitWorkers[i1].x = pitWorkers[i1].homeX + reach;
				}
			    } else
			    {
				pitWorkers[i1].update();
			    }
			    if(pitWorkers[i1].animId == -1 && pitWorkers[i1].x != pitWorkers[i1].homeX)
			    {
				if(pitWorkers[i1].facing == 3)
				{
				    pitWorkers[i1].x--;
				    if(pitWorkers[i1].x < pitWorkers[i1].homeX)
					pitWorkers[i1].x = pitWorkers[i1].homeX;
				} else
				{
				    pitWorkers[i1].x++;
				    if(pitWorkers[i1].x > pitWorkers[i1].homeX)
					pitWorkers[i1].x = pitWorkers[i1].homeX;
				}
			    }
			}
		    }

		}
		Sprite.updateAll(rivals, false);
	    }
	    if(pitDone && slideBanner(false))
	    {
		pitPlayer.velX = -5;
		pitPlayer.y = horizonY + 38;
		pitPlayer.playScript(0, false);
		pitState++;
	    }
	    pitPlayer.update();
	    return;

	case 6:
	    if(pitSlideIn)
	    {
		slideBanner(true);
		return;
	    }
	    if(!pitDone)
	    {
		pitPlayer.update();
		// The stop ends once the car's box has fully left the screen on the left.
		if(pitPlayer.x + pitPlayer.getBoxRight() < 0)
		{
		    pitDone = true;
		    finishPitStop();
		}
	    }
	    break;

	default:
	    break;
	}
    }

    /**
     * Clears pit-stop images and sprites and resets the pit flags and the player's health; it
     * tests pitPlayer and the worker arrays for null, so it also runs when no pit stop has
     * happened.
     */
    private final void updatePitStopReset()
    {
	GMIDlet.imageCache[24] = null;
	GMIDlet.imageCache[25] = null;
	GMIDlet.imageCache[26] = null;
	if(pitPlayer != null)
	    pitPlayer.unloadImages();
	if(pitWorkers != null && pitCrew != null)
	{
	    for(int i = 0; i < pitCrew.length; i++)
	    {
		pitWorkers[i].unloadImages();
		pitCrew[i].animId = -1;
		pitCrew[i].unloadImages();
	    }

	}
	if(pitStarted && pitFinished)
	    RacingCanvas.releaseCars();
	drawing = true;
	hideHud = false;
	inPitStop = false;
	pitState = -1;
	pitIndex = 0;
	pitStarted = false;
	pitFinished = false;
	if(playerCar != null)
	    playerCar.health = 100;
    }

    /**
     * Ends a pit stop: the same cleanup, full repair, undamaged speeds, the car moved back by
     * playerOffset and 50 distance units on, the warning hidden, a message with the pit time,
     * fresh road rows and a 21-tick boost.
     */
    private final void finishPitStop()
    {
	GMIDlet.imageCache[24] = null;
	GMIDlet.imageCache[25] = null;
	GMIDlet.imageCache[26] = null;
	pitPlayer.unloadImages();
	for(int i = 0; i < pitCrew.length; i++)
	{
	    pitWorkers[i].unloadImages();
	    pitCrew[i].animId = -1;
	    pitCrew[i].unloadImages();
	}

	if(pitStarted && pitFinished)
	    RacingCanvas.releaseCars();
	drawing = true;
	hideHud = false;
	inPitStop = false;
	pitState = -1;
	pitIndex = 0;
	pitStarted = false;
	pitFinished = false;
	playerCar.health = 100;
	for(int j = 0; j < 4; j++)
	    partHealth[j] = 100;

	if(topSpeed != normalTop)
	{
	    topSpeed = normalTop;
	    baseSpeed = getAdjustedValue(0, RacingCanvas.selectedCar, false);
	    targetSpeed = baseSpeed;
	}
	playerCar.x -= playerOffset;
	playerCar.distance += 50;
	playerCar.distanceFine = playerCar.distance << 4;
	playerCar.update();
	markerSprite.animId = -1;
	currentMessage = createMessage(10, 1, RacingCanvas.centerX, playerCar.y + cameraY);
	reverseSide = false;
	updateTrack();
	setBoost();
	boostTimer = 21;
    }

    /**
     * Draws the pit screen for pitState, with the curtain shown while it slides and the state's
     * sprites once it is open.
     */
    private final void drawPitStop()
    {
	switch(pitState)
	{
	case 1:
	    if(!pitSlideIn)
	    {
		if(pitWorkers[4] != null)
		    pitWorkers[4].draw(0, 0);
		if(pitPlayer != null)
		{
		    pitPlayer.draw(0, 0);
		    return;
		}
		break;
	    }
	    drawPitCurtain();
	    return;

	case 2:
	    Util.log.println(" minigame Index.MINIGAME_STATE_2_SHOW_ELEMENTS ");
	    if(!pitSlideIn)
	    {
		for(int i = 0; i < 5; i++)
		    pitCrew[i].draw(0, 0);

	    }
	    drawPitCurtain();
	    if(!pitSlideIn && !pitDone)
	    {
		// The time bar is the remaining fraction of the state-2 timer in 16.16 fixed point; half
		// the time left on a 240-wide screen gives 32768 * 230 >> 16 = 115 pixels.
		int barWidth = (pitTimer << 16) / (pitTiming[0] * 14) * (RacingCanvas.screenW - 10) >> 16;
		int barHeight = RacingCanvas.screenH - GMIDlet.getImageHeight(41) - curtainY[0] - 10;
		GMIDlet.g.setColor(11867136);
		GMIDlet.g.drawRect(5, 5, RacingCanvas.screenW - 10, barHeight);
		GMIDlet.g.setColor(16767744);
		GMIDlet.g.fillRect(6, 6, barWidth - 1, barHeight - 1);
		GMIDlet.g.setColor(13016609);
		GMIDlet.g.fillRect(6, 6, barWidth - 1, 2);
		GMIDlet.g.fillRect(6, (6 + barHeight) - 4, barWidth - 1, 3);
		GMIDlet.g.setColor(16772471);
		GMIDlet.g.fillRect(6, 10, barWidth - 1, 2);
		return;
	    }
	    break;

	case 3:
	    if(!pitSlideIn)
	    {
		int arrowX = (245 < RacingCanvas.screenW ? (RacingCanvas.screenW - 245) / 2 : 0) + (49 - GMIDlet.getImageWidth(31)) / 2;
		for(int i = 0; i <= pitIndex; i++)
		    pitCrew[i].draw(0, 0);

		GMIDlet.drawTileImage(31, arrowX + pitIndex * 49, RacingCanvas.centerY - 35 - GMIDlet.getImageHeight(31) / 2, 1, 2, 0, 0);
		GMIDlet.drawTileImage(31, arrowX + pitIndex * 49, RacingCanvas.centerY + 35, 1, 2, 0, 1);
		if(!pitDone)
		{
		    // The banner text scrolls 4 pixels per frame and restarts at the right edge once it
		    // has fully left the left edge.
		    pitBannerX -= 4;
		    if(pitBannerX + FontUtil.stringWidth(2, RacingCanvas.hudTexts[62]) <= 0)
			pitBannerX = screenWidth;
		    Util.log.println("eeeeeeeeeeeeeeee");
		    FontUtil.drawText(2, RacingCanvas.hudTexts[62], pitBannerX, curtainY[0], 36);
		}
	    }
	    drawPitCurtain();
	    return;

	case 4:
	    if(!pitSlideIn)
	    {
		int halfIcon = GMIDlet.getImageHeight(42) / 2;
		for(int i = 0; i < pitCrew.length; i++)
		{
		    // Each crew member shows its target outcome frame above and, once revealed, icon 0 or
		    // 1 for a match or miss and its live animation below.
		    int anim = pitCrew[i].animId;
		    pitCrew[i].selectFrame(pitOutcomes[i], 0);
		    pitCrew[i].draw(0, -49);
		    if(i <= pitIndex)
		    {
			GMIDlet.drawTileImage(42, pitCrew[i].x - halfIcon, RacingCanvas.centerY - halfIcon, 8, 1, anim == pitOutcomes[i] ? 0 : 1, 0);
			pitCrew[i].playScript(anim, false);
			pitCrew[i].update();
			pitCrew[i].draw(0, 49);
		    }
		}

	    }
	    drawPitCurtain();
	    return;

	case 5:
	    if(!pitSlideIn)
	    {
		for(int i = 0; i < 5; i++)
		{
		    if(i == 0 && pitWorkers[0].alive)
		    {
			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(pitWorkers[0].x, pitWorkers[0].y - 6, screenWidth - pitWorkers[0].x, 3);
		    }
		    pitWorkers[i].draw(0, 0);
		}

	    }
	    pitPlayer.draw(0, 0);
	    if(!pitSlideIn && !pitDone)
	    {
		// Elapsed ticks show as ticks / 14 and the remainder scaled to 0 to 99; 21 ticks show
		// 01:50.
		int elapsed = pitTotal - pitTimer;
		String secondsText = (new StringBuffer()).append(elapsed / 14 < 10 ? "0" : "").append(elapsed / 14).toString();
		int hundredths = (elapsed % 14 * 100) / 14;
		String hundredthsText = (new StringBuffer()).append(hundredths < 10 ? "0" : "").append(hundredths).toString();
		String label = RacingCanvas.hudTexts[14 + playerCar.carIndex];
		FontUtil.drawText(1, (new StringBuffer()).append(label).append(": ").append(secondsText).append(":").append(hundredthsText).toString(), RacingCanvas.centerX - FontUtil.stringWidth(1, (new StringBuffer()).append(label).append(": 00:00").toString()) / 2, 15, 20);
		return;
	    }
	    drawPitCurtain();
	    return;

	case 6:
	    if(!pitSlideIn)
	    {
		pitPlayer.draw(0, 0);
		return;
	    }
	    drawPitCurtain();
	    break;

	default:
	    break;
	}
    }

    /**
     * Fills bands 7 pixels tall from curtainY[0] to the bottom and mirrored ones from the top,
     * raising the red part by 5 per band (wrapping at 256), then tiles image 41 along the curtain
     * edges; the lower edge is skipped while a message box is shown.
     */
    private final void drawPitCurtain()
    {
	GMIDlet.g.setColor(2162690);
	for(int y = curtainY[0]; y < RacingCanvas.screenH + 7; y += 7)
	{
	    GMIDlet.g.setColor(GMIDlet.g.getRedComponent() + 5 & 0xff, 0, 0);
	    GMIDlet.g.fillRect(0, RacingCanvas.screenH - y - 7, RacingCanvas.screenW, 7);
	    GMIDlet.g.fillRect(0, y, RacingCanvas.screenW, 7);
	}

	drawRoad(curtainY[0] + GMIDlet.getImageHeight(41));
	if(messageLines == null)
	    drawRoad(RacingCanvas.screenH - curtainY[0]);
    }

    /**
     * Moves the curtain 21 pixels per call and returns true when it is done; opening ends at
     * centerY + 80 and clears pitSlideIn, closing ends below centerY and sets pitDone false and
     * pitSlideIn true for the next state. From centerY 160 opening takes four calls: 181, 202,
     * 223, 244.
     */
    private static boolean slideBanner(boolean slideIn)
    {
	if(slideIn)
	{
	    curtainY[0] += 21;
	    if(curtainY[0] >= RacingCanvas.centerY + 80)
	    {
		pitSlideIn = false;
		return true;
	    }
	} else
	{
	    curtainY[0] -= 21;
	    if(curtainY[0] < RacingCanvas.centerY)
	    {
		pitDone = false;
		pitSlideIn = true;
		return true;
	    }
	}
	return false;
    }

    /**
     * Replaces the current message only when there is none or its priority number is equal or
     * higher, so lower numbers win. messageData holds x, y - 40, age, lifetime (30 unless set
     * here), priority and id; ids 4 to 6 set text only in the tournament, and id 7 is ignored
     * unless car 0 is selected.
     */
    private static String createMessage(int i, int priority, int x, int y)
    {
	if(i == 7 && RacingCanvas.selectedCar != 0)
	    return currentMessage;
	if(currentMessage == null || messageData[4] >= priority)
	{
	    messageData[2] = 0;
	    messageData[3] = 30;
	    messageData[4] = priority;
	    messageData[0] = x;
	    messageData[1] = y - 40;
	    messageData[5] = i;
	    switch(i)
	    {
	    case 0:
		currentMessage = RacingCanvas.hudTexts[6];
		messageData[3] = 100;
		break;

	    case 1:
		currentMessage = RacingCanvas.hudTexts[9];
		messageData[3] = 42;
		break;

	    case 2:
		currentMessage = RacingCanvas.hudTexts[10];
		messageData[3] = 42;
		break;

	    case 3:
		currentMessage = (new StringBuffer()).append(RacingCanvas.hudTexts[8]).append(" +1").toString();
		break;

	    case 4:
		if(RacingCanvas.tournamentOn)
		    currentMessage = (new StringBuffer()).append(RacingCanvas.hudTexts[7]).append(" +1").toString();
		break;

	    case 5:
		if(RacingCanvas.tournamentOn)
		    currentMessage = (new StringBuffer()).append(RacingCanvas.hudTexts[11]).append(": +").append(100).toString();
		break;

	    case 6:
		if(RacingCanvas.tournamentOn)
		    currentMessage = (new StringBuffer()).append(RacingCanvas.hudTexts[11]).append(": -").append(50).toString();
		break;

	    case 7:
		currentMessage = RacingCanvas.hudTexts[5];
		break;

	    case 8:
		currentMessage = RacingCanvas.hudTexts[22];
		break;

	    case 9:
		currentMessage = RacingCanvas.hudTexts[58];
		break;

	    case 10:
		// The pit time shows as pitTotal / 14 and the remainder scaled to 0 to 99: 65 ticks give
		// 4:64.
		currentMessage = (new StringBuffer()).append(RacingCanvas.hudTexts[61]).append(" ").append(pitTotal / 14).append(":").append((pitTotal % 14 * 100) / 14).toString();
		break;

	    case 11:
		currentMessage = RacingCanvas.hudTexts[63];
		break;

	    default:
		break;
	    }
	}
	return currentMessage;
    }

    /**
     * Returns a random value from low up to but not including high, swapping the bounds with XOR
     * first when they are reversed; (3, 7) gives 3 to 6 and (5, 2) gives 2 to 4.
     */
    public static final int randomBetween(int low, int high)
    {
	if(high == low)
	    return high;
	if(low > high)
	{
	    int mix = low ^ high;
	    high ^= mix;
	    low = mix ^ high;
	}
	return low + Math.abs(RacingCanvas.random.nextInt() % (high - low));
    }

    /**
     * Signed distance from second to first around the lap: when one is within window of the start
     * and the other within window of the end, the gap is measured through the lap line. With
     * trackLength 1000 and window 100, first 20 and second 950 give 70, and the reverse gives -70.
     */
    public static final int trackDistance(int first, int second, int window)
    {
	int distance;
	if(first >= 0 && second > trackLength - window && first < window)
	    distance = trackLength - second + first;
	else
	if(second >= 0 && first > trackLength - window && second < window)
	    distance = -(trackLength - first + second);
	else
	    distance = first - second;
	return distance;
    }

    /**
     * Chooses the steering animation base and applies the sideways speed: 1 on a straight segment
     * (laneChart code 0, with half strength below velocity 40), otherwise 3 at baseSpeed or while
     * sliding (which adds 2 strength), 2 above 40 and 1 below. A car facing the other way
     * mid-animation stores the turn in pendingTurn for update to apply later.
     */
    private static int steer(int base, int amount, boolean toLeft)
    {
	int phase = playerCar.animId % 4;
	int anim;
	if(laneChart[playerCar.segmentIndex] == 0)
	{
	    if(playerCar.velocity < 40)
		amount /= 2;
	    anim = 1;
	} else
	{
	    boolean sliding = phase == 3;
	    if(playerCar.velocity >= baseSpeed && !sliding)
		anim = 3;
	    else
	    if(sliding)
	    {
		anim = 3;
		amount += 2;
	    } else
	    if(playerCar.velocity > 40)
		anim = 2;
	    else
		anim = 1;
	}
	int wantedFacing = toLeft ? 3 : 1;
	if(playerCar.computeFacing() != wantedFacing && phase != 0)
	{
	    pendingTurn = playerCar.animId;
	    pendingTurnAmount = (toLeft ? -1 : 1) * amount;
	} else
	{
	    playerCar.setVelocity((toLeft ? -1 : 1) * amount, 0);
	}
	return anim;
    }

    /**
     * Orders cars by lap and distance, leader first, with a bubble sort on keys currentLap << 16 |
     * distance (trackPos for the player); lap 1 at 10 (65546) beats lap 0 at 900. Distances must
     * stay below 65536.
     */
    private void rankRacers()
    {
	int count;
	int keys[] = new int[count = cars.length];
	for(int i = 0; i < count; i++)
	{
	    Sprite sprite = cars[i];
	    keys[i] = (sprite == playerCar ? trackPos : sprite.distance) | sprite.currentLap << 16;
	}

	boolean swapped;
	do
	{
	    swapped = false;
	    count--;
	    for(int j = 0; j < count; j++)
		if(keys[j] < keys[j + 1])
		{
		    Sprite sprite = cars[j];
		    cars[j] = cars[j + 1];
		    cars[j + 1] = sprite;
		    int key = keys[j];
		    keys[j] = keys[j + 1];
		    keys[j + 1] = key;
		    swapped = true;
		}

	} while(swapped);
    }

    /**
     * Tiles image 41 across the screen width at y.
     */
    private static final void drawRoad(int y)
    {
	int imageWidth = GMIDlet.getImageWidth(41);
	for(int x = 0; x < screenWidth; x += imageWidth)
	    GMIDlet.drawImage(41, x, y, 36);

    }

    /**
     * Boosts to topSpeed for 42 ticks and quadruples accelRate; a second call during a boost
     * quadruples it again, and the end of the boost in update restores baseAccel outright.
     */
    private final void setBoost()
    {
	targetSpeed = topSpeed;
	boosting = true;
	boostTimer = 42;
	accelRate <<= 2;
    }

    /**
     * Non-zero for three painted frames after an obstacle hit.
     */
    public byte rowsAhead;
    /**
     * Skid frame count up to 12, then stepped to 18 by paint and reset.
     */
    public byte lapState;
    public int cachedMark;
    /**
     * Builds while the shown speed lags cachedMark; above 100 the car stops and at 200 the result
     * form changes.
     */
    public short damage;
    public long elapsedMillis;
    public int lapSeconds;
    public int seconds;
    public int minutes;
    private static final int cloudYOffsets[] = {
	22, 17, 6
    };
    private static final int hillYOffsets[] = {
	22, 44, 50
    };
    public static Sprite cars[];
    /**
     * Distance ahead shown by each road row, row 0 at 1 up to 340 for the last row; its last entry
     * sets bandIndex's length.
     */
    public static final short segmentSteps[] = {
	1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 
	6, 7, 7, 8, 8, 9, 10, 10, 11, 12, 
	12, 13, 14, 15, 16, 17, 17, 18, 19, 20, 
	22, 23, 24, 25, 27, 28, 30, 32, 34, 36, 
	38, 40, 43, 47, 50, 54, 59, 65, 71, 80, 
	90, 102, 119, 143, 177, 233, 340
    };
    /**
     * Per-row divisor for updateTrack's 128-scaled sums; 128 leaves near rows at 1:1 and larger
     * values damp far rows.
     */
    private static final short stepDivisors[] = {
	128, 128, 128, 128, 128, 129, 129, 129, 129, 129, 
	130, 130, 130, 130, 131, 131, 131, 131, 132, 132, 
	132, 133, 133, 133, 134, 134, 134, 135, 135, 135, 
	136, 136, 137, 137, 138, 139, 139, 140, 141, 142, 
	142, 143, 145, 146, 147, 149, 151, 153, 156, 159, 
	163, 168, 175, 184, 198, 221, 263
    };
    /**
     * Light or dark texture choice per row, indexed by row plus trackPos & 7.
     */
    private static final byte curveTable[] = {
	0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 
	0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 
	1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 
	1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 
	0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 
	0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 
	0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 
	0
    };
    /**
     * Steering strength per 10 units of velocity.
     */
    private static final byte steerStrengths[] = {
	3, 5, 5, 7, 8, 10, 11, 12, 13, 14, 
	15, 16, 17
    };
    private static int turnDelay = 10;
    /**
     * Maps a distance ahead to the road row that shows it; built once in resetRace.
     */
    public static byte bandIndex[] = null;
    public static int roadLength;
    private static int cameraX;
    private static int cameraY;
    private static int horizonY;
    /**
     * Slot 0 counts kind-0 pickups, slot 1 stored boosts and slot 2 points.
     */
    public static int scores[] = new int[3];
    /**
     * Points per finishing rank, scaled by 100 in displayResult.
     */
    public static final int placementPoints[] = {
	10, 8, 6, 4, 2, 0
    };
    public static int savedCounters[] = new int[6];
    private RacingCanvas canvas;
    public boolean suspended;
    public boolean inputLocked;
    public static int currentTime;
    public static int frameCount;
    public static int stateIndex;
    public static int translateX;
    public static int topBarHeight;
    public static int screenWidth;
    public static int viewHeight;
    public long pausedTime;
    public long pauseStart;
    public int roadColor;
    public int grassColor;
    public int barrierWidth;
    public static int playerOffset;
    public int roadWidth;
    public int roadScale;
    public static int visibleRows;
    public static int baseAngle;
    public Image obstacleImages[];
    public byte obstacleData[][];
    public byte obstacleKinds[];
    public static int trackLength;
    /**
     * Per track step sideways push; update adds it to roadShift and steerOffset.
     */
    public static byte segmentLengths[];
    public static byte segmentCurves[];
    public byte obstacleTypes[];
    public short rowMarkers[];
    public short obstaclePositions[];
    /**
     * One code per map segment, giving its length and turn in drawTrackMap; code 0 is treated as
     * straight by steer.
     */
    public static byte laneChart[];
    /**
     * Lateral road centre that the player's x is measured against.
     */
    public static int roadShift;
    /**
     * Sideways drift gathered from curves, taken back off the car's target x when it runs
     * straight.
     */
    public static int steerOffset;
    public static int obstacleCount;
    public static Sprite playerCar;
    public static int minLeft;
    public static int maxRight;
    public static int initLeft;
    public static int initRight;
    public static Sprite rivals[];
    public static int firstTypeId;
    public static byte tuneTable[];
    public static byte auxTable[];
    public static int totalLaps;
    public static byte direction;
    public static boolean abilityFlags[] = new boolean[6];
    /**
     * Flags 0 to 5 enable the special handling in update and checkTrackItem.
     */
    public static boolean keysHeld[];
    public static int boostCharge;
    public static boolean reverseSide;
    public static int brakeTimer = -1;
    /**
     * Message x, y, age, lifetime, priority and id, as set by createMessage.
     */
    public static int messageData[] = new int[6];
    public static String currentMessage = null;
    public int curveBit;
    public int trackPos;
    public int trackPosFine;
    public int lastTrackPos;
    public static int rowCount;
    public static int turnSide = -1;
    public static Sprite2 markerSprite;
    public static RaceGame current;
    private int listTop;
    public String messageLines[];
    private int listHeight = -1;
    public static int nextHoldFrame;
    private int obstacleCursor;
    public int checkIndex;
    public static byte tuneLevel;
    private int turnTimer;
    public int steerDir;
    public static int baseSpeed;
    public static int topSpeed;
    public static int normalTop;
    public static int partHealth[] = new int[4];
    public static int hitCooldown;
    public static int accelRate;
    public static int baseAccel;
    public static int targetSpeed;
    public int boostTimer;
    public boolean boosting;
    public int slowTimer;
    /**
     * Animation whose turn steer deferred, or -1.
     */
    public static int pendingTurn = -1;
    public static int pendingTurnAmount;
    private boolean obstacleActive;
    private boolean sideOut;
    /**
     * Start and end of the marked stretch measured ahead of the car; markerTo -1 leaves it open.
     */
    private int markerFrom;
    private int markerTo;
    private int markerParity;
    private int markerColorA;
    private int markerColorB;
    private static int clipTop;
    /**
     * Marker height per row, rebuilt by updateTrack each tick.
     */
    private byte markRow[];
    private int turnCounter;
    private int turnDirection;
    public int markerBaseY;
    public static int stripStart[] = new int[7];
    public static int stripEnd[] = new int[7];
    public static int skidHeight = 0;
    private static final byte crewVariants[] = {
	0, 2, 0, 1, 2, 0
    };
    public int rowY[];
    public int rowX[];
    /**
     * Obstacle index plus 1 per row, a second one in the upper 16 bits.
     */
    public int rowObstacles[];
    private int rowFlags[];
    public static Sprite2 hudSprite;
    public static boolean inPitStop = false;
    public static Sprite2 pitCrew[] = new Sprite2[5];
    public static int pitOutcomes[];
    /**
     * Pit-stop state; -1 when no stop is running.
     */
    public static byte pitState = -1;
    public static byte pitIndex = 0;
    public static boolean pitSlideIn = true;
    public static boolean pitDone = false;
    /**
     * Curtain edge y; only entry 0 moves after state 0.
     */
    public static int curtainY[] = new int[2];
    public static int pitX;
    public static int pitTimer;
    public static int pitTotal;
    public static byte pitTiming[];
    public static byte pitActionDelays[];
    public static Sprite2 pitPlayer;
    public static Sprite2 pitWorkers[];
    /**
     * Map dot colour per carIndex, six entries.
     */
    public static int racerColors[] = {
	15883304, 14751775, 16765441, 3170446, 13836126, 10526623
    };
    public static int stepSize;
    public static int mapOffset[];
    public static byte pitRound;
    public static Sprite2 smokeSprite;
    private boolean drawing;
    public boolean raceActive;
    public boolean finishShown;
    public static Image speedImage;
    public static Image lapImage;
    public int messageFontId;
    public String promptLines[];
    public static int hudExtra;
    public int inputKeys;
    /**
     * Raised by setScriptPayload, lowered when a script finishes; scripts run only while it is
     * above 0.
     */
    private static int activeScripts = 0;
    private boolean exitRequested = false;
    public boolean initialized;
    public Sprite2 sideFlameA;
    public Sprite2 centerFlameA;
    public Sprite2 sideFlameB;
    public Sprite2 centerFlameB;
    public Sprite2 sideFlameC;
    public Sprite2 centerFlameC;
    public static int flameTemplate = -1;
    public boolean flashPending;
    public Sprite2 bonusSprite;
    public int bonusTimer;
    public boolean hideHud;
    public boolean countdownMode;
    private static int levelExtraLength;
    private static byte levelExtra[];
    private static byte pitLayout[];
    private byte extraDataA[];
    private byte extraDataB[];
    private static int overlayIndex;
    private static boolean pitStarted;
    private static boolean pitFinished;
    public int pitBannerX = 0;
    public boolean paused = false;
    public static Image buttonImage = null;
    public boolean loading;
    /**
     * Per script: cursor, countdown, passes, repeat count, then opcode and wait pairs with
     * operands.
     */
    public static short scripts[][];
    public static Object scriptPayloads[];
    private boolean waitingInput;
    public int playSoundId;
    public int endScriptA;
    public int endScriptB;
    public boolean scriptBreak;
    /**
     * Each drop packs x, y and length as drawRain reads them.
     */
    public static int rainDrops[] = new int[300];
    /**
     * Weather phase cycling 0 to 3.
     */
    private byte weatherState = 0;
    private byte weatherType;
    private int weatherPeriod;
    private int weatherTimer = -1;
    private int weatherDrift;
    private int weatherDriftMax;

}
