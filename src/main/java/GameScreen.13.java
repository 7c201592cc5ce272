/*
 * Runs a line-based scene script and keeps the scene's shared state, such as actors, camera pan,
 * variables, dialogs and stage caches, in static fields. Each script line starts with a
 * three-character opcode, and the rest is its comma-separated arguments. runScript executes lines
 * from lineCursor through executeLine, and seekLabel moves that cursor to label lines.
 * checkCondition compares operands taken from the stored variables in effectList or from '&'
 * built-ins read off a Fighter. Dialogs and camera pans set dragState to 1, which pauses runScript
 * until stepCamera ends the pan or something else clears it.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable
{

	private static int Y_OFFSET = -10;
	private static Menu settingsMenu;
	private static Menu secondMenu;
	private static Menu thirdMenu;

	private static Image bannerImage;

	private Image[] brushImages;
	private Image avatarImage;
	private Image backImage;
	private Image indexImage;

	private static Vector messageQueue = new Vector();

	static Vector sprites;
	private static Vector scriptLines;
	private static Vector effectList;

	private static byte cursor;

	private static byte imageCacheSize;
	private static String[] imagePaths;
	private static Image[] cachedImages;
	
	private static byte mode;
	private static byte sceneMode;
	private static String[] menuLabels;
	private static ResourceLoader[] cachedSounds;
	
	static byte gameState;
	static int frameCounter2;
	static Fighter[] players;

	private static int mapId;

	private static String mainMusicPath;
	private static String battleMusicPath;
	private static SoundPlayer bgmPlayer;
	
	static int cameraX2;

	private int actState;
	private int stepCount = 1;
	private static int hoveredIndex;
	
	static int cameraY;

	private boolean autoSave;
	int heroIndex;

	static byte bufferA;
	static byte bufferB;

	static byte battleCount;
	static int battleRound;
	private int loaded;
	private int animKind;
	
	private int spriteKind;
	
	static int levelIndex;

	ItemStats[] skills;
	private int[] skillCooldowns;

	private int frameCounter;
	private static AnimSprite[] actorArray;

	private static Image portraitImage;
	private static Image frameImage;

	private static byte cacheCount;
	private static byte direction2;
	private static String[] labels2;
	private static String[][] cacheValues;
	
	private boolean cameraLocked;

	static int hitCount;

	static Fighter hero;

	static int dragState;
	private static int lineCursor;

	static int[] skillSlots;

	static int tileWidth;
	static int tileHeight;

	
	static int cameraX;
	static int cameraY2;
	private static int mapCols;
	private static int mapRows;
	private Camera camera;

	private int currentIndex;

	private static Vector entries;

	private static byte[] dataBytes;
	private static byte[][] saveBytesB;

	static private byte[][] overlay;
	
	private static byte[][] layerIds;
	private static byte[][] layerFlags;
	private static int tileCount;
	private static Vector mapEvents;

	private static int mapGroup;
	
	private static int cardPage;
	
	private static byte[] levelFlags;
	
	private static int chapter;

	private static int dropX;
	private static int dropY;

	private static int dropCount;
	
	static boolean sceneDirty;
	private int lootX;
	private int lootY;
	private int lootCount;
	private boolean isDropped;

	private int attackRange;
	private int attackPower;
	private int attackSpeed;
	private int attackTimer;
	
	private static int callCounter;
	private static int lastCallCounter;

	private boolean isGuarding;
	private int guardPower;
	
	
	
	/**
	 * Scans every line and moves the cursor to the index of an opcode-97 line whose argument
	 * equals label. With a fighter it sets fighter.stateSub within fighter.scriptLines; with null
	 * it sets the shared lineCursor within scriptLines. There is no break, so the last matching
	 * label wins, and an unknown label leaves the cursor unchanged. Every line must be at least
	 * three characters long for the substring calls.
	 */
	private static void seekLabel(String label, Fighter fighter)
	{

		if (fighter != null)
		{

			for (int i = 0; i < fighter.scriptLines.length; ++i)
			{

				String curLine = fighter.scriptLines[i];
				String curCommand = curLine.substring(0, 3);
				int opCode = parseIntSafe(curCommand);
				String opAttr = curLine.substring(3, curLine.length());

				// opcode 97 marks a label line
				if (opCode == 97 && opAttr != null && opAttr.length() > 0)
				{

					if (opAttr.equals(label))
					{

						fighter.stateSub = i;
					}
				}
			}

		}
		else 
		{

			for (int i = 0; i < scriptLines.size(); ++i)
			{

				String curLine = (String)scriptLines.elementAt(i);
				String curCommand = curLine.substring(0, 3);
				int opCode = parseIntSafe(curCommand);
				String opAttr = curLine.substring(3, curLine.length());

				if (opCode == 97 && opAttr != null && opAttr.length() > 0)
				{

					if (opAttr.equals(label))
					{

						lineCursor = i;
					}
				}
			}
		}
	}

	/**
	 * Writes the flag straight into sceneDirty.
	 */
	public static void setSkipIntro(boolean skip)
	{

		sceneDirty = skip;
	}

	/**
	 * Does nothing while the queue is empty or dragState is nonzero, for example during a dialog
	 * or pan. It runs the line at lineCursor, then attackTimer more lines at once. If the last
	 * line's opcode passes hasSkill and gameState is not 5, it keeps running the following lines
	 * while each one's opcode also passes hasSkill.
	 */
	private void runScript()
	{

		if (scriptLines.size() > 0 && dragState == 0)
		{

			// lineCursor must already be in range here; only the later loops check bounds.
			String line = (String)scriptLines.elementAt(lineCursor);

			executeLine(line, (Fighter)null);

			++lineCursor;
			// Each extra line uses up one attackTimer count, and out-of-range indexes are skipped
			// but still counted, so this loop always ends.
			while (attackTimer > 0)
			{

				if (lineCursor >= 0 && lineCursor < scriptLines.size())
				{

					line = (String)scriptLines.elementAt(lineCursor);

					executeLine(line, (Fighter)null);
				}

				++lineCursor;
				--attackTimer;
			}

			boolean repeat = false;

			if (line != null && line.length() > 0)
			{

				if (gameState != 5)
				{

					int opCode = parseIntSafe(line.substring(0, 3));
					if (this.hasSkill(opCode))
					{

						repeat = true;
					}

					while (repeat == true)
					{

						if (lineCursor >= 0 && lineCursor < scriptLines.size())
						{

							line = (String)scriptLines.elementAt(lineCursor);

							this.executeLine(line, (Fighter)null);

							opCode = parseIntSafe(line.substring(0, 3));
							repeat = this.hasSkill(opCode);
						}
						else 
						{

							repeat = false;
						}

						++lineCursor;
						--attackTimer;
					}

				}
			}

			// Running past the last line resets the cursor and empties the queue, so a loaded
			// script runs only once.
			if (lineCursor >= scriptLines.size())
			{

				lineCursor = 0;

				scriptLines.removeAllElements();
			}

		}
	}

	/**
	 * Returns the first Fighter (spriteKind 0) whose unitType equals npcId, or null. Sprites of
	 * kind 0 are assumed to be Fighters.
	 */
	private static Fighter findNpc(int npcId)
	{

		for (int i = 0; i < sprites.size(); ++i)
		{

			AnimSprite sprite = (AnimSprite)sprites.elementAt(i);
			if (sprite.spriteKind == 0)
			{

				Fighter npc = (Fighter) sprite;
				if (npc.unitType == npcId)
				{

					return npc;
				}
			}
		}

		return null;
	}

	/**
	 * Changes every matching fighter, not just the first, and gives each one its own new effect
	 * sprite picked by nframe. For an nframe outside 0 to 2, hasEffect is still set to true, but
	 * owner stays null and sequence and size are not applied.
	 */
	private static void setNpcState(int npcId, int sequence, int effectWidth, int effectHeight, int nframe)
	{

		for (int i = 0; i < sprites.size(); ++i)
		{

			AnimSprite sprite = (AnimSprite)sprites.elementAt(i);
			if (sprite.spriteKind == 0)
			{

				Fighter npc = (Fighter) sprite;
				if (npc.unitType == npcId)
				{

					npc.hasEffect = true;

					npc.effectType = nframe;

					npc.owner = null;

					switch (npc.effectType)
					{
						case 0:
							npc.owner = new AnimSprite("/seff.png", "/seff.act", 0);
							break;
						case 1:
							npc.owner = new AnimSprite("/sji1.png", "/sji1.act", 0);
							break;
						case 2:
							npc.owner = new AnimSprite("/W.png", "/W.act", 0);
							npc.owner.flags = -1;
							npc.owner.frameDelay = 2;
							break;
					}

					if (npc.owner != null)
					{

						npc.owner.frameInSequence = 0;
						npc.owner.setSequence(sequence);

						npc.owner.width = effectWidth;
						npc.owner.height = effectHeight;

					}
				}
			}
		}

	}

	/**
	 * Refills players[0] to full hp and energy and clears isDown; its position is not touched.
	 */
	private static void syncHeroPosition()
	{

		players[0].hp = players[0].maxHp;
		players[0].energy = players[0].maxEnergy;
		players[0].isDown = false;
	}

	/**
	 * Performs one step of a pan started by panCameraTo. The target is in negative pixel offsets
	 * (dx = -lootX * tileWidth). Each direction moves by lootCount only if it does not pass the
	 * target and stays inside 0 to the map's scroll limit. Once no direction can move, the pan
	 * ends and dragState returns to 0, so runScript resumes.
	 */
	private void stepCamera()
	{

		if (isDropped)
		{

			int dx = 0;
			int dy = 0;

			updateScroll();

			dx = -lootX * tileWidth;
			dy = -lootY * tileWidth;

			int disx = Math.abs(cameraX);
			int disy = Math.abs(cameraY2);
			// Largest horizontal scroll, for example 40 columns of 16 px on a 240 px screen gives
			// 400.
			int dismax = mapCols * tileWidth - GameCanvas.screenWidth;
			int dimmax = mapRows * tileHeight - GameCanvas.screenHeight;

			boolean movre = true;
			boolean moveup = true;
			boolean movele = true;
			boolean movedo = true;

			// Worked stop case: with cameraX -78, dx -80 and lootCount 6, neither horizontal test
			// holds (-72 < -80 and -84 > -80 are both false). So a pan settles within lootCount
			// pixels of the target instead of exactly on it.
			if (cameraX + lootCount < dx && disx - lootCount >= 0)
			{

				moveup = true;
				placeHero(lootCount, 0);
				if (camera != null)
				{

					camera.moveBy(-lootCount, 0);
				}
			}
			else 
			{

				moveup = false;
			}

			if (cameraX - lootCount > dx && disx + lootCount <= dismax)
			{

				movele = true;
				placeHero(-lootCount, 0);
				if (camera != null)
				{

					camera.moveBy(lootCount, 0);
				}
			}
			else 
			{

				movele = false;
			}

			if (cameraY2 + lootCount < dy && disy - lootCount >= 0)
			{

				movedo = true;
				placeHero(0, lootCount);
				if (camera != null)
				{

					camera.moveBy(0, -lootCount);
				}
			}
			else 
			{

				movedo = false;
			}

			if (cameraY2 - lootCount > dy && disy + lootCount <= dimmax)
			{

				movre = true;
				placeHero(0, -lootCount);
				if (camera != null)
				{

					camera.moveBy(0, lootCount);
				}
			}
			else 
			{

				movre = false;
			}

			// All four tests failing is the only place the pan ends.
			if (moveup == false && movele == false && movre == false && movedo == false)
			{

				isDropped = false;
				dragState = 0;
			}
		}
	}

	/**
	 * Centres the given tile by subtracting half the screen in tiles. For example, a 240 px screen
	 * with 16 px tiles is 15 tiles, half of which is 7, so targetX 20 becomes lootX 13. time is
	 * the pixel step per call, and values of zero or less become 6.
	 */
	public final void panCameraTo(int targetX, int targetY, int time, int onceFlag)
	{

		lootX = targetX;
		lootY = targetY;

		lootX = lootX - (GameCanvas.screenWidth / tileWidth) / 2;
		lootY = lootY - (GameCanvas.screenHeight / tileHeight) / 2;

		if (time <= 0)
		{

			time = 6;
		}

		lootCount = time;

		isDropped = true;

		dragState = 1;

		// Only the first pan since attackRange was last zeroed (restartStage zeroes it) records
		// the camera position it started from.
		if (attackRange == 0)
		{

			attackPower = cameraX;
			attackSpeed = cameraY2;
		}

		++attackRange;

		// With onceFlag 1 the pan runs at once here by calling stepCamera len times; calls made
		// after the pan has ended do nothing, because isDropped is false by then.
		if (onceFlag == 1)
		{

			int dx = 0;
			int dy = 0;

			dx = lootX * tileWidth;
			dy = lootY * tileHeight;

			int len = Math.abs(dx + dy - (targetX + targetY));

			for (int i = 0; i < len; ++i)
			{

				stepCamera();
			}

		}
	}

	public static void showText(String text)
	{

		XMidlet.canvas.messageBox.show(text);
	}

	/**
	 * Passes the fixed value 0xffff as the second argument to addMessage, while drawColorText
	 * passes its arguments in a different order.
	 */
	public static void drawWhiteText(String text, int x, int y)
	{

		MessageOverlay.addMessage(text, 0xffff, x, y);
	}

	public static void drawTextAt(String text, int y)
	{

		MessageOverlay.addToastLine(text, y);
	}

	public static void drawColorText(String text, int x, int y, int color)
	{

		MessageOverlay.addMessage(text, x, y, color);
	}

	/**
	 * selector 0 matches unitType; any other value matches targetIndex, which spawnNpc sets from
	 * its index. Removing at i-- keeps the loop from skipping the next element. Kind-1 removals
	 * decrement cameraX2 so it stays equal to the count spawnSprite raised.
	 */
	private static void removeSpritesByKey(int key, int selector)
	{

		hoveredIndex = -1;
		for (int i = 0; i < sprites.size(); ++i)
		{

			AnimSprite sprite = (AnimSprite)sprites.elementAt(i);
			if (sprite.spriteKind == 0)
			{

				Fighter fighter = (Fighter) sprite;
				if (selector == 0)
				{

					if (fighter.unitType == key)
					{

						if (fighter.kind == 1)
						{

							--cameraX2;
						}
						sprites.removeElementAt(i--);
					}
				}
				else 
				{

					if (fighter.targetIndex == key)
					{

						if (fighter.kind == 1)
						{

							--cameraX2;
						}

						sprites.removeElementAt(i--);
					}
				}
			}
		}
	}

	/**
	 * Evaluates "left op right" with a one-character operator. The operators are tried in the
	 * order < = > !, and the first one present wins, not the leftmost. Example: "&rx>100" takes
	 * the left side from players[0].originX and the right side as literal 100, then tests
	 * greater-than. A null or empty expression, or one with no operator, gives false.
	 */
	private static boolean checkCondition(String expr, Fighter context)
	{

		// Every call shifts the global and per-context counters, even when the expression turns
		// out invalid.
		lastCallCounter = callCounter;
		++callCounter;

		if (context != null)
		{

			context.lockTimer = context.cooldownTimer;
			++context.cooldownTimer;
		}

		if (expr == null || expr.equals(""))
		{

			return false;
		}

		String before = null;
		String after = null;

		int opPos = 0;
		int opCode = 0;

		String[] operators = 
		{

			"<", "=", ">", "!"
		};

		for (int n = 0; n < operators.length; ++n)
		{

			if ((opPos = expr.indexOf(operators[n])) >= 0)
			{

				opCode = n;
				break;
			}
		}

		if (opPos < 0)
		{

			return false;
		}

		before = expr.substring(0, opPos);

		int beforeInt = 0;

		// The left side is resolved as a stored variable first, then as a '&' built-in, and
		// otherwise stays 0. It is never parsed as a literal, so "5<x" compares 0 with x.
		if (hasVariable(before) == true)
		{

			beforeInt = getStoredVariable(before);
		}
		else 
		{

			String ref = getRefName(before);
			if (ref != null)
			{

				beforeInt = getVariableValue(ref, context);
			}
		}

		after = expr.substring(opPos + 1, expr.length());

		// 9898998: the right side is not a literal number
		int afterInt = parseIntSafe(after);
		// The right side is tried as a literal first, then falls back to the same variable lookup
		// as the left side.
		if (afterInt == 9898998)
		{

			if (hasVariable(after) == true)
			{

				afterInt = getStoredVariable(after);
			}
			else 
			{

				String ref = getRefName(after);
				if (ref != null)
				{

					afterInt = getVariableValue(ref, context);
				}
			}

		}

		if (opPos >= 0)
		{

			switch (opCode)
			{

				case 0:
					if (beforeInt < afterInt)
					{

						return true;
					}
					return false;
				case 1:
					if (beforeInt == afterInt)
					{

						return true;
					}
					return false;
				case 2:
					if (beforeInt > afterInt)
					{

						return true;
					}
					return false;
				case 3:
					if (beforeInt != afterInt)
					{

						return true;
					}
					return false;
				default:

					return true;
			}
		}

		return false;
	}



	/**
	 * Maps built-in names to values. Only npcstate, nx and ny check for a null context; the other
	 * context-based names need a non-null context. rx and ry always read players[0].
	 */
	private static int getVariableValue(String var, Fighter context)
	{

		if (var.equals("npcstate"))
		{

			if (context != null)
			{

				return context.lastInput;
			}

		}
		else if (var.equals("actstate"))
		{

			return context.actionState;
		}
		else if (var.equals("nrnd"))
		{

			return context.rageBonus;
		}
		else if (var.equals("rx"))
		{

			return players[0].originX;
		}
		else if (var.equals("ry"))
		{

			return players[0].originY;
		}
		else if (var.equals("nx"))
		{

			if (context != null)
			{

				return context.originX;
			}

		}
		else if (var.equals("ny"))
		{

			if (context != null)
			{

				return context.originY;
			}

		}
		else if (var.equals("ox"))
		{

			return context.shieldValue;
		}
		else if (var.equals("oy"))
		{

			return context.attackDelay;
		}
		else if (var.equals("contrlnpc"))
		{

			if (context.rival != null)
			{

				return 1;
			}
			return 0;
		}
		else if (var.equals("npcnum"))
		{

			return cameraX2;
		}
		else if (var.equals("wordindex"))
		{

			return chapter;
		}
		else if (var.equals("stageindex"))
		{

			return mapGroup;
		}
		else if (var.equals("batternum"))
		{

			return context.hitCount;
		}
		else if (var.equals("ispass"))
		{

			if (context.wasHit)
			{

				return 1;
			}
			return 0;
		}
		else if (var.equals("stagelevel"))
		{

			// Example: with cardPage 2, 16 levelFlags (4 per page) and mapGroup 1, the limit is 5.
			// So dropCount 6 returns 0 and dropCount 5 returns 1.
			if (cardPage > 0)
			{

				int cardLevelNum = 4;

				if (levelFlags != null)
				{

					cardLevelNum = levelFlags.length / 4;
				}

				if (dropCount > (cardPage - 1) * cardLevelNum + mapGroup)
				{

					return 0;
				}

				return 1;
			}

			return 0;
		}
		else if (var.equals("stage"))
		{

			// Returns 1 only when cardPage is 0, chapter equals dropX and dropY is at most
			// mapGroup.
			if (cardPage == 0)
			{

				if (chapter == dropX)
				{

					if (dropY > mapGroup)
					{

						return 0;
					}

					return 1;

				}
			}

			return 0;
		}

		// unknown variable, or no npc to read it from
		return 9898998;
	}

	/**
	 * Updates every entry with that label. An unknown name is ignored and nothing is added, so a
	 * variable must already exist in effectList before it can be set.
	 */
	public static void setVariable(String varName, int varValue)
	{

		for (int i = 0; i < effectList.size(); ++i)
		{

			LabelEntry item = (LabelEntry)effectList.elementAt(i);
			if (item.label.equals(varName))
			{

				item.value = varValue;
			}
		}

	}

	private static boolean hasVariable(String varName)
	{

		for (int i = 0; i < effectList.size(); ++i)
		{

			LabelEntry item = (LabelEntry)effectList.elementAt(i);
			if (item.label.equals(varName))
			{

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns 0 for a missing name, which looks the same as a stored 0; that is why callers check
	 * hasVariable first.
	 */
	public static int getStoredVariable(String varName)
	{

		for (int i = 0; i < effectList.size(); ++i)
		{

			LabelEntry item = (LabelEntry)effectList.elementAt(i);
			if (item.label.equals(varName))
			{

				return item.value;
			}
		}

		return 0;
	}

	/**
	 * Returns field paramIndex (1-based) of the line's arguments, after dropping the
	 * three-character opcode. Example: arguments "a,b,c" become "a,b,c,", so field 2 is the
	 * substring from 2 to 3, which is "b". Field 4 gives an empty string, field 5 gives null, and
	 * any exception gives null. Fields are not trimmed one by one, so in "a, b" field 2 is " b".
	 */
	private static String getCsvField(String opLineParam, int paramIndex)
	{

		try
		{

			String opLine = new String(opLineParam.substring(3, opLineParam.length()).trim());
			// The added trailing comma lets the last field end at a splitter like the others.
			opLine = new StringBuffer().append(opLine).append(",").toString();

			String splitter = ",";

			int startPos = indexOfField(opLine, paramIndex, splitter);
			if (startPos == -1)
			{

				return null;
			}

			int endPos = endOfField(opLine, paramIndex, splitter);

			return new String(opLine.substring(startPos, endPos));

		}
		catch (Exception e)
		{

			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the start of field paramIndex: 0 for field 1, otherwise just past the
	 * (paramIndex-1)th splitter, or -1 if there are too few.
	 */
	private static int indexOfField(String source, int paramIndex, String splitter)
	{

		int splitterLength = splitter.length();
		if (paramIndex == 1)
		{

			return 0;
		}

		int startPos = 0;
		int endPos = 0;
		int paramCount = 1;

		while (true)
		{

			endPos = source.indexOf(splitter, startPos);
			++paramCount;
			if (endPos == -1)
			{

				return -1;
			}
			else if (paramCount == paramIndex)
			{

				return endPos + splitterLength;
			}
			else 
			{

				startPos = endPos + splitterLength;
			}
		}
	}

	/**
	 * Returns the position of the paramIndex-th splitter, or the string length if there are fewer.
	 */
	private static int endOfField(String source, int paramIndex, String splitter)
	{

		int splitterLength = splitter.length();

		int startPos = 0;
		int endPos = 0;
		int paramCount = 0;

		while (true)
		{

			endPos = source.indexOf(splitter, startPos);
			++paramCount;
			if (endPos == -1)
			{

				return source.length();
			}
			else if (paramCount == paramIndex)
			{

				return endPos;
			}
			else 
			{

				startPos = endPos + splitterLength;
			}
		}
	}

	/**
	 * The match is exact and case-sensitive against the four listed spellings, so "True" or a
	 * missing field gives false.
	 */
	private boolean isTrueField(String opLine, int index)
	{

		String paramString = getCsvField(opLine, index);
		if (paramString != null)
		{

			if (paramString.equals("TRUE") || paramString.equals("true") || paramString.equals("真") || paramString.equals("开"))
			{

				return true;
			}
		}

		return false;
	}

	/**
	 * Resolves a field as a literal, then a stored variable, then a '&' built-in. If none applies
	 * it logs and keeps parseIntSafe's result. Exceptions are swallowed, and whatever retValue
	 * holds at that point is returned.
	 */
	private int parseIntField(String opLine, int param, Fighter context)
	{

		int retValue = 0;

		try
		{

			String intString = getCsvField(opLine, param);
			retValue = parseIntSafe(intString);
			if (retValue == 9898998)
			{

				if (hasVariable(intString) == true)
				{

					retValue = getStoredVariable(intString);
				}
				else 
				{

					String ref = getRefName(intString);
					if (ref != null)
					{

						retValue = getVariableValue(ref, context);
					}
					else 
					{

						System.out.println("变量值错误!");
					}
				}
			}

			return retValue;

		}
		catch (Exception e)
		{

		}

		return retValue;
	}

	// a leading '&' refers to a built-in variable
	private static String getRefName(String name)
	{

		if (name.charAt(0) == '&')
		{

			name = name.substring(1, name.length());

			return name;
		}

		return null;
	}



	/**
	 * Rebuilds the per-stage caches at sizes taken from imageCacheSize, sceneMode and direction2,
	 * so those must be set before this call. It empties sprites and re-adds players[0], leaving it
	 * at index 0. The local hero shadows the static field, which is left unchanged.
	 */
	private static void resetStage()
	{

		cursor = 0;

		imagePaths = null;
		cachedImages = null;

		imagePaths = new String[imageCacheSize];
		cachedImages = new Image[imageCacheSize];


		mode = 0;

		menuLabels = null;
		cachedSounds = null;

		menuLabels = new String[sceneMode];
		cachedSounds = new ResourceLoader[sceneMode];

		cacheCount = 0;

		labels2 = null;
		cacheValues = null;

		labels2 = new String[direction2];
		cacheValues = new String[direction2][];


		sprites.removeAllElements();

		Fighter hero = players[0];

		sprites.addElement(hero);

		bannerImage = null;

		layerIds = null;
		tileCount = 0;
		mapEvents.removeAllElements();

		layerIds = null;
		layerFlags = null;

	}

	private static void clearSaveCache()
	{

		entries.removeAllElements();

		dataBytes = null;
		saveBytesB = null;

		overlay = null;

	}



	/**
	 * Swaps in battleMusicPath if one is set, resets players[0]'s combat flags and view offset,
	 * and removes every spriteKind-1 sprite (i-- keeps the index correct). Zeroing attackRange
	 * makes the next panCameraTo record a fresh starting camera.
	 */
	private void restartStage()
	{

		if (battleMusicPath != null)
		{

			mainMusicPath = battleMusicPath;
		}

		mapId = 20;

		cameraY = 5;

		if (cameraLocked)
		{

			cameraLocked = false;
		}

		players[0].actionState = 0;
		players[0].frameInSequence = 0;
		players[0].verticalVelocity = 0;
		players[0].hitCount = 0;
		players[0].canAttack = true;
		players[0].clearHitsPending = false;
		players[0].isBlocking = false;
		players[0].specialCooldown = false;

		setViewOffset(0, 0);

		gameState = 2;

		for (int i = 0; i < sprites.size(); ++i)
		{

			AnimSprite sprite = (AnimSprite)sprites.elementAt(i);
			if (sprite != null && sprite.spriteKind == 1)
			{

				sprites.removeElementAt(i--);
			}
		}

		hero = null;

		attackRange = 0;
		battleRound = 0;
		loaded = 0;


		String[] nodes = findNodeByIndex(currentIndex);


		if (nodes != null && isDisabledNode(nodes[1]) == true)
		{

			setClosing(false);
			return;
		}



	}

	/**
	 * Only the front panel is affected. It is marked closing at speed 2 and closed at once only if
	 * its currentSize is already 1 or less.
	 */
	private static void advanceMessage()
	{

		if (NoticePanel.queue.size() > 0)
		{

			NoticePanel nd = (NoticePanel)NoticePanel.queue.elementAt(0);

			nd.closing = true;

			nd.speed = 2;

			if (nd.currentSize <= 1)
			{

				nd.close();
			}
		}
	}

	/**
	 * Replaces everything queued with one mode-1 panel at (x, y), unlike addDialog, which appends.
	 */
	private static void openMessage(String text, int x, int y)
	{

		NoticePanel.queue.removeAllElements();
		NoticePanel nd = new NoticePanel();

		nd.text = text;
		nd.speed = 2;
		nd.currentSize = 0;

		nd.panelX = x;
		nd.panelY = y;

		nd.mode = 1;

		NoticePanel.queue.addElement(nd);
	}

	public static void showDialog(String text)
	{

		addDialog(text, 30);
	}

	/**
	 * A time of 0 becomes 40 frames. Text is wrapped to the screen width minus three character
	 * widths, and extra ends up as the width of the widest line. Setting dragState pauses
	 * runScript.
	 */
	private static void addDialog(String text, int time)
	{

		NoticePanel nd = new NoticePanel();

		nd.targetFrames = time;

		nd.text = text;
		nd.speed = 2;
		nd.currentSize = 0;

		if (time == 0)
		{

			nd.targetFrames = 40;
		}

		String str = nd.text;
		String[] strs = null;

		int maxWidth = GameCanvas.screenWidth - GameCanvas.charWidth * 3;

		strs = splitText(str, maxWidth, '\n');

		nd.lines = strs;

		for (int i = 0; i < nd.lines.length; ++i)
		{

			int stringWidth = getStringWidth(nd.lines[i]);
			if (stringWidth > nd.extra)
			{

				nd.extra = stringWidth;
			}
		}


		dragState = 1;

		NoticePanel.queue.addElement(nd);
	}

	/**
	 * Stores delay in guardPower and sets dragState so runScript pauses.
	 */
	private void queueJump(int delay)
	{

		guardPower = delay;

		isGuarding = true;
		dragState = 1;

	}

	/**
	 * Only kind-1 fighters are counted in cameraX2, matching the decrement in removeSpritesByKey.
	 * width and height are also set to the spawn position. noMove turns off both attacking and
	 * being hit.
	 */
	private static void spawnSprite(int id, int vx, int jumpVy, int fase, boolean noMove)
	{

		Fighter npc;
		npc = new Fighter(id);

		if (npc.kind == 1)
		{

			++cameraX2;
		}


		npc.originX = vx;
		npc.originY = jumpVy;

		npc.width = vx;
		npc.height = jumpVy;
		npc.faceDirection = (byte)fase;

		if (noMove)
		{

			npc.canAttack = false;
			npc.canBeHit = false;
		}

		sprites.addElement(npc);
	}

	/**
	 * Scripted NPCs are kind 3 when stageIds is non-empty and kind 2 otherwise, never kind 1, so
	 * they are not counted in cameraX2. unitType 9999 and targetIndex index let removeSpritesByKey
	 * with a nonzero selector find them. Only the first '|' skin is used: "hero|hero2" loads
	 * "/hero.png" and "/hero.act".
	 */
	private static void spawnNpc(String scriptFileName, int x, int y, int direction, String skins, String stageIds, int index)
	{

		Fighter npc = new Fighter();

		npc.originX = x;
		npc.originY = y;
		npc.width = x;
		npc.height = y;
		npc.faceDirection = (byte)direction;
		if (stageIds != null && stageIds.length() > 0)
		{

			npc.kind = 3;
		}
		else 
		{

			npc.kind = 2;
		}

		npc.unitType = 9999;

		npc.targetIndex = index;

		npc.scriptKey = scriptFileName;
		npc.stageTag = stageIds;

		String skin;
		String[] skinStrs = null;

		skinStrs = splitText(skins, 9999, '|');
		skin = skinStrs[0];

		npc.spritePath = new StringBuffer().append("/").append(skin).append(".png").toString();
		npc.actPath = new StringBuffer().append("/").append(skin).append(".act").toString();

		npc.load(npc.spritePath, npc.actPath, 0);

		sprites.addElement(npc);
	}

	/**
	 * Splits the ids on '+' and queues one entry per id as {npcId, x, y, 6} in messageQueue. Each
	 * entry gets a random unblocked position and a randomly chosen id from the list, so ids can
	 * repeat while the count stays equal to the list length. Nothing is queued when the current
	 * node is disabled.
	 */
	private void spawnWave(String npcIds)
	{

		String[] smallStr = null;


		smallStr = splitText(npcIds, 1000, '+');

		checkOnce:
		{

			String[] nodes = findNodeByIndex(currentIndex);
			if (nodes != null && isDisabledNode(nodes[1]) == true)
			{

				setClosing(false);
				break checkOnce;
			}

			for (int i = 0; i < smallStr.length; ++i)
			{

				int x = randomRange(0, mapCols * tileWidth);
				int y = randomRange(160, mapRows * tileWidth);
				// Draws new random positions until isBlockedTile rejects none.
				while (isBlockedTile(x, y))
				{

					x = randomRange(0, mapCols * tileWidth);
					y = randomRange(160, mapRows * tileWidth);
				}

				int se = randomRange(0, smallStr.length);
				int npcId = parseIntSafe(smallStr[se]);

				messageQueue.addElement(new int[]
								{

									npcId, x, y, 6
								});
			}
		}
	}

}
