package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Serves as its own Runnable; the frame loop in run() owns every state change, while the key
 * callbacks only set flags that the loop reads on its next frame.
 */
public final class RacerCanvas extends GameCanvas implements Runnable {
    /**
     * Told to destroy the application by run() once the loop has stopped.
     */
    private NorriTor_2 midlet;
    private Thread thread;
    /**
     * Start time of the latest frame; run compares the clock against it to keep frames at least 50
     * ms apart, and showNotify resets it so time spent hidden is not counted.
     */
    public long lastFrameTime;
    /**
     * Clock sample taken on every pass of the loop, whether that pass draws a frame or sleeps.
     */
    private long frameClock;
    /**
     * Id of the screen the loop runs this frame; run handles 0, 1, 3 to 14, 20 to 26 and 99, and
     * unloadImages and loadImages switch on the same ids.
     */
    private byte state;
    /**
     * Target written by requestState; it is copied into state only after the current frame has
     * been painted.
     */
    private byte nextState;
    /**
     * State that was left at the last switch; loadImages uses it to keep or reload menu images and
     * to pick the record tab and music, and the record screen uses it to continue a story.
     */
    private byte prevState;
    /**
     * Set by requestState and cleared once the switch is done; while it is set, later requests in
     * the same frame overwrite nextState.
     */
    private boolean stateChangePending;
    /**
     * Ends the loop when true; set by the exit choices, by state 99, or by a failed image load in
     * the constructor.
     */
    private boolean stopped;
    /**
     * Graphics of the canvas's off-screen buffer; every draw method paints into it and run shows
     * the result with repaint.
     */
    Graphics backBuffer;
    /**
     * Tab on the record screen: 0 shows the story table, 1 the free table and 2 the challenge
     * table.
     */
    private byte tabIndex;
    /**
     * Cleared while a screen swaps its images; most screen handlers skip input and drawing until
     * it is set again.
     */
    private boolean screenActive;
    private RacerStage race;
    /**
     * Index 0 to 2 into cursorFramesA and cursorFramesB, stepped by advanceCursorFrame.
     */
    private byte cursorFrame;
    /**
     * Highlighted row of whichever menu or dialog is open; each screen wraps it within its own
     * range.
     */
    private byte menuIndex;
    private byte cursorFrameDelay;
    /**
     * Ranking tables indexed by stage 0 to 7 and slot 0 to 4, best first; storyRecords and
     * freeRecords hold points and lap time, challengeRecords hold score, time and stage reached.
     */
    private TimeRecord[][] storyRecords;
    private TimeRecord[][] freeRecords;
    private ProgressData[][] challengeRecords;
    /**
     * Score and lap time summed over the stages of the current challenge run; both are reset when
     * a challenge starts in updateVehicleSelect.
     */
    private int runScore;
    private long runMillis;
    /**
     * Stage row shown on the story and free tabs of the record screen; challengeStage is the
     * separate row for the challenge tab.
     */
    private byte storyStage;
    private byte challengeStage;
    /**
     * Stage being played, 0 to 7; it picks the brief, the tips, the race images, the music and the
     * table row a result goes into.
     */
    public byte stageIndex;
    /**
     * Story progress: the next story stage to play, 0 to 7, saved with the settings.
     */
    private byte unlockedCount;
    /**
     * Saved and loaded with the settings; within this class it is only ever set to -1 by
     * resetGame.
     */
    private int lastPlayedStage;
    /**
     * Set when a story stage is cleared while unlockedCount is already 7; it unlocks vehicle
     * choice for challenge mode and is cleared by the full reset.
     */
    private boolean allCleared;
    /**
     * Per-stage clear flags set by story mode; a stage can be started in free mode only when its
     * flag is set.
     */
    private boolean[] stageCleared;
    /**
     * Story scene that the next visit to state 8 plays; set from introScenes or outroScenes.
     */
    private byte sceneId;
    public TextLines dialogText;
    private TextLines infoText;
    /**
     * Value passed to race.vehicle; it holds the stage in story and free mode and the chosen
     * vehicle in challenge mode, where it also selects the challengeRecords row.
     */
    private byte selectedStage;
    /**
     * Counts frames with left or right held on the vehicle screen; the vehicle changes on every
     * third one.
     */
    private byte pressCount;
    Font font;
    public BitmapFont textPainter;
    private boolean paused;
    private boolean extraFlag;
    /**
     * Volume step 0 to 5; the player level is soundLevel * 15, so it ranges from 0 to 75.
     */
    public int soundLevel;
    /**
     * 0 story, 1 free, 2 challenge; selects the record table and decides where the game goes after
     * a race.
     */
    byte playMode;
    private static Random random;
    /**
     * Entries loaded from a brief or tip file; the name of each entry is split into the lines of
     * one page.
     */
    private KeyValueTable briefText;
    /**
     * Manual split into pages at <p> by loadImages for state 11.
     */
    public TextLines manualText;
    /**
     * Lines of the current manual page, split at newlines by drawManualPage.
     */
    private TextLines statusText;
    /**
     * Layout position and paragraph index used while drawManualPage lays out a page.
     */
    private int lineY;
    private int lineIndex;
    private StageScene scene;
    private byte introScenes[];
    private byte outroScenes[];
    /**
     * Current MIDI player, or null when none plays; replaced by playTrack and released by
     * stopMusic and pauseMusic.
     */
    private Player player;
    private InputStream midiStream;
    /**
     * Track id now playing, -1 when none; playTrack does nothing when asked for the id already
     * current.
     */
    private int currentTrack;
    /**
     * Track id and loop count that showNotify replays after a pause; stopMusic clears them,
     * pauseMusic keeps them.
     */
    private int lastTrack;
    private int loopCount;
    private Image backdrop;
    public Image cursorIcon;
    public Image cursorIconAlt;
    private Image stageImage;
    private Image challengeImage;
    private Image[] cursorFramesA;
    private Image[] cursorFramesB;
    public Image spriteSheet;
    public Image spriteSheetSmall;
    public Image[] groundTiles;
    public Image[] okImages;
    public Image[] readyImages;
    public Image[] goalImages;
    public Image[] readyAnim;
    public Image[] hitImages;
    public Image[] cannonImages;
    public Image spritesC;
    public Image speedImage;
    public Image timeImage;
    public Image actionImage;
    public Image goImage;
    public Image objsetImage;
    public Image carrotImage;
    public Image jumpImage;
    public Image explAImage;
    public Image explBImage;
    public Image explCImage;
    public Image compImage;
    public Image gameOverImage;
    public Image bgA;
    public Image bgB;
    public Image resultImage;
    public Image disMaterImage;
    public Image disMaterAImage;
    public Image disMaterCImage;
    public Image vShadowImage;
    public Image nitroFlash;
    public Image nitroDust;
    public Image vehicleImage;
    public Image[] menuAImages;
    public Image bgTop;
    public Image bgMid;
    public Image topImage;
    public Image galsImage;
    public Image vehicleSide;
    public Image[] bgFrames;
    /**
     * Scratch counters shared by all screens; each loadImages case sets the starting values its
     * screen expects, and their meaning changes with the state.
     */
    public int posX;
    public int posY;
    public int posZ;
    public int phase;
    private int phase2;
    /**
     * Screen to enter once the exit slide of state 22 or 24 has finished.
     */
    private byte returnState;
    /**
     * Minute, second and hundredth parts of a lap time, recomputed by the stage select and record
     * screens for display.
     */
    private byte bestMinutes;
    private byte bestSeconds;
    private byte bestHundredths;
    /**
     * Best-time line on the stage select screen, reused as the vehicle name label on the vehicle
     * screen.
     */
    private String bestText;
    private String lockText;
    private String stageTitle;
    private String[] bestTimeTexts;
    private String[] scoreTexts;
    /**
     * Set on each handled key of the record screen so the text arrays are rebuilt once on the next
     * frame instead of on every frame.
     */
    private boolean textDirty;
    /**
     * Exit confirmation drawn over the title screen; while open it takes over title input.
     */
    private boolean dialogOpen;
    private Image[] menuBImages;
    private Image[] menuCImages;
    
    /**
     * Sets up buffers, tables and the images used on many screens, then resets to state 0; if any
     * of these images fails to load, stopped is set and the loop ends at its next check.
     */
    RacerCanvas(NorriTor_2 norriTor) {
       // false keeps key events flowing to keyPressed and keyReleased rather than only to the
       // key-state bits of GameCanvas.
       super(false);
       // scene ids played before (even) and after (odd) each story stage
       introScenes = new byte[]{0, 2, 4, 6, 8, 10, 12, 14};
       outroScenes = new byte[]{1, 3, 5, 7, 9, 11, 13, 15};
       pressCount = 0;
       super.setFullScreenMode(true);
       midlet = norriTor;
       stopped = false;
       thread = new Thread(this);
       thread.start();
       frameClock = 0L;
       lastFrameTime = 0L;
       font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
       bestTimeTexts = new String[5];
       scoreTexts = new String[5];
       backBuffer = super.getGraphics();
       backBuffer.setFont(font);
       cursorFramesA = new Image[3];
       cursorFramesB = new Image[3];
       race = new RacerStage(this);
       race.track = new Road(race);
       groundTiles = new Image[3];
       okImages = new Image[3];
       readyImages = new Image[3];
       goalImages = new Image[3];
       readyAnim = new Image[4];
       hitImages = new Image[2];
       cannonImages = new Image[2];
       // Every slot gets its own object so resetGame, loadRecords and insertRecord can write
       // fields in place without replacing entries.
       storyRecords = new TimeRecord[8][5];
       freeRecords = new TimeRecord[8][5];
       challengeRecords = new ProgressData[8][5];
       for(int i = 0; i < storyRecords.length; i++) {
          for(int j = 0; j < storyRecords[i].length; j++) {
             storyRecords[i][j] = new TimeRecord();
             freeRecords[i][j] = new TimeRecord();
             challengeRecords[i][j] = new ProgressData();
          }
       }
       stageCleared = new boolean[8];
       try {
          backdrop = Image.createImage("/bg_a.png");
          cursorIcon = Image.createImage("/cursols/cursol_03.png");
          cursorIconAlt = Image.createImage("/cursols/cursol_04.png");
          cursorFramesA[0] = Image.createImage("/cursols/cursol_01a.png");
          cursorFramesA[1] = Image.createImage("/cursols/cursol_01b.png");
          cursorFramesA[2] = Image.createImage("/cursols/cursol_01c.png");
          cursorFramesB[0] = Image.createImage("/cursols/cursol_02a.png");
          cursorFramesB[1] = Image.createImage("/cursols/cursol_02b.png");
          cursorFramesB[2] = Image.createImage("/cursols/cursol_02c.png");
          spriteSheet = Image.createImage("/game/s_all.png");
          spriteSheetSmall = Image.createImage("/game/ss_all.png");
          spritesC = Image.createImage("/game/ss_c.png");
          Image.createImage("/game/s_c.png");

          int c;
          for(c = 0; c < okImages.length; c++) {
             // Builds the names /game/ok_0.png to /game/ok_2.png; readyImages below follow the
             // same pattern.
             okImages[c] = Image.createImage(new StringBuffer().append("/game/ok_").append(c).append(".png").toString());
          }

          for(c = 0; c < readyImages.length; c++) {
             readyImages[c] = Image.createImage(new StringBuffer().append("/game/ready_").append(c).append(".png").toString());
          }
       } catch (Exception e) {
          e.printStackTrace();
          stopped = true;
       }

       textPainter = new BitmapFont(1);
       // Loads saved progress and enters state 0, the attract loop.
       resetGame();
    }

    /**
     * Returns to a fresh state 0: stops music, zeroes the tables and clear flags, then lets
     * loadSettings and the three loadRecords calls overwrite them from any saved stores, so a
     * missing store leaves the zeroed defaults in place.
     */
    private void resetGame() {
       stopMusic();
       paused = false;
       dialogOpen = false;
       // state is 0 before unloadImages runs, so it drops the attract-loop images.
       state = 0;

       for(int i = 0; i < storyRecords.length; ++i) {
          for(int t = 0; t < storyRecords[i].length; ++t) {
             storyRecords[i][t].bonusPoints = 0;
             storyRecords[i][t].lapTimeMillis = 0L;
             freeRecords[i][t].bonusPoints = 0;
             freeRecords[i][t].lapTimeMillis = 0L;
          }
       }

       for(int i = 0; i < challengeRecords.length; ++i) {
          for(int c = 0; c < challengeRecords[i].length; ++c) {
             challengeRecords[i][c].distance = 0;
             challengeRecords[i][c].timestamp = 0L;
             // rank -1 marks an empty challenge slot; any ranked run, with rank 0 or more, beats
             // it in insertRecord.
             challengeRecords[i][c].rank = -1;
          }
       }

       for(int i = 0; i < stageCleared.length; ++i) {
          stageCleared[i] = false;
       }

       allCleared = false;
       lastPlayedStage = -1;
       stageIndex = 0;
       unlockedCount = 0;
       tabIndex = 0;
       unloadImages();
       loadSettings();
       loadRecords((byte)0);
       loadRecords((byte)1);
       loadRecords((byte)2);
       playMode = 0;
       // With no track recorded, the next playTrack call starts a player whatever id it asks for.
       currentTrack = -1;
       // Overwrites the level loadSettings just read; loadImages for state 0 calls loadSettings
       // again and restores the saved level when the store holds a record.
       soundLevel = 3;

       try {
          loadImages();
       } catch (Exception e) {
          e.printStackTrace();
       }

    }

    /**
     * Sets the shared RaceData flag for each key; the flag stays set until the matching release.
     * The keypad digits 2, 4, 6 and 8 set the same flag as the negative code listed with them, and
     * keypad 5 has its own flag. The loop reads the flags only at frame
     * time, so a key released before the next frame is not seen.
     */
    public final void keyPressed(int keyCode) {
       switch(keyCode) {
       case -22:
          RaceData.isRightSoftHeld = true;
          break;
       case -21:
          RaceData.isLeftSoftHeld = true;
          break;
       case -5:
          RaceData.isFireHeld = true;
          break;
       case -4:
       case KEY_NUM6:
          RaceData.isRightHeld = true;
          break;
       case -3:
       case KEY_NUM4:
          RaceData.isLeftHeld = true;
          break;
       case -2:
       case KEY_NUM8:
          RaceData.isDownHeld = true;
          break;
       case -1:
       case KEY_NUM2:
          RaceData.isUpHeld = true;
          break;
       case KEY_NUM5:
          RaceData.isNum5Held = true;
          break;
       default:
          break;
       }

       // Every press, mapped or not, raises the advance request; handlers clear it after acting,
       // so one press acts once, and the any-key prompts accept any key.
       RaceData.isAdvanceRequested = true;
    }

    /**
     * Clears the flag that the released key set in keyPressed; unmapped keys clear none.
     */
    public final void keyReleased(int keyCode) {
       switch(keyCode) {
       case -22:
          RaceData.isRightSoftHeld = false;
          break;
       case -21:
          RaceData.isLeftSoftHeld = false;
          break;
       case -5:
          RaceData.isFireHeld = false;
          break;
       case -4:
       case KEY_NUM6:
          RaceData.isRightHeld = false;
          break;
       case -3:
       case KEY_NUM4:
          RaceData.isLeftHeld = false;
          break;
       case -2:
       case KEY_NUM8:
          RaceData.isDownHeld = false;
          break;
       case -1:
       case KEY_NUM2:
          RaceData.isUpHeld = false;
          break;
       case KEY_NUM5:
          RaceData.isNum5Held = false;
          break;
       default:
          break;
       }

       // Any release drops the advance request, even while another key is still held.
       RaceData.isAdvanceRequested = false;
    }

    // main loop: one frame every 50 ms, the current state picks the screen; state changes apply after the frame
    public final void run() {
       // frameClock is resampled on every pass; once stopped is set the loop falls through to
       // stopMusic and destroyApp.
       for(frameClock = System.currentTimeMillis(); !stopped; frameClock = System.currentTimeMillis()) {
          // Less than 50 ms since the last frame sends the pass to the sleep below.
          if (frameClock - lastFrameTime >= 50L) {
             // While paused by hideNotify no frame is drawn and no state change is applied.
             if (!paused) {
                try {
                   // The start time is stored before any work, so the frame's own work counts
                   // toward the 50 ms.
                   lastFrameTime = frameClock;
                   // Each case reads input, draws its screen and may call requestState; the switch
                   // itself never assigns state.
                   switch(state) {
                   // Attract loop: shows stages 0 to 7 in turn, each with a backdrop, a sliding
                   // picture and an animated vehicle, then goes to the title.
                   case 0:
                      if (screenActive) {
                         if (RaceData.isAdvanceRequested) {
                            // The right soft key ends the program here; the other confirm flags skip
                            // to the title.
                            if (RaceData.isRightSoftHeld) {
                               stopped = true;
                            } else if (RaceData.isNum5Held || RaceData.isFireHeld || RaceData.isLeftSoftHeld) {
                               // Only this branch consumes the request, so a press of another key
                               // stays flagged until released.
                               requestState((byte)4);
                               RaceData.isAdvanceRequested = false;
                            }
                         }

                         // posY 0 means the next phase's images are needed; even phases slide in
                         // from the left at x -126, odd ones from the right at x 240.
                         if (posY == 0) {
                            screenActive = false;
                            loadBackdrop();
                            screenActive = true;
                            posY = 1;
                            if (phase % 2 == 0) {
                               posX = -126;
                            } else {
                               posX = 240;
                            }
                         } else {
                            // posZ is a hold counter; while it is above 0 the picture stays still
                            // and only the vehicle animates.
                            if (posZ == 0) {
                               // Even phases move right by 40 px per frame, odd ones left by 45;
                               // posY counts the frames since the images loaded.
                               if (phase % 2 == 0) {
                                  posX += 40;
                                  // From x -126 the picture goes -86, -46, -6, 34, 74; at 74 posY
                                  // reaches 6 and it holds for 10 frames, then moves on through
                                  // 114 to 274 and passes 290 at 314, which loads the next phase.
                                  if (posX > 290) {
                                     posY = 0;
                                     ++phase;
                                  } else {
                                     ++posY;
                                  }
                               } else {
                                  posX -= 45;
                                  // Odd phases from 240 go 195, 150, 105, 60, 15, hold at 15, then
                                  // leave once below -166 at -210.
                                  if (posX < -166) {
                                     posY = 0;
                                     ++phase;
                                  } else {
                                     ++posY;
                                  }
                               }

                               if (posY == 6) {
                                  posZ = 10;
                               }

                               // Phase 8 follows the last stage, so the title is requested after
                               // all eight have shown.
                               if (phase > 7) {
                                  requestState((byte)4);
                               }
                            } else {
                               --posZ;
                            }

                            // phase2 cycles 0 to 9; phase2 / 3 picks 60-px frames 0 to 3 from the
                            // vehicle strip, the last one for a single frame only.
                            ++phase2;
                            if (phase2 > 9) {
                               phase2 = 0;
                            }

                            if (posY != 0) {
                               clearTopBar();
                               backBuffer.setClip(0, 30, 240, 240);
                               backBuffer.drawImage(backdrop, 0, 30, 20);
                               backBuffer.drawImage(stageImage, 120, 30, 17);
                               backBuffer.setClip(0, 63, 240, 174);
                               backBuffer.drawImage(bgTop, 0, 66, 20);
                               // loadBackdrop loads no bgMid for phase 6, so none is drawn then.
                               if (phase != 6) {
                                  // Anchor 36 is BOTTOM|LEFT, so bgMid's bottom edge sits at y
                                  // 186, where the ground strip begins.
                                  backBuffer.drawImage(bgMid, 0, 186, 36);
                               }

                               // The ground image is tiled twice side by side to fill the width.
                               backBuffer.drawImage(topImage, 0, 186, 20);
                               backBuffer.drawImage(topImage, topImage.getWidth(), 186, 20);
                               if (phase % 2 == 0) {
                                  // The clip shows one 60-by-60 frame; the strip is shifted left
                                  // by 60 px per frame index.
                                  backBuffer.setClip(11, 162, 60, 60);
                                  backBuffer.drawImage(vehicleSide, 11 - 60 * (phase2 / 3), 162, 20);
                               } else {
                                  backBuffer.setClip(180, 168, 60, 60);
                                  backBuffer.drawImage(vehicleSide, 180 - 60 * (phase2 / 3), 168, 20);
                               }

                               backBuffer.setClip(posX, 102, 164, 168);
                               backBuffer.drawImage(galsImage, posX, 102, 20);
                               clearBottomBar();
                               drawFooter();
                            }
                         }
                      }
                      break;
                   // Main menu: rows 0 to 2 wrap both ways; a choice stores its destination in
                   // returnState and plays the exit slide of state 22 first.
                   case 1:
                      if (screenActive) {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isUpHeld) {
                               menuIndex = menuIndex == 0 ? 2 : (byte)(menuIndex - 1);
                            } else if (RaceData.isDownHeld) {
                               menuIndex = menuIndex == 2 ? 0 : (byte)(menuIndex + 1);
                            } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
                               // Row 0 leads to the story menu slide-in, row 1 to options and row
                               // 2 to the record screen.
                               switch(menuIndex) {
                               case 0:
                                  returnState = 23;
                                  requestState((byte)22);
                                  break;
                               case 1:
                                  returnState = 3;
                                  requestState((byte)22);
                                  break;
                               case 2:
                                  returnState = 10;
                                  requestState((byte)22);
                               }
                            } else if (RaceData.isRightSoftHeld) {
                               // Back returns to the title.
                               requestState((byte)4);
                            }

                            // The request is consumed whatever key was pressed, so unused keys do
                            // nothing further.
                            RaceData.isAdvanceRequested = false;
                         }

                         advanceCursorFrame();
                         drawMenu();
                      }
                      break;
                   // Options: row 0 sets the sound level, row 1 opens the manual and row 2 asks
                   // for a full reset.
                   case 3:
                      if (screenActive) {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isUpHeld) {
                               menuIndex = menuIndex == 0 ? 2 : (byte)(menuIndex - 1);
                            } else if (RaceData.isDownHeld) {
                               menuIndex = menuIndex == 2 ? 0 : (byte)(menuIndex + 1);
                            } else if (RaceData.isLeftHeld) {
                               if (menuIndex == 0) {
                                  // Left and right wrap the volume between 0 and 5 and apply it at
                                  // once; step 3, for example, sets level 45.
                                  soundLevel = soundLevel == 0 ? 5 : soundLevel - 1;
                                  ((VolumeControl)player.getControl("VolumeControl")).setLevel(soundLevel * 15);
                               }
                            } else if (RaceData.isRightHeld) {
                               if (menuIndex == 0) {
                                  soundLevel = soundLevel == 5 ? 0 : soundLevel + 1;
                                  ((VolumeControl)player.getControl("VolumeControl")).setLevel(soundLevel * 15);
                               }
                            } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
                               if (menuIndex == 1) {
                                  requestState((byte)11);
                               } else if (menuIndex == 2) {
                                  requestState((byte)13);
                               }
                            } else if (RaceData.isRightSoftHeld) {
                               // Leaving options saves the settings so the sound level persists,
                               // then slides the main menu in.
                               saveSettings();
                               requestState((byte)21);
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         // posX slides the side image in by 14 px per frame up to 114; from the
                         // main menu, where posX is 4, it goes 18, 32, … 102 and stops at 114,
                         // moving bgMid from x -133 to -23.
                         if (posX < 114) {
                            posX = posX + 14 >= 114 ? 114 : posX + 14;
                         }

                         clearTopBar();
                         backBuffer.setClip(0, 30, 240, 240);
                         backBuffer.drawImage(backdrop, 0, 30, 20);
                         backBuffer.drawImage(bgTop, 6, 39, 20);
                         backBuffer.drawImage(bgMid, -23 - (114 - posX), 101, 20);
                         backBuffer.setColor(255, 255, 255);
                         // A white rounded box with the blue one 1 px inside it forms the panel;
                         // the other screens draw their panels the same way.
                         backBuffer.fillRoundRect(49, 128, 151, 69, 6, 6);
                         backBuffer.setColor(28, 0, 136);
                         backBuffer.fillRoundRect(50, 129, 149, 67, 6, 6);
                         backBuffer.setColor(255, 255, 255);
                         // Style 2 marks the selected row and style 1 the others.
                         if (menuIndex == 0) {
                            textPainter.setStyle(2);
                         } else {
                            textPainter.setStyle(1);
                         }

                         textPainter.drawText(backBuffer, "Sound", 95, 138, 20);
                         textPainter.drawText(backBuffer, Integer.toString(soundLevel), 150, 139, 20);
                         if (menuIndex == 1) {
                            textPainter.setStyle(2);
                         } else {
                            textPainter.setStyle(1);
                         }

                         textPainter.drawText(backBuffer, "Manual", 95, 157, 20);
                         if (menuIndex == 2) {
                            textPainter.setStyle(2);
                         } else {
                            textPainter.setStyle(1);
                         }

                         textPainter.drawText(backBuffer, "All Reset", 95, 176, 20);
                         // The cursor is drawn rotated (transform 6 is Sprite.TRANS_ROT270) in
                         // front of the selected row; rows are 19 px apart.
                         backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 6, 69, 138 + 19 * menuIndex, 20);
                         clearBottomBar();
                         drawFooter();
                      }
                      break;
                   // Title screen, with an exit dialog that takes over input while it is open.
                   case 4:
                      if (dialogOpen) {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isUpHeld) {
                               // Up and down toggle between Yes (0) and No (1).
                               menuIndex = menuIndex == 0 ? (byte)1 : (byte)0;
                            } else if (RaceData.isDownHeld) {
                               menuIndex = menuIndex == 1 ? (byte)0 : (byte)1;
                            } else if (RaceData.isRightSoftHeld) {
                               dialogOpen = false;
                            } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
                               if (menuIndex == 1) {
                                  dialogOpen = false;
                               } else if (menuIndex == 0) {
                                  // Yes ends the loop, which then stops the music and destroys the
                                  // application.
                                  stopped = true;
                               }
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         drawTitle();
                      } else {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isRightSoftHeld) {
                               if (!dialogOpen) {
                                  // The dialog opens with No selected.
                                  dialogOpen = true;
                                  menuIndex = 1;
                               }
                            } else if ((RaceData.isNum5Held || RaceData.isFireHeld) && posX >= 35) {
                               requestState((byte)20);
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         if (screenActive) {
                            // posX steps the intro: while it is 1 the logo falls by up to 12 px
                            // per frame, stopping exactly at posZ 48, where posX jumps to 14; posX
                            // 14 and 15 lift it 5 px per frame and 16 and 17 drop it again.
                            if (posX == 1 && posZ < 48) {
                               posX = 0;

                               // For a 60-px logo posZ starts at -60 and falls -48, -36, … 36, 48
                               // over nine frames, and the loop stops adding once 48 is reached.
                               for(int step = 0; step < 12; ++step) {
                                  ++posZ;
                                  if (posZ >= 48) {
                                     posX = 14;
                                     break;
                                  }
                               }
                            } else if (posX >= 14 && posX < 16) {
                               posZ -= 5;
                            } else if (posX >= 16 && posX < 18) {
                               posZ += 5;
                            }

                            // From posX 30 the logo sinks 8 px per frame while posZ is below 80,
                            // with posX pulled back to 30 each time; after that posX 30 to 33
                            // bounce it by 5 px.
                            if (posX >= 30 && posZ < 80) {
                               posZ += 8;
                               posX = 30;
                            } else if (posX >= 30 && posX < 32) {
                               posZ -= 5;
                            } else if (posX >= 32 && posX < 34) {
                               posZ += 5;
                            }

                            // bgMid scrolls left 1 px per frame and is drawn twice, 360 px apart,
                            // so resetting after 360 px shows no jump.
                            if (--posY < -360) {
                               posY = 0;
                            }

                            // phase runs 0, 2, … 20 and back to 0. drawTitle shows the start
                            // prompt for phase 10–20, so it is on for six frames and off for five.
                            if ((phase += 2) > 20) {
                               phase = 0;
                            }

                            // posX stops at 40, where drawTitle starts showing the backdrop and
                            // the two lower images.
                            if (posX < 40) {
                               ++posX;
                            }

                            drawTitle();
                         }
                      }
                      break;
                   // Runs the race until race asks to leave, then routes by play mode.
                   case 5:
                      if (!race.exitRequested) {
                         race.update();
                      } else {
                         stopMusic();
                         if (playMode == 0) {
                            if (race.stageComplete) {
                               // A cleared story stage unlocks that stage in free mode and queues
                               // its outro scene.
                               stageCleared[stageIndex] = true;
                               sceneId = outroScenes[stageIndex];
                               // Progress stops at stage 7; clearing a stage while unlockedCount
                               // is 7 sets allCleared instead, which unlocks vehicle choice.
                               if (unlockedCount < 7) {
                                  ++unlockedCount;
                               } else {
                                  allCleared = true;
                               }

                               // The story table row is the stage; saving the settings stores
                               // unlockedCount and the clear flags before the scene plays.
                               insertRecord(playMode, stageIndex, race.score, race.elapsedMillis);
                               saveRecords(playMode);
                               saveSettings();
                               requestState((byte)8);
                            } else {
                               // A failed story stage returns to the title.
                               requestState((byte)4);
                            }
                         } else if (playMode == 1) {
                            if (race.stageComplete) {
                               insertRecord(playMode, stageIndex, race.score, race.elapsedMillis);
                               saveRecords(playMode);
                               saveSettings();
                               // A cleared free stage is ranked and shown on the record screen; a
                               // failed one returns to the story menu without a record.
                               requestState((byte)10);
                            } else {
                               requestState((byte)23);
                            }
                         } else if (playMode == 2) {
                            // A challenge run plays stages 0–7 in a row, adding score into
                            // runScore and lap time into runMillis. The totals are ranked when
                            // the run fails or after stage 7, with stageIndex as the stage
                            // reached.
                            if (stageIndex < 7) {
                               if (race.stageComplete) {
                                  ++stageIndex;
                                  runScore += race.score;
                                  runMillis += race.elapsedMillis;
                                  // The next stage goes through the loading screen, which starts
                                  // the race directly because playMode is not 0.
                                  requestState((byte)6);
                               } else {
                                  runScore += race.score;
                                  runMillis += race.elapsedMillis;
                                  // Failing at stage s ranks the run with rank s; the record
                                  // screen shows s + 1, so failing on stage 2 shows 3.
                                  insertRecord(playMode, stageIndex, runScore, runMillis);
                                  saveRecords(playMode);
                                  requestState((byte)10);
                               }
                            } else {
                               runScore += race.score;
                               runMillis += race.elapsedMillis;
                               insertRecord(playMode, stageIndex, runScore, runMillis);
                               saveRecords(playMode);
                               requestState((byte)10);
                            }
                         }
                      }
                      break;
                   case 6:
                      // Loading screen for the stage in stageIndex; see loadAssets.
                      loadAssets();
                      break;
                   case 7:
                      // Story menu: row 0 story, row 1 free, row 2 challenge; each sets playMode
                      // and plays the exit slide of state 24 before its screen.
                      if (screenActive) {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isUpHeld) {
                               menuIndex = menuIndex == 0 ? 2 : (byte)(menuIndex - 1);
                            } else if (RaceData.isDownHeld) {
                               menuIndex = menuIndex == 2 ? 0 : (byte)(menuIndex + 1);
                            } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
                               switch(menuIndex) {
                               // Story goes to the continue prompt, free to stage select and
                               // challenge to vehicle select.
                               case 0:
                                  playMode = 0;
                                  returnState = 12;
                                  requestState((byte)24);
                                  break;
                               case 1:
                                  playMode = 1;
                                  returnState = 9;
                                  requestState((byte)24);
                                  break;
                               case 2:
                                  playMode = 2;
                                  returnState = 14;
                                  requestState((byte)24);
                               }
                            } else if (RaceData.isRightSoftHeld) {
                               // Back slides the main menu in.
                               requestState((byte)21);
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         advanceCursorFrame();
                         drawStoryMenu();
                      }
                      break;
                   case 8:
                      // The scene object advances and draws itself; unloadImages releases it when
                      // the state changes.
                      scene.update();
                      break;
                   case 9:
                      // Free-mode stage select: posX is the stage shown and menuIndex indexes the
                      // name; both start at 0 and step together, wrapping 0 to 7.
                      if (screenActive) {
                         if (RaceData.isAdvanceRequested) {
                            try {
                               if (RaceData.isLeftHeld) {
                                  posX = posX == 0 ? 7 : posX - 1;
                                  menuIndex = menuIndex <= 0 ? 7 : (byte)(menuIndex - 1);
                                  stageTitle = new StringBuffer().append("- ").append(RaceData.vehicleNames[menuIndex]).append(" -").toString();
                               } else if (RaceData.isRightHeld) {
                                  posX = posX == 7 ? 0 : posX + 1;
                                  menuIndex = menuIndex >= 7 ? 0 : (byte)(menuIndex + 1);
                                  stageTitle = new StringBuffer().append("- ").append(RaceData.vehicleNames[menuIndex]).append(" -").toString();
                               }

                               if (RaceData.isLeftHeld || RaceData.isRightHeld) {
                                  // Old images are dropped before the new ones load so both sets
                                  // are not held at once; screenActive stays false during the
                                  // swap.
                                  stageImage = null;
                                  bgTop = null;
                                  bgMid = null;
                                  screenActive = false;
                                  stageImage = Image.createImage(new StringBuffer().append("/stages/stage_0").append(posX + 1).append(".png").toString());
                                  bgTop = Image.createImage(new StringBuffer().append("/playbg/").append(RaceData.backgroundNamesA[posX]).toString());
                                  // Stage 6 has no bgMid, and none is drawn for it.
                                  if (posX != 6) {
                                     bgMid = Image.createImage(new StringBuffer().append("/playbg/").append(RaceData.backgroundNamesB[posX]).toString());
                                  }

                                  screenActive = true;
                                  if (playMode == 1) {
                                     // The best time comes from slot 0 of the free table; 83456 ms
                                     // gives hundredths 83456 % 1000 / 10 = 45, seconds 83 % 60 =
                                     // 23 and minutes 1, shown as Best: 01:23:45.
                                     bestHundredths = (byte)(freeRecords[posX][0].lapTimeMillis % 1000L / 10L);
                                     bestSeconds = (byte)(freeRecords[posX][0].lapTimeMillis / 1000L % 60L);
                                     bestMinutes = (byte)(freeRecords[posX][0].lapTimeMillis / 60000L % 60L);
                                     bestText = "Best: ";
                                     // Each part below 10 gets a leading 0, so every field has two
                                     // digits.
                                     bestText = bestMinutes > 9 ? new StringBuffer().append(bestText).append(Integer.toString(bestMinutes)).toString() : new StringBuffer().append(bestText).append("0").append(Integer.toString(bestMinutes)).toString();
                                     bestText = bestSeconds > 9 ? new StringBuffer().append(bestText).append(":").append(bestSeconds).toString() : new StringBuffer().append(bestText).append(":0").append(bestSeconds).toString();
                                     bestText = bestHundredths > 9 ? new StringBuffer().append(bestText).append(":").append(bestHundredths).toString() : new StringBuffer().append(bestText).append(":0").append(bestHundredths).toString();
                                  }
                               }

                               // Locked stages ignore the start keys; an open one starts loading
                               // with selectedStage set to the stage.
                               if ((RaceData.isFireHeld || RaceData.isNum5Held) && stageCleared[posX]) {
                                  stageIndex = (byte)posX;
                                  selectedStage = stageIndex;
                                  playMode = 1;
                                  requestState((byte)6);
                               }

                               if (RaceData.isRightSoftHeld) {
                                  requestState((byte)23);
                               }
                            } catch (Exception e) {
                               e.printStackTrace();
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         // bgTop scrolls 1 px per frame and resets to 0 once below -176; a second
                         // copy is drawn 240 px to its right.
                         if (posY < -176) {
                            posY = 0;
                         } else {
                            --posY;
                         }

                         advanceCursorFrame();
                         clearTopBar();
                         backBuffer.setClip(0, 30, 240, 240);
                         backBuffer.drawImage(backdrop, 0, 30, 20);
                         backBuffer.drawImage(topImage, 6, 33, 20);
                         backBuffer.setClip(0, 100, 240, 60);
                         backBuffer.drawImage(bgTop, posY, 100, 20);
                         backBuffer.drawImage(bgTop, posY + 240, 100, 20);
                         if (posX != 6) {
                            backBuffer.drawImage(bgMid, 0, 102, 20);
                         }

                         backBuffer.setClip(0, 30, 240, 320);
                         backBuffer.setColor(255, 255, 255);
                         backBuffer.fillRoundRect(11, 166, 217, 100, 6, 6);
                         backBuffer.setColor(28, 0, 136);
                         backBuffer.fillRoundRect(12, 167, 215, 98, 6, 6);
                         backBuffer.drawImage(stageImage, 19, 172, 20);
                         textPainter.setStyle(1);
                         textPainter.drawText(backBuffer, stageTitle, 120, 231, 17);
                         textPainter.setStyle(0);
                         textPainter.drawText(backBuffer, " START ! ", 120, 248, 17);
                         textPainter.setStyle(1);
                         if (playMode == 1) {
                            textPainter.drawText(backBuffer, bestText, 120, 210, 17);
                         }

                         // Two rotated copies of the cursor (transforms 5 and 6,
                         // Sprite.TRANS_ROT90 and TRANS_ROT270) mark left and right on either side
                         // of the title line.
                         backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 5, 179, 230, 20);
                         backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 6, 50, 230, 20);
                         // Anchor 24 is TOP|RIGHT, so this frame hangs from the right edge; anchor
                         // 20, used elsewhere, is TOP|LEFT, and 17 is TOP|HCENTER.
                         backBuffer.drawImage(cursorFramesA[cursorFrame], 240, 123, 24);
                         backBuffer.drawImage(cursorFramesB[cursorFrame], 3, 127, 20);
                         // A locked stage gets a LOCK box over its picture.
                         if (!stageCleared[posX]) {
                            backBuffer.setColor(255, 255, 255);
                            backBuffer.fillRoundRect(92, 108, 58, 48, 10, 10);
                            backBuffer.setColor(28, 0, 136);
                            backBuffer.fillRoundRect(93, 109, 56, 46, 10, 10);
                            backBuffer.setColor(255, 255, 255);
                            textPainter.drawText(backBuffer, lockText, 120, 128, 17);
                         }

                         clearBottomBar();
                         drawFooter();
                      }
                      break;
                   case 10:
                      // Record screen: left and right change the tab, up and down change the stage
                      // row, and confirm or back leaves.
                      if (screenActive) {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isRightHeld) {
                               // Right cycles the tabs 0, 1, 2, 0; left cycles them the other way.
                               if (tabIndex == 0) {
                                  tabIndex = 1;
                               } else if (tabIndex == 1) {
                                  tabIndex = 2;
                               } else {
                                  tabIndex = 0;
                               }
                            } else if (RaceData.isLeftHeld) {
                               if (tabIndex == 0) {
                                  tabIndex = 2;
                               } else if (tabIndex == 2) {
                                  tabIndex = 1;
                               } else {
                                  tabIndex = 0;
                               }
                            } else if (RaceData.isDownHeld) {
                               // The story and free tabs share storyStage; the challenge tab has
                               // its own row, wrapping 0 to 7 the same way.
                               if (tabIndex != 2) {
                                  if (storyStage == 7) {
                                     storyStage = 0;
                                  } else {
                                     ++storyStage;
                                  }
                               } else {
                                  challengeStage = challengeStage >= 7 ? 0 : (byte)(challengeStage + 1);
                               }
                            } else if (RaceData.isUpHeld) {
                               if (tabIndex != 2) {
                                  if (storyStage == 0) {
                                     storyStage = 7;
                                  } else {
                                     --storyStage;
                                  }
                               } else {
                                  challengeStage = challengeStage <= 0 ? 7 : (byte)(challengeStage - 1);
                               }
                            } else if (RaceData.isRightSoftHeld || RaceData.isFireHeld || RaceData.isNum5Held) {
                               // Entered from a story outro: after stage 7 the story restarts from
                               // stage 0 at the title; otherwise the next stage's intro scene
                               // plays, using unlockedCount, which the race had advanced.
                               if (prevState == 8 && playMode == 0) {
                                  if (stageIndex == 7) {
                                     unlockedCount = 0;
                                     sceneId = 0;
                                     saveSettings();
                                     stageIndex = unlockedCount;
                                     selectedStage = stageIndex;
                                     requestState((byte)4);
                                  } else {
                                     stageIndex = unlockedCount;
                                     selectedStage = stageIndex;
                                     sceneId = introScenes[stageIndex];
                                     requestState((byte)8);
                                  }
                               } else if (prevState == 5 && (playMode == 2 || playMode == 1)) {
                                  requestState((byte)23);
                               } else {
                                  requestState((byte)21);
                               }
                            }

                            // Both stage pictures reload after a row change.
                            if (RaceData.isDownHeld || RaceData.isUpHeld) {
                               stageImage = null;

                               try {
                                  stageImage = Image.createImage(new StringBuffer().append("/stages/stage_0").append(storyStage + 1).append(".png").toString());
                                  challengeImage = Image.createImage(new StringBuffer().append("/stages/stage_0").append(challengeStage + 1).append(".png").toString());
                               } catch (IOException e) {
                                  e.printStackTrace();
                               }
                            }

                            textDirty = true;
                            RaceData.isAdvanceRequested = false;
                         }

                         // Rebuilds the five rank lines of the current tab: the score padded to 7
                         // digits and the time as mm:ss:hh.
                         if (textDirty) {
                            int i;
                            switch(tabIndex) {
                            case 0:
                               for(i = 0; i < storyRecords[storyStage].length; ++i) {
                                  // For example 1520 points gives 0001520, and 125030 ms gives
                                  // hundredths 3, seconds 5 and minutes 2, shown as 02:05:03.
                                  scoreTexts[i] = formatDigits(storyRecords[storyStage][i].bonusPoints, 7);
                                  bestHundredths = (byte)(storyRecords[storyStage][i].lapTimeMillis % 1000L / 10L);
                                  bestSeconds = (byte)(storyRecords[storyStage][i].lapTimeMillis / 1000L % 60L);
                                  // Minutes are taken modulo 60, so they stay within two digits.
                                  bestMinutes = (byte)(storyRecords[storyStage][i].lapTimeMillis / 60000L % 60L);
                                  if (bestMinutes > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(Integer.toString(bestMinutes)).append(":").toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append("0").append(bestMinutes).append(":").toString();
                                  }

                                  if (bestSeconds > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append(Integer.toString(bestSeconds)).append(":").toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append("0").append(bestSeconds).append(":").toString();
                                  }

                                  if (bestHundredths > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append(Integer.toString(bestHundredths)).toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append("0").append(bestHundredths).toString();
                                  }
                               }
                               break;
                            case 1:
                               for(i = 0; i < freeRecords[storyStage].length; ++i) {
                                  scoreTexts[i] = formatDigits(freeRecords[storyStage][i].bonusPoints, 7);
                                  bestHundredths = (byte)(freeRecords[storyStage][i].lapTimeMillis % 1000L / 10L);
                                  bestSeconds = (byte)(freeRecords[storyStage][i].lapTimeMillis / 1000L % 60L);
                                  bestMinutes = (byte)(freeRecords[storyStage][i].lapTimeMillis / 60000L % 60L);
                                  if (bestMinutes > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(Integer.toString(bestMinutes)).append(":").toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append("0").append(bestMinutes).append(":").toString();
                                  }

                                  if (bestSeconds > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append(Integer.toString(bestSeconds)).append(":").toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append("0").append(bestSeconds).append(":").toString();
                                  }

                                  if (bestHundredths > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append(Integer.toString(bestHundredths)).toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append("0").append(bestHundredths).toString();
                                  }
                               }
                               break;
                            case 2:
                               for(i = 0; i < challengeRecords[challengeStage].length; ++i) {
                                  // On the challenge tab the score column is the run score and the
                                  // time column the run time.
                                  scoreTexts[i] = formatDigits(challengeRecords[challengeStage][i].distance, 7);
                                  bestHundredths = (byte)(challengeRecords[challengeStage][i].timestamp % 1000L / 10L);
                                  bestSeconds = (byte)(challengeRecords[challengeStage][i].timestamp / 1000L % 60L);
                                  bestMinutes = (byte)(challengeRecords[challengeStage][i].timestamp / 60000L % 60L);
                                  if (bestMinutes > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(Integer.toString(bestMinutes)).append(":").toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append("0").append(bestMinutes).append(":").toString();
                                  }

                                  if (bestSeconds > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append(Integer.toString(bestSeconds)).append(":").toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append("0").append(bestSeconds).append(":").toString();
                                  }

                                  if (bestHundredths > 9) {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append(Integer.toString(bestHundredths)).toString();
                                  } else {
                                     bestTimeTexts[i] = new StringBuffer().append(bestTimeTexts[i]).append("0").append(bestHundredths).toString();
                                  }
                               }
                            }

                            textDirty = false;
                         }

                         // The same 14-px slide as on the options screen; drawRecords uses posX to
                         // place bgMid.
                         if (posX < 114) {
                            posX = posX + 14 >= 114 ? 114 : posX + 14;
                         }

                         drawRecords();
                      }
                      break;
                   // Manual pages wrap both ways. Setting posY to 0 makes drawManualPage split the
                   // new page before drawing it.
                   case 11:
                      if (screenActive) {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isDownHeld) {
                               // The page count comes from manualText; the last page wraps to the
                               // first.
                               if (posX == manualText.getCount() - 1) {
                                  posX = 0;
                               } else {
                                  ++posX;
                               }

                               posY = 0;
                            } else if (RaceData.isUpHeld) {
                               if (posX == 0) {
                                  posX = manualText.getCount() - 1;
                               } else {
                                  --posX;
                               }

                               posY = 0;
                            } else if (RaceData.isRightSoftHeld) {
                               requestState((byte)3);
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         // The manual reuses the options backdrop, which stays loaded when the
                         // manual is entered from options.
                         clearTopBar();
                         backBuffer.setClip(0, 30, 240, 240);
                         backBuffer.drawImage(backdrop, 0, 30, 20);
                         backBuffer.drawImage(bgTop, 6, 39, 20);
                         backBuffer.drawImage(bgMid, -33, 101, 20);
                         drawManualPage();
                         clearBottomBar();
                         drawFooter();
                      }
                      break;
                   case 12:
                      // Continue prompt: with no progress the story starts at stage 0 at once,
                      // playing whatever scene sceneId holds.
                      if (unlockedCount == 0) {
                         stageIndex = unlockedCount;
                         selectedStage = stageIndex;
                         requestState((byte)8);
                      } else {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isDownHeld) {
                               menuIndex = menuIndex == 1 ? (byte)0 : (byte)1;
                            } else if (RaceData.isUpHeld) {
                               menuIndex = menuIndex == 0 ? (byte)1 : (byte)0;
                            } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
                               // Yes continues at the next unlocked stage with its intro scene; No
                               // asks for confirmation in state 25 before starting over.
                               if (menuIndex == 0) {
                                  stageIndex = unlockedCount;
                                  selectedStage = stageIndex;
                                  sceneId = introScenes[stageIndex];
                                  requestState((byte)8);
                               } else {
                                  requestState((byte)25);
                               }
                            } else if (RaceData.isRightSoftHeld) {
                               requestState((byte)23);
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         clearTopBar();
                         backBuffer.setClip(0, 30, 240, 240);
                         backBuffer.setColor(255, 255, 255);
                         backBuffer.drawImage(backdrop, 0, 30, 20);
                         backBuffer.fillRoundRect(59, 113, 125, 70, 6, 6);
                         backBuffer.setColor(28, 0, 136);
                         backBuffer.fillRoundRect(60, 114, 123, 68, 6, 6);
                         textPainter.setStyle(1);
                         textPainter.drawText(backBuffer, "Load Existing Game?", 122, 125, 17);
                         textPainter.drawText(backBuffer, "Yes", 112, 147, 20);
                         textPainter.drawText(backBuffer, "No", 112, 162, 20);
                         // Cursor rows are 15 px apart, matching the Yes and No lines.
                         backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 6, 93, 146 + 15 * menuIndex, 20);
                         clearBottomBar();
                      }
                      break;
                   case 13:
                      confirmReset();
                      break;
                   case 14:
                      updateVehicleSelect();
                      break;
                   case 20:
                      // Title-to-menu transition: once the logo has dropped to posZ 320 the tables
                      // are reloaded from storage and the menu slides in.
                      if (posZ >= 320) {
                         loadRecords((byte)0);
                         loadRecords((byte)1);
                         loadRecords((byte)2);
                         requestState((byte)21);
                         // Consumes the press that started the transition so the menu does not act
                         // on it.
                         RaceData.isAdvanceRequested = false;
                      }

                      // Each frame lifts bgMid by 10 px and drops the logo by 5 px; from posZ 80
                      // it takes about 48 frames to reach 320.
                      posX += 10;
                      posZ += 5;
                      clearTopBar();
                      backBuffer.setColor(0);
                      backBuffer.setClip(0, 30, 240, 240);
                      backBuffer.fillRect(0, 30, 240, 240);
                      backBuffer.drawImage(backdrop, 0, 30, 20);
                      backBuffer.drawImage(bgMid, posY, 66 - posX, 20);
                      backBuffer.drawImage(bgMid, posY + 360, 66 - posX, 20);
                      backBuffer.drawImage(bgTop, 42, posZ + 40 + 30, 20);
                      clearBottomBar();
                      break;
                   case 21:
                      animateMenuIn();
                      break;
                   case 22:
                      animateMenuOut();
                      break;
                   case 23:
                      animateStoryIn();
                      break;
                   case 24:
                      animateStoryOut();
                      break;
                   case 25:
                      // Same shortcut as state 12 when there is no progress.
                      if (unlockedCount == 0) {
                         stageIndex = unlockedCount;
                         selectedStage = stageIndex;
                         requestState((byte)8);
                      } else {
                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isDownHeld) {
                               menuIndex = menuIndex == 1 ? (byte)0 : (byte)1;
                            } else if (RaceData.isUpHeld) {
                               menuIndex = menuIndex == 0 ? (byte)1 : (byte)0;
                            } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
                               // menuIndex 1 is NO and returns to the prompt. YES resets only
                               // unlockedCount and sceneId, saves them and starts stage 0;
                               // stageCleared and the records are kept.
                               if (menuIndex == 1) {
                                  requestState((byte)12);
                               } else {
                                  unlockedCount = 0;
                                  sceneId = 0;
                                  saveSettings();
                                  stageIndex = unlockedCount;
                                  selectedStage = stageIndex;
                                  requestState((byte)8);
                               }
                            } else if (RaceData.isRightSoftHeld) {
                               requestState((byte)23);
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         backBuffer.setClip(0, 30, 240, 240);
                         backBuffer.setColor(255, 255, 255);
                         backBuffer.fillRoundRect(44, 93, 151, 102, 6, 6);
                         backBuffer.setColor(28, 0, 136);
                         backBuffer.fillRoundRect(45, 94, 149, 100, 6, 6);
                         backBuffer.setColor(255, 255, 255);
                         textPainter.drawText(backBuffer, "YOUR EXISTING DATA", 117, 108, 17);
                         textPainter.drawText(backBuffer, "WILL BE DESTROYED", 117, 123, 17);
                         textPainter.drawText(backBuffer, "ARE YOU SURE?", 117, 138, 17);
                         textPainter.drawText(backBuffer, "YES", 110, 160, 20);
                         textPainter.drawText(backBuffer, "NO", 110, 175, 20);
                         backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 6, 93, 160 + 15 * menuIndex, 20);
                      }
                      break;
                   case 26:
                      // posX 0 means the page at posZ has not been split yet; its entry's name is
                      // cut at the two characters backslash and n.
                      if (posX == 0) {
                         dialogText = null;
                         dialogText = new TextLines(briefText.getName(posZ), "\\n");
                         posX = 1;
                      } else {
                         // posY counts 20 down to 0 and phase counts 0 to 10; drawTips blinks the
                         // prompt and the arrow from them.
                         if (posY <= 0) {
                            posY = 20;
                         } else {
                            --posY;
                         }

                         if (phase >= 10) {
                            phase = 0;
                         } else {
                            phase = phase + 1;
                         }

                         if (RaceData.isAdvanceRequested) {
                            if (RaceData.isDownHeld) {
                               // Up and down move one page and stop at the first and last pages.
                               posZ = posZ >= briefText.size() - 1 ? posZ : posZ + 1;
                               posX = 0;
                            } else if (RaceData.isUpHeld) {
                               posZ = posZ <= 0 ? posZ : posZ - 1;
                               posX = 0;
                            } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
                               // Confirm on the last page starts the race; on any other page it
                               // turns to the next one.
                               if (posZ >= briefText.size() - 1) {
                                  requestState((byte)5);
                               } else {
                                  ++posZ;
                                  posX = 0;
                               }
                            }

                            RaceData.isAdvanceRequested = false;
                         }

                         drawTips();
                      }
                      break;
                   case 99:
                      // Drops the shared images and ends the loop.
                      backdrop = null;
                      cursorIcon = null;
                      stageImage = null;
                      stopped = true;
                   }
                } catch (Exception e) {
                }

                // serviceRepaints returns only after paint has shown the buffer, so the next frame
                // does not draw into it while it is being shown.
                this.repaint();
                this.serviceRepaints();
                // The switch happens here, after painting: unloadImages still sees the old state
                // and nextState, then prevState is recorded before loadImages runs for the new
                // state and reads it.
                if (stateChangePending) {
                   unloadImages();
                   prevState = state;
                   state = nextState;

                   try {
                      // A failed load is printed; the state switch stands.
                      loadImages();
                   } catch (Exception e) {
                      e.printStackTrace();
                   }

                   stateChangePending = false;
                }
             }
          } else {
             try {
                // Sleeps the rest of the 50 ms, for example 30 ms when 20 ms have passed.
                Thread.sleep(50L - (frameClock - lastFrameTime));
             } catch (Exception e) {
                e.printStackTrace();
             }
          }
       }

       stopMusic();
       midlet.destroyApp(false);
    }

    /**
     * Drops the images owned by the state being left so the next screen's images can load; it runs
     * before state changes, so it switches on the old state and may look at nextState.
     */
    private void unloadImages() {
       switch(state) {
       case 0:
          bgTop = null;
          bgMid = null;
          topImage = null;
          galsImage = null;
          vehicleSide = null;
          stageImage = null;
          break;
       case 3:
          // Options keep their backdrop for the manual and the reset dialog; the manual, which
          // skips loading when it comes from options, finds it in place.
          if (nextState != 11 && nextState != 13) {
             bgTop = null;
             bgMid = null;
          }
          break;
       // Leaving a race drops every race image, including the wall and tree images loadAssets kept
       // in bgTop, bgMid, topImage, galsImage and vehicleSide, and asks for garbage collection.
       case 5:
          stageImage = null;

          for(int i = 0; i < groundTiles.length; ++i) {
             groundTiles[i] = null;
          }

          for(int i = 0; i < goalImages.length; ++i) {
             goalImages[i] = null;
          }

          for(int i = 0; i < readyAnim.length; ++i) {
             readyAnim[i] = null;
          }

          for(int i = 0; i < hitImages.length; ++i) {
             hitImages[i] = null;
          }

          for(int i = 0; i < cannonImages.length; ++i) {
             cannonImages[i] = null;
          }

          speedImage = null;
          timeImage = null;
          actionImage = null;
          goImage = null;
          objsetImage = null;
          carrotImage = null;
          jumpImage = null;
          explAImage = null;
          explBImage = null;
          explCImage = null;
          compImage = null;
          gameOverImage = null;
          bgA = null;
          bgB = null;
          resultImage = null;
          disMaterImage = null;
          disMaterAImage = null;
          disMaterCImage = null;
          vShadowImage = null;
          nitroFlash = null;
          nitroDust = null;
          bgTop = null;
          bgMid = null;
          topImage = null;
          galsImage = null;
          vehicleSide = null;
          System.gc();
          break;
       case 6:
          dialogText = null;
          briefText = null;
          break;
       case 8:
          // The scene frees its own resources before the reference is dropped.
          scene.releaseResources();
          scene = null;
          break;
       case 9:
          bgTop = null;
          bgMid = null;
          topImage = null;
          stageImage = null;
          break;
       case 10:
          bgTop = null;
          bgMid = null;
          stageImage = null;
          break;
       case 11:
          dialogText = null;
          break;
       case 20:
          bgTop = null;
          bgMid = null;
          topImage = null;
          galsImage = null;
          break;
       // After an exit slide the menu item images go; the next screen loads its own.
       case 22:
          bgTop = null;
          menuAImages = null;
          menuBImages = null;
          menuCImages = null;
          break;
       case 24:
          bgTop = null;
          menuAImages = null;
          menuBImages = null;
          menuCImages = null;
          break;
       case 26:
          dialogText = null;
          briefText = null;
          break;
       default:
          break;
       }

    }

    /**
     * Prepares the state just entered: loads its images, resets the counters its screen uses and
     * starts its music; createImage failures propagate to run.
     */
    private void loadImages() throws IOException {
       switch(state) {
       case 0:
          // The attract loop starts at phase 0 with the picture off the left edge; its images load
          // here and posY 1 tells run not to load them again.
          posY = 0;
          posZ = 0;
          posX = -126;
          phase = 0;
          phase2 = 0;
          screenActive = false;
          loadBackdrop();
          posY = 1;
          screenActive = true;
          // Reloads the settings so the saved volume applies before the title music starts.
          loadSettings();
          // Loop count -1 makes the Player repeat until it is stopped.
          playTrack(12, -1);
          break;
       case 3:
          screenActive = false;
          // Coming back from the manual, the menu images are still loaded.
          if (prevState != 11) {
             bgTop = Image.createImage("/menus/menu_top_00.png");
             bgMid = Image.createImage("/menus/menu_b2.png");
          }

          screenActive = true;
          menuIndex = 0;
          playTrack(12, -1);
          break;
       case 4:
          screenActive = false;
          bgTop = Image.createImage("/logo_00.png");
          bgMid = Image.createImage("/gals/title_img.png");
          topImage = Image.createImage("/start.png");
          galsImage = Image.createImage("/copy.png");
          screenActive = true;
          dialogOpen = false;
          posX = 0;
          posY = 0;
          // The logo is drawn at posZ + 70, so starting at minus its height places it one logo
          // height above posZ 0, from where the intro drops it.
          posZ = -bgTop.getHeight();
          phase = 0;
          playTrack(12, -1);
          break;
       case 5:
          // The race takes the stage and selectedStage as its vehicle, then resets before its
          // first update.
          race.stageId = stageIndex;
          race.vehicle = selectedStage;
          race.reset();
          // Stages 0, 3 and 7 use track id 1, stages 1, 4 and 6 id 2, and stages 2 and 5 id 3;
          // playTrack has no file of its own for these ids, so all three load its default file.
          switch(stageIndex) {
          case 0:
          case 3:
          case 7:
             playTrack(1, -1);
             break;
          case 1:
          case 4:
          case 6:
             playTrack(2, -1);
             break;
          case 2:
          default:
             playTrack(3, -1);
          }
          break;
       case 6:
          // Music stops while loading; the race starts its own track when state 5 is entered.
          stopMusic();
          posX = 0;
          posY = 0;
          // The brief is read from /dialogs/brief_<stage>.txt, and its first entry becomes the
          // requirement lines.
          briefText = new KeyValueTable(new StringBuffer().append("/dialogs/brief_").append(stageIndex).append(".txt").toString());
          dialogText = new TextLines(briefText.getName(0), "\\n");
          break;
       case 8:
          // The scene is created, reset and given its resources in that order before its first
          // update.
          scene = new StageScene(sceneId, this);
          scene.reset();
          scene.loadResources();
          playTrack(12, -1);
          break;
       case 9:
          screenActive = false;
          posX = 0;
          posY = 0;
          posZ = 0;
          menuIndex = 0;
          // posX is 0 here, so the first stage's images load.
          stageImage = Image.createImage(new StringBuffer().append("/stages/stage_0").append(posX + 1).append(".png").toString());
          bgTop = Image.createImage(new StringBuffer().append("/playbg/").append(RaceData.backgroundNamesA[posX]).toString());
          bgMid = Image.createImage(new StringBuffer().append("/playbg/").append(RaceData.backgroundNamesB[posX]).toString());
          topImage = Image.createImage("/menus/menu_top_01.png");
          stageTitle = new StringBuffer().append("- ").append(RaceData.vehicleNames[menuIndex]).append(" -").toString();
          screenActive = true;
          if (playMode == 1) {
             bestHundredths = (byte)(freeRecords[posX][0].lapTimeMillis % 1000L / 10L);
             bestSeconds = (byte)(freeRecords[posX][0].lapTimeMillis / 1000L % 60L);
             bestMinutes = (byte)(freeRecords[posX][0].lapTimeMillis / 60000L % 60L);
             bestText = "Best: ";
             bestText = bestMinutes > 9 ? new StringBuffer().append(bestText).append(Integer.toString(bestMinutes)).toString() : new StringBuffer().append(bestText).append("0").append(Integer.toString(bestMinutes)).toString();
             bestText = bestSeconds > 9 ? new StringBuffer().append(bestText).append(":").append(bestSeconds).toString() : new StringBuffer().append(bestText).append(":0").append(bestSeconds).toString();
             bestText = bestHundredths > 9 ? new StringBuffer().append(bestText).append(":").append(bestHundredths).toString() : new StringBuffer().append(bestText).append(":0").append(bestHundredths).toString();
          }

          lockText = "- LOCK -";
          playTrack(12, -1);
          break;
       case 10:
          screenActive = false;
          storyStage = 0;
          tabIndex = 0;
          bgTop = Image.createImage("/menus/menu_top_00.png");
          bgMid = Image.createImage("/menus/menu_c2.png");
          // From the main menu, through state 22, the story tab opens at stage 0; after a race the
          // tab follows playMode and the rows show the stage just played, with the challenge row
          // taken from selectedStage.
          if (prevState != 22) {
             tabIndex = playMode;
             storyStage = stageIndex;
             challengeStage = selectedStage;
          } else {
             tabIndex = 0;
             storyStage = 0;
          }
          stageImage = Image.createImage(new StringBuffer().append("/stages/stage_0").append(storyStage + 1).append(".png").toString());
          challengeImage = Image.createImage(new StringBuffer().append("/stages/stage_0").append(challengeStage + 1).append(".png").toString());

          screenActive = true;
          textDirty = true;
          // Menu music when coming from the main menu; after a race, track 11 plays once for a
          // completed stage and 13 once otherwise, based on the last race.
          if (prevState == 22) {
             playTrack(12, -1);
          } else if (race.stageComplete) {
             playTrack(11, 1);
          } else {
             playTrack(13, 1);
          }
          break;
       case 11:
          screenActive = false;
          // Coming from options the backdrop is still loaded.
          if (prevState != 3) {
             bgTop = Image.createImage("/menus/menu_top_00.png");
             bgMid = Image.createImage("/menus/menu_b2.png");
          }

          screenActive = true;
          menuIndex = 0;
          posX = 0;
          posY = 0;

          try {
             // The manual is read with a single read into a 2048-byte buffer, decoded with the
             // platform default encoding from the bytes that read returned, and cut into pages at
             // <p>.
             byte[] buffer = new byte[2048];
             DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/dialogs/manual.txt"));
             int read = in.read(buffer);
             in.close();
             String text = new String(buffer, 0, read);
             manualText = new TextLines(text, "<p>");
          } catch (Exception e) {
             e.printStackTrace();
          }

          playTrack(12, -1);
          break;
       case 12:
          menuIndex = 0;
          playTrack(12, -1);
          break;
       case 13:
          // Reset confirmation opens on No; row 0 is Yes.
          menuIndex = 1;
          playTrack(12, -1);
          break;
       case 14:
          screenActive = false;
          // Starts with vehicle 0's strip loaded.
          bgTop = Image.createImage("/obj/vihicle_0.png");
          topImage = Image.createImage("/menus/menu_top_01.png");
          menuIndex = 0;
          // posX 1 marks vehicle 0 as loaded, so updateVehicleSelect draws at once.
          posX = 1;
          posY = 0;
          posZ = 0;
          playTrack(12, -1);
          lockText = "- LOCK -";
          bestText = new StringBuffer().append("- ").append(RaceData.vehicleNames[menuIndex]).append(" -").toString();
          screenActive = true;
          break;
       case 20:
          screenActive = false;
          posX = 0;
          screenActive = true;
          playTrack(12, -1);
          break;
       case 21:
          screenActive = false;
          bgTop = Image.createImage("/menus/menu_top_00.png");
          menuAImages = new Image[2];
          menuAImages[0] = Image.createImage("/menus/menu_a1.png");
          menuAImages[1] = Image.createImage("/menus/menu_a2.png");
          menuBImages = new Image[2];
          menuBImages[0] = Image.createImage("/menus/menu_b1.png");
          menuBImages[1] = Image.createImage("/menus/menu_b2.png");
          menuCImages = new Image[2];
          menuCImages[0] = Image.createImage("/menus/menu_c1.png");
          menuCImages[1] = Image.createImage("/menus/menu_c2.png");
          screenActive = true;
          cursorFrame = 0;
          cursorFrameDelay = 0;
          menuIndex = 0;
          // Menu slide-in from these values: the logo drops from above to posX 4, the items slide
          // in from 112 px to the right, the cursor from 72 px to the left, and the hint box grows
          // as phase climbs to 100.
          posX = -bgTop.getHeight();
          posY = 112;
          posZ = 72;
          phase = 0;
          phase2 = 0;
          playTrack(12, -1);
          break;
       case 23:
          screenActive = false;
          bgTop = Image.createImage("/menus/menu_top_00.png");
          bgMid = Image.createImage("/menus/menu_a2.png");
          menuAImages = new Image[2];
          menuAImages[0] = Image.createImage("/menus/gmenu_a1.png");
          menuAImages[1] = Image.createImage("/menus/gmenu_a2.png");
          menuBImages = new Image[2];
          menuBImages[0] = Image.createImage("/menus/gmenu_b1.png");
          menuBImages[1] = Image.createImage("/menus/gmenu_b2.png");
          menuCImages = new Image[2];
          menuCImages[0] = Image.createImage("/menus/gmenu_c1.png");
          menuCImages[1] = Image.createImage("/menus/gmenu_c2.png");
          screenActive = true;
          cursorFrame = 0;
          cursorFrameDelay = 0;
          menuIndex = 0;
          // Story slide-in counts all four values up from 0: posX to 114, posY to 79, posZ to 72
          // and phase to 100.
          posX = 0;
          posY = 0;
          posZ = 0;
          phase = 0;
          phase2 = 0;
          playTrack(12, -1);
          break;
       case 25:
          menuIndex = 0;
          playTrack(12, -1);
          break;
       case 26:
          // Tips start on page 0, which is split here, so posX is already 1.
          posX = 1;
          posZ = 0;
          briefText = new KeyValueTable(new StringBuffer().append("/dialogs/tip_").append(stageIndex).append(".txt").toString());
          dialogText = new TextLines(briefText.getName(posZ), "\\n");
          break;
       default:
          break;
       }

    }

    /**
     * Paints the 30-px band above the 240-by-240 play area black; the clip is left on the band, so
     * callers set their own before drawing.
     */
    public final void clearTopBar() {
       backBuffer.setClip(0, 0, 240, 30);
       backBuffer.setColor(0);
       backBuffer.fillRect(0, 0, 240, 30);
    }

    /**
     * Paints the band from y 270 down black, covering anything drawn past the play area; the clip
     * stays on that band.
     */
    public final void clearBottomBar() {
       backBuffer.setClip(0, 270, 240, 50);
       backBuffer.setColor(0);
       backBuffer.fillRect(0, 270, 240, 50);
    }

    /**
     * Loads the attract-loop images for the current phase: background, ground, picture, vehicle
     * strip and stage picture; phase 6 gets no bgMid, so the previous one stays.
     */
    private void loadBackdrop() {
       try {
          bgTop = Image.createImage(new StringBuffer().append("/playbg/").append(RaceData.backgroundNamesA[phase]).toString());
          if (phase != 6) {
             bgMid = Image.createImage(new StringBuffer().append("/playbg/").append(RaceData.backgroundNamesB[phase]).toString());
          }

          topImage = Image.createImage(new StringBuffer().append("/playbg/").append(RaceData.groundNames[phase]).append("a.png").toString());
          galsImage = Image.createImage(new StringBuffer().append("/gals/gals_0").append(phase).append(".png").toString());
          vehicleSide = Image.createImage(new StringBuffer().append("/obj/vihicle_").append(phase).append(".png").toString());
          stageImage = Image.createImage(new StringBuffer().append("/stages/stage_0").append(phase + 1).append(".png").toString());
       } catch (Exception e) {
          e.printStackTrace();
       }

    }

    /**
     * Draws the title from the intro counters: the scrolling bgMid band, the logo at posZ + 70,
     * and from posX 40 on the backdrop, the blinking start image and the second lower image, with
     * the exit dialog on top when open.
     */
    private void drawTitle() {
       clearTopBar();
       backBuffer.setColor(0);
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.fillRect(0, 30, 240, 240);
       if (posX >= 40) {
          backBuffer.drawImage(backdrop, 0, 30, 20);
       }

       backBuffer.drawImage(bgMid, posY, 65, 20);
       backBuffer.drawImage(bgMid, posY + 360, 65, 20);
       backBuffer.drawImage(bgTop, 42, posZ + 40 + 30, 20);
       if (posX >= 40) {
          // Phase 10 to 20 shows the start image, so it blinks.
          if (phase >= 10) {
             backBuffer.drawImage(topImage, 55, 250, 20);
          }

          backBuffer.drawImage(galsImage, 211, 260, 20);
       }

       clearBottomBar();
       drawFooter();
       if (dialogOpen) {
          backBuffer.setClip(0, 30, 240, 240);
          backBuffer.setColor(255, 255, 255);
          backBuffer.fillRoundRect(59, 113, 125, 70, 6, 6);
          backBuffer.setColor(28, 0, 136);
          backBuffer.fillRoundRect(60, 114, 123, 68, 6, 6);
          textPainter.setStyle(1);
          textPainter.drawText(backBuffer, "Are you sure?", 119, 125, 17);
          textPainter.drawText(backBuffer, "Yes", 112, 145, 20);
          textPainter.drawText(backBuffer, "No", 112, 161, 20);
          backBuffer.drawImage(cursorIconAlt, 93, 144 + 15 * menuIndex, 20);
       }

    }

    // loads the race images a few per frame; posX doubles as the progress value
    private void loadAssets() {
       // One step per frame: 0 and 5 load nothing, then each case loads a group and jumps posX on,
       // 90 ending at 91; posX then rises by 1 per frame to 101, so loading takes 14 group steps
       // and 10 padding frames.
       if (posX <= 100) {
          try {
             switch(posX) {
             case 0:
                posX = 5;
                break;
             case 5:
                posX = 10;
                break;
             case 10:
                for(int i = 0; i < goalImages.length; ++i) {
                   goalImages[i] = Image.createImage(new StringBuffer().append("/game/goal_").append(i).append(".png").toString());
                }

                posX = 15;
                break;
             case 15:
                speedImage = Image.createImage("/game/speed.png");
                timeImage = Image.createImage("/game/time.png");
                // The vehicle image is chosen by selectedStage.
                vehicleImage = Image.createImage(new StringBuffer().append("/obj/vihicle_").append(selectedStage).append(".png").toString());
                posX = 20;
                break;
             case 20:
                actionImage = Image.createImage("/game/action.png");
                goImage = Image.createImage("/game/go_0.png");
                nitroFlash = Image.createImage("/obj/nitro_flash.png");
                nitroDust = Image.createImage("/obj/nitro_dust.png");
                posX = 25;
                break;
             case 25:
                objsetImage = Image.createImage(new StringBuffer().append("/obj/objset_").append(stageIndex).append(".png").toString());
                carrotImage = Image.createImage("/obj/carrot.png");
                jumpImage = Image.createImage("/obj/jump.png");
                hitImages[0] = Image.createImage("/obj/hit_a.png");
                hitImages[1] = Image.createImage("/obj/hit_b.png");
                posX = 35;
                break;
             case 35:
                explAImage = Image.createImage("/obj/expl_a.png");
                explBImage = Image.createImage("/obj/expl_b.png");
                explCImage = Image.createImage("/obj/expl_c.png");
                // bgTop, bgMid, topImage, galsImage and vehicleSide are reused here for race
                // pictures and walls; unloadImages clears them when the race ends.
                bgTop = Image.createImage(new StringBuffer().append("/gals/gals2_0").append(stageIndex).append(".png").toString());
                bgMid = Image.createImage("/walls/tree.png");
                topImage = Image.createImage("/walls/wall_0.png");
                galsImage = Image.createImage("/walls/wall_1.png");
                vehicleSide = Image.createImage("/walls/wall_2.png");
                posX = 45;
                break;
             case 45:
                compImage = Image.createImage("/game/comp_0.png");
                menuAImages = new Image[1];
                menuAImages[0] = Image.createImage("/menus/menu_b2.png");
                posX = 50;
                break;
             case 50:
                gameOverImage = Image.createImage("/game/gameover_0.png");
                posX = 55;
                break;
             case 55:
                for(int i = 0; i < readyAnim.length; ++i) {
                   readyAnim[i] = Image.createImage(new StringBuffer().append("/game/ready_").append(i).append(".png").toString());
                }

                posX = 60;
                break;
             case 60:
                // Each stage gets a background pair; stages 3, 4, 5 and 7 reuse some of the
                // images, and stage 6 has no second layer.
                switch(stageIndex) {
                case 0:
                   bgA = Image.createImage("/playbg/gbg_a0.png");
                   bgB = Image.createImage("/playbg/gbg_b0.png");
                   break;
                case 1:
                   bgA = Image.createImage("/playbg/gbg_a1.png");
                   bgB = Image.createImage("/playbg/gbg_b1.png");
                   break;
                case 2:
                   bgA = Image.createImage("/playbg/gbg_a2.png");
                   bgB = Image.createImage("/playbg/gbg_b2.png");
                   break;
                case 3:
                   bgA = Image.createImage("/playbg/gbg_a0.png");
                   bgB = Image.createImage("/playbg/gbg_b3.png");
                   break;
                case 4:
                   bgA = Image.createImage("/playbg/gbg_a1.png");
                   bgB = Image.createImage("/playbg/gbg_b4.png");
                   break;
                case 5:
                   bgA = Image.createImage("/playbg/gbg_a2.png");
                   bgB = Image.createImage("/playbg/gbg_b5.png");
                   break;
                case 6:
                   bgA = Image.createImage("/playbg/gbg_a3.png");
                   bgB = null;
                   break;
                case 7:
                   bgA = Image.createImage("/playbg/gbg_a0.png");
                   bgB = Image.createImage("/playbg/gbg_b6.png");
                }

                posX = 70;
                break;
             case 70:
                // Stages 4 and 5 reuse the ground sets of stages 0 and 1.
                switch(stageIndex) {
                case 0:
                   groundTiles[0] = Image.createImage("/playbg/ground_0a.png");
                   groundTiles[1] = Image.createImage("/playbg/ground_0b.png");
                   groundTiles[2] = Image.createImage("/playbg/ground_0c.png");
                   break;
                case 1:
                   groundTiles[0] = Image.createImage("/playbg/ground_1a.png");
                   groundTiles[1] = Image.createImage("/playbg/ground_1b.png");
                   groundTiles[2] = Image.createImage("/playbg/ground_1c.png");
                   break;
                case 2:
                   groundTiles[0] = Image.createImage("/playbg/ground_2a.png");
                   groundTiles[1] = Image.createImage("/playbg/ground_2b.png");
                   groundTiles[2] = Image.createImage("/playbg/ground_2c.png");
                   break;
                case 3:
                   groundTiles[0] = Image.createImage("/playbg/ground_3a.png");
                   groundTiles[1] = Image.createImage("/playbg/ground_3b.png");
                   groundTiles[2] = Image.createImage("/playbg/ground_3c.png");
                   break;
                case 4:
                   groundTiles[0] = Image.createImage("/playbg/ground_0a.png");
                   groundTiles[1] = Image.createImage("/playbg/ground_0b.png");
                   groundTiles[2] = Image.createImage("/playbg/ground_0c.png");
                   break;
                case 5:
                   groundTiles[0] = Image.createImage("/playbg/ground_1a.png");
                   groundTiles[1] = Image.createImage("/playbg/ground_1b.png");
                   groundTiles[2] = Image.createImage("/playbg/ground_1c.png");
                   break;
                case 6:
                   groundTiles[0] = Image.createImage("/playbg/ground_4a.png");
                   groundTiles[1] = Image.createImage("/playbg/ground_4b.png");
                   groundTiles[2] = Image.createImage("/playbg/ground_4c.png");
                   break;
                case 7:
                   groundTiles[0] = Image.createImage("/playbg/ground_5a.png");
                   groundTiles[1] = Image.createImage("/playbg/ground_5b.png");
                   groundTiles[2] = Image.createImage("/playbg/ground_5c.png");
                }

                posX = 80;
                break;
             case 80:
                vShadowImage = Image.createImage("/obj/v_shadow_a.png");
                Image.createImage("/obj/v_shadow_b.png");
                cannonImages[0] = Image.createImage("/obj/cannon_a.png");
                cannonImages[1] = Image.createImage("/obj/cannon_b.png");
                posX = 90;
                break;
             case 90:
                resultImage = Image.createImage("/game/result.png");
                disMaterImage = Image.createImage("/game/dis_mater.png");
                disMaterAImage = Image.createImage("/game/dis_mater_a.png");
                Image.createImage("/game/dis_mater_b.png");
                disMaterCImage = Image.createImage("/game/dis_mater_c.png");
                posX = 91;
                break;
             default:
                ++posX;
             }
          } catch (Exception e) {
             e.printStackTrace();
          }
       } else {
          // Loaded: posY counts 20 down to 0 so the prompt blinks, and any key then leads to the
          // tips in story mode or straight to the race.
          if (posY <= 0) {
             posY = 20;
          } else {
             --posY;
          }

          if (RaceData.isAdvanceRequested) {
             RaceData.isAdvanceRequested = false;
             if (playMode == 0) {
                requestState((byte)26);
             } else {
                requestState((byte)5);
             }
          }
       }

       // Drawn every frame, loading or not, so the bar moves as groups load.
       drawRequirements();
    }

    /**
     * Draws the brief panel: the heading, the lines of dialogText 15 px apart from y 115, a
     * progress bar while posX is at most 100, and after that the blinking prompt while posY is
     * below 11.
     */
    private void drawRequirements() {
       clearTopBar();
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.drawImage(backdrop, 0, 30, 20);
       backBuffer.setColor(255, 255, 255);
       backBuffer.fillRoundRect(27, 81, 186, 138, 6, 6);
       backBuffer.setColor(28, 0, 136);
       backBuffer.fillRoundRect(28, 82, 184, 136, 6, 6);
       backBuffer.setFont(font);
       backBuffer.setColor(255, 255, 255);
       textPainter.setStyle(0);
       textPainter.drawText(backBuffer, "Stage Requirements", 120, 95, 17);
       textPainter.setStyle(1);
       int line = 0;
       if (dialogText != null) {
          // The line list is consumed by next, so it is rewound on every frame.
          dialogText.rewind();

          while(dialogText.hasNext()) {
             textPainter.drawText(backBuffer, dialogText.next(), 45, 115 + line * 15, 20);
             ++line;
          }
       }

       if (posX <= 100) {
          backBuffer.setColor(0, 0, 0);
          backBuffer.fillRect(40, 229, 162, 7);
          backBuffer.setColor(255, 255, 255);
          backBuffer.fillRect(41, 230, 160, 5);
          backBuffer.setColor(0, 0, 0);
          backBuffer.fillRect(42, 231, 158, 3);
          backBuffer.setColor(228, 0, 127);
          // The fill is posX + 58 px wide, so 0 shows 58 px, 100 fills the whole 158-px track, and
          // posX 45 gives 103 px.
          backBuffer.fillRect(42, 231, posX + 58, 3);
       }

       if (posX > 100 && posY < 11) {
          textPainter.setStyle(1);
          textPainter.drawText(backBuffer, "Press Any Key To Continue", 120, 228, 17);
       }

       clearBottomBar();
    }

    /**
     * Same panel as drawRequirements, for the tip pages: the arrow blinks while more pages follow
     * (phase below 5) and the prompt blinks on the last page (posY below 11).
     */
    private void drawTips() {
       clearTopBar();
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.drawImage(backdrop, 0, 30, 20);
       backBuffer.setColor(255, 255, 255);
       backBuffer.fillRoundRect(27, 81, 186, 138, 6, 6);
       backBuffer.setColor(28, 0, 136);
       backBuffer.fillRoundRect(28, 82, 184, 136, 6, 6);
       backBuffer.setFont(font);
       backBuffer.setColor(255, 255, 255);
       textPainter.setStyle(0);
       textPainter.drawText(backBuffer, "Tips", 120, 95, 17);
       textPainter.setStyle(1);
       int line = 0;
       if (dialogText != null) {
          dialogText.rewind();

          while(dialogText.hasNext()) {
             textPainter.drawText(backBuffer, dialogText.next(), 45, 115 + line * 15, 20);
             ++line;
          }
       }

       if (posZ < briefText.size() - 1 && phase < 5) {
          backBuffer.drawImage(cursorIcon, 192, 203, 20);
       }

       if (posZ >= briefText.size() - 1 && posY < 11) {
          backBuffer.setColor(65280);
          textPainter.drawText(backBuffer, "Press Enter Key To Continue", 120, 228, 17);
       }

       clearBottomBar();
    }

    /**
     * Challenge vehicle select: before allCleared it shows a locked panel and leaves on confirm or
     * back; after it, left and right cycle vehicles 0 to 7 and confirm starts the run at stage 0.
     */
    private void updateVehicleSelect() {
       if (!screenActive) {
          return;
       }

       // posX 0 means the chosen vehicle's strip must load; that frame returns without drawing,
       // and posX 1 lets the next frame draw.
       if (posX == 0) {
          try {
             bgTop = null;
             screenActive = false;
             bgTop = Image.createImage(new StringBuffer().append("/obj/vihicle_").append(menuIndex).append(".png").toString());
             screenActive = true;
             posX = 1;
             return;
          } catch (Exception e) {
             e.printStackTrace();
          }
       }

       if (!allCleared) {
          // Locked: confirm and back both return to the story menu.
          if (RaceData.isAdvanceRequested && (RaceData.isFireHeld || RaceData.isRightSoftHeld || RaceData.isNum5Held)) {
             requestState((byte)23);
          }
       } else {
          if (RaceData.isAdvanceRequested) {
             if (RaceData.isRightHeld) {
                // This method never clears the advance request, so holding a direction counts
                // every frame and the vehicle changes every third, 150 ms apart; the count is
                // shared by left and right.
                if (++pressCount > 2) {
                   pressCount = 0;
                   menuIndex = menuIndex >= 7 ? 0 : (byte)(menuIndex + 1);
                   posX = 0;
                   bestText = new StringBuffer().append("- ").append(RaceData.vehicleNames[menuIndex]).append(" -").toString();
                }
             } else if (RaceData.isLeftHeld) {
                if (++pressCount > 2) {
                   pressCount = 0;
                   menuIndex = menuIndex <= 0 ? 7 : (byte)(menuIndex - 1);
                   posX = 0;
                   bestText = new StringBuffer().append("- ").append(RaceData.vehicleNames[menuIndex]).append(" -").toString();
                }
             } else if (RaceData.isRightSoftHeld) {
                requestState((byte)23);
             } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
                // selectedStage carries the vehicle into the race and picks the challenge table
                // row; the run totals start from zero.
                selectedStage = menuIndex;
                stageIndex = 0;
                runScore = 0;
                runMillis = 0L;
                requestState((byte)6);
             }
          }

          // posZ counts 5 down to 0, and each time it is at 0 the strip frame posY advances 0, 1,
          // 2, so each frame shows for six frames.
          if (posZ <= 0) {
             posY = posY >= 2 ? 0 : posY + 1;
          }

          posZ = posZ <= 0 ? 5 : posZ - 1;
          advanceCursorFrame();
       }

       clearTopBar();
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.drawImage(backdrop, 0, 30, 20);
       backBuffer.drawImage(topImage, 3, 35, 20);
       backBuffer.setClip(92, 100, 59, 59);
       // The 59-px clip shows one 60-px frame of the strip.
       backBuffer.drawImage(bgTop, 92 - posY * 60, 102, 20);
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.setColor(255, 255, 255);
       backBuffer.fillRoundRect(21, 174, 192, 47, 6, 6);
       backBuffer.setColor(28, 0, 136);
       backBuffer.fillRoundRect(22, 175, 190, 45, 6, 6);
       backBuffer.setColor(255, 255, 255);
       textPainter.drawText(backBuffer, bestText, 120, 190, 17);
       backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 5, 177, 189, 20);
       backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 6, 50, 189, 20);
       backBuffer.drawImage(cursorFramesA[cursorFrame], 237, 123, 24);
       backBuffer.drawImage(cursorFramesB[cursorFrame], 3, 127, 20);
       if (!allCleared) {
          backBuffer.setColor(255, 255, 255);
          backBuffer.fillRoundRect(92, 102, 58, 58, 10, 10);
          backBuffer.setColor(28, 0, 136);
          backBuffer.fillRoundRect(93, 103, 56, 56, 10, 10);
          backBuffer.setColor(255, 255, 255);
          textPainter.drawText(backBuffer, lockText, 120, 128, 17);
       }

       clearBottomBar();
       drawFooter();
    }

    // draws the current manual page; the first line is the heading, the rest wrap word by word
    public final void drawManualPage() {
       backBuffer.setColor(255, 255, 255);
       backBuffer.fillRoundRect(29, 95, 186, 138, 6, 6);
       backBuffer.setColor(28, 0, 136);
       backBuffer.fillRoundRect(30, 96, 184, 136, 6, 6);
       textPainter.setStyle(1);
       // The first frame after a page change only splits the page at newlines; its text appears on
       // the next frame.
       if (posY == 0) {
          statusText = new TextLines(manualText.getLine(posX), "\n");
          posY = 1;
       } else {
          textPainter.setStyle(0);
          textPainter.drawText(backBuffer, statusText.getLine(0), 50, 110, 20);
          lineY = 132;
          textPainter.setStyle(1);

          for(lineIndex = 1; lineIndex < statusText.getCount(); ++lineIndex) {
             String paragraph = statusText.getLine(lineIndex);
             // Each paragraph is split into words, replacing dialogText.
             this.dialogText = new TextLines(paragraph, " ");
             int x = 50;
             int y = lineY;
             dialogText.rewind();

             while(dialogText.hasNext()) {
                String word = new StringBuffer().append(dialogText.next()).append(" ").toString();
                if (x + textPainter.textWidth(word) > 205) {
                   y += 15;
                   x = 50;
                }

                textPainter.drawText(backBuffer, word, x, y, 20);
                x += textPainter.textWidth(word);
             }

             // The next paragraph starts 16 px below the last line of this one.
             lineY = y;
             lineY += 16;
          }
       }

       // The page number shows posX + 1 out of a fixed 16.
       textPainter.drawText(backBuffer, new StringBuffer().append(posX + 1).append("/").append("16").toString(), 153, 215, 20);
       backBuffer.drawImage(cursorIcon, 190, 215, 20);
    }

    /**
     * Menu slide-in: each frame runs four steps, raising posX by 5 (capped at 4), lowering posY by
     * 5 and posZ by 3 (floored at 0) and raising phase by 7 (capped at 100); posY and posZ take 6
     * frames from their start, so for a logo up to 116 px tall the menu takes over after 6 frames.
     */
    private void animateMenuIn() {
       if (!screenActive) {
          return;
       }

       for(int step = 0; step < 4; ++step) {
          int i;
          for(i = 0; i < 5; ++i) {
             ++posX;
             if (posX > 4) {
                posX = 4;
             }
          }

          for(i = 0; i < 5; ++i) {
             --posY;
             if (posY < 0) {
                posY = 0;
             }
          }

          for(i = 0; i < 3; ++i) {
             --posZ;
             if (posZ < 0) {
                posZ = 0;
             }
          }

          // The cursor starts animating once the items and cursor are in place.
          if (posY == 0 && posZ == 0) {
             advanceCursorFrame();
          }

          for(i = 0; i < 7; ++i) {
             ++phase;
             if (phase > 100) {
                phase = 100;
             }
          }
       }

       // Only when all four reach their targets does the main menu take over; the request is
       // consumed so a press still flagged does nothing there.
       if (posX == 4 && posY == 0 && posZ == 0 && phase == 100) {
          requestState((byte)1);
          RaceData.isAdvanceRequested = false;
       }

       drawMenu();
    }

    /**
     * Menu exit slide: per frame posY rises 20 toward 142, posZ 24 toward 102, phase falls 28
     * toward 0 and phase2 rises 24 toward the selected image width plus 100; from the idle menu
     * this takes 8 frames, or more for an image wider than 92 px, then returnState is entered.
     */
    private void animateMenuOut() {
       if (!screenActive) {
          return;
       }

       for(int step = 0; step < 4; ++step) {
          int i;
          for(i = 0; i < 5; ++i) {
             ++posY;
             if (posY >= 142) {
                posY = 142;
             }
          }

          for(i = 0; i < 6; ++i) {
             ++posZ;
             if (posZ >= 102) {
                posZ = 102;
             }
          }

          if (posY == 0 && posZ == 0) {
             advanceCursorFrame();
          }

          for(i = 0; i < 7; ++i) {
             --phase;
             if (phase <= 0) {
                phase = 0;
             }
          }

          for(i = 0; i < 6; ++i) {
             ++phase2;
             if (phase2 >= menuAImages[1].getWidth() + 100) {
                phase2 = menuAImages[1].getWidth() + 100;
             }
          }

          // The check runs inside the step loop, so the request can be made on any of the four
          // steps.
          if (posY == 142 && posZ == 102 && phase == 0 && phase2 == menuAImages[1].getWidth() + 100) {
             requestState(returnState);
             RaceData.isAdvanceRequested = false;
          }
       }

       drawMenu();
    }

    /**
     * Draws the main menu for states 1, 21 and 22: logo at posX + 35, the three items shifted
     * right by posY with unselected ones 35 or 40 px further right, the cursor at 29 - posZ, and
     * the hint box scaled by phase.
     */
    private void drawMenu() {
       clearTopBar();
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.drawImage(backdrop, 0, 30, 20);
       backBuffer.drawImage(bgTop, 6, posX + 5 + 30, 20);
       if (state != 22) {
          // translate adds to the current origin, so each shift is undone right after drawing.
          backBuffer.translate(posY, 0);
          if (menuIndex == 0) {
             backBuffer.drawImage(menuAImages[1], 87, 123, 20);
          } else {
             backBuffer.drawImage(menuAImages[0], 127, 123, 20);
          }

          if (menuIndex == 1) {
             backBuffer.drawImage(menuBImages[1], 92, 150, 20);
          } else {
             backBuffer.drawImage(menuBImages[0], 127, 150, 20);
          }

          if (menuIndex == 2) {
             backBuffer.drawImage(menuCImages[1], 92, 177, 20);
          } else {
             backBuffer.drawImage(menuCImages[0], 127, 177, 20);
          }

          backBuffer.translate(-posY, 0);
       } else {
          // During the exit slide the selected item moves left by phase2 while the others move
          // right by posY.
          if (menuIndex == 0) {
             backBuffer.translate(-phase2, 0);
             backBuffer.drawImage(menuAImages[1], 87, 123, 20);
             backBuffer.translate(phase2, 0);
          } else {
             backBuffer.translate(posY, 0);
             backBuffer.drawImage(menuAImages[0], 127, 123, 20);
             backBuffer.translate(-posY, 0);
          }

          if (menuIndex == 1) {
             backBuffer.translate(-phase2, 0);
             backBuffer.drawImage(menuBImages[1], 92, 150, 20);
             backBuffer.translate(phase2, 0);
          } else {
             backBuffer.translate(posY, 0);
             backBuffer.drawImage(menuBImages[0], 127, 150, 20);
             backBuffer.translate(-posY, 0);
          }

          if (menuIndex == 2) {
             backBuffer.translate(-phase2, 0);
             backBuffer.drawImage(menuCImages[1], 92, 177, 20);
             backBuffer.translate(phase2, 0);
          } else {
             backBuffer.translate(posY, 0);
             backBuffer.drawImage(menuCImages[0], 127, 177, 20);
             backBuffer.translate(-posY, 0);
          }
       }

       backBuffer.drawImage(cursorFramesA[cursorFrame], 29 - posZ, 121 + 27 * menuIndex, 20);
       backBuffer.setColor(255, 255, 255);
       // The box grows from the point (88, 230): phase 100 gives x 6, y 208, 229 by 54, and phase
       // 50 gives x 47, y 219, 114 by 27; the orange box sits 1 px inside.
       backBuffer.fillRoundRect(88 - 82 * phase / 100, 230 - 22 * phase / 100, 229 * phase / 100, 54 * phase / 100, 6, 6);
       backBuffer.setColor(255, 127, 0);
       backBuffer.fillRoundRect(88 - 81 * phase / 100, 230 - 21 * phase / 100, 227 * phase / 100, 52 * phase / 100, 6, 6);
       textPainter.setStyle(1);
       // The hint text appears only once the menu is idle in state 1.
       if (state == 1) {
          switch(menuIndex) {
          case 0:
             textPainter.drawText(backBuffer, "Play the game", 120, 230, 17);
             break;
          case 1:
             textPainter.drawText(backBuffer, "Option Mode", 120, 230, 17);
             break;
          case 2:
             textPainter.drawText(backBuffer, "Record Ranking", 120, 230, 17);
          }
       }

       clearBottomBar();
       drawFooter();
    }

    /**
     * Story menu slide-in: per frame posX and posY rise by 20 toward 114 and 79, posZ and phase by
     * 16 toward 72 and 100; phase arrives last, after 7 frames, and then state 7 takes over.
     */
    private void animateStoryIn() {
       if (!screenActive) {
          return;
       }

       for(int step = 0; step < 4; ++step) {
          int i;
          for(i = 0; i < 5; ++i) {
             ++posX;
             if (posX > 114) {
                posX = 114;
             }
          }

          for(i = 0; i < 5; ++i) {
             ++posY;
             if (posY > 79) {
                posY = 79;
             }
          }

          for(i = 0; i < 4; ++i) {
             ++posZ;
             if (posZ >= 72) {
                posZ = 72;
             }
          }

          if (posY == 79 && posZ == 72) {
             advanceCursorFrame();
          }

          for(i = 0; i < 4; ++i) {
             ++phase;
             if (phase > 100) {
                phase = 100;
             }
          }
       }

       if (posX == 114 && posY == 79 && posZ == 72 && phase == 100) {
          requestState((byte)7);
          RaceData.isAdvanceRequested = false;
       }

       drawStoryMenu();
    }

    /**
     * Story menu exit: posX and posY fall by 20 and posZ and phase by 16 per frame, to -60, -50,
     * -50 and -60; from the idle values phase takes longest, 10 frames, after which returnState is
     * entered.
     */
    private void animateStoryOut() {
       if (!screenActive) {
          return;
       }

       for(int step = 0; step < 4; ++step) {
          int i;
          for(i = 0; i < 5; ++i) {
             --posX;
             if (posX <= -60) {
                posX = -60;
             }
          }

          for(i = 0; i < 5; ++i) {
             --posY;
             if (posY <= -50) {
                posY = -50;
             }
          }

          for(i = 0; i < 4; ++i) {
             --posZ;
             if (posZ <= -50) {
                posZ = -50;
             }
          }

          for(i = 0; i < 4; ++i) {
             --phase;
             if (phase <= -60) {
                phase = -60;
             }
          }
       }

       if (posX == -60 && posY == -50 && posZ == -50 && phase == -60) {
          requestState(returnState);
          RaceData.isAdvanceRequested = false;
       }

       drawStoryMenu();
    }

    /**
     * Draws the story menu for states 7, 23 and 24 from the slide counters: bgMid at posX - 137,
     * items shifted right by 79 - posY, the cursor at 53 - (72 - posZ), and the hint box scaled by
     * phase.
     */
    private void drawStoryMenu() {
       clearTopBar();
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.drawImage(backdrop, 0, 30, 20);
       backBuffer.drawImage(bgTop, 6, 39, 20);
       backBuffer.drawImage(bgMid, -137 + posX, 101, 20);
       backBuffer.translate(79 - posY, 0);
       if (menuIndex == 0) {
          backBuffer.drawImage(menuAImages[1], 112, 131, 20);
       } else {
          backBuffer.drawImage(menuAImages[0], 147, 137, 20);
       }

       if (menuIndex == 1) {
          backBuffer.drawImage(menuBImages[1], 112, 155, 20);
       } else {
          backBuffer.drawImage(menuBImages[0], 147, 157, 20);
       }

       if (menuIndex == 2) {
          backBuffer.drawImage(menuCImages[1], 112, 178, 20);
       } else {
          backBuffer.drawImage(menuCImages[0], 147, 178, 20);
       }

       backBuffer.translate(-(79 - posY), 0);
       backBuffer.drawImage(cursorFramesA[cursorFrame], 53 - (72 - posZ), 131 + 23 * menuIndex, 20);
       backBuffer.setColor(255, 255, 255);
       backBuffer.fillRoundRect(88 - 82 * phase / 100, 230 - 22 * phase / 100, 229 * phase / 100, 54 * phase / 100, 6, 6);
       backBuffer.setColor(255, 127, 0);
       backBuffer.fillRoundRect(88 - 81 * phase / 100, 230 - 21 * phase / 100, 227 * phase / 100, 52 * phase / 100, 6, 6);
       textPainter.setStyle(1);
       // Hint text only in state 7, with the longer hints split over two lines.
       if (state == 7) {
          switch(menuIndex) {
          case 0:
             textPainter.drawText(backBuffer, "Play story mode", 120, 230, 17);
             break;
          case 1:
             textPainter.drawText(backBuffer, "Start a stage you've finished", 120, 220, 17);
             textPainter.drawText(backBuffer, "in Story mode", 120, 240, 17);
             break;
          case 2:
             textPainter.drawText(backBuffer, "Choose character and stage", 120, 220, 17);
             textPainter.drawText(backBuffer, "at startup", 120, 240, 17);
          }
       }

       clearBottomBar();
       drawFooter();
    }

    /**
     * Draws the record screen for the current tab from the text arrays built in run: rank number,
     * score and time per row, 15 px apart, plus the stage reached on the challenge tab.
     */
    private void drawRecords() {
       clearTopBar();
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.drawImage(backdrop, 0, 30, 20);
       backBuffer.drawImage(bgTop, 6, 39, 20);
       backBuffer.drawImage(bgMid, -33 - (114 - posX), 101, 20);
       backBuffer.setColor(255, 255, 255);
       backBuffer.fillRoundRect(44, 163, 151, 102, 6, 6);
       backBuffer.setColor(28, 0, 136);
       backBuffer.fillRoundRect(45, 164, 149, 99, 6, 6);
       textPainter.setStyle(1);
       int i;
       switch(tabIndex) {
       case 0:
          textPainter.setStyle(2);
          backBuffer.drawImage(stageImage, 19, 126, 20);
          textPainter.setStyle(0);
          textPainter.drawText(backBuffer, "STORY MODE", 120, 171, 17);
          textPainter.setStyle(1);

          for(i = 0; i < storyRecords[storyStage].length; ++i) {
             textPainter.drawText(backBuffer, Integer.toString(i + 1), 57, 188 + i * 15, 20);
             textPainter.drawText(backBuffer, scoreTexts[i], 79, 188 + i * 15, 20);
             textPainter.drawText(backBuffer, bestTimeTexts[i], 141, 188 + i * 15, 20);
          }
          break;
       case 1:
          textPainter.setStyle(2);
          backBuffer.drawImage(stageImage, 19, 126, 20);
          textPainter.setStyle(0);
          textPainter.drawText(backBuffer, "FREE MODE", 120, 171, 17);
          textPainter.setStyle(1);

          for(i = 0; i < freeRecords[storyStage].length; ++i) {
             textPainter.drawText(backBuffer, Integer.toString(i + 1), 57, 188 + i * 15, 20);
             textPainter.drawText(backBuffer, scoreTexts[i], 79, 188 + i * 15, 20);
             textPainter.drawText(backBuffer, bestTimeTexts[i], 141, 188 + i * 15, 20);
          }
          break;
       case 2:
          textPainter.setStyle(2);
          backBuffer.drawImage(challengeImage, 19, 126, 20);
          textPainter.setStyle(0);
          textPainter.drawText(backBuffer, "CHALLENGE MODE", 120, 171, 17);
          textPainter.setStyle(1);

          for(i = 0; i < challengeRecords[challengeStage].length; ++i) {
             textPainter.drawText(backBuffer, Integer.toString(i + 1), 54, 188 + i * 15, 20);
             textPainter.drawText(backBuffer, scoreTexts[i], 72, 188 + i * 15, 20);
             textPainter.drawText(backBuffer, bestTimeTexts[i], 129, 188 + i * 15, 20);
             // rank + 1 shows the stage reached counting from 1; an empty slot shows 0.
             textPainter.drawText(backBuffer, Integer.toString(challengeRecords[challengeStage][i].rank + 1), 180, 188 + i * 15, 20);
          }
          break;
       default:
          break;
       }

       backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 5, 55, 168, 20);
       backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 6, 175, 168, 20);
       clearBottomBar();
       drawFooter();
    }

    /**
     * Reset confirmation: Yes (row 0) clears progress, clear flags and all three tables and saves
     * every store; Yes and No both return to options.
     */
    private void confirmReset() {
       if (RaceData.isAdvanceRequested) {
          if (RaceData.isDownHeld) {
             menuIndex = menuIndex == 0 ? (byte)1 : (byte)0;
          } else if (RaceData.isUpHeld) {
             menuIndex = menuIndex == 1 ? (byte)0 : (byte)1;
          } else if (RaceData.isRightSoftHeld) {
             requestState((byte)3);
          } else if (RaceData.isFireHeld || RaceData.isNum5Held) {
             if (menuIndex == 0) {
                unlockedCount = 0;
                sceneId = 0;
                allCleared = false;

                int i;
                for(i = 0; i < stageCleared.length; ++i) {
                   stageCleared[i] = false;
                }

                for(i = 0; i < storyRecords.length; ++i) {
                   for(int j = 0; j < storyRecords[i].length; ++j) {
                      storyRecords[i][j].bonusPoints = 0;
                      storyRecords[i][j].lapTimeMillis = 0L;
                      freeRecords[i][j].bonusPoints = 0;
                      freeRecords[i][j].lapTimeMillis = 0L;
                   }
                }

                for(i = 0; i < challengeRecords.length; ++i) {
                   for(int j = 0; j < challengeRecords[i].length; ++j) {
                      challengeRecords[i][j].distance = 0;
                      challengeRecords[i][j].timestamp = 0L;
                      challengeRecords[i][j].rank = -1;
                   }
                }

                // All four stores are rewritten so the cleared state survives a restart.
                saveSettings();
                saveRecords((byte)0);
                saveRecords((byte)1);
                saveRecords((byte)2);
             }

             requestState((byte)3);
          }

          RaceData.isAdvanceRequested = false;
       }

       clearTopBar();
       backBuffer.setClip(0, 30, 240, 240);
       backBuffer.setColor(255, 255, 255);
       backBuffer.fillRoundRect(59, 113, 125, 70, 6, 6);
       backBuffer.setColor(28, 0, 136);
       backBuffer.fillRoundRect(60, 114, 123, 68, 6, 6);
       textPainter.setStyle(1);
       textPainter.drawText(backBuffer, "Are you sure?", 119, 125, 17);
       textPainter.drawText(backBuffer, "Yes", 112, 145, 20);
       textPainter.drawText(backBuffer, "No", 112, 161, 20);
       backBuffer.drawRegion(cursorIcon, 0, 0, 11, 10, 6, 93, 144 + 15 * menuIndex, 20);
       clearBottomBar();
    }

    public final void clearDialogText() {
       dialogText = null;
    }

    /**
     * Splits the text at spaces for drawWrappedInfo; it must be set before that method runs.
     */
    public final void setInfoText(String text) {
       infoText = new TextLines(text, " ");
    }

    public final void clearInfoText() {
       infoText = null;
    }

    public final int drawWrappedInfo(int x, int y, int width) {
       int cursorX = 31;
       int cursorY = 90;
       infoText.rewind();

       while(infoText.hasNext()) {
          String word = new StringBuffer().append(infoText.next()).append(" ").toString();
          if (cursorX + font.stringWidth(word) > 166) {
             cursorY += 16;
             cursorX = 31;
          }

          backBuffer.drawString(word, cursorX, cursorY, 20);
          cursorX += font.stringWidth(word);
       }

       return cursorY;
    }

    /**
     * Only records the target; the switch happens after this frame is painted, so the rest of the
     * frame runs in the old state, and the last request in a frame wins.
     */
    public final void requestState(byte stateId) {
       nextState = stateId;
       stateChangePending = true;
    }

    /**
     * Writes one table as a single record: stage by stage, five slots each, an int and a long per
     * slot (480 bytes) for story and free, plus an int rank per slot (640 bytes) for challenge.
     */
    private void saveRecords(byte mode) {
       ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
       DataOutputStream dataOut = new DataOutputStream(byteOut);

       try {
          RecordStore store;
          byte[] data;
          int i;
          int j;
          switch(mode) {
          case 0:
             for(i = 0; i < storyRecords.length; ++i) {
                for(j = 0; j < storyRecords[i].length; ++j) {
                   dataOut.writeInt(storyRecords[i][j].bonusPoints);
                   dataOut.writeLong(storyRecords[i][j].lapTimeMillis);
                }
             }

             store = RecordStore.openRecordStore("Racer-XXX-Story", true);
             // A new store first gets an empty record, which takes id 1, so setRecord(1) has a
             // record to replace.
             if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
             }
             data = byteOut.toByteArray();
             store.setRecord(1, data, 0, data.length);
             store.closeRecordStore();
             break;
          case 1:
             for(i = 0; i < freeRecords.length; ++i) {
                for(j = 0; j < freeRecords[i].length; ++j) {
                   dataOut.writeInt(freeRecords[i][j].bonusPoints);
                   dataOut.writeLong(freeRecords[i][j].lapTimeMillis);
                }
             }

             store = RecordStore.openRecordStore("Racer-XXX-Free", true);
             if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
             }
             data = byteOut.toByteArray();
             store.setRecord(1, data, 0, data.length);
             store.closeRecordStore();
             break;
          case 2:
             for(i = 0; i < challengeRecords.length; ++i) {
                for(j = 0; j < challengeRecords[i].length; ++j) {
                   dataOut.writeInt(challengeRecords[i][j].distance);
                   dataOut.writeLong(challengeRecords[i][j].timestamp);
                   dataOut.writeInt(challengeRecords[i][j].rank);
                }
             }

             store = RecordStore.openRecordStore("Racer-XXX-Challenge", true);
             if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
             }
             data = byteOut.toByteArray();
             store.setRecord(1, data, 0, data.length);
             store.closeRecordStore();
          }
       } catch (Exception e) {
          // On failure the table stays only in memory.
          e.printStackTrace();
       }

    }

    /**
     * Layout of the 14 ints in "Racer-XXX-Data": 0 unlockedCount, 1 extraFlag, 2 soundLevel, 3
     * lastPlayedStage, 4 sceneId, 5–12 stageCleared for stages 0–7, 13 allCleared.
     * loadSettings reads the same positions.
     */
    private void saveSettings() {
       int[] settings = new int[14];
       int idx = 0;
       settings[0] = unlockedCount;
       // idx moves in step with the fixed slots, so the loop below starts at slot 5.
       ++idx;
       if (extraFlag) {
          settings[1] = 1;
       } else {
          settings[1] = 0;
       }

       ++idx;
       settings[2] = soundLevel;
       ++idx;
       settings[3] = lastPlayedStage;
       ++idx;
       settings[4] = sceneId;
       ++idx;

       for(int i = 0; i < 8; ++i) {
          if (stageCleared[i]) {
             settings[idx] = 1;
          } else {
             settings[idx] = 0;
          }

          ++idx;
       }

       if (allCleared) {
          settings[idx] = 1;
       } else {
          settings[idx] = 0;
       }

       ScoreStorage.saveScores("Racer-XXX-Data", settings, 1);
    }

    /**
     * Reads the 14 values in saveSettings' order when the store holds a record; otherwise every
     * field keeps its current value.
     */
    private void loadSettings() {
       int i = 0;
       if (ScoreStorage.getRecordCount("Racer-XXX-Data") > 0) {
          int[] settings = ScoreStorage.loadScores("Racer-XXX-Data", 14, 1);
          // Values are narrowed to the field types; clear flags count as set only for exactly 1,
          // while extraFlag is set for any non-zero value.
          unlockedCount = (byte) settings[i++];
          if (settings[i++] == 0) {
             extraFlag = false;
          } else {
             extraFlag = true;
          }

          soundLevel = (byte) settings[i++];
          lastPlayedStage = settings[i++];
          sceneId = (byte) settings[i++];

          for(int stage = 0; stage < 8; ++stage) {
             if (settings[i] == 1) {
                stageCleared[stage] = true;
             } else {
                stageCleared[stage] = false;
             }

             ++i;
          }

          if (settings[i] == 1) {
             allCleared = true;
          } else {
             allCleared = false;
          }
       }

    }

    /**
     * Reads a table back in the order saveRecords wrote it; the store is created if missing, and
     * an empty store leaves the table as it is.
     */
    private void loadRecords(byte mode) {
       try {
          RecordStore store;
          byte[] record;
          ByteArrayInputStream byteIn;
          DataInputStream dataIn;
          int i;
          int j;
          switch(mode) {
          case 0:
             store = RecordStore.openRecordStore("Racer-XXX-Story", true);
             if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);

                for(i = 0; i < storyRecords.length; ++i) {
                   for(j = 0; j < storyRecords[i].length; ++j) {
                      storyRecords[i][j].bonusPoints = dataIn.readInt();
                      storyRecords[i][j].lapTimeMillis = dataIn.readLong();
                   }
                }
             }

             store.closeRecordStore();
             break;
          case 1:
             store = RecordStore.openRecordStore("Racer-XXX-Free", true);
             if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);

                for(i = 0; i < freeRecords.length; ++i) {
                   for(j = 0; j < freeRecords[i].length; ++j) {
                      freeRecords[i][j].bonusPoints = dataIn.readInt();
                      freeRecords[i][j].lapTimeMillis = dataIn.readLong();
                   }
                }
             }

             store.closeRecordStore();
             break;
          case 2:
             store = RecordStore.openRecordStore("Racer-XXX-Challenge", true);
             if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);

                for(i = 0; i < challengeRecords.length; ++i) {
                   for(j = 0; j < challengeRecords[i].length; ++j) {
                      challengeRecords[i][j].distance = dataIn.readInt();
                      challengeRecords[i][j].timestamp = dataIn.readLong();
                      // The rank is stored as an int and narrowed to a byte, so -1 for an empty
                      // slot survives the round trip.
                      challengeRecords[i][j].rank = (byte)dataIn.readInt();
                   }
                }
             }

             store.closeRecordStore();
          }
       } catch (Exception e) {
          // A short or unreadable record stops at the failure; rows read before it keep the new
          // values and the rest keep their old ones.
          e.printStackTrace();
       }

    }

    // inserts a result into the ranking table; each displaced entry moves on to the next slot
    private void insertRecord(byte slotIndex, byte rank, int priority, long timestamp) {
       boolean changed = false;
       int oldValue;
       int i;
       switch(slotIndex) {
       case 0:
          // Story and free rows: more points win, and on equal points the shorter time wins; with
          // points 900, 700 (45000 ms), 500, 0, 0, inserting 700 at 40000 ms takes slot 1, pushes
          // 700/45000 to slot 2 and 500 to slot 3, and drops the last 0.
          for(i = 0; i < storyRecords[rank].length; ++i) {
             if (priority > storyRecords[rank][i].bonusPoints) {
                oldValue = storyRecords[rank][i].bonusPoints;
                long oldTime = storyRecords[rank][i].lapTimeMillis;
                storyRecords[rank][i].bonusPoints = priority;
                storyRecords[rank][i].lapTimeMillis = timestamp;
                priority = oldValue;
                timestamp = oldTime;
                if (!changed) {
                   changed = true;
                }
             } else if (priority == storyRecords[rank][i].bonusPoints && timestamp < storyRecords[rank][i].lapTimeMillis) {
                oldValue = storyRecords[rank][i].bonusPoints;
                long oldTime = storyRecords[rank][i].lapTimeMillis;
                storyRecords[rank][i].bonusPoints = priority;
                storyRecords[rank][i].lapTimeMillis = timestamp;
                priority = oldValue;
                timestamp = oldTime;
                if (!changed) {
                   changed = true;
                }
             }
          }
          break;
       case 1:
          for(i = 0; i < freeRecords[rank].length; ++i) {
             if (priority > freeRecords[rank][i].bonusPoints) {
                oldValue = freeRecords[rank][i].bonusPoints;
                long oldTime = freeRecords[rank][i].lapTimeMillis;
                freeRecords[rank][i].bonusPoints = priority;
                freeRecords[rank][i].lapTimeMillis = timestamp;
                priority = oldValue;
                timestamp = oldTime;
                if (!changed) {
                   changed = true;
                }
             } else if (priority == freeRecords[rank][i].bonusPoints && timestamp < freeRecords[rank][i].lapTimeMillis) {
                oldValue = freeRecords[rank][i].bonusPoints;
                long oldTime = freeRecords[rank][i].lapTimeMillis;
                freeRecords[rank][i].bonusPoints = priority;
                freeRecords[rank][i].lapTimeMillis = timestamp;
                priority = oldValue;
                timestamp = oldTime;
                if (!changed) {
                   changed = true;
                }
             }
          }
          break;
       // Challenge rows are indexed by selectedStage, and rank is the stage reached. A higher rank
       // wins. On equal rank, runScore is compared against distance, and then a lower timestamp
       // wins. Empty slots have rank -1, so any result with rank 0 or more fills one.
       case 2:
          for(i = 0; i < challengeRecords[selectedStage].length; ++i) {
             if (rank > challengeRecords[selectedStage][i].rank) {
                oldValue = challengeRecords[selectedStage][i].distance;
                long oldTime = challengeRecords[selectedStage][i].timestamp;
                byte oldRank = challengeRecords[selectedStage][i].rank;
                challengeRecords[selectedStage][i].distance = priority;
                challengeRecords[selectedStage][i].timestamp = timestamp;
                challengeRecords[selectedStage][i].rank = rank;
                priority = oldValue;
                timestamp = oldTime;
                rank = oldRank;
                if (!changed) {
                   changed = true;
                }
             } else if (rank == challengeRecords[selectedStage][i].rank && runScore > challengeRecords[selectedStage][i].distance) {
                oldValue = challengeRecords[selectedStage][i].distance;
                long oldTime = challengeRecords[selectedStage][i].timestamp;
                byte oldRank = challengeRecords[selectedStage][i].rank;
                challengeRecords[selectedStage][i].distance = priority;
                challengeRecords[selectedStage][i].timestamp = timestamp;
                challengeRecords[selectedStage][i].rank = rank;
                priority = oldValue;
                timestamp = oldTime;
                rank = oldRank;
                if (!changed) {
                   changed = true;
                }
             } else if (rank == challengeRecords[selectedStage][i].rank && runScore == challengeRecords[selectedStage][i].distance && timestamp < challengeRecords[selectedStage][i].timestamp) {
                oldValue = challengeRecords[selectedStage][i].distance;
                long oldTime = challengeRecords[selectedStage][i].timestamp;
                byte oldRank = challengeRecords[selectedStage][i].rank;
                challengeRecords[selectedStage][i].distance = priority;
                challengeRecords[selectedStage][i].timestamp = timestamp;
                challengeRecords[selectedStage][i].rank = rank;
                priority = oldValue;
                timestamp = oldTime;
                rank = oldRank;
                if (!changed) {
                   changed = true;
                }
             }
          }
          break;
       default:
          break;
       }

    }

    /**
     * Soft-key labels. Left shows "Skip" on the attract loop. Right shows "Exit" there and on the
     * title, "Skip" in story scenes, "Pause" or "Back" in a race depending on race.state, and
     * "Back" elsewhere.
     */
    public final void drawFooter() {
       backBuffer.setClip(0, 300, 240, 20);
       textPainter.setStyle(1);
       if (state == 0) {
          textPainter.drawText(backBuffer, "Skip", 3, 288, 20);
       }

       if (state != 4 && state != 0) {
          if (state == 8) {
             textPainter.drawText(backBuffer, "Skip", 240, 288, 24);
          } else if (state == 5) {
             if (race.state != 2) {
                textPainter.drawText(backBuffer, "Pause", 240, 288, 24);
             } else {
                textPainter.drawText(backBuffer, "Back", 240, 288, 24);
             }
          } else {
             textPainter.drawText(backBuffer, "Back", 240, 288, 24);
          }
       } else {
          textPainter.drawText(backBuffer, "Exit", 240, 288, 24);
       }

    }

    /**
     * nextInt() % bound lies between -(bound - 1) and bound - 1 and the sign is dropped, giving 0
     * to bound - 1; -17 with bound 5 gives -2, returned as 2, and a bound of 0 throws
     * ArithmeticException.
     */
    public static int randomInt(int bound) {
       int value = random.nextInt() % bound;
       return value < 0 ? -value : value;
    }

    /**
     * Starts a track unless that id is already current, so screens that all ask for the title
     * music keep it playing across state changes.
     */
    public final synchronized void playTrack(int trackId, int loops) {
       // Player.setLoopCount rejects 0, so 0 is turned into a single play.
       if (loops == 0) {
          loops = 1;
       }

       if (currentTrack != trackId) {
          stopMusic();

          try {
             switch(trackId) {
             case 11:
                midiStream = this.getClass().getResourceAsStream("/bgm/11.mid");
                player = Manager.createPlayer(midiStream, "audio/midi");
                break;
             case 12:
                midiStream = this.getClass().getResourceAsStream("/bgm/title.mid");
                player = Manager.createPlayer(midiStream, "audio/midi");
                break;
             case 13:
                midiStream = this.getClass().getResourceAsStream("/bgm/missionfail.mid");
                player = Manager.createPlayer(midiStream, "audio/midi");
                break;
             default:
                // Every id other than 11, 12 and 13 loads this one file.
                midiStream = this.getClass().getResourceAsStream("/bgm/new rax6.7.mid");
                player = Manager.createPlayer(midiStream, "audio/midi");
                break;
             }

             // The player must be realized before its VolumeControl can be fetched.
             player.realize();
             ((VolumeControl)player.getControl("VolumeControl")).setLevel(soundLevel * 15);
             player.setLoopCount(loops);
             player.start();
          } catch (Exception e) {
             e.printStackTrace();
          }

          // The id is recorded even when creating the player failed, so the same id is not retried
          // until the music is stopped.
          currentTrack = trackId;
          // lastTrack and loopCount let showNotify replay the track after a pause.
          lastTrack = currentTrack;
          loopCount = loops;
       }
    }

    /**
     * With no player the calls throw and the exception is ignored; the fields are cleared either
     * way.
     */
    public final void stopMusic() {
       try {
          player.stop();
          player.deallocate();
          player.close();
          midiStream = null;
       } catch (Exception e) {
       }

       lastTrack = -1;
       loopCount = 0;
       player = null;
       currentTrack = -1;
    }

    /**
     * Stops and closes the player but keeps lastTrack and loopCount, so showNotify restarts that
     * track from the beginning.
     */
    public final void pauseMusic() {
       try {
          player.stop();
          player.close();
       } catch (Exception e) {
       }

       player = null;
       currentTrack = -1;
    }

    /**
     * Steps cursorFrame 0, 1, 2, 0 on every fourth call: after a step the delay is 3 and three
     * more calls count it down, so at 50 ms frames each image shows for 200 ms.
     */
    private void advanceCursorFrame() {
       if (cursorFrameDelay <= 0) {
          cursorFrame = cursorFrame == 2 ? 0 : (byte)(cursorFrame + 1);
          cursorFrameDelay = 3;
       } else {
          --cursorFrameDelay;
       }
    }

    /**
     * Restarts timing from now, so neither the loop nor the race counts the hidden time. Music
     * resumes when none is playing, unless a race is in race state 2, 6 or 7.
     */
    public final void showNotify() {
       if (paused) {
          paused = false;
          lastFrameTime = frameClock = System.currentTimeMillis();
          race.currentTime = race.previousTime = lastFrameTime;
          if (currentTrack == -1 && player == null && (state != 5 || race.state != 2 && race.state != 6 && race.state != 7)) {
             playTrack(lastTrack, loopCount);
          }

       }
    }

    /**
     * Pauses the loop, drops every held key so none stays pressed after the canvas returns, and
     * releases the player.
     */
    public final void hideNotify() {
       if (!paused) {
          paused = true;
          RaceData.isAdvanceRequested = false;
          RaceData.isUpHeld = false;
          RaceData.isDownHeld = false;
          RaceData.isLeftHeld = false;
          RaceData.isRightHeld = false;
          RaceData.isFireHeld = false;
          RaceData.isLeftSoftHeld = false;
          RaceData.isRightSoftHeld = false;
          RaceData.isNum5Held = false;
          pauseMusic();
       }
    }

    // decimal digits of value, zero-padded to at least the given count
    public static String formatDigits(int value, int digits) {
       String result = "";

       // The loop runs at least digits times and continues while digits of value remain, so 1520
       // with 7 gives 0001520 and 12345678 with 7 keeps all eight digits.
       do {
          result = new StringBuffer().append(Integer.toString(value % 10)).append(result).toString();
          value /= 10;
       } while(--digits > 0 || value > 0);

       return result;
    }

    static {
       // One Random shared by every randomInt call.
       random = new Random();
    }
 }
