/*
 * Checks how the canvas ranks entries in its story and challenge tables, how those tables and the
 * settings survive a save and a load through record stores, and where each setting sits in the
 * stored integer array. Every test starts its own hidden game and reaches private canvas members
 * through Game.call, Game.get and Game.set, so the canvas's member names must stay as used here.
 */
package NorriTor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The ranking tables, their stores and the saved settings, on a started canvas. */
public class RecordRulesTest
{
	/**
	 * Waits for state 0 before hiding, so the canvas fields read by the tests exist before
	 * anything touches them.
	 */
	private static Game hidden() throws Exception
	{
		Game game = Game.start( true );
		game.waitState( 0 );
		game.hide();
		return game;
	}

	private static void insert( Game game, int table, int row, int points, long millis ) throws Exception
	{
		// The table and row go in as bytes because the reflective call must match the method's
		// parameter types.
		Game.call( game.canvas, "insertRecord", (byte)table, (byte)row, points, millis );
	}

	@Test
	public void insertRecordRanksByPointsThenLowerTimeAndCarriesEntriesDown() throws Exception
	{
		Game game = hidden();
		TimeRecord[] row = ( (TimeRecord[][])Game.get( game.canvas, "storyRecords" ) )[3];
		// Six inserts go into a five-slot row, so one entry falls out. The 300 entry is pushed out
		// by the later and higher ones.
		insert( game, 0, 3, 900, 5000L );
		insert( game, 0, 3, 500, 5000L );
		insert( game, 0, 3, 300, 1000L );
		insert( game, 0, 3, 600, 7000L );
		// 600 at 4000 ms lands ahead of 600 at 7000 ms, so lower time wins a tie on points.
		insert( game, 0, 3, 600, 4000L );
		insert( game, 0, 3, 500, 5000L );
		int[] points = { 900, 600, 600, 500, 500 };
		long[] times = { 5000L, 4000L, 7000L, 5000L, 5000L };
		for( int i=0; i<5; i++ )
		{
			assertEquals( points[i], row[i].bonusPoints );
			assertEquals( times[i], row[i].lapTimeMillis );
		}
		// Row 2 stays empty, so an insert only changes the row it names.
		assertEquals( 0, ( (TimeRecord[][])Game.get( game.canvas, "storyRecords" ) )[2][0].bonusPoints );
	}

	private static void insertRun( Game game, int reached, int score, long millis ) throws Exception
	{
		// runScore is set to the same value passed as points, so the test holds whichever of the
		// two the canvas reads.
		Game.set( game.canvas, "runScore", score );
		insert( game, 2, reached, score, millis );
	}

	@Test
	public void challengeRanksByStageReachedThenScoreThenTime() throws Exception
	{
		Game game = hidden();
		// The row read back is index 4, the selected stage, while the row argument carries the
		// stage reached.
		Game.set( game.canvas, "selectedStage", (byte)4 );
		insertRun( game, 3, 100, 9000L );
		insertRun( game, 5, 50, 9000L );
		insertRun( game, 3, 200, 9000L );
		insertRun( game, 3, 200, 8000L );
		ProgressData[] row = ( (ProgressData[][])Game.get( game.canvas, "challengeRecords" ) )[4];
		// 5 reached with 50 beats 3 reached with 200, and 200 at 8000 ms beats 200 at 9000 ms. The
		// unused slot keeps rank -1, distance 0 and time 0.
		int[] reached = { 5, 3, 3, 3, -1 };
		int[] scores = { 50, 200, 200, 100, 0 };
		long[] times = { 9000L, 8000L, 9000L, 9000L, 0L };
		for( int i=0; i<5; i++ )
		{
			assertEquals( reached[i], row[i].rank );
			assertEquals( scores[i], row[i].distance );
			assertEquals( times[i], row[i].timestamp );
		}
	}

	@Test
	public void tablesRoundTripThroughTheirStoresAndAShortRecordLoadsItsFirstSlots() throws Exception
	{
		Game game = hidden();
		TimeRecord[][] story = (TimeRecord[][])Game.get( game.canvas, "storyRecords" );
		ProgressData[][] challenge = (ProgressData[][])Game.get( game.canvas, "challengeRecords" );
		story[7][4].bonusPoints = 77;
		story[7][4].lapTimeMillis = 123456789L;
		challenge[6][1].rank = 6;
		challenge[6][1].distance = 4321;
		challenge[6][1].timestamp = 98765L;
		Game.call( game.canvas, "saveRecords", (byte)0 );
		Game.call( game.canvas, "saveRecords", (byte)2 );
		// 480 bytes matches 40 entries of a 4-byte int plus an 8-byte long, the same layout
		// written by hand further down.
		assertEquals( 480, Game.record( "Racer-XXX-Story" ).length );
		// The fields are cleared first, so only the load can bring the values back.
		story[7][4].bonusPoints = 0;
		story[7][4].lapTimeMillis = 0L;
		challenge[6][1].rank = -1;
		challenge[6][1].distance = 0;
		challenge[6][1].timestamp = 0L;
		Game.call( game.canvas, "loadRecords", (byte)0 );
		Game.call( game.canvas, "loadRecords", (byte)2 );
		assertEquals( 77, story[7][4].bonusPoints );
		assertEquals( 123456789L, story[7][4].lapTimeMillis );
		assertEquals( 6, challenge[6][1].rank );
		assertEquals( 4321, challenge[6][1].distance );
		assertEquals( 98765L, challenge[6][1].timestamp );
		// A slot that was never set still loads as empty.
		assertEquals( -1, challenge[0][0].rank );

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeInt( 55 );
		out.writeLong( 5555L );
		// This store holds a single entry. The load fills only story[0][0] and leaves story[7][4]
		// at its value in memory.
		Game.store( "Racer-XXX-Story", bytes.toByteArray() );
		Game.call( game.canvas, "loadRecords", (byte)0 );
		assertEquals( 55, story[0][0].bonusPoints );
		assertEquals( 5555L, story[0][0].lapTimeMillis );
		assertEquals( 77, story[7][4].bonusPoints );

		assertTrue( ScoreStorage.saveScores( "Racer-XXX-Short", new int[] { 4, 5, 6 }, 1 ) );
		// Only three values were saved, so asking for 14 returns zeros in the last eleven places.
		assertArrayEquals( new int[] { 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, ScoreStorage.loadScores( "Racer-XXX-Short", 14, 1 ) );
	}

	@Test
	public void settingsAreSavedAndLoadedAtTheirPositions() throws Exception
	{
		Game game = hidden();
		Game.set( game.canvas, "unlockedCount", (byte)5 );
		game.canvas.soundLevel = 2;
		Game.set( game.canvas, "lastPlayedStage", 6 );
		Game.set( game.canvas, "sceneId", (byte)9 );
		( (boolean[])Game.get( game.canvas, "stageCleared" ) )[3] = true;
		Game.set( game.canvas, "allCleared", true );
		Game.call( game.canvas, "saveSettings" );
		// Layout traced from these values: 0 unlocked count, 2 sound level, 3 last stage, 4 scene,
		// then the stage flags from 5, so stageCleared[3] is at 8, and allCleared at 13.
		assertArrayEquals( new int[] { 5, 0, 2, 6, 9, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, ScoreStorage.loadScores( "Racer-XXX-Data", 14, 1 ) );

		// Slots 5 to 12 hold the eight stage flags 1,1,0,0,0,0,0,1. Slot 1 turns on extraFlag, and
		// the 0 at slot 13 turns allCleared off.
		ScoreStorage.saveScores( "Racer-XXX-Data", new int[] { 2, 1, 4, 1, 3, 1, 1, 0, 0, 0, 0, 0, 1, 0 }, 1 );
		Game.call( game.canvas, "loadSettings" );
		assertEquals( (byte)2, Game.get( game.canvas, "unlockedCount" ) );
		assertEquals( Boolean.TRUE, Game.get( game.canvas, "extraFlag" ) );
		assertEquals( 4, game.canvas.soundLevel );
		assertEquals( (byte)3, Game.get( game.canvas, "sceneId" ) );
		assertArrayEquals( new boolean[] { true, true, false, false, false, false, false, true }, (boolean[])Game.get( game.canvas, "stageCleared" ) );
		assertEquals( Boolean.FALSE, Game.get( game.canvas, "allCleared" ) );
	}
}
