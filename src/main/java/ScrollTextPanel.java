/*
 * Shows wrapped, per-character colored text in a framed box with an optional title and scroll
 * arrows. The constructor wraps the text through ScrollText and centers the box when a position is
 * -1. paint plays the kind 1 grow animation, clamps scrollOffset, draws the visible lines and then
 * the arrows. handleKey changes scrollOffset with no bounds and relies on the next paint to clamp
 * it.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollTextPanel {
   boolean animating;
   byte animStep;
   byte returnState;
   private int scrollOffset;
   private String[] lines;
   private int[][] colors;
   private String title;
   private int posX;
   private int posY;
   private int width;
   private int height;
   private int fullWidth;
   private int fullHeight;
   private boolean showFrame = true;
   private boolean showArrows = true;
   /**
    * Divisor for the grow animation. Successive paints draw the box at a quarter size, then a
    * third, then full size.
    */
   private int shrinkCount = 4;
   private int kind;

   public ScrollTextPanel(String title, String text, int posX, int posY, int fullWidth, int fullHeight, int kind) {
      this.title = title;
      this.fullWidth = fullWidth;
      this.fullHeight = fullHeight;
      // Kind 1 opens with the grow animation.
      if(kind == 1) {
         this.animating = true;
      }

      this.kind = kind;
      // The wrap width is one and a half character widths narrower than the box: with charWidth 8
      // and fullWidth 120 it is 108.
      ScrollText scrollText = new ScrollText(text, fullWidth - GameCanvas.charWidth - GameCanvas.charWidth / 2);
      this.lines = scrollText.lines;
      this.colors = scrollText.colors;
      this.posX = posX;
      this.posY = posY;
      this.width = fullWidth;
      this.height = fullHeight;
      // A position of -1 centers the box on that axis.
      if(this.posX == -1) {
         this.posX = (GameCanvas.screenWidth - this.width) / 2;
      }

      if(this.posY == -1) {
         this.posY = (GameCanvas.screenHeight - this.height) / 2;
      }

   }

   public final void paint(Graphics graphics) {
      if(this.animating) {
         this.width = this.fullWidth / this.shrinkCount;
         this.height = this.fullHeight / this.shrinkCount;
         --this.shrinkCount;
         if(this.shrinkCount <= 1) {
            this.shrinkCount = 1;
            this.width = this.fullWidth;
            this.height = this.fullHeight;
            this.animating = false;
         }

         // The box is re-centered on every animation frame, so a given position is lost while it
         // grows.
         this.posX = (GameCanvas.screenWidth - this.width) / 2;
         this.posY = (GameCanvas.screenHeight - this.height) / 2;
      }

      int visibleRows = 0;
      int x;
      int y;
      if(this.title != null) {
         x = this.posX + GameCanvas.charWidth / 2;
         y = this.posY + GameCanvas.rowHeight;
      } else {
         x = this.posX + GameCanvas.charWidth / 2;
         y = this.posY;
      }

      if(this.showFrame) {
         GameScreen.drawFrameBox(graphics, this.posX, this.posY, this.width, this.height);
      }

      // The clip is inset 3 pixels on each side so glyphs stay off the frame edge.
      graphics.setClip(this.posX + 3, this.posY, this.width - 6, this.height);
      if(this.title != null) {
         GameScreen.drawLabel(graphics, this.title, this.posX + (this.width - GameScreen.getStringWidth(this.title)) / 2, this.posY + 2, 0xFFFF);
      }

      // count the text rows that fit into the panel
      while(visibleRows * GameCanvas.rowHeight < this.height - GameCanvas.rowHeight) {
         ++visibleRows;
      }

      // The upper clamp runs before the lower one. With 3 lines and 6 rows the offset becomes -3
      // and then 0.
      if(this.scrollOffset >= this.lines.length - visibleRows) {
         this.scrollOffset = this.lines.length - visibleRows;
      }

      if(this.scrollOffset <= 0) {
         this.scrollOffset = 0;
      }

      for(int row = this.scrollOffset; row < this.scrollOffset + visibleRows; ++row) {
         if(row < this.lines.length) {
            graphics.setColor(0);
            if(row < this.lines.length) {
               int offset = 0;

               for(int column = 0; column < this.lines[row].length(); ++column) {
                  char ch = this.lines[row].charAt(column);
                  // colors is indexed by line and then by character, in parallel with lines.
                  if(this.colors != null) {
                     graphics.setColor(this.colors[row][column]);
                  }

                  // Lines are shifted up by scrollOffset rows, so the first visible line sits at
                  // y.
                  GameScreen.drawChar(graphics, ch, x + offset, y + row * GameCanvas.rowHeight - this.scrollOffset * GameCanvas.rowHeight, 0);
                  offset += GameScreen.getCharWidth(ch);
               }
            }
         }
      }

      // The clip is reset before the arrows, which sit on the frame outside the inset area.
      GameScreen.clipToScreen(graphics);
      if(this.showArrows) {
         // Kind 2 leaves out the left corner frame.
         if(this.kind != 2) {
            GameScreen.gameMenuSprite.drawFrame(graphics, this.posX + 2, this.posY + this.height - GameScreen.gameMenuSprite.getFrame(27).bottom - 2, 42, 0);
         }

         GameScreen.gameMenuSprite.drawFrame(graphics, this.posX + this.width - GameScreen.gameMenuSprite.getFrame(27).right - 2, this.posY + this.height - GameScreen.gameMenuSprite.getFrame(27).bottom - 2, 43, 0);
         x = this.posX + this.width / 2 - GameScreen.gameMenuSprite.getFrame(10).bottom / 2;
         y = this.posY + this.height - GameScreen.gameMenuSprite.getFrame(10).right;
         // Scroll arrows appear only when the text is at least as tall as the box. The lower arrow
         // shows while more lines lie below, and the upper one while the view is scrolled down.
         if(this.lines.length * GameCanvas.rowHeight >= this.height) {
            if(this.scrollOffset < this.lines.length - visibleRows) {
               GameScreen.gameMenuSprite.drawFrame(graphics, x, y - 2, 45, 5);
            }

            if(this.scrollOffset > 0) {
               GameScreen.gameMenuSprite.drawFrame(graphics, x, y - GameScreen.gameMenuSprite.getFrame(10).right - 2, 45, 7);
               return;
            }
         }
      }

   }

   /**
    * Key 7 returns false; other keys return true, and the unclamped offset is corrected on the
    * next paint.
    */
   public final boolean handleKey(int key) {
      switch(key) {
      case 1:
      case 50:
         --this.scrollOffset;
         return true;
      case 2:
      case 56:
         ++this.scrollOffset;
         return true;
      case 7:
         return false;
      default:
         return true;
      }
   }
}
