/*
 * Runs the in-level screen of a canvas game. It draws the talk box, the shop panel and the
 * animated end-of-level results, handles enemy deaths with their drops and rewards, and offers
 * text and random helpers. Much of the state is static and shared through gameState, which holds a
 * numeric screen code, and prevState, which remembers where to return. openPauseMenu, showResult
 * and hideNotify each save the current state before switching, and nextStory or the result
 * screen's confirm step restore it. The sprites vector collects what is drawn in the level, and
 * addEffect appends pickup effects to it.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   /**
    * Starts at -10; hideNotify overwrites it with the game state it interrupts.
    */
   private static int scrollOffset = -10;
   private static Menu itemMenu;
   private Image indexImage;
   static Vector sprites;
   private int menuIndex = 0;
   /**
    * Numeric screen code; this class uses 23 for results, 25 for choosing dropped items, 29 after
    * the canvas is hidden, 47 for the pause menu and 48 for the shop.
    */
   static byte gameState;
   /**
    * State to return to, saved by openPauseMenu and showResult and read back by nextStory and
    * drawResult.
    */
   private static byte prevState;
   static int stageIndex;
   static Actor[] actors;
   static boolean stageReady;
   static int stageTimer;
   private static SoundPlayer bgm;
   static int money;
   static int enemiesLeft;
   static Sprite gameMenu;
   private Sprite armSprite;
   private static int tick;
   static byte sceneType;
   static byte sceneStep;
   static int score;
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
   private int timer;
   private static Sprite[] effectSprites;
   private static byte menuPage;
   private static String[] textLines;
   private static String[][] textTable;
   private static int[] valueTable;
   static int dragState;
   private static char[] markupChars;
   static int[] settings;
   static int settingCount;
   private int levelId;
   private static Vector levelList;
   private boolean endWhenCleared;
   /**
    * Items dropped by defeated enemies during the level; a non-empty list opens the item menu
    * after the results are confirmed.
    */
   private static Vector droppedItems;
   static boolean gameRunning;
   /**
    * Queue of talk boxes; only the first element is drawn.
    */
   private Vector dialogs = new Vector<>();
   private int buyCount;
   private Sprite resultTitle;
   private Sprite resultPanel;
   private Sprite resultButton;
   private boolean won;
   /**
    * Set by showResult and never cleared here, so drawResult keeps running after the result
    * sprites are released and relies on its null checks.
    */
   private boolean resultShown;

   /**
    * Draws the first queued talk box: a panel, a speaker tag, and up to two lines of text that
    * type in one after the other. The speaker's column in the name table decides which side the
    * tag sits on. It also sets mode 0 on every kind-0 sprite from index 3 of sprites onward.
    */
   private void drawDialog(Graphics graphics) {
      if(dialogs != null && dialogs.size() != 0) {
         TalkBox box;
         if((box = (TalkBox)dialogs.elementAt(0)) != null) {
            String speaker = box.speaker;
            NameTable table = Actor.nameTable;
            // column of the speaker in the name table, -1 if not listed
            int nameIndex;
            // The labeled block lets the nested loops exit with the first matching column, and
            // falling through to the end means no match; a speaker found at row 2, column 4 gives
            // 4.
            search: {
               if(table.names != null) {
                  for(int row = 0; row < table.names.length; row++) {
                     for(int col = 0; col < table.names[row].length; col++) {
                        if(table.names[row][col].equals(speaker)) {
                           nameIndex = col;
                           break search;
                        }
                     }
                  }
               }
               nameIndex = -1;
            }

            drawPanel(graphics, 0, box.y, box.width, box.height, 0);
            if(box.speaker != null) {
               // The tag sits directly above the box and is two lines tall; its width is the name
               // plus a margin on each side.
               int tagY = box.y - (BaseCanvas.lineHeight << 1);
               int tagWidth = stringWidth(box.speaker) + (BaseCanvas.margin << 1);
               int tagHeight = BaseCanvas.lineHeight << 1;
               // Faces above 6 whose speaker is listed get the tag right-aligned against the box
               // edge; every other case puts it at the left.
               if(box.faceId > 6 && nameIndex != -1) {
                  drawPanel(graphics, box.width - tagWidth, tagY, tagWidth, tagHeight, 0);
                  drawColoredText(graphics, box.speaker, box.width - tagWidth + BaseCanvas.margin, box.y - BaseCanvas.lineHeight - BaseCanvas.lineHeight / 2, 11789055);
               } else {
                  drawPanel(graphics, 0, tagY, tagWidth, tagHeight, 0);
                  drawColoredText(graphics, box.speaker, 0 + BaseCanvas.margin, box.y - BaseCanvas.lineHeight - BaseCanvas.lineHeight / 2, 11789055);
               }
            }

            // With at least one line after the current one, the next line only starts drawing once
            // the current one has finished, and the more mark waits for both.
            if(box.lineIndex < box.lines.length - 1) {
               box.lines[box.lineIndex].draw(graphics, 0 + box.padding, box.y + box.padding);
               if(box.lines[box.lineIndex].finished) {
                  box.lines[box.lineIndex + 1].draw(graphics, 0 + box.padding, box.y + box.padding + BaseCanvas.lineHeight);
               }

               if(box.lines[box.lineIndex].finished && box.lines[box.lineIndex + 1].finished) {
                  TalkBox.drawMoreMark(graphics);
               }
            } else if(box.lines.length == 1) {
               box.lines[box.lineIndex].draw(graphics, 0 + box.padding, box.y + box.padding);
               if(box.lines[box.lineIndex].finished) {
                  TalkBox.drawMoreMark(graphics);
               }
            }

            // Starting at index 3 skips the first three entries of sprites; every kind-0 entry
            // after them is treated as an Actor.
            for(int i = 3; i < sprites.size(); i++) {
               Sprite sprite;
               if((sprite = (Sprite)sprites.elementAt(i)).kind == 0) {
                  ((Actor)sprite).mode = 0;
               }
            }
         }
      }
   }

   /**
    * Null or empty text gives 0, and text that does not parse gives 9898998 instead of an
    * exception.
    */
   public static int parseInt(String s1) {
      if(s1 != null && !s1.equals("")) {
         try {
            return Integer.valueOf(s1);
         } catch (Exception e1) {
            return 9898998;
         }
      }

      return 0;
   }

   public static int abs(int i1) {
      return Math.abs(i1);
   }

   /**
    * Splits on newlines only, with the width limit given.
    */
   private static String[] splitLines(String s1, int i1) {
      return splitTextToString(s1, i1, '\n');
   }

   /**
    * Breaks text into lines at the separator c1, at a newline, at '|' or when the measured width
    * reaches i1; -1 means a limit of 9999 and 0 means the screen width less the margin. A
    * separator is dropped from the output, but a newline or '|' stays at the start of the next
    * line.
    */
   public static String[] splitTextToString(String s1, int i1, char c1) {
      if(i1 == -1) {
         i1 = 9999;
      }

      if(i1 == 0) {
         i1 = BaseCanvas.screenWidth - BaseCanvas.margin;
      }

      int start = 0;
      int lineWidth = 0;
      Vector vector = new Vector<>();
      // The appended separator makes the loop emit the final piece.
      String s2 = new StringBuffer().append(s1).append(c1).toString();
      for(int i = 0; i < s2.length(); i++) {
         // Width is tested before the current character is added, so a line can pass the limit by
         // one character: with a limit of 10 and characters 4 wide, the fourth character emits the
         // first three at width 12.
         if(lineWidth >= i1 || s2.charAt(i) == c1 || s2.charAt(i) == '\n' || s2.charAt(i) == '|') {
            vector.addElement(new String(s2.substring(start, i)));
            start = i;
            if(s2.charAt(i) == c1) {
               start++;
            }

            lineWidth = 0;
         }

         // separators and markup characters take no width
         if(s2.charAt(i) != c1 && s2.charAt(i) != '\n' && s2.charAt(i) != '|' && s2.charAt(i) != markupChars[0]
               && s2.charAt(i) != markupChars[1] && s2.charAt(i) != markupChars[2]) {
            lineWidth += charWidth(s2.charAt(i));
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
   private static void loadSprite(String s1) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("/sprite");
      buffer.append("/");
      buffer.append(s1);
      buffer.append(".png");
      StringBuffer actBuffer;
      (actBuffer = new StringBuffer()).append("/sprite");
      actBuffer.append("/");
      actBuffer.append(s1);
      actBuffer.append(".act");
      String imagePath = buffer.toString();
      String actPath = actBuffer.toString();
      cacheImage(imagePath);
      loadAction(actPath);
   }

   /**
    * Returns a value from i1 up to i2 - 1 when i2 is above i1, so randomRange(1, 4) gives 1, 2 or
    * 3; it returns 0 when i2 is 0 or equals i1.
    */
   public static int randomRange(int i1, int i2) {
      if(i2 != 0 && i2 - i1 != 0) {
         return Math.abs(BaseCanvas.random.nextInt() % (i2 - i1)) + i1;
      }

      return 0;
   }

   /**
    * Returns to the saved state, advances the stored story counter by one and resets dragState.
    */
   private static void nextStory() {
      gameState = prevState;
      int story = getStoredVariable("story");
      story++;
      setVariable("story", story);
      dragState = 0;
   }

   /**
    * Loads the menu sprite sheet on first use, stops the game and remembers the current state so
    * it can be restored.
    */
   public static void openPauseMenu() {
      if(gameMenu == null) {
         gameMenu = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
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
      if(gameMenu != null && gameState == 48) {
         int centerX = BaseCanvas.screenWidth / 2;
         int centerY = BaseCanvas.screenHeight / 2;
         gameMenu.setAction(11);
         gameMenu.draw(graphics, centerX, centerY);
         Rect rect = gameMenu.getRect(20);
         graphics.setColor(16777215);
         Item item = new Item(45);
         drawText(graphics, new StringBuffer().append("\u8d2d\u4e70").append(item.name).toString(), rect.x + rect.width + centerX,
               rect.y + rect.height + centerY, 0);
         drawText(graphics,
               new StringBuffer().append(item.name).append(" X ").append(buyCount).append(" = ").append(buyCount * item.price).toString(),
               rect.x + rect.width + centerX, rect.y + rect.height + BaseCanvas.lineHeight + centerY, 0);
         drawText(graphics, new StringBuffer().append("\u4e3b\u89d2\u91d1\u94b1\uff1a").append(money).toString(),
               rect.x + rect.width + centerX, rect.y + rect.height + (BaseCanvas.lineHeight << 1) + centerY, 0);
         drawText(graphics, "\u5de6\u53f3\u952e\u8c03\u6574\u8d2d\u4e70\u6570\u91cf", rect.x + rect.width + centerX,
               rect.y + rect.height + (BaseCanvas.lineHeight << 2) + centerY, 0);
      }
   }

   /**
    * Acts only once hp is zero or less. A type 1 actor is marked dead, queues its item drop, gives
    * its experience to actors[0], may scatter rewards, counts down enemiesLeft and can end the
    * level; types 5 and 6 only restart their animation.
    */
   public final void checkDeath(Actor actor) {
      if(actor != null && actor.hp <= 0) {
         actor.dead = true;
         if(actor.type == 1) {
            Item item = new Item(actor.itemId);
            droppedItems.addElement(item);
            // These model names skip the death animation and the spawned effect but still go
            // through the rewards below.
            if(!actor.modelName.equals("A9") && !actor.modelName.equals("A10") && !actor.modelName.equals("A11") && !actor.modelName.equals("A12")
                  && !actor.modelName.equals("A10a")) {
               // A zero offset becomes -10, so the effect spawned at worldY + offsetY appears 10
               // above worldY.
               if(actor.offsetY == 0) {
                  actor.offsetY = -10;
               }

               actor.deathAction = 7;
               actor.deathTime = 25;
               actor.pushX = 0;
               actor.pushY = 0;
               actor.shakeRange = 5;
               actor.fallHeight = 15;
               actor.deathState = 4;
               actor.setAction(3);
               Effect.spawn(7, actor.worldX, actor.worldY + actor.offsetY, 0, null);
            }

            actors[0].experience += actor.experience;
            String[] info;
            if((info = getLevelInfo(levelId)) != null) {
               // Item-dropping levels give a 30% chance of a reward effect plus an effect for the
               // actor's item, endless levels a 40% chance of a reward, others a 30% chance of the
               // plain reward. Reward amounts are passed negated, item ids as they are. With
               // reward 50 and a divisor roll of 2, (50 + 5) / 2 + 0..3 gives 27 to 30; the
               // divisor is 1 to 3, never 0.
               if(dropsItems(info[1])) {
                  if(chance(100, 30)) {
                     int amount = (actor.reward + actor.reward * 10 / 100) / randomRange(1, 4) + randomRange(0, 4);
                     addEffect(-amount, actor.worldX, actor.worldY);
                  }

                  addEffect(actor.itemId, actor.worldX, actor.worldY);
               } else if(isEndlessLevel(info[1])) {
                  if(chance(100, 40)) {
                     int amount = (actor.reward + actor.reward * 10 / 100) / randomRange(1, 4) + randomRange(0, 4);
                     addEffect(-amount, actor.worldX, actor.worldY);
                  }
               } else if(chance(100, 30)) {
                  addEffect(-actor.reward, actor.worldX, actor.worldY);
               }
            }

            // The decrement runs before the other tests, so every type 1 death lowers enemiesLeft
            // even in an endless level.
            if(--enemiesLeft <= 0 && endWhenCleared && info != null && !isEndlessLevel(info[1])) {
               finishLevel(true);
            }

            // The return keeps type 1 actors out of the type 5 and 6 reset below.
            actor.resetState();
            actor.setStatus(7);
            return;
         }

         if(actor.type == 5 || actor.type == 6) {
            actor.frame = 0;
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
         resultTitle = new Sprite("/W1.png", "/W1.act", 0);
      }

      if(this.resultPanel == null) {
         this.resultPanel = new Sprite("/W1.png", "/W1.act", 0);
      }

      if(this.resultButton == null) {
         this.resultButton = new Sprite("/W1.png", "/W1.act", 0);
      }

      resultShown = true;
      won = false;
      resultTitle.posX = BaseCanvas.screenWidth / 2;
      resultTitle.posY = BaseCanvas.screenHeight / 2;
      this.resultPanel.posY = -1;
      this.resultPanel.posX = -1;
      this.resultButton.posY = -1;
      this.resultButton.posX = -1;
      gameRunning = false;
      actors[0].frozen = true;
      int cleared = 0;
      int size = levelList.size();
      // Completion is the cleared share as a whole percent, so 3 of 8 levels gives 37; with none
      // cleared the previous value stays, and an empty list skips the division.
      for(int i = 0; i < size; i++) {
         String[] info;
         if((info = (String[])levelList.elementAt(i)) != null && isCleared(info[1])) {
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
    * Records the outcome, freezes the player and asks for a redraw; it does not open the result
    * screen.
    */
   private void finishLevel(boolean won) {
      this.won = won;
      actors[0].frozen = true;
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

      if(resultTitle != null && resultTitle.posX != -1) {
         resultTitle.setAction(0);
         resultTitle.speed = 100;
         resultTitle.nextFrame();
         resultTitle.draw(graphics, resultTitle.posX, resultTitle.posY);
         // The shake starts on frame 10 of the title animation.
         if(resultTitle.frame == 10) {
            startShake(5, 3);
         }

         // title slides up, then the score panel appears
         if(resultTitle.frame >= resultTitle.frameCount - 1) {
            // Moves up 30 per draw once the animation ends; at or above 50 it is pinned there and
            // the panel is placed at (20, 100).
            resultTitle.posY -= 30;
            if(resultTitle.posY <= 50) {
               resultTitle.posY = 50;
               resultPanel.posX = 20;
               resultPanel.posY = 100;
            }
         }
      }

      if(resultPanel != null && resultPanel.posX != -1) {
         resultPanel.setAction(1);
         resultPanel.speed = 100;
         resultPanel.nextFrame();
         resultPanel.draw(graphics, resultPanel.posX, resultPanel.posY);
         if(resultPanel.frame >= resultPanel.frameCount - 1) {
            Rect scoreRect = resultPanel.getRect(2);
            // Each counter rises one per draw, so a score of 300 takes 300 draws to show in full
            // unless skip is pressed.
            shownScore++;
            if(shownScore >= score) {
               shownScore = score;
            }

            drawNumber(graphics, new StringBuffer().append("").append(shownScore).toString(), scoreRect.x + scoreRect.width + 10 + resultPanel.posX, scoreRect.y + resultPanel.posY,
                  1);
            Rect comboRect = resultPanel.getRect(5);
            shownCombo++;
            if(shownCombo >= actors[0].maxCombo) {
               shownCombo = actors[0].maxCombo;
            }

            drawNumber(graphics, new StringBuffer().append("").append(shownCombo).toString(), comboRect.x + comboRect.width + 10 + resultPanel.posX,
                  comboRect.y + resultPanel.posY, 1);
            Rect completionRect = resultPanel.getRect(9);
            shownCompletion++;
            if(shownCompletion >= completion) {
               shownCompletion = completion;
            }

            drawNumber(graphics, new StringBuffer().append("").append(shownCompletion).toString(), completionRect.x + completionRect.width + 10 + resultPanel.posX,
                  completionRect.y + resultPanel.posY, 1);
            if(BaseCanvas.skipPressed) {
               shownScore = score;
               shownCombo = actors[0].maxCombo;
               shownCompletion = completion;
            }

            if(shownScore == score && shownCombo == actors[0].maxCombo && shownCompletion == completion) {
               // Action 2 is set only when the button first appears, so the switch to action 3
               // below is not undone on later draws.
               if(resultButton.posX == -1) {
                  resultButton.actionId = 2;
               }

               resultButton.posX = BaseCanvas.screenWidth / 2;
               resultButton.posY = BaseCanvas.screenHeight - 50;
            }
         }
      }

      if(resultButton != null && resultButton.posX != -1) {
         resultButton.setAction(resultButton.actionId);
         resultButton.nextFrame();
         resultButton.draw(graphics, resultButton.posX, resultButton.posY);
         if(resultButton.frame >= resultButton.frameCount - 1) {
            resultButton.actionId = 3;
         }

         // Skip only confirms after the button's first animation has ended and it has moved to
         // action 3.
         if(BaseCanvas.skipPressed && resultButton.actionId == 3) {
            shownScore = 0;
            shownCombo = 0;
            shownCompletion = 0;
            score = 0;
            actors[0].maxCombo = 0;
            completion = 0;
            // With the sprites dropped, the next showResult builds new ones; because resultShown
            // stays true, later draws rely on the null checks above.
            resultTitle = null;
            resultPanel = null;
            resultButton = null;
            gameRunning = true;
            setNeedRedraw(true);
            gameState = prevState;
            // open the item menu for the items dropped during the level
            if(droppedItems.size() > 0) {
               if(gameMenu == null) {
                  gameMenu = new Sprite("/gameMenu.png", "/gameMenu.act", 1);
               }

               if(this.armSprite == null) {
                  this.armSprite = new Sprite("/arm.png", "/arm.act", 0);
               }

               if(this.indexImage == null) {
                  this.indexImage = loadImage("/index.png");
               }

               String[] names = new String[droppedItems.size()];
               // The menu is built only once, with one null name slot per dropped item, and
               // returns to the state just restored.
               if(itemMenu == null) {
                  Item first;
                  (first = (Item)droppedItems.elementAt(0)).moveTo(100, 0);
                  (itemMenu = new Menu(0, 0, null, names, 1)).returnState = gameState;
               }

               showMessage("\u8bf7\u6839\u636e\u9700\u8981\u9009\u62e9\u4f60\u9700\u8981\u7684\u9053\u5177\uff0c\u6309\u786e\u5b9a\u952e\u83b7\u5f97\u3002",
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
    * speeds of -3 to 3 across and -2 to 2 down, with life 20 to 39 and jump 8 to 14.
    */
   private static void addEffect(int value, int x, int y) {
      Effect effect;
      (effect = new Effect("/arm", 0)).x = x;
      effect.y = y;
      effect.speedX = BaseCanvas.random.nextInt() % 4;
      effect.speedY = BaseCanvas.random.nextInt() % 3;
      effect.life = randomRange(20, 40);
      effect.jump = randomRange(8, 15);
      effect.percent = 100;
      effect.setValue(value);
      sprites.addElement(effect);
   }

   /**
    * Called when the canvas leaves the screen. After clearing flags, and only if the canvas
    * exists, the state is not already 29 and menuIndex is past 20, it saves the current state in
    * scrollOffset, switches to 29 and stops the music.
    */
   public final void hideNotify() {
      resetFlags();
      if(XMidlet.canvas != null && gameState != 29 && menuIndex > 20) {
         scrollOffset = gameState;
         gameState = 29;
         if(bgm != null) {
            bgm.stop();
         }
      }
   }

   /**
    * Left empty, so the state set by hideNotify remains until other code changes it.
    */
   public final void showNotify() {
   }
}
