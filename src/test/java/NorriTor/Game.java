package NorriTor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: starts NorriTor_2 in MicroEmulator headless, takes the RacerCanvas it shows and
 * presses keys through the canvas's own keyPressed/keyReleased.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	private static Game running;

	final RacerCanvas canvas;

	private Game( RacerCanvas canvas ) { this.canvas = canvas; }

	interface Check { boolean ok() throws Exception; }

	/** Starts the MIDlet again; with fresh set, on an empty record store. */
	static Game start( boolean fresh ) throws Exception
	{
		final Object before = running==null ? null : running.canvas;
		if( running!=null ) running.stop();
		if( MIDletBridge.getMicroEmulator()==null )
		{
			Headless.main( new String[] { "--device", System.getProperty( "device.profile" ), "--appclassloader", "system", "NorriTor.NorriTor_2" } );
		}else
		{
			Common common = (Common)MIDletBridge.getMicroEmulator();
			if( fresh )
			{
				MemoryRecordStoreManager store = new MemoryRecordStoreManager();
				store.init( common );
				common.setRecordStoreManager( store );
			}
			common.initMIDlet( true );
		}
		final Object[] shown = new Object[1];
		waitFor( 10000, new Check() { public boolean ok() { return ( shown[0] = Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent() ) instanceof RacerCanvas && shown[0]!=before; } } );
		running = new Game( (RacerCanvas)shown[0] );
		return running;
	}

	/** Ends the MIDlet through its own state 99 and waits for its loop to finish. */
	void stop() throws Exception
	{
		canvas.showNotify();
		canvas.requestState( (byte)99 );
		( (Thread)get( canvas, "thread" ) ).join( 5000 );
		for( int key : new int[] { UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, 53 } ) canvas.keyReleased( key );
		running = null;
	}

	static void waitFor( long millis, Check check ) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while( !check.ok() )
		{
			if( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting; canvas state " + ( running==null ? -1 : running.state() ) );
			Thread.sleep( 2 );
		}
	}

	void waitState( int state ) throws Exception
	{
		final int wanted = state;
		waitFor( 15000, new Check() { public boolean ok() throws Exception { return state()==wanted && !flag( canvas, "stateChangePending" ); } } );
	}

	/** Holds a key until a frame has taken the press (or for five frames), then releases it. */
	void press( int key ) throws Exception
	{
		press( key, new Check() { public boolean ok() { return !RaceData.isAdvanceRequested; } }, 250 );
	}

	void press( int key, Check taken, long millis ) throws Exception
	{
		canvas.keyPressed( key );
		long end = System.currentTimeMillis() + millis;
		while( !taken.ok() && System.currentTimeMillis() < end ) Thread.sleep( 1 );
		canvas.keyReleased( key );
	}

	void pressUntilState( int key, int state ) throws Exception
	{
		press( key );
		waitState( state );
	}

	/** From the start through the title, which takes a key once its intro has run, to the main menu. */
	void toMainMenu() throws Exception
	{
		waitState( 0 );
		pressUntilState( FIRE, 4 );
		waitFor( 5000, new Check() { public boolean ok() { return canvas.posX>=40; } } );
		pressUntilState( FIRE, 1 );
	}

	/** From the start to the story submenu (state 7). */
	void toStoryMenu() throws Exception
	{
		toMainMenu();
		pressUntilState( FIRE, 7 );
	}

	/**
	 * Requirements (state 6) to the race (state 5): any key once loaded, then in story mode every
	 * tip page. Returns the number of tip pages passed.
	 */
	int requirementsToRace() throws Exception
	{
		waitState( 6 );
		waitFor( 10000, new Check() { public boolean ok() { return canvas.posX>100; } } );
		press( FIRE );
		int pages = 0;
		while( state()!=5 )
		{
			if( state()==26 && !flag( canvas, "stateChangePending" ) )
			{
				pages = Math.max( pages, canvas.posZ + 1 );
				press( FIRE );
			}
			Thread.sleep( 5 );
		}
		waitState( 5 );
		return pages;
	}

	/** From the story submenu, story mode with nothing unlocked: scene 0 skipped, then the race. */
	void storyToRace() throws Exception
	{
		pressUntilState( FIRE, 8 );
		press( SOFT_RIGHT );
		requirementsToRace();
	}

	/** Hides the canvas and runs the race by hand from its prestart box to racing (state 1). */
	RacerStage startRace() throws Exception
	{
		hide();
		raceUntil( 9, 2 );
		raceKey( FIRE );
		raceUntil( 1, 100 );
		return stage();
	}

	/** Puts the racer on the goal line and runs the goal, tally and results. */
	void finishRace() throws Exception
	{
		stage().racer.progress = stage().goalDistance;
		raceUntil( 6, 200 );
	}

	int state() throws Exception { return number( canvas, "state" ); }

	RacerStage stage() throws Exception { return (RacerStage)get( canvas, "race" ); }

	/**
	 * Runs the race's own update() for n frames of 50 ms each, as the hidden canvas loop would:
	 * an exception ends that frame's step and is dropped.
	 */
	void raceFrames( int n ) throws Exception
	{
		RacerStage stage = stage();
		for( int i=0; i<n; i++ )
		{
			canvas.lastFrameTime += 50;
			try { stage.update(); }catch( RuntimeException dropped ) {}
		}
	}

	void hide()
	{
		canvas.hideNotify();
		// A time in the past keeps the paused loop from sleeping past the next showNotify.
		canvas.lastFrameTime = System.currentTimeMillis() - 10000000L;
	}

	/** Holds a key over race frames run by hand until one takes it, three at the most. */
	void raceKey( int key ) throws Exception
	{
		canvas.keyPressed( key );
		for( int i=0; i<3 && RaceData.isAdvanceRequested; i++ ) raceFrames( 1 );
		canvas.keyReleased( key );
	}

	/** Runs frames by hand until the race is in the given state. */
	void raceUntil( int state, int maxFrames ) throws Exception
	{
		RacerStage stage = stage();
		for( int i=0; i<maxFrames && stage.state!=state; i++ ) raceFrames( 1 );
		if( stage.state!=state ) throw new AssertionError( "race state " + stage.state + ", wanted " + state );
	}

	static Object get( Object owner, String name ) throws Exception
	{
		Field field = owner.getClass().getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner );
	}

	static int number( Object owner, String name ) throws Exception { return ( (Number)get( owner, name ) ).intValue(); }

	static boolean flag( Object owner, String name ) throws Exception { return ( (Boolean)get( owner, name ) ).booleanValue(); }

	static void set( Object owner, String name, Object value ) throws Exception
	{
		Field field = owner.getClass().getDeclaredField( name );
		field.setAccessible( true );
		field.set( owner, value );
	}

	static Object call( Object owner, String name, Object... args ) throws Exception
	{
		for( Method method : owner.getClass().getDeclaredMethods() )
		{
			if( method.getName().equals( name ) && method.getParameterTypes().length==args.length )
			{
				method.setAccessible( true );
				return method.invoke( owner, args );
			}
		}
		throw new NoSuchMethodException( name );
	}

	/** Writes one record, as the game's stores hold it, into store name. */
	static void store( String name, byte[] data ) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore( name, true );
		if( store.getNumRecords()==0 ) store.addRecord( null, 0, 0 );
		store.setRecord( 1, data, 0, data.length );
		store.closeRecordStore();
	}

	static byte[] record( String name ) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore( name, true );
		byte[] data = store.getNumRecords()==0 ? null : store.getRecord( 1 );
		store.closeRecordStore();
		return data;
	}

	/** A story or free table of 8 stages by 5 slots with one entry at stage 0, slot 0. */
	static byte[] table( int points, long millis ) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		for( int i=0; i<40; i++ ) { out.writeInt( i==0 ? points : 0 ); out.writeLong( i==0 ? millis : 0L ); }
		return bytes.toByteArray();
	}

	/** The 14 settings ints of Racer-XXX-Data, with the given stages cleared. */
	static int[] settings( int unlocked, int sound, int clearedStages, boolean allCleared )
	{
		int[] s = new int[14];
		s[0] = unlocked;
		s[2] = sound;
		for( int i=0; i<clearedStages; i++ ) s[5 + i] = 1;
		s[13] = allCleared ? 1 : 0;
		return s;
	}
}
