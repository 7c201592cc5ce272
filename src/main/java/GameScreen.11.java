/*
 * Runs the game's menus and party state from one canvas. Static fields hold the current and
 * previous state codes, the player fighters, the inventory, equipped items and gold, and most
 * methods build a menu or panel and then switch gameState. Inventory entries are EquipmentInfo
 * objects: adding stacks them by category, using one applies an effect keyed on unitType and then
 * takes one count away, and removing one re-sorts the list and refreshes the open use menu.
 * Equipping puts the old piece back in the inventory, reverses its stats and recomputes the
 * enhancement bonuses. Menus keep the state to return to in scrollStep, and loadScript reads
 * script lines into gameStrings.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static, so every instance shares them; the menu, image and sprite references are
 * released only by clearMenus and resetAll.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	private static int autoPathStep = -10;
	private static Menu selectListMenu;
	private static Menu shopListMenu;
	private static Menu useMenu;
	private static Menu settingsMenu;
	private static Menu armMenu;
	private static Menu rewardMenu;
	private static ScrollTextPanel helpText;
	private InfoPanel infoPanel;
	private Image indexImage;
	static Vector sprites;
	private static Vector gameStrings;
	private static Vector inventory;
	/**
	 * Numeric code for the current screen; the methods here set 7, 17 and 18, and menus save the
	 * code they came from in scrollStep.
	 */
	static byte gameState;
	private static byte lastState;
	static int frameCounter2;
	static Fighter[] P_Fighters;
	/**
	 * Only slot 0 is written in this class, but the bonus loop in applyEffect reads every slot.
	 */
	static EquipmentInfo[] equipped;
	private static String scriptPath;
	static boolean activeFlag;
	static int stageIndex;
	static int gold;
	static AnimSprite sceneSprite;
	static AnimSprite gameMenuSprite;
	private AnimSprite armSprite;
	private FloatingTextManager messageBox = new FloatingTextManager();
	private int actState = 1;
	private static int hoveredIndex;
	static int sceneCounter;
	static boolean sceneFlag;
	static byte pendingState;
	static byte savedState;
	static byte nextState;
	static byte prevState;
	static int pointX;
	static int pointY;
	private int stepCount;
	private int stepLimit;
	private static Image battleBackgroundImage;
	private static String[] textLines;
	private static int[] valueTable;
	static int selectionIndex;
	private boolean auto_traveller;
	static Fighter selectedFighter;
	private static int firstLine;
	static int tileWidth;
	static int tileHeight;
	static int viewOffsetX;
	static int viewOffsetY;
	private Camera camera;
	private Image begainImg;
	private Image splash;
	private Image dialogBox;
	private Image infoBoxImg;
	private Vector menuItems = new Vector();
	private int actionCount;
	private static int cursorX;
	private static int cursorY;
	/**
	 * Set by startSleep together with cheat_count; while it is true, later startSleep calls return
	 * at once.
	 */
	private static boolean cheatEnabled;
	private static int cheat_count;
	/**
	 * Sum of calcDamage over enhanced unitType 13 pieces, rebuilt from zero on every equip;
	 * bonusBase holds the calcDefense sum for all other types.
	 */
	public static int bonusAttack;
	public static int bonusBase;
	private Menu cancelMenuPanel;
	private Menu helpMenuPanel;
	/**
	 * EquipmentInfo entries of the arm menu, in the order of the ids given to buildArmMenu.
	 */
	private static Vector leftList;
	private static Vector loadItem;
	/**
	 * Index of the last script line equal to "010" in the last loaded script, or -1 when there is
	 * none.
	 */
	private static int loadIndex;
	static boolean resourcesReleased;
	private static int callCounter;


	/**
	 * Chooses a help file by handset, wraps it in a full-screen scrolling panel and switches to
	 * state 17 unless auto_traveller is set.
	 */
	private void initHelpPage()
	{
		String text;
		// some handsets get their own help text
		if (!GameCanvas.isPhoneModel("E680") && !GameCanvas.isPhoneModel("E6") && !GameCanvas.isPhoneModel("N97"))
		{
			text = readTextFile("/help.ms");
		}
		else
		{
			text = readTextFile("/help1.ms");
		}
		helpText = new ScrollTextPanel("\u5e2e\u52a9", text, 0, 0, screenWidth, screenHeight, 2);
		// Must be read before gameState changes below, or the panel would return to its own state.
		helpText.returnState = gameState;
		if (!auto_traveller)
		{
			gameState = 17;
		}
	}

	/**
	 * Saves the current state in lastState so the stats screen can go back, then enters state 7
	 * unless auto travel is on.
	 */
	private void enterStatsMenu()
	{
		lastState = gameState;
		if (!auto_traveller)
		{
			gameState = 7;
		}
	}

	/**
	 * The sprite and image builders below test these fields for null and reload them, so clearing
	 * them here only frees memory until the next menu opens.
	 */
	private void clearMenus() {

		shopListMenu = null;
		infoPanel = null;
		useMenu = null;
		selectListMenu = null;
		indexImage = null;
		armSprite = null;
		gameMenuSprite = null;
		resourcesReleased = true;
	}

	/**
	 * Tears everything down and returns to the main menu: menus, images, cached saves, sprites,
	 * script strings and the three party slots.
	 */
	private void resetAll()
	{
		clearMenus();
		battleBackgroundImage = null;
		sceneSprite = null;
		begainImg = null;
		splash = null;
		dialogBox = null;
		infoBoxImg = null;

		standbyResource();
		clearSaveCache();
		sprites.removeAllElements();
		gameStrings.removeAllElements();
		P_Fighters[0] = null;
		P_Fighters[1] = null;
		P_Fighters[2] = null;

		// Called last so the main menu starts from emptied sprite and string lists.
		initMainMenu();
	}

	/**
	 * menuItems is emptied only when the mode changes, so repeated calls with the same mode keep
	 * the items already collected.
	 */
	private void setMenuMode(boolean clear, int mode)
	{
		if (actionCount != mode)
		{
			menuItems.removeAllElements();
		}

		actionCount = mode;
	}

	/**
	 * Negative amount and duration are clamped to 0 first. cursorY becomes amount when it was even
	 * and amount + 1 when it was odd; for example, cursorY 3 and amount 4 give 5.
	 */
	public static void startSleep(int amount, int duration)
	{
		if (cheatEnabled)
		{
			return;
		}
		if (duration < 0)
		{
			duration = 0;
		}
		if (amount < 0)
		{
			amount = 0;
		}
		cheat_count = duration;
		cheatEnabled = true;
		cursorX = 0;
		if ((cursorY % 2) == 0)
		{
			cursorY = amount;
		}
		else
		{
			cursorY = 1 + amount;
		}
	}

	public static void applyItem(Fighter f, int itemId, int direction)
	{
		applyStats(f, new EquipmentInfo(itemId), direction);
	}

	/**
	 * Adds (direction >= 0) or subtracts each item field into a fixed fighter field. Both branches
	 * use the same pairings, so equipping and then removing a piece gives back the old stats: with
	 * item.luck 20, maxHp goes 100 → 120 → 100.
	 */
	private static void applyStats(Fighter f, EquipmentInfo item, int direction)
	{
		if (direction >= 0)
		{
			// increase stats
			f.maxHp += item.luck;
			f.maxEnergy += item.hitRate;
			f.critChance += item.critDamage;
			f.dodgeChance += item.resistance;
			f.attackPower += item.hpBonus;
			f.defensePower += item.mpBonus;

			f.speed += item.strBonus;
			f.luck += item.agiBonus;
			f.attackAnim += item.intBonus;
		}
		else
		{
			// decrease stats
			f.maxHp -= item.luck;
			f.maxEnergy -= item.hitRate;
			f.critChance -= item.critDamage;
			f.dodgeChance -= item.resistance;
			f.attackPower -= item.hpBonus;
			f.defensePower -= item.mpBonus;

			f.speed -= item.strBonus;
			f.luck -= item.agiBonus;
			f.attackAnim -= item.intBonus;

			// enforce bounds
			if (f.hp > f.maxHp)
			{
				f.hp = f.maxHp;
			}
			if (f.energy > f.maxEnergy)
			{
				f.energy = f.maxEnergy;
			}

		}
	}


	/**
	 * Builds the shop list from '+'-separated item ids, so "12+15" gives two entries labelled
	 * "name $price", with wisBonus as the price. A null argument does nothing. Sprites load
	 * lazily, and the menu opens in state 18.
	 */
	private void buildArmMenu(String arg)
	{
		if (arg == null)
		{
			return;
		}
		if (gameMenuSprite == null)
		{
			gameMenuSprite = new AnimSprite("/gameMenu.png", "/gameMenu.act", 1);
		}
		if (armSprite == null)
		{
			armSprite = new AnimSprite("/arm.png", "/arm.act", 0);
		}
		if (indexImage == null)
		{
			indexImage = loadImage("/index.png");
		}
		String as[] = splitText(arg, 9999, '+');

		String values[] = new String[as.length];


		leftList.removeAllElements();

		EquipmentInfo.panel = null;
		for (int i = 0; i < as.length; i++)
		{
			int k = parseIntSafe(as[i]);
			EquipmentInfo equipInfo = new EquipmentInfo(k);
			leftList.addElement(equipInfo);

			if (i == 0)
			{
				equipInfo.showText(100, 0);
			}
			values[i] = equipInfo.name;
			values[i] = values[i] + " $" + equipInfo.wisBonus;
			// 价钱
		}
		armMenu = new Menu(0, 0, null, values, 4);
		// scrollStep holds the state to restore when this menu closes, so it is set before
		// gameState is overwritten.
		armMenu.scrollStep = gameState;
		gameState = 18;
	}

	/**
	 * Draws the shop frame at the screen centre, gold in part box 39 and each icon in part box 47
	 * + i, with the cursor, name (box 69) and detail panel (box 36) on the selected entry. Nothing
	 * is drawn unless hoveredIndex is a valid sprite index.
	 */
	private void paintArmMenu(Graphics graphics)
	{
		if (gameMenuSprite == null)
			return;

		if (armMenu == null)
			return;

		if (hoveredIndex < 0 || hoveredIndex >= sprites.size())
		{
			return;
		}
		Fighter fighter = (Fighter) sprites.elementAt(hoveredIndex);
		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		int selected = armMenu.selectedIndex;
		gameMenuSprite.setSequence(5);
		gameMenuSprite.draw(graphics, centerX, centerY);
		ShortRect shortrect = gameMenuSprite.getPartBox(39);
		drawTextByStyle(graphics, "" + gold, shortrect.left + centerX + 3, shortrect.top + centerY, 3);
		{
			for (int i = 0; i < leftList.size(); i++)
			{
				EquipmentInfo equipinfo = null;
				equipinfo = (EquipmentInfo) leftList.elementAt(i);
				if (equipinfo != null)
				{
					ShortRect shortrect2 = gameMenuSprite.getPartBox(47 + i);
					ShortRect shortrect3 = armSprite.getFrame(equipinfo.iconFrame);
					int w = 0;
					int h = 0;
					if (shortrect3 != null)
					{
						w = shortrect3.right;
						h = shortrect3.bottom;
					}
					// Centres the icon in its box. A box 24 wide with a 16-wide icon gives an x
					// offset of (24 - 16) / 2 = 4. The y offset adds 2 before halving: (24 - 16 +
					// 2) / 2 = 5.
					armSprite.drawFrame(graphics, shortrect2.left + centerX + (shortrect2.right - w) / 2, shortrect2.top + centerY + (shortrect2.bottom - h + 2) / 2, equipinfo.iconFrame, 0);
					if (selected == i)
					{
						// frameCounter2 % 2 moves the cursor down one pixel on alternate frames.
						graphics.drawImage(indexImage, -3 + shortrect2.left + centerX + 12, -3 + shortrect2.top + centerY + 12 + frameCounter2 % 2, 0);
						if (EquipmentInfo.panel != null)
						{
							shortrect3 = gameMenuSprite.getPartBox(69);
							drawText(graphics, equipinfo.name, centerX + shortrect3.left + 3, centerY + shortrect3.top, 0);
							shortrect3 = gameMenuSprite.getPartBox(36);
							EquipmentInfo.panel.drawText(graphics, centerX + shortrect3.left, centerY + shortrect3.top + 3);
						}
					}
				}
			}

		}
		if (cancelMenuPanel != null)
		{
			cancelMenuPanel.paint(graphics);
		}
	}

	/**
	 * Draws the reward grid of 21 slots from loadItem, the optional help panel and, in state 46, a
	 * confirmation dialog on top.
	 */
	private void paintItemMenu(Graphics graphics)
	{
		if (gameMenuSprite == null)
		{
			return;
		}

		if (rewardMenu == null)
		{
			return;
		}
		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		int selected = rewardMenu.selectedIndex;
		gameMenuSprite.setSequence(10);
		gameMenuSprite.draw(graphics, centerX, centerY);
		// the grid shows 21 slots and scrolls by rows of 7
		int firstItem = 0;
		if (rewardMenu.selectedIndex >= 21)
		{
			// Scrolls one row of 7 each time the selection passes the last visible row. Index 21
			// gives ((0 / 7) + 1) * 7 = 7, showing items 7..27. Index 28 gives 14.
			firstItem = ((rewardMenu.selectedIndex - 21) / 7 + 1) * 7;
		}
		int num = 21 + firstItem;
		if (loadItem.size() < num)
		{
			num = loadItem.size();
		}
		if (num > loadItem.size())
		{
			num = loadItem.size();
		}

		for (int i = firstItem; i < num; i++)
		{
			EquipmentInfo equipinfo = null;
			equipinfo = (EquipmentInfo) loadItem.elementAt(i);
			if (equipinfo != null)
			{
				// The box index is relative to firstItem, so the grid always uses boxes 47..67
				// whatever the scroll.
				ShortRect shortrect2 = gameMenuSprite.getPartBox(47 + i - firstItem);
				ShortRect shortrect3 = armSprite.getFrame(equipinfo.iconFrame);
				int w = 0;
				int h = 0;
				if (shortrect3 != null)
				{
					w = shortrect3.right;
					h = shortrect3.bottom;
				}
				armSprite.drawFrame(graphics, shortrect2.left + centerX + (shortrect2.right - w) / 2, shortrect2.top + centerY + (shortrect2.bottom - h + 2) / 2, equipinfo.iconFrame, 0);
				if (selected == i)
				{
					graphics.drawImage(indexImage, -3 + shortrect2.left + centerX + 12, -3 + shortrect2.top + centerY + 12 + frameCounter2 % 2, 0);
					if (EquipmentInfo.panel != null)
					{
						shortrect3 = gameMenuSprite.getPartBox(69);
						drawText(graphics, equipinfo.name, centerX + shortrect3.left + 3, centerY + shortrect3.top, 0);
						shortrect3 = gameMenuSprite.getPartBox(38);
						EquipmentInfo.panel.drawText(graphics, centerX + shortrect3.left, centerY + shortrect3.top + 3);
					}
				}
			}
		}
		if (helpMenuPanel != null)
		{
			helpMenuPanel.paint(graphics);
		}

		if (gameMenuSprite != null)
		{
			if (gameState == 46)
			{
				gameMenuSprite.setSequence(11);
				int dialogX = screenWidth / 2;
				int dialogY = screenHeight / 2;
				gameMenuSprite.draw(graphics, dialogX, dialogY);
				ShortRect shortrect2 = gameMenuSprite.getPartBox(20);
				graphics.setColor(16777215);
				// Both lines start at the right and bottom edges of part box 20; the second line
				// sits one lineHeight lower.
				drawText(graphics, "\u8fd4\u56de\u5c06\u5931\u53bb\u6240\u6709\u5956\u52b1", shortrect2.left + shortrect2.right + dialogX, shortrect2.top + shortrect2.bottom + dialogY, 0);
				drawText(graphics, "\u662f\u5426\u8fd4\u56de\uff1f", shortrect2.left + shortrect2.right + dialogX, shortrect2.top + shortrect2.bottom + lineHeight + dialogY, 0);

			}
		}
	}

	/**
	 * Lists the inventory entries whose unitType appears among the '+'-separated types in arg,
	 * labelled "name x count". The filter is kept in subtitle and the current state in scrollStep
	 * so updateUseUI can rebuild and close the menu. Returns without change when the inventory is
	 * empty or nothing matches.
	 */
	private void openUseMenu(Menu menu, String arg)
	{
		if (inventory.size() > 0)
		{
			int itemCount = 0;
			if (armSprite == null)
			{
				armSprite = new AnimSprite("/arm.png", "/arm.act", 0);
			}

			if (indexImage == null)
			{
				indexImage = loadImage("/index.png");
			}
			itemCount = countMatchingItems(arg);
			if (itemCount <= 0)
			{
				return;
			}
			EquipmentInfo goodsList[] = getMatchingItems(arg);
			String values[] = new String[goodsList.length];
			for (int i = 0; i < goodsList.length; i++)
			{
				values[i] = goodsList[i].name + " x " + goodsList[i].slotCount;
			}
			useMenu = new Menu(0, 0, null, values, 0);
			useMenu.visibleRows = (byte) itemCount;
			useMenu.scrollStep = gameState;
			useMenu.subtitle = arg;
			useMenu.showCursor = false;
			EquipmentInfo.panel = null;
			refreshInventoryMenu();
			if (menu != null)
			{
				menu.enabled = false;
			}
		}
	}

	/**
	 * Uses only the first entry that fits: type 0 picks categories 0-2 and type 1 picks 3-5, and
	 * the leader's level must be at least item.attack. The effect goes to P_Fighters[0], a toast
	 * is shown, and one count is removed.
	 */
	public final void useItem(int type)
	{
		if (inventory == null)
		{
			return;
		}
		for (int i = 0; i < inventory.size(); i++)
		{
			EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
			if ((type == 0) && ((item.category == 0 || item.category == 1 || item.category == 2)) && (P_Fighters[0].level >= item.attack))
			{
				applyEffect(P_Fighters[0], item);
				messageBox.addToastDefault("使用" + item.name);
				removeItem(i);
				return;
			}
			else if ((type == 1) && (item.category == 3 || item.category == 4 || item.category == 5) && (P_Fighters[0].level >= item.attack))
			{
				applyEffect(P_Fighters[0], item);
				messageBox.addToastDefault("使用" + item.name);
				removeItem(i);
				return;
			}
		}
	}

	/**
	 * A count of zero or less is treated as 1, so addItems(id, 0) still adds one item.
	 */
	public static void addItems(int itemId, int count)
	{
		if (count <= 0)
		{
			count = 1;
		}
		for (int i = 0; i < count; i++)
		{
			addItem(itemId);
		}
	}

	public static void addItem(int id)
	{
		EquipmentInfo equipinfo = new EquipmentInfo(id);
		addToInventory(equipinfo);
	}

	/**
	 * A new item whose setId is above 1 raises slotCount on the first entry of the same category,
	 * and the new object is dropped. Any other item is appended with slotCount of at least 1, so
	 * setId 0 or 1 items never stack.
	 */
	private static void addToInventory(EquipmentInfo equipinfo)
	{
		// stackable items only raise the count of an existing entry
		boolean newItem = true;
		for (int n = 0; n < inventory.size(); n++)
		{
			EquipmentInfo existingItem = (EquipmentInfo) inventory.elementAt(n);
			if (existingItem.category != equipinfo.category || equipinfo.setId <= 1)
			{
				continue;
			}
			existingItem.slotCount++;
			newItem = false;
			break;
		}
		if (newItem)
		{
			if (equipinfo.slotCount <= 0)
			{
				equipinfo.slotCount = 1;
			}
			inventory.addElement(equipinfo);
		}
	}

	/**
	 * Runs after a removal. It steps the cursor back with handleKey(3) if it points one past the
	 * end, closes the use menu and restores its saved state when the inventory is empty, sorts by
	 * category, refreshes each entry's stats and shows the selected entry's details.
	 */
	private static void refreshInventoryMenu()
	{
		if (useMenu != null)
		{
			if (useMenu.selectedIndex == inventory.size())
			{
				useMenu.handleKey(3);
			}
			if ((inventory.size() == 0) && (useMenu != null))
			{
				gameState = useMenu.scrollStep;
				useMenu = null;
			}

		}

		if (inventory.size() > 1)
		{
			// sort by category
			EquipmentInfo current = null, next = null, swap = null;
			// Bubble sort that swaps adjacent entries only when the category is strictly greater,
			// so equal categories keep their order; [3, 1, 2] becomes [1, 2, 3].
			for (int j = 0; j < inventory.size(); j++)
			{

				for (int i = 0; i < inventory.size() - 1; i++)
				{

					current = (EquipmentInfo) inventory.elementAt(i);

					next = (EquipmentInfo) inventory.elementAt(i + 1);
					if (current.category > next.category)
					{
						swap = current;
						inventory.setElementAt(next, i);
						inventory.setElementAt(swap, i + 1);
					}
				}

			}
			for (int i = 0; i < inventory.size(); i++)
			{
				EquipmentInfo equipinfo = (EquipmentInfo) inventory.elementAt(i);
				equipinfo.refreshStats();
			}

		}
		if (useMenu != null)
		{

			// Relies on the cursor fix above having brought selectedIndex back inside the list.
			EquipmentInfo equipinfo = (EquipmentInfo) inventory.elementAt(useMenu.selectedIndex);
			equipinfo.showDetails(130);
			EquipmentInfo.panel.startScroll(true, 130, 100);
		}


	}

	/**
	 * Chooses an effect by unitType: 0 restores and then also applies case 1, 1 raises stats
	 * permanently, 2 adds a status, 3 clears statuses, and 4-13 equip into slot 0.
	 */
	private static void applyEffect(Fighter fighter, EquipmentInfo equipinfo)
	{
		int cmd = equipinfo.unitType;
		switch (cmd)
		{
			case 0 :
				fighter.hp += equipinfo.magicDefense;
				fighter.energy += equipinfo.speed;
				// The restore is a flat amount plus a percentage of the maximum. With maxHp 200,
				// magicDefense 30 and magicAttack 10, hp rises by 30 + 20 before the cap.
				fighter.hp += (fighter.maxHp * equipinfo.magicAttack) / 100;
				fighter.energy += (fighter.maxEnergy * equipinfo.defense) / 100;
				if (fighter.hp > fighter.maxHp)
				{
					fighter.hp = fighter.maxHp;
				}
				if (fighter.energy > fighter.maxEnergy)
				{
					fighter.energy = fighter.maxEnergy;
				}
				// falls through

			case 1 :
				fighter.maxHp += equipinfo.luck;
				fighter.maxEnergy += equipinfo.hitRate;
				fighter.attackPower += equipinfo.dodgeRate;
				fighter.defensePower += equipinfo.critRate;
				fighter.speed += equipinfo.dodgeRate;
				fighter.luck += equipinfo.critRate;
				fighter.critChance += equipinfo.critDamage;
				fighter.dodgeChance += equipinfo.resistance;
				// The permanent chances are capped: critChance at 40 and dodgeChance at 30.
				if (fighter.critChance > 40)
				{
					fighter.critChance = 40;
				}
				if (fighter.dodgeChance > 30)
				{
					fighter.dodgeChance = 30;
				}
				break;
			case 2 :
				fighter.addStatus(equipinfo.durability, equipinfo.price);
				break;
			// removes every status of the given type
			case 3 :
			{
				int n = equipinfo.weight;
				Fighter target = fighter;
				for (int i = 0; i < target.statuses.size(); i++)
				{
					UtilTool tool = (UtilTool) target.statuses.elementAt(i);
					if (tool.type == n)
					{
						// Decrementing i makes the loop recheck the element that shifted into the
						// removed slot, so two matching statuses in a row are both removed.
						target.statuses.removeElementAt(i--);
					}
				}
				break;
			}

			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 13 :
				if (equipped[0] == null)
				{
					equipped[0] = equipinfo;
					applyStats(fighter, equipinfo, 0);
				}
				else
				{
					// The old piece goes back to the inventory and its stats are taken away before
					// the new piece's stats are added, so the fighter carries only the new piece.
					EquipmentInfo tmp = equipped[0];
					addToInventory(tmp);
					applyStats(fighter, tmp, -1);
					equipped[0] = equipinfo;
					applyStats(fighter, equipinfo, 0);
				}
				EquipmentInfo.updateSetBonus();
				// Both bonuses restart at zero so repeated equips don't add up.
				bonusBase = 0;
				bonusAttack = 0;
				for (int i = 0; i < equipped.length; i++)
				{
					if (equipped[i] == null)
					{
						continue;
					}
					if (equipped[i].enhanceLevel > 0)
					{
						if (equipped[i].unitType == 13)
						{
							bonusAttack += equipped[i].calcDamage(equipped[i].enhanceLevel);
						}
						else
						{
							bonusBase += equipped[i].calcDefense(equipped[i].enhanceLevel);
						}
					}
				}
				break;
			default :
				break;
		}
		return;
	}

	/**
	 * Out-of-range indexes are ignored. Each call removes one count, and the entry itself is
	 * deleted and the menu refreshed only when its count reaches 0.
	 */
	private static void removeItem(int index)
	{
		if (index < 0 || index >= inventory.size())
		{
			return;
		}
		EquipmentInfo item = (EquipmentInfo) inventory.elementAt(index);
		if (item.slotCount > 0)
		{
			item.slotCount--;
			if (item.slotCount <= 0)
			{
				inventory.removeElementAt(index);
				refreshInventoryMenu();
			}
		}
		return;
	}

	/**
	 * Returns the index of the first entry with category 45, or -1 when there is none.
	 */
	private static int findSpecialItem(int type)
	{
		for (int n = 0; n < inventory.size(); n++)
		{
			EquipmentInfo item = (EquipmentInfo) inventory.elementAt(n);
			if (item != null && item.category == 45)
			{
				return n;
			}
		}
		return -1;
	}

	/**
	 * Counts inventory entries, not stacked counts. It must use the same filter as
	 * getMatchingItems, because updateUseUI sizes its array from this result.
	 */
	private static int countMatchingItems(String arg)
	{
		int count = 0;
		String values[] = splitText(arg, 9999, '+');

		for (int i = 0; i < inventory.size(); i++)
		{
			EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);

			boolean found = false;
			for (int j = 0; j < values.length; j++)
			{
				int value = parseIntSafe(values[j]);
				if (item.unitType == value)
				{
					found = true;
					break;
				}
			}
			if (found)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Same filter as countMatchingItems; matches keep their inventory order.
	 */
	private static EquipmentInfo[] getMatchingItems(String arg)
	{
		String as[] = splitText(arg, 9999, '+');

		Vector itemList = new Vector();
		for (int i = 0; i < inventory.size(); i++)
		{
			EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
			boolean found = false;
			for (int count = 0; count < as.length; count++)
			{
				int value = parseIntSafe(as[count]);
				if (item.unitType == value)
				{
					found = true;
					break;
				}
			}

			if (found)
			{
				itemList.addElement(item);
			}
		}
		EquipmentInfo result[] = new EquipmentInfo[itemList.size()];
		for (int i = 0; i < itemList.size(); i++)
		{
			result[i] = (EquipmentInfo) itemList.elementAt(i);
		}
		return result;
	}

	/**
	 * Rebuilds the use menu labels after an item is used; when nothing matches any more, it
	 * restores the state saved in useMenu.scrollStep and drops the menu.
	 */
	private void updateUseUI()
	{
		int count = countMatchingItems(useMenu.subtitle);

		if (count > 0)
		{
			EquipmentInfo goodsList[] = null;
			goodsList = getMatchingItems(useMenu.subtitle);
			String values[] = new String[count];
			for (int i = 0; i < goodsList.length; i++)
			{
				values[i] = goodsList[i].name + " x " + goodsList[i].slotCount;
			}
			useMenu.setItems(values);
			gameState = settingsMenu.scrollStep;
		}
		else
		{
			gameState = useMenu.scrollStep;
			useMenu = null;
		}
	}

	/**
	 * Reads a whole class-path resource into a byte array; on any exception it prints the path and
	 * returns null.
	 */
	public static byte[] readResource(String path)
	{
		InputStream inputstream = null;
		int length = 0;
		byte[] bytes = null;
		try
		{
			inputstream = "".getClass().getResourceAsStream(path);
			length = inputstream.available();
			// available() may report 0, so count the bytes and reopen
			if (inputstream != null && length == 0)
			{
				// Counting the bytes uses up the stream, so it is closed and opened again before
				// the sized buffer is filled.
				while ((inputstream.read()) != -1)
				{
					length++;
				}
				inputstream.close();

				inputstream = "".getClass().getResourceAsStream(path);

			}
			bytes = new byte[length];

			inputstream.read(bytes);
			inputstream.close();
		}
		catch (Exception exception)
		{
			System.out.println("Error:" + path);
		}

		return bytes;
	}

	/**
	 * Affects only sprites on layer 0, which are cast to Fighter. Mode 0 matches on unitType and
	 * any other mode matches on the sprite's index. Each match gets stance 0, the given idle
	 * animation and frame, and actionState 8.
	 */
	private static void setSpriteStance(int target, int idle, int frame, int mode)
	{
		for (int n = 0; n < sprites.size(); n++)
		{
			AnimSprite sprite = (AnimSprite) sprites.elementAt(n);
			if (sprite.layer == 0)
			{
				Fighter p = (Fighter) sprite;
				boolean flag = false;
				// mode 0 matches by unit type, otherwise by sprite index
				if (mode == 0)
				{
					if (p.unitType == target)
					{
						flag = true;
					}
				}
				else if (n == target)
				{
					flag = true;
				}
				if (flag)
				{
					p.stance = 0;
					p.idleAnim = idle;
					p.stanceFrame = frame;
					p.actionState = 8;
				}
			}
		}
	}

	/**
	 * Resets the view offsets, the camera and the leader's bounds, then walks the leader with
	 * moveActor, direction 2 for x and 0 for y. Mode 0 treats the arguments as tiles and aims at
	 * the tile centre: tile (3, 2) with 16×16 tiles gives 56 and 40.
	 */
	public final void moveToTile(int worldX, int worldY, int mode)
	{
		viewOffsetY = 0;
		viewOffsetX = 0;

		if (this.camera != null)
		{
			camera.panX = 0;
			camera.panY = 0;
			camera.shakeX = 0;
			camera.shakeY = 0;
			camera.reset();
		}

		P_Fighters[0].width = P_Fighters[0].height = P_Fighters[0].originX = P_Fighters[0].originY = 0;

		// mode 0 takes tile coordinates and aims at the tile's centre
		if (mode == 0)
		{
			int oldX = worldX * tileWidth;
			int oldY = worldY * tileHeight;
			worldX = oldX + tileWidth / 2;
			worldY = oldY + tileHeight / 2;
		}
		if (P_Fighters[0].attackAnim <= 0)
		{
			P_Fighters[0].attackAnim = 4;
		}
		byte speed = P_Fighters[0].attackAnim;
		// The loops advance by attackAnim, so setting it to 1 gives one moveActor call per unit.
		// The value saved above (4 if it was not positive) is put back afterwards.
		P_Fighters[0].attackAnim = (byte) 1;

		for (int i = 0; i < worldX; i += P_Fighters[0].attackAnim)
		{
			moveActor(P_Fighters[0], 2, false);
		}
		for (int i = 0; i < worldY; i += P_Fighters[0].attackAnim)
		{
			moveActor(P_Fighters[0], 0, false);
		}
		P_Fighters[0].attackAnim = speed;
	}

	/**
	 * Reads "/script" + path into gameStrings. For a path of at least 6 characters whose
	 * characters 1-2 are "ex", the digits from index 3 up to the first '.' name a flag, and the
	 * script is skipped when that flag is not set; "/ex12.txt" checks flag 12. scriptPath keeps
	 * the path only when the number parsed from the name differs from the constant below.
	 */
	private static void loadScript(String path)
	{
		if (path == null)
		{
			return;
		}

		if (path.length() >= 6)
		{
			int scoreIndex = path.indexOf(".");

			// callCounter is reset only for paths long enough to pass the length check.
			callCounter = 0;
			String temp = path.substring(1, 3);

			// "ex" scripts only run while their flag is set
			if (temp.equals("ex"))
			{
				String flagStr = path.substring(3, scoreIndex);
				int flagID = parseIntSafe(flagStr);
				if (flagID >= 0 && isFlagSet(flagID) == 0)
				{
					return;
				}
			}
		}

		loadIndex = -1;
		scriptPath = null;

		int index = path.indexOf(".");
		if (index > 1)
		{
			String typeStr = path.substring(1, index - 1);
			int type = parseIntSafe(typeStr);
			if (type != 9898998)
			{
				scriptPath = path;
			}
		}
		try
		{
			String lines[] = parseStrings("/script" + path);

			// A null result leaves gameStrings and the flags unchanged; resetFlags runs only once
			// lines were read.
			if (lines == null)
			{
				return;
			}
			resetFlags();

			// The list is cleared only while firstLine is non-zero. Because firstLine is then set
			// to -1, every later load also clears it, while a zero firstLine makes new lines
			// append to the old ones.
			if (firstLine != 0)
			{
				firstLine = -1;
				gameStrings.removeAllElements();
			}
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].equals("010"))
				{
					loadIndex = i;
				}
				gameStrings.addElement(lines[i]);
			}

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return;
	}


}
