/*
 * Simulates and renders one racer on a fixed 240-pixel-high play area. update() is called once per
 * tick to animate it, move it along the owning RacerStage's track and refill nitro, and draw()
 * paints it from the engine's sprite sheets. startAction(), takeDamage(), accelerate() and
 * knockBack() change speed, state and timers between ticks, and update() then carries those
 * changes out. State 0 is the normal run, state 1 is a rise-and-fall arc driven by moveTarget and
 * moveCount, and states 2 to 7 last until stateTimer counts down to zero. setType() must run
 * before the first tick, and the constructor does this with type 0.
 */
package NorriTor;

import javax.microedition.lcdui.Graphics;

public final class Racer extends Rect {

    public static final byte[] offsets = new byte[]{0, 0, 30, 15, 40, 15, 30, 20};
    /**
     * progress counts toward game.goalDistance and stops growing once it reaches it. distance is
     * the position along the track loop and is lowered on wrap-around.
     */
    int progress;
    int distance;
    int speed;
    byte lane;
    /**
     * Carries the speed remainder between ticks: each tick adds speed / 80, and only whole
     * multiples of 16 move the racer.
     */
    private int subDistance;
    private int srcX;
    private int srcY;
    int frameWidth;
    private int frameHeight;
    private int frameIndex;
    private int maxSpeed;
    private int accel;
    /**
     * moveTarget is how many pixels the state-1 arc rises, and moveCount is the current height
     * above the ground line. moving stays true while the racer is still rising.
     */
    private int moveTarget;
    private int moveCount;
    private boolean moving;
    /**
     * 0 is normal running and 1 is the arc. States 2 to 7 are set by startAction() from kind and
     * end when stateTimer reaches zero.
     */
    byte state;
    byte kind;
    boolean boosting;
    boolean active;
    private Rect bodyBox;
    Rect hitBox;
    private byte blinkTimer;
    byte bumpTimer;
    private byte animTick;
    private byte animFrame;
    private RacerStage game;
    /**
     * Frame cooldown: it is reset to 35 when a frame advances and lowered each tick by an amount
     * that grows with speed.
     */
    private int cooldown;
    /**
     * Nitro gauge from 0 to 1000, refilled in update() and emptied by startAction().
     */
    public int nitro;
    public int stateTimer;
    public int ticks;
    private byte frameCycle;

    public Racer(final RacerStage owner) {
        game = owner;
        bodyBox = new Rect();
        hitBox = new Rect();
        setType((byte) 0);
    }

    /**
     * Starts the arc unless the racer is already in it. A positive amount is ignored unless the
     * racer is in state 0, while an amount of 0 is accepted from any state. delay is used as the
     * rise height in pixels, and speed drops by amount but is kept at least 1.
     */
    final void knockBack(final int amount, final int delay) {
        if (amount > 0 && state != 0x00) {
            return;
        }
        if (state != 1) {
            state = 1;
            speed -= amount;
            moveTarget = delay;
            moveCount = 0;
            moving = true;
            stateTimer = 0;
            active = false;
            if (speed < 0) {
                speed = 1;
            }
        }
    }

    /**
     * Starts the special action of the current kind, then sets active and empties nitro. For kind
     * 1 the rise height is speed / 40, so speed 1320 gives 33 pixels. Kinds 3 to 5 also start a
     * pickup on the stage. Kind 7 goes through knockBack(), which clears active, but the line
     * after the switch sets it again.
     */
    final void startAction() {
        switch (kind) {
            case 0:
                state = 0x02;
                lane = 0;
                stateTimer = 70;
                break;

            case 1:
                state = 0x01;
                moveTarget = (speed / 20) / 2;
                moveCount = 0;
                moving = true;
                break;

            case 2:
                state = 0x03;
                lane = 0;
                stateTimer = 40;
                frameCycle = 0;
                break;


            case 3:
                state = 0x04;
                lane = 0;
                stateTimer = 16;
                game.startPickup((byte) 0x01);
                break;

            case 4:
                state = 0x05;
                lane = 0;
                stateTimer = 16;
                game.startPickup((byte) 0x00);
                break;

            case 5:
                state = 0x06;
                lane = 0;
                stateTimer = 16;
                game.startPickup((byte) 0x01);
                break;

            case 6:
                state = 0x07;
                stateTimer = 100;
                break;

            case 7:
                knockBack(0, (speed / 20) / 2);
                break;
        }
        active = true;
      
        nitro = 0;
        // Stages 1 and 2 get no message; the same guard recurs in takeDamage() and accelerate().
        if (game.stageId != 1 && game.stageId != 2) {
            game.showRandomMessage(3);
        }
    }

    /**
     * Only a racer in state 0 loses speed, starts the 20-tick blink and restarts ticks. Speed is
     * clamped at 0 in any state.
     */
    final void takeDamage(final int amount) {
        if (state == 0x00) {
            speed -= amount;
            blinkTimer = 20;
            ticks = 0;
            if (game.stageId != 1 && game.stageId != 2) {
                game.showRandomMessage(6);
            }
        }
        if (speed < 0) {
            speed = 0;
        }
    }

    /**
     * Ignored mid-arc. Adds a fifth of the gap to maxSpeed + 500, so speed 1000 with maxSpeed 1320
     * gains 164 and reaches 1164. Any excess over maxSpeed lasts until update() clamps it. It also
     * starts the 20-tick dust effect and increments the stage's meatCollected.
     */
    final void accelerate() {
        if (state == 0x01) {
            return;
        }
        speed += ((maxSpeed + (500) - speed) / 5);
        bumpTimer = 20;
        animTick = 0;
        game.meatCollected++;
        if (game.stageId != 1 && game.stageId != 2) {
            game.showRandomMessage(0);
        }
    }

    final void reset() {
        state = 0x00;
        lane = 0;
        active = false;
        bumpTimer = 0;
    }

    /**
     * Resets every per-race field and derives the limits from RaceData. maxSpeed is 1320 + 240 ×
     * jumpLevels[id], and accel is 180 − 20 × speedLevels[id]; a smaller accel closes the gap to
     * maxSpeed faster. The 60×60 frame puts posX at 90 and posY at 177, the ground line that the
     * arc returns to.
     */
    final void setType(final byte id) {
        kind = id;
        // Reset racer attributes for the selected type id
        speed = 0x00;
        distance = 0x00;
        progress = 0x00;
        subDistance = 0x00;
        blinkTimer = 0x00;
        bumpTimer = 0x00;
        animTick = 0x00;
        animFrame = 0x00;
        nitro = 0x00;
        ticks = 0x00;
        srcX = 0x00;
        srcY = 0x00;
        lane = 0x00;
        frameIndex = 0x00;
        state = 0x00;
        boosting = false;
        active = false;
        cooldown = 0x00;
        frameWidth = 60;
        frameHeight = 60;
        width = frameWidth;
        height = frameHeight;
        posX = 120 - (frameWidth / 2);
        posY = (240 - frameHeight) - 3;
        maxSpeed = 1320 + ((RaceData.jumpLevels[id] * 240));
        accel = 180 - ((RaceData.speedLevels[id] * 20));
    }

    /**
     * Returns true on ticks where the frame cooldown has expired, which are also the ticks where
     * the running frame advances.
     */
    public final boolean update() {
        boolean res = false;
        // Frame rate follows speed. At speed 1200 the cooldown goes 35 − 18 = 17, then −1, so a
        // frame advances every second call. At 500 or less it takes four calls, and above 1500 a
        // frame advances on every call.
        if (cooldown <= 0) {
            if (state == 0x00 || state == 0x02 || state == 0x03 || state == 0x04 || state == 0x07 || state == 0x05) {
                // Cycles through columns 0 to 3 of the sheet. lane picks the row, and kind 2 uses
                // a different row layout from the other kinds.
                frameIndex++;
                if (frameIndex > 3) {
                    frameIndex = 0;
                }
                srcX = 0 + (frameIndex * frameWidth);
                if (kind == 2) {
                    switch (lane) {
                        case 0:
                            srcY = 0;
                            break;
                        case 1:
                            srcY = 180;
                            break;
                        case 2:
                            srcY = 120;
                            break;
                    }
                } else {
                    switch (lane) {
                        case 0:
                            srcY = 0;
                            break;
                        case 1:
                            srcY = 120;
                            break;
                        case 2:
                            srcY = 60;
                            break;
                    }
                }
            }
            cooldown = 35;
            res = true;
        }
        // During the arc the sprite is frozen: column 0 for most kinds, and column 4 for kinds 1
        // and 7.
        if (state == 0x01) {
            if (kind != 1 && kind != 7) {
                if (kind == 2) {
                    switch (lane) {
                        case 0:
                            srcX = 0;
                            srcY = 0;
                            break;
                        case 1:
                            srcX = 0;
                            srcY = 180;

                            break;
                        case 2:
                            srcX = 0;
                            srcY = 120;

                            break;
                    }
                } else {
                    switch (lane) {
                        case 0:
                            srcX = 0;
                            srcY = 0;
                            break;
                        case 1:
                            srcX = 0;
                            srcY = 120;

                            break;
                        case 2:
                            srcX = 0;
                            srcY = 60;

                            break;
                    }
                }
            } else {
                srcX = 4 * frameWidth;
                switch (lane) {
                    case 0:
                        srcY = 0;
                        break;
                    case 1:
                        srcY = 120;

                        break;
                    case 2:
                        srcY = 60;

                        break;
                }
            }
            // Rise for moveTarget steps, then fall back to the ground line
            if (moving) {
                if (moveCount < moveTarget) {
                    posY--;
                    moveCount++;
                } else {
                    moving = false;
                }
            } else if (moveCount > 0) {
                posY++;
                moveCount--;
            } else if (moveCount <= 0) {
                if (active) {
                    active = false;
                }
                state = 0x00;
                posY = ((240 - frameHeight) - 3);
                moveCount = 0;
                moveTarget = 0;
            }
        }
        // Speed 1320 adds 16 per tick and moves one step, while speed 100 adds 1 and needs 16
        // ticks per step. Once progress reaches goalDistance, distance and progress stop
        // advancing, but the remainder is still trimmed.
        subDistance += (speed / 80);
        if (progress < game.goalDistance) {
            distance += subDistance / 16;
            progress += subDistance / 16;
        }
        subDistance %= 16;
        // Advance to the next track segment, wrapping around after the last one
        if (distance > game.track.segments[game.track.segmentIndex].stepCount) {
            game.track.segmentIndex++;
            if (game.track.segmentIndex >= game.track.segments.length) {
                game.track.segmentIndex = 0;
                distance -= game.track.segments[game.track.segments.length - 1].stepCount;
            }
        }
        // While boosting, speed falls by maxSpeed / (120 − 20 × strength level) per tick.
        // Otherwise it gains (maxSpeed − speed) / accel + 1, so from 0 with maxSpeed 1320 and
        // accel 180 the first tick adds 8.
        if (boosting) {
            speed -= (maxSpeed / (120 - (RaceData.strengthLevels[kind] * 20)));
            if (speed < 0) {
                speed = 0;
            }
        } else {
            speed += ((maxSpeed - speed) / accel) + 1;
        }
        if (speed >= maxSpeed) {
            speed = maxSpeed;
        }
        if (speed > 1800) {
            cooldown -= 35;
        } else if (speed > 1500) {
            cooldown -= 35;
        } else if (speed > 1000) {
            cooldown -= 18;
        } else if (speed > 500) {
            cooldown -= 12;
        } else {
            cooldown -= 9;
        }
        if (bumpTimer > 0) {
            bumpTimer--;
        }
        // bodyBox covers the whole frame in state 3, a 20-pixel strip for kind 6 and a 10-pixel
        // strip otherwise. hitBox is always a 10-pixel strip at the base, inset 10 pixels on each
        // side.
        if (state == 0x03) {
            bodyBox.posX = posX;
            bodyBox.posY = posY;
            bodyBox.width = width;
            bodyBox.height = height;
        } else if (kind == 6) {
            bodyBox.posX = posX + 5;
            bodyBox.posY = posY + (height - 30);
            bodyBox.width = width - 10;
            bodyBox.height = 20;
        } else {
            bodyBox.posX = posX + 5;
            bodyBox.posY = posY + (height - 20);
            bodyBox.width = width - 10;
            bodyBox.height = 10;
        }
        hitBox.posX = posX + 10;
        hitBox.posY = posY + (height - 10);
        hitBox.width = width - 20;
        hitBox.height = 10;
        // Nitro refills only when no timed state is running and active is false. At 15 per tick,
        // an empty gauge is capped at 1000 after 67 ticks.
        if (stateTimer > 0) {
            stateTimer--;
            if (stateTimer <= 0) {
                state = 0x00;
                active = false;
            }
        } else {
            if (nitro < 1000) {
                if (!active) {
                    nitro += 15;
                }
            }
            if (nitro >= 1000) {
                nitro = 1000;
            }
        }
        ticks++;
        return res;
    }

    /**
     * Draws the overlays for timed states, then the racer itself, the hit and dust effects and the
     * kind-specific layers. Each is clipped to a region before drawImage, and anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    public final void draw(final Graphics g) {

        // Pickup states 4 to 6 switch cannon images partway through their 16 ticks: image 0 while
        // stateTimer is above 8, and image 1 from 8 down.
        if (state == 0x04 || state == 0x05 || state == 0x06) {
            if (stateTimer > 8) {
                g.setClip((posX + 5), (posY - 7), game.engine.cannonImages[0].getWidth(), game.engine.cannonImages[0].getHeight());
                g.drawImage(game.engine.cannonImages[0], (posX), (posY - 7), 20);
            } else {
                g.setClip((posX + 5), (posY - 7), game.engine.cannonImages[1].getWidth(), game.engine.cannonImages[1].getHeight());
                g.drawImage(game.engine.cannonImages[1], (posX), (posY - 7), 20);
            }
        } else if (state == 0x02) {
            if (stateTimer % 2 == 0) {
                g.setClip((posX), (posY), width, height);
                g.drawImage(game.engine.vehicleImage, (posX - (width << 2)), (posY), 20);
            } else {
                g.setClip((posX), (posY), width, height);
                g.drawImage(game.engine.vehicleImage, (posX - (width << 2)), (posY - height), 20);
            }
        }
        // During a blink, the clip is set to zero size on ticks where blinkTimer is not divisible
        // by 4, so the racer and its shadow vanish. With blinkTimer 20 the racer shows, from 19 to
        // 17 it is hidden, and at 16 it shows again.
        if (blinkTimer > 0 && blinkTimer % 4 != 0) {
            g.setClip((posX), (posY), 0, 0);
        } else {
            // The shadow is drawn at y 226, the ground row, so it stays put and does not follow
            // posY during the arc.
            g.setClip(posX + 5, (240 - frameHeight) - 4 + height - 10, game.engine.vShadowImage.getWidth(), game.engine.vShadowImage.getHeight());
            g.drawImage(game.engine.vShadowImage, posX + 5, (240 - frameHeight) - 4 + height - 10, 20);
            // Clipping to the racer's own rectangle and offsetting the sheet by srcX and srcY
            // shows just one 60×60 frame.
            g.setClip((posX), (posY), width, height);
            g.drawImage(game.engine.vehicleImage, (posX - (srcX)), (posY - (srcY)), 20);

        }
        if (blinkTimer > 0) {
            blinkTimer--;
            // Of the 20 blink ticks, the first two show hitImages[0] and the next two show
            // hitImages[1].
            if (blinkTimer > 18) {
                g.drawImage(game.engine.hitImages[0], (posX + 4), (posY), 20);
            } else if (blinkTimer > 16) {
                g.drawImage(game.engine.hitImages[1], (posX + 4), (posY), 20);
            }
        }
        // Dust shows while bumpTimer runs, except for kinds 3 and 6. animFrame picks one of two
        // 55-pixel-wide dust frames.
        if (bumpTimer > 0 && kind != 6 && kind != 3) {
            if (animFrame == 0) {
                g.setClip((posX), (posY + 46), 55, 17);
                g.drawImage(game.engine.nitroDust, (posX), (posY + 45 - 8), 20);
            } else {
                g.setClip((posX), (posY + 46), 55, 17);
                g.drawImage(game.engine.nitroDust, (posX -55), (posY + 45), 20);

            }
        }
        switch (kind) {
            case 2:
                g.setClip((posX), (posY), width, height);
                if (state == 0x00 && lane == 0) {
                    if ((blinkTimer <= 0 || blinkTimer % 4 == 0)) {
                        g.drawImage(game.engine.vehicleImage, (posX - (srcX)), (posY - 60), 20);
                    }
                } else if (state == 0x03) {
                    // frameCycle steps through 0, 1, 2 and back every 4 stateTimer ticks, picking
                    // rows 0, 60 and 120 of column 4.
                    if (stateTimer % 4 == 0) {
                        frameCycle = (frameCycle >= 2) ? 0x00 : (byte) (frameCycle + 1);
                    }
                    g.drawImage(game.engine.vehicleImage, (posX - (width << 2)), (posY - (frameCycle * 60)), 20);
                }
                break;

            case 6:
                g.setClip((posX), (posY), width, height);
                if (state == 0x07) {
                    // Over each 12 ticks of stateTimer, each of the three rows shows for 4 ticks.
                    if (stateTimer % 12 < 4) {
                        g.drawImage(game.engine.vehicleImage, (posX - (width << 2)), (posY), 20);
                    } else if (stateTimer % 12 < 8) {
                        g.drawImage(game.engine.vehicleImage, (posX - (width << 2)), (posY - height), 20);
                    } else {
                        g.drawImage(game.engine.vehicleImage, (posX - (width << 2)), (posY - (height << 1)), 20);
                    }
                }
                break;
        }
        // animFrame flips every second draw: animTick is set to 2 and lowered to 1 in the same
        // call, then reaches 0 on the next call. accelerate() zeroes animTick, so the flip happens
        // on the next draw.
        if (animTick <= 0) {
            animTick = 2;
            if (animFrame == 0) {
                animFrame = 1;
            } else {
                animFrame = 0;
            }
        }
        if (animTick > 0) {
            animTick--;
        }
    }
}
