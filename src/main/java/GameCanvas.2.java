/*
 * Runs the game's main loop on its own thread. Each pass ticks timers and applies at most one
 * pending key press, chosen by the current gameState. While play is active it also advances the
 * hero, queued spawns and AI, then repaints and waits out the rest of an 80 ms frame. Each modal
 * screen handled here is held in a field: it is opened by setting that field and gameState, and
 * closed by restoring its returnState (or prevState) and nulling the field. run() reads input only
 * from keyHeld, pendingKey and the BaseCanvas direction and fire flags.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Implemented as a Runnable so run() can drive the game as a loop with no exit condition of its
 * own; the states that end the game call XMidlet.quit() instead.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * State restored when the paused state 29 is left with key 5; it is cast to byte there, so it
     * must fit in a byte to come back unchanged, and the initial -10 is used as is if nothing sets
     * it first.
     */
    private static int resumeState = -10;
    private static MenuList mainMenu;
    private static MenuList mainMenu2;
    private static MenuList shopMenu;
    private static MenuList itemMenu;
    private static MenuList settingsMenu;
    private static MenuList armMenu;
    /**
     * Shared by states 25 and 46: it stays non-null after state 25 hands over to 46, so 46 can
     * still read its returnState when it finally closes.
     */
    private static MenuList dialog;
    private static MenuList extraMenu;
    private static MenuList difficultyMenu;
    private static TextDialog aboutDialog;
    private static TextDialog infoDialog;
    private TextDialog itemDialog;
    private TextBox pageText;
    private Image[] logoImages;
    private Image avatarImage;
    /**
     * Pending enemy spawns, consumed from the front one entry at a time, only while gameState is 2
     * and spawning is enabled.
     */
    private static Vector spawnQueue = new Vector();
    static Vector actors;
    private static Vector scriptQueue;
    private static Vector inventory;
    /**
     * Counts frames since the last resume from state 29 and stops at 100, so it never overflows
     * however long the game runs.
     */
    private int tickCount = 0;
    /**
     * Selects the branch of both switches in run() that handles keys and per-frame updates; a
     * value with no case ignores keys and only gets the repaint.
     */
    static byte gameState;
    /**
     * Return target for screens that go back to the previous state (7, 12, 16, 22, 35, 47, 48)
     * instead of to a menu's own returnState.
     */
    private static byte prevState;
    /**
     * Index 0 is always treated as the hero: movement, skill bonuses and revive all act on
     * players[0].
     */
    static Actor[] players;
    private static int[] colorIndexes;
    private static String mapPath;
    private static int mapId;
    private static String mainMusicPath;
    private static String battleMusicPath;
    static boolean musicOn;
    static int auxValue;
    private static MusicPlayer soundController;
    /**
     * Spent in state 48; the price is checked before subtracting, so a purchase never takes it
     * below zero.
     */
    static int gold;
    /**
     * Incremented whenever a spawned actor has kind 1.
     */
    static int bossCount;
    static Widget sharedWidget;
    static Widget overlayWidget;
    private Widget firstWidget;
    private Widget secondWidget;
    /**
     * Receives short toasts through addToastDefault, separate from the messages passed to
     * addDialog.
     */
    private FloatingTextManager messageBox = new FloatingTextManager();
    private DataTable labels;
    private Image logoImage;
    private int animStep;
    private int actState = 1;
    /**
     * Single-slot input mailbox with pendingKey: run() handles the key once when keyHeld is set,
     * then clears keyHeld after key handling whatever the state.
     */
    private static boolean keyHeld;
    private static int pendingKey;
    /**
     * Decremented once per frame and held at 0; at the 80 ms minimum frame time a value of 10
     * lasts at least 800 ms.
     */
    static int cooldown;
    /**
     * Either this or dialogOpen blocks gameplay keys and held-direction input in state 2.
     */
    private static boolean inputLocked;
    static boolean dialogOpen;
    int currentValue;
    static byte stageFlag;
    static byte battleCount;
    static int skillPoints;
    /**
     * Indexed by skillIndex, which wraps at ItemStats.database.columnCount, so the array needs at
     * least that many entries.
     */
    ItemStats[] skills;
    private int skillIndex;
    /**
     * Kept in 0..labels.columnCount-1 by wrapping in state 16.
     */
    private int helpPage;
    private static Widget[] widgets;
    private static Image portraitImage;
    private static Image frameImage;
    private static String[] textLines;
    static int progressValue;
    private boolean menuReady;
    /**
     * Set to 1 just before a stage script is loaded and to 0 on the chapter-confirm,
     * difficulty-close and map paths.
     */
    static int loadMode;
    static int[] rowOffsets;
    static int[] colorPalette;
    /**
     * Pixel size of one tile; together with mapRows and mapCols it turns the hero's pixel position
     * into a clamped map cell.
     */
    static int tileWidth;
    static int tileHeight;
    private static int mapRows;
    private static int mapCols;
    /**
     * gridCursor is a linear index into a gridRows by gridColumns grid, kept in
     * 0..gridRows*gridColumns-1 by state 22; gridActive gates every grid key except the two exit
     * keys.
     */
    private int gridRows;
    private int gridColumns;
    private int gridCursor;
    private boolean gridActive;
    /**
     * Second part of stage script paths, placed right after chapter.
     */
    private static int mapGroup;
    /**
     * Index into rankNames, cycled in state 24; above 0 it also scales the HP of spawned enemies.
     */
    private static int difficulty;
    /**
     * Set to 2 when the difficulty index moves down and 1 when it moves up.
     */
    private byte switchDirection;
    /**
     * Its length bounds the difficulty index, and the selected entry becomes difficultyMenu.title.
     */
    private String[] rankNames = { "\u3010\u7b80\u5355\u7ea7\u522b\u3011", "\u3010\u6311\u6218\u7ea7\u522b\u3011", "\u3010\u6df1\u6e0a\u7ea7\u522b\u3011", "\u3010\u75af\u72c2\u7ea7\u522b\u3011" };
    /**
     * Kept in 0..menuAnchors.length-1 and used as the first part of stage script paths.
     */
    private static int chapter;
    /**
     * Six coordinate pairs; their count is also the number of chapter values, since chapter wraps
     * at menuAnchors.length.
     */
    private int[][] menuAnchors = {{80, 305}, {125, 280}, {180, 245}, {85, 165}, {180, 135}, {125, 70}};
    private TextBox chapterInfo;
    /**
     * While false, queued spawns are discarded in state 2 instead of waiting.
     */
    private boolean spawningEnabled;
    private MenuList confirmMenuPanel;
    private MenuList cancelMenuPanel;
    private MenuList helpMenuPanel;
    /**
     * Read at armMenu.selectedIndex in state 18, so its entries must line up with the armMenu
     * items.
     */
    private static Vector leftList;
    /**
     * Read at dialog.selectedIndex in state 25, so its order must match the dialog's items.
     */
    private static Vector loadSlots;
    static boolean sceneDirty;
    private Vector eventList = new Vector();
    /**
     * Gates key 48 in state 15 from calling nextStory().
     */
    private boolean eventDone;
    /**
     * Quantity for the state 48 purchase; a decrement never takes it below 1, while increments
     * have no upper bound.
     */
    private int buyCount;

    /**
     * Never returns. Each pass is one frame: timers, then at most one key, then per-state updates,
     * then a synchronous repaint, then a wait so the frame lasts at least 80 ms, about 12 frames
     * per second at most.
     */
    public final void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            if (cooldown > 0) {
                cooldown--;
            }

            tickCount++;
            if (tickCount >= 100) {
                tickCount = 100;
            }

            // A key press is handled once per frame, according to the current state
            if (keyHeld) {
                // Copied to a local because some states rewrite it before passing it on, such as
                // state 3 turning 2 and 56 into 5.
                int key = pendingKey;
                GameCanvas self = this;
                // Labeled so inner switches can leave all key handling with break keyHandling;
                // every exit still reaches the keyHeld reset after the switch.
                keyHandling: switch (gameState) {
                case -1:
                    // Volume keys are applied first; only keys 7, 6, 5 and 53 go on to the music
                    // choice.
                    adjustVolume(key);
                    if (key != 7 && key != 6 && key != 5 && key != 53) {
                        break;
                    }
                    // On small screens the choice only sets musicOn and gameState stays -1.
                    // Otherwise key 6 or 7 also frees the logo images and avatar and moves to
                    // state 33. Keys 5 and 53 change nothing here but still reach playMusic below.
                    if (BaseCanvas.smallScreen) {
                        switch (key) {
                        case 6:
                            musicOn = false;
                            break;
                        case 7:
                            musicOn = true;
                            break;
                        default:
                            break;
                        }
                    } else {
                        switch (key) {
                        case 6:
                            musicOn = true;
                            for (int i = 0; i < self.logoImages.length; i++) {
                                self.logoImages[i] = null;
                            }
                            self.avatarImage = null;
                            gameState = 33;
                            break;
                        case 7:
                            musicOn = false;
                            for (int i = 0; i < self.logoImages.length; i++) {
                                self.logoImages[i] = null;
                            }
                            self.avatarImage = null;
                            gameState = 33;
                            break;
                        default:
                            break;
                        }
                    }
                    self.playMusic("/g+.mid", 1);
                    break;
                case 1:
                    // A key that arrives while the menu is not ready only arms it (menuReady
                    // becomes true) and is otherwise dropped; keys 1 and 2 are never passed to
                    // mainMenu here.
                    if (mainMenu != null && self.menuReady) {
                        if (key == 1 || key == 2) {
                            break;
                        }
                        // Unlike the other menus, a false result here does not close mainMenu or
                        // change gameState.
                        if (!mainMenu.handleKey(key)) {
                            if (!self.menuReady) {
                                self.menuReady = !self.menuReady;
                            }
                            break;
                        }
                    }
                    self.menuReady = true;
                    break;
                case 2:
                    // Gameplay keys are ignored while input is locked, a dialog is open or scripts
                    // are still queued, so no key acts while any script is pending.
                    if (!inputLocked && !dialogOpen && scriptQueue.size() <= 0) {
                        self.handleKeyAction(key);
                    }
                    break;
                case 3:
                    if (mainMenu2 != null) {
                        // Only these keys reach mainMenu2, with 2 and 56 sent as 5; when the menu
                        // returns false all menus are cleared and play resumes in state 2.
                        switch (key) {
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                        case 52:
                        case 54:
                        case 56:
                            if (key == 2 || key == 56) {
                                key = 5;
                            }
                            if (!mainMenu2.handleKey(key)) {
                                self.clearMenus();
                                gameState = 2;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 4:
                    if (shopMenu != null) {
                        // With the first entry selected, key 1 or 50 closes the shop at once
                        // instead of being passed to the menu.
                        if (shopMenu.selectedIndex == 0) {
                            switch (key) {
                            case 1:
                            case 50:
                                gameState = shopMenu.returnState;
                                shopMenu = null;
                                break keyHandling;
                            default:
                                break;
                            }
                        }
                        if (!shopMenu.handleKey(key)) {
                            gameState = shopMenu.returnState;
                            shopMenu = null;
                        }
                    }
                    break;
                case 6:
                    // Pattern shared by most modal screens: pass the key on, and when handleKey
                    // returns false restore returnState and drop the screen object.
                    if (aboutDialog != null && !aboutDialog.handleKey(key)) {
                        gameState = aboutDialog.returnState;
                        aboutDialog = null;
                    }
                    break;
                case 7:
                    // Keys 5 and 53 toggle music: turning it on starts "/b1.mid" with mode 0,
                    // turning it off stops the controller; key 7 goes back to prevState.
                    adjustVolume(key);
                    switch (key) {
                    case 5:
                    case 53:
                        musicOn = !musicOn;
                        if (musicOn) {
                            self.playMusic("/b1.mid", 0);
                            break;
                        }
                        soundController.stop();
                        break;
                    case 7:
                        gameState = prevState;
                        break;
                    default:
                        break;
                    }
                    break;
                case 9:
                    {
                        int chapterKey = key;
                        GameCanvas owner = self;
                        switch (chapterKey) {
                        case 1:
                        case 50:
                            // Key 1/50 raises chapter and wraps to 0 after the last anchor; key
                            // 2/56 lowers it and wraps to the last. With six anchors, 5 plus one
                            // gives 0 and 0 minus one gives 5.
                            if (++chapter >= owner.menuAnchors.length) {
                                chapter = 0;
                            }
                            break;
                        case 2:
                        case 56:
                            if (--chapter < 0) {
                                chapter = owner.menuAnchors.length - 1;
                            }
                            break;
                        // Confirm keys drop the chapter text, reset the stage and set loadMode 0;
                        // they get no rebuild, because the code below only runs for the four
                        // movement keys.
                        case 5:
                        case 6:
                        case 53:
                            owner.chapterInfo = null;
                            resetStage();
                            loadMode = 0;
                            break;
                        default:
                            break;
                        }
                        if (chapterKey != 1 && chapterKey != 50 && chapterKey != 2 && chapterKey != 56) {
                            break;
                        }
                        // Rebuilt after every chapter change so the info text and world nodes
                        // match the new chapter.
                        owner.chapterInfo = new TextBox(owner.buildInfoText(), 130);
                        owner.refreshWorldNodes();
                        break;
                    }
                case 12:
                    switch (key) {
                    case 1:
                    case 3:
                    case 50:
                    case 52:
                        // Stepping back from the first skill leaves the screen instead of
                        // wrapping; stepping forward past the last wraps to 0.
                        if (self.skillIndex == 0) {
                            gameState = prevState;
                            break;
                        }
                        self.skillIndex--;
                        break;
                    case 2:
                    case 4:
                    case 54:
                    case 56:
                        self.skillIndex++;
                        if (self.skillIndex >= ItemStats.database.columnCount) {
                            self.skillIndex = 0;
                        }
                        break;
                    case 5:
                    case 6:
                    case 53:
                        // Max level is checked before cost, so a maxed skill never spends points.
                        // On success the cost is taken and the skill's bonuses go straight onto
                        // the hero's attack and defense; 5 points at cost 3 leave 2.
                        if (self.skills[self.skillIndex].level >= self.skills[self.skillIndex].maxLevel) {
                            addDialog("\u5df2\u662f\u6700\u9ad8\u7ea7!", 10);
                            break;
                        }
                        if (skillPoints >= self.skills[self.skillIndex].cost) {
                            skillPoints -= self.skills[self.skillIndex].cost;
                            self.skills[self.skillIndex].level++;
                            players[0].attackPower += self.skills[self.skillIndex].attackBonus;
                            players[0].defensePower += self.skills[self.skillIndex].defenseBonus;
                            addDialog("\u6280\u80fd\u5df2\u5347\u7ea7!", 10);
                            break;
                        }
                        addDialog("\u6280\u80fd\u70b9\u4e0d\u8db3!", 10);
                        break;
                    case 7:
                        gameState = prevState;
                        break;
                    default:
                        break;
                    }
                    break;
                case 13:
                    if (itemMenu != null) {
                        int step = 0;
                        switch (key) {
                        case 1:
                        case 50:
                            {
                                // Pages back by seven entries, and from the first seven it closes
                                // the item menu instead. From index 9 the target is 2; from index
                                // 7 it is 0.
                                if (itemMenu.selectedIndex < 7) {
                                    gameState = itemMenu.returnState;
                                    itemMenu = null;
                                    break;
                                }
                                int target;
                                if ((target = itemMenu.selectedIndex - 7) <= 0) {
                                    target = 0;
                                }
                                itemMenu.setSelectedIndex(target);
                                break;
                            }
                        case 2:
                        case 56:
                            // Pages forward only when a full step of seven stays inside the list,
                            // so the clamp below is never reached from here; with 12 items, index
                            // 4 moves to 11 but index 5 stays.
                            if (itemMenu.selectedIndex + 7 < itemMenu.itemCount) {
                                int target;
                                if ((target = itemMenu.selectedIndex + 7) >= itemMenu.itemCount) {
                                    target = itemMenu.itemCount - 1;
                                }
                                itemMenu.setSelectedIndex(target);
                            }
                            break;
                        default:
                            // Every other key goes to the menu; false closes it.
                            if (!itemMenu.handleKey(key)) {
                                gameState = itemMenu.returnState;
                                itemMenu = null;
                            }
                            break;
                        }
                        // After any key the inventory entry at the new index is shown and its
                        // panel scroll restarted, so inventory must hold an entry for every
                        // itemMenu index.
                        if (itemMenu != null) {
                            EquipmentInfo info;
                            (info = (EquipmentInfo) inventory.elementAt(itemMenu.selectedIndex)).showDetails(130);
                            EquipmentInfo.panel.startScroll(true, 130, 100);
                        }
                    }
                    break;
                case 14:
                    if (settingsMenu != null && !settingsMenu.handleKey(key)) {
                        gameState = settingsMenu.returnState;
                        settingsMenu = null;
                    }
                    break;
                case 15:
                    // Keys here become BaseCanvas direction flags instead of being consumed: 1/50
                    // set upPressed, 2/53 set downPressed.
                    if (key != 1 && key != 50) {
                        if (key == 2 || key == 53) {
                            BaseCanvas.downPressed = true;
                        }
                    } else {
                        BaseCanvas.upPressed = true;
                    }
                    // Key 48 advances the story only once eventDone is set.
                    if (key == 48 && self.eventDone) {
                        nextStory();
                    }
                    break;
                case 16:
                    switch (key) {
                    case 1:
                    case 50:
                        gameState = prevState;
                        self.pageText = null;
                        break;
                    // Any page change or exit discards pageText. The page index wraps both ways
                    // over labels.columnCount, so with 3 columns page 0 minus one gives 2.
                    case 3:
                    case 52:
                        self.helpPage--;
                        self.pageText = null;
                        if (self.helpPage < 0) {
                            self.helpPage = self.labels.columnCount - 1;
                        }
                        break;
                    case 4:
                    case 54:
                        self.helpPage++;
                        self.pageText = null;
                        if (self.helpPage >= self.labels.columnCount) {
                            self.helpPage = 0;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 17:
                    if (infoDialog != null && !infoDialog.handleKey(key)) {
                        gameState = infoDialog.returnState;
                        infoDialog = null;
                    }
                    break;
                case 18:
                    if (armMenu != null) {
                        int step = 0;
                        switch (key) {
                        case 1:
                        case 50:
                            // Unlike the item menu, up from the first seven entries stays put here
                            // instead of closing.
                            if (armMenu.selectedIndex >= 7) {
                                int target;
                                if ((target = armMenu.selectedIndex - 7) <= 0) {
                                    target = 0;
                                }
                                armMenu.setSelectedIndex(target);
                            }
                            break;
                        case 2:
                        case 56:
                            // Down is allowed only before the last partial row of seven, and the
                            // target is clamped to the last item. With 17 items the limit is 14:
                            // index 10 goes to 17, clamped to 16, while index 14 does not move.
                            if (armMenu.selectedIndex < armMenu.itemCount - armMenu.itemCount % 7) {
                                int target;
                                if ((target = armMenu.selectedIndex + 7) >= armMenu.itemCount) {
                                    target = armMenu.itemCount - 1;
                                }
                                armMenu.setSelectedIndex(target);
                            }
                            break;
                        default:
                            if (!armMenu.handleKey(key)) {
                                gameState = armMenu.returnState;
                                armMenu = null;
                            }
                            break;
                        }
                    }
                    // Runs even when no branch above applied, so leftList must hold an entry for
                    // every armMenu index.
                    if (armMenu != null) {
                        EquipmentInfo info;
                        (info = (EquipmentInfo) leftList.elementAt(armMenu.selectedIndex)).showText(100, 0);
                        EquipmentInfo.panel.startScroll(true, 100, 62);
                    }
                    break;
                case 20:
                    if (self.cancelMenuPanel != null && !self.cancelMenuPanel.handleKey(key)) {
                        gameState = self.cancelMenuPanel.returnState;
                        self.cancelMenuPanel = null;
                    }
                    break;
                case 21:
                    if (self.confirmMenuPanel != null && !self.confirmMenuPanel.handleKey(key)) {
                        gameState = self.confirmMenuPanel.returnState;
                        self.confirmMenuPanel = null;
                    }
                    break;
                case 22:
                    // While the grid is inactive only keys 7 and 48 get through, and those leave
                    // the grid.
                    if (!self.gridActive && key != 7 && key != 48) {
                        break;
                    }
                    // Vertical moves step a whole row and are undone if they leave the grid. With
                    // 4 columns and 3 rows, cursor 9 moving down gives 13, which is undone.
                    switch (key) {
                    case 1:
                    case 50:
                        self.gridCursor -= self.gridColumns;
                        if (self.gridCursor < 0) {
                            self.gridCursor += self.gridColumns;
                        }
                        break;
                    case 2:
                    case 56:
                        self.gridCursor += self.gridColumns;
                        if (self.gridCursor >= self.gridColumns * self.gridRows) {
                            self.gridCursor -= self.gridColumns;
                        }
                        break;
                    case 3:
                    case 52:
                        // Horizontal moves step along the linear index, so they run on into the
                        // next or previous row; only index 0 and the last cell stop them. With 4
                        // columns, cursor 3 moving right becomes 4.
                        self.gridCursor--;
                        if (self.gridCursor < 0) {
                            self.gridCursor++;
                        }
                        break;
                    case 4:
                    case 54:
                        self.gridCursor++;
                        if (self.gridCursor >= self.gridColumns * self.gridRows) {
                            self.gridCursor--;
                        }
                        break;
                    case 5:
                    case 6:
                    case 53:
                        {
                            String[] node;
                            String nodeName;
                            // A selection needs both a node at the cursor and a next node name; if
                            // either is null the key has no effect.
                            if ((node = findNodeByIndex(self.gridCursor)) != null && (nodeName = self.selectNextNode()) != null) {
                                if (isBossRoleNode(nodeName)) {
                                    self.placeHero(1, 5);
                                    loadMode = 1;
                                    sceneDirty = true;
                                    // Both branches place the hero, set loadMode 1 and mark the
                                    // scene dirty before loading. The path is built as a string
                                    // from the leading "/", so chapter 2 and mapGroup 1 give
                                    // "/21boss.ms".
                                    loadScript("/" + chapter + mapGroup + "boss.ms");
                                } else {
                                    self.placeHero(1, 5);
                                    loadMode = 1;
                                    sceneDirty = true;
                                    // Pick a random stage script that has not been used yet
                                    int scriptIndex = randomRange(0, 6);
                                    // Drawn again while markSeen reports the index as used; the
                                    // loop ends only once an unused index comes up.
                                    while (self.markSeen(scriptIndex)) {
                                        scriptIndex = randomRange(0, 6);
                                    }
                                    // Digits are concatenated, not added: chapter 2, mapGroup 1
                                    // and index 4 load "/214.ms".
                                    loadScript("/" + chapter + mapGroup + scriptIndex + ".ms");
                                }
                            }
                            break;
                        }
                    case 7:
                    case 48:
                        sceneDirty = true;
                        gameState = prevState;
                        break;
                    default:
                        break;
                    }
                    break;
                case 24:
                    {
                        int difficultyKey = key;
                        GameCanvas owner = self;
                        switch (difficultyKey) {
                        case 3:
                        case 52:
                            // Left and right keys cycle through the rankNames entries, reset the
                            // menu's selection and scroll, and record the direction of the change
                            // in switchDirection.
                            if (--difficulty < 0) {
                                difficulty = owner.rankNames.length - 1;
                            }
                            difficultyMenu.title = owner.rankNames[difficulty];
                            difficultyMenu.selectedIndex = 0;
                            difficultyMenu.scrollOffset = 0;
                            owner.switchDirection = 2;
                            break;
                        case 4:
                        case 54:
                            if (++difficulty >= owner.rankNames.length) {
                                difficulty = 0;
                            }
                            difficultyMenu.title = owner.rankNames[difficulty];
                            difficultyMenu.selectedIndex = 0;
                            owner.switchDirection = 1;
                            difficultyMenu.scrollOffset = 0;
                            break;
                        default:
                            // When the menu closes, the map is reloaded before returning; break
                            // keyHandling then skips the refresh calls below, which only run while
                            // the menu stays open.
                            if (!difficultyMenu.handleKey(difficultyKey)) {
                                reloadMap();
                                gameState = difficultyMenu.returnState;
                                difficultyMenu = null;
                                loadMode = 0;
                                logMessage("\u91cd\u65b0\u52a0\u8f7d\u4e16\u754c\u5730\u56fe", null);
                                break keyHandling;
                            }
                            break;
                        }
                        // Also runs for keys the menu kept, not only for rank changes.
                        owner.refreshDifficultyTitle();
                        owner.refreshDifficultyPreview();
                        break;
                    }
                case 25:
                    // Paging by seven here works exactly as in the arm menu.
                    if (dialog != null) {
                        int step = 0;
                        switch (key) {
                        case 1:
                        case 50:
                            if (dialog.selectedIndex >= 7) {
                                int target;
                                if ((target = dialog.selectedIndex - 7) <= 0) {
                                    target = 0;
                                }
                                dialog.setSelectedIndex(target);
                            }
                            break;
                        case 2:
                        case 56:
                            if (dialog.selectedIndex < dialog.itemCount - dialog.itemCount % 7) {
                                int target;
                                if ((target = dialog.selectedIndex + 7) >= dialog.itemCount) {
                                    target = dialog.itemCount - 1;
                                }
                                dialog.setSelectedIndex(target);
                            }
                            break;
                        default:
                            // A false result moves to state 46 but keeps dialog non-null, because
                            // state 46 reads its returnState when it closes.
                            if (!dialog.handleKey(key)) {
                                gameState = 46;
                            }
                            break;
                        }
                        // Shows the save slot under the cursor; the size check skips this while no
                        // slots are loaded.
                        if (dialog != null && loadSlots.size() > 0) {
                            EquipmentInfo saveInfo = (EquipmentInfo) loadSlots.elementAt(dialog.selectedIndex);
                            int scroll = 0;
                            saveInfo.showText(100, 0);
                            EquipmentInfo.panel.startScroll(true, 100, 62);
                        }
                    }
                    break;
                case 29:
                    // Only key 5 leaves the pause: tickCount restarts from 0, music resumes, and
                    // the thread sleeps 300 ms before the next frame.
                    if (key == 5) {
                        self.tickCount = 0;
                        gameState = (byte) resumeState;
                        if (soundController != null) {
                            soundController.play(-1);
                        }
                        try {
                            // An interrupt during the sleep is ignored and the frame goes on.
                            Thread.sleep(300L);
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                case 30:
                    // Key 7 leads to state 32 and loads the logo image only if none is held; key 6
                    // returns to state 1 and drops it.
                    if (key == 7) {
                        gameState = 32;
                        if (self.logoImage == null) {
                            self.logoImage = loadImage("/logo/logo8.png");
                        }
                    }
                    if (key == 6) {
                        gameState = 1;
                        self.logoImage = null;
                    }
                    break;
                case 31:
                    if (key == 6) {
                        openWebsite();
                        gameState = 1;
                    }
                    if (key == 7) {
                        gameState = 1;
                    }
                    break;
                case 32:
                    // Both keys set gameState to -2 and call XMidlet.quit(); key 6 calls
                    // openWebsite() first.
                    if (key == 6) {
                        openWebsite();
                        gameState = -2;
                        XMidlet.quit();
                        break;
                    }
                    if (key == 7) {
                        mainMenu = null;
                        gameState = -2;
                        XMidlet.quit();
                    }
                    break;
                case 35:
                    if (key == 7) {
                        gameState = prevState;
                    }
                    // Key 6 calls resetAll() and leaves gameState unchanged here; key 7 returns to
                    // prevState.
                    if (key == 6) {
                        self.resetAll();
                    }
                    break;
                case 40:
                    if (self.helpMenuPanel != null && !self.helpMenuPanel.handleKey(key)) {
                        gameState = self.helpMenuPanel.returnState;
                        self.helpMenuPanel = null;
                    }
                    break;
                case 43:
                    if (self.itemDialog != null && !self.itemDialog.handleKey(key)) {
                        gameState = self.itemDialog.returnState;
                        self.itemDialog = null;
                    }
                    break;
                case 46:
                    // Confirming reloads the map and closes the dialog that state 25 left open,
                    // also clearing the help panel and the loaded slot list; key 7 goes back to
                    // the slot list.
                    if (isConfirmKey(key)) {
                        reloadMap();
                        boolean refresh = true;
                        sceneDirty = true;
                        gameState = dialog.returnState;
                        dialog = null;
                        self.helpMenuPanel = null;
                        loadSlots.removeAllElements();
                    }
                    if (key == 7) {
                        gameState = 25;
                    }
                    break;
                case 47:
                    if (isConfirmKey(key)) {
                        int slot;
                        // Item 45 is looked up by findSpecialItem; if found, that slot is removed,
                        // the hero is revived where it stood, and play resumes at prevState.
                        if ((slot = findSpecialItem(45)) >= 0) {
                            removeItem(slot);
                            self.messageBox.addToastDefault("\u4f7f\u7528\u8fd8\u9b42\u4e39");
                            String notice = "\u539f\u5730\u590d\u6d3b\u6210\u529f";
                            addDialog("\u539f\u5730\u590d\u6d3b\u6210\u529f", 30);
                            syncHeroPosition();
                            players[0].messageTimer = 20;
                            boolean refresh = true;
                            sceneDirty = true;
                            gameState = prevState;
                        } else {
                            // Without the item the hero gets 1 HP, is no longer down, is placed at
                            // (1, 5) and "/0.ms" is loaded; key 7 takes the same route without the
                            // message.
                            players[0].hp = 1;
                            players[0].isDown = false;
                            boolean refresh = true;
                            sceneDirty = true;
                            String notice = "\u6ca1\u6709\u8be5\u7269\u54c1\uff01";
                            addDialog("\u6ca1\u6709\u8be5\u7269\u54c1\uff01", 30);
                            self.placeHero(1, 5);
                            loadMode = 1;
                            loadScript("/0.ms");
                        }
                    }
                    if (key == 7) {
                        players[0].hp = 1;
                        players[0].isDown = false;
                        boolean refresh = true;
                        sceneDirty = true;
                        self.placeHero(1, 5);
                        loadMode = 1;
                        loadScript("/0.ms");
                    }
                    break;
                case 48:
                    {
                        switch (key) {
                        case 1:
                        case 3:
                        case 50:
                        case 52:
                            // Quantity changes and unlisted keys break out of keyHandling, so the
                            // screen stays open; only key 7 or a finished purchase reach the
                            // return to prevState below.
                            self.buyCount--;
                            if (self.buyCount <= 1) {
                                self.buyCount = 1;
                            }
                            break keyHandling;
                        case 2:
                        case 4:
                        case 54:
                        case 56:
                            self.buyCount++;
                            break keyHandling;
                        case 5:
                        case 6:
                        case 53:
                            {
                                // The total is quantity times unit price, so 3 items at price 100
                                // need 300 gold. Too little gold shows a toast and keeps the
                                // screen open with the same quantity.
                                EquipmentInfo item = new EquipmentInfo(45);
                                if (gold >= self.buyCount * item.price) {
                                    gold -= self.buyCount * item.price;
                                    addItems(45, self.buyCount);
                                    String message = "\u83b7\u5f97" + self.buyCount + "\u4e2a" + item.name;
                                    addDialog(message, 30);
                                    break;
                                }
                                self.messageBox.addToastDefault("\u91d1\u94b1\u4e0d\u8db3\uff01");
                                break keyHandling;
                            }
                        case 7:
                            break;
                        default:
                            break keyHandling;
                        }
                        gameState = prevState;
                        boolean refresh = true;
                        sceneDirty = true;
                        break;
                    }
                default:
                    break;
                }
                keyHeld = false;
            }

            // Per-frame updates run only in states 2 and 5; every other state just repaints.
            switch (gameState) {
            case 2:
                {
                    // Held directions are read from the BaseCanvas flags, not pendingKey. They
                    // count only when no events or scripts are pending, no dialog is open, input
                    // is unlocked, and the key handling above left gameState at 2.
                    if (eventList.size() == 0 && scriptQueue.size() == 0 && gameState == 2 && !dialogOpen && !inputLocked) {
                        Actor hero = players[0];
                        GameCanvas self = this;
                        switch (hero.actionState) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // With the codes used below (2 with right, 3 with left), pressing
                            // against the facing direction starts a slide toward the pressed side.
                            // This sets actionState 13 and resets its timers, speed and step
                            // counts.
                            if ((hero.faceDirection == 3 && BaseCanvas.rightPressed || hero.faceDirection == 2 && BaseCanvas.leftPressed) && !players[0].isDown) {
                                hero.actionState = 13;
                                hero.stateTimer = 0;
                                hero.slideSpeed = 10;
                                if (BaseCanvas.rightPressed) {
                                    hero.slideDirection = 2;
                                } else {
                                    hero.slideDirection = 3;
                                }
                                hero.slideLimit = 30;
                                hero.slideOffset = 0;
                                hero.slideFrame = 0;
                                hero.slideStep = 3;
                                hero.slideStepMax = 3;
                            }
                            break;
                        case 7:
                            // In actionState 7 a held direction only turns the hero.
                            if (BaseCanvas.rightPressed) {
                                hero.cycleDirection(2);
                                break;
                            }
                            if (BaseCanvas.leftPressed) {
                                hero.cycleDirection(3);
                            }
                            break;
                        // These action states take no directional input.
                        case 10:
                        case 12:
                        case 13:
                            break;
                        default:
                            {
                                // Each held direction turns and moves the hero, so two held flags
                                // make two moves in one frame.
                                if (BaseCanvas.upPressed) {
                                    hero.cycleDirection(1);
                                    self.moveActor(hero, hero.faceDirection, true);
                                }
                                if (BaseCanvas.downPressed) {
                                    hero.cycleDirection(0);
                                    self.moveActor(hero, hero.faceDirection, true);
                                }
                                if (BaseCanvas.leftPressed) {
                                    hero.cycleDirection(3);
                                    self.moveActor(hero, hero.faceDirection, true);
                                }
                                if (BaseCanvas.rightPressed) {
                                    hero.cycleDirection(2);
                                    self.moveActor(hero, hero.faceDirection, true);
                                }
                                // With no direction held there is nothing to slip around, so the
                                // corner check is skipped.
                                if (!BaseCanvas.upPressed && !BaseCanvas.downPressed && !BaseCanvas.leftPressed && !BaseCanvas.rightPressed) {
                                    break;
                                }
                                // When blocked, look for a free side to slip around the corner
                                Actor mover = hero;
                                int direction = -1;
                                int turn;
                                // If the facing way is open, no extra move is made. Otherwise the
                                // hero's tile is found and clamped to the map, so pixelX 320 with
                                // 16-pixel tiles and 20 columns uses column 19.
                                if (canMoveFrom(mover, mover.faceDirection)) {
                                    turn = -1;
                                } else {
                                    int col = mover.pixelX / tileWidth;
                                    int row = mover.pixelY / tileHeight;
                                    if (col >= mapCols) {
                                        col = mapCols - 1;
                                    }
                                    if (row >= mapRows) {
                                        row = mapRows - 1;
                                    }
                                    int firstBlocked = 0;
                                    int secondBlocked = 0;
                                    // Shifts the tile by one row or column according to
                                    // Actor.opposite(faceDirection), then tests two pairs of layer
                                    // 0 cells for values above 0. When both pairs qualify, the
                                    // position inside the tile decides: with 16-pixel tiles,
                                    // pixelX 37 has offset 5, below 8, so direction 2.
                                    switch (Actor.opposite(mover.faceDirection)) {
                                    case 0:
                                        row--;
                                        if (getLayerCell(col + 1, row, 0) > 0 && getLayerCell(col + 1, row + 1, 0) > 0) {
                                            firstBlocked = 1;
                                            direction = 2;
                                        }
                                        if (getLayerCell(col - 1, row, 0) > 0 && getLayerCell(col - 1, row + 1, 0) > 0) {
                                            secondBlocked = 1;
                                            direction = 3;
                                        }
                                        if (firstBlocked != 0 && secondBlocked != 0) {
                                            int offset;
                                            if ((offset = mover.pixelX % tileWidth) < tileWidth / 2) {
                                                direction = 2;
                                                break;
                                            }
                                            direction = 3;
                                        }
                                        break;
                                    case 1:
                                        row++;
                                        if (getLayerCell(col + 1, row, 0) > 0 && getLayerCell(col + 1, row - 1, 0) > 0) {
                                            firstBlocked = 1;
                                            direction = 2;
                                        }
                                        if (getLayerCell(col - 1, row, 0) > 0 && getLayerCell(col - 1, row - 1, 0) > 0) {
                                            secondBlocked = 1;
                                            direction = 3;
                                        }
                                        if (firstBlocked != 0 && secondBlocked != 0) {
                                            int offset;
                                            if ((offset = mover.pixelX % tileWidth) < tileWidth / 2) {
                                                direction = 2;
                                                break;
                                            }
                                            direction = 3;
                                        }
                                        break;
                                    case 2:
                                        col--;
                                        if (getLayerCell(col, row + 1, 0) > 0 && getLayerCell(col + 1, row + 1, 0) > 0) {
                                            firstBlocked = 1;
                                            direction = 0;
                                        }
                                        if (getLayerCell(col, row - 1, 0) > 0 && getLayerCell(col + 1, row - 1, 0) > 0) {
                                            secondBlocked = 1;
                                            direction = 1;
                                        }
                                        if (firstBlocked != 0 && secondBlocked != 0) {
                                            int offset;
                                            // The vertical cases use pixelY and put the exact
                                            // halfway point in the first choice (<=), unlike the
                                            // horizontal cases (<).
                                            if ((offset = mover.pixelY % tileHeight) <= tileHeight / 2) {
                                                direction = 1;
                                                break;
                                            }
                                            direction = 0;
                                        }
                                        break;
                                    case 3:
                                        col++;
                                        if (getLayerCell(col, row + 1, 0) > 0 && getLayerCell(col - 1, row + 1, 0) > 0) {
                                            firstBlocked = 1;
                                            direction = 0;
                                        }
                                        if (getLayerCell(col, row - 1, 0) > 0 && getLayerCell(col - 1, row - 1, 0) > 0) {
                                            secondBlocked = 1;
                                            direction = 1;
                                        }
                                        if (firstBlocked != 0 && secondBlocked != 0) {
                                            int offset;
                                            if ((offset = mover.pixelY % tileHeight) <= tileHeight / 2) {
                                                direction = 1;
                                                break;
                                            }
                                            direction = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                    turn = direction;
                                }
                                // The side direction goes straight to moveActor; cycleDirection is
                                // not called for it.
                                int chosen = turn;
                                if (turn != -1) {
                                    self.moveActor(hero, chosen, true);
                                }
                                break;
                            }
                        }
                        // The fire flag takes the same handleKeyAction route as key 53, under the
                        // same conditions as directional input.
                        if (BaseCanvas.firePressed) {
                            handleKeyAction(53);
                        }
                    }
                    // The hero is updated every frame in state 2, even while input is blocked.
                    updateActor(players[0], false);
                    GameCanvas spawner = this;
                    // Queued spawns: {type, x, y, remaining}
                    if (spawnQueue.size() > 0 && spawner.spawningEnabled) {
                        int[] entry;
                        // An entry spawns when its counter equals 6 and is removed when it reaches
                        // 0. An entry queued with 6 spawns at once, then holds the queue for five
                        // more frames; a counter above 6 first counts down to 6.
                        if ((entry = (int[]) spawnQueue.elementAt(0))[3] == 6) {
                            Actor enemy = new Actor(entry[0]);
                            if (difficulty != 0) {
                                // Above difficulty 0, HP and max HP become 2*difficulty times the
                                // base, so at difficulty 3 a 50 HP enemy gets 300.
                                enemy.hp = enemy.maxHp = (difficulty << 1) * enemy.hp;
                            }
                            enemy.x = enemy.pixelX = entry[1];
                            enemy.y = enemy.pixelY = entry[2];
                            if (enemy.kind == 1) {
                                bossCount++;
                            }
                            // canAttack and canBeHit start false, and the spawn effect is handed
                            // the new enemy.
                            enemy.canAttack = false;
                            enemy.canBeHit = false;
                            Effect.spawn(23, enemy.pixelX, enemy.pixelY + 1, 1, enemy);
                            actors.addElement(enemy);
                        }
                        entry[3]--;
                        if (entry[3] <= 0) {
                            spawnQueue.removeElementAt(0);
                        }
                    }
                    // Disabling spawns discards the whole queue instead of pausing it.
                    if (!spawner.spawningEnabled && spawnQueue.size() > 0) {
                        spawnQueue.removeAllElements();
                    }
                    updateAi();
                    break;
                }
            case 5:
                // State 5 runs only the AI, with no hero input, hero update or spawns.
                updateAi();
                break;
            default:
                break;
            }

            Canvas canvas = this;
            // serviceRepaints blocks until the requested paint has finished, so the frame's
            // drawing is done before the timing wait starts.
            canvas.repaint();
            canvas.serviceRepaints();

            // Keep each frame at least 80 ms long
            while (System.currentTimeMillis() - frameStart < 80L) {
                // Busy-waits with yield instead of sleeping; a frame that already took 80 ms or
                // more goes straight into the next one.
                Thread.yield();
            }
        }
    }
}
