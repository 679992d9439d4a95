/*
 * Runs one race stage of a top-down racing game. It builds the stage layout, advances a per-frame
 * state machine, spawns and culls road sprites, keeps the clock and score, and draws the race
 * screen into the canvas back buffer. reset() needs stageId, vehicle and track already set, and
 * update() then advances one frame per call. update() first applies any state queued by
 * requestState and then runs the handler of the current state, so a request made during a frame
 * takes effect on the next call. Steering writes tilt and lateralOffset, which feed the road
 * offset and the background scroll. track.time drives every spawn rule, and racer.progress
 * measured against goalDistance ends the race. The pause, retry, tips and manual screens reuse
 * engine.posX, posY, posZ and phase as cursors and blink counters.
 */
package NorriTor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State numbers held in state, pendingState and previousState: 0 is the ready/go intro, 1 racing,
 * 2 the pause menu, 4 the goal animation, 8 the finish banner, 5 the one-frame score tally, 6 the
 * result box, 7 the retry prompt and 9 the prestart box. State 3 and any unlisted value make
 * update() return without drawing. Normal flow runs 9, 0, 1, then 4, 8, 5 and 6, or straight from
 * 1 to 8 when the time runs out.
 */
public final class RacerStage
{

    /**
     * Every draw method paints through gfx, which is taken from engine.backBuffer once, here, so
     * all drawing goes to the buffer the canvas held at construction. The racer is created here.
     * track is not, and it has to be assigned before reset() runs, because reset() writes to it.
     */
    public RacerStage(RacerCanvas racercanvas)
    {
        engine = racercanvas;
        gfx = engine.backBuffer;
        scorePopups = new Vector();
        racer = new Racer(this);
        previewSprite = new Rect();
        // The table has 20 slots. Every append in this class checks spriteCount < sprites.length -
        // 1, so at most 19 sprites are ever live and a spawn beyond that is dropped without
        // notice.
        sprites = new RacerSprite[20];
        try
        {
            // If the message box image fails to load, the exception is only printed and popupImage
            // stays null.
            popupImage = Image.createImage("/window_01.png");
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Rebuilds the stage chosen by stageId and vehicle. It clears timers, score and sprites,
     * then sets the per-stage checkpoint list, goal distance and fixed obstacles. It reads track
     * and racer, so both must exist first. It ends in state 9 so the prestart box shows next.
     */
    public final void reset()
    {
        // Per-stage objects are dropped first. Stages 3, 4, 6 and 7 never assign fixedObstacles,
        // so it stays null for them and spawnFixedObstacles returns at once.
        fixedObstacles = null;
        checkpoints = null;
        specialSprite = null;
        timeText = null;
        scoreText = null;
        // Music is stopped here. The retry prompt starts the stage track again after calling
        // reset().
        engine.stopMusic();
        // These intro values are overwritten when state 0 is entered, which sets introPhase 2 and
        // countdown 15 again. tickCounter 0 makes the nitro gauge start its blink cycle at once
        // when it is full.
        countdown = 30;
        introPhase = 2;
        tickCounter = 0;
        // The vehicle type is applied before any stage case runs. Stage 6 then reads racer.posY
        // and overwrites racer.posX, so the type has to be in place first.
        racer.setType(vehicle);
        // track.racer gets the racer before track.reset() runs at the end of this method.
        track.racer = racer;
        elapsedMillis = 0L;
        tilt = 0;
        lateralOffset = 0;
        lastStep = 0;
        lastSpawnPos = 0;
        lastSpawnX = 0;
        messageTimer = 0;
        message = "";
        stageComplete = false;
        exitRequested = false;
        timeUp = false;
        steeringEnabled = true;
        spawnEnabled = true;
        scorePopups.removeAllElements();
        // Each race starts with 60 000 ms on the countdown clock. addTime never lets it rise above
        // this value, and update queues the finish banner once it reaches 0.
        timeLeft = 60000;
        timeBonus = 0;
        score = 0;
        pickup = null;
        // pickupType 99 marks that no pickup is active. update puts it back to 99 when the pickup
        // marker leaves the top of the road.
        pickupType = 99;
        meatCollected = 0;
        desperadoCount = 0;
        // With firstFrame set, the first racing frame copies engine.lastFrameTime into both time
        // fields. Time spent in the prestart box and in the intro is therefore never charged to
        // the clock.
        firstFrame = true;
        prestartFile = null;
        // state is set to 9 at once and also queued at the end of this method. The queued change
        // is what runs the prestart entry setup on the next update(): it loads the dialog file,
        // samples the track and positions the sprites.
        state = 9;
        centiseconds = 0;
        seconds = 0;
        minutes = 0;
        backgroundX = 0;
        // Every slot is cleared, including slots above the last live one, so the new stage cannot
        // draw a sprite left over from the previous race.
        for(int i = 0; i < sprites.length; i++)
            sprites[i] = null;

        // Each stage builds a list of StepRecords that the track reads as its segments. The racing
        // code uses track.segmentIndex to pick the difficultyLevel of the current segment: 0
        // leaves the road straight, and positive or negative values push tilt one way or the
        // other. In every stage except 3, goalDistance is three times the last stepCount, for
        // example 3 × 750 = 2250 here.
        switch(stageId)
        {
        case 0:
            checkpoints = new StepRecord[6];
            checkpoints[0] = new StepRecord();
            checkpoints[0].difficultyLevel = 0;
            checkpoints[0].stepCount = 200;
            checkpoints[1] = new StepRecord();
            checkpoints[1].difficultyLevel = 2;
            checkpoints[1].stepCount = 250;
            checkpoints[2] = new StepRecord();
            checkpoints[2].difficultyLevel = -2;
            checkpoints[2].stepCount = 300;
            checkpoints[3] = new StepRecord();
            checkpoints[3].difficultyLevel = 0;
            checkpoints[3].stepCount = 500;
            checkpoints[4] = new StepRecord();
            checkpoints[4].difficultyLevel = 2;
            checkpoints[4].stepCount = 600;
            checkpoints[5] = new StepRecord();
            checkpoints[5].difficultyLevel = 0;
            checkpoints[5].stepCount = 750;
            // The race ends when racer.progress reaches this value. The progress bar divides by
            // it.
            goalDistance = 2250;
            // Fixed obstacles are built once per reset. sway is the sideways position and travel
            // is the track time at which spawnFixedObstacles inserts the obstacle. The entries are
            // listed in rising travel order, which that method's early-stopping loop depends on.
            fixedObstacles = new RacerSprite[10];
            fixedObstacles[0] = new RacerSprite((byte)0, this, true);
            fixedObstacles[0].sway = 50;
            fixedObstacles[0].travel = 50;
            fixedObstacles[0].reset();
            fixedObstacles[1] = new RacerSprite((byte)0, this, true);
            fixedObstacles[1].sway = 0;
            fixedObstacles[1].travel = 50;
            fixedObstacles[1].reset();
            fixedObstacles[2] = new RacerSprite((byte)0, this, true);
            fixedObstacles[2].sway = 120;
            fixedObstacles[2].travel = 150;
            fixedObstacles[2].reset();
            fixedObstacles[3] = new RacerSprite((byte)0, this, true);
            fixedObstacles[3].sway = 50;
            fixedObstacles[3].travel = 200;
            fixedObstacles[3].reset();
            fixedObstacles[4] = new RacerSprite((byte)0, this, true);
            fixedObstacles[4].sway = 100;
            fixedObstacles[4].travel = 300;
            fixedObstacles[4].reset();
            fixedObstacles[5] = new RacerSprite((byte)0, this, true);
            fixedObstacles[5].sway = 70;
            fixedObstacles[5].travel = 350;
            fixedObstacles[5].reset();
            fixedObstacles[6] = new RacerSprite((byte)0, this, true);
            fixedObstacles[6].sway = -80;
            fixedObstacles[6].travel = 400;
            fixedObstacles[6].reset();
            fixedObstacles[7] = new RacerSprite((byte)0, this, true);
            fixedObstacles[7].sway = -100;
            fixedObstacles[7].travel = 500;
            fixedObstacles[7].reset();
            fixedObstacles[8] = new RacerSprite((byte)0, this, true);
            fixedObstacles[8].sway = -50;
            fixedObstacles[8].travel = 500;
            fixedObstacles[8].reset();
            fixedObstacles[9] = new RacerSprite((byte)0, this, true);
            fixedObstacles[9].sway = 0;
            fixedObstacles[9].travel = 500;
            fixedObstacles[9].reset();
            // The same array object is handed to the track, so checkpoints[track.segmentIndex] in
            // update() reads the segment the track is currently in.
            track.segments = checkpoints;
            break;

        case 1:
            specialSprite = null;
            checkpoints = new StepRecord[9];
            checkpoints[0] = new StepRecord();
            checkpoints[0].difficultyLevel = 0;
            checkpoints[0].stepCount = 200;
            checkpoints[1] = new StepRecord();
            checkpoints[1].difficultyLevel = 2;
            checkpoints[1].stepCount = 250;
            checkpoints[2] = new StepRecord();
            checkpoints[2].difficultyLevel = -2;
            checkpoints[2].stepCount = 300;
            checkpoints[3] = new StepRecord();
            checkpoints[3].difficultyLevel = 0;
            checkpoints[3].stepCount = 500;
            checkpoints[4] = new StepRecord();
            checkpoints[4].difficultyLevel = 2;
            checkpoints[4].stepCount = 600;
            checkpoints[5] = new StepRecord();
            checkpoints[5].difficultyLevel = 0;
            checkpoints[5].stepCount = 750;
            checkpoints[6] = new StepRecord();
            checkpoints[6].difficultyLevel = -2;
            checkpoints[6].stepCount = 800;
            checkpoints[7] = new StepRecord();
            checkpoints[7].difficultyLevel = 2;
            checkpoints[7].stepCount = 850;
            checkpoints[8] = new StepRecord();
            checkpoints[8].difficultyLevel = 0;
            checkpoints[8].stepCount = 1000;
            goalDistance = 3000;
            fixedObstacles = new RacerSprite[8];
            fixedObstacles[0] = new RacerSprite((byte)4, this, true);
            fixedObstacles[0].sway = -182;
            fixedObstacles[0].travel = 100;
            fixedObstacles[0].reset();
            fixedObstacles[1] = new RacerSprite((byte)4, this, true);
            fixedObstacles[1].sway = -50;
            fixedObstacles[1].travel = 100;
            fixedObstacles[1].reset();
            fixedObstacles[2] = new RacerSprite((byte)4, this, true);
            fixedObstacles[2].sway = 0;
            fixedObstacles[2].travel = 100;
            fixedObstacles[2].reset();
            fixedObstacles[3] = new RacerSprite((byte)4, this, true);
            fixedObstacles[3].sway = 50;
            fixedObstacles[3].travel = 100;
            fixedObstacles[3].reset();
            fixedObstacles[4] = new RacerSprite((byte)4, this, true);
            fixedObstacles[4].sway = 100;
            fixedObstacles[4].travel = 500;
            fixedObstacles[4].reset();
            fixedObstacles[5] = new RacerSprite((byte)4, this, true);
            fixedObstacles[5].sway = 182;
            fixedObstacles[5].travel = 500;
            fixedObstacles[5].reset();
            fixedObstacles[6] = new RacerSprite((byte)4, this, true);
            fixedObstacles[6].sway = -80;
            fixedObstacles[6].travel = 800;
            fixedObstacles[6].reset();
            fixedObstacles[7] = new RacerSprite((byte)4, this, true);
            fixedObstacles[7].sway = -30;
            fixedObstacles[7].travel = 800;
            fixedObstacles[7].reset();
            track.segments = checkpoints;
            break;

        case 2:
            // Only stage 2 has a special sprite from the start, placed at altitude -300. Its
            // health is drawn as the stage's status bar, and the stage counts as cleared only when
            // this sprite is gone, done or in state 3.
            specialSprite = new RacerSprite((byte)9, this, false);
            specialSprite.sway = 0;
            specialSprite.travel = 0;
            specialSprite.altitude = -300;
            checkpoints = new StepRecord[11];
            checkpoints[0] = new StepRecord();
            checkpoints[0].difficultyLevel = 0;
            checkpoints[0].stepCount = 200;
            checkpoints[1] = new StepRecord();
            checkpoints[1].difficultyLevel = 0;
            checkpoints[1].stepCount = 250;
            checkpoints[2] = new StepRecord();
            checkpoints[2].difficultyLevel = 0;
            checkpoints[2].stepCount = 300;
            checkpoints[3] = new StepRecord();
            checkpoints[3].difficultyLevel = 0;
            checkpoints[3].stepCount = 500;
            checkpoints[4] = new StepRecord();
            checkpoints[4].difficultyLevel = 2;
            checkpoints[4].stepCount = 600;
            checkpoints[5] = new StepRecord();
            checkpoints[5].difficultyLevel = 0;
            checkpoints[5].stepCount = 750;
            checkpoints[6] = new StepRecord();
            checkpoints[6].difficultyLevel = 0;
            checkpoints[6].stepCount = 800;
            checkpoints[7] = new StepRecord();
            checkpoints[7].difficultyLevel = 0;
            checkpoints[7].stepCount = 850;
            checkpoints[8] = new StepRecord();
            checkpoints[8].difficultyLevel = 0;
            checkpoints[8].stepCount = 950;
            checkpoints[9] = new StepRecord();
            checkpoints[9].difficultyLevel = -2;
            checkpoints[9].stepCount = 1050;
            checkpoints[10] = new StepRecord();
            checkpoints[10].difficultyLevel = 0;
            checkpoints[10].stepCount = 1200;
            goalDistance = 3600;
            fixedObstacles = new RacerSprite[11];
            fixedObstacles[0] = new RacerSprite((byte)10, this, true);
            fixedObstacles[0].sway = -100;
            fixedObstacles[0].travel = 100;
            fixedObstacles[0].reset();
            fixedObstacles[1] = new RacerSprite((byte)10, this, true);
            fixedObstacles[1].sway = -10;
            fixedObstacles[1].travel = 200;
            fixedObstacles[1].reset();
            fixedObstacles[2] = new RacerSprite((byte)10, this, true);
            fixedObstacles[2].sway = 120;
            fixedObstacles[2].travel = 350;
            fixedObstacles[2].reset();
            fixedObstacles[3] = new RacerSprite((byte)10, this, true);
            fixedObstacles[3].sway = 50;
            fixedObstacles[3].travel = 400;
            fixedObstacles[3].reset();
            fixedObstacles[4] = new RacerSprite((byte)10, this, true);
            fixedObstacles[4].sway = 10;
            fixedObstacles[4].travel = 500;
            fixedObstacles[4].reset();
            fixedObstacles[5] = new RacerSprite((byte)10, this, true);
            fixedObstacles[5].sway = 70;
            fixedObstacles[5].travel = 600;
            fixedObstacles[5].reset();
            fixedObstacles[6] = new RacerSprite((byte)10, this, true);
            fixedObstacles[6].sway = -80;
            fixedObstacles[6].travel = 700;
            fixedObstacles[6].reset();
            fixedObstacles[7] = new RacerSprite((byte)10, this, true);
            fixedObstacles[7].sway = 20;
            fixedObstacles[7].travel = 800;
            fixedObstacles[7].reset();
            fixedObstacles[8] = new RacerSprite((byte)10, this, true);
            fixedObstacles[8].sway = -100;
            fixedObstacles[8].travel = 850;
            fixedObstacles[8].reset();
            fixedObstacles[9] = new RacerSprite((byte)10, this, true);
            fixedObstacles[9].sway = 100;
            fixedObstacles[9].travel = 900;
            fixedObstacles[9].reset();
            fixedObstacles[10] = new RacerSprite((byte)10, this, true);
            fixedObstacles[10].sway = -50;
            fixedObstacles[10].travel = 1000;
            fixedObstacles[10].reset();
            track.segments = checkpoints;
            break;

        case 3:
            specialSprite = null;
            // Stage 3 is one straight segment of 1500 steps with no fixed obstacles. Like stage 6,
            // it steers the racer sideways on screen instead of curving the road.
            checkpoints = new StepRecord[1];
            checkpoints[0] = new StepRecord();
            checkpoints[0].difficultyLevel = 0;
            checkpoints[0].stepCount = 1500;
            goalDistance = 3600;
            track.segments = checkpoints;
            break;

        case 4:
            specialSprite = null;
            checkpoints = new StepRecord[11];
            checkpoints[0] = new StepRecord();
            checkpoints[0].difficultyLevel = 0;
            checkpoints[0].stepCount = 200;
            checkpoints[1] = new StepRecord();
            checkpoints[1].difficultyLevel = 2;
            checkpoints[1].stepCount = 250;
            checkpoints[2] = new StepRecord();
            checkpoints[2].difficultyLevel = -2;
            checkpoints[2].stepCount = 300;
            checkpoints[3] = new StepRecord();
            checkpoints[3].difficultyLevel = 0;
            checkpoints[3].stepCount = 500;
            checkpoints[4] = new StepRecord();
            checkpoints[4].difficultyLevel = 2;
            checkpoints[4].stepCount = 600;
            checkpoints[5] = new StepRecord();
            checkpoints[5].difficultyLevel = 0;
            checkpoints[5].stepCount = 750;
            checkpoints[6] = new StepRecord();
            checkpoints[6].difficultyLevel = -3;
            checkpoints[6].stepCount = 800;
            checkpoints[7] = new StepRecord();
            checkpoints[7].difficultyLevel = 2;
            checkpoints[7].stepCount = 850;
            checkpoints[8] = new StepRecord();
            checkpoints[8].difficultyLevel = 0;
            checkpoints[8].stepCount = 950;
            checkpoints[9] = new StepRecord();
            checkpoints[9].difficultyLevel = -2;
            checkpoints[9].stepCount = 1050;
            checkpoints[10] = new StepRecord();
            checkpoints[10].difficultyLevel = 0;
            checkpoints[10].stepCount = 1200;
            goalDistance = 3600;
            track.segments = checkpoints;
            break;

        case 5:
            checkpoints = new StepRecord[6];
            checkpoints[0] = new StepRecord();
            checkpoints[0].difficultyLevel = 0;
            checkpoints[0].stepCount = 200;
            checkpoints[1] = new StepRecord();
            checkpoints[1].difficultyLevel = 2;
            checkpoints[1].stepCount = 250;
            checkpoints[2] = new StepRecord();
            checkpoints[2].difficultyLevel = -2;
            checkpoints[2].stepCount = 300;
            checkpoints[3] = new StepRecord();
            checkpoints[3].difficultyLevel = 0;
            checkpoints[3].stepCount = 500;
            checkpoints[4] = new StepRecord();
            checkpoints[4].difficultyLevel = 2;
            checkpoints[4].stepCount = 600;
            checkpoints[5] = new StepRecord();
            checkpoints[5].difficultyLevel = 0;
            checkpoints[5].stepCount = 750;
            goalDistance = 2250;
            fixedObstacles = new RacerSprite[10];
            fixedObstacles[0] = new RacerSprite((byte)18, this, true);
            fixedObstacles[0].sway = -182;
            fixedObstacles[0].travel = 30;
            fixedObstacles[0].reset();
            fixedObstacles[1] = new RacerSprite((byte)18, this, true);
            fixedObstacles[1].sway = -100;
            fixedObstacles[1].travel = 30;
            fixedObstacles[1].reset();
            fixedObstacles[2] = new RacerSprite((byte)19, this, true);
            fixedObstacles[2].sway = 182;
            fixedObstacles[2].travel = 50;
            fixedObstacles[2].reset();
            fixedObstacles[3] = new RacerSprite((byte)19, this, true);
            fixedObstacles[3].sway = 100;
            fixedObstacles[3].travel = 50;
            fixedObstacles[3].reset();
            fixedObstacles[4] = new RacerSprite((byte)19, this, true);
            fixedObstacles[4].sway = 40;
            fixedObstacles[4].travel = 50;
            fixedObstacles[4].reset();
            fixedObstacles[5] = new RacerSprite((byte)18, this, true);
            fixedObstacles[5].sway = 0;
            fixedObstacles[5].travel = 300;
            fixedObstacles[5].reset();
            fixedObstacles[6] = new RacerSprite((byte)18, this, true);
            fixedObstacles[6].sway = -100;
            fixedObstacles[6].travel = 300;
            fixedObstacles[6].reset();
            fixedObstacles[7] = new RacerSprite((byte)18, this, true);
            fixedObstacles[7].sway = 100;
            fixedObstacles[7].travel = 300;
            fixedObstacles[7].reset();
            fixedObstacles[8] = new RacerSprite((byte)19, this, true);
            fixedObstacles[8].sway = -50;
            fixedObstacles[8].travel = 600;
            fixedObstacles[8].reset();
            fixedObstacles[9] = new RacerSprite((byte)18, this, true);
            fixedObstacles[9].sway = -120;
            fixedObstacles[9].travel = 700;
            fixedObstacles[9].reset();
            track.segments = checkpoints;
            break;

        case 6:
            // Stage 6 runs the special sprite once with speed 0, reads its width, and then gives
            // it speed 1200. The racer starts just to its right at posX = 30 + width + 5, so a
            // width of 40 gives 75. The stage is cleared only if the racer finishes while this
            // sprite's travel is still below goalDistance.
            specialSprite = new RacerSprite((byte)24, this, false);
            specialSprite.altitude = racer.posY + 20;
            specialSprite.sway = 40;
            specialSprite.speed = 0;
            specialSprite.updateAgainst(engine, this);
            specialSprite.speed = 1200;
            racer.posX = 30 + specialSprite.width + 5;
            checkpoints = new StepRecord[6];
            checkpoints[0] = new StepRecord();
            checkpoints[0].difficultyLevel = 0;
            checkpoints[0].stepCount = 200;
            checkpoints[1] = new StepRecord();
            checkpoints[1].difficultyLevel = 2;
            checkpoints[1].stepCount = 250;
            checkpoints[2] = new StepRecord();
            checkpoints[2].difficultyLevel = -2;
            checkpoints[2].stepCount = 300;
            checkpoints[3] = new StepRecord();
            checkpoints[3].difficultyLevel = 0;
            checkpoints[3].stepCount = 500;
            checkpoints[4] = new StepRecord();
            checkpoints[4].difficultyLevel = 2;
            checkpoints[4].stepCount = 600;
            checkpoints[5] = new StepRecord();
            checkpoints[5].difficultyLevel = 0;
            checkpoints[5].stepCount = 750;
            goalDistance = 2250;
            track.segments = checkpoints;
            break;

        case 7:
            specialSprite = null;
            checkpoints = new StepRecord[6];
            checkpoints[0] = new StepRecord();
            checkpoints[0].difficultyLevel = 0;
            checkpoints[0].stepCount = 200;
            checkpoints[1] = new StepRecord();
            checkpoints[1].difficultyLevel = 2;
            checkpoints[1].stepCount = 250;
            checkpoints[2] = new StepRecord();
            checkpoints[2].difficultyLevel = -2;
            checkpoints[2].stepCount = 300;
            checkpoints[3] = new StepRecord();
            checkpoints[3].difficultyLevel = 0;
            checkpoints[3].stepCount = 500;
            checkpoints[4] = new StepRecord();
            checkpoints[4].difficultyLevel = 2;
            checkpoints[4].stepCount = 600;
            checkpoints[5] = new StepRecord();
            checkpoints[5].difficultyLevel = 0;
            checkpoints[5].stepCount = 750;
            goalDistance = 2250;
            track.segments = checkpoints;
            break;

        default:
            break;
        }
        // The track is reset last, after racer and segments have been assigned to it above.
        track.reset();
        requestState((byte)9);
    }

    /**
     * Runs one frame. A pause press may queue state 2, then any queued state change runs its entry
     * setup and becomes current, and then the current state's handler updates and draws. Once
     * exitRequested is set by the result box or the retry prompt, every later call returns at once
     * and the stage stays frozen.
     */
    public final void update()
    {
        if(exitRequested)
            return;
        // Pause opens only from the intro (0) or from racing (1). The advance flag is cleared
        // because the pause menu handler runs later in this same call and would otherwise act on
        // the same key press.
        if(RaceData.isAdvanceRequested && RaceData.isRightSoftHeld && state != 2 && (state == 1 || state == 0))
        {
            requestState((byte)2);
            RaceData.isAdvanceRequested = false;
        }
        // apply a pending state change before running the current state
        if(stateChangePending)
        {
            // Entry setup is skipped when the state being left is the pause menu. Returning to
            // state 0 or 1 therefore resumes it as it was instead of restarting the countdown or
            // adding speed again. The menu sets firstFrame itself, so the time spent paused is not
            // counted.
            if(state != 2)
            {
                switch(pendingState)
                {
                case 0:
                    introPhase = 2;
                    countdown = 15;
                    break;

                // Entering racing adds 1 to racer.speed and marks the first racing frame, so that
                // frame measures zero elapsed time.
                case 1:
                    firstFrame = true;
                    racer.speed++;
                    break;

                // Opening the pause menu pauses the music, puts the cursor on the first entry,
                // ends any message countdown and sets redraw so the menu is painted on its first
                // frame.
                case 2:
                    engine.pauseMusic();
                    menuIndex = 0;
                    messageTimer = 0;
                    redraw = true;
                    break;

                // The racer is reset and the clear condition is judged here, once. The goal
                // animation, finish banner, tally and result box afterwards only read
                // stageComplete.
                case 4:
                    racer.reset();
                    // Clear rules: stage 0 needs 20 meat; stages 1 and 7 need less than 240 000 ms
                    // elapsed (4 minutes); stage 2 needs the special sprite beaten; stage 4 needs
                    // 10 desperados; stage 6 needs the special sprite's travel still short of
                    // goalDistance. Stages 3 and 5 always clear.
                    switch(stageId)
                    {
                    case 0:
                        if(meatCollected >= 20)
                            stageComplete = true;
                        else
                            stageComplete = false;
                        break;

                    case 1:
                        if(elapsedMillis < 240000L)
                            stageComplete = true;
                        else
                            stageComplete = false;
                        break;

                    case 2:
                        if(specialSprite == null || specialSprite.done || specialSprite.state == 3)
                            stageComplete = true;
                        else
                            stageComplete = false;
                        break;

                    case 3:
                        stageComplete = true;
                        break;

                    case 4:
                        if(desperadoCount >= 10)
                            stageComplete = true;
                        else
                            stageComplete = false;
                        break;

                    case 5:
                        stageComplete = true;
                        break;

                    case 6:
                        if(specialSprite.travel < goalDistance)
                            stageComplete = true;
                        else
                            stageComplete = false;
                        break;

                    case 7:
                        if(elapsedMillis < 240000L)
                            stageComplete = true;
                        else
                            stageComplete = false;
                        break;

                    default:
                        break;
                    }
                    // The goal animation starts on image 0 with countdown 0, so it moves to image
                    // 1 on its first frame.
                    phase = 0;
                    countdown = 0;
                    break;

                case 7:
                    menuIndex = 0;
                    break;

                case 8:
                    // phase is reused as a 60-frame countdown for the finish banner. The failure
                    // jingle (track 13) plays when time ran out or the stage was not cleared, and
                    // track 11 plays otherwise. Both operands of | are evaluated.
                    phase = 60;
                    if(timeUp | !stageComplete)
                        engine.playTrack(13, 1);
                    else
                        engine.playTrack(11, 1);
                    break;

                case 9:
                    // The dialog file is named after the stage, so stage 2 loads
                    // /dialogs/prestart_2.txt. The track samples, the projection and one sprite
                    // behaviour step are run here, so the scene drawn behind the prestart box
                    // already has computed positions.
                    prestartFile = new KeyValueTable((new StringBuffer()).append("/dialogs/prestart_").append(stageId).append(".txt").toString());
                    textIndex = 0;
                    track.fillSamples();
                    track.computeProjection();
                    updateSprites();
                    // Frame 4 of each sprite kind in RacerSprite.frameTable is the frame used for
                    // the preview picture.
                    previewIndex = 4;
                    break;

                default:
                    break;
                }
            }
            // The state being left is kept. The pause menu uses it both to resume and to choose
            // which screen to repaint under itself.
            previousState = state;
            state = pendingState;
            stateChangePending = false;
        }
        switch(state)
        {
        case 1:
            // Frame time comes from engine.lastFrameTime. On the first racing frame, after reset
            // or after a resume, both times are set to the same value, so frameDelta is 0 and no
            // waiting time is charged.
            if(firstFrame)
            {
                currentTime = engine.lastFrameTime;
                previousTime = currentTime;
                firstFrame = false;
            } else
            {
                previousTime = currentTime;
                currentTime = engine.lastFrameTime;
            }
            // The same delta advances the elapsed time and drains timeLeft. timeLeft may drop
            // below 0 for one frame before the check near the end of this case queues the finish
            // banner.
            frameDelta = currentTime - previousTime;
            elapsedMillis += frameDelta;
            timeLeft -= frameDelta;
            // The clock digits are derived from elapsedMillis every frame. 83 456 ms gives
            // centiseconds 456 / 10 = 45, seconds 83 % 60 = 23 and minutes 1.
            centiseconds = (byte)(elapsedMillis % 1000L / 10L);
            seconds = (byte)(elapsedMillis / 1000L % 60L);
            minutes = (byte)(elapsedMillis / 60000L % 60L);
            // Steering is ignored while steeringEnabled is cleared or the left soft key is held.
            // The input flags are read fresh every frame.
            if(steeringEnabled && !RaceData.isLeftSoftHeld)
            {
                // Stages other than 3 and 6 steer by changing tilt, which curves the road. The
                // step size is rhythmLevels[kind] + 2 + speed / 1000. Rhythm level 1 at speed 2500
                // gives 1 + 2 + 2 = 5 per frame.
                if(stageId != 3 && stageId != 6)
                {
                    if(RaceData.isLeftHeld)
                    {
                        // Holding left raises tilt and holding right lowers it by the same step,
                        // so holding both cancels out. racer.lane then ends up as 2, because the
                        // right branch runs second.
                        tilt += RaceData.rhythmLevels[racer.kind] + 2 + racer.speed / 1000;
                        racer.lane = 1;
                    }
                    if(RaceData.isRightHeld)
                    {
                        tilt -= RaceData.rhythmLevels[racer.kind] + 2 + racer.speed / 1000;
                        racer.lane = 2;
                    }
                    if(!RaceData.isLeftHeld & !RaceData.isRightHeld)
                        racer.lane = 0;
                    // Nitro fires only with a full gauge (nitro >= 1000), racer.state not 1 and
                    // stateTimer at or below 0. The advance flag is consumed. Both sides of each &
                    // are evaluated.
                    if((RaceData.isNum5Held || RaceData.isFireHeld) & racer.state != 1 & racer.stateTimer <= 0 & racer.nitro >= 1000)
                    {
                        racer.startAction();
                        RaceData.isAdvanceRequested = false;
                    }
                    // isDownHeld is copied into racer.boosting every frame.
                    if(RaceData.isDownHeld)
                        racer.boosting = true;
                    else
                        racer.boosting = false;
                } else
                {
                    // these stages steer the racer sideways on screen instead of curving the road
                    if(RaceData.isLeftHeld)
                    {
                        // At the left screen edge the racer stops at x 0, and the same step goes
                        // into lateralOffset instead, which scrolls the background. lateralOffset
                        // is capped at 182. With a step of 5 and posX 3, posX becomes 0 and
                        // lateralOffset rises by 5.
                        racer.posX -= RaceData.rhythmLevels[racer.kind] + 2 + racer.speed / 1000;
                        if(racer.posX < 0)
                        {
                            racer.posX = 0;
                            lateralOffset += RaceData.rhythmLevels[racer.kind] + 2 + racer.speed / 1000;
                            if(lateralOffset > 182)
                                lateralOffset = 182;
                        }
                        racer.lane = 1;
                    }
                    if(RaceData.isRightHeld)
                    {
                        racer.posX += RaceData.rhythmLevels[racer.kind] + 2 + racer.speed / 1000;
                        racer.lane = 2;
                        // The right limit is the 240 px screen width minus the racer's width. Past
                        // it the step lowers lateralOffset, down to -182.
                        if(racer.posX > 240 - racer.width)
                        {
                            racer.posX = 240 - racer.width;
                            lateralOffset -= RaceData.rhythmLevels[racer.kind] + 2 + racer.speed / 1000;
                            if(lateralOffset < -182)
                                lateralOffset = -182;
                        }
                    }
                    if(!RaceData.isLeftHeld & !RaceData.isRightHeld)
                        racer.lane = 0;
                    if((RaceData.isNum5Held || RaceData.isFireHeld) & racer.state != 1 & racer.stateTimer <= 0 & racer.nitro >= 1000)
                    {
                        racer.startAction();
                        RaceData.isAdvanceRequested = false;
                    }
                    if(RaceData.isDownHeld)
                        racer.boosting = true;
                    else
                        racer.boosting = false;
                }
            }
            // Everything in this block runs only on frames where racer.update() returns true:
            // track sampling, the ground animation, curves, projection, culling and spawning. The
            // background offset, special sprite, pickup, popups and end checks below it run on
            // every racing frame.
            if(racer.update())
            {
                track.fillSamples();
                // animFrame cycles 0, 1, 2 and selects which groundTiles image drawBackground
                // uses.
                animFrame++;
                if(animFrame > 2)
                    animFrame = 0;
                if(stageId != 3 && stageId != 6)
                {
                    // The current segment bends the road. A positive level adds 4 + (level + 1) ×
                    // speed / 1000 to tilt, and a negative level adds -4 + (level - 1) × speed /
                    // 1000. At speed 2000, level 2 adds 4 + 6000 / 1000 = 10 and level -2 adds -4
                    // + (-6000) / 1000 = -10.
                    int i = track.segmentIndex;
                    if(checkpoints[i].difficultyLevel != 0)
                    {
                        if(checkpoints[i].difficultyLevel > 0)
                            tilt += 4 + (checkpoints[i].difficultyLevel + 1) * racer.speed / 1000;
                        else
                            tilt += -4 + (checkpoints[i].difficultyLevel - 1) * racer.speed / 1000;
                        // The background drifts against the curve. Once the drift is larger than
                        // the width of bgB, it starts over at 0.
                        lateralOffset -= checkpoints[i].difficultyLevel;
                        if(Math.abs(lateralOffset) > engine.bgB.getWidth())
                            lateralOffset = 0;
                    }
                    // tilt is kept within ±272. Within ±170 it becomes the road offset and the
                    // racer stays centred at 120 - frameWidth / 2. Beyond that the road offset
                    // stays at ±170 and the excess moves the racer sideways: tilt 200 with
                    // frameWidth 40 gives posX 120 - 20 - 30 = 70.
                    if(tilt > 272)
                        tilt = 272;
                    if(tilt < -272)
                        tilt = -272;
                    if(tilt > 170)
                    {
                        racer.posX = 120 - racer.frameWidth / 2 - (tilt - 170);
                        // A racer pushed outside x 30..165 loses 60 speed per road step while its
                        // speed is above 500.
                        if((racer.posX < 30 || racer.posX > 165) && racer.speed > 500)
                            racer.speed -= 60;
                        track.setOffsetX(170);
                    } else
                    if(tilt < -170)
                    {
                        racer.posX = 120 - racer.frameWidth / 2 + (Math.abs(tilt) - 170);
                        if((racer.posX < 30 || racer.posX > 165) && racer.speed > 500)
                            racer.speed -= 60;
                        track.setOffsetX(-170);
                    } else
                    {
                        track.setOffsetX(tilt);
                        racer.posX = 120 - racer.frameWidth / 2;
                    }
                }
                // The projection is recomputed after this frame's offset has been set, and before
                // the sprites are culled, spawned and moved against it.
                track.computeProjection();
                // Done sprites are culled before spawning, so the slots they free can be used by
                // this frame's spawns.
                removeDoneSprites();
                spawnFixedObstacles();
                // Each stage spawns along track.time in two ways. A repeating kind appears
                // whenever track.time has moved at least 30 (stage 0) or 55 (other stages) since
                // lastSpawnX. On every new track.time value, two dice are rolled, and when the
                // time is a multiple of 10 or 20 their sum picks an obstacle kind. New sprites
                // start at the top of the road, at altitude equal to the height of bgA.
                if(spawnEnabled)
                    switch(stageId)
                    {
                    case 0:
                        RacerStage racerstage1 = this;
                        if(Math.abs(track.time - racerstage1.lastSpawnX) >= 30)
                        {
                            RacerSprite racersprite;
                            (racersprite = new RacerSprite((byte)2, racerstage1, false)).sway = -170 + RacerCanvas.randomInt(341);
                            racersprite.travel = racerstage1.track.time;
                            racersprite.altitude = racerstage1.engine.bgA.getHeight();
                            if(racerstage1.spriteCount < racerstage1.sprites.length - 1)
                            {
                                racerstage1.sprites[racerstage1.spriteCount] = racersprite;
                                racerstage1.spriteCount++;
                            }
                            racerstage1.lastSpawnX = racerstage1.track.time;
                        }
                        // lastStep makes the dice roll at most once per track.time value, even
                        // when the racer stays on the same value for several frames.
                        if(track.time != lastStep)
                        {
                            lastStep = track.time;
                            // Stage 0 rolls two randomInt(7) values. On multiples of 20, a sum
                            // below 10 spawns kind 1 and any other sum spawns kind 0.
                            rollA = RacerCanvas.randomInt(7);
                            rollB = RacerCanvas.randomInt(7);
                            if(track.time % 20 == 0)
                                if(rollA + rollB < 10)
                                {
                                    RacerSprite racersprite1;
                                    (racersprite1 = new RacerSprite((byte)1, racerstage1, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite1.travel = racerstage1.track.time;
                                    racersprite1.altitude = racerstage1.engine.bgA.getHeight();
                                    if(racerstage1.spriteCount < racerstage1.sprites.length - 1)
                                    {
                                        racerstage1.sprites[racerstage1.spriteCount] = racersprite1;
                                        racerstage1.spriteCount++;
                                    }
                                } else
                                {
                                    RacerSprite racersprite2;
                                    (racersprite2 = new RacerSprite((byte)0, racerstage1, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite2.travel = racerstage1.track.time;
                                    racersprite2.altitude = racerstage1.engine.bgA.getHeight();
                                    if(racerstage1.spriteCount < racerstage1.sprites.length - 1)
                                    {
                                        racerstage1.sprites[racerstage1.spriteCount] = racersprite2;
                                        racerstage1.spriteCount++;
                                    }
                                }
                        }
                        break;

                    // Besides the scripted special sprite, stage 1 spawns kind 6 every 55 steps.
                    // On multiples of 10, a sum of two randomInt(50) rolls below 50 gives kind 4,
                    // below 75 gives kind 5, and anything else gives kind 8.
                    case 1:
                        RacerStage racerstage2 = this;
                        // Scripted events for integer seconds 11–12, 91–92 and 151–152. Each
                        // creates the kind 3 special sprite if none exists and shows dialog line
                        // 0, 1 or 2 through showMessage.
                        if(elapsedMillis / 1000L > 10L && racerstage2.elapsedMillis / 1000L < 13L && racerstage2.specialSprite == null)
                        {
                            racerstage2.specialSprite = new RacerSprite((byte)3, racerstage2, false);
                            racerstage2.specialSprite.sway = 0;
                            racerstage2.specialSprite.travel = racerstage2.track.time;
                            racerstage2.specialSprite.altitude = racerstage2.engine.bgA.getHeight();
                            racerstage2.showMessage(0);
                        }
                        if(elapsedMillis / 1000L > 90L && racerstage2.elapsedMillis / 1000L < 93L && racerstage2.specialSprite == null)
                        {
                            racerstage2.specialSprite = new RacerSprite((byte)3, racerstage2, false);
                            racerstage2.specialSprite.sway = 0;
                            racerstage2.specialSprite.travel = racerstage2.track.time;
                            racerstage2.specialSprite.altitude = racerstage2.engine.bgA.getHeight();
                            racerstage2.showMessage(1);
                        }
                        if(elapsedMillis / 1000L > 150L && racerstage2.elapsedMillis / 1000L < 153L && racerstage2.specialSprite == null)
                        {
                            racerstage2.specialSprite = new RacerSprite((byte)3, racerstage2, false);
                            racerstage2.specialSprite.sway = 0;
                            racerstage2.specialSprite.travel = racerstage2.track.time;
                            racerstage2.specialSprite.altitude = racerstage2.engine.bgA.getHeight();
                            racerstage2.showMessage(2);
                        }
                        if(Math.abs(track.time - racerstage2.lastSpawnX) >= 55)
                        {
                            RacerSprite racersprite;
                            (racersprite = new RacerSprite((byte)6, racerstage2, false)).sway = -170 + RacerCanvas.randomInt(341);
                            racersprite.travel = racerstage2.track.time;
                            racersprite.altitude = racerstage2.engine.bgA.getHeight();
                            if(racerstage2.spriteCount < racerstage2.sprites.length - 1)
                            {
                                racerstage2.sprites[racerstage2.spriteCount] = racersprite;
                                racerstage2.spriteCount++;
                            }
                            racerstage2.lastSpawnX = racerstage2.track.time;
                        }
                        if(track.time != lastStep)
                        {
                            lastStep = track.time;
                            rollA = RacerCanvas.randomInt(50);
                            rollB = RacerCanvas.randomInt(50);
                            if(track.time % 10 == 0)
                                if(rollA + rollB < 50)
                                {
                                    RacerSprite racersprite3;
                                    (racersprite3 = new RacerSprite((byte)4, racerstage2, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite3.travel = racerstage2.track.time;
                                    racersprite3.altitude = racerstage2.engine.bgA.getHeight();
                                    if(racerstage2.spriteCount < racerstage2.sprites.length - 1)
                                    {
                                        racerstage2.sprites[racerstage2.spriteCount] = racersprite3;
                                        racerstage2.spriteCount++;
                                    }
                                } else
                                if(rollA + rollB < 75)
                                {
                                    RacerSprite racersprite4;
                                    (racersprite4 = new RacerSprite((byte)5, racerstage2, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite4.travel = racerstage2.track.time;
                                    racersprite4.altitude = racerstage2.engine.bgA.getHeight();
                                    if(racerstage2.spriteCount < racerstage2.sprites.length - 1)
                                    {
                                        racerstage2.sprites[racerstage2.spriteCount] = racersprite4;
                                        racerstage2.spriteCount++;
                                    }
                                } else
                                {
                                    RacerSprite racersprite5;
                                    (racersprite5 = new RacerSprite((byte)8, racerstage2, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite5.travel = racerstage2.track.time;
                                    racersprite5.altitude = racerstage2.engine.bgA.getHeight();
                                    if(racerstage2.spriteCount < racerstage2.sprites.length - 1)
                                    {
                                        racerstage2.sprites[racerstage2.spriteCount] = racersprite5;
                                        racerstage2.spriteCount++;
                                    }
                                }
                        }
                        break;

                    // Stage 2 spawns kind 7 every 55 steps. On multiples of 20, two randomInt(10)
                    // rolls are summed: below 3 gives kind 8, below 12 kind 11, below 17 kind 29,
                    // and anything else kind 10.
                    case 2:
                        RacerStage racerstage3 = this;
                        if(Math.abs(track.time - racerstage3.lastSpawnX) >= 55)
                        {
                            RacerSprite racersprite;
                            (racersprite = new RacerSprite((byte)7, racerstage3, false)).sway = -170 + RacerCanvas.randomInt(341);
                            racersprite.travel = racerstage3.track.time;
                            racersprite.altitude = racerstage3.engine.bgA.getHeight();
                            if(racerstage3.spriteCount < racerstage3.sprites.length - 1)
                            {
                                racerstage3.sprites[racerstage3.spriteCount] = racersprite;
                                racerstage3.spriteCount++;
                            }
                            racerstage3.lastSpawnX = racerstage3.track.time;
                        }
                        if(track.time != lastStep)
                        {
                            lastStep = track.time;
                            rollA = RacerCanvas.randomInt(10);
                            rollB = RacerCanvas.randomInt(10);
                            if(track.time % 20 == 0)
                                if(rollA + rollB < 3)
                                {
                                    RacerSprite racersprite6;
                                    (racersprite6 = new RacerSprite((byte)8, racerstage3, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite6.travel = racerstage3.track.time;
                                    racersprite6.altitude = racerstage3.engine.bgA.getHeight();
                                    if(racerstage3.spriteCount < racerstage3.sprites.length - 1)
                                    {
                                        racerstage3.sprites[racerstage3.spriteCount] = racersprite6;
                                        racerstage3.spriteCount++;
                                    }
                                } else
                                if(rollA + rollB < 12)
                                {
                                    RacerSprite racersprite7;
                                    (racersprite7 = new RacerSprite((byte)11, racerstage3, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite7.travel = racerstage3.track.time;
                                    racersprite7.altitude = racerstage3.engine.bgA.getHeight();
                                    if(racerstage3.spriteCount < racerstage3.sprites.length - 1)
                                    {
                                        racerstage3.sprites[racerstage3.spriteCount] = racersprite7;
                                        racerstage3.spriteCount++;
                                    }
                                } else
                                if(rollA + rollB < 17)
                                {
                                    RacerSprite racersprite8;
                                    (racersprite8 = new RacerSprite((byte)29, racerstage3, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite8.travel = racerstage3.track.time;
                                    racersprite8.altitude = racerstage3.engine.bgA.getHeight();
                                    if(racerstage3.spriteCount < racerstage3.sprites.length - 1)
                                    {
                                        racerstage3.sprites[racerstage3.spriteCount] = racersprite8;
                                        racerstage3.spriteCount++;
                                    }
                                } else
                                {
                                    RacerSprite racersprite9;
                                    (racersprite9 = new RacerSprite((byte)10, racerstage3, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite9.travel = racerstage3.track.time;
                                    racersprite9.altitude = racerstage3.engine.bgA.getHeight();
                                    if(racerstage3.spriteCount < racerstage3.sprites.length - 1)
                                    {
                                        racerstage3.sprites[racerstage3.spriteCount] = racersprite9;
                                        racerstage3.spriteCount++;
                                    }
                                }
                        }
                        break;

                    // Stage 3 spawns kind 15 every 55 steps. On multiples of 10 its obstacles use
                    // the wider sway formula -182 + randomInt(604), and the dice sum picks kind 14
                    // below 25, 13 below 50, 12 below 75 and 28 otherwise.
                    case 3:
                        RacerStage racerstage4 = this;
                        if(Math.abs(track.time - racerstage4.lastSpawnX) >= 55)
                        {
                            RacerSprite racersprite;
                            (racersprite = new RacerSprite((byte)15, racerstage4, false)).sway = -170 + RacerCanvas.randomInt(341);
                            racersprite.travel = racerstage4.track.time;
                            racersprite.altitude = racerstage4.engine.bgA.getHeight();
                            if(racerstage4.spriteCount < racerstage4.sprites.length - 1)
                            {
                                racerstage4.sprites[racerstage4.spriteCount] = racersprite;
                                racerstage4.spriteCount++;
                            }
                            racerstage4.lastSpawnX = racerstage4.track.time;
                        }
                        if(track.time != lastStep)
                        {
                            lastStep = track.time;
                            rollA = RacerCanvas.randomInt(50);
                            rollB = RacerCanvas.randomInt(50);
                            if(track.time % 10 == 0)
                                if(rollA + rollB < 25)
                                {
                                    RacerSprite racersprite10;
                                    (racersprite10 = new RacerSprite((byte)14, racerstage4, false)).sway = -182 + RacerCanvas.randomInt(604);
                                    racersprite10.travel = racerstage4.track.time;
                                    racersprite10.altitude = racerstage4.engine.bgA.getHeight();
                                    if(racerstage4.spriteCount < racerstage4.sprites.length - 1)
                                    {
                                        racerstage4.sprites[racerstage4.spriteCount] = racersprite10;
                                        racerstage4.spriteCount++;
                                    }
                                } else
                                if(rollA + rollB < 50)
                                {
                                    RacerSprite racersprite11;
                                    (racersprite11 = new RacerSprite((byte)13, racerstage4, false)).sway = -182 + RacerCanvas.randomInt(604);
                                    racersprite11.travel = racerstage4.track.time;
                                    racersprite11.altitude = racerstage4.engine.bgA.getHeight();
                                    if(racerstage4.spriteCount < racerstage4.sprites.length - 1)
                                    {
                                        racerstage4.sprites[racerstage4.spriteCount] = racersprite11;
                                        racerstage4.spriteCount++;
                                    }
                                } else
                                if(rollA + rollB < 75)
                                {
                                    RacerSprite racersprite12;
                                    (racersprite12 = new RacerSprite((byte)12, racerstage4, false)).sway = -182 + RacerCanvas.randomInt(604);
                                    racersprite12.travel = racerstage4.track.time;
                                    racersprite12.altitude = racerstage4.engine.bgA.getHeight();
                                    if(racerstage4.spriteCount < racerstage4.sprites.length - 1)
                                    {
                                        racerstage4.sprites[racerstage4.spriteCount] = racersprite12;
                                        racerstage4.spriteCount++;
                                    }
                                } else
                                {
                                    RacerSprite racersprite13;
                                    (racersprite13 = new RacerSprite((byte)28, racerstage4, false)).sway = -182 + RacerCanvas.randomInt(604);
                                    racersprite13.travel = racerstage4.track.time;
                                    racersprite13.altitude = racerstage4.engine.bgA.getHeight();
                                    if(racerstage4.spriteCount < racerstage4.sprites.length - 1)
                                    {
                                        racerstage4.sprites[racerstage4.spriteCount] = racersprite13;
                                        racerstage4.spriteCount++;
                                    }
                                }
                        }
                        break;

                    // Stage 4 spawns kind 7 every 55 steps. On multiples of 10 the dice sum picks
                    // kind 16 below 40, 17 below 75 and 8 below 90. Higher sums spawn nothing.
                    case 4:
                        RacerStage racerstage5 = this;
                        if(Math.abs(track.time - racerstage5.lastSpawnX) >= 55)
                        {
                            RacerSprite racersprite;
                            (racersprite = new RacerSprite((byte)7, racerstage5, false)).sway = -140 + RacerCanvas.randomInt(321);
                            racersprite.travel = racerstage5.track.time;
                            racersprite.altitude = racerstage5.engine.bgA.getHeight();
                            if(racerstage5.spriteCount < racerstage5.sprites.length - 1)
                            {
                                racerstage5.sprites[racerstage5.spriteCount] = racersprite;
                                racerstage5.spriteCount++;
                            }
                            racerstage5.lastSpawnX = racerstage5.track.time;
                        }
                        if(track.time != lastStep)
                        {
                            lastStep = track.time;
                            rollA = RacerCanvas.randomInt(50);
                            rollB = RacerCanvas.randomInt(50);
                            if(track.time % 10 == 0)
                                if(rollA + rollB < 40)
                                {
                                    RacerSprite racersprite14;
                                    (racersprite14 = new RacerSprite((byte)16, racerstage5, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite14.travel = racerstage5.track.time;
                                    racersprite14.altitude = racerstage5.engine.bgA.getHeight();
                                    if(racerstage5.spriteCount < racerstage5.sprites.length - 1)
                                    {
                                        racerstage5.sprites[racerstage5.spriteCount] = racersprite14;
                                        racerstage5.spriteCount++;
                                    }
                                } else
                                if(rollA + rollB < 75)
                                {
                                    RacerSprite racersprite15;
                                    (racersprite15 = new RacerSprite((byte)17, racerstage5, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite15.travel = racerstage5.track.time;
                                    racersprite15.altitude = racerstage5.engine.bgA.getHeight();
                                    if(racerstage5.spriteCount < racerstage5.sprites.length - 1)
                                    {
                                        racerstage5.sprites[racerstage5.spriteCount] = racersprite15;
                                        racerstage5.spriteCount++;
                                    }
                                } else
                                if(rollA + rollB < 90)
                                {
                                    RacerSprite racersprite16;
                                    (racersprite16 = new RacerSprite((byte)8, racerstage5, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite16.travel = racerstage5.track.time;
                                    racersprite16.altitude = racerstage5.engine.bgA.getHeight();
                                    if(racerstage5.spriteCount < racerstage5.sprites.length - 1)
                                    {
                                        racerstage5.sprites[racerstage5.spriteCount] = racersprite16;
                                        racerstage5.spriteCount++;
                                    }
                                }
                        }
                        break;

                    // Stage 5 spawns kind 20 every 55 steps.
                    case 5:
                        RacerStage racerstage6 = this;
                        if(Math.abs(track.time - racerstage6.lastSpawnX) >= 55)
                        {
                            RacerSprite racersprite;
                            (racersprite = new RacerSprite((byte)20, racerstage6, false)).sway = -140 + RacerCanvas.randomInt(321);
                            racersprite.travel = racerstage6.track.time;
                            racersprite.altitude = racerstage6.engine.bgA.getHeight();
                            if(racerstage6.spriteCount < racerstage6.sprites.length - 1)
                            {
                                racerstage6.sprites[racerstage6.spriteCount] = racersprite;
                                racerstage6.spriteCount++;
                            }
                            racerstage6.lastSpawnX = racerstage6.track.time;
                        }
                        if(track.time != lastStep)
                        {
                            lastStep = track.time;
                            rollA = RacerCanvas.randomInt(50);
                            rollB = RacerCanvas.randomInt(50);
                            if(track.time % 10 == 0)
                            {
                                // The two tests here are separate, not chained. A sum below 10
                                // spawns kind 8 and then also kind 18, because it is below 40 as
                                // well. A sum from 40 to 69 gives kind 19, and 70 or more gives
                                // nothing.
                                if(rollA + rollB < 10)
                                {
                                    RacerSprite racersprite17;
                                    (racersprite17 = new RacerSprite((byte)8, racerstage6, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite17.travel = racerstage6.track.time;
                                    racersprite17.altitude = racerstage6.engine.bgA.getHeight();
                                    if(racerstage6.spriteCount < racerstage6.sprites.length - 1)
                                    {
                                        racerstage6.sprites[racerstage6.spriteCount] = racersprite17;
                                        racerstage6.spriteCount++;
                                    }
                                }
                                if(rollA + rollB < 40)
                                {
                                    RacerSprite racersprite18;
                                    (racersprite18 = new RacerSprite((byte)18, racerstage6, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite18.travel = racerstage6.track.time;
                                    racersprite18.altitude = racerstage6.engine.bgA.getHeight();
                                    if(racerstage6.spriteCount < racerstage6.sprites.length - 1)
                                    {
                                        racerstage6.sprites[racerstage6.spriteCount] = racersprite18;
                                        racerstage6.spriteCount++;
                                    }
                                } else
                                if(rollA + rollB < 70)
                                {
                                    RacerSprite racersprite19;
                                    (racersprite19 = new RacerSprite((byte)19, racerstage6, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite19.travel = racerstage6.track.time;
                                    racersprite19.altitude = racerstage6.engine.bgA.getHeight();
                                    if(racerstage6.spriteCount < racerstage6.sprites.length - 1)
                                    {
                                        racerstage6.sprites[racerstage6.spriteCount] = racersprite19;
                                        racerstage6.spriteCount++;
                                    }
                                }
                            }
                        }
                        break;

                    // Stage 6 spawns kind 21 every 55 steps, using the wide sway formula.
                    case 6:
                        RacerStage racerstage7 = this;
                        if(Math.abs(track.time - racerstage7.lastSpawnX) >= 55)
                        {
                            RacerSprite racersprite;
                            (racersprite = new RacerSprite((byte)21, racerstage7, false)).sway = -182 + RacerCanvas.randomInt(604);
                            racersprite.travel = racerstage7.track.time;
                            racersprite.altitude = racerstage7.engine.bgA.getHeight();
                            if(racerstage7.spriteCount < racerstage7.sprites.length - 1)
                            {
                                racerstage7.sprites[racerstage7.spriteCount] = racersprite;
                                racerstage7.spriteCount++;
                            }
                            racerstage7.lastSpawnX = racerstage7.track.time;
                        }
                        if(track.time != lastStep)
                        {
                            lastStep = track.time;
                            // Only rollB is rolled here. On multiples of 10, a roll below 25 gives
                            // kind 23 and any other roll gives kind 22.
                            rollB = RacerCanvas.randomInt(50);
                            if(track.time % 10 == 0)
                                if(rollB < 25)
                                {
                                    RacerSprite racersprite20;
                                    (racersprite20 = new RacerSprite((byte)23, racerstage7, false)).sway = -182 + RacerCanvas.randomInt(604);
                                    racersprite20.travel = racerstage7.track.time;
                                    racersprite20.altitude = racerstage7.engine.bgA.getHeight();
                                    if(racerstage7.spriteCount < racerstage7.sprites.length - 1)
                                    {
                                        racerstage7.sprites[racerstage7.spriteCount] = racersprite20;
                                        racerstage7.spriteCount++;
                                    }
                                } else
                                {
                                    RacerSprite racersprite21;
                                    (racersprite21 = new RacerSprite((byte)22, racerstage7, false)).sway = -182 + RacerCanvas.randomInt(604);
                                    racersprite21.travel = racerstage7.track.time;
                                    racersprite21.altitude = racerstage7.engine.bgA.getHeight();
                                    if(racerstage7.spriteCount < racerstage7.sprites.length - 1)
                                    {
                                        racerstage7.sprites[racerstage7.spriteCount] = racersprite21;
                                        racerstage7.spriteCount++;
                                    }
                                }
                        }
                        break;

                    // Stage 7 spawns kind 26 every 55 steps.
                    case 7:
                        RacerStage racerstage8 = this;
                        if(Math.abs(track.time - racerstage8.lastSpawnX) >= 55)
                        {
                            RacerSprite racersprite;
                            (racersprite = new RacerSprite((byte)26, racerstage8, false)).sway = -140 + RacerCanvas.randomInt(321);
                            racersprite.travel = racerstage8.track.time;
                            racersprite.altitude = racerstage8.engine.bgA.getHeight();
                            if(racerstage8.spriteCount < racerstage8.sprites.length - 1)
                            {
                                racerstage8.sprites[racerstage8.spriteCount] = racersprite;
                                racerstage8.spriteCount++;
                            }
                            racerstage8.lastSpawnX = racerstage8.track.time;
                        }
                        if(track.time != lastStep)
                        {
                            lastStep = track.time;
                            rollA = RacerCanvas.randomInt(50);
                            rollB = RacerCanvas.randomInt(50);
                            // A kind 25 special sprite appears only when none exists, the dice sum
                            // is below 20 and track.time (just stored in lastStep) is past 80. On
                            // multiples of 10 the same low sum also spawns kind 8, and any other
                            // sum spawns kind 27.
                            if(racerstage8.specialSprite == null && rollA + rollB < 20 & racerstage8.lastStep > 80)
                            {
                                racerstage8.specialSprite = new RacerSprite((byte)25, racerstage8, true);
                                racerstage8.specialSprite.travel = racerstage8.track.time;
                                racerstage8.specialSprite.altitude = racerstage8.engine.bgA.getHeight();
                            }
                            if(racerstage8.track.time % 10 == 0)
                                if(rollA + rollB < 20)
                                {
                                    RacerSprite racersprite22;
                                    (racersprite22 = new RacerSprite((byte)8, racerstage8, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite22.travel = racerstage8.track.time;
                                    racersprite22.altitude = racerstage8.engine.bgA.getHeight();
                                    if(racerstage8.spriteCount < racerstage8.sprites.length - 1)
                                    {
                                        racerstage8.sprites[racerstage8.spriteCount] = racersprite22;
                                        racerstage8.spriteCount++;
                                    }
                                } else
                                {
                                    RacerSprite racersprite23;
                                    (racersprite23 = new RacerSprite((byte)27, racerstage8, false)).sway = -140 + RacerCanvas.randomInt(321);
                                    racersprite23.travel = racerstage8.track.time;
                                    racersprite23.altitude = racerstage8.engine.bgA.getHeight();
                                    if(racerstage8.spriteCount < racerstage8.sprites.length - 1)
                                    {
                                        racerstage8.sprites[racerstage8.spriteCount] = racersprite23;
                                        racerstage8.spriteCount++;
                                    }
                                }
                        }
                        break;

                    default:
                        break;
                    }
            }
            // The background shifts by lateralOffset plus a tenth of tilt. Offset 20 with tilt 150
            // gives 35. A shift beyond one screen width (240) starts over at 0.
            backgroundX = lateralOffset + tilt / 10;
            if(Math.abs(backgroundX) > 240)
                backgroundX = 0;
            // The special sprite runs its behaviour every racing frame and is dropped as soon as
            // it reports done. Stage 1's scripted checks can then create a new one.
            if(specialSprite != null)
            {
                specialSprite.behave();
                if(specialSprite.done)
                    specialSprite = null;
            }
            // occasional roadside decoration at either edge of the road
            int i = 0;
            // A decoration is tried only on a new track.time value and only when randomInt(40) is
            // above 37. i is assigned inside the condition only when every earlier test passes.
            // Stages 3 and 6, the sideways stages, get none.
            if(stageId != 3 && stageId != 6 && track.time != lastSpawnPos && spawnEnabled && (i = RacerCanvas.randomInt(40)) > 37)
            {
                RacerSprite sprite2 = null;
                switch(stageId)
                {
                case 0:
                case 4:
                    sprite2 = new RacerSprite((byte)91, this, false);
                    break;

                case 1:
                case 2:
                    sprite2 = new RacerSprite((byte)92, this, false);
                    break;

                case 5:
                    // i is 38 or 39 here, so each of the two kinds takes one of them.
                    if(i < 39)
                        sprite2 = new RacerSprite((byte)93, this, false);
                    else
                        sprite2 = new RacerSprite((byte)91, this, false);
                    break;

                case 7:
                    sprite2 = new RacerSprite((byte)90, this, false);
                    break;

                default:
                    break;
                }
                // The side is picked by the parity of the frame time: an even time places the
                // decoration at sway -364 and an odd time at 364.
                if(currentTime % 2L == 0L)
                    sprite2.sway = -364;
                else
                    sprite2.sway = 364;
                sprite2.travel = track.time;
                sprite2.altitude = engine.bgA.getHeight();
                if(spriteCount < sprites.length - 1)
                {
                    sprites[spriteCount] = sprite2;
                    spriteCount++;
                }
            }
            // lastSpawnPos is updated on every racing frame, so each track.time value gets at most
            // one decoration attempt.
            lastSpawnPos = track.time;
            // An active pickup marker rises 5 px per frame. Once it is above the height of bgA it
            // is cleared and pickupType returns to 99.
            if(pickup != null)
            {
                pickup.posY -= 5;
                if(pickup.posY < engine.bgA.getHeight())
                {
                    pickup = null;
                    pickupType = 99;
                }
            }
            // Sprite behaviour stops together with spawning when spawnEnabled is cleared. The
            // existing sprites then stay where they are.
            if(spawnEnabled)
                updateSprites();
            gfx.setClip(0, 0, 240, 320);
            updatePopups();
            // If the goal is reached in the same frame that time runs out, 8 is requested after 4
            // and replaces it, because only the last request is kept. timeUp then ends up true.
            if(racer.progress >= goalDistance)
            {
                requestState((byte)4);
                timeUp = false;
            }
            if(timeLeft <= 0)
            {
                timeUp = true;
                stageComplete = false;
                requestState((byte)8);
            }
            // Stage bonuses add 3 points per racing frame: stage 3 while the speed is above 1000,
            // stage 5 once racer.ticks reaches 200, and stage 6 while the racer's progress is
            // ahead of the special sprite's travel.
            if(stageId == 3)
            {
                if(racer.speed > 1000)
                    score += 3;
            } else
            if(stageId == 5 && racer.ticks >= 200)
                score += 3;
            else
            if(stageId == 6 && racer.progress > specialSprite.travel)
                score += 3;
            drawHud();
            break;

        case 6:
            // A confirm press closes the result box. A failed stage in playMode 0 goes to the
            // retry prompt, and every other case sets exitRequested. Both operands of & are
            // evaluated.
            if(RaceData.isAdvanceRequested & (RaceData.isFireHeld || RaceData.isNum5Held))
            {
                if(!stageComplete & engine.playMode == 0)
                    requestState((byte)7);
                else
                    exitRequested = true;
                RaceData.isAdvanceRequested = false;
            }
            // The scene is redrawn every frame under the box, using the same piece order as the
            // goal animation and the retry prompt.
            engine.clearTopBar();
            drawBackground();
            drawTrack();
            drawSprites();
            drawRacer();
            drawProgressBar();
            drawTimer();
            drawBoost();
            drawCounter();
            drawStatusText();
            gfx.setClip(0, 30, 240, 320);
            gfx.setColor(255, 255, 255);
            gfx.fillRoundRect(33, 90, 174, 118, 6, 6);
            gfx.setColor(28, 0, 136);
            gfx.fillRoundRect(34, 91, 172, 116, 6, 6);
            // The texts shown here were built once by state 5. Anchor 17 centres the image
            // horizontally on x 120 with its top at y 105.
            gfx.drawImage(engine.resultImage, 120, 105, 17);
            gfx.setColor(255, 255, 255);
            gfx.drawString("Time ", 60, 134, 20);
            gfx.drawString(timeText, 119, 134, 20);
            gfx.drawString("Nitro ", 60, 154, 20);
            gfx.drawString(Integer.toString(meatCollected), 119, 154, 20);
            gfx.drawString("Score ", 60, 174, 20);
            gfx.drawString(scoreText, 119, 174, 20);
            engine.clearBottomBar();
            break;

        case 5:
            // This state runs for exactly one frame and then queues state 6, so each bonus is
            // added once. timeBonus is a tenth of the remaining milliseconds: 12 340 ms left adds
            // 1 234 points.
            timeBonus = timeLeft / 10;
            score += timeBonus;
            switch(stageId)
            {
            case 0:
                score += meatCollected * 200;
                break;

            case 1:
                // Stage 1 also pays 30 points per tenth of a second left, so 12 340 ms adds 123 ×
                // 30 = 3 690.
                score += (timeLeft / 100) * 30;
                break;

            case 2:
                // Stage 2 pays for the percentage of goalDistance left over distanceTravelled, at
                // 20 points per percent. With a distance of 1 800 of 3 600, that is 50 × 20 = 1
                // 000.
                score += ((goalDistance - distanceTravelled) * 100 / goalDistance) * 20;
                break;

            case 4:
                score += desperadoCount * 10;
                break;

            default:
                break;
            }
            // The elapsed time becomes mm:ss:cc with leading zeros, so 1 minute, 5 seconds and 7
            // centiseconds read "01:05:07".
            if(minutes < 10)
                timeText = (new StringBuffer()).append("0").append(minutes).toString();
            else
                timeText = Integer.toString(minutes);
            if(seconds < 10)
                timeText = (new StringBuffer()).append(timeText).append(":0").append(seconds).toString();
            else
                timeText = (new StringBuffer()).append(timeText).append(":").append(Integer.toString(seconds)).toString();
            if(centiseconds < 10)
                timeText = (new StringBuffer()).append(timeText).append(":0").append(centiseconds).toString();
            else
                timeText = (new StringBuffer()).append(timeText).append(":").append(Integer.toString(centiseconds)).toString();
            // The score text comes from RacerCanvas.formatDigits with a width of 7.
            scoreText = RacerCanvas.formatDigits(score, 7);
            requestState((byte)6);
            break;

        case 4:
            // The goal animation steps phase through goalImages 0, 1 and 2. When the countdown is
            // spent, phase goes up and waits 1 more frame, or 50 frames once it reaches 2. When
            // phase is already 2 and its 50 frames run out, the finish banner is queued.
            if(countdown <= 0)
            {
                if(phase < 2)
                    phase++;
                else
                    requestState((byte)8);
                if(phase == 2)
                    countdown = 50;
                else
                    countdown = 1;
            } else
            {
                countdown--;
            }
            engine.clearTopBar();
            drawBackground();
            drawTrack();
            drawSprites();
            drawRacer();
            drawProgressBar();
            drawTimer();
            drawBoost();
            drawCounter();
            drawStatusText();
            gfx.setClip(0, 30, 240, 320);
            // Each goal image is centred on x 120 and vertically around y 140 by subtracting half
            // its height.
            gfx.drawImage(engine.goalImages[phase], 120, 140 - engine.goalImages[phase].getHeight() / 2, 17);
            engine.clearBottomBar();
            break;

        case 8:
            // phase was set to 60 on entry and counts down one per frame, and at 0 the score tally
            // is queued. The banner appears only when phase drops below 40, about 20 frames after
            // the race ends.
            if(phase > 0)
                phase--;
            else
                requestState((byte)5);
            engine.clearTopBar();
            drawScene();
            gfx.setClip(0, 30, 240, 320);
            if(phase < 40)
                if(timeUp | !stageComplete)
                    gfx.drawImage(engine.gameOverImage, 120 - engine.gameOverImage.getWidth() / 2, 103, 20);
                else
                    gfx.drawImage(engine.compImage, 120 - engine.compImage.getWidth() / 2, 103, 20);
            engine.clearBottomBar();
            break;

        case 9:
            updatePrestart();
            break;

        case 7:
            updateRetry();
            break;

        case 0:
            // introPhase steps 2, 1, 0, each shown for the 15-tick countdown plus one switching
            // frame, with readyImages[introPhase]. Then -1 shows the go image for another 15 ticks
            // before racing is queued.
            if(introPhase >= 0)
            {
                if(countdown > 0)
                {
                    countdown--;
                } else
                {
                    introPhase--;
                    countdown = 15;
                }
            } else
            if(introPhase == -1)
                if(countdown > 0)
                    countdown--;
                else
                    requestState((byte)1);
            // The intro is not drawn on the frame that queues racing. The HUD takes over on the
            // next frame.
            if(!stateChangePending)
                drawIntro();
            break;

        case 2:
            updatePauseMenu();
            break;

        // State 3 and unknown states do nothing and draw nothing.
        case 3:
        default:
            return;
        }
    }

    /**
     * Prestart box: cycles through the entries of the prestart file and previews each one.
     * isDownHeld steps forward and isUpHeld steps back, both wrapping. A confirm press or
     * isRightSoftHeld starts the intro (state 0).
     */
    private void updatePrestart()
    {
        if(RaceData.isAdvanceRequested)
        {
            if(RaceData.isDownHeld)
            {
                // textIndex wraps around at both ends of the prestart list. Moving down from the
                // last entry goes back to 0.
                textIndex = textIndex < prestartFile.size() - 1 ? (byte)(textIndex + 1) : 0;
            } else
            if(RaceData.isUpHeld)
            {
                textIndex = textIndex > 0 ? (byte)(textIndex - 1) : (byte)(prestartFile.size() - 1);
            } else
            if(RaceData.isNum5Held || RaceData.isFireHeld
            		|| RaceData.isRightSoftHeld)
                requestState((byte)0);
            RaceData.isAdvanceRequested = false;
        }
        // The entry's value is the sprite kind to preview. The value 99 means the entry describes
        // the player's vehicle instead, drawn from vehicleImage according to vehicle.
        previewItem = (byte)prestartFile.getValue(textIndex);
        if(previewItem != 99)
        {
            // The frameTable row gives the source x, y, width and height of the preview frame
            // inside its sprite sheet.
            previewSprite.posX = RacerSprite.frameTable[previewItem][previewIndex][0];
            previewSprite.posY = RacerSprite.frameTable[previewItem][previewIndex][1];
            previewSprite.width = RacerSprite.frameTable[previewItem][previewIndex][2];
            previewSprite.height = RacerSprite.frameTable[previewItem][previewIndex][3];
        }
        RacerStage racerstage = this;
        engine.clearTopBar();
        racerstage.drawScene();
        racerstage.gfx.setClip(43, 95, 160, 112);
        racerstage.gfx.setColor(255, 255, 255);
        racerstage.gfx.fillRoundRect(43, 95, 160, 112, 6, 6);
        racerstage.gfx.setColor(28, 0, 136);
        racerstage.gfx.fillRoundRect(44, 96, 158, 110, 6, 6);
        // The clip is the frame's size centred on (120, 135), and the sheet is shifted back by the
        // frame's source position, so only that frame shows. A 20 × 30 frame at (40, 60) clips to
        // (110, 120) and draws the sheet at (70, 60). Kinds 7 and 8 come from their own sheets, as
        // in drawSprites.
        racerstage.gfx.setClip(120 - racerstage.previewSprite.width / 2, 135 - racerstage.previewSprite.height / 2, racerstage.previewSprite.width, racerstage.previewSprite.height);
        if(racerstage.previewItem != 99)
            if(racerstage.previewItem == 7)
                racerstage.gfx.drawImage(racerstage.engine.carrotImage, 120 - racerstage.previewSprite.width / 2 - racerstage.previewSprite.posX, 135 - racerstage.previewSprite.height / 2 - racerstage.previewSprite.posY, 20);
            else
            if(racerstage.previewItem == 8)
                racerstage.gfx.drawImage(racerstage.engine.jumpImage, 120 - racerstage.previewSprite.width / 2 - racerstage.previewSprite.posX, 135 - racerstage.previewSprite.height / 2 - racerstage.previewSprite.posY, 20);
            else
                racerstage.gfx.drawImage(racerstage.engine.objsetImage, 120 - racerstage.previewSprite.width / 2 - racerstage.previewSprite.posX, 135 - racerstage.previewSprite.height / 2 - racerstage.previewSprite.posY, 20);
        racerstage.gfx.setClip(0, 30, 240, 240);
        racerstage.engine.textPainter.setStyle(1);
        // Vehicle previews show 60 × 60 cells of vehicleImage in a window at (97, 103). Each
        // vehicle id layers one or more cells, chosen by offset: x -143 shows the cell 240 px
        // across, and y 43 or -17 shows cells 60 or 120 px down. A caption names the vehicle's
        // action.
        if(racerstage.previewItem == 99)
        {
            racerstage.gfx.setClip(97, 103, 60, 60);
            switch(racerstage.vehicle)
            {
            case 0:
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, -143, 103, 20);
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, 97, 103, 20);
                racerstage.engine.textPainter.drawText(racerstage.gfx, "Action - Body Attack", 123, 175, 17);
                break;

            case 6:
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, 97, 103, 20);
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, -143, -17, 20);
                racerstage.engine.textPainter.drawText(racerstage.gfx, "Action - Force Shield", 123, 175, 17);
                break;

            case 1:
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, -143, 103, 20);
                racerstage.engine.textPainter.drawText(racerstage.gfx, "Action - Jump", 123, 175, 17);
                break;

            case 7:
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, -143, 103, 20);
                racerstage.engine.textPainter.drawText(racerstage.gfx, "Action - Hi Jump", 123, 175, 17);
                break;

            case 2:
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, 97, 103, 20);
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, 97, 43, 20);
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, -143, 103, 20);
                racerstage.engine.textPainter.drawText(racerstage.gfx, "Action - Spear Spinning", 123, 175, 17);
                break;

            case 3:
                // Cannon vehicles first draw cannonImages[0], clipped to the size of
                // cannonImages[1] at (102, 96). The 60 × 60 body window is then restored before
                // the vehicle is drawn on top.
                racerstage.gfx.setClip(102, 96, racerstage.engine.cannonImages[1].getWidth(), racerstage.engine.cannonImages[1].getHeight());
                racerstage.gfx.drawImage(racerstage.engine.cannonImages[0], 97, 96, 20);
                racerstage.gfx.setClip(97, 103, 60, 60);
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, 97, 103, 20);
                racerstage.engine.textPainter.drawText(racerstage.gfx, "Action - Gun Cannon", 123, 175, 17);
                break;

            case 4:
                racerstage.gfx.setClip(102, 96, racerstage.engine.cannonImages[1].getWidth(), racerstage.engine.cannonImages[1].getHeight());
                racerstage.gfx.drawImage(racerstage.engine.cannonImages[0], 97, 96, 20);
                racerstage.gfx.setClip(97, 103, 60, 60);
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, 97, 103, 20);
                racerstage.engine.textPainter.drawText(racerstage.gfx, "Action - Gun Shot", 123, 175, 17);
                break;

            case 5:
                racerstage.gfx.setClip(102, 96, racerstage.engine.cannonImages[1].getWidth(), racerstage.engine.cannonImages[1].getHeight());
                racerstage.gfx.drawImage(racerstage.engine.cannonImages[0], 97, 96, 20);
                racerstage.gfx.setClip(97, 103, 60, 60);
                racerstage.gfx.drawImage(racerstage.engine.vehicleImage, 97, 103, 20);
                racerstage.engine.textPainter.drawText(racerstage.gfx, "Action - Tank Cannon", 123, 175, 17);
                break;

            default:
                break;
            }
        } else
        if(racerstage.previewItem == 15)
        {
            // Kind 15's caption is split over two fixed lines. Every other item uses the entry's
            // name from the prestart file.
            racerstage.engine.textPainter.drawText(racerstage.gfx, "Nitro Item - Gun Powder", 123, 160, 17);
            racerstage.engine.textPainter.drawText(racerstage.gfx, "Barrel", 123, 180, 17);
        } else
        {
            racerstage.engine.textPainter.drawText(racerstage.gfx, racerstage.prestartFile.getName(racerstage.textIndex), 123, 175, 17);
        }
        racerstage.gfx.drawImage(racerstage.engine.cursorIcon, 186, 189, 20);
        engine.clearBottomBar();
    }

    /**
     * Draws the scene with the countdown overlay. While introPhase is 0 or more, it shows
     * readyAnim[3] and the centred readyImages entry for that phase; at -1 it shows the go image.
     * The pause menu also calls this to repaint over a paused intro.
     */
    private void drawIntro()
    {
        engine.clearTopBar();
        drawScene();
        gfx.setClip(0, 30, 240, 320);
        if(introPhase >= 0)
        {
            gfx.drawImage(engine.readyAnim[3], 63, 103, 20);
            gfx.drawImage(engine.readyImages[introPhase], 120 - engine.readyImages[introPhase].getWidth() / 2, 143, 20);
        } else
        {
            gfx.drawImage(engine.goImage, 120 - engine.goImage.getWidth() / 2, 103, 20);
        }
        engine.clearBottomBar();
        engine.drawFooter();
    }

    /**
     * Tips pager. engine.posX 0 means the page at engine.posZ must be loaded. The page text
     * is split on the two characters backslash and n, and nothing is drawn that frame. A page
     * change resets posX to 0 to trigger a reload. posZ stops at the first and last page
     * without wrapping. isRightSoftHeld closes the tips, and the box is not drawn that frame.
     */
    private void updateTips()
    {
        // load the current tip page on the first frame after a page change
        if(engine.posX == 0)
        {
            engine.dialogText = null;
            engine.dialogText = new TextLines(tipsFile.getName(engine.posZ), "\\n");
            engine.posX = 1;
            return;
        }
        // engine.phase cycles 0..10, and the page-down cursor is drawn only while it is below 5,
        // which makes the cursor blink.
        if(engine.phase >= 10)
            engine.phase = 0;
        else
            engine.phase++;
        if(RaceData.isAdvanceRequested)
        {
            // Fire and 5 also turn to the next page here. On the last page, posZ stays put but
            // posX is still reset, so the same page is loaded again.
            if(RaceData.isDownHeld || RaceData.isFireHeld || RaceData.isNum5Held)
            {
                engine.posZ = engine.posZ < tipsFile.size() - 1 ? engine.posZ + 1 : engine.posZ;
                engine.posX = 0;
            } else
            if(RaceData.isUpHeld)
            {
                engine.posZ = engine.posZ > 0 ? engine.posZ - 1 : engine.posZ;
                engine.posX = 0;
            } else
            if(RaceData.isRightSoftHeld)
            {
                // Closing the tips sets redraw, so the pause menu list is painted again on the
                // next frame.
                showingTips = false;
                engine.clearDialogText();
                tipsFile = null;
                redraw = true;
                RaceData.isAdvanceRequested = false;
                return;
            }
            RaceData.isAdvanceRequested = false;
        }
        gfx.setClip(0, 30, 240, 320);
        gfx.setColor(255, 255, 255);
        gfx.fillRoundRect(27, 81, 186, 138, 6, 6);
        gfx.setColor(28, 0, 136);
        gfx.fillRoundRect(28, 82, 184, 136, 6, 6);
        gfx.setFont(engine.font);
        gfx.setColor(255, 255, 255);
        engine.textPainter.setStyle(0);
        engine.textPainter.drawText(gfx, "Tips", 120, 95, 17);
        engine.textPainter.setStyle(1);
        int j = 0;
        if(engine.dialogText != null)
        {
            // Each text line is drawn 15 px below the previous one, starting at y 115.
            for(engine.dialogText.rewind(); engine.dialogText.hasNext(); j++)
                engine.textPainter.drawText(gfx, engine.dialogText.next(), 45, 115 + j * 15, 20);

        }
        // The cursor shows only while a later page exists.
        if(engine.posZ < tipsFile.size() - 1 && engine.phase < 5)
            gfx.drawImage(engine.cursorIcon, 192, 203, 20);
    }

    /**
     * The pause screen checks its sub-screens in order: manual, quit confirm, stage requirements,
     * tips, and otherwise the five-entry menu. Each open sub-screen handles input and returns
     * before the menu code, so only one screen acts per frame. The menu and the scene under it are
     * painted only when redraw is set, and other frames draw nothing.
     */
    private void updatePauseMenu()
    {
        if(inManual)
        {
            if(RaceData.isAdvanceRequested)
            {
                if(RaceData.isDownHeld)
                {
                    // Manual pages wrap in both directions, and posY restarts at 0 on every
                    // page change.
                    if(engine.posX == engine.manualText.getCount() - 1)
                        engine.posX = 0;
                    else
                        engine.posX++;
                    engine.posY = 0;
                } else
                if(RaceData.isUpHeld)
                {
                    if(engine.posX == 0)
                        engine.posX = engine.manualText.getCount() - 1;
                    else
                        engine.posX--;
                    engine.posY = 0;
                } else
                if(RaceData.isRightSoftHeld)
                {
                    inManual = false;
                    redraw = true;
                }
                RaceData.isAdvanceRequested = false;
            }
            // The manual page is drawn every frame while the manual is open, including the frame
            // it is closed on.
            engine.drawManualPage();
            return;
        }
        if(inConfirm)
        {
            if(RaceData.isAdvanceRequested)
            {
                // Confirm list: posX 0 is Yes and 1 is No; it opens on No. Yes stops the
                // music and requests canvas state 23.
                if(RaceData.isUpHeld)
                    engine.posX = engine.posX != 0 ? 0 : 1;
                else
                if(RaceData.isDownHeld)
                    engine.posX = engine.posX != 1 ? 1 : 0;
                else
                if(RaceData.isRightSoftHeld)
                {
                    inConfirm = false;
                    redraw = true;
                } else
                if(RaceData.isNum5Held || RaceData.isFireHeld)
                    if(engine.posX == 1)
                    {
                        // No closes the confirm box and sets redraw to repaint the menu. menuIndex
                        // still points at the quit entry.
                        inConfirm = false;
                        engine.posX = 4;
                        redraw = true;
                    } else
                    if(engine.posX == 0)
                    {
                        engine.stopMusic();
                        inConfirm = false;
                        engine.requestState((byte)23);
                    }
                RaceData.isAdvanceRequested = false;
            }
            // The box is drawn only if it is still open after the input. The cursor moves 15 px
            // per entry, so No sits at y 159.
            if(inConfirm)
            {
                gfx.setClip(0, 30, 240, 240);
                gfx.setColor(255, 255, 255);
                gfx.fillRoundRect(59, 113, 125, 70, 6, 6);
                gfx.setColor(28, 0, 136);
                gfx.fillRoundRect(60, 114, 123, 68, 6, 6);
                engine.textPainter.setStyle(1);
                engine.textPainter.drawText(gfx, "Are you sure?", 119, 125, 17);
                engine.textPainter.drawText(gfx, "Yes", 112, 145, 20);
                engine.textPainter.drawText(gfx, "No", 112, 161, 20);
                gfx.drawImage(engine.cursorIconAlt, 93, 144 + 15 * engine.posX, 20);
            }
            return;
        }
        if(showingBrief)
        {
            // Same 11-frame blink cycle as the tips pager.
            if(engine.phase >= 10)
                engine.phase = 0;
            else
                engine.phase++;
            gfx.setClip(0, 30, 240, 320);
            gfx.setColor(255, 255, 255);
            gfx.fillRoundRect(27, 81, 186, 138, 6, 6);
            gfx.setColor(28, 0, 136);
            gfx.fillRoundRect(28, 82, 184, 136, 6, 6);
            gfx.setFont(engine.font);
            gfx.setColor(255, 255, 255);
            engine.textPainter.setStyle(0);
            engine.textPainter.drawText(gfx, "Stage Requirements", 120, 95, 17);
            engine.textPainter.setStyle(1);
            int l = 0;
            if(engine.dialogText != null)
            {
                for(engine.dialogText.rewind(); engine.dialogText.hasNext(); l++)
                    engine.textPainter.drawText(gfx, engine.dialogText.next(), 45, 115 + l * 15, 20);

            }
            // The cursor hint appears only in playMode 0, the only mode in which fire, 5 or down
            // continue into the tips.
            if(engine.playMode == 0 && engine.phase < 5)
                gfx.drawImage(engine.cursorIcon, 192, 203, 20);
            if(RaceData.isAdvanceRequested)
            {
                // Back closes the requirements screen and returns to the menu list.
                if(RaceData.isRightSoftHeld)
                {
                    tipsFile = null;
                    engine.clearDialogText();
                    showingBrief = false;
                    redraw = true;
                } else
                if((RaceData.isFireHeld || RaceData.isNum5Held || RaceData.isDownHeld) && engine.playMode == 0)
                {
                    // In playMode 0 the requirements screen leads into the tips at page 0. The
                    // first page is loaded here and posX is set to 1, so updateTips skips its
                    // load step.
                    tipsFile = null;
                    engine.clearDialogText();
                    showingTips = true;
                    showingBrief = false;
                    redraw = true;
                    engine.posX = 1;
                    engine.posZ = 0;
                    engine.phase = 0;
                    tipsFile = new KeyValueTable((new StringBuffer()).append("/dialogs/tip_").append(stageId).append(".txt").toString());
                    engine.dialogText = new TextLines(tipsFile.getName(engine.posZ), "\\n");
                }
                RaceData.isAdvanceRequested = false;
            }
            return;
        }
        if(showingTips)
        {
            updateTips();
            return;
        }
        // Up and down move over the five entries 0..4 and wrap at both ends. Left and right change
        // soundLevel only while entry 2 is selected, stepping through 0..5 and wrapping from 5 to
        // 0 and from 0 to 5.
        if(RaceData.isAdvanceRequested)
        {
            if(RaceData.isUpHeld)
                menuIndex = menuIndex != 0 ? (byte)(menuIndex - 1) : 4;
            else
            if(RaceData.isDownHeld)
                menuIndex = menuIndex != 4 ? (byte)(menuIndex + 1) : 0;
            else
            if(RaceData.isLeftHeld)
            {
                if(menuIndex == 2)
                    engine.soundLevel = engine.soundLevel != 0 ? (byte)(engine.soundLevel - 1) : 5;
            } else
            if(RaceData.isRightHeld)
            {
                if(menuIndex == 2)
                    engine.soundLevel = engine.soundLevel != 5 ? engine.soundLevel + 1 : 0;
            } else
            if(RaceData.isRightSoftHeld)
            {
                // Back and "Return to Game" restart music track 1 and queue the state that was
                // paused. The current state is 2, so no entry setup runs. firstFrame makes a
                // resumed race count zero time on its first frame.
                engine.playTrack(1, -1);
                firstFrame = true;
                requestState(previousState);
            } else
            if(RaceData.isNum5Held || RaceData.isFireHeld)
                if(menuIndex == 0)
                {
                    engine.playTrack(1, -1);
                    firstFrame = true;
                    requestState(previousState);
                } else
                if(menuIndex == 1)
                {
                    // The stage requirements come from /dialogs/brief_N.txt for stage N. Only its
                    // first entry is used, split into lines on backslash-n.
                    tipsFile = new KeyValueTable((new StringBuffer()).append("/dialogs/brief_").append(stageId).append(".txt").toString());
                    engine.dialogText = new TextLines(tipsFile.getName(0), "\\n");
                    showingBrief = true;
                } else
                if(menuIndex == 3)
                {
                    // The manual is read with one read() into a 2048-byte buffer, and only the
                    // bytes that call returns become the text. The text is split into pages on
                    // "<p>", and posX/posY restart at page 0. If reading throws, the exception is
                    // printed and the manual opens anyway.
                    engine.posX = 0;
                    engine.posY = 0;
                    try
                    {
                        byte buffer[] = new byte[2048];
                        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/dialogs/manual.txt"));
                        int read = in.read(buffer);
                        in.close();
                        engine.manualText = new TextLines(new String(buffer, 0, read), "<p>");
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    inManual = true;
                } else
                if(menuIndex == 4)
                {
                    // The quit confirm opens with the cursor on No.
                    inConfirm = true;
                    engine.posX = 1;
                }
            // Any handled press sets redraw, so the menu is repainted with its new cursor, style
            // or sound level.
            RaceData.isAdvanceRequested = false;
            redraw = true;
        }
        if(redraw)
        {
            // The picture under the menu is rebuilt from the paused state: the intro picture for 0
            // and the race HUD for 1.
            switch(previousState)
            {
            case 0:
                drawIntro();
                break;

            case 1:
                drawHud();
                break;
            }
            // The menu art is clipped to its own size, so it cannot paint outside its frame.
            gfx.setClip(-23, 101, engine.menuAImages[0].getWidth(), engine.menuAImages[0].getHeight());
            gfx.drawImage(engine.menuAImages[0], -23, 101, 20);
            gfx.setClip(49, 128, 147, 100);
            gfx.setColor(255, 255, 255);
            gfx.fillRoundRect(49, 128, 147, 100, 6, 6);
            gfx.setColor(28, 0, 136);
            gfx.fillRoundRect(50, 129, 145, 98, 6, 6);
            if(menuIndex == 0)
                engine.textPainter.setStyle(2);
            else
                engine.textPainter.setStyle(1);
            engine.textPainter.drawText(gfx, "Return to Game", 78, 138, 20);
            if(menuIndex == 1)
                engine.textPainter.setStyle(2);
            else
                engine.textPainter.setStyle(1);
            engine.textPainter.drawText(gfx, "Stage Requirements", 78, 156, 20);
            if(menuIndex == 2)
                engine.textPainter.setStyle(2);
            else
                engine.textPainter.setStyle(1);
            engine.textPainter.drawText(gfx, "Sound", 78, 174, 20);
            engine.textPainter.drawText(gfx, Integer.toString(engine.soundLevel), 145, 174, 20);
            if(menuIndex == 3)
                engine.textPainter.setStyle(2);
            else
                engine.textPainter.setStyle(1);
            engine.textPainter.drawText(gfx, "Manual", 78, 192, 20);
            if(menuIndex == 4)
                engine.textPainter.setStyle(2);
            else
                engine.textPainter.setStyle(1);
            engine.textPainter.drawText(gfx, "Return to Menu", 78, 210, 20);
            // The cursor moves 18 px per entry, starting at y 137 for "Return to Game".
            gfx.drawImage(engine.cursorIconAlt, 58, 137 + 18 * menuIndex, 20);
            redraw = false;
        }
    }

    /**
     * Yes/No prompt shown after a failed stage. Up and down each toggle menuIndex between 0 (Yes)
     * and 1 (No). Yes rebuilds the stage with reset(), which leads back to the prestart box, and
     * restarts its music. No sets exitRequested. The prompt is painted over the scene every frame,
     * including the frame in which reset() runs.
     */
    private void updateRetry()
    {
        if(RaceData.isAdvanceRequested)
        {
            if(RaceData.isUpHeld)
            {
                if(menuIndex == 0)
                    menuIndex = 1;
                else
                    menuIndex = 0;
            }
            if(RaceData.isDownHeld)
            {
                if(menuIndex == 1)
                    menuIndex = 0;
                else
                    menuIndex = 1;
            }
            // Music per stage: track 1 for stages 0, 3 and 7, track 2 for 1, 4 and 6, and track 3
            // for the rest.
            if(RaceData.isFireHeld || RaceData.isNum5Held)
                if(menuIndex == 0)
                {
                    reset();
                    switch(stageId)
                    {
                    case 0:
                    case 3:
                    case 7:
                        engine.playTrack(1, -1);
                        break;

                    case 1:
                    case 4:
                    case 6:
                        engine.playTrack(2, -1);
                        break;

                    case 2:
                    case 5:
                    default:
                        engine.playTrack(3, -1);
                        break;
                    }
                } else
                {
                    exitRequested = true;
                }
            RaceData.isAdvanceRequested = false;
        }
        engine.clearTopBar();
        drawBackground();
        drawTrack();
        drawSprites();
        drawRacer();
        drawProgressBar();
        drawTimer();
        drawBoost();
        drawCounter();
        drawStatusText();
        gfx.setClip(0, 30, 240, 320);
        gfx.setColor(255, 255, 255);
        gfx.fillRoundRect(44, 93, 151, 92, 6, 6);
        gfx.setColor(28, 0, 136);
        gfx.fillRoundRect(45, 94, 149, 90, 6, 6);
        gfx.setColor(0xffffff);
        engine.textPainter.drawText(gfx, "Do you want to Retry?", 119, 120, 17);
        engine.textPainter.drawText(gfx, "Yes", 112, 142, 20);
        engine.textPainter.drawText(gfx, "No", 112, 158, 20);
        gfx.drawImage(engine.cursorIconAlt, 93, 141 + menuIndex * 15, 20);
        engine.clearBottomBar();
    }

    /**
     * Builds the racing frame: the scene, the score popups, the message box, the nitro flash, the
     * top and bottom bars, and the footer. It also counts messageTimer down, so a message lasts 40
     * HUD frames. It flips blinkOn on each frame of the racer's timer, so the flash shows every
     * other frame.
     */
    private void drawHud()
    {
        engine.clearTopBar();
        drawScene();
        gfx.setClip(0, 30, 240, 320);
        int k = 0;
        // Popups are drawn newest first, each older entry 15 px higher. Entries with amount 0 or
        // less are not drawn but still take a row. unit 0 reads "Pts"; anything else reads "Sec".
        for(int j = scorePopups.size() - 1; j >= 0; j--)
        {
            Car car = (Car)scorePopups.elementAt(j);
            if(car.amount > 0)
            {
                gfx.setColor(65280);
                if(car.unit == 0)
                    gfx.drawString((new StringBuffer()).append("+").append(car.amount).append(" Pts").toString(), car.x, car.y - k * 15, 20);
                else
                    gfx.drawString((new StringBuffer()).append("+").append(car.amount).append(" Sec").toString(), car.x, car.y - k * 15, 20);
            }
            k++;
        }

        // The message box draws popupImage at (19, 80) and wraps the info text into 135 px from
        // (31, 90). The info text is cleared on the frame the timer runs out.
        if(messageTimer > 0)
        {
            gfx.drawImage(popupImage, 19, 80, 20);
            gfx.drawImage(engine.bgTop, 165, 88, 20);
            gfx.setColor(0xffffff);
            engine.drawWrappedInfo(31, 90, 135);
            messageTimer--;
            if(messageTimer <= 0)
                engine.clearInfoText();
        }
        // blink a full-screen flash while the racer's flash timer runs
        if(racer.stateTimer > 0)
        {
            if(blinkOn)
            {
                gfx.setClip(0, 30, 240, 240);
                gfx.drawImage(engine.nitroFlash, 0, 30, 20);
            }
            blinkOn = !blinkOn;
        }
        engine.clearBottomBar();
        engine.drawFooter();
    }

    /**
     * bgA fills the area from y 30. bgB is drawn with its bottom at y 150, shifted by backgroundX.
     * For a negative shift, a second copy 240 px to the right covers the gap. For a shift of zero
     * or more, a left-anchored copy (anchor 36) and a right-anchored copy (anchor 40) at the same
     * x cover both sides. Stage 6 has no bgB. Two copies of the current ground tile cover y 150
     * down.
     */
    private void drawBackground()
    {
        gfx.setClip(0, 30, 240, 240);
        gfx.drawImage(engine.bgA, 0, 30, 20);
        if(stageId != 6)
            if(backgroundX < 0)
            {
                gfx.drawImage(engine.bgB, backgroundX, 150, 36);
                gfx.drawImage(engine.bgB, backgroundX + 240, 150, 36);
            } else
            {
                gfx.drawImage(engine.bgB, backgroundX, 150, 36);
                gfx.drawImage(engine.bgB, backgroundX, 150, 40);
            }
        gfx.drawImage(engine.groundTiles[animFrame], 0, 150, 20);
        gfx.drawImage(engine.groundTiles[animFrame], 120, 150, 20);
    }

    /**
     * The 30 px translate puts racer coordinates below the top bar, and it is undone afterwards so
     * the later HUD pieces use screen coordinates.
     */
    private void drawRacer()
    {
        gfx.translate(0, 30);
        racer.draw(gfx);
        gfx.translate(0, -30);
    }

    /**
     * Slots are painted from the last to the first. New sprites are appended, so older ones in
     * lower slots end up on top. Sprites below altitude 320 are skipped. The kind picks the image:
     * 90 to 93 are the roadside decoration images, 8 jumpImage, 7 carrotImage, and all others
     * objsetImage. The special sprite is painted last, over everything.
     */
    private void drawSprites()
    {
        gfx.translate(0, 30);
        for(int i = sprites.length - 1; i >= 0; i--)
            if(sprites[i] != null && sprites[i].altitude <= 320)
                if(sprites[i].kind == 90)
                    sprites[i].paint(gfx, engine.bgMid);
                else
                if(sprites[i].kind == 91)
                    sprites[i].paint(gfx, engine.topImage);
                else
                if(sprites[i].kind == 92)
                    sprites[i].paint(gfx, engine.galsImage);
                else
                if(sprites[i].kind == 93)
                    sprites[i].paint(gfx, engine.vehicleSide);
                else
                if(sprites[i].kind == 8)
                    sprites[i].paint(gfx, engine.jumpImage);
                else
                if(sprites[i].kind == 7)
                    sprites[i].paint(gfx, engine.carrotImage);
                else
                    sprites[i].paint(gfx, engine.objsetImage);

        if(specialSprite != null)
            specialSprite.paint(gfx, engine.objsetImage);
        gfx.translate(0, -30);
    }

    /**
     * Only stages with a curving road draw it: 60 rows, 2 px apart, from the height of bgA + 118
     * upward. Each row spans curveY - leftEdge to curveY + rightEdge for its sample. With bgA 120
     * px tall, the rows run from y 238 up to y 120 in the translated space.
     */
    private void drawTrack()
    {
        gfx.translate(0, 30);
        if(stageId != 3 && stageId != 6)
        {
            gfx.setClip(0, 0, 240, 240);
            int i = track.stage.engine.bgA.getHeight() + 120;
            for(int k = 0; k < 60; k++)
            {
                i -= 2;
                gfx.setColor(10443063);
                gfx.drawLine(track.curveY[k] - track.leftEdge[k], i, track.curveY[k], i);
                gfx.drawLine(track.curveY[k], i, track.curveY[k] + track.rightEdge[k], i);
            }

        }
        gfx.translate(0, -30);
    }

    /**
     * Walks fixedObstacles in order and stops at the first one whose travel is still ahead of
     * track.time, so the array must stay sorted by travel. Each obstacle with travel at or after
     * track.startTime that is not already in the table is reset to the top of the road and
     * appended. The table is searched by reference, so a culled obstacle is appended again while
     * its travel is still inside that range.
     */
    private void spawnFixedObstacles()
    {
        if(fixedObstacles == null)
            return;
        // For example, with time 120 and startTime 40 in stage 0, the two obstacles at travel 50
        // qualify and the loop stops at the one at 150.
        for(int i = 0; i < fixedObstacles.length && fixedObstacles[i].travel <= track.time; i++)
            if(fixedObstacles[i].travel >= track.startTime)
            {
                boolean flag = false;
                for(int j = 0; j < spriteCount; j++)
                    if(sprites[j] == fixedObstacles[i])
                    {
                        flag = true;
                        break;
                    }

                if(!flag && spriteCount < sprites.length - 1)
                {
                    fixedObstacles[i].altitude = engine.bgA.getHeight();
                    fixedObstacles[i].reset();
                    sprites[spriteCount] = fixedObstacles[i];
                    spriteCount++;
                }
            }

    }

    /**
     * Shows line i of the stage's dialog for 40 HUD frames. This happens only in playMode 0 and
     * only when no message is showing; a request made while a message is shown is dropped, not
     * queued.
     */
    public final void showMessage(int i)
    {
        if(engine.playMode != 0)
            return;
        if(messageTimer > 0)
            return;
        messageTimer = 40;
        message = RaceData.dialogLines[stageId][i];
        engine.setInfoText(message);
    }

    /**
     * Like showMessage, but it also gives up when randomInt(3) returns 0, and it never shows
     * anything in stages 1 and 2.
     */
    public final void showRandomMessage(int i)
    {
        if(engine.playMode != 0)
            return;
        if(messageTimer > 0 || RacerCanvas.randomInt(3) == 0)
            return;
        if(stageId == 1 || stageId == 2)
        {
            return;
        } else
        {
            int j = i + RacerCanvas.randomInt(100) % 3;
            if(j >= RaceData.dialogLines[stageId].length)
                return;
            messageTimer = 40;
            message = RaceData.dialogLines[stageId][j];
            engine.setInfoText(message);
            return;
        }
    }

    /**
     * Shows speed / 10 as three digits: ones at x 31, tens at 17 and hundreds at 3. Each digit is
     * cut from spriteSheet by a 14 × 16 clip, with the sheet shifted 14 px per digit value. Speed
     * 2345 gives 234, and the 4 is drawn from sheet x 56. A zero digit, or a speed of 0 or less,
     * draws the sheet unshifted.
     */
    private void drawCounter()
    {
        int i = racer.speed;
        gfx.setClip(0, 30, 240, 320);
        gfx.drawImage(engine.speedImage, 7, 33, 20);
        if(i > 0)
        {
            int j = i / 10;
            if(j > 0)
            {
                byte byte0 = (byte)(j % 10);
                j /= 10;
                gfx.setClip(31, 48, 14, 16);
                gfx.drawImage(engine.spriteSheet, 31 - byte0 * 14, 48, 20);
            } else
            {
                gfx.setClip(31, 48, 14, 16);
                gfx.drawImage(engine.spriteSheet, 31, 48, 20);
            }
            if(j > 0)
            {
                byte byte1 = (byte)(j % 10);
                j /= 10;
                gfx.setClip(17, 48, 14, 16);
                gfx.drawImage(engine.spriteSheet, 17 - byte1 * 14, 48, 20);
            } else
            {
                gfx.setClip(17, 48, 14, 16);
                gfx.drawImage(engine.spriteSheet, 17, 48, 20);
            }
            if(j > 0)
            {
                gfx.setClip(3, 48, 14, 16);
                gfx.drawImage(engine.spriteSheet, 3 - j * 14, 48, 20);
                return;
            } else
            {
                gfx.setClip(3, 48, 14, 16);
                gfx.drawImage(engine.spriteSheet, 3, 48, 20);
                return;
            }
        } else
        {
            gfx.setClip(3, 48, 14, 16);
            gfx.drawImage(engine.spriteSheet, 3, 48, 20);
            gfx.setClip(17, 48, 14, 16);
            gfx.drawImage(engine.spriteSheet, 17, 48, 20);
            gfx.setClip(31, 48, 14, 16);
            gfx.drawImage(engine.spriteSheet, 31, 48, 20);
            return;
        }
    }

    /**
     * Markers sit at x = 39 + imageWidth * progress / goalDistance. For example, a 150 px image
     * with progress 1125 of 2250 gives x 114. Any exception, such as a null special sprite in
     * stage 6, silently ends this draw for the frame.
     */
    private void drawProgressBar()
    {
        try
        {
            gfx.setClip(48, 52, 153, 5);
            gfx.drawImage(engine.disMaterImage, 48, 52, 20);
            if(stageId == 6)
            {
                int i = 39 + (engine.disMaterImage.getWidth() * specialSprite.travel) / goalDistance;
                gfx.setClip(i, 35, 30, 16);
                gfx.drawImage(engine.disMaterCImage, i, 35, 20);
            }
            int j = 39 + (engine.disMaterImage.getWidth() * racer.progress) / goalDistance;
            gfx.setClip(j, 35, 30, 16);
            gfx.drawImage(engine.disMaterAImage, j, 35, 20);
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * One status line per stage, clipped to 150 × 30 at (3, 64). Stage 0 counts the meat still
     * needed out of 20 and stage 4 the desperados out of 10, and both switch to "Clear!!" when
     * done. Stages 1 and 7 show 4 - minutes, so 1 elapsed minute reads "3 mins". Stages 3, 5 and 6
     * show nothing.
     */
    private void drawStatusText()
    {
        gfx.setClip(3, 64, 150, 30);
        switch(stageId)
        {
        case 0:
            gfx.setColor(0, 0, 0);
            if(meatCollected < 20)
            {
                gfx.drawString((new StringBuffer()).append("Meat:").append(20 - meatCollected).append("/20").toString(), 3, 65, 20);
                return;
            }
            gfx.drawString("Clear!!", 3, 65, 20);
            return;

        case 1:
            gfx.setColor(255, 255, 255);
            gfx.drawString((new StringBuffer()).append(4 - minutes).append(" mins").toString(), 3, 65, 20);
            return;

        case 2:
            // Stage 2 draws a framed bar whose red fill is the special sprite's health in pixels,
            // inside a 52 px white track. It is drawn only while the sprite exists and is not
            // done.
            gfx.setClip(4, 66, 54, 6);
            gfx.setColor(0);
            gfx.fillRect(5, 66, 54, 6);
            gfx.setColor(0xffffff);
            gfx.fillRect(6, 67, 52, 4);
            if(specialSprite != null && !specialSprite.done)
            {
                gfx.setColor(0xff0000);
                gfx.fillRect(7, 68, specialSprite.health, 2);
                return;
            }
            break;

        case 3:
            return;

        case 4:
            gfx.setColor(255, 255, 255);
            if(desperadoCount < 10)
            {
                gfx.drawString((new StringBuffer()).append("Desperado:").append(10 - desperadoCount).append("/10").toString(), 3, 65, 20);
                return;
            }
            gfx.drawString("Clear!!", 3, 65, 20);
            return;

        case 5:
            return;

        case 6:
            return;

        case 7:
            gfx.setColor(0, 0, 0);
            gfx.drawString((new StringBuffer()).append(4 - minutes).append(" mins").toString(), 3, 65, 20);
            break;
        }
    }

    /**
     * Elapsed mm:ss:cc is drawn from 8 × 10 digit cells of spriteSheetSmall, each shifted 8 px per
     * digit value (the << 3). spritesC fills the two separator cells.
     */
    private void drawTimer()
    {
        gfx.setClip(0, 30, 240, 320);
        gfx.drawImage(engine.timeImage, 200, 33, 20);
        gfx.setClip(219, 67, 8, 10);
        gfx.drawImage(engine.spriteSheetSmall, 219 - (centiseconds / 10 << 3), 67, 20);
        gfx.setClip(227, 67, 8, 10);
        gfx.drawImage(engine.spriteSheetSmall, 227 - (centiseconds % 10 << 3), 67, 20);
        gfx.setClip(211, 67, 8, 10);
        gfx.drawImage(engine.spritesC, 211, 67, 20);
        gfx.setClip(194, 67, 8, 10);
        gfx.drawImage(engine.spriteSheetSmall, 194 - (seconds / 10 << 3), 67, 20);
        gfx.setClip(202, 67, 8, 10);
        gfx.drawImage(engine.spriteSheetSmall, 202 - (seconds % 10 << 3), 67, 20);
        gfx.setClip(186, 67, 8, 10);
        gfx.drawImage(engine.spritesC, 186, 67, 20);
        gfx.setClip(169, 67, 8, 10);
        gfx.drawImage(engine.spriteSheetSmall, 169 - (minutes / 10 << 3), 67, 20);
        gfx.setClip(177, 67, 8, 10);
        gfx.drawImage(engine.spriteSheetSmall, 177 - (minutes % 10 << 3), 67, 20);
        gfx.setClip(203, 48, 14, 16);
        // Below the elapsed time, timeLeft in whole seconds uses two 14 × 16 cells of spriteSheet,
        // so 42 500 ms shows the digits 4 and 2.
        gfx.drawImage(engine.spriteSheet, 203 - timeLeft / 1000 / 10 * 14, 48, 20);
        gfx.setClip(217, 48, 14, 16);
        gfx.drawImage(engine.spriteSheet, 217 - timeLeft / 1000 % 10 * 14, 48, 20);
    }

    /**
     * The nitro gauge is shown in one colour while it is below full. When full, tickCounter counts
     * down from 20, switches the bar colour below 10 and wraps back to 20 after reaching 0. The
     * three OK images are picked by the bands below 7, below 14 and the rest, so the bar and the
     * label blink together.
     */
    private void drawBoost()
    {
        gfx.setClip(0, 30, 240, 320);
        if(racer.nitro >= 1000)
            if(tickCounter < 10)
            {
                gfx.setColor(65280);
                tickCounter--;
                if(tickCounter <= 0)
                    tickCounter = 20;
            } else
            {
                gfx.setColor(255);
                tickCounter--;
            }
        else
            gfx.setColor(0xff0000);
        // The bar width is nitro × 69 / 1000 px, so 500 nitro draws 34 px and a full 1000 draws
        // 69.
        gfx.fillRect(163, 259, (racer.nitro * 69) / 1000, 6);
        gfx.drawImage(engine.actionImage, 157, 250, 20);
        if(racer.nitro >= 1000)
        {
            gfx.setClip(182, 257, engine.okImages[0].getWidth(), engine.okImages[0].getHeight());
            if(tickCounter < 7)
                gfx.drawImage(engine.okImages[0], 182, 257, 20);
            else
            if(tickCounter < 14)
                gfx.drawImage(engine.okImages[1], 182, 257, 20);
            else
                gfx.drawImage(engine.okImages[2], 182, 257, 20);
        }
    }

    /**
     * The count feeds stage 4's clear rule (10 needed), its status line and its tally bonus of 10
     * points each.
     */
    public final void addKillCount()
    {
        desperadoCount++;
    }

    /**
     * Culls finished sprites only from the front of the table. It skips nulls and clears done
     * sprites up to the first live one, then shifts the rest down to slot 0. A done sprite behind
     * a live one stays until everything ahead of it is done: [done, done, live, done] becomes
     * [live, done] with spriteCount 2.
     */
    private void removeDoneSprites()
    {
        int i;
        for(i = 0; i < spriteCount; i++)
        {
            if(sprites[i] == null)
                continue;
            if(!sprites[i].done)
                break;
            sprites[i] = null;
        }

        // The shift keeps the remaining sprites in order, so the painting order in drawSprites is
        // unchanged.
        int j = 0;
        for(int k = i; k < spriteCount; k++)
        {
            sprites[j] = sprites[k];
            j++;
        }

        spriteCount = j;
    }

    /**
     * Starts a pickup marker 5 px above the racer, as wide as the racer and 10 px tall. update
     * moves it up and clears it, and type stays in pickupType until then.
     */
    public final void startPickup(byte type)
    {
        pickup = new Rect();
        pickup.posX = racer.posX;
        pickup.posY = racer.posY - 5;
        pickup.width = racer.width;
        pickup.height = 10;
        pickupType = type;
    }

    /**
     * Removes finished popups only from the front of the list and then ticks the unfinished ones.
     * A finished popup behind a live one stays in the list, where drawHud still gives it a row but
     * does not draw it.
     */
    private void updatePopups()
    {
        if(scorePopups.size() > 0)
        {
            do
            {
                if(scorePopups.size() <= 0)
                    break;
                if(!((Car)scorePopups.firstElement()).finished)
                    break;
                scorePopups.removeElementAt(0);
            } while(true);
            for(int i = 0; i < scorePopups.size(); i++)
            {
                Car car = (Car)scorePopups.elementAt(i);
                if(!car.finished)
                    car.tick();
            }

        }
    }

    /**
     * Runs behaviour on each live slot below spriteCount and skips empty slots.
     */
    private void updateSprites()
    {
        for(int i = 0; i < spriteCount; i++)
            if(sprites[i] != null)
                sprites[i].behave();

    }

    /**
     * Adds points directly with no popup. The tally in state 5 adds its bonuses on top of the
     * score.
     */
    public final void addScore(int i)
    {
        score += i;
    }

    /**
     * Adds i ms to the clock, capped at 60 000. It also queues a popup in whole seconds (unit 1,
     * "Sec") 10 px above the racer, so 5 500 ms shows "+5 Sec" even when the cap trims the added
     * time.
     */
    public final void addTime(int i)
    {
        scorePopups.addElement(new Car(i / 1000, (byte)1, racer.posX, racer.posY - 10));
        timeLeft += i;
        if(timeLeft > 60000)
            timeLeft = 60000;
    }

    /**
     * Only queues the state. It becomes current at the start of the next update(), after its entry
     * setup. A later request in the same frame replaces an earlier one, and the current handler
     * still runs to its end.
     */
    private void requestState(byte stateId)
    {
        pendingState = stateId;
        stateChangePending = true;
    }

    /**
     * The race picture without overlays: background, road, sprites and racer first, then the HUD
     * pieces drawn over them.
     */
    private void drawScene()
    {
        drawBackground();
        drawTrack();
        drawSprites();
        drawRacer();
        drawProgressBar();
        drawStatusText();
        drawTimer();
        drawCounter();
        drawBoost();
    }

    RacerCanvas engine;
    byte stageId;
    byte vehicle;
    byte state;
    /**
     * The state that was current before the last change. The pause menu resumes it and repaints
     * its picture.
     */
    private byte previousState;
    private byte pendingState;
    private boolean stateChangePending;
    /**
     * Runs 2, 1, 0, -1 during the intro. 0 and above index readyImages, and -1 shows the go image.
     */
    private byte introPhase;
    /**
     * Shared by the goal animation, where it indexes goalImages from 0 to 2, and the finish
     * banner, where it is a countdown from 60 to 0.
     */
    private byte phase;
    private byte menuIndex;
    private Graphics gfx;
    /**
     * Tick counter reused by the intro and the goal animation. Each state sets its own starting
     * value on entry.
     */
    private int countdown;
    /**
     * Road curvature from steering and segments, kept within ±272. Past ±170 it moves the racer
     * instead of the road.
     */
    int tilt;
    /**
     * Background scroll from curves and screen-edge steering. The sideways stages clamp it to
     * ±182.
     */
    int lateralOffset;
    /**
     * Value of racer.progress that ends the race. It is also the divisor of the progress bar
     * markers, so it must not be 0.
     */
    int goalDistance;
    /**
     * Both are set true by reset(). While steeringEnabled is false, steering and nitro input are
     * ignored. While spawnEnabled is false, stage spawns, decorations and sprite behaviour stop.
     */
    public boolean steeringEnabled;
    public boolean spawnEnabled;
    private boolean blinkOn;
    private boolean inManual;
    private boolean inConfirm;
    Racer racer;
    Road track;
    /**
     * Per-stage obstacles placed by track time, reused across spawns and sorted by travel.
     */
    private RacerSprite fixedObstacles[];
    private Vector scorePopups;
    /**
     * 20 slots, filled from 0. Slots below spriteCount are compact after culling and hold sprites
     * in spawn order.
     */
    private RacerSprite sprites[];
    private int spriteCount;
    /**
     * A single scripted sprite per stage, outside the table. It is painted last and dropped when
     * done.
     */
    private RacerSprite specialSprite;
    /**
     * Read only by the stage 2 score bonus in this class.
     */
    public int distanceTravelled;
    /**
     * track.time values last seen: lastStep by the dice rolls, lastSpawnPos by the decorations,
     * and lastSpawnX by the repeating spawn.
     */
    private int lastStep;
    private int lastSpawnPos;
    private int lastSpawnX;
    private StepRecord checkpoints[];
    private int animFrame;
    /**
     * Frame times from engine.lastFrameTime. Their difference is the delta that advances
     * elapsedMillis and drains timeLeft.
     */
    long currentTime;
    long previousTime;
    long elapsedMillis;
    private byte minutes;
    private byte seconds;
    private byte centiseconds;
    /**
     * Milliseconds left in the race, from 60 000 down. addTime raises it, and at 0 or below the
     * finish banner is queued.
     */
    private int timeLeft;
    private long frameDelta;
    private boolean firstFrame;
    boolean stageComplete;
    boolean exitRequested;
    private boolean timeUp;
    private KeyValueTable prestartFile;
    private byte textIndex;
    /**
     * Blink counter of the nitro gauge, running 20 down to 0 while the gauge is full.
     */
    private byte tickCounter;
    /**
     * Frames left for the current message. Starts at 40, and drawHud counts it down.
     */
    private byte messageTimer;
    private String message;
    private int timeBonus;
    int score;
    /**
     * The two dice of the spawn rules, rolled again on each new track.time value.
     */
    private int rollA;
    private int rollB;
    public Rect pickup;
    public byte pickupType;
    public int meatCollected;
    public int desperadoCount;
    /**
     * Horizontal shift of bgB in drawBackground, within ±240.
     */
    private int backgroundX;
    private Rect previewSprite;
    private byte previewItem;
    /**
     * Frame index into frameTable for the prestart preview, always 4 in this class.
     */
    private byte previewIndex;
    /**
     * Asks the pause menu to repaint the scene and the menu list once. It is cleared after
     * painting.
     */
    private boolean redraw;
    /**
     * Shared by the stage requirements and the tips pager, and cleared when either closes.
     */
    private KeyValueTable tipsFile;
    private boolean showingBrief;
    private boolean showingTips;
    private String timeText;
    private String scoreText;
    private Image popupImage;
}
