/*
 * Runs enemy behaviour and player movement for the in-map play screen over a shared, static set of
 * sprites, with players[0] as the target every enemy reacts to. Each tick updateAi walks the
 * sprite list from index 1. It lets a fighter's own script lines run first; otherwise a behaviour
 * code in pushBack and a tick counter in pushDirection drive the fighter, and a fresh pick happens
 * once the counter reaches maxAttackDelay. The behaviour helpers test a reach box around the
 * player, then either start an attack state or set per-axis directions and speeds that the fighter
 * applies. moveActorBy turns a direction and step into a camera scroll or a direct move, and the
 * three static actor methods set, use and clear the isInvulnerable flag as a group.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    private static MenuPanel shopMenu;
    private static MenuPanel armMenu;
    private static MenuPanel dialog;

    private static int scrollOffset = -10;
    private static String[] menuLabels2 = {"状态", "物品", "技能", "任务", "系统"};
    private static String[] menuLabels3 = {"返回游戏", "返回大地图", "保存游戏", "游戏设置", "游戏帮助", "回主菜单"};

    private Game game;

    /**
     * Shared actor list. Every actor loop here starts at index 1 and casts any layer-0 entry to
     * Fighter, so layer-0 entries must be Fighter instances or the cast throws ClassCastException.
     */
    static Vector sprites;
    /**
     * updateAi does nothing while this holds any entry.
     */
    private static Vector scriptLines;
    private static Vector effectList;
    private static Vector inventory;
    private static Vector effects;
    private static byte cursor;
    private static Image[] cachedImages;
    static int frameCounter2;
    /**
     * players[0] supplies the position and facing that every enemy chases, flees or aims at, and
     * the fallback spot used in shiftActorsAround.
     */
    static Fighter[] players;
    static int gold;
    private Image[] spriteFrames;
    private int animStep;
    private int screenState = 1;
    private static boolean inputLocked;
    private int spriteKind;
    private int frameCounter;
    private static AnimSprite[] actorArray;
    private static Image portraitImage;
    private static Image frameImage;
    private boolean busy;
    /**
     * updateAi stands down while this equals 1.
     */
    static int dragState;
    /**
     * Pool of state ids that A9, A10, A10a, A11 and A12 fighters draw from by index. It is static,
     * so the half-health swap in updateAi changes the pool for every such fighter at once.
     */
    static int[] moveChoices;
    static int tileWidth;
    static int tileHeight;
    /**
     * Map draw offsets. moveActorBy scrolls only while a full step fits between the map's far edge
     * and 0, so these stay zero or negative.
     */
    static int cameraX;
    static int cameraY2;
    private static int mapCols;
    private static int mapRows;
    /**
     * May be null; moveActorBy mirrors each scroll into it only when it is set.
     */
    private Camera camera;
    public static int bonusAttack;
    /**
     * updateAi runs only while this is true.
     */
    static boolean bossMode;

    /**
     * Marks every layer-0, kind-1 fighter outside the A9, A10, A10a, A11 and A12 tags as
     * invulnerable and drops its rival. updateAi then stops driving these fighters and
     * shiftActorsAround places them; clearActorFlags undoes the flag.
     */
    public static void resetActors() {
        for (int index = 1; index < sprites.size(); ++index) {
            AnimSprite sprite;
            Fighter fighter;
            if ((sprite = (AnimSprite) sprites.elementAt(index)).layer == 0
                    && (fighter = (Fighter) sprite).kind == 1 && !fighter.stageTag.equals("A9")
                    && !fighter.stageTag.equals("A10") && !fighter.stageTag.equals("A11")
                    && !fighter.stageTag.equals("A12") && !fighter.stageTag.equals("A10a")) {
                fighter.rival = null;
                fighter.isInvulnerable = true;
            }
        }
    }

    /**
     * Places each flagged fighter on an ellipse around (centerX, centerY) using the shared trig
     * tables. The angle is phased by frameCounter2, the list index and a random offset, so the
     * group does not stack. For a table entry of 1000, X gets ((30*1000)<<2)/3/1000 = 40 and Y
     * gets ((30*1000/3)<<1)/1000 = 20, so the ring is twice as wide as it is tall.
     */
    public static void shiftActorsAround(int centerX, int centerY) {
        for (int index = 1; index < sprites.size(); ++index) {
            AnimSprite sprite;
            Fighter fighter;
            if ((sprite = (AnimSprite) sprites.elementAt(index)).layer == 0
                    && (fighter = (Fighter) sprite).kind == 1 && fighter.isInvulnerable) {
                int offset = randomRange(5, 50);
                fighter.originX = centerX + (30 * GameCanvas.sinTable[(frameCounter2 + index + offset) % GameCanvas.cosTable.length] << 2) / 3 / 1000;
                fighter.originY = centerY + (30 * GameCanvas.cosTable[(frameCounter2 + index + offset) % GameCanvas.cosTable.length] / 3 << 1) / 1000;
                // A spot on a blocked tile is replaced by the player's own position rather than
                // leaving the fighter inside it.
                if (isBlockedTile(fighter.originX, fighter.originY)) {
                    fighter.originX = players[0].originX;
                    fighter.originY = players[0].originY;
                }
            }
        }
    }

    /**
     * Clears the flag set by resetActors on every kind-1, layer-0 fighter, handing them back to
     * updateAi's behaviour logic.
     */
    public static void clearActorFlags() {
        for (int index = 1; index < sprites.size(); ++index) {
            AnimSprite sprite;
            Fighter fighter;
            if ((sprite = (AnimSprite) sprites.elementAt(index)).layer == 0
                    && (fighter = (Fighter) sprite).kind == 1 && fighter.isInvulnerable) {
                fighter.isInvulnerable = false;
            }
        }
    }

    /**
     * Per-tick enemy driver. It idles entirely while dragState is 1, script lines or dialogs are
     * queued, input is locked, the screen is busy, or bossMode is off.
     */
    private void updateAi() {
        if (dragState != 1 && scriptLines.size() <= 0 && !inputLocked && !this.busy && bossMode
                && DialogManager.dialogs.size() <= 0) {
            for (int index = 1; index < sprites.size(); ++index) {
                AnimSprite sprite;
                Fighter fighter;
                if ((sprite = (AnimSprite) sprites.elementAt(index)) != null && sprite.layer == 0
                        && (fighter = (Fighter) sprite).kind == 1) {
                    // true while the fighter is busy with its scripted sequence
                    boolean scripted;
                    // Labelled block so the chained-command loop can leave both the loop and the
                    // block at once when the script runs out.
                    runScripted: {
                        // stateId 1 means the fighter is playing its own scriptLines, one line per
                        // tick unless lines are chained. A null script or an out-of-range index
                        // drops it back to stateId 0.
                        if (fighter.stateId == 1) {
                            if (fighter.scriptLines == null) {
                                fighter.stateId = 0;
                                scripted = false;
                            } else if (fighter.shakeTime <= 0) {
                                if (fighter.stateSub >= 0 && fighter.stateSub < fighter.scriptLines.length) {
                                    String line = fighter.scriptLines[fighter.stateSub];
                                    this.runScript(fighter, line);
                                    ++fighter.stateSub;
                                    // chained commands run on within the same tick
                                    while (this.hasSkill(parseIntSafe(line.substring(0, 3)))) {
                                        if (fighter.stateSub < 0 || fighter.stateSub >= fighter.scriptLines.length) {
                                            fighter.endState();
                                            scripted = false;
                                            break runScripted;
                                        }
                                        line = fighter.scriptLines[fighter.stateSub];
                                        this.runScript(fighter, line);
                                        ++fighter.stateSub;
                                    }
                                    // Ending the state here as well as in the loop means a script
                                    // whose last line is unchained also finishes on the tick that
                                    // runs it.
                                    if (fighter.stateSub >= fighter.scriptLines.length) {
                                        fighter.endState();
                                    }
                                    scripted = true;
                                } else {
                                    fighter.stateId = 0;
                                    scripted = false;
                                }
                            } else {
                                --fighter.shakeTime;
                                scripted = true;
                            }
                        } else {
                            scripted = false;
                        }
                    }

                    // AI moves apply only to fighters outside actionState 2 to 6 that resetActors
                    // is not holding.
                    if (!scripted && (fighter.actionState < 2 || fighter.actionState > 6) && !fighter.isInvulnerable) {
                        // Three tag groups: A9 and A11 use the last branch, A10, A12 and A10a use
                        // the middle one, and every other tag uses the timed behaviour switch.
                        if (!fighter.stageTag.equals("A9") && !fighter.stageTag.equals("A11")) {
                            if (!fighter.stageTag.equals("A10") && !fighter.stageTag.equals("A12") && !fighter.stageTag.equals("A10a")) {
                                // pushDirection counts ticks since the last pick. Reaching
                                // maxAttackDelay draws a new delay and a new behaviour code into
                                // pushBack.
                                if (fighter.pushDirection >= fighter.maxAttackDelay) {
                                    fighter.maxAttackDelay = randomRange(5, 40);
                                    fighter.pushBack = randomRange(0, 18);
                                    fighter.pushDirection = 0;
                                    // Codes 1/10, 4/13 and 6/11 start states 11, 13 and 12 at once
                                    // and skip the rest of this tick for the fighter; the counter
                                    // is bumped first, so it restarts at 1. On later ticks the
                                    // same codes reach the second switch and run the attack,
                                    // strike or guard check instead.
                                    switch (fighter.pushBack) {
                                        case 1:
                                        case 10:
                                            fighter.pushDirection++;
                                            fighter.endState();
                                            fighter.setState(11);
                                            continue;
                                        case 4:
                                        case 13:
                                            fighter.pushDirection++;
                                            fighter.endState();
                                            fighter.setState(13);
                                            continue;
                                        case 6:
                                        case 11:
                                            fighter.pushDirection++;
                                            fighter.endState();
                                            fighter.setState(12);
                                            continue;
                                        default:
                                            break;
                                    }
                                }

                                fighter.pushDirection++;
                                // Any action other than 0 or 1 cancels the behaviour with -1,
                                // which the second switch later treats as chase through its
                                // default arm.
                                if (fighter.actionState != 0 && fighter.actionState != 1) {
                                    fighter.pushBack = -1;
                                } else {
                                    // Here isDying marks a movement run in progress and
                                    // heightOffset counts its remaining ticks. The helpers start a
                                    // run by setting both, so a new direction is chosen only after
                                    // the run expires.
                                    if (fighter.isDying) {
                                        --fighter.heightOffset;
                                        if (fighter.heightOffset <= 0) {
                                            fighter.isDying = false;
                                        }
                                    }

                                    // pushBack selects the behaviour. Codes outside 0 to 13,
                                    // including -1, fall to the default chase.
                                    switch (fighter.pushBack) {
                                        case 0:
                                            this.updateChase(fighter);
                                            break;
                                        case 1:
                                            updateAttack(fighter);
                                            break;
                                        // Sidestep: a burstTimer of exactly 100 switches straight
                                        // to chase. Otherwise it plans a 10-15 tick run whose
                                        // horizontal code depends on which way the player faces. A
                                        // vertical code is added only within 15 pixels of the
                                        // player's row, and each axis drops to -1 when canStepTo
                                        // rejects it.
                                        case 2: {
                                            if (fighter.burstTimer == 100) {
                                                fighter.pushBack = 0;
                                                break;
                                            }
                                            if (!fighter.isDying) {
                                                fighter.isDying = true;
                                                fighter.heightOffset = (byte) randomRange(10, 15);
                                                fighter.actionState = 0;
                                                fighter.hitboxY = -1;
                                                fighter.hitboxX = -1;
                                                if (players[0].facing == 0) {
                                                    fighter.hitboxX = 2;
                                                } else {
                                                    fighter.hitboxX = 3;
                                                }
                                                if (!canStepTo(fighter, Fighter.reverseDirection(fighter.hitboxX), fighter.attackAnim)) {
                                                    fighter.hitboxX = -1;
                                                }
                                                if (Math.abs(fighter.originY - players[0].originY) <= 15) {
                                                    fighter.hitboxY = (byte) randomRange(0, 2);
                                                }
                                                if (!canStepTo(fighter, Fighter.reverseDirection(fighter.hitboxY), fighter.attackAnim)) {
                                                    fighter.hitboxY = -1;
                                                }
                                            }
                                            // Any chosen axis marks the fighter as moving with
                                            // actionState 1.
                                            if (fighter.hitboxY != -1 || fighter.hitboxX != -1) {
                                                fighter.actionState = 1;
                                            }
                                            // Above a burstTimer of 50 the behaviour counter runs
                                            // at double speed, so the next re-pick comes sooner.
                                            if (fighter.burstTimer > 50) {
                                                fighter.pushDirection++;
                                            }
                                            faceTarget(fighter, players[0].originX);
                                            fighter.advance(fighter.hitboxY);
                                            fighter.advance(fighter.hitboxX);
                                            break;
                                        }
                                        case 3:
                                            this.updateChase(fighter);
                                            break;
                                        case 4:
                                            updateStrike(fighter);
                                            break;
                                        // Same as code 2, with the horizontal choice mirrored on
                                        // the player's facing.
                                        case 5: {
                                            if (fighter.burstTimer == 100) {
                                                fighter.pushBack = 0;
                                                break;
                                            }
                                            if (!fighter.isDying) {
                                                fighter.isDying = true;
                                                fighter.heightOffset = (byte) randomRange(10, 15);
                                                fighter.actionState = 0;
                                                fighter.hitboxY = -1;
                                                fighter.hitboxX = -1;
                                                if (players[0].facing == 1) {
                                                    fighter.hitboxX = 2;
                                                } else {
                                                    fighter.hitboxX = 3;
                                                }
                                                if (!canStepTo(fighter, Fighter.reverseDirection(fighter.hitboxX), fighter.attackAnim)) {
                                                    fighter.hitboxX = -1;
                                                }
                                                if (Math.abs(fighter.originY - players[0].originY) <= 15) {
                                                    fighter.hitboxY = (byte) randomRange(0, 2);
                                                }
                                                if (!canStepTo(fighter, Fighter.reverseDirection(fighter.hitboxY), fighter.attackAnim)) {
                                                    fighter.hitboxY = -1;
                                                }
                                            }
                                            if (fighter.hitboxY != -1 || fighter.hitboxX != -1) {
                                                fighter.actionState = 1;
                                            }
                                            if (fighter.burstTimer > 50) {
                                                fighter.pushDirection++;
                                            }
                                            faceTarget(fighter, players[0].originX);
                                            fighter.advance(fighter.hitboxY);
                                            fighter.advance(fighter.hitboxX);
                                            break;
                                        }
                                        case 6:
                                            updateGuard(fighter);
                                            break;
                                        // Retreat: a 10-20 tick run on the horizontal code
                                        // updateChase uses when backing off (3 when right of the
                                        // player), flipped when canStepTo rejects it. The vertical
                                        // draw is kept only when it is 0 or 1, otherwise -1.
                                        // Unlike codes 2 and 5, actionState 1 is always set.
                                        case 7: {
                                            if (fighter.burstTimer == 100) {
                                                fighter.pushBack = 0;
                                                break;
                                            }
                                            if (!fighter.isDying) {
                                                fighter.isDying = true;
                                                fighter.heightOffset = (byte) randomRange(10, 20);
                                                fighter.actionState = 0;
                                                fighter.hitboxX = -1;
                                                fighter.hitboxY = -1;
                                                if (fighter.originX > players[0].originX) {
                                                    fighter.hitboxX = 3;
                                                } else {
                                                    fighter.hitboxX = 2;
                                                }
                                                if (!canStepTo(fighter, Fighter.reverseDirection(fighter.hitboxX), fighter.attackAnim)) {
                                                    fighter.hitboxX = Fighter.reverseDirection(fighter.hitboxX);
                                                }
                                                fighter.hitboxY = (byte) randomRange(0, 4);
                                                if (fighter.hitboxY > 1) {
                                                    fighter.hitboxY = -1;
                                                }
                                                fighter.actionState = 1;
                                            }
                                            if (fighter.burstTimer > 50) {
                                                fighter.pushDirection++;
                                            }
                                            faceTarget(fighter, players[0].originX);
                                            fighter.advance(fighter.hitboxY);
                                            fighter.advance(fighter.hitboxX);
                                            break;
                                        }
                                        case 8:
                                            updateHeal(fighter);
                                            break;
                                        case 9:
                                            this.updateChase(fighter);
                                            break;
                                        case 10:
                                            updateAttack(fighter);
                                            break;
                                        case 11:
                                            updateGuard(fighter);
                                            break;
                                        case 12:
                                            updateHeal(fighter);
                                            break;
                                        case 13:
                                            updateStrike(fighter);
                                            break;
                                        default:
                                            this.updateChase(fighter);
                                            break;
                                    }
                                }
                            } else {
                                // Boss-style pick: pushBack indexes moveChoices and is redrawn
                                // while it lands on state 1 or 2 and the player is more than 20
                                // pixels off vertically or 150 horizontally. Those two states
                                // therefore start only near the player, and the loop ends only
                                // once another state is drawn, so the pool must keep at least one
                                // other entry.
                                if (fighter.pushDirection >= fighter.maxAttackDelay) {
                                    fighter.pushBack = randomRange(0, moveChoices.length);

                                    while ((moveChoices[fighter.pushBack] == 1 || moveChoices[fighter.pushBack] == 2) && (Math.abs(fighter.originY - players[0].originY) > 20 || Math.abs(fighter.originX - players[0].originX) > 150)) {
                                        fighter.pushBack = randomRange(0, moveChoices.length);
                                    }

                                    fighter.setState(moveChoices[fighter.pushBack]);
                                    if (fighter.pushBack >= moveChoices.length) {
                                        fighter.pushBack = 0;
                                    }

                                    // This branch never redraws maxAttackDelay, so the fighter
                                    // keeps whatever delay it already had.
                                    fighter.pushDirection = 0;
                                }

                                ++fighter.pushDirection;
                                // One-time phase change at half health: with maxHp 300 it fires at
                                // hp 150 or less. Clearing canMove stops it repeating; state 4
                                // starts and the shared pool switches to one where state 6 fills 4
                                // of 11 slots.
                                if (fighter.hp <= fighter.maxHp * 50 / 100 && fighter.canMove) {
                                    fighter.endState();
                                    fighter.setState(4);
                                    fighter.canMove = false;
                                    moveChoices = new int[]{1, 1, 2, 2, 8, 9, 8, 6, 6, 6, 6};
                                }
                            }
                        } else {
                            // Same pick for the A9/A11 group, except that only state 1 is held
                            // back, and only when the vertical gap exceeds 20 pixels.
                            if (fighter.pushDirection >= fighter.maxAttackDelay) {
                                fighter.pushBack = randomRange(0, moveChoices.length);

                                while (moveChoices[fighter.pushBack] == 1 && Math.abs(fighter.originY - players[0].originY) > 20) {
                                    fighter.pushBack = randomRange(0, moveChoices.length);
                                }

                                fighter.setState(moveChoices[fighter.pushBack]);
                                if (fighter.pushBack >= moveChoices.length) {
                                    fighter.pushBack = 0;
                                }

                                fighter.pushDirection = 0;
                            }

                            ++fighter.pushDirection;
                            // Half-health change for this group; the replacement pool gives state
                            // 6 four of ten slots and state 1 three.
                            if (fighter.hp <= fighter.maxHp * 50 / 100 && fighter.canMove) {
                                fighter.endState();
                                fighter.setState(4);
                                fighter.canMove = false;
                                moveChoices = new int[]{1, 1, 1, 2, 8, 9, 6, 6, 6, 6};
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one script line. Null or empty lines are skipped and any exception from runCommand is
     * swallowed, so a malformed line only loses that line and the tick continues.
     */
    private void runScript(Fighter fighter, String command) {
        try {
            if (command == null || command.length() == 0) {
                return;
            }

            runCommand(command, fighter);
        } catch (Exception e) {
        }
    }

    /**
     * Check for codes 1 and 10, run only when the fighter is idle or moving. The reach box spans
     * fallSpeed on each side of originX and is 15 pixels tall; with fallSpeed 20 at x 100 it
     * covers 80 to 120, tested against a 25 by 10 box around the player. In reach, a successful
     * rollSpecialAttack starts state 1. Out of reach with burstTimer over 80, the counter gains 2,
     * so a new behaviour comes sooner.
     */
    private static void updateAttack(Fighter fighter) {
        if (fighter.actionState == 0 || fighter.actionState == 1) {
            fighter.actionState = 0;
            if (rectsOverlap(fighter.originX - fighter.fallSpeed, fighter.originY - 7, fighter.fallSpeed << 1, 15, players[0].originX - 10, players[0].originY - 5, 25, 10)) {
                boolean attacks = fighter.rollSpecialAttack();
                if (attacks) {
                    fighter.setState(1);
                    return;
                }
            } else if (fighter.burstTimer > 80) {
                fighter.pushDirection += 2;
            }
        }
    }

    /**
     * Approach step. When no run is active it plans a 3-10 tick run. Inside the reach box (20
     * pixels tall here) the fighter backs off horizontally at attackAnim for 5 ticks and adds
     * attackAnim to the behaviour counter; outside the box it aims at the player through
     * computeMoveDirection.
     */
    private void updateChase(Fighter fighter) {
        if (!fighter.isDying) {
            fighter.heightOffset = (byte) randomRange(3, 10);
            fighter.actionState = 0;
            fighter.hitboxY = -1;
            fighter.hitboxX = -1;
            fighter.knockback = 0;
            fighter.knockbackY = 0;
            int reach = fighter.fallSpeed;
            if (rectsOverlap(fighter.originX - reach, fighter.originY - 10, reach << 1, 20, players[0].originX - 10, players[0].originY - 5, 25, 10)) {
                // At burstTimer 100 the counter jumps to 100, well above the 5 to 40 range the
                // delay is drawn from, forcing a new behaviour on the next tick.
                if (fighter.burstTimer == 100) {
                    fighter.pushDirection = 100;
                    return;
                }

                fighter.pushDirection += fighter.attackAnim;
                if (fighter.originX > players[0].originX) {
                    fighter.hitboxX = 3;
                } else {
                    fighter.hitboxX = 2;
                }

                fighter.knockback = fighter.attackAnim;
                fighter.heightOffset = 5;
            } else {
                this.computeMoveDirection(fighter, players[0].originX, players[0].originY);
                // The run flag is set even when computeMoveDirection leaves both speeds at 0.
                fighter.isDying = true;
            }
        }

        // Motion on either axis marks actionState 1. The moves below run every tick, so a planned
        // run continues until its countdown in updateAi ends it.
        if (fighter.knockbackY != 0 || fighter.knockback != 0) {
            fighter.actionState = 1;
        }

        faceTarget(fighter, players[0].originX);
        fighter.moveOnAxis(fighter.hitboxX, fighter.knockback);
        fighter.moveOnAxis(fighter.hitboxY, fighter.knockbackY);
    }

    /**
     * Same reach test as updateAttack, but a successful roll starts state 9.
     */
    private static void updateStrike(Fighter fighter) {
        if (fighter.actionState == 0 || fighter.actionState == 1) {
            fighter.actionState = 0;
            if (rectsOverlap(fighter.originX - fighter.fallSpeed, fighter.originY - 7, fighter.fallSpeed << 1, 15, players[0].originX - 10, players[0].originY - 5, 25, 10)) {
                if (fighter.rollSpecialAttack()) {
                    fighter.setState(9);
                    return;
                }
            } else if (fighter.burstTimer > 80) {
                fighter.pushDirection += 2;
            }
        }
    }

    /**
     * Same reach test, starting state 2 on a successful roll.
     */
    private static void updateGuard(Fighter fighter) {
        if (fighter.actionState == 0 || fighter.actionState == 1) {
            fighter.actionState = 0;
            if (rectsOverlap(fighter.originX - fighter.fallSpeed, fighter.originY - 7, fighter.fallSpeed << 1, 15, players[0].originX - 10, players[0].originY - 5, 25, 10)) {
                if (fighter.rollSpecialAttack()) {
                    fighter.setState(2);
                    return;
                }
            } else if (fighter.burstTimer > 80) {
                fighter.pushDirection += 2;
            }
        }
    }

    /**
     * Runs only while the fighter is on screen and idle or moving, with no reach test. On a
     * successful roll, guardTimer gets a random draw doubled and capped at burstTimer: with
     * burstTimer 60, a draw of 20 gives 40 and a draw of 40 gives 80, capped to 60. A failed roll
     * with burstTimer under 50 switches to sidestep code 2.
     */
    private static void updateHeal(Fighter fighter) {
        if (isOnScreen(fighter, 0, 0)) {
            if (fighter.actionState == 0 || fighter.actionState == 1) {
                fighter.actionState = 0;
                boolean attacks = fighter.rollSpecialAttack();
                if (attacks) {
                    fighter.guardTimer = randomRange(0, fighter.burstTimer);
                    fighter.guardTimer <<= 1;
                    if (fighter.guardTimer >= fighter.burstTimer) {
                        fighter.guardTimer = fighter.burstTimer;
                    }

                    fighter.setState(8);
                    return;
                }

                if (fighter.burstTimer < 50) {
                    fighter.pushBack = 2;
                }
            }
        }
    }

    /**
     * Plans a straight-line move to a point fallSpeed short of targetX and level with targetY. The
     * longer axis moves at full attackAnim, hitCountdown is that distance divided by the speed,
     * and the other axis moves its distance over that count so both finish together. With dx 100,
     * dy 30 and speed 4: countdown 25, vertical speed 30 / 25 = 1.
     */
    private void computeMoveDirection(Fighter fighter, int targetX, int targetY) {
        byte speed = fighter.attackAnim;
        int distanceX = fighter.originX - (targetX + fighter.fallSpeed);
        fighter.hitboxX = (byte) 2;
        // Within fallSpeed of targetX on either side, the direction stays 2 and distanceX comes
        // out negative. For example, originX 100, target 100 and reach 20 give -20, so the checks
        // below set the horizontal speed to 0.
        if (fighter.originX < targetX - fighter.fallSpeed) {
            distanceX = targetX - fighter.fallSpeed - fighter.originX;
            fighter.hitboxX = (byte) 3;
        }

        int distanceY = fighter.originY - targetY;
        fighter.hitboxY = (byte) 0;
        if (fighter.originY < targetY) {
            distanceY = targetY - fighter.originY;
            fighter.hitboxY = (byte) 1;
        }

        fighter.knockback = speed;
        fighter.knockbackY = speed;
        if (distanceX > distanceY) {
            // hitCountdown keeps its previous value when the speed or the distance is 0. A count
            // of 0, when the distance is below the speed, zeroes the other axis.
            if (speed > 0 && distanceX > 0) {
                fighter.hitCountdown = distanceX / speed;
            }

            if (fighter.hitCountdown > 0 && distanceY > 0) {
                fighter.knockbackY = distanceY / fighter.hitCountdown;
            } else {
                fighter.knockbackY = 0;
            }
        } else {
            if (speed > 0 && distanceY > 0) {
                fighter.hitCountdown = distanceY / speed;
            }

            if (fighter.hitCountdown > 0 && distanceX > 0) {
                fighter.knockback = distanceX / fighter.hitCountdown;
            } else {
                fighter.knockback = 0;
            }
        }

        // Already at the goal: both speeds are zeroed.
        if (distanceX == 0 && distanceY == 0) {
            fighter.knockback = 0;
            fighter.knockbackY = 0;
        }
    }

    /**
     * Turns the fighter toward targetX with code 2 when the target has a smaller x and 3 when it
     * has a larger one. Equal x and kind-0 fighters keep their facing.
     */
    private static void faceTarget(Fighter fighter, int targetX) {
        if (fighter.kind == 0) {
            return;
        }

        int currentX = fighter.originX;
        if (currentX > targetX) {
            fighter.cycleDirection(2);
        }

        if (currentX < targetX) {
            fighter.cycleDirection(3);
        }
    }

    /**
     * Moves the map offsets and the player's width and height fields by the same delta.
     * moveActorBy reads those two fields as the player's screen position when choosing between
     * scrolling and stepping.
     */
    private void shiftView(int deltaX, int deltaY) {
        cameraX += deltaX;
        cameraY2 += deltaY;
        players[0].width += deltaX;
        players[0].height += deltaY;
    }

    /**
     * True when any of the sound, vibration, paused or music flags is set; false only when all
     * four are clear.
     */
    static boolean hasInput() {
        return !GameCanvas.soundEnabled && !GameCanvas.vibrationEnabled && !GameCanvas.paused && !GameCanvas.musicEnabled ? false : true;
    }

    /**
     * A step of -1 tells moveActorBy to derive the distance from the fighter's speed and statuses.
     */
    public final void moveActor(Fighter fighter, int direction, boolean checkBlocked) {
        this.moveActorBy(fighter, direction, checkBlocked, -1);
    }

    /**
     * Moves a fighter one step in direction 0 to 3: 0 and 2 raise originY and originX, 1 and 3
     * lower them. The map either scrolls under the fighter or the fighter moves directly. Nothing
     * moves while any status is active or, with checkBlocked, while canMoveFrom refuses.
     */
    public final void moveActorBy(Fighter fighter, int direction, boolean checkBlocked, int step) {
        boolean free = true;

        // a status with the active flag holds the fighter in place
        for (int index = 0; index < fighter.statuses.size(); ++index) {
            Buff buff;
            if ((buff = (Buff) fighter.statuses.elementAt(index)).active == 1) {
                free = false;
                break;
            }
        }

        if (free) {
            if (!checkBlocked || canMoveFrom(fighter, direction)) {
                if (step == -1) {
                    // Step is attackAnim minus the slowdown from the first status of type 14 or
                    // 17, plus 2 with status 13, and never below 1. A slowdown at or above the
                    // speed leaves only a fifth of it: speed 6 with value 9 gives slowdown 5 and
                    // step 1, or 3 with status 13. Speed 4 with value 10 gives 0, which is raised
                    // to 1.
                    byte speed = fighter.attackAnim;
                    byte slowdown = 0;
                    for (int index = 0; index < fighter.statuses.size(); ++index) {
                        Buff buff;
                        if ((buff = (Buff) fighter.statuses.elementAt(index)).type == 14 || buff.type == 17) {
                            slowdown = buff.value >= fighter.attackAnim ? (byte) (fighter.attackAnim - fighter.attackAnim / 5) : (byte) buff.value;
                            break;
                        }
                    }

                    int distance;
                    if ((distance = speed - slowdown + (fighter.hasStatus(13) ? 2 : 0)) <= 0) {
                        distance = 1;
                    }

                    step = distance;
                }

                // whether the map still has room to scroll in this direction
                boolean canScroll = false;
                // The offsets run from 0 down to screen size minus map size, and scrolling is
                // allowed only if a full step remains. With screenHeight 200, mapCols*tileHeight
                // 640 and step 4, direction 0 may scroll while cameraY2 is above -436.
                switch (direction) {
                    case 0:
                        if (cameraY2 > GameCanvas.screenHeight - mapCols * tileHeight + step) {
                            canScroll = true;
                        }
                        break;
                    case 1:
                        if (cameraY2 + step <= 0) {
                            canScroll = true;
                        }
                        break;
                    case 2:
                        if (cameraX > GameCanvas.screenWidth - mapRows * tileWidth + step) {
                            canScroll = true;
                        }
                        break;
                    case 3:
                        if (cameraX + step <= 0) {
                            canScroll = true;
                        }
                        break;
                    default:
                        canScroll = true;
                }

                if (canScroll) {
                    AnimSprite sprite = fighter;
                    int halfWidth = GameCanvas.screenWidth / 2;
                    boolean pastEdge;
                    // The map scrolls only once the sprite's screen position passes a threshold.
                    // For direction 0 it must be below 132 on a 200-pixel screen (200 / 3 = 66,
                    // doubled); for 1 it must be above the middle, and for 2 and 3 past the
                    // horizontal middle.
                    switch (direction) {
                        case 0:
                            pastEdge = sprite.height > GameCanvas.screenHeight / 3 << 1;
                            break;
                        case 1:
                            pastEdge = sprite.height < GameCanvas.screenHeight / 2;
                            break;
                        case 2:
                            pastEdge = sprite.width > GameCanvas.screenWidth - halfWidth;
                            break;
                        case 3:
                            pastEdge = sprite.width < halfWidth;
                            break;
                        default:
                            pastEdge = false;
                    }

                    // When scrolling, the camera offset and the world origin change by the same
                    // step in opposite signs, so the sprite stays put on screen while the map
                    // moves. The method returns before clampMove so the step is not applied twice.
                    if (pastEdge) {
                        switch (direction) {
                            case 0:
                                cameraY2 -= step;
                                sprite.originY += step;
                                if (this.camera != null) {
                                    this.camera.scroll(0, step);
                                }
                                break;
                            case 1:
                                cameraY2 += step;
                                sprite.originY -= step;
                                if (this.camera != null) {
                                    this.camera.scroll(0, -step);
                                }
                                break;
                            case 2:
                                cameraX -= step;
                                sprite.originX += step;
                                if (this.camera != null) {
                                    this.camera.scroll(step, 0);
                                }
                                break;
                            case 3:
                                cameraX += step;
                                sprite.originX -= step;
                                if (this.camera != null) {
                                    this.camera.scroll(-step, 0);
                                }
                                break;
                            default:
                                break;
                        }

                        return;
                    }

                    // Not yet past the threshold, or the map is at its edge: the fighter steps
                    // itself and the view stays still.
                    fighter.clampMove(direction, step);
                } else {
                    fighter.clampMove(direction, step);
                }
            }
        }
    }

    /**
     * Draws text in the given colour with anchor 0x14, which is Graphics.TOP | Graphics.LEFT in
     * MIDP; a null text draws nothing.
     */
    public static void drawLabel(Graphics graphics, String text, int x, int y, int color) {
        if (text == null) {
            return;
        }
        graphics.setColor(color);

        drawText(graphics, text, x, y, 0x14);
    }
}
