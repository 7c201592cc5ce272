/*
 * Restores saved progress from one record and draws three overlays that advance one step per
 * frame: a red border pulse, a column wipe and a tiled image strip that slides in from the top and
 * bottom edges. Each draw method both paints and moves its own animation state forward, so it
 * should be called once per frame. placeHero must run before drawWipe, because it allocates
 * columnOffsets and sets the wipe's direction. The static gameState, dragState and hitCount fields
 * link these animations to the rest of the game.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
   static Vector sprites;
   private static Vector effectList;
   private static Vector inventory;
   static byte gameState;
   static Fighter[] players;
   static EquipmentInfo[] equipped;
   static int selectedIndex;
   private static int[] colorIndexes;
   static int cameraX2;
   static int levelIndex;
   ItemStats[] skills;
   static int hitCount;
   private int cursorRow;
   private int cursorCol;
   private int[] columnOffsets;
   private boolean busy;
   private byte touchState;
   private byte lastKey = -1;
   private Image arrowImage;
   private boolean arrowVisible;
   private int arrowWidth;
   private byte arrowMode;
   static int dragState;

   // Restores saved progress from the record store; returns false when nothing was saved or reading fails.
   private boolean isBusy() {
      try {
         String recordName = "ACT4_NAME";
         RecordStore store;
         // The store is created if it is absent, so a first run finds zero records and reports
         // nothing saved.
         if((store = RecordStore.openRecordStore("ACT4_NAME", true)).getNumRecords() == 0) {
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

            // Each effectList entry is read first as a value and count pair, in list order; only
            // after the last entry does the loop fall through to the fixed fields.
            while(true) {
               LabelEntry entry;
               if(i >= effectList.size()) {
                  players[0].hp = in.readInt();
                  players[0].maxHp = in.readInt();
                  players[0].energy = in.readInt();
                  players[0].maxEnergy = in.readInt();
                  players[0].attackPower = in.readInt();
                  players[0].defensePower = in.readInt();
                  players[0].speed = in.readInt();
                  players[0].luck = in.readInt();
                  players[0].critChance = in.readInt();
                  players[0].dodgeChance = in.readInt();
                  players[0].level = in.readInt();
                  players[0].range = in.readInt();
                  levelIndex = in.readInt();

                  // Four ints are read per skill, in the order stat5, stat6, stat7, stat4.
                  for(i = 0; i < this.skills.length; ++i) {
                     this.skills[i].stat5 = in.readInt();
                     this.skills[i].stat6 = in.readInt();
                     this.skills[i].stat7 = in.readInt();
                     this.skills[i].stat4 = in.readInt();
                  }

                  for(i = 0; i < equipped.length; ++i) {
                     int itemId;
                     // An id of -1 marks an empty slot with no bytes after it, and that slot is
                     // left unchanged.
                     if((itemId = in.readInt()) != -1) {
                        equipped[i] = new EquipmentInfo(itemId);
                        equipped[i].enhanceLevel = in.readByte();
                        equipped[i].rankIndex = in.readByte();
                     }
                  }

                  int inventoryCount = in.readInt();

                  // Loaded items are appended to the existing inventory, and refreshStats runs
                  // only after enhance level and rank are set.
                  for(int j = 0; j < inventoryCount; ++j) {
                     EquipmentInfo item;
                     (item = new EquipmentInfo(in.readInt())).slotCount = in.readInt();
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

               (entry = (LabelEntry)effectList.elementAt(i)).value = in.readInt();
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
      // hitCount 1 starts the pulse, and cursorRow is reused as the band thickness. The thickness
      // goes 3, 4, 5 and then shrinks 4, 3, 2, 1, 0, after which hitCount becomes -1 and drawing
      // stops.
      if(hitCount > 0) {
         switch(hitCount) {
         case 1:
            hitCount = 2;
            this.cursorRow = 3;
            break;
         case 2:
            ++this.cursorRow;
            if(this.cursorRow >= 5) {
               hitCount = 3;
            }
            break;
         case 3:
            --this.cursorRow;
            if(this.cursorRow <= 0) {
               hitCount = -1;
            }
         }

         // 16711680 is the RGB value 0xFF0000, pure red.
         graphics.setColor(16711680);

         for(int line = 0; line < this.cursorRow; ++line) {
            graphics.drawLine(0, line + 0, screenWidth, line + 0);
            graphics.drawLine(0, screenHeight - line, screenWidth, screenHeight - line);
            graphics.drawLine(line + 0, 0, line + 0, screenHeight);
            graphics.drawLine(screenWidth - 1 - line, 0, screenWidth - 1 - line, screenHeight);
         }

      }
   }

   /**
    * In mode 1 every column starts with offset 20, which draws a black bar of width 0, and the
    * black then grows. In mode 0 the columns start fully black and shrink. A nonzero nextState in
    * mode 1 parks gameState at -100 until the wipe ends.
    */
   private void placeHero(int mode, int nextState) {
      this.busy = true;
      this.touchState = (byte)mode;
      this.lastKey = -1;
      if(this.touchState == 1 && nextState != 0) {
         this.lastKey = (byte)nextState;
         gameState = -100;
      }

      // There is one 20-pixel column per step plus one for the remainder, so a 240-pixel width
      // gives 13 columns.
      int columns = screenWidth / 20 + 1;
      this.columnOffsets = new int[columns];

      for(int col = 0; col < this.columnOffsets.length; ++col) {
         this.columnOffsets[col] = 0;
         if(this.touchState == 1) {
            this.columnOffsets[col] = 20;
         }
      }

      // cursorCol is the number of columns already animating: in mode 1 they start from the left,
      // in mode 0 from the right.
      this.cursorCol = columns - 1;
      if(this.touchState == 1) {
         this.cursorCol = 1;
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
         if(this.touchState == 1) {
            // Each offset drops by 3 per frame. Reaching 14 (20, 17, 14) starts the next column,
            // so columns begin two frames apart.
            for(col = 0; col < this.cursorCol; ++col) {
               this.columnOffsets[col] -= 3;
               if(this.columnOffsets[col] <= 0) {
                  this.columnOffsets[col] = 0;
               }

               if(this.columnOffsets[col] == 14) {
                  ++this.cursorCol;
               }

               if(this.cursorCol >= columns) {
                  this.cursorCol = columns;
                  // The wipe ends only when the last column reaches 0 (20, 17, …, 2, then clamped
                  // to 0), after which the pending state is applied.
                  if(this.columnOffsets[col] <= 0 && col == columns - 1) {
                     this.busy = false;
                     if(dragState == 1) {
                        dragState = 0;
                     }

                     if(this.lastKey != -1) {
                        gameState = this.lastKey;
                     }
                  }
               }
            }
         }

         if(this.touchState == 0) {
            // Columns are handled right to left. An offset reaching 6 (0, 3, 6) starts the column
            // to its left, and the wipe finishes when column 0 reaches 20.
            for(col = columns - 1; col >= this.cursorCol; --col) {
               this.columnOffsets[col] += 3;
               if(this.columnOffsets[col] >= 20) {
                  this.columnOffsets[col] = 20;
               }

               if(this.columnOffsets[col] == 6) {
                  --this.cursorCol;
               }

               if(this.cursorCol <= 0) {
                  this.cursorCol = 0;
                  if(this.columnOffsets[col] >= 20 && col == 0) {
                     this.busy = false;
                     if(dragState == 1) {
                        dragState = 0;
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
}
