/*
 * Moves, collides and draws one roadside object, opponent or scenery piece in a pseudo-3D road
 * view. Here altitude is the screen y of the sprite's bottom edge, and it grows from the horizon
 * (the height of engine.bgA) toward the viewer. Each tick behave() runs a state machine keyed on
 * state and kind. In state 0 it tests overlap with the racer's hitBox or the world's pickup,
 * changes racer damage, speed, time and score through world, then moves the sprite with
 * updateAgainst or updateOnPath. Both movers call advance() to turn the racer-minus-sprite speed
 * into altitude steps, then pick one of five perspective frames from frameTable via setFrame.
 * paint() draws that frame from a shared sheet image.
 */
package NorriTor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * posX, posY, width and height come from Rect and are rewritten by setFrame on every move, so
 * overlaps always tests the size of the frame last chosen.
 */
public final class RacerSprite extends Rect {

   /**
    * frameX and frameY locate the current frame inside the sprite sheet; fracAltitude and
    * fracTravel hold the sixteenths that advance carries from one tick to the next.
    */
   private int frameX,
               frameY,
               fracAltitude,
               fracTravel;

   /**
    * altitude is the bottom edge on screen, since setFrame puts posY at altitude minus height; at
    * or above the horizon the movers hide the sprite. travel grows by speed/80 sixteenths per tick
    * and is only written in this class.
    */
   public int altitude,
              travel;

   /**
    * sway is the sideways position that the steering code clamps to -182..182. A speed of 0 makes
    * advance multiply altitude steps by level. health is only used by kind 9, which reset starts
    * at 50.
    */
   public int sway,
              speed,
              health;

   /**
    * scorePending lets addKindScore pay once, bonusReady lets a pass-through time bonus pay once,
    * and visible is false while the sprite sits at or above the horizon.
    */
   private boolean visible,
                scorePending,
                bonusReady,
                hasHit,
                useBaseScores;

   /**
    * Once done is true, behave returns at once and paint draws nothing, so the sprite is finished
    * until reset.
    */
   public boolean done;

   /**
    * state 0 is normal play, 1 flies back to the horizon, 2 speeds off (kinds 3, 9 and 24), and 3
    * is the explosion run of kind 9. kind picks the behaviour branch and the frameTable row; 90 to
    * 93 have no row.
    */
   public byte state,
               kind;
   /**
    * direction 0 means choose a new heading, 1 lowers sway and 2 raises it; waitTimer counts ticks
    * left in a heading or a dash; drawCount counts paints left of the hit flash; effectTimer and
    * effectCount pace and count kind 9's explosion bursts.
    */
   private byte direction,
                waitTimer,
                drawCount,
                effectTimer,
                effectCount;

   /**
    * level is 1..6 by 15-pixel depth bands below the horizon and scales stationary movement in
    * advance; frameIndex 0..4 selects the frame, 4 being the largest and nearest.
    */
   private int effectX,
               effectY,
               level,
               frameIndex;

   private RacerStage world;
   /**
    * Per-kind score values for kinds 0..29, read by addKindScore.
    */
   private static int []
      baseScores = {100, 100,   0,   0, 100, 100, 0, 0,   0, 0, 50,  100, 100, 100, 0,   0, 100, 100, 200, 100, 0,   0,  100, 200, 0,  0, 0, 50, 0, 0},
      altScores  = {150, 100,   0,   0, 100, 100, 0, 0,   0, 0, 100, 100, 150, 100, 0,   0, 50,  150, 200, 100, 0,   0,  150, 300, 0, 150, 0, 0, 0, 0};
   /**
    * reset sets the starting state.
    */
   public RacerSprite(byte kind, RacerStage world, boolean useBaseScores) {
      this.kind        = kind;
      this.useBaseScores = useBaseScores;
      this.world       = world;
      // reset branches on kind, so kind must already be assigned when it runs.
      reset();
   }
   /**
    * Gives a collided sprite its after-hit state: kinds 3 and 9 go to 2 and speed away, the listed
    * kinds go to 1 and fly back to the horizon, any other kind keeps its state.
    */
   private void resolveState() {
      switch (kind) {
         case 3:
         case 9:
            state = 2;
            break;
         case 0:
         case 1:
         case 4:
         case 10:
         case 11:
         case 12:
         case 16:
         case 17:
         case 18:
         case 22:
         case 23:
         case 25:
         case 28:
         case 29:
            state = 1;
            break;
      }
   }
   /**
    * altitude, sway and travel are left as they are, and kinds without a branch below keep their
    * speed, which is 0 on a new object. level 2 is the multiplier advance uses until a mover
    * assigns a band.
    */
   public final void reset() {
      level      = 2;
      state      = 0;
      done       = false;
      scorePending = true;
      bonusReady = true;
      visible    = true;
      hasHit     = false;
      direction  = 0;
      waitTimer  = 0;
      health     = 0;
      // Kinds 3 and 24 start at speed 1200 and kind 25 at 1400, while kind 9 starts stopped with
      // 50 health; kind 24 also opens a 30-tick heading so its first wander choice comes after 30
      // ticks.
      if ((this.kind == 3)) {
         speed        = 1200;
         fracAltitude = 0;
         fracTravel   = 0;
      } else if (this.kind == 9) {
         speed        = 0;
         health       = 50;
      } else if ((this.kind == 24)) {
         speed        = 1200;
         fracAltitude = 0;
         fracTravel   = 0;
         direction    = 0;
         waitTimer    = 30;
      } else if ((this.kind == 25)) {
         speed        = 1400;
         fracAltitude = 0;
         fracTravel   = 0;
      }
   }
   private void advance() {
      // Fixed point with 16 sub-steps: racer speed 2000 against sprite 1200 adds 10 per tick, so
      // altitude moves 0 then 1 (frac 20 becomes 4), about 10 pixels per 16 ticks. A faster sprite
      // gives a negative step and rises toward the horizon.
      fracAltitude += ((world.racer.speed - speed) / 80);
      // A stopped sprite moves level times the whole steps, so it rushes faster as it nears the
      // viewer; the division happens before the multiply, so leftover sixteenths are not scaled.
      if (this.speed == 0)
         altitude += (fracAltitude / 16 * level);
      else
         altitude += (fracAltitude / 16);
      // Keeps only the leftover sixteenths; Java's remainder keeps the sign, so upward movement
      // carries its fraction too.
      fracAltitude %= 16;
      fracTravel += (speed / 80);
      travel  += (fracTravel / 16);
      fracTravel %= 16;
   }
   final void updateAgainst(RacerCanvas engine, RacerStage world) {
      advance();
      // The early return leaves frame, position and level from the last visible tick.
      if (altitude <= engine.bgA.getHeight()) {
         visible = false;
         return;
      }
      visible = true;
      // The thresholds are fixed screen rows, not offsets from the horizon: altitude 150 picks
      // frame 2, 190 picks frame 4.
      if (altitude >= 183)
         frameIndex = 4;
      else if (altitude >= 161)
         frameIndex = 3;
      else if (altitude >= 143)
         frameIndex = 2;
      else if (altitude >= 128)
         frameIndex = 1;
      else
         frameIndex = 0;
      // setFrame runs first so width is the new frame's width; posX is then replaced to centre the
      // sprite on sway plus world.lateralOffset.
      setFrame(sway, altitude);
      posX = sway + world.lateralOffset - (width/2);
      // Example: horizon 100 and altitude 140 gives level 3, since 140 is below 145 but not below
      // 130.
      if (altitude < engine.bgA.getHeight() + 15)
         level = 1;
      else if (altitude < engine.bgA.getHeight() + 30)
         level = 2;
      else if (altitude < engine.bgA.getHeight() + 45)
         level = 3;
      else if (altitude < engine.bgA.getHeight() + 60)
         level = 4;
      else if (altitude < engine.bgA.getHeight() + 75)
         level = 5;
      else
         level = 6;
   }
   private void updateOnPath(Road track, RacerCanvas engine) {
      // idx is 0 at 120 pixels below the horizon and grows by one per two pixels toward it, at
      // most 59 for a visible sprite.
      int idx = 0;
      advance();
      if (altitude <= engine.bgA.getHeight()) {
         visible = false;
         return;
      }
      visible = true;
      // Find curve point based on how close the altitude is to the horizon
      idx = ((engine.bgA.getHeight() + 120) - altitude) / 2;
      if (altitude >= 183)
         frameIndex = 4;
      else if (altitude >= 161)
         frameIndex = 3;
      else if (altitude >= 143)
         frameIndex = 2;
      else if (altitude >= 128)
         frameIndex = 1;
      else
         frameIndex = 0;
      int refX = 0,
          curveX = 0;
      // The term idx*|sway+offsetX|/65 pulls distant sprites toward column 120. Example:
      // sway+offsetX = -65 at 60 pixels below the horizon gives idx 30, so refX = 55 + 30 = 85
      // instead of 55.
      if ((120 + sway + track.offsetX) < 120)
         refX = 120 + sway + track.offsetX + (idx * Math.abs(120 + sway + track.offsetX - 120) / 65);
      else
         refX = 120 + sway + track.offsetX - (idx * Math.abs(120 + sway + track.offsetX - 120) / 65);
      // Below 120 pixels under the horizon idx turns negative, and the first curve sample is used
      // instead of indexing below zero.
      if (idx >= 0)
         curveX = refX + track.curveY[idx] - 120;
      else
         curveX = refX + track.curveY[0] - 120;
      // Unlike updateAgainst, posX is left as curveX and is not centred by half the width.
      setFrame(curveX, altitude);
      if (altitude < engine.bgA.getHeight() + 15) {
         level = 1;
      } else if (altitude < engine.bgA.getHeight() + 30) {
         level = 2;
      } else if (altitude < engine.bgA.getHeight() + 45) {
         level = 3;
      } else if (altitude < engine.bgA.getHeight() + 60) {
         level = 4;
      } else if (altitude < engine.bgA.getHeight() + 75) {
         level = 5;
      } else
         level = 6;
   }
   /**
    * Runs one tick for this sprite; after a state-0 branch finishes, the sprite has usually been
    * moved by exactly one mover call.
    */
   public final void behave() {
      int base = 0, offset = 0;
      if (done)
         return;
      if (state == 0) switch (kind) {
         case 0:
         case 1:
         case 4:
         case 10:
         case 11:
         case 12:
         case 16:
         case 17:
         case 18:
         case 22:
         case 23:
         case 28:
         case 29:
            // pickupType 99 marks that no pickup is live, so a stale pickup reference is ignored.
            if ((world.pickup != null) && (world.pickupType != 99) && overlaps(world.pickup)) {
               resolveState();
               addKindScore(world.racer, world);
               // Only a type-0 pickup is used up on its first target; other types stay live and
               // can strike more sprites.
               if (world.pickupType == 0) {
                  world.pickup     = null;
                  world.pickupType = 99;
               }
               // Example: kind 11 adds 5000 time, while kinds 0, 16 and 29 add 10000 and kind 16
               // also counts a kill.
               switch (kind) {
                  case 1:
                  case 4:
                  case 10:
                  case 11:
                  case 12:
                  case 17:
                  case 18:
                  case 22:
                  case 23:
                  case 28:
                     world.addTime(5000);
                     break;
                  default:
                     if (kind == 16)
                       world.addKillCount();
                     world.addTime(10000);
                     break;
               }
            } else if (overlaps(world.racer.hitBox) & (world.racer.state != 1)) {
               resolveState();
               if (kind == 10)
                  world.racer.takeDamage(10);
               else
                  world.racer.takeDamage(1000);
               addKindScore(world.racer, world);
               if (world.racer.active) {
                  switch (kind) {
                     case 1:
                     case 4:
                     case 10:
                     case 11:
                     case 12:
                     case 17:
                     case 18:
                     case 22:
                     case 23:
                     case 28:
                        world.addTime(5000);
                        break;
                     case 16:
                        world.addTime(10000);
                        world.addKillCount();
                        break;
                     default:
                        world.addTime(10000);
                        break;
                  }
               }
            } else if (overlaps(world.racer.hitBox) & (world.racer.state == 1)) {
               addKindScore(world.racer, world);
               if (world.racer.active & bonusReady) {
                  if (kind == 16)
                     world.desperadoCount++;
                  switch (kind) {
                     case 1:
                     case 4:
                     case 10:
                     case 11:
                     case 12:
                     case 17:
                     case 18:
                     case 22:
                     case 23:
                     case 28:
                        world.addTime(5000);
                        break;
                     default:
                        world.addTime(10000);
                        break;
                  }
                  bonusReady = false;
               }
               base = world.engine.bgA.getHeight();
               // Since posY is altitude minus height, this retires the sprite once its top edge
               // has reached 120 pixels below the horizon.
               if (altitude >= base + 120 + height) {
                  done = true;
                  return;
               }
               // stageId 3 and 6 place sprites without the curve; other stages follow the track.
               if (world.stageId == 3 || world.stageId == 6)
                  updateAgainst(world.engine, world);
               else
                  updateOnPath(world.track, world.engine);
            } else {
               base = world.engine.bgA.getHeight();
               if (altitude >= base + 120 + height) {
                  done = true;
                  return;
               }
               if (world.stageId == 3 || world.stageId == 6)
                  updateAgainst(world.engine, world);
               else
                  updateOnPath(world.track, world.engine);
            }
            break;
         // Kind 24 has no retire test in state 0; on contact it either dashes with state 2 or pays
         // a one-off 15000 time bonus.
         case 24:
            if (overlaps(world.racer.hitBox)) {
               // Five ticks of state 2 run at speed 5000, after which state 2 restores speed 1200
               // and state 0.
               if (world.racer.state != 1) {
                  world.racer.takeDamage(1000);
                  state = 2;
                  waitTimer = 5;
               } else if ((world.racer.state == 1) && (world.racer.active) && (bonusReady)) {
                  world.addTime(15000);
                  bonusReady = false;
               }
            }
            updateAgainst(world.engine, world);
            base = world.engine.bgA.getHeight();
            // Wandering only happens below the horizon, two pixels per tick along the current
            // heading.
            if (altitude > base) {
               if ((direction == 2) && (waitTimer > 0))
                  sway += 2;
               else if ((direction == 1) && (waitTimer > 0))
                  sway -= 2;
               waitTimer--;
               if (sway < -182)
                  sway = -182;
               if (sway > 182)
                  sway = 182;
               if (waitTimer == 0) {
                  // Example: a roll of 60 picks direction 1; at either clamp the heading is forced
                  // back inward whatever the roll.
                  offset = RacerCanvas.randomInt(100);
                  if (sway == (-182))
                     direction = 2;
                  else if (sway == 182)
                     direction = 1;
                  else
                     if (offset < 50)
                        direction = 0;
                     else if (offset < 75)
                        direction = 1;
                     else
                        direction = 2;
                  waitTimer = 30;
               }
            }
         break;
         // Touching one of these kinds outside racer state 1 calls racer.accelerate and ends the
         // sprite, after one last move.
         case 2:
         case 6:
         case 7:
         case 15:
         case 20:
         case 21:
         case 26:
            if (overlaps(world.racer.hitBox) & (world.racer.state != 1)) {
               world.racer.accelerate();
               done = true;
               if (world.stageId == 3 || world.stageId == 6)
                  updateAgainst(world.engine, world);
               else
                  updateOnPath(world.track, world.engine);
            } else {
               base = world.engine.bgA.getHeight();
               if (altitude >= base + 120 + height) {
                  done = true;
                  return;
               }
               if (world.stageId == 3 || world.stageId == 6)
                  updateAgainst(world.engine, world);
               else
                  updateOnPath(world.track, world.engine);
            }
            break;
         // Obstacle kinds knock the racer back and end on the first touch, since done is set
         // whatever branch ran.
         case 5:
         case 8:
         case 13:
         case 14:
         case 19:
         case 27:
            if (overlaps(world.racer.hitBox) & (world.racer.state != 1)) {
               addKindScore(world.racer, world);
               if (((kind == 5) || (kind == 13)) && (hasHit == false)) {
                  world.racer.knockBack(500, 3);
                  hasHit = true;
               } else if ((kind == 19) || ((kind == 27) && (hasHit == false))) {
                  world.racer.knockBack(1000, 3);
                  hasHit = true;
               } else if ((kind == 8) || ((kind == 14) && (hasHit == false))) {
                  // Example: racer speed 2000 gives a second argument of 2000/20/2 = 50.
                  world.racer.knockBack(0, (world.racer.speed/20)/2);
                  if (world.stageId == 7)
                     world.addScore(5);
                  world.addTime(10000);
               }
               done = true;
            } else {
               base = world.engine.bgA.getHeight();
               if (altitude >= base + 120 + height) {
                  done = true;
                  return;
               }
               if (world.stageId == 3 || world.stageId == 6)
                  updateAgainst(world.engine, world);
               else
                  updateOnPath(world.track, world.engine);
           }
         break;
         case 25:
            /*
            * Only drives forward while between the horizon and 50 pixels below it.
            */
            if (altitude < world.engine.bgA.getHeight())
               speed = 0;
            else {
               if (altitude > (world.engine.bgA.getHeight() + 50))
                  speed = 0;
               else
                  speed = 1400;
            }
            /*
            * Steer sideways while close to the horizon
            */
            if (altitude < (world.engine.bgA.getHeight() + 30)) {
               if (waitTimer == 0)
                  direction = 0;
               // A fresh heading aims at the racer: 2 raises sway when this sprite is left of the
               // racer's posX, else 1; it is held for 30 ticks.
               if (direction == 0) {
                  if (posX < world.racer.posX)
                     direction = 2;
                  else
                     direction = 1;
                  waitTimer = 30;
               }
               // The else branch also runs when waitTimer is not positive, so sway then falls by
               // 5.
               if ((direction == 2) && (waitTimer > 0)) {
                  sway += 5;
                  waitTimer--;
               } else {
                  sway -= 5;
                  waitTimer--;
               }
               if (sway < -182)
                  sway = -182;
               if (sway > 182)
                  sway = 182;
            }

            // Ramming a racer in state 0 damages it and resolves this sprite; a racer in state 1
            // that is active earns a one-off bonus; racer states other than 0 and 1 earn the bonus
            // and resolve.
            if (overlaps(world.racer.hitBox)) {
               if (world.racer.state == 0) {
                  world.racer.takeDamage(1000);
                  resolveState();
               } else if ((world.racer.state == 1) && world.racer.active) {
                  if (bonusReady) {
                     world.addTime(10000);
                     bonusReady = false;
                  }
               } else if (world.racer.state != 1) {
                  if (bonusReady) {
                     world.addTime(10000);
                     bonusReady = false;
                  }
                  resolveState();
               }
               addKindScore(world.racer, world);
            }
            // Kind 25 always follows the road curve and retires only once altitude passes 120
            // below the horizon, tested after the move.
            updateOnPath(world.track, world.engine);
            if (altitude > world.engine.bgA.getHeight() + 120) {
               done = true;
               return;
            }

         break;
         // Kind 9 loses health to pickups and racer hits, speeds off when hit or passed, and
         // explodes in state 3 when health reaches 0.
         case 9:
            if ((world.pickup != null) && (world.pickupType != 99) && overlaps(world.pickup)) {
               // Damage depends on the racer's state through Racer.offsets.
               health -= Racer.offsets[world.racer.state];
               hasHit   = true;
               // Defeat turns off world steering and spawning; the state-3 branch turns them back
               // on after the last burst.
               if (health <= 0) {
                  health  = 0;
                  state   = 3;
                  world.steeringEnabled = false;
                  world.spawnEnabled = false;
                  effectTimer = 0;
               } else {
                  // A surviving hit starts a new random pickup, flashes explAImage for 3 paints
                  // and sends the sprite off in state 2 at speed 2000.
                  world.startPickup((byte) RacerCanvas.randomInt(4));
                  drawCount = 3;
                  resolveState();
                  speed = 2000;
                  if (world.stageId == 3 || world.stageId == 6)
                     updateAgainst(world.engine, world);
                  else
                     updateOnPath(world.track, world.engine);
               }
               if (world.pickupType == 0) {
                  world.pickup     = null;
                  world.pickupType = 99;
               }
               // Returning here skips movement and the racer check for this tick.
               return;
            }
            // Once passed, state 2 adds 1000 speed per tick until altitude drops below -300, then
            // stops in state 0 so the sprite comes back down from above the screen.
            if (altitude >= world.engine.bgA.getHeight() + 120 + height) {
               state   = 2;
               speed   = 2000;
               if (world.stageId == 3 || world.stageId == 6)
                  updateAgainst(world.engine, world);
               else
                  updateOnPath(world.track, world.engine);
            } else {
               // Within 30 pixels below the horizon it cruises at 1000; deeper it stops, so the
               // racer closes on it with the level multiplier.
               if ((altitude >= world.engine.bgA.getHeight()) && (speed == 0))
                  speed = 1000;
               if (altitude < (world.engine.bgA.getHeight() + 30)) {
                  if (waitTimer == 0)
                     direction = 0;
                  if (direction == 0) {
                     // Near the horizon it steers toward -world.tilt in 30-tick runs of 5 pixels.
                     if (sway < -world.tilt)
                        direction = 2;
                     else
                        direction = 1;
                     waitTimer = 30;
                  }
                  if ((direction == 2) && (waitTimer > 0)) {
                     sway += 5;
                     waitTimer--;
                  } else {
                     sway -= 5;
                     waitTimer--;
                  }
                  if (sway < -182)
                     sway = -182;
                  if (sway > 182)
                     sway = 182;
               } else {
                  speed = 0;
               }
               if (world.stageId == 3 || world.stageId == 6)
                  updateAgainst(world.engine, world);
               else
                  updateOnPath(world.track, world.engine);
            }
            // This racer check comes after the move, so a hit that moves the sprite again advances
            // it twice in one tick.
            if (overlaps(world.racer.hitBox)) {
               // A racer in state 0 ramming it takes 500 damage and deals 10; if that defeats it,
               // racer.progress is stored as distanceTravelled before the explosion.
               if (world.racer.state == 0) {
                  world.racer.takeDamage(500);
                  health -= 10;
                  if (health <= 0) {
                     health   = 0;
                     world.distanceTravelled = world.racer.progress;
                     state    = 3;
                     effectTimer = 0;
                     return;
                  }
                  world.startPickup((byte) RacerCanvas.randomInt(4));
                  resolveState();
                  speed = 2000;
                  if (world.stageId == 3 || world.stageId == 6)
                     updateAgainst(world.engine, world);
                  else
                     updateOnPath(world.track, world.engine);
               } else if ((world.racer.state == 3) || (world.racer.state == 2) || (world.racer.state == 7)) {
                  health -= Racer.offsets[world.racer.state];
                  hasHit   = true;
                  if (health <= 0) {
                     health   = 0;
                     state    = 3;
                     world.steeringEnabled = false;
                     world.spawnEnabled = false;
                     effectTimer = 0;
                     return;
                  }
                  world.startPickup((byte) RacerCanvas.randomInt(4));
                  drawCount = 3;
                  resolveState();
                  speed = 2000;
                  if (world.stageId == 3 || world.stageId == 6)
                     updateAgainst(world.engine, world);
                  else
                     updateOnPath(world.track, world.engine);
               }
            }
         break;
         // Kind 3 homes like kind 25 but at speed 800 in a 30-pixel window; a ram moves it to
         // state 2, where it speeds off.
         case 3:
             /*
             * Only moves forward while between the horizon and 30 pixels below it.
             */
             if (altitude < world.engine.bgA.getHeight())
                speed = 0;
             else {
                if (altitude > (world.engine.bgA.getHeight() + 30))
                   speed = 0;
                else
                   speed = 800;
             }
             /*
             * Steer sideways while close to the horizon
             */
             if (altitude < (world.engine.bgA.getHeight() + 30)) {
                if (waitTimer == 0)
                   direction = 0;
                if (direction == 0) {
                   if (posX < world.racer.posX)
                      direction = 2;
                   else
                      direction = 1;
                   waitTimer = 30;
                }
                if ((direction == 2) && (waitTimer > 0)) {
                   sway += 5;
                   waitTimer--;
                } else {
                   sway -= 5;
                   waitTimer--;
                }
                if (sway < -182)
                   sway = -182;
                if (sway > 182)
                   sway = 182;
             }

             if (overlaps(world.racer.hitBox)) {
                if (world.racer.state == 0) {
                   world.racer.takeDamage(1000);
                   resolveState();
                } else if ((world.racer.state == 1) && world.racer.active) {
                   if (bonusReady) {
                      world.addTime(10000);
                      bonusReady = false;
                   }
                }
                addKindScore(world.racer, world);
             }
             updateOnPath(world.track, world.engine);
             if (altitude > world.engine.bgA.getHeight() + 120) {
                done = true;
                return;
             }

         break;
         // Scenery kinds only move and retire.
         case 90:
         case 91:
         case 92:
         case 93:
            base = world.engine.bgA.getHeight();
            if (altitude >= base + 120 + height) {
               done = true;
               return;
            }
            if (world.stageId == 3 || world.stageId == 6)
               updateAgainst(world.engine, world);
            else
               updateOnPath(world.track, world.engine);
         break;
      }
      else if (state == 1) {
         // Each tick lifts the sprite 10 pixels until it reaches the horizon and ends; posX is
         // kept, so it rises straight up.
         switch (kind) {
            case 0:
            case 1:
            case 4:
            case 10:
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 22:
            case 23:
            case 25:
            case 28:
            case 29:
               if (altitude <= world.engine.bgA.getHeight())
                  done = true;
               else
                  altitude -= 10;
            break;
         }
         if (altitude >= 183)
            frameIndex = 4;
         else if (altitude >= 161)
            frameIndex = 3;
         else if (altitude >= 143)
            frameIndex = 2;
         else if (altitude >= 128)
            frameIndex = 1;
         else
            frameIndex = 0;
         setFrame(posX, altitude);
      } else if (state == 2) {
         switch (kind) {
            case 3:
               if (altitude < world.engine.bgA.getHeight()) {
                  done = true;
                  return;
               }
               // Speed grows by 1000 per tick, so the sprite accelerates back over the horizon and
               // ends there.
               speed += 1000;
               updateOnPath(world.track, world.engine);
            break;
            case 9:
               // -300 is far above the screen, giving kind 9 a pause before state 0 returns it.
               if (altitude < -300) {
                  speed = 0;
                  state = 0;
                  break;
               }
               speed += 1000;
               updateOnPath(world.track, world.engine);
            break;
            case 24:
               // waitTimer runs the 5000-speed dash set by a collision; at 0 the sprite returns to
               // state 0 at speed 1200.
               if (waitTimer == 0) {
                  speed = 1200;
                  state = 0;
               } else {
                  speed = 5000;
               }
               waitTimer--;
               updateAgainst(world.engine, world);
            break;
         }
      } else if (state == 3) {
         switch (kind) {
            case 9:
               // A new burst starts at a random point around the sprite box whenever the last
               // one's 5 ticks run out, up to 8 bursts; after the eighth the sprite ends and
               // spawning and steering resume.
               if ((effectTimer <= 0) & (effectCount < 8)) {
                  effectX = posX + RacerCanvas.randomInt(width) - 5;
                  effectY = posY + RacerCanvas.randomInt(height) - 5;
                  effectTimer = 5;
                  effectCount++;
               } else if (effectCount >= 8) {
                  done = true;
                  world.spawnEnabled = true;
                  world.steeringEnabled = true;
               }
               if (!done & (effectTimer > 0))
                  effectTimer--;
         }
      }
   }
   /**
    * Loads the frame's sheet rectangle, then places the sprite so its bottom edge sits at y.
    */
   private void setFrame(int x, int y) {
      // frameTable has rows only for kinds 0..29; other kinds keep their previous frame fields
      // unless set below.
      if (kind <= 29) {
         frameX      = frameTable[kind][frameIndex][0];
         frameY      = frameTable[kind][frameIndex][1];
         width       = frameTable[kind][frameIndex][2];
         height      = frameTable[kind][frameIndex][3];
      }
      switch (kind) {
         case 91:
         case 92:
         case 93:
            {
               frameX  = 0;
               frameY  = 0;
               width   = 44;
               height  = 120;
               // Left of column 120 the piece is shifted left by its width so it stands outside x
               // rather than over it.
               if (x < 120)
                  x -= width;
            }
         break;
      }
      posX       = x;
      posY       = y - height;
   }
   /**
    * Sets the clip to the sprite rectangle and leaves it changed for later drawing.
    */
   public final void paint(Graphics g, Image image) {
      if (!visible)
         return;
      if ((done == true))
         return;
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.setClip(posX, posY, width, height);
      if (kind >= 90) {
         g.drawImage(image, posX, posY - frameY, 20);
         return;
      }
      // Offsetting by the frame's sheet position makes only that frame show through the clip.
      g.drawImage(image, posX - frameX, posY - frameY, 20);
      switch (kind) {
         case 9:
            if (state == 3) {
               // Each burst shows explBImage while effectTimer is above 4 and explCImage
               // afterwards.
               if (effectTimer > 4) {
                  g.setClip(effectX, effectY, world.engine.explBImage.getWidth(), world.engine.explBImage.getHeight());
                  g.drawImage(world.engine.explBImage, effectX, effectY, 20);
               } else {
                  g.setClip(effectX, effectY, world.engine.explCImage.getWidth(), world.engine.explCImage.getHeight());
                  g.drawImage(world.engine.explCImage, effectX, effectY, 20);
               }
            } else if (drawCount > 0) {
               g.drawImage(world.engine.explAImage, posX + 5, posY + 5, 20);
               drawCount--;
            }
         break;
      }
   }
   /**
    * Adds this kind's score once per sprite; scorePending blocks repeats. The score is doubled
    * when racer.state is not 0. Example: kind 18 gives 200, or 400. kind must be 0..29 to index
    * the tables.
    */
   private void addKindScore(Racer racer, RacerStage world) {
      // Cleared at the end; only reset sets scorePending true again.
      if (scorePending == false)
         return;
      if (racer.state == 0) {
         // When useBaseScores is true, baseScores is read; otherwise altScores.
         if (useBaseScores)
            world.addScore(baseScores[kind]);
         else
            world.addScore(altScores[kind]);
      } else {
         if (useBaseScores)
            world.addScore((baseScores[kind] << 1));
         else
            world.addScore((altScores[kind] << 1));
      }
      scorePending = false;
   }
   /**
    * Indexed [kind][frameIndex] as {sheetX, sheetY, width, height}; frame sizes grow from 0 to 4,
    * e.g. kind 0 runs from 15x16 to 49x60.
    */
   public static int [][][]frameTable = {{{22, 42, 15, 16}, {78, 32, 23, 26}, {134, 22, 30, 36}, {193, 14, 35, 44}, {251, 0, 49, 60}}, {{13, 74, 12, 10}, {49, 72, 16, 16}, {83, 67, 24, 24}, {117, 63, 31, 31}, {152, 58, 38, 40}}, {{11, 112, 6, 6}, {43, 111, 10, 8}, {70, 109, 18, 12}, {99, 107, 26, 17}, {127, 104, 32, 21}}, {{22, 44, 16, 16}, {77, 34, 26, 26}, {133, 24, 34, 36}, {189, 16, 40, 44}, {244, 1, 54, 59}}, {{16, 76, 6, 6}, {52, 73, 11, 12}, {85, 68, 21, 22}, {120, 64, 28, 30}, {154, 60, 36, 38}}, {{10, 113, 7, 6}, {42, 112, 10, 9}, {71, 110, 18, 12}, {99, 108, 26, 16}, {128, 103, 33, 21}}, {{14, 146, 4, 4}, {45, 143, 6, 8}, {74, 139, 12, 15}, {104, 135, 17, 22}, {133, 131, 23, 29}}, {{11, 22, 5, 5}, {43, 19, 8, 9}, {72, 15, 15, 15}, {101, 9, 22, 21}, {129, 3, 28, 27}}, {{16, 20, 6, 4}, {51, 19, 12, 7}, {84, 18, 22, 13}, {118, 17, 30, 17}, {152, 16, 38, 22}}, {{22, 42, 16, 16}, {77, 32, 26, 26}, {132, 22, 35, 36}, {187, 14, 44, 44}, {240, 0, 60, 58}}, {{16, 75, 6, 6}, {52, 72, 11, 12}, {84, 67, 21, 22}, {119, 63, 28, 30}, {153, 59, 36, 38}}, {{15, 113, 8, 8}, {50, 111, 13, 12}, {84, 105, 22, 23}, {118, 102, 30, 31}, {151, 98, 40, 37}}, {{21, 33, 16, 17}, {77, 26, 25, 24}, {132, 18, 35, 31}, {189, 12, 44, 39}, {241, 0, 59, 49}}, {{16, 67, 5, 6}, {51, 63, 12, 11}, {84, 60, 22, 19}, {118, 57, 30, 26}, {153, 54, 37, 32}}, {{14, 103, 7, 8}, {49, 101, 13, 12}, {83, 96, 22, 22}, {118, 93, 30, 28}, {153, 90, 37, 34}}, {{13, 140, 6, 7}, {43, 140, 10, 7}, {72, 138, 16, 12}, {100, 137, 23, 14}, {128, 133, 32, 21}}, {{16, 16, 5, 6}, {52, 13, 9, 12}, {87, 8, 18, 22}, {121, 4, 24, 30}, {157, 0, 29, 38}}, {{16, 55, 6, 6}, {51, 51, 12, 12}, {84, 46, 22, 22}, {118, 42, 30, 30}, {152, 38, 38, 38}}, {{16, 15, 6, 5}, {51, 13, 12, 10}, {83, 9, 23, 18}, {118, 6, 30, 24}, {152, 1, 38, 30}}, {{13, 49, 4, 3}, {43, 48, 8, 6}, {71, 46, 16, 12}, {99, 44, 24, 17}, {128, 42, 30, 21}}, {{14, 79, 4, 4}, {44, 77, 8, 8}, {73, 73, 14, 16}, {102, 69, 20, 24}, {131, 65, 26, 32}}, {{14, 135, 4, 4}, {44, 133, 8, 8}, {72, 129, 16, 16}, {100, 125, 24, 24}, {128, 121, 32, 32}}, {{16, 100, 6, 5}, {51, 97, 12, 10}, {84, 93, 22, 18}, {118, 90, 30, 25}, {152, 87, 38, 31}}, {{17, 62, 5, 6}, {53, 58, 10, 12}, {87, 53, 18, 22}, {123, 49, 24, 30}, {159, 45, 30, 39}}, {{22, 19, 16, 10}, {77, 16, 26, 16}, {129, 11, 36, 22}, {187, 6, 44, 26}, {240, 0, 60, 34}}, {{21, 34, 20, 17}, {77, 26, 28, 25}, {131, 18, 39, 33}, {189, 14, 43, 36}, {242, 0, 57, 50}}, {{12, 96, 7, 7}, {42, 94, 10, 10}, {71, 90, 16, 18}, {101, 86, 21, 26}, {130, 83, 30, 32}}, {{13, 64, 6, 6}, {43, 61, 10, 12}, {71, 58, 18, 18}, {99, 55, 26, 25}, {127, 50, 34, 34}}, {{11, 179, 16, 16}, {66, 175, 26, 24}, {121, 170, 37, 33}, {176, 165, 45, 42}, {228, 159, 61, 56}}, {{11, 159, 15, 18}, {66, 156, 25, 26}, {123, 149, 32, 36}, {178, 145, 41, 44}, {234, 138, 53, 58}}};
}
