/*
 * Animated game sprites are built from per-type templates. readFrames fills a template with frame
 * geometry and animation scripts, and copies made through copyFrom, attrs or the constructors
 * share its frame data. Each update runs the active and auxiliary scripts, which set velocity and
 * frame, then moves the sprite and ages it against its life time. draw maps each visible part of
 * the current frame to a fragment in the shared GMIDlet tables and blits it, with offsets mirrored
 * by facing. loadImages and unloadImages fill and clear the shared image cache for the fragments
 * the frames use. allocate must run and the template slots must be filled before any instance is
 * copied.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class Sprite2 {

	// Scripts
	public short[] activeScript;
	/**
	 * Script arrays use the layout described on runScript; an entry of animations becomes active
	 * through playScript, and activeScript is cleared when it finishes.
	 */
	public short[] auxScript;

	// -- Public fields
	public int posX;
	public int posY;
	public int velX;
	/**
	 * Velocities are added to the position once per update, so they are in position units per
	 * tick.
	 */
	public int velY;

	public int startVelX = 0;
	public int startVelY = 0;

	public int maxVelX = 200;
	public int maxVelY = 5;

	/**
	 * A value of zero or less means the sprite never expires by age; a positive value makes update
	 * kill and stop it once tickCount passes it.
	 */
	public int lifeTime = -1;
	public int tickCount = 0;

	public boolean alive = true;

	public short startX;
	public short startY;

	/**
	 * Stored as 100 times the attribute byte read in attrs.
	 */
	public int mass = 100;

	public boolean running = false;

	// Current variant (color / skin...)
	public int variant;

	// -- Current facing
	public int facing;

	// -- Forced facing, if not -1
	public int forcedFacing = -1;

	// -- Animation currently running
	public int scriptIndex = -1;

	// -- Current frame
	public int frame;

	// -- Part visibility masks
	public int partMask = -1;
	/**
	 * Indexed by frame, then by maskIndex; rows stay null for frames loaded without masks, and
	 * draw then falls back to partMask.
	 */
	public int[][] partMasks;

	public int maskIndex = -1;

	// -- Templates, one per sprite type
	public static Sprite2[] templates;
	public int typeId;
	private boolean flipped = false;
	// -- Animations
	public short[][] animations;
	/**
	 * Each frame is a 5-byte header (facing mode, then box left, top, right, bottom) followed by 4
	 * bytes per part: signed x and y offsets and a big-endian fragment index.
	 */
	public byte[][] frameData;

	// -- Instances
	public int instances = 0;

	static {
		new Random(Util.seed());
	}

	public final void loadImages(int variantIdx) {
		// Shifts by 8 + variantIdx, so variant 0 is bit 8 and variant 2 is bit 10; bits from 8
		// upward of a variant-count entry are tested as per-variant flags.
		short requestedMask = (short) (1 << 8 + variantIdx);

		// Only templates that have been copied at least once load anything.
		if (instances > 0) {
			for (int frameIx = 0; frameIx < frameData.length; frameIx++) {
				byte[] frameBytes = frameData[frameIx];

				int j = 5;

				while (j < frameBytes.length) {
					// skip the part offsets, then read the fragment index
					j += 2;
					// Each fragment is 5 bytes in GMIDlet.fragmentData; byte 4 is the base image
					// slot.
					int fragIx = (short) ((frameBytes[j++] & 0xff) << 8) | (frameBytes[j++] & 0xff);

					int imgId = GMIDlet.fragmentData[fragIx * 5 + 4] & 0xff;

					int variants = GMIDlet.imageColorVariantsCnt[imgId] & 0x7f;// variants
																				// count
					int variantMask;

					// A negative index selects every variant: with 3 variants the mask holds bits
					// 8, 9 and 10.
					if (variantIdx < 0) {
						variantMask = 0;
						for (int i = 0; i < variants; i++) {
							variantMask = (short) (variantMask | (short) (1 << 8 + i));
						}
					} else if (variants - 1 < variantIdx) {
						int variantIx = variants > 0 ? variants - 1 : variantIdx;
						variantMask = (short) (1 << 8 + variantIx);
					} else {
						variantMask = requestedMask;
					}

					// The fragment is skipped when any selected variant flag is already set on its
					// image entry.
					if((GMIDlet.imageColorVariantsCnt[imgId] & variantMask) != 0) {
						continue;
					}
					
					int imageNum;

					// Image numbers are relative to GMIDlet.imageCount; number 14 is replaced per
					// level index before the exclusion list is checked.
					if ((imageNum = imgId - GMIDlet.imageCount) == 14) {
						switch (RacingCanvas.levelIndex) {

						// these levels use image 15 in place of image 14
						case 2:
						case 3:
						case 4:
						case 6:
						case 8:
						case 9:
						case 10:
							imageNum = 15;
							break;
						}
					}

					try {

						// only images outside this list are loaded here
						if (GMIDlet.imageCache[imgId] == null && imageNum != 46 && imageNum != 0 && imageNum != 1 && imageNum != 2
								&& imageNum != 3 && imageNum != 4 && imageNum != 5 && imageNum != 6 && imageNum != 7 && imageNum != 8
								&& imageNum != 9 && imageNum != 10 && imageNum != 11 && imageNum != 12 && imageNum != 13 && imageNum != 14
								&& imageNum != 16 && imageNum != 17 && imageNum != 18 && imageNum != 19 && imageNum != 20 && imageNum != 21
								&& imageNum != 22 && imageNum != 23 && imageNum != 24 && imageNum != 25 && imageNum != 26 && imageNum != 27
								&& imageNum != 28 && imageNum != 29 && imageNum != 30 && imageNum != 31 && imageNum != 32 && imageNum != 33
								&& imageNum != 34 && imageNum != 35 && imageNum != 36 && imageNum != 37 && imageNum != 38 && imageNum != 39
								&& imageNum != 40 && imageNum != 42 && imageNum != 43 && imageNum != 45 && imageNum != 47 && imageNum != 48
								&& imageNum != 49 && imageNum != 50 && imageNum != 51 && imageNum != 65) {

							// The file loaded always has the _0 suffix and goes into the base
							// slot, and the main car image is loaded again on each such load.
							GMIDlet.imageCache[imgId] = Image.createImage("/s" + imageNum + "_" + 0 + ".png");
							GMIDlet.mainCar = Image.createImage("/" + ("maincar" + ".png"));

						}

					} catch (Exception e) {
						// A failed load is only logged, so the cache slot stays null and the loop
						// goes on with the next part.
						Util.log.println("Error in " + "Sprite->readImgs() to read image file " + "s" + imageNum + "_" +  0 + ".png" + " ::" + e);

					}

				}

			}

		}
	}

	/**
	 * Walks the same part entries as loadImages and releases every cache slot their images use.
	 */
	public final void unloadImages() {

		for (int i = 0; i < frameData.length; i++) {
			byte[] frameBytes = frameData[i];
			int j = 5;

			while (j < frameBytes.length) {
				// skip the part offsets, then read the fragment index
				j += 2;
				int fragIx = (short) ((frameBytes[j++] & 0xff) << 8) | (frameBytes[j++] & 0xff);

				int imgId = GMIDlet.fragmentData[fragIx * 5 + 4] & 0xff;

				short variantInfo = (short) GMIDlet.imageColorVariantsCnt[imgId];
				// With fewer than 2 variants only the base slot is cleared; otherwise the variant
				// images sit in consecutive slots starting at the base, which is also how draw
				// picks them.
				if ((variantInfo & 0x7f) < 2) {
					GMIDlet.imageCache[imgId] = null;
				} else {
					for (int v = 0; v < (variantInfo & 0x7f); v++) {
						GMIDlet.imageCache[imgId + 1 * v] = null;
					}

				}

				// Drops every bit above the low byte, which removes the variant flags tested in
				// loadImages.
				GMIDlet.imageColorVariantsCnt[imgId] &= 0xff;
			}
		}

	}

	public Sprite2() {
	}

	/**
	 * Copies a prototype and counts the new instance on the template of the prototype's type.
	 */
	public Sprite2(Sprite2 prototype) {
		copyFrom(prototype);
	}

	public Sprite2(int typeId) {
		copyFrom(templates[typeId]);
	}

	/**
	 * Reads a type byte, copies that template, then applies a counted list of id-prefixed
	 * attributes; ids without a case consume only their id byte.
	 */
	public void attrs(DataInputStream dis) throws IOException {
		typeId = dis.readByte();
		copyFrom(templates[typeId]);
		variant = 0;
		short numAttrs = dis.readShort();
		while (--numAttrs >= 0) {
			switch (dis.readByte()) {
			case 0: // -- Life time
				lifeTime = dis.readShort();
				break;
			case 1: // -- Starting point X
				startX = dis.readShort();
				break;
			case 2: // -- Starting point Y
				startY = dis.readShort();
				break;
			case 3: // -- Speed start X
				startVelX = dis.readByte();
				break;
			case 4: // -- Speed start Y
				startVelY = dis.readByte();
				break;
			case 5: // -- Alive
				alive = dis.readBoolean();
				break;
			case 8: // -- Max speed X
				maxVelX = dis.readByte();
				break;
			case 9: // -- Mass
				mass = 100 * dis.readByte();
				break;
			case 10: // -- Max speed Y
				maxVelY = dis.readByte();
				break;
			case 11: // -- Variant
				variant = dis.readByte();
				break;
			case 12: // -- Script to run
				scriptIndex = dis.readByte();
				break;
			}
		}
	}

	public final void readFrames(DataInputStream dis) throws IOException {
		// Two leading shorts are read and discarded.
		dis.readShort();
		dis.readShort();
		long longFlags = dis.readLong();
		// Bit 0 of the flags means each frame carries part masks between its header and its part
		// entries.
		boolean hasMasks = (longFlags & 0x01) != 0;

		short numFrames = dis.readShort();
		frameData = new byte[numFrames][];
		for (int i = 0; i < numFrames; i++) {
			byte[] frameBytes;

			short numPieces = dis.readShort();
			// Two plus three header bytes, then 4 bytes per part, for example 3 parts give 17
			// bytes.
			frameBytes = new byte[2 + 3 + numPieces * 4];
			if (hasMasks) {
				dis.readFully(frameBytes, 0, 5);
				short nMasks = dis.readShort();
				if (nMasks > 0) {
					if (partMasks == null) {
						partMasks = new int[numFrames][];
					}
					partMasks[i] = new int[nMasks];
					for (int j = 0; j < nMasks; j++) {
						partMasks[i][j] = dis.readInt();
					}
				}

				// Masks were read out of the stream between header and parts, so the part bytes
				// are read separately at offset 5.
				dis.readFully(frameBytes, 5, frameBytes.length - 5);
			} else {
				dis.readFully(frameBytes);
			}
			frameData[i] = frameBytes;
		}

		short nAnimations = dis.readShort();
		animations = new short[nAnimations][];
		for (int k = 0; k < animations.length; k++) {
			short cmdsCount = dis.readShort();
			byte stepType = dis.readByte(); // step type

			// Nine header slots, then 2 shorts per step for step type 4 and 4 shorts per step for
			// other types.
			short[] script = new short[9 + (stepType == 4 ? 2 : 4) * cmdsCount];
			script[4] = stepType; // step type
			script[3] = dis.readByte(); // play count
			script[5] = dis.readByte(); // end flags
			// Read position and tick counter start at -1, so runScript ignores the script until
			// playScript starts it.
			script[0] = -1;
			script[1] = -1;

			for (int m = 9; m < script.length; m++) {
				script[m] = dis.readShort();
			}

			script[6] = 32767;
			animations[k] = script;
		}
	}

	public final void start() {
		running = true;
		// Restarting clears the age, so lifeTime counts from the latest start.
		tickCount = 0;
	}

	public final void stop() {
		running = false;
	}

	public final boolean collidesWith(Sprite2 other) {
		// Boxes are edge-inclusive: touching edges count as a collision, and left and right
		// already reflect facing.
		if (posX + getBoxRight() >= other.posX + other.getBoxLeft() && posX + getBoxLeft() <= other.posX + other.getBoxRight()
				&& posY + getBoxBottom() >= other.posY + other.getBoxTop()
				&& posY + getBoxTop() <= other.posY + other.getBoxBottom()) {
			return true;
		}
		return false;
	}

	public final boolean draw(int x, int y) {

		// Returns false in every path, so callers cannot use the result to detect that something
		// was drawn.
		if (!running || !alive)
			return false;
		x += this.posX;
		y += this.posY;
		int i, mask;
		facing = computeFacing();
		byte[] frameBytes = this.frameData[this.frame];
		byte facingMode = frameBytes[0];
		i = 5; // part entries follow the 5-byte frame header

		if (this.maskIndex < 0 || this.partMasks == null || this.partMasks[this.frame] == null) {
			mask = this.partMask;
		} else {
			// Each frame can carry several masks, and maskIndex picks one of them.
			mask = this.partMasks[this.frame][this.maskIndex];
		}
		// partBit tracks the current part, so bit n of the mask controls part n and the default -1
		// shows all parts.
		int partBit = 1;

		while (i < frameBytes.length) {
			if ((mask & partBit) != 0) {
				partBit <<= 1;

				int offsetX = frameBytes[i++];
				int offsetY = frameBytes[i++];

				int fragIx = (short) ((frameBytes[i++] & 0xff) << 8) | (frameBytes[i++] & 0xff);

				int fragPos = fragIx * 5;
				int srcX = GMIDlet.fragmentData[fragPos++];
				// Fragment coordinates are stored as unsigned bytes, so negative values are
				// shifted back into 0 to 255.
				if (srcX < 0)
					srcX += 256;
				int srcY = GMIDlet.fragmentData[fragPos++];
				if (srcY < 0)
					srcY += 256;

				byte width = GMIDlet.fragmentData[fragPos++];

				byte height = GMIDlet.fragmentData[fragPos++];

				int imageIndex = GMIDlet.fragmentData[fragPos];

				if (imageIndex < 0)
					imageIndex += 256;
				short variantInfo = (short) GMIDlet.imageColorVariantsCnt[imageIndex];
				// Variant images follow the base slot; a variant at or past the stored count falls
				// back to the base image.
				imageIndex = imageIndex + ((this.variant >= (variantInfo & 0x7f)) ? 0 : this.variant);

				Image mainCar;
				Image image = GMIDlet.imageCache[imageIndex];
				mainCar = GMIDlet.mainCar;

				if (GMIDlet.testMissImage == true)
					Util.log.println(" ImageIndex =  " + imageIndex);

				// Only the part offsets are mirrored; drawRegion below uses transform 0, so the
				// pixels themselves are not flipped.
				if (facingMode == 2 || facingMode == 4 || facingMode == 8) {
					switch (facing) {
					case 2:
						// Facing 2 mirrors vertically: an offset of 4 with height 10 becomes -14.
						offsetY = -offsetY - height;
						break;
					case 3:
						offsetX = -offsetX - width;
						if (this.flipped)
							;
						break;

					}

				}

				int drawX = offsetX + x;
				int drawY = offsetY + y;
				int imageNum = imageIndex - GMIDlet.imageCount;

				// images in this list are not drawn at their frame position
				if (imageNum != 44 && imageNum != 0 && imageNum != 1 && imageNum != 2 && imageNum != 3 && imageNum != 4 && imageNum != 5 && imageNum != 6 && imageNum != 7 && imageNum != 8
						&& imageNum != 9 && imageNum != 10 && imageNum != 11 && imageNum != 12 && imageNum != 13 && imageNum != 16 && imageNum != 17 && imageNum != 18 && imageNum != 19 && imageNum != 20
						&& imageNum != 21 && imageNum != 22 && imageNum != 23 && imageNum != 24 && imageNum != 25 && imageNum != 26 && imageNum != 27 && imageNum != 28 && imageNum != 29 && imageNum != 30
						&& imageNum != 31 && imageNum != 32 && imageNum != 33 && imageNum != 34 && imageNum != 35 && imageNum != 36 && imageNum != 37 && imageNum != 38 && imageNum != 39 && imageNum != 40
						&& imageNum != 42 && imageNum != 43 && imageNum != 45 && imageNum != 47 && imageNum != 48 && imageNum != 49 && imageNum != 50 && imageNum != 51 && imageNum != 65) {
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY are the
					// fragment's top-left corner.
					GMIDlet.g.drawRegion(image, srcX, srcY, width, height, 0, drawX, drawY, 20);

				}

				// image 44 is drawn with its bottom on the canvas centre line
				if (imageIndex - GMIDlet.imageCount == 44) {
					GMIDlet.g.drawRegion(image, srcX, srcY, width, height, 0, drawX, RacingCanvas.centerY - image.getHeight(), 20);
				}

				// Fixed screen row for the main car: with centerY 160 it is 160 + 80 + 50 = 290.
				int centerY = RacingCanvas.centerY + RacingCanvas.centerY / 2 + 50;

				// main car
				if (imageIndex - GMIDlet.imageCount == 12) {
					GMIDlet.g.drawRegion(mainCar, 0, 0, mainCar.getWidth(), mainCar.getHeight(), 0, 
							 RacingCanvas.centerX - mainCar.getWidth() / 2, centerY, 20);
				}

			} else {
				// Hidden parts still advance the byte cursor and the mask bit so later parts stay
				// aligned.
				i += 4;
				partBit <<= 1;

			}

		}
		this.flipped = false;
		return false;
	}

	/**
	 * Picks 0 to 3 from velocity according to the frame's facing mode, with vertical 0 and 2 and
	 * horizontal 1 and 3; a stopped sprite keeps its previous facing where the mode allows.
	 */
	public final int computeFacing() {
		if (forcedFacing >= 0)
			return (facing = forcedFacing);
		int currentFacing = facing;
		switch (frameData[frame][0]) { // facing mode byte
		case 1:
		case 2:
			if (velX != 0) {
				// For example velX -3 gives facing 3 and velX 2 gives facing 1.
				return (velX >= 0) ? 1 : 3;
			} else if ((currentFacing == 1) || (currentFacing == 3)) {
				return currentFacing;
			}
			break;
		case 3:
			if (velY != 0) {
				return (velY >= 0) ? 2 : 0;
			}

			if (currentFacing != 2) {
				currentFacing = 0;
			}

			return currentFacing;
		case 4:
			// Mode 4 follows the larger velocity component, and vertical wins ties, so (2, -2)
			// gives facing 2.
			if (Math.abs(velY) >= Math.abs(velX)) {
				if (velY != 0) {
					return (velY >= 0) ? 2 : 0;
				}
				return currentFacing;
			}
			if (velX != 0) {
				return (velX >= 0) ? 1 : 3;
			} else {
				return currentFacing;
			}
		default:
			return currentFacing;
		}
		// Reached only for modes 1 and 2 when the sprite is stopped and its previous facing was
		// vertical.
		return 3;
	}

	/**
	 * Update the sprite: 1) run the animation scripts to update velocity and
	 * active frame 2) add velocity to position 3) increment the life counter
	 * and stop once the life time is exceeded
	 */
	public void update() {
		if (!running) {
			return;
		}
		// The auxiliary script runs after the active one, so its velocity or frame changes take
		// effect last.
		runScript(activeScript);
		runScript(auxScript);
		posX += velX;
		posY += velY;
		tickCount++;
		if ((lifeTime > 0) && (tickCount > lifeTime)) {
			alive = false;
			stop();
		}
	}

	public final void playScript(int idx, boolean onlyAux) {
		short[] script = animations[idx];
		// Slot 9 is the first step; the tick counter at 0 makes the first runScript call read that
		// step right away.
		script[0] = 9;
		script[2] = 0;
		script[1] = 0;
		if (onlyAux) {
			auxScript = script;
		} else {
			activeScript = script;
			scriptIndex = idx;
		}
	}

	public final void selectFrame(int idx, int frameIdx) {
		short s[] = animations[idx];
		// Only scripts whose steps carry a frame are used; otherwise the frame is left as it is.
		if (((s[4] & 0x10) > 0) || (s[4] == 4)) {
			int pos;
			if (s[4] != 4) {
				// The frame is the fourth short of step frameIdx, or the second short for type 4.
				pos = 9 + 3 + frameIdx * 4;
			} else {
				pos = 9 + 1 + frameIdx * 2;
			}
			frame = s[pos];
		}
	}

	/**
	 * Run a single animation script. Layout: 0 - read position (not running
	 * if not positive) 1 - ticks left in the current step 2 - repeats done 3 -
	 * repeat count (0 = forever) 4 - step type (low nibble: velocity mode;
	 * 0x10 or 4: step carries a frame; 4: no velocity) 5 - end flags 6 -
	 * always 32767 9 - first step
	 */
	public final void runScript(short[] script) {
		if ((script == null) || (script[0] <= 0)) {
			return;
		}
		// The counter is decremented each call, and a new step is read only when it goes from 0 to
		// -1, so a step with n ticks holds for n + 1 calls and a 0-tick step chains straight on to
		// the next step in the same call.
		while (--script[1] == -1) 
                {
			if (script[0] == script.length) {
				// A repeat count of 0 never ends the script, and it keeps looping from slot 9.
				if (++script[2] >= script[3] && script[3] > 0) {
					// all repeats done: apply the end flags and clear the active script
					script[0] = 0;
					if ((script[5] & 2) > 0) {
						alive = false;
					}
					if ((script[5] & 4) > 0) {
						stop();
					}
					if ((script[5] & 0x10) > 0) {
						stopScript(auxScript);
					}
					if ((script[5] & 8) > 0) {
						GameLogic.onScriptEnd(this);
					}
					// Clearing activeScript is limited to the active script; a finished auxiliary
					// script only has its read position set to 0.
					if (script == activeScript) {
						velX = 0;
						velY = 0;
						activeScript = null;
						scriptIndex = -1;
					}
					return;
				}
				script[0] = 9;
				// For step types 2 and 3 the counter is left at -1, so the first step is not read
				// again in that call.
				if (script[4] != 2 && script[4] != 3) {
					script[1] = 0;
				}
			} else {
				script[1] = script[script[0]++];
				int vX = 0, vY = 0;
				if (script[4] != 4) {
					vX = script[script[0]++];
					vY = script[script[0]++];
				}
				if ((script[4] & 0x10) > 0 || script[4] == 4) {
					frame = script[script[0]];
					script[0] = (short) (script[0] + 1);
				}
				// In facing mode 2 a step's x velocity is mirrored when the sprite faces 3.
				if (frameData[frame][0] == 2) {
					if (computeFacing() == 3) {
						vX = -vX;
					}
				}
				switch (script[4] & 0xf) {
				case 0: // set velocity
					velX = vX;
					velY = vY;
					break;
				case 1: // add to velocity
					velX = velX + vX;
					velY = velY + vY;
					break;
				default:
					break;
				}
			}
		}
	}

	public static final void stopScript(short[] script) {
		if (script != null) {
			script[0] = -1;
		}
	}

	/**
	 * X is clamped to plus or minus maxVelX, but Y only to 0..maxVelY: x 250 becomes 200 and y -2
	 * becomes 0.
	 */
	public final void setVelocity(int x, int y) {
		velX = x;
		if (velX > maxVelX) {
			velX = maxVelX;
		} else if (velX < -maxVelX) {
			velX = -maxVelX;
		}
		velY = y;
		if (velY > maxVelY) {
			velY = maxVelY;
		} else if (velY < 0) {
			velY = 0;
		}
	}

	public final void reset() {
		posX = startX;
		posY = startY;
		velX = startVelX;
		velY = startVelY;
		if (animations != null) {
			for (int i = 0; i < animations.length; i++) {
				short s[] = animations[i];
				// A read position of 0 keeps every script idle until playScript runs it again.
				s[0] = 0;
				s[1] = 0;
			}
			scriptIndex = -1;
		}
		forcedFacing = -1;
		facing = computeFacing();
	}

	public final int getBoxLeft() {
		int myfacing = facing;
		if (forcedFacing != -1) {
			myfacing = forcedFacing;
		}
		if (myfacing == 3) {
			// Facing 3 mirrors the box: left becomes the negated right edge, so edges 2 and 10
			// give -10.
			return -frameData[frame][3];
		} else {
			return frameData[frame][1];
		}
	}

	public final int getBoxTop() {
		return frameData[frame][2];
	}

	public final int getBoxRight() {
		int myfacing = facing;
		if (forcedFacing != -1) {
			myfacing = forcedFacing;
		}
		if (myfacing == 3) {
			return -frameData[frame][1];
		} else {
			return frameData[frame][3];
		}
	}

	public final int getBoxBottom() {
		// The stored bottom is exclusive, so one is subtracted to match the inclusive test in
		// collidesWith.
		return frameData[frame][4] - 1;
	}

	public static void allocate(int nTypes) {

		templates = new Sprite2[nTypes];

	}

	public final void copyFrom(Sprite2 prototype) {
		typeId = prototype.typeId;
		variant = prototype.variant;
		frameData = prototype.frameData;
		alive = prototype.alive;
		posX = prototype.posX;
		posY = prototype.posY;
		velX = prototype.velX;
		velY = prototype.velY;
		startX = prototype.startX;
		startY = prototype.startY;
		startVelX = prototype.startVelX;
		startVelY = prototype.startVelY;
		maxVelX = prototype.maxVelX;
		maxVelY = prototype.maxVelY;
		mass = prototype.mass;
		lifeTime = prototype.lifeTime;
		partMasks = prototype.partMasks;

		// The instance count lives on the template, so templates[typeId] must exist before any
		// copy.
		instances = ++templates[typeId].instances;
		if (instances > 1) { // later instances get their own copy of the script state
			animations = new short[prototype.animations.length][];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = new short[prototype.animations[i].length];
				Util.arraycopy(prototype.animations[i], 0, animations[i], 0, animations[i].length);

			}
		} else { // first instance shares the prototype's scripts
			// The first copy shares the template's script arrays and their run state, so playing a
			// script on it also changes the template's state.
			animations = prototype.animations;
		}

		facing = computeFacing();
	}

	public final Image getImage(int idx) {
		byte[] frame = this.frameData[this.frame];
		// Skips the header and the part's two offset bytes to reach its fragment index.
		int i = 5 + idx * 4 + 2;
		int imgId, frag_idx_abs;

		int fragIx = (short) ((frame[i++] & 0xff) << 8) | (frame[i] & 0xff);

		frag_idx_abs = fragIx * 5;

		imgId = GMIDlet.fragmentData[frag_idx_abs + 4] & 0xff;
		// Unlike draw, this adds the variant without comparing it to the stored count.
		return GMIDlet.imageCache[imgId + this.variant];
	}

	public final void getFrameRect(int idx, int[] rect) {
		byte[] frame = this.frameData[this.frame];
		int i = 5 + idx * 4 + 2;
		int frag_idx_abs;

		int fragIx = (short) ((frame[i++] & 0xff) << 8) | (frame[i] & 0xff);

		frag_idx_abs = fragIx * 5;

		// Source x and y are read as unsigned bytes, and width and height are copied as signed
		// bytes; rect needs at least 4 slots.
		rect[0] = GMIDlet.fragmentData[frag_idx_abs + 0] & 0xff;
		rect[1] = GMIDlet.fragmentData[frag_idx_abs + 1] & 0xff;
		rect[2] = GMIDlet.fragmentData[frag_idx_abs + 2];
		rect[3] = GMIDlet.fragmentData[frag_idx_abs + 3];
	}

}
