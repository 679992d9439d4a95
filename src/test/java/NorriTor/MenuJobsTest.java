/*
 * Drives the game's menus one key at a time through the Game helper and checks the canvas fields
 * and record stores each key should change. Each test begins with Game.start, which first stops
 * any MIDlet left running by an earlier test. start(true) swaps in an empty in-memory record
 * store, while start(false) keeps whatever was written before, which is how the sound and All
 * Reset tests see saved data on the next start. Tests move on only after waitState or
 * pressUntilState sees the expected canvas state with no change pending.
 */
package NorriTor;

import static org.junit.Assert.*;

import org.junit.Test;

/** The start, the main menu, options, the manual, All Reset and the records, driven by keys. */
public class MenuJobsTest
{
	/**
	 * Reads the canvas's private menuIndex by reflection; Game.number widens the boxed byte to an
	 * int, so it compares with int literals.
	 */
	private static int menuIndex( Game game ) throws Exception { return Game.number( game.canvas, "menuIndex" ); }

	@Test
	public void startRunsTheAttractLoopThenTheTitleAndItsExitPrompt() throws Exception
	{
		final Game game = Game.start( true );
		game.waitState( 0 );
		final int scene = game.canvas.phase;
		// Waiting for phase to grow past its value on entering state 0 shows the attract loop
		// moves to later scenes without any key.
		Game.waitFor( 5000, new Game.Check() { public boolean ok() { return game.canvas.phase>scene; } } );
		game.pressUntilState( Game.FIRE, 4 );
		// Same posX threshold toMainMenu waits for, so the soft key reaches the title rather than
		// its intro.
		Game.waitFor( 5000, new Game.Check() { public boolean ok() { return game.canvas.posX>=40; } } );
		game.press( Game.SOFT_RIGHT );
		// SOFT_RIGHT opens a dialog with the cursor on index 1; FIRE on that default closes it and
		// leaves the canvas in state 4.
		assertEquals( Boolean.TRUE, Game.get( game.canvas, "dialogOpen" ) );
		assertEquals( 1, menuIndex( game ) );
		game.press( Game.FIRE );
		assertEquals( Boolean.FALSE, Game.get( game.canvas, "dialogOpen" ) );
		assertEquals( 4, game.state() );
	}

	@Test
	public void mainMenuWrapsAndEntersEachScreen() throws Exception
	{
		Game game = Game.start( true );
		game.toMainMenu();
		game.press( Game.UP );
		// UP from item 0 lands on 2 and DOWN from 2 lands on 0, so the three items wrap both ways.
		assertEquals( 2, menuIndex( game ) );
		game.press( Game.DOWN );
		assertEquals( 0, menuIndex( game ) );
		// Items 0, 1 and 2 open states 7, 3 and 10; the DOWN counts assume the cursor is back on
		// item 0 after each SOFT_RIGHT return to state 1.
		int[] screens = { 7, 3, 10 };
		for( int i=0; i<3; i++ )
		{
			for( int j=0; j<i; j++ ) game.press( Game.DOWN );
			game.pressUntilState( Game.FIRE, screens[i] );
			game.pressUntilState( Game.SOFT_RIGHT, 1 );
		}
		// SOFT_RIGHT in the main menu goes back to state 4.
		game.pressUntilState( Game.SOFT_RIGHT, 4 );
	}

	/** Opens options from a start and returns with the cursor on Sound. */
	private static Game options( boolean fresh ) throws Exception
	{
		Game game = Game.start( fresh );
		game.toMainMenu();
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 3 );
		return game;
	}

	private static void stepSound( final Game game, int key ) throws Exception
	{
		// The key is released as soon as soundLevel changes, so one call makes one step however
		// many frames pass; otherwise it is released after 500 ms and the next assertion fails.
		final int before = game.canvas.soundLevel;
		game.press( key, new Game.Check() { public boolean ok() { return game.canvas.soundLevel!=before; } }, 500 );
	}

	@Test
	public void optionsSoundWrapsAndIsSavedForTheNextStart() throws Exception
	{
		Game game = options( true );
		// A fresh store starts at 3; two RIGHTs reach 5, a third wraps to 0, and two LEFTs go 0 to
		// 5 to 4, so levels run 0 to 5.
		assertEquals( 3, game.canvas.soundLevel );
		stepSound( game, Game.RIGHT );
		stepSound( game, Game.RIGHT );
		assertEquals( 5, game.canvas.soundLevel );
		stepSound( game, Game.RIGHT );
		assertEquals( 0, game.canvas.soundLevel );
		stepSound( game, Game.LEFT );
		stepSound( game, Game.LEFT );
		assertEquals( 4, game.canvas.soundLevel );
		game.pressUntilState( Game.SOFT_RIGHT, 1 );
		// Leaving options saves the settings, with the sound level at index 2 of the 14 ints, the
		// slot Game.settings fills.
		assertEquals( 4, ScoreStorage.loadScores( "Racer-XXX-Data", 14, 1 )[2] );
		// start(false) keeps the in-memory store, so the new canvas reads level 4 back at startup.
		game = Game.start( false );
		game.waitState( 0 );
		assertEquals( 4, game.canvas.soundLevel );
	}

	@Test
	public void manualPagesWrapBothWays() throws Exception
	{
		Game game = options( true );
		// One DOWN from Sound reaches the manual item.
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 11 );
		assertEquals( 16, game.canvas.manualText.getCount() );
		// posX is the page: DOWN from 0 gives 1, two UPs go 1 to 0 to 15, and DOWN from 15 wraps
		// to 0 across the 16 pages.
		game.press( Game.DOWN );
		assertEquals( 1, game.canvas.posX );
		game.press( Game.UP );
		game.press( Game.UP );
		assertEquals( 15, game.canvas.posX );
		game.press( Game.DOWN );
		assertEquals( 0, game.canvas.posX );
		game.pressUntilState( Game.SOFT_RIGHT, 3 );
	}

	@Test
	public void allResetClearsOnYesAndKeepsOnNo() throws Exception
	{
		Game.start( true );
		// The empty store from start(true) is filled directly, and options(false) restarts without
		// replacing it, so the canvas loads these values.
		ScoreStorage.saveScores( "Racer-XXX-Data", Game.settings( 3, 3, 3, false ), 1 );
		Game.store( "Racer-XXX-Story", Game.table( 900, 61000L ) );
		Game.store( "Racer-XXX-Free", Game.table( 800, 62000L ) );
		Game game = options( false );
		game.press( Game.DOWN );
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 13 );
		// The All Reset prompt (state 13) opens on index 1; FIRE there returns to options with
		// every store unchanged.
		assertEquals( 1, menuIndex( game ) );
		game.pressUntilState( Game.FIRE, 3 );
		assertEquals( 3, ScoreStorage.loadScores( "Racer-XXX-Data", 14, 1 )[0] );
		assertArrayEquals( Game.table( 900, 61000L ), Game.record( "Racer-XXX-Story" ) );
		// The table the canvas holds in memory keeps 900 as well, not just the record store.
		assertEquals( 900, ( (TimeRecord[][])Game.get( game.canvas, "storyRecords" ) )[0][0].bonusPoints );

		game.press( Game.DOWN );
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 13 );
		// Index 0 clears: settings int 0 and the stage-0 cleared flag at index 5 drop to 0, both
		// tables become all zeros, and a challenge record is written.
		game.press( Game.UP );
		game.pressUntilState( Game.FIRE, 3 );
		int[] data = ScoreStorage.loadScores( "Racer-XXX-Data", 14, 1 );
		assertEquals( 0, data[0] );
		assertEquals( 0, data[5] );
		assertArrayEquals( Game.table( 0, 0L ), Game.record( "Racer-XXX-Story" ) );
		assertArrayEquals( Game.table( 0, 0L ), Game.record( "Racer-XXX-Free" ) );
		byte[] challenge = Game.record( "Racer-XXX-Challenge" );
		// 640 bytes are 40 entries of 16, the int, long, int layout RaceJobsTest reads; byte 15 is
		// the low byte of the first entry's last int.
		assertEquals( 640, challenge.length );
		assertEquals( -1, challenge[15] );
	}

	@Test
	public void recordsCycleTabsAndStagesAndShowTheStores() throws Exception
	{
		Game.start( true );
		// Written before a restart so the records screen loads it from the store.
		Game.store( "Racer-XXX-Story", Game.table( 1234, 83456L ) );
		Game game = Game.start( false );
		game.toMainMenu();
		game.press( Game.UP );
		game.pressUntilState( Game.FIRE, 10 );
		final Game shown = game;
		// scoreTexts is filled after the screen opens, so the first entry is polled for up to a
		// second.
		Game.waitFor( 1000, new Game.Check() { public boolean ok() throws Exception { return ( (String[])Game.get( shown.canvas, "scoreTexts" ) )[0]!=null; } } );
		String[] points = (String[])Game.get( game.canvas, "scoreTexts" );
		String[] times = (String[])Game.get( game.canvas, "bestTimeTexts" );
		assertEquals( "0001234", points[0] );
		// Points are padded to 7 digits; 83456 ms gives 83456/60000 = 1 minute, 83 % 60 = 23
		// seconds and 456/10 = 45 hundredths.
		assertEquals( "01:23:45", times[0] );
		assertEquals( "0000000", points[1] );
		// RIGHT cycles tabIndex 0 to 1 to 2 to 0; LEFT from 0 wraps to 2, and two more LEFTs
		// return to 0.
		int[] tabs = { 1, 2, 0 };
		for( int tab : tabs )
		{
			game.press( Game.RIGHT );
			assertEquals( (byte)tab, Game.get( game.canvas, "tabIndex" ) );
		}
		game.press( Game.LEFT );
		assertEquals( (byte)2, Game.get( game.canvas, "tabIndex" ) );
		game.press( Game.LEFT );
		game.press( Game.LEFT );
		// UP from stage 0 wraps storyStage to 7; two DOWNs go 7 to 0 to 1, and stage 1 has no
		// entry, so its first text is all zeros.
		game.press( Game.UP );
		assertEquals( (byte)7, Game.get( game.canvas, "storyStage" ) );
		game.press( Game.DOWN );
		game.press( Game.DOWN );
		assertEquals( (byte)1, Game.get( game.canvas, "storyStage" ) );
		assertEquals( "0000000", ( (String[])Game.get( game.canvas, "scoreTexts" ) )[0] );
		game.pressUntilState( Game.SOFT_RIGHT, 1 );
	}
}
