/*
 * Drives one combat actor per frame, covering movement, attacks, hit reactions, knockback arcs and
 * status effects, with kind choosing which branches run. The constructor fills stats and sprite
 * data from the shared statTable row and loads the animation. Each frame, updateFighter() picks an
 * animation sequence from action, advances launch, bounce and rise phases, lands attacks through
 * attackTarget() or attackAllTargets(), then applies drift, lunge and leap motion before handing
 * over to AnimSprite.update(). A landed hit runs hitTarget() or attackTarget() into engage(),
 * which picks the next reaction and sets action 2; when a sequence runs out, wrapSequence()
 * decides what action follows. Status checks all scan the statuses vector of Buff entries.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A combat actor (player, boss or enemy) driven once per frame by updateFighter(); kind selects
 * which branches of movement, hit reaction and animation wrap apply.
 */
public final class Fighter extends AnimSprite
{
	/**
	 * Kind codes tested throughout; wrapSequence also handles a kind 8 that has no constant here.
	 */
	final static byte
	KIND_PLAYER = 0,
	KIND_BOSS = 1,
	KIND_ARMORED = 5,
	KIND_NORMAL = 6;

	/**
	 * Direction codes come in opposite pairs (0/1, 2/3). In move() and applyPush() the direction
	 * handed to canMoveTo/canMoveFrom is the opposite of the way the fighter actually moves.
	 */
	final static int MOVE_UP = 0,
	MOVE_DOWN = 1,
	MOVE_LEFT = 2,
	MOVE_RIGHT = 3;

	/**
	 * Static and shared, so it must be filled before any Fighter(heroId) is built; numeric columns
	 * are read by heroId, text cells by heroKind.
	 */
	static DataTable statTable;
	/**
	 * Emptied by clearHitList(), and again on the next landed hit while clearHitsPending is set.
	 */
	private Vector hitList = new Vector();
	Vector moveQueue = new Vector();
	Vector statuses = new Vector();
	int slot = -1;
	int heroKind;
	int hp;
	int maxHp;
	int energy;
	int maxEnergy;
	int attackPower;
	int defensePower;
	int agility;
	int luck;
	int critChance;
	int dodgeChance;
	int level;
	int exp;
	int cooldown;
	int stunTime;
	/**
	 * -1 means no group, matching slot and targetIndex.
	 */
	int groupId = -1;
	String label;
	byte walkSpeed;
	byte jumpForce;
	byte specialChance;
	int specialCooldown;
	int damageTaken;
	/**
	 * Set to 5 by each hit in hitTarget(), while damageTaken keeps growing by the damage dealt.
	 */
	int hurtTimer = 1;
	byte lungeStartFrame;
	byte lungeSteps;
	byte lungeDecel;
	byte leapStartFrame;
	byte leapEndFrame;
	byte leapDecel;
	private int consecutiveHits;
	int hitCount;
	/**
	 * Defaults used only when frame 0 of the loaded animation has no bounds.
	 */
	int frameWidth = 16;
	int frameHeight = 16;
	int stateCounter;
	int homeX;
	int homeY;
	int rangeLeft;
	int rangeRight;
	int rangeTop;
	int rangeBottom;
	int idleTime;
	boolean flipped;
	byte driftKind;
	byte driftMode;
	byte driftDirection;
	byte driftCrossDirection;
	int driftTimer;
	int driftDistance;
	int driftCrossDistance;
	int aiTimer;
	int aiState;
	/**
	 * Raised to 50 for the stage tags listed in the constructor.
	 */
	int maxAttackDelay = 20;
	int skillId;
	int skillAnim;
	byte moveStep;
	byte baseMoveStep;
	/**
	 * faceDirection holds a MOVE_* code; facing is the 0/1 value updateFighter derives from it and
	 * passes to drawing and pushes.
	 */
	byte faceDirection;
	byte facing;
	boolean specialBoss = true;
	boolean hittable = true;
	boolean active = true;
	boolean canLaunch = true;
	boolean removeReady;
	boolean isDown;
	boolean frozen;
	boolean hidden;
	boolean lunging;
	boolean leaping;
	boolean drifting;
	boolean dodged;
	boolean untouchable;
	boolean clearHitsPending;
	String scriptKey;
	private String animScriptId;
	String spritePath;
	String actPath;
	String stageTag;
	int moveMode;
	int stateId;
	int stateSub;
	int stateValue;
	int stateTarget;
	String[] scriptLines;
	private int attackPeriod;
	private int attackWait;
	byte comboState;
	private byte specialId;
	private int turnTimer;
	/**
	 * Set by startHitStop(): 2 for a player's early combo stages, otherwise 1; hitReactionStep
	 * restarts at 0 each time.
	 */
	byte hitReaction = 0;
	byte hitReactionStep;
	/**
	 * Reaction engage() picked for when the stun in action 2 ends; wrapSequence resets it to -1
	 * once action returns to 0.
	 */
	byte nextAction;
	byte knockParam = 0;
	byte knockStep;
	/**
	 * Stun frames allowed in action 2 before the switch to nextAction; stunCounter counts up
	 * toward it.
	 */
	private byte stunLimit = 0;
	private byte stunCounter = 0;
	byte knockDirection;
	byte pushSpeed;
	private byte recoverLimit = 5;
	private byte recoverCounter;
	/**
	 * Vertical motion: zOffset is height with negative meaning above ground, jumpSpeed is the
	 * per-frame change, riseCounter/riseSteps bound the rising phase and groundCounter/groundLimit
	 * time lying down.
	 */
	int jumpSpeed;
	int riseSteps = 2;
	int riseCounter;
	private int bounceCounter;
	int zOffset;
	int shakeOffset;
	int groundLimit = 5;
	int groundCounter;
	/**
	 * Set to 20 when the player gets up after a knockdown; canBeHit refuses hits while it is
	 * positive.
	 */
	int invulnTime;
	/**
	 * Set to 5 by tryConsumeGuard(); while positive, further guard checks fail.
	 */
	int guardCooldown;
	/**
	 * Static, loaded only by the first boss constructed and then shared.
	 */
	static Image sharedIcon;
	/**
	 * Current opponent set in attackTarget(); a frozen rival is kept, any other rival is replaced
	 * by the fighter just struck.
	 */
	Fighter rival;
	private Fighter lastAttacker;
	byte team;
	byte kind;
	/**
	 * Action codes as used here: 0 idle, 1 walk, 2 hit stun, 3 pushed back, 4 launched, 5 bounce,
	 * 6 lying down, 7 attack, 8 the animation set by setAnimation, with 9 to 13, 15 and 16 extra
	 * player moves.
	 */
	byte action;
	byte actionState;
	int speechTime;
	ScrollText speechBubble;
	boolean shaking;
	int shakeFrames;
	int shakeAmplitude;
	byte dropItem;
	byte dropCount;
	AnimSprite attachment;
	boolean selected;
	int offsetX;
	int offsetY;
	/** Scripted walk (AI run, script commands 12/95): flag, ticks left, per-axis direction and step. */
	boolean walking;
	byte walkTicks;
	byte walkDirectionX;
	byte walkDirectionY;
	int speedX;
	int speedY;
	int hitCountdown;
	int reach;
	byte arrivalAction;
	/** Chest: flag index, '*'-separated loot and the key item id. */
	int flagId;
	String content;
	int contentCount;
	/** Script id matched by findNpc (0 is the player's side) and the spawn index. */
	int unitType;
	int targetIndex = -1;
	boolean loaded;
	int effectIndex;
	byte shakeDirX;
	byte shakeDirY;
	int idleSequence;
	boolean carrying;
	int carryX;
	int carryY;
	int carryZ;
	int counter;
	boolean counterFlag;
	boolean locked;
	int delay;
	int scriptLoopStart;
	int loopCount;
	byte tag;
	int reward;
	int bonus;
	int randomValue;
	byte opacity = 100;
	byte baseOpacity = 100;
	boolean showShadow;
	int effectType;
	int lockTimer;
	int cooldownTimer;
	boolean wasHit;

	public Fighter() {
	}

	/**
	 * Builds a fighter from row heroId of statTable: numbers come from getRawValue columns 0 to
	 * 20, and text from cells[0..2] at the heroKind index read first.
	 */
	public Fighter(int heroId) {
		heroKind = statTable.getRawValue(heroId, 0);
		kind = (byte) statTable.getRawValue(heroId, 1);
		level = (byte) statTable.getRawValue(heroId, 2);
		hp = statTable.getRawValue(heroId, 3);
		energy = statTable.getRawValue(heroId, 4);
		attackPower = statTable.getRawValue(heroId, 5);
		defensePower = statTable.getRawValue(heroId, 6);
		agility = statTable.getRawValue(heroId, 7);
		luck = statTable.getRawValue(heroId, 8);
		critChance = statTable.getRawValue(heroId, 10);
		dodgeChance = statTable.getRawValue(heroId, 11);
		cooldown = statTable.getRawValue(heroId, 12);
		stunTime = statTable.getRawValue(heroId, 13);
		exp = statTable.getRawValue(heroId, 14);
		// The two columns between the others: the item and the gold a defeated fighter drops.
		dropItem = (byte) statTable.getRawValue(heroId, 9);
		reward = statTable.getRawValue(heroId, 15);
		moveStep = (byte) statTable.getRawValue(heroId, 16);
		walkSpeed = (byte) statTable.getRawValue(heroId, 17);
		jumpForce = (byte) statTable.getRawValue(heroId, 18);
		attackPeriod = (byte) statTable.getRawValue(heroId, 19);
		specialId = (byte) statTable.getRawValue(heroId, 20);
		scriptKey = statTable.cells[0][heroKind];
		animScriptId = statTable.cells[1][heroKind];
		stageTag = statTable.cells[2][heroKind];
		// Only the first '|'-separated part is used; it names both the .png image and the .act
		// animation at the resource root.
		String[] animInfo = GameScreen.splitTextToString(animScriptId, 9999, '|');
		spritePath = "/" + animInfo[0] + ".png";
		actPath = "/" + animInfo[0] + ".act";
		if (kind == KIND_BOSS) {
			specialChance = 30;
		}
		// Starting values double as maxima: maxEnergy and maxHp equal the table's energy and hp,
		// and baseMoveStep is what walking and armored turns restore.
		baseMoveStep = moveStep;
		maxEnergy = energy;
		maxHp = hp;
		load(spritePath, actPath, 0);
		ShortRect frameBounds;
		// Frame 0's right and bottom are taken as the fighter's width and height.
		if ((frameBounds = calcFrameBounds(0)) != null) {
			frameWidth = frameBounds.right;
			frameHeight = frameBounds.bottom;
		}
		if (kind == KIND_BOSS) {
			if (sharedIcon == null) {
				sharedIcon = GameScreen.loadImage("/d.png");
			}
			// "-" or an empty tag means no stage script; a missing script file falls back to the
			// default script loaded below.
			if (!stageTag.equals("-") && stageTag.length() > 0) {
				scriptLines = GameScreen.getStrings("/script/" + stageTag + ".ms");
			}
			if (scriptLines == null) {
				scriptLines = GameScreen.getStrings("/script/A1.ms");
			}
			if (stageTag.equals("A9") ||
					stageTag.equals("A10") || 
					stageTag.equals("A11") ||
					stageTag.equals("A12") ||
					stageTag.equals("A10a")) {
				// These tags overwrite GameScreen.moveChoices, a static array, so the last such
				// boss built decides it for everyone.
				GameScreen.moveChoices = new int[]{ 1, 1, 1, 2, 8, 9 };
				if (stageTag.equals("A10") || stageTag.equals("A10a")) {
					GameScreen.moveChoices = new int[]{ 1, 1, 2, 2, 8, 8, 9 };
				}
				maxAttackDelay = 50;
				specialBoss = true;
			}
		} else if (kind == KIND_NORMAL) {
			// Random spread of -3 to +3 frames, since nextInt() % 4 can be negative, with a
			// floor of 1.
			if (attackPeriod > 0) {
				attackPeriod += GameCanvas.random.nextInt() % 4;
				if (attackPeriod <= 0) {
					attackPeriod = 1;
				}
			}
			attackWait = 0;
			// faceDirection is still 0 at this point, so a normal enemy starts in comboState 0,
			// waiting for attackPeriod to run out.
			comboState = faceDirection;
		} else if (kind == KIND_ARMORED) {
			faceDirection = MOVE_RIGHT;
			baseMoveStep = moveStep;
			// Only decremented while scriptKey is "F1"; when it expires it picks a new direction
			// and step.
			turnTimer = GameScreen.randomRange(10, 30);	
		}
		// Any fighter with a real stage tag starts in state 0 via setState, which also sets
		// stateId to 1.
		if (!stageTag.equals("-") && stageTag.length() > 0) {
			setState(0);
		}
	}

	/**
	 * Steps by the fighter's current moveStep, which walking, armored turns and pushes may alter.
	 */
	public final void move(int direction) {	
		move(direction, moveStep);
	}

	/**
	 * Moves all or nothing: if canMoveTo rejects the full distance the fighter stays put.
	 * originX/originY and width/height always shift by the same amount.
	 */
	public final void move(int direction, int distance) {
		if (GameScreen.canMoveTo(this, opposite(direction), distance)) {
			switch (direction)
			{
			case MOVE_UP:
				originY -= distance;
				height -= distance;
				break;
			case MOVE_DOWN:
				originY += distance;
				height += distance;
				break;
			case MOVE_LEFT:
				originX -= distance;
				width -= distance;
				break;
			case MOVE_RIGHT:
				originX += distance;
				width += distance;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Moves away from the side named by direction, so MOVE_LEFT increases originX, and only while
	 * width/height stay inside the screen limits tested per case; MOVE_RIGHT stops once width
	 * reaches 15.
	 */
	public final void moveCheck(int direction, int distance) {
		int worldMaxX = GameCanvas.screenWidth, worldMaxY = GameCanvas.screenHeight;
		switch (direction) {
		case MOVE_UP:
			if (height < worldMaxY - distance)
			{
				height += distance;
				originY += distance;
				return;
			}
			break;
		case MOVE_DOWN:
			if (height > 0)
			{
				height -= distance;
				originY -= distance;
				return;
			}
			break;
		case MOVE_LEFT:
			if (width < worldMaxX - distance - 10)
			{
				width += distance;
				originX += distance;
				return;
			}
			break;
		case MOVE_RIGHT:
			if (width > 15)
			{
				width -= distance;
				originX -= distance;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Camera offsets are added, so the result is in screen space rather than world space.
	 */
	public final int getScreenX() {
		return originX + GameScreen.cameraX;
	}
	
	public final int getScreenY() {
		return originY + GameScreen.cameraY;
	}

	/**
	 * Re-entering while stateId is already 1 only sets actionState and loopStart; stateSub and
	 * stateCounter are reset only when coming from another stateId.
	 */
	public final void setState(int state) {
		loopStart = 0;
		actionState = (byte) state;
		if (stateId != 1) {
			stateId = 1;
			stateSub = 0;
			stateCounter = 0;
		}
	}

	/**
	 * Undoes the flags a running state may have cleared (active, hittable, shake offsets), but
	 * only if stateId was 1, then always returns to stateId 0 and moveMode 0.
	 */
	public final void endState() {
		if (stateId == 1) {
			if (!active) {
				active = true;
			}
			if (!hittable) {
				hittable = true;
			}
			if (shaking) {
				shakeOffset = 0;
				zOffset = 0;
			}
		}   
		stateId = 0;
		moveMode = 0;
		stateSub = 0;
	}

	/**
	 * Values outside 0 to 3 come back unchanged, cast to byte.
	 */
	public static byte opposite(int direction) {
		switch (direction) {
		case MOVE_UP:
			return MOVE_DOWN;
		case MOVE_DOWN:
			return MOVE_UP;
		case MOVE_LEFT:
			return MOVE_RIGHT;
		case MOVE_RIGHT:
			return MOVE_LEFT;
		default:
			return (byte) direction;
		}
	}

	/**
	 * A flat 10% with status 15, integer division: attackPower 25 gives 2, and 9 gives 0.
	 */
	public final int getAttackBonus() {
		if (hasStatus(15))
		{
			return attackPower * 10 / 100;
		}
		return 0;
	}

	public final int getDefenseBonus() {
		if (hasStatus(16)) {
			return defensePower * 10 / 100;
		}
		return 0;
	}

	/**
	 * With status 9 the direction rotates by one each call, +1 during frames 0 to 14 of every 30
	 * and -1 during 15 to 29, wrapping at both ends: MOVE_RIGHT (3) + 1 becomes MOVE_UP (0).
	 */
	public final void cycleDirection(int d) {
		if (hasStatus(9)) {
			if ((GameScreen.frameCounter % 30) < 15) {
				if (++d == 4) {
					d = MOVE_UP;
				}
			} else if (--d == -1) {
				d = MOVE_RIGHT;
			}
		}
		faceDirection = (byte) d;
	}

	/**
	 * A non-positive duration becomes 20 frames; the bubble width is the text width capped at 100.
	 */
	public final void setSpeechBubble(String message, int duration) {
		if (duration <= 0) {
			duration = 20;
		}
		speechTime = duration;
		int width;
		if ((width = GameScreen.getStringWidth(message)) > 100) {
			width = 100;
		}
		speechBubble = new ScrollText(message, width);
	}

	/**
	 * Succeeds only when the cooldown has run out, and then restarts it at 5.
	 */
	private boolean tryConsumeGuard() {
		if (guardCooldown <= 0) {
			guardCooldown = 5;
			return true;
		}
		return false;
	}

	/**
	 * Enemy attack: tests this fighter's attack box against the player (actor 0). Damage order is
	 * base, then +50% on a critical, doubled if the target has rage, and replaced by 1 to 10 under
	 * pierce. Returns true on any contact, even when the target is already down.
	 */
	private boolean attackTarget() {
		// Coordinates are turned into screen space with camera offsets and zOffset, so airborne
		// fighters are tested at their drawn height.
		ShortRect box;
		if ((box = getCurrentAttackBox()) != null) {
			Fighter f = (Fighter) GameScreen.sprites.elementAt(0); 
			if (!canBeHit(f)) {
				return false;
			}
			ShortRect hit;
			if ((hit = f.getCurrentHurtBox()) != null) {
				int selfX = box.left + originX + GameScreen.cameraX;
				int selfY = box.top + originY + GameScreen.cameraY + zOffset;
				short selfW = box.right;
				short selfH = box.bottom;
				Point pt;
				if ((pt = GameScreen.intersectionCenter(hit.left + f.originX + GameScreen.cameraX,
						hit.top + f.originY + GameScreen.cameraY + f.zOffset, hit.right, hit.bottom,
						selfX, selfY, selfW, selfH)) != null) {
					// While a dialog is open, a hit only lands when the current rival exists and
					// is frozen.
					if (GameScreen.dialogOpen && (rival == null || rival != null && !rival.frozen)) {
						return false;
					}
					prepareSpecial();
					int effId = GameScreen.randomRange(0, 5);
					GameScreen.addEffect(3, pt.x, pt.y, 0, effId, 1);
					GameScreen.playSound(2, 1);
					// The hit effect and sound play even when the player is already down; damage
					// below is skipped for a down target.
					if (f.clearHitsPending) {
						f.clearHitsPending = false;
						f.hitList.removeAllElements();
					}
					if (!f.isDown) {
						if (!GameScreen.dialogOpen) {
							if (rival != null && !rival.frozen) {
								rival = null;
							}
							if (rival == null) {
								rival = f;
							}
						}
						f.hitCount++;
						// Worked trace: base 40 becomes 60 on a critical and 120 if the target has
						// rage; pierce then replaces it whatever it was.
						int damage = GameScreen.calcDamage(this, f);
						if (rollCritical()) {
							damage += damage * 50 / 100;
						}
						if (f.hasRage()) {
							damage <<= 1;
						}
						if (hasPierce()) {
							damage = GameScreen.randomRange(1, 10);
						}
						GameScreen.addEffect(6, pt.x, pt.y - 30, damage, 0, 10);
						f.hp -= damage;
						// Below a quarter of max hp the canvas is asked to use item 0, e.g. maxHp
						// 200 fires under 50. Integer math: maxHp 3 gives 0, so it never fires.
						if (f.hp < f.maxHp * 25 / 100) {
							XMidlet.canvas.useItem(0);
						}
						f.frameInSequence = 0;
						GameScreen.hitCount = 1;
						// A barrier status lets damage through but skips hit stop and the
						// knockback started by engage().
						if (!f.hasBarrier()) {
							startHitStop();
							f.engage(this);
						}
						// Runs after damage so a hit that empties hp turns straight into the
						// defeat launch.
						markDefeated(f);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets up the launch arc of action 4 with stronger values than a normal launch (push 6, jump
	 * 20, 5 rise steps) and clears all statuses; a target on the ground is lifted to zOffset -10
	 * so the arc starts airborne.
	 */
	public final void markDefeated(Fighter target) {
		if (target.hp <= 0) {
			target.statuses.removeAllElements();
			target.isDown = true;
			target.hp = 0;
			target.action = 4;
			if (target.zOffset == 0) {
				target.zOffset = -10;
			}
			target.pushSpeed = 6;
			target.jumpSpeed = 20;
			target.riseCounter = 0;
			target.riseSteps = 5;
			target.groundLimit = 5;
		}
	}

	/**
	 * Hits need the target not invulnerable, the two within a vertical band (20 for
	 * the player, 25 for enemies) and the guard cooldown free; tryConsumeGuard then blocks further
	 * hits for 5 frames.
	 */
	public final boolean canBeHit(Fighter target) {
		// For a player attacker the target's guard is consumed and enemy kinds return true without
		// the canAct check; for enemy attackers the attacker's own guard is consumed and targets
		// in actions 4 to 6 are skipped.
		if (target.invulnTime <= 0 && !target.untouchable) {
			switch (kind) {
			case KIND_PLAYER:
				// The band check is skipped during player action 9 or while skillSlot is 4.
				if (Math.abs(target.originY - originY) > 20 && action != 9 && XMidlet.canvas.skillSlot != 4) { 
					return false;
				}
				if (!target.tryConsumeGuard()) {
					return false;
				}
				if (target.kind != KIND_BOSS && target.kind != KIND_NORMAL && target.kind != KIND_ARMORED) {
					break;
				}
				return true;
			case KIND_BOSS:
			case KIND_ARMORED:
			case KIND_NORMAL:
				if (Math.abs(target.originY - originY) > 25) { 
					return false;
				}
				if (target.action >= 4 && target.action <= 6) { 
					return false;
				} 
				if (!tryConsumeGuard()) { 
					return false;
				}
				break;
			default:
				break;
			}
			if (!target.canAct()) {
				return false;
			}
			return true;
		}
		return false;	
	}
	
	/**
	 * Tests every sprite from index 1 up on layer 0; index 0 is the player that attackTarget()
	 * aims at.
	 */
	private boolean attackAllTargets() {
		boolean struck = false;
		ShortRect box;
		if ((box = getCurrentAttackBox()) != null) {
			for (int i = 1; i < GameScreen.sprites.size(); ++i) {
				AnimSprite sprite;
				if ((sprite = (AnimSprite) GameScreen.sprites.elementAt(i)).layer == 0) {
					Fighter f = (Fighter) sprite;
					ShortRect hit;
					Point pt;
					if (canBeHit(f) && (hit = f.getCurrentHurtBox()) != null && (pt = GameScreen.intersectionCenter(
							box.left + originX + GameScreen.cameraX,
							box.top + originY + GameScreen.cameraY + zOffset,
							box.right, box.bottom,
							hit.left + f.originX + GameScreen.cameraX,
							hit.top + f.originY + GameScreen.cameraY + f.zOffset,
							hit.right, hit.bottom)) != null) {
						struck = true;
						// GameScreen.hero ends up as the last fighter struck this frame.
						GameScreen.hero = f;
						if (f.kind == KIND_BOSS) {
							hitTarget(f, pt);
							if (energy >= maxEnergy) {
								energy = maxEnergy;
							}
						} else if (f.kind == KIND_NORMAL) {
							f.hp -= 20;
							startHitStop();
							f.lastAttacker = this;
							int effId = GameScreen.randomRange(0, 5);
							GameScreen.addEffect(1, pt.x, pt.y, 0, effId, 0);
						}
						// Set after hitTarget(), whose engage() reset it to 0, so 5 already
						// exceeds stunLimit and the next update leaves the stun phase at once.
						f.stunCounter = 5;
					}
				}
			}
		}
		return struck;
	}

	public final void hitTarget(Fighter target, Point pt) {
		int x = pt.x;
		int y = pt.y;
		// Dodge is rolled before anything else; a dodged hit deals no damage and adds no combo
		// count.
		if (GameScreen.randomRange(0, 100) < target.dodgeChance) {
			target.dodged = true;
			GameScreen.addEffect(4, x, y - 30, 12, 0, 0);
			if (target.animScriptId.equals("npc6")) {
				target.endState();
				target.setState(3);
			}
			return;
		}
		target.dodged = false;
		target.hitCount++;
		int effId = GameScreen.randomRange(0, 5);
		GameScreen.addEffect(1, pt.x, pt.y, 0, effId, 0);
		if (target.clearHitsPending) {
			target.clearHitsPending = false;
			target.hitList.removeAllElements();
		}
		if (!target.isDown) {
			startHitStop();
			// Targets with a barrier or one of the listed stage tags take damage but are not
			// knocked back.
			if (!target.hasBarrier() && !target.stageTag.equals("A9") && !target.stageTag.equals("A10")
					&& !target.stageTag.equals("A11") && !target.stageTag.equals("A12")
					&& !target.stageTag.equals("A10a")) {
				target.endState();
				target.engage(this);
			}
			int damage = GameScreen.calcDamage(this, target);
			if (rollCritical()) {
				GameScreen.addEffect(2, x, y - 30, 3, 0, 0);
				damage += damage * 50 / 100;
			}
			// Rage here is checked on this attacker, and it doubles the damage after the critical
			// bonus.
			if (hasRage()) {
				damage <<= 1;
			}
			if (hasPierce()) {
				damage = GameScreen.randomRange(1, 10);
			}
			GameScreen.addEffect(0, x, y - 30, damage, 0, 2);
			target.hp -= damage;
			target.damageTaken += damage;
			target.hurtTimer = 5;
			if (target.hp < 0) {
				target.hp = 0;
			}
			// Only hits on bosses feed the combo counter, which refreshes its timer to 50 and
			// restarts the counter's animation.
			if (target.kind == KIND_BOSS) {
				// combo counter display
				if (GameScreen.comboSprite == null) {
					GameScreen.comboSprite = new AnimSprite("/zi.png", "/zi.act", 0);
				}
				if (GameScreen.comboSprite != null) {
					GameScreen.comboTimer = 50;
					GameScreen.comboCount++;
					GameScreen.comboSprite.frameInSequence = 0;
				}
				if (GameScreen.maxCombo < GameScreen.comboCount) {
					GameScreen.maxCombo = GameScreen.comboCount;
				}
			}
			if (target.hp <= 0) {
				XMidlet.canvas.checkDeath(target);
			}
		}
	}

	/**
	 * critChance is a percentage compared against randomRange(0, 100).
	 */
	public final boolean rollCritical() {
		if (GameScreen.randomRange(0, 100) < critChance) {
			return true;
		}
		return false;
	}

	/**
	 * Runs once per frame, and not at all while isActive() is false.
	 */
	public final void updateFighter() {
		if (!isActive()) {
			return;
		}
		// The player regains 1 energy every 5th frame, capped at maxEnergy.
		if (kind == KIND_PLAYER && GameScreen.frameCounter % 5 == 0) {
			energy++;
			if (energy >= maxEnergy) {
				energy = maxEnergy;
			}
		}
		// Non-player kinds map left to 1 and right to 0; the player's block below reverses this,
		// and up/down leave facing unchanged.
		switch (faceDirection) {
		case MOVE_LEFT:
			facing = 1;
			break;
		case MOVE_RIGHT:
			facing = 0;
			break;
		default:
			break;
		}
		if (kind == KIND_PLAYER) {
			switch (faceDirection) {
			case MOVE_LEFT:
				facing = 0;
				break;
			case MOVE_RIGHT:
				facing = 1;
				break;
			default:
				break;
			}
		}
		if (kind == KIND_PLAYER) {
			// Walking (action 1) is only entered from actions 0 and 1; releasing input restores
			// moveStep and idles, except for heroKind 1 and 2.
			if (!GameScreen.hasInput() && moveQueue.size() <= 0 || action >= 2) {
				if (action == 1 && heroKind != 1 && heroKind != 2) {
					moveStep = baseMoveStep;
					action = 0;
				}
			} else {
				action = 1;
			}
		}
		if (kind != KIND_PLAYER && kind != KIND_BOSS) {
			if (kind == KIND_NORMAL) {
				// comboState doubles as the sequence index: 0 waits attackPeriod frames, then 1
				// plays the attack; wrapSequence returns 1 to 0.
				switch (comboState) {
				case 0:
					if (attackPeriod > 0) {
						attackWait++;
						if (attackWait > attackPeriod) {
							attackWait = 0;
							frameInSequence = 0;
							comboState = 1;
						}
					}
					break;
				case 2:
					// For this sprite, frame 6 of state 2 spawns sprite 18 at the player and moves
					// the enemy there; state 3 spawns it in place.
					if (spritePath.equals("/E2.png") && frameInSequence == 6) {
						int heroX = GameScreen.players[0].originX;
						int heroY = GameScreen.players[0].originY;
						Sprite.spawn(18, heroX, heroY, 0, null);
						originX = heroX;
						originY = heroY;
					}
					break;
				case 3:
					if (spritePath.equals("/E2.png") && frameInSequence == 6) {
						Sprite.spawn(18, originX, originY, 0, null);
					}
					break;
				default:
					break;
				}
				setSequence(comboState);
				// The attack is tested only on frames whose animation has an attack box; specialId
				// spawns on every such frame of state 1.
				if (getCurrentAttackBox() != null) {
					if (specialId > 0 && comboState == 1) {
						Sprite.spawn(specialId, originX, originY, 0, this);
					}
					attackTarget();
				}
			} else if (kind == KIND_ARMORED) {
				// walks back and forth, turning around at obstacles
				setSequence(0);
				// Keeps walking along faceDirection while unblocked; a blocked move reverses it
				// and sets the step to baseMoveStep plus randomRange(-2, 2).
				if (GameScreen.canMoveFrom(this, opposite(faceDirection))) {
					if (faceDirection == MOVE_RIGHT) {
						originX += moveStep;
						facing = 1;
					} else {
						faceDirection = MOVE_LEFT;
						originX -= moveStep;
						facing = 0;
					}
					if (turnTimer > 0 && scriptKey.equals("F1")) {
						turnTimer--;
						if (turnTimer <= 0) {
							turnTimer = GameScreen.randomRange(10, 30);
							faceDirection = (byte) GameScreen.randomRange(2, 4);
							moveStep = (byte) GameScreen.randomRange(0, 9);
						}
					}
				} else {
					if (faceDirection == MOVE_RIGHT) {
						faceDirection = MOVE_LEFT;
					} else {
						faceDirection = MOVE_RIGHT;
					}
					moveStep = (byte) (baseMoveStep + GameScreen.randomRange(-2, 2));
				}
			} else if (action == 8) {
				setSequence(skillAnim);
			} else {
				setSequence(faceDirection);
			}
		} else {
			switch (action) {
			case 0:
				setSequence(0);
				break;
			case 1:
				setSequence(1);
				break;
			case 2:
				if (zOffset == 0) {
					setSequence(2);
				}
				// Alternating shake: offset 2 on even stun counts, 0 on odd.
				if (stunCounter % 2 == 0) {
					shakeOffset = 2;
				} else {
					shakeOffset = 0;
				}
				applyPush(knockDirection);
				// Leaving stun: with stunLimit 2 the switch happens on the fourth update (counter
				// 3 > 2), or at once when airborne; nextAction 4 starts a launch, anything else a
				// push-back.
				if (stunCounter > stunLimit || zOffset != 0) {
					shakeOffset = 0;
					frameInSequence = 0;
					action = nextAction;
					switch (action) {
					case 4:
						setSequence(3);
						if (zOffset == 0) {
							zOffset = -10;
						}
						pushSpeed = 5;
						jumpSpeed = 10;
						riseCounter = 0;
						groundCounter = 0;
						riseSteps = 4;
						groundLimit = 4;
						// engage() has set lastAttacker before action 2 can lead here, so the
						// launch arc is tuned to the move that landed.
						if (lastAttacker.action == 9) {
							if (lastAttacker.frameInSequence < 5) {
								pushSpeed = 5;
								riseSteps = 10;
								jumpSpeed = 25;
							} else {
								riseCounter = 100;
								jumpSpeed = 30;
							}
						} else if (lastAttacker.action == 11) {
							pushSpeed = 7;
						} else if (lastAttacker.action == 7) {
							pushSpeed = 4;
							riseSteps = 5;
							if (GameScreen.comboStage == 3) {
								jumpSpeed = 15;
								pushSpeed = 10;
								riseSteps = 7;
							}
						} else if (lastAttacker.action == 8 && lastAttacker.skillAnim == 8) {
							pushSpeed = 15;
							jumpSpeed = 15;
							riseCounter = 0;
							groundCounter = 0;
							riseSteps = 3;
							groundLimit = 4;
						}
						if (!lastAttacker.canLaunch) {
							pushSpeed = 8;
							jumpSpeed = 10;
							riseSteps = 5;
						}
						break;
					default:
						setSequence(2);
						pushSpeed = 3;
						break;
					}
				}
				stunCounter++;
				break;
			case 3:
				setSequence(2);
				applyPush(knockDirection);
				if (pushSpeed > 0) {
					pushSpeed /= 2;
				}
				recoverCounter++;
				if (recoverCounter >= recoverLimit) {
					action = 0;
					recoverCounter = 0;
				}
				break;
			case 4:
				// Rise with halving speed, then fall with doubling speed. Trace jumpSpeed 10,
				// riseSteps 4, zOffset -10: rises to -28, then falls -27, -25, -21, -13 and lands,
				// starting a bounce with speed 4.
				if (riseCounter < riseSteps) {
					setSequence(3);
					zOffset -= jumpSpeed;
					if (jumpSpeed > 1) {
						jumpSpeed /= 2;
					}
				} else {
					setSequence(4);
					zOffset += jumpSpeed;
					jumpSpeed <<= 1;
				}
				riseCounter++;
				if (zOffset >= 0) {
					zOffset = 0;
					bounceCounter = 0;
					jumpSpeed = 4;
					action = 5;
				}
				applyPush(knockDirection);
				break;
			case 5:
				// Two rising frames then fall: -4, -6, -5, -3, then landing leads to action 6.
				if (bounceCounter < 2) {
					setSequence(3);
					zOffset -= jumpSpeed;
					if (jumpSpeed > 1) {
						jumpSpeed /= 2;
					}
				} else {
					setSequence(4);
					zOffset += jumpSpeed;
					jumpSpeed <<= 1;
				}
				if (zOffset >= 0) {
					zOffset = 0;
					action = 6;
				}
				bounceCounter++;
				applyPush(knockDirection);
				break;
			case 6:
				setSequence(5);
				groundCounter++;
				// After groundLimit frames a down boss only marks removeReady and a down player
				// calls onPlayerDeath again each cycle; others get up through setState(4), the
				// player with 20 frames of invulnerability.
				if (groundCounter >= groundLimit) {
					groundCounter = 0;
					if (isDown) {
						if (kind == KIND_BOSS) {
							if (!removeReady) {
								removeReady = true;
							}
							break;
						}
						if (kind == KIND_PLAYER) {
							GameScreen.onPlayerDeath();
						}
						break;
					}
					consecutiveHits = 0;
					action = 0;
					if (kind == KIND_PLAYER) {
						invulnTime = 20;
					}
					setState(4);
				}
				break;
			case 7:
				if (kind == KIND_PLAYER) {
					// Sequence 6 plus the combo stage; stages 2 and 3 add rising, and stage 3
					// holds its frame while riseStep still climbs, then falls.
					setSequence(6 + GameScreen.comboStage);
					switch (GameScreen.comboStage) {
					case 0:
					case 1:
						if (frameInSequence >= 2 && GameScreen.comboStep == 0) {
							applyPush(facing);
							if (pushSpeed > 1) {
								pushSpeed /= 2;
							}
						}
						break;
					case 2:
						if (frameInSequence >= 1) {
							riseStep();
							applyPush(facing);
							if (pushSpeed > 1) {
								pushSpeed /= 2;
							}
						}
						break;
					case 3:
						if (frameInSequence >= 1) {
							if (frameInSequence == 3) {
								jumpSpeed = 7;
								pushSpeed = 30;
							}
							if (riseStep()) {
								frameInSequence--;
							} else {
								fallStep();
							}
							applyPush(facing);
							if (pushSpeed > 1) {
								pushSpeed -= 5;
							}
						}
						break;
					default:
						break;
					}
					attackAllTargets();
					break;
				}
				// Non-player kinds reaching action 7 play sequence 6 and attack only the player.
				setSequence(6);
				attackTarget();
				break;
			case 8:
				setSequence(skillAnim);
				if (kind == KIND_BOSS) {
					attackTarget();
					break;
				}
				if (kind == KIND_PLAYER) {
					attackAllTargets();
				}
				break;
			case 9:
				{
					// Frame 0 primes a high jump; after frame 2 the camera pans toward a tile 100
					// pixels ahead of the facing side.
					if (frameInSequence == 0) {
						jumpSpeed = 50;
						riseCounter = 0;
						riseSteps = 6;
					}
					if (frameInSequence > 2) {
						riseStep();
						int tileX = (originX + 100) / GameScreen.tileWidth;
						if (facing == 1) {
							tileX = (originX - 100) / GameScreen.tileWidth;
						}
						int tileY = originY / GameScreen.tileHeight;
						XMidlet.canvas.panCameraTo(tileX, tileY, 20, 0);
					}
					if (frameInSequence == 6) {
						applyPush(knockDirection);
						Sprite.spawn(10, originX, originY + zOffset - 20, 0, this);
					}
					setSequence(11);
					attackAllTargets();
					break;
				}
			case 10:
				{
					// Three phases keyed by riseCounter. Phase 0 waits for riseSteps to run down,
					// phase 1 climbs for 10 frames with the quake on, and phase 2 hovers for 85
					// frames and falls once the count runs out. Quake: started at 80, repeated
					// below 75, stopped below 25.
					if (riseCounter == 0) {
						setSequence(0);
						if (riseSteps <= 0) {
							riseSteps = 10;
							riseCounter = 1;
						}
					} else if (riseCounter == 1) {
						setSequence(13);
						zOffset -= jumpSpeed;
						if (jumpSpeed > 0) {
							jumpSpeed /= 2;
						}
						if (riseSteps <= 0) {
							jumpSpeed = 2;
							riseCounter = 2;
							riseSteps = 85;
							Sprite.spawn(5, originX, originY, 0, this);
						}
						GameScreen.startQuake();
					} else if (riseCounter == 2) {
						setSequence(13);
						if (riseSteps <= 0) {
							zOffset += jumpSpeed;
							jumpSpeed <<= 1;
							if (zOffset >= 0) {
								zOffset = 0;
							}
						}
						if (riseSteps < 25) {
							GameScreen.stopQuake();
						} else if (riseSteps < 75) {
							GameScreen.quakeAt(originX, originY);
						} else if (riseSteps == 80) {
							GameScreen.quakeAt(originX, originY);
						}
					}
					riseSteps--;
					attackAllTargets();
					break;
				}
			case 11:
				{
					setSequence(12);
					// Listed frames renew push 8, and frame 22 plays the finisher sound, spawns
					// sprite 9 and pushes 5; the push halves every frame.
					switch (frameInSequence) {
					case 1:
					case 4:
					case 7:
					case 10:
					case 13:
					case 16:
					case 18:
						pushSpeed = 8;
						break;
					case 22:
						GameScreen.playSound(4, 3);
						pushSpeed = 5;
						Sprite.spawn(9, originX, originY, 0, this);
						break;
					default:
						break;
					}
					if (frameInSequence >= 1) {
						applyPush(facing);
						if (pushSpeed > 1) {
							pushSpeed /= 2;
						}
					}
					attackAllTargets();
					break;
				}
			case 12:
				// Spawns sprite 11 once the countdown has run out, then counts down 20 more
				// frames; wrapSequence ends the action when riseCounter is 1 and riseSteps is at
				// or below 0.
				if (riseCounter == 0 && riseSteps <= 0) {
					Sprite.spawn(11, 0, 0, 0, this);
					riseCounter = 1;
					riseSteps = 20;
				}
				riseSteps--;
				setSequence(14);
				break;
			case 13:
				setSequence(15);
				if (frameInSequence > 1 && !riseStep()) {
					fallStep();
				}
				applyPush(knockDirection);
				pushSpeed--;
				break;
			case 15:
				setSequence(10);
				// Falls with speed doubling each frame (when above 1), freezing the animation
				// frame while still 30 or more above ground.
				if (zOffset < 0) {
					zOffset += jumpSpeed;
					if (jumpSpeed > 1) {
						jumpSpeed <<= 1;
					}
					if (zOffset >= 0) {
						zOffset = 0;
					}
					if (zOffset <= -30) {
						frameInSequence--;
					}
				}
				break;
			default:
				break;
			}
		}
		// Scripted drift along two axes: the player moves through moveActorBy, others through
		// move().
		if (drifting) {
			moveMode = 5;
			if (kind == KIND_PLAYER) {
				if (GameScreen.canMoveFrom(this, opposite(driftDirection))) {
					XMidlet.canvas.moveActorBy(this, opposite(driftDirection), false, driftDistance);
				}
				if (GameScreen.canMoveFrom(this, opposite(driftCrossDirection))) {
					XMidlet.canvas.moveActorBy(this, opposite(driftCrossDirection), false, driftCrossDistance);
				}
			} else {
				move(driftDirection, driftDistance);
				move(driftCrossDirection, driftCrossDistance);
			}
			// driftMode 0 is timed and releases a scriptWait of 1 when it ends; other modes end as
			// soon as either axis is blocked.
			if (driftMode == 0) {
				driftTimer--;
				if (driftTimer <= 0) {
					drifting = false;
					moveMode = 0;
					if (GameScreen.scriptWait == 1) {
						GameScreen.scriptWait = 0;
					}
				}
			} else if (!GameScreen.canMoveTo(this, opposite(driftDirection), driftDistance)
					|| !GameScreen.canMoveTo(this, opposite(driftCrossDirection), driftCrossDistance)) {
				drifting = false;
				moveMode = 0;
			}
		}
		// Pushes the fighter forward from lungeStartFrame on. The push halves when lungeDecel is
		// 0, else drops by lungeDecel. The check runs before the decrement, so lungeSteps 3 gives
		// 4 pushes.
		if (lunging && frameInSequence >= lungeStartFrame) {
			applyPush(opposite(faceDirection));
			if (lungeDecel == 0) {
				if (pushSpeed > 1) {
					pushSpeed /= 2;
				}
			} else if (pushSpeed > 0) {
				pushSpeed -= lungeDecel;
			}
			if (lungeSteps <= 0) {
				lunging = false;
			}
			lungeSteps--;
		}
		if (leaping) {
			// Within the leap window the fighter rises, and riseCounter and jumpSpeed restart each
			// time a rise completes; on the window's last frame the frame is held back so the rise
			// can finish. Outside the window it falls until it lands.
			if (frameInSequence >= leapStartFrame && frameInSequence < leapEndFrame) {
				riseStep();
				if (riseCounter >= riseSteps) {
					riseCounter = 0;
					jumpSpeed = 5;
				} else if (frameInSequence == leapEndFrame - 1) {
					frameInSequence--;
				}
			} else {
				fallStep();
				if (zOffset >= 0) {
					leaping = false;
				}
			}
		}
		// AnimSprite.update() runs last, after all action logic for this frame.
		update();
	}

	/**
	 * Called on the fighter being hit. The push is aimed away from the attacker; the facing
	 * depends on the attacker's kind, and hits from normal enemies are set up relative to the
	 * player instead.
	 */
	public final void engage(Fighter attacker) {
		pushSpeed = 0;
		consecutiveHits++;
		lastAttacker = attacker;
		if (lastAttacker.originX < originX) {
			knockDirection = MOVE_LEFT;
		} else {
			knockDirection = MOVE_RIGHT;
		}
		faceDirection = knockDirection;
		if (lastAttacker.kind == KIND_NORMAL) {
			if (originX >= GameScreen.players[0].originX) {
				knockDirection = MOVE_RIGHT;
			} else {
				knockDirection = MOVE_LEFT;
			}
			faceDirection = opposite(knockDirection);
		} else if (lastAttacker.kind != KIND_PLAYER) {
			faceDirection = opposite(knockDirection);
		}
		int reaction = 0;
		byte next;
		// A fighter already launched (nextAction 4 to 6) is launched again. Otherwise player moves
		// 7 (from combo stage 1) and 9 to 12 launch, and other attackers launch about 10% of the
		// time. A boss launches after more than 3 hits in a row or on an airborne target.
		switch (nextAction) {
		case 4:
		case 5:
		case 6:
			next = 4;
			break;
		default:
			if (lastAttacker.kind == KIND_PLAYER) {
				switch (lastAttacker.action) {
				case 7:
					if (GameScreen.comboStage < 1) {
						reaction = 3;
						break;
					}
					reaction = 4;
					break;
				case 9:
				case 10:
				case 11:
				case 12:
					reaction = 4;
					break;
				default:
					break;
				}
			} else if (lastAttacker.kind == KIND_BOSS) {
				if (consecutiveHits > 3) {
					consecutiveHits = 0;
					next = 4;
					break;
				}
				reaction = 3;
				if (zOffset != 0) {
					next = 4;
					break;
				}
				if (!lastAttacker.canLaunch) {
					next = 4;
					break;
				}
			} else if (lastAttacker.kind == KIND_NORMAL) {
				if (GameScreen.randomRange(0, 100) < 10) {
					reaction = 4;
				} else {
					reaction = 3;
				}
				if (zOffset != 0) {
					reaction = 4;
				}
			} else if (GameScreen.randomRange(0, 100) < 10) {
				reaction = 4;
			} else {
				reaction = 3;
			}
			// canLaunch false on the target turns any launch from the reaction roll into a
			// push-back.
			if (reaction == 4 && !canLaunch) {
				reaction = 3;
			}
			next = (byte) reaction;
			break;
		}
		nextAction = next;
		recoverCounter = 0;
		recoverLimit = 5;
		knockStep = 0;
		knockParam = 3;
		stunLimit = 2;
		stunCounter = 0;
		// Launches get a shorter stun (limit 1) than push-backs (limit 2).
		switch (nextAction) {
		case 4:
		case 5:
		case 6:
			knockParam = 0;
			stunLimit = 1;
			break;
		default:
			break;
		}
		// Action 2 starts the stun phase in updateFighter, which then moves on to nextAction.
		action = 2;
		setState(3);
	}

	private void startHitStop() {
		hitReactionStep = 0;
		switch (action) {
		case 7:
			if (GameScreen.comboStage != 2 && GameScreen.comboStage != 3) {
				hitReaction = 2;
				return;
			}
			break;
		default:
			break;
		}
		hitReaction = 1;
	}

	/**
	 * Returns false once riseSteps are used up. Trace jumpSpeed 20, leapDecel 0: zOffset -20 and
	 * speed becomes 10; with leapDecel 3, speed becomes 17.
	 */
	private boolean riseStep() {
		if (riseCounter < riseSteps) {
			zOffset -= jumpSpeed;
			if (leapDecel == 0) {
				if (jumpSpeed > 1) {
					jumpSpeed /= 2;
				}
			} else if (jumpSpeed > 1) {
				jumpSpeed -= leapDecel;
			}
			riseCounter++;
			return true;
		}
		return false;
	}

	/**
	 * Speed doubles each call, e.g. 1, 2, 4, 8, and the height clamps at ground level.
	 */
	private void fallStep() {
		zOffset += jumpSpeed;
		jumpSpeed <<= 1;
		if (zOffset >= 0) {
			zOffset = 0;
		}
	}

	/**
	 * key names the side the push comes from, and pushSpeed is the distance. Non-player, non-boss
	 * kinds are never moved here.
	 */
	private void applyPush(byte key) {
		switch (kind) 
		{
		case KIND_PLAYER:
		{
			// Callers pass facing (0 or 1) as key, which equals MOVE_UP or MOVE_DOWN; these are
			// turned into a horizontal key by facing.
			if ((key == MOVE_UP || key == MOVE_DOWN) && facing == 0) {
				key = MOVE_LEFT;
			}
			if ((key == MOVE_UP || key == MOVE_DOWN) && facing == 1) {
				key = MOVE_RIGHT;
			}
			// moveActor steps by moveStep, so pushSpeed is swapped in for the move and the walking
			// step restored after.
			byte savedStep = moveStep;
			moveStep = pushSpeed;
			if (GameScreen.canMoveFrom(this, key)) {
				XMidlet.canvas.moveActor(this, key, false);
			} else if (action >= 4 && action <= 5) {
				knockDirection = opposite(knockDirection);
				faceDirection = opposite(faceDirection);
			}
			moveStep = savedStep;
			return;
		}
		case KIND_BOSS:
			if (!GameScreen.canMoveTo(this, key, pushSpeed) && action >= 4 && action <= 5) {
				knockDirection = opposite(knockDirection);
				faceDirection = opposite(faceDirection);
			}
			if (pushSpeed > 0 && GameScreen.canMoveTo(this, key, pushSpeed)) {
				boolean canPush = false;
				switch (key) {
				case MOVE_UP:
					if (originY + pushSpeed < GameScreen.abs(GameScreen.cameraY) + GameCanvas.screenHeight) {
						canPush = true;
					}
					break;
				case MOVE_LEFT:
					if (originX + pushSpeed < GameScreen.abs(GameScreen.cameraX) + GameCanvas.screenWidth) {
						canPush = true;
					}
					break;
				case MOVE_RIGHT:
					if (originX - pushSpeed > 0) {
						canPush = true;
					}
					break;
				default:
					break;
				}
				if (canPush) {
					switch (key) {
					case MOVE_LEFT:
						originX += pushSpeed;
						width += pushSpeed;
						return;
					case MOVE_RIGHT:
						originX -= pushSpeed;
						width -= pushSpeed;
						break;
					default:
						break;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs when the frame index passes the sequence end. Before kind-specific handling the frame
	 * is rewound to loopStart, which is clamped to the last frame when out of range.
	 */
	public final void wrapSequence() {
		if (frameInSequence >= sequenceLength) {
			if (loopStart >= sequenceLength && sequenceLength > 1) {
				loopStart = sequenceLength - 1;
			}
			frameInSequence = loopStart;
			if (kind == KIND_PLAYER) {
				done: {
					if (heroKind != 1 && heroKind != 2) {
						switch (action) {
						case 7:
							// Each combo step holds the last frame and advances comboStep; after
							// comboSteps steps the player returns to idle.
							frameInSequence = sequenceLength - 1;
							if (++GameScreen.comboStep >= GameScreen.comboSteps) {
								GameScreen.comboStep = 0;
								action = 0;
							}
							break done;
						case 8:
							if (loopStart == 0) {
								action = 0;
								break done;
							}
							return;
						case 9:
							clearHitsPending = false;
							// Each press counts one repeat; while repeats and energy remain, the
							// move replays from its second-to-last frame and uses up one count.
							// Otherwise it chains into the recovery hop of action 13.
							if (GameCanvas.num1Pressed) {
								GameScreen.battleCount++;
							}
							if (GameScreen.battleCount > 0 && energy > 0) {
								frameInSequence = sequenceLength - 2;
								GameScreen.battleCount--;
								return;
							}
							if (GameScreen.battleCount > 0 && energy > 0) {
								break done;
							}
							action = 13;
							frameInSequence = 0;
							pushSpeed = 10;
							if (facing == 1) {
								knockDirection = MOVE_LEFT;
							} else {
								knockDirection = MOVE_RIGHT;
							}
							jumpSpeed = 20;
							riseCounter = 0;
							groundCounter = 0;
							riseSteps = 3;
							groundLimit = 3;
							break done;
						case 10:
							frameInSequence = 0;
							if (riseCounter == 2 && zOffset >= 0) {
								action = 0;
							}
							return;
						case 11:
							// groundLimit serves here as the count of extra last-frame holds
							// before returning to idle.
							if (groundLimit > 0) {
								groundLimit--;
								frameInSequence = sequenceLength - 1;
								return;
							}
							clearHitsPending = false;
							action = 0;
							break;
						case 12:
							break;
						case 13:
							frameInSequence = sequenceLength - 1;
							if (zOffset == 0) {
								groundLimit--;
								if (groundLimit == 0) {
									action = 0;
								}
							}
							break done;
						case 15:
							frameInSequence = sequenceLength - 1;
							applyPush(facing);
							if (pushSpeed > 1) {
								pushSpeed /= 2;
							}
							if (zOffset == 0 && pushSpeed <= 1) {
								action = 0;
							}
							break done;
						case 16:
							action = 0;
							clearHitsPending = false;
							break done;
						default:
							break done;
						}
						if (riseCounter == 1 && riseSteps <= 0) {
							action = 0;
						}
					}
				}
				// still in the air: fall back down
				if (action == 0 && zOffset < 0) {
					action = 15;
					frameInSequence = 0;
					jumpSpeed = 3;
					pushSpeed = 2;
				}
			} else if (kind == KIND_BOSS) {
				// Lunging or leaping bosses hold their last frame until the motion ends.
				if (lunging) {
					frameInSequence = sequenceLength - 1;
					return;
				}
				if (leaping) {
					frameInSequence = sequenceLength - 1;
					return;
				}
				if (action == 8) {
					if (loopStart != 0) {
						if (sequenceLength == 1) {
							frameInSequence = 0;
						}
						return;
					}
					action = 0;
				} else if (action >= 7) {
					action = 0;
				}
			} else if (kind == KIND_NORMAL) {
				// A normal enemy's attack returns to waiting; waiting sequences simply loop from
				// frame 0.
				if (attackPeriod > 0 && comboState == 1) {
					comboState = 0;
				} else {
					frameInSequence = 0;
				}
			} else if (kind == 8) {
				action = 0;
			} else if (kind == KIND_ARMORED) {
				action = 0;
			} else if (action == 8) {
				if (loopStart != 0) {
					return;
				}
				frameInSequence = 0;
				action = 0;
			}
		}
		// Clearing nextAction makes the next engage() pick a fresh reaction instead of continuing
		// a launch.
		if (action == 0) {
			nextAction = -1;
		}
	}

	public final boolean canAct() {
		// Status 12 and a cleared hittable block hits outright; down fighters without a listed tag
		// can be hit only on odd frames.
		if (hasStatus(12)) {
			return false;
		}
		if (!hittable) {
			return false;
		}
		if (isDown
			&& !stageTag.equals("A9")
			&& !stageTag.equals("A10")
			&& !stageTag.equals("A11")
			&& !stageTag.equals("A12")
			&& !stageTag.equals("A10a")
			&& GameScreen.frameCounter % 2 == 0) {	
			return false;
		}
		return true;          
	}

	/**
	 * clearHitsPending makes the next landed hit empty the list again.
	 */
	public final void clearHitList() {
		clearHitsPending = true;
		hitList.removeAllElements();
	}

	/**
	 * Ignored while a shake runs; both values are clamped at 0 and frames is rounded up to even,
	 * e.g. 7 becomes 8.
	 */
	public final void startShake(int frames, int amplitude) {
		if (shaking) {
			return;
		}
		if (amplitude < 0) {
			amplitude = 0;
		}
		if (frames < 0) {
			frames = 0;
		}
		shakeAmplitude = amplitude;
		shaking = true;
		shakeFrames = frames;
		if (shakeFrames % 2 != 0) {
			shakeFrames = frames + 1;
		} 
	}

	/**
	 * Ids 0 to Buff.table.columnCount are accepted. A repeated id never adds a second entry; it only
	 * refreshes the duration when a positive one is given.
	 */
	public final void addStatus(int id, int duration) {		
		if (id >= 0 && id <= Buff.table.columnCount) {
			if (!hasStatus(id)) {
				Buff s = new Buff(id);
				if (duration > 0) {
					s.duration = duration;
				}
				statuses.addElement(s);
				return;
			}
			for (int i = 0; i < statuses.size(); ++i) {
				Buff s = (Buff) statuses.elementAt(i);
				if (s.id == id && duration > 0) {
					s.duration = duration;
				}
			}
		}
	}

	public final boolean hasStatus(int id) {  
		for (int i = 0; i < statuses.size(); ++i) {
			Buff s = (Buff) statuses.elementAt(i);
			if (s.id == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A status whose stopsAction is 1 suspends the whole update, as does a stopped game, an
	 * inactive fighter or a frozen one.
	 */
	public final boolean isActive() {
		for (int i = 0; i < statuses.size(); ++i) {
			Buff s = (Buff) statuses.elementAt(i);
			if (s.stopsAction == 1) {
				return false;
			}
		}
		if (GameScreen.gameRunning && active && !frozen) {
			return true;
		}
		return false;
	}

	/**
	 * On success below 80% chance a cooldown of randomRange(0, specialChance) starts here; at 80
	 * or more it is started by prepareSpecial() when a hit lands instead.
	 */
	public final boolean rollSpecialAttack() {
		if (GameScreen.randomRange(0, 100) < specialChance && specialCooldown <= 0) {
			if (specialChance < 80) {
				specialCooldown = GameScreen.randomRange(0, specialChance);
			}
			return true;
		}
		return false;
	}

	public final void prepareSpecial() {
		if (specialCooldown <= 0 && specialChance >= 80) {
			specialCooldown = GameScreen.randomRange(0, specialChance);
		}
	}

	/**
	 * A status with holdsInPlace 1 or being down makes the fighter unavailable.
	 */
	public final boolean isFree() {
		for (int i = 0; i < statuses.size(); ++i) {
			Buff s = (Buff) statuses.elementAt(i);
			if (s.holdsInPlace == 1) {
				return false;   
			}
		}
		if (isDown) {
			return false;
		}
		return true;
	}
	
	public final boolean hasRage()
	{
		if (hasStatus(4))
		{
			return true;
		}
		return false;
	}

	public final boolean hasBarrier()
	{
		if (hasStatus(7))
		{
			return true;
		}
		return false;
	}

	public final boolean hasPierce()
	{
		if (hasStatus(6))
		{
			return true;
		}
		return false;
	}

	/** Script command 73: plays sequence anim as the action-8 animation, looping from frame loop. */
	public final void setAnimation(int anim, int loop) {
		skillAnim = anim;
		loopStart = loop;
		action = 8;
		frameInSequence = 0;
		setSequence(anim);
	}

	/** Script command 95: the per-axis step of a scripted walk. */
	public final void setSpeed(int x, int y) {
		speedX = x;
		speedY = y;
	}

	/** Draws frame f of sequence seq at (x, y), mirrored when flip is set. */
	public final void drawAt(Graphics g, int x, int y, int f, byte flip, int seq) {
		// The frame index wraps with modulo, so f past the sequence length starts over; a flip
		// value becomes drawPart transform 2.
		int[] steps = sequences[seq].indices;
		drawPart(g, x, y, steps[f % steps.length], image, flip != 0 ? 2 : 0);
	}
}
