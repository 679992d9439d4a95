/*
 * Plays story mode by key presses, from the title through the menu into scenes and a race. One
 * test wins stage 0 and checks what the canvas writes to the settings and story stores. It then
 * starts the game twice more with false, so those saved stores decide where play resumes. The
 * other test pages through a scene's dialog and then ends the scene.
 */
package NorriTor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Story mode and its scenes, played from the title as a player would. */
public class StoryJobsTest
{
	private static int sceneField( Game game, String name ) throws Exception
	{
		// Reads a number from the canvas's current scene object, which a scene change replaces.
		return Game.number( Game.get( game.canvas, "scene" ), name );
	}

	/** Waits until the scene shows a text page and takes keys. */
	private static void waitPage( final Game game ) throws Exception
	{
		// Phase 2 alone is not enough, because a press while input is locked would be lost.
		Game.waitFor( 10000, new Game.Check() { public boolean ok() throws Exception
		{
			Object scene = Game.get( game.canvas, "scene" );
			return Game.number( scene, "phase" )==2 && !Game.flag( scene, "inputLocked" );
		} } );
	}

	@Test
	public void storyWinUnlocksTheNextStageAndTheLoadPromptResumesIt() throws Exception
	{
		Game game = Game.start( true );
		game.toStoryMenu();
		game.pressUntilState( Game.FIRE, 8 );
		assertEquals( 0, sceneField( game, "sceneId" ) );
		game.press( Game.SOFT_RIGHT );
		assertEquals( 4, game.requirementsToRace() );
		RacerStage stage = game.startRace();
		// Meat is set to 20 before the finish, and the next assertion expects the stage to count
		// as complete.
		stage.meatCollected = 20;
		game.finishRace();
		assertTrue( stage.stageComplete );
		game.raceKey( Game.FIRE );
		game.canvas.showNotify();
		game.waitState( 8 );
		assertEquals( 1, sceneField( game, "sceneId" ) );
		assertTrue( ( (boolean[])Game.get( game.canvas, "stageCleared" ) )[0] );
		int[] settings = ScoreStorage.loadScores( "Racer-XXX-Data", 14, 1 );
		// By the layout in RecordRulesTest, slot 0 is the unlocked count and slot 5 is the cleared
		// flag of stage 0.
		assertEquals( 1, settings[0] );
		assertEquals( 1, settings[5] );
		DataInputStream story = new DataInputStream( new ByteArrayInputStream( Game.record( "Racer-XXX-Story" ) ) );
		// The first story entry is the race's score as an int, followed by its elapsed time as a
		// long.
		assertEquals( stage.score, story.readInt() );
		assertEquals( stage.elapsedMillis, story.readLong() );
		game.pressUntilState( Game.SOFT_RIGHT, 10 );

		game = Game.start( false );
		game.toStoryMenu();
		// State 12 is the prompt the test name calls the load prompt, and FIRE there resumes at
		// stage 1 with scene 2.
		game.pressUntilState( Game.FIRE, 12 );
		game.pressUntilState( Game.FIRE, 8 );
		assertEquals( 1, game.canvas.stageIndex );
		assertEquals( 2, sceneField( game, "sceneId" ) );

		game = Game.start( false );
		game.toStoryMenu();
		game.pressUntilState( Game.FIRE, 12 );
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 25 );
		// The first visit to state 25 leaves the stored count at 1. DOWN and then FIRE lead back
		// to state 12.
		assertEquals( 1, ScoreStorage.loadScores( "Racer-XXX-Data", 14, 1 )[0] );
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 12 );
		game.press( Game.DOWN );
		game.pressUntilState( Game.FIRE, 25 );
		// Confirming at state 25 starts from stage 0 and writes an unlocked count of 0.
		game.pressUntilState( Game.FIRE, 8 );
		assertEquals( 0, game.canvas.stageIndex );
		assertEquals( 0, ScoreStorage.loadScores( "Racer-XXX-Data", 14, 1 )[0] );
	}

	@Test
	public void sceneStepsBackOverCommandsReplaysForwardAndEndsForTheRace() throws Exception
	{
		Game game = Game.start( true );
		game.toStoryMenu();
		game.pressUntilState( Game.FIRE, 8 );
		waitPage( game );
		// Pages sit at every second index, 5, 7 and 9, so each FIRE or UP moves by two.
		assertEquals( 5, sceneField( game, "dialogIndex" ) );
		int[] forward = { 7, 9 };
		for( int page : forward )
		{
			game.press( Game.FIRE );
			waitPage( game );
			assertEquals( page, sceneField( game, "dialogIndex" ) );
		}
		int[] back = { 7, 5 };
		for( int page : back )
		{
			game.press( Game.UP );
			waitPage( game );
			assertEquals( page, sceneField( game, "dialogIndex" ) );
		}
		for( int page : forward )
		{
			game.press( Game.FIRE );
			waitPage( game );
			assertEquals( page, sceneField( game, "dialogIndex" ) );
		}
		// FIRE on the last page, 9, ends the scene and leads to state 6.
		game.press( Game.FIRE );
		game.waitState( 6 );
	}
}
