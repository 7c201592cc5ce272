/*
 * Runs the short-lived effect, projectile and pickup entities of the fight screen. spawn builds
 * one or more Sprites for an effect type, sets kind and the motion fields, calls startSequence and
 * registers each with GameScreen.addEntity. Each frame updateEffect moves the sprite according to
 * kind, advances the animation and, if there is an owner, tests the current attack box against
 * every layer-0 Fighter and applies damage or hit reactions. wrapSequence runs when an animation
 * passes its last frame; it loops, switches mode or sets done, again by kind. paint draws either
 * the pickup icon with its name label or the shadow and current frame, all shifted by
 * GameScreen.cameraX/cameraY.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An animated entity whose behaviour is chosen by kind. startSequence puts it on layer 1, which
 * the hit loop in updateEffect skips, so effects never hit one another.
 */
public final class Sprite extends AnimSprite   
{
    /**
     * World position. Screen position is x + GameScreen.cameraX and y + GameScreen.cameraY.
     */
    int x, y;

    /**
     * Per-frame velocity. For kinds 1, 2, 9, 25, 26, 28 and 30, dx is a magnitude and facing picks
     * its sign. For the other moving kinds it is added as it is.
     */
    int dy, dx;

    /**
     * Vertical arc speed. Each arc kind reduces it while rising and doubles it while falling.
     */
    int speed;

    /**
     * Number of arc steps spent rising before the arc turns to fall.
     */
    int halfSteps;

    /**
     * Counts the steps of the current arc. startSequence resets it to 0.
     */
    private int step;

    /**
     * Set once the effect has finished its work.
     */
    boolean done;

    /**
     * visible is off while a start delay counts down. shadow turns on the ground ellipse in paint.
     * landed stops a pickup's own movement.
     */
    private boolean visible, shadow, landed;

    /**
     * -1 matches no case in updateEffect, so the sprite only animates there. In wrapSequence it
     * reaches the life countdown, and with life 0 it is done when its sequence first ends.
     */
    byte kind = -1;

    /**
     * offsetY is the height above y, where negative is higher, and it is used for drawing and the
     * attack box. mode is the sequence index for most kinds, but for kind 100 it holds an item id,
     * or minus a gold amount. tick indexes the orbit tables. hold and timer count frames down.
     * phase, life and bounces are per-kind counters.
     */
    private int offsetY, phase, delay, mode, facing, life, timer, amplitude, centerX, centerY,  tick, hold,bounces;

    /**
     * The Fighter that hits are credited to. When it is null, updateEffect does no hit checks.
     */
    private Fighter owner;

    /**
     * Extra pixel offset added to the screen position in paint.
     */
    private byte drawX, drawY;

    /**
     * Loads the image and animation data from name + ".png" and name + ".act".
     */
    public Sprite(String name, int variant)
    {
        this.load(name + ".png", name + ".act", 0);
    }

    /**
     * Restarts the sprite on sequence seqType. It makes it visible, clears done and the arc step
     * count, and records seqType in mode, which updateEffect reapplies every frame.
     */
    public final void startSequence(int seqType)
    {
        this.layer = 1;
        this.done = false;
        this.visible = true;
        this.frameInSequence = 0;
        this.mode = seqType;
        this.step = 0;
        // Any non-zero facing becomes 2, so later code only tells 0 apart from every other value.
        // A facing of 1 or 3 from spawn therefore ends up as 2.
        if (this.facing != 0)
            this.facing = 2;
        this.setSequence(this.mode);
    }

    /**
     * Per-frame update, run only while GameScreen.gameRunning is set. It moves the sprite by kind,
     * advances the animation, and then checks this sprite's attack box against fighters if it has
     * an owner.
     */
    public final void updateEffect()
    {
        if (!GameScreen.gameRunning)
            return;
        // delay starts at 0, so even a fresh sprite spends its first update here without moving.
        // It hides, delay goes to -1, and it shows again. A delay of 3 skips four updates, because
        // delay runs 3, 2, 1, 0 and then -1.
        if (this.delay >= 0)
        {
            this.visible = false;
            this.delay--;
            if (this.delay <= 0)
                this.visible = true;
            return;
        }
        // tick runs only after the delay ends. It is the angle index for the orbits and the clock
        // for the every-n-ticks checks below.
        this.tick++;
        // timer stops at 0 here, so "timer == 0" tests can fire later. Kind 17 lowers it to -1
        // itself.
        if (this.timer > 0)
            this.timer--;
        // Reapplied every frame because wrapSequence changes mode directly for kinds 5 and 8
        // without calling startSequence.
        this.setSequence(this.mode);
        switch (this.kind)
        {
            // Straight-line movers. hold counts down for kind 13, whose wrapSequence case ends it
            // once hold reaches 0.
            case 0:
            case 13:
            case 16:
                this.x += this.dx;
                this.y += this.dy;
                if (this.hold > 0)
                    this.hold--;
                break;
            // Kind 1 is a lobbed arc. spawn sets dx, speed and halfSteps from the distance to the
            // player. Facing is left at 0, so the sprite moves left.
            case 1:
                this.step++;
                if (this.step <= this.halfSteps)
                {
                    // Rising makes offsetY more negative. speed halves on even ticks but never
                    // drops below 1. For example, 20 becomes 10, then 5, then 2, then 1.
                    this.offsetY -= this.speed;
                    if (this.speed > 1 && this.tick % 2 == 0)
                        this.speed /= 2;
                }
                else
                {
                    this.offsetY += this.speed;
                    // Falling doubles speed on every tick, except that a speed of 2 or less is
                    // kept on odd ticks so the top of the arc lingers.
                    if (this.speed <= 2 && this.tick % 2 != 0)
                    {}
                    else
                        this.speed <<= 1;
                    // Clamps to the ground, so offsetY never ends above 0.
                    if (this.offsetY >= 0)
                        this.offsetY = 0;
                }
                if (this.step <= this.halfSteps)
                {
                    // While rising, facing 0 moves left and eases dx down by half every fifth
                    // tick. Any other facing moves right and doubles dx every fifth tick.
                    if (this.facing == 0)
                    {
                        this.x -= this.dx;
                        if (this.dx > 1 && this.tick % 5 == 0)
                            this.dx /= 2;
                    }
                    else
                    {
                        this.x += this.dx;
                        if (this.tick % 5 == 0)
                            this.dx <<= 1;
                    }
                    // While rising, the animation is held on frame 0. While airborne on the way
                    // down, it is held at frame 2.
                    if (this.frameInSequence >= 1)
                        this.frameInSequence = 0;
                }
                else if (this.offsetY < 0)
                {
                    // While descending and still in the air, facing 0 gains 1 px per frame of dx
                    // and the other facing loses 1, but only while speed is above 2.
                    if (this.facing == 0)
                    {
                        this.x -= this.dx;
                        if (this.speed > 2)
                            this.dx++;
                    }
                    else
                    {
                        this.x += this.dx;
                        if (this.speed > 2)
                            this.dx--;
                    }
                    if (this.frameInSequence >= 3)
                        this.frameInSequence = 2;
                }
                // Frame 4 is the impact frame and shakes the screen.
                if (this.frameInSequence == 4)
                    GameScreen.startShake(2, 1);
                break;
            // Kind 2 accelerates by 1 px per frame. Facing 0 travels left. wrapSequence loops it
            // until its timer of 20 runs out.
            case 2:
                if (this.facing == 0)
                    this.x -= this.dx;
                else
                    this.x += this.dx;
                this.dx++;
                break;
            case 4:
            case 5:
                // Kind 4 orbits on every frame while the timer lasts. Kind 5 moves only on the
                // last frame of its sequence.
                if (this.timer > 0 && (this.frameInSequence == this.sequenceLength - 1 || this.kind == 4)
                        )
                {
                    // This orbit is shared by kinds 4, 5, 15 and 17. x = centerX +
                    // amplitude*sin*4/3/1000 and y = centerY + amplitude*cos*2/3/1000, so the
                    // ellipse is twice as wide as it is tall. For example, amplitude 50 with sin
                    // 1000 gives an x offset of 66. Both tables are indexed modulo
                    // cosTable.length, so sinTable must be at least that long.
                    this.x = this.centerX
                            + (this.amplitude
                                    * GameCanvas.sinTable[this.tick
                                            % GameCanvas.cosTable.length] << 2)
                            / 3 / 1000;
                    this.y = this.centerY
                            + (this.amplitude
                                    * GameCanvas.cosTable[this.tick
                                            % GameCanvas.cosTable.length] / 3 << 1)
                            / 1000;
                }
                break;
            case 7:
            	// Kind 7 homes on a fixed point 120 px right and 40 px down from the view's
            	// corner, using the absolute camera offset.
            	int mx = 120 + GameScreen.abs(GameScreen.cameraX); 
        		int my = 40 + GameScreen.abs(GameScreen.cameraY);
        		// Closes half the remaining gap each frame with integer division. From 120 px
        		// away, x moves 60, 30, 15, 7, 4, 2 and 1, and done is set once both gaps are at
        		// most 1.
        		this.x += (mx - this.x) / 2;
        		this.y += (my - this.y) / 2;
        		if (GameScreen.abs(mx - this.x) <= 1 && GameScreen.abs(my - this.y) <= 1)
        			this.done = true;
                break;
            case 9:
            case 25:
            case 26:
            case 28:
            case 30:
                // These kinds use the opposite convention from kind 2: facing 0 travels right. dx
                // also grows by 1 each frame, so they accelerate.
                if (this.facing == 0)
                    this.x += this.dx;
                else
                    this.x -= this.dx;
                if (this.kind != 10)
                    this.dx++;
                this.y += this.dy;
                break;
            case 11:
                // Frame 4 shakes hard. Frame 20 spawns type 29, a shower of falling pieces that
                // get the same owner.
                if (this.frameInSequence == 4)
                    GameScreen.startShake(4, 3);
                if (this.frameInSequence == 20)
                    spawn(29, this.x, this.y, 0, this.owner);
                break;
            // Kind 12 is a bouncing projectile. Its first arc is set up in spawn to start already
            // falling.
            case 12:
                this.step++;
                if (this.step <= this.halfSteps)
                {
                    this.offsetY -= this.speed;
                    if (this.speed > 1)
                        this.speed /= 2;
                }
                else
                {
                    this.offsetY += this.speed;
                    this.speed <<= 1;
                    if (this.offsetY >= 0)
                        this.offsetY = 0;
                }
                this.x += this.dx;

                // Each landing with bounces left starts a smaller arc and slows dx by dx/bounces.
                // For example, with bounces 4 and dx 8: dx becomes 6, halfSteps 4, speed 18 and
                // bounces 3. Then dx is 4 with speed 12, then 2 with speed 6, then 0 with speed 0
                // and bounces 0. From then on it stays on the ground, and wrapSequence bursts it.
                if (this.offsetY >= 0 && this.bounces > 0)
                {
                    this.step = 0;
                    if (this.dx > 0)
                    {
                        GameScreen.startShake(2, this.bounces / 2);
                        if (this.kind == 12)
                            this.dx -= this.dx / this.bounces;
                        if (this.dx <= 0)
                            this.dx = 0;
                    }
                    this.halfSteps = this.bounces;
                    this.speed = (bounces - 1) * 6;
                    this.bounces--;
                }
                break;
            case 14:
            case 24:
                // Kinds 14 and 24 alternate. Mode 0 drifts by dx until the timer expires, then
                // switches to mode 1. Mode 1 spawns a follow-up effect on every frame that has a
                // attack box; wrapSequence sends it back to mode 0.
                if (this.mode == 0)
                {
                    this.x += this.dx;
                    if (this.timer <= 0)
                        startSequence(1);
                    break;
                }
                if (this.mode == 1)
                {
                    // Only frames with an attack box spawn the follow-up, so the number of spawns
                    // per pass depends on how many such frames the sequence has.
                    ShortRect attackBox = getCurrentAttackBox();
                    if (attackBox != null)
                    {
                        if (this.kind == 14)
                            spawn(1, this.x, this.y, 0, this.owner);
                        else if (this.kind == 24)
                            spawn(2, this.x, this.y, 0, this.owner);
                    }
                }
                break;

            case 15:
                // Kind 15 runs in three phases. Phase 0 flies along the dx/dy from aimAt for hold
                // frames. Phase 1 makes one full lap of the orbit. Phase 2 flies right until
                // wrapSequence finds it more than 20 px off screen.
                switch (this.phase)
                {
                    case 0:

                        this.x += this.dx;
                        this.y += this.dy;
                        this.hold--;
                        if (this.hold <= 0)
                        {
                            this.phase = 1;
                            // Resetting tick starts the lap at table index 0 and gives phase 1 a
                            // clean count of frames.
                            this.tick = 0;
                        }
                        break;
                    case 1:

                        this.x = this.centerX
                                + (this.amplitude
                                        * GameCanvas.sinTable[this.tick
                                                % GameCanvas.cosTable.length] << 2)
                                / 3 / 1000;
                        this.y = this.centerY
                                + (this.amplitude
                                        * GameCanvas.cosTable[this.tick
                                                % GameCanvas.cosTable.length] / 3 << 1)
                                / 1000;
                        // A lap is one pass through cosTable, so the orbit lasts cosTable.length
                        // frames before the sprite leaves at 15 px per frame.
                        if (this.tick >= GameCanvas.cosTable.length)
                        {
                            this.phase = 2;
                            this.dx = 15;
                        }
                        break;

                    case 2:
                        this.x += this.dx;
                        break;
                    default:break;
                }
                break;
            case 17:
                // A timer of exactly 0 happens only once, because the timer is then decremented to
                // -1. On that frame the sprite aims at the owner's stored offsetX/offsetY
                // point, which is written as a target by kind 18.
                if (this.timer == 0)
                {

                    this.dy = 20;
                    this.dx = 20;
                    // A speed of 20 on both axes is set first, and aimAt then rescales the shorter
                    // axis. hold becomes the number of frames the flight lasts.
                    this.hold = aimAt(this.owner.offsetX, this.owner.offsetY);
                    this.timer--;
                }
                // Before the aim frame, the sprite circles on the same ellipse as kinds 4 and 5,
                // using its own starting tick as the angle.
                if (this.timer > 0)
                {

                    this.x = this.centerX
                            + (this.amplitude
                                    * GameCanvas.sinTable[this.tick
                                            % GameCanvas.cosTable.length] << 2)
                            / 3 / 1000;
                    this.y = this.centerY
                            + (this.amplitude
                                    * GameCanvas.cosTable[this.tick
                                            % GameCanvas.cosTable.length] / 3 << 1)
                            / 1000;
                    break;
                }
                // After aiming, it flies for hold frames. wrapSequence then bursts it once hold
                // and timer are both used up.
                if (this.hold > 0)
                {
                    this.hold--;
                    this.x += this.dx;
                    this.y += this.dy;
                }
                break;
            // Kind 18 makes hops toward the player, with phase counting how many are left. Each
            // landing writes its position into the owner's offsetX/offsetY. Reaching the
            // player, or every third tick, uses up a phase. It may use up two phases on one frame.
            case 18:

                // While hopping, the owner's stateCounter is held at 10. It is cleared when the
                // hops end.
                if (this.mode == 0 && this.owner != null)
                    this.owner.stateCounter = 10;
                if (this.hold > 0)
                {
                    this.hold--;
                    this.x += this.dx;
                    this.y += this.dy;
                }
                if (this.hold <= 0 && this.phase > 0)
                {

                    if (this.owner != null)
                    {
                        this.owner.offsetX = this.x;
                        this.owner.offsetY = this.y;
                    }
                    // Being within 10 px of the player on both axes uses up a phase, just as a new
                    // hop does.
                    if (GameScreen.abs(this.x
                                    - GameScreen.players[0].originX) <= 10
                            && GameScreen.abs(this.y
                                            - GameScreen.players[0].originY) <= 10)
                        this.phase--;
                    if (this.tick % 3 == 0)
                    {

                        this.dy = 15;
                        this.dx = 15;
                        // Every third tick, once the previous hop is over, it aims a new 15 px per
                        // frame hop at the player's current origin.
                        this.hold = aimAt(GameScreen.players[0].originX,
                                GameScreen.players[0].originY);
                        this.phase--;
                    }
                }
                // Once no phases are left, it switches to sequence 1 for 10 frames. wrapSequence
                // then sets done because timer and phase are both 0 or less.
                if (this.phase <= 0 && this.mode == 0)
                {
                    if (this.owner != null)
                        this.owner.stateCounter = 0;
                    startSequence(1);
                    this.timer = 10;
                    this.hold = 0;
                }
                break;
            case 19:
                this.x += this.dx;
                this.y += this.dy;
                ShortRect bodyBox = null;
                // Kind 19 stops and switches to mode 1 once its body box overlaps the player's
                // body box. It then lingers for 7 to 15 frames before wrapSequence removes it.
                if ((bodyBox = getCurrentHurtBox()) != null)
                {
                    ShortRect playerBox = null;
                    if ((playerBox = GameScreen.players[0]
                            .getCurrentHurtBox()) != null)
                    {
                        // Both boxes are shifted into the same camera space before the overlap
                        // test. The left and top edges get the origin and camera added, and right
                        // and bottom are passed as they are.
                        if (GameScreen.intersects(
                                playerBox.left + GameScreen.players[0].originX
                                        + GameScreen.cameraX,
                                playerBox.top + GameScreen.players[0].originY
                                        + GameScreen.cameraY, playerBox.right,
                                playerBox.bottom, bodyBox.left + this.x
                                        + GameScreen.cameraX, bodyBox.top
                                        + this.y + GameScreen.cameraY,
                                bodyBox.right, bodyBox.bottom))
                        {
                            this.dx = 0;
                            this.dy = 0;
                            startSequence(1);
                            // The linger time is drawn from GameScreen.randomRange(7, 15).
                            // wrapSequence bursts and ends the sprite in mode 1 once this timer is
                            // out.
                            this.timer = GameScreen.randomRange(7, 15);
                        }
                    }
                }
                break;
            case 21:

                // Kind 21 drops from the top of the world, because spawn sets offsetY to -y, with
                // a falling speed that doubles each frame. From offsetY -200 with speed 20, it
                // goes to -180, -140 and -60, then clamps to 0 on the fourth update.
                this.offsetY += this.speed;
                this.speed <<= 1;
                if (this.offsetY >= 0)
                    this.offsetY = 0;
                else
                    this.frameInSequence--;
                if (this.frameInSequence == 2)
                    GameScreen.startShake(4, 3);
                break;
            case 22:

                // Kind 22 is a circle rather than the flattened ellipse of the other orbits. The
                // radius grows 2 px per frame, so the sprite spirals outward. wrapSequence loops
                // it until its timer of 50 runs out.
                this.x = this.centerX + this.amplitude
                        * GameCanvas.sinTable[this.tick
                                % GameCanvas.cosTable.length] / 1000;
                this.y = this.centerY + this.amplitude
                        * GameCanvas.cosTable[this.tick
                                % GameCanvas.cosTable.length] / 1000;
                this.amplitude += 2;
                break;
            case 23:
                // From frame 3 on, the owner becomes active and hittable again. spawn sets an
                // owner for kind 23 only when param is 1, so with any other param this does
                // nothing.
                if (this.frameInSequence >= 3 && this.owner != null)
                {
                    this.owner.active = true;
                    this.owner.hittable = true;
                }
                break;
            case 29:
                // Gravity: dy is applied and then grows by 4. Starting at dy 5 with timer 8, the
                // piece falls 5, 9, 13 and so on up to 33, a total of 152 px, before it bursts.
                this.y += this.dy;
                this.dy += 4;
                if (this.timer <= 0)
                {
                    GameScreen.startShake(3, 2);
                    Sprite.spawn(0, this.x, this.y, 0, this.owner);
                    this.done = true;
                }
                break;
            // Kind 100 is a pickup. It bounces off blocked tiles while arcing. On landing it sets
            // landed and stops moving on its own, then creeps toward the player 2 px per axis when
            // within 30 px.
            case 100:
                if (!landed)
                {
                    this.x += this.dx;
                    this.y += this.dy;
                    // The pickup tests the tile ahead using the distance it just moved. Code 2 is
                    // used for positive dx and 3 otherwise, and the velocity on that axis is
                    // reversed on a block.
                    if (this.dx > 0)
                    {
                        if (!GameScreen.canMove(this.x, this.y,
                                GameScreen.abs(this.dx), 2))
                            this.dx = -this.dx;
                    }
                    else
                    {
                        if (!GameScreen.canMove(this.x, this.y,
                                GameScreen.abs(this.dx), 3))
                            this.dx = GameScreen.abs(this.dx);
                    }
                    // The vertical axis works the same way, with code 0 for positive dy and 1
                    // otherwise.
                    if (this.dy > 0)
                    {
                        if (!GameScreen.canMove(this.x, this.y,
                                GameScreen.abs(this.dy), 0))
                            this.dy = -this.dy;
                    }
                    else
                    {
                        if (!GameScreen.canMove(this.x, this.y,
                                GameScreen.abs(this.dy), 1))
                            this.dy = GameScreen.abs(this.dy);
                    }
                    this.step++;
                    // The test here is strict, unlike the other arcs, so the pickup rises for
                    // halfSteps - 1 steps. speed stops halving at 1.
                    if (this.step < this.halfSteps)
                    {
                        this.offsetY -= this.speed;
                        if (this.speed >= 2)
                            this.speed /= 2;
                    }
                    else
                    {
                        this.offsetY += this.speed;
                        this.speed <<= 1;
                    }
                }
                // After landing, offsetY stays 0, so this block runs on every later frame. Only
                // the creep below moves the pickup from then on.
                if (this.offsetY >= 0)
                {
                    this.offsetY = 0;
                    this.landed = true;
                    ShortRect partBox = getPartBox(0);

                    int attl = partBox.left + GameScreen.cameraX + this.x;
                    int attt = partBox.top + GameScreen.cameraY + this.y;
                    int attr = partBox.right;
                    int attb = partBox.bottom;
                    // The player's point is shifted into screen space and raised by zOffset and a
                    // further 10 px, roughly toward the body centre.
                    int defl = GameScreen.players[0].originX
                            + GameScreen.cameraX;
                    int deft = GameScreen.players[0].originY
                            + GameScreen.players[0].zOffset+ GameScreen.cameraY - 10;
                    if (GameScreen.abs(defl - attl) < 30
                            && GameScreen.abs(deft - attt) < 30)
                    {
                        // The 2 px dead zone on each side stops the pickup from stepping back and
                        // forth across the target.
                        if (attl < defl - 2)
                            this.x += 2;

                        if (attl > defl + 2)
                            this.x -= 2;

                        if (attt < deft - 2)
                            this.y += 2;

                        if (attt > deft + 2)
                            this.y -= 2;
                    }
                    // Collection needs the pickup's part 0 box to overlap a 16 by 16 box at the
                    // player's point.
                    if (GameScreen.intersects(attl, attt, attr, attb, defl,
                            deft, 16, 16))
                    {
                        if (this.mode >= 0)
                        {
                            // A non-negative mode is an item id. The message colour is read from
                            // column 26 of that item's row, offset by 5 into colorPalette. An
                            // index out of range leaves the colour at 0.
                            GameScreen.addItem(this.mode);
                            int color = 0;
                            int colorIndex = 5 + EquipmentInfo.database.getRawValue(this.mode, 26);
                            if (colorIndex >= 0
                                    && colorIndex < GameScreen.colorPalette.length)
                                color = GameScreen.colorPalette[colorIndex];
                            // The pickup message uses the item's name from column 0 of the
                            // equipment table. It is drawn centred above the player.
                            String str = "获得 ["
                                    + EquipmentInfo.database.getCell(0, this.mode)
                                    + "]";
                            GameScreen.drawColorText(str, color,
                                    GameScreen.players[0].originX
                                            - GameScreen.getStringWidth(str) / 2,
                                    GameScreen.players[0].originY);
                        }
                        else
                        {
                            // A negative mode stores a gold amount as its negative, so mode -30
                            // adds 30 gold.
                            GameScreen.gold += GameScreen.abs(this.mode);
                            String str = "金钱+"
                                    + GameScreen.abs(this.mode);
                            GameScreen.drawWhiteText(str,
                                    GameScreen.players[0].originX
                                            - GameScreen.getStringWidth(str) / 2,
                                    GameScreen.players[0].originY);
                        }
                        // Setting kind to -1 and returning skips advanceTimer and the hit check
                        // for this frame. On later frames, no case in updateEffect matches.
                        this.kind = -1;
                        return;
                    }
                }
                break;
        }
        // The frame is advanced after movement and before the hit check, so the check uses the new
        // frame's attack box.
        this.advanceTimer();
        if (this.owner == null)
            return;
        ShortRect att = null;
        if ((att = getCurrentAttackBox()) != null)
        {
            // Only layer-0 entries are cast to Fighter. This depends on every layer-0 entity in
            // GameScreen.sprites being a Fighter, and on effects being set to layer 1.
            for (int i = 0; i < GameScreen.sprites.size(); i++)
            {
                AnimSprite sp = (AnimSprite) GameScreen.sprites.elementAt(i);
                if (sp.layer == 0)
                {
                    Fighter def = (Fighter) sp;
                    // Targeting rule. An owner of kind 0 hits fighters of kinds 1 and 6. An owner
                    // of kind 1 or 6 hits only kind 0. An owner of any other kind hits every
                    // fighter, because the || binds after the &&.
                    if (this.owner.kind == 0
                            ? def.kind == 1 || def.kind == 6
                            : this.owner.kind != 1 && this.owner.kind != 6
                                    || def.kind == 0)
                    {
                        ShortRect targetBox = null;
                        if ((targetBox = def.getCurrentHurtBox()) != null)
                        {
                            // The attack box is raised by this sprite's offsetY and the target's
                            // box by its zOffset. Height therefore counts, and an airborne effect
                            // misses a grounded body beneath it. A null return means the boxes do
                            // not overlap.
                            Point hitPoint = GameScreen.intersectionCenter(
                                            att.left + this.x
                                                    + GameScreen.cameraX,
                                            att.top + this.y
                                                    + GameScreen.cameraY
                                                    + this.offsetY, att.right,
                                            att.bottom,
                                            targetBox.left + def.originX
                                                    + GameScreen.cameraX,
                                            targetBox.top + def.originY
                                                    + GameScreen.cameraY
                                                    + def.zOffset, targetBox.right,
                                            targetBox.bottom);
                            if (hitPoint != null)
                            {
                                this.owner.prepareSpecial();
                                if (this.owner.canBeHit(def))
                                {
                                    if (def.kind == 0)
                                    {
                                        // The hit spark is effect 3, drawn at the overlap centre
                                        // with a random frame from GameScreen.randomRange(0, 5).
                                        int headFrame = GameScreen.randomRange(0,
                                                5);
                                        GameScreen.addEffect(3, hitPoint.x,
                                                hitPoint.y, 0, headFrame, 1);
                                        // A fighter that is already down takes the spark but no
                                        // damage.
                                        if (!def.isDown)
                                        {

                                            if (this.owner.rival == null)
                                                this.owner.rival = def;
                                            def.hitCount++;
                                            int damage = GameScreen
                                                    .calcDamage(this.owner, def);
                                            if (this.owner.rollCritical())
                                            {
                                                GameScreen.addEffect(2,
                                                        hitPoint.x, hitPoint.y - 30,
                                                        3, 0, 0);
                                                // A critical hit adds half the damage with integer
                                                // maths, so 40 becomes 60. Rage then doubles it,
                                                // giving 120. With pierce, all of this is replaced
                                                // by a value from GameScreen.randomRange(1, 10).
                                                damage += damage * 50 / 100;
                                                    
                                            }
                                            if (def.hasRage())
                                                damage <<= 1;
                                            if (this.owner.hasPierce())
                                                damage = GameScreen
                                                        .randomRange(1, 10);
                                            GameScreen.addEffect(6, hitPoint.x,
                                                    hitPoint.y - 30, damage, 0,
                                                    10);
                                                                              
                                            def.hp -= damage;
                                            // Dropping below a quarter of max hp triggers
                                            // canvas.useItem(0). For example, with maxHp 200 this
                                            // happens once hp falls below 50.
                                            if (def.hp < def.maxHp * 25 / 100)
                                                XMidlet.canvas.useItem(0);
                                            // Restarts the hit fighter's current animation so the
                                            // hit reaction plays from its start.
                                            def.frameInSequence = 0;
                                            GameScreen.hitCount = 1;
                                            // A barrier still lets the damage through, but it
                                            // prevents engage and the knockback direction change.
                                            if (!def.hasBarrier())
                                            {
                                                def.engage(this.owner);
                                                // Only kinds 1 and 2 set the knockback direction.
                                                // Facing 0 pushes toward 3 and any other facing
                                                // toward 2, and the target turns to face against the
                                                // push.
                                                if (this.kind == 2
                                                        || this.kind == 1)
                                                {
                                                    if (this.facing == 0)
                                                        def.knockDirection = 3;
                                                    else
                                                        def.knockDirection = 2;
                                                    def.faceDirection =
                                                        Fighter.opposite(def.knockDirection);
                                                }
                                            }
                                            this.owner.markDefeated(def);
                                        }
                                    }

                                    else
                                    {
                                        // For the other targets, the hit itself is left to the
                                        // owner's hitTarget. The fighter hit is also recorded as
                                        // GameScreen.hero.
                                        GameScreen.hero = def;
                                        this.owner.hitTarget(def, hitPoint);
                                        this.owner.hitReaction = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the frame index has passed the end of the sequence. It clamps the index to the
     * last frame, then either loops, changes mode or sets done, depending on kind. Kinds with no
     * case, and cases that use break, fall through to the life countdown at the end.
     */
    public final void wrapSequence() 
    {
        if (this.frameInSequence >= this.sequenceLength)
        {
            this.frameInSequence = this.sequenceLength - 1;
            switch (this.kind)
            {
            	// These kinds loop their animation until the timer expires and are done on the
            	// first loop end after that.
            	case 2:
            	case 22:
                case 25:
                case 26:
                case 28:
                case 30:
                    this.frameInSequence = 0;
                    if (this.timer <= 0)
                        this.done = true;
                    return;
                    
                case 4:
                    this.frameInSequence = 0;
                    if (this.timer <= 0)
                    {
                        // After the 38-frame orbit ends, each finished loop uses one life, and
                        // spawn gives kind 4 three. Then a single burst piece is spawned, credited
                        // to players[0].
                        if (this.life > 0)
                            this.life--;
                        if (this.life <= 0)
                        {
                            spawn(0, this.x, this.y, 1, GameScreen.players[0]);
                            GameScreen.startShake(5, 4);
                            this.done = true;
                        }
                    }
                    return;
                case 5:
                    // On the first loop end, a kind-4 orbiter is started at the ring centre,
                    // taking the current tick as its starting angle.
                    if (this.phase == 0)
                    {
                        spawn(4, this.centerX, this.centerY, this.tick,
                                this.owner);
                        this.phase++;
                    }
                    if (this.phase == 1)
                    {
                        // Mode 4 loops until the timer of 50 expires. The sprite then switches to
                        // mode 5 by setting mode directly, which updateEffect applies through
                        // setSequence. The end of mode 5 finishes it.
                        if (this.mode == 4 && this.timer <= 0)
                        {
                            this.frameInSequence = 0;
                            this.mode = 5;
                            return;
                        }
                        if (this.mode == 5)
                            this.done = true;
                    }
                    return;
                case 7:
                	return;
                case 8:
                    // Kind 8 plays modes 0 and 1 once each. It loops mode 2 until its timer of 80
                    // expires, and finishes after mode 3.
                    if (this.mode == 0)
                    {
                        this.mode++;
                        this.frameInSequence = 0;
                        return;
                    }
                    if (this.mode == 1)
                    {
                        this.mode++;
                        this.frameInSequence = 0;
                        return;
                    }
                    if (this.mode == 2)
                    {
                        this.frameInSequence = 0;
                        if (this.timer <= 0)
                        {
                            this.mode++;
                            return;
                        }
                    }
                    else if (this.mode == 3)
                        this.done = true;
                    return;
                case 9:
                    // The sprite holds its last frame until the timer runs out.
                    if (this.timer <= 0)
                        this.done = true;
                    return;
                case 10:
                    // A single burst piece lands 100 px ahead diagonally, on the side that facing
                    // selects. The break then sends it to the life countdown, which with life 0
                    // ends it.
                    if (this.facing == 0)
                        spawn(0, this.x + 100, this.y + 100, 1, this.owner);

                    else
                        spawn(0, this.x - 100, this.y + 100, 1, this.owner);
                    GameScreen.startShake(5, 10);
                    break;
                case 12:
                    this.frameInSequence = 0;
                    // The sprite loops until the bounces are spent and it is on the ground, then
                    // bursts.
                    if (this.offsetY >= 0 && this.bounces <= 0)
                    {
                        spawn(0, this.x, this.y, 0, this.owner);
                        this.done = true;
                    }
                    return;
                case 13:
                    this.frameInSequence = 0;
                    if (this.hold <= 0)
                    {
                        spawn(0, this.x, this.y, 0, this.owner);
                        GameScreen.startShake(2, 2);
                        this.done = true;
                    }
                    return;
                case 14:
                case 24:
                    this.frameInSequence = 0;
                    if (this.mode == 1)
                    {
                        // Each mode 1 pass uses one phase. Zeroing dx means every drift after the
                        // first stands still. For example, with phase 3 the sprite makes three
                        // attack passes and then sets done.
                        this.phase--;
                        startSequence(0);
                        this.dy = 0;
                        this.dx = 0;
                        if (this.kind == 14)
                            this.timer = 4;
                        else if (this.kind == 24)
                            this.timer = 10;
                        if (this.phase <= 0)
                            this.done = true;
                    }
                    return;
                
                case 15:
                case 16:
                case 19:
                    // A sprite more than 20 px beyond either side of the screen is finished. The
                    // break then also runs the life countdown, which cannot undo done.
                    if (this.x + GameScreen.cameraX <= -20
                            || this.x + GameScreen.cameraX >= GameCanvas.screenWidth + 20)
                    {
                        this.done = true;
                        break;
                    }
                    this.frameInSequence = 0;
                    // Kind 19 ends with a burst after lingering in mode 1 for its random timer.
                    if (kind == 19 && timer <= 0 && mode == 1)
                    {
                        spawn(0, x, y, 0, owner);
                        done = true;
                    }
                    return;
                case 17:
                    this.frameInSequence = 0;
                    // The sprite ends with a burst only after both the orbit timer and the aimed
                    // flight are over.
                    if (this.hold <= 0 && this.timer <= 0)
                    {
                        spawn(0, this.x, this.y, 0, this.owner);
                        this.done = true;
                    }
                    return;
                case 18:
                    this.frameInSequence = 0;
                    if (this.timer <= 0 && this.phase <= 0)
                    {
                        this.done = true;
                    }
                    return;
                case 29:
                // These hold their last frame and end from updateEffect instead.
                case 100:
                    return;
            }
            // life counts the times this point is reached. With the default life of 0, the first
            // arrival ends the sprite. Kind 20 starts with life 8, so it lasts until the eighth
            // arrival.
            if (this.life > 0)
                this.life--;
            if (this.life <= 0)
                this.done = true;
        }
    }


    /**
     * Creates the effect type given by type at (npcX, npcY) and registers it. What param means
     * depends on the type: sequence, facing, phase count, orbit angle or flags. Several types read
     * owner.facing, owner.originX/Y or owner.groundLimit without a null check, so they need a
     * non-null owner.
     */
    public static void spawn(int type, int npcX, int npcY, int param,
            Fighter owner)
    {
        Sprite[] effs = null;
        Sprite eff = null;
        switch (type)
        {
            case 0:
                // Type 0 is a burst. param 0 gives 1 to 3 pieces; any other value gives one.
                // Each piece shifts 10 left and 5 up from the last and then jitters randomly. They
                // appear 3 frames apart.
                int count = 1;
                if (param == 0)
                    count = GameScreen.randomRange(1, 3);
                effs = new Sprite[count];
                for (int i = 0; i < effs.length; i++)
                {
                    // Each piece of the burst uses the /X1 art. param also chooses the starting
                    // sequence, so it sets both the piece count and the look.
                    effs[i] = new Sprite("/X1", 0);
                    effs[i].kind = (byte) type;
                    effs[i].owner = owner;
                    npcX -= 10;
                    npcY -= 5;
                    effs[i].x = npcX + GameScreen.randomRange(0, 20);
                    effs[i].y = npcY + GameScreen.randomRange(0, 10);
                    effs[i].dy = -6;
                    effs[i].delay = i * 3;
                    effs[i].flags = 1;
                    effs[i].startSequence(param);
                    GameScreen.addEntity(effs[i]);
                }
                return;
            case 1:
                eff = new Sprite("/E2", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX;
                eff.y = npcY;
                eff.offsetY = -80;
                int distanceX;
                // distanceX is how far right of the player the sprite starts. Only a positive
                // distance scales the arc. For example, 200 px gives halfSteps 8, dx 20 and speed
                // (200/20)*2 = 20, and the sprite travels left toward the player.
                if ((distanceX = npcX - GameScreen.players[0].originX) > 0)
                {
                    eff.halfSteps = 4 + distanceX / 50;
                    eff.dx = distanceX / 10;
                    if (eff.dx <= 0)
                        eff.dx = 1;
                    
                    eff.speed = distanceX / 20 << 1;
                    if (eff.speed <= 0)
                        eff.speed = 1;
                }
                else
                {
                    // When the sprite starts at or left of the player, it makes a minimal arc at 1
                    // px per step.
                    eff.dx = 1;
                    eff.speed = 1;
                    eff.halfSteps = 4;
                }
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                break;
            case 2:
                eff = new Sprite("/E3", 0);
                eff.owner = owner;
                eff.kind = (byte) type;
                eff.timer = 20;
                eff.x = npcX;
                eff.y = npcY + 1;
                eff.dx = 7;
                // param is the facing. startSequence turns any non-zero value into 2.
                eff.facing = param;
                eff.startSequence(2);
                GameScreen.addEntity(eff);
                break;
            case 4:
                eff = new Sprite("/X", 0);
                eff.kind = (byte) type;
                eff.centerX = npcX;
                eff.centerY = npcY;
                eff.amplitude = 50;
                // The sprite is drawn 60 px above its orbit point. Setting tick to param keeps the
                // first update's angle continuous with the position computed here.
                eff.offsetY = -60;
                eff.x = eff.centerX
                        + (eff.amplitude
                                * GameCanvas.sinTable[param
                                        % GameCanvas.cosTable.length] << 2)
                        / 3 / 1000;
                eff.y = eff.centerY
                        + (eff.amplitude
                                * GameCanvas.cosTable[param
                                        % GameCanvas.cosTable.length] / 3 << 1)
                        / 1000;
                eff.tick = param;
                eff.timer = 38;
                eff.life = 3;
                eff.startSequence(1);
                GameScreen.addEntity(eff);
                break;
            case 5:
                effs = new Sprite[6];
                
                for (int i = 0; i < effs.length; i++)
                {
                    effs[i] = new Sprite("/sk3", 0);
                    effs[i].kind = (byte) type;
                    effs[i].centerX = npcX;
                    effs[i].centerY = npcY;
                    effs[i].amplitude = 50;
                    // Six pieces start at table indices 0, 4, 8, 12, 16 and 20, spread around one
                    // ring. sinTable and cosTable therefore need more than 20 entries.
                    effs[i].x = effs[i].centerX
                            + (effs[i].amplitude
                                    * GameCanvas.sinTable[i << 2] << 2) / 3
                            / 1000;
                    effs[i].y = effs[i].centerY
                            + (effs[i].amplitude
                                    * GameCanvas.cosTable[i << 2] / 3 << 1)
                            / 1000;
                    effs[i].tick = i << 2;
                    effs[i].timer = 50;
                    effs[i].phase = 0;
                    effs[i].startSequence(4);
                    GameScreen.addEntity(effs[i]);
                }
                return;
            case 6:
                eff = new Sprite("/sji1", 0);
                // The sprite has no owner, so it never hits anything. param chooses its sequence.
                eff.kind = (byte) type;
                eff.x = npcX;
                eff.y = npcY;
                eff.flags = 1;
                eff.startSequence(param);
                GameScreen.addEntity(eff);
                return;
            case 8:
                eff = new Sprite("/sk3", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX;
                eff.y = npcY + 1;
                eff.timer = 80;
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 9:
                eff = new Sprite("/role", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX;
                eff.y = npcY;
                eff.dx = 20;
                eff.timer = 5;
                // The sprite takes the owner's facing when there is one. Otherwise the facing
                // comes from GameScreen.randomRange(0, 4).
                if (owner != null)
                    eff.facing = owner.facing;
                else
                    eff.facing = GameScreen.randomRange(0, 4);
                eff.startSequence(16);
                GameScreen.addEntity(eff);
                return;
            case 10:
                eff = new Sprite("/sk1", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX;
                eff.y = npcY;
                eff.timer = 15;
                eff.flags = 1;
                // Reads owner.facing, so type 10 needs an owner. Kind 10 has no movement case and
                // bursts when its sequence ends.
                eff.facing = eff.owner.facing;
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 11:
                effs = new Sprite[3];
                for (int i = 0; i < effs.length; i++)
                {
                    effs[i] = new Sprite("/sk4", 0);
                    effs[i].kind = (byte) type;
                    effs[i].owner = owner;
                    // Three pieces stand 90 px apart from 40 px into the current view, at random
                    // heights near the bottom of the view. They appear 6 frames apart.
                    effs[i].x = 40 + i * 90
                            + GameScreen.abs(GameScreen.cameraX);
                    effs[i].y = GameScreen.randomRange(240,
                            GameCanvas.screenHeight - 30)
                            + GameScreen.abs(GameScreen.cameraY);
                    effs[i].delay = i * 6;
                    effs[i].facing = GameScreen.randomRange(0, 2);
                    effs[i].startSequence(0);
                    GameScreen.addEntity(effs[i]);
                }
                return;
            case 12:
                eff = new Sprite("/X", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX + 100;
                eff.y = npcY - 20 + GameScreen.randomRange(0, 40);
                // The offset is chosen so the drawn position, y + offsetY, starts 100 px above the
                // owner's origin. Reads owner.originY, so an owner is required.
                eff.offsetY = eff.owner.originY - 100 - eff.y;
                eff.speed = 4;
                eff.bounces = GameScreen.randomRange(3, 6);
                // There are 3 to 6 bounces, with a starting dx of twice that, so each landing in
                // updateEffect takes an equal share of dx away.
                eff.dx = eff.bounces << 1;
                eff.startSequence(0);
                // These are set after startSequence because it resets step to 0. step 20 is past
                // halfSteps 15, so the first arc starts already falling.
                eff.halfSteps = 15;
                eff.step = 20;
                
                GameScreen.addEntity(eff);
                return;
            case 13:
                eff = new Sprite("/X", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX + 100;
                eff.y = npcY - 100;
                eff.dx = 15;
                eff.dy = 15;
                eff.flags = 1;
                // The sprite starts 100 px right of and 100 px above the point and is aimed at the
                // player at 15 px per frame. hold is the flight time that wrapSequence waits out.
                eff.hold = eff.aimAt(GameScreen.players[0].originX,
                        GameScreen.players[0].originY);
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 14:
                eff = new Sprite("/E1", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.timer = 4;
                eff.dx = -5;
                eff.x = npcX;
                eff.y = npcY;
                // param is the number of attack passes. The first drift goes 5 px per frame to the
                // left for 4 frames.
                eff.phase = param;
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 15:
                eff = new Sprite("/X", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.timer = 50;
                eff.centerX = npcX;
                eff.centerY = npcY;
                eff.amplitude = 35;
                // The flight starts 100 px right of the owner and is aimed at a fixed point on the
                // orbit ring near its centre, at 15 px per frame. Needs a non-null owner.
                eff.x = owner.originX + 100;
                eff.y = owner.originY + 1;
                eff.offsetY = -50;
                eff.dx = 15;
                eff.dy = 15;
                eff.hold = eff.aimAt(eff.centerX
                        + (eff.amplitude << 8) / 1000, eff.centerY
                        + eff.amplitude * 966 / 1000);
                eff.shadow = true;
                eff.startSequence(1);
                GameScreen.addEntity(eff);
                return;
            case 16:
                eff = new Sprite("/npc13", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.facing = param;
                eff.x = npcX;
                eff.y = npcY;
                // Only a positive param travels right. Zero or a negative value makes dx negative.
                if (eff.facing > 0)
                    eff.dx = GameScreen.randomRange(12, 17);
                else
                    eff.dx = -GameScreen.randomRange(12, 17);
                eff.shadow = true;
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 17:
                effs = new Sprite[3];
                for (int i = 0; i < effs.length; i++)
                {
                    effs[i] = new Sprite("/X", 0);
                    effs[i].kind = (byte) type;
                    effs[i].owner = owner;
                    // param becomes the flags of all three pieces. They start at table indices 0,
                    // 8 and 16 and circle for 10 frames before aiming at the owner's stored
                    // offsetX/offsetY.
                    effs[i].flags = (byte) param;
                    effs[i].timer = 10;
                    effs[i].centerX = npcX;
                    effs[i].centerY = npcY;
                    effs[i].amplitude = 30;
                    effs[i].x = effs[i].centerX
                            + (effs[i].amplitude
                                    * GameCanvas.sinTable[i << 3] << 2) / 3
                            / 1000;
                    effs[i].y = effs[i].centerY
                            + (effs[i].amplitude
                                    * GameCanvas.cosTable[i << 3] / 3 << 1)
                            / 1000;
                    effs[i].tick = i << 3;
                    effs[i].startSequence(1);
                    GameScreen.addEntity(effs[i]);
                }
                break;
            case 18:
                eff = new Sprite("/X2", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.flags = -1;
                eff.x = npcX;
                eff.y = npcY;
                // param is the number of hops. The owner's stateCounter is raised at once, before
                // the first update does the same.
                eff.phase = param;
                if (owner != null)
                    eff.owner.stateCounter = 10;
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 19:
                eff = new Sprite("/F1", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.facing = param;
                eff.x = npcX;
                eff.y = npcY;
                // As with type 16, only a positive param travels right. The speed comes from
                // GameScreen.randomRange(4, 15).
                if (eff.facing > 0)
                    eff.dx = GameScreen.randomRange(4, 15);
                else
                    eff.dx = -GameScreen.randomRange(4, 15);
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 20:
                eff = new Sprite("/npc10", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.facing = param;
                eff.x = npcX;
                eff.y = npcY;
                // The sprite never moves. It plays sequence 6 and ends through the life countdown,
                // with life 8.
                eff.life = 8;
                eff.startSequence(6);
                GameScreen.addEntity(eff);
                return;
            case 21:
                eff = new Sprite("/npc11", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX;
                eff.y = npcY;
                // Placing offsetY at -y puts the drawn position at world y 0, so the sprite falls
                // from the top.
                eff.offsetY = -npcY;
                eff.speed = 20;
                eff.life = 8;
                eff.startSequence(5);
                GameScreen.addEntity(eff);
                return;
            case 22:
                eff = new Sprite("/X3", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.timer = 50;
                eff.centerX = npcX;
                eff.centerY = npcY;
                eff.amplitude = 70;
                // The start point uses fixed factors of 256 and 966 per mille of amplitude, on the
                // unscaled circle. The orbit then continues from tick 0.
                eff.x = eff.centerX + (eff.amplitude << 8) / 1000;
                eff.y = eff.centerY + eff.amplitude * 966 / 1000;
                eff.shadow = true;
                eff.startSequence(5);
                GameScreen.addEntity(eff);
                return;
            case 23:
                eff = new Sprite("/W2", 0);
                eff.kind = (byte) type;
                // Only param 1 links the owner, which kind 23 reactivates at frame 3.
                if (param == 1)
                    eff.owner = owner;
                eff.x = npcX;
                eff.y = npcY;
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 24:
                eff = new Sprite("/E3", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                // Like type 14, but with no drift, since dx stays 0, and a 10-frame wait between
                // passes.
                eff.timer = 10;
                eff.x = npcX;
                eff.y = npcY;
                eff.phase = param;
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 25:
                eff = new Sprite("/npc2", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.timer = 20;
                eff.x = npcX;
                eff.y = npcY + 1;
                eff.dx = 7;
                // Types 25, 26 and 28 copy owner.facing without a null check, so they need an
                // owner. Type 30 checks for null first.
                eff.facing = eff.owner.facing;
                eff.startSequence(7);
                GameScreen.addEntity(eff);
                return;
            case 26:
                eff = new Sprite("/X4", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.timer = 20;
                eff.x = npcX;
                eff.y = npcY + 1;
                eff.offsetY = -50;
                eff.dx = 7;
                eff.facing = eff.owner.facing;
                eff.startSequence(0);
                GameScreen.addEntity(eff);
                return;
            case 27:
                eff = new Sprite("/npc4", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.life = 7;
                eff.x = npcX;
                eff.y = npcY;
                eff.startSequence(10);
                GameScreen.addEntity(eff);
                return;
            case 28:
                eff = new Sprite("/npc8", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX;
                eff.y = npcY;
                eff.offsetY = -30;
                eff.timer = 20;
                eff.dx = 7;
                eff.facing = eff.owner.facing;
                eff.startSequence(10);
                GameScreen.addEntity(eff);
                return;
            case 29:
            	effs = new Sprite[5];
            	// This always sets groundLimit to 0, since effs.length is 5.
            	owner.groundLimit = effs.length - 5;
            	for(int i = 0;i < effs.length;i ++){
            		effs[i] = new Sprite("/sk4", 0);
            		effs[i].kind = (byte) type;
            		effs[i].owner = owner;
            		// Five pieces drop from the top of the current view at random x positions.
            		// Their start is staggered by 5 frames each, and each falls for 8 to 12
            		// frames.
            		effs[i].x = GameScreen.randomRange(0, GameCanvas.screenWidth) + GameScreen.abs(GameScreen.cameraX);
            		effs[i].y = 0;
            		effs[i].delay = i * 5;
            		effs[i].dy = 5;
            		effs[i].timer = GameScreen.randomRange(8, 12);
            		effs[i].flags = 1;
            		effs[i].startSequence(1);
                    GameScreen.addEntity(effs[i]);
            	}
            	return;
            case 30:
            	eff = new Sprite("/npc7", 0);
                eff.kind = (byte) type;
                eff.owner = owner;
                eff.x = npcX;
                eff.y = npcY;
                eff.dx = 7;
                eff.timer = 15;
                if(owner != null)
                	eff.facing = eff.owner.facing;
                eff.startSequence(8);
                GameScreen.addEntity(eff);
            	return;
        }
    }


    /**
     * Sets dx/dy toward (targetX, targetY) and returns the number of frames to get there. The axis
     * with the greater distance keeps its current speed, and the other axis is scaled to arrive at
     * the same time. For example, speed 15 over distances 150 and 30 gives 10 frames and dy 3. If
     * the speed is 0 or the frame count rounds down to 0, it returns 0 and the other axis speed
     * becomes 0.
     */
    private int aimAt(int targetX, int targetY)
    {
        int timeToMove = 0;
        int distanceH = GameScreen.abs(this.x - targetX);
        int distanceV = GameScreen.abs(this.y - targetY);
        // Equal distances take the else branch, so dx sets the pace. Both dx and dy must hold
        // positive speeds on entry; callers use 15 or 20.
        if (distanceH > distanceV)
        {
            if (this.dy > 0 && distanceH > 0)
                timeToMove = distanceH / this.dy;
            if (timeToMove > 0 && distanceV > 0)
                this.dy = distanceV / timeToMove;
            else
                this.dy = 0;
        }
        else
        {
            if (this.dx > 0 && distanceV > 0)
                timeToMove = distanceV / this.dx;
            if (timeToMove > 0 && distanceH > 0)
                this.dx = distanceH / timeToMove;
            else
                this.dx = 0;
        }
        // Signs are applied last, after both values are magnitudes.
        if (targetX < this.x)
            this.dx = -this.dx;

        if (targetY < this.y)
            this.dy = -this.dy;

        return timeToMove;
    }

    /**
     * Draws nothing while hidden during a start delay. Kind 100 has its own icon and label path,
     * and every other kind draws an optional shadow and then its current frame.
     */
    public final void paint(Graphics g)
    {
        if (this.visible)
        {

            // Pickups draw a glow icon, a frame chosen by the item's iconFrame (15 for gold), and a
            // framed name label. The frame animates only while the pickup is airborne.
            if (this.kind == 100)
            {
                // The shared glow image is centred on the pickup's ground position, not raised by
                // offsetY.
                if (Fighter.sharedIcon != null)
                {
                    int w = Fighter.sharedIcon.getWidth();
                    int h = Fighter.sharedIcon.getHeight();
                    g.drawImage(Fighter.sharedIcon, this.x + GameScreen.cameraX - w / 2, this.y + GameScreen.cameraY
                                    - h / 2, 0);
                }
                int iconFrame = 0;
                String name="";
                EquipmentInfo info = null;
                int tier=0;
                
                if (this.mode >= 0)
                {
                    // The item's data is looked up again on every paint call through a new
                    // EquipmentInfo.
                    info = new EquipmentInfo(this.mode);
                    iconFrame = info.iconFrame;
                    name = info.name;
                    tier= info.tier;
                }
                else
                    iconFrame = 15;
                // Only negative values or values above the frame count fall back to 0. A frame
                // equal to frames.length still passes.
                if (iconFrame < 0 || iconFrame > this.frames.length)
                    iconFrame = 0;
                // The frame is drawn 8 px left of and 16 px above the raised position. The last
                // argument cycles through frameCounter % 8 while the pickup is in the air and is 0
                // once it has landed.
                if (this.offsetY < 0)
                    drawFrame(g, this.x + GameScreen.cameraX - 8, this.y
                                    + GameScreen.cameraY + this.offsetY - 16,
                            iconFrame, GameScreen.frameCounter % 8);
                else
                    drawFrame(g, this.x + GameScreen.cameraX - 8, this.y
                                    + GameScreen.cameraY + this.offsetY - 16,
                            iconFrame, 0);
                // Gold pickups have no name label.
                if (this.mode < 0)
                    return;
                int nameWidth = GameScreen.getStringWidth(name);
                // The box is the name's width plus half a character of padding, centred on x and
                // placed rowHeight + 4 px above the icon.
                int boxWidth = GameCanvas.charWidth / 2 + nameWidth;
                int boxX = this.x + GameScreen.cameraX - boxWidth / 2;
                int boxY = this.y + GameScreen.cameraY + this.offsetY - 16
                        - GameCanvas.rowHeight - 4;
                GameScreen.drawFrameBox(g, boxX, boxY, boxWidth, GameCanvas.rowHeight + 1);
                // name color by item tier; other tiers keep the current color
                switch(tier){
                case 0:	g.setColor(0xEAEAE7);	break;
                case 1:	g.setColor(0x91BFC9);	break;
                case 2:	g.setColor(0x907CBC);	break;
                case 3:	g.setColor(0xFE00EF);	break;
                case 4:	g.setColor(0xFEB000);	break;
                case 5:	g.setColor(0x77FE1E);	break;
                case 6:	g.setColor(0xB26BFE);	break;
                default:break;}
                // The name is centred inside the box, 2 px below its top edge.
                GameScreen.drawString(g, name, boxX + (boxWidth - nameWidth) / 2, boxY + 2,
                        0);
                return;
            }
            // 如果有阴影,则画阴影
            if (this.shadow)
            {
                g.setColor(0x636363);
                // The shadow shrinks as the sprite rises, with integer division rounding toward
                // zero. At offsetY -50, the width is 30 - 7 = 23 and the height 8 - 7 = 1, which
                // is raised to the minimum of 4.
                int shadowWidth = 30 + this.offsetY / 7;
                if (shadowWidth <= 3)
                    shadowWidth = 3;
                int shadowHeight = 8 + this.offsetY / 7;
                if (shadowHeight <= 4)
                    shadowHeight = 4;
                // The ellipse stays on the ground line at y, whatever the height, starting 10 px
                // left of x.
                g.fillArc(this.x + GameScreen.cameraX - 10, this.y + GameScreen.cameraY, shadowWidth,
                        shadowHeight, 0, 360);
            }
            // The body is drawn raised by offsetY, plus the drawX/drawY offset.
            int screenX = this.x + GameScreen.cameraX + this.drawX;
            int screenY = this.y + GameScreen.cameraY + this.offsetY + this.drawY;
            // facing is 0 or 2 after startSequence, and it is used as the draw transform.
            this.transform = (byte) this.facing;
            drawPart(g, screenX, screenY, this.frame, this.image, this.facing);
        }
    }
}
