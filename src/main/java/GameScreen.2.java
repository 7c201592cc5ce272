/*
 * Turns pointer taps and key codes into game actions, runs the skills of the hero held in
 * players[0], and draws short-lived on-screen effects. Pointer presses in fixed screen regions are
 * sent back through keyPressed as key codes. keyPressed gives input first to open dialogs, notice
 * panels and text panels, and only then sets the movement and fire flags in GameCanvas.
 * handleKeyAction maps key codes to skills, items, the menu and the hovered sprite, and useSkill
 * checks energy and cooldown before it sets the hero's action state and the combo counters
 * bufferA, bufferB and bufferC. Almost all state is static, so it is shared by every instance.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
 implements Runnable
{

  private static int scrollOffset = -10;
  private static String[] menuLabels2 = {
    "\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"
  };
  private static Menu mainMenu2;
  private static Menu confirmMenu;
  static Vector sprites;
  private static Vector scriptLines;
  private static Vector pendingQueue;
  /**
   * Each entry is an int[7] built by addEffect and changed in place by drawEffects on every draw.
   */
  private static Vector effects;
  /**
   * Known values: 2 enables the skill-bar taps, 3 is set when the main menu opens, 22 when key 48
   * opens the node view, and 29 lets keyPressed through even while the camera or busy gate is
   * closed.
   */
  static byte state;
  private static byte prevState;
  static Fighter[] players;
  static int bestScore;
  static int gaugeValue;
  static int gaugeLimit;
  static AnimSprite gameMenuSprite;

  private FloatingTextManager messageBox = new FloatingTextManager();
  private int animStep;
  private static int hoveredIndex;
  private static int pointerX;
  private static int pointerY;
  private int flashTimer;
  private static boolean keyHeld;
  private static int animationTick;
  static int cameraY;
  private static boolean inputLocked;
  private int direction;
  static boolean dialogOpen;
  int heroIndex;
  /**
   * bufferA is the combo stage that useSkill advances, bufferB is tested as a press gate, and
   * bufferC is set to a per-stage value.
   */
  static byte bufferA;
  static byte bufferB;
  static byte bufferC;
  static byte battleCount;
  static int battleRound;
  ItemStats[] skills;
  /**
   * Indexed by heroIndex - 1 and loaded from the skill's stat3 when a skill fires; useSkill
   * refuses the skill while its entry is above zero.
   */
  private int[] skillCooldowns;
  private static AnimSprite[] actorArray;
  private static Image portraitImage;
  private static Image frameImage;
  private boolean busy;
  /**
   * Top-left corner of the skill bar, which is four 21-pixel cells laid side by side.
   */
  private int iconX = 10;
  private int iconY = 67;
  static int dragState;
  static int cameraX;
  static int cameraY2;
  private static int mapRows;
  private boolean cursorVisible;
  private static Vector effectList;
  private static Vector mapEvents;
  static boolean sceneDirty;
  private boolean isGuarding;

  private Vector eventList = new Vector<>();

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
    if (state != 2)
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
    resetFlags();
  }

  public final void keyPressed(int k)
  {
    // Later tests use both the mapped index (1 to 5) and the raw digit key codes (48 to 57), so
    // both kinds of value can reach the switch below.
    int i = GameCanvas.mapKeyToIndex(k);

    // && binds tighter than ||, so input passes when the camera is at or above 0 and the screen is
    // not busy, or when state is 29.
    if ((cameraY <= 0) && (!busy) || (state == 29))
    {
      if (DialogManager.dialogs.size() > 0)
      {
        DialogManager.handleKey(i);
        return;
      }
      if ((NoticePanel.queue.size() > 0) || (eventList.size() > 0))
      {
        NoticePanel dialog2;
        if (NoticePanel.queue.size() > 0)
          switch ((dialog2 = (NoticePanel)NoticePanel.queue.elementAt(0)).mode)
          {
          case 0:
            if (dialog2.frame < dialog2.targetFrames) {
              dialog2.frame = (dialog2.targetFrames - 1);
              return;
            }
            dialog2.close();
            return;
          default:
            break;
          }

        TextPanel dialog3;
        if (eventList.size() > 0) {
          boolean flag1 = true;
          // A panel is dropped only when all its paragraphs are finished. Dropping the last queued
          // panel resets dragState and runs the script again.
          for (int j1 = 0; j1 < (dialog3 = (TextPanel)eventList.elementAt(0)).paragraphs.length; j1++)
            if (!dialog3.paragraphs[j1].finished) {
              flag1 = false;
              break;
            }
          if (flag1) {
            eventList.removeElementAt(0);

            if (eventList.size() <= 0) {
              dragState = 0;
              runScript();
            }
          }

          // spare marks the current pair of paragraphs. With three paragraphs and spare 0, presses
          // finish paragraph 0, then 1, then raise spare to 1; the next press finishes paragraph 2
          // and raises spare to 2, after which presses do nothing.
          if (dialog3.spare < dialog3.paragraphs.length - 1)
          {
            if (!dialog3.paragraphs[dialog3.spare].finished)
            {
              dialog3.paragraphs[dialog3.spare].finish();
              return;
            }
            if (!dialog3.paragraphs[(dialog3.spare + 1)].finished)
            {
              dialog3.paragraphs[(dialog3.spare + 1)].finish();
              return;
            }
            dialog3.spare += 1;
            return;
          }

          if (dialog3.paragraphs.length == 1)
            dialog3.paragraphs[dialog3.spare].finish();

          return;
        }
      }
      if (dialogOpen) return;

      // Recorded before the menu, guard and lock tests, so the last key is stored even when those
      // tests stop the movement flags from being set.
      keyHeld = true;
      animationTick = i;

      if ((confirmMenu != null) || (eventList.size() > 0) || (this.isGuarding))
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
   * With mode 0, fighters whose unitType equals startIdx are matched; with any other mode,
   * fighters whose targetIndex equals it.
   */
  private void loadHeroScripts(int startIdx, String scriptName, int mode)
  {
    for (int i = 0; i < sprites.size(); i++) {
      Fighter sprite = (Fighter)sprites.elementAt(i);
      if (mode == 0) {
        if (sprite.unitType == startIdx)
          parseHeroScript(sprite, scriptName);
      }
      else if (sprite.targetIndex == startIdx)
        parseHeroScript(sprite, scriptName);
    }
  }

  /**
   * Reads a string such as "3+7&4+1" into the pairs {3,7} and {4,1} and appends them in order to
   * the fighter's effects. Each '&' entry is read as two '+'-separated numbers.
   */
  private static void parseHeroScript(Fighter target, String scriptStr)
  {
    String[] entries = splitText(scriptStr, 9999, '&');

    for (int i = 0; i < entries.length; i++) {
      String[] pair = splitText(entries[i], 9999, '+');
      int scriptIdx = parseIntSafe(pair[0]);
      int textIdx = parseIntSafe(pair[1]);

      int[] point = new int[] { scriptIdx, textIdx };
      target.effects.addElement(point);
    }
  }

  /**
   * True only for codes 5, 6 and 53.
   */
  public static boolean isDirectionKey(int k)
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
   * Each record is {pos, dir}. pos is a flat tile index split by mapRows into column and row. Only
   * records whose dir equals the current direction move the hero, to the next tile in that
   * direction. With mapRows 10 and pos 23, dir 1 gives tile (3,3), dir 2 gives (3,1), dir 3 gives
   * (4,2) and dir 4 gives (2,2). Dirs 3 and 4 also turn player 0.
   */
  private void runMapEvents() {
    if (this.direction == 0) {
      return;
    }
    for (int i = 0; i < mapEvents.size(); i++) {
      String[] rec = (String[])(String[])mapEvents.elementAt(i);
      int pos = parseIntSafe(rec[0]);
      int dir = parseIntSafe(rec[1]);
      int tx = 0;
      int ty = 0;
      switch (dir) {
      case 1:
        if (this.direction == 1) {
          tx = pos % mapRows;
          ty = (pos + mapRows) / mapRows;
          moveToTile(tx, ty, 0);
        }
        break;
      case 2:
        if (this.direction == 2) {
          tx = pos % mapRows;
          ty = (pos - mapRows) / mapRows;
          moveToTile(tx, ty, 0);
        }
        break;
      case 3:
        if (this.direction == 3) {
          tx = (pos + 1) % mapRows;
          ty = pos / mapRows;
          moveToTile(tx, ty, 0);
          players[0].cycleDirection(2);
        }
        break;
      case 4:
        if (this.direction == 4) {
          tx = (pos - 1) % mapRows;
          ty = pos / mapRows;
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
      // Works only while effectList has entries. The state it replaces is kept in prevState.
      if ((effectList.size() > 0) && (state != 22)) {
        prevState = state;
        state = 22;

        markPassNodes();
        resetNodeMarks();
        this.cursorVisible = false;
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
      if ((confirmMenu == null) && (eventList.size() <= 0) && (!this.isGuarding) && (DialogManager.dialogs.size() <= 0))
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
      if ((eventList.size() > 0) || (scriptLines.size() > 0)) break;
      // The menu sprite is loaded only on first use and then kept. The Menu itself is rebuilt on
      // each press.
      if (gameMenuSprite == null) {
        gameMenuSprite = new AnimSprite("/gameMenu.png", "/gameMenu.act", 1);
      }
      mainMenu2 = new Menu(0, 0, null, menuLabels2, 0);
      sceneDirty = false;
      state = 3;
      break;
    case 6:
    }
  }
  private void useSkill(int idx) {
    if (!players[0].isFree()) {
      return;
    }
    // Action states 2 to 6 and 13 block every skill.
    if ((players[0] == null) || (players[0].actionState == 13) || ((players[0].actionState >= 2) && (players[0].actionState <= 6)))
      return;
    this.heroIndex = idx;

    // A press during the basic attack (state 7) moves the combo on one stage, but only after
    // actionTimer reaches 4 and bufferB is at least 1. Stage 0 leads to stage 1 and stage 1 to
    // stage 2, and each stage sets its own damage and hit values. Presses at stage 2 or later
    // change nothing.
    if ((players[0].actionState == 7) && (this.heroIndex == 0))
    {
      int cur = players[0].actionTimer;
      switch (bufferA) {
      case 0:
        if ((cur >= 4) && (bufferB >= 1)) {
          players[0].actionTimer = 0;
          bufferA++;
          bufferB = 0;
          bufferC = 3;

          players[0].damageReserve = 5;
        }
        break;
      case 1:
        if ((cur >= 4) && (bufferB >= 1)) {
          players[0].actionTimer = 0;

          players[0].knockPower = 15;
          players[0].phaseCounter = 0;
          players[0].hitsLeft = 7;
          bufferA++;
          bufferB = 0;
          bufferC = 0;

          players[0].damageReserve = 8;
        }
        break;
      }
      return;
    }
    if ((players[0].actionState == 9) || (players[0].actionState == 10) || (players[0].actionState == 11) || (players[0].actionState == 12))
    {
      return;
    }
    // Below a quarter of max energy an item is used automatically; with maxEnergy 200, that
    // happens at energy 49 or below. The skill still goes ahead afterwards.
    int maxHp = players[0].maxEnergy;
    if (players[0].energy < maxHp * 25 / 100) {
      useItem(1);
    }

    // Skills 1 to 4 cost the skill's stat6 in energy and start its stat3 cooldown. A skill is
    // refused when energy would go below zero or its cooldown is still running.
    if ((this.heroIndex >= 1) && (this.heroIndex <= 4)) {
      int l = players[0].energy - this.skills[(this.heroIndex - 1)].stat6;
      if (l - 0 < 0) {
        this.messageBox.addMessageDefaultColor("\u9b54\u6cd5\u4e0d\u8db3!", players[0].textColor, players[0].outlineColor);
        return;
      }
      if (this.skillCooldowns[(this.heroIndex - 1)] > 0) {
        this.messageBox.addMessageDefaultColor("\u6280\u80fd\u51b7\u5374!", players[0].textColor, players[0].outlineColor);
        return;
      }
      Fighter p = players[0];
      int amount = this.skills[(this.heroIndex - 1)].stat6;

      System.out.println("decMp：" + amount);
      p.energy -= amount;
      if (p.energy < 0) p.energy = 0;
      this.skillCooldowns[(this.heroIndex - 1)] = this.skills[(this.heroIndex - 1)].stat3;
    }

    switch (this.heroIndex) {
    case 0:
      // From action state 15 the basic attack joins the combo one stage further on instead of
      // starting again at stage 0.
      if (players[0].actionState == 15) {
        players[0].actionState = 7;
        players[0].actionTimer = 0;

        players[0].knockPower = 12;
        players[0].phaseCounter = 0;
        players[0].hitsLeft = 5;
        bufferA++;
        bufferB = 0;
        bufferC = 4;

        players[0].damageReserve = 4;
        return;
      }
      players[0].actionState = 7;
      players[0].damageReserve = 5;
      bufferA = 0;
      bufferB = 0;
      bufferC = 5;
      players[0].actionTimer = 0;
      break;
    case 1:
      players[0].clearHitList();
      battleCount = 1;
      players[0].actionState = 9;
      players[0].actionTimer = 0;
      players[0].damageReserve = 15;
      break;
    case 2:
      players[0].invulnTime = 20;
      players[0].actionState = 10;
      players[0].actionTimer = 0;

      players[0].knockPower = 15;
      players[0].phaseCounter = 0;
      players[0].hitsLeft = 4;

      Sprite.spawn(8, players[0].textColor, players[0].outlineColor, 0, players[0]);
      break;
    case 3:
      players[0].invulnTime = 20;
      players[0].clearHitList();
      players[0].actionState = 11;
      players[0].actionTimer = 0;
      players[0].phaseMax = 5;
      break;
    case 4:
      players[0].actionState = 12;
      players[0].actionTimer = 0;

      players[0].phaseCounter = 0;
      players[0].hitsLeft = 5;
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
      int[] fx = (int[])(int[])effects.elementAt(i);

      switch (fx[0]) {
      case 1:
      case 3:
        int si = fx[6];

        AnimSprite[] actors = actorArray;
        int idx2 = si;
        if ((actors == null) || (idx2 < 0) || (idx2 >= actors.length)) return;
        if (actorArray != null) {
          AnimSprite sp = actorArray[si];
          int act = fx[4];
          int fi = fx[3];
          AnimSprite sp2 = sp;
          // Falls back to frame 0 when the sprite has no sequences, the action is out of range or
          // the step is past the end.
          int frameIdx = sp2.sequences != null ? act < sp2.sequences.length ? fi >= sp2.sequences[act].frames.length ? 0 : sp2.sequences[act].frames[fi] : 0 : 0;
          fx[5] = frameIdx;
          actorArray[si].drawPart(g, cameraX + fx[1], cameraY2 + fx[2], fx[5], actorArray[si].image, 0);
        }
        fx[3] += 1;
        AnimSprite cur = actorArray[si];
        // The effect is removed once its step count reaches the number of frames in its action.
        if (fx[3] >= (cur.sequences != null && fx[4] < cur.sequences.length ? cur.sequences[fx[4]].frames.length : 0)) {
          effects.removeElementAt(i--);
        }
        break;
      case 0:
        String s0 = "-" + fx[3];
        // Text is centred on the assumption of 10 pixels per character.
        drawTextByStyle(g, s0, cameraX + fx[1] - s0.length() * 10 / 2, cameraY2 + fx[2], 2);

        // Types 0 and 5 take turns. Starting at type 0 with fx[4] 0, the text is drawn in style 2,
        // style 1, then style 2 again. Then, as type 5, it rises by fx[6] each frame while fx[6]
        // counts down to 0.
        fx[0] = 5;
        fx[4] += 1;
        break;
      case 4:
        if (frameImage != null) {
          drawImageAt(g, frameImage, fx[1] + cameraX, fx[2] + cameraY2);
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
        if (portraitImage != null) {
          drawImageAt(g, portraitImage, fx[1] - portraitImage.getWidth() / 2 + cameraX, fx[2] - portraitImage.getHeight() / 2 + cameraY2);
        }

        // fx[3] is a lifetime in frames for the centred image.
        fx[3] -= 1;
        if (fx[3] <= 0) {
          effects.removeElementAt(i--);
        }
        break;
      case 5:
        String s5 = "-" + fx[3];
        drawTextByStyle(g, s5, cameraX + fx[1] - s5.length() * 10 / 2, cameraY2 + fx[2], 1);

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
        drawTextByStyle(g, s6, cameraX + fx[1] - s6.length() * 10 / 2, cameraY2 + fx[2], 3);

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
   * Moves bestScore by 10 down (keys 3 or 52) or up (keys 4 or 54) and keeps it between 0 and 100;
   * other keys only re-apply the bounds.
   */
  private static void adjustVolume(int k)
  {
    switch (k) {
    default:
      break;
    case 3:
    case 52:
      bestScore -= 10;
      break;
    case 4:
    case 54:
      bestScore += 10;
    }

    if (bestScore < 0) bestScore = 0;
    if (bestScore > 100) bestScore = 100;
  }

  private static int maxOf(int a, int b)
  {
    return a > b ? a : b;
  }

  private static int minOf(int a, int b) {
    return a > b ? b : a;
  }
}
