/*
 * Runs the game's main screen: a canvas that is also the Runnable for its own thread, with most
 * game state kept in static fields so menus, map data, characters and caches are shared. The
 * static initializer sizes the fixed caches and sets defaults. The constructor then loads sound,
 * font, data tables and images, picks the starting gameState, runs loadData and starts the thread
 * on this object. Images and binary resources go through caches keyed by path, so asking for the
 * same path again returns the stored object. Text is drawn and measured with a bitmap font when
 * one loaded, and with the platform font otherwise. Pointer drags clear the directional key flags
 * before handlePointer sees them.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int cameraOffsetX = -10;

	/**
	 * The shown code passes this list only to mainMenu in initMainMenu, as the title menu's items.
	 */
	private static String[] pauseMenuItems = { "\u5f00\u59cb\u6e38\u620f",
			"\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
			"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
			"\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };

	private static String[] characterMenuItems = { "\u72b6\u6001", "\u7269\u54c1",
			"\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf" };

	private static String[] systemMenuItems = { "\u8fd4\u56de\u6e38\u620f",
			"\u8fd4\u56de\u5927\u5730\u56fe", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
			"\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355" };
	private static Menu mainMenu;
	private static Menu characterMenu;
	private static Menu itemMenu;
	private static Menu skillMenu;
	private static Menu questMenu;
	private static Menu systemMenu;
	private static Menu settingsMenu;
	private static Menu confirmMenu;
	private static Menu difficultyMenu;
	private static ScrollTextPanel creditsText;
	private static ScrollTextPanel gonglueText;
	private ScrollTextPanel logoDisplay;
	private ScrollText scrollText;
	private static Image overlayImage;
	private static Image numImage1;
	private static Image numImage3;
	private Image[] brImages;
	private Image[] logoImages;
	private Image musicImage;
	private Image mainMenuBackground;
	private Image frameImage;
	private static Vector characters = new Vector();
	/**
	 * Index 0 is skipped by findInteractable, which scans from 1 upward; entries whose spriteKind
	 * is 0 are cast to GameCharacter there.
	 */
	static Vector sprites;
	private static Vector skillEffects;
	private static Vector items;
	private static Vector skills;
	private static Vector tasks;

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
	private int counter = 0;
	/**
	 * The constructor sets 0 when logo images are built and -1 otherwise, initMainMenu sets 1, and
	 * drawReturnMenuDialog draws only while it is 35.
	 */
	static byte gameState;
	private static byte skillIndex;
	static int stateTimer;
	/**
	 * Three entries; findInteractable treats index 0 as the hero.
	 */
	static GameCharacter[] characterList;
	static Equipment[] accessories;
	static int lastMusic;
	private static int[] slotValues;
	private static String currentText;
	private static int textIndex;
	private static String scriptPath;
	private static String currentScriptPath;
	static boolean loading;
	static int volume;
	private static SoundPlayer soundPlayer;
	static int cameraX;
	static int cameraY;
	static AnimSprite frameSprite;
	static AnimSprite confirmSprite;
	private static AnimSprite cursorSprite;
	private AnimSprite mainMenuSprite;
	private AnimSprite titleSprite;
	private GameLogic gameLogic = new GameLogic();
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
	private static int interactTarget;
	/**
	 * Pointer position that isPointInRect tests against, instead of taking a point as arguments.
	 */
	private static int pointerX2;
	private static int pointerY2;
	private int holdTime;
	private static boolean paused;
	private static int waitTimer;
	static int score;
	private static boolean soundMuted;
	private int scrollOffset;
	private boolean needsRepaint;
	static boolean inBattle;
	int elapsed;
	static byte difficulty;
	static byte chapter;
	static byte stage;
	static byte level;
	static int mapX;
	static int mapY;
	static int mapIndex;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	static int playTime;
	ItemStats[] skillSlots;
	private int[] skillCooldowns;
	private int skillCursor;
	private int skillScroll;
	/**
	 * Three slots, but the constructor fills only indices 0 and 1.
	 */
	private static AnimSprite[] hintSprites;
	private static Image shadowImage;
	private static Image arrowImage;
	private static byte dialogIndex;
	private static byte dialogCapacity;
	private static String[] dialogKeys;
	private static String[][] dialogLines;
	private static int[] flags;
	private boolean showHelp;
	static int comboCount;
	private int helpPage;
	private int helpPageCount;
	private int[] helpIndices;
	private boolean helpLoaded;
	private byte settingIndex;
	private byte lastSettingIndex = -1;
	private static boolean vibrationOn;
	private static int shakeX;
	private static int shakeY;
	private static byte speedLevel;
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
	static GameCharacter target;
	private int boxX = 10;
	private int boxY = 67;
	private int boxWidth = 200;
	static int rewardExp;
	private static int rewardGold;
	static int[] stageCounts;
	private static String inputText;
	private static char[] numberChars;
	private static int[] charWidths;
	private static char[] markupChars;
	static int[] textColors;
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
	static int cursorX;
	static int cursorY;
	private static int scrollX;
	private static int scrollY;
	private boolean firstFrame = true;
	private ScriptRunner scriptRunner;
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
	private static Vector mapObjects;
	private static byte[] mapTiles;
	private static byte[][] groundLayer;
	private static byte[][] objectLayer;
	private static byte[][] collisionLayer;
	private static byte[][] eventLayer;
	private static byte[] tileFlags;
	private static int tileCount;
	private static Vector triggers;
	private static boolean[] triggerStates;
	private AnimSprite[] weatherSprites;
	private int[] weatherOffsets;
	private static int mapWidth;
	private static int mapHeight;
	private byte difficultyCursor;
	private static byte[] saveData;
	private String[] difficultyNames = { "\u3010\u7b80\u5355\u7ea7\u522b\u3011", "\u3010\u6311\u6218\u7ea7\u522b\u3011",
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
	private int[][] worldMapPositions = { { 80, 305 }, { 125, 280 }, { 180, 245 }, { 85, 165 }, { 180, 135 },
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
	 * Six names, aligned by index with areaDescriptions and worldMapPositions.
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
	private Menu shopMenu;
	private Vector shopItems = new Vector();
	private int shopScroll;
	private static int questIndex;
	private static int questCount;
	private static boolean questUpdated;
	private static int questTimer;
	private int selectedItem = -1;
	public static int offsetX;
	public static int offsetY;
	private Menu forgeMenu;
	private Menu buyMenu;
	private Menu sellMenu;
	private static Vector droppedItems;
	private static Vector pickupMessages;
	private static int lastPickup;
	/**
	 * Sorted ascending with gaps, so a position in this array is not the id itself.
	 */
	private int[] itemIds = { 0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 35, 36, 38, 39, 41, 42, 43, 47, 48, 49, 50, 51, 54,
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
	private boolean resultShown;
	private int resultTimer;
	private static int rankValue;
	private static int rankBonus;
	private boolean levelUp;
	private int levelUpTimer;
	private Vector messageQueue = new Vector();
	private String currentMessage;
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
		new Vector();
		sprites = new Vector();
		skillEffects = new Vector();
		items = new Vector();
		skills = new Vector();
		tasks = new Vector();
		cacheCapacity = 40;
		imageNames = new String[40];
		imageCache = new Image[cacheCapacity];
		// The assignment inside the size expression sets resourceCapacity to 40 and sizes the
		// array in one step.
		resourceNames = new String[resourceCapacity = cacheCapacity];
		resourceCache = new ResourceLoader[resourceCapacity];
		characterList = new GameCharacter[3];
		accessories = new Equipment[1];
		lastMusic = -1;
		scriptPath = "/1.ms";
		currentScriptPath = "/1.ms";
		volume = 100;
		interactTarget = -1;
		soundMuted = false;
		hintSprites = new AnimSprite[3];
		// Dialog keys and dialog lines get the same capacity of 40 through the same embedded
		// assignment.
		dialogKeys = new String[dialogCapacity = cacheCapacity];
		dialogLines = new String[dialogCapacity][];
		flags = new int[10];
		speedLevel = 1;
		stageCounts = new int[] { 1, 1, 1, 2, 8, 9 };
		inputText = "";
		numberChars = "0".toCharArray();
		markupChars = new char[] { '{', '}', '\t' };
		textColors = new int[] { 16739328, 851712, 16773120, 16773120, 16711680, 15395559, 9551817, 9469116,
				16646383, 16691200, 7863838, 11693054, 6804973, 11439787, 13875617, 6672368, 16247808, 9803157 };
		mapObjects = new Vector();
		triggers = new Vector();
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
	 * then is the thread started. The static tables such as GameCharacter.statsTable are assigned
	 * here, so each new instance reloads them.
	 */
	public GameScreen() {
		(soundPlayer = new SoundPlayer("/g+.mid")).player
				.setLoopCount(1);
		// If the font file yielded no character widths, the bitmap font is dropped, so drawing and
		// measuring both use the platform font.
		if ((bitmapFont = new BitmapFont("/font.bin")) != null) {
			if (BitmapFont.widths == null) {
				bitmapFont = null;
			}
		}
		numImage1 = loadImage("/num-1.png");
		numImage3 = loadImage("/num-3.png");
		hintSprites[0] = new AnimSprite("/sji2.png", "/sji2.act", 1);
		hintSprites[1] = new AnimSprite("/sji1.png",
				"/sji1.act", 1);
		loadCreditsText("/a.ms");
		new DataTable("/buy.dat");
		this.npcTable = new DataTable("/gamenpc.dat");
		GameCharacter.statsTable = new DataTable("/sprite.dat");
		Effect.effectsTable = new DataTable("/exception.dat");
		Equipment.initDatabase("/goods.dat");
		ItemStats.database = new DataTable("/skill.dat");
		// Four skill slots, each built from its own index 0 to 3, with a cooldown array of the
		// same length.
		this.skillSlots = new ItemStats[4];
		this.skillCooldowns = new int[4];
		for (int i = 0; i < this.skillSlots.length; i++) {
			this.skillSlots[i] = new ItemStats(i);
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
		Thread thread;
		(thread = new Thread(this)).start();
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
		url = "http://portal.example/gamecms/go/jpgd";
		try {
			((MIDlet) XMidlet.instance).platformRequest(url);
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
			BitmapFont fontRef = bitmapFont;
			int offset = 0;
			for (int i = 0; i < text.length(); ++i) {
				char ch = text.charAt(i);
				fontRef.drawChar(graphics, ch, x + offset, y);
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
	 * True for any value below 4, negatives included; 4 and above give false.
	 */
	public static boolean isBasicLevel(int value) {
		if (value < 4) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the fire flag and the four direction flags shared on GameCanvas, so no key stays held
	 * after a reset or a pointer drag.
	 */
	private static void resetGameFlags() {
		GameCanvas.keyFire = false;
		GameCanvas.keyRight = false;
		GameCanvas.keyLeft = false;
		GameCanvas.keyDown = false;
		GameCanvas.keyUp = false;
	}

	/**
	 * Builds the title menu with its frame, border and cursor hidden, and loads its background
	 * only while that is null, using a larger image on one device model. Rows are set 25 pixels
	 * high, starting 45 pixels above the screen bottom. It then starts the menu music and moves
	 * gameState to 1. The menu and its sprite are rebuilt on every call.
	 */
	private void initMainMenu() {
		(mainMenu = new Menu(0, 0, null, pauseMenuItems, 1)).showFrame = false;
		mainMenu.showBorder = false;
		mainMenu.showCursor = false;
		if (this.mainMenuBackground == null) {
			if (isModel("E62")) {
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
	 * Clears interactTarget, then passes rectsOverlap two boxes. The hero's box is 32 by 32, with
	 * its corner 16 pixels left of and above the hero's screen right and bottom. Each sprite's box
	 * is 16 by 16, placed 8 left and 14 up from its right and bottom. Sprites are checked from
	 * index 1, and only characters of kind 3 or 4. The first match is stored and ends the scan. A
	 * kind 3 match whose scriptKey differs from one fixed name is turned using the hero's facingX
	 * and shows that key as a speech bubble.
	 */
	private void findInteractable() {
		interactTarget = -1;
		int heroX = characterList[0].getScreenRight() - 16;
		int heroY = characterList[0].getScreenBottom() - 16;

		for (int i = 1; i < sprites.size(); ++i) {
			AnimSprite sprite;
			GameCharacter character;
			if ((sprite = (AnimSprite) sprites.elementAt(i)).spriteKind == 0 && ((character = (GameCharacter) sprite).kind == 3 || character.kind == 4) && rectsOverlap(heroX, heroY, 32, 32, character.getScreenRight() - 8, character.getScreenBottom() - 8 - 6, 16, 16)) {
				interactTarget = i;
				if (character.kind == 3 && !character.scriptKey.equals("\u540d\u79f0")) {
					faceDirection(character, characterList[0].facingX);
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
		if (pointerX2 >= x && pointerX2 <= x + width && pointerY2 >= y && pointerY2 <= y + height) {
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
		handlePointer(x, y);
	}

	/**
	 * Passes the point straight on without clearing key flags, unlike pointerDragged.
	 */
	public final void pointerPressed(int x, int y) {
		handlePointer(x, y);
	}
}
