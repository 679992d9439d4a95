/*
 * Plays a scripted scene from a key-value table: 'b' and 'a' entries load the background and
 * ground images, runs of 'c' entries are named commands that start effects or set flags, and other
 * entries are text shown in a box. After construction, loadResources, then reset, then update once
 * per frame must run; releaseResources drops the images and table, including those it stored in
 * shared canvas fields. update alternates between phase 1, which consumes entries up to a text
 * line, and a drawing phase that composes the frame, ticks any running effect and reads the static
 * key flags in RaceData. Fades, flashes and blinks recolour one translucent pixel buffer laid over
 * the picture.
 */
package NorriTor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScene
{
	private		byte				sceneId;
	/**
	 * Each image field aliases an image also kept in a canvas field, so releaseResources clears
	 * both references.
	 */
	private		Image				galImage;
	private		Image				bgImage;
	private		Image				cursorImage;
	
	private		Image				stageImage;
	private		Image				overlayImage;
	
	/**
	 * One ARGB colour repeated over 240 by 240 pixels; only the first 167 rows are drawn, and the
	 * fades read the current colour back from element 0.
	 */
	private		int[]				pixelBuffer;
	
	private		RacerCanvas			canvas;
	/**
	 * 1 means consume script entries on the next update; any other value draws a frame.
	 */
	private		byte				phase;
	private		int					scrollX;
	/**
	 * A byte, so index 127 is the highest entry a script can reach.
	 */
	private		byte				dialogIndex;
	
	private		int					scrollSpeed;
	
	/**
	 * True while no timed effect is pending; it shows the cursor and lets input unlock at the end
	 * of update.
	 */
	private		boolean				needsRedraw;
	private		boolean				inputLocked;
	private		boolean				charVisible;
	private		boolean				showStageName;
	
	private		boolean				showGround;
	private		boolean				charEntering;
	private		boolean				charLeaving;
	private		int					charX;
	
	private		boolean				timeDriveActive;
	private		byte				vehicleFrame;
	
	private		boolean				blinking;
	private		byte				blinkStep;
	private		boolean				winking;
	private		byte				winkTimer;
	private		byte				winkCount;
	private		boolean				winkToggle;
	private		boolean				fadeOut;
	private		boolean				fadeIn;
	/**
	 * Counts frames between steps; fades, blinks and character slides share it.
	 */
	private		byte				fadeTimer;
	private		byte				fadeStep;
	private		boolean				whiteIn;
	private		boolean				whiteOut;
	private		boolean				spinning;
	private		byte				spinTimer;
	private		boolean				shaking;
	private		byte				shakeStep;
	/**
	 * 0 draws text left-aligned, anything else centred.
	 */
	private		byte				textCentered;
	private		boolean				flashing;
	private		byte				flashTimer;
	
	private		int					effectTicks;
	
	private		KeyValueTable		dialog;
	
	/**
	 * Set on the first step back: markerIndex keeps the furthest entry reached, and forward steps
	 * only show text until it is reached again.
	 */
	private 	byte				markerIndex;
	private 	byte				scanIndex;
	private 	boolean				markerSet;
	
	private TextLines			textLines;
	
	public StageScene( byte sceneId, RacerCanvas canvas )
	{
		this.sceneId	= sceneId;
		this.canvas	= canvas;
	}

	public final void loadResources()
	{
		try
		{
			// Names depend on canvas.stageIndex: stage 0 loads stage_01.png but gals_00.png. The
			// event table is loaded even if an image fails, as it sits outside the try.
			canvas.bgTop	= Image.createImage( "/stages/stage_0"+(canvas.stageIndex+1)+".png" );
			stageImage		= canvas.bgTop;
			canvas.bgMid		= Image.createImage( "/gals/gals_0"+canvas.stageIndex	+".png" );
			galImage			= canvas.bgMid;
			canvas.galsImage 	= Image.createImage( "/cursols/cursol_03.png"							);
			cursorImage		= canvas.galsImage;

			canvas.bgFrames = new Image[3];
			// Background frames for time-drive animation
			canvas.bgFrames[ 0 ] = Image.createImage( "/playbg/gbg_a5a.png" );
			canvas.bgFrames[ 1 ] = Image.createImage( "/playbg/gbg_a5b.png" );
			canvas.bgFrames[ 2 ] = Image.createImage( "/playbg/gbg_a5c.png" );
			// Starts as transparent white, so nothing covers the picture until an effect fills it.
			pixelBuffer = new int[ 240 * 240 ];
			fillPixels( 0x00ffffff );
			
		}catch( Exception expn ) { expn.printStackTrace(); }
		
		dialog = new KeyValueTable( "/dialogs/event_"+sceneId+".txt" );
	}

	public final void releaseResources()
	{
		canvas.bgTop	= null;
		canvas.bgMid		= null;
		galImage		= null;
		canvas.galsImage 	= null;
		cursorImage		= null;
		
		canvas.topImage	= null;
		bgImage			= null;
		canvas.vehicleSide 	= null;
		overlayImage	= null;
		
		canvas.bgFrames	= null;
		pixelBuffer		= null;
		
		dialog			= null;
	}
	
	/**
	 * Even scene ids request state 6 and odd ones state 10; ids outside 0..15 make no
	 * request.
	 */
	private void leaveScene()
	{
		switch( sceneId )
		{
			case 0:
			case 2:
			case 4:
			case 6:
			case 8:
			case 10:
			case 12:
			case 14:
				canvas.requestState( (byte)6 );
				break;
			
			case 1:
			case 3:
			case 5:
			case 7:
			case 9:
			case 11:
			case 13:
			case 15:
				canvas.requestState( (byte)10 );
				break;
		}
	}
	
	public final void update()
	{
		// Advancing with the right soft key held skips the rest of the scene at once.
		if( RaceData.isAdvanceRequested && RaceData.isRightSoftHeld ) { leaveScene(); RaceData.isAdvanceRequested = false; return; }
		
		if( phase==1 )
		{
			// Reaching index size-1 ends the scene, so the final entry is never shown and a script
			// needs one after its last line.
			if( dialogIndex>=dialog.size()-1 ) { leaveScene(); return; }
			
			// A 'b' entry names a background under /playbg/; the update returns without drawing,
			// so each image entry takes one update.
			if( dialog.getValue( dialogIndex )=='b' )
			{
				try
				{
					canvas.topImage = null;
					canvas.topImage = Image.createImage( "/playbg/"+dialog.getName( dialogIndex ) );
					while( canvas.topImage==null )
					{
						try { Thread.sleep(100); }catch( Exception expn ) { expn.printStackTrace(); }
					}
					bgImage = canvas.topImage;
					dialogIndex+=1;
					phase = 1;
				}catch( Exception expn ) { expn.printStackTrace(); }
				return;
			}
			// An 'a' entry does the same for the ground image drawn while showGround is set.
			if( dialog.getValue( dialogIndex )=='a' )
			{
				try
				{
					canvas.vehicleSide = null;
					canvas.vehicleSide = Image.createImage( "/playbg/"+dialog.getName( dialogIndex ) );
					while( canvas.vehicleSide==null )
					{
						try { Thread.sleep(100); }catch( Exception expn ) { expn.printStackTrace(); }
					}
					overlayImage = canvas.vehicleSide;
					dialogIndex+=1;
					phase = 1;
				}catch( Exception expn ) { expn.printStackTrace(); }
				return;
			}
			
			// A run of commands is handled in one call; the entry after the run is always taken as
			// text, even an image entry.
			while( dialog.getValue( dialogIndex )=='c' )
			{
				// Only this name is trimmed before comparing; the others must match exactly.
				if( dialog.getName( dialogIndex ).trim().equals("WINK_BEGIN") )
				{
					winking = true;
					fillPixels( 0x7fffffff );
				}else
				if( dialog.getName( dialogIndex ).equals("WINK_END") )
				{
					winking = false;
					fillPixels( 0x00000000 );
				}else
				if( dialog.getName( dialogIndex ).equals( "SPIN_BEGIN" ) )
				{
					spinning = true;
					spinTimer = 0;
				}else
				if( dialog.getName( dialogIndex ).equals("SPIN_END") )
				{
					spinning = false;
					scrollSpeed = 1;
				}else
				if( dialog.getName( dialogIndex ).equals("FADE_OUT") )
				{
					// The text line after a timed effect command stays on screen during the effect
					// and is stepped past automatically when it ends.
					fadeOut = inputLocked = true;
					needsRedraw = false;
					fillPixels( 0x00000000 );
					fadeTimer = fadeStep = 0;
					effectTicks = 0;
				}else
				if( dialog.getName( dialogIndex ).equals("FADE_IN") )
				{
					fadeIn = inputLocked = true;
					needsRedraw = false;
					fillPixels( 0xff000000 );
					fadeTimer = fadeStep = 0;
					effectTicks = 0;
				}else
				if( dialog.getName(dialogIndex ).equals("WHITE_IN") )
				{
					whiteIn = inputLocked = true;
					needsRedraw = false;
					fillPixels( 0x00ffffff );
					fadeTimer = fadeStep = 0;
					effectTicks = 0;
				}else
				if( dialog.getName( dialogIndex ).equals("WHITE_OUT") )
				{
					whiteOut = inputLocked = true;
					needsRedraw = false;
					fillPixels( 0x00ffffff );
					fadeTimer = fadeStep = 0;
					effectTicks = 0;
				}else
				if( dialog.getName( dialogIndex ).equals("SCREEN_VIBRATE") )
				{
					shaking = inputLocked = true;
					needsRedraw = false;
					shakeStep = 0;
					effectTicks = 0;
				}else
				if( dialog.getName( dialogIndex ).equals("TEXT_CENTER") ) { textCentered = 1; }else
				if( dialog.getName( dialogIndex ).equals("SHOW_STAGE_NAME") ) { showStageName = true; }else
				if( dialog.getName( dialogIndex ).equals("SHOW_GROUND_BG") ) { showGround = true; }else
				if( dialog.getName( dialogIndex ).equals("FLASH") )
				{
					flashing = inputLocked = true;
					needsRedraw	= false;
					flashTimer = 10;
					fadeStep = 0;
					fillPixels( 0xffffffff );
				}else
				if( dialog.getName( dialogIndex ).equals("AUTO_STEP_ON") ) { showGround = true; }else
				if( dialog.getName( dialogIndex ).equals("AUTO_STEP_OFF") ) { showGround	= false; }else
				if( dialog.getName( dialogIndex ).equals("TIME_DRIVE_START") )
				{
					timeDriveActive	= true;
					vehicleFrame	= 0;
				}else
				if( dialog.getName( dialogIndex ).equals("TIME_DRIVE_STOP") ) { timeDriveActive = false; }else
				if( dialog.getName( dialogIndex ).equals("STOP_BG_LOOP") ) { scrollX = scrollSpeed = 0; }else
				if( dialog.getName( dialogIndex ).equals("START_BG_LOOP") ) { scrollSpeed = 1; }else
				if( dialog.getName( dialogIndex ).equals("CHAR_IN") )
				{
					// charX of -129 puts the image centre at -92, off the left edge.
					charEntering	= charVisible	= true;
					needsRedraw		= false;
					inputLocked		= true;
					fadeTimer		= 0;
					charX			= -129;
					effectTicks		= 0;
				}else
				if( dialog.getName( dialogIndex ).equals("CHAR_OUT") )
				{
					charLeaving		= charVisible = true;
					needsRedraw		= false;
					inputLocked		= true;
					fadeTimer		= 0;
					charX			= 88;
					effectTicks		= 0;
				}else
				if( dialog.getName( dialogIndex ).equals("SHOW_CHAR") )
				{
					charVisible		= true;
					charX			= 88;
				}else
				if( dialog.getName( dialogIndex ).equals("HIDE_CHAR") ) { charVisible = false; }else
				if( dialog.getName( dialogIndex ).equals("BLINK_FLASH") )
				{
					blinking	= true;
					needsRedraw = false;
					inputLocked = true;
					blinkStep	= 0;
					fillPixels( 0xffffffff );
				}
				dialogIndex+=1;
			}
			textLines = null;
			// Splits at the two characters backslash and n as written in the script, not at a
			// newline.
			textLines = new TextLines( dialog.getName( dialogIndex ), "\\n" );
			phase = 2;
			return;
		}

		// Two copies are drawn at -scrollX and width-scrollX, so the scroll wraps without a gap
		// once scrollX passes the width.
		scrollX+=scrollSpeed;
		if( scrollX>bgImage.getWidth() ) scrollX = 0;
		canvas.backBuffer.setClip(0, 0, 240, 320 );
		canvas.backBuffer.setColor( 0x00000000 );
		canvas.backBuffer.fillRect(0, 0, 240, 320 );
		if( showStageName ) canvas.backBuffer.drawImage( stageImage, 120, 9, Graphics.TOP|Graphics.HCENTER );
		// Drawing is shifted 30 pixels down until the matching translate at the end; with its own
		// y of 30, the background top lands on screen row 60.
		canvas.backBuffer.translate( 0, 30 );
		
		// Text entries have values below 90: 1 selects font style 1, larger values style 0, and 0
		// or values above 90 style 2.
		if( dialog.getValue( dialogIndex )!=0 && dialog.getValue( dialogIndex )<=90 )
		{
			if( dialog.getValue( dialogIndex )==1 ) canvas.textPainter.setStyle( 1 );else if(dialog.getValue( dialogIndex )>1 ) canvas.textPainter.setStyle( 0 );
		}else
		{
			canvas.textPainter.setStyle( 2 );
		}
		
		// Shake: offset the drawing origin for this step
		if( shaking )
		{
			// Each case is undone by the case below keyed by the incremented shakeStep, so the net
			// shift per frame is zero; steps 7 to 9 stay still and the shake ends at 10.
			if( shakeStep<10 )
			{
				switch( shakeStep )
				{
					case 0: canvas.backBuffer.translate( -2, -2 ); break;
					case 1: canvas.backBuffer.translate( +4, +4 ); break;
					case 2: canvas.backBuffer.translate( -3, -4 ); break;
					case 3: canvas.backBuffer.translate( +5, +8 ); break;
					case 4: canvas.backBuffer.translate( -3, -7 ); break;
					case 5: canvas.backBuffer.translate( +2, +3 ); break;
					case 6: canvas.backBuffer.translate( -3, -2 ); break;
				}
				shakeStep+=1;
			}
			effectTicks+=1;
		}
		canvas.backBuffer.drawImage( bgImage,	0	- scrollX,	30,	20	);
		canvas.backBuffer.drawImage( bgImage,	bgImage.getWidth()	- scrollX,	30,	20	);

		if( showGround )
		{
			// The ground scrolls only above speed 1; otherwise it stays fixed.
			if( scrollSpeed>1 )
			{
				canvas.backBuffer.drawImage( overlayImage, 0 - scrollX,	30 +	bgImage.getHeight(),	Graphics.LEFT|Graphics.BOTTOM );
				canvas.backBuffer.drawImage( overlayImage, overlayImage.getWidth() - scrollX, 30 + bgImage.getHeight(),	Graphics.LEFT|Graphics.BOTTOM );
			}else
			{
				canvas.backBuffer.drawImage( overlayImage, 0, 30 +	bgImage.getHeight(),	Graphics.LEFT|Graphics.BOTTOM );
			}
		}
		
		// At most one of these timed effects runs per frame, in this order; each ends by advancing
		// one entry and returning to phase 1.
		if( fadeOut )
		{
			if( fadeTimer<=0 )
			{
				if( fadeStep<13 )
				{
					// Alpha rises by 15 per step: from 0 it reaches 195 after 13 steps, then snaps
					// to opaque black; with fadeTimer reset to 3, a step comes every fourth frame.
					fillPixels( pixelBuffer[ 0 ] + (1<<24) * 15 );
					fadeStep+=1;
					effectTicks+=1;
				}else
				{
					fadeOut = false;
					needsRedraw = true;
					fillPixels( 0xff000000 );
					dialogIndex+=1;
					phase = 1;
				}
				fadeTimer = 3;
			}else
			{
				fadeTimer-=1;
			}
		}else
		if( fadeIn )
		{
			if( fadeTimer<=0 )
			{
				if( fadeStep<13 )
				{
					// Alpha falls from 255 to 60 after 13 steps, then the overlay turns
					// transparent.
					fillPixels( pixelBuffer[ 0 ] - (1<<24) * 15 );
					fadeStep+=1;
					effectTicks+=1;
				}else
				{
					fadeIn = false;
					needsRedraw = true;
					fillPixels( 0x00ffffff );
					dialogIndex+=1;
					phase = 1;
				}
				fadeTimer = 3;
			}else
			{
				fadeTimer-=1;
			}
		}else
		if( whiteIn )
		{
			if( fadeTimer<=0 )
			{
				if( fadeStep<13 )
				{
					fillPixels( pixelBuffer[ 0 ] + (1<<24) * 15 );
					fadeStep+=1;
					effectTicks+=1;
				}else
				{
					whiteIn = false;
					needsRedraw = true;
					fillPixels( 0xffffffff );
					dialogIndex+=1;
					phase = 1;
				}
				fadeTimer = 2;
			}else
			{
				fadeTimer-=1;
			}
		}else
		if( whiteOut )
		{
			if( fadeTimer<=0 )
			{
				if( fadeStep<13 )
				{
					// From alpha 0 the first subtraction wraps the top byte to 0xF1 (241), so the
					// white starts nearly opaque and thins to 61 after 13 steps.
					fillPixels( pixelBuffer[ 0 ] - (1<<24) * 15 );
					fadeStep+=1;
					effectTicks+=1;
				}else
				{
					whiteOut = false;
					needsRedraw = true;
					fillPixels( 0x00ffffff );
					dialogIndex+=1;
					phase = 1;
				}
				fadeTimer = 2;
			}else
			{
				fadeTimer-=1;
			}
		}else
		if( flashing )
		{
			// Full white is held for 10 frames, then alpha drops by 15 every fifth frame for 10
			// steps before clearing.
			if( flashTimer<=0 )
			{
				if( fadeStep<10 )
				{
					fillPixels( pixelBuffer[ 0 ] - (1<<24) * 15 );
					fadeStep+=1;
				}else
				{
					fillPixels( 0x00ffffff );
					flashing = false;
					needsRedraw = true;
					dialogIndex+=1;
					phase = 1;
				}
				flashTimer = 4;
			}else
			{
				flashTimer-=1;
			}
		}else
		if( blinking )
		{
			if( fadeTimer<=0 )
			{
				// Steps 0 and 2 are opaque white and 1 and 3 are clear; step 4 clears and ends,
				// one step every third frame.
				if( blinkStep==0 || blinkStep==2 ) fillPixels( 0xffffffff ); else fillPixels( 0x00ffffff );
				if( blinkStep>=4 )
				{
					fillPixels( 0x00ffffff );
					blinking = false;
					needsRedraw = true;
					dialogIndex+=1;
					phase = 1;
				}
				blinkStep+=1;
				fadeTimer = 2;
			}else
			{
				fadeTimer-=1;
			}
		}else
		if( charEntering )
		{
			// At 35 pixels per frame, -129 reaches 88 on the seventh update.
			charX+=35;
			if( charX>=88 ) charX = 88;
			effectTicks+=1;
			if( charX>=88 )
			{
				charEntering	= false;
				dialogIndex+=1;
				phase = 1;
				needsRedraw = true;
			}
			fadeTimer = 0;
		}else
		if( charLeaving )
		{
			// From 88 it hits the 180 limit on the third update, then hides.
			charX+=35;
			if( charX>=180 ) charX = 180;
			effectTicks+=1;
			if( charX>=180 )
			{
				charLeaving = false;
				charVisible = false;
				dialogIndex+=1;
				phase = 1;
				needsRedraw = true;
			}
			fadeTimer = 0;
		}
		
		
		// Winking runs alongside the other effects without locking input: every fourth frame alpha
		// moves by 15 and flips direction after 5 steps, so from 127 it first falls to 52 and then
		// climbs back.
		if( winking )
		{
			if( winkTimer<=0 )
			{
				if( winkCount>=5)
				{
					if( winkToggle ) winkToggle = false;else winkToggle = true;
					winkCount = 0;
				}
				if( winkToggle ) fillPixels( pixelBuffer[ 0 ] + (1<<24) * 15 );else fillPixels( pixelBuffer[ 0 ] - (1<<24) * 15 );
				winkCount+=1;
				winkTimer = 3;
			}else
			{
				winkTimer-=1;
			}
		}
		
		if( timeDriveActive )
		{
			canvas.backBuffer.drawImage( canvas.bgFrames[ vehicleFrame ],	0,	30,	20 );
			// Cycles through the three frames, one per update.
			vehicleFrame = vehicleFrame==2 ? (byte)0 : (byte)(vehicleFrame+1);
		}
		
		if( spinning )
		{
			if( spinTimer<=0 )
			{
				// Speed rises by 1 every fourth frame up to 15; SPIN_END sets it back to 1.
				if( scrollSpeed<15 ) scrollSpeed+=1;
				spinTimer = 3;
			}else
			{
				spinTimer-=1;
			}
		}
		
		if( charVisible ) canvas.backBuffer.drawImage( galImage, charX+37, 11, Graphics.TOP|Graphics.HCENTER );
		
		// Shake: undo the offset applied before drawing, or finish the effect
		if( shaking )
		{
			if( shakeStep<10 )
			{
				switch( shakeStep )
				{
					case 1: canvas.backBuffer.translate( +2, +2 ); break;
					case 2: canvas.backBuffer.translate( -4, -4 ); break;
					case 3: canvas.backBuffer.translate( +3, +4 ); break;
					case 4: canvas.backBuffer.translate( -5, -8 ); break;
					case 5: canvas.backBuffer.translate( +3, +7 ); break;
					case 6: canvas.backBuffer.translate( -2, -3 ); break;
					case 7: canvas.backBuffer.translate( +3, +2 ); break;
				}
			}else
			{
				shaking = false;
				needsRedraw = true;
				inputLocked = false;
				dialogIndex+=1;
				phase = 1;
			}
		}
		
		canvas.backBuffer.setColor( 0x00ffffff );
		// A 240-by-60 box: a white edge one pixel wide around a purple fill.
		canvas.backBuffer.fillRoundRect( 0, 178, 240, 60, 10, 10 );
		canvas.backBuffer.setColor( 120, 0, 130 );
		canvas.backBuffer.fillRoundRect( 1, 179, 238, 58, 10, 10 );
		canvas.backBuffer.setColor( 0, 0, 0 );
		canvas.backBuffer.fillRoundRect( -100, -100, 80, 80, 6, 6 );
		
		textLines.rewind();
		// Lines start at shifted y 187 (screen 217), 16 pixels apart, so three fit in the box.
		int ly = 187;
		while( textLines.hasNext() )
		{
			if( textCentered==0 )
			{
				canvas.textPainter.drawText( canvas.backBuffer, textLines.next(), 10, ly, Graphics.LEFT|Graphics.TOP );
			}else
			{
				canvas.textPainter.drawText( canvas.backBuffer, textLines.next(), 120, ly, Graphics.HCENTER|Graphics.TOP );
			}
			ly+=16;
		}
		
		if( needsRedraw )
		{
			// Shown only when no effect is pending.
			canvas.backBuffer.drawRegion( cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(),
																		0, 222, 225, Graphics.LEFT|Graphics.TOP );
		}
		
		canvas.backBuffer.translate( 0, -30 );
		canvas.backBuffer.setClip( 0, 41, 240, 167 );
		// The overlay covers screen rows 41 to 207, stopping where the text box starts.
		canvas.backBuffer.drawRGB( pixelBuffer, 0, 240, 0, 41, 240, 167, true );
		
		if( inputLocked==false && RaceData.isAdvanceRequested )
		{
			// Fire, down or keypad 5 steps forward; otherwise up steps back.
			if( RaceData.isFireHeld || RaceData.isDownHeld || RaceData.isNum5Held )
			{
				// While a marker is set, forward steps go only from text to text, toggling
				// centring at each TEXT_CENTER passed, so commands are not replayed. Example: text
				// at 1, TEXT_CENTER at 2, text at 3. Up at 3 sets the marker there and goes to 1.
				// Fire passes 2 and shows 3. The next fire clears the marker and, in the same
				// press, moves to 4.
				if( markerSet )
				{
					if( dialogIndex<markerIndex )
					{
						dialogIndex+=1;
						while( dialog.getValue(dialogIndex)>=90 && dialogIndex<markerIndex )
						{
							if( dialog.getValue(dialogIndex)=='c' && dialog.getName(dialogIndex).equals("TEXT_CENTER") )
							{
								textCentered = textCentered==0 ? (byte)1 : (byte)0;
							}
							dialogIndex+=1;
						}
						phase = 1;
					}else
					if( dialogIndex==markerIndex ) markerSet = false;
				}
				if( markerSet==false )
				{
					if( dialogIndex < dialog.size()-1  ) { dialogIndex+=1; phase = 1; }
					else leaveScene();
				}
			}else
			{
				if( RaceData.isUpHeld )
				{
					if( markerSet==false ) { markerSet = true; markerIndex = dialogIndex; }
					scanIndex = dialogIndex; scanIndex-=1;
					// Stops at index 0 at the latest; if the entry found there is not text, the
					// position stays.
					while( scanIndex > 0 && dialog.getValue(scanIndex)>=90 )
					{
						if( dialog.getValue(scanIndex)=='c' && dialog.getName(scanIndex).equals("TEXT_CENTER") ) textCentered = textCentered== 0  ? (byte)1 : (byte)0;
						scanIndex-=1;
					}
					if( scanIndex>=0 && dialog.getValue(scanIndex)<90 ) { dialogIndex = scanIndex; phase = 1; }
				}
			}
			RaceData.isAdvanceRequested = false;
		}
		
		// Unlocking happens after this frame's key check, so a request made on the frame an effect
		// ends is not handled in that frame.
		if( inputLocked && needsRedraw ) { inputLocked = false; }
		canvas.drawFooter();
	}
	
	public final void reset()
	{
		// Restarts the script at entry 0 in phase 1 with no marker set.
		phase = 1;
		dialogIndex = 0;
		effectTicks = 0;
		textCentered = 0;
		scanIndex = markerIndex = dialogIndex;
		markerSet = false;
		scrollSpeed = 1;
		needsRedraw	= true;
		inputLocked	= showGround = flashing	= winking	= spinning
		= fadeOut	= fadeIn	= timeDriveActive = charVisible	= showStageName = false;
	}
	
	/**
	 * Every pixel gets the same colour, which is why the fades can read the current colour from
	 * element 0.
	 */
	private void fillPixels( int pixel )
	{
		for( int i=pixelBuffer.length-1; i>=0; i--) pixelBuffer[ i ] = pixel;
	}
	
}
