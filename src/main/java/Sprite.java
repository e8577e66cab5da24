/*
 * Sprite keeps per-frame fragment lists and per-animation step scripts, reads them from a stream
 * into shared prototypes, and lets instances copy a prototype by type index. Call initPrototypes
 * and fill the prototypes before any copy, because copyFrom counts references on prototypes[type].
 * After setSequence arms a script, update runs the main and then the secondary script, which set
 * frameIndex and velocity, and then moves and ages the sprite. draw derives a facing from the
 * frame kind and velocity, picks a transform and a fragment mask, and draws each fragment from the
 * GMIDlet image cache. loadImages and unloadImages fill and clear the cache slots that those
 * fragments name.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Sprite{
  
  //sprite frame animations
  public short[][] animations;
  
  //running scripts 
  public short[] mainAnim;
  /**
   * Runs after mainAnim in update; ending it never clears velocity or currentSeq.
   */
  public short[] secondaryAnim;
  
  //current frame in animations
  public int frameIndex;
  
  //actual direction of sprite
  public int direction;
  
  //direction override, -1 if direction follows movement
  public int forcedDirection = -1;
  
  //actual position
  public int posX, posY;
  
  //velocity
  public int velX, velY;
  
  //velocity at birth time
  public int initVelX = 0, initVelY = 0;
  
  //max velocity
  public int maxVelX = 200, maxVelY = 5;
  
  //max age
  public int maxAge = -1, elapsed = 0;
  
  //is sprite alive, it means if to update and paint sprite
  public boolean alive = true;
  
  //spawn position
  public short spawnX, spawnY;
  
  //speed or movement pace
  public int speed = 100;
  
  //if value is true, then scripts are running this sprite
  public boolean active = false;
  
  //type of sprite
  public int type;
  
  //data of sprite
  public byte[][] frameData;
  
  //color variant
  public int colorVariant;
  
  //flip enabled
  private boolean flipped = false;
  
  //current sequence
  public int currentSeq = -1;
  
  //how many actual sprites use this data
  public int refCount = 0;
  
  /**
   * Bit n enables fragment n in draw when no per-frame mask applies; -1 sets every bit, but past
   * the 32nd record the walking bit has shifted out to 0, so those fragments are skipped.
   */
  public int fragmentMask = -1;
  
  /**
   * Indexed by frame, then by maskIndex; stays null unless readData saw flag bit 0 and some frame
   * had at least one mask.
   */
  public int[][] frameMasks;
  /**
   * Negative means draw uses fragmentMask instead of frameMasks.
   */
  public int maskIndex = -1;

  /**
   * Indexed by type; copyFrom increments the refCount of the entry it copies.
   */
  public static Sprite[] prototypes;

  /**
   * Walks every frame's fragment records (5-byte header, then 4 bytes each: x, y, 16-bit fragment
   * index) and maps each one to an image through the 5-byte entries in GMIDlet.fragments. It does
   * nothing unless refCount is positive.
   */
  public final void loadImages(int variant){
    // Variant flags sit above bit 8, since + binds tighter than <<: variant 2 gives 1 << 10 =
    // 1024.
    short variantBit = (short)(1 << variant + 8);
    if(this.refCount > 0){
      for(int frame = 0; frame < this.frameData.length; ++frame){
        byte[] data = this.frameData[frame];
        int pos = 5;
        while(pos < data.length){
          // Skips the signed x and y offsets of the record.
          pos += 2;
          // Big-endian unsigned 16-bit fragment index.
          int fragment = (short)((255 & data[pos++]) << 8) | (255 & data[pos++]);
          int fragmentOffset = fragment * 5;
          int imageIndex = 255 & GMIDlet.fragments[fragmentOffset + 4];
          int variantCount = GMIDlet.IMG_TOTAL_COLOR_VARIANT_MASK & GMIDlet.imageColorVariantsCnt[imageIndex];
          int variantMask;
          // A negative variant asks for every variant: a count of 3 sets bits 8, 9 and 10, giving
          // 0x700.
          if(variant < 0){
            //all variants of the image
            variantMask = 0;
            for(int v = 0; v < variantCount; ++v){
              variantMask |= (short)(1 << 8 + v);
            }
          }else if(variantCount - 1 < variant){
            //requested variant does not exist, use the last one
            int lastVariant;
            // With a count of 0 there is no last variant, so the requested one is kept.
            if(variantCount > 0){
              lastVariant = variantCount - 1;
            }else{
              lastVariant = variant;
            }
            variantMask = (short)(1 << 8 + lastVariant);
          }else{
            variantMask = variantBit;
          }
          // Proceeds only when none of the chosen variant bits is set in the image's entry.
          if((GMIDlet.imageColorVariantsCnt[imageIndex] & variantMask) == 0){
            int fileIndex = imageIndex - GMIDlet.imageCacheSize;
            // This return ends the whole method, so the remaining fragments and frames are not
            // visited.
            if(fileIndex == 11){
              return;
            }
            // The file chosen for index 3 depends on RacingCanvas.currentLevel.
            if(fileIndex == 3){
              switch(RacingCanvas.currentLevel){
                case 2:
                case 3:
                case 4:
                case 6:
                case 8:
                case 9:
                case 10:
                  fileIndex = 34;
                  break;
              }
            }
            // A variant that the image has sits in the slot after the base where draw reads it.
            int slot = imageIndex + (variant > 0 && variant < variantCount ? variant : 0);
            try{
              // Fills only an empty slot and skips the listed file indices. The catch logs a
              // failed createImage and moves on to the next fragment.
              if(GMIDlet.imageCache[slot] == null && fileIndex != 46 && fileIndex != 0 && fileIndex != 1 && fileIndex != 4
                  && fileIndex != 5 && fileIndex != 6 && fileIndex != 7 && fileIndex != 8 && fileIndex != 11){
                GMIDlet.imageCache[slot] = Image.createImage("/sx_" + fileIndex + ".png");
                GMIDlet.mainCar = Image.createImage("/mainCar.png");
                Log.out.println("Read Sprite Images" + fileIndex);
              }
            }catch(Exception e){
              Log.out.println("Error in Sprite->loadImages() to read image file s" + fileIndex + "_0.png ::" + e);
            }
          }
        }
      }
    }
  }

  /**
   * Clears cached images for every fragment and resets their loaded-variant flags, keeping the
   * variant count, so a later loadImages loads them again.
   */
  public final void unloadImages(){
    for(int frame = 0; frame < this.frameData.length; ++frame){
      int pos = 5;
      while(pos < this.frameData[frame].length){
        pos += 2;
        int fragmentOffset = (short)((255 & this.frameData[frame][pos++]) << 8) | (255 & this.frameData[frame][pos++]);
        fragmentOffset *= 5;
        int imageIndex = 255 & GMIDlet.fragments[fragmentOffset + 4];
        int variantCount = GMIDlet.imageColorVariantsCnt[imageIndex] & GMIDlet.IMG_TOTAL_COLOR_VARIANT_MASK;
        // With two or more variants, the slots imageIndex up to imageIndex+count-1 hold them; a
        // count of 3 clears three slots.
        if(variantCount < 2){
          GMIDlet.imageCache[imageIndex] = null;
        }else{
          for(int v = 0; v < variantCount; ++v){
            GMIDlet.imageCache[imageIndex + 1 * v] = null;
          }
        }
        // Keeps the low byte with the variant count and clears every flag above it.
        GMIDlet.imageColorVariantsCnt[imageIndex] &= 0xFF;
      }
    }
  }

  public Sprite(){
  }

  /**
   * Shares frameData with the source and bumps the refCount of prototypes[source.type].
   */
  public Sprite(Sprite source){
    this.copyFrom(source);
  }

  /**
   * prototypes must already hold an entry at this index.
   */
  public Sprite(int prototypeIndex){
    this.copyFrom(prototypes[prototypeIndex]);
  }

  /**
   * Reads a type byte, copies that prototype, and then applies count pairs of attribute id and
   * value. colorVariant is reset to 0 after the copy, so only attribute 11 sets it. Attribute 9 is
   * scaled, for example 3 becomes 300. Position is not set here; reset moves the sprite to the
   * spawn point.
   */
  public void readAttributes(DataInputStream stream) throws IOException{
    this.type = stream.readByte();
    this.copyFrom(prototypes[this.type]);
    this.colorVariant = 0;
    int count = stream.readShort();
    while(--count >= 0){
      byte attribute = stream.readByte();
      switch(attribute){
        case 0:
          this.maxAge = stream.readShort();
          break;
        case 1:
          this.spawnX = stream.readShort();
          break;
        case 2:
          this.spawnY = stream.readShort();
          break;
        case 3:
          this.initVelX = stream.readByte();
          break;
        case 4:
          this.initVelY = stream.readByte();
          break;
        case 5:
          this.alive = stream.readBoolean();
          break;
        case 8:
          this.maxVelX = stream.readByte();
          break;
        case 9:
          this.speed = 100 * stream.readByte();
          break;
        case 10:
          this.maxVelY = stream.readByte();
          break;
        case 11:
          this.colorVariant = stream.readByte();
          break;
        case 12:
          this.currentSeq = stream.readByte();
          break;
      }
    }
  }

  /**
   * Two leading shorts are read and ignored. In the 8-byte flags, bit 0 means each frame carries a
   * mask list between its header and its fragment records.
   */
  public final void readData(DataInputStream stream) throws IOException{
    stream.readShort();
    stream.readShort();
    long flags = stream.readLong();
    boolean hasMasks = (flags & 1L) != 0L;
    int frameCount = stream.readShort();
    this.frameData = new byte[frameCount][];
    for(int frame = 0; frame < frameCount; ++frame){
      int fragmentCount = stream.readShort();
      // Five header bytes (kind, then left, top, right and bottom bounds) plus four per fragment:
      // 3 fragments give 17 bytes.
      byte[] data = new byte[5 + fragmentCount * 4];
      if(hasMasks){
        // With masks, the header has to be read first because the mask list follows it in the
        // stream.
        stream.readFully(data, 0, 5);
        int maskCount;
        if((maskCount = stream.readShort()) > 0){
          if(this.frameMasks == null){
            // Allocated on the first frame that has masks; frames without masks keep a null entry.
            this.frameMasks = new int[frameCount][];
          }
          this.frameMasks[frame] = new int[maskCount];
          for(int m = 0; m < maskCount; ++m){
            this.frameMasks[frame][m] = stream.readInt();
          }
        }
        stream.readFully(data, 5, data.length - 5);
      }else{
        stream.readFully(data);
      }
      this.frameData[frame] = data;
    }
    int animCount = stream.readShort();
    this.animations = new short[animCount][];
    for(int anim = 0; anim < this.animations.length; ++anim){
      int stepCount = stream.readShort();
      byte animType = stream.readByte();
      // Nine header shorts, then steps of 2 shorts (duration, frame) for type 4 or 4 shorts
      // (duration, x step, y step, frame) otherwise; type 4 with 5 steps gives 19 shorts.
      short[] script = new short[9 + (animType == 4?2:4) * stepCount];
      script[4] = animType;
      script[3] = stream.readByte();
      script[5] = stream.readByte();
      // A position of -1 leaves the script idle, since runScript needs a positive position.
      script[0] = -1;
      script[1] = -1;
      for(int k = 9; k < script.length; ++k){
        script[k] = stream.readShort();
      }
      script[6] = 32767;
      this.animations[anim] = script;
    }
  }

  public final void start(){
    this.active = true;
    this.elapsed = 0;
  }

  public final void stop(){
    this.active = false;
  }

  /**
   * Inclusive box overlap in world coordinates, using bounds that mirror when facing 3.
   */
  public final boolean intersects(Sprite other){
    return this.posX + this.getRight() >= other.posX + other.getLeft() && this.posX + this.getLeft() <= other.posX + other.getRight() && this.posY + this.getBottom() >= other.posY + other.getTop() && this.posY + this.getTop() <= other.posY + other.getBottom();
  }


  /**
   * Draws nothing unless the sprite is both active and alive, and returns false on every path.
   */
  public final boolean draw(int offsetX, int offsetY){
    if(this.active && this.alive){
      int x = offsetX + this.posX;
      int y = offsetY + this.posY;
      // Refreshes the facing first, so the transform and the mirroring below use the current
      // velocity.
      this.direction = this.computeDirection();
      // Transform depends on frame kind: kind 4 uses the MIDP rotations 6, 3 and 5 (TRANS_ROT270,
      // TRANS_ROT180, TRANS_ROT90), kinds 3 and 2 use the mirrors 1 and 2.
      int transform = 0;
      byte kind = this.frameData[this.frameIndex][0];
      switch(this.direction){
      case 1:
        if(kind != 4){
          break;
        }
        transform = 6;
        break;
      case 2:
        if(kind != 3){
          if(kind != 4){
            break;
          }

          transform = 3;
          break;
        }
        transform = 1;
        break;
      case 3:
        if(kind != 2){
          if(kind != 4){
            break;
          }
          transform = 5;
          break;
        }
        transform = 2;
      }
      int mask;
      // Uses the per-frame mask only when maskIndex is set and this frame has a mask list.
      if(this.maskIndex >= 0 && this.frameMasks != null && this.frameMasks[this.frameIndex] != null){
        mask = this.frameMasks[this.frameIndex][this.maskIndex];
      }else{
        mask = this.fragmentMask;
      }
      // bit moves one place per fragment record, drawn or not, so fragment n always tests bit n.
      int bit = 1;
      int pos = 5;
      while(pos < this.frameData[this.frameIndex].length){
        //fragments whose bit is not in the mask are skipped
        if((mask & bit) == 0){
          pos += 4;
          bit <<= 1;
          continue;
        }
        bit <<= 1;
        // Offsets are signed bytes, -128 to 127, relative to the sprite position.
        int fragX = this.frameData[this.frameIndex][pos++];
        int fragY = this.frameData[this.frameIndex][pos++];
        int fragment = (short)((255 & this.frameData[this.frameIndex][pos++]) << 8) | (255 & this.frameData[this.frameIndex][pos++]);
        //fragment entry: srcX, srcY, width, height, image index
        int fragmentOffset = fragment * 5;
        int srcX = GMIDlet.fragments[fragmentOffset++];
        // Source coordinates are stored as bytes; adding 256 restores 128 to 255, so -56 becomes
        // 200.
        if(srcX < 0){
          srcX += 256;
        }

        int srcY = GMIDlet.fragments[fragmentOffset++];
        if(srcY < 0){
          srcY += 256;
        }

        int width = GMIDlet.fragments[fragmentOffset++];
        int height = GMIDlet.fragments[fragmentOffset++];
        int baseImage;
        if((baseImage = GMIDlet.fragments[fragmentOffset]) < 0){
          baseImage += 256;
        }
        // Falls back to variant 0 when the image has fewer variants; colorVariant 2 with a count
        // of 2 draws variant 0.
        int actualVariant = this.colorVariant < (GMIDlet.imageColorVariantsCnt[baseImage] & GMIDlet.IMG_TOTAL_COLOR_VARIANT_MASK)?this.colorVariant:0;
        int imageIndex = baseImage + actualVariant;
        Image img = GMIDlet.imageCache[imageIndex];
        Image mainCar = GMIDlet.mainCar;
        // A missing image is logged and its fragment skipped, and the loop goes on with the next
        // record.
        if(img == null && imageIndex - GMIDlet.imageCacheSize != 11){
          Log.out.println("ERROR!: sprite + " + this + " fragment is missing! imageIndex=" + imageIndex + "/" + GMIDlet.imageCache.length + " fileIndex=" + (imageIndex - GMIDlet.imageCacheSize) + " colorVariant=" + this.colorVariant + " actCV=" + actualVariant);
          continue;
        }
        // Mirrored frames flip offsets about the origin, e.g. x 4 width 10 becomes -14; kind 3
        // frames are mirrored vertically when facing down.
        if(kind == 2 || kind == 4 || kind == 8 || kind == 3 && this.direction == 2){
          switch(this.direction){
          case 2:
            fragY = -fragY - height;
            break;
          case 3:
            fragX = -fragX - width;
            if(this.flipped){
            }
            break;
          }
        }

        // Anchor 20 is Graphics.TOP|LEFT (16+4), so drawX and drawY are the top-left corner.
        int drawX = fragX + x;
        int drawY = fragY + y;
        int fileIndex = imageIndex - GMIDlet.imageCacheSize;

        try{
          if(fileIndex != 2 && fileIndex != 0 && fileIndex != 1 && fileIndex != 4 && fileIndex != 5 && fileIndex != 6
              && fileIndex != 7 && fileIndex != 8 && fileIndex != 11){
            GMIDlet.g.drawRegion(img, srcX, srcY, width, height, transform, drawX, drawY, 20);
          }
        }catch(Exception e){
          Log.out.println("Exception ::: at Sprit->paint():: for Drawing imageIndex=" + imageIndex + "/" + GMIDlet.imageCache.length + " fileIndex=" + (imageIndex - GMIDlet.imageCacheSize));
        }

        try{
          // Draws the main car image horizontally centred on RacingCanvas.centerX and 60 pixels
          // below centerY.
          GMIDlet.g.drawRegion(
                  mainCar,
                  0,
                  0,
                  mainCar.getWidth(), mainCar.getHeight(),
                  0,
                  RacingCanvas.centerX - mainCar.getWidth() / 2, RacingCanvas.centerY + 60,
                  20);
        }catch(Exception e){
          Log.out.println("Exception ::: at Sprit->paint():: for Drawing main car=" + imageIndex + "/" + GMIDlet.imageCache.length + " fileIndex=" + (imageIndex - GMIDlet.imageCacheSize));
        }
      }
      flipped = false;
      return false;
    }
    return false;
  }

  /**
   * Returns the facing (0 to 3); only the forcedDirection path also writes the direction field,
   * and other callers must assign the result.
   */
  public final int computeDirection(){
    if(this.forcedDirection >= 0){
      return this.direction = this.forcedDirection;
    }
    int dir = this.direction;
    byte kind = this.frameData[this.frameIndex][0];
    // Kinds 1 and 2 face only 1 or 3 and kind 3 only 0 or 2; with zero velocity the current facing
    // is kept if it is valid for the kind, and 3 or 0 otherwise. Other kinds keep the current
    // facing.
    switch(kind){
      case 1:
      case 2:
        if(this.velX != 0){
          if(this.velX >= 0){
            dir = 1;
          }else{
            dir = 3;
          }
        }else{
          if(dir != 1 && dir != 3){
            dir = 3;
          }
        }
        break;
      case 3:
        if(this.velY != 0){
          if(this.velY >= 0){
            dir = 2;
          }else{
            dir = 0;
          }
        }else{
          if(dir != 2 && dir != 0){
            dir = 0;
          }
        }
        break;
      case 4:
        // Kind 4 follows the dominant axis, with ties going to vertical: velocity (3,-3) gives 0.
        // Zero velocity keeps the facing.
        if(Math.abs(this.velY) >= Math.abs(this.velX)){
          if(this.velY != 0){
            if(this.velY >= 0){
              dir = 2;
            }else{
              dir = 0;
            }
          }
        }else{
          if(this.velX != 0){
            if(this.velX >= 0){
              dir = 1;
            }else{
              dir = 3;
            }
          }
        }
        break;
      case 5:
      case 6:
      case 7:
    }

    return dir;
  }

  public void update(){
      if (active == false){
          return;
      }        
    
      // Scripts run before the move, so a velocity they set takes effect in this same tick.
      runScript(mainAnim);
      runScript(secondaryAnim);
      
      
      posX += velX;
      posY += velY;

      elapsed++;
  
      // Only a positive maxAge expires the sprite: with 10 it dies on the 11th update. 0 and -1
      // never expire.
      if(maxAge > 0){
          if (elapsed > maxAge){
              alive = false;
              stop();
          }
      }
  }

  /**
   * Arms the shared array at the first step with timer 0, so the next runScript reads that step at
   * once. A secondary script leaves currentSeq unchanged.
   */
  public final void setSequence(int sequence, boolean secondary){
    short[] script;
    (script = this.animations[sequence])[0] = 9;
    script[2] = 0;
    script[1] = 0;

    if(secondary){
      this.secondaryAnim = script;
      return;
    }
    this.mainAnim = script;
    this.currentSeq = sequence;
  }

  /**
   * Looks up the frame of step frameIdx without running the script: type 4 reads index
   * 9+1+2*frameIdx (frameIdx 2 gives 14), other frame-carrying types read 9+3+4*frameIdx.
   */
  public final void setFrame(int animIdx, int frameIdx){
    short[] script;
    if(((script = this.animations[animIdx])[4] & 16) > 0 || script[4] == 4){
      int offset;
      if(script[4] == 4){
        offset = 1 + frameIdx * 2;
      }else{
        offset = 3 + frameIdx * 4;
      }
      this.frameIndex = script[9 + offset];
    }
  }

  public final void runScript(short[] script){
    //script header: [0] position, [1] step timer, [2] loop count, [3] max loops, [4] type, [5] end flags
    if(script != null && script[0] > 0){
      // A step read with duration d lasts d+1 calls, including the call that reads it: d=2 is
      // read, then the timer goes 1, 0, -1. Steps with d=0 are chained within one call.
      while(--script[1] == -1){
        if(script[0] == script.length){
          ++script[2];
          // A max loop count of 0 repeats forever. Flag 2 kills the sprite, 4 stops it, 16 halts
          // the secondary script and 8 clears the HUD sprite.
          if(script[2] >= script[3] && script[3] > 0){
            script[0] = 0;
            if((script[5] & 2) > 0){
              this.alive = false;
            }
            if((script[5] & 4) > 0){
              this.stop();
            }
            if((script[5] & 16) > 0){
              stopScript(this.secondaryAnim);
            }
            if((script[5] & 8) > 0){
              SpriteManager.clearHudSprite(this);
            }
            // Only the main script's end stops the movement and clears mainAnim.
            if(script == this.mainAnim){
              this.velX = 0;
              this.velY = 0;
              this.mainAnim = null;
              this.currentSeq = -1;
            }
            return;
          }
          script[0] = 9;
          if(script[4] != 2 && script[4] != 3){
            // The timer goes back to 0, so the loop test reaches -1 and the first step is read
            // again within the same call.
            script[1] = 0;
          }
          continue;
        }
        script[1] = script[script[0]++];
        int stepX = 0;
        short stepY = 0;
        if(script[4] != 4){
          stepX = script[script[0]++];
          stepY = script[script[0]++];
        }
        if((script[4] & 16) > 0 || script[4] == 4){
          this.frameIndex = script[script[0]++];
        }
        // For kind 2 frames facing 3 the x step is negated, so script motion follows the facing.
        if(this.frameData[this.frameIndex][0] == 2 && this.computeDirection() == 3){
          stepX = -stepX;
        }
        // Low four type bits: 0 sets the velocity, 1 adds to it, and any other value leaves it
        // unchanged.
        switch(script[4] & 15){
          case 0:
            this.velX = stepX;
            this.velY = stepY;
            break;
          case 1:
            this.velX += stepX;
            this.velY += stepY;
            break;
        }
      }
    }
  }

  /**
   * A position of -1 makes runScript skip the script until setSequence arms it again.
   */
  public static final void stopScript(short[] script){
    if(script != null){
      script[0] = -1;
    }
  }

  /**
   * x is clamped to ±maxVelX and y to 0..maxVelY: with maxVelY 5, vy -3 becomes 0 and vy 8 becomes
   * 5.
   */
  public final void setVelocity(int vx, int vy){
    this.velX = vx;
    if(this.velX > this.maxVelX){
      this.velX = this.maxVelX;
    }else if(this.velX < -this.maxVelX){
      this.velX = -this.maxVelX;
    }

    this.velY = vy;
    if(this.velY > this.maxVelY){
      this.velY = this.maxVelY;
    }else if(this.velY < 0){
      this.velY = 0;
    }
  }

  /**
   * A position of 0 idles every script, but mainAnim and secondaryAnim keep their references. The
   * facing is recomputed from the initial velocity.
   */
  public final void reset(){
    this.posX = this.spawnX;
    this.posY = this.spawnY;
    this.velX = this.initVelX;
    this.velY = this.initVelY;
    if(this.animations != null){
      for(int anim = 0; anim < this.animations.length; ++anim){
        short[] script;
        (script = this.animations[anim])[0] = 0;
        script[1] = 0;
      }
      this.currentSeq = -1;
    }
    this.forcedDirection = -1;
    this.direction = this.computeDirection();
  }

  public final int getLeft(){
    int dir = (this.forcedDirection != -1?this.forcedDirection:this.direction);
    // Facing 3 mirrors the box: bounds -4..10 become -10..4.
    return dir == 3?-this.frameData[this.frameIndex][3]:this.frameData[this.frameIndex][1];
  }

  public final int getTop(){
    return this.frameData[this.frameIndex][2];
  }

  public final int getRight(){
    int dir = (this.forcedDirection != -1?this.forcedDirection:this.direction);
    return dir == 3?-this.frameData[this.frameIndex][1]:this.frameData[this.frameIndex][3];
  }

  public final int getBottom(){
    // Subtracting 1 turns the stored bottom edge into an inclusive bound for intersects.
    return this.frameData[this.frameIndex][4] - 1;
  }

  public static void initPrototypes(int count){
    prototypes = new Sprite[count];
  }

  /**
   * Shares frameData and frameMasks with the source. The first copy of a type (refCount 1) also
   * shares the animation arrays and their run state. Later copies get arrays of the same length
   * filled by Log.copyArray, so their scripts run on their own.
   */
  public final void copyFrom(Sprite source){
    this.type = source.type;
    this.colorVariant = source.colorVariant;
    this.frameData = source.frameData;
    this.alive = source.alive;
    this.posX = source.posX;
    this.posY = source.posY;
    this.velX = source.velX;
    this.velY = source.velY;
    this.spawnX = source.spawnX;
    this.spawnY = source.spawnY;
    this.initVelX = source.initVelX;
    this.initVelY = source.initVelY;
    this.maxVelX = source.maxVelX;
    this.maxVelY = source.maxVelY;
    this.speed = source.speed;
    this.maxAge = source.maxAge;
    this.frameMasks = source.frameMasks;
    this.refCount = ++prototypes[this.type].refCount;
    if(this.refCount > 1){
      this.animations = new short[source.animations.length][];
      for(int anim = 0; anim < this.animations.length; ++anim){
        this.animations[anim] = new short[source.animations[anim].length];
        Log.copyArray(source.animations[anim], 0, this.animations[anim], 0, this.animations[anim].length);
      }
    }else{
      this.animations = source.animations;
    }
    this.direction = this.computeDirection();
  }
}
