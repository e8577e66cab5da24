/*
 * Starts the game and holds the static state that the rest of the game shares for images, options
 * and music. Packed image records are read into a static image cache, with one short per slot that
 * records the variant count, which variants are loaded and a mirror flag. The drawing helpers then
 * draw cached images, tile cells, digit strips and fragments through the static Graphics g, so g
 * must be set before any of them runs. initImageCache must run before anything reads or draws an
 * image by index. Options live as bits in one byte, and changing the sound option starts or stops
 * music through a looping Player and a separate intro Player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet lifecycle, plus the listener on the looping music Player that restarts the track when the
 * device becomes available again.
 */
public final class GMIDlet extends MIDlet implements PlayerListener
{
	private static Display display;
	private static RacingCanvas gameCanvas;

	/**
	 * Raw keyCode values. Some share a value (KEY_SELECT and KEY_LEFT_SOFT are -6; KEY_BACK,
	 * KEY_CLEAR and KEY_RIGHT_SOFT are -7), so code that compares a key code cannot tell these
	 * apart.
	 */
	public static final int KEY_LEFT_SOFT = -6;
	public static final int KEY_RIGHT_SOFT = -7;
	public static final int KEY_MENU_SOFT = 0;
	public static final int KEY_CENTER_SOFT = -5;
	public static final int KEY_SEND = 0;
	public static final int KEY_END = 0;
	public static final int KEY_SHIFT = 42;

	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_LEFT_ARROW = -3;
	public static final int KEY_RIGHT_ARROW = -4;

   	public static final int KEY_SELECT = -6;
	public static final int KEY_BACK = -7;
	public static final int KEY_CLEAR = -7;
	public static final int KEY_PLUS = 48;

	/**
	 * Sprite transforms passed to drawRegion; TRANS_MIRROR_ROT180 mirrors and then rotates 180
	 * degrees, which gives a vertical flip.
	 */
	public static final int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;
	public static final int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;

	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	/**
	 * These sit in bits 16 and 17, above the Sprite transform values, so drawFragment can read
	 * them with the 0xFF0000 mask and pass only the low 16 bits to drawRegion.
	 */
	public static final int FLIP_OFFSET_HORIZONTAL = 0x10000;
	public static final int FLIP_OFFSET_VERTICAL = 0x20000;


	/**
	 * Every draw helper paints through this, so the painting code must assign it before calling
	 * them.
	 */
	public static Graphics g;
	/**
	 * Integer.MAX_VALUE until initImageCache replaces it with animIndex.
	 */
	public static int imageCacheSize = 0x7FFFFFFF;
	public static GMIDlet instance;

	public static Image[] 	imageCache;
	public static Image 	mainCar;
	public static Image  odience = null;

/**
 * Bit mask of the image's color variant bits.
 * Only 7 bits are available. Bit 8 is reserved for indicating does the image has horizontal mirror.
 */
public static final int IMG_HAS_HORIZONTAL_MIRROR_MASK = 0x7F;
/**
 * One entry per cache slot. The low 7 bits hold the variant count, 0x80 is the mirror flag, and
 * bit 8+v is set once variant v is loaded. Example: 3 variants with only variant 1 loaded and a
 * mirror gives 3 | 0x80 | 0x200 = 0x283.
 */
public static short[] imageColorVariantsCnt;

/**
 * Bit mask to indicate color variant type is diff. This could be OR ed with IMG_TYPE_CREATE_HORIZONTAL_MIRROR
 */
public static final int IMG_TYPE_CREATE_DIFF = 0x02;

/**
 * Bit mask to indicates color variant 0 is present.
 */
public static final int IMG_COLOR_VARIANT_0_BIT = 0x08;

/**
 * Bit mask to indicate horizontal mirror type is create. This could be OR ed with IMG_TYPE_CREATE_DIFF
 */
public static final int IMG_TYPE_CREATE_HORIZONTAL_MIRROR = 0x04;

/**
 * Image has horizontal mirror.
 */
public static final int IMG_HAS_HORIZONTAL_MIRROR = 0x80;

/**
 * Masks the variant count out of an imageColorVariantsCnt entry.
 */
public static final int IMG_TOTAL_COLOR_VARIANT_MASK = 0x7F;

public static final int IMG_HORIZONTAL_MIRROR_MUST_LOADED = -1;

	/**
	 * Set once the server answers "valid", so later startApp calls skip the network check.
	 */
	private  boolean licenseChecked = false;

	public static boolean MRCEnabled = false;
	public static boolean check = false;


	/**
	 * OPT_SOUND is 3 and takes bits 0 and 1 together; the other options are single bits 2 to 6, so
	 * sums of them act as ORs.
	 */
	public static final byte OPT_SOUND					 = 3;
	public static final byte OPT_VIBRATION				 = 1<<2;
	public static final byte OPT_SHOW_TEXTS_AND_ANIMATIONS = 1<<3;
	public static final byte OPT_EFFECTS_SOUNDS 			 = 1<<4;
	public static final byte OPT_TUTORIAL					 = 1<<5;
	public static final byte OPT_SPEEDOMETER				 = 1<<6;

	/**
	 * Until this is true, playSound plays nothing except the intro track 17.
	 */
	public static boolean afterSoundSelect= false;
	/**
	 * Saves unsaved data, sets the canvas state to -1 and stops both players.
	 */
	public final void exit()
	{
		if (gameCanvas.dataDirty) gameCanvas.dataStore.flush();
		RacingCanvas.appState=-1;
		instance.stopSound();
	}
	public GMIDlet()
	{
		// On the phone the game runs on the real clock; ticks only advance a clock left unset.
		Log.useRealClock = true;
	}
    /**
     * Format: a short count, then that many readUTF strings, each carrying its own length prefix.
     * A negative count throws NegativeArraySizeException.
     */
    public static final String[] readStrings( DataInputStream  is ) throws IOException
     {
        final String[]  arr = new String[ is.readShort() ];
        for ( int i = 0; i < arr.length; i++ ) arr[ i ] = is.readUTF();
        return arr;
     }

	/**
	 * Replaces any earlier cache with animIndex + staticCount empty slots and matching zeroed
	 * variant entries.
	 */
	public static final void initImageCache( int animIndex, int staticCount )
	{
		imageCacheSize = animIndex;
		imageCache = new Image[ animIndex + staticCount ];
		imageColorVariantsCnt = new short[imageCache.length];
	}

	/**
	 * An empty slot makes this throw NullPointerException, and so does getImageHeight.
	 */
	public static final int getImageWidth( int index )
	{
		return imageCache[index].getWidth();
	}

	public static final int getImageHeight( int index )
	{
		return imageCache[index].getHeight();
	}

	/**
	 * Same as the general overload, but uses the global cache and variant table.
	 */
	public static final void readDiffImage( DataInputStream dis, int index, int colorVariant, boolean bMenu) throws IOException
	{
		readDiffImage(dis, imageCache, imageColorVariantsCnt, index, colorVariant, bMenu);
	}

	/**
	 * Record layout: a type byte, a short length, that many base PNG bytes, then (only if the diff
	 * flag is set) a short variant count and one diff list for each variant after 0. A diff list
	 * is a count byte, where 0 means a short count follows, then entries of a short offset and a
	 * byte value, 3 bytes each. A colorVariant below 0 decodes every variant into slots
	 * index..index+count-1. Any other value builds one variant and skips the rest, so the stream
	 * always ends just after the record.
	 */
	public static final void readDiffImage(DataInputStream dis,
										   Image[] cache,
										   short[] imageColorVariantsCnt,
										   int index,
										   int colorVariant,
										   boolean bMenu)
	throws IOException
	{
		int img_option = 0;
		Image img = null;
		int type = dis.readByte();
		int rawLength = dis.readShort();
		boolean createDiff = (type & IMG_TYPE_CREATE_DIFF) != 0;
		// Without diff data there is only one variant, so any request, including -1 for all
		// variants, falls to the single-variant path for variant 0.
		if (!createDiff)
		{
			colorVariant = 0;
		}

		// An empty record returns before reading further or touching the cache or the slot's
		// variant entry.
		if( rawLength == 0 )
		{
			return;
		}

		Log.out.println("*******Index = "+index);
		byte[] rawData = new byte[ rawLength ];
		dis.readFully( rawData );

		int optionsCnt = 1;
		if( createDiff )
			optionsCnt = dis.readShort();

		// load all color options
		if (colorVariant < 0 )
		{
			int imgIndex = index;
			// decodedData is reset from rawData before each option, so each variant is base plus
			// its own diff only, never the diffs before it.
			byte[] decodedData = new byte[ rawLength ];
			for( int option = 0; option < optionsCnt; option++ )
			{
				// Marks variant option as loaded, even when its slot was already filled; 3 options
				// give bits 0x700.
				img_option |= 1 << (8 + option);

				Log.copyArray( rawData, 0, decodedData, 0, rawData.length );

				if( option > 0 )
				{

					// A count byte of 0 escapes to a following short, which allows counts above
					// 255.
					int diffCount = dis.readByte() & 0xFF;
					if( diffCount == 0 )
						diffCount = dis.readShort();
										
					for( int j = 0; j < diffCount; j++ )
					{
						// Offsets are signed shorts and must fall inside rawLength, or the write
						// throws.
						final int k = dis.readShort();
						decodedData[k] = dis.readByte();
					}
				}
				// An occupied slot is kept as it is, but its diff has already been consumed, so
				// the stream stays aligned.
				if ( cache[ imgIndex ] == null )
				{
						cache[ imgIndex ] = Image.createImage( decodedData, 0, decodedData.length );

					try { Thread.sleep(50); }
				    catch (InterruptedException e) { /* ignore */}
				}
				imgIndex++;
			}
		}
		else // load local color option only
		{
			int i = 0;

			// Trace for colorVariant 3: i takes the values 1 and 2, skipping those diffs, and
			// stops at 3. The diff for 3 is then applied, and the loop further down starts
			// skipping at i = 4.
			if( colorVariant > 0 )
			{
				// skip diffs of the preceding color variants
				while( ++i < colorVariant )
				{
					int c = dis.readByte() & 0xFF;
					if( c == 0 )
						c = dis.readShort();
					dis.skipBytes( c * 3 );
				}

				// count of color diffs
				int diffCount = dis.readByte() & 0xFF;
				if( diffCount == 0 )
					diffCount = dis.readShort();
							
				for( int j = 0; j < diffCount; j++ )
				{
					final int k = dis.readShort();
					// Only one variant is built here, so the diff is written straight into
					// rawData.
					rawData[k] = dis.readByte();
				}
			}



			// + binds tighter than <<, so this is 1 << (8 + colorVariant).
			img_option |= ( 1 << 8 + colorVariant );

			// With bMenu, the decoded stream bytes go to slot index+colorVariant. Without it, the
			// stream bytes are ignored and "/l_<index>.png" is loaded into slot index; if that
			// load fails, the error is logged and the slot gets null.
			if ( bMenu && cache[ index + colorVariant ]==null || !bMenu && cache[index] == null)
			{
				if(!bMenu){
					Log.out.println("Loading Menu Image ==>"+"/l_" + index + ".png");
				try
					{
						img = Image.createImage( "/l_" + index + ".png" );

					}
					catch (Exception e)
					{
						Log.out.println("Exception in Loading Image l_"+index+".png at GMIDlet->readDiffImage::"+e);
					}
				}
				else img = Image.createImage( rawData, 0, rawData.length );

				 try { Thread.sleep(50); }
			    catch (InterruptedException e) { /* ignore */}
				if ( bMenu )
				cache[ index + colorVariant ] = img;
				else cache[index] = img;
			}

			// skip other color diffs
			while( ++i < optionsCnt )
			{
				int c = dis.readByte() & 0xFF;
				if( c == 0 )
					c = dis.readShort();
				dis.skipBytes( c * 3 );
			}
		}

		// number of color variants
		imageColorVariantsCnt[index] = (short) optionsCnt;

		// loaded color variant bits
		imageColorVariantsCnt[index] |= (short) img_option;

		// je to horizontal flipped?
		if( ( type & IMG_TYPE_CREATE_HORIZONTAL_MIRROR ) != 0 )
		{
			imageColorVariantsCnt[index] |= (short) IMG_HAS_HORIZONTAL_MIRROR;
		}
	}
	/**
	 * Reads and skips the same record layout as readDiffImage, so the stream stays aligned, but
	 * the images come from "/font<slot>.png" resources and the decoded bytes are never used. In
	 * single-variant mode with bMenu true, nothing is stored in the cache, although the variant
	 * entry is still updated.
	 */
	public static final void readDiffImageNew( DataInputStream dis, Image[] cache, short[] imageColorVariantsCnt, int index, int colorVariant, boolean bMenu) throws IOException
	{
		int img_option = 0;
		Image img = null;
		int type = dis.readByte();
		int rawLength = dis.readShort();
		boolean createDiff = ( type & IMG_TYPE_CREATE_DIFF ) != 0;
		if( !createDiff )
			colorVariant = 0;

		if( rawLength == 0 )
			return;

		byte[] rawData = new byte[ rawLength ];
		dis.readFully( rawData );

		int optionsCnt = 1;
		if( createDiff )
			optionsCnt = dis.readShort();

		// load all color options
		if (colorVariant < 0 )
		{
			int imgIndex = index;
			byte[] decodedData = new byte[ rawLength ];
			for( int option = 0; option < optionsCnt; option++ )
			{
				img_option |= 1 << (8 + option);

				Log.copyArray( rawData, 0, decodedData, 0, rawData.length );

				if( option > 0 )
				{

					int diffCount = dis.readByte() & 0xFF;
					if( diffCount == 0 )
						diffCount = dis.readShort();

					for( int j = 0; j < diffCount; j++ )
					{
						final int k = dis.readShort();
						decodedData[k] = dis.readByte();
					}
				}
				if ( cache[ imgIndex ] == null )
				{
					{try
					{
							img = Image.createImage( "/font"+imgIndex+".png" );
							Log.out.println(" Loaded Font Image ::font"+imgIndex);
					}
					catch (Exception e)
					{
						Log.out.println("EXCEPTION:: in Loading Image font"+imgIndex+".png at GMIDlet->readDiffImageNew()::"+e);
					}
						cache[imgIndex] = img;
				}



					try { Thread.sleep(50); }
				    catch (InterruptedException e) { /* ignore */}
				}
				imgIndex++;
			}
		}
		else // load local color option only
		{
			int i = 0;

			if( colorVariant > 0 )
			{
				// skip diffs of the preceding color variants
				while( ++i < colorVariant )
				{
					int c = dis.readByte() & 0xFF;
					if( c == 0 )
						c = dis.readShort();
					dis.skipBytes( c * 3 );
				}

				// count of color diffs
				int diffCount = dis.readByte() & 0xFF;
				if( diffCount == 0 )
					diffCount = dis.readShort();

				for( int j = 0; j < diffCount; j++ )
				{
					final int k = dis.readShort();
					rawData[k] = dis.readByte();
				}
			}



			img_option |= ( 1 << 8 + colorVariant );

			if ( bMenu && cache[ index + colorVariant ]==null || !bMenu && cache[index] == null)
			{if(!bMenu){
				Log.out.println("Loading Font Images");
			try
				{
					img = Image.createImage( "/font" + index + ".png" );

				}
				catch (Exception e)
				{
					Log.out.println("EXCEPTION:: in Loading Image font"+index+".png at GMIDlet->readDiffImageNew()::"+e);
				}}
			 try { Thread.sleep(50); }
		    catch (InterruptedException e) { /* ignore */}
			if(!bMenu)
				cache[index] = img;
		}

		// skip other color diffs
		while( ++i < optionsCnt )
		{
			int c = dis.readByte() & 0xFF;
			if( c == 0 )
				c = dis.readShort();
			dis.skipBytes( c * 3 );
		}
		}

		// number of color variants
		imageColorVariantsCnt[index] = (short) optionsCnt;

		// loaded color variant bits
		imageColorVariantsCnt[index] |= (short) img_option;

		// je to horizontal flipped?
		if( ( type & IMG_TYPE_CREATE_HORIZONTAL_MIRROR ) != 0 )
		{
			imageColorVariantsCnt[index] |= (short) IMG_HAS_HORIZONTAL_MIRROR;
		}

	}



	/**
	 * Reads a type byte (ignored), a short size and that many PNG bytes. An index below 0 decodes
	 * without caching. Otherwise the slot is cleared first, so a size of 0 leaves it null. Returns
	 * null when the size is not positive.
	 */
	public static final Image readImage( DataInputStream dis, int index) throws IOException
	{
		Image img = null;
		if( index >= 0 )
			imageCache[ index ] = null;

		// image type, not used
		dis.readByte();
		// read image
		int size = dis.readShort();
		if( size > 0  )
		{
			byte[] data  =  new byte[ size ];
			dis.readFully( data, 0, size );
			img = Image.createImage( data, 0, size );
			 try { Thread.sleep(50); }
		    catch (InterruptedException e) { /* ignore */}
			if( index >= 0 ) imageCache[ index ] = img;
		}
		return img;
	}

	public static final void drawImage( Image img, int x, int y, int anchor )
	{
		g.drawImage( img, x, y, anchor );
	}

	public static final void drawImage( int index, int x, int y, int anchor )
	{
		g.drawImage( imageCache[ index ], x, y, anchor );

	}

	/**
	 * Treats the image as a cols by rows grid of equal cells, and integer division drops leftover
	 * pixels. Example: 125 px wide with 12 columns gives 10 px cells, so column 3 starts at x 30.
	 */
	public static final void drawTileImage( int indexInCache, int x, int y, int cols, int rows, int col, int row)
	{
		final Image img = imageCache[ indexInCache ];
		final int cellWidth = img.getWidth() / cols;
		final int cellHeight = img.getHeight() / rows;
		g.drawRegion( img, cellWidth * col, cellHeight * row, cellWidth, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP );
	}

	/**
	 * The image is a strip of 12 equal cells, with cells 0 to 9 as digits, and digits are drawn
	 * right to left starting one cell left of x. Cell 10 means a blank and is not drawn, and a
	 * drawn 1 moves the next digit a further maxN left. Trace for v=105, len=4, no leading zeros:
	 * 5, then 0, then 1, then v=0 at l=3 gives a blank. A negative v draws nothing.
	 */
	public static final void drawNums( int index, int v, int len, int x, int y, int maxN, boolean leadingZeros, boolean singleTile)
	{
		final int w = getImageWidth( index ) / 12;
		int x1 = x-w;
		if( singleTile )
		{
			drawTileImage( index, x1, y, 12, 1, v, 0 );
		}
		else
		{
			for( int l = 0; l < len; l++ )
			{
				int c = 10;
				if( v > 0 )
					c= ( v % 10 );
				else if (v == 0 && (leadingZeros||l==0) )
					c= 0;
				if (c!=10) drawTileImage( index, x1, y, 12, 1,c, 0 );
				x1-=w+((c==1)?maxN:0);
				v /= 10;
			}
		}
	}

	/**
	 * Copies the region at (x1,y1) of size w by h, with transform applied, to the top-left corner
	 * x,y.
	 */
	public static final void drawImagePart( int index, int x, int y, int x1, int y1, int w, int h, int transform )
	{
		Image img = imageCache[ index ];
		g.drawRegion( img, x1, y1, w, h, transform, x, y, Graphics.LEFT | Graphics.TOP );
	}

	/**
	 * For any option other than sound, a nonzero value becomes -1, so (option & value) sets every
	 * bit of the option; setOption(OPT_VIBRATION, 5) sets bit 2. For sound the value is masked by
	 * 3 as given, and then playback stops on 0. Otherwise track 0 starts when nSpApp is null, and
	 * the intro track 17 starts when it is not.
	 */
	public static final void setOption( int option, int value )
	{
		if( option != OPT_SOUND && value != 0 )
			value = -1;
		options= (byte) (( options & ~option) | ( option & value ));
		if( option == OPT_SOUND )
		{
			if( value == 0 )
				stopSound();
			else if(RacingCanvas.nSpApp==null)
				playSound(0);
			else playSound(17);
		}
	}

	/**
	 * Returns 1 if any bit of option is set; for OPT_SOUND either of its two bits counts.
	 */
	public static final int getOption( int option )
	{
		return ( ( options & option ) > 0 ? 1 : 0 );
	}

    public static final byte[]    volumeValues = new byte[] { 33, 66, 100 };
	/**
	 * 3+4+8+16+32 = 63: every option except the speedometer.
	 */
	public static byte options = (byte) ( OPT_SOUND  + OPT_SHOW_TEXTS_AND_ANIMATIONS + OPT_EFFECTS_SOUNDS + OPT_TUTORIAL + OPT_VIBRATION);

	public static Player introSound;
	public static Player soundPlayer;

	/**
	 * Index 17 stops the current music and plays "/2.mid" on the intro player, which is created
	 * once and reused. Any other index deallocates the intro, then loops "/<index>.mid" forever,
	 * but only if sound is on, the index is not -1 and afterSoundSelect is true. The same index
	 * reuses the player; a different one replaces it. Errors are logged and swallowed.
	 */
	public static final void playSound( int index )
	{
		try
		{
			if( index==17)
			{stopSound();
				if (introSound==null)
				{
					introSound=PlayerFactory.createPlayer(
					 ( Class.forName("java.lang.Integer") ).getResourceAsStream("/2.mid"), "audio/midi");
					introSound.prefetch();
				}
				// A non-intro call deallocates the intro player, which leaves it in REALIZED, so
				// it must be prefetched again before start.
				if(introSound.getState()!=Player.PREFETCHED)introSound.prefetch();
				introSound.start();return;
			}
			else if(introSound!=null)introSound.deallocate();
			if( ( options & OPT_SOUND ) == 0 || index==-1)return;
			if(!afterSoundSelect) 	return;
			if(soundPlayer==null||currentSound!=index)
			{
				// the music playing before is closed, so it stops and gives up its resources
				if(soundPlayer!=null)soundPlayer.close();
				soundPlayer=	PlayerFactory.createPlayer(
				( Class.forName("java.lang.Integer") ).getResourceAsStream("/" + index + ".mid"), "audio/midi");
				soundPlayer.setLoopCount(-1);
				soundPlayer.addPlayerListener(instance);
			}
			// The player is taken through REALIZED and PREFETCHED before start; an already started
			// player is left alone, so repeated calls do not restart the track.
			if(soundPlayer.getState()!=Player.STARTED)
			{
				if(soundPlayer.getState()!=Player.REALIZED)soundPlayer.realize();
				if(soundPlayer.getState()!=Player.PREFETCHED)soundPlayer.prefetch();
				soundPlayer.start();
			}
			currentSound=index;

		}
		catch( Exception e )
		{
			Log.out.println("playsound "+e);

		}
	}

	/**
	 * The intro player is only stopped, so it can be reused. The music player, if started, is
	 * stopped, deallocated and dropped, so the next playSound builds a new one. A music player
	 * that exists but is not started is kept. Errors are ignored.
	 */
	public static final void stopSound()
	{
		try{
			if(introSound!=null&&introSound.getState()==Player.STARTED)introSound.stop();
			if(soundPlayer==null)return;
			if(soundPlayer.getState()==Player.STARTED){soundPlayer.stop();
			soundPlayer.deallocate();
			soundPlayer=null;}
		}
		catch( Exception e )
		{	}}

	/**
	 * -1 means no track, and playSound(-1) returns at once, so a device event arriving before any
	 * music does nothing.
	 */
	public static int currentSound=-1;
 	/**
 	 * Only soundPlayer registers this listener. On DEVICE_AVAILABLE, if the game is not paused,
 	 * the current track is started again.
 	 */
 	public final void playerUpdate(
			final Player player, final String event,
			final Object eventData)
	{
		boolean paused = RacingCanvas.nSpApp==null?false:RacingCanvas.nSpApp.paused;
		if(event == PlayerListener.DEVICE_AVAILABLE && !paused )
				 playSound(currentSound);
	}

	/**
	 * Format: a short total fragment count that sizes the array at 5 bytes each, then a short
	 * group count. Each group is a short count, a type byte and count times 4 region bytes. The
	 * fifth byte is the cache slot, formed as 0x2b plus the group type. More fragments than the
	 * total count throws ArrayIndexOutOfBoundsException.
	 */
	public static void readFragments( DataInputStream dis ) throws IOException
	{
		fragments = new byte[ dis.readShort() * 5 ];
		int pos = 0;
		for( int i = dis.readShort(); i > 0; i-- )
		{
			int count = dis.readShort();
			byte type = dis.readByte();
			for( int j = count; j > 0; j-- )
			{
				dis.readFully( fragments, pos, 4 );
				pos += 4;
				fragments[ pos++ ] = (byte)( 0x2b + type );
			}
		}
	}

	// 5 bytes per fragment: x, y, width, height, image index
	public static byte[] fragments;

	/**
	 * Reads the first four bytes of data as unsigned values 0 to 255; anchor applies to the
	 * destination point.
	 */
	public static void drawFragment( Image img, int x, int y, byte[] data, int anchor)
	{
		int x1 = 0xFF & data[ 0 ];
		int y1 = 0xFF & data[ 1 ];

		int w = 0xFF & data[ 2 ];
		int h = 0xFF & data[ 3 ];
		g.drawRegion( img, x1, y1, w, h, Sprite.TRANS_NONE, x, y, anchor );
	}

	/**
	 * The transform's 0xFF0000 part selects the case, so a transform that carries both offset bits
	 * matches neither case. Only the low 16 bits reach drawRegion.
	 */
	public static void drawFragment( int index, int x, int y, int transform )
	{
		index *= 5;
		int x1 = 0xFF & fragments[ index++ ];
		int y1 = 0xFF & fragments[ index++ ];
		int w = 0xFF & fragments[ index++ ];
		int h = 0xFF & fragments[ index++ ];
		Image img = imageCache[ 0xFF & fragments[ index ] ];
		switch( transform & 0xFF0000 )
		{
			case FLIP_OFFSET_HORIZONTAL: x1 = -x1 - w; break;
			case FLIP_OFFSET_VERTICAL: y1 = -y1 - h; break;
		}
		g.drawRegion( img, x1, y1, w, h, transform & 0xFFFF , x, y, Graphics.LEFT | Graphics.TOP );
	}

	/**
	 * Resumes suspended sound, then starts a new thread on every call. Only the first run that
	 * finds display null creates the canvas.
	 */
	public final void startApp() throws MIDletStateChangeException {
		if (PlayerFactory.soundSuspended)
		{
			PlayerFactory.soundSuspended = false;
			try
			{
				PlayerFactory.resumeSound();
			}
			catch (MediaException ex1)
			{
				Log.err.println("MediaException on resuming sound in showNotify.");
			}
		}
		// The licence check waits on the network and shows its answer for 5 s, so it runs on its
		// own thread: the phone paints the answer meanwhile.
		new Thread() {
			public void run() {
				try {
					checkLicenseAndStart();
				} catch (MIDletStateChangeException e) {
				}
			}
		}.start();
	}

	/**
	 * A failed or absent network check is ignored, and startup goes on regardless.
	 */
	private void checkLicenseAndStart() throws MIDletStateChangeException {
		MRCEnabled = "ON".equals(this.getAppProperty("JumpMRCOn"));
		if( !licenseChecked && MRCEnabled ) {
			final String licenseValue;
			HttpConnection connection;
			final String licenseURL;
			final Form splash;

			connection = null;
			{
				licenseURL = this.getAppProperty("MRC-URL") + "&subNo=" + this.getAppProperty("CarrierDeviceId");
		
				try {
					connection = (HttpConnection) Connector.open(licenseURL);
					InputStream in1 = connection.openInputStream();

					byte[] licenseBytes = new byte[10];
					int licenseChar = -1;
					int charPos = 0;

					// Stops at end of stream or after 10 bytes; when it stops at 10, the 11th byte
					// it read is discarded.
					while( (licenseChar = in1.read()) != -1 ) {
						if(charPos == 10 )
							break;
						licenseBytes[charPos] = (byte) licenseChar;
						charPos++;
					}
					// Decoded with the platform default encoding, then compared after trim.
					licenseValue = new String(licenseBytes, 0, charPos);

					if( licenseValue.trim().equals("valid")) {
						licenseChecked = true;
						check = true;
					}

					splash = new Form("");
					splash.append("License: " + licenseValue );
					Display.getDisplay( this ).setCurrent( splash );
					Thread.sleep(5000);

					connection.close();
					in1.close();
				} catch ( Exception e) {
					;
				}
			}
		}
		// Must be set before playSound, which registers instance as the player listener.
		instance=this;
		if( display == null )
		{
			licenseChecked = true;
			check = true;
			display = Display.getDisplay( this );
			gameCanvas = new RacingCanvas( this );
			gameCanvas.start();
		}
	}

	/**
	 * Forwards the pause to the canvas, if it has been created.
	 */
	public final void pauseApp() {
		if(gameCanvas!=null){
			gameCanvas.hideNotify();
		}
	}

	/**
	 * Flushes pending data and stops sound through exit, whatever the value of unconditional.
	 */
	public final void destroyApp( boolean unconditional ) {

		if(gameCanvas.dataDirty) gameCanvas.dataStore.flush();
		exit();
	}
}
