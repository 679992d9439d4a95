/*
 * Checks stage win rules, per-frame scoring, sprite hits, the racer's physics and the road's
 * samples and projection, all on one race loaded in @BeforeClass and paused with hide(). Every
 * test shares the static game and stage and sets stageId and calls reset() itself rather than
 * using what an earlier test left. completes, steer and frameScore drive frames by hand through
 * Game, while the hit, boss and racer tests call behave() or update() directly. onRacer places
 * sprites and pickups straight over the racer's hit box, so a hit happens on the first behave().
 */
package NorriTor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage rules, sprite hits, the racer and the road, on a race whose art is loaded. */
public class RaceRulesTest
{
	private static Game game;
	private static RacerStage stage;

	@BeforeClass
	public static void loadARace() throws Exception
	{
		// Loaded once for the class, since each Game.start would stop the running MIDlet and load
		// the race again.
		game = Game.start( true );
		game.toStoryMenu();
		game.storyToRace();
		game.hide();
		stage = game.stage();
	}

	/**
	 * Lets a test change the stage after it reaches racing and before the outcome is read.
	 */
	interface Setup { void apply( RacerStage stage ) throws Exception; }

	private static void toRacing( int stageId ) throws Exception
	{
		// Switches the shared stage to stageId, resets it and drives it from the prestart box to
		// racing.
		stage.stageId = (byte)stageId;
		stage.reset();
		game.startRace();
	}

	/** Plays stage stageId to racing, applies setup and crosses the goal; true if it counts as won. */
	private static boolean completes( int stageId, Setup setup ) throws Exception
	{
		toRacing( stageId );
		setup.apply( stage );
		// Setting progress to goalDistance puts the racer on the goal; within three frames the
		// race enters state 4, where stageComplete is decided.
		stage.racer.progress = stage.goalDistance;
		game.raceUntil( 4, 3 );
		return stage.stageComplete;
	}

	private static final Setup NOTHING = new Setup() { public void apply( RacerStage s ) {} };

	@Test
	public void eachStageDecidesItsWinOnEnteringTheGoal() throws Exception
	{
		// Stage 0 wins with 20 meat but not 19; stages 1 and 7 lose at 240000 ms elapsed and win
		// on a fresh clock; stage 2 wins only once specialSprite is gone; 3 and 5 always win;
		// stage 4 needs 10 desperados; stage 6 loses when specialSprite's travel has reached the
		// goal.
		assertFalse( completes( 0, new Setup() { public void apply( RacerStage s ) { s.meatCollected = 19; } } ) );
		assertTrue( completes( 0, new Setup() { public void apply( RacerStage s ) { s.meatCollected = 20; } } ) );
		for( int stageId : new int[] { 1, 7 } )
		{
			assertFalse( completes( stageId, new Setup() { public void apply( RacerStage s ) { s.elapsedMillis = 240000L; } } ) );
			assertTrue( completes( stageId, NOTHING ) );
		}
		assertFalse( completes( 2, NOTHING ) );
		assertTrue( completes( 2, new Setup() { public void apply( RacerStage s ) throws Exception { Game.set( s, "specialSprite", null ); } } ) );
		assertTrue( completes( 3, NOTHING ) );
		assertTrue( completes( 5, NOTHING ) );
		assertFalse( completes( 4, new Setup() { public void apply( RacerStage s ) { s.desperadoCount = 9; } } ) );
		assertTrue( completes( 4, new Setup() { public void apply( RacerStage s ) { s.desperadoCount = 10; } } ) );
		assertFalse( completes( 6, new Setup() { public void apply( RacerStage s ) throws Exception { ( (RacerSprite)Game.get( s, "specialSprite" ) ).travel = s.goalDistance; } } ) );
		assertTrue( completes( 6, NOTHING ) );
	}

	/** How far one frame of holding key moves the road's tilt, or in stages 3 and 6 the racer. */
	private static int steer( int key ) throws Exception
	{
		// The first frame takes the press; tilt and posX are then reset so only the second frame's
		// change is measured.
		game.canvas.keyPressed( key );
		game.raceFrames( 1 );
		boolean sideways = stage.stageId==3 || stage.stageId==6;
		stage.tilt = 0;
		stage.racer.posX = 100;
		game.raceFrames( 1 );
		game.canvas.keyReleased( key );
		return Math.abs( sideways ? stage.racer.posX - 100 : stage.tilt );
	}

	@Test
	public void steeringStepsBothWaysByTheVehiclesRhythmLevel() throws Exception
	{
		for( int stageId : new int[] { 0, 3 } )
		{
			toRacing( stageId );
			// Difficulty 0 on every checkpoint and top speed set the step to rhythmLevels[kind] +
			// 2 + speed / 1000; a speed of 2040, for one, adds 2.
			for( StepRecord segment : (StepRecord[])Game.get( stage, "checkpoints" ) ) segment.difficultyLevel = 0;
			stage.racer.speed = Game.number( stage.racer, "maxSpeed" );
			int step = RaceData.rhythmLevels[ stage.racer.kind ] + 2 + stage.racer.speed / 1000;
			assertEquals( step, steer( Game.LEFT ) );
			assertEquals( step, steer( Game.RIGHT ) );
		}
	}

	/** The score one racing frame adds once setup has run. */
	private static int frameScore( int stageId, Setup setup ) throws Exception
	{
		toRacing( stageId );
		setup.apply( stage );
		int before = stage.score;
		game.raceFrames( 1 );
		return stage.score - before;
	}

	@Test
	public void stagesThreeFiveAndSixScoreTheirBonusEachFrame() throws Exception
	{
		// Stage 3 adds 3 at speed 1500; stage 5 adds nothing on a fresh racer but 3 once ticks is
		// 200; stage 6 adds 3 once progress passes specialSprite's travel.
		assertEquals( 3, frameScore( 3, new Setup() { public void apply( RacerStage s ) { s.racer.speed = 1500; } } ) );
		assertEquals( 0, frameScore( 5, NOTHING ) );
		assertEquals( 3, frameScore( 5, new Setup() { public void apply( RacerStage s ) { s.racer.ticks = 200; } } ) );
		assertEquals( 3, frameScore( 6, new Setup() { public void apply( RacerStage s ) throws Exception { s.racer.progress = ( (RacerSprite)Game.get( s, "specialSprite" ) ).travel + 100; } } ) );
	}

	/** A sprite of the kind placed over the racer's hit box, and the pickup marker over it. */
	private static RacerSprite onRacer( int kind, int pickupType )
	{
		RacerSprite sprite = new RacerSprite( (byte)kind, stage, false );
		Rect box = stage.racer.hitBox;
		// The sprite's box is copied from hitBox so the two overlap exactly; pickupType 99 leaves
		// no pickup marker, any other value places one over the racer too.
		sprite.posX = box.posX;
		sprite.posY = box.posY;
		sprite.width = box.width;
		sprite.height = box.height;
		stage.pickup = null;
		stage.pickupType = 99;
		if( pickupType!=99 )
		{
			stage.pickup = new Rect();
			stage.pickup.posX = box.posX;
			stage.pickup.posY = box.posY;
			stage.pickup.width = box.width;
			stage.pickup.height = box.height;
			stage.pickupType = (byte)pickupType;
		}
		return sprite;
	}

	@Test
	public void spriteHitsDamageKnockBackAndGiveTimeAndKills() throws Exception
	{
		stage.stageId = 0;
		stage.reset();
		Racer racer = stage.racer;
		racer.update();

		// A kind 0 sprite hit at speed 1500 cuts speed to 500, puts the sprite in state 1 and
		// scores 150.
		racer.speed = 1500;
		RacerSprite obstacle = onRacer( 0, 99 );
		obstacle.behave();
		assertEquals( 500, racer.speed );
		assertEquals( 1, obstacle.state );
		assertEquals( 150, stage.score );

		racer.speed = 1500;
		// Kind 19 knocks the racer into state 1 at speed 500 and is done after one hit.
		RacerSprite barrier = onRacer( 19, 99 );
		barrier.behave();
		assertEquals( 1, racer.state );
		assertEquals( 500, racer.speed );
		assertTrue( barrier.done );

		racer.state = 0;
		// With pickup type 1, kind 1 adds 5000 ms and keeps the pickup; with type 0, kind 16 adds
		// 10000 ms, counts a desperado and clears the pickup and its type.
		Game.set( stage, "timeLeft", 30000 );
		onRacer( 1, 1 ).behave();
		assertEquals( 35000, Game.get( stage, "timeLeft" ) );
		assertNotNull( stage.pickup );
		onRacer( 16, 0 ).behave();
		assertEquals( 45000, Game.get( stage, "timeLeft" ) );
		assertEquals( 1, stage.desperadoCount );
		assertNull( stage.pickup );
		assertEquals( 99, stage.pickupType );

		// With the racer in state 1 and active, a kind 24 rival adds 15000 ms on its first hit; a
		// second overlap adds nothing.
		racer.state = 1;
		racer.active = true;
		Game.set( stage, "timeLeft", 30000 );
		RacerSprite rival = onRacer( 24, 99 );
		rival.behave();
		assertEquals( 45000, Game.get( stage, "timeLeft" ) );
		rival.posX = racer.hitBox.posX;
		rival.posY = racer.hitBox.posY;
		rival.behave();
		assertEquals( 45000, Game.get( stage, "timeLeft" ) );
	}

	@Test
	public void bossLosesHealthToShotsThenExplodesAndHandsBackControl() throws Exception
	{
		stage.stageId = 2;
		stage.reset();
		stage.racer.update();
		// Kind 9 in stage 2 starts at 50 health; with the racer in state 4 and pickup type 1 each
		// hit takes 40, so 50 leaves 10 in state 2.
		stage.racer.state = 4;
		RacerSprite boss = onRacer( 9, 1 );
		assertEquals( 50, boss.health );
		boss.behave();
		assertEquals( 10, boss.health );
		assertEquals( 2, boss.state );
		RacerSprite again = onRacer( 9, 1 );
		// A new sprite given the remaining 10 drops to 0, enters state 3 and turns off steering
		// and spawning; both come back once its run of behave() calls ends with done, within 100.
		again.health = boss.health;
		again.behave();
		assertEquals( 0, again.health );
		assertEquals( 3, again.state );
		assertFalse( stage.steeringEnabled );
		assertFalse( stage.spawnEnabled );
		for( int i=0; i<100 && !again.done; i++ ) again.behave();
		assertTrue( again.done );
		assertTrue( stage.steeringEnabled );
		assertTrue( stage.spawnEnabled );
	}

	@Test
	public void racerSpeedsUpBrakesChargesNitroAndJumps() throws Exception
	{
		stage.stageId = 0;
		stage.reset();
		Racer racer = new Racer( stage );
		// A new Racer's first update leaves speed at 18, and 3000 updates settle it at 2040;
		// boosting takes one frame from 1000 to 966.
		racer.update();
		assertEquals( 18, racer.speed );
		for( int i=0; i<3000; i++ ) racer.update();
		assertEquals( 2040, racer.speed );

		racer.speed = 1000;
		racer.boosting = true;
		racer.update();
		assertEquals( 966, racer.speed );
		racer.boosting = false;

		racer.nitro = 0;
		// Nitro gains 15 a frame, 150 over ten frames, stops at 1000 from 990, and gains nothing
		// while stateTimer is 5.
		for( int i=0; i<10; i++ ) racer.update();
		assertEquals( 150, racer.nitro );
		racer.nitro = 990;
		racer.update();
		assertEquals( 1000, racer.nitro );
		racer.nitro = 0;
		racer.stateTimer = 5;
		racer.update();
		assertEquals( 0, racer.nitro );

		// Type 1 at speed 800 with full nitro: startAction spends it all and jumps, rising 20
		// above posY 177 and landing back at 177 in state 0.
		racer.setType( (byte)1 );
		racer.stateTimer = 0;
		racer.speed = 800;
		racer.nitro = 1000;
		racer.startAction();
		assertEquals( 1, racer.state );
		assertEquals( 0, racer.nitro );
		int top = racer.posY;
		for( int i=0; i<100 && racer.state==1; i++ )
		{
			racer.update();
			top = Math.min( top, racer.posY );
		}
		assertEquals( 177 - 20, top );
		assertEquals( 0, racer.state );
		assertEquals( 177, racer.posY );
	}

	private static StepRecord step( int difficulty, int end )
	{
		// A segment with the given difficulty ending at step end.
		StepRecord record = new StepRecord();
		record.difficultyLevel = (byte)difficulty;
		record.stepCount = end;
		return record;
	}

	@Test
	public void roadStepsShortenWithDepthAndWrapAtTheLastSegment() throws Exception
	{
		Road road = new Road( stage );
		road.racer = new Racer( stage );
		// One segment ending at step 10 with the racer at distance 5: runs of sample rows start at
		// 0, 14, 28, 35 and so on, shortening with depth, for steps 5 to 10 and then 0 to 3 after
		// the wrap.
		road.racer.distance = 5;
		road.segments = new StepRecord[] { step( 1, 10 ) };
		road.fillSamples();
		int[] first = { 0, 14, 28, 35, 39, 42, 44, 46, 48, 49 };
		int[] times = { 5, 6, 7, 8, 9, 10, 0, 1, 2, 3 };
		int[] index = (int[])Game.get( road, "sampleIndex" );
		byte[] samples = (byte[])Game.get( road, "samples" );
		for( int i=0; i<first.length; i++ )
		{
			// Each run's first row has sample 1 and the row after it 0; row 59 holds step 2.
			assertEquals( times[i], index[ first[i] ] );
			assertEquals( 1, samples[ first[i] ] );
			if( first[i]<48 ) assertEquals( 0, samples[ first[i] + 1 ] );
		}
		assertEquals( 2, index[59] );
	}

	@Test
	public void roadProjectionNarrowsTowardTheHorizonShiftsAndBends() throws Exception
	{
		Road road = new Road( stage );
		road.racer = new Racer( stage );
		// A flat segment to step 10, then difficulty 3 to step 100.
		road.segments = new StepRecord[] { step( 0, 10 ), step( 3, 100 ) };
		road.fillSamples();
		road.computeProjection();
		// At row 0 both edges are 250 and by row 59 the left edge is 24; curveY is 120 at row 40
		// and larger at row 59 than at row 50.
		assertEquals( 250, road.leftEdge[0] );
		assertEquals( 250, road.rightEdge[0] );
		assertEquals( 24, road.leftEdge[59] );
		assertEquals( 120, road.curveY[40] );
		assertTrue( road.curveY[59] > road.curveY[50] );
		// An offset of 100 moves row 0's left edge down to 150 and its right edge up to 350.
		road.setOffsetX( 100 );
		road.computeProjection();
		assertEquals( 150, road.leftEdge[0] );
		assertEquals( 350, road.rightEdge[0] );
	}
}
