/*
 * Runs one line of the game's script language against shared game state. runCommand takes the
 * three-digit code at the front of a command and reads its comma-separated arguments through
 * intArg, strArg and boolArg; depending on the code it moves actors, edits variables, opens menus
 * and messages, or loads a map. Most state lives in static fields, so a command from one actor's
 * script changes what every other part of the screen sees. Commands that must finish before the
 * script goes on set waitFlag to 1, and those that open a menu or message first save gameState
 * into previousState. Map loading reads a binary resource through shared read helpers in a fixed
 * order: header, two tile layers, events, then objects.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static, so a command run from any script changes one shared game state. Instance
 * fields hold per-screen values such as queued dialogs, message text and shop state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int initialOffset = -10;
    private static String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u5927\u5730\u56fe",
            "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
            "\u56de\u4e3b\u83dc\u5355"};
    private static SelectMenu mainMenu;
    private static SelectMenu pauseMenu;
    private static SelectMenu settingsMenu;
    private static SelectMenu saveMenu;
    private static SelectMenu itemMenu;
    private static SelectMenu shopMenu;
    /**
     * Rebuilt by command 80 on every use; its returnState keeps the state to go back to after
     * state 42.
     */
    private static SelectMenu choiceMenu;
    private static SelectMenu confirmMenu;
    private static StatusPanel statusPanel;
    private GameData gameData;
    private static Image tileImage;
    private static Image backgroundImage;
    private static Image frameImage;
    private Image[] iconImages;
    private Image portraitImage;
    private Image overlayImage;
    /**
     * Holds sprites of several kinds. Only elements whose kind is 0 are cast to Fighter, as the
     * loop in command 74 shows. Command 3 appends spawned fighters here.
     */
    static Vector actors;
    /**
     * Lines of the running global script, indexed by scriptPos. Command 4 scans it to skip a block
     * and command 23 empties it.
     */
    private static Vector scriptLines;
    /**
     * ScriptEntry name and value pairs queued by command 7; runCommand only appends to it.
     */
    private static Vector pendingScripts;
    private static Vector effectList;
    private static byte menuIndex;
    private static byte menuOffset;
    private static String[] labels;
    private static Image[] faceImages;
    private static byte selectedHero;
    private static Particle[] particles;
    /**
     * Screen state code. runCommand sets 5 on a scene change, 15 for a message box, 22 for a shop,
     * 42 for a choice menu and 48 for the game menu.
     */
    static byte gameState;
    /**
     * State to return to, saved before entering 15, 22 or 48. The message command saves it only
     * when not already in 15, so stacked messages keep the state from before the first one.
     */
    private static byte previousState;
    static int tick;
    /**
     * heroes[0] is the hero that the jump, dash, face-toward and key commands refer to, mostly
     * through its posX. Command 18 indexes this array with a script value, so that value must be
     * within its length.
     */
    static Fighter[] heroes;
    private static int[] values;
    private static String sceneName;
    private static int sceneCounter;
    private static String titleText;
    private static String subtitleText;
    static boolean paused;
    static int timer;
    private static HintBox hintBox;
    /**
     * Set outright by command 26 and lowered by command 49, which clamps the result at 0.
     */
    static int gold;
    /**
     * Counts fighters of type 1 spawned by command 3; command 9 resets it to 0 on a scene change.
     */
    static int enemyCount;
    /**
     * Created on first use by command 107 and kept after that.
     */
    static AnimatedSprite cursorAnim;
    static AnimatedSprite gameMenuAnim;
    private AnimatedSprite leftAnim;
    private AnimatedSprite rightAnim;
    private LevelInfo levelInfo = new LevelInfo();
    private Image[] numberImages;
    private Image logoImage;
    private int logoFrame;
    private int speedLevel = 1;
    static int score;
    private static boolean skipEnabled;
    private boolean fastMode;
    /**
     * True while an actor grips a type 0 fighter; set by command 74 and cleared by command 75.
     */
    static boolean holdingActor;
    int comboCount;
    static byte difficulty;
    static byte soundLevel;
    static byte musicLevel;
    static byte vibration;
    static int level;
    private int levelTime;
    static int maxLevel;
    Slot[] slots;
    private int slotIndex;
    private static AnimatedSprite[] effectAnims;
    private static Image arrowImage;
    private static Image cursorImage;
    private static String[] tips;
    private static int[] tipIndexes;
    static int stage;
    private int stageTime;
    /**
     * Flash state set by command 91: colour, duration and a step, where a step of 0 is stored as
     * 1.
     */
    private static boolean flashActive;
    private static int flashColor;
    private static int flashDuration;
    private static byte flashStep;
    /**
     * Loaded on first use by command 93; its width sets the starting arrow offset for non-zero
     * directions.
     */
    private Image arrowHint;
    private boolean arrowVisible;
    private int arrowOffset;
    private byte arrowDirection;
    /**
     * Loaded on first use by command 82; helpVisible decides whether it is shown, and argument -1
     * hides it.
     */
    private static AnimatedSprite helpAnim;
    private static boolean helpVisible;
    static Fighter target;
    /**
     * Set to 1 by commands that must complete before the script continues: dialog lines, waiting
     * moves, shakes, waiting messages, choice menus and openDialog.
     */
    static int waitFlag;
    /**
     * Position in scriptLines for commands run without an actor. Command 4 advances it past a
     * skipped block and command 23 resets it to 0.
     */
    private static int scriptPos;
    static int[] pointsX;
    static int[] pointsY;
    private int descriptionIndex = 0;
    private String[] descriptionLines;
    /**
     * Tile size in pixels, read as bytes from the map header by command 2. Cell centres come from
     * it, for example column 5 of 16-pixel tiles has its centre at x 88.
     */
    static int tileWidth;
    static int tileHeight;
    /**
     * Screen size divided by tile size plus one, cast to byte; set on each map load.
     */
    private static int visibleCols;
    private static int visibleRows;
    /**
     * Some commands add viewX as it is and others add Math.abs(viewX) when turning a screen
     * position into a map position.
     */
    static int viewX;
    static int viewY;
    /**
     * Map size in tiles from the header. A cell index splits as column = cell % mapCols and row =
     * cell / mapCols.
     */
    private static int mapRows;
    private static int mapCols;
    /**
     * When true, every map load builds a new TileMap from the layers.
     */
    private boolean mapEnabled = true;
    /**
     * Replaced on each map load while mapEnabled is true.
     */
    private TileMap tileMap;
    private int shopId;
    private int currentShopId;
    private boolean shopOpen;
    /**
     * Tile bytes stored row by row as [row][col]; the object layer below has the same shape and is
     * read right after this one.
     */
    private static byte[][] groundLayer;
    private static byte[][] objectLayer;
    /**
     * Raw bytes of the map being parsed; set to null after a successful parse.
     */
    private static byte[] mapData;
    /**
     * Read position into mapData; command 2 resets it to 0 before reading a new map.
     */
    private static int mapDataPos;
    /**
     * One entry per map event: a two-string array of the cell index and the event text, both as
     * strings.
     */
    private static Vector mapEvents;
    /**
     * One flag per event of the current map, sized from the event count.
     */
    private static boolean[] eventFlags;
    private boolean cutscene;
    private boolean hudVisible;
    private int viewMode;
    /**
     * Colour as 0xRRGGBB set by command 35, or -1; command 35 leaves it unchanged for values other
     * than -1 to 2.
     */
    private int fadeColor = -1;
    /**
     * Set by commands 58 and 67, and cleared when a shop or the game menu opens.
     */
    static boolean inputBlocked;
    /**
     * Command 55 sets shakeLength, 6 when its argument is 0 or less, turns shaking on and resets
     * shakeTime to 0.
     */
    private int shakeTime;
    private int shakeLength;
    private boolean shaking;
    private int weather;
    /**
     * Nesting depth used by the global block skip in command 4; the scan stops at an end line
     * where it equals blockTarget.
     */
    private static int blockDepth;
    private static int blockTarget;
    /**
     * DialogLine objects queued by command 1; command 36 calls clearDialogs.
     */
    private Vector dialogs = new Vector<>();
    /**
     * Name for the next dialog line. Command 1 clears it after each line so that a name never
     * carries over to the next one.
     */
    private String speakerName;
    /**
     * Message text split on '/' by command 68 to fit the screen width minus textMargin.
     */
    private String[] messageLines;
    private int messageX;
    private int messageScroll;
    private int messageY;
    private boolean messageWait;
    private byte messageStyle;
    private int gameMenuIndex;
    private AnimatedSprite bossAnim;
    private AnimatedSprite portraitAnim;
    private AnimatedSprite effectAnim;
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
                        if ((target = intArg(command, 1, actor)) != 9898998) {
                            if (target <= 0) {
                                actor.setDirection(3);
                                break;
                            }
                        } else if (actor.dir == 2) {
                            actor.setDirection(3);
                            break;
                        }
                        actor.setDirection(2);
                        return;
                    }
                    // The result of findActor is used at once, so argument 1 must name an existing
                    // actor.
                    findActor(intArg(command, 1, actor)).setDirection(Fighter.opposite(intArg(command, 2, actor)));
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
                            // Each '+' in the text is stored as '|' in the DialogLine.
                            String text = replaceChar(strArg(command, 1), '+', "|");
                            DialogLine line = new DialogLine(text);
                            dialogs.addElement(line);
                            speakerName = null;
                            waitFlag = 1;
                            return;
                        }
                        String speaker;
                        int speakerId;
                        // A numeric speaker argument is an id, looked up below in column 0 of
                        // Fighter.table. A non-numeric one is the name itself, and the id becomes
                        // 0. Example: "001,Guide,Hi" shows the name Guide.
                        if ((speakerId = parseInt(speaker = strArg(command, 1))) == 9898998) {
                            speakerName = speaker;
                            speakerId = 0;
                        }
                        String text = strArg(command, 2);
                        int thirdArg = intArg(command, 3, actor);
                        int fourthArg = intArg(command, 4, actor);
                        // The name is null here only when the speaker argument was numeric,
                        // because speakerName is cleared at the end of every dialog command.
                        if (speakerName == null) {
                            speakerName = Fighter.table.getText(0, speakerId);
                        }
                        String shownText = replaceChar(text, '+', "|");
                        DialogLine line;
                        // If the table has no text for the id, the line is shown without a
                        // speaker. Argument 4 is passed before argument 3 to the DialogLine
                        // constructor.
                        if (speakerName == null) {
                            line = new DialogLine(shownText);
                        } else {
                            line = new DialogLine(speakerName, shownText, fourthArg, thirdArg);
                        }
                        dialogs.addElement(line);
                        speakerName = null;
                        waitFlag = 1;
                        return;
                    }
                // Loads a map. Argument 1 names the resource, so "002,3,t" reads "/map3", and
                // argument 2 names the tile image. The old layers, events and read position are
                // cleared first so that nothing from the previous map remains.
                case 2:
                    {
                        String mapName = strArg(command, 1);
                        String tileName = strArg(command, 2);
                        String path = new StringBuffer().append("/map").append(mapName).toString();
                        tileImage = null;
                        groundLayer = null;
                        // The read helpers below take no source argument; they depend on mapData
                        // and on this position starting at 0.
                        mapDataPos = 0;
                        mapEvents.removeAllElements();
                        groundLayer = null;
                        objectLayer = null;
                        tileImage = loadTileImage(tileName);
                        try {
                            // A null resource skips parsing, but the tile map and view below are
                            // still rebuilt from the cleared layers.
                            if ((mapData = readResource(path)) != null) {
                                // Two header shorts and a string are read only to step past them.
                                // The reads must follow the file's field order exactly, because
                                // each one moves the shared position.
                                readShort();
                                readShort();
                                readString();
                                mapRows = readShort();
                                mapCols = readShort();
                                tileWidth = readByte();
                                tileHeight = readByte();
                                // The +1 leaves room for a tile that is only partly on screen: a
                                // 240-pixel width with 16-pixel tiles gives 16. A tile size of 0
                                // throws here and ends parsing in the catch below.
                                visibleCols = (byte) (GameCanvas.screenWidth / tileWidth + 1);
                                visibleRows = (byte) (GameCanvas.screenHeight / tileHeight + 1);
                                // Each layer is rows times columns bytes, stored row by row, with
                                // the ground layer first.
                                groundLayer = new byte[mapRows][mapCols];
                                objectLayer = new byte[mapRows][mapCols];
                                for (int row = 0; row < mapRows; row++) {
                                    for (int col = 0; col < mapCols; col++) {
                                        groundLayer[row][col] = readByte();
                                    }
                                }
                                for (int row = 0; row < mapRows; row++) {
                                    for (int col = 0; col < mapCols; col++) {
                                        objectLayer[row][col] = readByte();
                                    }
                                }
                                short eventCount;
                                // Each event is a cell index short followed by its text;
                                // eventFlags gets one slot per event.
                                eventFlags = new boolean[eventCount = readShort()];
                                for (int i = 0; i < eventCount; i++) {
                                    short cell = readShort();
                                    String event = readString();
                                    String[] entry = {new StringBuffer().append("").append(cell).toString(),
                                            new StringBuffer().append("").append(event).toString()};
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
                                            spawnObject(30, cell % mapCols * tileWidth + tileWidth / 2,
                                                    cell / mapCols * tileHeight + tileHeight / 2, 0, false);
                                        } else if (side.endsWith("1") && hasNodeBelow() || side.endsWith("2") && hasNodeAbove()) {
                                            int leftX = (cell % mapCols - 1) * tileWidth + tileWidth / 2;
                                            int rightX = (cell % mapCols + 1) * tileWidth + tileWidth / 2;
                                            int rowY = cell / mapCols * tileHeight + tileHeight / 2;
                                            if (!hasObjectAt(leftX, rowY)) {
                                                spawnObject(4, leftX, rowY, 0, false);
                                            }
                                            if (!hasObjectAt(rightX, rowY)) {
                                                spawnObject(4, rightX, rowY, 0, false);
                                            }
                                            spawnObject(30, leftX + tileWidth, rowY, 0, true);
                                        } else if (side.endsWith("3") && hasNodeLeft() || side.endsWith("4") && hasNodeRight()) {
                                            int colX = cell % mapCols * tileWidth + tileWidth / 2;
                                            int topY = (cell - mapCols) / mapCols * tileHeight + 25;
                                            int bottomY = (cell + mapCols) / mapCols * tileHeight + 7;
                                            if (!hasObjectAt(colX, topY)) {
                                                spawnObject(4, colX, topY, 0, false);
                                            }
                                            if (!hasObjectAt(colX, bottomY)) {
                                                spawnObject(4, colX, bottomY, 0, false);
                                            }
                                            spawnObject(30, colX, topY + mapCols, 0, true);
                                        }
                                    }
                                }
                                // Objects follow the events: x and y shorts, then one text whose
                                // '+'-separated fields describe the object. A numeric first field
                                // is a type id; anything else becomes a named trigger.
                                short objectCount = readShort();
                                for (int i = 0; i < objectCount; i++) {
                                    short objectX = readShort();
                                    short objectY = readShort();
                                    String[] fields;
                                    int objectId = parseInt((fields = splitText(readString(), 9999, '+'))[0]);
                                    int param = 0;
                                    // fields[1], when present, is the parameter passed to spawned
                                    // objects and triggers.
                                    if (fields.length > 1) {
                                        param = parseInt(fields[1]);
                                    }
                                    if (objectId != 9898998) {
                                        // Types whose column 1 in Fighter.table is 4 become boxes.
                                        // fields[1] is the flag id, fields[2] the content and
                                        // fields[3] the count, each 0 or empty when missing. A box
                                        // starts at direction 0 and is set to 1 while its flag is
                                        // unset.
                                        if (Fighter.table.getValue(objectId, 1) == 4) {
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
                                            box.posX = box.homeX;
                                            box.posY = box.homeY;
                                            box.dir = 0;
                                            box.flagId = flagId;
                                            box.content = content;
                                            box.contentCount = count;
                                            if (getFlag(flagId) == 0) {
                                                box.dir = 1;
                                            }
                                        } else {
                                            spawnObject(objectId, objectX, objectY, param, false);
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
                                        addTrigger(name, objectX, objectY, param, script, talk, range);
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
                        // Builds a new TileMap sized to the screen on every load, using the
                        // current tile width.
                        if (mapEnabled) {
                            tileMap = new TileMap(GameCanvas.screenWidth, GameCanvas.screenHeight, tileWidth);
                            tileMap.setTiles(tileImage, groundLayer, objectLayer);
                        }
                        // The view is refreshed in the current viewMode after every load, even a
                        // failed one.
                        updateView(false, viewMode);
                        return;
                    }
                // Spawns a fighter from arguments 1 to 4: type, x, y and facing. Arguments 5 to 7
                // are read but their values are dropped. Home and current position both start at
                // (x, y).
                case 3:
                    {
                        int typeId = intArg(command, 1, actor);
                        int x = intArg(command, 2, actor);
                        int y = intArg(command, 3, actor);
                        int facing = intArg(command, 4, actor);
                        intArg(command, 5, actor);
                        intArg(command, 6, actor);
                        intArg(command, 7, actor);
                        Fighter spawned;
                        // Type 1 fighters add to enemyCount.
                        if ((spawned = new Fighter(typeId)).type == 1) {
                            enemyCount++;
                        }
                        spawned.posX = x;
                        spawned.homeX = x;
                        spawned.posY = y;
                        spawned.homeY = y;
                        // A spawn issued by a running actor copies that actor's hp and mp.
                        if (actor != null) {
                            spawned.hp = actor.hp;
                            spawned.mp = actor.mp;
                        }
                        // For type 6 the fourth argument is stored as the variant instead of the
                        // direction.
                        if (spawned.type == 6) {
                            spawned.variant = (byte) facing;
                        } else {
                            spawned.dir = (byte) facing;
                        }
                        actors.addElement(spawned);
                        return;
                    }
                // Opens a conditional block. A true condition breaks out, and the script simply
                // runs on into the block. A false one moves the script position to the matching
                // 005 line. Command 5 itself does nothing and only marks the block end.
                case 4:
                    {
                        // When the condition fails, skips forward to the matching block end.
                        if (actor != null) {
                            if (!checkCondition(strArg(command, 1), actor)) {
                                // Steps past the 004 line unless it is already the last one.
                                if (actor.scriptPos < actor.script.length - 1) {
                                    actor.scriptPos++;
                                }
                                for (int pos = actor.scriptPos; pos < actor.script.length; pos++) {
                                    String line;
                                    int lineCode = parseInt((line = actor.script[actor.scriptPos]).substring(0, 3));
                                    if (parseInt(line.substring(0, 3)) == 4) {
                                        actor.blockDepth++;
                                    }
                                    if (lineCode == 5) {
                                        if (actor.blockDepth > 0) {
                                            actor.blockDepth--;
                                        }
                                        if (actor.blockDepth == actor.blockTarget) {
                                            return;
                                        }
                                        actor.scriptPos++;
                                    } else {
                                        actor.scriptPos++;
                                    }
                                }
                            }
                            return;
                        }
                        // The same scan runs over the global scriptLines and scriptPos for
                        // commands run without an actor. If no end is found, scriptPos ends equal
                        // to the number of lines.
                        if (!checkCondition(strArg(command, 1), null)) {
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
                        int operation = intArg(command, 3, actor);
                        int result = intArg(command, 2, actor);
                        switch (operation) {
                            case 1:
                                result = getVar(strArg(command, 1)) + result;
                                break;
                            case 2:
                                result = getVar(strArg(command, 1)) - result;
                                break;
                            case 3:
                                result = getVar(strArg(command, 2));
                                break;
                            case 4:
                                result = getVar(strArg(command, 1)) + getVar(strArg(command, 2));
                                break;
                            default:
                                break;
                        }
                        setVar(strArg(command, 1), result);
                        return;
                    }
                // Queues a name and a value as a ScriptEntry; nothing runs at this point.
                case 7:
                    {
                        String name = strArg(command, 1);
                        int value = intArg(command, 2, actor);
                        ScriptEntry entry;
                        (entry = new ScriptEntry()).name = name;
                        entry.value = value;
                        pendingScripts.addElement(entry);
                        return;
                    }
                case 8:
                    queueJump(intArg(command, 1, actor));
                    return;
                // Changes scene: stores the name, enters state 5 and picks one of
                // skillDescriptions, split to the screen width minus 30. The clamp keeps the index
                // below the array length. Boss, end, cutscene and fast modes, the enemy count and
                // the cached animations are reset, the HUD is shown, and a jump to 3 is queued.
                case 9:
                    {
                        sceneName = strArg(command, 1);
                        gameState = 5;
                        descriptionIndex = randomInt(0, skillDescriptions.length);
                        if (descriptionIndex >= skillDescriptions.length) {
                            descriptionIndex = skillDescriptions.length - 1;
                        }
                        descriptionLines = splitText(skillDescriptions[descriptionIndex], GameCanvas.screenWidth - 30, '\n');
                        resetStage();
                        resetHud();
                        bossMode = false;
                        hudVisible = true;
                        endMode = false;
                        cutscene = false;
                        fastMode = false;
                        enemyCount = 0;
                        bossAnim = null;
                        portraitAnim = null;
                        effectAnim = null;
                        helpAnim = null;
                        overlayImage = null;
                        // The first hero's counter is reset only when that hero exists.
                        if (heroes[0] != null) {
                            heroes[0].counter = 0;
                        }
                        queueJump(3);
                        return;
                    }
                case 10:
                    restartStage();
                    return;
                case 11:
                    runScript(strArg(command, 1));
                    return;
                // Walks the actor numbered by argument 1 toward (argument 2, argument 3).
                // moveActor sets its speeds, and if both are 0 nothing else happens. Otherwise the
                // actor walks with argument 4 as its arrival action, and a true argument 5 makes
                // the script wait.
                case 12:
                    {
                        Fighter mover = findActor(intArg(command, 1, actor));
                        moveActor(mover, intArg(command, 2, actor), intArg(command, 3, actor));
                        if (mover.speedX == 0 && mover.speedY == 0) {
                            break;
                        }
                        mover.walking = true;
                        mover.arrivalAction = (byte) intArg(command, 4, (Fighter) null);
                        if (boolArg(command, 5)) {
                            waitFlag = 1;
                            return;
                        }
                        break;
                    }
                case 13:
                    moveView(intArg(command, 1, actor), intArg(command, 2, actor), intArg(command, 3, actor));
                    return;
                case 14:
                    showBanner(strArg(command, 1));
                    return;
                case 15:
                    showMessageAt(strArg(command, 1), intArg(command, 2, actor), intArg(command, 3, actor));
                    return;
                case 16:
                    addItem(strArg(command, 1), intArg(command, 2, actor));
                    return;
                case 17:
                    setPlayerStat(intArg(command, 1, actor), intArg(command, 2, actor));
                    return;
                // Locks the hero at index argument 1 when argument 2 is 0, and unlocks it
                // otherwise.
                case 18:
                    {
                        int index = intArg(command, 1, actor);
                        int flag = intArg(command, 2, actor);
                        if (flag == 0) {
                            heroes[index].locked = true;
                            break;
                        }
                        heroes[index].locked = false;
                        return;
                    }
                case 19:
                    weather = intArg(command, 1, actor);
                    return;
                case 20:
                    return;
                // Only the exact text "true" turns the cutscene on, which also calls
                // updateControls(false); any other value turns it off.
                case 21:
                    {
                        String value = strArg(command, 1);
                        cutscene = false;
                        if (value.equals("true")) {
                            cutscene = true;
                            updateControls(false);
                        }
                        return;
                    }
                case 22:
                    changeActor(intArg(command, 1, actor), intArg(command, 2, actor));
                    return;
                // Clears the global script and its position; when an actor runs this command, that
                // actor's script is reset too.
                case 23:
                    scriptPos = 0;
                    scriptLines.removeAllElements();
                    if (actor != null) {
                        actor.resetScript();
                        return;
                    }
                    break;
                case 25:
                    {
                        // Argument 1 is read but its value is not used.
                        intArg(command, 1, actor);
                        resetEffects();
                        return;
                    }
                // Sets gold outright with no clamp, unlike command 49.
                case 26:
                    gold = intArg(command, 1, actor);
                    return;
                case 27:
                    setRegion(intArg(command, 1, actor), intArg(command, 2, actor), intArg(command, 3, actor), intArg(command, 4, actor));
                    return;
                case 28:
                    clearRegion(intArg(command, 1, actor), intArg(command, 2, actor), intArg(command, 3, actor), intArg(command, 4, actor));
                    return;
                case 29:
                    return;
                case 30:
                    setTile(intArg(command, 1, actor), intArg(command, 2, actor));
                    return;
                case 31:
                    saveGame();
                    return;
                case 32:
                    updateView(boolArg(command, 1), intArg(command, 2, actor));
                    return;
                case 33:
                    return;
                case 34:
                    return;
                // Sets the fade colour: -1 and 0 are stored as given, 1 gives white and 2 gives
                // red. Any other value leaves fadeColor unchanged.
                case 35:
                    {
                        int color = intArg(command, 1, actor);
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
                    shakeView(intArg(command, 1, actor), intArg(command, 2, actor), intArg(command, 3, actor), intArg(command, 4, actor), intArg(command, 5, actor));
                    return;
                // Sets how long an actor waits. A value above 20 is the wait itself. A value from
                // 0 to 20 is an action index, and the longest frame duration of that action
                // becomes the wait: frames lasting 2, 5 and 3 give 5. The index must exist in
                // actor.actions.
                case 38:
                    if (actor != null) {
                        actor.waitTime = 0;
                        int action;
                        if ((action = intArg(command, 1, actor)) > 20) {
                            actor.waitTime = action;
                            break;
                        }
                        // Waits for the longest frame of the action.
                        int length = actor.actions[action].frames.length;
                        for (int i = 0; i < length; i++) {
                            FrameInfo frame;
                            if ((frame = actor.getFrame(actor.actions[action].frames[i])) != null && frame.duration > actor.waitTime) {
                                actor.waitTime = frame.duration;
                            }
                        }
                        return;
                    }
                    break;
                // Stores the tag as a byte, so values above 127 wrap.
                case 39:
                    if (actor != null) {
                        actor.tag = (byte) intArg(command, 1, actor);
                        if (actor.tag == 100) {
                            return;
                        }
                    }
                    break;
                case 40:
                    // Argument 1 is passed as both the first and the third value.
                    attachLabel(intArg(command, 1, actor), strArg(command, 2), intArg(command, 1, actor));
                    return;
                // Turns the actor toward the first hero, then starts a jump. Offsets, lift speed,
                // gravity and mode come from arguments 1 to 5, all cast to byte except the lift
                // speed, and liftTime restarts at 0.
                case 41:
                    if (actor != null) {
                        faceTowards(actor, heroes[0].posX);
                        actor.jumping = true;
                        actor.liftTime = 0;
                        actor.jumpX = (byte) intArg(command, 1, (Fighter) null);
                        actor.jumpY = (byte) intArg(command, 2, (Fighter) null);
                        actor.liftSpeed = intArg(command, 3, (Fighter) null);
                        actor.gravity = (byte) intArg(command, 4, (Fighter) null);
                        actor.jumpMode = (byte) intArg(command, 5, (Fighter) null);
                        return;
                    }
                    break;
                case 42:
                    skipEnabled = boolArg(command, 1);
                    return;
                case 43:
                    releaseActor((Fighter) null, 0);
                    return;
                case 44:
                    Missions.start(intArg(command, 1, actor));
                    return;
                case 45:
                    Missions.finish(intArg(command, 1, actor));
                    return;
                case 46:
                    Missions.setProgress(intArg(command, 1, actor), intArg(command, 2, actor));
                    return;
                // Opens the shop whose id is in shopId, unless the screen is already in shop state
                // 22. If a record for that shop exists and its second field counts as completed,
                // "/word.ms" runs instead. Otherwise the state is saved, input is unblocked and
                // the menu is built.
                case 47:
                    if (gameState != 22) {
                        currentShopId = shopId;
                        String[] record;
                        if ((record = getRecord(currentShopId)) != null && isCompleted(record[1])) {
                            runScript("/word.ms");
                            break;
                        }
                        previousState = gameState;
                        gameState = 22;
                        currentShopId = shopId;
                        inputBlocked = false;
                        shopOpen = true;
                        prepareMenu();
                        loadMenuItems();
                        return;
                    }
                    break;
                case 48:
                    if (actor != null) {
                        actor.collidable = boolArg(command, 1);
                        return;
                    }
                    break;
                // Spends gold. A negative amount is ignored, and a result below 0 is clamped to 0:
                // 30 gold minus 50 leaves 0.
                case 49:
                    {
                        int amount;
                        if ((amount = intArg(command, 1, actor)) >= 0 && (gold -= amount) < 0) {
                            gold = 0;
                        }
                        return;
                    }
                // Changes the actor's X offset by argument 1 in the mode given by argument 2. Mode
                // 0 sets it and 1 adds; 2 subtracts; 3 adds plus Math.abs(viewX) and 4 adds plus
                // viewX. Mode 5 adds when facing is 0 and subtracts otherwise, and any other mode
                // changes nothing.
                case 50:
                    if (actor != null) {
                        int mode = intArg(command, 2, actor);
                        int amount = intArg(command, 1, actor);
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
                                actor.offsetX += Math.abs(viewX);
                                break;
                            }
                            if (mode == 4) {
                                actor.offsetX += amount;
                                actor.offsetX += viewX;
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
                // Same as command 50 for the Y offset, except that mode 5 tests dir instead of
                // facing.
                case 51:
                    if (actor != null) {
                        int mode = intArg(command, 2, actor);
                        int amount = intArg(command, 1, actor);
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
                                actor.offsetY += Math.abs(viewY);
                                break;
                            }
                            if (mode == 4) {
                                actor.offsetY += amount;
                                actor.offsetY += viewY;
                                break;
                            }
                            if (mode != 5) {
                                return;
                            }
                            if (actor.dir == 0) {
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
                        int id = intArg(command, 2, actor);
                        if (actor != null) {
                            actor.locked = boolArg(command, 1);
                            return;
                        }
                        Fighter other;
                        if ((other = findActorById(id)) != null) {
                            other.locked = boolArg(command, 1);
                        }
                        return;
                    }
                // Positions what the actor holds. For a type 0 fighter, x is kept no more than dx
                // in front of the holder: facing 0 caps it at posX + dx, and other facings keep it
                // at least posX - dx. Example: a holder at 100 with dx 20 and facing 0 moves a
                // fighter at 130 to 120. Y and Z follow the holder plus dy and dz, and the view
                // moves to the held fighter.
                case 53:
                    if (actor != null && actor.grabbed != null) {
                        int dx = intArg(command, 1, actor);
                        int dy = intArg(command, 2, actor);
                        int dz = intArg(command, 3, actor);
                        int attach = intArg(command, 4, actor);
                        if (actor.grabbed.type == 0) {
                            if (actor.facing == 0) {
                                int limit = actor.posX + dx;
                                if (actor.grabbed.posX > limit) {
                                    actor.grabbed.posX = limit;
                                }
                            } else {
                                int limit = actor.posX - dx;
                                if (actor.grabbed.posX < limit) {
                                    actor.grabbed.posX = limit;
                                }
                            }
                            actor.grabbed.posY = actor.posY + dy;
                            actor.grabbed.posZ = actor.posZ + dz;
                            moveView(actor.grabbed.posX, actor.grabbed.posY, 1);
                        }
                        // Attach mode 1 zeroes the held position and stores the offsets on the
                        // holder instead, with carryX negated when the holder is not facing 0.
                        if (attach == 1) {
                            actor.grabbed.posX = 0;
                            actor.carryX = dx;
                            if (actor.facing != 0) {
                                actor.carryX = -dx;
                            }
                            actor.grabbed.posY = 0;
                            actor.carryY = dy;
                            actor.grabbed.posZ = 0;
                            actor.carryZ = dz;
                            actor.carrying = true;
                        }
                        return;
                    }
                    break;
                case 54:
                    startEvent(strArg(command, 1), 0);
                    return;
                // Starts a screen shake of argument 1 steps, or 6 when that is 0 or less, and
                // makes the script wait.
                case 55:
                    {
                        int length = intArg(command, 1, actor);
                        if (length <= 0) {
                            length = 6;
                        }
                        shakeLength = length;
                        shaking = true;
                        waitFlag = 1;
                        shakeTime = 0;
                        return;
                    }
                // Turns what the actor holds: "right" gives direction 3 and "left" gives 2.
                // Anything else flips both dir and moveDir to their opposites.
                case 56:
                    if (actor != null && actor.grabbed != null) {
                        String side;
                        if ((side = strArg(command, 1)).equals("right")) {
                            actor.grabbed.setDirection(3);
                            break;
                        }
                        if (side.equals("left")) {
                            actor.grabbed.setDirection(2);
                            break;
                        }
                        actor.grabbed.dir = Fighter.opposite(actor.grabbed.dir);
                        actor.grabbed.moveDir = Fighter.opposite(actor.grabbed.moveDir);
                        return;
                    }
                    break;
                case 57:
                    addTrigger(strArg(command, 1), intArg(command, 2, actor), intArg(command, 3, actor), intArg(command, 4, actor), strArg(command, 5), strArg(command, 6), intArg(command, 7, actor));
                    return;
                case 58:
                    inputBlocked = boolArg(command, 1);
                    return;
                // Copies whether flag argument 1 is set into the variable "box", as 0 or 1.
                case 59:
                    {
                        int flagId;
                        if (getFlag(flagId = intArg(command, 1, actor)) == 0) {
                            setVar("box", 0);
                            break;
                        }
                        setVar("box", 1);
                        return;
                    }
                // Sets the actor's state. State 4 also launches the actor: if it is on the ground
                // it is lifted to z -10, then given lift speed 15 and gravity 4 with both timers
                // reset.
                case 60:
                    if (actor != null) {
                        actor.state = (byte) intArg(command, 1, actor);
                    }
                    if (actor != null && actor.state == 4) {
                        if (actor.posZ == 0) {
                            actor.posZ = -10;
                        }
                        actor.liftSpeed = 15;
                        actor.liftTime = 0;
                        actor.fallTime = 0;
                        actor.gravity = 4;
                        actor.gravityStep = 4;
                        return;
                    }
                    break;
                case 61:
                    clearActors();
                    return;
                case 62:
                    setLabel(strArg(command, 1), strArg(command, 2));
                    return;
                // The type id in argument 1 is read without the actor; the other arguments are
                // read with it.
                case 63:
                    spawnObject(intArg(command, 1, (Fighter) null), intArg(command, 2, actor), intArg(command, 3, actor), intArg(command, 4, actor), boolArg(command, 5));
                    return;
                case 64:
                    loadBackground(strArg(command, 1));
                    return;
                case 65:
                    if (actor != null) {
                        actor.reward = intArg(command, 1, actor);
                        return;
                    }
                    break;
                // Runs only without a running actor, setting the opacity of the actor numbered by
                // argument 1.
                case 66:
                    if (actor == null) {
                        findActor(intArg(command, 1, (Fighter) null)).opacity = (byte) intArg(command, 2, (Fighter) null);
                        return;
                    }
                    break;
                case 67:
                    {
                        int key = intArg(command, 1, actor);
                        // Cases 0 to 4 press the digit keys '5', '1', '3', '7' and '9'.
                        switch (key) {
                            case 0:
                                pressKey(53);
                                break commands;
                            case 1:
                                pressKey(49);
                                break commands;
                            case 2:
                                pressKey(51);
                                break commands;
                            case 3:
                                pressKey(55);
                                break commands;
                            case 4:
                                pressKey(57);
                                break commands;
                            // Case 5 blocks input and case 6 does nothing.
                            case 5:
                                inputBlocked = true;
                                break commands;
                            case 6:
                                break commands;
                            // Puts the first hero into state 13, dashing at speed 10 with moveDir
                            // 2 when facing 1 and 3 otherwise, with lift speed 30 and gravity 3.
                            case 7:
                                heroes[0].state = 13;
                                heroes[0].stateTime = 0;
                                heroes[0].dashSpeed = 10;
                                if (heroes[0].facing == 1) {
                                    heroes[0].moveDir = 2;
                                } else {
                                    heroes[0].moveDir = 3;
                                }
                                heroes[0].liftSpeed = 30;
                                heroes[0].liftTime = 0;
                                heroes[0].fallTime = 0;
                                heroes[0].gravity = 3;
                                heroes[0].gravityStep = 3;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                // Shows a message box at (argument 2, argument 3) in style argument 4, and a true
                // argument 5 makes the script wait. previousState is saved only when the screen is
                // not already in state 15, so a second message keeps the state from before the
                // first.
                case 68:
                    {
                        messageWait = boolArg(command, 5);
                        String text = strArg(command, 1);
                        int x = intArg(command, 2, (Fighter) null);
                        int y = intArg(command, 3, (Fighter) null);
                        int style = intArg(command, 4, (Fighter) null);
                        if (messageWait) {
                            waitFlag = 1;
                        }
                        messageLines = splitText(text, GameCanvas.screenWidth - GameCanvas.textMargin, '/');
                        messageX = x;
                        messageY = y;
                        messageScroll = 0;
                        messageStyle = (byte) style;
                        if (gameState != 15) {
                            previousState = gameState;
                        }
                        gameState = 15;
                        return;
                    }
                case 69:
                    endEvent();
                    return;
                // Turns the actor toward the first hero and enters state 8 with argument 1 as its
                // parameter; the command needs a running actor.
                case 70:
                    {
                        int param = intArg(command, 1, actor);
                        faceTowards(actor, heroes[0].posX);
                        actor.stateTime = 0;
                        actor.stateParam = param;
                        actor.state = 8;
                        return;
                    }
                case 71:
                    if (actor != null) {
                        actor.bonus = intArg(command, 1, (Fighter) null);
                        return;
                    }
                    break;
                // Spawns effect argument 1 at (argument 2, argument 3). When argument 5 is above
                // 0, the absolute view offsets are added to the point first.
                case 72:
                    {
                        int effectX = intArg(command, 2, actor);
                        int effectY = intArg(command, 3, actor);
                        if (intArg(command, 5, actor) > 0) {
                            effectX += Math.abs(viewX);
                            effectY += Math.abs(viewY);
                        }
                        Effects.spawn(intArg(command, 1, (Fighter) null), effectX, effectY, intArg(command, 4, actor), actor);
                        return;
                    }
                // Sets an animation on the running actor or, without one, on the actor numbered by
                // argument 3.
                case 73:
                    {
                        if (actor != null) {
                            actor.setAnimation(intArg(command, 1, (Fighter) null), intArg(command, 2, (Fighter) null));
                            return;
                        }
                        findActor(intArg(command, 3, (Fighter) null)).setAnimation(intArg(command, 1, (Fighter) null), intArg(command, 2, (Fighter) null));
                        return;
                    }
                // Grips what the actor has grabbed; the command needs a running actor. The loop
                // below checks kind 0 before casting, because actors also holds other sprite
                // kinds. The held fighter then takes hold mode argument 1, layer 4 and state 2.
                case 74:
                    if (actor.grabbed != null) {
                        if (actor.grabbed.type == 0) {
                            holdingActor = true;
                            // Other actors of type 1 let go of what they hold.
                            for (int i = 0; i < actors.size(); i++) {
                                AnimatedSprite sprite;
                                Fighter other;
                                if ((sprite = (AnimatedSprite) actors.elementAt(i)).kind == 0 && (other = (Fighter) sprite).type == 1 && actor != other) {
                                    other.grabbed = null;
                                }
                            }
                        }
                        actor.grabbed.held = true;
                        byte holdMode = (byte) intArg(command, 1, (Fighter) null);
                        actor.grabbed.holdMode = holdMode;
                        actor.grabbed.layer = 4;
                        actor.grabbed.state = 2;
                        return;
                    }
                    break;
                // Releases the grip; the running actor and its grabbed fighter must both exist.
                // holdingActor is cleared only when a type 0 fighter was held.
                case 75:
                    if (actor.grabbed.type == 0) {
                        holdingActor = false;
                    }
                    actor.grabbed.held = false;
                    actor.carrying = false;
                    actor.grabbed = null;
                    return;
                case 76:
                    actor.delay = intArg(command, 1, actor);
                    return;
                // Marks a loop: the start is the position of this 077 line and argument 1 is the
                // repeat count. Each 078 line jumps back while the count is above 0, so a count of
                // 2 jumps back twice before 078 falls through.
                case 77:
                    actor.loopStart = actor.scriptPos;
                    actor.loopCount = intArg(command, 1, actor);
                    return;
                // Jumps to the stored start while repeats remain, decrementing first; at 0 it does
                // nothing.
                case 78:
                    if (actor.loopCount > 0) {
                        actor.loopCount--;
                        actor.scriptPos = actor.loopStart;
                        return;
                    }
                    break;
                case 79:
                    {
                        if (actor != null) {
                            actor.posZ = intArg(command, 1, actor);
                            return;
                        }
                        findActor(intArg(command, 2, actor)).posZ = intArg(command, 1, actor);
                        return;
                    }
                // Opens a choice menu of '+'-separated options at (argument 3, argument 4). The
                // variable "menuid" is set to -1 first, and a null title gets a fixed default. The
                // menu keeps the current state as its return state, the screen enters state 42,
                // and the script waits.
                case 80:
                    {
                        String options = strArg(command, 1);
                        String title = strArg(command, 2);
                        int menuX = intArg(command, 3, actor);
                        int menuY = intArg(command, 4, actor);
                        setVar("menuid", -1);
                        String[] items = splitText(options, 9999, '+');
                        String shownTitle = title;
                        if (title == null) {
                            shownTitle = "\u8bf7\u9009\u62e9";
                        }
                        SelectMenu menu = new SelectMenu(menuX, menuY, shownTitle, items, 0);
                        choiceMenu = menu;
                        menu.active = true;
                        menu.rowHeight = 10;
                        choiceMenu.returnState = gameState;
                        gameState = 42;
                        waitFlag = 1;
                        return;
                    }
                case 81:
                    return;
                // Argument -1 hides the help animation. Any other value is an action, shown on the
                // animation, which is loaded only once and then reused.
                case 82:
                    {
                        int action;
                        if ((action = intArg(command, 1, actor)) == -1) {
                            helpVisible = false;
                            break;
                        }
                        if (helpAnim == null) {
                            helpAnim = new AnimatedSprite("/ahelp.png", "/ahelp.act", 1);
                        }
                        if (helpAnim != null) {
                            helpAnim.setAction(action);
                        }
                        helpVisible = true;
                        return;
                    }
                case 83:
                    return;
                case 84:
                    attachScript(strArg(command, 1), actor);
                    return;
                // Sets the position of the running actor or, without one, of the actor numbered by
                // argument 3.
                case 85:
                    {
                        if (actor != null) {
                            actor.posX = intArg(command, 1, actor);
                            actor.posY = intArg(command, 2, actor);
                            return;
                        }
                        AnimatedSprite sprite;
                        (sprite = findActor(intArg(command, 3, (Fighter) null))).posX = intArg(command, 1, actor);
                        sprite.posY = intArg(command, 2, actor);
                        return;
                    }
                case 86:
                    initIntro();
                    return;
                // Starts a dash on the running actor, which first turns toward the first hero, or
                // on the actor numbered by argument 5, which does not turn. Mode, speed, range and
                // turns come from arguments 1 to 4, cast to byte.
                case 87:
                    {
                        if (actor != null) {
                            faceTowards(actor, heroes[0].posX);
                            actor.dashing = true;
                            actor.dashMode = (byte) intArg(command, 1, (Fighter) null);
                            actor.dashSpeed = (byte) intArg(command, 2, (Fighter) null);
                            actor.dashRange = (byte) intArg(command, 3, (Fighter) null);
                            actor.dashTurns = (byte) intArg(command, 4, (Fighter) null);
                            return;
                        }
                        Fighter other;
                        (other = findActor(intArg(command, 5, (Fighter) null))).dashing = true;
                        other.dashMode = (byte) intArg(command, 1, (Fighter) null);
                        other.dashSpeed = (byte) intArg(command, 2, (Fighter) null);
                        other.dashRange = (byte) intArg(command, 3, (Fighter) null);
                        other.dashTurns = (byte) intArg(command, 4, (Fighter) null);
                        return;
                    }
                // Picks the next mission of chain argument 1 and stores its id in "missid", even
                // when negative. Only an id of 0 or more runs a script: id 3 runs "/M3.ms".
                case 88:
                    {
                        int[] chain = Missions.getChain(intArg(command, 1, actor));
                        int missionId = Missions.pickNext(chain);
                        setVar("missid", missionId);
                        if (missionId >= 0) {
                            runScript(new StringBuffer().append("/M").append(missionId).append(".ms").toString());
                        }
                        return;
                    }
                // For id 3 the script name passed is "M3", with no slash and no extension.
                case 89:
                    {
                        int missionId;
                        if ((missionId = intArg(command, 1, actor)) >= 0) {
                            runScript(new StringBuffer().append("M").append(missionId).toString());
                        }
                        return;
                    }
                // Each '+' in the text becomes '|', as in dialog lines.
                case 90:
                    MessageBox.show(replaceChar(strArg(command, 1), '+', "|"), strArg(command, 2));
                    return;
                // Starts a flash with colour argument 1, duration argument 2 and step argument 3;
                // a step of 0 becomes 1.
                case 91:
                    flashActive = true;
                    flashColor = intArg(command, 1, actor);
                    flashDuration = intArg(command, 2, actor);
                    if ((flashStep = (byte) intArg(command, 3, actor)) == 0) {
                        flashStep = 1;
                        return;
                    }
                    break;
                // Opens a dialog with two numbers and makes the script wait.
                case 92:
                    openDialog(intArg(command, 1, actor), intArg(command, 2, actor));
                    waitFlag = 1;
                    return;
                // Shows the hint arrow, loading its image only once. Direction 0 starts at offset
                // 0, and any other direction starts at the image width.
                case 93:
                    {
                        int direction = intArg(command, 1, actor);
                        if (arrowHint == null) {
                            arrowHint = loadImage("/a2.png");
                        }
                        arrowVisible = true;
                        arrowDirection = (byte) direction;
                        if (arrowDirection == 0) {
                            arrowOffset = 0;
                            break;
                        }
                        arrowOffset = arrowHint.getWidth();
                        return;
                    }
                case 94:
                    playMusic(strArg(command, 1));
                    return;
                case 95:
                    if (actor != null) {
                        actor.setSpeed(intArg(command, 1, actor), intArg(command, 2, actor));
                        return;
                    }
                    break;
                // Sets the actor's opacity percent. A value outside 1 to 100 restores baseOpacity.
                case 96:
                    if (actor != null) {
                        int percent;
                        if ((percent = intArg(command, 1, actor)) <= 0 || percent > 100) {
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
                        int amount = intArg(command, 1, actor);
                        int which;
                        if ((which = intArg(command, 2, actor)) == 0) {
                            if (amount > actor.maxHp) {
                                actor.maxHp = amount;
                                break;
                            }
                        } else if (amount > actor.maxMp) {
                            actor.maxMp = amount;
                        }
                        return;
                    }
                    break;
                // Sets hp when argument 2 is 0, or mp otherwise, to argument 1 without comparing
                // it to the maximums.
                case 99:
                    if (actor != null && actor != null) {
                        int amount = intArg(command, 1, actor);
                        int which;
                        if ((which = intArg(command, 2, actor)) == 0) {
                            actor.hp = amount;
                            break;
                        }
                        actor.mp = amount;
                        return;
                    }
                    break;
                // Makes the running actor, or the actor numbered by argument 3, say text argument
                // 1 with value argument 2.
                case 100:
                    {
                        if (actor != null) {
                            actor.say(strArg(command, 1), intArg(command, 2, actor));
                            return;
                        }
                        findActor(intArg(command, 3, (Fighter) null)).say(strArg(command, 1), intArg(command, 2, actor));
                        return;
                    }
                // Stores randomInt of arguments 1 and 2 on the running actor.
                case 101:
                    if (actor != null) {
                        actor.randomValue = randomInt(intArg(command, 1, actor), intArg(command, 2, actor));
                        return;
                    }
                    break;
                // Works like command 12 but on the running actor, which must exist. waitTime is
                // cleared first, and there is no wait option.
                case 102:
                    actor.waitTime = 0;
                    moveActor(actor, intArg(command, 1, actor), intArg(command, 2, actor));
                    if (actor.speedX == 0 && actor.speedY == 0) {
                        break;
                    }
                    actor.walking = true;
                    actor.arrivalAction = (byte) intArg(command, 3, (Fighter) null);
                    return;
                // Sets a counter. When argument 1 is the non-numeric marker, it is read again as a
                // boolean into counterFlag. Without an actor, argument 1 names the actor and
                // argument 2 holds the counter.
                case 103:
                    {
                        if (actor != null) {
                            actor.counter = intArg(command, 1, actor);
                            if (actor.counter == 9898998) {
                                actor.counterFlag = boolArg(command, 1);
                                return;
                            }
                            break;
                        }
                        Fighter other;
                        (other = findActor(intArg(command, 1, (Fighter) null))).counter = intArg(command, 2, actor);
                        if (other.counter == 9898998) {
                            other.counterFlag = boolArg(command, 2);
                        }
                        return;
                    }
                case 104:
                    actor.showShadow = boolArg(command, 1);
                    return;
                case 105:
                    fastMode = boolArg(command, 1);
                    return;
                case 106:
                    exitLevel();
                    return;
                // Opens the game menu at entry 1 in state 48, saving the current state. The menu
                // animation is loaded only once.
                case 107:
                    {
                        if (gameMenuAnim == null) {
                            gameMenuAnim = new AnimatedSprite("/gameMenu.png", "/gameMenu.act", 1);
                        }
                        gameMenuIndex = 1;
                        inputBlocked = false;
                        previousState = gameState;
                        gameState = 48;
                        return;
                    }
                // Sets the group of the running actor; without one, nothing happens.
                case 108:
                    if (actor != null) {
                        actor.group = intArg(command, 1, (Fighter) null);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }
}
