/*
 * Reads a level file into two tile layers and a list of map nodes, then moves the player across
 * those nodes. Each node text carries a level number plus an optional tag after "|": the tag marks
 * the node as passable, as holding the player (role), or as already visited (a leading "-").
 * setCurrentNode and selectNextNode move the player, markPassNodes opens the adjacent nodes of the
 * next level, and resetNodeMarks turns earlier stops into visited ones. Separately it builds the
 * card menu with locked, cleared and opened flags from stored variables, paints the chapter map
 * with its description panel, and answers tile-based movement checks for fighters.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// World-map node graph (node links, pass and role marks, level setup), the world-map drawing
// and the tile and movement checks.
public final class GameScreen extends GameCanvas implements Runnable {

  private static int startDelay = -10;

  /**
   * Card menu built by setupLevel; null until then, which showLevelHint and refreshLevelStates
   * both check.
   */
  private static Menu difficultyMenu;

  private Image indexImage;

  static Vector pendingQueue;

  /**
   * Set to 9 by initWorldMap and to 24 by setupLevel; setupLevel first saves the previous value in
   * difficultyMenu.scrollStep.
   */
  static byte gameState;

  static int frameCounter2;

  /**
   * showLevelHint compares players[0].level against the selected card's level range.
   */
  static Fighter[] players;

  static boolean inputLocked;

  static int originX;

  static int originY;

  static int originZ;

  static AnimSprite primarySprite;

  static AnimSprite secondarySprite;

  /**
   * Gates the description panel in paintWorld: the panel is drawn only once this is zero or less,
   * and it is set back to 2 on every frame that an opening animation is still running.
   */
  static int cameraY;

  private int boxX;

  static boolean dialogActive;

  int entryState;

  static Fighter hero;

  static int dragState;

  static int[] keyList;

  /**
   * Pixel size of one tile; isBlockedTile divides pixel coordinates by these to find the cell.
   */
  static int tileWidth;

  static int tileHeight;

  /**
   * With the tile size these set the pixel bounds in canMove: mapCols limits the vertical range
   * and mapRows the horizontal one.
   */
  private static int mapCols;
  private static int mapRows;

  private Vector entryList = new Vector<>();

  private int mapStartX;

  private int mapStartY;

  private int boxW;

  private int boxH;

  private int scrollIndex;

  /**
   * One more than the current node's level; markPassNodes only opens neighbours on this level.
   */
  private int loadLevelIndex;

  /**
   * Cell index of the node holding the role mark; its neighbours are the cells at plus or minus 1
   * and plus or minus boxH.
   */
  private int currentNode;

  /**
   * Node that selectNextNode turns into the current one; set equal to currentNode whenever a role
   * node is taken.
   */
  private int currentSpotIndex;

  private Image buttonUpImage;

  private Image bossIcon;

  private Image buttonLeftImage;

  private Image boxIcon;

  /**
   * Nodes of the loaded map, each a String[2] of cell index and node text; every node helper
   * searches it linearly.
   */
  private static Vector entries;

  /**
   * Raw level file while loadLevel parses it; set to null once the nodes are read.
   */
  private static byte[] dataBytes;

  /**
   * Indexed [col][row], boxW columns by boxH rows.
   */
  private static byte[][] groundLayer;

  private static byte[][] objectLayer;

  private AnimSprite[] cardSprites;

  private int[] cardFrames;

  private static int mapGroup;

  private static int cardPage;

  private byte cardPhase;

  /**
   * Four pages of visibleRows flags, one page per rank name; the index is page * visibleRows +
   * row.
   */
  private static byte[] levelFlags;

  private String[] rankNames = { "【简单级别】", "【挑战级别】", "【深渊级别】", "【疯狂级别】" };

  /**
   * Plain labels that refreshLevelStates writes back into the menu rows before adding a status
   * suffix.
   */
  private String[] levelLabels;

  private Image cardHeadImage;

  private Image rankHighlight;

  private AnimSprite focusSprite;
  private AnimSprite[] focusSprites;
  private int[] focusIds;

  private static int chapter;

  /**
   * Screen point of each area, indexed by chapter. Entries 1 to 5 also place the five area
   * sprites. Replaced on 320x240 screens.
   */
  private int[][] menuAnchors = { { 80, 305 }, { 125, 280 }, { 180, 245 }, { 85, 165 }, { 180, 135 }, { 125, 70 } };
  private ScrollText descriptionPanel;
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

  private String[] areaNames = { "修仙山", "七星山脚", "凤凰城", "霸寒宫", "怡神森林", "炎赤洞" };

  private static int animOffset;

  private static int animPos;

  private static byte animState;

  private void loadLevel(String curMapGroup, String curMapIdx) {
    markSeen(0);
    // Picks one of several map variants at random, so the same chapter and group can load a
    // different layout.
    int mapIdx = randomRange(0, 4);
    String args = "/lit" + chapter + mapGroup + mapIdx + ".map";
    scrollIndex = 0;
    clearLevelData();

    buttonUpImage = null;

    bossIcon = null;

    buttonLeftImage = null;

    // args already starts with "/lit", so chapter 2, group 1 and variant 3 give the path
    // /map/lit213.map.
    String saveData = "/map" + args;

    buttonUpImage = loadMapImage(curMapIdx);

    bossIcon = loadImage("/ltbos.png");

    buttonLeftImage = loadImage("/ltnpc.png");

    boxIcon = loadImage("/ltbox.png");

    if (indexImage == null) {

      indexImage = loadImage("/index.png");

    }

    try {

      // When the read returns null nothing is parsed. Any exception during parsing is printed and
      // swallowed, keeping whatever entries were added so far.
      if ((dataBytes = readResource(saveData)) != null) {

        // Skipped header fields; the reads must stay in file order.
        readShort();

        readShort();
        readString();
        boxW = readShort();
        boxH = readShort();
        mapStartX = readByte();
        mapStartY = readByte();
        groundLayer = new byte[boxW][boxH];
        objectLayer = new byte[boxW][boxH];
        // Ground bytes come first, then object bytes, each column by column: all boxH rows of
        // column 0, then column 1.
        for (int col = 0; col < boxW; col++) {
          for (int row = 0; row < boxH; row++) {
            groundLayer[col][row] = readByte();
          }
        }
        for (int col = 0; col < boxW; col++) {
          for (int row = 0; row < boxH; row++) {
            objectLayer[col][row] = readByte();
          }
        }
        // Each node entry is { node index, node text with its "|" marks }.
        short nodeCount = readShort();
        for (int i = 0; i < nodeCount; i++) {
          short nodeIndex = readShort();
          String nodeText = readString();
          String[] node = { "" + nodeIndex, "" + nodeText };
          entries.addElement(node);
          // Only a node already tagged as a role sets the start position; when several are tagged,
          // the last one in the file wins.
          setCurrentNode(nodeIndex, nodeText);
        }
        // Runs after all nodes are read, so the start node's neighbours are found regardless of
        // file order.
        markPassNodes();
        dataBytes = null;
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * True when the node at cell currentNode + boxH is exactly one level above or below the current
   * node and is passable or visited.
   */
  private boolean hasNodeAbove() {
    String[] sel = findNodeByIndex(currentNode);
    for (int i = 0; i < entries.size(); i++) {
      String[] node;
      if ((node = (String[]) (String[]) entries
          .elementAt(i)) != null
          && parseIntSafe(node[0])
              - boxH == currentNode) {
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
   * Same test as hasNodeAbove, for the cell currentNode - boxH.
   */
  private boolean hasNodeBelow() {
    String[] sel = findNodeByIndex(currentNode);
    for (int i = 0; i < entries.size(); i++) {
      String[] node;
      if ((node = (String[]) (String[]) entries
          .elementAt(i)) != null
          && parseIntSafe(node[0])
              + boxH == currentNode) {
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
   * Same test, for the cell currentNode + 1.
   */
  private boolean hasNodeLeft() {
    String[] sel = findNodeByIndex(currentNode);
    for (int i = 0; i < entries.size(); i++) {
      String[] node;
      if ((node = (String[]) (String[]) entries
          .elementAt(i)) != null
          && parseIntSafe(node[0])
                  - 1 == currentNode) {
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
   * Same test, for the cell currentNode - 1.
   */
  private boolean hasNodeRight() {
    String[] sel = findNodeByIndex(currentNode);
    for (int i = 0; i < entries.size(); i++) {
      String[] node;
      if ((node = (String[]) (String[]) entries
          .elementAt(i)) != null
          && parseIntSafe(node[0])
                  + 1 == currentNode) {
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
    for (int i = 0; i < entries.size(); i++) {
      String[] node;
      if ((node = (String[]) (String[]) entries
          .elementAt(i)) != null
          && idx == parseIntSafe(node[0]))

        return node;
    }
    return null;
  }

  /**
   * Moves the role mark to the node at currentSpotIndex and returns its new text. Returns null
   * when there is no such node, or when it is neither visited nor passable.
   */
  private String selectNextNode() {
    String[] node;
    if ((node = findNodeByIndex(currentSpotIndex)) == null) {
      return null;
    }
    if (isDisabledNode(node[1])) {
      // A visited "-3" becomes "-3|role". The position moves but loadLevelIndex stays, so no new
      // neighbours open.
      node[1] = new StringBuffer()
          .append(node[1])
          .append("|role")
          .toString();
      currentNode = parseIntSafe(
          node[0]);
      currentSpotIndex = currentNode;
      return node[1];
    }
    if (isPassNode(node[1])) {

      int i = node[1].indexOf("|");
      // Boss and box nodes keep their kind: "4|bosspass" is cut before "pass" and becomes
      // "4|bossrole". A plain "4|pass" is cut at "|" and becomes "4|role".
      if ((isBossNode(node[1])) || (isBoxNode(node[1]))) {
        i = node[1]
            .indexOf("pass");
        node[1] = new StringBuffer()
            .append(node[1].substring(0, i))
            .append("role")
            .toString();
      } else {
        node[1] = new StringBuffer()
            .append(node[1].substring(0, i))
            .append("|role")
            .toString();
      }
      // setCurrentNode now sees a role node, so it moves currentNode and sets loadLevelIndex to
      // the node's level plus one: level 4 gives 5.
      setCurrentNode(
          parseIntSafe(node[0]),
          node[1]);
      return node[1];
    }
    return null;
  }

  private void setCurrentNode(int idx, String idxStr) {
    // Text without a role tag is ignored, so untagged nodes from the file never move the position.
    if (isRoleNode(idxStr)) {
      currentNode = idx;
      loadLevelIndex = parseNodeIndex(
          idxStr);
      loadLevelIndex += 1;
      currentSpotIndex = currentNode;
    }
  }

  // Marks the free neighbours of the current node on the next level as passable.
  private void markPassNodes() {
    for (int i = 0; i < entries.size(); i++) {
      String[] node;
      if ((node = (String[]) (String[]) entries
          .elementAt(i)) != null) {
        int v = parseIntSafe(node[0]);
        String s = node[1];
        // A candidate must be on the next level and in one of the four adjacent cells. With boxH 6
        // and currentNode 14 those are cells 13, 15, 8 and 20.
        if ((s != null) && (parseNodeIndex(s) == loadLevelIndex)
            && ((v + 1 == currentNode) || (v - 1 == currentNode)
                || (v
                    + boxH == currentNode)
                || (v
                    - boxH == currentNode))) {

          // Nodes that are visited, passable or holding the player keep their text, so repeated
          // calls do not stack tags.
          if ((isDisabledNode(node[1]))
              || (isPassNode(node[1])) || (isRoleNode(node[1]))) {
            continue;
          }
          // An untagged "5" becomes "5|pass". A tagged "5|boss" only gets the suffix and becomes
          // "5|bosspass", which isPassNode and isBossNode both accept.
          if (node[1].indexOf("|") <= 0) {
            node[1] = new StringBuffer()
                .append(node[1])
                .append("|pass")
                .toString();
          } else {
            node[1] = new StringBuffer()
                .append(node[1])
                .append("pass")
                .toString();
          }
          entries.setElementAt(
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
    for (int i = 0; i < entries.size(); i++) {
      String[] node;
      if (((node = (String[]) (String[]) entries
          .elementAt(i)) != null) && (isRoleNode(node[1]))
          && (currentNode != parseIntSafe(node[0]))) {

        if (isDisabledNode(node[1])) {
          node[1] = node[1].substring(0, node[1].indexOf("|"));
        } else {
          node[1] = new StringBuffer().append("-")
              .append(node[1].substring(0, node[1].indexOf("|")))
              .toString();
        }
        entries.setElementAt(node, i);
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
        return parseIntSafe(text.substring(1, idx));
      return parseIntSafe(text.substring(0, idx));
    }
    if (isDisabledNode(text)) {
      return parseIntSafe(text.substring(1, text.length()));
    }
    return parseIntSafe(text.substring(0, text.length()));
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

  /**
   * Builds the card menu for the current chapter from '/'-separated labels, derives each card's
   * flag from stored progress, and switches to state 24.
   */
  private void setupLevel(String text) {
    String[] items = splitText(text, 1000, '/');
    levelLabels = splitText(text, 1000,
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

    ggLevelValue = getStoredVariable(new StringBuffer().append("gglev").append(chapter).toString());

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
    cardPage = 0;

    refreshLevelStates();

    showLevelHint();

    // The menu starts just below the screen, and the previous state is saved in scrollStep before
    // gameState becomes 24.
    difficultyMenu.y = GameCanvas.screenHeight;

    cardPhase = 5;

    difficultyMenu.scrollStep = gameState;

    gameState = 24;
    dragState = 1;
  }

  private void showLevelHint() {
    if (difficultyMenu == null)
      return;
    if (levelFlags == null) {
      return;
    }
    // Index of the selected card's flag on the current page.
    int idx = cardPage * difficultyMenu.visibleRows;
    if (levelFlags[idx + difficultyMenu.selectedIndex] == 0) {

      showLockedNotice();
      return;
    }
    // Shift binds looser than minus, so (maxChapter - 1 << 2) is four times (maxChapter - 1). With
    // maxChapter 2 and row 1 the range runs from (1 + 1 + 4) * 10 = 60 to (2 + 1 + 4) * 10 = 70.
    int minLevel = (maxChapter - 1 + difficultyMenu.selectedIndex + (maxChapter - 1 << 2)) * 10;

    int maxLevel = (maxChapter + difficultyMenu.selectedIndex + (maxChapter - 1 << 2)) * 10;

    String curMessage = "";
    String onMessage = "请及时跟换装备，准备充足的补血药，开始战斗吧！";

    String errorMessage = "您当前等级偏低，进入该场景有可能会被秒杀，建议继续升级。";

    String levelMessage = "您当前等级过高，练级速度会慢，建议去对应等级的地图练级。";
    // Only cleared (7) or opened (6) cards get a hint. The player is warned when more than ten
    // levels outside the range: level 49 against a minimum of 60 counts as too low.
    if ((cardFrames[difficultyMenu.selectedIndex] == 7) || (cardFrames[difficultyMenu.selectedIndex] == 6)) {

      curMessage = new StringBuffer().append("关卡等级为").append(minLevel)
          .append("级~").append(maxLevel)
          .append("级。").toString();
      if (players[0].level < minLevel - 10)
        curMessage = new StringBuffer().append(curMessage)
            .append(errorMessage)
            .toString();
      else if (players[0].level > maxLevel + 10)
        curMessage = new StringBuffer().append(curMessage)
            .append(levelMessage)
            .toString();
      else {
        curMessage = new StringBuffer().append(curMessage)
            .append(onMessage)
            .toString();
      }
      openMessage(curMessage, 0, 20);
    }
  }

  /**
   * Rewrites the visible rows for cardPage. Each row gets its plain label, a card frame (4 locked,
   * 7 cleared, 6 opened) and a cleared or opened suffix.
   */
  private void refreshLevelStates() {
    if (difficultyMenu == null)
      return;
    if (levelFlags == null) {
      return;
    }
    int start = cardPage * difficultyMenu.visibleRows;
    int end = cardPage * difficultyMenu.visibleRows
        + difficultyMenu.visibleRows;

    for (int i = start; i < end; i++) {
      difficultyMenu.items[(i % difficultyMenu.visibleRows)] = levelLabels[(i
          % difficultyMenu.visibleRows)];

      if (levelFlags[i] == 0) {
        cardFrames[(i % difficultyMenu.visibleRows)] = 4;
      } else if (levelFlags[i] == 1) {

        cardFrames[(i % difficultyMenu.visibleRows)] = 7;

        difficultyMenu.items[(i % difficultyMenu.visibleRows)] = new StringBuffer()
            .append(difficultyMenu.items[(i % difficultyMenu.visibleRows)])
            .append(" 过关")
            .toString();

      } else if (levelFlags[i] == 2) {
        cardFrames[(i % difficultyMenu.visibleRows)] = 6;

        cardSprites[(i % difficultyMenu.visibleRows)].loopStart = 100;

        difficultyMenu.items[(i % difficultyMenu.visibleRows)] = new StringBuffer()
            .append(difficultyMenu.items[(i % difficultyMenu.visibleRows)])
            .append(" 已开启")
            .toString();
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
    if (indexImage == null) {
      indexImage = loadImage("/index.png");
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
    cameraY = 5;

    // buildInfoText also sets the panel box fields, so it must run before paintWorld uses them.
    descriptionPanel = new ScrollText(buildInfoText(), 130);

    // Overrides the sprite states set above with the stored progress.
    refreshWorldNodes();
    gameState = 9;
    dragState = 1;
  }

  // Builds the info text of the selected area and places its panel on screen.
  private String buildInfoText() {
    String text = "";
    // A reached area shows its name, a target marker when it is the newest one, and its region
    // text. '|' separates the panel lines.
    if (chapter <= maxChapter) {
      anchorW = 130;
      text = new StringBuffer().append(text).append("{0").append(areaNames[chapter])
          .append("}").toString();

      if (chapter == maxChapter)
        text = new StringBuffer().append(text).append("{1  目标场景}|")
            .toString();
      else {
        text = new StringBuffer().append(text).append("|")
            .toString();
      }

      text = new StringBuffer().append(text).append("{5").append(regionDescriptions[chapter])
          .append("}|").toString();

    } else {
      // An area beyond progress gets a box only five characters wide with a not-opened notice.
      anchorW = (charWidth * 5);
      text = new StringBuffer().append(text).append("关卡未开启！").toString();

    }

    int lines = splitText(text, anchorW, '|').length;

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
    animState = 0;

    for (int i = 0; i < focusIds.length; i++) {
      focusIds[i] = 0;
    }

    for (int i = 0; i < maxChapter; i++) {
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

        // While an area still plays its opening sequence, cameraY is pushed back to 2, so the
        // panel waits for the last frame.
        if (focusIds[i] == 2) {
          if (focusSprites[i].frameInSequence < focusSprites[i].sequenceLength - 1) {
            cameraY = 2;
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

    if ((descriptionPanel != null) && (cameraY <= 0)) {

      drawAnimatedPanel(g, anchorX, anchorY, anchorW + 20,
          anchorH, 1);

      // The clip limits the text to the panel's currently open height while it animates.
      // clipToScreen must follow, or every later draw stays clipped.
      g.clipRect(anchorX, animPos, anchorW + 20, animOffset);

      descriptionPanel.drawText(g, anchorX + 3, anchorY + 5);

      clipToScreen(g);
    }

    // The selection icon bobs one pixel as frameCounter2 alternates between even and odd.
    if (indexImage != null)
      drawImageAt(g, indexImage,
          menuAnchors[chapter][0] + 5,
          menuAnchors[chapter][1] + frameCounter2 % 2);

    g.setColor(4911103);
    // Draws the confirm label at the bottom-left corner.
    drawText(g, "确定", 0, screenHeight - lineHeight, 0);

  }

  private static boolean isBlockedTile(int x, int y) {
    // Converts pixels to a cell by integer division: x 37 with tile width 16 is column 2. A
    // negative value in layer 0 blocks movement.
    if (getLayerCell(x / tileWidth, y / tileHeight, 0) < 0)
      return true;
    return false;
  }

  // dir: 0 = down, 1 = up, 2 = right, 3 = left
  public static boolean canMove(int x, int y, int step, int dir) {
    // Unknown directions fall through and allow the move.
    boolean n = true;
    int tx = 0;
    int ty = 0;
    switch (dir) {
      case 0:
        // A step is refused if its target tile is blocked or it leaves the map. The bottom limit
        // is mapCols * tileHeight and the top is 0, and a 4-pixel margin applies on both sides.
        // For example, x 100 with step 8 to the left gives 92, which passes the margin test.
        if ((isBlockedTile(x, y + step))
            || (y + step > mapCols * tileHeight)) {
          n = false;
        }
        break;
      case 1:
        if ((isBlockedTile(x, y - step))
            || (y - step < 0)) {
          n = false;
        }
        break;
      case 2:
        if ((isBlockedTile(x + step, y))
            || (x + step + 4 > mapRows * tileWidth)) {
          n = false;
        }
        break;
      case 3:
        if ((isBlockedTile(x - step, y))
            || (x - step < 4)) {
          n = false;
        }
        break;
      default:
        break;
    }
    return n;
  }

  public static boolean canMoveFrom(Fighter actor, int dir) {
    // Uses the fighter's attackAnim value as the step length.
    return canMove(actor.posX, actor.posY,
        actor.attackAnim, dir);
  }

  public static boolean canMoveTo(Fighter actor, int dir, int step) {
    // Argument order differs from canMove: here the direction comes before the step.
    return canMove(actor.posX, actor.posY, step, dir);

  }

  private static void drawImageCentered(Graphics g, Image img, int x, int y, int anc) {

    // Draws the whole image with the given anchor, passing false for the last flag.
    drawImageClippedRect(g, img, 0, 0, img.getWidth(), img.getHeight(), x, y, anc, false);
  }

  private static void drawImageAt(Graphics g, Image img, int x, int y) {

    // Null images are skipped. Anchor 0 puts the top-left corner at x, y.
    if (img != null)
      g.drawImage(img, x, y, 0);
  }
}
