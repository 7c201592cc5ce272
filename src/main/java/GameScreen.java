/*
 * Runs the game's main screen: a canvas that is also the Runnable for its own thread, with most
 * game state kept in static fields so menus, map data, characters and caches are shared. The
 * static initializer sizes the fixed caches and sets defaults. The constructor then loads sound,
 * font, data tables and images, picks the starting gameState, runs loadData and starts the thread
 * on this object. Images and binary resources go through caches keyed by path, so asking for the
 * same path again returns the stored object. Text is drawn and measured with a bitmap font when
 * one loaded, and with the platform font otherwise. Pointer drags clear the directional key flags
 * before handlePointerPress sees them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * State restored when the paused state 29 is left with key 5; it is cast to byte there, so it
	 * must fit in a byte to come back unchanged, and the initial -10 is used as is if nothing sets
	 * it first.
	 */
	private static int resumeState = -10;

	/**
	 * The shown code passes this list only to mainMenu in initMainMenu, as the title menu's items.
	 */
	private static String[] pauseMenuItems = { "\u5f00\u59cb\u6e38\u620f",
			"\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
			"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
			"\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };

	private static String[] characterMenuItems = { "\u72b6\u6001", "\u7269\u54c1",
			"\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf" };

	/**
	 * Six entries, so the system menu's row height is 140 / 6 = 23.
	 */
	private static String[] systemMenuItems = { "\u8fd4\u56de\u6e38\u620f",
			"\u8fd4\u56de\u5927\u5730\u56fe", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
			"\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355" };
	private static Menu mainMenu;
	/**
	 * Dropped whenever the page is not 1; if it is still null after openUseMenu, the inventory
	 * grid is skipped for that frame.
	 */
	private static Menu itemMenu;
	private static Menu skillMenu;
	private static Menu questMenu;
	private static Menu systemMenu;
	private static Menu settingsMenu;
	private static Menu confirmMenu;
	/**
	 * Card menu built by setupLevel; null until then, which showLevelHint and refreshLevelStates
	 * both check.
	 */
	private static Menu difficultyMenu;
	private static ScrollTextPanel creditsText;
	private static ScrollTextPanel gonglueText;
	private ScrollTextPanel logoDisplay;
	private ScrollText scrollText;
	private static Image overlayImage;
	private static Image numImage1;
	private static Image numImage3;
	/*
	 * Draws the in-game overlay: player bars, skill icons with cooldown shading, the hero's large
	 * health bar and bobbing or waving text. It also computes combat damage and turns accumulated
	 * experience into levels. Most state is static and shared with other code: players, hero, the
	 * camera offsets, frameCounter and comboStage. drawHud reads players[0] and calls expForLevel,
	 * and levelUp uses the same curve against the fighter's accumulated exp.
	 */
	/**
	 * Images by index: 0 is the HUD frame, 1 to 3 are bar fills, 4 is the bottom bar frame, 5 is
	 * the hero bar fill and 8 is the skill icon strip. A null entry 8 hides the whole skill row.
	 */
	private Image[] brImages;
	private Image[] logoImages;
	private Image musicImage;
	private Image mainMenuBackground;
	private static Image missImage;
	/**
	 * Pending enemy spawns, consumed from the front one entry at a time, only while gameState is 2
	 * and spawning is enabled.
	 */
	private static Vector spawnQueue = new Vector();
	/**
	 * Index 0 is skipped by findInteractable, which scans from 1 upward; entries whose layer
	 * is 0 are cast to Fighter there.
	 */
	static Vector sprites;
	/**
	 * updateAi does nothing while this holds any entry.
	 */
	private static Vector scriptLines;
	/**
	 * Holds LabelEntry objects; the save writes value2 then label for each, with no count, so a
	 * reader must already know how many entries there are.
	 */
	private static Vector scriptVariables;
	/**
	 * Holds EquipmentInfo entries; the item page shows a 21-slot window of it and the save writes
	 * its size first.
	 */
	private static Vector inventory;
	/**
	 * Each entry is an int[7] built by addEffect and changed in place by drawEffects on every draw.
	 */
	private static Vector effects;

	// Image cache, looked up by resource path
	private static byte imageCount;
	/**
	 * Set to 40 in the static initializer and used as the length of the image, resource and dialog
	 * arrays. The matching counts are bytes, so this capacity must stay below 128.
	 */
	private static byte cacheCapacity;
	/**
	 * Parallel to imageCache: slot i holds the path whose image sits in imageCache[i]. Only the
	 * first imageCount slots are filled.
	 */
	private static String[] imageNames;
	private static Image[] imageCache;

	// Resource cache, looked up by resource path
	private static byte resourceCount;
	private static byte resourceCapacity;
	/**
	 * Parallel to resourceCache; loadCachedResource fills both arrays in the same slot order.
	 */
	private static String[] resourceNames;
	private static ResourceLoader[] resourceCache;
	private static int counter = 0;
	/**
	 * The constructor sets 0 when logo images are built and -1 otherwise, initMainMenu sets 1, and
	 * drawReturnMenuDialog draws only while it is 35.
	 */
	static byte gameState;
	/**
	 * In state 12 it is added to the page sequence and picks the skills entry shown in detail;
	 * drawMenu resets it to 0 when the page is not 2 and state is not 12.
	 */
	private static int skillIndex;
	static int stateTimer;
	/**
	 * Three entries; findInteractable treats index 0 as the hero.
	 */
	static Fighter[] players;
	static int lastMusic;
	private static int[] slotValues;
	private static String currentText;
	private static int textIndex;
	private static String scriptPath;
	private static String currentScriptPath;
	static boolean loading;
	/**
	 * Filled from the second int of the ACT4_SET record.
	 */
	static int volume;
	private static SoundPlayer soundPlayer;
	/**
	 * Map draw offsets. moveActorBy scrolls only while a full step fits between the map's far edge
	 * and 0, so these stay zero or negative.
	 */
	static int cameraX;
	/**
	 * Gates the description panel in paintWorld: the panel is drawn only once this is zero or less,
	 * and it is set back to 2 on every frame that an opening animation is still running.
	 * Input-lock countdown: keys are dropped while it is above 0. Decremented once per frame and
	 * held at 0; at the 80 ms minimum frame time a value of 10 lasts at least 800 ms.
	 */
	static int inputDelay;
	static AnimSprite frameSprite;
	static AnimSprite confirmSprite;
	private static AnimSprite cursorSprite;
	private AnimSprite mainMenuSprite;
	/**
	 * Row 0 gives the type name and row 1 the detail text for column helpPage.
	 */
	private DataTable npcTable;
	/**
	 * Null means every text helper here falls back to the platform font; the constructor nulls it
	 * when the font file gave no width table.
	 */
	private static BitmapFont bitmapFont;
	private Image[] logoFrames;
	private Image loadingImage;
	private int logoFrame;
	/**
	 * Number of logo images the constructor loads. At zero or below no logo array is built and
	 * gameState starts at -1.
	 */
	private int logoCount = 1;
	/**
	 * Index into sprites of the character found by findInteractable, or -1 when none overlaps the
	 * hero.
	 */
	private static int hoveredIndex;
	/**
	 * Pointer position that isPointInRect tests against, instead of taking a point as arguments.
	 */
	private static int pointerX;
	private static int pointerY;
	private int holdTime;
	private static int waitTimer;
	static int score;
	private static boolean soundMuted;
	private boolean needsRepaint;
	static boolean inBattle;
	int elapsed;
	/**
	 * Index into rankNames, cycled in state 24; above 0 it also scales the HP of spawned enemies.
	 */
	static int difficulty;
	/**
	 * Kept in 0..menuAnchors.length-1 and used as the first part of stage script paths.
	 */
	static int chapter;
	static int stage;
	static int level;
	static int mapX;
	static int mapY;
	static int mapIndex;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	static int playTime;
	/**
	 * Pages 2 and 6-9 show level of entries 0 to 3, and state 12 indexes the array by skillIndex,
	 * so it needs at least four entries; the save writes damagePercent, energyCost, upgradeCost and
	 * level for each.
	 */
	ItemStats[] skills;
	/**
	 * Indexed by skillSlot - 1 and loaded from the skill's cooldown when a skill fires; useSkill
	 * refuses the skill while its entry is above zero.
	 */
	private int[] skillCooldowns;
	private int skillCursor;
	private int skillScroll;
	/**
	 * Three slots, but the constructor fills only indices 0 and 1.
	 */
	private static AnimSprite[] hintSprites;
	private static Image shadowImage;
	/**
	 * Loaded on first use by command 93; its width sets the starting arrow offset for non-zero
	 * directions.
	 */
	private static Image arrowImage;
	private static byte dialogIndex;
	private static byte dialogCapacity;
	private static String[] dialogKeys;
	private static String[][] dialogLines;
	/**
	 * loadData reads exactly flags.length ints into it, so the array length fixes how much of the
	 * record is read.
	 */
	private static int[] flags;
	private boolean showHelp;
	/**
	 * On page 3 it is both the activeBox sequence and the column read from npcTable; it is reset to
	 * 0 whenever another page is drawn.
	 */
	private int helpPage;
	private int helpPageCount;
	private int[] helpIndices;
	private boolean helpLoaded;
	private byte settingIndex;
	private byte lastSettingIndex = -1;
	private static boolean vibrationOn;
	private static int shakeX;
	private static int shakeY;
	private Image fadeImage;
	private boolean fading;
	private int fadeAlpha;
	private byte fadeStep;
	private boolean tipVisible;
	private int tipX;
	private int tipY;
	private int tipTimer;
	private int tipDirection = 1;
	private static AnimSprite effectSprite;
	private static boolean effectActive;
	static Fighter target;
	/**
	 * Top-left corner of the skill bar, which is four 21-pixel cells laid side by side.
	 */
	private int iconX = 10;
	private int iconY = 67;
	private int boxWidth = 200;
	static int rewardExp;
	private static int rewardGold;
	/**
	 * Pool of state ids that A9, A10, A10a, A11 and A12 fighters draw from by index. It is static,
	 * so the half-health swap in updateAi changes the pool for every such fighter at once.
	 */
	static int[] moveChoices;
	/**
	 * Cache key for drawMarkupText: the string last parsed into digitChars and colorTable. It must
	 * be non-null before the first call, because equals is called on it.
	 */
	private static String lastText;
	/**
	 * After parsing, holds the characters of lastText with all markup removed, indexed the same
	 * way as colorTable.
	 */
	private static char[] digitChars;
	/**
	 * Per-character RGB colour for the cached text, or -1 for characters outside any marked span.
	 */
	private static int[] colorTable;
	/**
	 * Index 0 opens a span and may be followed by one palette digit, index 1 is the other marker,
	 * and index 2 is written over a consumed digit; all three are removed from displayed text.
	 */
	private static char[] markupChars;
	static int[] colorPalette;
	private String[] tips = { "\u6280\u80fd\u5347\u7ea7\u53ef\u589e\u52a0\u653b\u51fb\u529b\u6216\u653b\u51fb\u65f6\u95f4",
			"\u5957\u88c5\u53ea\u6709\u96c6\u9f50\u540e\u624d\u4f1a\u53d1\u6325\u6548\u679c",
			"\u602a\u7269\u4f1a\u6709\u5404\u79cd\u5c5e\u6027\uff0c\u53ef\u4ee5\u7528\u76f8\u5e94\u836f\u6c34\u89e3\u9664",
			"\u9760\u8fd1\u96f7\u602a\u548c\u8759\u8760\u624d\u80fd\u5524\u9192\u5b83",
			"\u5f53\u53d7\u51fb\uff0c\u5012\u5730\uff0c\u653b\u51fb\u65f6\u6309\u53cd\u65b9\u5411\u952e\u53ef\u4ee5\u8eb2\u907f",
			"\u901a\u5173\u540e\u7ecf\u9a8c\u5956\u52b1\u66f4\u4e30\u5bcc",
			"\u7834\u574f\u573a\u666f\u91cc\u7684\u5143\u7d20\u53ef\u4ee5\u79ef\u6512\u6012\u6c14",
			"\u907f\u5f00\u573a\u666f\u91cc\u7684\u6ce5\u6f6d\uff0c\u5730\u523a\u548c\u6697\u591c\u706b\u7089",
			"\u5f3a\u5316\u88c5\u5907\u540e\uff0c\u53ef\u4ee5\u51cf\u5c11\u4f24\u5bb3",
			"\u5f3a\u5316\u6b66\u5668\u540e\uff0c\u53ef\u4ee5\u589e\u52a0\u653b\u51fb" };
	private int tipIndex = 0;
	private String[] tipLines;
	static int shopPage;
	static int shopCursor;
	private static int listTop;
	private static int listCount;
	static int shakePhase;
	static int shakeAmplitude;
	private static int scrollX;
	private static int scrollY;
	private boolean firstFrame = true;
	private Vector floatingTexts = new Vector();
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;
	private int targetX;
	private int targetY;
	private int moveStep;
	private int moveTimer;
	private boolean moving;
	private Image panelTop;
	private Image panelBottom;
	private Image panelLeft;
	private Image panelRight;
	/**
	 * Each element is a String[] holding a cell number as text and a scene name; only these cells
	 * appear on the world map.
	 */
	private static Vector worldEntries;
	/**
	 * Raw level file while loadLevel parses it; set to null once the nodes are read.
	 */
	private static byte[] worldData;
	/**
	 * Indexed [col][row], worldRows columns by worldCols rows.
	 */
	private static byte[][] worldTileIds;
	private static byte[][] worldTileFlags;
	/**
	 * Tile bytes stored row by row as [row][col]; the object layer below has the same shape and is
	 * read right after this one.
	 */
	private static byte[][] mapTileIds;
	private static byte[][] mapTileFlags;
	private static byte[] tileFlags;
	private static int tileCount;
	/**
	 * One entry per map event: a two-string array of the cell index and the event text, both as
	 * strings.
	 */
	private static Vector mapEvents;
	private static boolean[] triggerStates;
	private AnimSprite[] weatherSprites;
	private int[] weatherOffsets;
	private static int mapWidth;
	private static int mapHeight;
	private byte difficultyCursor;
	private static byte[] saveData;
	/**
	 * Its length bounds the difficulty index, and the selected entry becomes difficultyMenu.title.
	 */
	private String[] rankNames = { "\u3010\u7b80\u5355\u7ea7\u522b\u3011", "\u3010\u6311\u6218\u7ea7\u522b\u3011",
			"\u3010\u6df1\u6e0a\u7ea7\u522b\u3011", "\u3010\u75af\u72c2\u7ea7\u522b\u3011" };
	private String[] difficultyInfo;
	private Image worldMapImage;
	private Image worldMarkerImage;
	private AnimSprite worldMapSprite;
	private AnimSprite[] worldMapIcons;
	private int[] worldMapUnlocked;
	private static int worldMapCursor;
	/**
	 * One x,y pair per world-map area, six in all, matching the six entries of areaNames and
	 * areaDescriptions.
	 */
	private int[][] menuAnchors = { { 80, 305 }, { 125, 280 }, { 180, 245 }, { 85, 165 }, { 180, 135 },
			{ 125, 70 } };
	private ScrollText worldMapText;
	private int worldMapX;
	private int worldMapY;
	private int worldMapTargetX;
	private int worldMapTargetY;
	private static int bossHp;
	private static int bossMaxHp;
	private static int bossIndex;
	/**
	 * Six names, aligned by index with areaDescriptions and menuAnchors.
	 */
	private String[] areaNames = { "\u4fee\u4ed9\u5c71", "\u4e03\u661f\u5c71\u811a", "\u51e4\u51f0\u57ce",
			"\u9738\u5bd2\u5bab", "\u6021\u795e\u68ee\u6797", "\u708e\u8d64\u6d1e" };
	private String[] areaDescriptions = {
			"\u4f17\u4ed9\u4fee\u70bc\u5723\u5730\u3002\u4e3b\u89d2\u53ef\u5728\u6b64\u8865\u7ed9\u3001\u4e70\u5356\u88c5\u5907\u3001\u953b\u9020\u5347\u7ea7\u3002",
			"\u795e\u517d\u4ed9\u9f9f\u7684\u4fee\u70bc\u573a\u6240\u3002\u6709\u4f17\u591a\u7cbe\u82f1\u602a\u4e3a\u5176\u4fdd\u9a7e\u62a4\u822a\uff0c\u9700\u9010\u4e2a\u6311\u6218\u8fc7\u5173\u3002",
			"\u7b2c\u4e8c\u5927\u795e\u517d\u706b\u9f99\u7684\u4fee\u70bc\u573a\u6240\u3002\u573a\u666f\u5185\u4f17\u591a\u673a\u5173\u5e03\u9635\uff0c\u5371\u9669\u91cd\u91cd\u3002",
			"\u795e\u517d\u6bd2\u874e\u7684\u5e9c\u90b8\uff0c\u5176\u4e2d\u5e7d\u7075\u51fa\u6ca1\uff0c\u751a\u662f\u6050\u6016",
			"\u6797\u4e2d\u5c71\u82b1\u904d\u91ce\uff0c\u56db\u5b63\u5982\u6625\uff0c\u6df7\u6218\u540e\u88ab\u795e\u517d\u6076\u72fc\u9738\u5360\uff0c\u4e3a\u5176\u4fee\u70bc\u573a\u6240",
			"\u6d1e\u4e2d\u708e\u706b\u56db\u8d77\uff0c\u54c0\u9e3f\u904d\u91ce\uff0c\u5230\u5904\u90fd\u662f\u6b7b\u4ea1\u7684\u6c14\u606f\uff0c\u4e3a\u795e\u517d\u805a\u96c6\u5730" };
	private static int lives;
	private static int continueCount;
	private static int reviveCount;
	private static byte reviveState;
	private boolean shopOpen;
	private boolean forgeOpen;
	private int shopItemIndex;
	private int shopItemCount;
	private String shopMessage;
	/*
	 * Runs enemy behaviour and player movement for the in-map play screen over a shared, static set of
	 * sprites, with players[0] as the target every enemy reacts to. Each tick updateAi walks the
	 * sprite list from index 1. It lets a fighter's own script lines run first; otherwise a behaviour
	 * code in aiState and a tick counter in aiTimer drive the fighter, and a fresh pick happens
	 * once the counter reaches maxAttackDelay. The behaviour helpers test a reach box around the
	 * player, then either start an attack state or set per-axis directions and speeds that the fighter
	 * applies. moveActorBy turns a direction and step into a camera scroll or a direct move, and the
	 * three static actor methods set, use and clear the frozen flag as a group.
	 */
	private static Menu shopMenu;
	/**
	 * Indexed in parallel with shopMenu's selected index.
	 */
	private static Vector shopItems = new Vector();
	private int shopScroll;
	private static int questIndex;
	private static int questCount;
	private static boolean questUpdated;
	private static int questTimer;
	private int selectedItem = -1;
	public static int offsetX;
	public static int offsetY;
	private Menu buyMenu;
	private Menu sellMenu;
	/**
	 * Indexed in parallel with rewardMenu's selected index; entries are removed as they are
	 * collected.
	 */
	private static Vector droppedItems;
	private static Vector pickupMessages;
	private static int lastPickup;
	/**
	 * Sorted ascending with gaps, so a position in this array is not the id itself.
	 */
	private int[] chainedCommands = { 0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 41, 42, 43, 47, 48, 49, 50, 51, 54,
			56, 58, 59, 60, 62, 63, 64, 65, 66, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 80, 81, 82, 83, 84, 85, 87, 88,
			89, 90, 91, 93, 95, 96, 97, 98, 99, 100, 101, 103, 104 };
	static boolean showHints;
	private int battleTimer;
	private int battleX;
	private int battleY;
	private boolean battleOver;
	private int resultExp;
	private int resultGold;
	private int resultTime;
	private int resultRank;
	/**
	 * Set by showResult and never cleared here, so drawResult keeps running after the result
	 * sprites are released and relies on its null checks.
	 */
	private boolean resultShown;
	private int resultTimer;
	private static int rankValue;
	private static int rankBonus;
	private boolean levelUp;
	private int levelUpTimer;
	private Vector messageQueue = new Vector();
	private String currentMessage;
	/**
	 * Message text split on '/' by command 68 to fit the screen width minus textMargin.
	 */
	private String[] messageLines;
	private int messageX;
	private int messageY;
	private int messageTimer;
	private boolean messageVisible;
	private byte messageType;
	private int animTimer;
	private AnimSprite hitSprite;
	private AnimSprite critSprite;
	private AnimSprite missSprite;
	private boolean hitShown;
	private boolean critShown;

	static {
		sprites = new Vector();
		scriptLines = new Vector();
		scriptVariables = new Vector();
		inventory = new Vector();
		effects = new Vector();
		cacheCapacity = 40;
		imageNames = new String[cacheCapacity];
		imageCache = new Image[cacheCapacity];
		// The assignment inside the size expression sets resourceCapacity to 40 and sizes the
		// array in one step.
		resourceNames = new String[resourceCapacity = cacheCapacity];
		resourceCache = new ResourceLoader[resourceCapacity];
		players = new Fighter[3];
		equipped = new EquipmentInfo[1];
		lastMusic = -1;
		scriptPath = "/1.ms";
		currentScriptPath = "/1.ms";
		volume = 100;
		hoveredIndex = -1;
		soundMuted = false;
		hintSprites = new AnimSprite[3];
		// Dialog keys and dialog lines get the same capacity of 40 through the same embedded
		// assignment.
		dialogKeys = new String[dialogCapacity = cacheCapacity];
		dialogLines = new String[dialogCapacity][];
		flags = new int[10];
		// A set bit is a chest not yet opened (clearFlag clears it), so every chest starts full.
		for (int i = 0; i < flags.length; i++) {
			flags[i] = -1;
		}
		speedLevel = 1;
		moveChoices = new int[] { 1, 1, 1, 2, 8, 9 };
		lastText = "";
		digitChars = "0".toCharArray();
		markupChars = new char[] { '{', '}', '\t' };
		colorPalette = new int[] { 16739328, 851712, 16773120, 16773120, 16711680, 15395559, 9551817, 9469116,
				16646383, 16691200, 7863838, 11693054, 6804973, 11439787, 13875617, 6672368, 16247808, 9803157 };
		worldEntries = new Vector();
		mapEvents = new Vector();
		lives = 2;
		questUpdated = false;
		droppedItems = new Vector();
		pickupMessages = new Vector();
		lastPickup = -1;
		showHints = true;
	}

	/**
	 * Loads in a fixed order: sound and font, then number images, hint sprites, text and data
	 * tables, skill slots and image sets, then the logo images. After that loadData runs, and only
	 * then is the thread started. The static tables such as Fighter.statTable are assigned
	 * here, so each new instance reloads them.
	 */
	public GameScreen() {
		soundPlayer = new SoundPlayer("/g+.mid");
		soundPlayer.player.setLoopCount(1);
		// If the font file yielded no character widths, the bitmap font is dropped, so drawing and
		// measuring both use the platform font.
		bitmapFont = new BitmapFont("/font.bin");
		if (BitmapFont.glyphs == null) {
			bitmapFont = null;
		}
		numImage1 = loadImage("/num-1.png");
		numImage3 = loadImage("/num-3.png");
		hintSprites[0] = new AnimSprite("/sji2.png", "/sji2.act", 1);
		hintSprites[1] = new AnimSprite("/sji1.png",
				"/sji1.act", 1);
		loadScript("/a.ms");
		Quest.table = new DataTable("/buy.dat");
		this.npcTable = new DataTable("/gamenpc.dat");
		Fighter.statTable = new DataTable("/sprite.dat");
		Buff.table = new DataTable("/exception.dat");
		EquipmentInfo.initDatabase("/goods.dat");
		ItemStats.database = new DataTable("/skill.dat");
		// Four skill slots, each built from its own index 0 to 3, with a cooldown array of the
		// same length.
		this.skills = new ItemStats[4];
		this.skillCooldowns = new int[4];
		for (int i = 0; i < this.skills.length; i++) {
			this.skills[i] = new ItemStats(i);
		}

		// brImages is null on a new instance, so this always loads ten images, br1 to br10, from
		// the image folder through loadImage.
		if (this.brImages == null) {
			this.brImages = new Image[10];
			for (int i = 0; i < this.brImages.length; i++) {
				this.brImages[i] = loadImage("/br" + (i + 1) + ".png");
			}
		}

		// Eleven frames, logo0 to logo10, are loaded straight from the logo folder through
		// createImageSafe, without the image-folder prefix.
		if (this.logoFrames == null) {
			this.logoFrames = new Image[11];
			for (int i = 0; i < this.logoFrames.length; i++) {
				this.logoFrames[i] = createImageSafe("/logo/logo" + i + ".png");
			}
		}

		// Loaded from the resource root, not the image folder, because createImageSafe is called
		// directly.
		if (this.musicImage == null) {
			this.musicImage = createImageSafe("/music240.png");
		}

		// Clears key flags so no input is held when the first frame runs.
		resetGameFlags();
		// With the default logoCount of 1, one image /logo1.png is loaded and the game starts in
		// state 0.
		if (this.logoCount > 0) {
			this.logoImages = new Image[this.logoCount];
			for (int i = 0; i < this.logoCount; i++) {
				this.logoImages[i] = createImageSafe("/logo" + (i + 1) + ".png");
			}

			gameState = 0;
		} else {
			gameState = -1;
		}

		// Runs before the thread starts, so the thread begins only after this data is loaded.
		loadData();
		new Thread(this).start();
		loading = false;
	}

	/**
	 * Draws a confirmation dialog only when confirmSprite exists and gameState is 35. Sequence 11
	 * of the sprite is drawn at the screen centre. The question text is then placed from part box
	 * 20: offset from the centre by left+right across, and by top+bottom plus one lineHeight down.
	 */
	private static void drawReturnMenuDialog(Graphics graphics) {
		if (confirmSprite != null && gameState == 35) {
			confirmSprite.setSequence(11);
			int centerX = screenWidth / 2;
			int centerY = screenHeight / 2;
			confirmSprite.draw(graphics, centerX, centerY);
			ShortRect partBox = confirmSprite.getPartBox(20);
			graphics.setColor(16777215);
			drawString(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", partBox.left + partBox.right + centerX, partBox.top + partBox.bottom + lineHeight + centerY, 0);
		}
	}

	/**
	 * Draws an optional title on the middle row and two soft-key labels at the bottom corners,
	 * over a black full-screen fill when fullscreen is true. Colours are RGB: white for the title,
	 * then red or green for each label, chosen by its suffix. A label matching neither suffix
	 * group keeps the last colour set, so the right label can inherit the left label's colour.
	 * Both labels must be non-null; only title is checked for null.
	 */
	private static void drawPopupMessage(Graphics graphics, String title, String leftLabel, String rightLabel, boolean fullscreen) {
		if (fullscreen) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		graphics.setColor(16777215);
		if (title != null) {
			// Centred using the platform font's width and drawn with the platform font, even when
			// a bitmap font is loaded.
			graphics.drawString(title, (screenWidth - font.stringWidth(title)) / 2, screenHeight / 2, 0);
		}
		if (leftLabel.endsWith("\u662f") || leftLabel.endsWith("\u786e\u5b9a")) {
			graphics.setColor(16711680);
		}
		if (leftLabel.endsWith("\u5426") || leftLabel.endsWith("\u9000\u51fa")) {
			graphics.setColor(65280);
		}
		// The left label sits 5 pixels from the left edge and lineHeight plus 10 pixels above the
		// bottom.
		graphics.drawString(leftLabel, 5, screenHeight - lineHeight - 10, 0);
		if (rightLabel.endsWith("\u662f") || rightLabel.endsWith("\u786e\u5b9a")) {
			graphics.setColor(16711680);
		}
		if (rightLabel.endsWith("\u5426") || rightLabel.endsWith("\u9000\u51fa")) {
			graphics.setColor(65280);
		}
		// Right-aligned with a 7-pixel margin, measured with the platform font.
		graphics.drawString(rightLabel, screenWidth - font.stringWidth(rightLabel) - 7, screenHeight - lineHeight - 10, 0);
	}

	/**
	 * Asks the platform, through the running MIDlet instance, to open a fixed web address. Any
	 * exception is only printed, so a refused request leaves the game running.
	 */
	private static void openGameHostUrl() {
		String url = "http://portal.example/gamecms/go/jpgd";
		try {
			XMidlet.instance.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Measures with the same font that drawChar would use, so measured and drawn widths agree.
	 */
	public static int getCharWidth(char ch) {
		if (bitmapFont != null) {
			return BitmapFont.charWidth(ch);
		}
		return font.charWidth(ch);
	}

	/**
	 * The anchor is ignored on both paths: the bitmap font draws at x,y, and the platform call
	 * always passes anchor 0.
	 */
	public static void drawChar(Graphics graphics, char ch, int x, int y, int anchor) {
		if (bitmapFont != null) {
			bitmapFont.drawChar(graphics, ch, x, y);
		} else {
			graphics.drawChar(ch, x, y, 0);
		}

	}

	/**
	 * With the bitmap font, characters are drawn left to right, each advanced by its own width,
	 * and the anchor is ignored, so x,y act as a top-left start. Widths 6, 6 and 8, for example,
	 * place the characters at x, x+6 and x+12. Without the bitmap font, the anchor goes to the
	 * platform call.
	 */
	public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		if (bitmapFont != null) {
			int offset = 0;
			for (int i = 0; i < text.length(); ++i) {
				char ch = text.charAt(i);
				bitmapFont.drawChar(graphics, ch, x + offset, y);
				offset += BitmapFont.charWidth(ch);
			}
		} else {
			graphics.drawString(text, x, y, anchor);
		}

	}

	/**
	 * Returns 0 for null. With the bitmap font it sums per-character widths, which matches the
	 * advance drawString uses, so widths 6, 6 and 8 give 20.
	 */
	public static int getStringWidth(String text) {
		if (text == null) {
			return 0;
		} else if (bitmapFont != null) {
			int width = 0;
			for (int i = 0; i < text.length(); ++i) {
				width += BitmapFont.charWidth(text.charAt(i));
			}
			return width;
		} else {
			return font.stringWidth(text);
		}
	}

	/**
	 * True for a transform below 4 (none, mirror, flip or half turn, negatives included), which
	 * keeps the x and y axes; the quarter-turn transforms 4 and above give false.
	 */
	public static boolean keepsAxes(int transform) {
		if (transform < 4) {
			return true;
		}
		return false;
	}

	/**
	 * Ends a frame's key press: the fire key acts in one frame per press, while held directions
	 * stay set until keyReleased clears them.
	 */
	private static void resetKeys() {
		GameCanvas.firePressed = false;
	}

	/**
	 * Clears the fire flag and the four direction flags shared on GameCanvas, so no key stays held
	 * after a reset or a pointer drag.
	 */
	private static void resetGameFlags() {
		GameCanvas.firePressed = false;
		GameCanvas.rightPressed = false;
		GameCanvas.leftPressed = false;
		GameCanvas.downPressed = false;
		GameCanvas.upPressed = false;
	}

	/**
	 * Builds the title menu with its frame, border and cursor hidden, and loads its background
	 * only while that is null, using a larger image on one device model. Rows are set 25 pixels
	 * high, starting 45 pixels above the screen bottom. It then starts the menu music and moves
	 * gameState to 1. The menu and its sprite are rebuilt on every call.
	 */
	private void initMainMenu() {
		mainMenu = new Menu(0, 0, null, pauseMenuItems, 1);
		mainMenu.showFrame = false;
		mainMenu.showBorder = false;
		mainMenu.showCursor = false;
		if (this.mainMenuBackground == null) {
			if (descriptionEquals("E62")) {
				this.mainMenuBackground = loadImage("/main320.png");
			} else {
				this.mainMenuBackground = loadImage("/main.png");
			}
		}

		this.mainMenuSprite = new AnimSprite("/mainMenu.png", "/mainMenu.act", 1);
		mainMenu.rowHeight = 25;
		mainMenu.y = screenHeight - 45;
		mainMenu.dimmed = true;
		this.playMusic("/b1.mid", 0);
		gameState = 1;
	}

	/**
	 * Searches the first imageCount paths in order; a hit returns the stored image, and a miss
	 * loads the image into the next slot. A failed load still takes a slot holding null, so later
	 * calls for that path return null without retrying. The next slot index is not range-checked,
	 * so distinct paths must stay within cacheCapacity.
	 */
	public static Image loadCachedImage(String path) {
		int found = -1;
		for (int i = 0; i < imageCount; i++) {
			if (path.equals(imageNames[i])) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			imageNames[imageCount] = path;
			Image image = createImageSafe(path);
			imageCache[imageCount] = image;
			++imageCount;
			return image;
		} else {
			return imageCache[found];
		}
	}

	/**
	 * Returns the stored loader for a path seen before; otherwise it reads the bytes and wraps
	 * them in a new loader stored in the next slot. Unlike loadCachedImage, a failed read returns
	 * null without taking a slot, so the read is retried on the next call. Distinct paths must
	 * stay within resourceCapacity.
	 */
	public static ResourceLoader loadCachedResource(String path) {
		for (int i = 0; i < resourceCount; ++i) {
			if (path.equals(resourceNames[i])) {
				return resourceCache[i];
			}
		}

		byte[] data;
		if ((data = readResource(path)) != null) {
			ResourceLoader loader = new ResourceLoader(data);
			resourceNames[resourceCount] = path;
			resourceCache[resourceCount] = loader;
			++resourceCount;
			return resourceCache[resourceCount - 1];
		} else {
			return null;
		}
	}

	/**
	 * Prefixes the image folder, so "/a.png" is loaded as "/image/a.png"; returns null on failure.
	 */
	public static Image loadImage(String path) {
		return createImageSafe("/image" + path);
	}

	/**
	 * Same as loadImage but under the map folder, so "/a.png" becomes "/map/a.png".
	 */
	private static Image loadMapImage(String path) {
		return createImageSafe("/map" + path);
	}

	/**
	 * Any exception while loading prints the path followed by a marker and returns null, so every
	 * caller must handle a null image.
	 */
	public static Image createImageSafe(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println(path + "!!");
			return null;
		}
	}

	/**
	 * Clears hoveredIndex, then passes intersects two boxes. The hero's box is 32 by 32, with
	 * its corner 16 pixels left of and above the hero's screen right and bottom. Each sprite's box
	 * is 16 by 16, placed 8 left and 14 up from its right and bottom. Sprites are checked from
	 * index 1, and only characters of kind 3 or 4. The first match is stored and ends the scan. A
	 * kind 3 match whose scriptKey differs from one fixed name is turned using the hero's originX
	 * and shows that key as a speech bubble.
	 */
	private void findInteractable() {
		hoveredIndex = -1;
		int heroX = players[0].getScreenX() - 16;
		int heroY = players[0].getScreenY() - 16;

		for (int i = 1; i < sprites.size(); ++i) {
			AnimSprite sprite;
			Fighter character;
			if ((sprite = (AnimSprite) sprites.elementAt(i)).layer == 0 && ((character = (Fighter) sprite).kind == 3 || character.kind == 4) && intersects(heroX, heroY, 32, 32, character.getScreenX() - 8, character.getScreenY() - 8 - 6, 16, 16)) {
				hoveredIndex = i;
				if (character.kind == 3 && !character.scriptKey.equals("\u540d\u79f0")) {
					faceTarget(character, players[0].originX);
					character.setSpeechBubble(character.scriptKey, 1);
				}
				break;
			}
		}

	}

	/**
	 * Inclusive on all four edges: with x 10 and width 20, pointer x from 10 through 30 is
	 * accepted.
	 */
	private static boolean isPointInRect(int x, int y, int width, int height) {
		if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height) {
			return true;
		}
		return false;
	}

	/**
	 * Clears held key flags before each drag step so a drag never combines with a direction still
	 * set, then handles the point the same way as a press.
	 */
	public final void pointerDragged(int x, int y) {
		resetGameFlags();
		handlePointerPress(x, y);
	}

	/**
	 * Passes the point straight on without clearing key flags, unlike pointerDragged.
	 */
	public final void pointerPressed(int x, int y) {
		handlePointerPress(x, y);
	}

	/*
	 * Turns pointer taps and key codes into game actions, runs the skills of the hero held in
	 * players[0], and draws short-lived on-screen effects. Pointer presses in fixed screen regions are
	 * sent back through keyPressed as key codes. keyPressed gives input first to open dialogs, notice
	 * panels and text panels, and only then sets the movement and fire flags in GameCanvas.
	 * handleKeyAction maps key codes to skills, items, the menu and the hovered sprite, and useSkill
	 * checks energy and cooldown before it sets the hero's action state and the combo counters
	 * comboStage, comboStep and comboSteps. Almost all state is static, so it is shared by every
	 * instance.
	 */

  /**
   * Its selectedIndex is the base page number used by drawMenu.
   */
  private static Menu characterMenu;
  private static Vector pendingQueue;
  /**
   * State to return to, saved before entering 15, 22 or 48. The message command saves it only
   * when not already in 15, so stacked messages keep the state from before the first one.
   */
  private static byte prevState;
  static int gaugeValue;
  static int gaugeLimit;
  static AnimSprite gameMenuSprite;

  /**
   * Receives short toasts through addToastDefault, separate from the messages passed to
   * addDialog.
   */
  private FloatingTextManager messageBox = new FloatingTextManager();
  private int animStep;
  private int flashTimer;
  /**
   * Single-slot input mailbox with pendingKey: run() handles the key once when keyHeld is set,
   * then clears keyHeld after key handling whatever the state.
   */
  private static boolean keyHeld;
  private static int pendingKey;
  /**
   * Either this or dialogOpen blocks gameplay keys and held-direction input in state 2.
   */
  private static boolean inputLocked;
  private int exitDirection;
  static boolean dialogOpen;
  int skillSlot;
  /**
   * comboStage is the stage of the basic-attack combo that useSkill advances; comboStep counts the
   * attack sequences played in it, and the combo ends when comboStep reaches comboSteps.
   */
  static byte comboStage;
  static byte comboStep;
  static byte comboSteps;
  static byte battleCount;
  static int battleRound;
  private static AnimSprite[] actorArray;
  private static Image critImage;
  private boolean busy;
  /**
   * updateAi stands down while this equals 1.
   * Set to 1 by commands that must complete before the script continues: dialog lines, waiting
   * moves, shakes, waiting messages, choice menus and openDialog.
   */
  static int scriptWait;
  static int cameraY;
  /**
   * With the tile size these set the pixel bounds in canMove: mapRows limits the vertical range
   * and mapCols the horizontal one.
   */
  private static int mapCols;
  static boolean sceneDirty;
  private boolean scriptPaused;

  /**
   * TextPanel objects queued by command 1; command 36 calls clearDialogs.
   */
  private Vector dialogs = new Vector<>();

  /**
   * Saves the tap position and restarts flashTimer at 10. The two bottom corners are checked
   * before the state test, so they work in every state, while the skill-bar and top-right regions
   * work only in state 2. Each hit is sent on as the key code of the matching key.
   */
  private void handlePointerPress(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    flashTimer = 10;

    // 左下角
    if (isPointInRect(0, GameCanvas.screenHeight - 40, 40, 40)) {
      keyPressed(6);
      return;
    }
    // 右下角
    if (isPointInRect(GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 40, 40, 40)) {
      keyPressed(7);
      return;
    }

    // With iconX at 10, the cells start at x 10, 31, 52 and 73.
    if (gameState != 2)
      return;

    // 技能栏（每格21px）
    if (isPointInRect(iconX, iconY, 21, 21)) {
      keyPressed(49); // 键1 → useSkill(1)
      return;
    }
    if (isPointInRect(iconX + 21, iconY, 21, 21)) {
      keyPressed(51); // 键3 → useSkill(2)
      return;
    }
    if (isPointInRect(iconX + 42, iconY, 21, 21)) {
      keyPressed(55); // 键7 → useSkill(3)
      return;
    }
    if (isPointInRect(iconX + 63, iconY, 21, 21)) {
      keyPressed(57); // 键9 → useSkill(4)
      return;
    }

    // 右上角按钮
    if (isPointInRect(GameCanvas.screenWidth - 40, 0, 40, 40)) {
      keyPressed(48); // 键0
      return;
    }
  }

  public final void pointerReleased(int x, int y)
  {
    resetGameFlags();
  }

  public final void keyPressed(int k)
  {
    // Later tests use both the mapped index (1 to 5) and the raw digit key codes (48 to 57), so
    // both kinds of value can reach the switch below.
    int i = GameCanvas.mapKeyToIndex(k);

    // && binds tighter than ||, so input passes when the camera is at or above 0 and the screen is
    // not busy, or when state is 29.
    if ((inputDelay <= 0) && (!busy) || (gameState == 29))
    {
      if (DialogManager.dialogs.size() > 0)
      {
        DialogManager.handleKey(i);
        return;
      }
      if ((NoticePanel.queue.size() > 0) || (dialogs.size() > 0))
      {
        NoticePanel notice;
        if (NoticePanel.queue.size() > 0)
          switch ((notice = (NoticePanel)NoticePanel.queue.elementAt(0)).mode)
          {
          case 0:
            if (notice.frame < notice.targetFrames) {
              notice.frame = (notice.targetFrames - 1);
              return;
            }
            notice.close();
            return;
          default:
            break;
          }

        TextPanel panel;
        if (dialogs.size() > 0) {
          boolean allDone = true;
          // A panel is dropped only when all its paragraphs are finished. Dropping the last queued
          // panel resets scriptWait, and the frame loop runs the script on; run from this key
          // thread as well, the two could run the same or the next line at once.
          for (int j = 0; j < (panel = (TextPanel)dialogs.elementAt(0)).paragraphs.length; j++)
            if (!panel.paragraphs[j].done) {
              allDone = false;
              break;
            }
          if (allDone) {
            dialogs.removeElementAt(0);

            if (dialogs.size() <= 0) {
              scriptWait = 0;
            }
          }

          // paragraphIndex marks the current pair of paragraphs. With three paragraphs and
          // paragraphIndex 0, presses finish paragraph 0, then 1, then raise paragraphIndex to 1;
          // the next press finishes paragraph 2 and raises paragraphIndex to 2, after which presses
          // do nothing.
          if (panel.paragraphIndex < panel.paragraphs.length - 1)
          {
            if (!panel.paragraphs[panel.paragraphIndex].done)
            {
              panel.paragraphs[panel.paragraphIndex].finish();
              return;
            }
            if (!panel.paragraphs[(panel.paragraphIndex + 1)].done)
            {
              panel.paragraphs[(panel.paragraphIndex + 1)].finish();
              return;
            }
            panel.paragraphIndex += 1;
            return;
          }

          if (panel.paragraphs.length == 1)
            panel.paragraphs[panel.paragraphIndex].finish();

          return;
        }
      }
      if (dialogOpen) return;

      // Recorded before the menu, guard and lock tests, so the last key is stored even when those
      // tests stop the movement flags from being set.
      keyHeld = true;
      pendingKey = i;

      if ((confirmMenu != null) || (dialogs.size() > 0) || (this.scriptPaused))
        return;
      if (inputLocked) return;

      switch (i) {
      // Each direction accepts either its mapped index or the digit key code; 50, 56, 52, 54 and
      // 53 are the codes for keys 2, 8, 4, 6 and 5.
      case 1:
      case 50:
        GameCanvas.upPressed = true;
        return;
      case 2:
      case 56:
        GameCanvas.downPressed = true;
        return;
      case 3:
      case 52:
        GameCanvas.leftPressed = true;
        return;
      case 4:
      case 54:
        GameCanvas.rightPressed = true;
        return;
      case 5:
      case 53:
        GameCanvas.firePressed = true;
        return;
      case 49:
        GameCanvas.num1Pressed = true;
        break;
      default:
        break;
      }
    }
  }

  /**
   * With mode 0, fighters whose unitType equals id are matched; with any other mode,
   * fighters whose targetIndex equals it.
   */
  private void queueWaypoints(int id, String route, int mode)
  {
    for (int i = 0; i < sprites.size(); i++) {
      Fighter sprite = (Fighter)sprites.elementAt(i);
      if (mode == 0) {
        if (sprite.unitType == id)
          parseWaypoints(sprite, route);
      }
      else if (sprite.targetIndex == id)
        parseWaypoints(sprite, route);
    }
  }

  /**
   * Reads a string such as "3+7&4+1" into the pairs {3,7} and {4,1} and appends them in order to
   * the fighter's moveQueue. Each '&' entry is read as two '+'-separated numbers.
   */
  private static void parseWaypoints(Fighter target, String route)
  {
    String[] entries = splitTextToString(route, 9999, '&');

    for (int i = 0; i < entries.length; i++) {
      String[] pair = splitTextToString(entries[i], 9999, '+');
      int x = parseInt(pair[0]);
      int y = parseInt(pair[1]);

      int[] waypoint = new int[] { x, y };
      target.moveQueue.addElement(waypoint);
    }
  }

  /**
   * True only for codes 5, 6 and 53.
   */
  public static boolean isConfirmKey(int k)
  {
    switch (k) {
    case 5:
    case 6:
    case 53:
      return true;
    }
    return false;
  }
  /**
   * Each record is {pos, dir}. pos is a flat tile index split by mapCols into column and row. Only
   * records whose dir equals the current direction move the hero, to the next tile in that
   * direction. With mapCols 10 and pos 23, dir 1 gives tile (3,3), dir 2 gives (3,1), dir 3 gives
   * (4,2) and dir 4 gives (2,2). Dirs 3 and 4 also turn player 0.
   */
  private void runMapEvents() {
    if (this.exitDirection == 0) {
      return;
    }
    for (int i = 0; i < mapEvents.size(); i++) {
      String[] rec = (String[])mapEvents.elementAt(i);
      int pos = parseInt(rec[0]);
      int dir = parseInt(rec[1]);
      int tx = 0;
      int ty = 0;
      switch (dir) {
      case 1:
        if (this.exitDirection == 1) {
          tx = pos % mapCols;
          ty = (pos + mapCols) / mapCols;
          moveToTile(tx, ty, 0);
        }
        break;
      case 2:
        if (this.exitDirection == 2) {
          tx = pos % mapCols;
          ty = (pos - mapCols) / mapCols;
          moveToTile(tx, ty, 0);
        }
        break;
      case 3:
        if (this.exitDirection == 3) {
          tx = (pos + 1) % mapCols;
          ty = pos / mapCols;
          moveToTile(tx, ty, 0);
          players[0].cycleDirection(2);
        }
        break;
      case 4:
        if (this.exitDirection == 4) {
          tx = (pos - 1) % mapCols;
          ty = pos / mapCols;
          moveToTile(tx, ty, 0);
          players[0].cycleDirection(3);
        }
        break;
      }
    }
  }
  private void handleKeyAction(int k) {
    switch (k) {
    case 49:
      useSkill(1);
      break;
    case 51:
      useSkill(2);
      break;
    case 55:
      useSkill(3);
      break;
    case 57:
      useSkill(4);
      break;
    case 42:
      useItem(0);
      break;
    case 48:
      // Works only while scriptVariables has entries. The state it replaces is kept in prevState.
      if ((scriptVariables.size() > 0) && (gameState != 22)) {
        prevState = gameState;
        gameState = 22;

        markPassNodes();
        resetNodeMarks();
        gridActive = false;
        sceneDirty = false;
      }
      break;
    case 35:
      useItem(1);
      break;
    case 5:
    case 53:
      // Blocked while a confirm menu, text panel, guard or dialog is active. A hovered sprite of
      // kind 3 with a real stage tag loads "/<tag>.ms" unless a script is already running, and one
      // of kind 4 opens a box. Either way a hovered sprite uses up the press. With nothing
      // hovered, a free hero does the basic attack.
      if ((confirmMenu == null) && (dialogs.size() <= 0) && (!this.scriptPaused) && (DialogManager.dialogs.size() <= 0))
      {
        if (hoveredIndex >= 0) {
          Fighter sprite = (Fighter)sprites.elementAt(hoveredIndex);
          if ((sprite.kind == 3) && (sprite.stageTag != null) && (!sprite.stageTag.equals("")) && (!sprite.stageTag.equals("-")))
          {
            String npcName = "/" + sprite.stageTag + ".ms";
            if (scriptLines.size() == 0)
              loadScript(npcName);
          }
          if (sprite.kind == 4)
            openBox(sprite);
          return;
        }

        if (!players[0].isFree())
          return;
        useSkill(0);
      }
      break;
    case 7:
      if ((dialogs.size() > 0) || (scriptLines.size() > 0)) break;
      // The menu sprite is loaded only on first use and then kept. The Menu itself is rebuilt on
      // each press.
      if (gameMenuSprite == null) {
        gameMenuSprite = new AnimSprite("/gameMenu.png", "/gameMenu.act", 1);
      }
      characterMenu = new Menu(0, 0, null, characterMenuItems, 0);
      sceneDirty = false;
      gameState = 3;
      break;
    case 6:
    }
  }
  private void useSkill(int idx) {
    if (!players[0].isFree()) {
      return;
    }
    // Action states 2 to 6 and 13 block every skill.
    if ((players[0] == null) || (players[0].action == 13) || ((players[0].action >= 2) && (players[0].action <= 6)))
      return;
    this.skillSlot = idx;

    // A press during the basic attack (state 7) moves the combo on one stage, but only after
    // frameInSequence reaches 4 and comboStep is at least 1. Stage 0 leads to stage 1 and stage 1
    // to stage 2, and each stage sets its own damage and hit values. Presses at stage 2 or later
    // change nothing.
    if ((players[0].action == 7) && (this.skillSlot == 0))
    {
      int cur = players[0].frameInSequence;
      switch (comboStage) {
      case 0:
        if ((cur >= 4) && (comboStep >= 1)) {
          players[0].frameInSequence = 0;
          comboStage++;
          comboStep = 0;
          comboSteps = 3;

          players[0].pushSpeed = 5;
        }
        break;
      case 1:
        if ((cur >= 4) && (comboStep >= 1)) {
          players[0].frameInSequence = 0;

          players[0].jumpSpeed = 15;
          players[0].riseCounter = 0;
          players[0].riseSteps = 7;
          comboStage++;
          comboStep = 0;
          comboSteps = 0;

          players[0].pushSpeed = 8;
        }
        break;
      }
      return;
    }
    if ((players[0].action == 9) || (players[0].action == 10) || (players[0].action == 11) || (players[0].action == 12))
    {
      return;
    }
    // Below a quarter of max energy an item is used automatically; with maxEnergy 200, that
    // happens at energy 49 or below. The skill still goes ahead afterwards.
    int maxEnergy = players[0].maxEnergy;
    if (players[0].energy < maxEnergy * 25 / 100) {
      useItem(1);
    }

    // Skills 1 to 4 cost the skill's energyCost in energy and start its cooldown. A skill is
    // refused when energy would go below zero or its cooldown is still running.
    if ((this.skillSlot >= 1) && (this.skillSlot <= 4)) {
      int energyLeft = players[0].energy - this.skills[(this.skillSlot - 1)].energyCost;
      if (energyLeft < 0) {
        this.messageBox.addMessageDefaultColor("\u9b54\u6cd5\u4e0d\u8db3!", players[0].originX, players[0].originY);
        return;
      }
      if (this.skillCooldowns[(this.skillSlot - 1)] > 0) {
        this.messageBox.addMessageDefaultColor("\u6280\u80fd\u51b7\u5374!", players[0].originX, players[0].originY);
        return;
      }
      Fighter p = players[0];
      int amount = this.skills[(this.skillSlot - 1)].energyCost;

      System.out.println("decMp：" + amount);
      p.energy -= amount;
      if (p.energy < 0) p.energy = 0;
      this.skillCooldowns[(this.skillSlot - 1)] = this.skills[(this.skillSlot - 1)].cooldown;
    }

    switch (this.skillSlot) {
    case 0:
      // From action state 15 the basic attack joins the combo one stage further on instead of
      // starting again at stage 0.
      if (players[0].action == 15) {
        players[0].action = 7;
        players[0].frameInSequence = 0;

        players[0].jumpSpeed = 12;
        players[0].riseCounter = 0;
        players[0].riseSteps = 5;
        comboStage++;
        comboStep = 0;
        comboSteps = 4;

        players[0].pushSpeed = 4;
        return;
      }
      players[0].action = 7;
      players[0].pushSpeed = 5;
      comboStage = 0;
      comboStep = 0;
      comboSteps = 5;
      players[0].frameInSequence = 0;
      break;
    case 1:
      players[0].clearHitList();
      battleCount = 1;
      players[0].action = 9;
      players[0].frameInSequence = 0;
      players[0].pushSpeed = 15;
      break;
    case 2:
      players[0].invulnTime = 20;
      players[0].action = 10;
      players[0].frameInSequence = 0;

      players[0].jumpSpeed = 15;
      players[0].riseCounter = 0;
      players[0].riseSteps = 4;

      Sprite.spawn(8, players[0].originX, players[0].originY, 0, players[0]);
      break;
    case 3:
      players[0].invulnTime = 20;
      players[0].clearHitList();
      players[0].action = 11;
      players[0].frameInSequence = 0;
      players[0].groundLimit = 5;
      break;
    case 4:
      players[0].action = 12;
      players[0].frameInSequence = 0;

      players[0].riseCounter = 0;
      players[0].riseSteps = 5;
    }
  }

  // entry layout: type, x, y, value, param, current frame, extra
  public static void addEffect(int type, int x, int y, int value, int param, int extra)
  {
    int[] entry = { type, x, y, value, param, 0, extra };
    effects.addElement(entry);
  }

  /**
   * The loop runs once per draw. After a removal it lowers i, so the next entry is not skipped. An
   * actor index out of range ends the whole pass, so later effects are not drawn in that frame.
   */
  private static void drawEffects(Graphics g)
  {
    for (int i = 0; i < effects.size(); i++) {
      int[] fx = (int[])effects.elementAt(i);

      switch (fx[0]) {
      case 1:
      case 3:
        int si = fx[6];

        if ((actorArray == null) || (si < 0) || (si >= actorArray.length)) return;
        if (actorArray != null) {
          AnimSprite sp = actorArray[si];
          int act = fx[4];
          int fi = fx[3];
          // Falls back to frame 0 when the sprite has no sequences, the action is out of range or
          // the step is past the end.
          int frameIdx = sp.sequences != null ? act < sp.sequences.length ? fi >= sp.sequences[act].indices.length ? 0 : sp.sequences[act].indices[fi] : 0 : 0;
          fx[5] = frameIdx;
          actorArray[si].drawPart(g, cameraX + fx[1], cameraY + fx[2], fx[5], actorArray[si].image, 0);
        }
        fx[3] += 1;
        AnimSprite cur = actorArray[si];
        // The effect is removed once its step count reaches the number of frames in its action.
        if (fx[3] >= (cur.sequences != null && fx[4] < cur.sequences.length ? cur.sequences[fx[4]].indices.length : 0)) {
          effects.removeElementAt(i--);
        }
        break;
      case 0:
        String s0 = "-" + fx[3];
        // Text is centred on the assumption of 10 pixels per character.
        drawNumberText(g, s0, cameraX + fx[1] - s0.length() * 10 / 2, cameraY + fx[2], 2);

        // Types 0 and 5 take turns. Starting at type 0 with fx[4] 0, the text is drawn in style 2,
        // style 1, then style 2 again. Then, as type 5, it rises by fx[6] each frame while fx[6]
        // counts down to 0.
        fx[0] = 5;
        fx[4] += 1;
        break;
      case 4:
        if (missImage != null) {
          drawImageAt(g, missImage, fx[1] + cameraX, fx[2] + cameraY);
        }
        // Rises by a shrinking step. Starting at 6, it moves 6, 4 and then 2 pixels, and is
        // removed when the step reaches 0.
        fx[2] -= fx[3];
        fx[3] -= 2;
        if (fx[3] <= 0) {
          effects.removeElementAt(i--);
        }
        break;
      case 2:
        if (critImage != null) {
          drawImageAt(g, critImage, fx[1] - critImage.getWidth() / 2 + cameraX, fx[2] - critImage.getHeight() / 2 + cameraY);
        }

        // fx[3] is a lifetime in frames for the centred image.
        fx[3] -= 1;
        if (fx[3] <= 0) {
          effects.removeElementAt(i--);
        }
        break;
      case 5:
        String s5 = "-" + fx[3];
        drawNumberText(g, s5, cameraX + fx[1] - s5.length() * 10 / 2, cameraY + fx[2], 1);

        if (fx[4] >= 2) {
          fx[2] -= fx[6];
          fx[6] -= 1;
          if (fx[6] <= 0) effects.removeElementAt(i--); 
        }
        else
        {
          fx[0] = 0;
          fx[4] += 1;
        }break;
      case 6:
        String s6 = "-" + fx[3];
        drawNumberText(g, s6, cameraX + fx[1] - s6.length() * 10 / 2, cameraY + fx[2], 3);

        fx[2] -= fx[6];
        fx[6] -= 1;
        if (fx[6] <= 0)
          effects.removeElementAt(i--);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Moves volume by 10 down (keys 3 or 52) or up (keys 4 or 54) and keeps it between 0 and 100;
   * other keys only re-apply the bounds.
   */
  private static void adjustVolume(int k)
  {
    switch (k) {
    default:
      break;
    case 3:
    case 52:
      volume -= 10;
      break;
    case 4:
    case 54:
      volume += 10;
    }

    if (volume < 0) volume = 0;
    if (volume > 100) volume = 100;
  }

  private static int maxOf(int a, int b)
  {
    return a > b ? a : b;
  }

  private static int minOf(int a, int b) {
    return a > b ? b : a;
  }

    /**
     * Written as the last int of the ACT4_NAME record.
     */
    static int selectedIndex;
    /**
     * Drawn above the selected inventory slot, bobbing one pixel with frameCounter % 2.
     */
    private Image indexImage;            // 选中槽位标记图
    /**
     * A null slot counts as empty and is saved as a single -1 int.
     */
    static EquipmentInfo[] equipped;             // 已装备槽位数组
    private AnimSprite armSprite;          // 装备图标动画
    /**
     * Created lazily on page 3; the frame that creates it draws nothing, and drawing starts on the
     * next frame.
     */
    private static AnimSprite activeBox;
    /**
     * Built on the first draw of page 3 and drawn on later frames; it is set to null when page 3
     * is left, so returning rebuilds it with fresh text.
     */
    private ScrollText pageText;        // 说明文本滚动框
    /**
     * Built lazily on page 4 and dropped as soon as another page is drawn.
     */
    private static Menu pauseMenu;        // 系统子菜单实例
    /**
     * Saved as one int per entry, in array order. resetLevel recreates this with five entries,
     * each set to Integer.MAX_VALUE, before the save is read into it.
     */
    private static int[] colorIndexes;
    static int skillPoints;
    /**
     * Counts fighters of kind 1 spawned by command 3; command 9 resets it to 0 on a scene change.
     */
    static int enemyCount;
    /**
     * cacheKeys and cacheValues are parallel arrays; entries 0 to cacheCount-1 are valid.
     */
    private static byte cacheCount;              // 字符串缓存已用条目数
    private static String[] cacheKeys;             // 缓存键名数组
    private static String[][] cacheValues;              // 缓存值数组
    /**
     * Used modulo 4 for the character's walk frame and modulo 2 for one-pixel bobbing of markers
     * and arrows.
     */
    static int frameCounter;              // 全局帧计数器
    /**
     * Set outright by command 26 and lowered by command 49, which clamps the result at 0.
     */
    static int gold;                       // 玩家金币
    /**
     * playMusic returns at once unless this is true.
     */
    static boolean musicOn;
    
    /**
     * 主菜单渲染 — 按当前选中页绘制各分页内容
     */
    private void drawMenu(Graphics g) {
        // Nothing is drawn while any dialog is queued, so dialogs always cover the menu.
        if (DialogManager.dialogs.size() > 0) return;
        
        // 所有资源必须就绪
        if (gameMenuSprite == null || characterMenu == null || gameMenuSprite.image == null) return;
        
        // All part boxes from gameMenuSprite are offsets from the screen centre, so every draw
        // adds cx and cy.
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;
        int frame = characterMenu.selectedIndex;
        
        // Example: selectedIndex 2 and skillIndex 1 give sequence 7, which the team cases below
        // handle; without state 12 the sequence equals the menu index.
        if (gameState == 12) frame = characterMenu.selectedIndex + skillIndex + 4;
        gameMenuSprite.setSequence(frame);
        gameMenuSprite.draw(g, cx, cy);
        
        // 子菜单生命周期管理
        if (frame != 4 && pauseMenu != null) pauseMenu = null;
        // Keeps the team selection at entry 0 whenever that page is left outside state 12.
        if (frame != 2 && gameState != 12) skillIndex = 0;
        if (frame != 1 && itemMenu != null) itemMenu = null;
        // Leaving page 3 rewinds its index and drops the scroll text so the next visit starts from
        // the first entry.
        if (frame != 3 && pageText != null) {
            helpPage = 0;
            pageText = null;
        }
        
        ShortRect box = null;
        switch (frame) {
            case 0:
                box = gameMenuSprite.getPartBox(41);
                // Player 0 is drawn at part box 41 with a walk frame cycling 0 to 3; boxes 63-65
                // put text inside the box, while boxes 58-62 put it to the right of the box (left
                // + right + 3).
                players[0].drawAt(g, cx + box.left, cy + box.top + 30, frameCounter % 4, players[0].facing, 0);
                box = gameMenuSprite.getPartBox(63);
                drawNumberText(g, "" + players[0].level,
                    cx + box.left + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(64);
                drawNumberText(g, "" + players[0].exp,
                    cx + box.left + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(65);
                drawNumberText(g, "" + gold,
                    cx + box.left + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(58);
                drawNumberText(g, players[0].hp + "/" + players[0].maxHp,
                    cx + box.left + box.right + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(59);
                drawNumberText(g, players[0].energy + "/" + players[0].maxEnergy,
                    cx + box.left + box.right + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(60);
                drawNumberText(g, "" + players[0].attackPower,
                    cx + box.left + box.right + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(61);
                drawNumberText(g, "" + players[0].defensePower,
                    cx + box.left + box.right + 3, cy + box.top, 3);
                box = gameMenuSprite.getPartBox(62);
                drawNumberText(g, "" + players[0].critChance,
                    cx + box.left + box.right + 3, cy + box.top, 3);
                break;
                
            case 1:  // 物品列表
                // 绘制金币
                box = gameMenuSprite.getPartBox(56);
                drawNumberText(g, "" + gold,
                    cx + box.left + 3, cy + box.top, 3);
                
                // 懒加载装备图标动画
                if (armSprite == null) armSprite = new AnimSprite("/arm.png", "/arm.act", 0);
                
                // 懒加载物品菜单
                if (itemMenu == null) openUseMenu(characterMenu,"0+1+2+3+4+5+6+7+8+9+10+11+12+13");
                
                // Skipped when openUseMenu did not produce a menu.
                if (itemMenu != null) {
                    // 滚动窗口: 跟随选中项的行位移
                    int start = 0;
                    // The 21-slot window moves in steps of 7: selectedIndex 20 gives start 0, 21
                    // to 27 give 7, and 28 gives 14.
                    if (itemMenu.selectedIndex >= 21) {
                        start = 7 * ((itemMenu.selectedIndex - 21) / 7 + 1);
                    }
                    // The window end is clipped to the inventory size, so a short list draws only
                    // its real entries.
                    int end = start + 21;
                    if (inventory.size() < end) end = inventory.size();
                    if (end > inventory.size()) end = inventory.size();
                    
                    for (int i = start; i < end; i++) {
                        EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
                        if (item == null) continue;
                        // Window positions 0 to 20 map to part boxes 63 to 83, whatever the
                        // absolute index.
                        ShortRect slot = gameMenuSprite.getPartBox(i + 63 - start);
                        ShortRect icon = armSprite.getFrame(item.iconFrame);
                        // A missing icon frame counts as size 0, so the icon is placed from the
                        // slot's centre without an offset.
                        short iw = 0, ih = 0;
                        if (icon != null) {
                            iw = icon.right;
                            ih = icon.bottom;
                        }
                        armSprite.drawFrame(g, cx + slot.left + (slot.right - iw) / 2,
                            cy + slot.top + (slot.bottom - ih + 2) / 2, item.iconFrame, 0);
                        drawNumberText(g, "" + item.count,
                            cx + slot.left + 1, cy + slot.top + 1, 3);
                    }
                    
                    // 物品详情面板
                    if (itemMenu != null && gameState == 13) {
                        // The item comes from the absolute selectedIndex, while the marker box
                        // below uses selectedIndex - start to stay inside the visible window.
                        EquipmentInfo selItem = (EquipmentInfo) inventory.elementAt(itemMenu.selectedIndex);
                        box = gameMenuSprite.getPartBox(54);
                        drawString(g, selItem.name, cx + box.left + 3, cy + box.top, 0);
                        
                        // 选中槽位标记
                        box = gameMenuSprite.getPartBox(63 + itemMenu.selectedIndex - start);
                        int px = cx + box.left + 10;
                        int py = cy + box.top + 30;
                        g.drawImage(indexImage, px, py - 20 + frameCounter % 2, 0);
                        
                        // 描述面板(滚动文本)
                        drawFrameBox(g, cx - 65 - 3, py - 3, 137, 105);
                        box = gameMenuSprite.getPartBox(60);
                        // When no panel exists yet, this frame only calls showDetails(130) and
                        // starts scrolling EquipmentInfo.panel with a 130×100 view; the text first
                        // appears on the next frame.
                        if (EquipmentInfo.panel != null) {
                            EquipmentInfo.panel.drawText(g, cx - 65, py);
                        } else {
                            selItem.showDetails(130);
                            EquipmentInfo.panel.startScroll(true, 130, 100);
                        }
                    }
                }
                break;
                
            // Because state 12 adds skillIndex + 4 to the menu index, these cases cover the plain
            // team page 2 and the shifted values 6 to 9.
            case 2:
            case 7:
            case 6:
            case 9:
            case 8:
                box = gameMenuSprite.getPartBox(46);
                drawNumberText(g, "" + skillPoints,
                    cx + box.left + box.right + 3, cy + box.top, 3);
                
                // 4名队员的数值
                box = gameMenuSprite.getPartBox(63);
                // level of the first four skills entries is printed in boxes 63 to 66.
                drawNumberText(g, "" + skills[0].level,
                    cx + box.left + 3, cy + box.top + 3, 3);
                box = gameMenuSprite.getPartBox(64);
                drawNumberText(g, "" + skills[1].level,
                    cx + box.left + 3, cy + box.top + 3, 3);
                box = gameMenuSprite.getPartBox(65);
                drawNumberText(g, "" + skills[2].level,
                    cx + box.left + 3, cy + box.top + 3, 3);
                box = gameMenuSprite.getPartBox(66);
                drawNumberText(g, "" + skills[3].level,
                    cx + box.left + 3, cy + box.top + 3, 3);
                
                // In state 12 the entry at skillIndex is detailed: column 2 of database row
                // skillIndex, then attackBonus, defenseBonus and stat11 prefixed with "^", then
                // damagePercent, energyCost and upgradeCost.
                if (gameState == 12) {
                    // 选中队员的详细属性
                    box = gameMenuSprite.getPartBox(73);
                    drawNumberText(g, "" + ItemStats.database.getRawValue(skillIndex, 2),
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(79);
                    drawNumberText(g, "^" + skills[skillIndex].attackBonus,
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(80);
                    drawNumberText(g, "^" + skills[skillIndex].defenseBonus,
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(81);
                    drawNumberText(g, "^" + skills[skillIndex].stat11,
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(67);
                    drawNumberText(g, "" + skills[skillIndex].damagePercent,
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    
                    box = gameMenuSprite.getPartBox(68);
                    drawNumberText(g, "" + skills[skillIndex].energyCost,
                        cx + box.left + box.right + 3, cy + box.top, 3);
                    // The name uses box 68 still held in box and is drawn one line height plus 3
                    // pixels above it.
                    String name = ItemStats.database.getCell(0, skillIndex);
                    drawString(g, name, cx + box.left, cy + box.top - lineHeight - 3, 0);
                    
                    box = gameMenuSprite.getPartBox(69);
                    drawNumberText(g, "" + skills[skillIndex].upgradeCost,
                        cx + box.left + box.right + 3, cy + box.top, 3);
                } else {
                    // Outside state 12, the names from getCell(0, i) for i = 0 to 3 fill boxes 59
                    // to 62.
                    box = gameMenuSprite.getPartBox(59);
                    drawString(g, ItemStats.database.getCell(0, 0), cx + box.left + box.right + 3,
                        cy + box.top, 0);
                    box = gameMenuSprite.getPartBox(60);
                    drawString(g, ItemStats.database.getCell(0, 1), cx + box.left + box.right + 3,
                        cy + box.top, 0);
                    box = gameMenuSprite.getPartBox(61);
                    drawString(g, ItemStats.database.getCell(0, 2), cx + box.left + box.right + 3,
                        cy + box.top, 0);
                    box = gameMenuSprite.getPartBox(62);
                    drawString(g, ItemStats.database.getCell(0, 3), cx + box.left + box.right + 3,
                        cy + box.top, 0);
                }
                break;
                
            case 3:
                box = gameMenuSprite.getPartBox(49);
                // The first visit only creates the sprite; it is drawn from the next frame on.
                if (activeBox == null) {
                    activeBox = new AnimSprite("/gp.png", "/gp.act", 0);
                } else {
                    activeBox.setSequence(helpPage);
                    activeBox.draw(g, cx + box.left + 3, cy + box.top + 3);
                }
                
                // 类型名称
                box = gameMenuSprite.getPartBox(45);
                String typeName = npcTable.getCell(0, helpPage);
                g.setColor(0xFFFFFF);
                // The x position centres the name on box.left + box.right, the same half-width
                // reading of box.right that the arrows use with right << 1.
                drawString(g, typeName, cx + box.left + box.right - getStringWidth(typeName) / 2, 
                    cy + box.top + 3, 0);
                
                // 详情
                box = gameMenuSprite.getPartBox(58);
                String details = npcTable.getCell(1, helpPage);
                if (pageText == null) {
                    // Width is twice box.right minus 30; for box.right 60 this gives 90 pixels,
                    // and the view height is box.bottom - 6, scrolling at speed 1.
                    pageText = new ScrollText(details, (box.right << 1) - 30);
                    if (pageText != null) {
                        pageText.startScroll(true, (box.right << 1) - 30, box.bottom - 6);
                        pageText.setScrollSpeed(1);
                    }
                } else {
                    pageText.drawText(g, cx + box.left + 3, cy + box.top + 3);
                }
                
                // 左右箭头(state 16 时闪动)
                if (gameState == 16) {
                    box = gameMenuSprite.getPartBox(45);
                    gameMenuSprite.drawFrame(g, cx + box.left - 3 - 10 + frameCounter % 2,
                        cy + box.top + 3, 45, 2);
                    gameMenuSprite.drawFrame(g, cx + box.left + (box.right << 1) + 5 - frameCounter % 2,
                        cy + box.top + 3, 45, 0);
                }
                break;
                
            // The menu is 140 pixels wide and centred: with screenWidth 240, x is 50; it sits 10
            // pixels below box 45 with the cursor hidden.
            case 4:  // 系统菜单
                if (pauseMenu == null) {
                    box = gameMenuSprite.getPartBox(45);
                    pauseMenu = new Menu(0, 0, null, systemMenuItems, 140 / systemMenuItems.length);
                    if (pauseMenu != null) {
                        pauseMenu.width = 140;
                        pauseMenu.x = (screenWidth - pauseMenu.width) / 2;
                        pauseMenu.y = cy + box.top + 10;
                        pauseMenu.rowHeight = (byte) (140 / pauseMenu.items.length);
                        pauseMenu.showCursor = false;
                    }
                }
                if (pauseMenu != null) pauseMenu.paint(g);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * 切换播放文件 — 关闭当前播放器并以新文件重新创建
     */
    private void playMusic(String filename, int channel) {
        // With musicOn false the current sound keeps playing unchanged.
        if (!musicOn) return;
        
        // All replacement happens inside this branch, so with no current controller the call
        // changes nothing.
        if (soundPlayer != null) {
            // The old player is stopped, closed and both references cleared before the new
            // SoundPlayer is built from the new file.
            soundPlayer.stop();
            soundPlayer.player.close();
            soundPlayer.player = null;
            soundPlayer = null;
            
            // 创建新的播放器实例
            soundPlayer = new SoundPlayer(filename);
            
            // 小于1时按 -1 播放
            if (channel < 1) {
                soundPlayer.play(-1);
            } else {
                soundPlayer.play(channel);
            }
        }
    }
    
    /**
     * 打开宝箱 — 玩家拾取逻辑
     */
    private void openBox(Fighter chest) {
        // flagId is the chest index passed to getFlag and clearFlag.
        int idx = chest.flagId;
        // A chest with nothing left only shows the empty message for 10 and returns.
        if (getFlag(idx) == 0) {
            addDialog("\u7bb1\u5b50\u5df2\u7a7a", 10);
            return;
        }
        
        // A contentCount of 0 or less means no key is needed; a positive value is the key's item
        // id.
        if (chest.contentCount <= 0) {
            // 普通宝箱: 金币 + 道具
            String[] loot = splitTextToString(chest.content, 9999, '*');
            for (int i = 0; i < loot.length; i++) {
                int v = parseInt(loot[i]);
                if (v < 0) {
                    gold += Math.abs(v);
                    addDialog("\u83b7\u5f97\u91d1\u94b1" + Math.abs(v), 10);
                } else {
                    addItem(v);
                    addDialog("\u83b7\u5f97" + EquipmentInfo.database.getCell(0, v), 10);
                }
            }
            // Runs only after the loot loop, so every entry is granted before the chest's flag is
            // toggled.
            clearFlag(idx, 0);  // 标记宝箱已开
            chest.faceDirection = 1;
            return;
        }
        
        // 带锁宝箱: 检查钥匙
        EquipmentInfo key = new EquipmentInfo(chest.contentCount);
        // The key is only counted; its stack is not reduced here.
        if (countItem(chest.contentCount) > 0) {
            addDialog("\u4f7f\u7528" + key.name, 10);
            String[] loot = splitTextToString(chest.content, 9999, '*');
            for (int i = 0; i < loot.length; i++) {
                int v = parseInt(loot[i]);
                if (v < 0) {
                    gold += Math.abs(v);
                    addDialog("\u83b7\u5f97\u91d1\u94b1" + Math.abs(v), 10);
                } else {
                    addItem(v);
                    addDialog("\u83b7\u5f97" + EquipmentInfo.database.getCell(0, v), 10);
                }
            }
            clearFlag(idx, 0);
            chest.faceDirection = 1;
        } else {
            // Without the key the chest and its flag stay unchanged.
            addDialog("\u7f3a\u5c11" + key.name, 10);
        }
    }
    
    /**
     * 物品计数
     */
    private static int countItem(int id) {
        // Returns the count of the first entry with a matching id, so a duplicate id later in
        // the list is never counted; an absent id gives 0.
        for (int i = 0; i < inventory.size(); i++) {
            EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
            if (item.id == id) return item.count;
        }
        return 0;
    }
    
    /**
     * 加载文本数据文件并返回(跳过前6字节)
     */
    private static String loadText(String filename) {
        // The first 6 bytes are a header and the rest is decoded as UTF-8; a missing resource
        // returns null.
        byte[] data = readResource(filename);
        if (data == null) return null;
        
        String result = null;
        try {
            // Data shorter than 6 bytes makes this throw, which is caught, so the method prints
            // "!" and the filename and returns null.
            result = new String(data, 6, data.length - 6, "UTF-8");
        } catch (Exception e) {
            System.out.println("!" + filename);
        }
        return result;
    }
    
    /**
     * 字符串缓存入口 — 查找或加载
     */
    public static String[] getStrings(String filename) {
        // 检查缓存命中
        for (int i = 0; i < cacheCount; i++) {
            // A linear search by filename; a hit returns the same array object each time, so
            // callers share it.
            if (filename.equals(cacheKeys[i])) return cacheValues[i];
        }
        
        // 缓存未命中: 加载并追加
        String[] content;
        // A null parse result is not cached, so a missing file is retried on the next call.
        if ((content = parseStrings(filename)) != null) {
            cacheKeys[cacheCount] = filename;
            cacheValues[cacheCount] = content;
            cacheCount++;
            return cacheValues[cacheCount - 1];
        }
        return null;
    }
    
    /**
     * 解析字符串数据
     * 规则: 每个条目以 '|' 结尾
     */
    private static String[] parseStrings(String filename) {
        String[] result = null;
        // Every entry must end with '|': "a|bc|" gives two entries, "a" and "bc", and text after
        // the last '|' is dropped.
        char delim = 124;  // 分隔符'|'
        try {
            String content = loadText(filename);
            if (content == null) return null;
            
            // 统计条目数
            int count = 0;
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) == delim) count++;
            }
            
            // One slot per delimiter, filled by splitFields in single-field mode.
            result = new String[count];
            splitFields(content, result, null, null, null, delim);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 按键释放 — 清除对应按键状态
     */
    public final void keyReleased(int key) {
        // Each flag is cleared for either of two mapped codes, except debugMode, which only 49
        // clears.
        int k = mapKeyToIndex(key);
        switch (k) {
            case 49:
                num1Pressed = false;
                break;
                
            case 5:
            case 53:
                firePressed = false;
                break;
                
            case 4:
            case 54:
                rightPressed = false;
                break;
                
            case 3:
            case 52:
                leftPressed = false;
                break;
                
            case 1:
            case 50:
                upPressed = false;
                break;
                
            case 2:
            case 56:
                downPressed = false;
                break;
        }
    }

    /**
     * 读取设置存档(ACT4_SET)
     */
    private static void loadData() {
        try {
            // The store is created if absent; when it has no records the fields keep their current
            // values.
            RecordStore rs = RecordStore.openRecordStore("ACT4_SET", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            
            byte[] buf = rs.getRecord(1);
            rs.closeRecordStore();
            
            ByteArrayInputStream bin = new ByteArrayInputStream(buf);
            DataInputStream din = new DataInputStream(bin);
            
            // The first int of record 1 is read and discarded; volume and then flags.length
            // ints follow.
            din.readInt();
            volume = din.readInt();
            
            for (int i = 0; i < flags.length; i++) {
                flags[i] = din.readInt();
            }
            
            din.close();
            bin.close();
        } catch (Exception ex) {
            // If the record is shorter than expected, values read before the failure stay
            // assigned.
            ex.printStackTrace();
        }
    }

    /** Writes the settings record ACT4_SET in the layout loadData reads: music, volume, flags. */
    private static void saveSettings() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(musicOn ? 1 : 0);
            dout.writeInt(volume);
            for (int i = 0; i < flags.length; i++) {
                dout.writeInt(flags[i]);
            }
            byte[] buf = bout.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("ACT4_SET", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(1, buf, 0, buf.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 保存游戏数据(ACT4_NAME)
     * 顺序: 特效 → 主角 → 队员 → 装备 → 背包 → 颜色索引 → 任务 → 选中索引
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            
            // Script variables come first with no leading count, so their number must be known when
            // the record is read back.
            for (int i = 0; i < scriptVariables.size(); i++) {
                LabelEntry entry = (LabelEntry) scriptVariables.elementAt(i);
                dout.writeInt(entry.value);
                dout.writeInt(entry.count);
            }
            
            // 主角属性
            dout.writeInt(players[0].hp);
            // Twelve player stats go in a fixed order, followed by skillPoints.
            dout.writeInt(players[0].maxHp);
            dout.writeInt(players[0].energy);
            dout.writeInt(players[0].maxEnergy);
            dout.writeInt(players[0].attackPower);
            dout.writeInt(players[0].defensePower);
            dout.writeInt(players[0].agility);
            dout.writeInt(players[0].luck);
            dout.writeInt(players[0].critChance);
            dout.writeInt(players[0].dodgeChance);
            dout.writeInt(players[0].level);
            dout.writeInt(players[0].exp);
            dout.writeInt(skillPoints);  
            // 队员数据
            for (int i = 0; i < skills.length; i++) {
                dout.writeInt(skills[i].damagePercent);
                dout.writeInt(skills[i].energyCost);
                dout.writeInt(skills[i].upgradeCost);
                dout.writeInt(skills[i].level);
            }

            // 装备数据(空槽位写 -1)
            for (int i = 0; i < equipped.length; i++) {
                // Slots have variable length: -1 alone for empty, or the id int plus enhanceLevel
                // and rankIndex bytes.
                if (equipped[i] == null) {
                    dout.writeInt(-1);
                } else {
                    dout.writeInt(equipped[i].id);
                    dout.writeByte(equipped[i].enhanceLevel);
                    dout.writeByte(equipped[i].rankIndex);
                }
            }
            // 背包列表(动态大小)
            dout.writeInt(inventory.size());
            for (int i = 0; i < inventory.size(); i++) {
                EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
                dout.writeInt(item.id);
                dout.writeInt(item.count);
                dout.writeByte(item.enhanceLevel);
                dout.writeByte(item.rankIndex);
            }
            // 颜色索引(每项4B)
            for (int i = 0; i < colorIndexes.length; i++) {
                dout.writeInt(colorIndexes[i]);
            }
            // 任务列表
            dout.writeInt(Quest.activeQuests.size());
            for (int i = 0; i < Quest.activeQuests.size(); i++) {
                // Only the first int of each quest array is saved.
                int[] q = (int[]) Quest.activeQuests.elementAt(i);
                dout.writeInt(q[0]);
            }
            dout.writeInt(selectedIndex);
            
            // 写入RecordStore
            RecordStore rs = RecordStore.openRecordStore("ACT4_NAME", true);
            // Record 1 is overwritten when it exists, so the store keeps a single save record.
            // The store is closed even when the write fails.
            try {
                if (rs.getNumRecords() > 0) {
                    // 覆盖第一条记录
                    rs.setRecord(1, bout.toByteArray(), 0, bout.toByteArray().length);
                } else {
                    // 写入新记录
                    rs.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
                }
            } finally {
                rs.closeRecordStore();
            }
            // The streams are closed after the store is written; the bytes were already taken with
            // toByteArray.
            dout.close();
            bout.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 分割字段(1-4个字段)
     * @param data 待分割数据
     * @param f0 字段0(必选)
     * @param f1 字段1(可选)
     * @param f2 字段2(可选)
     * @param f3 字段3(可选)
     * @param delim 分隔符
     */
    public static void splitFields(String data, 
            String[] f0, String[] f1, String[] f2, String[] f3, char delim) {
        // 根据传入数组确定字段数(1-4个)
        int numFields = 4;  // 默认值
        // The field count follows the trailing null arrays: f0 only gives 1, f0 and f1 give 2,
        // three arrays give 3, and all four give 4.
        if (f1 == null && f2 == null && f3 == null) {
            numFields = 1;
        } else if (f2 == null && f3 == null) {
            numFields = 2;
        } else if (f3 == null) {
            numFields = 3;
        }
        
        int fieldIdx = 0;
        int start = 0;
        int lineIdx = 0;
        
        // Values end at each delimiter and go round-robin into f0[line], f1[line] and so on; with
        // two fields, "a|b|c|d|" gives f0 = {a, c} and f1 = {b, d}.
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == delim) {
                // 提取字段值
                switch (fieldIdx) {
                    case 0: f0[lineIdx] = new String(data.substring(start, i)); break;
                    case 1: f1[lineIdx] = new String(data.substring(start, i)); break;
                    case 2: f2[lineIdx] = new String(data.substring(start, i)); break;
                    case 3: f3[lineIdx] = new String(data.substring(start, i)); break;
                }
                
                // 移动到下一个字段
                fieldIdx++;
                // After numFields values the line index advances, so each array needs one slot per
                // complete line.
                if (fieldIdx >= numFields) {
                    fieldIdx = 0;
                    lineIdx++;
                }
                
                // 更新起始位置为分隔符之后
                start = i + 1;
            }
        }
    }


   static int hitCount;
   private int pulseWidth;
   private int wipeColumn;
   private int[] columnOffsets;
   private byte wipeMode;
   private byte wipeNextState = -1;
   private boolean arrowVisible;
   private int arrowWidth;
   private byte arrowMode;

   // Restores saved progress from the record store; returns false when nothing was saved or reading fails.
   private boolean loadSaveData() {
      try {
         RecordStore store = RecordStore.openRecordStore("ACT4_NAME", true);
         // The store is created if it is absent, so a first run finds zero records and reports
         // nothing saved.
         if(store.getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         } else {
            // All progress lives in record 1, read in a single fixed order that must match
            // whatever wrote it.
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            int i = 0;

            // Each scriptVariables entry is read first as a value and count pair, in list order;
            // only after the last entry does the loop fall through to the fixed fields.
            while(true) {
               LabelEntry entry;
               if(i >= scriptVariables.size()) {
                  players[0].hp = in.readInt();
                  players[0].maxHp = in.readInt();
                  players[0].energy = in.readInt();
                  players[0].maxEnergy = in.readInt();
                  players[0].attackPower = in.readInt();
                  players[0].defensePower = in.readInt();
                  players[0].agility = in.readInt();
                  players[0].luck = in.readInt();
                  players[0].critChance = in.readInt();
                  players[0].dodgeChance = in.readInt();
                  players[0].level = in.readInt();
                  players[0].exp = in.readInt();
                  skillPoints = in.readInt();

                  // Four ints are read per skill, in the order damagePercent, energyCost,
                  // upgradeCost, level.
                  for(i = 0; i < this.skills.length; ++i) {
                     this.skills[i].damagePercent = in.readInt();
                     this.skills[i].energyCost = in.readInt();
                     this.skills[i].upgradeCost = in.readInt();
                     this.skills[i].level = in.readInt();
                  }

                  for(i = 0; i < equipped.length; ++i) {
                     int itemId;
                     // An id of -1 marks an empty slot with no bytes after it, and that slot is
                     // left unchanged.
                     if((itemId = in.readInt()) != -1) {
                        equipped[i] = new EquipmentInfo(itemId);
                        equipped[i].enhanceLevel = in.readByte();
                        equipped[i].rankIndex = in.readByte();
                        equipped[i].refreshStats();
                     }
                  }

                  int inventoryCount = in.readInt();

                  // Loaded items are appended to the existing inventory, and refreshStats runs
                  // only after enhance level and rank are set.
                  for(int j = 0; j < inventoryCount; ++j) {
                     EquipmentInfo item = new EquipmentInfo(in.readInt());
                     item.count = in.readInt();
                     item.enhanceLevel = in.readByte();
                     item.rankIndex = in.readByte();
                     item.refreshStats();
                     inventory.addElement(item);
                  }

                  for(i = 0; i < colorIndexes.length; ++i) {
                     colorIndexes[i] = in.readInt();
                  }

                  int questCount = in.readInt();

                  for(int j = 0; j < questCount; ++j) {
                     // Each active quest is kept as a one-element int array.
                     int[] quest = new int[]{in.readInt()};
                     Quest.activeQuests.addElement(quest);
                  }

                  selectedIndex = in.readInt();
                  in.close();
                  byteStream.close();
                  return true;
               }

               (entry = (LabelEntry)scriptVariables.elementAt(i)).value = in.readInt();
               entry.count = in.readInt();
               ++i;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private void drawBorderPulse(Graphics graphics) {
      // hitCount 1 starts the pulse, and pulseWidth is the band thickness. The thickness
      // goes 3, 4, 5 and then shrinks 4, 3, 2, 1, 0, after which hitCount becomes -1 and drawing
      // stops.
      if(hitCount > 0) {
         switch(hitCount) {
         case 1:
            hitCount = 2;
            this.pulseWidth = 3;
            break;
         case 2:
            ++this.pulseWidth;
            if(this.pulseWidth >= 5) {
               hitCount = 3;
            }
            break;
         case 3:
            --this.pulseWidth;
            if(this.pulseWidth <= 0) {
               hitCount = -1;
            }
         }

         // 16711680 is the RGB value 0xFF0000, pure red.
         graphics.setColor(16711680);

         for(int line = 0; line < this.pulseWidth; ++line) {
            graphics.drawLine(0, line, screenWidth, line);
            graphics.drawLine(0, screenHeight - 1 - line, screenWidth, screenHeight - 1 - line);
            graphics.drawLine(line, 0, line, screenHeight);
            graphics.drawLine(screenWidth - 1 - line, 0, screenWidth - 1 - line, screenHeight);
         }

      }
   }

   /**
    * In mode 1 every column starts with offset 20, which draws a black bar of width 0, and the
    * black then grows. In mode 0 the columns start fully black and shrink. A nonzero nextState in
    * mode 1 parks gameState at -100 until the wipe ends.
    */
   private void startWipe(int mode, int nextState) {
      this.busy = true;
      this.wipeMode = (byte)mode;
      this.wipeNextState = -1;
      if(this.wipeMode == 1 && nextState != 0) {
         this.wipeNextState = (byte)nextState;
         gameState = -100;
      }

      // There is one 20-pixel column per step plus one for the remainder, so a 240-pixel width
      // gives 13 columns.
      int columns = screenWidth / 20 + 1;
      this.columnOffsets = new int[columns];

      for(int col = 0; col < this.columnOffsets.length; ++col) {
         this.columnOffsets[col] = 0;
         if(this.wipeMode == 1) {
            this.columnOffsets[col] = 20;
         }
      }

      // wipeColumn is the number of columns already animating: in mode 1 they start from the left,
      // in mode 0 from the right.
      this.wipeColumn = columns - 1;
      if(this.wipeMode == 1) {
         this.wipeColumn = 1;
      }

   }

   // Column wipe transition: mode 1 opens the screen column by column, mode 0 closes it.
   private void drawWipe(Graphics graphics) {
      if(this.busy) {
         int columns = screenWidth / 20 + 1;
         graphics.setColor(0);

         for(int col = 0; col < columns; ++col) {
            graphics.fillRect(col * 20, 0, 20 - this.columnOffsets[col], screenHeight);
         }

         int col;
         if(this.wipeMode == 1) {
            // Each offset drops by 3 per frame. Reaching 14 (20, 17, 14) starts the next column,
            // so columns begin two frames apart.
            for(col = 0; col < this.wipeColumn; ++col) {
               this.columnOffsets[col] -= 3;
               if(this.columnOffsets[col] <= 0) {
                  this.columnOffsets[col] = 0;
               }

               if(this.columnOffsets[col] == 14) {
                  ++this.wipeColumn;
               }

               if(this.wipeColumn >= columns) {
                  this.wipeColumn = columns;
                  // The wipe ends only when the last column reaches 0 (20, 17, …, 2, then clamped
                  // to 0), after which the pending state is applied.
                  if(this.columnOffsets[col] <= 0 && col == columns - 1) {
                     this.busy = false;
                     if(scriptWait == 1) {
                        scriptWait = 0;
                     }

                     if(this.wipeNextState != -1) {
                        gameState = this.wipeNextState;
                     }
                  }
               }
            }
         }

         if(this.wipeMode == 0) {
            // Columns are handled right to left. An offset reaching 6 (0, 3, 6) starts the column
            // to its left, and the wipe finishes when column 0 reaches 20.
            for(col = columns - 1; col >= this.wipeColumn; --col) {
               this.columnOffsets[col] += 3;
               if(this.columnOffsets[col] >= 20) {
                  this.columnOffsets[col] = 20;
               }

               if(this.columnOffsets[col] == 6) {
                  --this.wipeColumn;
               }

               if(this.wipeColumn <= 0) {
                  this.wipeColumn = 0;
                  if(this.columnOffsets[col] >= 20 && col == 0) {
                     this.busy = false;
                     if(scriptWait == 1) {
                        scriptWait = 0;
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * arrowWidth is the slide distance. The top row is drawn at arrowWidth - width so that it
    * descends into view, and the bottom row is drawn with transform 1, a vertical flip, rising
    * from screenHeight.
    */
   private void drawScrollingBackdrop(Graphics graphics) {
      if(this.arrowVisible && this.arrowImage != null) {
         int width = this.arrowImage.getWidth();
         int tiles = screenWidth / width + 1;

         int tile;
         for(tile = 0; tile < tiles; ++tile) {
            drawImageAt(graphics, this.arrowImage, tile * width, -width + this.arrowWidth);
         }

         for(tile = 0; tile < tiles; ++tile) {
            graphics.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 1, tile * width, screenHeight - this.arrowWidth, 0);
         }

         // Mode 0 slides in 5 pixels per frame and holds at the image width; for a 30-pixel image
         // that takes six frames. Any other mode slides out and releases the image once it reaches
         // 0.
         if(this.arrowMode == 0) {
            this.arrowWidth += 5;
            if(this.arrowWidth >= width) {
               this.arrowWidth = width;
            }

         } else {
            this.arrowWidth -= 5;
            if(this.arrowWidth <= 0) {
               this.arrowWidth = 0;
               this.arrowVisible = false;
               this.arrowImage = null;
            }

         }
      }
   }

	/*
	 * Draws every screen of the game and also advances most per-frame game logic, because paint both
	 * updates state and renders it. paint clears the screen, then branches on gameState: splash,
	 * title, loading, about, options, credits, dialogs, the slot animation, and a large shared branch
	 * for play and in-game menus. That branch updates sprites, scrolls the view, depth-sorts and draws
	 * fighters and effects, ticks buffs, regeneration and timers, and layers HUD, menus and popups on
	 * top. Much of this state is static and shared with other classes: sprites, players, gameState and
	 * the camera offsets. Every paint except state 29 and the orientation notice ends with common
	 * overlays, resetGameFlags, the frame counter increment, the guard countdown and the touch ripple.
	 */
    private static Menu extraMenu;
    private static Menu listMenu;
    private static ScrollTextPanel helpText;
    private ScrollTextPanel itemInfoPanel;
    private static Image backgroundImage;
    private static Image cursorImage;
    /**
     * Set to 1 just before a stage script is loaded and to 0 on the chapter-confirm,
     * difficulty-close and map paths.
     */
    private static int loadMode;
    private static String[] textLines;
    /**
     * Counts frames since the last resume from state 29 and stops at 100, so it never overflows
     * however long the game runs.
     */
    private int tickCount = 0;
    private static String toastText;
    /**
     * Frames left to show toastText in the top-right box. paint lowers it by one per frame while
     * it is positive.
     */
    private static int toastTicks;
    static AnimSprite comboSprite;
    private Image logoImage;
    private static boolean autoMode;
    private static int autoTimer;
    private static boolean demoMode;
    private int menuCursor;
    private boolean cheatMode;
    /**
     * Frames left for the bonus display. The shrinking bar under it is sized against 50 frames, so
     * values above 50 would draw a bar wider than the image.
     */
    static int comboTimer;
    static int comboCount;
    private int loaded;
    private static byte effectMode;
    private static String[] nameTable;
    private static String[][] textTable;
    private static int[] valueTable;
    private int listOffset;
    private int[] listValues;
    /**
     * While set, the screen is filled with flashColor on every frame where flashDuration is a
     * multiple of flashStep. flashDuration falls by one each frame, and the flash ends at zero.
     * flashStep must not be zero because it is used as a divisor.
     */
    private static boolean flashActive;
    private static int flashDuration;
    private static int flashColor;
    private static byte flashStep;
    private boolean hudHidden;
    private boolean menuReady;
    private int splashIndex;
    private int splashTimer;
    /**
     * Loaded on first use by command 82; helpVisible decides whether it is shown, and argument -1
     * hides it.
     */
    private static AnimSprite helpAnim;
    private static boolean helpVisible;
    /**
     * Position in scriptLines for commands run without an actor. Command 4 advances it past a
     * skipped block and command 23 resets it to 0.
     */
    private static int scriptPos;
    static int[] rowOffsets;
    private AnimSprite[] cardSprites;
    private int[] cardFrames;
    /**
     * Zero means the paged menu is at rest. Values 1 to 5 pick a slide phase, which the state-24
     * branch steps through until it sets the value back to 0.
     */
    private byte cardPhase;
    private Image cardHeadImage;
    private int direction;
    /**
     * Counts paints in state 11. Value 1 is the moment the level reset starts.
     */
    private int scrollProgress;
    private String aboutText;
    /**
     * Colour as 0xRRGGBB set by command 35, or -1; command 35 leaves it unchanged for values other
     * than -1 to 2.
     */
    private int fadeColor = -1;
    /**
     * Index of the last script line equal to "010" in the last loaded script, or -1 when there is
     * none.
     */
    private static int loadIndex;
    private int panTileX;
    private int panTileY;
    private int panStep;
    /**
     * True while a camera pan started by panCameraTo runs toward the tile panTileX/panTileY.
     * stepCamera clears it once no axis can move any closer.
     */
    private boolean panning;
    /**
     * Frames of guarding left. The tail of paint counts it down and ends the guard when it reaches
     * zero.
     */
    private int pauseTicks;
    private int messageScroll;
    /**
     * Gates key 48 in state 15 from calling nextStory().
     */
    private boolean eventDone;
    private byte messageStyle;
    private AnimSprite minimapHint;
    private boolean closing;

    public final void paint(Graphics g) {
        // Width is read again on every paint, so a change of orientation is picked up on the next
        // frame.
        screenWidth = getWidth();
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
        g.fillRect(0, 0, getWidth(), getHeight());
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
                    // If scrollProgress enters state 11 at 0, the first paint only draws the bar
                    // and raises it to 1. The second paint then switches to state 5 and calls
                    // resetLevel, so the bar is on screen before the reset work runs.
                    if (scrollProgress == 1) {
                        gameState = 5;
                        resetLevel(direction);
                    }
                    scrollProgress++;
                }
                drawProgress(g, 0, 100, "加载资源中:");
                break;
            case -1:
                // Both images are null-checked, so this splash state paints only a black screen
                // until they are loaded.
                if (logoImages != null && logoImages[0] != null) {
                    g.drawImage(logoImages[0], (screenWidth - logoImages[0].getWidth()) / 2, (screenHeight - logoImages[0].getHeight()) / 2, 0);
                }
                if (musicImage != null) {
                    g.drawImage(musicImage, (screenWidth - musicImage.getWidth()) / 2, screenHeight - musicImage.getHeight(), 0);
                }
                break;
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImages != null && logoImages[splashIndex] != null) {
                    g.drawImage(logoImages[splashIndex], (screenWidth - logoImages[splashIndex].getWidth()) / 2, (screenHeight - logoImages[splashIndex].getHeight()) / 2, 0);
                }
                // splashTimer counts frames and splashIndex picks the splash image, moving on every
                // 20 frames. With logoCount 1, frame 20 raises splashIndex to 1 and also moves to
                // state -1, so the splash lasts 20 frames per level unit.
                splashTimer++;
                if (splashTimer % 20 == 0) {
                    splashIndex++;
                }
                if (splashTimer >= logoCount * 20) {
                    gameState = -1;
                }
                break;
            case 1: {
                if (mainMenuBackground != null) {
                    drawImageCentered(g, mainMenuBackground, (screenWidth - mainMenuBackground.getWidth()) / 2, (screenHeight - mainMenuBackground.getHeight()) / 2, 0);
                }
                // The menu and its animated sprite appear only once menuReady is set; until then a
                // prompt to press any key is shown. The sprite's sequence follows
                // mainMenu.selectedIndex, so each highlighted entry plays its own animation.
                if (mainMenu != null && menuReady) {
                    mainMenu.paint(g);
                    mainMenuSprite.setSequence(mainMenu.selectedIndex);
                    mainMenuSprite.advanceTimer();
                    mainMenuSprite.draw(g, screenWidth / 2, screenHeight);
                    break;
                }
                String str = "请按任意键继续";
                drawBlinkText(g, str, (screenWidth - getStringWidth(str)) / 2, screenHeight - (lineHeight << 1), 0);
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
                // Only the play state 2 and state 23 look for a character next to the hero and
                // step a camera pan. All the other states in this branch draw the world without
                // moving the view.
                if (gameState == 2 || gameState == 23) {
                    findInteractable();
                    stepCamera();
                }
                // Update pass, run before drawing. An entry removed here is never drawn this
                // frame. After each removal, index is decremented because later elements shift
                // down one slot and would otherwise be skipped.
                for (int index = 0; index < sprites.size(); index++) {
                    AnimSprite sprite = (AnimSprite) sprites.elementAt(index);
                    if (sprite.layer == 0) {
                        Fighter fighter = (Fighter) sprite;
                        if (fighter != null) {
                            // hitReaction and knockParam are frame delays. hitReactionStep and
                            // knockStep count up while a delay is set, and updateFighter runs only
                            // after a counter passes its limit, which then clears that delay. With
                            // hitReaction 3, updateFighter waits until the fourth frame. With no
                            // delay set, updateFighter runs every frame.
                            if (fighter.hitReaction != 0 || fighter.knockParam != 0) {
                                if (fighter.hitReaction != 0) {
                                    fighter.hitReactionStep++;
                                }
                                if (fighter.hitReactionStep > fighter.hitReaction) {
                                    fighter.hitReactionStep = 0;
                                    fighter.hitReaction = 0;
                                    fighter.updateFighter();
                                }
                                if (fighter.knockParam != 0) {
                                    fighter.knockStep++;
                                }
                                if (fighter.knockStep > fighter.knockParam) {
                                    fighter.knockStep = 0;
                                    fighter.knockParam = 0;
                                    fighter.updateFighter();
                                }
                            } else {
                                fighter.updateFighter();
                            }
                            // A kind-1 fighter stays in the list after removeReady is set until its
                            // stateId returns to 0, so its last state can finish playing. Any
                            // other fighter is removed as soon as removeReady is set.
                            if (fighter.kind == 1) {
                                if (fighter.removeReady && fighter.stateId == 0) {
                                    sprites.removeElementAt(index);
                                    index--;
                                }
                            } else if (fighter.removeReady) {
                                sprites.removeElementAt(index);
                                index--;
                            }
                        }
                    } else {
                        Sprite effect = (Sprite) sprite;
                        if (effect != null) {
                            effect.updateEffect();
                            if (effect.done) {
                                sprites.removeElementAt(index);
                                index--;
                            }
                        }
                    }
                }
                drawMap(g);
                // The flash is drawn over the map but under the sprites, so sprites stay visible
                // while the background flashes.
                if (flashActive) {
                    if (flashDuration % flashStep == 0) {
                        g.setColor(flashColor);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (--flashDuration <= 0) {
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
                                if (unit.shaking) {
                                    // shake: jitter the draw offset in a random direction
                                    if (unit.shakeFrames % 2 == 0) {
                                        unit.shakeDirX = (byte) randomRange(0, 2);
                                        unit.shakeDirY = (byte) randomRange(0, 2);
                                        if (unit.shakeDirX == 0) {
                                            unit.shakeDirX = -1;
                                        }
                                        if (unit.shakeDirY == 0) {
                                            unit.shakeDirY = -1;
                                        }
                                        unit.zOffset += unit.shakeAmplitude * unit.shakeDirY;
                                        unit.shakeOffset += unit.shakeAmplitude * unit.shakeDirX;
                                    } else {
                                        unit.zOffset -= unit.shakeAmplitude * unit.shakeDirY;
                                        unit.shakeOffset -= unit.shakeAmplitude * unit.shakeDirX;
                                    }
                                    unit.shakeFrames--;
                                    if (unit.shakeFrames <= 0) {
                                        unit.shakeAmplitude = 0;
                                        unit.shaking = false;
                                        unit.shakeFrames = 0;
                                    }
                                }
                                int screenX = unit.getScreenX();
                                int screenY = unit.getScreenY();
                                // Kinds 2, 5 and 6 get no shared icon. Every other fighter has it
                                // drawn just under and left of its screen anchor.
                                if (unit.kind != 2 && unit.kind != 5 && unit.kind != 6 && Fighter.sharedIcon != null) {
                                    g.drawImage(Fighter.sharedIcon, screenX - 25, screenY - 5, 0);
                                }
                                if (unit.rival != null && unit.rival.frozen) {
                                    unit.rival.setSequence(unit.rival.idleSequence);
                                }
                                // A carrying unit carries its rival. The rival is placed at the
                                // unit's origin plus offsetX and offsetY, copies the draw
                                // offsets, and has carryZ added vertically, and its tile
                                // position is then updated.
                                if (unit.carrying && unit.rival != null) {
                                    unit.rival.originX = unit.originX + unit.offsetX;
                                    unit.rival.originY = unit.originY + unit.offsetY;
                                    unit.rival.shakeOffset = unit.shakeOffset;
                                    unit.rival.zOffset = unit.zOffset + unit.carryZ;
                                    XMidlet.canvas.moveToTile(unit.rival.originX, unit.rival.originY, 1);
                                }
                                // The fighter's movement, buff and timer logic below still runs
                                // when canAct is false; only the sprite itself is not drawn.
                                if (unit.canAct()) {
                                    if (unit.facing == 0) {
                                        unit.draw(g, screenX + unit.shakeOffset, screenY + unit.zOffset);
                                    } else {
                                        unit.drawPart(g, screenX + unit.shakeOffset, screenY + unit.zOffset, unit.frame, unit.image, 2);
                                    }
                                }
                                // walk towards the current waypoint
                                if (unit.moveQueue.size() > 0) {
                                    // unit.moveQueue holds int[] waypoints of {x, y}, walked in
                                    // order from effectIndex. Each axis check uses moveStep as a
                                    // tolerance, except the move-right check, which compares
                                    // origins directly.
                                    int[] waypoint = (int[]) unit.moveQueue.elementAt(unit.effectIndex);
                                    int wayX = waypoint[0];
                                    int wayY = waypoint[1];
                                    boolean up = true;
                                    boolean down = true;
                                    boolean right = true;
                                    boolean left = true;
                                    if (unit.originY + unit.moveStep < wayY) {
                                        // Type-0 units move through the canvas using direction
                                        // codes 0 down, 1 up, 2 right and 3 left. Other units use
                                        // Fighter.move, where the vertical codes and the
                                        // horizontal codes are each swapped relative to moveActor.
                                        if (unit.unitType == 0) {
                                            XMidlet.canvas.moveActor(unit, 0, false);
                                        } else {
                                            unit.move(1);
                                        }
                                    } else {
                                        down = false;
                                    }
                                    if (unit.originY - unit.moveStep > wayY) {
                                        if (unit.unitType == 0) {
                                            XMidlet.canvas.moveActor(unit, 1, false);
                                        } else {
                                            unit.move(0);
                                        }
                                    } else {
                                        up = false;
                                    }
                                    if (unit.originX < wayX) {
                                        if (unit.unitType == 0) {
                                            XMidlet.canvas.moveActor(unit, 2, false);
                                            unit.cycleDirection(2);
                                        } else {
                                            unit.move(3);
                                        }
                                    } else {
                                        right = false;
                                    }
                                    if (unit.originX - unit.moveStep > wayX) {
                                        if (unit.unitType == 0) {
                                            XMidlet.canvas.moveActor(unit, 3, false);
                                            unit.cycleDirection(3);
                                        } else {
                                            unit.move(2);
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
                                        if (unit.effectIndex >= unit.moveQueue.size()) {
                                            unit.effectIndex = 0;
                                            unit.moveQueue.removeAllElements();
                                        }
                                    }
                                }
                                // attachment is an attached overlay sprite. Its width and height fields
                                // are used as the draw offset from the unit's anchor.
                                if (unit.loaded && unit.attachment != null) {
                                    unit.attachment.draw(g, screenX + unit.attachment.width, screenY + unit.attachment.height);
                                    unit.attachment.update();
                                }
                                if (gameState == 2) {
                                    if (unit.attachment == null) {
                                        // The overlay sprite is created on first use in state 2,
                                        // so every fighter in play gets one for its status
                                        // effects.
                                        unit.attachment = new AnimSprite("/sji1.png", "/sji1.act", 0);
                                    }
                                    for (int statusIndex = 0; statusIndex < unit.statuses.size(); statusIndex++) {
                                        Buff buff = (Buff) unit.statuses.elementAt(statusIndex);
                                        if (unit.attachment != null && buff.effectSequence > 0) {
                                            unit.attachment.setSequence(buff.effectSequence);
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
                                            unit.attachment.draw(g, screenX, screenY + unit.zOffset - lift);
                                        }
                                        switch (buff.type) {
                                            case 2:
                                            case 3:
                                            case 11:
                                                // Damage over time. For types 2, 3 and 11, amount is
                                                // subtracted whenever duration is a multiple of
                                                // interval. With duration 30 and interval 10, hits
                                                // land at 30, 20 and 10, each shown as a floating
                                                // number. interval must not be zero.
                                                if (buff.duration % buff.interval == 0) {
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
                                        // The buff is removed when its duration count reaches
                                        // zero, and statusIndex steps back one so the next buff is
                                        // not skipped.
                                        buff.duration--;
                                        if (buff.duration <= 0) {
                                            unit.statuses.removeElementAt(statusIndex);
                                            statusIndex--;
                                        }
                                        drawString(g, buff.label, screenX, screenY + statusIndex * lineHeight, 0);
                                        if (unit.unitType == 0) {
                                            unit.markDefeated(unit);
                                        }
                                    }
                                    if (unit.attachment != null) {
                                        unit.attachment.advanceTimer();
                                    }
                                }
                                // Damage display drains faster and faster: hurtTimer is the step and
                                // doubles each frame. With damageTaken 20, the values run 19, 17,
                                // 13, 5 and then below zero, which clamps to 0 and resets hurtTimer
                                // to 1.
                                if (unit.hp > 0 && unit.damageTaken > 0) {
                                    unit.damageTaken -= unit.hurtTimer;
                                    unit.hurtTimer <<= 1;
                                    if (unit.damageTaken <= 0) {
                                        unit.damageTaken = 0;
                                        unit.hurtTimer = 1;
                                    }
                                }
                                // regeneration every fifth frame
                                if (gameState == 2 && !unit.isDown && unit.isActive() && frameCounter % 5 == 0 && unit.kind == 1) {
                                    if (unit.hp > 0) {
                                        byte regen = unit.walkSpeed;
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
                                        byte energyRegen = unit.jumpForce;
                                        if (energyRegen >= 0) {
                                            unit.energy += energyRegen;
                                            if (unit.energy > unit.maxEnergy) {
                                                unit.energy = unit.maxEnergy;
                                            }
                                        }
                                    }
                                }
                                // speechTime counts the frames left to show the speech bubble. The
                                // frame is placed above the unit's head and pushed back inside the
                                // left, top and right screen edges. No bottom clamp is applied.
                                if (unit.speechTime > 0) {
                                    int bubbleX = unit.originX + cameraX - unit.speechBubble.maxWidth / 2;
                                    int bubbleY = unit.originY + cameraY - unit.speechBubble.totalHeight - 60 + unit.zOffset;
                                    int frameX = bubbleX - charWidth / 2;
                                    int frameY = bubbleY - charWidth / 2;
                                    int frameWidth = unit.speechBubble.maxWidth + charWidth / 2 + 4;
                                    int frameHeight = unit.speechBubble.totalHeight + charWidth / 2;
                                    if (frameX < 0) {
                                        frameX = 0;
                                    }
                                    if (frameY < 0) {
                                        frameY = 0;
                                    }
                                    if (frameX + frameWidth > screenWidth) {
                                        frameX = screenWidth - frameWidth;
                                    }
                                    drawFrameBox(g, frameX, frameY, frameWidth, frameHeight);
                                    unit.speechBubble.drawText(g, frameX + charWidth / 2, frameY + charWidth / 2);
                                    unit.speechTime--;
                                }
                                // Per-unit cooldowns tick down once per drawn frame, so a fighter
                                // skipped as off-screen keeps its timers frozen.
                                if (unit.specialCooldown > 0) {
                                    unit.specialCooldown--;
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
                            ((Sprite) sprite).paint(g);
                        }
                    }
                }
                if (helpVisible && helpAnim != null && players[0] != null) {
                    helpAnim.draw(g, players[0].originX + cameraX, players[0].originY + cameraY);
                    helpAnim.update();
                }
                drawHud(g);
                // The bonus readout sits to the left of the right edge by 22 pixels per digit. A
                // value of 120 puts it at screenWidth minus 101.
                if (comboTimer > 0 && comboSprite != null) {
                    comboTimer--;
                    String str = "" + comboCount;
                    int bonusX = screenWidth - 35 - str.length() * 22;
                    comboSprite.setSequence(0);
                    comboSprite.advanceTimer();
                    comboSprite.loopStart = 100;
                    comboSprite.draw(g, bonusX, 70);
                    drawNumberText(g, str, bonusX + 30, 70, 1);
                    drawImageAt(g, brImages[6], bonusX - 20, 85);
                    // The clip width shrinks the bar in proportion to the frames left out of 50.
                    // An image 100 wide with 25 frames left shows 50 pixels.
                    g.setClip(bonusX - 15, 89, comboTimer * brImages[7].getWidth() / 50, brImages[7].getHeight());
                    drawImageAt(g, brImages[7], bonusX - 15, 89);
                    clipToScreen(g);
                    // When the display ends, the sprite is rewound and the bonus value is cleared,
                    // so the next bonus starts fresh.
                    if (comboTimer <= 0) {
                        comboSprite.frameInSequence = 0;
                        comboCount = 0;
                    }
                }
                if (!hudHidden) {
                    if (brImages[9] != null) {
                        drawImageAt(g, brImages[9], screenWidth - brImages[9].getWidth(), screenHeight - brImages[9].getHeight());
                    }
                    if (!closing) {
                        drawEffects(g);
                    }
                }
                updateEffects();
                // fadeColor -1 means no tint. Any other value fills the whole screen above the
                // HUD, and the menus and dialogs painted after it stay visible.
                if (fadeColor != -1) {
                    g.setColor(fadeColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                paintArmMenu(g);
                // The toast box is sized to the text plus one character of padding on each side
                // and two lines tall, anchored to the top-right corner.
                if (toastTicks > 0) {
                    toastTicks--;
                    int boxWidth = getStringWidth(toastText) + (charWidth << 1);
                    int boxHeight = lineHeight << 1;
                    drawFrameBox(g, screenWidth - boxWidth, 0, boxWidth, boxHeight);
                    g.setColor(16711935);
                    drawString(g, toastText, screenWidth - boxWidth + charWidth, lineHeight / 2, 0);
                }
                drawBorderPulse(g);
                drawScrollingBackdrop(g);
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
                    drawBlinkText(g, str, (screenWidth - getStringWidth(str)) / 2, screenHeight / 2, 16711680);
                }
                paintRewardMenu(g);
                drawMenu(g);
                // State 47 is the revive prompt after the main character dies, asking whether to
                // spend a revival item. The three text lines are anchored to part box 20 of the
                // menu sprite, offset from the screen centre.
                if (gameMenuSprite != null && gameState == 47) {
                    gameMenuSprite.setSequence(11);
                    int centerX = screenWidth / 2;
                    int centerY = screenHeight / 2;
                    gameMenuSprite.draw(g, centerX, centerY);
                    ShortRect partBox = gameMenuSprite.getPartBox(20);
                    g.setColor(16777215);
                    drawString(g, "主角阵亡", partBox.left + partBox.right + centerX, partBox.top + partBox.bottom + centerY, 0);
                    drawString(g, "原地复活需要一个还魂丹", partBox.left + partBox.right + centerX, partBox.top + partBox.bottom + lineHeight + centerY, 0);
                    drawString(g, "是否继续？", partBox.left + partBox.right + centerX, partBox.top + partBox.bottom + (lineHeight << 1) + centerY, 0);
                }
                drawShopDialog(g);
                drawReturnMenuDialog(g);
                // These panels are painted last, in this order, so the choice menu always ends up
                // above the sell confirm and the item actions.
                if (itemActionMenu != null) {
                    itemActionMenu.paint(g);
                }
                if (upgradeMenu != null) {
                    upgradeMenu.paint(g);
                }
                if (sellMenu != null) {
                    sellMenu.paint(g);
                }
                if (choiceMenu != null) {
                    choiceMenu.paint(g);
                }
                break;
            }
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16711680);
                // Once loading reaches its last step, the shared images and sprites for play are
                // created. The null checks keep them from being reloaded on later frames.
                if (scriptPos >= loadIndex - 1) {
                    if (critImage == null) {
                        critImage = loadImage("/bj.png");
                    }
                    if (missImage == null) {
                        missImage = loadImage("/miss.png");
                    }
                    if (comboSprite == null) {
                        comboSprite = new AnimSprite("/zi.png", "/zi.act", 0);
                    }
                    loadSprite("X1");
                    loadSprite("X2");
                    loadSprite("arm");
                    loadSprite("W2");
                    loadSprite("sk4");
                    loadSprite("E5");
                    loadSprite("zi");
                }
                // The bar's total is the script line count minus one unless loadIndex is set,
                // where -1 means unset.
                if (scriptVariables != null && scriptLines.size() > 0) {
                    int total = scriptLines.size() - 1;
                    if (loadIndex != -1) {
                        total = loadIndex;
                    }
                    drawProgress(g, scriptPos, total, "加载资源中:");
                }
                break;
            case 6: {
                // The text is wrapped to the screen width less six character widths, and '|'
                // characters in each line are shown as spaces.
                String[] lines = splitLines(aboutText, screenWidth - charWidth * 6);
                g.setColor(16776960);
                g.drawString("关于", screenWidth / 2, 2, 17);
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i].replace('|', ' '), 0, (lineHeight << 1) + i * (font.getHeight() + 2), 0);
                }
                drawString(g, "返回", screenWidth - getStringWidth("返回"), screenHeight - lineHeight, 0);
                break;
            }
            case 7: {
                drawFrameBox(g, 0, 0, screenWidth, screenHeight);
                String str = "音乐: ";
                String label;
                // The music toggle shows on while musicOn is true and off otherwise; the braces
                // mark the part drawMarkupText styles differently.
                if (musicOn) {
                    label = str + "{开}";
                } else {
                    label = str + "{关}";
                }
                drawMarkupText(g, label, (screenWidth - getStringWidth(label)) / 2, screenHeight / 2, 0);
                drawString(g, "返回", screenWidth - getStringWidth("返回"), screenHeight - lineHeight, 0);
                break;
            }
            case 9:
                paintWorld(g);
                break;
            case 15:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // In mode 0 the credits scroll inside a window messageY tall that ends at
                // messageX. Any other mode draws them unclipped and still.
                if (messageStyle == 0) {
                    g.setClip(0, messageX - messageY, screenWidth, messageY);
                }
                g.setColor(16777215);
                for (int i = 0; i < messageLines.length; i++) {
                    drawString(g, messageLines[i], (screenWidth - getStringWidth(messageLines[i])) / 2, messageX + i * lineHeight + messageScroll, 0);
                }
                clipToScreen(g);
                if (eventDone) {
                    drawString(g, "0键跳过", (screenWidth - getStringWidth("0键跳过")) / 2, screenHeight - lineHeight, 0);
                }
                // Scroll speed per frame is -1, plus 3 with up held, minus 2 with down held. Up
                // alone gives +2, down alone -3, and both give 0, in which case the text stops
                // moving.
                if (messageStyle == 0) {
                    if (upPressed) {
                        messageScroll += 3;
                    }
                    if (downPressed) {
                        messageScroll -= 2;
                    }
                    messageScroll--;
                    // When the text has moved its full height past the window, the offset is reset
                    // to start the scroll again and the next story step begins.
                    if (abs(messageScroll) - messageY >= messageLines.length * lineHeight) {
                        messageScroll = -(messageY + messageLines.length * lineHeight);
                        nextStory();
                    }
                }
                break;
            case 17:
                if (helpText != null) {
                    helpText.paint(g);
                }
                break;
            case 22:
                drawWorldMap(g);
                break;
            case 24:
                paintWorld(g);
                if (difficultyMenu != null) {
                    difficultyMenu.paint(g);
                    if (cardHeadImage != null) {
                        int titleX = difficultyMenu.x + (difficultyMenu.width - getStringWidth(difficultyMenu.title)) / 2;
                        // The page arrows sit on either side of the menu title and move one pixel
                        // on alternate frames.
                        drawImageCentered(g, cardHeadImage, titleX - 10 - frameCounter % 2, difficultyMenu.y - lineHeight - (difficultyMenu.rowHeight - lineHeight) / 2, 2);
                        drawImageCentered(g, cardHeadImage, titleX + getStringWidth(difficultyMenu.title) + frameCounter % 2, difficultyMenu.y - lineHeight - (difficultyMenu.rowHeight - lineHeight) / 2, 0);
                    }
                    // Shows the current page, counting from 1, out of a fixed 4 pages.
                    drawNumberText(g, (difficulty + 1) + "/" + 4,
                            difficultyMenu.x + difficultyMenu.width - 20, difficultyMenu.y - lineHeight - (difficultyMenu.rowHeight - lineHeight) / 2, 3);
                    if (cardSprites != null) {
                        for (int i = 0; i < cardSprites.length; i++) {
                            if (cardSprites[i] != null) {
                                // Each icon's width and height fields are used as its centre
                                // position on its menu row. inputDelay is set to 2 while an icon on
                                // sequence 6 is still playing.
                                cardSprites[i].width = difficultyMenu.x + difficultyMenu.rowHeight / 2;
                                cardSprites[i].height = difficultyMenu.y + difficultyMenu.rowHeight * i + difficultyMenu.rowHeight / 2;
                                cardSprites[i].setSequence(cardFrames[i]);
                                if (cardFrames[i] == 6 && cardSprites[i].frameInSequence < cardSprites[i].sequenceLength - 1) {
                                    inputDelay = 2;
                                }
                                // Icons animate only while the menu is at rest, so they freeze
                                // during a page slide.
                                if (cardPhase == 0) {
                                    cardSprites[i].update();
                                }
                                cardSprites[i].draw(g, cardSprites[i].width, cardSprites[i].height);
                            }
                        }
                    }
                    if (cursorImage != null) {
                        drawImageAt(g, cursorImage, difficultyMenu.x + difficultyMenu.width - difficultyMenu.rowHeight / 2, difficultyMenu.y + difficultyMenu.rowHeight * difficultyMenu.selectedIndex + difficultyMenu.rowHeight / 2 + frameCounter % 2);
                    }
                    drawString(g, "返回", screenWidth - getStringWidth("返回"), screenHeight - lineHeight, 0);
                    // slide the menu out and back in when paging
                    switch (cardPhase) {
                        // Page slides: 1 eases right off the screen, then wraps to the left edge
                        // and eases back to the centre as phase 3. Phase 2 is the mirror image
                        // through phase 4. Phase 5 eases vertically into the centre. inputDelay is
                        // 5 throughout and goes back to 0 when the menu comes to rest.
                        case 1:
                            inputDelay = 5;
                            difficultyMenu.x += halfDiff(difficultyMenu.x, screenWidth);
                            if (difficultyMenu.x >= screenWidth - 5) {
                                difficultyMenu.x = -difficultyMenu.width;
                                cardPhase = 3;
                            }
                            break;
                        case 2:
                            inputDelay = 5;
                            difficultyMenu.x += halfDiff(difficultyMenu.x, -difficultyMenu.width);
                            if (difficultyMenu.x <= -difficultyMenu.width + 5) {
                                difficultyMenu.x = screenWidth;
                                cardPhase = 4;
                            }
                            break;
                        case 3:
                            inputDelay = 5;
                            difficultyMenu.x += halfDiff(difficultyMenu.x, (screenWidth - difficultyMenu.width) / 2);
                            if (difficultyMenu.x >= (screenWidth - difficultyMenu.width) / 2 - 5) {
                                difficultyMenu.x = (screenWidth - difficultyMenu.width) / 2;
                                cardPhase = 0;
                                inputDelay = 0;
                            }
                            break;
                        case 4:
                            inputDelay = 5;
                            difficultyMenu.x += halfDiff(difficultyMenu.x, (screenWidth - difficultyMenu.width) / 2);
                            if (difficultyMenu.x <= (screenWidth - difficultyMenu.width) / 2 + 5) {
                                difficultyMenu.x = (screenWidth - difficultyMenu.width) / 2;
                                cardPhase = 0;
                                inputDelay = 0;
                            }
                            break;
                        case 5:
                            inputDelay = 5;
                            difficultyMenu.y += halfDiff(difficultyMenu.y, (screenHeight - difficultyMenu.height) / 2);
                            if (difficultyMenu.y <= (screenHeight - difficultyMenu.height) / 2 + 5) {
                                difficultyMenu.y = (screenHeight - difficultyMenu.height) / 2;
                                cardPhase = 0;
                                inputDelay = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // State 29 returns straight away, so the common overlays, resetGameFlags, the frame counter
            // and the ripple are all skipped while it is shown.
            case 29: {
                String str = "按确定键返回";
                drawString(g, str, (screenWidth - getStringWidth(str)) / 2, screenHeight / 2, 0);
                return;
            }
            case 30:
                drawPopupMessage(g, "是否退出游戏", "否", "是", true);
                break;
            case 31:
                drawPopupMessage(g, "是否进入更多游戏", "是", "否", true);
                break;
            case 32: {
                // The logo is only loaded on this paint and is drawn from the next one.
                if (logoImage == null) {
                    logoImage = createImageSafe("/logo/logo8.png");
                } else {
                    g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage.getHeight()) / 2, 0);
                }
                drawPopupMessage(g, null, "确定", "退出", false);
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
                int left = (screenWidth - logoFrames[10].getWidth()) / 2;
                int top = (screenHeight - logoFrames[10].getHeight()) / 2;
                g.drawImage(logoFrames[10], left, top, 0);
                if (logoFrame >= 0 && logoFrame < 3) {
                    g.drawImage(logoFrames[2], left + 13, top + 77, 0);
                    g.drawImage(logoFrames[0], left + 13 + 50, top + 83, 0);
                    g.drawImage(logoFrames[1], left + 13 + 103, top + 83, 0);
                }
                if (logoFrame == 3) {
                    g.drawImage(logoFrames[2], left + 13, top + 77 + 5, 0);
                    g.drawImage(logoFrames[0], left + 13 + 50, top + 83 + 5, 0);
                    g.drawImage(logoFrames[1], left + 13 + 103, top + 83 + 5, 0);
                }
                if (logoFrame == 4) {
                    g.drawImage(logoFrames[2], left + 13, top + 77 + 10, 0);
                    g.drawImage(logoFrames[0], left + 13 + 50, top + 83 + 10, 0);
                    g.drawImage(logoFrames[1], left + 13 + 103, top + 83 + 10, 0);
                }
                if (logoFrame >= 5 && logoFrame < 20) {
                    g.drawImage(logoFrames[5 + frameCounter % 3], left + 10, top + 73, 0);
                    g.drawImage(logoFrames[5 + (frameCounter - 1) % 3], left + 10 + 52, top + 73, 0);
                    g.drawImage(logoFrames[5 + (frameCounter - 2) % 3], left + 10 + 104, top + 73, 0);
                }
                if (logoFrame == 21) {
                    g.drawImage(logoFrames[5 + frameCounter % 3], left + 10, top + 73, 0);
                    g.drawImage(logoFrames[2], left + 13 + 50, top + 83 - 10, 0);
                    g.drawImage(logoFrames[5 + (frameCounter - 2) % 3], left + 10 + 104, top + 73, 0);
                }
                if (logoFrame == 22) {
                    g.drawImage(logoFrames[4], left + 13, top + 77 - 10, 0);
                    g.drawImage(logoFrames[2], left + 13 + 50, top + 83 - 5, 0);
                    g.drawImage(logoFrames[5 + (frameCounter - 2) % 3], left + 10 + 104, top + 73, 0);
                }
                if (logoFrame == 23) {
                    g.drawImage(logoFrames[4], left + 13, top + 77, 0);
                    g.drawImage(logoFrames[2], left + 13 + 50, top + 83, 0);
                    g.drawImage(logoFrames[3], left + 13 + 103, top + 83 - 10, 0);
                }
                if (logoFrame == 24) {
                    g.drawImage(logoFrames[4], left + 13, top + 77, 0);
                    g.drawImage(logoFrames[2], left + 13 + 50, top + 83, 0);
                    g.drawImage(logoFrames[3], left + 13 + 103, top + 83 - 5, 0);
                }
                if (logoFrame >= 25) {
                    g.drawImage(logoFrames[4], left + 13, top + 87, 0);
                    g.drawImage(logoFrames[2], left + 13 + 50, top + 83, 0);
                    g.drawImage(logoFrames[3], left + 13 + 103, top + 83, 0);
                }
                logoFrame++;
                // After 45 frames the slot images are released and the main menu takes over.
                if (logoFrame == 45) {
                    logoFrame = 0;
                    logoFrames = null;
                    initMainMenu();
                }
                break;
            }
            case 43:
                if (itemInfoPanel != null) {
                    itemInfoPanel.paint(g);
                }
                break;
            default:
                break;
        }
        // Transitions, popups, overlays, floating texts, dialogs and notices are drawn after every
        // state, except where a branch returned early.
        drawWipe(g);
        drawDialog(g);
        drawResult(g);
        if (messageBox != null) {
            FloatingTextManager.drawMessages(g, cameraX, cameraY);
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
        frameCounter++;
        // A script pause ends when its ticks run out, and scriptWait and keys are cleared so that a
        // held input does not keep acting.
        if (scriptPaused && pauseTicks > 0) {
            pauseTicks--;
            if (pauseTicks <= 0) {
                scriptPaused = false;
                pauseTicks = 0;
                scriptWait = 0;
                resetGameFlags();
            }
        }
        // expanding ripple at the last touch point
        if (flashTimer > 0) {
            // The ripple grows as flashTimer falls by 2 each frame, with width 20 minus twice the
            // size and height 10 minus the size. Starting at 10, the frames draw 4 by 2, 8 by 4,
            // and so on up to 20 by 10, centred on the touch point.
            flashTimer -= 2;
            int arcWidth = 20 - (flashTimer << 1);
            int arcHeight = 10 - flashTimer;
            int arcX = pointerX - arcWidth / 2;
            int arcY = pointerY - arcHeight / 2;
            g.setColor(4672511);
            g.drawArc(arcX, arcY, arcWidth, arcHeight, 0, 360);
        }
    }

    /**
     * Steps the screen shake that startShake starts: shakeAmplitude is the amplitude, shakePhase
     * the phase and shakeMoves the number of down-and-back moves left, so the view ends where it
     * began.
     */
    private void updateEffects() {
        if (shakeActive) {
            shiftView(0, shakePhase == 0 ? shakeAmplitude : -shakeAmplitude);
            shakePhase = 1 - shakePhase;
            if (shakePhase == 0 && --shakeMoves <= 0) {
                shakeActive = false;
            }
        }
    }


    /**
     * Cycles from 0 to twice the text length, then wraps to 0.
     */
    private int blinkIndex;
    static Fighter hero;
    private static int maxLevel = 200;
    /**
     * Sum of calcDamage over enhanced category 13 pieces, rebuilt from zero on every equip;
     * bonusBase holds the calcDefense sum for all other types.
     */
    public static int bonusAttack;
    public static int bonusBase;

    /**
     * Raises one character at a time in a wave. Example for a two-letter text: characters are
     * drawn only while blinkIndex is below 2, so indexes 0 and 1 raise each letter in turn.
     * Indexes 2 to 4 draw nothing, and at 5 the index wraps to 0.
     */
    private void drawBlinkText(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(color);
        if (this.blinkIndex < (text.length() << 1) - 2) {
            for (int i = 0; i < text.length(); ++i) {
                // the character at blinkIndex is drawn raised by half a line
                if (this.blinkIndex == i) {
                    graphics.setColor(color);
                    // Each glyph is drawn twice, the second copy one pixel down and right in a
                    // second color, which gives a shadowed look.
                    drawString(graphics, String.valueOf(text.charAt(i)), x + charWidth * i, y - lineHeight / 2, 0);
                    graphics.setColor(16777215);
                    drawString(graphics, String.valueOf(text.charAt(i)), x + charWidth * i + 1, y - lineHeight / 2 + 1, 0);
                } else {
                    graphics.setColor(color);
                    drawString(graphics, String.valueOf(text.charAt(i)), x + charWidth * i, y, 0);
                    graphics.setColor(16777215);
                    drawString(graphics, String.valueOf(text.charAt(i)), x + charWidth * i + 1, y + 1, 0);
                }
            }
        }

        // Advances only on even values of frameCounter, so the wave moves at half that counter's
        // rate.
        if (frameCounter % 2 == 0) {
            ++this.blinkIndex;
        }

        if (this.blinkIndex > text.length() << 1) {
            this.blinkIndex = 0;
        }

    }

    /**
     * Treats the absolute camera offsets as the top-left of the view. Each margin widens the test
     * on both sides of its axis.
     */
    private static boolean isOnScreen(Fighter fighter, int marginX, int marginY) {
        return fighter.originX + fighter.frameWidth + marginX > Math.abs(cameraX) && fighter.originY + fighter.frameHeight + marginY > Math.abs(cameraY) && fighter.originX < Math.abs(cameraX) + screenWidth + marginX && fighter.originY < Math.abs(cameraY) + screenHeight + marginY;
    }

    /**
     * Adds the random spread last, so at most a tenth more damage. Example: attackPower 200 at
     * skillSlot 0 with comboStage 2 gives 100 before bonuses.
     */
    public static int calcDamage(Fighter attacker, Fighter defender) {
        int attack = attacker.attackPower;
        int total = 0;
        if (attacker.kind == 0) {
            switch (XMidlet.canvas.skillSlot) {
                case 0:
                    switch (GameScreen.comboStage) {
                        case 0:
                            attack = attacker.attackPower * 30 / 100;
                            break;
                        case 1:
                            attack = attacker.attackPower * 40 / 100;
                            break;
                        case 2:
                            attack = attacker.attackPower * 50 / 100;
                            break;
                        case 3:
                            attack = attacker.attackPower * 80 / 100;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    // Skill slots 1 to 4 take their percentage from their skill's damagePercent.
                    int percent = XMidlet.canvas.skills[XMidlet.canvas.skillSlot - 1].damagePercent;
                    attack = attacker.attackPower * percent / 100;
                    break;
                default:
                    break;
            }
        }

        total = attacker.unitType == 0 ? attack + attacker.getAttackBonus() + bonusBase : attack + attacker.getAttackBonus();

        int defense = defender.unitType == 0 ? defender.defensePower + defender.getDefenseBonus() + bonusAttack : defender.defensePower + defender.getDefenseBonus();
        // Defense removes defense*100/(defense+300) percent, which stays under 100 for
        // non-negative defense. Example: defense 300 cuts 50 percent, so a total of 200 becomes
        // 100.
        int damage = total - total * (defense * 100 / (defense + 300)) / 100;

        return damage + randomRange(0, damage * 10 / 100);
    }

    /**
     * Each bar is its fill image clipped to a width in proportion to its value. Example: hp 50 of
     * maxHp 200 with an 80-pixel fill shows 20 pixels. The experience divisor is never below 58,
     * because expForLevel returns at least 3*25-17.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(59, 18, (GameScreen.players[0].hp * this.brImages[1].getWidth()) / GameScreen.players[0].maxHp, this.brImages[1].getHeight());
        graphics.drawImage(this.brImages[1], 59, 18, 0);
        graphics.setClip(59, 30, (GameScreen.players[0].energy * this.brImages[2].getWidth()) / GameScreen.players[0].maxEnergy, this.brImages[2].getHeight());
        graphics.drawImage(this.brImages[2], 59, 30, 0);
        int nextExp = this.expForLevel(GameScreen.players[0]);
        graphics.setClip(59, 41, (GameScreen.players[0].exp * this.brImages[3].getWidth()) / nextExp, this.brImages[3].getHeight());
        graphics.drawImage(this.brImages[3], 59, 41, 0);
        // The clip must be reset before the frame image, or the frame would be cut to the last
        // bar's width.
        clipToScreen(graphics);
        graphics.drawImage(this.brImages[0], 0, 0, 0);
        drawNumberText(graphics, "" + GameScreen.players[0].hp, 59 + this.brImages[1].getWidth(), 18, 3);
        drawNumberText(graphics, "" + GameScreen.players[0].energy, 59 + this.brImages[2].getWidth(), 31, 3);
        drawNumberText(graphics, GameScreen.players[0].exp + "/" + nextExp, 59 + this.brImages[3].getWidth(), 41, 3);
        drawNumberText(graphics, "" + GameScreen.players[0].level, 59, 49, 1);


        if (this.brImages[8] != null) {
            for (int i = 0; i < this.skills.length; ++i) {
                int cooldownHeight = 0;
                // Example: cooldown 60 with 30 frames left gives 30*21/60 = 10, so the lower 10
                // pixels of the 21-pixel icon are hidden.
                if (this.skillCooldowns[i] > 0) {
                    --this.skillCooldowns[i];
                    cooldownHeight = this.skillCooldowns[i] * 21 / this.skills[i].cooldown;
                }

                // An icon appears only when energy is strictly above that skill's energyCost.
                if (players[0].energy > skills[i].energyCost) {
                    // The whole strip is drawn at iconX, iconY (10, 67). The clip keeps only cell
                    // i, which starts at 10 + i*21.
                    graphics.setClip(10 + i * 21, 67, 21, 21 - cooldownHeight);
                    drawImageAt(graphics, this.brImages[8], this.iconX, this.iconY);
                    clipToScreen(graphics);


                    // Key labels bob through three offsets from frameCounter, each skill shifted
                    // one step in phase.
                    if (i == 0) {
                        drawNumberText(graphics, "1", 25, 78 + frameCounter % 3, 3);
                    } else if (i == 1) {
                        drawNumberText(graphics, "3", 46, 78 + (frameCounter + 1) % 3, 3);
                    } else if (i == 2) {
                        drawNumberText(graphics, "7", 67, 78 + (frameCounter + 2) % 3, 3);
                    } else if (i == 3) {
                        drawNumberText(graphics, "9", 88, 78 + (frameCounter + 3) % 3, 3);
                    }
                }
            }
        }
        if (GameScreen.hero != null && GameScreen.hero.hp > 0 && isOnScreen(GameScreen.hero, 0, 0)) {
            int barWidth = this.brImages[5].getWidth();
            int barHeight = this.brImages[5].getHeight();
            int barY = screenHeight - this.brImages[4].getHeight() + 29;
            int hpPerBar;
            // hpPerBar is capped at 1000. Example: hp 2500 with maxHp 3000 fills 500/1000 of the
            // bar and prints "X2".
            if ((hpPerBar = GameScreen.hero.maxHp) > 1000) {
                hpPerBar = 1000;
            }

            // every 1000 hp is one full bar; the last bar (1 to 1000) is drawn, the rest shown as a
            // multiplier, so 1000 hp is one full bar and 2000 a full bar with "X1"
            int filledWidth = ((GameScreen.hero.hp - 1) % 1000 + 1) * barWidth / hpPerBar;
            int fullBars = (GameScreen.hero.hp - 1) / 1000;

            graphics.setClip(41, barY, filledWidth, barHeight);
            graphics.drawImage(this.brImages[5], 41, barY, 0);
            // The damage segment starts where the fill ends and is trimmed so that it never runs
            // past the bar's width.
            if (GameScreen.hero.damageTaken > 0) {
                int damageWidth = GameScreen.hero.damageTaken % 1000 * barWidth / hpPerBar;
                if (filledWidth + damageWidth > barWidth) {
                    damageWidth = barWidth - filledWidth;
                }

                graphics.setClip(filledWidth + 41, barY, damageWidth, barHeight);
                graphics.setColor(16777215);
                graphics.fillRect(filledWidth + 41, barY, damageWidth, barHeight);
            }

            clipToScreen(graphics);
            // The frame goes on last, over the fill and the damage segment.
            graphics.drawImage(this.brImages[4], 0, screenHeight - this.brImages[4].getHeight(), 0);
            graphics.setColor(0);
            if (fullBars > 0) {
                drawString(graphics, "X" + fullBars, this.brImages[4].getWidth() / 2, screenHeight - lineHeight - 5, 0);
            }
        }
    }

    public static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The curve is 3*(L*L+25)-17: level 1 needs 61 and level 10 needs 358. At maxLevel it also
     * pins the level and zeroes exp, so every HUD draw at the cap resets the shown experience.
     */
    private int expForLevel(Fighter fighter) {
        int level = fighter.level;
        if (fighter.level >= this.maxLevel) {
            fighter.level = this.maxLevel;
            fighter.exp = 0;
            return 3 * (level * level + 25) - 17;
        } else {
            return 3 * (level * level + 25) - 17;
        }
    }

    private void gainExp(Fighter fighter, int levels) {
        int count = 0;
        int target = Math.abs(0);

        while (((Fighter) null).level < target) {
            ((Fighter) null).exp += this.expForLevel((Fighter) null);
            this.levelUp(null, false);
        }

    }

    /**
     * Loops so that one large gain can raise several levels. Each level spends its cost, raises
     * the stats, refills hp and energy, adds 3 to skillPoints and queues two toasts. At maxLevel it
     * returns and leaves the leftover exp unspent.
     */
    private void levelUp(Fighter fighter, boolean silent) {
        while (fighter.exp >= this.expForLevel(fighter)) {
            if (fighter.level >= this.maxLevel) {
                fighter.level = this.maxLevel;
                return;
            }

            // The cost is taken at the current level, before the increment below.
            fighter.exp -= this.expForLevel(fighter);
            fighter.maxHp += 10;
            fighter.maxEnergy += 5;
            fighter.attackPower += 5;
            fighter.defensePower += 3;
            fighter.agility += 4;
            fighter.luck += 3;
            fighter.hp = fighter.maxHp;
            fighter.energy = fighter.maxEnergy;
            ++fighter.level;
            skillPoints += 3;
            this.messageBox.addToastDefault("等级升至 " + fighter.level + " 级");
            this.messageBox.addToastDefault("获得技能点 3 点");
        }
    }


    /**
     * Linear scan of chainedCommands for the opcode. An empty array returns false.
     */
    private boolean isChainedCommand(int opCode) {
        for (int i = 0; i < chainedCommands.length; ++i) {
            if (opCode == chainedCommands[i]) {
                return true;
            }
        }

        return false;
    }

    private static Menu armMenu;
    private static Menu dialog;


    private Image[] spriteFrames;
    private int screenState = 1;
    private int spriteKind;
    /**
     * Pixel size of one tile; isBlockedTile divides pixel coordinates by these to find the cell.
     */
    static int tileWidth;
    static int tileHeight;
    /**
     * Map size in tiles from the header. A cell index splits as column = cell % mapCols and row =
     * cell / mapCols.
     */
    private static int mapRows;
    /**
     * updateAi runs only while this is true.
     */
    static boolean gameRunning;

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
                fighter.frozen = true;
            }
        }
    }

    /**
     * Places each flagged fighter on an ellipse around (centerX, centerY) using the shared trig
     * tables. The angle is phased by frameCounter, the list index and a random offset, so the
     * group does not stack. For a table entry of 1000, X gets ((30*1000)<<2)/3/1000 = 40 and Y
     * gets ((30*1000/3)<<1)/1000 = 20, so the ring is twice as wide as it is tall.
     */
    public static void shiftActorsAround(int centerX, int centerY) {
        for (int index = 1; index < sprites.size(); ++index) {
            AnimSprite sprite;
            Fighter fighter;
            if ((sprite = (AnimSprite) sprites.elementAt(index)).layer == 0
                    && (fighter = (Fighter) sprite).kind == 1 && fighter.frozen) {
                int offset = randomRange(5, 50);
                fighter.originX = centerX + (30 * GameCanvas.sinTable[(frameCounter + index + offset) % GameCanvas.cosTable.length] << 2) / 3 / 1000;
                fighter.originY = centerY + (30 * GameCanvas.cosTable[(frameCounter + index + offset) % GameCanvas.cosTable.length] / 3 << 1) / 1000;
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
                    && (fighter = (Fighter) sprite).kind == 1 && fighter.frozen) {
                fighter.frozen = false;
            }
        }
    }

    /**
     * Per-tick enemy driver. It idles entirely while scriptWait is 1, script lines or dialogs are
     * queued, input is locked, the screen is busy, or gameRunning is off.
     */
    private void updateAi() {
        if (scriptWait != 1 && scriptLines.size() <= 0 && !inputLocked && !this.busy && gameRunning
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
                            } else if (fighter.stateCounter <= 0) {
                                if (fighter.stateSub >= 0 && fighter.stateSub < fighter.scriptLines.length) {
                                    String line = fighter.scriptLines[fighter.stateSub];
                                    this.runScript(fighter, line);
                                    ++fighter.stateSub;
                                    // chained commands run on within the same tick
                                    while (line != null && line.length() >= 3 && this.isChainedCommand(parseInt(line.substring(0, 3)))) {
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
                                --fighter.stateCounter;
                                scripted = true;
                            }
                        } else {
                            scripted = false;
                        }
                    }

                    // AI moves apply only to fighters outside action 2 to 6 that resetActors
                    // is not holding.
                    if (!scripted && (fighter.action < 2 || fighter.action > 6) && !fighter.frozen) {
                        // Three tag groups: A9 and A11 use the last branch, A10, A12 and A10a use
                        // the middle one, and every other tag uses the timed behaviour switch.
                        if (!fighter.stageTag.equals("A9") && !fighter.stageTag.equals("A11")) {
                            if (!fighter.stageTag.equals("A10") && !fighter.stageTag.equals("A12") && !fighter.stageTag.equals("A10a")) {
                                // aiTimer counts ticks since the last pick. Reaching
                                // maxAttackDelay draws a new delay and a new behaviour code into
                                // aiState.
                                if (fighter.aiTimer >= fighter.maxAttackDelay) {
                                    fighter.maxAttackDelay = randomRange(5, 40);
                                    fighter.aiState = randomRange(0, 18);
                                    fighter.aiTimer = 0;
                                    // Codes 1/10, 4/13 and 6/11 start states 11, 13 and 12 at once
                                    // and skip the rest of this tick for the fighter; the counter
                                    // is bumped first, so it restarts at 1. On later ticks the
                                    // same codes reach the second switch and run the attack,
                                    // strike or guard check instead.
                                    switch (fighter.aiState) {
                                        case 1:
                                        case 10:
                                            fighter.aiTimer++;
                                            fighter.endState();
                                            fighter.setState(11);
                                            continue;
                                        case 4:
                                        case 13:
                                            fighter.aiTimer++;
                                            fighter.endState();
                                            fighter.setState(13);
                                            continue;
                                        case 6:
                                        case 11:
                                            fighter.aiTimer++;
                                            fighter.endState();
                                            fighter.setState(12);
                                            continue;
                                        default:
                                            break;
                                    }
                                }

                                fighter.aiTimer++;
                                // Any action other than 0 or 1 cancels the behaviour with -1,
                                // which the second switch later treats as chase through its
                                // default arm.
                                if (fighter.action != 0 && fighter.action != 1) {
                                    fighter.aiState = -1;
                                } else {
                                    // Here walking marks a movement run in progress and
                                    // walkTicks counts its remaining ticks. The helpers start a
                                    // run by setting both, so a new direction is chosen only after
                                    // the run expires.
                                    if (fighter.walking) {
                                        --fighter.walkTicks;
                                        if (fighter.walkTicks <= 0) {
                                            fighter.walking = false;
                                        }
                                    }

                                    // aiState selects the behaviour. Codes outside 0 to 13,
                                    // including -1, fall to the default chase.
                                    switch (fighter.aiState) {
                                        case 0:
                                            this.updateChase(fighter);
                                            break;
                                        case 1:
                                            updateAttack(fighter);
                                            break;
                                        // Sidestep: a specialChance of exactly 100 switches straight
                                        // to chase. Otherwise it plans a 10-15 tick run whose
                                        // horizontal code depends on which way the player faces. A
                                        // vertical code is added only within 15 pixels of the
                                        // player's row, and each axis drops to -1 when canMoveTo
                                        // rejects it.
                                        case 2: {
                                            if (fighter.specialChance == 100) {
                                                fighter.aiState = 0;
                                                break;
                                            }
                                            if (!fighter.walking) {
                                                fighter.walking = true;
                                                fighter.walkTicks = (byte) randomRange(10, 15);
                                                fighter.action = 0;
                                                fighter.walkDirectionY = -1;
                                                fighter.walkDirectionX = -1;
                                                if (players[0].facing == 0) {
                                                    fighter.walkDirectionX = 2;
                                                } else {
                                                    fighter.walkDirectionX = 3;
                                                }
                                                if (!canMoveTo(fighter, Fighter.opposite(fighter.walkDirectionX), fighter.moveStep)) {
                                                    fighter.walkDirectionX = -1;
                                                }
                                                if (Math.abs(fighter.originY - players[0].originY) <= 15) {
                                                    fighter.walkDirectionY = (byte) randomRange(0, 2);
                                                }
                                                if (!canMoveTo(fighter, Fighter.opposite(fighter.walkDirectionY), fighter.moveStep)) {
                                                    fighter.walkDirectionY = -1;
                                                }
                                            }
                                            // Any chosen axis marks the fighter as moving with
                                            // action 1.
                                            if (fighter.walkDirectionY != -1 || fighter.walkDirectionX != -1) {
                                                fighter.action = 1;
                                            }
                                            // Above a specialChance of 50 the behaviour counter runs
                                            // at double speed, so the next re-pick comes sooner.
                                            if (fighter.specialChance > 50) {
                                                fighter.aiTimer++;
                                            }
                                            faceTarget(fighter, players[0].originX);
                                            fighter.move(fighter.walkDirectionY);
                                            fighter.move(fighter.walkDirectionX);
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
                                            if (fighter.specialChance == 100) {
                                                fighter.aiState = 0;
                                                break;
                                            }
                                            if (!fighter.walking) {
                                                fighter.walking = true;
                                                fighter.walkTicks = (byte) randomRange(10, 15);
                                                fighter.action = 0;
                                                fighter.walkDirectionY = -1;
                                                fighter.walkDirectionX = -1;
                                                if (players[0].facing == 1) {
                                                    fighter.walkDirectionX = 2;
                                                } else {
                                                    fighter.walkDirectionX = 3;
                                                }
                                                if (!canMoveTo(fighter, Fighter.opposite(fighter.walkDirectionX), fighter.moveStep)) {
                                                    fighter.walkDirectionX = -1;
                                                }
                                                if (Math.abs(fighter.originY - players[0].originY) <= 15) {
                                                    fighter.walkDirectionY = (byte) randomRange(0, 2);
                                                }
                                                if (!canMoveTo(fighter, Fighter.opposite(fighter.walkDirectionY), fighter.moveStep)) {
                                                    fighter.walkDirectionY = -1;
                                                }
                                            }
                                            if (fighter.walkDirectionY != -1 || fighter.walkDirectionX != -1) {
                                                fighter.action = 1;
                                            }
                                            if (fighter.specialChance > 50) {
                                                fighter.aiTimer++;
                                            }
                                            faceTarget(fighter, players[0].originX);
                                            fighter.move(fighter.walkDirectionY);
                                            fighter.move(fighter.walkDirectionX);
                                            break;
                                        }
                                        case 6:
                                            updateGuard(fighter);
                                            break;
                                        // Retreat: a 10-20 tick run on the horizontal code
                                        // updateChase uses when backing off (3 when right of the
                                        // player), flipped when canMoveTo rejects it. The vertical
                                        // draw is kept only when it is 0 or 1, otherwise -1.
                                        // Unlike codes 2 and 5, action 1 is always set.
                                        case 7: {
                                            if (fighter.specialChance == 100) {
                                                fighter.aiState = 0;
                                                break;
                                            }
                                            if (!fighter.walking) {
                                                fighter.walking = true;
                                                fighter.walkTicks = (byte) randomRange(10, 20);
                                                fighter.action = 0;
                                                fighter.walkDirectionX = -1;
                                                fighter.walkDirectionY = -1;
                                                if (fighter.originX > players[0].originX) {
                                                    fighter.walkDirectionX = 3;
                                                } else {
                                                    fighter.walkDirectionX = 2;
                                                }
                                                if (!canMoveTo(fighter, Fighter.opposite(fighter.walkDirectionX), fighter.moveStep)) {
                                                    fighter.walkDirectionX = Fighter.opposite(fighter.walkDirectionX);
                                                }
                                                fighter.walkDirectionY = (byte) randomRange(0, 4);
                                                if (fighter.walkDirectionY > 1) {
                                                    fighter.walkDirectionY = -1;
                                                }
                                                fighter.action = 1;
                                            }
                                            if (fighter.specialChance > 50) {
                                                fighter.aiTimer++;
                                            }
                                            faceTarget(fighter, players[0].originX);
                                            fighter.move(fighter.walkDirectionY);
                                            fighter.move(fighter.walkDirectionX);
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
                                // Boss-style pick: aiState indexes moveChoices and is redrawn
                                // while it lands on state 1 or 2 and the player is more than 20
                                // pixels off vertically or 150 horizontally. Those two states
                                // therefore start only near the player, and the loop ends only
                                // once another state is drawn, so the pool must keep at least one
                                // other entry.
                                if (fighter.aiTimer >= fighter.maxAttackDelay) {
                                    fighter.aiState = randomRange(0, moveChoices.length);

                                    while ((moveChoices[fighter.aiState] == 1 || moveChoices[fighter.aiState] == 2) && (Math.abs(fighter.originY - players[0].originY) > 20 || Math.abs(fighter.originX - players[0].originX) > 150)) {
                                        fighter.aiState = randomRange(0, moveChoices.length);
                                    }

                                    fighter.setState(moveChoices[fighter.aiState]);
                                    if (fighter.aiState >= moveChoices.length) {
                                        fighter.aiState = 0;
                                    }

                                    // This branch never redraws maxAttackDelay, so the fighter
                                    // keeps whatever delay it already had.
                                    fighter.aiTimer = 0;
                                }

                                ++fighter.aiTimer;
                                // One-time phase change at half health: with maxHp 300 it fires at
                                // hp 150 or less. Clearing specialBoss stops it repeating; state 4
                                // starts and the shared pool switches to one where state 6 fills 4
                                // of 11 slots.
                                if (fighter.hp <= fighter.maxHp * 50 / 100 && fighter.specialBoss) {
                                    fighter.endState();
                                    fighter.setState(4);
                                    fighter.specialBoss = false;
                                    moveChoices = new int[]{1, 1, 2, 2, 8, 9, 8, 6, 6, 6, 6};
                                }
                            }
                        } else {
                            // Same pick for the A9/A11 group, except that only state 1 is held
                            // back, and only when the vertical gap exceeds 20 pixels.
                            if (fighter.aiTimer >= fighter.maxAttackDelay) {
                                fighter.aiState = randomRange(0, moveChoices.length);

                                while (moveChoices[fighter.aiState] == 1 && Math.abs(fighter.originY - players[0].originY) > 20) {
                                    fighter.aiState = randomRange(0, moveChoices.length);
                                }

                                fighter.setState(moveChoices[fighter.aiState]);
                                if (fighter.aiState >= moveChoices.length) {
                                    fighter.aiState = 0;
                                }

                                fighter.aiTimer = 0;
                            }

                            ++fighter.aiTimer;
                            // Half-health change for this group; the replacement pool gives state
                            // 6 four of ten slots and state 1 three.
                            if (fighter.hp <= fighter.maxHp * 50 / 100 && fighter.specialBoss) {
                                fighter.endState();
                                fighter.setState(4);
                                fighter.specialBoss = false;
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
     * reach on each side of originX and is 15 pixels tall; with reach 20 at x 100 it
     * covers 80 to 120, tested against a 25 by 10 box around the player. In reach, a successful
     * rollSpecialAttack starts state 1. Out of reach with specialChance over 80, the counter gains 2,
     * so a new behaviour comes sooner.
     */
    private static void updateAttack(Fighter fighter) {
        if (fighter.action == 0 || fighter.action == 1) {
            fighter.action = 0;
            if (intersects(fighter.originX - fighter.reach, fighter.originY - 7, fighter.reach << 1, 15, players[0].originX - 10, players[0].originY - 5, 25, 10)) {
                if (fighter.rollSpecialAttack()) {
                    fighter.setState(1);
                    return;
                }
            } else if (fighter.specialChance > 80) {
                fighter.aiTimer += 2;
            }
        }
    }

    /**
     * Approach step. When no run is active it plans a 3-10 tick run. Inside the reach box (20
     * pixels tall here) the fighter backs off horizontally at moveStep for 5 ticks and adds
     * moveStep to the behaviour counter; outside the box it aims at the player through
     * computeMoveDirection.
     */
    private void updateChase(Fighter fighter) {
        if (!fighter.walking) {
            fighter.walkTicks = (byte) randomRange(3, 10);
            fighter.action = 0;
            fighter.walkDirectionY = -1;
            fighter.walkDirectionX = -1;
            fighter.speedX = 0;
            fighter.speedY = 0;
            int reach = fighter.reach;
            if (intersects(fighter.originX - reach, fighter.originY - 10, reach << 1, 20, players[0].originX - 10, players[0].originY - 5, 25, 10)) {
                // At specialChance 100 the counter jumps to 100, well above the 5 to 40 range the
                // delay is drawn from, forcing a new behaviour on the next tick.
                if (fighter.specialChance == 100) {
                    fighter.aiTimer = 100;
                    return;
                }

                fighter.aiTimer += fighter.moveStep;
                if (fighter.originX > players[0].originX) {
                    fighter.walkDirectionX = 3;
                } else {
                    fighter.walkDirectionX = 2;
                }

                fighter.speedX = fighter.moveStep;
                fighter.walkTicks = 5;
                fighter.walking = true;
            } else {
                this.computeMoveDirection(fighter, players[0].originX, players[0].originY);
                // The run flag is set even when computeMoveDirection leaves both speeds at 0.
                fighter.walking = true;
            }
        }

        // Motion on either axis marks action 1. The moves below run every tick, so a planned
        // run continues until its countdown in updateAi ends it.
        if (fighter.speedY != 0 || fighter.speedX != 0) {
            fighter.action = 1;
        }

        faceTarget(fighter, players[0].originX);
        fighter.move(fighter.walkDirectionX, fighter.speedX);
        fighter.move(fighter.walkDirectionY, fighter.speedY);
    }

    /**
     * Same reach test as updateAttack, but a successful roll starts state 9.
     */
    private static void updateStrike(Fighter fighter) {
        if (fighter.action == 0 || fighter.action == 1) {
            fighter.action = 0;
            if (intersects(fighter.originX - fighter.reach, fighter.originY - 7, fighter.reach << 1, 15, players[0].originX - 10, players[0].originY - 5, 25, 10)) {
                if (fighter.rollSpecialAttack()) {
                    fighter.setState(9);
                    return;
                }
            } else if (fighter.specialChance > 80) {
                fighter.aiTimer += 2;
            }
        }
    }

    /**
     * Same reach test, starting state 2 on a successful roll.
     */
    private static void updateGuard(Fighter fighter) {
        if (fighter.action == 0 || fighter.action == 1) {
            fighter.action = 0;
            if (intersects(fighter.originX - fighter.reach, fighter.originY - 7, fighter.reach << 1, 15, players[0].originX - 10, players[0].originY - 5, 25, 10)) {
                if (fighter.rollSpecialAttack()) {
                    fighter.setState(2);
                    return;
                }
            } else if (fighter.specialChance > 80) {
                fighter.aiTimer += 2;
            }
        }
    }

    /**
     * Runs only while the fighter is on screen and idle or moving, with no reach test. On a
     * successful roll, specialCooldown gets a random draw doubled and capped at specialChance: with
     * specialChance 60, a draw of 20 gives 40 and a draw of 40 gives 80, capped to 60. A failed roll
     * with specialChance under 50 switches to sidestep code 2.
     */
    private static void updateHeal(Fighter fighter) {
        if (isOnScreen(fighter, 0, 0)) {
            if (fighter.action == 0 || fighter.action == 1) {
                fighter.action = 0;
                if (fighter.rollSpecialAttack()) {
                    fighter.specialCooldown = randomRange(0, fighter.specialChance);
                    fighter.specialCooldown <<= 1;
                    if (fighter.specialCooldown >= fighter.specialChance) {
                        fighter.specialCooldown = fighter.specialChance;
                    }

                    fighter.setState(8);
                    return;
                }

                if (fighter.specialChance < 50) {
                    fighter.aiState = 2;
                }
            }
        }
    }

    /**
     * Plans a straight-line move to a point reach short of targetX and level with targetY. The
     * longer axis moves at full moveStep, hitCountdown is that distance divided by the speed,
     * and the other axis moves its distance over that count so both finish together. With dx 100,
     * dy 30 and speed 4: countdown 25, vertical speed 30 / 25 = 1.
     */
    private void computeMoveDirection(Fighter fighter, int targetX, int targetY) {
        byte speed = fighter.moveStep;
        int distanceX = fighter.originX - (targetX + fighter.reach);
        fighter.walkDirectionX = 2;
        // Within reach of targetX on either side, the direction stays 2 and distanceX comes
        // out negative. For example, originX 100, target 100 and reach 20 give -20, so the checks
        // below set the horizontal speed to 0.
        if (fighter.originX < targetX - fighter.reach) {
            distanceX = targetX - fighter.reach - fighter.originX;
            fighter.walkDirectionX = 3;
        }

        int distanceY = fighter.originY - targetY;
        fighter.walkDirectionY = 0;
        if (fighter.originY < targetY) {
            distanceY = targetY - fighter.originY;
            fighter.walkDirectionY = 1;
        }

        fighter.speedX = speed;
        fighter.speedY = speed;
        if (distanceX > distanceY) {
            // hitCountdown keeps its previous value when the speed or the distance is 0. A count
            // of 0, when the distance is below the speed, zeroes the other axis.
            if (speed > 0 && distanceX > 0) {
                fighter.hitCountdown = distanceX / speed;
            }

            if (fighter.hitCountdown > 0 && distanceY > 0) {
                fighter.speedY = distanceY / fighter.hitCountdown;
            } else {
                fighter.speedY = 0;
            }
        } else {
            if (speed > 0 && distanceY > 0) {
                fighter.hitCountdown = distanceY / speed;
            }

            if (fighter.hitCountdown > 0 && distanceX > 0) {
                fighter.speedX = distanceX / fighter.hitCountdown;
            } else {
                fighter.speedX = 0;
            }
        }

        // Already at the goal: both speeds are zeroed.
        if (distanceX == 0 && distanceY == 0) {
            fighter.speedX = 0;
            fighter.speedY = 0;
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
        cameraY += deltaY;
        players[0].width += deltaX;
        players[0].height += deltaY;
    }

    /**
     * True when any of the up, down, left or right key flags is set; false only when all
     * four are clear.
     */
    static boolean hasInput() {
        return GameCanvas.upPressed || GameCanvas.downPressed || GameCanvas.leftPressed || GameCanvas.rightPressed;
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

        // a status with the holdsInPlace flag holds the fighter in place
        for (int index = 0; index < fighter.statuses.size(); ++index) {
            Buff buff;
            if ((buff = (Buff) fighter.statuses.elementAt(index)).holdsInPlace == 1) {
                free = false;
                break;
            }
        }

        if (free) {
            if (!checkBlocked || canMoveFrom(fighter, direction)) {
                if (step == -1) {
                    // Step is moveStep minus the slowdown from the first status of type 14 or
                    // 17, plus 2 with status 13, and never below 1. A slowdown at or above the
                    // speed leaves only a fifth of it: speed 6 with value 9 gives slowdown 5 and
                    // step 1, or 3 with status 13. Speed 4 with value 10 gives 0, which is raised
                    // to 1.
                    byte speed = fighter.moveStep;
                    byte slowdown = 0;
                    for (int index = 0; index < fighter.statuses.size(); ++index) {
                        Buff buff;
                        if ((buff = (Buff) fighter.statuses.elementAt(index)).type == 14 || buff.type == 17) {
                            slowdown = buff.value >= fighter.moveStep ? (byte) (fighter.moveStep - fighter.moveStep / 5) : (byte) buff.value;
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
                // allowed only if a full step remains. With screenHeight 200, mapRows*tileHeight
                // 640 and step 4, direction 0 may scroll while cameraY is above -436.
                switch (direction) {
                    case 0:
                        if (cameraY > GameCanvas.screenHeight - mapRows * tileHeight + step) {
                            canScroll = true;
                        }
                        break;
                    case 1:
                        if (cameraY + step <= 0) {
                            canScroll = true;
                        }
                        break;
                    case 2:
                        if (cameraX > GameCanvas.screenWidth - mapCols * tileWidth + step) {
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
                    int halfWidth = GameCanvas.screenWidth / 2;
                    boolean pastEdge;
                    // The map scrolls only once the sprite's screen position passes a threshold.
                    // For direction 0 it must be below 132 on a 200-pixel screen (200 / 3 = 66,
                    // doubled); for 1 it must be above the middle, and for 2 and 3 past the
                    // horizontal middle.
                    switch (direction) {
                        case 0:
                            pastEdge = fighter.height > GameCanvas.screenHeight / 3 << 1;
                            break;
                        case 1:
                            pastEdge = fighter.height < GameCanvas.screenHeight / 2;
                            break;
                        case 2:
                            pastEdge = fighter.width > GameCanvas.screenWidth - halfWidth;
                            break;
                        case 3:
                            pastEdge = fighter.width < halfWidth;
                            break;
                        default:
                            pastEdge = false;
                    }

                    // When scrolling, the camera offset and the world origin change by the same
                    // step in opposite signs, so the sprite stays put on screen while the map
                    // moves. The method returns before moveCheck so the step is not applied twice.
                    if (pastEdge) {
                        switch (direction) {
                            case 0:
                                cameraY -= step;
                                fighter.originY += step;
                                break;
                            case 1:
                                cameraY += step;
                                fighter.originY -= step;
                                break;
                            case 2:
                                cameraX -= step;
                                fighter.originX += step;
                                break;
                            case 3:
                                cameraX += step;
                                fighter.originX -= step;
                                break;
                            default:
                                break;
                        }

                        return;
                    }

                    // Not yet past the threshold, or the map is at its edge: the fighter steps
                    // itself and the view stays still.
                    fighter.moveCheck(direction, step);
                } else {
                    fighter.moveCheck(direction, step);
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

        drawString(graphics, text, x, y, 0x14);
    }

	/*
	 * Renders the game screen and supplies the helpers it draws with. A small markup system lets
	 * strings carry coloured spans: stripMarkup and wrapText remove the markers, parseColorIndexes
	 * maps characters to colours, and drawMarkupText caches one parsed string and draws it with
	 * wrapping. Map and world-map bytes are read through cursor-based readers, and drawWorldMap and
	 * drawMap paint those grids. drawMap also checks hero/trigger overlaps each frame, which can queue
	 * a script or move targetCell to a neighbouring world cell. Most state is static, so every
	 * instance and helper shares the same map, script queue and text cache.
	 */
    /**
     * Tileset for the scene map; drawMap draws nothing while it is null.
     */
    private static Image tileImage;
    private Image markerImage;
    static boolean active;
    static int x;
    static int y;
    static int z;
    static boolean redraw;
    private int screenMode;
    /**
     * Screen size divided by tile size plus one, cast to byte; set on each map load.
     */
    private static int visibleCols;
    private static int visibleRows;
    private Vector entryList = new Vector();
    private int cellWidth;
    private int cellHeight;
    /**
     * targetCell is a linear index into a worldRows by worldCols grid, kept in
     * 0..worldRows*worldCols-1 by state 22; gridActive gates every grid key except the two exit
     * keys.
     */
    private int worldRows;
    private int worldCols;
    private int worldDataPos;
    /**
     * World cells are numbered row * worldCols + col; currentCell is where the hero is and
     * targetCell is where an exit leads.
     */
    private int currentCell;
    /**
     * Node that selectNextNode turns into the current one; set equal to currentCell whenever a role
     * node is taken.
     */
    private int targetCell;
    private boolean gridActive;
    private Image worldTiles;
    private Image bossIcon;
    private Image heroIcon;
    private Image boxIcon;
    /**
     * Raw bytes of the map being parsed; set to null after a successful parse.
     */
    private static byte[] mapData;
    /**
     * Read position into mapData; command 2 resets it to 0 before reading a new map.
     */
    private static int mapDataPos;
    /**
     * Runs parallel to mapEvents, so a trigger fires once per entry and can fire again only after
     * the hero has left its area.
     */
    private static boolean[] triggerEntered;
    /**
     * Second part of stage script paths, placed right after chapter.
     */
    private static int mapGroup;
    private boolean triggersEnabled;
    private static boolean shaking;
    private static int shakeAmount;

    /**
     * Cuts text at every sep, appends suffix to each piece except the last and joins them again,
     * so an empty suffix deletes every sep. Example: joinParts("a,b,c", ',', ";") builds "a;",
     * "b;", "c" and returns "a;b;c".
     */
    public static String joinParts(String text, char sep, String suffix) {
        Vector parts = new Vector();
        int idx = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == sep) {
                String part = text.substring(idx, i);
                parts.addElement(part + suffix);
                idx = i + 1;
            }
        }
        // The text after the last separator (or the whole text if none occurs) is kept without a
        // suffix.
        parts.addElement(text.substring(idx, text.length()));

        text = new String();

        for (int i = 0; i < parts.size(); i++) {
            text += (String) parts.elementAt(i);
        }
        parts.removeAllElements();

        return text;
    }

    /**
     * Draws text with coloured spans and wraps it to maxWidth, returning the 0-based index of the
     * last line drawn. Parsing runs only when text differs from lastText, so repeated calls with
     * the same string reuse digitChars and colorTable.
     */
    private static int drawMarkupText(Graphics g2, String text, int left, int top,
            int maxWidth) {
        int start;
        int end;
        // A width of zero or less means the default: 176 minus two character widths.
        if (maxWidth <= 0) {
            maxWidth = 176;
            maxWidth -= charWidth << 1;
        }
        Vector markers = new Vector();
        if (text == null) {
            return 0;
        }

        if (!lastText.equals(text)) {
            lastText = text;

            digitChars = text.toCharArray();
            colorTable = new int[digitChars.length];
            for (int i = 0; i < colorTable.length; i++) {
                colorTable[i] = -1;
            }

            for (int i = 0; i < digitChars.length; i++) {
                if (digitChars[i] == markupChars[0]
                        || digitChars[i] == markupChars[1]) {

                    int paletteIndex = -1;
                    if (digitChars[i] == markupChars[0]) {
                        int colorIndex = digitChars[i + 1] - '0';
                        if (colorIndex >= 0 && colorIndex <= 9) {
                            paletteIndex = colorIndex;
                            // The digit is overwritten with the placeholder marker so the final
                            // joinParts pass removes it with the markers.
                            digitChars[i + 1] = markupChars[2];
                        }
                    }

                    int[] marker = new int[] { i, paletteIndex };
                    markers.addElement(marker);
                }
            }

            // markers come in open/close pairs; digits after an opening marker are removed later
            int skipped = 0;
            for (int idx = 0; idx < markers.size(); idx += 2) {
                int[] part1 = (int[]) markers.elementAt(idx);
                int[] part2 = (int[]) markers.elementAt(idx + 1);
                int skip = 0;

                if (part1[1] >= 0 && part1[1] <= 9) {
                    skip = 1;
                    skipped++;
                }

                // Maps the opening marker to its position in the stripped text. Earlier pairs
                // removed idx markers and earlier digits removed skipped - skip characters.
                // Example: in a M0 3 b c M1 d the opener is at 1 with colour 3, so start = 1 - 0 -
                // 1 + 1 = 1 and end = 1 + 3 - 1 = 3, which colours "b" and "c" in "abcd".
                start = part1[0] - idx - skipped + skip;
                end = start + (part2[0] - part1[0] - 1) - skip;
                for (int pos = start; pos < end; pos++) {

                    // An opener without a digit colours its span with palette entry 0.
                    if (part1[1] >= 0) {
                        colorTable[pos] = colorPalette[part1[1]];
                    } else {
                        colorTable[pos] = colorPalette[0];
                    }
                }
            }

            String stripped = new String(digitChars);
            for (int i = 0; i < markupChars.length; i++) {
                stripped = joinParts(stripped, markupChars[i], "");
            }

            digitChars = stripped.toCharArray();
        }

        int lineX = 0;
        int line = 0;

        for (int i = 0; i < digitChars.length; i++) {
            // A line break happens before drawing the current character, once the line is already
            // wider than maxWidth or on a newline, tab or backslash.
            if (lineX > maxWidth || digitChars[i] == '\n' || digitChars[i] == '\t'
                    || digitChars[i] == '\\') {
                lineX = 0;
                line++;
            }

            if (colorTable[i] != -1) {
                g2.setColor(colorTable[i]);
                drawChar(g2, digitChars[i], left + lineX, top + line * rowHeight, 0);
            } else {
                // Characters outside any span use this fixed colour.
                g2.setColor(4388624);
                drawChar(g2, digitChars[i], left + lineX, top + line * rowHeight, 0);
            }
            lineX += getCharWidth(digitChars[i]);
        }

        return line;
    }

    /**
     * Removes markup first, so widths are measured on visible text only, then hands the result to
     * splitTextToString with '\n' as the break character.
     */
    public static String[] wrapText(String text, int width) {
        return splitTextToString(stripMarkup(text), width, '\n');
    }

    /**
     * Removes both markers and each palette digit that follows an opening marker. A digit is
     * consumed only if it indexes colorPalette; for example, with four palette entries a 7 after
     * the opener stays as visible text.
     */
    public static String stripMarkup(String markup) {
        char[] chars = markup.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == markupChars[0] || chars[i] == markupChars[1]) {
                int colorIndex;
                if (chars[i] == markupChars[0]
                        && (colorIndex = chars[i + 1] - '0') >= 0
                        && colorIndex < colorPalette.length) {
                    chars[i + 1] = markupChars[2];
                }
            }
        }
        String text = new String(chars);
        for (int i = 0; i < markupChars.length; i++) {
            text = joinParts(text, markupChars[i], "");
        }
        return text;
    }

    /**
     * Builds one RGB colour per input character (-1 = uncoloured), using the same pairing as
     * drawMarkupText. The array has the input's length, but colours are placed at stripped
     * positions, so trailing entries stay -1.
     */
    public static int[] parseColorIndexes(String text) {

        Vector markers = new Vector();
        char[] chars = text.toCharArray();

        int len = chars.length;
        int[] colors = new int[len];
        for (int i = 0; i < len; i++) {
            colors[i] = -1;
        }

        int separators = 0;
        for (int ch = 0; ch < chars.length; ch++) {
            // Counted before the marker test, so each marker position is reduced by the number of
            // '|' characters before it.
            if (chars[ch] == '|') {
                separators++;
            }
            if (chars[ch] == markupChars[0] || chars[ch] == markupChars[1]) {
                int paletteIndex = -1;

                if (chars[ch] == markupChars[0]) {
                    int colorIdx;
                    if ((colorIdx = chars[ch + 1] - '0') >= 0
                            && colorIdx < colorPalette.length) {
                        paletteIndex = colorIdx;
                        chars[ch + 1] = markupChars[2];
                    }
                }

                int[] marker = new int[] { ch - separators, paletteIndex };
                markers.addElement(marker);
            }
        }

        // An odd number of markers cannot be paired, so every entry is left at -1.
        if ((markers.size() % 2) == 0) {
            int skipped = 0;
            for (int idx = 0; idx < markers.size(); idx += 2) {
                int[] part1 = (int[]) markers.elementAt(idx);
                int[] part2 = (int[]) markers.elementAt(idx + 1);

                int skip = 0;

                if (part1[1] >= 0 && part1[1] < colorPalette.length) {
                    skip = 1;
                    skipped++;
                }

                int start = part1[0] - idx - skipped + skip;
                int end = start + (part2[0] - part1[0] - 1) - skip;
                for (int pos = start; pos < end; pos++) {
                    if (part1[1] >= 0) {
                        if (part1[1] >= colorPalette.length) {
                            part1[1] = 0;
                        }
                        colors[pos] = colorPalette[part1[1]];
                    } else {
                        colors[pos] = colorPalette[0];
                    }
                }
            }
        }
        return colors;
    }

    /**
     * Draws the lines in tipLines in white, centred from mid-screen down, then draws label with a
     * percentage at the bottom right. Nothing is drawn when total is zero or negative.
     */
    private void drawProgress(Graphics g2, int current, int total, String label) {

        if (total <= 0) {
            return;
        }

        int len = screenWidth - 20;
        int done;
        // Progress is scaled to a bar length of screenWidth - 20 and capped there. Example: with
        // screenWidth 176, current 3 and total 4, len is 156, done is 117 and percent is 75.
        if ((done = current * len / total) > len) {
            done = len;
        }

        if (this.tipLines != null) {
            g2.setColor(16777215);
            for (int i = 0; i < this.tipLines.length; i++) {
                drawString(g2, this.tipLines[i], (screenWidth - getStringWidth(this.tipLines[i])) / 2,
                        screenHeight / 2
                                + lineHeight * i,
                        0);
            }
        }

        int percent = done * 100 / len;

        label += "{ " + percent + "%}";

        // 进度条
        int labelWidth = getStringWidth(label);
        drawMarkupText(g2, label, screenWidth - labelWidth, screenHeight - rowHeight,
                screenWidth);
    }

    /**
     * Clears one bit of the 30-per-int flag array; value is not read. Example: index 65 is bit 5
     * of word 2. The XOR runs only when the bit is set, so it always clears; out-of-range indexes
     * are ignored.
     */
    private static void clearFlag(int index, int value) {
        if (index >= 0 && index < flags.length * 30) {
            int bit = index % 30;
            int word = index / 30;
            if (getFlag(index) != 0) {
                flags[word] = flags[word] ^ 1 << bit;
            }
        }
    }

    /**
     * Returns the masked bit (1 << bit, not 1) when set, 0 when clear and -1 when index is out of
     * range, so callers must compare with 0 rather than 1.
     */
    private static int getFlag(int index) {
        if (index >= 0 && index < flags.length * 30) {
            int bit = index % 30;
            int word = index / 30;
            return flags[word] & 1 << bit;
        }
        return -1;
    }

    /**
     * Draws the world map only in gameState 22 with its tiles loaded, showing only the cells
     * listed in worldEntries, plus icons, a title bar and a legend.
     */
    private void drawWorldMap(Graphics g2) {
        if (worldTiles != null && worldTileIds != null && worldEntries.size() >= 0 && gameState == 22) {
            int left = (screenWidth - worldCols * cellWidth) / 2;
            int top = (screenHeight - worldRows * cellHeight) / 2 + cellWidth;
            drawFrameBox(g2, 0, 0 + (lineHeight << 1), screenWidth, screenHeight - (lineHeight << 1));
            for (int i = 0; i < worldEntries.size(); i++) {
                String[] entry;
                if ((entry = (String[]) worldEntries.elementAt(i)) != null) {
                    // A cell number becomes a column and row by worldCols. Example: with worldCols
                    // 5, cell 12 is column 2, row 2.
                    int cell = parseInt(entry[0]);
                    String name = entry[1];
                    int col = cell % worldCols;
                    int row = cell / worldCols;
                    int tile = Math.abs(getWorldTile(col, row, 0));
                    // Tile ids are stored one higher than the tileset index, so 0 (after abs)
                    // becomes -1 and is skipped as empty.
                    tile--;
                    int srcCol = tile % (worldTiles.getWidth() / cellWidth);
                    int srcRow = tile / (worldTiles.getWidth() / cellWidth);
                    if (tile >= 0) {
                        byte transform = getWorldTile(col, row, 1);
                        drawRegionChecked(g2, worldTiles, srcCol * cellWidth, srcRow * cellHeight, cellWidth, cellHeight,
                                col * cellWidth + left, row * cellHeight + top, transform);
                        if (tile % 3 == 0) {
                            drawRegionChecked(g2, worldTiles, srcCol * cellWidth, srcRow * cellHeight, cellWidth, cellHeight,
                                    col * cellWidth + left, row * cellHeight + top, transform);
                        }
                    }
                    // Icons are loaded on the first drawn entry; if loadImage gives null, that
                    // icon is skipped and loading is tried again on the next call.
                    if (bossIcon == null) {
                        bossIcon = loadImage("/ltbos.png");
                    }
                    if (heroIcon == null) {
                        heroIcon = loadImage("/ltnpc.png");
                    }
                    if (boxIcon == null) {
                        boxIcon = loadImage("/ltbox.png");
                    }
                    if (markerImage == null) {
                        markerImage = loadImage("/index.png");
                    }
                    if (isBoxNode(name) && boxIcon != null) {
                        g2.drawImage(boxIcon, col * cellWidth + left + 1, row * cellHeight + top + 1, 0);
                    }
                    if (isBossNode(name) && bossIcon != null) {
                        g2.drawImage(bossIcon, col * cellWidth + left + 2, row * cellHeight + top + 3, 0);
                    }
                    // the hero's cell blinks
                    if (isRoleNode(name) && heroIcon != null && frameCounter % 4 == 0) {
                        g2.drawImage(heroIcon, col * cellWidth + left + 1, row * cellHeight + top, 0);
                    }
                    if (markerImage != null && gridActive) {
                        // The target marker moves down one pixel on odd frames, following
                        // frameCounter % 2.
                        g2.drawImage(markerImage,
                                targetCell % worldCols * cellWidth + left + cellWidth / 2 + 2,
                                targetCell / worldCols * cellHeight + top + cellHeight / 2 + 2 + frameCounter % 2,
                                0);
                    }
                }
            }
            g2.setColor(16777215);
            drawFrameBox(g2, 0, 0, screenWidth, lineHeight << 1);
            String title = "\u67e5\u770b\u5730\u56fe";
            String back = "\u8fd4\u56de";
            drawString(g2, title, (screenWidth - getStringWidth(title)) / 2, lineHeight / 2, 0);
            drawString(g2, back, screenWidth - getStringWidth(back), screenHeight - lineHeight, 0);

            // legend
            int legendY = (lineHeight << 1) + 8;
            // Legend text is placed after the hero icon's width, or after 20 pixels when that icon
            // failed to load.
            int iconWidth = 20;
            int legendStep = lineHeight + 8;
            if (heroIcon != null) {
                iconWidth = heroIcon.getWidth();
                g2.drawImage(heroIcon, 4, legendY + 0, 0);
                drawString(g2, "\u4e3b\u89d2\u6240\u5728\u573a\u666f", iconWidth + 8, legendY + 0, 0);
            }
            if (bossIcon != null) {
                g2.drawImage(bossIcon, 4, legendY + 0 + legendStep, 0);
                drawString(g2, "BOSS\u6240\u5728\u573a\u666f", iconWidth + 8, legendY + 0 + legendStep, 0);
            }
            if (boxIcon != null) {
                g2.drawImage(boxIcon, 4, legendY + 0 + (legendStep << 1), 0);
                drawString(g2, "\u5956\u52b1\u573a\u666f", iconWidth + 8, legendY + 0 + (legendStep << 1), 0);
            }
        }
    }

    /**
     * Draws the visible part of the scene map.
     * Then, if triggers are enabled, tests the hero's 14x8 box against each trigger area to start
     * scripts or leave through an exit.
     */
    private void drawMap(Graphics g2) {
        if (tileImage != null && mapTileIds != null) {
            int firstCol = tileWidth <= 0 ? 0 : Math.abs(cameraX) / tileWidth;
            int firstRow = tileHeight <= 0 ? 0 : Math.abs(cameraY) / tileHeight;
            // One extra column is drawn unless the map's right edge lines up exactly with the
            // screen edge, so a partly scrolled column is not left blank.
            int cols = mapCols * tileWidth + cameraX == screenWidth ? visibleCols : visibleCols + 1;
            int rows = visibleRows + 1;
            int endCol = firstCol + cols;
            int endRow = firstRow + rows;
            for (int row = firstRow; row < endRow; row++) {
                for (int col = firstCol; col < endCol; col++) {
                    int tile = Math.abs(getMapTile(col, row, 0));
                    tile--;
                    if (tileImage == null) {
                        return;
                    }
                    int srcCol = tile % (tileImage.getWidth() / tileWidth);
                    int srcRow = tile / (tileImage.getWidth() / tileWidth);
                    if (tile >= 0) {
                        byte transform = getMapTile(col, row, 1);
                        drawRegionChecked(g2, tileImage, srcCol * tileWidth, srcRow * tileHeight, tileWidth, tileHeight,
                                col * tileWidth + cameraX, row * tileHeight + cameraY, transform);
                    }
                }
            }
            if (triggersEnabled) {
                for (int i = 0; i < mapEvents.size(); i++) {
                    String[] trigger = (String[]) mapEvents.elementAt(i);
                    int cell = parseInt(trigger[0]);
                    String name = trigger[1];
                    int triggerX = cell % mapCols * tileWidth + cameraX;
                    int triggerY = cell / mapCols * tileHeight + cameraY;
                    int heroX = players[0].getScreenX();
                    int heroY = players[0].getScreenY();
                    // The entry test uses an area inset by 3 pixels on each side, while the leave
                    // test below uses the full tile width, so the hero must move clearly out
                    // before the trigger can fire again.
                    if (!triggerEntered[i] && intersects(triggerX + 3, triggerY + 6, tileWidth - 6, tileHeight - 12,
                            heroX - 7, heroY - 4, 14, 8)) {
                        // names ending in 1..4 are exits to the neighbouring world map cell
                        if (!name.endsWith("1") && !name.endsWith("2") && !name.endsWith("3") && !name.endsWith("4")) {
                            triggerEntered[i] = true;
                            // A named script is loaded only when the script queue is empty, and
                            // the method returns at once, so later triggers are not checked this
                            // frame.
                            if (scriptLines != null && scriptLines.size() == 0) {
                                loadScript("/" + trigger[1] + ".ms");
                                return;
                            }
                        } else if (name.endsWith("1") && hasNodeBelow() || name.endsWith("2") && hasNodeAbove()
                                || name.endsWith("3") && hasNodeRight() || name.endsWith("4") && hasNodeLeft()) {
                            String exit = trigger[1];
                            targetCell = currentCell;
                            markPassNodes();
                            resetNodeMarks();
                            // The trigger name is parsed as 1 up, 2 down, 3 left or 4 right, and
                            // any other value leaves targetCell at currentCell. Each step is
                            // undone if it leaves 0..worldCols*worldRows-1. Example: with
                            // worldCols 5, up from cell 7 gives 2, but up from 3 gives -2 and
                            // returns to 3.
                            switch (parseInt(exit)) {
                                case 1:
                                    exitDirection = 2;
                                    targetCell -= worldCols;
                                    if (targetCell < 0) {
                                        targetCell += worldCols;
                                    }
                                    break;
                                case 2:
                                    exitDirection = 1;
                                    targetCell += worldCols;
                                    if (targetCell >= worldCols * worldRows) {
                                        targetCell -= worldCols;
                                    }
                                    break;
                                case 3:
                                    exitDirection = 4;
                                    targetCell--;
                                    if (targetCell < 0) {
                                        targetCell++;
                                    }
                                    break;
                                case 4:
                                    exitDirection = 3;
                                    targetCell++;
                                    if (targetCell >= worldCols * worldRows) {
                                        targetCell--;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (findNodeByIndex(targetCell) != null) {
                                String scene;
                                if ((scene = selectNextNode()) != null) {
                                    if (isBossRoleNode(scene)) {
                                        startWipe(1, 5);
                                        loadMode = 1;
                                        sceneDirty = true;
                                        // chapter and mapGroup are joined as text after the "/"
                                        // string. Example: chapter 2, stage 3 loads "/23boss.ms".
                                        loadScript("/" + chapter + mapGroup + "boss.ms");
                                    } else {
                                        startWipe(1, 5);
                                        loadMode = 1;
                                        sceneDirty = true;
                                        int pick;
                                        // Draws again until wasRecentlyUsed accepts the value, so
                                        // a recent pick is not repeated; chapter 2, stage 3, pick
                                        // 4 gives "/234.ms".
                                        for (pick = randomRange(0, 6); wasRecentlyUsed(pick); pick = randomRange(0, 6)) {}
                                        loadScript("/" + chapter + mapGroup + pick + ".ms");
                                    }
                                }
                                markPassNodes();
                                resetNodeMarks();
                            }
                        }
                    }
                    // Clears the entered flag once the hero's box no longer overlaps the full
                    // trigger area.
                    if (triggerEntered[i] && !intersects(triggerX, triggerY + 6, tileWidth, tileHeight - 12,
                            heroX - 7, heroY - 4, 14, 8)) {
                        triggerEntered[i] = false;
                    }
                }
            }
        }
    }

    /**
     * Reads layer 0 (tile id) or layer 1 (transform) at a map cell. Any cell outside the grid, or
     * a missing grid, gives 0, which drawMap treats as empty. Row length is taken from row 0.
     */
    private static byte getMapTile(int col, int row, int layer) {
        if (mapTileIds != null && row >= 0 && row < mapTileIds.length && col >= 0 && col < mapTileIds[0].length) {
            switch (layer) {
                case 0:
                    return mapTileIds[row][col];
                case 1:
                    return mapTileFlags[row][col];
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * Same lookup for the world grid. worldTileIds is used without a null check, so it must be
     * loaded before this is called, as drawWorldMap ensures.
     */
    private static byte getWorldTile(int col, int row, int layer) {
        if (row >= 0 && row < worldTileIds.length && col >= 0 && col < worldTileIds[0].length) {
            switch (layer) {
                case 0:
                    return worldTileIds[row][col];
                case 1:
                    return worldTileFlags[row][col];
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * The map readers share the mapDataPos cursor and must be called in the data's field order. No
     * bounds check is made, so reading past the end of mapData throws.
     */
    private static byte readMapByte() {
        byte value = mapData[mapDataPos];
        mapDataPos++;
        return value;
    }

    private static short readMapShort() {
        // Big-endian; the cast keeps only 16 bits, so bytes FF FE give -2.
        int value = (mapData[mapDataPos] & 0xff) << 8 | mapData[mapDataPos + 1] & 0xff;
        mapDataPos += 2;
        return (short) value;
    }

    /**
     * Reads a 2-byte unsigned length and that many UTF-8 bytes. The cursor passes the string even
     * when decoding fails and null is returned.
     */
    private static String readMapString() {
        int length = (mapData[mapDataPos] & 0xff) << 8 | mapData[mapDataPos + 1] & 0xff;
        int start = mapDataPos += 2;
        mapDataPos += length;
        String text = null;
        try {
            text = new String(mapData, start, length, "UTF-8");
        } catch (Exception e) {}
        return text;
    }

    /**
     * World-data readers work like the map readers but on the instance cursor worldDataPos.
     */
    private byte readWorldByte() {
        byte value = worldData[worldDataPos];
        worldDataPos++;
        return value;
    }

    private short readWorldShort() {
        int value = (worldData[worldDataPos] & 0xff) << 8 | worldData[worldDataPos + 1] & 0xff;
        worldDataPos += 2;
        return (short) value;
    }

    private String readWorldString() {
        int length = (worldData[worldDataPos] & 0xff) << 8 | worldData[worldDataPos + 1] & 0xff;
        worldDataPos += 2;
        int start = worldDataPos;
        worldDataPos += length;
        String text = null;
        try {
            text = new String(worldData, start, length, "UTF-8");
        } catch (Exception e) {}
        return text;
    }

    /**
     * Uses strict comparisons, so rectangles that only share an edge don't count. Example:
     * (0,0,10,10) and (10,0,5,5) fail because 10 < 10 is false.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 > y1 && y2 < y1 + h1 && x2 + w2 > x1 && x2 < x1 + w1) {
            return true;
        }
        return false;
    }

    /** Center of the overlap of two rectangles in map coordinates, or null if they don't touch. */
    public static Point intersectionCenter(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Unlike intersects, edges count here, so touching rectangles give a zero-size overlap
        // whose centre lies on the shared edge. Example: (0,0,10,10) and (6,4,10,10) overlap from
        // (6,4) to (10,10), giving centre (8,7) plus the absolute map offsets.
        if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
            ShortRect first = new ShortRect(x1, y1, w1, h1);
            ShortRect second = new ShortRect(x2, y2, w2, h2);
            int left = maxOf(first.left, second.left);
            int top = maxOf(first.top, second.top);
            int right = minOf(first.left + first.right, second.left + second.right);
            int bottom = minOf(first.top + first.bottom, second.top + second.bottom);
            int centerX = (right - left) / 2 + left + Math.abs(cameraX);
            int centerY = (bottom - top) / 2 + top + Math.abs(cameraY);
            return new Point(centerX, centerY);
        }
        return null;
    }

    /** Remembers the value among the last few picks; returns true if it was already there. */
    private boolean wasRecentlyUsed(int value) {
        // Entries are one-element int arrays compared by their only value.
        for (int i = 0; i < entryList.size(); i++) {
            int[] entry;
            if ((entry = (int[]) entryList.elementAt(i))[0] == value) {
                return true;
            }
        }
        int[] entry = {value};
        entryList.addElement(entry);
        // When a new value makes six entries, the list is emptied, so at most five values are
        // remembered between calls and the picker loop in drawMap can finish as long as randomRange
        // can give more than five values.
        if (entryList.size() >= 6) {
            entryList.removeAllElements();
        }
        return false;
    }

	/*
	 * Reads a level file into two tile layers and a list of map nodes, then moves the player across
	 * those nodes. Each node text carries a level number plus an optional tag after "|": the tag marks
	 * the node as passable, as holding the player (role), or as already visited (a leading "-").
	 * setCurrentNode and selectNextNode move the player, markPassNodes opens the adjacent nodes of the
	 * next level, and resetNodeMarks turns earlier stops into visited ones. Separately it builds the
	 * card menu with locked, cleared and opened flags from stored variables, paints the chapter map
	 * with its description panel, and answers tile-based movement checks for fighters.
	 */

	// World-map node graph (node links, pass and role marks, level setup), the world-map drawing
	// and the tile and movement checks.









  static int originX;

  static int originY;

  static int originZ;

  static AnimSprite primarySprite;

  static AnimSprite secondarySprite;


  private int boxX;

  static boolean dialogActive;




  static int[] keyList;









  private int scrollIndex;

  /**
   * One more than the current node's level; markPassNodes only opens neighbours on this level.
   */
  private int loadLevelIndex;
















  /**
   * Four pages of visibleRows flags, one page per rank name; the index is page * visibleRows +
   * row.
   */
  private static byte[] levelFlags;


  /**
   * Plain labels that refreshLevelStates writes back into the menu rows before adding a status
   * suffix.
   */
  private String[] levelLabels;


  private Image rankHighlight;

  private AnimSprite focusSprite;
  private AnimSprite[] focusSprites;
  private int[] focusIds;


  private ScrollText chapterInfo;
  /**
   * Box of the description panel, computed by buildInfoText.
   */
  private int anchorX, anchorY, anchorW, anchorH;

  /**
   * Highest chapter reached, read from stored "g"; areas below it count as cleared.
   */
  private static int maxChapter;

  private static int ggValue;

  private static int ggLevelValue;


  private static int openHeight;

  private static int openY;

  private static byte openPhase;

  private void loadLevel(String curMapGroup, String curMapIdx) {
    wasRecentlyUsed(0);
    // Picks one of several map variants at random, so the same chapter and group can load a
    // different layout.
    int mapIdx = randomRange(0, 4);
    String fileName = "/lit" + chapter + mapGroup + mapIdx + ".map";
    scrollIndex = 0;
    clearWorldMap();

    worldTiles = null;

    bossIcon = null;

    heroIcon = null;

    // fileName already starts with "/lit", so chapter 2, group 1 and variant 3 give the path
    // /map/lit213.map.
    String path = "/map" + fileName;

    worldTiles = loadMapImage(curMapIdx);

    bossIcon = loadImage("/ltbos.png");

    heroIcon = loadImage("/ltnpc.png");

    boxIcon = loadImage("/ltbox.png");

    if (markerImage == null) {

      markerImage = loadImage("/index.png");

    }

    try {

      // When the read returns null nothing is parsed. Any exception during parsing is printed and
      // swallowed, keeping whatever entries were added so far.
      if ((worldData = readResource(path)) != null) {
        worldDataPos = 0;

        // Skipped header fields; the reads must stay in file order.
        readWorldShort();

        readWorldShort();
        readWorldString();
        worldRows = readWorldShort();
        worldCols = readWorldShort();
        cellWidth = readWorldByte();
        cellHeight = readWorldByte();
        worldTileIds = new byte[worldRows][worldCols];
        worldTileFlags = new byte[worldRows][worldCols];
        // Ground bytes come first, then object bytes, each row by row: all worldCols cells of row
        // 0, then row 1.
        for (int row = 0; row < worldRows; row++) {
          for (int col = 0; col < worldCols; col++) {
            worldTileIds[row][col] = readWorldByte();
          }
        }
        for (int row = 0; row < worldRows; row++) {
          for (int col = 0; col < worldCols; col++) {
            worldTileFlags[row][col] = readWorldByte();
          }
        }
        // Each node entry is { node index, node text with its "|" marks }.
        short nodeCount = readWorldShort();
        for (int i = 0; i < nodeCount; i++) {
          short nodeIndex = readWorldShort();
          String nodeText = readWorldString();
          String[] node = { "" + nodeIndex, "" + nodeText };
          worldEntries.addElement(node);
          // Only a node already tagged as a role sets the start position; when several are tagged,
          // the last one in the file wins.
          setCurrentNode(nodeIndex, nodeText);
        }
        // Runs after all nodes are read, so the start node's neighbours are found regardless of
        // file order.
        markPassNodes();
        worldData = null;
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * True when the node at cell currentCell + worldCols is exactly one level above or below the current
   * node and is passable or visited.
   */
  private boolean hasNodeAbove() {
    String[] sel = findNodeByIndex(currentCell);
    for (int i = 0; i < worldEntries.size(); i++) {
      String[] node;
      if ((node = (String[]) worldEntries
          .elementAt(i)) != null
          && parseInt(node[0])
              - worldCols == currentCell) {
        if ((parseNodeIndex(sel[1]) == parseNodeIndex(node[1]) + 1)
            || (parseNodeIndex(sel[1]) == parseNodeIndex(node[1]) - 1)) {
          if (isPassNode(node[1])
              || isDisabledNode(node[1])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Same test as hasNodeAbove, for the cell currentCell - worldCols.
   */
  private boolean hasNodeBelow() {
    String[] sel = findNodeByIndex(currentCell);
    for (int i = 0; i < worldEntries.size(); i++) {
      String[] node;
      if ((node = (String[]) worldEntries
          .elementAt(i)) != null
          && parseInt(node[0])
              + worldCols == currentCell) {
        if ((parseNodeIndex(sel[1]) == parseNodeIndex(node[1]) + 1)
            || (parseNodeIndex(sel[1]) == parseNodeIndex(node[1]) - 1)) {
          if (isPassNode(node[1])
              || isDisabledNode(node[1])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Same test, for the cell currentCell + 1.
   */
  private boolean hasNodeLeft() {
    String[] sel = findNodeByIndex(currentCell);
    for (int i = 0; i < worldEntries.size(); i++) {
      String[] node;
      if ((node = (String[]) worldEntries
          .elementAt(i)) != null
          && parseInt(node[0])
                  - 1 == currentCell) {
        if ((parseNodeIndex(sel[1]) == parseNodeIndex(node[1]) + 1)
            || (parseNodeIndex(sel[1]) == parseNodeIndex(node[1]) - 1)) {
          if (isPassNode(node[1])
              || isDisabledNode(node[1])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Same test, for the cell currentCell - 1.
   */
  private boolean hasNodeRight() {
    String[] sel = findNodeByIndex(currentCell);
    for (int i = 0; i < worldEntries.size(); i++) {
      String[] node;
      if ((node = (String[]) worldEntries
          .elementAt(i)) != null
          && parseInt(node[0])
                  + 1 == currentCell) {
        if ((parseNodeIndex(sel[1]) == parseNodeIndex(node[1]) + 1)
            || (parseNodeIndex(sel[1]) == parseNodeIndex(node[1]) - 1)) {
          if (isPassNode(node[1])
              || isDisabledNode(node[1])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the first entry whose cell index equals idx, or null. Callers get the stored array
   * itself, so editing its text changes the list.
   */
  private static String[] findNodeByIndex(int idx) {
    for (int i = 0; i < worldEntries.size(); i++) {
      String[] node;
      if ((node = (String[]) worldEntries
          .elementAt(i)) != null
          && idx == parseInt(node[0]))

        return node;
    }
    return null;
  }

  /**
   * Moves the role mark to the node at targetCell and returns its new text. Returns null
   * when there is no such node, or when it is neither visited nor passable.
   */
  private String selectNextNode() {
    String[] node;
    if ((node = findNodeByIndex(targetCell)) == null) {
      return null;
    }
    if (isDisabledNode(node[1])) {
      // A visited "-3" becomes "-3|role". The position moves but loadLevelIndex stays, so no new
      // neighbours open.
      node[1] = node[1] + "|role";
      currentCell = parseInt(
          node[0]);
      targetCell = currentCell;
      return node[1];
    }
    if (isPassNode(node[1])) {

      int i = node[1].indexOf("|");
      // Boss and box nodes keep their kind: "4|bosspass" is cut before "pass" and becomes
      // "4|bossrole". A plain "4|pass" is cut at "|" and becomes "4|role".
      if ((isBossNode(node[1])) || (isBoxNode(node[1]))) {
        i = node[1]
            .indexOf("pass");
        node[1] = node[1].substring(0, i) + "role";
      } else {
        node[1] = node[1].substring(0, i) + "|role";
      }
      // setCurrentNode now sees a role node, so it moves currentCell and sets loadLevelIndex to
      // the node's level plus one: level 4 gives 5.
      setCurrentNode(
          parseInt(node[0]),
          node[1]);
      return node[1];
    }
    return null;
  }

  private void setCurrentNode(int cell, String text) {
    // Text without a role tag is ignored, so untagged nodes from the file never move the position.
    if (isRoleNode(text)) {
      currentCell = cell;
      loadLevelIndex = parseNodeIndex(
          text);
      loadLevelIndex += 1;
      targetCell = currentCell;
    }
  }

  // Marks the free neighbours of the current node on the next level as passable.
  private void markPassNodes() {
    for (int i = 0; i < worldEntries.size(); i++) {
      String[] node;
      if ((node = (String[]) worldEntries
          .elementAt(i)) != null) {
        int cell = parseInt(node[0]);
        String text = node[1];
        // A candidate must be on the next level and in one of the four adjacent cells. With worldCols 6
        // and currentCell 14 those are cells 13, 15, 8 and 20.
        if ((text != null) && (parseNodeIndex(text) == loadLevelIndex)
            && ((cell + 1 == currentCell) || (cell - 1 == currentCell)
                || (cell
                    + worldCols == currentCell)
                || (cell
                    - worldCols == currentCell))) {

          // Nodes that are visited, passable or holding the player keep their text, so repeated
          // calls do not stack tags.
          if ((isDisabledNode(node[1]))
              || (isPassNode(node[1])) || (isRoleNode(node[1]))) {
            continue;
          }
          // An untagged "5" becomes "5|pass". A tagged "5|boss" only gets the suffix and becomes
          // "5|bosspass", which isPassNode and isBossNode both accept.
          if (node[1].indexOf("|") <= 0) {
            node[1] = node[1] + "|pass";
          } else {
            node[1] = node[1] + "pass";
          }
          worldEntries.setElementAt(
              node, i);
        }
      }
    }
  }

  /**
   * Turns every role node except the current one into a visited node: "-3|role" goes back to "-3",
   * and "3|role" or "3|bossrole" becomes "-3", so the boss and box kinds are dropped. Pass marks
   * on other nodes stay.
   */
  private void resetNodeMarks() {
    for (int i = 0; i < worldEntries.size(); i++) {
      String[] node;
      if (((node = (String[]) worldEntries
          .elementAt(i)) != null) && (isRoleNode(node[1]))
          && (currentCell != parseInt(node[0]))) {

        if (isDisabledNode(node[1])) {
          node[1] = node[1].substring(0, node[1].indexOf("|"));
        } else {
          node[1] = "-" + node[1].substring(0, node[1].indexOf("|"));
        }
        worldEntries.setElementAt(node, i);
      }
    }
  }

  /**
   * Gets the level number by dropping a leading "-" and everything from the first "|": "-12|role"
   * gives 12, and "7" gives 7.
   */
  private int parseNodeIndex(String text) {
    int idx;
    if ((idx = text.indexOf("|")) > 0) {
      if (isDisabledNode(text))
        return parseInt(text.substring(1, idx));
      return parseInt(text.substring(0, idx));
    }
    if (isDisabledNode(text)) {
      return parseInt(text.substring(1, text.length()));
    }
    return parseInt(text.substring(0, text.length()));
  }

  private static boolean isDisabledNode(String text) {
    if (text == null) {
      return false;
    }
    // A leading "-" marks a visited node.
    if (text.charAt(0) == '-') {
      return true;
    }
    return false;
  }

  private static boolean isPassNode(String text) {
    if (text == null) {
      return false;
    }
    // Only the text after the first "|" is compared. Without a "|" the idx > 0 test fails, so an
    // untagged node is never passable.
    int idx = text.indexOf("|");
    String str = text.substring(idx + 1, text.length());
    if ((idx > 0) && ((str.equals("pass")) || (str.equals("bosspass"))
        || (str.equals("boxpass")))) {
      return true;
    }
    return false;
  }

  private boolean isRoleNode(String text) {
    if (text == null) {
      return false;
    }
    int i;
    // Any of the three role tags counts, so boss and box nodes still hold the player after
    // selectNextNode.
    if (((i = text.indexOf("|")) > 0)
        && ((text.substring(i + 1, text.length()).equals("role"))
            || (isBossRoleNode(text))
            || (isBoxRoleNode(text)))) {
      return true;
    }
    return false;
  }

  private static boolean isBossRoleNode(String text) {
    if (text == null) {
      return false;
    }
    int i;
    if (((i = text.indexOf("|")) > 0)
        && (text.substring(i + 1, text.length()).equals("bossrole"))) {
      return true;
    }
    return false;
  }

  private static boolean isBoxRoleNode(String text) {
    if (text == null) {
      return false;
    }
    int i;
    if (((i = text.indexOf("|")) > 0)
        && (text.substring(i + 1, text.length()).equals("boxrole"))) {
      return true;
    }
    return false;
  }

  private static boolean isBossNode(String text) {
    if (text == null) {
      return false;
    }
    int i;
    // Matches a boss node whether opened or not, but no longer once it holds the role.
    if (((i = text.indexOf("|")) > 0) && ((text.substring(i + 1, text.length()).equals("boss")) || (text
        .substring(i + 1, text.length()).equals("bosspass")))) {
      return true;
    }
    return false;
  }

  private static boolean isBoxNode(String text) {
    if (text == null) {
      return false;
    }
    int i;
    if (((i = text.indexOf("|")) > 0) && ((text.substring(i + 1, text.length()).equals("box")) || (text
        .substring(i + 1, text.length()).equals("boxpass")))) {
      return true;
    }
    return false;
  }

  /** Card labels of the world map opened by command 24. */
  private String levelText;

  /**
   * Builds the card menu for the current chapter from '/'-separated labels, derives each card's
   * flag from stored progress, and switches to state 24.
   */
  private void setupLevel(String text) {
    String[] items = splitTextToString(text, 1000, '/');
    levelLabels = splitTextToString(text, 1000,
        '/');

    difficultyMenu = new Menu(0, 0, rankNames[0], items,
        items.length);

    difficultyMenu.hasBackground = true;

    difficultyMenu.width += charWidth * 3;

    // Each row is two text lines tall, and the total height follows from the row count.
    difficultyMenu.rowHeight = (byte) (lineHeight << 1);

    difficultyMenu.height = difficultyMenu.rowHeight * items.length;

    difficultyMenu.centerOn(0, 0);

    cardSprites = new AnimSprite[items.length];
    cardFrames = new int[items.length];
    for (int i = 0; i < cardSprites.length; i++) {
      cardSprites[i] = new AnimSprite("/s.png", "/s.act", 0);

      cardFrames[i] = 4;
    }

    cardHeadImage = loadImage("/a3.png");
    ggValue = getStoredVariable("gg");

    ggLevelValue = getStoredVariable("gglev" + chapter);

    // 0 = locked, 1 = cleared, 2 = opened
    levelFlags = new byte[difficultyMenu.visibleRows << 2];
    // For the newest chapter only the first page can open: with gg 2, rows 0 and 1 are cleared and
    // row 2 is open. For an earlier chapter the first page is all cleared and the second page
    // follows gglev: with 5 rows and gglev 2, flags 5 and 6 are cleared and flag 7 is open. A
    // chapter above maxChapter stays all locked.
    for (int j = 0; j < levelFlags.length; j++) {

      levelFlags[j] = 0;
      if (chapter == maxChapter) {
        if (j < difficultyMenu.visibleRows) {
          if (j < ggValue) {
            levelFlags[j] = 1;
          } else if (j == ggValue) {

            levelFlags[j] = 2;
          }
        }
      } else if (chapter < maxChapter) {
        if (j < difficultyMenu.visibleRows) {
          levelFlags[j] = 1;
        } else if (j < difficultyMenu.visibleRows + ggLevelValue) {
          levelFlags[j] = 1;
        } else if (j == difficultyMenu.visibleRows + ggLevelValue) {
          levelFlags[j] = 2;
        }
      }
    }
    difficulty = 0;

    refreshLevelStates();

    showLevelHint();

    // The menu starts just below the screen, and the previous state is saved in returnState before
    // gameState becomes 24.
    difficultyMenu.y = GameCanvas.screenHeight;

    cardPhase = 5;

    difficultyMenu.returnState = gameState;

    gameState = 24;
    scriptWait = 1;
  }

  private void showLockedNotice() {
    messageBox.addToastDefault("关卡未开启！");
  }

  private void showLevelHint() {
    if (difficultyMenu == null)
      return;
    if (levelFlags == null) {
      return;
    }
    // Index of the selected card's flag on the current page.
    int idx = difficulty * difficultyMenu.visibleRows;
    if (levelFlags[idx + difficultyMenu.selectedIndex] == 0) {

      showLockedNotice();
      return;
    }
    // Shift binds looser than minus, so (maxChapter - 1 << 2) is four times (maxChapter - 1). With
    // maxChapter 2 and row 1 the range runs from (1 + 1 + 4) * 10 = 60 to (2 + 1 + 4) * 10 = 70.
    int minLevel = (maxChapter - 1 + difficultyMenu.selectedIndex + (maxChapter - 1 << 2)) * 10;

    int maxLevel = (maxChapter + difficultyMenu.selectedIndex + (maxChapter - 1 << 2)) * 10;

    String curMessage = "";
    String readyMessage = "请及时跟换装备，准备充足的补血药，开始战斗吧！";

    String lowLevelMessage = "您当前等级偏低，进入该场景有可能会被秒杀，建议继续升级。";

    String highLevelMessage = "您当前等级过高，练级速度会慢，建议去对应等级的地图练级。";
    // Only cleared (7) or opened (6) cards get a hint. The player is warned when more than ten
    // levels outside the range: level 49 against a minimum of 60 counts as too low.
    if ((cardFrames[difficultyMenu.selectedIndex] == 7) || (cardFrames[difficultyMenu.selectedIndex] == 6)) {

      curMessage = "关卡等级为" + minLevel + "级~" + maxLevel + "级。";
      if (players[0].level < minLevel - 10)
        curMessage += lowLevelMessage;
      else if (players[0].level > maxLevel + 10)
        curMessage += highLevelMessage;
      else {
        curMessage += readyMessage;
      }
      openMessage(curMessage, 0, 20);
    }
  }

  /**
   * Rewrites the visible rows for difficulty. Each row gets its plain label, a card frame (4 locked,
   * 7 cleared, 6 opened) and a cleared or opened suffix.
   */
  private void refreshLevelStates() {
    if (difficultyMenu == null)
      return;
    if (levelFlags == null) {
      return;
    }
    int start = difficulty * difficultyMenu.visibleRows;
    int end = difficulty * difficultyMenu.visibleRows
        + difficultyMenu.visibleRows;

    for (int i = start; i < end; i++) {
      difficultyMenu.items[(i % difficultyMenu.visibleRows)] = levelLabels[(i
          % difficultyMenu.visibleRows)];

      if (levelFlags[i] == 0) {
        cardFrames[(i % difficultyMenu.visibleRows)] = 4;
      } else if (levelFlags[i] == 1) {

        cardFrames[(i % difficultyMenu.visibleRows)] = 7;

        difficultyMenu.items[(i % difficultyMenu.visibleRows)] += " 过关";

      } else if (levelFlags[i] == 2) {
        cardFrames[(i % difficultyMenu.visibleRows)] = 6;

        cardSprites[(i % difficultyMenu.visibleRows)].loopStart = 100;

        difficultyMenu.items[(i % difficultyMenu.visibleRows)] += " 已开启";
      }
    }

    // Width is cleared before computeSize so the current labels, not the old width, decide the
    // size. The three-character margin is then added again and the menu recentred.
    difficultyMenu.width = 0;
    difficultyMenu.computeSize();

    difficultyMenu.width += charWidth * 3;

    difficultyMenu.centerOn(0, 0);
    // A selected locked card shows frame 5 instead of 4.
    if (levelFlags[start + difficultyMenu.selectedIndex] == 0) {
      cardFrames[difficultyMenu.selectedIndex] = 5;
    }
    int keyValue;
    // The newest card's opening animation plays once. When stored "ggf" equals gg, that card loops
    // from 100 and ggf moves on by one, wrapping to 0 at visibleRows, so later refreshes no longer
    // match.
    if ((chapter == maxChapter)
        && ((keyValue = getStoredVariable("ggf")) == ggValue)) {
      cardFrames[keyValue] = 6;
      cardSprites[keyValue].loopStart = 100;

      keyValue += 1;
      if (keyValue >= difficultyMenu.visibleRows) {
        keyValue = 0;
      }
      setVariable("ggf", keyValue);
    }
  }

  private static int halfDiff(int a, int b) {
    // Integer division truncates toward zero: halfDiff(10, 3) is -3.
    return (b - a) / 2;
  }

  /**
   * Resets the map to the furthest chapter reached, loads its images once, creates the area
   * sprites and the description panel, then switches to state 9.
   */
  private void initWorldMap() {

    boxX = 0;
    entryList.removeAllElements();
    chapter = maxChapter = getStoredVariable("g");
    if (markerImage == null) {
      markerImage = loadImage("/index.png");
    }
    if (rankHighlight == null) {
      // A 320x240 screen uses its own background and anchor table; other sizes keep the default
      // anchors.
      if ((screenWidth == 320) && (screenHeight == 240)) {

        rankHighlight = loadImage("/world320.png");
        menuAnchors = new int[][] { { 120, 220 }, { 177, 204 }, { 230, 175 }, { 105, 119 }, { 240, 93 },
            { 173, 48 } };

      } else {

        rankHighlight = loadImage("/world_background.png");
      }
    }
    if (focusSprite == null) {
      focusSprite = new AnimSprite("/W.png", "/W.act", 1);
      focusSprite.setSequence(0);
    }

    if (focusSprites == null) {
      focusSprites = new AnimSprite[5];
      focusIds = new int[5];

      // Sprite j stands for area j + 1, since area 0 has an anchor but no sprite. The anchor is
      // stored in the sprite's width and height fields, which paintWorld reads back as the draw
      // position.
      for (int j = 0; j < focusSprites.length; j++) {
        focusSprites[j] = new AnimSprite("/s.png", "/s.act", 0);
        if (j + 1 > chapter) {
          focusIds[j] = 0;
        } else if (j + 1 == chapter) {
          focusIds[j] = 2;

          focusSprites[j].loopStart = 100;
        } else {
          focusIds[j] = 3;
        }
        focusSprites[j].width = menuAnchors[(j + 1)][0];
        focusSprites[j].height = menuAnchors[(j + 1)][1];
      }
    }
    // Keeps the panel hidden at first; paintWorld draws it only once this is zero or less.
    inputDelay = 5;

    // buildInfoText also sets the panel box fields, so it must run before paintWorld uses them.
    chapterInfo = new ScrollText(buildInfoText(), 130);

    // Overrides the sprite states set above with the stored progress.
    refreshWorldNodes();
    gameState = 9;
    scriptWait = 1;
  }

  // Builds the info text of the selected area and places its panel on screen.
  private String buildInfoText() {
    String text = "";
    // A reached area shows its name, a target marker when it is the newest one, and its region
    // text. '|' separates the panel lines.
    if (chapter <= maxChapter) {
      anchorW = 130;
      text += "{0" + areaNames[chapter] + "}";

      if (chapter == maxChapter)
        text += "{1  目标场景}|";
      else {
        text += "|";
      }

      text += "{5" + areaDescriptions[chapter] + "}|";

    } else {
      // An area beyond progress gets a box only five characters wide with a not-opened notice.
      anchorW = (charWidth * 5);
      text += "关卡未开启！";

    }

    int lines = splitTextToString(text, anchorW, '|').length;

    // One line height per wrapped line plus 10.
    anchorH = (lines * GameCanvas.lineHeight + 10);
    // The box is centred on the anchor; if that goes past the left edge it starts at the anchor,
    // and 15 pixels stay clear on the right. It sits 20 pixels below the anchor unless that passes
    // the bottom, in which case it goes above. With anchor y 305, height 58 and screen height 320,
    // the box goes to 305 - 58 - 20 = 227.
    anchorX = (menuAnchors[chapter][0] - anchorW / 2);
    if (anchorX < 0) {
      anchorX = menuAnchors[chapter][0];
    }
    if (anchorX + anchorW + 15 > screenWidth) {
      anchorX = (screenWidth - anchorW - 15);
    }
    anchorY = (menuAnchors[chapter][1] + 20);
    if (anchorY + anchorH > screenHeight) {
      anchorY = (menuAnchors[chapter][1] - anchorH - 20);
    }
    return text;
  }

  private void refreshWorldNodes() {

    // Rebuilds the area sprite states from progress: areas below maxChapter are cleared (3), and
    // the rest are idle (0).
    openPhase = 0;

    for (int i = 0; i < focusIds.length; i++) {
      focusIds[i] = 0;
    }

    for (int i = 0; i < maxChapter - 1; i++) {
      focusIds[i] = 3;
    }
    if (chapter > 0) {

      // A selected area past the one reached shows sequence 1.
      if (chapter > maxChapter) {
        focusIds[(chapter - 1)] = 1;
      }

      // Like "ggf" for cards, stored "gf" makes the newest area's opening animation play once. It
      // is incremented after use, so it no longer equals maxChapter.
      int key = getStoredVariable("gf");
      if ((chapter == maxChapter) && (key == maxChapter)) {

        focusIds[(chapter - 1)] = 2;
        focusSprites[(chapter - 1)].loopStart = 100;

        key += 1;
        setVariable("gf", key);
      }
    }
  }

  private void paintWorld(Graphics g) {
    if (rankHighlight != null)
      g.drawImage(rankHighlight, 0, 0, 0);
    if (focusSprites != null) {

      for (int i = 0; i < focusSprites.length; i++) {
        focusSprites[i].setSequence(focusIds[i]);

        // While an area still plays its opening sequence, inputDelay is pushed back to 2, so the
        // panel waits for the last frame.
        if (focusIds[i] == 2) {
          if (focusSprites[i].frameInSequence < focusSprites[i].sequenceLength - 1) {
            inputDelay = 2;
          }
        }

        focusSprites[i].update();
        focusSprites[i].draw(g, focusSprites[i].width,
            focusSprites[i].height);
      }
    }
    if (focusSprite != null) {
      focusSprite.update();
      // The marker sprite always stands 20 pixels left of the newest area, whatever area is
      // selected.
      focusSprite.draw(g,
          menuAnchors[maxChapter][0] - 20, menuAnchors[maxChapter][1]);
    }

    if ((chapterInfo != null) && (inputDelay <= 0)) {

      drawOpeningFrameBox(g, anchorX, anchorY, anchorW + 20,
          anchorH, 1);

      // The clip limits the text to the panel's currently open height while it animates.
      // clipToScreen must follow, or every later draw stays clipped.
      g.clipRect(anchorX, openY, anchorW + 20, openHeight);

      chapterInfo.drawText(g, anchorX + 3, anchorY + 5);

      clipToScreen(g);
    }

    // The selection icon bobs one pixel as frameCounter alternates between even and odd.
    if (markerImage != null)
      drawImageAt(g, markerImage,
          menuAnchors[chapter][0] + 5,
          menuAnchors[chapter][1] + frameCounter % 2);

    g.setColor(4911103);
    // Draws the confirm label at the bottom-left corner.
    drawString(g, "确定", 0, screenHeight - lineHeight, 0);

  }

  private static boolean isBlockedTile(int x, int y) {
    // Converts pixels to a cell by integer division: x 37 with tile width 16 is column 2. A
    // negative value in layer 0 blocks movement.
    if (getMapTile(x / tileWidth, y / tileHeight, 0) < 0)
      return true;
    return false;
  }

  // dir: 0 = down, 1 = up, 2 = right, 3 = left
  public static boolean canMove(int x, int y, int step, int dir) {
    // Unknown directions fall through and allow the move.
    boolean allowed = true;
    switch (dir) {
      case 0:
        // A step is refused if its target tile is blocked or it leaves the map. The bottom limit
        // is mapRows * tileHeight and the top is 0, and a 4-pixel margin applies on both sides.
        // For example, x 100 with step 8 to the left gives 92, which passes the margin test.
        if ((isBlockedTile(x, y + step))
            || (y + step > mapRows * tileHeight)) {
          allowed = false;
        }
        break;
      case 1:
        if ((isBlockedTile(x, y - step))
            || (y - step < 0)) {
          allowed = false;
        }
        break;
      case 2:
        if ((isBlockedTile(x + step, y))
            || (x + step + 4 > mapCols * tileWidth)) {
          allowed = false;
        }
        break;
      case 3:
        if ((isBlockedTile(x - step, y))
            || (x - step < 4)) {
          allowed = false;
        }
        break;
      default:
        break;
    }
    return allowed;
  }

  public static boolean canMoveFrom(Fighter actor, int dir) {
    // Uses the fighter's moveStep value as the step length.
    return canMove(actor.originX, actor.originY,
        actor.moveStep, dir);
  }

  public static boolean canMoveTo(Fighter actor, int dir, int step) {
    // Argument order differs from canMove: here the direction comes before the step.
    return canMove(actor.originX, actor.originY, step, dir);

  }

  private static void drawImageCentered(Graphics g, Image img, int x, int y, int anc) {

    // Draws the whole image with the given anchor, passing false for the last flag.
    drawRegionClipped(g, img, 0, 0, img.getWidth(), img.getHeight(), x, y, anc, false);
  }

  private static void drawImageAt(Graphics g, Image img, int x, int y) {

    // Null images are skipped. Anchor 0 puts the top-left corner at x, y.
    if (img != null)
      g.drawImage(img, x, y, 0);
  }

	/*
	 * Drives the game's main canvas: it draws framed panels and bitmap-font numbers through clipping
	 * helpers, resets the per-level state, and turns each menu selection into a change of gameState.
	 * Most state is static and shared, so the menus, inventory, equipment slots and the player Fighter
	 * in players[0] are reached from any method without being passed around. Before a handler
	 * switches gameState, it usually stores the current state in the new menu's returnState. Closing
	 * that menu restores it, so the game returns to whatever state was active when the menu opened.
	 * The drawing helpers set a clip, draw, then call clipToScreen.
	 */







    private static Menu itemActionMenu;


    /**
     * Shared by states 25 and 46: it stays non-null after state 25 hands over to 46, so 46 can
     * still read its returnState when it finally closes.
     */
    private static Menu rewardMenu;

    /**
     * Rebuilt by command 80 on every use; its returnState keeps the state to go back to after
     * state 42.
     */
    private static Menu choiceMenu;


    private static ScrollTextPanel aboutDialog;




    private Image backdrop;

    private Image stageImage;








    static int selectedSpecial;


    static boolean cameraLocked;



    static int total;


    private AnimSprite levelSprite;


    private int animationStep = 1;

    static int transitionTimer;

    static boolean suspended;

    static byte primaryMode;

    static byte secondaryMode;

    static byte tertiaryMode;

    static int pendingIndex;

    static int pendingCount;

    private int waitTicks;

    static int elapsedTicks;

    private static String[] labels;

    private static int[] labelPositions;

    private boolean resumedGame;

    private boolean stageSelected;

    /**
     * -1 when nothing is pending; mainMenu item 1 sets it to 11 instead of changing gameState when
     * a stage is already selected.
     */
    private static byte pendingState = -1;

    static int swipeState;

    static int[] transitionTimers;

    private AnimSprite[] stageSprites;




    private Image stageBackground;

    private AnimSprite stageCursor;

    private AnimSprite[] stageIcons;

    private ScrollText stageText;

    /**
     * openStep, openHeight, openY and openPhase are static, so every caller of drawOpeningFrameBox
     * shares a single opening animation.
     */
    private static int openStep;




    private boolean needRedraw;




    private Menu upgradeMenu;

    public static int X;

    public static int Y;



    private Menu collectMenu;



    static boolean rewardsClaimed;

    public static void drawRegionInRect(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int destX, int destY, int transform, ShortRect bounds) {
        // The clip starts at the destination, and its size is cut so it does not pass the right or
        // bottom edge of bounds. For example, destX 100, width 40 and bounds x 0, width 120 give
        // 140 > 120, so the clip width drops by 20 to 20. The left and top edges of bounds are
        // never applied.
        int clipX = destX;
        int clipY = destY;
        int clipWidth = width;
        int clipHeight = height;
        if (transform < 4) {
            if (bounds != null) {
                if (clipX + clipWidth > bounds.left + bounds.right) {
                    clipWidth -= clipX + clipWidth - (bounds.left + bounds.right);
                }
                if (clipY + clipHeight > bounds.top + bounds.bottom) {
                    clipHeight -= clipY + clipHeight - (bounds.top + bounds.bottom);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            // rotated transforms swap width and height
            int rotatedWidth = height;
            int rotatedHeight = width;
            if (bounds != null) {
                if (clipX + rotatedWidth > bounds.left + bounds.right) {
                    rotatedWidth -= clipX + rotatedWidth - (bounds.left + bounds.right);
                }
                if (clipY + rotatedHeight > bounds.top + bounds.bottom) {
                    rotatedHeight -= clipY + rotatedHeight - (bounds.top + bounds.bottom);
                }
            }
            graphics.setClip(clipX, clipY, rotatedWidth, rotatedHeight);
        }
        // The image is drawn at full size; the clip set above is what hides the part outside
        // bounds.
        drawRegionChecked(graphics, image, srcX, srcY, width, height, destX, destY, transform);
        clipToScreen(graphics);
    }

    public static void drawRegionClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int destX, int destY, int transform, boolean clip) {
        // With clip false the caller's current clip is kept and left unchanged afterwards.
        if (clip) {
            if (transform < 4) {
                graphics.setClip(destX, destY, width, height);
                graphics.clipRect(destX, destY, width, height);
            } else {
                graphics.setClip(destX, destY, height, width);
                graphics.clipRect(destX, destY, height, width);
            }
        }
        drawRegionChecked(graphics, image, srcX, srcY, width, height, destX, destY, transform);
        if (clip) {
            clipToScreen(graphics);
        }
    }

    private static void drawRegionChecked(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int destX, int destY, int transform) {
        // Draws only when the source rectangle lies fully inside the image and starts at
        // non-negative coordinates; otherwise the call silently does nothing. Any exception from
        // drawRegion is printed and swallowed, so a bad draw never stops the frame.
        if (image != null && width + srcX <= image.getWidth() && height + srcY <= image.getHeight()
                && srcX <= image.getWidth() && srcY <= image.getHeight() && srcX >= 0 && srcY >= 0) {
            try {
                // Anchor 0 is treated by MIDP as top-left, so destX and destY are the top-left
                // corner of the transformed region.
                graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void drawNumberText(Graphics graphics, String text, int x, int y, int style) {
        // Styles 0 to 2 share the small digit image with 22-pixel glyphs, style 3 uses the tiny
        // image with 6-pixel glyphs, and any other style draws nothing.
        switch (style) {
            case 0:
            case 1:
            case 2:
                drawDigits(graphics, numImage1, text, x, y, 22, 0);
                return;
            case 3:
                drawDigits(graphics, numImage3, text, x, y, 6, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Each character is drawn by clipping to a glyphWidth-wide cell at its output position and
     * shifting the whole font strip left, so only the wanted glyph shows through. A null font
     * draws nothing, and characters outside the mapped set produce glyph indices outside the
     * strip.
     */
    private static void drawDigits(Graphics graphics, Image font, String text, int x, int y, int glyphWidth,
            int anchor) {
        if (font == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            // For a one-character String, hashCode equals that character's code, so code is the
            // character value.
            int code = text.substring(i, i + 1).hashCode();
            // Characters advance by exactly glyphWidth; the anchor parameter is not used.
            int glyphX = i * glyphWidth + x;
            int glyphY = y;
            // glyph strip: digits 0-9, then ^ / * + .
            int glyph = code - 48;
            if (code == 94) {
                glyph = 10;
            }
            if (code == 47) {
                glyph = 11;
            }
            if (code == 42) {
                glyph = 12;
            }
            if (code == 43) {
                glyph = 13;
            }
            if (code == 46) {
                glyph = 14;
            }
            graphics.setClip(glyphX, glyphY, glyphWidth, font.getHeight());
            // Example: text "12" at x 10 with width 22. For '1' (code 49) the glyph is 1, the cell
            // clip is 10..32 and the strip is drawn at -12, so strip columns 22..44 appear in the
            // cell.
            drawImageAt(graphics, font, glyphX - glyph * glyphWidth, glyphY);
        }
        clipToScreen(graphics);
    }

    public static void drawFrameBox(Graphics graphics, int x, int y, int width, int height) {
        // The panel sprite is loaded lazily on first use and then kept in the shared static field,
        // which the bag menu code also reads.
        if (gameMenuSprite == null) {
            gameMenuSprite = new AnimSprite("/gameMenu.png", "/gameMenu.act", 1);
        }
        if (gameMenuSprite != null) {
            ShortRect topCorner = gameMenuSprite.getFrame(65);
            ShortRect bottomCorner = gameMenuSprite.getFrame(66);
            ShortRect topEdge = gameMenuSprite.getFrame(60);
            ShortRect sideEdge = gameMenuSprite.getFrame(61);
            ShortRect fill = gameMenuSprite.getFrame(62);
            // The fill is clipped to the inside of the border so the tiles do not spill under the
            // edges and corners drawn afterwards.
            graphics.setClip(x + topCorner.right, y + topEdge.bottom, width - (topCorner.right << 1),
                    height - sideEdge.right);
            ShortRect fillClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            // Tile counts use size / tile + 1 so the partial tile at the end is still covered; the
            // clip trims the overhang. For example, width 100 with 16-pixel tiles draws 7 columns
            // covering 112 pixels.
            for (int row = 0; row < height / fill.bottom + 1; row++) {
                for (int col = 0; col < width / fill.right + 1; col++) {
                    gameMenuSprite.drawFrame(graphics, x + fill.right * col, y + row * fill.bottom, 62, 0, fillClip);
                }
            }
            // When the box is shorter than the top edge piece, the clip stops sideEdge.right above
            // the bottom so the top edge does not cover the bottom border strip.
            graphics.setClip(x + topCorner.right, y, width - (topCorner.right << 1),
                    height < topEdge.bottom ? height - sideEdge.right : height);
            ShortRect topClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            for (int i = 0; i < width / topEdge.right + 1; i++) {
                gameMenuSprite.drawFrame(graphics, x + topEdge.right * i + topCorner.right, y, 60, 0, topClip);
            }
            graphics.setClip(x, y + topCorner.bottom, sideEdge.right, height - topCorner.bottom - bottomCorner.bottom);
            ShortRect leftClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            for (int i = 0; i < height / sideEdge.bottom + 1; i++) {
                gameMenuSprite.drawFrame(graphics, x, y + sideEdge.bottom * i + topCorner.bottom, 61, 0, leftClip);
            }
            graphics.setClip(x + width - sideEdge.right, y + topCorner.bottom, sideEdge.right,
                    height - topCorner.bottom - bottomCorner.bottom);
            ShortRect rightClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            for (int i = 0; i < height / sideEdge.bottom + 1; i++) {
                // Transform 2 mirrors the left edge frame horizontally for the right side.
                gameMenuSprite.drawFrame(graphics, x + width - sideEdge.right,
                        y + sideEdge.bottom * i + topCorner.bottom, 61, 2, rightClip);
            }
            // The bottom edge reuses frame 61 with transform 6, a 90-degree rotation, so its
            // height on screen is sideEdge.right and its horizontal step is sideEdge.bottom.
            graphics.setClip(x + bottomCorner.right, y + height - sideEdge.right, width - (bottomCorner.right << 1),
                    sideEdge.right);
            ShortRect bottomClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            for (int i = 0; i < width / sideEdge.bottom + 1; i++) {
                gameMenuSprite.drawFrame(graphics, x + bottomCorner.right + i * sideEdge.bottom,
                        y + height - sideEdge.right, 61, 6, bottomClip);
            }
            // Top corners are clipped above the bottom corner height so they cannot overlap the
            // bottom corners in very short boxes.
            graphics.setClip(x, y, width, height - bottomCorner.bottom);
            ShortRect topCornerClip = new ShortRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                    graphics.getClipHeight());
            gameMenuSprite.drawFrame(graphics, x, y, 65, 0, topCornerClip);
            gameMenuSprite.drawFrame(graphics, x + width - topCorner.right, y, 65, 2, topCornerClip);
            graphics.setClip(x, y, width, height);
            ShortRect bottomCornerClip = new ShortRect(graphics.getClipX(), graphics.getClipY(),
                    graphics.getClipWidth(), graphics.getClipHeight());
            // Bottom corners are drawn last with the full box clip, so they sit over the edges and
            // fill.
            gameMenuSprite.drawFrame(graphics, x, y + height - bottomCorner.bottom, 66, 0, bottomCornerClip);
            gameMenuSprite.drawFrame(graphics, x + width - bottomCorner.right, y + height - bottomCorner.bottom, 66, 2,
                    bottomCornerClip);
            clipToScreen(graphics);
        }
    }

    /**
     * Draws the frame box; with mode 1 it opens from the middle over several calls.
     */
    public static void drawOpeningFrameBox(Graphics graphics, int x, int targetY, int width, int targetHeight,
            int mode) {
        // openPhase 0 starts the animation, 1 grows the box on every call, and 2 keeps the final
        // size; in phase 2 the values from the last growth step are reused unchanged.
        if (mode == 1) {
            if (openPhase == 0) {
                openHeight = 0;
                openStep = 2;
                // The box starts with zero height at the vertical middle of the target area.
                openY = targetY + targetHeight / 2;
                openPhase = 1;
            }
            if (openPhase == 1) {
                // Each call adds targetHeight / openStep, with the step rising by one per call.
                // The top then moves up by half the new total height and is clamped at targetY.
                // Example: targetY 40, height 100. Call 1 gives height 50, y 65. Call 2 gives 83,
                // y clamped to 40. Call 3 gives 108, clamped to 100, and phase 2.
                openHeight += targetHeight / openStep;
                openY -= openHeight / 2;
                // Capping openStep at targetHeight keeps the increment at least 1 for positive
                // heights.
                if (++openStep >= targetHeight) {
                    openStep = targetHeight;
                }
                if (openY <= targetY) {
                    openY = targetY;
                }
                if (openHeight >= targetHeight) {
                    openHeight = targetHeight;
                    openPhase = 2;
                }
            }
        } else {
            // Any mode other than 1 shows the full box at once and overwrites the shared open
            // values without changing openPhase.
            openY = targetY;
            openHeight = targetHeight;
        }
        drawFrameBox(graphics, x, openY, width, openHeight);
    }

    /**
     * Setting true resets sprites: layer-0 entries must be Fighter instances or the cast
     * fails. Fighters of kind 4 restart their animation fields, and fighters of kind 30 are marked
     * alive and active again. Setting false only stores the flag.
     */
    private void setNeedRedraw(boolean needRedraw) {
        this.needRedraw = needRedraw;
        if (this.needRedraw) {
            for (int i = 0; i < sprites.size(); i++) {
                AnimSprite sprite = (AnimSprite) sprites.elementAt(i);
                if (sprite.layer == 0) {
                    Fighter fighter = (Fighter) sprite;
                    if (fighter.kind == 4) {
                        fighter.frame = 0;
                        fighter.action = 1;
                        fighter.faceDirection = 1;
                        fighter.sequence = 8;
                    } else if (fighter.kind == 30) {
                        fighter.isDown = false;
                        fighter.active = true;
                    }
                }
            }
        }
    }

    /**
     * 重设关卡
     */
    private void resetLevel(int nextStageId) {
        // Clears the gold, timers, special selection, X and Y, inventory, equipment slots and
        // quests, then builds a new player in players[0].
        gold = 0;
        elapsedTicks = 0;
        selectedSpecial = -1;
        Y = 0;
        X = 0;
        inventory.removeAllElements();
        for (int i = 0; i < equipped.length; i++) {
            equipped[i] = null;
        }
        Quest.activeQuests.removeAllElements();
        resumedGame = false;
        players[0] = new Fighter(0);
        players[0].isDown = false;
        // The player is appended to sprites, which this method does not clear, so earlier entries
        // remain unless the caller removed them.
        sprites.addElement(players[0]);
        colorIndexes = new int[5];
        for (int i = 0; i < colorIndexes.length; i++) {
            colorIndexes[i] = Integer.MAX_VALUE;
        }
        // Label entries are kept, but their remaining time and level return to 0.
        for (int i = 0; i < scriptVariables.size(); i++) {
            LabelEntry entry = (LabelEntry) scriptVariables.elementAt(i);
            entry.value = 0;
            entry.count = 0;
        }
        // A non-negative stage id first tries loadSaveData. Only when that succeeds are
        // levelSprite, mainMenu and backdrop dropped; a negative id skips loading and drops
        // levelSprite and mainMenu but keeps backdrop. Both paths then load the same script.
        if (nextStageId >= 0) {
            resumedGame = loadSaveData();
            if (resumedGame) {
                levelSprite = null;
                mainMenu = null;
                backdrop = null;
            }
            loadScript("/b.ms");
            return;
        }
        levelSprite = null;
        mainMenu = null;
        loadScript("/b.ms");
    }

    public static void addEntity(Object entity) {
        sprites.addElement(entity);
    }

    /**
     * Compares the selected menu against each stored menu in turn, and the first match handles the
     * item. Most branches record the current gameState in a new menu's returnState before
     * switching, and restore it when that menu closes.
     */
    public final void onMenuSelect(Menu menu, int item) {
        if (menu.equals(mainMenu)) {
            switch (item) {
                case 0:
                    // Items 0 and 1 both restart the scroll with a 5-tick transition and differ
                    // only in direction, which resetLevel reads: -1 starts fresh, 1 loads the save.
                    // When a stage is already selected, item 0 leaves gameState unchanged and
                    // item 1 defers state 11 through pendingState.
                    scrollProgress = 0;
                    if (!stageSelected) {
                        gameState = 11;
                    }
                    direction = -1;
                    transitionTimer = 5;
                    return;
                case 1:
                    scrollProgress = 0;
                    if (stageSelected) {
                        pendingState = 11;
                    } else {
                        gameState = 11;
                    }
                    direction = 1;
                    transitionTimer = 5;
                    return;
                case 2:
                    gameState = 31;
                    return;
                case 5:
                    enterStatsMenu();
                    return;
                case 3:
                    initHelpPage();
                    return;
                case 4:
                    // The about panel is given the current gameState as its return state before
                    // gameState changes.
                    aboutText = loadText("/about.ms");
                    aboutDialog = new ScrollTextPanel("\u5173\u4e8e", aboutText, 0, 0, screenWidth, screenHeight, 2);
                    aboutDialog.returnState = gameState;
                    if (!stageSelected) {
                        gameState = 6;
                    }
                    return;
                case 6:
                    gameState = 30;
                    break;
                default:
                    break;
            }
            return;
        }
        if (menu.equals(difficultyMenu)) {
            // Locked-check index is the page start plus the row. For example, page 1 with 4
            // visible rows and row 2 checks levelFlags[6].
            int pageStart = difficulty * difficultyMenu.visibleRows;
            if (levelFlags[pageStart + item] < 1) {
                messageBox.addToastDefault("\u5173\u5361\u672a\u5f00\u542f\uff01");
                return;
            }
            // After a valid pick, the stage screen's sprites, images and text are released, and
            // the swipe state is reset.
            mapGroup = difficultyMenu.selectedIndex;
            stageSelected = true;
            resumeScene();
            difficultyMenu = null;
            stageSprites = null;
            stageBackground = null;
            stageCursor = null;
            stageIcons = null;
            stageText = null;
            stageImage = null;
            swipeState = 0;
        } else if (menu.equals(upgradeMenu)) {
            gameState = upgradeMenu.returnState;
            upgradeMenu = null;
            if (item == 0) {
                EquipmentInfo equipment = (EquipmentInfo) inventory.elementAt(itemMenu.selectedIndex);
                int cost = equipment.price << 1;
                if (gold < cost) {
                    addDialog("\u8d39\u7528\u4e0d\u8db3!", 30);
                    return;
                }
                gold -= cost;
                int result = equipment.rollEnhance();
                if (result != 3) {
                    addDialog("\u5f3a\u5316\u4e2d", 30);
                }
                switch (result) {
                    case 0:
                        equipment.enhanceLevel++;
                        addDialog("\u5f3a\u5316\u6210\u529fLV+1", 30);
                        return;
                    case 1:
                        equipment.enhanceLevel--;
                        addDialog("\u5f3a\u5316\u5931\u8d25LV-1", 30);
                        return;
                    case 2:
                        equipment.enhanceLevel = 0;
                        addDialog("\u5f3a\u5316\u5931\u8d25LV\u5f52\u96f6", 30);
                        return;
                    case 3:
                        inventory.removeElementAt(itemMenu.selectedIndex);
                        refreshInventoryMenu();
                        addDialog("\u5931\u8d25!\u88c5\u5907\u788e\u4e86!", 30);
                        gameState = itemActionMenu.returnState;
                        itemActionMenu = null;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (menu.equals(choiceMenu)) {
            // The chosen row number is passed to the script as the variable "menuid" before the
            // choice menu closes.
            setVariable("menuid", item);
            gameState = choiceMenu.returnState;
            choiceMenu = null;
            // Command 80 made the script wait for this choice.
            scriptWait = 0;
            swipeState = 0;
            return;
        } else if (menu.equals(null)) {
            String[] options = {"\u51fa\u552e", "\u53d6\u6d88"};
            sellMenu = new Menu(0, 0, null, options, 0);
            sellMenu.y = ((Menu) null).y + ((Menu) null).height + 8;
            sellMenu.returnState = gameState;
            gameState = 21;
            return;
        } else if (menu.equals(buyMenu)) {
            // Any item other than 0 cancels. A successful purchase leaves buyMenu open and
            // gameState unchanged, so several items can be bought in a row.
            if (item != 0) {
                gameState = buyMenu.returnState;
                buyMenu = null;
                return;
            }
            EquipmentInfo goods = (EquipmentInfo) shopItems.elementAt(shopMenu.selectedIndex);
            // The price check happens before any gold is taken, so a failed purchase changes
            // nothing except closing the menu.
            if (gold < goods.price) {
                addDialog("\u91d1\u94b1\u4e0d\u8db3!", 20);
                gameState = buyMenu.returnState;
                buyMenu = null;
                return;
            }
            gold -= goods.price;
            addItem(goods.id);
            addDialog("\u5df2\u6dfb\u52a0:" + goods.name, 30);
        } else if (menu.equals(shopMenu)) {
            String[] options = {"\u8d2d\u4e70", "\u53d6\u6d88"};
            // The confirm menu is centred horizontally and placed at half the screen height.
            buyMenu = new Menu(0, 0, null, options, 0);
            buyMenu.x = screenWidth / 2 - buyMenu.width / 2;
            buyMenu.y = screenHeight / 2;
            buyMenu.hasBackground = true;
            buyMenu.returnState = gameState;
            gameState = 20;
            return;
        } else if (menu.equals(rewardMenu)) {
            // The collect menu opens only while rewards remain; with an empty list the selection
            // does nothing.
            if (droppedItems.size() > 0) {
                String[] options = {"\u83b7\u5f97", "\u5168\u90e8\u83b7\u5f97", "\u53d6\u6d88"};
                collectMenu = new Menu(0, 0, null, options, 0);
                collectMenu.x = screenWidth / 2 - collectMenu.width / 2;
                collectMenu.y = screenHeight / 2;
                collectMenu.hasBackground = true;
                collectMenu.returnState = gameState;
                gameState = 40;
                return;
            }
        } else if (menu.equals(collectMenu)) {
            // Item 0 takes the highlighted reward and removes it, wrapping the selection to 0 if
            // it now points past the end. Item 1 takes every reward. Any other item only closes
            // the collect menu.
            if (item == 0) {
                EquipmentInfo reward = (EquipmentInfo) droppedItems.elementAt(rewardMenu.selectedIndex);
                addItems(reward.id, 1);
                droppedItems.removeElementAt(rewardMenu.selectedIndex);
                if (rewardMenu.selectedIndex >= droppedItems.size()) {
                    rewardMenu.selectedIndex = 0;
                }
                if (droppedItems.size() > 0) {
                    String[] names = new String[droppedItems.size()];
                    rewardMenu.setItems(names);
                }
            } else if (item == 1) {
                for (int i = 0; i < droppedItems.size(); i++) {
                    EquipmentInfo reward = (EquipmentInfo) droppedItems.elementAt(i);
                    addItems(reward.id, 1);
                }
                droppedItems.removeAllElements();
            }
            gameState = collectMenu.returnState;
            collectMenu = null;
            // When the last reward is gone, control returns to the state saved by rewardMenu, the
            // scene resumes, and rewardsClaimed is set.
            if (droppedItems.size() <= 0) {
                gameState = rewardMenu.returnState;
                rewardMenu = null;
                droppedItems.removeAllElements();
                // The rewards hint closes and the game runs again, as it did before the result.
                advanceMessage();
                gameRunning = true;
                resumeScene();
                rewardsClaimed = true;
                return;
            }
        } else if (menu.equals(itemActionMenu)) {
            switch (item) {
                case 0:
                    // Equipping requires the player's level to be at least the item's
                    // requiredLevel; otherwise only a dialog is shown and the action menu stays
                    // open.
                    if (players[0].level < itemActionMenu.owner.requiredLevel) {
                        addDialog("\u7b49\u7ea7\u4e0d\u8db3", 30);
                        return;
                    }
                    applyEffect(players[0], itemActionMenu.owner);
                    removeItem(itemMenu.selectedIndex);
                    if (itemMenu != null) {
                        updateUseUI();
                    }
                    itemActionMenu = null;
                    break;
                case 1: {
                    removeItem(itemMenu.selectedIndex);
                    // Selling returns a tenth of the price, rounded down by integer division. For
                    // example, price 250 gives 25 gold, and a price below 10 gives nothing.
                    int earnings = itemActionMenu.owner.price / 10;
                    gold += earnings;
                    if (itemMenu != null) {
                        updateUseUI();
                        gameState = itemActionMenu.returnState;
                    }
                    itemActionMenu = null;
                    addDialog("\u5356\u51fa\u91d1\u94b1" + earnings, 30);
                    break;
                }
                case 2: {
                    // The info panel returns to the current state, the action menu stays set, and
                    // gameState becomes 43.
                    EquipmentInfo shown = itemActionMenu.owner;
                    itemInfoPanel = new ScrollTextPanel(shown.name, shown.describe(1), -1, -1, screenWidth,
                            screenHeight, 0);
                    itemInfoPanel.returnState = gameState;
                    gameState = 43;
                    break;
                }
                case 3:
                    gameState = itemActionMenu.returnState;
                    itemActionMenu = null;
                    break;
                case 4: {
                    // Equipment only: the forge confirm, below the item actions as the sell
                    // confirm is below its menu.
                    String[] options = {"\u5f3a\u5316", "\u53d6\u6d88"};
                    upgradeMenu = new Menu(itemActionMenu.x, 0, null, options, 0);
                    upgradeMenu.y = itemActionMenu.y + itemActionMenu.height + 8;
                    upgradeMenu.hasBackground = true;
                    upgradeMenu.returnState = gameState;
                    gameState = 19;
                    break;
                }
                default:
                    break;
            }
            // Every action item, including cancel, refreshes the inventory display afterwards.
            refreshInventoryMenu();
            return;
        } else if (menu.equals(itemMenu)) {
            EquipmentInfo selected = (EquipmentInfo) inventory.elementAt(item);
            String[] options = {"\u4f7f\u7528", "\u5356\u6389", "\u67e5\u770b", "\u53d6\u6d88"};
            if (selected.isWearable()) {
                options = new String[] {"\u4f7f\u7528", "\u5356\u6389", "\u67e5\u770b", "\u53d6\u6d88", "\u5f3a\u5316"};
            }
            int pageBase = ((itemMenu.selectedIndex - 21) / 7 + 1) * 7;
            // Uses the shared gameMenuSprite, which drawFrameBox loads on first use. The part box of
            // the selected slot positions the action menu next to that slot, measured from the
            // screen centre.
            ShortRect slot = gameMenuSprite.getPartBox(47 + itemMenu.selectedIndex - pageBase);
            int centerX = screenWidth / 2;
            int centerY = screenHeight / 2;
            int menuX = centerX + slot.left + 20;
            int menuY = centerY + slot.top + 3;
            itemActionMenu = new Menu(menuX, menuY, null, options, 0);
            itemActionMenu.hasBackground = true;
            // A menu that would start right of centre flips to the slot's left side. It is then
            // pulled back inside the right and bottom screen edges.
            if (itemActionMenu.x > centerX) {
                itemActionMenu.x = menuX - itemActionMenu.width - 15;
            }
            if (itemActionMenu.x + itemActionMenu.width > screenWidth) {
                itemActionMenu.x = screenWidth - itemActionMenu.width;
            }
            if (itemActionMenu.y + itemActionMenu.height > screenHeight) {
                itemActionMenu.y = screenHeight - itemActionMenu.height;
            }
            itemActionMenu.owner = selected;
            itemActionMenu.returnState = gameState;
            gameState = 14;
            return;
        } else if (menu.equals(characterMenu)) {
            switch (item) {
                case 1:
                    // The bag opens only if itemMenu already exists; otherwise item 1 does nothing.
                    if (itemMenu != null) {
                        itemMenu.returnState = gameState;
                        itemMenu.showCursor = true;
                        gameState = 13;
                        return;
                    }
                    break;
                case 2:
                    // Items 2 and 3 save the current state in prevState so it can be restored
                    // later.
                    prevState = gameState;
                    gameState = 12;
                    return;
                case 3:
                    prevState = gameState;
                    gameState = 16;
                    return;
                case 4:
                    // The pause menu is built once. If its full height exceeds 145 pixels, only 3
                    // rows are shown at a time.
                    if (pauseMenu == null) {
                        pauseMenu = new Menu(0, 0, null, systemMenuItems, 4);
                        if (pauseMenu.height > 145) {
                            pauseMenu.visibleRows = 3;
                        }
                    }
                    if (pauseMenu != null) {
                        pauseMenu.showCursor = true;
                        pauseMenu.returnState = gameState;
                    }
                    gameState = 4;
                    break;
                default:
                    break;
            }
            return;
        } else if (menu.equals(null)) {
            if (equipped[item] != null) {
                addDialog("\u5378\u4e0b" + equipped[item].name, 30);
                addToInventory(equipped[item]);
                applyStats(players[0], equipped[item], -1);
                equipped[item] = null;
                if (itemMenu != null) {
                    refreshInventoryMenu();
                    return;
                }
            }
        } else if (menu.equals(pauseMenu)) {
            switch (item) {
                case 0:
                case 1:
                    // Items 0 and 1 both close the pause menu. Item 0 then sets state 2, and item
                    // 1 loads the "/word.ms" script without changing gameState here.
                    clearMenus();
                    if (item == 0) {
                        gameState = 2;
                    }
                    if (item == 1) {
                        loadScript("/word.ms");
                        return;
                    }
                    break;
                case 2:
                    // Saving keeps the pause menu open and only shows a short confirmation dialog.
                    saveGame();
                    addDialog("\u6e38\u620f\u5df2\u4fdd\u5b58!", 10);
                    return;
                case 3:
                    enterStatsMenu();
                    return;
                case 4:
                    initHelpPage();
                    return;
                case 5:
                    // Item 5 records the current state in prevState before switching to 35.
                    prevState = gameState;
                    gameState = 35;
                    break;
                default:
                    break;
            }
        }
    }

	/*
	 * Runs the game's menus and party state from one canvas. Static fields hold the current and
	 * previous state codes, the player fighters, the inventory, equipped items and gold, and most
	 * methods build a menu or panel and then switch gameState. Inventory entries are EquipmentInfo
	 * objects: adding stacks them by id, using one applies an effect keyed on category and then
	 * takes one count away, and removing one re-sorts the list and refreshes the open use menu.
	 * Equipping puts the old piece back in the inventory, reverses its stats and recomputes the
	 * enhancement bonuses. Menus keep the state to return to in returnState, and loadScript reads
	 * script lines into scriptLines.
	 */

	/**
	 * Most fields are static, so every instance shares them; the menu, image and sprite references are
	 * released only by clearMenus and resetAll.
	 */
	private static Menu selectListMenu;
	private static Menu shopListMenu;
	static boolean activeFlag;
	static int stageIndex;
	static AnimSprite sceneSprite;
	private int actState = 1;
	static int sceneCounter;
	static boolean sceneFlag;
	static byte savedState;
	static byte nextState;
	static int pointX;
	static int pointY;
	private int stepLimit;
	private static Image battleBackgroundImage;
	static int selectionIndex;
	private boolean auto_traveller;
	static Fighter selectedFighter;
	private static int firstLine;
	private Image beginImage;
	private Image splash;
	private Image dialogBox;
	private Image infoBoxImg;
	private Vector menuItems = new Vector();
	private int menuMode;
	/**
	 * Set by startShake together with shakeMoves; while it is true, later startShake calls return
	 * at once.
	 */
	private static boolean shakeActive;
	private static int shakeMoves;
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
		if (!GameCanvas.descriptionEquals("E680") && !GameCanvas.descriptionEquals("E6") && !GameCanvas.descriptionEquals("N97"))
		{
			text = loadText("/help.ms");
		}
		else
		{
			text = loadText("/help1.ms");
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
	 * Saves the current state in prevState so the settings screen can go back, then enters state 7
	 * unless auto travel is on.
	 */
	private void enterStatsMenu()
	{
		prevState = gameState;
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
		itemMenu = null;
		selectListMenu = null;
		indexImage = null;
		armSprite = null;
		gameMenuSprite = null;
		// drawMenu draws the character menu whenever this and the sprite exist, and panels reload
		// the sprite, so a closed menu drops it too.
		characterMenu = null;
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
		beginImage = null;
		splash = null;
		dialogBox = null;
		infoBoxImg = null;

		resetStage();
		clearWorldMap();
		sprites.removeAllElements();
		scriptLines.removeAllElements();
		players[0] = null;
		players[1] = null;
		players[2] = null;

		// Called last so the main menu starts from emptied sprite and string lists.
		initMainMenu();
	}

	/**
	 * menuItems is emptied only when the mode changes, so repeated calls with the same mode keep
	 * the items already collected.
	 */
	private void setMenuMode(boolean clear, int mode)
	{
		if (menuMode != mode)
		{
			menuItems.removeAllElements();
		}

		menuMode = mode;
	}

	/**
	 * Negative amount and duration are clamped to 0 first. shakeAmplitude becomes amount when it
	 * was even and amount + 1 when it was odd; for example, shakeAmplitude 3 and amount 4 give 5.
	 */
	public static void startShake(int amount, int duration)
	{
		if (shakeActive)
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
		shakeMoves = duration;
		shakeActive = true;
		shakePhase = 0;
		if ((shakeAmplitude % 2) == 0)
		{
			shakeAmplitude = amount;
		}
		else
		{
			shakeAmplitude = 1 + amount;
		}
	}

	/** Best combo of the current stage; Fighter raises it and the result screen shows it. */
	static int maxCombo;

	/** The boss's quake (Fighter action 10): a small shake that runs while it rises. */
	public static void startQuake()
	{
		startShake(2, 2);
	}

	/** Lets the running shake end after its current move, so the view returns where it began. */
	public static void stopQuake()
	{
		if (shakeMoves > 1)
		{
			shakeMoves = 1;
		}
	}

	/** A stronger pulse for a landing at (x, y), felt only while that point is in view. */
	public static void quakeAt(int x, int y)
	{
		if (Math.abs(x + cameraX - screenWidth / 2) < screenWidth && Math.abs(y + cameraY - screenHeight / 2) < screenHeight)
		{
			startShake(4, 1);
		}
	}

	/** Hit feedback (Fighter: 2 when the hero is hit, 4 on the big hit): a vibration of id x count. */
	public static void playSound(int id, int count)
	{
		Display.getDisplay(XMidlet.instance).vibrate(id * count * 50);
	}

	public static void applyItem(Fighter f, int itemId, int direction)
	{
		applyStats(f, new EquipmentInfo(itemId), direction);
	}

	/**
	 * Adds (direction >= 0) or subtracts each item field into a fixed fighter field. Both branches
	 * use the same pairings, so equipping and then removing a piece gives back the old stats: with
	 * item.maxHpBonus 20, maxHp goes 100 → 120 → 100.
	 */
	private static void applyStats(Fighter f, EquipmentInfo item, int direction)
	{
		if (direction >= 0)
		{
			// increase stats
			f.maxHp += item.maxHpBonus;
			f.maxEnergy += item.maxEnergyBonus;
			f.critChance += item.critChanceBonus;
			f.dodgeChance += item.dodgeChanceBonus;
			f.attackPower += item.attackBonus;
			f.defensePower += item.defenseBonus;

			f.agility += item.agilityBonus;
			f.luck += item.luckBonus;
			f.moveStep += item.moveStepBonus;
		}
		else
		{
			// decrease stats
			f.maxHp -= item.maxHpBonus;
			f.maxEnergy -= item.maxEnergyBonus;
			f.critChance -= item.critChanceBonus;
			f.dodgeChance -= item.dodgeChanceBonus;
			f.attackPower -= item.attackBonus;
			f.defensePower -= item.defenseBonus;

			f.agility -= item.agilityBonus;
			f.luck -= item.luckBonus;
			f.moveStep -= item.moveStepBonus;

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
	 * "name $price", with listPrice as the price. A null argument does nothing. Sprites load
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
		String ids[] = splitTextToString(arg, 9999, '+');

		String values[] = new String[ids.length];


		shopItems.removeAllElements();

		EquipmentInfo.panel = null;
		for (int i = 0; i < ids.length; i++)
		{
			int id = parseInt(ids[i]);
			EquipmentInfo equipInfo = new EquipmentInfo(id);
			shopItems.addElement(equipInfo);

			if (i == 0)
			{
				equipInfo.showText(100, 0);
			}
			values[i] = equipInfo.name;
			values[i] = values[i] + " $" + equipInfo.listPrice;
			// 价钱
		}
		shopMenu = new Menu(0, 0, null, values, 4);
		// returnState holds the state to restore when this menu closes, so it is set before
		// gameState is overwritten.
		shopMenu.returnState = gameState;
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

		if (shopMenu == null)
			return;

		if (hoveredIndex < 0 || hoveredIndex >= sprites.size())
		{
			return;
		}
		Fighter fighter = (Fighter) sprites.elementAt(hoveredIndex);
		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		int selected = shopMenu.selectedIndex;
		gameMenuSprite.setSequence(5);
		gameMenuSprite.draw(graphics, centerX, centerY);
		ShortRect goldBox = gameMenuSprite.getPartBox(39);
		drawNumberText(graphics, "" + gold, goldBox.left + centerX + 3, goldBox.top + centerY, 3);
		{
			for (int i = 0; i < shopItems.size(); i++)
			{
				EquipmentInfo equipinfo = (EquipmentInfo) shopItems.elementAt(i);
				if (equipinfo != null)
				{
					ShortRect slotBox = gameMenuSprite.getPartBox(47 + i);
					ShortRect box = armSprite.getFrame(equipinfo.iconFrame);
					int w = 0;
					int h = 0;
					if (box != null)
					{
						w = box.right;
						h = box.bottom;
					}
					// Centres the icon in its box. A box 24 wide with a 16-wide icon gives an x
					// offset of (24 - 16) / 2 = 4. The y offset adds 2 before halving: (24 - 16 +
					// 2) / 2 = 5.
					armSprite.drawFrame(graphics, slotBox.left + centerX + (slotBox.right - w) / 2, slotBox.top + centerY + (slotBox.bottom - h + 2) / 2, equipinfo.iconFrame, 0);
					if (selected == i)
					{
						// frameCounter % 2 moves the cursor down one pixel on alternate frames.
						graphics.drawImage(indexImage, -3 + slotBox.left + centerX + 12, -3 + slotBox.top + centerY + 12 + frameCounter % 2, 0);
						if (EquipmentInfo.panel != null)
						{
							box = gameMenuSprite.getPartBox(69);
							drawString(graphics, equipinfo.name, centerX + box.left + 3, centerY + box.top, 0);
							box = gameMenuSprite.getPartBox(36);
							EquipmentInfo.panel.drawText(graphics, centerX + box.left, centerY + box.top + 3);
						}
					}
				}
			}

		}
		if (buyMenu != null)
		{
			buyMenu.paint(graphics);
		}
	}

	/**
	 * Draws the reward grid of 21 slots from droppedItems, the optional help panel and, in state 46, a
	 * confirmation dialog on top.
	 */
	private void paintRewardMenu(Graphics graphics)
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
		int endItem = 21 + firstItem;
		if (droppedItems.size() < endItem)
		{
			endItem = droppedItems.size();
		}
		if (endItem > droppedItems.size())
		{
			endItem = droppedItems.size();
		}

		for (int i = firstItem; i < endItem; i++)
		{
			EquipmentInfo equipinfo = (EquipmentInfo) droppedItems.elementAt(i);
			if (equipinfo != null)
			{
				// The box index is relative to firstItem, so the grid always uses boxes 47..67
				// whatever the scroll.
				ShortRect slotBox = gameMenuSprite.getPartBox(47 + i - firstItem);
				ShortRect box = armSprite.getFrame(equipinfo.iconFrame);
				int w = 0;
				int h = 0;
				if (box != null)
				{
					w = box.right;
					h = box.bottom;
				}
				armSprite.drawFrame(graphics, slotBox.left + centerX + (slotBox.right - w) / 2, slotBox.top + centerY + (slotBox.bottom - h + 2) / 2, equipinfo.iconFrame, 0);
				if (selected == i)
				{
					graphics.drawImage(indexImage, -3 + slotBox.left + centerX + 12, -3 + slotBox.top + centerY + 12 + frameCounter % 2, 0);
					if (EquipmentInfo.panel != null)
					{
						box = gameMenuSprite.getPartBox(69);
						drawString(graphics, equipinfo.name, centerX + box.left + 3, centerY + box.top, 0);
						box = gameMenuSprite.getPartBox(38);
						EquipmentInfo.panel.drawText(graphics, centerX + box.left, centerY + box.top + 3);
					}
				}
			}
		}
		if (collectMenu != null)
		{
			collectMenu.paint(graphics);
		}

		if (gameMenuSprite != null)
		{
			if (gameState == 46)
			{
				gameMenuSprite.setSequence(11);
				int dialogX = screenWidth / 2;
				int dialogY = screenHeight / 2;
				gameMenuSprite.draw(graphics, dialogX, dialogY);
				ShortRect textBox = gameMenuSprite.getPartBox(20);
				graphics.setColor(16777215);
				// Both lines start at the right and bottom edges of part box 20; the second line
				// sits one lineHeight lower.
				drawString(graphics, "\u8fd4\u56de\u5c06\u5931\u53bb\u6240\u6709\u5956\u52b1", textBox.left + textBox.right + dialogX, textBox.top + textBox.bottom + dialogY, 0);
				drawString(graphics, "\u662f\u5426\u8fd4\u56de\uff1f", textBox.left + textBox.right + dialogX, textBox.top + textBox.bottom + lineHeight + dialogY, 0);

			}
		}
	}

	/**
	 * Lists the inventory entries whose category appears among the '+'-separated types in arg,
	 * labelled "name x count". The filter is kept in subtitle and the current state in returnState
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
				values[i] = goodsList[i].name + " x " + goodsList[i].count;
			}
			itemMenu = new Menu(0, 0, null, values, 0);
			itemMenu.visibleRows = (byte) itemCount;
			itemMenu.returnState = gameState;
			itemMenu.subtitle = arg;
			itemMenu.showCursor = false;
			EquipmentInfo.panel = null;
			refreshInventoryMenu();
			if (menu != null)
			{
				menu.enabled = false;
			}
		}
	}

	/**
	 * Uses only the first entry that fits: type 0 picks ids 0-2 and type 1 picks 3-5, and
	 * the leader's level must be at least item.requiredLevel. The effect goes to players[0], a
	 * toast is shown, and one count is removed.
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
			if ((type == 0) && ((item.id == 0 || item.id == 1 || item.id == 2)) && (players[0].level >= item.requiredLevel))
			{
				applyEffect(players[0], item);
				messageBox.addToastDefault("使用" + item.name);
				removeItem(i);
				return;
			}
			else if ((type == 1) && (item.id == 3 || item.id == 4 || item.id == 5) && (players[0].level >= item.requiredLevel))
			{
				applyEffect(players[0], item);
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
		addToInventory(new EquipmentInfo(id));
	}

	/**
	 * A new item whose stackable is above 1 raises count on the first entry of the same id,
	 * and the new object is dropped. Any other item is appended with count of at least 1, so
	 * stackable 0 or 1 items never stack.
	 */
	private static void addToInventory(EquipmentInfo equipinfo)
	{
		// stackable items only raise the count of an existing entry
		boolean newItem = true;
		for (int n = 0; n < inventory.size(); n++)
		{
			EquipmentInfo existingItem = (EquipmentInfo) inventory.elementAt(n);
			if (existingItem.id != equipinfo.id || equipinfo.stackable <= 1)
			{
				continue;
			}
			existingItem.count++;
			newItem = false;
			break;
		}
		if (newItem)
		{
			if (equipinfo.count <= 0)
			{
				equipinfo.count = 1;
			}
			inventory.addElement(equipinfo);
		}
	}

	/**
	 * Runs after a removal. It steps the cursor back with handleKey(3) if it points one past the
	 * end, closes the use menu and restores its saved state when the inventory is empty, sorts by
	 * id, refreshes each entry's stats and shows the selected entry's details.
	 */
	private static void refreshInventoryMenu()
	{
		if (itemMenu != null)
		{
			if (itemMenu.selectedIndex == inventory.size())
			{
				itemMenu.handleKey(3);
			}
			if ((inventory.size() == 0) && (itemMenu != null))
			{
				gameState = itemMenu.returnState;
				itemMenu = null;
			}

		}

		if (inventory.size() > 1)
		{
			// sort by id
			EquipmentInfo current = null, next = null, swap = null;
			// Bubble sort that swaps adjacent entries only when the id is strictly greater,
			// so equal ids keep their order; [3, 1, 2] becomes [1, 2, 3].
			for (int j = 0; j < inventory.size(); j++)
			{

				for (int i = 0; i < inventory.size() - 1; i++)
				{

					current = (EquipmentInfo) inventory.elementAt(i);

					next = (EquipmentInfo) inventory.elementAt(i + 1);
					if (current.id > next.id)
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
		if (itemMenu != null)
		{

			// Relies on the cursor fix above having brought selectedIndex back inside the list.
			EquipmentInfo equipinfo = (EquipmentInfo) inventory.elementAt(itemMenu.selectedIndex);
			equipinfo.showDetails(130);
			EquipmentInfo.panel.startScroll(true, 130, 100);
		}


	}

	/**
	 * Chooses an effect by category: 0 restores and then also applies case 1, 1 raises stats
	 * permanently, 2 adds a status, 3 clears statuses, and 4-13 equip into slot 0.
	 */
	private static void applyEffect(Fighter fighter, EquipmentInfo equipinfo)
	{
		switch (equipinfo.category)
		{
			case 0 :
				fighter.hp += equipinfo.hpRestore;
				fighter.energy += equipinfo.energyRestore;
				// The restore is a flat amount plus a percentage of the maximum. With maxHp 200,
				// hpRestore 30 and hpPercent 10, hp rises by 30 + 20 before the cap.
				fighter.hp += (fighter.maxHp * equipinfo.hpPercent) / 100;
				fighter.energy += (fighter.maxEnergy * equipinfo.energyPercent) / 100;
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
				fighter.maxHp += equipinfo.maxHpBonus;
				fighter.maxEnergy += equipinfo.maxEnergyBonus;
				fighter.attackPower += equipinfo.attackAgilityBonus;
				fighter.defensePower += equipinfo.defenseLuckBonus;
				fighter.agility += equipinfo.attackAgilityBonus;
				fighter.luck += equipinfo.defenseLuckBonus;
				fighter.critChance += equipinfo.critChanceBonus;
				fighter.dodgeChance += equipinfo.dodgeChanceBonus;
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
				fighter.addStatus(equipinfo.statusId, equipinfo.price);
				break;
			// removes every status of the given type
			case 3 :
			{
				int type = equipinfo.statusType;
				for (int i = 0; i < fighter.statuses.size(); i++)
				{
					Buff status = (Buff) fighter.statuses.elementAt(i);
					if (status.type == type)
					{
						// Decrementing i makes the loop recheck the element that shifted into the
						// removed slot, so two matching statuses in a row are both removed.
						fighter.statuses.removeElementAt(i--);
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
					EquipmentInfo oldPiece = equipped[0];
					addToInventory(oldPiece);
					applyStats(fighter, oldPiece, -1);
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
						if (equipped[i].category == 13)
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
		if (item.count > 0)
		{
			item.count--;
			if (item.count <= 0)
			{
				inventory.removeElementAt(index);
				refreshInventoryMenu();
			}
		}
		return;
	}

	/**
	 * Returns the index of the first entry with id 45, or -1 when there is none.
	 */
	private static int findSpecialItem(int type)
	{
		for (int n = 0; n < inventory.size(); n++)
		{
			EquipmentInfo item = (EquipmentInfo) inventory.elementAt(n);
			if (item != null && item.id == 45)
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
		String values[] = splitTextToString(arg, 9999, '+');

		for (int i = 0; i < inventory.size(); i++)
		{
			EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);

			boolean found = false;
			for (int j = 0; j < values.length; j++)
			{
				int value = parseInt(values[j]);
				if (item.category == value)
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
		String values[] = splitTextToString(arg, 9999, '+');

		Vector itemList = new Vector();
		for (int i = 0; i < inventory.size(); i++)
		{
			EquipmentInfo item = (EquipmentInfo) inventory.elementAt(i);
			boolean found = false;
			for (int j = 0; j < values.length; j++)
			{
				int value = parseInt(values[j]);
				if (item.category == value)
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
	 * restores the state saved in itemMenu.returnState and drops the menu.
	 */
	private void updateUseUI()
	{
		int count = countMatchingItems(itemMenu.subtitle);

		if (count > 0)
		{
			EquipmentInfo goodsList[] = getMatchingItems(itemMenu.subtitle);
			String values[] = new String[count];
			for (int i = 0; i < goodsList.length; i++)
			{
				values[i] = goodsList[i].name + " x " + goodsList[i].count;
			}
			itemMenu.setItems(values);
			gameState = itemActionMenu.returnState;
		}
		else
		{
			gameState = itemMenu.returnState;
			itemMenu = null;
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

			new DataInputStream(inputstream).readFully(bytes);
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
	 * any other mode matches on the sprite's index. Each match restarts at frame 0 with the given
	 * animation as skillAnim, frame as loopStart, and action 8.
	 */
	private static void setSpriteStance(int target, int anim, int frame, int mode)
	{
		for (int n = 0; n < sprites.size(); n++)
		{
			AnimSprite sprite = (AnimSprite) sprites.elementAt(n);
			if (sprite.layer == 0)
			{
				Fighter fighter = (Fighter) sprite;
				boolean matches = false;
				// mode 0 matches by unit type, otherwise by sprite index
				if (mode == 0)
				{
					if (fighter.unitType == target)
					{
						matches = true;
					}
				}
				else if (n == target)
				{
					matches = true;
				}
				if (matches)
				{
					fighter.frameInSequence = 0;
					fighter.skillAnim = anim;
					fighter.loopStart = frame;
					fighter.action = 8;
				}
			}
		}
	}

	/**
	 * Resets the view offsets and the leader's bounds, then walks the leader with
	 * moveActor, direction 2 for x and 0 for y. Mode 0 treats the arguments as tiles and aims at
	 * the tile centre: tile (3, 2) with 16×16 tiles gives 56 and 40.
	 */
	public final void moveToTile(int worldX, int worldY, int mode)
	{
		cameraY = 0;
		cameraX = 0;

		players[0].width = players[0].height = players[0].originX = players[0].originY = 0;

		// mode 0 takes tile coordinates and aims at the tile's centre
		if (mode == 0)
		{
			int tileLeft = worldX * tileWidth;
			int tileTop = worldY * tileHeight;
			worldX = tileLeft + tileWidth / 2;
			worldY = tileTop + tileHeight / 2;
		}
		if (players[0].moveStep <= 0)
		{
			players[0].moveStep = 4;
		}
		byte speed = players[0].moveStep;
		// The loops advance by moveStep, so setting it to 1 gives one moveActor call per unit.
		// The value saved above (4 if it was not positive) is put back afterwards.
		players[0].moveStep = 1;

		for (int i = 0; i < worldX; i += players[0].moveStep)
		{
			moveActor(players[0], 2, false);
		}
		for (int i = 0; i < worldY; i += players[0].moveStep)
		{
			moveActor(players[0], 0, false);
		}
		players[0].moveStep = speed;
	}

	/**
	 * Reads "/script" + path into scriptLines. For a path of at least 6 characters whose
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
			int dotIndex = path.indexOf(".");

			// callCounter is reset only for paths long enough to pass the length check.
			callCounter = 0;
			String prefix = path.substring(1, 3);

			// "ex" scripts only run while their flag is set
			if (prefix.equals("ex"))
			{
				String flagStr = path.substring(3, dotIndex);
				int flagID = parseInt(flagStr);
				if (flagID >= 0 && getFlag(flagID) == 0)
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
			String typeStr = path.substring(1, index);
			int type = parseInt(typeStr);
			if (type != 9898998)
			{
				scriptPath = path;
			}
		}
		try
		{
			String lines[] = parseStrings("/script" + path);

			// A null result leaves scriptLines and the flags unchanged; resetGameFlags runs only once
			// lines were read.
			if (lines == null)
			{
				return;
			}
			resetGameFlags();

			// The list is cleared only while firstLine is non-zero. Because firstLine is then set
			// to -1, every later load also clears it, while a zero firstLine makes new lines
			// append to the old ones.
			if (firstLine != 0)
			{
				firstLine = -1;
				scriptLines.removeAllElements();
			}
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].equals("010"))
				{
					loadIndex = scriptLines.size();
				}
				scriptLines.addElement(lines[i]);
			}

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return;
	}



	/*
	 * Runs one line of the game's script language against shared game state. runCommand takes the
	 * three-digit code at the front of a command and reads its comma-separated arguments through
	 * parseIntField, getCsvField and isTrueField; depending on the code it moves actors, edits
	 * variables, opens menus and messages, or loads a map. Most state lives in static fields, so a
	 * command from one actor's script changes what every other part of the screen sees. Commands that
	 * must finish before the script goes on set scriptWait to 1, and those that open a menu or
	 * message first save gameState into prevState. Map loading reads a binary resource through
	 * shared read helpers in a fixed order: header, two tile layers, events, then objects.
	 */

	/**
	 * Most fields are static, so a command run from any script changes one shared game state. Instance
	 * fields hold per-screen values such as queued dialogs, message text and the node-map cursor.
	 */
    private static Menu saveMenu;
    private Image[] iconImages;
    private static byte menuIndex;
    private static byte menuOffset;
    private static Image[] faceImages;
    private static byte selectedHero;
    static int tick;
    private static int[] values;
    private static String sceneName;
    private static String titleText;
    private static String subtitleText;
    static int timer;
    /**
     * Created on first use by command 107 and kept after that.
     */
    static AnimSprite cursorAnim;
    private AnimSprite leftAnim;
    private AnimSprite rightAnim;
    private Image[] numberImages;
    private static int speedLevel = 1;
    private static boolean skipEnabled;
    private boolean fastForward;
    /**
     * True while an actor grips a kind 0 fighter; set by command 74 and cleared by command 75.
     */
    static boolean holdingActor;
    static byte soundLevel;
    static byte musicLevel;
    static byte vibration;
    private int levelTime;
    private int slotIndex;
    private static AnimSprite[] effectAnims;
    private static int[] tipIndexes;
    private int stageTime;
    static int[] pointsX;
    static int[] pointsY;
    private boolean cutscene;
    private int viewMode;
    /**
     * Set by commands 58 and 67, and cleared when the node map or the purchase screen opens.
     */
    static boolean inputBlocked;
    /**
     * Command 55 sets shakeLength, 6 when its argument is 0 or less, turns shaking on and resets
     * shakeTime to 0.
     */
    private int shakeTime;
    private int shakeLength;
    private int weather;
    /**
     * Nesting depth used by the global block skip in command 4; the scan stops at an end line
     * where it equals blockTarget.
     */
    private static int blockDepth;
    private static int blockTarget;
    /**
     * Name for the next dialog line. Command 1 clears it after each line so that a name never
     * carries over to the next one.
     */
    private String speakerName;
    /**
     * Quantity for the state 48 purchase; a decrement never takes it below 1, while increments
     * have no upper bound.
     */
    private int buyCount;
    private AnimSprite bossAnim;
    private AnimSprite portraitAnim;
    private AnimSprite effectAnim;
    private boolean bossMode;
    private boolean endMode;

    // Script command runner: reads one command line and applies it to the game state, an actor or
    // the map. The first three characters hold the command code; 9898998 marks a non-numeric value.
    private void runCommand(String command, Fighter actor) {
        // A null or empty command does nothing. Otherwise the first three characters must exist,
        // since substring(0, 3) throws on a shorter string. Any code not listed below, including
        // the non-numeric marker, reaches the default and does nothing.
        if (command != null && command.length() != 0) {
            // The label lets the inner switches in commands 35 and 67 leave both switches at once.
            // Every break here lands on the return after the switch, so break and return end a
            // command the same way.
            commands: switch (parseInt(command.substring(0, 3))) {
                // Turns an actor. With a running actor and a numeric first argument, 0 or less
                // gives direction 3 and anything above 0 gives 2; "000,5" gives 2. Command 56 maps
                // "right" to 3 and "left" to 2. Without an actor, the actor numbered by argument 1
                // gets the opposite of argument 2.
                case 0:
                    if (actor != null) {
                        int target;
                        if ((target = parseIntField(command, 1, actor)) != 9898998) {
                            if (target <= 0) {
                                actor.cycleDirection(3);
                                break;
                            }
                        } else if (actor.faceDirection == 2) {
                            actor.cycleDirection(3);
                            break;
                        }
                        actor.cycleDirection(2);
                        return;
                    }
                    // The result of findNpc is used at once, so argument 1 must name an existing
                    // actor.
                    findNpc(parseIntField(command, 1, actor)).cycleDirection(Fighter.opposite(parseIntField(command, 2, actor)));
                    return;
                // Queues a dialog line and makes the script wait. With a speaker argument the line
                // carries a name and two numbers; without one it is plain text.
                case 1:
                    {
                        // Counts the comma-separated fields of the command.
                        int fieldCount = 0;
                        // The first comma counts as two fields at once. The total is therefore 0
                        // when there is no comma and the field count otherwise: "001,A,Hi" gives
                        // 3.
                        for (int i = 0; i < command.length(); i++) {
                            if (command.charAt(i) == ',') {
                                if (fieldCount == 0) {
                                    fieldCount = 2;
                                } else {
                                    fieldCount++;
                                }
                            }
                        }
                        // Only a command with no comma takes this plain-text branch. Even "001,Hi"
                        // counts 2 fields and goes to the speaker branch below.
                        if (fieldCount <= 1) {
                            // Each '+' in the text is stored as '|' in the TextPanel.
                            String text = joinParts(getCsvField(command, 1), '+', "|");
                            TextPanel line = new TextPanel(text);
                            dialogs.addElement(line);
                            speakerName = null;
                            scriptWait = 1;
                            return;
                        }
                        String speaker;
                        int speakerId;
                        // A numeric speaker argument is an id, looked up below in column 0 of
                        // Fighter.table. A non-numeric one is the name itself, and the id becomes
                        // 0. Example: "001,Guide,Hi" shows the name Guide.
                        if ((speakerId = parseInt(speaker = getCsvField(command, 1))) == 9898998) {
                            speakerName = speaker;
                            speakerId = 0;
                        }
                        String text = getCsvField(command, 2);
                        int thirdArg = parseIntField(command, 3, actor);
                        int fourthArg = parseIntField(command, 4, actor);
                        // The name is null here only when the speaker argument was numeric,
                        // because speakerName is cleared at the end of every dialog command.
                        if (speakerName == null) {
                            speakerName = Fighter.statTable.getCell(0, speakerId);
                        }
                        String shownText = joinParts(text, '+', "|");
                        TextPanel line;
                        // If the table has no text for the id, the line is shown without a
                        // speaker. Argument 4 is passed before argument 3 to the TextPanel
                        // constructor.
                        if (speakerName == null) {
                            line = new TextPanel(shownText);
                        } else {
                            line = new TextPanel(speakerName, shownText, fourthArg, thirdArg);
                        }
                        dialogs.addElement(line);
                        speakerName = null;
                        scriptWait = 1;
                        return;
                    }
                // Loads a map. Argument 1 names the resource, so "002,3,t" reads "/map3", and
                // argument 2 names the tile image. The old layers, events and read position are
                // cleared first so that nothing from the previous map remains.
                case 2:
                    {
                        String mapName = getCsvField(command, 1);
                        String tileName = getCsvField(command, 2);
                        String path = "/map" + mapName;
                        tileImage = null;
                        mapTileIds = null;
                        // The read helpers below take no source argument; they depend on mapData
                        // and on this position starting at 0.
                        mapDataPos = 0;
                        mapEvents.removeAllElements();
                        mapTileIds = null;
                        mapTileFlags = null;
                        tileImage = loadMapImage(tileName);
                        try {
                            // A null resource skips parsing, but the view below is still
                            // refreshed.
                            if ((mapData = readResource(path)) != null) {
                                // Two header shorts and a string are read only to step past them.
                                // The reads must follow the file's field order exactly, because
                                // each one moves the shared position.
                                readMapShort();
                                readMapShort();
                                readMapString();
                                mapRows = readMapShort();
                                mapCols = readMapShort();
                                tileWidth = readMapByte();
                                tileHeight = readMapByte();
                                // The +1 leaves room for a tile that is only partly on screen: a
                                // 240-pixel width with 16-pixel tiles gives 16. A tile size of 0
                                // throws here and ends parsing in the catch below.
                                visibleCols = (byte) (GameCanvas.screenWidth / tileWidth + 1);
                                visibleRows = (byte) (GameCanvas.screenHeight / tileHeight + 1);
                                // Each layer is rows times columns bytes, stored row by row, with
                                // the ground layer first.
                                mapTileIds = new byte[mapRows][mapCols];
                                mapTileFlags = new byte[mapRows][mapCols];
                                for (int row = 0; row < mapRows; row++) {
                                    for (int col = 0; col < mapCols; col++) {
                                        mapTileIds[row][col] = readMapByte();
                                    }
                                }
                                for (int row = 0; row < mapRows; row++) {
                                    for (int col = 0; col < mapCols; col++) {
                                        mapTileFlags[row][col] = readMapByte();
                                    }
                                }
                                short eventCount;
                                // Each event is a cell index short followed by its text;
                                // triggerEntered gets one slot per event.
                                triggerEntered = new boolean[eventCount = readMapShort()];
                                for (int i = 0; i < eventCount; i++) {
                                    short cell = readMapShort();
                                    String event = readMapString();
                                    String[] entry = {"" + cell, "" + event};
                                    mapEvents.addElement(entry);
                                    // Only events whose text parses as a non-negative number place
                                    // objects, and the first character picks the layout. With
                                    // mapCols 20 and 16-pixel tiles, cell 45 is column 5, row 2,
                                    // centred at (88, 40).
                                    if (parseInt(event) >= 0) {
                                        String side;
                                        // Any first character other than 1 to 4 places a single
                                        // object 30 at the cell centre.
                                        if (!(side = event.substring(0, 1)).endsWith("1") && !side.endsWith("2")
                                                && !side.endsWith("3") && !side.endsWith("4")) {
                                            spawnSprite(30, cell % mapCols * tileWidth + tileWidth / 2,
                                                    cell / mapCols * tileHeight + tileHeight / 2, 0, false);
                                        } else if (side.endsWith("1") && hasNodeBelow() || side.endsWith("2") && hasNodeAbove()) {
                                            int leftX = (cell % mapCols - 1) * tileWidth + tileWidth / 2;
                                            int rightX = (cell % mapCols + 1) * tileWidth + tileWidth / 2;
                                            int rowY = cell / mapCols * tileHeight + tileHeight / 2;
                                            if (!isBlockedTile(leftX, rowY)) {
                                                spawnSprite(4, leftX, rowY, 0, false);
                                            }
                                            if (!isBlockedTile(rightX, rowY)) {
                                                spawnSprite(4, rightX, rowY, 0, false);
                                            }
                                            spawnSprite(30, leftX + tileWidth, rowY, 0, true);
                                        } else if (side.endsWith("3") && hasNodeLeft() || side.endsWith("4") && hasNodeRight()) {
                                            int colX = cell % mapCols * tileWidth + tileWidth / 2;
                                            int topY = (cell - mapCols) / mapCols * tileHeight + 25;
                                            int bottomY = (cell + mapCols) / mapCols * tileHeight + 7;
                                            if (!isBlockedTile(colX, topY)) {
                                                spawnSprite(4, colX, topY, 0, false);
                                            }
                                            if (!isBlockedTile(colX, bottomY)) {
                                                spawnSprite(4, colX, bottomY, 0, false);
                                            }
                                            spawnSprite(30, colX, topY + mapCols, 0, true);
                                        }
                                    }
                                }
                                // Objects follow the events: x and y shorts, then one text whose
                                // '+'-separated fields describe the object. A numeric first field
                                // is a type id; anything else becomes a named trigger.
                                short objectCount = readMapShort();
                                for (int i = 0; i < objectCount; i++) {
                                    short objectX = readMapShort();
                                    short objectY = readMapShort();
                                    String[] fields;
                                    int objectId = parseInt((fields = splitTextToString(readMapString(), 9999, '+'))[0]);
                                    int param = 0;
                                    // fields[1], when present, is the parameter passed to spawned
                                    // objects and triggers.
                                    if (fields.length > 1) {
                                        param = parseInt(fields[1]);
                                    }
                                    if (objectId != 9898998) {
                                        // Types whose column 1 in Fighter.statTable is 4 become boxes.
                                        // fields[1] is the flag id, fields[2] the content and
                                        // fields[3] the count, each 0 or empty when missing. A box
                                        // starts at direction 0 and is set to 1 while its flag is
                                        // unset.
                                        if (Fighter.statTable.getRawValue(objectId, 1) == 4) {
                                            int flagId = 0;
                                            int count = 0;
                                            String content = "";
                                            if (fields.length > 1) {
                                                flagId = parseInt(fields[1]);
                                            }
                                            if (fields.length > 2) {
                                                content = fields[2];
                                            }
                                            if (fields.length > 3) {
                                                count = parseInt(fields[3]);
                                            }
                                            Fighter box;
                                            (box = new Fighter(objectId)).homeX = objectX;
                                            box.homeY = objectY;
                                            box.originX = box.homeX;
                                            box.originY = box.homeY;
                                            box.faceDirection = 0;
                                            box.flagId = flagId;
                                            box.content = content;
                                            box.contentCount = count;
                                            if (getFlag(flagId) == 0) {
                                                box.faceDirection = 1;
                                            }
                                            sprites.addElement(box);
                                        } else {
                                            spawnSprite(objectId, objectX, objectY, param, false);
                                        }
                                    } else {
                                        // Trigger fields are name, parameter, script, talk text,
                                        // condition and range, in that order; missing ones stay
                                        // empty or 0.
                                        String name = fields[0];
                                        String script = "";
                                        String talk = "";
                                        String condition = "";
                                        int range = 0;
                                        if (fields.length > 2) {
                                            script = fields[2];
                                        }
                                        if (fields.length > 3) {
                                            talk = fields[3];
                                        }
                                        if (fields.length > 4) {
                                            condition = fields[4];
                                        }
                                        if (fields.length > 5) {
                                            range = parseInt(fields[5]);
                                        }
                                        // The scan stops at the first operator found, taken in
                                        // this list order. A condition containing none of them is
                                        // never checked, so its trigger is always placed.
                                        String[] operators = {"<", "=", ">", "!"};
                                        int operatorIndex = -1;
                                        for (int k = 0; k < operators.length && (operatorIndex = condition.indexOf(operators[k])) < 0; k++) {}
                                        // A trigger with a failing condition is not placed.
                                        if (operatorIndex >= 0) {
                                            // continue skips only this object; the remaining
                                            // objects are still read.
                                            if (!checkCondition(condition, null)) {
                                                continue;
                                            }
                                        }
                                        spawnNpc(name, objectX, objectY, param, script, talk, range);
                                    }
                                }
                                // The raw bytes are dropped once parsed. If an exception occurs,
                                // they are kept, the trace is printed and parsing stops, but the
                                // steps below still run with whatever layers were built.
                                mapData = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The view is refreshed in the current viewMode after every load, even a
                        // failed one.
                        setMenuMode(false, viewMode);
                        return;
                    }
                // Spawns a fighter from arguments 1 to 4: type, x, y and facing. Arguments 5 to 7
                // are read but their values are dropped. Home and current position both start at
                // (x, y).
                case 3:
                    {
                        int typeId = parseIntField(command, 1, actor);
                        int x = parseIntField(command, 2, actor);
                        int y = parseIntField(command, 3, actor);
                        int facing = parseIntField(command, 4, actor);
                        parseIntField(command, 5, actor);
                        parseIntField(command, 6, actor);
                        parseIntField(command, 7, actor);
                        Fighter spawned;
                        // Kind 1 fighters add to enemyCount.
                        if ((spawned = new Fighter(typeId)).kind == 1) {
                            enemyCount++;
                        }
                        spawned.originX = x;
                        spawned.homeX = x;
                        spawned.originY = y;
                        spawned.homeY = y;
                        // A spawn issued by a running actor copies that actor's hp and mp.
                        if (actor != null) {
                            spawned.hp = actor.hp;
                            spawned.energy = actor.energy;
                        }
                        // For kind 6 the fourth argument is stored as the comboState instead of the
                        // direction.
                        if (spawned.kind == 6) {
                            spawned.comboState = (byte) facing;
                        } else {
                            spawned.faceDirection = (byte) facing;
                        }
                        sprites.addElement(spawned);
                        return;
                    }
                // Opens a conditional block. A true condition breaks out, and the script simply
                // runs on into the block. A false one moves the script position to the matching
                // 005 line. Command 5 itself does nothing and only marks the block end.
                case 4:
                    {
                        // When the condition fails, skips forward to the matching block end.
                        if (actor != null) {
                            if (!checkCondition(getCsvField(command, 1), actor)) {
                                // Steps past the 004 line unless it is already the last one.
                                if (actor.stateSub < actor.scriptLines.length - 1) {
                                    actor.stateSub++;
                                }
                                for (int pos = actor.stateSub; pos < actor.scriptLines.length; pos++) {
                                    String line;
                                    int lineCode = parseInt((line = actor.scriptLines[actor.stateSub]).substring(0, 3));
                                    if (parseInt(line.substring(0, 3)) == 4) {
                                        actor.stateValue++;
                                    }
                                    if (lineCode == 5) {
                                        if (actor.stateValue > 0) {
                                            actor.stateValue--;
                                        }
                                        if (actor.stateValue == actor.stateTarget) {
                                            return;
                                        }
                                        actor.stateSub++;
                                    } else {
                                        actor.stateSub++;
                                    }
                                }
                            }
                            return;
                        }
                        // The same scan runs over the global scriptLines and scriptPos for
                        // commands run without an actor. If no end is found, scriptPos ends equal
                        // to the number of lines.
                        if (!checkCondition(getCsvField(command, 1), null)) {
                            if (scriptPos < scriptLines.size() - 1) {
                                scriptPos++;
                            }
                            for (int pos = scriptPos; pos < scriptLines.size(); pos++) {
                                String line;
                                int lineCode = parseInt((line = (String) scriptLines.elementAt(pos)).substring(0, 3));
                                if (parseInt(line.substring(0, 3)) == 4) {
                                    blockDepth++;
                                }
                                if (lineCode == 5) {
                                    if (blockDepth > 0) {
                                        blockDepth--;
                                    }
                                    if (blockDepth == blockTarget) {
                                        return;
                                    }
                                    scriptPos++;
                                } else {
                                    scriptPos++;
                                }
                            }
                            return;
                        }
                        break;
                    }
                case 5:
                    return;
                // Arithmetic on the variable named by argument 1. Operation 1 adds the value in
                // argument 2 and 2 subtracts it; 3 copies the variable named by argument 2, and 4
                // adds that variable. Any other operation stores argument 2 as it is. Example:
                // "006,hp,5,2" with hp at 10 stores 5.
                case 6:
                    {
                        int operation = parseIntField(command, 3, actor);
                        int result = parseIntField(command, 2, actor);
                        switch (operation) {
                            case 1:
                                result = getStoredVariable(getCsvField(command, 1)) + result;
                                break;
                            case 2:
                                result = getStoredVariable(getCsvField(command, 1)) - result;
                                break;
                            case 3:
                                result = getStoredVariable(getCsvField(command, 2));
                                break;
                            case 4:
                                result = getStoredVariable(getCsvField(command, 1)) + getStoredVariable(getCsvField(command, 2));
                                break;
                            default:
                                break;
                        }
                        setVariable(getCsvField(command, 1), result);
                        return;
                    }
                // Declares a script variable: a LabelEntry with the name and value is appended to
                // scriptVariables, the list setVariable and getStoredVariable work on.
                case 7:
                    {
                        String name = getCsvField(command, 1);
                        int value = parseIntField(command, 2, actor);
                        LabelEntry entry;
                        (entry = new LabelEntry()).label = name;
                        entry.value = value;
                        scriptVariables.addElement(entry);
                        return;
                    }
                case 8:
                    pauseScript(parseIntField(command, 1, actor));
                    return;
                // Changes scene: stores the name, enters state 5 and picks one of
                // tips, split to the screen width minus 30. The clamp keeps the index
                // below the array length. Boss, end, cutscene and fast modes, the enemy count and
                // the cached animations are reset, the HUD is shown, and a jump to 3 is queued.
                case 9:
                    {
                        sceneName = getCsvField(command, 1);
                        gameState = 5;
                        tipIndex = randomRange(0, tips.length);
                        if (tipIndex >= tips.length) {
                            tipIndex = tips.length - 1;
                        }
                        tipLines = splitTextToString(tips[tipIndex], GameCanvas.screenWidth - 30, '\n');
                        resetStage();
                        resetHud();
                        bossMode = false;
                        triggersEnabled = true;
                        endMode = false;
                        cutscene = false;
                        fastForward = false;
                        enemyCount = 0;
                        bossAnim = null;
                        portraitAnim = null;
                        effectAnim = null;
                        helpAnim = null;
                        overlayImage = null;
                        // The first hero's counter is reset only when that hero exists.
                        if (players[0] != null) {
                            players[0].counter = 0;
                        }
                        pauseScript(3);
                        return;
                    }
                case 10:
                    restartStage();
                    return;
                case 11:
                    loadScript(getCsvField(command, 1));
                    return;
                // Walks the actor numbered by argument 1 toward (argument 2, argument 3).
                // computeMoveDirection sets its speeds, and if both are 0 nothing else happens. Otherwise the
                // actor walks with argument 4 as its arrival action, and a true argument 5 makes
                // the script wait.
                case 12:
                    {
                        Fighter mover = findNpc(parseIntField(command, 1, actor));
                        computeMoveDirection(mover, parseIntField(command, 2, actor), parseIntField(command, 3, actor));
                        if (mover.speedX == 0 && mover.speedY == 0) {
                            break;
                        }
                        mover.walking = true;
                        mover.arrivalAction = (byte) parseIntField(command, 4, null);
                        if (isTrueField(command, 5)) {
                            scriptWait = 1;
                            return;
                        }
                        break;
                    }
                case 13:
                    moveToTile(parseIntField(command, 1, actor), parseIntField(command, 2, actor), parseIntField(command, 3, actor));
                    return;
                case 14:
                    buildArmMenu(getCsvField(command, 1));
                    return;
                case 15:
                    openMessage(getCsvField(command, 1), parseIntField(command, 2, actor), parseIntField(command, 3, actor));
                    return;
                case 16:
                    addItems(parseInt(getCsvField(command, 1)), parseIntField(command, 2, actor));
                    return;
                case 17:
                    setPlayerStat(parseIntField(command, 1, actor), parseIntField(command, 2, actor));
                    return;
                // Locks the hero at index argument 1 when argument 2 is 0, and unlocks it
                // otherwise.
                case 18:
                    {
                        int index = parseIntField(command, 1, actor);
                        int flag = parseIntField(command, 2, actor);
                        if (flag == 0) {
                            players[index].locked = true;
                            break;
                        }
                        players[index].locked = false;
                        return;
                    }
                case 19:
                    weather = parseIntField(command, 1, actor);
                    return;
                case 20:
                    return;
                // Only the exact text "true" turns the cutscene on, which also turns player control
                // off with setSkipIntro(false); any other value turns it off.
                case 21:
                    {
                        String value = getCsvField(command, 1);
                        cutscene = false;
                        if (value.equals("true")) {
                            cutscene = true;
                            setSkipIntro(false);
                        }
                        return;
                    }
                case 22:
                    removeSpritesByKey(parseIntField(command, 1, actor), parseIntField(command, 2, actor));
                    return;
                // Clears the global script and its position; when an actor runs this command, that
                // actor's script is reset too.
                case 23:
                    scriptPos = 0;
                    scriptLines.removeAllElements();
                    if (actor != null) {
                        actor.endState();
                        return;
                    }
                    break;
                // Opens the world map (state 9); the '/'-separated card labels are kept for the card
                // menu that confirming an area opens.
                case 24:
                    levelText = getCsvField(command, 1);
                    initWorldMap();
                    return;
                case 25:
                    {
                        // Argument 1 is read but its value is not used.
                        parseIntField(command, 1, actor);
                        resetEffects();
                        return;
                    }
                // Sets gold outright with no clamp, unlike command 49.
                case 26:
                    gold = parseIntField(command, 1, actor);
                    return;
                case 27:
                    panCameraTo(parseIntField(command, 1, actor), parseIntField(command, 2, actor), parseIntField(command, 3, actor), parseIntField(command, 4, actor));
                    return;
                case 28:
                    setSpriteStance(parseIntField(command, 1, actor), parseIntField(command, 2, actor), parseIntField(command, 3, actor), parseIntField(command, 4, actor));
                    return;
                case 29:
                    return;
                case 30:
                    clearFlag(parseIntField(command, 1, actor), parseIntField(command, 2, actor));
                    return;
                case 31:
                    saveGame();
                    return;
                case 32:
                    setMenuMode(isTrueField(command, 1), parseIntField(command, 2, actor));
                    return;
                case 33:
                    return;
                case 34:
                    return;
                // Sets the fade colour: -1 and 0 are stored as given, 1 gives white and 2 gives
                // red. Any other value leaves fadeColor unchanged.
                case 35:
                    {
                        int color = parseIntField(command, 1, actor);
                        switch (color) {
                            case -1:
                                fadeColor = -1;
                                break commands;
                            case 0:
                                fadeColor = 0;
                                break commands;
                            case 1:
                                // white
                                fadeColor = 16777215;
                                break commands;
                            case 2:
                                // red
                                fadeColor = 16711680;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                case 36:
                    clearDialogs();
                    return;
                case 37:
                    setNpcState(parseIntField(command, 1, actor), parseIntField(command, 2, actor), parseIntField(command, 3, actor), parseIntField(command, 4, actor), parseIntField(command, 5, actor));
                    return;
                // Sets how long an actor waits. A value above 20 is the wait itself. A value from
                // 0 to 20 would be an action index whose longest frame is the wait, but the .act
                // data holds no frame durations, so it leaves no wait.
                case 38:
                    if (actor != null) {
                        actor.stateCounter = 0;
                        int action;
                        if ((action = parseIntField(command, 1, actor)) > 20) {
                            actor.stateCounter = action;
                            break;
                        }
                        return;
                    }
                    break;
                // Stores the tag as a byte, so values above 127 wrap.
                case 39:
                    if (actor != null) {
                        actor.tag = (byte) parseIntField(command, 1, actor);
                        if (actor.tag == 100) {
                            return;
                        }
                    }
                    break;
                case 40:
                    // Argument 1 is passed as both the first and the third value.
                    queueWaypoints(parseIntField(command, 1, actor), getCsvField(command, 2), parseIntField(command, 1, actor));
                    return;
                // Turns the actor toward the first hero, then starts a jump. Offsets, lift speed,
                // gravity and mode come from arguments 1 to 5, all cast to byte except the lift
                // speed, and liftTime restarts at 0.
                case 41:
                    if (actor != null) {
                        faceTarget(actor, players[0].originX);
                        actor.leaping = true;
                        actor.riseCounter = 0;
                        actor.leapStartFrame = (byte) parseIntField(command, 1, null);
                        actor.leapEndFrame = (byte) parseIntField(command, 2, null);
                        actor.jumpSpeed = parseIntField(command, 3, null);
                        actor.riseSteps = (byte) parseIntField(command, 4, null);
                        actor.leapDecel = (byte) parseIntField(command, 5, null);
                        return;
                    }
                    break;
                case 42:
                    skipEnabled = isTrueField(command, 1);
                    return;
                case 43:
                    releaseActor(null, 0);
                    return;
                case 44:
                    Quest.accept(parseIntField(command, 1, actor));
                    return;
                case 45:
                    Quest.complete(parseIntField(command, 1, actor));
                    return;
                case 46:
                    Quest.setState(parseIntField(command, 1, actor), parseIntField(command, 2, actor));
                    return;
                // Opens the node map (state 22) with the cursor on currentCell, unless it is already
                // open. If that node exists and is already visited, "/word.ms" runs instead.
                // Otherwise the state is saved, input is unblocked, the cursor is shown and the
                // neighbouring nodes are marked.
                case 47:
                    if (gameState != 22) {
                        targetCell = currentCell;
                        String[] record;
                        if ((record = findNodeByIndex(targetCell)) != null && isDisabledNode(record[1])) {
                            loadScript("/word.ms");
                            break;
                        }
                        prevState = gameState;
                        gameState = 22;
                        targetCell = currentCell;
                        inputBlocked = false;
                        gridActive = true;
                        markPassNodes();
                        resetNodeMarks();
                        return;
                    }
                    break;
                case 48:
                    if (actor != null) {
                        actor.hittable = isTrueField(command, 1);
                        return;
                    }
                    break;
                // Spends gold. A negative amount is ignored, and a result below 0 is clamped to 0:
                // 30 gold minus 50 leaves 0.
                case 49:
                    {
                        int amount;
                        if ((amount = parseIntField(command, 1, actor)) >= 0 && (gold -= amount) < 0) {
                            gold = 0;
                        }
                        return;
                    }
                // Changes the actor's X offset by argument 1 in the mode given by argument 2. Mode
                // 0 sets it and 1 adds; 2 subtracts; 3 adds plus Math.abs(cameraX) and 4 adds plus
                // cameraX. Mode 5 adds when facing is 0 and subtracts otherwise, and any other mode
                // changes nothing.
                case 50:
                    if (actor != null) {
                        int mode = parseIntField(command, 2, actor);
                        int amount = parseIntField(command, 1, actor);
                        if (mode == 0) {
                            actor.offsetX = amount;
                            break;
                        }
                        if (mode == 1) {
                            actor.offsetX += amount;
                            break;
                        }
                        // Mode 2 skips this block and lands on the subtraction below, as does mode
                        // 5 when facing is not 0.
                        if (mode != 2) {
                            if (mode == 3) {
                                actor.offsetX += amount;
                                actor.offsetX += Math.abs(cameraX);
                                break;
                            }
                            if (mode == 4) {
                                actor.offsetX += amount;
                                actor.offsetX += cameraX;
                                break;
                            }
                            if (mode != 5) {
                                return;
                            }
                            if (actor.facing == 0) {
                                actor.offsetX += amount;
                                break;
                            }
                        }
                        actor.offsetX -= amount;
                        return;
                    }
                    break;
                // Same as command 50 for the Y offset, except that mode 5 tests faceDirection instead of
                // facing.
                case 51:
                    if (actor != null) {
                        int mode = parseIntField(command, 2, actor);
                        int amount = parseIntField(command, 1, actor);
                        if (mode == 0) {
                            actor.offsetY = amount;
                            break;
                        }
                        if (mode == 1) {
                            actor.offsetY += amount;
                            break;
                        }
                        if (mode != 2) {
                            if (mode == 3) {
                                actor.offsetY += amount;
                                actor.offsetY += Math.abs(cameraY);
                                break;
                            }
                            if (mode == 4) {
                                actor.offsetY += amount;
                                actor.offsetY += cameraY;
                                break;
                            }
                            if (mode != 5) {
                                return;
                            }
                            if (actor.faceDirection == 0) {
                                actor.offsetY += amount;
                                break;
                            }
                        }
                        actor.offsetY -= amount;
                        return;
                    }
                    break;
                // Locks or unlocks the running actor. Without one, the actor with id argument 2 is
                // looked up and left alone if not found.
                case 52:
                    {
                        int id = parseIntField(command, 2, actor);
                        if (actor != null) {
                            actor.locked = isTrueField(command, 1);
                            return;
                        }
                        Fighter other;
                        if ((other = findNpc(id)) != null) {
                            other.locked = isTrueField(command, 1);
                        }
                        return;
                    }
                // Positions what the actor holds. For a kind 0 fighter, x is kept no more than dx
                // in front of the holder: facing 0 caps it at originX + dx, and other facings keep it
                // at least originX - dx. Example: a holder at 100 with dx 20 and facing 0 moves a
                // fighter at 130 to 120. Y and Z follow the holder plus dy and dz, and the view
                // moves to the held fighter.
                case 53:
                    if (actor != null && actor.rival != null) {
                        int dx = parseIntField(command, 1, actor);
                        int dy = parseIntField(command, 2, actor);
                        int dz = parseIntField(command, 3, actor);
                        int attach = parseIntField(command, 4, actor);
                        if (actor.rival.kind == 0) {
                            if (actor.facing == 0) {
                                int limit = actor.originX + dx;
                                if (actor.rival.originX > limit) {
                                    actor.rival.originX = limit;
                                }
                            } else {
                                int limit = actor.originX - dx;
                                if (actor.rival.originX < limit) {
                                    actor.rival.originX = limit;
                                }
                            }
                            actor.rival.originY = actor.originY + dy;
                            actor.rival.zOffset = actor.zOffset + dz;
                            moveToTile(actor.rival.originX, actor.rival.originY, 1);
                        }
                        // Attach mode 1 zeroes the held position and stores the offsets on the
                        // holder instead, with carryX negated when the holder is not facing 0.
                        if (attach == 1) {
                            actor.rival.originX = 0;
                            actor.carryX = dx;
                            if (actor.facing != 0) {
                                actor.carryX = -dx;
                            }
                            actor.rival.originY = 0;
                            actor.carryY = dy;
                            actor.rival.zOffset = 0;
                            actor.carryZ = dz;
                            actor.carrying = true;
                        }
                        return;
                    }
                    break;
                case 54:
                    addDialog(getCsvField(command, 1), 0);
                    return;
                // Starts a screen shake of argument 1 steps, or 6 when that is 0 or less, and
                // makes the script wait.
                case 55:
                    {
                        int length = parseIntField(command, 1, actor);
                        if (length <= 0) {
                            length = 6;
                        }
                        shakeLength = length;
                        shaking = true;
                        scriptWait = 1;
                        shakeTime = 0;
                        return;
                    }
                // Turns what the actor holds: "right" gives direction 3 and "left" gives 2.
                // Anything else flips both faceDirection and knockDirection.
                case 56:
                    if (actor != null && actor.rival != null) {
                        String side;
                        if ((side = getCsvField(command, 1)).equals("right")) {
                            actor.rival.cycleDirection(3);
                            break;
                        }
                        if (side.equals("left")) {
                            actor.rival.cycleDirection(2);
                            break;
                        }
                        actor.rival.faceDirection = Fighter.opposite(actor.rival.faceDirection);
                        actor.rival.knockDirection = Fighter.opposite(actor.rival.knockDirection);
                        return;
                    }
                    break;
                case 57:
                    spawnNpc(getCsvField(command, 1), parseIntField(command, 2, actor), parseIntField(command, 3, actor), parseIntField(command, 4, actor), getCsvField(command, 5), getCsvField(command, 6), parseIntField(command, 7, actor));
                    return;
                case 58:
                    inputBlocked = isTrueField(command, 1);
                    return;
                // Copies whether flag argument 1 is set into the variable "box", as 0 or 1.
                case 59:
                    {
                        if (getFlag(parseIntField(command, 1, actor)) == 0) {
                            setVariable("box", 0);
                            break;
                        }
                        setVariable("box", 1);
                        return;
                    }
                // Sets the actor's state. State 4 also launches the actor: if it is on the ground
                // it is lifted to z -10, then given lift speed 15 and gravity 4 with both timers
                // reset.
                case 60:
                    if (actor != null) {
                        actor.action = (byte) parseIntField(command, 1, actor);
                    }
                    if (actor != null && actor.action == 4) {
                        if (actor.zOffset == 0) {
                            actor.zOffset = -10;
                        }
                        actor.jumpSpeed = 15;
                        actor.riseCounter = 0;
                        actor.groundCounter = 0;
                        actor.riseSteps = 4;
                        actor.groundLimit = 4;
                        return;
                    }
                    break;
                case 61:
                    clearActorFlags();
                    return;
                case 62:
                    loadLevel(getCsvField(command, 1), getCsvField(command, 2));
                    return;
                // The type id in argument 1 is read without the actor; the other arguments are
                // read with it.
                case 63:
                    spawnSprite(parseIntField(command, 1, null), parseIntField(command, 2, actor), parseIntField(command, 3, actor), parseIntField(command, 4, actor), isTrueField(command, 5));
                    return;
                case 64:
                    spawnWave(getCsvField(command, 1));
                    return;
                case 65:
                    if (actor != null) {
                        actor.reward = parseIntField(command, 1, actor);
                        return;
                    }
                    break;
                // Runs only without a running actor, setting the opacity of the actor numbered by
                // argument 1.
                case 66:
                    if (actor == null) {
                        findNpc(parseIntField(command, 1, null)).opacity = (byte) parseIntField(command, 2, null);
                        return;
                    }
                    break;
                case 67:
                    {
                        int key = parseIntField(command, 1, actor);
                        // Cases 0 to 4 press the digit keys '5', '1', '3', '7' and '9'.
                        switch (key) {
                            case 0:
                                handleKeyAction(53);
                                break commands;
                            case 1:
                                handleKeyAction(49);
                                break commands;
                            case 2:
                                handleKeyAction(51);
                                break commands;
                            case 3:
                                handleKeyAction(55);
                                break commands;
                            case 4:
                                handleKeyAction(57);
                                break commands;
                            // Case 5 blocks input and case 6 does nothing.
                            case 5:
                                inputBlocked = true;
                                break commands;
                            case 6:
                                break commands;
                            // Puts the first hero into state 13, dashing at speed 10 with knockDirection
                            // 2 when facing 1 and 3 otherwise, with lift speed 30 and gravity 3.
                            case 7:
                                players[0].action = 13;
                                players[0].frameInSequence = 0;
                                players[0].pushSpeed = 10;
                                if (players[0].facing == 1) {
                                    players[0].knockDirection = 2;
                                } else {
                                    players[0].knockDirection = 3;
                                }
                                players[0].jumpSpeed = 30;
                                players[0].riseCounter = 0;
                                players[0].groundCounter = 0;
                                players[0].riseSteps = 3;
                                players[0].groundLimit = 3;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                // Shows a message box at (argument 2, argument 3) in style argument 4, and a true
                // argument 5 makes the script wait. prevState is saved only when the screen is
                // not already in state 15, so a second message keeps the state from before the
                // first.
                case 68:
                    {
                        eventDone = isTrueField(command, 5);
                        String text = getCsvField(command, 1);
                        int x = parseIntField(command, 2, null);
                        int y = parseIntField(command, 3, null);
                        int style = parseIntField(command, 4, null);
                        if (eventDone) {
                            scriptWait = 1;
                        }
                        messageLines = splitTextToString(text, GameCanvas.screenWidth - GameCanvas.charWidth, '/');
                        messageX = x;
                        messageY = y;
                        messageScroll = 0;
                        messageStyle = (byte) style;
                        if (gameState != 15) {
                            prevState = gameState;
                        }
                        gameState = 15;
                        return;
                    }
                case 69:
                    advanceMessage();
                    return;
                // Turns the actor toward the first hero and enters state 8 with argument 1 as its
                // parameter; the command needs a running actor.
                case 70:
                    {
                        int param = parseIntField(command, 1, actor);
                        faceTarget(actor, players[0].originX);
                        actor.frameInSequence = 0;
                        actor.skillAnim = param;
                        actor.action = 8;
                        return;
                    }
                case 71:
                    if (actor != null) {
                        actor.bonus = parseIntField(command, 1, null);
                        return;
                    }
                    break;
                // Spawns effect argument 1 at (argument 2, argument 3). When argument 5 is above
                // 0, the absolute view offsets are added to the point first.
                case 72:
                    {
                        int effectX = parseIntField(command, 2, actor);
                        int effectY = parseIntField(command, 3, actor);
                        if (parseIntField(command, 5, actor) > 0) {
                            effectX += Math.abs(cameraX);
                            effectY += Math.abs(cameraY);
                        }
                        Sprite.spawn(parseIntField(command, 1, null), effectX, effectY, parseIntField(command, 4, actor), actor);
                        return;
                    }
                // Sets an animation on the running actor or, without one, on the actor numbered by
                // argument 3.
                case 73:
                    {
                        if (actor != null) {
                            actor.setAnimation(parseIntField(command, 1, null), parseIntField(command, 2, null));
                            return;
                        }
                        findNpc(parseIntField(command, 3, null)).setAnimation(parseIntField(command, 1, null), parseIntField(command, 2, null));
                        return;
                    }
                // Grips what the actor has grabbed; the command needs a running actor. The loop
                // below checks kind 0 before casting, because sprites also holds other sprite
                // kinds. The held fighter then takes hold sequence argument 1, layer 4 and action 2.
                case 74:
                    if (actor.rival != null) {
                        if (actor.rival.kind == 0) {
                            holdingActor = true;
                            // Other fighters of kind 1 let go of what they hold.
                            for (int i = 0; i < sprites.size(); i++) {
                                AnimSprite sprite;
                                Fighter other;
                                if ((sprite = (AnimSprite) sprites.elementAt(i)).layer == 0 && (other = (Fighter) sprite).kind == 1 && actor != other) {
                                    other.rival = null;
                                }
                            }
                        }
                        actor.rival.frozen = true;
                        actor.rival.idleSequence = (byte) parseIntField(command, 1, null);
                        actor.rival.layer = 4;
                        actor.rival.action = 2;
                        return;
                    }
                    break;
                // Releases the grip; the running actor and its grabbed fighter must both exist.
                // holdingActor is cleared only when a kind 0 fighter was held.
                case 75:
                    if (actor.rival.kind == 0) {
                        holdingActor = false;
                    }
                    actor.rival.frozen = false;
                    actor.carrying = false;
                    actor.rival = null;
                    return;
                case 76:
                    actor.delay = parseIntField(command, 1, actor);
                    return;
                // Marks a loop: the start is the position of this 077 line and argument 1 is the
                // repeat count. Each 078 line jumps back while the count is above 0, so a count of
                // 2 jumps back twice before 078 falls through.
                case 77:
                    actor.scriptLoopStart = actor.stateSub;
                    actor.loopCount = parseIntField(command, 1, actor);
                    return;
                // Jumps to the stored start while repeats remain, decrementing first; at 0 it does
                // nothing.
                case 78:
                    if (actor.loopCount > 0) {
                        actor.loopCount--;
                        actor.stateSub = actor.scriptLoopStart;
                        return;
                    }
                    break;
                case 79:
                    {
                        if (actor != null) {
                            actor.zOffset = parseIntField(command, 1, actor);
                            return;
                        }
                        findNpc(parseIntField(command, 2, actor)).zOffset = parseIntField(command, 1, actor);
                        return;
                    }
                // Opens a choice menu of '+'-separated options at (argument 3, argument 4). The
                // variable "menuid" is set to -1 first, and a null title gets a fixed default. The
                // menu keeps the current state as its return state, the screen enters state 42,
                // and the script waits.
                case 80:
                    {
                        String options = getCsvField(command, 1);
                        String title = getCsvField(command, 2);
                        int menuX = parseIntField(command, 3, actor);
                        int menuY = parseIntField(command, 4, actor);
                        setVariable("menuid", -1);
                        String[] items = splitTextToString(options, 9999, '+');
                        String shownTitle = title;
                        if (title == null) {
                            shownTitle = "\u8bf7\u9009\u62e9";
                        }
                        choiceMenu = new Menu(menuX, menuY, shownTitle, items, 0);
                        choiceMenu.enabled = true;
                        choiceMenu.rowHeight = 10;
                        choiceMenu.returnState = gameState;
                        gameState = 42;
                        scriptWait = 1;
                        return;
                    }
                case 81:
                    return;
                // Argument -1 hides the help animation. Any other value is an action, shown on the
                // animation, which is loaded only once and then reused.
                case 82:
                    {
                        int action;
                        if ((action = parseIntField(command, 1, actor)) == -1) {
                            helpVisible = false;
                            break;
                        }
                        if (helpAnim == null) {
                            helpAnim = new AnimSprite("/ahelp.png", "/ahelp.act", 1);
                        }
                        if (helpAnim != null) {
                            helpAnim.setSequence(action);
                        }
                        helpVisible = true;
                        return;
                    }
                case 83:
                    return;
                case 84:
                    seekLabel(getCsvField(command, 1), actor);
                    return;
                // Sets the position of the running actor or, without one, of the actor numbered by
                // argument 3.
                case 85:
                    {
                        if (actor != null) {
                            actor.width = actor.originX = parseIntField(command, 1, actor);
                            actor.height = actor.originY = parseIntField(command, 2, actor);
                            return;
                        }
                        AnimSprite sprite;
                        (sprite = findNpc(parseIntField(command, 3, null))).width = sprite.originX = parseIntField(command, 1, actor);
                        sprite.height = sprite.originY = parseIntField(command, 2, actor);
                        return;
                    }
                case 86:
                    resetActors();
                    return;
                // Starts a dash on the running actor, which first turns toward the first hero, or
                // on the actor numbered by argument 5, which does not turn. Mode, speed, range and
                // turns come from arguments 1 to 4, cast to byte.
                case 87:
                    {
                        if (actor != null) {
                            faceTarget(actor, players[0].originX);
                            actor.lunging = true;
                            actor.lungeStartFrame = (byte) parseIntField(command, 1, null);
                            actor.pushSpeed = (byte) parseIntField(command, 2, null);
                            actor.lungeSteps = (byte) parseIntField(command, 3, null);
                            actor.lungeDecel = (byte) parseIntField(command, 4, null);
                            return;
                        }
                        Fighter other;
                        (other = findNpc(parseIntField(command, 5, null))).lunging = true;
                        other.lungeStartFrame = (byte) parseIntField(command, 1, null);
                        other.pushSpeed = (byte) parseIntField(command, 2, null);
                        other.lungeSteps = (byte) parseIntField(command, 3, null);
                        other.lungeDecel = (byte) parseIntField(command, 4, null);
                        return;
                    }
                // Picks the next mission of chain argument 1 and stores its id in "missid", even
                // when negative. Only an id of 0 or more runs a script: id 3 runs "/M3.ms".
                case 88:
                    {
                        int[] chain = Quest.listIdsByType(parseIntField(command, 1, actor));
                        int missionId = Quest.firstPending(chain);
                        setVariable("missid", missionId);
                        if (missionId >= 0) {
                            loadScript("/M" + missionId + ".ms");
                        }
                        return;
                    }
                // Id 3 runs "/M3.ms", as command 88 does.
                case 89:
                    {
                        int missionId;
                        if ((missionId = parseIntField(command, 1, actor)) >= 0) {
                            loadScript("/M" + missionId + ".ms");
                        }
                        return;
                    }
                // Each '+' in the text becomes '|', as in dialog lines.
                case 90:
                    DialogManager.show(joinParts(getCsvField(command, 1), '+', "|"), getCsvField(command, 2));
                    return;
                // Starts a flash with colour argument 1, duration argument 2 and step argument 3;
                // a step of 0 becomes 1.
                case 91:
                    flashActive = true;
                    flashColor = parseIntField(command, 1, actor);
                    flashDuration = parseIntField(command, 2, actor);
                    if ((flashStep = (byte) parseIntField(command, 3, actor)) == 0) {
                        flashStep = 1;
                        return;
                    }
                    break;
                // Opens a dialog with two numbers and makes the script wait.
                case 92:
                    openDialog(parseIntField(command, 1, actor), parseIntField(command, 2, actor));
                    scriptWait = 1;
                    return;
                // Shows the hint arrow, loading its image only once. Direction 0 starts at offset
                // 0, and any other direction starts at the image width.
                case 93:
                    {
                        int direction = parseIntField(command, 1, actor);
                        if (arrowImage == null) {
                            arrowImage = loadImage("/a2.png");
                        }
                        arrowVisible = true;
                        arrowMode = (byte) direction;
                        if (arrowMode == 0) {
                            arrowWidth = 0;
                            break;
                        }
                        arrowWidth = arrowImage.getWidth();
                        return;
                    }
                case 94:
                    playMusic(getCsvField(command, 1), 0);
                    return;
                case 95:
                    if (actor != null) {
                        actor.setSpeed(parseIntField(command, 1, actor), parseIntField(command, 2, actor));
                        return;
                    }
                    break;
                // Sets the actor's opacity percent. A value outside 1 to 100 restores baseOpacity.
                case 96:
                    if (actor != null) {
                        int percent;
                        if ((percent = parseIntField(command, 1, actor)) <= 0 || percent > 100) {
                            percent = actor.baseOpacity;
                        }
                        actor.opacity = (byte) percent;
                        return;
                    }
                    break;
                case 97:
                    return;
                // Raises max hp when argument 2 is 0, or max mp otherwise, to argument 1 only when
                // that is larger, so it never lowers either.
                case 98:
                    if (actor != null) {
                        int amount = parseIntField(command, 1, actor);
                        if (parseIntField(command, 2, actor) == 0) {
                            if (amount > actor.maxHp) {
                                actor.maxHp = amount;
                                break;
                            }
                        } else if (amount > actor.maxEnergy) {
                            actor.maxEnergy = amount;
                        }
                        return;
                    }
                    break;
                // Sets hp when argument 2 is 0, or mp otherwise, to argument 1 without comparing
                // it to the maximums.
                case 99:
                    if (actor != null) {
                        int amount = parseIntField(command, 1, actor);
                        if (parseIntField(command, 2, actor) == 0) {
                            actor.hp = amount;
                            break;
                        }
                        actor.energy = amount;
                        return;
                    }
                    break;
                // Makes the running actor, or the actor numbered by argument 3, say text argument
                // 1 with value argument 2.
                case 100:
                    {
                        if (actor != null) {
                            actor.setSpeechBubble(getCsvField(command, 1), parseIntField(command, 2, actor));
                            return;
                        }
                        findNpc(parseIntField(command, 3, null)).setSpeechBubble(getCsvField(command, 1), parseIntField(command, 2, actor));
                        return;
                    }
                // Stores randomInt of arguments 1 and 2 on the running actor.
                case 101:
                    if (actor != null) {
                        actor.randomValue = randomRange(parseIntField(command, 1, actor), parseIntField(command, 2, actor));
                        return;
                    }
                    break;
                // Works like command 12 but on the running actor, which must exist. waitTime is
                // cleared first, and there is no wait option.
                case 102:
                    actor.stateCounter = 0;
                    computeMoveDirection(actor, parseIntField(command, 1, actor), parseIntField(command, 2, actor));
                    if (actor.speedX == 0 && actor.speedY == 0) {
                        break;
                    }
                    actor.walking = true;
                    actor.arrivalAction = (byte) parseIntField(command, 3, null);
                    return;
                // Sets a counter. When argument 1 is the non-numeric marker, it is read again as a
                // boolean into counterFlag. Without an actor, argument 1 names the actor and
                // argument 2 holds the counter.
                case 103:
                    {
                        if (actor != null) {
                            actor.counter = parseIntField(command, 1, actor);
                            if (actor.counter == 9898998) {
                                actor.counterFlag = isTrueField(command, 1);
                                return;
                            }
                            break;
                        }
                        Fighter other;
                        (other = findNpc(parseIntField(command, 1, null))).counter = parseIntField(command, 2, actor);
                        if (other.counter == 9898998) {
                            other.counterFlag = isTrueField(command, 2);
                        }
                        return;
                    }
                case 104:
                    actor.showShadow = isTrueField(command, 1);
                    return;
                case 105:
                    fastForward = isTrueField(command, 1);
                    return;
                case 106:
                    showResult();
                    return;
                // Opens the purchase screen (state 48) with a quantity of 1, saving the current
                // state. The menu sprite it draws with is loaded only once.
                case 107:
                    {
                        if (gameMenuSprite == null) {
                            gameMenuSprite = new AnimSprite("/gameMenu.png", "/gameMenu.act", 1);
                        }
                        buyCount = 1;
                        inputBlocked = false;
                        prevState = gameState;
                        gameState = 48;
                        return;
                    }
                // Sets the group of the running actor; without one, nothing happens.
                case 108:
                    if (actor != null) {
                        actor.groupId = parseIntField(command, 1, null);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    // Command 36: drops every queued dialog line.
    private void clearDialogs() {
        dialogs.removeAllElements();
    }

    // Command 25: drops every queued effect entry.
    private static void resetEffects() {
        effects.removeAllElements();
    }
    // Command 9: a new scene starts with no enemy bar, combo count or hit pulse from the last one.
    private static void resetHud() {
        hero = null;
        comboTimer = 0;
        comboCount = 0;
        hitCount = 0;
    }

    // Command 17: sets hero stat `stat` (in the order the save writes them) to value.
    private static void setPlayerStat(int stat, int value) {
        Fighter p = players[0];
        switch (stat) {
        case 0: p.hp = value; break;
        case 1: p.maxHp = value; break;
        case 2: p.energy = value; break;
        case 3: p.maxEnergy = value; break;
        case 4: p.attackPower = value; break;
        case 5: p.defensePower = value; break;
        case 6: p.agility = value; break;
        case 7: p.luck = value; break;
        case 8: p.critChance = value; break;
        case 9: p.dodgeChance = value; break;
        case 10: p.level = value; break;
        case 11: p.exp = value; break;
        default: break;
        }
    }

    // Command 43: lets go of what the fighter (the hero when null) holds.
    private static void releaseActor(Fighter fighter, int mode) {
        if (fighter == null) {
            fighter = players[0];
        }
        if (fighter.rival != null) {
            fighter.rival.frozen = false;
            fighter.rival = null;
        }
        fighter.carrying = false;
    }
    // Command 92: shows the two numbers in a dialog; the script waits until it is closed.
    private static void openDialog(int first, int second) {
        showDialog(first + "/" + second);
    }

	/*
	 * Runs a line-based scene script and keeps the scene's shared state, such as actors, camera pan,
	 * variables, dialogs and stage caches, in static fields. Each script line starts with a
	 * three-character opcode, and the rest is its comma-separated arguments. runScript executes lines
	 * from scriptPos through runCommand, and seekLabel moves that cursor to label lines.
	 * checkCondition compares operands taken from the stored variables in scriptVariables or from
	 * '&' built-ins read off a Fighter. Dialogs and camera pans set scriptWait to 1, which pauses
	 * runScript until stepCamera ends the pan or something else clears it.
	 */

	private static Menu secondMenu;
	private static Menu thirdMenu;

	private static Image bannerImage;

	private Image backImage;




	
	

	private static int mapId;

	private static String mainMusicPath;
	private static String battleMusicPath;
	private static SoundPlayer bgmPlayer;
	

	private int stepCount = 1;
	

	private boolean autoSave;


	private int animKind;
	
	




	





	




	

	
	
	


	

	private int attackRange;
	private int attackPower;
	private int attackSpeed;
	private int attackTimer;
	
	private static int lastCallCounter;

	
	
	
	/**
	 * Scans every line and moves the cursor to the index of an opcode-97 line whose argument
	 * equals label. With a fighter it sets fighter.stateSub within fighter.scriptLines; with null
	 * it sets the shared scriptPos within scriptLines. There is no break, so the last matching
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
				int opCode = parseInt(curCommand);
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
				int opCode = parseInt(curCommand);
				String opAttr = curLine.substring(3, curLine.length());

				if (opCode == 97 && opAttr != null && opAttr.length() > 0)
				{

					if (opAttr.equals(label))
					{

						scriptPos = i;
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
	 * Lets the script that the card menu (or the rewards) held go on at once: a picked card runs
	 * the lines that start its stage.
	 */
	private void resumeScene()
	{
		scriptWait = 0;
		runScript();
	}

	/**
	 * Does nothing while the queue is empty or scriptWait is nonzero, for example during a dialog
	 * or pan. It runs the line at scriptPos, then attackTimer more lines at once. If the last
	 * line's opcode passes isChainedCommand and gameState is not 5, it keeps running the following
	 * lines while each one's opcode also passes isChainedCommand.
	 */
	private void runScript()
	{

		if (scriptLines.size() > 0 && scriptWait == 0)
		{

			// scriptPos must already be in range here; only the later loops check bounds.
			String line = (String)scriptLines.elementAt(scriptPos);

			runCommand(line, null);

			++scriptPos;
			// Each extra line uses up one attackTimer count, and out-of-range indexes are skipped
			// but still counted, so this loop always ends.
			while (attackTimer > 0)
			{

				if (scriptPos >= 0 && scriptPos < scriptLines.size())
				{

					line = (String)scriptLines.elementAt(scriptPos);

					runCommand(line, null);
				}

				++scriptPos;
				--attackTimer;
			}

			boolean repeat = false;

			if (line != null && line.length() > 0)
			{

				if (gameState != 5)
				{

					int opCode = parseInt(line.substring(0, 3));
					if (this.isChainedCommand(opCode))
					{

						repeat = true;
					}

					while (repeat == true)
					{

						if (scriptPos >= 0 && scriptPos < scriptLines.size())
						{

							line = (String)scriptLines.elementAt(scriptPos);

							this.runCommand(line, null);

							opCode = parseInt(line.substring(0, 3));
							repeat = this.isChainedCommand(opCode);
						}
						else 
						{

							repeat = false;
						}

						++scriptPos;
						--attackTimer;
					}

				}
			}

			// Running past the last line resets the cursor and empties the queue, so a loaded
			// script runs only once.
			if (scriptPos >= scriptLines.size())
			{

				scriptPos = 0;

				scriptLines.removeAllElements();
			}

		}
	}

	/**
	 * Returns the first Fighter (layer 0) whose unitType equals npcId, or null. Sprites of
	 * layer 0 are assumed to be Fighters.
	 */
	private static Fighter findNpc(int npcId)
	{

		for (int i = 0; i < sprites.size(); ++i)
		{

			AnimSprite sprite = (AnimSprite)sprites.elementAt(i);
			if (sprite.layer == 0)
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
	 * sprite picked by effectType. For an effectType outside 0 to 2, loaded is still set to true,
	 * but attachment stays null and sequence and size are not applied.
	 */
	private static void setNpcState(int npcId, int sequence, int effectWidth, int effectHeight, int effectType)
	{

		for (int i = 0; i < sprites.size(); ++i)
		{

			AnimSprite sprite = (AnimSprite)sprites.elementAt(i);
			if (sprite.layer == 0)
			{

				Fighter npc = (Fighter) sprite;
				if (npc.unitType == npcId)
				{

					npc.loaded = true;

					npc.effectType = effectType;

					npc.attachment = null;

					switch (npc.effectType)
					{
						case 0:
							npc.attachment = new AnimSprite("/seff.png", "/seff.act", 0);
							break;
						case 1:
							npc.attachment = new AnimSprite("/sji1.png", "/sji1.act", 0);
							break;
						case 2:
							npc.attachment = new AnimSprite("/W.png", "/W.act", 0);
							npc.attachment.flags = -1;
							npc.attachment.frameDelay = 2;
							break;
					}

					if (npc.attachment != null)
					{

						npc.attachment.frameInSequence = 0;
						npc.attachment.setSequence(sequence);

						npc.attachment.width = effectWidth;
						npc.attachment.height = effectHeight;

					}
				}
			}
		}

	}

	/**
	 * Refills players[0] to full hp and energy and clears isDown; its position is not touched.
	 */
	private static void refillHero()
	{

		players[0].hp = players[0].maxHp;
		players[0].energy = players[0].maxEnergy;
		players[0].isDown = false;
	}

	/**
	 * Performs one step of a pan started by panCameraTo. The target is in negative pixel offsets
	 * (dx = -panTileX * tileWidth). Each direction moves by panStep only if it does not pass the
	 * target and stays inside 0 to the map's scroll limit. Once no direction can move, the pan
	 * ends and scriptWait returns to 0, so runScript resumes.
	 */
	private void stepCamera()
	{

		if (panning)
		{

			int dx = 0;
			int dy = 0;

			dx = -panTileX * tileWidth;
			dy = -panTileY * tileHeight;

			int disx = Math.abs(cameraX);
			int disy = Math.abs(cameraY);
			// Largest horizontal scroll, for example 40 columns of 16 px on a 240 px screen gives
			// 400.
			int dismax = mapCols * tileWidth - GameCanvas.screenWidth;
			int dimmax = mapRows * tileHeight - GameCanvas.screenHeight;

			boolean movre = true;
			boolean moveup = true;
			boolean movele = true;
			boolean movedo = true;

			// Worked stop case: with cameraX -78, dx -80 and panStep 6, neither horizontal test
			// holds (-72 < -80 and -84 > -80 are both false). So a pan settles within panStep
			// pixels of the target instead of exactly on it.
			if (cameraX + panStep < dx && disx - panStep >= 0)
			{

				movre = true;
				shiftView(panStep, 0);
			}
			else 
			{

				movre = false;
			}

			if (cameraX - panStep > dx && disx + panStep <= dismax)
			{

				movele = true;
				shiftView(-panStep, 0);
			}
			else 
			{

				movele = false;
			}

			if (cameraY + panStep < dy && disy - panStep >= 0)
			{

				movedo = true;
				shiftView(0, panStep);
			}
			else 
			{

				movedo = false;
			}

			if (cameraY - panStep > dy && disy + panStep <= dimmax)
			{

				moveup = true;
				shiftView(0, -panStep);
			}
			else 
			{

				moveup = false;
			}

			// All four tests failing is the only place the pan ends.
			if (moveup == false && movele == false && movre == false && movedo == false)
			{

				panning = false;
				scriptWait = 0;
			}
		}
	}

	/**
	 * Centres the given tile by subtracting half the screen in tiles. For example, a 240 px screen
	 * with 16 px tiles is 15 tiles, half of which is 7, so targetX 20 becomes panTileX 13. step is
	 * the pixel step per call, and values of zero or less become 6.
	 */
	public final void panCameraTo(int targetX, int targetY, int step, int onceFlag)
	{

		panTileX = targetX;
		panTileY = targetY;

		panTileX = panTileX - (GameCanvas.screenWidth / tileWidth) / 2;
		panTileY = panTileY - (GameCanvas.screenHeight / tileHeight) / 2;

		if (step <= 0)
		{

			step = 6;
		}

		panStep = step;

		panning = true;

		scriptWait = 1;

		// Only the first pan since attackRange was last zeroed (restartStage zeroes it) records
		// the camera position it started from.
		if (attackRange == 0)
		{

			attackPower = cameraX;
			attackSpeed = cameraY;
		}

		++attackRange;

		// With onceFlag 1 the pan runs at once here by calling stepCamera len times; calls made
		// after the pan has ended do nothing, because panning is false by then.
		if (onceFlag == 1)
		{

			int dx = 0;
			int dy = 0;

			dx = panTileX * tileWidth;
			dy = panTileY * tileHeight;

			int len = Math.abs(dx + cameraX) + Math.abs(dy + cameraY);

			for (int i = 0; i < len; ++i)
			{

				stepCamera();
			}

		}
	}

	public static void showText(String text)
	{

		XMidlet.canvas.messageBox.addToastDefault(text);
	}

	/**
	 * Passes the fixed value 0xffff as the color to addMessage; drawColorText takes the color
	 * from its caller.
	 */
	public static void drawWhiteText(String text, int x, int y)
	{

		FloatingTextManager.addMessage(text, 0xffff, x, y);
	}

	public static void drawTextAt(String text, int y)
	{

		FloatingTextManager.addToastLine(text, y);
	}

	public static void drawColorText(String text, int color, int x, int y)
	{

		FloatingTextManager.addMessage(text, color, x, y);
	}

	/**
	 * selector 0 matches unitType; any other value matches targetIndex, which spawnNpc sets from
	 * its index. Removing at i-- keeps the loop from skipping the next element. Kind-1 removals
	 * decrement enemyCount so it stays equal to the count spawnSprite raised.
	 */
	private static void removeSpritesByKey(int key, int selector)
	{

		hoveredIndex = -1;
		for (int i = 0; i < sprites.size(); ++i)
		{

			AnimSprite sprite = (AnimSprite)sprites.elementAt(i);
			if (sprite.layer == 0)
			{

				Fighter fighter = (Fighter) sprite;
				if (selector == 0)
				{

					if (fighter.unitType == key)
					{

						if (fighter.kind == 1)
						{

							--enemyCount;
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

							--enemyCount;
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
		int afterInt = parseInt(after);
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

				return context.actionState;
			}

		}
		else if (var.equals("actstate"))
		{

			return context.action;
		}
		else if (var.equals("nrnd"))
		{

			return context.randomValue;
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

			return context.offsetX;
		}
		else if (var.equals("oy"))
		{

			return context.offsetY;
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

			return enemyCount;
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

			// Example: with difficulty 2, 16 levelFlags (4 per page) and mapGroup 1, the limit is 5.
			// So ggLevelValue 6 returns 0 and ggLevelValue 5 returns 1.
			if (difficulty > 0)
			{

				int cardLevelNum = 4;

				if (levelFlags != null)
				{

					cardLevelNum = levelFlags.length / 4;
				}

				if (ggLevelValue > (difficulty - 1) * cardLevelNum + mapGroup)
				{

					return 0;
				}

				return 1;
			}

			return 0;
		}
		else if (var.equals("stage"))
		{

			// Returns 1 only when difficulty is 0, chapter equals maxChapter and ggValue is at most
			// mapGroup.
			if (difficulty == 0)
			{

				if (chapter == maxChapter)
				{

					if (ggValue > mapGroup)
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
	 * variable must already exist in scriptVariables before it can be set.
	 */
	public static void setVariable(String varName, int varValue)
	{

		for (int i = 0; i < scriptVariables.size(); ++i)
		{

			LabelEntry item = (LabelEntry)scriptVariables.elementAt(i);
			if (item.label.equals(varName))
			{

				item.value = varValue;
			}
		}

	}

	private static boolean hasVariable(String varName)
	{

		for (int i = 0; i < scriptVariables.size(); ++i)
		{

			LabelEntry item = (LabelEntry)scriptVariables.elementAt(i);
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

		for (int i = 0; i < scriptVariables.size(); ++i)
		{

			LabelEntry item = (LabelEntry)scriptVariables.elementAt(i);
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
			opLine = opLine + ",";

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
	 * it logs and keeps parseInt's result. Exceptions are swallowed, and whatever retValue
	 * holds at that point is returned.
	 */
	private int parseIntField(String opLine, int param, Fighter context)
	{

		int retValue = 0;

		try
		{

			String intString = getCsvField(opLine, param);
			retValue = parseInt(intString);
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
	 * Rebuilds the per-stage caches at sizes taken from cacheCapacity, resourceCapacity and
	 * dialogCapacity, so those must be set before this call. It empties sprites and re-adds players[0], leaving it
	 * at index 0.
	 */
	private static void resetStage()
	{

		imageCount = 0;

		imageNames = null;
		imageCache = null;

		imageNames = new String[cacheCapacity];
		imageCache = new Image[cacheCapacity];


		resourceCount = 0;

		resourceNames = null;
		resourceCache = null;

		resourceNames = new String[resourceCapacity];
		resourceCache = new ResourceLoader[resourceCapacity];

		cacheCount = 0;

		cacheKeys = null;
		cacheValues = null;

		cacheKeys = new String[dialogCapacity];
		cacheValues = new String[dialogCapacity][];


		sprites.removeAllElements();

		sprites.addElement(players[0]);

		bannerImage = null;

		mapTileIds = null;
		tileCount = 0;
		mapEvents.removeAllElements();

		mapTileIds = null;
		mapTileFlags = null;

	}

	private static void clearWorldMap()
	{

		worldEntries.removeAllElements();

		worldData = null;
		worldTileIds = null;

		worldTileFlags = null;

	}



	/**
	 * Swaps in battleMusicPath if one is set, resets players[0]'s combat flags and view offset,
	 * and removes every layer-1 sprite (i-- keeps the index correct). Zeroing attackRange
	 * makes the next panCameraTo record a fresh starting camera.
	 */
	private void restartStage()
	{

		if (battleMusicPath != null)
		{

			mainMusicPath = battleMusicPath;
		}

		mapId = 20;

		inputDelay = 5;

		if (cameraLocked)
		{

			cameraLocked = false;
		}

		players[0].action = 0;
		players[0].frameInSequence = 0;
		players[0].zOffset = 0;
		players[0].hitCount = 0;
		players[0].active = true;
		players[0].clearHitsPending = false;
		players[0].carrying = false;
		players[0].frozen = false;

		shiftView(-cameraX, -cameraY);

		gameState = 2;

		for (int i = 0; i < sprites.size(); ++i)
		{

			AnimSprite sprite = (AnimSprite)sprites.elementAt(i);
			if (sprite != null && sprite.layer == 1)
			{

				sprites.removeElementAt(i--);
			}
		}

		hero = null;

		attackRange = 0;
		battleRound = 0;
		loaded = 0;


		String[] nodes = findNodeByIndex(currentCell);


		if (nodes != null && isDisabledNode(nodes[1]) == true)
		{

			setSpawning(false);
			return;
		}
		setSpawning(true);
		gameRunning = true;



	}

	/**
	 * Turns enemy spawning, and with it the level ending once its enemies are cleared, on or off;
	 * while spawning is off the play loop discards spawnQueue.
	 */
	private void setSpawning(boolean enabled)
	{

		spawningEnabled = enabled;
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
	 * widths, and extra ends up as the width of the widest line. Setting scriptWait pauses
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

		int maxWidth = GameCanvas.screenWidth - GameCanvas.charWidth * 3;

		nd.lines = splitTextToString(nd.text, maxWidth, '\n');

		for (int i = 0; i < nd.lines.length; ++i)
		{

			int stringWidth = getStringWidth(nd.lines[i]);
			if (stringWidth > nd.extra)
			{

				nd.extra = stringWidth;
			}
		}


		scriptWait = 1;

		NoticePanel.queue.addElement(nd);
	}

	/**
	 * Stores delay in pauseTicks and sets scriptWait so runScript pauses for that many frames.
	 */
	private void pauseScript(int delay)
	{

		pauseTicks = delay;

		scriptPaused = true;
		scriptWait = 1;

	}

	/**
	 * Only kind-1 fighters are counted in enemyCount, matching the decrement in removeSpritesByKey.
	 * width and height are also set to the spawn position. noMove turns off both attacking and
	 * being hit.
	 */
	private static void spawnSprite(int id, int x, int y, int direction, boolean noMove)
	{

		Fighter npc = new Fighter(id);

		if (npc.kind == 1)
		{

			++enemyCount;
		}


		npc.originX = x;
		npc.originY = y;

		npc.width = x;
		npc.height = y;
		npc.faceDirection = (byte)direction;

		if (noMove)
		{

			npc.active = false;
			npc.hittable = false;
		}

		sprites.addElement(npc);
	}

	/**
	 * Scripted NPCs are kind 3 when stageIds is non-empty and kind 2 otherwise, never kind 1, so
	 * they are not counted in enemyCount. unitType 9999 and targetIndex index let removeSpritesByKey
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

		String skin = splitTextToString(skins, 9999, '|')[0];

		npc.spritePath = "/" + skin + ".png";
		npc.actPath = "/" + skin + ".act";

		npc.load(npc.spritePath, npc.actPath, 0);

		sprites.addElement(npc);
	}

	/**
	 * Splits the ids on '+' and queues one entry per id as {npcId, x, y, 6} in spawnQueue. Each
	 * entry gets a random unblocked position and a randomly chosen id from the list, so ids can
	 * repeat while the count stays equal to the list length. Nothing is queued when the current
	 * node is disabled.
	 */
	private void spawnWave(String npcIds)
	{

		String[] ids = splitTextToString(npcIds, 1000, '+');

		checkOnce:
		{

			String[] nodes = findNodeByIndex(currentCell);
			if (nodes != null && isDisabledNode(nodes[1]) == true)
			{

				setSpawning(false);
				break checkOnce;
			}

			for (int i = 0; i < ids.length; ++i)
			{

				int x = randomRange(0, mapCols * tileWidth);
				int y = randomRange(160, mapRows * tileHeight);
				// Draws new random positions until isBlockedTile rejects none.
				while (isBlockedTile(x, y))
				{

					x = randomRange(0, mapCols * tileWidth);
					y = randomRange(160, mapRows * tileHeight);
				}

				int pick = randomRange(0, ids.length);
				int npcId = parseInt(ids[pick]);

				spawnQueue.addElement(new int[]
								{

									npcId, x, y, 6
								});
			}
		}
	}


	/*
	 * Runs the in-level screen of a canvas game. It draws the talk box, the shop panel and the
	 * animated end-of-level results, handles enemy deaths with their drops and rewards, and offers
	 * text and random helpers. Much of the state is static and shared through gameState, which holds a
	 * numeric screen code, and prevState, which remembers where to return. onPlayerDeath, showResult
	 * and hideNotify each save the current state before switching, and nextStory or the result
	 * screen's confirm step restore it. The sprites vector collects what is drawn in the level, and
	 * addEffect appends pickup effects to it.
	 */
   static boolean stageReady;
   static int stageTimer;
   static byte sceneType;
   static byte sceneStep;
   /**
    * Whole percentage of the levels in levelList counted as cleared, set by showResult.
    */
   private int completion;
   /**
    * This counter and the two below it are raised by one per draw in drawResult until they reach
    * the max combo, the score and completion.
    */
   private int shownCombo;
   private int shownScore;
   private int shownCompletion;
   private static AnimSprite[] effectSprites;
   private static byte menuPage;
   static int[] settings;
   static int settingCount;
   private AnimSprite resultTitle;
   private AnimSprite resultPanel;
   private AnimSprite resultButton;
   private boolean won;

   /**
    * Draws the first queued talk box: a panel, a speaker tag, and up to two lines of text that
    * type in one after the other. The speaker's column in the name table decides which side the
    * tag sits on. It also sets moveMode 0 on every layer-0 sprite from index 3 of sprites onward.
    */
   private void drawDialog(Graphics graphics) {
      if(dialogs != null && dialogs.size() != 0) {
         TextPanel box;
         if((box = (TextPanel)dialogs.elementAt(0)) != null) {
            String speaker = box.title;
            DataTable table = Fighter.statTable;
            // column of the speaker in the name table, -1 if not listed
            int nameIndex;
            // The labeled block lets the nested loops exit with the first matching column, and
            // falling through to the end means no match; a speaker found at row 2, column 4 gives
            // 4.
            search: {
               if(table.cells != null) {
                  for(int row = 0; row < table.cells.length; row++) {
                     for(int col = 0; col < table.cells[row].length; col++) {
                        if(table.cells[row][col].equals(speaker)) {
                           nameIndex = col;
                           break search;
                        }
                     }
                  }
               }
               nameIndex = -1;
            }

            drawOpeningFrameBox(graphics, 0, box.panelY, box.panelWidth, box.panelHeight, 0);
            if(box.title != null) {
               // The tag sits directly above the box and is two lines tall; its width is the name
               // plus a margin on each side.
               int tagY = box.panelY - (GameCanvas.lineHeight << 1);
               int tagWidth = getStringWidth(box.title) + (GameCanvas.charWidth << 1);
               int tagHeight = GameCanvas.lineHeight << 1;
               // Faces above 6 whose speaker is listed get the tag right-aligned against the box
               // edge; every other case puts it at the left.
               if(box.anchor > 6 && nameIndex != -1) {
                  drawOpeningFrameBox(graphics, box.panelWidth - tagWidth, tagY, tagWidth, tagHeight, 0);
                  drawLabel(graphics, box.title, box.panelWidth - tagWidth + GameCanvas.charWidth, box.panelY - GameCanvas.lineHeight - GameCanvas.lineHeight / 2, 11789055);
               } else {
                  drawOpeningFrameBox(graphics, 0, tagY, tagWidth, tagHeight, 0);
                  drawLabel(graphics, box.title, 0 + GameCanvas.charWidth, box.panelY - GameCanvas.lineHeight - GameCanvas.lineHeight / 2, 11789055);
               }
            }

            // With at least one line after the current one, the next line only starts drawing once
            // the current one has finished, and the more mark waits for both.
            if(box.paragraphIndex < box.paragraphs.length - 1) {
               box.paragraphs[box.paragraphIndex].draw(graphics, 0 + box.padding, box.panelY + box.padding);
               if(box.paragraphs[box.paragraphIndex].done) {
                  box.paragraphs[box.paragraphIndex + 1].draw(graphics, 0 + box.padding, box.panelY + box.padding + GameCanvas.lineHeight);
               }

               if(box.paragraphs[box.paragraphIndex].done && box.paragraphs[box.paragraphIndex + 1].done) {
                  TextPanel.draw(graphics);
               }
            } else if(box.paragraphs.length == 1) {
               box.paragraphs[box.paragraphIndex].draw(graphics, 0 + box.padding, box.panelY + box.padding);
               if(box.paragraphs[box.paragraphIndex].done) {
                  TextPanel.draw(graphics);
               }
            }

            // Starting at index 3 skips the first three entries of sprites; every layer-0 entry
            // after them is treated as a Fighter.
            for(int i = 3; i < sprites.size(); i++) {
               AnimSprite sprite;
               if((sprite = (AnimSprite)sprites.elementAt(i)).layer == 0) {
                  ((Fighter)sprite).moveMode = 0;
               }
            }
         }
      }
   }

   /**
    * Null or empty text gives 0, and text that does not parse gives 9898998 instead of an
    * exception.
    */
   public static int parseInt(String text) {
      if(text != null && !text.equals("")) {
         try {
            return Integer.valueOf(text);
         } catch (Exception e) {
            return 9898998;
         }
      }

      return 0;
   }

   public static int abs(int value) {
      return Math.abs(value);
   }

   /**
    * Splits on newlines only, with the width limit given.
    */
   private static String[] splitLines(String text, int maxWidth) {
      return splitTextToString(text, maxWidth, '\n');
   }

   /**
    * Breaks text into lines at the given separator, at a newline, at '|' or when the measured width
    * reaches maxWidth; -1 means a limit of 9999 and 0 means the screen width less the margin. A
    * separator is dropped from the output, but a newline or '|' stays at the start of the next
    * line.
    */
   public static String[] splitTextToString(String text, int maxWidth, char separator) {
      if(maxWidth == -1) {
         maxWidth = 9999;
      }

      if(maxWidth == 0) {
         maxWidth = GameCanvas.screenWidth - GameCanvas.charWidth;
      }

      int start = 0;
      int lineWidth = 0;
      Vector vector = new Vector<>();
      // The appended separator makes the loop emit the final piece.
      String padded = text + separator;
      for(int i = 0; i < padded.length(); i++) {
         // Width is tested before the current character is added, so a line can pass the limit by
         // one character: with a limit of 10 and characters 4 wide, the fourth character emits the
         // first three at width 12.
         if(lineWidth >= maxWidth || padded.charAt(i) == separator || padded.charAt(i) == '\n' || padded.charAt(i) == '|') {
            vector.addElement(new String(padded.substring(start, i)));
            start = i;
            if(padded.charAt(i) == separator) {
               start++;
            }

            lineWidth = 0;
         }

         // separators and markup characters take no width
         if(padded.charAt(i) != separator && padded.charAt(i) != '\n' && padded.charAt(i) != '|' && padded.charAt(i) != markupChars[0]
               && padded.charAt(i) != markupChars[1] && padded.charAt(i) != markupChars[2]) {
            lineWidth += getCharWidth(padded.charAt(i));
         }
      }

      String last;
      // A trailing empty piece, such as from text ending in the separator, is removed; empty input
      // therefore gives an empty array.
      if((last = (String)vector.elementAt(vector.size() - 1)).equals("") || last.length() == 0) {
         vector.removeElementAt(vector.size() - 1);
      }

      String[] ss = new String[vector.size()];
      for(int i = 0; i < vector.size(); i++) {
         ss[i] = (String)vector.elementAt(i);
      }

      vector.removeAllElements();
      return ss;
   }

   /**
    * Builds /sprite/<name>.png and /sprite/<name>.act, caches the image and then loads the action
    * data.
    */
   private static void loadSprite(String name) {
      String imagePath = "/sprite/" + name + ".png";
      String actPath = "/sprite/" + name + ".act";
      loadCachedImage(imagePath);
      loadCachedResource(actPath);
   }

   /**
    * Returns a value from low up to high - 1 when high is above low, so randomRange(1, 4) gives 1,
    * 2 or 3; it returns 0 when high is 0 or equals low.
    */
   public static int randomRange(int low, int high) {
      if(high != 0 && high - low != 0) {
         return Math.abs(GameCanvas.random.nextInt() % (high - low)) + low;
      }

      return 0;
   }

   /**
    * Returns to the saved state, advances the stored story counter by one and resets scriptWait.
    */
   private static void nextStory() {
      gameState = prevState;
      int story = getStoredVariable("story");
      story++;
      setVariable("story", story);
      scriptWait = 0;
   }

   /**
    * Loads the menu sprite sheet on first use, stops the game and remembers the current state so
    * it can be restored.
    */
   public static void onPlayerDeath() {
      if(gameMenuSprite == null) {
         gameMenuSprite = new AnimSprite("/gameMenu.png", "/gameMenu.act", 1);
      }

      gameRunning = false;
      prevState = gameState;
      gameState = 47;
   }

   /**
    * Draws only in state 48: the panel centred on screen and four text lines placed right of and
    * below box 20 of the menu sprite, stacked by lineHeight with a gap before the last. The total
    * is buyCount times the price of item 45, so 3 at a price of 20 shows 60.
    */
   private void drawShopDialog(Graphics graphics) {
      if(gameMenuSprite != null && gameState == 48) {
         int centerX = GameCanvas.screenWidth / 2;
         int centerY = GameCanvas.screenHeight / 2;
         gameMenuSprite.setSequence(11);
         gameMenuSprite.draw(graphics, centerX, centerY);
         ShortRect rect = gameMenuSprite.getPartBox(20);
         graphics.setColor(16777215);
         EquipmentInfo item = new EquipmentInfo(45);
         drawString(graphics, "\u8d2d\u4e70" + item.name, rect.left + rect.right + centerX,
               rect.top + rect.bottom + centerY, 0);
         drawString(graphics,
               item.name + " X " + buyCount + " = " + buyCount * item.price,
               rect.left + rect.right + centerX, rect.top + rect.bottom + GameCanvas.lineHeight + centerY, 0);
         drawString(graphics, "\u4e3b\u89d2\u91d1\u94b1\uff1a" + gold,
               rect.left + rect.right + centerX, rect.top + rect.bottom + (GameCanvas.lineHeight << 1) + centerY, 0);
         drawString(graphics, "\u5de6\u53f3\u952e\u8c03\u6574\u8d2d\u4e70\u6570\u91cf", rect.left + rect.right + centerX,
               rect.top + rect.bottom + (GameCanvas.lineHeight << 2) + centerY, 0);
      }
   }

   /**
    * Acts only once hp is zero or less. A type 1 actor is marked dead, queues its item drop, gives
    * its experience to players[0], may scatter rewards, counts down enemyCount and can end the
    * level; types 5 and 6 only restart their animation.
    */
   public final void checkDeath(Fighter actor) {
      if(actor != null && actor.hp <= 0) {
         actor.isDown = true;
         if(actor.kind == 1) {
            EquipmentInfo item = new EquipmentInfo(actor.dropItem);
            droppedItems.addElement(item);
            // These model names skip the death animation and the spawned effect but still go
            // through the rewards below.
            if(!actor.stageTag.equals("A9") && !actor.stageTag.equals("A10") && !actor.stageTag.equals("A11") && !actor.stageTag.equals("A12")
                  && !actor.stageTag.equals("A10a")) {
               // A zero offset becomes -10, so the effect spawned at originY + zOffset appears 10
               // above originY.
               if(actor.zOffset == 0) {
                  actor.zOffset = -10;
               }

               actor.pushSpeed = 7;
               actor.jumpSpeed = 25;
               actor.riseCounter = 0;
               actor.groundCounter = 0;
               actor.riseSteps = 5;
               actor.groundLimit = 15;
               actor.action = 4;
               actor.setSequence(3);
               Sprite.spawn(7, actor.originX, actor.originY + actor.zOffset, 0, null);
            }

            players[0].exp += actor.exp;
            String[] info;
            if((info = findNodeByIndex(currentCell)) != null) {
               // Item-dropping levels give a 30% chance of a reward effect plus an effect for the
               // actor's item, endless levels a 40% chance of a reward, others a 30% chance of the
               // plain reward. Reward amounts are passed negated, item ids as they are. With
               // reward 50 and a divisor roll of 2, (50 + 5) / 2 + 0..3 gives 27 to 30; the
               // divisor is 1 to 3, never 0.
               if(isBoxRoleNode(info[1])) {
                  if(chance(100, 30)) {
                     int amount = (actor.reward + actor.reward * 10 / 100) / randomRange(1, 4) + randomRange(0, 4);
                     addEffect(-amount, actor.originX, actor.originY);
                  }

                  addEffect(actor.dropItem, actor.originX, actor.originY);
               } else if(isBossRoleNode(info[1])) {
                  if(chance(100, 40)) {
                     int amount = (actor.reward + actor.reward * 10 / 100) / randomRange(1, 4) + randomRange(0, 4);
                     addEffect(-amount, actor.originX, actor.originY);
                  }
               } else if(chance(100, 30)) {
                  addEffect(-actor.reward, actor.originX, actor.originY);
               }
            }

            // The decrement runs before the other tests, so every type 1 death lowers enemyCount
            // even in an endless level. A level ends when cleared only while setSpawning keeps its
            // spawning on, which it turns off for a node already visited.
            if(--enemyCount <= 0 && spawningEnabled && info != null && !isBossRoleNode(info[1])) {
               finishLevel(true);
            }

            // The return keeps type 1 actors out of the type 5 and 6 reset below.
            actor.endState();
            actor.setState(7);
            return;
         }

         if(actor.kind == 5 || actor.kind == 6) {
            actor.frameInSequence = 0;
            actor.frameTimer = 0;
         }
      }
   }

   /**
    * A repeat call while already in state 23 does nothing. It stops the game, freezes the player,
    * places the title at screen centre and hides panel and button with position -1 until
    * drawResult places them, then works out completion.
    */
   private void showResult() {
      if(gameState == 23) {
         return;
      }

      if(resultTitle == null) {
         resultTitle = new AnimSprite("/W1.png", "/W1.act", 0);
      }

      if(this.resultPanel == null) {
         this.resultPanel = new AnimSprite("/W1.png", "/W1.act", 0);
      }

      if(this.resultButton == null) {
         this.resultButton = new AnimSprite("/W1.png", "/W1.act", 0);
      }

      resultShown = true;
      won = false;
      resultTitle.originX = GameCanvas.screenWidth / 2;
      resultTitle.originY = GameCanvas.screenHeight / 2;
      this.resultPanel.originY = -1;
      this.resultPanel.originX = -1;
      this.resultButton.originY = -1;
      this.resultButton.originX = -1;
      gameRunning = false;
      players[0].frozen = true;
      int cleared = 0;
      int size = worldEntries.size();
      // Completion is the cleared share as a whole percent, so 3 of 8 levels gives 37; with none
      // cleared the previous value stays, and an empty list skips the division.
      for(int i = 0; i < size; i++) {
         String[] info;
         if((info = (String[])worldEntries.elementAt(i)) != null && isDisabledNode(info[1])) {
            cleared++;
         }
      }

      if(cleared > 0) {
         completion = cleared * 100 / size;
      }

      prevState = gameState;
      gameState = 23;
   }

   /**
    * Opens the result screen, records the outcome, freezes the player and asks for a redraw.
    */
   private void finishLevel(boolean won) {
      showResult();
      this.won = won;
      players[0].frozen = true;
      setNeedRedraw(true);
   }

   /**
    * Plays the result screen in stages across draws, title, then score panel, then confirm button,
    * each waiting for the one before to finish. Confirming resets the tallies, releases the
    * sprites and restores the saved state.
    */
   private void drawResult(Graphics graphics) {
      if(!resultShown) {
         return;
      }

      if(resultTitle != null && resultTitle.originX != -1) {
         resultTitle.setSequence(0);
         resultTitle.loopStart = 100;
         resultTitle.update();
         resultTitle.draw(graphics, resultTitle.originX, resultTitle.originY);
         // The shake starts on frame 10 of the title animation.
         if(resultTitle.frameInSequence == 10) {
            startShake(5, 3);
         }

         // title slides up, then the score panel appears
         if(resultTitle.frameInSequence >= resultTitle.sequenceLength - 1) {
            // Moves up 30 per draw once the animation ends; at or above 50 it is pinned there and
            // the panel is placed at (20, 100).
            resultTitle.originY -= 30;
            if(resultTitle.originY <= 50) {
               resultTitle.originY = 50;
               resultPanel.originX = 20;
               resultPanel.originY = 100;
            }
         }
      }

      if(resultPanel != null && resultPanel.originX != -1) {
         resultPanel.setSequence(1);
         resultPanel.loopStart = 100;
         resultPanel.update();
         resultPanel.draw(graphics, resultPanel.originX, resultPanel.originY);
         if(resultPanel.frameInSequence >= resultPanel.sequenceLength - 1) {
            ShortRect scoreRect = resultPanel.getPartBox(2);
            // Each counter rises one per draw, so a score of 300 takes 300 draws to show in full
            // unless skip is pressed.
            shownScore++;
            if(shownScore >= score) {
               shownScore = score;
            }

            drawNumberText(graphics, "" + shownScore, scoreRect.left + scoreRect.right + 10 + resultPanel.originX, scoreRect.top + resultPanel.originY,
                  1);
            ShortRect comboRect = resultPanel.getPartBox(5);
            shownCombo++;
            if(shownCombo >= maxCombo) {
               shownCombo = maxCombo;
            }

            drawNumberText(graphics, "" + shownCombo, comboRect.left + comboRect.right + 10 + resultPanel.originX,
                  comboRect.top + resultPanel.originY, 1);
            ShortRect completionRect = resultPanel.getPartBox(9);
            shownCompletion++;
            if(shownCompletion >= completion) {
               shownCompletion = completion;
            }

            drawNumberText(graphics, "" + shownCompletion, completionRect.left + completionRect.right + 10 + resultPanel.originX,
                  completionRect.top + resultPanel.originY, 1);
            if(GameCanvas.firePressed) {
               shownScore = score;
               shownCombo = maxCombo;
               shownCompletion = completion;
            }

            if(shownScore == score && shownCombo == maxCombo && shownCompletion == completion) {
               // Action 2 is set only when the button first appears, so the switch to action 3
               // below is not undone on later draws.
               if(resultButton.originX == -1) {
                  resultButton.sequence = 2;
               }

               resultButton.originX = GameCanvas.screenWidth / 2;
               resultButton.originY = GameCanvas.screenHeight - 50;
            }
         }
      }

      if(resultButton != null && resultButton.originX != -1) {
         resultButton.setSequence(resultButton.sequence);
         resultButton.update();
         resultButton.draw(graphics, resultButton.originX, resultButton.originY);
         if(resultButton.frameInSequence >= resultButton.sequenceLength - 1) {
            resultButton.sequence = 3;
         }

         // Skip only confirms after the button's first animation has ended and it has moved to
         // action 3.
         if(GameCanvas.firePressed && resultButton.sequence == 3) {
            shownScore = 0;
            shownCombo = 0;
            shownCompletion = 0;
            score = 0;
            maxCombo = 0;
            completion = 0;
            // With the sprites dropped, the next showResult builds new ones; because resultShown
            // stays true, later draws rely on the null checks above.
            resultTitle = null;
            resultPanel = null;
            resultButton = null;
            gameRunning = true;
            // The hero that showResult froze moves again.
            players[0].frozen = false;
            setNeedRedraw(true);
            gameState = prevState;
            // open the item menu for the items dropped during the level
            if(droppedItems.size() > 0) {
               if(gameMenuSprite == null) {
                  gameMenuSprite = new AnimSprite("/gameMenu.png", "/gameMenu.act", 1);
               }

               if(this.armSprite == null) {
                  this.armSprite = new AnimSprite("/arm.png", "/arm.act", 0);
               }

               if(this.indexImage == null) {
                  this.indexImage = loadImage("/index.png");
               }

               String[] names = new String[droppedItems.size()];
               // The menu is built only once, with one null name slot per dropped item, and
               // returns to the state just restored.
               if(rewardMenu == null) {
                  ((EquipmentInfo)droppedItems.elementAt(0)).showText(100, 0);
                  (rewardMenu = new Menu(0, 0, null, names, 1)).returnState = gameState;
               }

               openMessage("\u8bf7\u6839\u636e\u9700\u8981\u9009\u62e9\u4f60\u9700\u8981\u7684\u9053\u5177\uff0c\u6309\u786e\u5b9a\u952e\u83b7\u5f97\u3002",
                     0, 20);
               gameRunning = false;
               gameState = 25;
            }
         }
      }
   }

   /**
    * Rolls 0 to 99 and succeeds below percent, so 30 succeeds on 30 of the 100 values.
    */
   private static boolean chance(int i1, int percent) {
      if(randomRange(0, 100) < percent) {
         return true;
      }

      return false;
   }

   /**
    * Creates a pickup effect at (x, y) and appends it to sprites. The remainders give starting
    * speeds of -3 to 3 across and -2 to 2 down, with rise speed 20 to 39 over 8 to 14 steps.
    */
   private static void addEffect(int value, int x, int y) {
      Sprite effect;
      (effect = new Sprite("/arm", 0)).x = x;
      effect.y = y;
      effect.dx = GameCanvas.random.nextInt() % 4;
      effect.dy = GameCanvas.random.nextInt() % 3;
      effect.speed = randomRange(20, 40);
      effect.halfSteps = randomRange(8, 15);
      effect.kind = 100;
      effect.startSequence(value);
      sprites.addElement(effect);
   }

   /**
    * Called when the canvas leaves the screen. After clearing flags, and only if the canvas
    * exists, the state is not already 29 and tickCount is past 20, it saves the current state in
    * resumeState, switches to 29 and stops the music.
    */
   public final void hideNotify() {
      resetGameFlags();
      if(XMidlet.canvas != null && gameState != 29 && tickCount > 20) {
         resumeState = gameState;
         gameState = 29;
         if(soundPlayer != null) {
            soundPlayer.stop();
         }
      }
   }

   /**
    * Left empty, so the state set by hideNotify remains until other code changes it.
    */
   public final void showNotify() {
   }

	/*
	 * Runs the game's main loop on its own thread. Each pass ticks timers and applies at most one
	 * pending key press, chosen by the current gameState. While play is active it also advances the
	 * hero, queued spawns and AI, then repaints and waits out the rest of an 80 ms frame. Each modal
	 * screen handled here is held in a field: it is opened by setting that field and gameState, and
	 * closed by restoring its returnState (or prevState) and nulling the field. run() reads input only
	 * from keyHeld, pendingKey and the GameCanvas direction and fire flags.
	 */


	/**
	 * Implemented as a Runnable so run() can drive the game as a loop with no exit condition of its
	 * own; the states that end the game call XMidlet.quit() instead.
	 */
    private static String mapPath;
    static int auxValue;
    int currentValue;
    static byte stageFlag;
    static int progressValue;
    /**
     * While false, queued spawns are discarded in state 2 instead of waiting.
     */
    private boolean spawningEnabled;

    /**
     * Never returns. Each pass is one frame: timers, then at most one key, then per-state updates,
     * then a synchronous repaint, then a wait so the frame lasts at least 80 ms, about 12 frames
     * per second at most.
     */
    public final void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            if (inputDelay > 0) {
                inputDelay--;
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
                GameScreen self = this;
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
                    if (GameCanvas.smallScreen) {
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
                            self.musicImage = null;
                            gameState = 33;
                            break;
                        case 7:
                            musicOn = false;
                            for (int i = 0; i < self.logoImages.length; i++) {
                                self.logoImages[i] = null;
                            }
                            self.musicImage = null;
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
                    if (!inputLocked && !dialogOpen && scriptLines.size() <= 0) {
                        self.handleKeyAction(key);
                    }
                    break;
                case 3:
                    if (characterMenu != null) {
                        // Only these keys reach characterMenu, with 2 and 56 sent as 5; when the
                        // menu returns false all menus are cleared and play resumes in state 2.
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
                            if (!characterMenu.handleKey(key)) {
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
                    if (pauseMenu != null) {
                        // With the first entry selected, key 1 or 50 closes the shop at once
                        // instead of being passed to the menu.
                        if (pauseMenu.selectedIndex == 0) {
                            switch (key) {
                            case 1:
                            case 50:
                                gameState = pauseMenu.returnState;
                                pauseMenu = null;
                                break keyHandling;
                            default:
                                break;
                            }
                        }
                        if (!pauseMenu.handleKey(key)) {
                            gameState = pauseMenu.returnState;
                            pauseMenu = null;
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
                        soundPlayer.stop();
                        break;
                    case 7:
                        saveSettings();
                        gameState = prevState;
                        break;
                    default:
                        break;
                    }
                    break;
                case 9:
                    {
                        GameScreen owner = self;
                        switch (key) {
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
                        // Confirm keys drop the chapter text, reset the stage, set loadMode 0 and
                        // open the area's card menu; they get no rebuild, because the code below
                        // only runs for the four movement keys.
                        case 5:
                        case 6:
                        case 53:
                            owner.chapterInfo = null;
                            resetStage();
                            loadMode = 0;
                            owner.setupLevel(owner.levelText);
                            break;
                        default:
                            break;
                        }
                        if (key != 1 && key != 50 && key != 2 && key != 56) {
                            break;
                        }
                        // Rebuilt after every chapter change so the info text and world nodes
                        // match the new chapter.
                        owner.chapterInfo = new ScrollText(owner.buildInfoText(), 130);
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
                        if (skillPoints >= self.skills[self.skillIndex].upgradeCost) {
                            skillPoints -= self.skills[self.skillIndex].upgradeCost;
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
                                itemMenu.resetScroll(target);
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
                                itemMenu.resetScroll(target);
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
                            ((EquipmentInfo) inventory.elementAt(itemMenu.selectedIndex)).showDetails(130);
                            EquipmentInfo.panel.startScroll(true, 130, 100);
                        }
                    }
                    break;
                case 14:
                    if (itemActionMenu != null && !itemActionMenu.handleKey(key)) {
                        gameState = itemActionMenu.returnState;
                        itemActionMenu = null;
                    }
                    break;
                case 15:
                    // Keys here become GameCanvas direction flags instead of being consumed: 1/50
                    // set upPressed, 2/53 set downPressed.
                    if (key != 1 && key != 50) {
                        if (key == 2 || key == 53) {
                            GameCanvas.downPressed = true;
                        }
                    } else {
                        GameCanvas.upPressed = true;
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
                    // over npcTable.columnCount, so with 3 columns page 0 minus one gives 2.
                    case 3:
                    case 52:
                        self.helpPage--;
                        self.pageText = null;
                        if (self.helpPage < 0) {
                            self.helpPage = self.npcTable.columnCount - 1;
                        }
                        break;
                    case 4:
                    case 54:
                        self.helpPage++;
                        self.pageText = null;
                        if (self.helpPage >= self.npcTable.columnCount) {
                            self.helpPage = 0;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 17:
                    if (helpText != null && !helpText.handleKey(key)) {
                        gameState = helpText.returnState;
                        helpText = null;
                    }
                    break;
                case 18:
                    if (shopMenu != null) {
                        switch (key) {
                        case 1:
                        case 50:
                            // Unlike the item menu, up from the first seven entries stays put here
                            // instead of closing.
                            if (shopMenu.selectedIndex >= 7) {
                                int target;
                                if ((target = shopMenu.selectedIndex - 7) <= 0) {
                                    target = 0;
                                }
                                shopMenu.resetScroll(target);
                            }
                            break;
                        case 2:
                        case 56:
                            // Down is allowed only before the last partial row of seven, and the
                            // target is clamped to the last item. With 17 items the limit is 14:
                            // index 10 goes to 17, clamped to 16, while index 14 does not move.
                            if (shopMenu.selectedIndex < shopMenu.itemCount - shopMenu.itemCount % 7) {
                                int target;
                                if ((target = shopMenu.selectedIndex + 7) >= shopMenu.itemCount) {
                                    target = shopMenu.itemCount - 1;
                                }
                                shopMenu.resetScroll(target);
                            }
                            break;
                        default:
                            if (!shopMenu.handleKey(key)) {
                                gameState = shopMenu.returnState;
                                shopMenu = null;
                            }
                            break;
                        }
                    }
                    // Runs even when no branch above applied, so shopItems must hold an entry for
                    // every shopMenu index.
                    if (shopMenu != null) {
                        ((EquipmentInfo) shopItems.elementAt(shopMenu.selectedIndex)).showText(100, 0);
                        EquipmentInfo.panel.startScroll(true, 100, 62);
                    }
                    break;
                case 19:
                    if (self.upgradeMenu != null && !self.upgradeMenu.handleKey(key)) {
                        gameState = self.upgradeMenu.returnState;
                        self.upgradeMenu = null;
                    }
                    break;
                case 20:
                    if (self.buyMenu != null && !self.buyMenu.handleKey(key)) {
                        gameState = self.buyMenu.returnState;
                        self.buyMenu = null;
                    }
                    break;
                case 21:
                    if (self.sellMenu != null && !self.sellMenu.handleKey(key)) {
                        gameState = self.sellMenu.returnState;
                        self.sellMenu = null;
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
                        self.targetCell -= self.worldCols;
                        if (self.targetCell < 0) {
                            self.targetCell += self.worldCols;
                        }
                        break;
                    case 2:
                    case 56:
                        self.targetCell += self.worldCols;
                        if (self.targetCell >= self.worldCols * self.worldRows) {
                            self.targetCell -= self.worldCols;
                        }
                        break;
                    case 3:
                    case 52:
                        // Horizontal moves step along the linear index, so they run on into the
                        // next or previous row; only index 0 and the last cell stop them. With 4
                        // columns, cursor 3 moving right becomes 4.
                        self.targetCell--;
                        if (self.targetCell < 0) {
                            self.targetCell++;
                        }
                        break;
                    case 4:
                    case 54:
                        self.targetCell++;
                        if (self.targetCell >= self.worldCols * self.worldRows) {
                            self.targetCell--;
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
                            if ((node = findNodeByIndex(self.targetCell)) != null && (nodeName = self.selectNextNode()) != null) {
                                if (isBossRoleNode(nodeName)) {
                                    self.startWipe(1, 5);
                                    loadMode = 1;
                                    sceneDirty = true;
                                    // Both branches place the hero, set loadMode 1 and mark the
                                    // scene dirty before loading. The path is built as a string
                                    // from the leading "/", so chapter 2 and mapGroup 1 give
                                    // "/21boss.ms".
                                    loadScript("/" + chapter + mapGroup + "boss.ms");
                                } else {
                                    self.startWipe(1, 5);
                                    loadMode = 1;
                                    sceneDirty = true;
                                    // Pick a random stage script that has not been used yet
                                    int scriptIndex = randomRange(0, 6);
                                    // Drawn again while wasRecentlyUsed reports the index as used; the
                                    // loop ends only once an unused index comes up.
                                    while (self.wasRecentlyUsed(scriptIndex)) {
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
                        GameScreen owner = self;
                        switch (key) {
                        case 3:
                        case 52:
                            // Left and right keys cycle through the rankNames entries, reset the
                            // menu's selection and scroll, and record the direction of the change
                            // in cardPhase.
                            if (--difficulty < 0) {
                                difficulty = owner.rankNames.length - 1;
                            }
                            difficultyMenu.title = owner.rankNames[difficulty];
                            difficultyMenu.selectedIndex = 0;
                            difficultyMenu.resetScroll(0);
                            owner.cardPhase = 2;
                            break;
                        case 4:
                        case 54:
                            if (++difficulty >= owner.rankNames.length) {
                                difficulty = 0;
                            }
                            difficultyMenu.title = owner.rankNames[difficulty];
                            difficultyMenu.selectedIndex = 0;
                            owner.cardPhase = 1;
                            difficultyMenu.resetScroll(0);
                            break;
                        default:
                            // When the menu closes, the map is reloaded before returning; break
                            // keyHandling then skips the refresh calls below, which only run while
                            // the menu stays open.
                            if (!difficultyMenu.handleKey(key)) {
                                initWorldMap();
                                gameState = difficultyMenu.returnState;
                                difficultyMenu = null;
                                loadMode = 0;
                                logMessage("\u91cd\u65b0\u52a0\u8f7d\u4e16\u754c\u5730\u56fe", null);
                                break keyHandling;
                            }
                            break;
                        }
                        // Also runs for keys the menu kept, not only for rank changes.
                        owner.refreshLevelStates();
                        owner.showLevelHint();
                        break;
                    }
                case 25:
                    // Paging by seven here works exactly as in the shop menu.
                    if (rewardMenu != null) {
                        switch (key) {
                        case 1:
                        case 50:
                            if (rewardMenu.selectedIndex >= 7) {
                                int target;
                                if ((target = rewardMenu.selectedIndex - 7) <= 0) {
                                    target = 0;
                                }
                                rewardMenu.resetScroll(target);
                            }
                            break;
                        case 2:
                        case 56:
                            if (rewardMenu.selectedIndex < rewardMenu.itemCount - rewardMenu.itemCount % 7) {
                                int target;
                                if ((target = rewardMenu.selectedIndex + 7) >= rewardMenu.itemCount) {
                                    target = rewardMenu.itemCount - 1;
                                }
                                rewardMenu.resetScroll(target);
                            }
                            break;
                        default:
                            // A false result moves to state 46 but keeps rewardMenu non-null, because
                            // state 46 reads its returnState when it closes.
                            if (!rewardMenu.handleKey(key)) {
                                gameState = 46;
                            }
                            break;
                        }
                        // Shows the reward under the cursor; the size check skips this once no
                        // rewards are left.
                        if (rewardMenu != null && droppedItems.size() > 0) {
                            EquipmentInfo reward = (EquipmentInfo) droppedItems.elementAt(rewardMenu.selectedIndex);
                            reward.showText(100, 0);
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
                        if (soundPlayer != null) {
                            soundPlayer.play(-1);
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
                            self.logoImage = createImageSafe("/logo/logo8.png");
                        }
                    }
                    if (key == 6) {
                        gameState = 1;
                        self.logoImage = null;
                    }
                    break;
                case 31:
                    if (key == 6) {
                        openGameHostUrl();
                        gameState = 1;
                    }
                    if (key == 7) {
                        gameState = 1;
                    }
                    break;
                case 32:
                    // Both keys set gameState to -2 and call XMidlet.quit(); key 6 calls
                    // openGameHostUrl() first.
                    if (key == 6) {
                        openGameHostUrl();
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
                    if (self.collectMenu != null && !self.collectMenu.handleKey(key)) {
                        gameState = self.collectMenu.returnState;
                        self.collectMenu = null;
                    }
                    break;
                case 42:
                    // The script's choice menu: a selection lands in menuid (onMenuSelect).
                    if (choiceMenu != null) {
                        choiceMenu.handleKey(key);
                    }
                    break;
                case 43:
                    if (self.itemInfoPanel != null && !self.itemInfoPanel.handleKey(key)) {
                        gameState = self.itemInfoPanel.returnState;
                        self.itemInfoPanel = null;
                    }
                    break;
                case 46:
                    // Confirming queues /word.ms, which reopens the world map, and closes the
                    // reward menu that state 25 left open, also dropping the collect menu and the
                    // rewards not taken; key 7 goes back to the reward menu.
                    if (isConfirmKey(key)) {
                        loadScript("/word.ms");
                        sceneDirty = true;
                        gameState = rewardMenu.returnState;
                        rewardMenu = null;
                        self.collectMenu = null;
                        droppedItems.removeAllElements();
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
                            addDialog("\u539f\u5730\u590d\u6d3b\u6210\u529f", 30);
                            refillHero();
                            gameRunning = true;
                            players[0].invulnTime = 20;
                            sceneDirty = true;
                            gameState = prevState;
                        } else {
                            // Without the item the hero gets 1 HP, is no longer down, is placed at
                            // (1, 5) and "/0.ms" is loaded; key 7 takes the same route without the
                            // message.
                            players[0].hp = 1;
                            players[0].isDown = false;
                            sceneDirty = true;
                            addDialog("\u6ca1\u6709\u8be5\u7269\u54c1\uff01", 30);
                            self.startWipe(1, 5);
                            loadMode = 1;
                            loadScript("/0.ms");
                        }
                    }
                    if (key == 7) {
                        players[0].hp = 1;
                        players[0].isDown = false;
                        sceneDirty = true;
                        self.startWipe(1, 5);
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
                        sceneDirty = true;
                        break;
                    }
                default:
                    break;
                }
                keyHeld = false;
            }

            // Queued script lines run on the title (the start-up script declares the script
            // variables before a save is read), while a stage loads, in play and in the system
            // menu (its "back to the world map" loads /word.ms); other screens hold the script.
            if (gameState == 1 || gameState == 2 || gameState == 4 || gameState == 5) {
                runScript();
            }
            // Per-frame updates run only in states 2 and 5; every other state just repaints.
            switch (gameState) {
            case 2:
                {
                    // Held directions are read from the GameCanvas flags, not pendingKey. They
                    // count only when no events or scripts are pending, no dialog is open, input
                    // is unlocked, and the key handling above left gameState at 2.
                    if (dialogs.size() == 0 && scriptLines.size() == 0 && gameState == 2 && !dialogOpen && !inputLocked) {
                        Fighter hero = players[0];
                        GameScreen self = this;
                        switch (hero.action) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // With the codes used below (2 with right, 3 with left), pressing
                            // against the facing direction starts a slide toward the pressed side.
                            // This sets action 13 and resets its timers, speed and step
                            // counts.
                            if ((hero.faceDirection == 3 && GameCanvas.rightPressed || hero.faceDirection == 2 && GameCanvas.leftPressed) && !players[0].isDown) {
                                hero.action = 13;
                                hero.frameInSequence = 0;
                                hero.pushSpeed = 10;
                                if (GameCanvas.rightPressed) {
                                    hero.knockDirection = 2;
                                } else {
                                    hero.knockDirection = 3;
                                }
                                hero.jumpSpeed = 30;
                                hero.riseCounter = 0;
                                hero.groundCounter = 0;
                                hero.riseSteps = 3;
                                hero.groundLimit = 3;
                            }
                            break;
                        case 7:
                            // In action 7 a held direction only turns the hero.
                            if (GameCanvas.rightPressed) {
                                hero.cycleDirection(2);
                                break;
                            }
                            if (GameCanvas.leftPressed) {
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
                                if (GameCanvas.upPressed) {
                                    hero.cycleDirection(1);
                                    self.moveActor(hero, hero.faceDirection, true);
                                }
                                if (GameCanvas.downPressed) {
                                    hero.cycleDirection(0);
                                    self.moveActor(hero, hero.faceDirection, true);
                                }
                                if (GameCanvas.leftPressed) {
                                    hero.cycleDirection(3);
                                    self.moveActor(hero, hero.faceDirection, true);
                                }
                                if (GameCanvas.rightPressed) {
                                    hero.cycleDirection(2);
                                    self.moveActor(hero, hero.faceDirection, true);
                                }
                                // With no direction held there is nothing to slip around, so the
                                // corner check is skipped.
                                if (!GameCanvas.upPressed && !GameCanvas.downPressed && !GameCanvas.leftPressed && !GameCanvas.rightPressed) {
                                    break;
                                }
                                // When blocked, look for a free side to slip around the corner
                                int direction = -1;
                                int turn;
                                // If the facing way is open, no extra move is made. Otherwise the
                                // hero's tile is found and clamped to the map, so originX 320 with
                                // 16-pixel tiles and 20 columns uses column 19.
                                if (canMoveFrom(hero, hero.faceDirection)) {
                                    turn = -1;
                                } else {
                                    int col = hero.originX / tileWidth;
                                    int row = hero.originY / tileHeight;
                                    if (col >= mapCols) {
                                        col = mapCols - 1;
                                    }
                                    if (row >= mapRows) {
                                        row = mapRows - 1;
                                    }
                                    int firstBlocked = 0;
                                    int secondBlocked = 0;
                                    // Shifts the tile by one row or column according to
                                    // Fighter.opposite(faceDirection), then tests two pairs of layer
                                    // 0 cells for values above 0. When both pairs qualify, the
                                    // position inside the tile decides: with 16-pixel tiles,
                                    // originX 37 has offset 5, below 8, so direction 2.
                                    switch (Fighter.opposite(hero.faceDirection)) {
                                    case 0:
                                        row--;
                                        if (getMapTile(col + 1, row, 0) > 0 && getMapTile(col + 1, row + 1, 0) > 0) {
                                            firstBlocked = 1;
                                            direction = 2;
                                        }
                                        if (getMapTile(col - 1, row, 0) > 0 && getMapTile(col - 1, row + 1, 0) > 0) {
                                            secondBlocked = 1;
                                            direction = 3;
                                        }
                                        if (firstBlocked != 0 && secondBlocked != 0) {
                                            if (hero.originX % tileWidth < tileWidth / 2) {
                                                direction = 2;
                                                break;
                                            }
                                            direction = 3;
                                        }
                                        break;
                                    case 1:
                                        row++;
                                        if (getMapTile(col + 1, row, 0) > 0 && getMapTile(col + 1, row - 1, 0) > 0) {
                                            firstBlocked = 1;
                                            direction = 2;
                                        }
                                        if (getMapTile(col - 1, row, 0) > 0 && getMapTile(col - 1, row - 1, 0) > 0) {
                                            secondBlocked = 1;
                                            direction = 3;
                                        }
                                        if (firstBlocked != 0 && secondBlocked != 0) {
                                            if (hero.originX % tileWidth < tileWidth / 2) {
                                                direction = 2;
                                                break;
                                            }
                                            direction = 3;
                                        }
                                        break;
                                    case 2:
                                        col--;
                                        if (getMapTile(col, row + 1, 0) > 0 && getMapTile(col + 1, row + 1, 0) > 0) {
                                            firstBlocked = 1;
                                            direction = 0;
                                        }
                                        if (getMapTile(col, row - 1, 0) > 0 && getMapTile(col + 1, row - 1, 0) > 0) {
                                            secondBlocked = 1;
                                            direction = 1;
                                        }
                                        if (firstBlocked != 0 && secondBlocked != 0) {
                                            // The vertical cases use originY and put the exact
                                            // halfway point in the first choice (<=), unlike the
                                            // horizontal cases (<).
                                            if (hero.originY % tileHeight <= tileHeight / 2) {
                                                direction = 1;
                                                break;
                                            }
                                            direction = 0;
                                        }
                                        break;
                                    case 3:
                                        col++;
                                        if (getMapTile(col, row + 1, 0) > 0 && getMapTile(col - 1, row + 1, 0) > 0) {
                                            firstBlocked = 1;
                                            direction = 0;
                                        }
                                        if (getMapTile(col, row - 1, 0) > 0 && getMapTile(col - 1, row - 1, 0) > 0) {
                                            secondBlocked = 1;
                                            direction = 1;
                                        }
                                        if (firstBlocked != 0 && secondBlocked != 0) {
                                            if (hero.originY % tileHeight <= tileHeight / 2) {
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
                                if (turn != -1) {
                                    self.moveActor(hero, turn, true);
                                }
                                break;
                            }
                        }
                        // The fire flag takes the same handleKeyAction route as key 53, under the
                        // same conditions as directional input.
                        if (GameCanvas.firePressed) {
                            handleKeyAction(53);
                        }
                    }
                    // The hero's level-up check runs every frame in state 2, even while input is blocked.
                    levelUp(players[0], false);
                    // Queued spawns: {type, x, y, remaining}
                    if (spawnQueue.size() > 0 && spawningEnabled) {
                        int[] entry;
                        // An entry spawns when its counter equals 6 and is removed when it reaches
                        // 0. An entry queued with 6 spawns at once, then holds the queue for five
                        // more frames; a counter above 6 first counts down to 6.
                        if ((entry = (int[]) spawnQueue.elementAt(0))[3] == 6) {
                            Fighter enemy = new Fighter(entry[0]);
                            if (difficulty != 0) {
                                // Above difficulty 0, HP and max HP become 2*difficulty times the
                                // base, so at difficulty 3 a 50 HP enemy gets 300.
                                enemy.hp = enemy.maxHp = (difficulty << 1) * enemy.hp;
                            }
                            enemy.width = enemy.originX = entry[1];
                            enemy.height = enemy.originY = entry[2];
                            if (enemy.kind == 1) {
                                enemyCount++;
                            }
                            // active and hittable start false, and the spawn effect is handed
                            // the new enemy.
                            enemy.active = false;
                            enemy.hittable = false;
                            Sprite.spawn(23, enemy.originX, enemy.originY + 1, 1, enemy);
                            sprites.addElement(enemy);
                        }
                        entry[3]--;
                        if (entry[3] <= 0) {
                            spawnQueue.removeElementAt(0);
                        }
                    }
                    // Disabling spawns discards the whole queue instead of pausing it.
                    if (!spawningEnabled && spawnQueue.size() > 0) {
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

            // serviceRepaints blocks until the requested paint has finished, so the frame's
            // drawing is done before the timing wait starts.
            repaint();
            serviceRepaints();

            // Keep each frame at least 80 ms long
            while (System.currentTimeMillis() - frameStart < 80L) {
                // Busy-waits with yield instead of sleeping; a frame that already took 80 ms or
                // more goes straight into the next one.
                Thread.yield();
            }
        }
    }

    /**
     * Prints a debug line, followed by the detail when one is given.
     */
    private static void logMessage(String text, Object detail) {
        System.out.println(detail == null ? text : text + " " + detail);
    }
}
