/*
 * Plays races on the real canvas and RacerStage; after hide() the canvas loop is paused and race
 * frames are run by hand with raceFrames, so each key press is seen by a known number of frames.
 * raceKey holds a key over hand-run frames and raceUntil advances until RacerStage.state reaches a
 * target, failing once its frame limit runs out. hiddenTimeIsNotChargedToTheRace leaves the loop
 * running to measure real time. Outcomes are read from stage fields and from the Racer-XXX-Free
 * and Racer-XXX-Challenge records, parsed with DataInputStream in their written layout.
 */
package NorriTor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** A race and its pause menu, free mode, challenge mode, and hiding the game mid-race. */
public class RaceJobsTest
{
	@Test
	public void raceFromPrestartToResultsAndRetryAfterTimeOut() throws Exception
	{
		Game game = Game.start( true );
		game.toStoryMenu();
		game.storyToRace();
		game.hide();
		RacerStage stage = game.stage();
		game.raceFrames( 1 );
		// A frame runs before prestartFile is read; its size is the number of items textIndex
		// cycles through.
		int items = ( (KeyValueTable)Game.get( stage, "prestartFile" ) ).size();
		game.raceKey( Game.DOWN );
		// DOWN moves textIndex from 0 to 1; two UPs then go 1 to 0 to items - 1, so the index
		// wraps at both ends.
		assertEquals( 1, Game.number( stage, "textIndex" ) );
		game.raceKey( Game.UP );
		game.raceKey( Game.UP );
		assertEquals( items - 1, Game.number( stage, "textIndex" ) );
		game.raceKey( Game.FIRE );
		// After FIRE the race passes through state 0 within two frames and reaches racing, state
		// 1, within 100.
		game.raceUntil( 0, 2 );
		game.raceUntil( 1, 100 );

		int tilt = stage.tilt;
		game.canvas.keyPressed( Game.LEFT );
		game.raceFrames( 5 );
		// Holding LEFT for five frames puts the racer in lane 1 and raises tilt; one frame after
		// release it is back in lane 0.
		assertEquals( 1, stage.racer.lane );
		assertTrue( stage.tilt > tilt );
		game.canvas.keyReleased( Game.LEFT );
		game.raceFrames( 1 );
		assertEquals( 0, stage.racer.lane );

		int speed = stage.racer.speed;
		game.canvas.keyPressed( Game.DOWN );
		game.raceFrames( 10 );
		// Holding DOWN sets boosting and brings speed below its value before the press.
		assertTrue( stage.racer.boosting );
		assertTrue( stage.racer.speed < speed );
		game.canvas.keyReleased( Game.DOWN );

		// Frames run until nitro reaches 1000, at most 200 of them; FIRE then spends all of it and
		// puts the racer in state 2, which still holds five frames later.
		for( int i=0; i<200 && stage.racer.nitro<1000; i++ ) game.raceFrames( 1 );
		game.raceKey( Game.FIRE );
		assertEquals( 2, stage.racer.state );
		assertEquals( 0, stage.racer.nitro );
		game.raceFrames( 5 );
		assertEquals( 2, stage.racer.state );

		// With no meat, the goal is crossed without winning stage 0, yet the tally still raises
		// the score and sets a time text.
		stage.meatCollected = 0;
		int before = stage.score;
		game.finishRace();
		assertFalse( stage.stageComplete );
		assertTrue( stage.score > before );
		assertNotNull( Game.get( stage, "timeText" ) );
		game.raceKey( Game.FIRE );
		// From results, state 6, FIRE reaches state 7 in one frame and a second FIRE goes to the
		// prestart box, state 9, for a retry.
		game.raceUntil( 7, 1 );
		game.raceKey( Game.FIRE );
		assertEquals( 9, stage.state );

		// On the retry the racer is left alone, so within 1500 frames the race reaches state 8
		// with timeUp set, then results.
		game.raceKey( Game.FIRE );
		game.raceUntil( 1, 100 );
		game.raceUntil( 8, 1500 );
		assertTrue( Game.flag( stage, "timeUp" ) );
		game.raceUntil( 6, 200 );
		game.raceKey( Game.FIRE );
		game.raceUntil( 7, 1 );
		game.raceKey( Game.FIRE );
		assertEquals( 9, stage.state );
		// A retry starts over: timeLeft is back to 60000 ms and elapsedMillis to 0.
		assertEquals( 60000, Game.number( stage, "timeLeft" ) );
		assertEquals( 0L, stage.elapsedMillis );
	}

	@Test
	public void pauseMenuItemsAndReturnToMenu() throws Exception
	{
		Game game = Game.start( true );
		game.toStoryMenu();
		game.storyToRace();
		RacerStage stage = game.startRace();
		// SOFT_RIGHT while racing opens the pause menu, state 2, one frame later.
		game.raceKey( Game.SOFT_RIGHT );
		game.raceFrames( 1 );
		assertEquals( 2, stage.state );

		// The second item shows a five-line brief; FIRE moves on to the tips, where DOWN turns to
		// page 1.
		game.raceKey( Game.DOWN );
		game.raceKey( Game.FIRE );
		assertTrue( Game.flag( stage, "showingBrief" ) );
		assertEquals( 5, game.canvas.dialogText.getCount() );
		game.raceKey( Game.FIRE );
		assertTrue( Game.flag( stage, "showingTips" ) );
		game.raceKey( Game.DOWN );
		assertEquals( 1, game.canvas.posZ );
		game.raceFrames( 1 );
		// update() is called once directly with SOFT_RIGHT held, so exactly one frame sees the
		// key; that frame closes the tips.
		game.canvas.keyPressed( Game.SOFT_RIGHT );
		stage.update();
		game.canvas.keyReleased( Game.SOFT_RIGHT );
		assertFalse( Game.flag( stage, "showingTips" ) );

		game.raceKey( Game.DOWN );
		// The next item is sound, where RIGHT raises soundLevel by one, as in options.
		int sound = game.canvas.soundLevel;
		game.raceKey( Game.RIGHT );
		assertEquals( sound + 1, game.canvas.soundLevel );

		// The next item opens the 16-page manual inside the race; DOWN turns to page 1 and
		// SOFT_RIGHT leaves it.
		game.raceKey( Game.DOWN );
		game.raceKey( Game.FIRE );
		assertTrue( Game.flag( stage, "inManual" ) );
		assertEquals( 16, game.canvas.manualText.getCount() );
		game.raceKey( Game.DOWN );
		assertEquals( 1, game.canvas.posX );
		game.raceKey( Game.SOFT_RIGHT );
		assertFalse( Game.flag( stage, "inManual" ) );

		game.raceKey( Game.DOWN );
		// The next item asks for confirmation; FIRE on its default closes the prompt and the race
		// stays paused in state 2.
		game.raceKey( Game.FIRE );
		assertTrue( Game.flag( stage, "inConfirm" ) );
		game.raceKey( Game.FIRE );
		assertFalse( Game.flag( stage, "inConfirm" ) );
		assertEquals( 2, stage.state );

		// The item after that resumes, and one frame later the race is racing again.
		game.raceKey( Game.DOWN );
		game.raceKey( Game.FIRE );
		game.raceFrames( 1 );
		assertEquals( 1, stage.state );

		// From a new pause, UP, FIRE, UP, FIRE picks the item above the first and accepts its
		// prompt; showNotify wakes the loop hide() paused so the canvas can carry out the change
		// to state 7.
		game.raceKey( Game.SOFT_RIGHT );
		game.raceKey( Game.UP );
		game.raceKey( Game.FIRE );
		game.raceKey( Game.UP );
		game.raceKey( Game.FIRE );
		game.canvas.showNotify();
		game.waitState( 7 );
	}

	private static String clock( long millis )
	{
		// Two digits each of minutes, seconds and hundredths, the layout of the best-time text;
		// 61000 ms gives 01:01:00.
		return RacerCanvas.formatDigits( (int)( millis / 60000L % 60L ), 2 ) + ":" + RacerCanvas.formatDigits( (int)( millis / 1000L % 60L ), 2 )
			+ ":" + RacerCanvas.formatDigits( (int)( millis % 1000L / 10L ), 2 );
	}

	@Test
	public void freeModeStartsOnlyClearedStagesAndRanksTheWin() throws Exception
	{
		Game.start( true );
		// One stage cleared: unlocked 1, sound 3, and only the cleared flag at index 5 set.
		ScoreStorage.saveScores( "Racer-XXX-Data", Game.settings( 1, 3, 1, false ), 1 );
		final Game game = Game.start( false );
		game.toStoryMenu();
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 9 );
		// RIGHT picks stage 1, which is not cleared, so FIRE changes nothing and 200 ms later the
		// canvas is still in state 9.
		game.press( Game.RIGHT );
		game.press( Game.FIRE );
		Thread.sleep( 200 );
		assertEquals( 9, game.state() );
		game.press( Game.LEFT );
		game.pressUntilState( Game.FIRE, 6 );
		// Free mode shows no tip pages, so requirementsToRace returns 0.
		assertEquals( 0, game.requirementsToRace() );
		RacerStage stage = game.startRace();
		// 20 meat meets stage 0's win rule, and 40 frames give the run a nonzero elapsed time.
		stage.meatCollected = 20;
		game.raceFrames( 40 );
		game.finishRace();
		game.raceKey( Game.FIRE );
		// showNotify restarts the canvas loop so it can leave the race; a free-mode win ends on
		// the records screen, state 10.
		game.canvas.showNotify();
		game.waitState( 10 );
		// The first 12 bytes of Racer-XXX-Free, stage 0 slot 0 in Game.table's layout, hold this
		// run's score and elapsed milliseconds.
		DataInputStream free = new DataInputStream( new ByteArrayInputStream( Game.record( "Racer-XXX-Free" ) ) );
		assertEquals( stage.score, free.readInt() );
		assertEquals( stage.elapsedMillis, free.readLong() );
		game.pressUntilState( Game.SOFT_RIGHT, 7 );
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 9 );
		// Reopening the free-mode stage screen shows the saved time through the same formatting as
		// clock.
		assertEquals( "Best: " + clock( stage.elapsedMillis ), Game.get( game.canvas, "bestText" ) );
	}

	@Test
	public void challengeIsLockedUntilAllClearedThenRunsEveryStageAndIsRanked() throws Exception
	{
		final Game locked = Game.start( true );
		locked.toStoryMenu();
		locked.press( Game.UP );
		locked.pressUntilState( Game.FIRE, 14 );
		// This check never passes, so RIGHT is held the full 300 ms; menuIndex stays 0 while
		// nothing is cleared.
		locked.press( Game.RIGHT, new Game.Check() { public boolean ok() { return false; } }, 300 );
		assertEquals( (byte)0, Game.get( locked.canvas, "menuIndex" ) );
		locked.pressUntilState( Game.FIRE, 7 );

		// All 8 stages cleared and the all-cleared flag at index 13 set.
		ScoreStorage.saveScores( "Racer-XXX-Data", Game.settings( 7, 3, 8, true ), 1 );
		final Game game = Game.start( false );
		game.toStoryMenu();
		game.press( Game.UP );
		game.pressUntilState( Game.FIRE, 14 );
		// RIGHT is released as soon as menuIndex becomes 1.
		game.press( Game.RIGHT, new Game.Check() { public boolean ok() throws Exception { return Game.get( game.canvas, "menuIndex" ).equals( (byte)1 ); } }, 1000 );
		game.pressUntilState( Game.FIRE, 6 );
		int runScore = 0;
		long runTime = 0L;
		// The challenge runs stages 0 to 7 in order with vehicle 1. Each pass sets 20 meat, 10
		// desperados, and for stage 2 no special sprite, so every stage's win rule is met, and the
		// canvas returns to requirements, state 6, until the last stage ends on records, state 10.
		for( int stageId=0; stageId<8; stageId++ )
		{
			assertEquals( stageId, game.canvas.stageIndex );
			game.requirementsToRace();
			RacerStage stage = game.startRace();
			assertEquals( 1, stage.vehicle );
			stage.meatCollected = 20;
			stage.desperadoCount = 10;
			if( stageId==2 ) Game.set( stage, "specialSprite", null );
			game.raceFrames( 20 );
			game.finishRace();
			assertTrue( stage.stageComplete );
			runScore += stage.score;
			runTime += stage.elapsedMillis;
			game.raceKey( Game.FIRE );
			game.canvas.showNotify();
			game.waitState( stageId<7 ? 6 : 10 );
		}
		DataInputStream challenge = new DataInputStream( new ByteArrayInputStream( Game.record( "Racer-XXX-Challenge" ) ) );
		// After skipping five 16-byte entries, the sixth holds the summed score, the summed time
		// and the int 7.
		challenge.skipBytes( 5 * 16 );
		assertEquals( runScore, challenge.readInt() );
		assertEquals( runTime, challenge.readLong() );
		assertEquals( 7, challenge.readInt() );
	}

	@Test
	public void hiddenTimeIsNotChargedToTheRace() throws Exception
	{
		final Game game = Game.start( true );
		game.toStoryMenu();
		game.storyToRace();
		final RacerStage stage = game.stage();
		// The canvas loop runs here, so the prestart box is waited for in real time and FIRE goes
		// through press.
		Game.waitFor( 5000, new Game.Check() { public boolean ok() { return stage.state==9; } } );
		game.press( Game.FIRE );
		Game.waitFor( 10000, new Game.Check() { public boolean ok() { return stage.state==1 && stage.elapsedMillis>0; } } );
		// After hideNotify and 100 ms for the loop to settle, neither elapsedMillis nor
		// lastFrameTime moves during 1.5 s.
		game.canvas.hideNotify();
		Thread.sleep( 100 );
		final long before = stage.elapsedMillis;
		long frame = game.canvas.lastFrameTime;
		Thread.sleep( 1500 );
		assertEquals( before, stage.elapsedMillis );
		assertEquals( frame, game.canvas.lastFrameTime );
		game.canvas.showNotify();
		// Once shown, at least 200 ms is added within 2 s but under 1000 ms in all, so the 1.5 s
		// hidden is not counted.
		Game.waitFor( 2000, new Game.Check() { public boolean ok() { return stage.elapsedMillis>=before + 200; } } );
		assertTrue( stage.elapsedMillis < before + 1000 );
	}
}
