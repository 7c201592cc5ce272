/*
 * Renders the game screen and supplies the helpers it draws with. A small markup system lets
 * strings carry coloured spans: stripMarkup and wrapText remove the markers, parseColorIndexes
 * maps characters to colours, and drawMarkupText caches one parsed string and draws it with
 * wrapping. Map and world-map bytes are read through cursor-based readers, and drawWorldMap and
 * drawMap paint those grids. drawMap also checks hero/trigger overlaps each frame, which can queue
 * a script or move targetCell to a neighbouring world cell. Most state is static, so every
 * instance and helper shares the same map, script queue and text cache.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int baseOffset = -10;
    /**
     * Tileset for the scene map; drawMap draws nothing while it is null.
     */
    private static Image mapTileset;
    private Image markerImage;
    /**
     * Every object on the scene; entries whose type is 0 are treated as Fighter by findFighter.
     */
    static Vector gameObjects;
    private static Vector scriptQueue;
    static byte gameState;
    static int frameCounter;
    static Fighter[] players;
    /** Flags packed 30 to an int. */
    private static int[] flagBits;
    static boolean active;
    static int x;
    static int y;
    static int z;
    private int facing;
    static boolean redraw;
    private int screenMode;
    static int entryState;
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
    private String[] dialogText;
    static int tileWidth;
    static int tileHeight;
    private static int visibleCols;
    private static int visibleRows;
    /**
     * Pixel offsets added to every tile position; the first visible row and column are found from
     * their absolute values.
     */
    static int mapOffsetX;
    static int mapOffsetY;
    private static int mapCols;
    private static int mapRows;
    private MapBackground background;
    private Vector entryList = new Vector();
    private int cellWidth;
    private int cellHeight;
    private int worldRows;
    private int worldCols;
    private int worldDataPos;
    /**
     * World cells are numbered row * worldCols + col; currentCell is where the hero is and
     * targetCell is where an exit leads.
     */
    private int currentCell;
    private int targetCell;
    private boolean showMarker;
    private Image worldTiles;
    private Image bossIcon;
    private Image heroIcon;
    private Image boxIcon;
    /**
     * Each element is a String[] holding a cell number as text and a scene name; only these cells
     * appear on the world map.
     */
    private static Vector worldEntries;
    private static byte[] worldData;
    private static byte[][] worldTileIds;
    private static byte[][] worldTileFlags;
    private static byte[][] mapTileIds;
    private static byte[][] mapTileFlags;
    private static byte[] mapData;
    private static int mapDataPos;
    private static Vector triggers;
    /**
     * Runs parallel to triggers, so a trigger fires once per entry and can fire again only after
     * the hero has left its area.
     */
    private static boolean[] triggerEntered;
    private static int stageId;
    private static int chapterId;
    private boolean triggersEnabled;
    private static boolean shaking;
    private static int shakeAmount;
    static boolean sceneDirty;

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

                    int color2 = -1;
                    if (digitChars[i] == markupChars[0]) {
                        int colorIndex = digitChars[i + 1] - '0';
                        if (colorIndex >= 0 && colorIndex <= 9) {
                            color2 = colorIndex;
                            // The digit is overwritten with the placeholder marker so the final
                            // joinParts pass removes it with the markers.
                            digitChars[i + 1] = markupChars[2];
                        }
                    }

                    int[] wPos = new int[] { i, color2 };
                    markers.addElement(wPos);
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
                for (int idx2 = start; idx2 < end; idx2++) {

                    // An opener without a digit colours its span with palette entry 0.
                    if (part1[1] >= 0) {
                        colorTable[idx2] = colorPalette[part1[1]];
                    } else {
                        colorTable[idx2] = colorPalette[0];
                    }
                }
            }

            String tempWs = new String(digitChars);
            for (int i = 0; i < markupChars.length; i++) {
                tempWs = joinParts(tempWs, markupChars[i], "");
            }

            digitChars = tempWs.toCharArray();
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
     * splitText with '\n' as the break character.
     */
    public static String[] wrapText(String text, int width) {
        return splitText(stripMarkup(text), width, '\n');
    }

    /**
     * Removes both markers and each palette digit that follows an opening marker. A digit is
     * consumed only if it indexes colorPalette; for example, with four palette entries a 7 after
     * the opener stays as visible text.
     */
    public static String stripMarkup(String s2) {
        char[] chars = s2.toCharArray();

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
    public static int[] parseColorIndexes(String s2) {

        Vector wPosList = new Vector();
        char[] chars = s2.toCharArray();

        int len = chars.length;
        int[] colorIndex = new int[len];
        for (int i = 0; i < len; i++) {
            colorIndex[i] = -1;
        }

        int separators = 0;
        for (int ch = 0; ch < chars.length; ch++) {
            // Counted before the marker test, so each marker position is reduced by the number of
            // '|' characters before it.
            if (chars[ch] == '|') {
                separators++;
            }
            if (chars[ch] == markupChars[0] || chars[ch] == markupChars[1]) {
                int color2 = -1;

                if (chars[ch] == markupChars[0]) {
                    int colorIdx;
                    if ((colorIdx = chars[ch + 1] - '0') >= 0
                            && colorIdx < colorPalette.length) {
                        color2 = colorIdx;
                        chars[ch + 1] = markupChars[2];
                    }
                }

                int[] wPos = new int[] { ch - separators, color2 };
                wPosList.addElement(wPos);
            }
        }

        // An odd number of markers cannot be paired, so every entry is left at -1.
        if ((wPosList.size() % 2) == 0) {
            int skipped = 0;
            for (int idx = 0; idx < wPosList.size(); idx += 2) {
                int[] part1 = (int[]) wPosList.elementAt(idx);
                int[] part2 = (int[]) wPosList.elementAt(idx + 1);

                int skip = 0;

                if (part1[1] >= 0 && part1[1] < colorPalette.length) {
                    skip = 1;
                    skipped++;
                }

                int mark = part1[0] - idx - skipped + skip;
                int n1 = mark + (part2[0] - part1[0] - 1) - skip;
                for (int idx2 = mark; idx2 < n1; idx2++) {
                    if (part1[1] >= 0) {
                        if (part1[1] >= colorPalette.length) {
                            part1[1] = 0;
                        }
                        colorIndex[idx2] = colorPalette[part1[1]];
                    } else {
                        colorIndex[idx2] = colorPalette[0];
                    }
                }
            }
        }
        return colorIndex;
    }

    /**
     * Draws the lines in dialogText in white, centred from mid-screen down, then draws s2 with a
     * percentage at the bottom right. Nothing is drawn when total is zero or negative.
     */
    private void drawProgress(Graphics g2, int current, int total, String s2) {

        if (total <= 0) {
            return;
        }

        int len = SCREEN_WIDTH - 20;
        int done;
        // Progress is scaled to a bar length of SCREEN_WIDTH - 20 and capped there. Example: with
        // SCREEN_WIDTH 176, current 3 and total 4, len is 156, done is 117 and percent is 75.
        if ((done = current * len / total) > len) {
            done = len;
        }

        if (this.dialogText != null) {
            g2.setColor(16777215);
            for (int i = 0; i < this.dialogText.length; i++) {
                drawText(g2, this.dialogText[i], (SCREEN_WIDTH - getStringWidth(this.dialogText[i])) / 2,
                        SCREEN_HEIGHT / 2
                                + lineHeight * i,
                        0);
            }
        }

        int percent = done * 100 / len;

        s2 += "{ " + percent + "%}";

        // 进度条
        int x2 = getStringWidth(s2);
        drawMarkupText(g2, s2, SCREEN_WIDTH - x2, SCREEN_HEIGHT - rowHeight,
                SCREEN_WIDTH);
    }

    /**
     * Clears one bit of the 30-per-int flag array; value is not read. Example: index 65 is bit 5
     * of word 2. The XOR runs only when the bit is set, so it always clears; out-of-range indexes
     * are ignored.
     */
    private static void clearFlag(int index, int value) {
        if (index >= 0 && index < flagBits.length * 30) {
            int bit = index % 30;
            int word = index / 30;
            if (getFlag(index) != 0) {
                flagBits[word] = flagBits[word] ^ 1 << bit;
            }
        }
    }

    /**
     * Returns the masked bit (1 << bit, not 1) when set, 0 when clear and -1 when index is out of
     * range, so callers must compare with 0 rather than 1.
     */
    private static int getFlag(int index) {
        if (index >= 0 && index < flagBits.length * 30) {
            int bit = index % 30;
            int word = index / 30;
            return flagBits[word] & 1 << bit;
        }
        return -1;
    }

    /**
     * Returns the first type-0 object whose id matches, or null; the scan is linear in
     * gameObjects.
     */
    private static Fighter findFighter(int id) {
        for (int i = 0; i < gameObjects.size(); i++) {
            GameObject object = (GameObject) gameObjects.elementAt(i);
            if (object.type == 0 && ((Fighter) object).id == id) {
                return (Fighter) object;
            }
        }
        return null;
    }

    /**
     * Draws the world map only in gameState 22 with its tiles loaded, showing only the cells
     * listed in worldEntries, plus icons, a title bar and a legend.
     */
    private void drawWorldMap(Graphics g2) {
        if (worldTiles != null && worldTileIds != null && worldEntries.size() >= 0 && gameState == 22) {
            int left = (SCREEN_WIDTH - worldRows * cellWidth) / 2;
            int top = (SCREEN_HEIGHT - worldCols * cellHeight) / 2 + cellWidth;
            drawPanel(g2, 0, 0 + (lineHeight << 1), SCREEN_WIDTH, SCREEN_HEIGHT - (lineHeight << 1));
            for (int i = 0; i < worldEntries.size(); i++) {
                String[] entry;
                if ((entry = (String[]) worldEntries.elementAt(i)) != null) {
                    // A cell number becomes a column and row by worldCols. Example: with worldCols
                    // 5, cell 12 is column 2, row 2.
                    int cell = toInt(entry[0]);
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
                        drawTile(g2, worldTiles, srcCol * cellWidth, srcRow * cellHeight, cellWidth, cellHeight,
                                col * cellWidth + left, row * cellHeight + top, transform);
                        if (tile % 3 == 0) {
                            drawTile(g2, worldTiles, srcCol * cellWidth, srcRow * cellHeight, cellWidth, cellHeight,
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
                    if (isRewardScene(name) && boxIcon != null) {
                        g2.drawImage(boxIcon, col * cellWidth + left + 1, row * cellHeight + top + 1, 0);
                    }
                    if (isBossCell(name) && bossIcon != null) {
                        g2.drawImage(bossIcon, col * cellWidth + left + 2, row * cellHeight + top + 3, 0);
                    }
                    // the hero's cell blinks
                    if (isHeroScene(name) && heroIcon != null && frameCounter % 4 == 0) {
                        g2.drawImage(heroIcon, col * cellWidth + left + 1, row * cellHeight + top, 0);
                    }
                    if (markerImage != null && showMarker) {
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
            drawPanel(g2, 0, 0, SCREEN_WIDTH, lineHeight << 1);
            String title = "\u67e5\u770b\u5730\u56fe";
            String back = "\u8fd4\u56de";
            drawText(g2, title, (SCREEN_WIDTH - getStringWidth(title)) / 2, lineHeight / 2, 0);
            drawText(g2, back, SCREEN_WIDTH - getStringWidth(back), SCREEN_HEIGHT - lineHeight, 0);

            // legend
            int legendY = (lineHeight << 1) + 8;
            // Legend text is placed after the hero icon's width, or after 20 pixels when that icon
            // failed to load.
            int iconWidth = 20;
            int legendStep = lineHeight + 8;
            if (heroIcon != null) {
                iconWidth = heroIcon.getWidth();
                g2.drawImage(heroIcon, 4, legendY + 0, 0);
                drawText(g2, "\u4e3b\u89d2\u6240\u5728\u573a\u666f", iconWidth + 8, legendY + 0, 0);
            }
            if (bossIcon != null) {
                g2.drawImage(bossIcon, 4, legendY + 0 + legendStep, 0);
                drawText(g2, "BOSS\u6240\u5728\u573a\u666f", iconWidth + 8, legendY + 0 + legendStep, 0);
            }
            if (boxIcon != null) {
                g2.drawImage(boxIcon, 4, legendY + 0 + (legendStep << 1), 0);
                drawText(g2, "\u5956\u52b1\u573a\u666f", iconWidth + 8, legendY + 0 + (legendStep << 1), 0);
            }
        }
    }

    /**
     * Draws the visible part of the scene map, or the background instead of tiles when one is set.
     * Then, if triggers are enabled, tests the hero's 14x8 box against each trigger area to start
     * scripts or leave through an exit.
     */
    private void drawMap(Graphics g2) {
        if (mapTileset != null && mapTileIds != null) {
            int firstCol = tileWidth <= 0 ? 0 : Math.abs(mapOffsetX) / tileWidth;
            int firstRow = tileHeight <= 0 ? 0 : Math.abs(mapOffsetY) / tileHeight;
            // One extra column is drawn unless the map's right edge lines up exactly with the
            // screen edge, so a partly scrolled column is not left blank.
            int cols = mapCols * tileWidth + mapOffsetX == SCREEN_WIDTH ? visibleCols : visibleCols + 1;
            int mapBottom = mapRows * tileHeight + mapOffsetY;
            int screenHeight = SCREEN_HEIGHT;
            int rows = visibleRows + 1;
            if (background != null) {
                int shift = 0;
                if (shaking) {
                    // While shaking, the background is drawn shakeAmount pixels higher.
                    shift = 0 + shakeAmount;
                }
                background.draw(g2, 0, -shift);
            } else {
                int endCol = firstCol + cols;
                int endRow = firstRow + rows;
                for (int row = firstRow; row < endRow; row++) {
                    for (int col = firstCol; col < endCol; col++) {
                        int tile = Math.abs(getMapTile(col, row, 0));
                        tile--;
                        if (mapTileset == null) {
                            return;
                        }
                        int srcCol = tile % (mapTileset.getWidth() / tileWidth);
                        int srcRow = tile / (mapTileset.getWidth() / tileWidth);
                        if (tile >= 0) {
                            byte transform = getMapTile(col, row, 1);
                            drawTile(g2, mapTileset, srcCol * tileWidth, srcRow * tileHeight, tileWidth, tileHeight,
                                    col * tileWidth + mapOffsetX, row * tileHeight + mapOffsetY, transform);
                        }
                    }
                }
            }
            if (triggersEnabled) {
                for (int i = 0; i < triggers.size(); i++) {
                    String[] trigger = (String[]) triggers.elementAt(i);
                    int cell = toInt(trigger[0]);
                    String name = trigger[1];
                    int triggerX = cell % mapRows * tileHeight + mapOffsetX;
                    int triggerY = cell / mapRows * tileWidth + mapOffsetY;
                    int heroX = players[0].getX();
                    int heroY = players[0].getY();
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
                            if (scriptQueue != null && scriptQueue.size() == 0) {
                                loadScript("/" + trigger[1] + ".ms");
                                return;
                            }
                        } else if (name.endsWith("1") && canGoUp() || name.endsWith("2") && canGoDown()
                                || name.endsWith("3") && canGoLeft() || name.endsWith("4") && canGoRight()) {
                            String exit = trigger[1];
                            targetCell = currentCell;
                            updateCellState();
                            updateExits();
                            // The trigger name is parsed as 1 up, 2 down, 3 left or 4 right, and
                            // any other value leaves targetCell at currentCell. Each step is
                            // undone if it leaves 0..worldCols*worldRows-1. Example: with
                            // worldCols 5, up from cell 7 gives 2, but up from 3 gives -2 and
                            // returns to 3.
                            switch (toInt(exit)) {
                                case 1:
                                    facing = 2;
                                    targetCell -= worldCols;
                                    if (targetCell < 0) {
                                        targetCell += worldCols;
                                    }
                                    break;
                                case 2:
                                    facing = 1;
                                    targetCell += worldCols;
                                    if (targetCell >= worldCols * worldRows) {
                                        targetCell -= worldCols;
                                    }
                                    break;
                                case 3:
                                    facing = 4;
                                    targetCell--;
                                    if (targetCell < 0) {
                                        targetCell++;
                                    }
                                    break;
                                case 4:
                                    facing = 3;
                                    targetCell++;
                                    if (targetCell >= worldCols * worldRows) {
                                        targetCell--;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (getWorldEntry(targetCell) != null) {
                                String scene;
                                if ((scene = currentSceneName()) != null) {
                                    if (hasBoss(scene)) {
                                        setTransition(1, 5);
                                        entryState = 1;
                                        sceneDirty = true;
                                        // chapterId and stageId are joined as text after the "/"
                                        // string. Example: chapter 2, stage 3 loads "/23boss.ms".
                                        loadScript("/" + chapterId + stageId + "boss.ms");
                                    } else {
                                        setTransition(1, 5);
                                        entryState = 1;
                                        sceneDirty = true;
                                        int pick;
                                        // Draws again until wasRecentlyUsed accepts the value, so
                                        // a recent pick is not repeated; chapter 2, stage 3, pick
                                        // 4 gives "/234.ms".
                                        for (pick = randomInt(0, 6); wasRecentlyUsed(pick); pick = randomInt(0, 6)) {}
                                        loadScript("/" + chapterId + stageId + pick + ".ms");
                                    }
                                }
                                updateCellState();
                                updateExits();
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
            Rect first = new Rect(x1, y1, w1, h1);
            Rect second = new Rect(x2, y2, w2, h2);
            int left = maxOf(first.x, second.x);
            int top = maxOf(first.y, second.y);
            int right = minOf(first.x + first.width, second.x + second.width);
            int bottom = minOf(first.y + first.height, second.y + second.height);
            int centerX = (right - left) / 2 + left + Math.abs(mapOffsetX);
            int centerY = (bottom - top) / 2 + top + Math.abs(mapOffsetY);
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
        // remembered between calls and the picker loop in drawMap can finish as long as randomInt
        // can give more than five values.
        if (entryList.size() >= 6) {
            entryList.removeAllElements();
        }
        return false;
    }
}
