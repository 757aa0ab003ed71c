/*
 * Runs a tile-map game screen on a MIDP Canvas. It loads assets in numbered steps spread over
 * several calls, turns taps on the map into planned moves, plays animations and screen fades, and
 * checks adjacency and zone hits that switch the game into message state. Images are shared
 * through cache, keyed by file name, with a Byte reference count per name in refCounts. Every
 * loader adds one reference and every releaser (releaseResources2, unloadSprite) removes one,
 * dropping the image at zero, so loads and releases must come in pairs. Data parsed by
 * loadAnimation is drawn by drawSprite, which drawPlayer and drawEffect call while stepping
 * (delay, frame) sequences once per call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	// ------ Game states used here
	private static final byte GS_FREE_ROAM = 7;				// Walking mode
	private static final byte GS_SHOW_MESSAGE = 8;

	// ---------- Static declarations ------ //
	public static short screenWidth = 320;
	public static short screenHeight = 240;
	public static short tileSize = 50;
	public static short padding = 20;
	public static int tickCount = 0;
	private static String[] menuLabels = null;
	public static byte gameState = 1;
	public static byte cameraMode = 1;

	private byte subState = 0;
	private short scrollOffset = 0;
	private short scrollPos2 = 0;
	/**
	 * Released through unloadSprite and set to null by reset2 when the script moves on.
	 */
	private StageData activeDialog = null;

	/**
	 * Overlay animation parsed from face.dat in loading step 4. drawPlayer draws the
	 * actor.spawnDelay sequence from it above each actor.
	 */
	private StageData mapLayer = null;
	/**
	 * Indexed by a zone's frameIndex in checkZoneHit and compared with its frameCount; the 255
	 * entries cover indexes 0 to 254.
	 */
	private byte[] itemCounts = new byte[255];
	/**
	 * The images of these animations are counted into the cache in loading step 3 and given back
	 * in releaseResources2.
	 */
	private StageData[] sprites = null;
	private ObjectList actorList = null;
	public static TileMap tileMap = null;	// Map tile/collision map
	/**
	 * Zones scanned in order by checkZoneHit; the first one that matches is the one used.
	 */
	private Cell[] animations = null;
	private boolean loaded = false;
	private boolean dirty2 = false;
	private byte phase = 0;
	/**
	 * While true, taps on the map plan no move. checkZoneHit sets it back to false.
	 */
	private static boolean busy2 = false;
	private static boolean autoMove = true;
	public static short cameraX = 0;
	public static short cameraY = 0;
	public static Actor player = null;
	/**
	 * Move planned by pointerPressed. It is null when no move is pending and is cleared when a
	 * zone message starts.
	 */
	private Controller battleState = null;
	private Cell2 currentStep = null;
	public Hashtable cache = new Hashtable();								// Loaded images by name
	public Hashtable refCounts = new Hashtable();							// Reference counts of the cached images
	public Unit[] units = null;

	private StageLoader party = null;

	/**
	 * Its posY holds the current loading step, and advanceLoading rewrites it after each step.
	 */
	public BattleScreen animation = null;

	private byte tabIndex = 0;
	private byte subIndex = 0;
	private byte menuCursor = 0;
	private byte aiState = 0;
	private Image[] arrowImages = null;
	private Image menuImage = null;
	private SceneView menuState = null;

	public static byte difficulty = 0;

	public AboutText controller;
	private Image mapImage = null;
	private StageData mapSprites = null;
	/**
	 * Zone whose message is being shown, set by checkZoneHit.
	 */
	Cell currentScene = null;
	short scriptIndex = 0;
	boolean stepDone = false;

	// ---------- Fade state ---------- //
	public static short cacheSize = 0;
	
	/**
	 * Current overlay alpha. It starts at 255 or 0 and moves by incr each frame.
	 */
	private static short cacheOffset = 0;

	/**
	 * Actor the player currently stands next to, as set by checkFocus; null when there is none.
	 */
	private Actor deadActor = null;

	/**
	 * Reverses advanceLoading. Every image taken through cache gives back one reference, so names
	 * still held elsewhere stay cached. Images loaded directly are only dropped. Loading must have
	 * reached step 4, because arrowImages is dereferenced here.
	 */
	public final void releaseResources2() {
		////// Release the tile map images
		for( int i = 0; i < tileMap.imageNames.length; i++ ) {
			tileMap.images[i] = null;

			// A name missing from refCounts yields 0 and is simply removed. A count of 2 becomes 1
			// and is stored; a count of 1 becomes 0 and the name leaves both tables.
			byte ref = 0;
			if( refCounts.containsKey( tileMap.imageNames[i] ) )
				ref = (byte)( ( (Byte)refCounts.get( tileMap.imageNames[i] ) ).byteValue() - 1 );

			if( ref <= 0 ) {
				cache.remove( tileMap.imageNames[i] );
				refCounts.remove( tileMap.imageNames[i] );
			} else {
				Byte b = new Byte(ref);
				refCounts.put( tileMap.imageNames[i], b );
			}

			// ---------- Large map image no longer used ---------- //
			tileMap.tileset = null;
			tileMap.graphics = null;
		}

		for( int j = 0; j < sprites.length; ++j ) {
			StageData cell = (StageData)sprites[j];

			//// Clean up all images
			for( int i = 0; i < cell.imageNames.length; i++ ) {
				cell.images[i] = null;

				byte ref = 0;
				if( refCounts.containsKey( cell.imageNames[i] ) )
					ref = (byte)( ( (Byte)refCounts.get( cell.imageNames[i] ) ).byteValue() - 1 );

				if( ref <= 0 ) {
					cache.remove( cell.imageNames[i] );
					refCounts.remove( cell.imageNames[i] );
				} else {
					Byte b = new Byte(ref);
					refCounts.put( cell.imageNames[i], b );
				}
			}
		}

		//// Release the overlay and map animations
		unloadSprite( mapLayer );
		unloadSprite( mapSprites );

		// ---------- Map, arrow and menu images no longer used ---------- //
		mapImage = null;
		// The arrow, map and menu images never went through cache, so dropping these fields is all
		// the release they need.
		arrowImages[0] = null;
		arrowImages[1] = null;
		arrowImages = null;
		menuImage = null;
		
		// ---------- Small character portraits no longer used ---------- //
		for( int i = 0, len = party.unitList.elements.length; i < len; ++i ) {
			Unit troop = (Unit)party.unitList.elements[i];
			troop.portrait = null;
			
			// ---------- Large pictures no longer used ---------- //
			if( ! troop.visible )
				troop.sprite2 = null;
		}

		// Asks the collector to reclaim the images just dropped before the next load allocates new
		// ones.
		System.gc();
		waitMillis( 20L );
	}

	/**
	 * Does one loading step per call, chosen by animID, and writes the number of the next step
	 * into animation.posY. Progress is drawn first against a total of 6.
	 */
	public final void advanceLoading( final Graphics g, final int animID ) {
		drawProgress( g, animID, 6 );
		
		switch( animID ) {

		//// Load tile map images
		case 1:
			for( int i = 0; i < tileMap.imageNames.length; i++ ) {
				Image img = null;

				// The first holder loads the image and sets its count to 1. Later holders share
				// the cached Image and add one, so two holders give a count of 2.
				if( ! cache.containsKey( tileMap.imageNames[i] ) ) {
					img = loadImage( "/" + tileMap.imageNames[i] );
					cache.put( tileMap.imageNames[i], img );
					tileMap.images[i] = img;

					Byte b = new Byte( (byte) 1 );
					refCounts.put( tileMap.imageNames[i], b );
				} else {
					img = (Image)cache.get( tileMap.imageNames[i] );
					tileMap.images[i] = img;

					Byte b = new Byte( (byte) ( ( (Byte)refCounts.get( tileMap.imageNames[i] ) ).byteValue() + 1 ) );
					refCounts.put( tileMap.imageNames[i], b );
				}
			}
			
			///// Advance to the next loading step
			animation.posY = 2;
			break;

		//// Create the off-screen map buffer
		case 2:
			// Off-screen buffer sized to the map view. It is created once per load and dropped
			// again in releaseResources2.
			tileMap.tileset = Image.createImage( tileMap.viewW, tileMap.viewH );
			tileMap.graphics = tileMap.tileset.getGraphics();
			tileMap.dirty = true;
			tileMap.firstFrame = true;

			///// Advance to the next loading step
			animation.posY = 3;
			break;

		//// Load the images of the animation data
		case 3:
			for( int j = 0; j < sprites.length; ++j ) {
				StageData cell = (StageData)sprites[j];

				for( int i = 0; i < cell.imageNames.length; i++ ) {
					Image img = null;

					if( ! cache.containsKey( cell.imageNames[i] ) ) {
						img = loadImage( "/" + cell.imageNames[i] );
						cache.put( cell.imageNames[i], img );
						cell.images[i] = img;

						Byte b = new Byte( (byte) 1 );
						refCounts.put( cell.imageNames[i], b );
					} else {
						img = (Image)cache.get( cell.imageNames[i] );
						cell.images[i] = img;

						Byte b = new Byte( (byte) ( ( (Byte)refCounts.get( cell.imageNames[i] ) ).byteValue() + 1 ) );
						refCounts.put( cell.imageNames[i], b );
					}
				}
			}
			
			///// Advance to the next loading step
			animation.posY = 4;
			
		//// Load the overlay and map animations, the map, arrow and menu images
		case 4:
			// loadAnimation counts these images in the cache too, which is why releaseResources2
			// frees them through unloadSprite.
			loadAnimation( mapLayer, "face.dat" );
			loadAnimation( mapSprites, "m_s0_1.dat" );

			mapImage = loadImage( "/map" );
			arrowImages = new Image[2];
			arrowImages[0] = loadImage( "/selArm_1" );
			arrowImages[1] = loadImage( "/selArm_2" );
			menuImage = loadImage( "/menu-4" );

			///// Advance to the next loading step
			animation.posY = 5;
			break;

		case 5:
			//// Load portraits
			for( int i = 0, len = party.unitList.elements.length; i < len; ++i ) {
				Unit troop = (Unit)party.unitList.elements[i];

				// File names come from role.index + 1, so a role with index 0 loads "/ph-1" and
				// "/pn_1".
				if( troop.sprite2 == null )
					troop.sprite2 = loadImage( "/ph-" + ( troop.role.index + 1 ) );
				if( troop.portrait == null )
					troop.portrait = loadImage( "/pn_" + ( troop.role.index + 1 ) );
			}
			
			///// Advance to the next loading step
			animation.posY = 6;
			
		}
	}

	protected final void pointerDragged( final int px, final int py ) {
	}

	protected final void pointerPressed( final int px, final int py ) {
		///// Handle player tap around map
		if( gameState == GS_FREE_ROAM && ! busy2 ) {
			// Converts the screen point to a tile by removing the camera offset and dividing by
			// the tile size. With cameraY -100, py 60 and tileH 40: (60 + 100) / 40 = row 4.
			final int row = ( py - cameraY )/ tileMap.tileH;
			final int col = ( px - cameraX )/ tileMap.tileW;

			// The tapped tile must not have collision value 1 and must hold no sprite.
			if( tileMap.getCollision( player, 0, row, col ) != 1
					&& findSpriteAt( player, row, col, true ) == null && ! busy2 ) {

				//// Plan a move of the player to the tapped tile
				battleState = new Controller( player, player.targetId, player.ownerId, row, col );
				boolean move = battleState.findPath( true );
				
				///// Drop the move if it cannot be made
				if( ! move )
					battleState = null;
			}
		}
	}

	protected final void pointerReleased( final int px, final int py ) {
	}

	// --------- Sub drawing routines --------- //
	/**
	 * Draws a fading black overlay; returns true once the fade has run its full time
	 */
	public static boolean fadeScreen( final Graphics g, final int stage, final int col, final int row, final int numCols, final int numRows, final int incr, final int topLayer1, final int topLayer2 ) {
		// One strip of 20 rows is reused for the whole height. With numCols 320 and numRows 240,
		// that is a 6400-int array drawn 12 times.
		final int[] alpha = new int[ numCols * 20 ];
		final int pixel;

		// ---------- Starting the fade sequence ---------- //
		if( cacheSize == 0 ) {
			if( stage == 1 )
				cacheOffset = 255;
			else if( stage == 0 )
				cacheOffset = 0;
		}

		// ---------- Setting the alpha values for rgb data array ---------- //
		pixel = cacheOffset << 24;

		// ---------- Fill the strip with the translucent pixel ---------- //
		for( int k = 0; k < alpha.length; k++ )
			alpha[k] = pixel;

		// ---------- Draw the overlay in strips of 20 rows ---------- //
		for( int y = 0; y < numRows; y += 20 )
			g.drawRGB( alpha, 0, numCols, 0, y + 0, numCols, 20, true );

		// Each call adds topLayer2, and the fade ends once the sum reaches topLayer1. With 100 and
		// 10, the tenth call returns true after drawing its frame, and alpha is not stepped on
		// that call.
		if ( (cacheSize += topLayer2) >= topLayer1 ) {
			cacheSize = 0;
			return true;
		}

		// ---------- Step the alpha for the next frame ---------- //
		if( stage == 1 )
			cacheOffset -= incr;
		else if( stage == 0 )
			cacheOffset += incr;

		return false;
	}

	// Loads the images and the animation data of an animation file
	public final void loadAnimation( final StageData anim, final String scriptName) {
		//// Extract images from the image file name listing
		if ( anim.imageNames != null ) {
			// Each image is taken through the cache, so each loadAnimation call needs one matching
			// unloadSprite call.
			anim.images = new Image[anim.imageNames.length];

			for( int i = 0; i < anim.imageNames.length; i++ ) {
				Image img = null;

				if( ! cache.containsKey( anim.imageNames[i] ) ) {
					img = loadImage( "/" + anim.imageNames[i] );
					cache.put( anim.imageNames[i], img );
					anim.images[i] = img;

					Byte b = new Byte( (byte) 1 );
					refCounts.put( anim.imageNames[i], b );
				} else {
					anim.images[i] = (Image)cache.get( anim.imageNames[i] );

					Byte b = new Byte( (byte) ( ( (Byte)refCounts.get( anim.imageNames[i] ) ).byteValue() + 1 ) );
					refCounts.put( anim.imageNames[i], b );
				}
			}
		}

		//// Open the animation data file
		DataInputStream streamMedia = new DataInputStream(
				"".getClass().getResourceAsStream( "/" + scriptName ) );

		// Fields are read in file order, and anim is filled as they arrive.
		try {
			anim.layerCount = streamMedia.readByte();
			anim.tileSize = streamMedia.readByte();

			//// Skip one unused byte
			streamMedia.readByte();

			//// Load the clip regions: x, y, width, height and image index
			anim.flags = new short[ streamMedia.readShort() * 5 ];
			for( int i = 0; i < anim.flags.length; i += 5 ) {
				anim.flags[i + 0] = streamMedia.readShort();
				anim.flags[i + 1] = streamMedia.readShort();

				// x and y are always shorts. layerCount sets whether width and height are read as
				// bytes or shorts.
				if( anim.layerCount == 1 ) {
					anim.flags[i + 2] = (short)streamMedia.readByte();
					anim.flags[i + 3] = (short)streamMedia.readByte();
				} else if ( anim.layerCount == 2 ){
					anim.flags[i + 2] = streamMedia.readShort();
					anim.flags[i + 3] = streamMedia.readShort();
				}

				//// Lastly, find the image flags[i+4]
				anim.flags[i + 4] = (short)streamMedia.readByte();
			}

			//// Read the number of frames
			final short total = (short)streamMedia.readByte();
			anim.layer0 = new short[total][];

			// tileSize 1 allocates layer1, 2 allocates layer2 and 3 allocates both. Each frame
			// then reads four values per allocated layer before its parts.
			switch ( anim.tileSize ) {
				case 1: anim.layer1 = new short[total][]; break;
				case 2: anim.layer2 = new short[total][]; break;
				case 3: anim.layer1 = new short[total][]; anim.layer2 = new short[total][]; break;
			}

			for (int i=0; i <total; i++) {

				switch ( anim.tileSize ) {
					case 1:	anim.layer1[i] = new short[4];
							for (int k=0; k <4; k++) {
								if (anim.layerCount == 1) anim.layer1[i][k] = (short)streamMedia.readByte();
								else if (anim.layerCount == 2) anim.layer1[i][k] = streamMedia.readShort();}
							break;
					case 2:	anim.layer2[i] = new short[4];
							for (int k=0; k <4; k++) {								
								if (anim.layerCount == 1) anim.layer2[i][k] = (short)streamMedia.readByte();
								else if (anim.layerCount == 2) anim.layer2[i][k] = streamMedia.readShort();}
							break;
					case 3: anim.layer1[i] = new short[4];
							for (int k=0; k <4; k++) {							
								if (anim.layerCount == 1) anim.layer1[i][k] = (short)streamMedia.readByte();
								else if (anim.layerCount == 2) anim.layer1[i][k] = streamMedia.readShort();}
							anim.layer2[i] = new short[4];
							for (int k=0; k <4; k++) {							
								if (anim.layerCount == 1) anim.layer2[i][k] = (short)streamMedia.readByte();
								else if (anim.layerCount == 2) anim.layer2[i][k] = streamMedia.readShort();}
							break;
				}
				
				final short count = (short)streamMedia.readByte();
				// Each part takes four shorts: x, y, orientation and clip index. A frame with 2
				// parts gets 8 shorts.
				anim.layer0[i] = new short[ count << 2 ];
				for( int j = 0; j < anim.layer0[i].length; j += 4 ) {
					if( anim.layerCount == 1 ) {
						anim.layer0[i][j+0] = (short) streamMedia.readByte();
						anim.layer0[i][j+1] = (short) streamMedia.readByte();
					} else if( anim.layerCount == 2 ) {
						anim.layer0[i][j+0] = streamMedia.readShort();
						anim.layer0[i][j+1] = streamMedia.readShort();
					}
					anim.layer0[i][j+2] = (short) streamMedia.readByte();
					anim.layer0[i][j+3] = streamMedia.readShort();
				}
			}

			//// Load the animation sequences of (delay, frame) pairs
				final short number = (short)streamMedia.readByte();
				anim.layer3 = new short[ number ][];
				for( short cycle = 0; cycle < number; ++cycle ) {
					final short frac = (short)streamMedia.readByte();

					// frac pairs give frac*2 shorts: the delay at the even index and the frame
					// number at the odd one. drawPlayer and drawEffect read them this way.
					anim.layer3[cycle] = new short[ frac << 1 ];
					for( short k = 0; k < anim.layer3[cycle].length; k += 2 ) {
						anim.layer3[cycle][k] = (short)streamMedia.readByte();
						anim.layer3[cycle][k + 1] = (short)streamMedia.readByte();
					}
				}

			streamMedia.close();
			System.out.println( "Load Animation:" + scriptName + "  OK" );
		} catch ( final IOException e ) {
			// On an IOException only the message is printed, and anim keeps whatever had been read
			// up to that point.
			System.out.println( "Load Animation:" + scriptName + "  Err" );
		}
	}

	// ------- Method for drawing a frame from a flattened cell ------- //
	public final void drawSprite( final Graphics g, final StageData cell, final short cycle, final int movX, final int movY, final boolean flipped, final int posZ ) {
		// cycle here is a frame index into layer0, not a sequence. Each part is drawn from the
		// clip region at f[i+3]*5 in flags.
		final short imageFlags[] = cell.flags;
		final short f[] = cell.layer0[cycle];

		for( int i = 0; i < f.length; i += 4 ) {
			//// Determine which and what image this frame can be drawn
			final short frameID = (short) ( f[i+3] * 5 );
			byte orientation = (byte) f[i+2];

			//// Determine drawing cursor offset due to flipping
			short lx = f[i+0];
			short ly = f[i+1];

			if( flipped ) {
				// Mirrors the part across the sprite origin. With lx 10 and width 30 it becomes
				// -40, covering -40 to -10 instead of 10 to 40.
				lx = (short) -( lx + imageFlags[frameID+2] );

				///// Invert visual orientation if flipping
				if( orientation == 0 ) orientation = 1;
				else if( orientation == 1 ) orientation = 0;
				else if( orientation == 2 ) orientation = 3;
				else if( orientation == 3 ) orientation = 2;
			}

			///// Skip drawing logic if totally clipped
			if( !( movX + lx + imageFlags[frameID+2] < 0 || movY + ly + imageFlags[frameID+3] < 0
					|| movX + lx >= screenWidth || movY + ly >= screenHeight ) ) {
	
				///// Convert the stored orientation to the drawing transform code
				if( orientation == 0 ) orientation = 0;
				else if( orientation == 1 ) orientation = 2;
				else if( orientation == 2 ) orientation = 1;
				else if( orientation == 3 ) orientation = 3;
				else if( orientation == 4 || orientation == 11 ) orientation = 5;
				else if( orientation == 5 || orientation == 10 ) orientation = 6;
				else if( orientation == 6 || orientation == 9 ) orientation = 7;
				else if( orientation == 7 || orientation == 8 ) orientation = 4;

				///// Draw Image layers
				final Image frameImage = cell.images[ imageFlags[frameID + 4] ];
				drawImageRegion( g, frameImage, imageFlags[frameID + 0], imageFlags[frameID + 1], imageFlags[frameID + 2],
						imageFlags[frameID + 3], orientation, movX + lx, movY + ly, posZ );
			}
		}
	}

	// ---------- Draw an actor's animation with offset and frame delay, then its overlay animation ---------- //
	public final void drawPlayer( final Graphics g, final Actor actor, final boolean updater, final int movX, final int movY, final int posZ ) {
		//// Flipped flag
		boolean xMirrored = false;
		// cooldown 0 or 1 selects mirroring; any other value leaves the actor unmirrored.
		if( actor.cooldown == 0 ) {
			xMirrored = false;
		} else if ( actor.cooldown == 1 ) {
			xMirrored = true;
		}

		//// Find out how many "cycle" pairs are present
		final short rank1 = (short) ( actor.stage.layer3[ actor.animFrame ].length >> 1 );

		if( actor.animFrame < actor.stage.layer3.length ) {
			//// Restart the sequence when it has ended
			if( actor.dir >= rank1 ) {
				actor.dir = 0;
				actor.cycleDone = true;
			}
			
			if( actor.dir < rank1 ) {
				actor.state = (byte) actor.stage.layer3[ actor.animFrame ][ actor.dir << 1 ];
				drawSprite( g, actor.stage, actor.stage.layer3[ actor.animFrame ][ ( actor.dir << 1 ) + 1 ],
						movX + actor.startX, movY + actor.startY, xMirrored, posZ );
				
				//// Advance the frame once its delay has passed
				if( actor.layer < actor.state ) {
					actor.layer++;
				} else {
					actor.layer = 1;

					if( updater )
						actor.dir++;
				}
			}
		}

		// --- Overlay animation above the actor --- //
		if( actor.spawnDelay != -1 ) {
			// spawnDelay -1 means no overlay. Any other value is a sequence index into mapLayer.
			final short rank2 = (short) ( mapLayer.layer3[ actor.spawnDelay ].length >> 1 );

			if( actor.spawnDelay < mapLayer.layer3.length ) {
				if( actor.rank >= rank2 )
					actor.rank = 0;
				
				if( actor.rank < rank2 ) {
					actor.level = (byte) mapLayer.layer3[ actor.spawnDelay ][ actor.rank << 1 ];
					drawSprite( g, mapLayer, mapLayer.layer3[ actor.spawnDelay ][ ( actor.rank << 1 ) + 1 ],
							cameraX + actor.startX + 5, cameraY + actor.startY - 40, false, 0 );
					
					//// Advance the frame once its delay has passed
					if( actor.speed < actor.level ) {
						actor.speed++;
					} else {
						actor.speed = 1;
						actor.rank++;
					}
				}
			}

			// --- When the countdown reaches zero, switch to the follow-up overlay animation --- //
			if( actor.group == 0 ) {
				actor.spawnDelay = actor.spawnCount;
				actor.rank = 0;
				actor.level = 0;
				actor.speed = 1;
				actor.group = -1;
			} else if ( actor.group > 0 )
				actor.group--;
		}
	}
	
	// ---------- Draw an effect animation with offset and frame delay ---------- //
	public final void drawEffect( final Graphics g, final Sprite sprite, final boolean updater, final int movX, final int movY ) {
		//// Flipped flag
		boolean xMirrored = false;
		// variant 0 or 1 selects mirroring, just as cooldown does for actors.
		if( sprite.variant == 0 ) {
			xMirrored = false;
		} else if ( sprite.variant == 1 ) {
			xMirrored = true;
		}

		// An out-of-range index draws nothing and leaves visible unchanged.
		if( sprite.index < sprite.animation.layer3.length ) {
			//// Find out how many "cycle" pairs are present
			final short fps = (short) ( sprite.animation.layer3[ sprite.index ].length >> 1 );

			if( sprite.align < fps ) {
				sprite.flip = (byte) sprite.animation.layer3[ sprite.index ][ sprite.align << 1 ];
				drawSprite( g, sprite.animation, sprite.animation.layer3[ sprite.index ][ ( sprite.align << 1 ) + 1 ],
						movX + sprite.x, movY + sprite.y, xMirrored, 0 );

				//// Advance the frame once its delay has passed
				if( sprite.scale < sprite.flip ) {
					sprite.scale++;
				} else {
					sprite.scale = 1;
					sprite.align++;
				}
			}

			//// At the end of the animation, restart it and mark it as finished
			if( sprite.align == fps ) {
				sprite.align = 0;
				sprite.visible = true;
				return;
			}
			
			//// Not at the end of the animation
			sprite.visible = false;
		}										
	}

	// ------- Advance to the next script step and release the current animation ------- //
	public final void reset2() {
		//// New state variables
		subState = 0;
		// The script moves to its next step, and the per-step state is cleared.
		scriptIndex++;
		stepDone = false;

		scrollPos2 = 0;
		if( activeDialog != null ) {
			//// Remove applicable images
			unloadSprite( activeDialog );
			activeDialog = null;
		}
	}

	// Releases the images and data of an animation
	public final void unloadSprite( final StageData cell ) {
		//// Drop one reference to each image; remove it from the cache when unused
		for( int i = 0; i < cell.imageNames.length; i++ ) {
			byte ref = 0;
			if( refCounts.containsKey( cell.imageNames[i] ) )
				ref = (byte)( ( (Byte)refCounts.get( cell.imageNames[i] ) ).byteValue() - 1 );

			if( ref <= 0 ) {
				cache.remove( cell.imageNames[i] );
				refCounts.remove( cell.imageNames[i] );
			} else {
				Byte b = new Byte(ref);
				refCounts.put( cell.imageNames[i], b );
			}
			cell.images[i] = null;
		}
		cell.images = null;
		cell.flags = null;

		//// Free all frame and sequence arrays of this animation
		if( cell.layer0 != null ) {
			for( int i = 0; i < cell.layer0.length; i++ )
				cell.layer0[i] = null;
		}
		cell.layer0 = null;

		if( cell.layer1 != null ) {
			for( int i = 0; i < cell.layer1.length; i++ )
				cell.layer1[i] = null;
		}
		cell.layer1 = null;

		if( cell.layer2 != null ) {
			for( int i = 0; i < cell.layer2.length; i++ )
				cell.layer2[i] = null;
		}
		cell.layer2 = null;

		if( cell.layer3 != null ) {
			for( int i = 0; i < cell.layer3.length; i++ )
				cell.layer3[i] = null;
		}
		cell.layer3 = null;
	}

	// Switches the actor's animation by whether the player stands next to it; an adjacent actor is kept ahead of the player in the list
	private void checkFocus(Actor actor) {
		// The player counts as near when its targetId equals the actor's or is one more, and the
		// same holds for ownerId. For an actor at (4,7), a player at (5,8) counts but one at (3,7)
		// does not; in that case animFrame becomes 4.
		if (player.targetId < actor.targetId || player.targetId > actor.targetId + 1) {
			actor.animFrame = 4;
			actor.dir = 0;
			deadActor = null;
			return;
		}
		
		if (player.ownerId < actor.ownerId || player.ownerId > actor.ownerId + 1) {
			actor.animFrame = 4;
			actor.dir = 0;
			deadActor = null;
			return;
		}
		
		// animFrame 5 marks an actor that has the player beside it.
		actor.animFrame = 5;
		actor.dir = 0;
		deadActor = actor;
		
		int i = actorList.indexOf(player);
		int j = actorList.indexOf(actor);
		
		// The two entries are swapped so the near actor comes before the player in actorList. If
		// it already does, the list is left as it is.
		if (i < j) {
			actorList.set(i, actor);
			actorList.set(j, player);
		}

	}
	
	// Shows the zone's message when the actor stands in a zone whose condition is met
	private void checkZoneHit(Actor actor) {
		
		boolean touch = false;
		Cell object = null;
		
		// An active zone covers the inclusive range originX..sizeX by originY..sizeY, checked
		// against targetId and ownerId. An inactive zone is the single tile at originX, originY.
		// The first match ends the scan.
		for (int i = 0; i < animations.length; ++i) {
			object = animations[i];
			
			if (object.active) {
				if (actor.targetId >= object.originX && actor.targetId <= object.sizeX) {
					if (actor.ownerId >= object.originY && actor.ownerId <= object.sizeY) {
						touch = true;
						break;
					}
				}
			}
			else {
				if (object.originX == actor.targetId && object.originY == actor.ownerId) {
					touch = true;
					break;
				}
			}
		}
		
		if (touch && object != null) {
			// A zone with a nonzero frameIndex shows its message only when the count matches
			// exactly. For example, frameIndex 3 with frameCount 2 needs itemCounts[3] == 2.
			if (itemCounts[object.frameIndex] == object.frameCount && object.frameIndex != 0) {
				currentScene = object;
				gameState = GS_SHOW_MESSAGE;
				difficulty = 1;
				
				// animFrame 3, 4 and 5 map to 0, 1 and 2; any other value is left unchanged.
				if (actor.animFrame == 3)
					actor.animFrame = 0;
				else if (actor.animFrame == 4)
					actor.animFrame = 1;
				else if (actor.animFrame == 5)
					actor.animFrame = 2;
				
				// Drops any planned move and step, and sets busy2 and autoMove back before the
				// message state begins.
				busy2 = false;
				autoMove = true;
				battleState = null;
				currentStep = null;
				return;
			}
			
			// Zone 0 shows its message whenever it is hit, with no count check.
			if (object.frameIndex == 0) {
				currentScene = object;
				gameState = GS_SHOW_MESSAGE;
				difficulty = 1;
				
				if (actor.animFrame == 3)
					actor.animFrame = 0;
				else if (actor.animFrame == 4)
					actor.animFrame = 1;
				else if (actor.animFrame == 5)
					actor.animFrame = 2;
				
				busy2 = false;
				autoMove = true;
				battleState = null;
				currentStep = null;
			}
		}
	}
}
