/*
 * Draws every screen of the game and also advances most per-frame game logic, because paint both
 * updates state and renders it. paint clears the screen, then branches on gameState: splash,
 * title, loading, about, options, credits, dialogs, the slot animation, and a large shared branch
 * for play and in-game menus. That branch updates sprites, scrolls the view, depth-sorts and draws
 * fighters and effects, ticks buffs, regeneration and timers, and layers HUD, menus and popups on
 * top. Much of this state is static and shared with other classes: sprites, players, gameState and
 * the camera offsets. Every paint except state 29 and the orientation notice ends with common
 * overlays, resetKeys, the frame counter increment, the guard countdown and the touch ripple.
 */
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int startOffset = -10;
    private static MenuPanel titleMenu;
    private static MenuPanel extraMenu;
    private static MenuPanel inGameMenu;
    private static MenuPanel listMenu;
    private static MenuPanel popupMenu;
    private static MenuPanel pageMenu;
    private static PopupView overlayView;
    private PopupView detailView;
    private Controller controller;
    private static Image backgroundImage;
    private Image[] hudImages;
    private Image[] splashImages;
    private Image splashFooter;
    private Image titleImage;
    private Image cursorImage;
    /**
     * Holds fighters and effect sprites together. paint casts any entry whose layer is 0 to
     * Fighter and every other entry to Sprite, so a layer-0 entry must really be a Fighter.
     */
    static Vector sprites;
    private static Vector resourceList;
    private static Vector loadedResources;
    private static Vector extraResources;
    private static byte loadMode;
    private static String[] textLines;
    private int tickCount = 0;
    /**
     * Chooses the branch paint draws. paint also changes it itself: state 0 moves to -1 after the
     * splash timing, and state 11 moves to 5 when the level reset starts.
     */
    static byte gameState;
    private static byte lastState;
    /**
     * Goes up by one at the end of each full paint. It drives the every-fifth-frame regeneration,
     * the one-pixel bobbing of arrows and cursor, and which reel image the slot animation shows.
     */
    static int frameCounter2;
    static Fighter[] players;
    private static String toastText;
    /**
     * Frames left to show toastText in the top-right box. paint lowers it by one per frame while
     * it is positive.
     */
    private static int toastTicks;
    static boolean paused2;
    static int bestScore;
    private static SoundPlayer soundPlayer;
    static int cameraX2;
    static AnimSprite bossSprite;
    static AnimSprite gameMenuSprite;
    private static AnimSprite effectSprite;
    private AnimSprite titleSprite;
    private FloatingTextManager floatingTexts = new FloatingTextManager();
    private DataTable dataTable;
    private static BitmapFont bitmapFont;
    private Image[] slotImages;
    private Image logoImage;
    private int slotFrame;
    private static int rippleX;
    private static int rippleY;
    private int rippleSize;
    private static boolean autoMode;
    private static int autoTimer;
    static int cameraY;
    private static boolean demoMode;
    private int menuCursor;
    private boolean cheatMode;
    static byte bufferC;
    /**
     * Frames left for the bonus display. The shrinking bar under it is sized against 50 frames, so
     * values above 50 would draw a bar wider than the image.
     */
    static int bonusCountdown;
    static int bonusValue;
    static int battleRound;
    private int loaded;
    private int comboCount;
    private int comboTimer;
    ItemStats[] skills;
    private int[] skillCooldowns;
    private int frameCounter;
    private static AnimSprite[] effectSprites;
    private static Image backdropImage;
    private static Image missImage;
    private static byte effectMode;
    private static String[] nameTable;
    private static String[][] textTable;
    private static int[] valueTable;
    private int listOffset;
    private int[] listValues;
    private boolean busy;
    /**
     * While set, the screen is filled with flashColor on every frame where flashTicks is a
     * multiple of flashInterval. flashTicks falls by one each frame, and the flash ends at zero.
     * flashInterval must not be zero because it is used as a divisor.
     */
    private static boolean flashActive;
    private static int flashTicks;
    private static int flashColor;
    private static byte flashInterval;
    private boolean hudHidden;
    private boolean stunned;
    private int eventIndex;
    private int eventTarget;
    private int playerLevel = 1;
    private static AnimSprite playerMarker;
    private static boolean showPlayerMarker;
    static int dragState;
    private static int loadProgress;
    static int[] rowOffsets;
    static int[] colorPalette;
    static int cameraX;
    static int cameraY2;
    private Camera camera;
    private AnimSprite[] pageIcons;
    private int[] pageIconSequences;
    private static int pageIndex;
    /**
     * Zero means the paged menu is at rest. Values 1 to 5 pick a slide phase, which the state-24
     * branch steps through until it sets the value back to 0.
     */
    private byte pageTransition;
    private Image arrowImage;
    private int mapLeft;
    /**
     * Counts paints in state 11. Value 1 is the moment the level reset starts.
     */
    private int countdownTicks;
    private String aboutText;
    private int overlayColor = -1;
    private MenuPanel messageBox;
    private static int loadTotal;
    private int scrollTargetX;
    private int scrollTargetY;
    private int scrollSpeed;
    /**
     * True while the view is being scrolled toward scrollTargetX/scrollTargetY. It clears itself
     * once no axis can move any closer.
     */
    private boolean dragging;
    private boolean isGuarding;
    /**
     * Frames of guarding left. The tail of paint counts it down and ends the guard when it reaches
     * zero.
     */
    private int guardPower;
    private String[] creditLines;
    private int creditTop;
    private int creditOffset;
    private int creditHeight;
    private boolean eventDone;
    private byte creditMode;
    private AnimSprite minimapHint;
    private boolean closing;

    public final void paint(Graphics g) {
        // Width is read again on every paint, so a change of orientation is picked up on the next
        // frame.
        screenWidth = ((Displayable) this).getWidth();
        // On the two device descriptions named here, any width other than 360 shows a notice that
        // the game does not support landscape. Nothing else is drawn, and paint returns before any
        // frame bookkeeping runs.
        if (screenWidth != 360 && (descriptionEquals("N97") || descriptionEquals("N5800"))) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            String str = "此游戏不支持横屏";
            g.drawString(str, (screenWidth - font.stringWidth(str)) / 2, screenHeight / 2, 0);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
        g.setFont(font);
        // The second clear also sets the full-screen clip. It is skipped while busy, except in
        // state 29, which always clears.
        if (!busy || gameState == 29) {
            clipToScreen(g);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
        }
        switch (gameState) {
            case -100:
            // Both the -100 and 11 states show a full loading bar. State 11 also counts its own
            // paints.
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (gameState == 11) {
                    // If countdownTicks enters state 11 at 0, the first paint only draws the bar
                    // and raises it to 1. The second paint then switches to state 5 and calls
                    // resetLevel, so the bar is on screen before the reset work runs.
                    if (countdownTicks == 1) {
                        gameState = 5;
                        resetLevel(mapLeft);
                    }
                    countdownTicks++;
                }
                drawProgress(g, 0, 100, "加载资源中:");
                break;
            case -1:
                // Both images are null-checked, so this splash state paints only a black screen
                // until they are loaded.
                if (splashImages != null && splashImages[0] != null) {
                    g.drawImage(splashImages[0], (screenWidth - splashImages[0].getWidth()) / 2, (screenHeight - splashImages[0].getHeight()) / 2, 0);
                }
                if (splashFooter != null) {
                    g.drawImage(splashFooter, (screenWidth - splashFooter.getWidth()) / 2, screenHeight - splashFooter.getHeight(), 0);
                }
                break;
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImages != null && splashImages[eventIndex] != null) {
                    g.drawImage(splashImages[eventIndex], (screenWidth - splashImages[eventIndex].getWidth()) / 2, (screenHeight - splashImages[eventIndex].getHeight()) / 2, 0);
                }
                // eventTarget counts frames and eventIndex picks the splash image, moving on every
                // 20 frames. With playerLevel 1, frame 20 raises eventIndex to 1 and also moves to
                // state -1, so the splash lasts 20 frames per level unit.
                eventTarget++;
                if (eventTarget % 20 == 0) {
                    eventIndex++;
                }
                if (eventTarget >= playerLevel * 20) {
                    gameState = -1;
                }
                break;
            case 1: {
                if (titleImage != null) {
                    drawImageCentered(g, titleImage, (screenWidth - titleImage.getWidth()) / 2, (screenHeight - titleImage.getHeight()) / 2, 0);
                }
                // The menu and its animated sprite appear only once stunned is set; until then a
                // prompt to press any key is shown. The sprite's sequence follows
                // titleMenu.selectedIndex, so each highlighted entry plays its own animation.
                if (titleMenu != null && stunned) {
                    titleMenu.paint(g);
                    titleSprite.setSequence(titleMenu.selectedIndex);
                    titleSprite.advanceTimer();
                    titleSprite.draw(g, screenWidth / 2, screenHeight);
                    break;
                }
                String str = "请按任意键继续";
                drawShadowText(g, str, (screenWidth - getStringWidth(str)) / 2, screenHeight - (lineHeight << 1), 0);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 8:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 25:
            case 35:
            case 40:
            case 41:
            case 42:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48: {
                // Only the play state 2 and state 23 handle drag scrolling. All the other states
                // in this branch draw the world without moving the view.
                if (gameState == 2 || gameState == 23) {
                    updateDrag();
                    if (dragging) {
                        invalidateGrappleTarget();
                        int targetX = scrollTargetX;
                        int targetY = scrollTargetY;
                        boolean movingUp = true;
                        boolean movingDown = true;
                        boolean movingRight = true;
                        boolean movingLeft = true;
                        // Each axis moves by scrollSpeed only while the target is more than
                        // scrollSpeed away. The camera object pans the opposite way. For example,
                        // with cameraX 0, target 25 and speed 10, steps happen while cameraX plus
                        // 10 is less than 25.
                        if (cameraX + scrollSpeed < targetX) {
                            shiftView(scrollSpeed, 0);
                            if (camera != null) {
                                camera.pan(-scrollSpeed, 0);
                            }
                        } else {
                            movingRight = false;
                        }
                        if (cameraX - scrollSpeed > targetX) {
                            shiftView(-scrollSpeed, 0);
                            if (camera != null) {
                                camera.pan(scrollSpeed, 0);
                            }
                        } else {
                            movingLeft = false;
                        }
                        if (cameraY2 + scrollSpeed < targetY) {
                            shiftView(0, scrollSpeed);
                            if (camera != null) {
                                camera.pan(0, -scrollSpeed);
                            }
                        } else {
                            movingDown = false;
                        }
                        if (cameraY2 - scrollSpeed > targetY) {
                            shiftView(0, -scrollSpeed);
                            if (camera != null) {
                                camera.pan(0, scrollSpeed);
                            }
                        } else {
                            movingUp = false;
                        }
                        // When no direction moved this frame, the scroll is over, and dragState is
                        // reset so input handling stops treating the touch as a drag.
                        if (!movingRight && !movingLeft && !movingUp && !movingDown) {
                            dragging = false;
                            dragState = 0;
                        }
                    }
                }
                // Update pass, run before drawing. An entry removed here is never drawn this
                // frame. After each removal, index is decremented because later elements shift
                // down one slot and would otherwise be skipped.
                for (int index = 0; index < sprites.size(); index++) {
                    AnimSprite sprite = (AnimSprite) sprites.elementAt(index);
                    if (sprite.layer == 0) {
                        Fighter fighter = (Fighter) sprite;
                        if (fighter != null) {
                            // pendingMove and defaultSpeed are frame delays. resetFlag and
                            // pendingAnim count up while a delay is set, and update3 runs only
                            // after a counter passes its limit, which then clears that delay. With
                            // pendingMove 3, update3 waits until the fourth frame. With no delay
                            // set, update3 runs every frame.
                            if (fighter.pendingMove != 0 || fighter.defaultSpeed != 0) {
                                if (fighter.pendingMove != 0) {
                                    fighter.resetFlag++;
                                }
                                if (fighter.resetFlag > fighter.pendingMove) {
                                    fighter.resetFlag = 0;
                                    fighter.pendingMove = 0;
                                    fighter.update3();
                                }
                                if (fighter.defaultSpeed != 0) {
                                    fighter.pendingAnim++;
                                }
                                if (fighter.pendingAnim > fighter.defaultSpeed) {
                                    fighter.pendingAnim = 0;
                                    fighter.defaultSpeed = 0;
                                    fighter.update3();
                                }
                            } else {
                                fighter.update3();
                            }
                            // A kind-1 fighter stays in the list after koFlag is set until its
                            // stateId returns to 0, so its last state can finish playing. Any
                            // other fighter is removed as soon as koFlag is set.
                            if (fighter.kind == 1) {
                                if (fighter.koFlag && fighter.stateId == 0) {
                                    sprites.removeElementAt(index);
                                    index--;
                                }
                            } else if (fighter.koFlag) {
                                sprites.removeElementAt(index);
                                index--;
                            }
                        }
                    } else {
                        Sprite effect = (Sprite) sprite;
                        if (effect != null) {
                            effect.update2();
                            if (effect.done) {
                                sprites.removeElementAt(index);
                                index--;
                            }
                        }
                    }
                }
                paintMap(g);
                // The flash is drawn over the map but under the sprites, so sprites stay visible
                // while the background flashes.
                if (flashActive) {
                    if (flashTicks % flashInterval == 0) {
                        g.setColor(flashColor);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (--flashTicks <= 0) {
                        flashActive = false;
                    }
                }
                // collect visible sprites with their depth key, then sort by depth
                int[] zIndex = new int[sprites.size()];
                // Depth keys: flags 0 uses the sprite's y, -1 subtracts screenHeight to push it
                // behind everything, and 1 adds screenHeight to bring it in front. Any other flags
                // value leaves the key at the array's default of 0. Fighters outside the on-screen
                // margin of 80 by 40 are left out; effects are always listed.
                int[] order = new int[sprites.size()];
                int count = 0;
                for (int index = 0; index < sprites.size(); index++) {
                    AnimSprite sprite = (AnimSprite) sprites.elementAt(index);
                    if (sprite.layer == 0) {
                        Fighter fighter = (Fighter) sprite;
                        if (isOnScreen(fighter, 80, 40)) {
                            switch (fighter.flags) {
                                case -1:
                                    zIndex[count] = fighter.originY - screenHeight;
                                    break;
                                case 0:
                                    zIndex[count] = fighter.originY;
                                    break;
                                case 1:
                                    zIndex[count] = fighter.originY + screenHeight;
                                    break;
                                default:
                                    break;
                            }
                            order[count] = index;
                            count++;
                        }
                    } else {
                        Sprite effect = (Sprite) sprite;
                        switch (effect.flags) {
                            case -1:
                                zIndex[count] = effect.y - screenHeight;
                                break;
                            case 0:
                                zIndex[count] = effect.y;
                                break;
                            case 1:
                                zIndex[count] = effect.y + screenHeight;
                                break;
                            default:
                                break;
                        }
                        order[count] = index;
                        count++;
                    }
                }
                // Selection sort into descending key order, with order[] moved in step. The draw
                // loop then walks from the end, so the smallest key is drawn first. Keys 50, 10,
                // 30 become 50, 30, 10 and are drawn 10, 30, 50, so lower sprites overlap higher
                // ones.
                for (int i = 0; i < count - 1; i++) {
                    int maxKey = zIndex[i];
                    int maxIndex = order[i];
                    int maxPos = i;
                    for (int j = i + 1; j < count; j++) {
                        if (zIndex[j] > maxKey) {
                            maxKey = zIndex[j];
                            maxIndex = order[j];
                            maxPos = j;
                        }
                    }
                    zIndex[maxPos] = zIndex[i];
                    zIndex[i] = maxKey;
                    order[maxPos] = order[i];
                    order[i] = maxIndex;
                }
                for (int i = count - 1; i >= 0; i--) {
                    // An index is checked against the current size, since the vector can shrink
                    // during the draw pass.
                    if (order[i] < sprites.size()) {
                        AnimSprite sprite = (AnimSprite) sprites.elementAt(order[i]);
                        if (sprite.layer == 0) {
                            Fighter unit = (Fighter) sprite;
                            if (unit.image != null && unit.sequences != null) {
                                // targetX counts the remaining shake frames and targetY is the
                                // amplitude. On even counts a fresh direction of 1 or -1 is picked
                                // per axis and the amplitude is added to the draw offsets; the odd
                                // count after it subtracts the same amount. With amplitude 4, each
                                // pair of frames returns the offsets to where they started. At
                                // zero the shake fields are cleared.
                                if (unit.hasTarget) {
                                    // shake: jitter the draw offset in a random direction
                                    if (unit.targetX % 2 == 0) {
                                        unit.shakeDirX = (byte) randomRange(0, 2);
                                        unit.shakeDirY = (byte) randomRange(0, 2);
                                        if (unit.shakeDirX == 0) {
                                            unit.shakeDirX = -1;
                                        }
                                        if (unit.shakeDirY == 0) {
                                            unit.shakeDirY = -1;
                                        }
                                        unit.verticalVelocity += unit.targetY * unit.shakeDirY;
                                        unit.tempVelocity += unit.targetY * unit.shakeDirX;
                                    } else {
                                        unit.verticalVelocity -= unit.targetY * unit.shakeDirY;
                                        unit.tempVelocity -= unit.targetY * unit.shakeDirX;
                                    }
                                    unit.targetX--;
                                    if (unit.targetX <= 0) {
                                        unit.targetY = 0;
                                        unit.hasTarget = false;
                                        unit.targetX = 0;
                                    }
                                }
                                int screenX = unit.getScreenRight();
                                int screenY = unit.getScreenBottom();
                                // Kinds 2, 5 and 6 get no shared icon. Every other fighter has it
                                // drawn just under and left of its screen anchor.
                                if (unit.kind != 2 && unit.kind != 5 && unit.kind != 6 && Fighter.sharedIcon != null) {
                                    g.drawImage(Fighter.sharedIcon, screenX - 25, screenY - 5, 0);
                                }
                                if (unit.rival != null && unit.rival.isInvulnerable) {
                                    unit.rival.setSequence(unit.rival.idleSequence);
                                }
                                // A guarding unit carries its rival. The rival is placed at the
                                // unit's origin plus attackCounter and offsetY, copies the draw
                                // offsets, and has flinchTime added vertically, and its tile
                                // position is then updated.
                                if (unit.canGuard && unit.rival != null) {
                                    unit.rival.originX = unit.originX + unit.attackCounter;
                                    unit.rival.originY = unit.originY + unit.offsetY;
                                    unit.rival.tempVelocity = unit.tempVelocity;
                                    unit.rival.verticalVelocity = unit.verticalVelocity + unit.flinchTime;
                                    XMidlet.canvas.moveToTile(unit.rival.originX, unit.rival.originY, 1);
                                }
                                // The fighter's movement, buff and timer logic below still runs
                                // when canAct is false; only the sprite itself is not drawn.
                                if (unit.canAct()) {
                                    if (unit.flipState == 0) {
                                        unit.draw(g, screenX + unit.tempVelocity, screenY + unit.verticalVelocity);
                                    } else {
                                        unit.drawFlipped(g, screenX + unit.tempVelocity, screenY + unit.verticalVelocity, unit.step, unit.image, 2);
                                    }
                                }
                                // walk towards the current waypoint
                                if (unit.effects.size() > 0) {
                                    // unit.effects holds int[] waypoints of {x, y}, walked in
                                    // order from effectIndex. Each axis check uses attackAnim as a
                                    // tolerance, except the move-right check, which compares
                                    // origins directly.
                                    int[] waypoint = (int[]) unit.effects.elementAt(unit.effectIndex);
                                    int wayX = waypoint[0];
                                    int wayY = waypoint[1];
                                    boolean up = true;
                                    boolean down = true;
                                    boolean right = true;
                                    boolean left = true;
                                    if (unit.originY + unit.attackAnim < wayY) {
                                        // Type-0 units move through the canvas using direction
                                        // codes 0 down, 1 up, 2 right and 3 left. Other units use
                                        // computeBounds, where the vertical codes and the
                                        // horizontal codes are each swapped relative to moveActor.
                                        if (unit.unitType == 0) {
                                            XMidlet.canvas.moveActor(unit, 0, false);
                                        } else {
                                            unit.computeBounds(1);
                                        }
                                    } else {
                                        down = false;
                                    }
                                    if (unit.originY - unit.attackAnim > wayY) {
                                        if (unit.unitType == 0) {
                                            XMidlet.canvas.moveActor(unit, 1, false);
                                        } else {
                                            unit.computeBounds(0);
                                        }
                                    } else {
                                        up = false;
                                    }
                                    if (unit.originX < wayX) {
                                        if (unit.unitType == 0) {
                                            XMidlet.canvas.moveActor(unit, 2, false);
                                            unit.cycleDirection(2);
                                        } else {
                                            unit.computeBounds(3);
                                        }
                                    } else {
                                        right = false;
                                    }
                                    if (unit.originX - unit.attackAnim > wayX) {
                                        if (unit.unitType == 0) {
                                            XMidlet.canvas.moveActor(unit, 3, false);
                                            unit.cycleDirection(3);
                                        } else {
                                            unit.computeBounds(2);
                                        }
                                    } else {
                                        left = false;
                                    }
                                    // Units that are not type 0 are turned toward the waypoint's
                                    // side every frame, even when they did not move horizontally.
                                    if (unit.unitType != 0) {
                                        if (unit.originX < wayX) {
                                            unit.cycleDirection(2);
                                        } else {
                                            unit.cycleDirection(3);
                                        }
                                    }
                                    // Once no axis needs to move, the unit heads for the next
                                    // waypoint. After the last one the list is emptied and the
                                    // index is reset to 0, which ends the walk.
                                    if (!right && !left && !up && !down) {
                                        unit.effectIndex++;
                                        if (unit.effectIndex >= unit.effects.size()) {
                                            unit.effectIndex = 0;
                                            unit.effects.removeAllElements();
                                        }
                                    }
                                }
                                // owner is an attached overlay sprite. Its width and height fields
                                // are used as the draw offset from the unit's anchor.
                                if (unit.loaded && unit.owner != null) {
                                    unit.owner.draw(g, screenX + unit.owner.width, screenY + unit.owner.height);
                                    unit.owner.update();
                                }
                                if (gameState == 2) {
                                    if (unit.owner == null) {
                                        // The overlay sprite is created on first use in state 2,
                                        // so every fighter in play gets one for its status
                                        // effects.
                                        unit.owner = new AnimSprite("/sji1.png", "/sji1.act", 0);
                                    }
                                    for (int statusIndex = 0; statusIndex < unit.statuses.size(); statusIndex++) {
                                        Buff buff = (Buff) unit.statuses.elementAt(statusIndex);
                                        if (unit.owner != null && buff.effectSequence > 0) {
                                            unit.owner.setSequence(buff.effectSequence);
                                            int lift = 0;
                                            // anchorMode lifts the status animation: 1 raises it a
                                            // full frame height, 2 raises it half, and any other
                                            // value draws it at the unit's feet.
                                            switch (buff.anchorMode) {
                                                case 1:
                                                    lift = unit.frameHeight;
                                                    break;
                                                case 2:
                                                    lift = unit.frameHeight / 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            unit.owner.draw(g, screenX, screenY + unit.verticalVelocity - lift);
                                        }
                                        switch (buff.type) {
                                            case 2:
                                            case 3:
                                            case 11:
                                                // Damage over time. For types 2, 3 and 11, amount is
                                                // subtracted whenever remaining is a multiple of
                                                // interval. With remaining 30 and interval 10, hits
                                                // land at 30, 20 and 10, each shown as a floating
                                                // number. interval must not be zero.
                                                if (buff.remaining % buff.interval == 0) {
                                                    unit.hp -= buff.amount;
                                                    addEffect(0, unit.originX, unit.originY, buff.amount, 0, 10);
                                                }
                                                break;
                                            // Types 8 and 10 force sequence 2 on every frame while
                                            // they last, which overrides whatever animation the
                                            // unit chose.
                                            case 8:
                                            case 10:
                                                unit.setSequence(2);
                                                break;
                                            default:
                                                break;
                                        }
                                        // The buff is removed when its remaining count reaches
                                        // zero, and statusIndex steps back one so the next buff is
                                        // not skipped.
                                        buff.remaining--;
                                        if (buff.remaining <= 0) {
                                            unit.statuses.removeElementAt(statusIndex);
                                            statusIndex--;
                                        }
                                        drawText(g, buff.label, screenX, screenY + statusIndex * lineHeight, 0);
                                        if (unit.unitType == 0) {
                                            unit.markDefeated(unit);
                                        }
                                    }
                                    if (unit.owner != null) {
                                        unit.owner.advanceTimer();
                                    }
                                }
                                // Damage display drains faster and faster: facing is the step and
                                // doubles each frame. With damageTaken 20, the values run 19, 17,
                                // 13, 5 and then below zero, which clamps to 0 and resets facing
                                // to 1.
                                if (unit.hp > 0 && unit.damageTaken > 0) {
                                    unit.damageTaken -= unit.facing;
                                    unit.facing <<= 1;
                                    if (unit.damageTaken <= 0) {
                                        unit.damageTaken = 0;
                                        unit.facing = 1;
                                    }
                                }
                                // regeneration every fifth frame
                                if (gameState == 2 && !unit.isDown && unit.isAttackable() && frameCounter2 % 5 == 0 && unit.kind == 1) {
                                    if (unit.hp > 0) {
                                        byte regen = unit.moveSpeed;
                                        if (regen >= 0) {
                                            unit.hp += regen;
                                            if (unit.damageTaken > 0) {
                                                unit.damageTaken -= regen;
                                            }
                                            if (unit.damageTaken < 0) {
                                                unit.damageTaken = 0;
                                            }
                                            if (unit.hp > unit.maxHp) {
                                                unit.hp = unit.maxHp;
                                            }
                                        }
                                    }
                                    if (unit.energy > 0) {
                                        byte energyRegen = unit.jumpSpeed;
                                        if (energyRegen >= 0) {
                                            unit.energy += energyRegen;
                                            if (unit.energy > unit.maxEnergy) {
                                                unit.energy = unit.maxEnergy;
                                            }
                                        }
                                    }
                                }
                                // gaugeMax counts the frames left to show the speech bubble. The
                                // frame is placed above the unit's head and pushed back inside the
                                // left, top and right screen edges. No bottom clamp is applied.
                                if (unit.gaugeMax > 0) {
                                    int bubbleX = unit.originX + cameraX - unit.speechBubble.boxWidth / 2;
                                    int bubbleY = unit.originY + cameraY2 - unit.speechBubble.boxHeight - 60 + unit.verticalVelocity;
                                    int frameX = bubbleX - charWidth / 2;
                                    int frameY = bubbleY - charWidth / 2;
                                    int frameWidth = unit.speechBubble.boxWidth + charWidth / 2 + 4;
                                    int frameHeight = unit.speechBubble.boxHeight + charWidth / 2;
                                    if (frameX < 0) {
                                        frameX = 0;
                                    }
                                    if (frameY < 0) {
                                        frameY = 0;
                                    }
                                    if (frameX + frameWidth > screenWidth) {
                                        frameX = screenWidth - frameWidth;
                                    }
                                    drawPanelFrame(g, frameX, frameY, frameWidth, frameHeight);
                                    unit.speechBubble.draw(g, frameX + charWidth / 2, frameY + charWidth / 2);
                                    unit.gaugeMax--;
                                }
                                // Per-unit cooldowns tick down once per drawn frame, so a fighter
                                // skipped as off-screen keeps its timers frozen.
                                if (unit.guardTimer > 0) {
                                    unit.guardTimer--;
                                }
                                if (unit.invulnTime > 0) {
                                    unit.invulnTime--;
                                    if (unit.invulnTime <= 0) {
                                        unit.invulnTime = 0;
                                    }
                                }
                                if (unit.guardCooldown > 0) {
                                    unit.guardCooldown--;
                                }
                            }
                        } else {
                            ((Sprite) sprite).draw(g);
                        }
                    }
                }
                if (showPlayerMarker && playerMarker != null && players[0] != null) {
                    playerMarker.draw(g, players[0].originX + cameraX, players[0].originY + cameraY2);
                    playerMarker.update();
                }
                paintHud(g);
                // The bonus readout sits to the left of the right edge by 22 pixels per digit. A
                // value of 120 puts it at screenWidth minus 101.
                if (bonusCountdown > 0 && bossSprite != null) {
                    bonusCountdown--;
                    String str = new StringBuffer().append("").append(bonusValue).toString();
                    int bonusX = screenWidth - 35 - str.length() * 22;
                    bossSprite.setSequence(0);
                    bossSprite.advanceTimer();
                    bossSprite.loopStart = 100;
                    bossSprite.draw(g, bonusX, 70);
                    drawTextByStyle(g, str, bonusX + 30, 70, 1);
                    drawImageAt(g, hudImages[6], bonusX - 20, 85);
                    // The clip width shrinks the bar in proportion to the frames left out of 50.
                    // An image 100 wide with 25 frames left shows 50 pixels.
                    g.setClip(bonusX - 15, 89, bonusCountdown * hudImages[7].getWidth() / 50, hudImages[7].getHeight());
                    drawImageAt(g, hudImages[7], bonusX - 15, 89);
                    clipToScreen(g);
                    // When the display ends, the sprite is rewound and the bonus value is cleared,
                    // so the next bonus starts fresh.
                    if (bonusCountdown <= 0) {
                        bossSprite.frameInSequence = 0;
                        bonusValue = 0;
                    }
                }
                if (!hudHidden) {
                    if (hudImages[9] != null) {
                        drawImageAt(g, hudImages[9], screenWidth - hudImages[9].getWidth(), screenHeight - hudImages[9].getHeight());
                    }
                    if (!closing) {
                        paintControls(g);
                    }
                }
                updateEffects();
                // overlayColor -1 means no tint. Any other value fills the whole screen above the
                // HUD, and the menus and dialogs painted after it stay visible.
                if (overlayColor != -1) {
                    g.setColor(overlayColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                paintArmMenu(g);
                // The toast box is sized to the text plus one character of padding on each side
                // and two lines tall, anchored to the top-right corner.
                if (toastTicks > 0) {
                    toastTicks--;
                    int boxWidth = getStringWidth(toastText) + (charWidth << 1);
                    int boxHeight = lineHeight << 1;
                    drawPanelFrame(g, screenWidth - boxWidth, 0, boxWidth, boxHeight);
                    g.setColor(16711935);
                    drawText(g, toastText, screenWidth - boxWidth + charWidth, lineHeight / 2, 0);
                }
                drawBorderPulse(g);
                paintIntro(g);
                // When closing is set, the HUD controls are hidden and a centred animation with a
                // hint to press 0 for the minimap is shown. Its sprite is created the first time
                // it is needed.
                if (closing) {
                    if (minimapHint == null) {
                        minimapHint = new AnimSprite("/W1.png", "/W1.act", 0);
                    }
                    if (minimapHint != null) {
                        minimapHint.setSequence(4);
                        minimapHint.loopStart = 100;
                        minimapHint.advanceTimer();
                        minimapHint.draw(g, screenWidth / 2, screenHeight / 2);
                    }
                    String str = "0键查看小地图";
                    drawShadowText(g, str, (screenWidth - getStringWidth(str)) / 2, screenHeight / 2, 16711680);
                }
                paintItemMenu(g);
                drawMenu(g);
                // State 47 is the revive prompt after the main character dies, asking whether to
                // spend a revival item. The three text lines are anchored to part box 20 of the
                // menu sprite, offset from the screen centre.
                if (gameMenuSprite != null && gameState == 47) {
                    gameMenuSprite.setSequence(11);
                    int centerX = screenWidth / 2;
                    int centerY = screenHeight / 2;
                    gameMenuSprite.draw(g, centerX, centerY);
                    ShortRect shortRect = gameMenuSprite.getPartBox(20);
                    g.setColor(16777215);
                    drawText(g, "主角阵亡", shortRect.left + shortRect.right + centerX, shortRect.top + shortRect.bottom + centerY, 0);
                    drawText(g, "原地复活需要一个还魂丹", shortRect.left + shortRect.right + centerX, shortRect.top + shortRect.bottom + lineHeight + centerY, 0);
                    drawText(g, "是否继续？", shortRect.left + shortRect.right + centerX, shortRect.top + shortRect.bottom + (lineHeight << 1) + centerY, 0);
                }
                paintShop(g);
                drawReturnConfirm(g);
                // These panels are painted last, in this order, so a message box always ends up
                // above the popup and in-game menus.
                if (inGameMenu != null) {
                    inGameMenu.paint(g);
                }
                if (popupMenu != null) {
                    popupMenu.paint(g);
                }
                if (messageBox != null) {
                    messageBox.paint(g);
                }
                break;
            }
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16711680);
                // Once loading reaches its last step, the shared images and sprites for play are
                // created. The null checks keep them from being reloaded on later frames.
                if (loadProgress >= loadTotal - 1) {
                    if (backdropImage == null) {
                        backdropImage = loadImage("/bj.png");
                    }
                    if (missImage == null) {
                        missImage = loadImage("/miss.png");
                    }
                    if (bossSprite == null) {
                        bossSprite = new AnimSprite("/zi.png", "/zi.act", 0);
                    }
                    loadSprite("X1");
                    loadSprite("X2");
                    loadSprite("arm");
                    loadSprite("W2");
                    loadSprite("sk4");
                    loadSprite("E5");
                    loadSprite("zi");
                }
                // The bar's total is the resource count minus one unless loadTotal is set, where
                // -1 means unset.
                if (loadedResources != null && resourceList.size() > 0) {
                    int total = resourceList.size() - 1;
                    if (loadTotal != -1) {
                        total = loadTotal;
                    }
                    drawProgress(g, loadProgress, total, "加载资源中:");
                }
                break;
            case 6: {
                // The text is wrapped to the screen width less six character widths, and '|'
                // characters in each line are shown as spaces.
                String[] strArr = splitLines(aboutText, screenWidth - charWidth * 6);
                g.setColor(16776960);
                g.drawString("关于", screenWidth / 2, 2, 17);
                for (int i = 0; i < strArr.length; i++) {
                    g.drawString(strArr[i].replace('|', ' '), 0, (lineHeight << 1) + i * (font.getHeight() + 2), 0);
                }
                drawText(g, "返回", screenWidth - getStringWidth("返回"), screenHeight - lineHeight, 0);
                break;
            }
            case 7: {
                drawPanelFrame(g, 0, 0, screenWidth, screenHeight);
                String str = "音乐: ";
                String label;
                // The music toggle shows on while paused2 is true and off otherwise; the braces
                // mark the part drawMarkupText styles differently.
                if (paused2) {
                    label = new StringBuffer().append(str).append("{开}").toString();
                } else {
                    label = new StringBuffer().append(str).append("{关}").toString();
                }
                drawMarkupText(g, label, (screenWidth - getStringWidth(label)) / 2, screenHeight / 2, 0);
                drawText(g, "返回", screenWidth - getStringWidth("返回"), screenHeight - lineHeight, 0);
                break;
            }
            case 9:
                paintWorld(g);
                break;
            case 15:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // In mode 0 the credits scroll inside a window creditHeight tall that ends at
                // creditTop. Any other mode draws them unclipped and still.
                if (creditMode == 0) {
                    g.setClip(0, creditTop - creditHeight, screenWidth, creditHeight);
                }
                g.setColor(16777215);
                for (int i = 0; i < creditLines.length; i++) {
                    drawText(g, creditLines[i], (screenWidth - getStringWidth(creditLines[i])) / 2, creditTop + i * lineHeight + creditOffset, 0);
                }
                clipToScreen(g);
                if (eventDone) {
                    drawText(g, "0键跳过", (screenWidth - getStringWidth("0键跳过")) / 2, screenHeight - lineHeight, 0);
                }
                // Scroll speed per frame is -1, plus 3 with sound on, minus 2 with vibration on.
                // Sound alone gives +2, vibration alone -3, and both give 0, in which case the
                // text stops moving.
                if (creditMode == 0) {
                    if (soundEnabled) {
                        creditOffset += 3;
                    }
                    if (vibrationEnabled) {
                        creditOffset -= 2;
                    }
                    creditOffset--;
                    // When the text has moved its full height past the window, the offset is reset
                    // to start the scroll again and the next story step begins.
                    if (absValue(creditOffset) - creditHeight >= creditLines.length * lineHeight) {
                        creditOffset = -(creditHeight + creditLines.length * lineHeight);
                        nextStory();
                    }
                }
                break;
            case 17:
                if (overlayView != null) {
                    overlayView.paint(g);
                }
                break;
            case 22:
                drawWorldMap(g);
                break;
            case 24:
                paintWorld(g);
                if (pageMenu != null) {
                    pageMenu.paint(g);
                    if (arrowImage != null) {
                        int titleX = pageMenu.x + (pageMenu.width - getStringWidth(pageMenu.title)) / 2;
                        // The page arrows sit on either side of the menu title and move one pixel
                        // on alternate frames.
                        drawImageCentered(g, arrowImage, titleX - 10 - frameCounter2 % 2, pageMenu.y - lineHeight - (pageMenu.rowHeight - lineHeight) / 2, 2);
                        drawImageCentered(g, arrowImage, titleX + getStringWidth(pageMenu.title) + frameCounter2 % 2, pageMenu.y - lineHeight - (pageMenu.rowHeight - lineHeight) / 2, 0);
                    }
                    // Shows the current page, counting from 1, out of a fixed 4 pages.
                    drawTextByStyle(g, new StringBuffer().append("").append(pageIndex + 1).append("/").append(4).toString(),
                            pageMenu.x + pageMenu.width - 20, pageMenu.y - lineHeight - (pageMenu.rowHeight - lineHeight) / 2, 3);
                    if (pageIcons != null) {
                        for (int i = 0; i < pageIcons.length; i++) {
                            if (pageIcons[i] != null) {
                                // Each icon's width and height fields are used as its centre
                                // position on its menu row. cameraY is set to 2 while an icon on
                                // sequence 6 is still playing.
                                pageIcons[i].width = pageMenu.x + pageMenu.rowHeight / 2;
                                pageIcons[i].height = pageMenu.y + pageMenu.rowHeight * i + pageMenu.rowHeight / 2;
                                pageIcons[i].setSequence(pageIconSequences[i]);
                                if (pageIconSequences[i] == 6 && pageIcons[i].frameInSequence < pageIcons[i].sequenceLength - 1) {
                                    cameraY = 2;
                                }
                                // Icons animate only while the menu is at rest, so they freeze
                                // during a page slide.
                                if (pageTransition == 0) {
                                    pageIcons[i].update();
                                }
                                pageIcons[i].draw(g, pageIcons[i].width, pageIcons[i].height);
                            }
                        }
                    }
                    if (cursorImage != null) {
                        drawImageAt(g, cursorImage, pageMenu.x + pageMenu.width - pageMenu.rowHeight / 2, pageMenu.y + pageMenu.rowHeight * pageMenu.selectedIndex + pageMenu.rowHeight / 2 + frameCounter2 % 2);
                    }
                    drawText(g, "返回", screenWidth - getStringWidth("返回"), screenHeight - lineHeight, 0);
                    // slide the menu out and back in when paging
                    switch (pageTransition) {
                        // Page slides: 1 eases right off the screen, then wraps to the left edge
                        // and eases back to the centre as phase 3. Phase 2 is the mirror image
                        // through phase 4. Phase 5 eases vertically into the centre. cameraY is 5
                        // throughout and goes back to 0 when the menu comes to rest.
                        case 1:
                            cameraY = 5;
                            pageMenu.x += easeStep(pageMenu.x, screenWidth);
                            if (pageMenu.x >= screenWidth - 5) {
                                pageMenu.x = -pageMenu.width;
                                pageTransition = 3;
                            }
                            break;
                        case 2:
                            cameraY = 5;
                            pageMenu.x += easeStep(pageMenu.x, -pageMenu.width);
                            if (pageMenu.x <= -pageMenu.width + 5) {
                                pageMenu.x = screenWidth;
                                pageTransition = 4;
                            }
                            break;
                        case 3:
                            cameraY = 5;
                            pageMenu.x += easeStep(pageMenu.x, (screenWidth - pageMenu.width) / 2);
                            if (pageMenu.x >= (screenWidth - pageMenu.width) / 2 - 5) {
                                pageMenu.x = (screenWidth - pageMenu.width) / 2;
                                pageTransition = 0;
                                cameraY = 0;
                            }
                            break;
                        case 4:
                            cameraY = 5;
                            pageMenu.x += easeStep(pageMenu.x, (screenWidth - pageMenu.width) / 2);
                            if (pageMenu.x <= (screenWidth - pageMenu.width) / 2 + 5) {
                                pageMenu.x = (screenWidth - pageMenu.width) / 2;
                                pageTransition = 0;
                                cameraY = 0;
                            }
                            break;
                        case 5:
                            cameraY = 5;
                            pageMenu.y += easeStep(pageMenu.y, (screenHeight - pageMenu.height) / 2);
                            if (pageMenu.y <= (screenHeight - pageMenu.height) / 2 + 5) {
                                pageMenu.y = (screenHeight - pageMenu.height) / 2;
                                pageTransition = 0;
                                cameraY = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // State 29 returns straight away, so the common overlays, resetKeys, the frame counter
            // and the ripple are all skipped while it is shown.
            case 29: {
                String str = "按确定键返回";
                drawText(g, str, (screenWidth - getStringWidth(str)) / 2, screenHeight / 2, 0);
                return;
            }
            case 30:
                drawConfirmDialog(g, "是否退出游戏", "否", "是", true);
                break;
            case 31:
                drawConfirmDialog(g, "是否进入更多游戏", "是", "否", true);
                break;
            case 32: {
                // The logo is only loaded on this paint and is drawn from the next one.
                if (logoImage == null) {
                    logoImage = createImageSafe("/logo/logo8.png");
                } else {
                    g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage.getHeight()) / 2, 0);
                }
                drawConfirmDialog(g, null, "确定", "退出", false);
                String str = "更多精彩游戏";
                String str2 = "尽在游戏频道";
                String str3 = "wap.games.example";
                // The width of one wide character is used as the line spacing, so the three lines
                // stack upward from the screen's middle.
                int charSize = font.stringWidth("宽");
                g.drawString(str, (screenWidth - font.stringWidth(str)) / 2, screenHeight / 2 - (charSize << 1), 0);
                g.drawString(str2, (screenWidth - font.stringWidth(str2)) / 2, screenHeight / 2 - charSize, 0);
                g.drawString(str3, (screenWidth - font.stringWidth(str3)) / 2, screenHeight / 2, 0);
                break;
            }
            case 33: {
                // Slot animation timeline in frames: 0 to 4 the symbols drop in 5-pixel steps, 5
                // to 19 all three reels spin, and 21 to 25 the reels stop one at a time with a
                // short bounce. Frame 20 draws no reels. Positions are fixed offsets from the
                // centred frame image.
                int left = (screenWidth - slotImages[10].getWidth()) / 2;
                int top = (screenHeight - slotImages[10].getHeight()) / 2;
                g.drawImage(slotImages[10], left, top, 0);
                if (slotFrame >= 0 && slotFrame < 3) {
                    g.drawImage(slotImages[2], left + 13, top + 77, 0);
                    g.drawImage(slotImages[0], left + 13 + 50, top + 83, 0);
                    g.drawImage(slotImages[1], left + 13 + 103, top + 83, 0);
                }
                if (slotFrame == 3) {
                    g.drawImage(slotImages[2], left + 13, top + 77 + 5, 0);
                    g.drawImage(slotImages[0], left + 13 + 50, top + 83 + 5, 0);
                    g.drawImage(slotImages[1], left + 13 + 103, top + 83 + 5, 0);
                }
                if (slotFrame == 4) {
                    g.drawImage(slotImages[2], left + 13, top + 77 + 10, 0);
                    g.drawImage(slotImages[0], left + 13 + 50, top + 83 + 10, 0);
                    g.drawImage(slotImages[1], left + 13 + 103, top + 83 + 10, 0);
                }
                if (slotFrame >= 5 && slotFrame < 20) {
                    g.drawImage(slotImages[5 + frameCounter2 % 3], left + 10, top + 73, 0);
                    g.drawImage(slotImages[5 + (frameCounter2 - 1) % 3], left + 10 + 52, top + 73, 0);
                    g.drawImage(slotImages[5 + (frameCounter2 - 2) % 3], left + 10 + 104, top + 73, 0);
                }
                if (slotFrame == 21) {
                    g.drawImage(slotImages[5 + frameCounter2 % 3], left + 10, top + 73, 0);
                    g.drawImage(slotImages[2], left + 13 + 50, top + 83 - 10, 0);
                    g.drawImage(slotImages[5 + (frameCounter2 - 2) % 3], left + 10 + 104, top + 73, 0);
                }
                if (slotFrame == 22) {
                    g.drawImage(slotImages[4], left + 13, top + 77 - 10, 0);
                    g.drawImage(slotImages[2], left + 13 + 50, top + 83 - 5, 0);
                    g.drawImage(slotImages[5 + (frameCounter2 - 2) % 3], left + 10 + 104, top + 73, 0);
                }
                if (slotFrame == 23) {
                    g.drawImage(slotImages[4], left + 13, top + 77, 0);
                    g.drawImage(slotImages[2], left + 13 + 50, top + 83, 0);
                    g.drawImage(slotImages[3], left + 13 + 103, top + 83 - 10, 0);
                }
                if (slotFrame == 24) {
                    g.drawImage(slotImages[4], left + 13, top + 77, 0);
                    g.drawImage(slotImages[2], left + 13 + 50, top + 83, 0);
                    g.drawImage(slotImages[3], left + 13 + 103, top + 83 - 5, 0);
                }
                if (slotFrame >= 25) {
                    g.drawImage(slotImages[4], left + 13, top + 87, 0);
                    g.drawImage(slotImages[2], left + 13 + 50, top + 83, 0);
                    g.drawImage(slotImages[3], left + 13 + 103, top + 83, 0);
                }
                slotFrame++;
                // After 45 frames the slot images are released and the main menu takes over.
                if (slotFrame == 45) {
                    slotFrame = 0;
                    slotImages = null;
                    initMainMenu();
                }
                break;
            }
            case 43:
                if (detailView != null) {
                    detailView.paint(g);
                }
                break;
            default:
                break;
        }
        // Transitions, popups, overlays, floating texts, dialogs and notices are drawn after every
        // state, except where a branch returned early.
        paintTransition(g);
        paintPopups(g);
        paintOverlay(g);
        if (floatingTexts != null) {
            FloatingTextManager.drawMessages(g, cameraX, cameraY2);
        }
        DialogManager.drawDialog(g);
        // Only the front notice in the queue is drawn; the others wait their turn.
        if (NoticePanel.queue.size() > 0) {
            NoticePanel notice = (NoticePanel) NoticePanel.queue.elementAt(0);
            notice.drawTextLines(g);
            notice.drawScrollText(g);
        }
        if (gameState == 2) {
            g.setColor(16711680);
            g.drawRect(0, 0, 0, 0);
            g.setColor(255);
            g.drawRect(0, 0, 0, 0);
            if (cheatMode) {
                players[0].hp = players[0].maxHp;
                players[0].energy = players[0].maxEnergy;
                for (int i = 0; i < skillCooldowns.length; i++) {
                    skillCooldowns[i] = 0;
                }
            }
        }
        // Key state is cleared after each drawn frame, so a key press is handled by at most one
        // frame.
        resetKeys();
        frameCounter2++;
        // Guard ends when its power runs out, and the drag state and keys are cleared so that a
        // held input does not keep acting.
        if (isGuarding && guardPower > 0) {
            guardPower--;
            if (guardPower <= 0) {
                isGuarding = false;
                guardPower = 0;
                dragState = 0;
                resetKeys();
            }
        }
        // expanding ripple at the last touch point
        if (rippleSize > 0) {
            // The ripple grows as rippleSize falls by 2 each frame, with width 20 minus twice the
            // size and height 10 minus the size. Starting at 10, the frames draw 4 by 2, 8 by 4,
            // and so on up to 20 by 10, centred on the touch point.
            rippleSize -= 2;
            int arcWidth = 20 - (rippleSize << 1);
            int arcHeight = 10 - rippleSize;
            int arcX = rippleX - arcWidth / 2;
            int arcY = rippleY - arcHeight / 2;
            g.setColor(4672511);
            g.drawArc(arcX, arcY, arcWidth, arcHeight, 0, 360);
        }
    }

}
