/*
 * Vertical list menu that shows a window of visibleRows items starting at topIndex and tracks
 * selectedIndex as topIndex plus cursorRow. The constructor sizes the menu from its items and
 * centers it when a coordinate is not positive. paint draws the box, the rows, a highlight frame
 * and the cursor label. handleKey moves the cursor with wrap-around and passes the selection to
 * XMidlet.canvas.onMenuSelect on confirm keys.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {

    int x;
    int y;
    int width;
    int height;
    String title;
    int padding;
    byte rowHeight;
    String[] items;
    int selectedIndex;
    int cursorRow;
    private int topIndex;
    /**
     * Stored as a byte, so a string width of 200 wraps to -56.
     */
    private byte firstItemWidth;
    byte visibleRows;
    byte returnState;
    boolean showFrame = true;
    boolean showCursor = true;
    int itemCount;
    boolean dimmed = false;
    boolean enabled = true;
    boolean showBorder = true;
    boolean hasBackground = false;
    /**
     * Set to the screen width in the constructor.
     */
    private int maxWidthCache;
    private int minHeight;
    String subtitle;
    EquipmentInfo owner;

    public Menu(int x, int y, String title, String[] items, int visibleRows) {
        this.maxWidthCache = GameCanvas.screenWidth;
        this.minHeight = -1;
        this.x = x;
        this.y = y;
        this.title = title;
        if(items != null) {
            this.firstItemWidth = (byte) GameScreen.getStringWidth(items[0]);
        }

        this.rowHeight = (byte) GameCanvas.rowHeight;
        this.items = items;
        this.visibleRows = (byte) visibleRows;
        // computeSize must run before centerOn, because centering reads width and height.
        this.computeSize();
        int rows = this.visibleRows;
        // A visibleRows of 0 means show every item, and so does one above the item count.
        if(rows == 0 || rows > items.length) {
            rows = items.length;
        }

        // With 10 items and visibleRows 4, the height is 4 rowHeights; with visibleRows 0 it is
        // 10.
        if(rows < items.length) {
            this.height = rows * this.rowHeight;
        } else {
            this.height = items.length * this.rowHeight;
        }

        if(this.visibleRows == 0 || this.visibleRows > rows) {
            this.visibleRows = (byte) rows;
        }

        this.topIndex = 0;
        // Cast to byte, so a list longer than 127 items wraps to a negative count.
        this.itemCount = (byte) items.length;
        this.centerOn(x, y);
    }

    /**
     * width only grows here. Each item gets two character widths of margin, but the title gets
     * none.
     */
    public final void computeSize() {
        for(int i = 0; i < this.items.length; ++i) {
            if(GameScreen.getStringWidth(this.items[i]) + (GameCanvas.charWidth << 1) > this.width) {
                this.width = GameScreen.getStringWidth(this.items[i]) + (GameCanvas.charWidth << 1);
            }
        }

        if(this.title != null && GameScreen.getStringWidth(this.title) > this.width) {
            this.width = GameScreen.getStringWidth(this.title);
        }

    }

    /**
     * Only a coordinate passed as zero or less is replaced by the centered value; a positive
     * coordinate keeps whatever the field already holds.
     */
    public final void centerOn(int x, int y) {
        if(x <= 0) {
            this.x = (GameCanvas.screenWidth - this.width) / 2;
        }

        if(y <= 0) {
            this.y = (GameCanvas.screenHeight - this.height) / 2;
        }

    }

    /**
     * Shows every new item at once and keeps the selected index, which callers move back inside
     * the new list; the cursor row follows it. The width is not recomputed.
     */
    public final void setItems(String[] items) {
        this.firstItemWidth = (byte) GameScreen.getStringWidth(items[0]);
        this.visibleRows =  (byte) items.length;
        this.rowHeight = (byte) GameCanvas.rowHeight;
        this.items = items;
        this.cursorRow = this.selectedIndex;
        this.topIndex = 0;
    }

    public final void paint(Graphics graphics) {
        if(!this.enabled) {
            return;
        }

        // Trims the window when setItems or the constructor left more visible rows than items.
        if(this.visibleRows > this.items.length) {
            this.visibleRows = (byte) this.items.length;
        }

        if(this.hasBackground) {
            if(this.title != null) {
                // When there is a title, the background box extends two line heights above the
                // first row.
                GameScreen.drawFrameBox(graphics, this.x - this.padding, this.y - this.padding - (GameCanvas.lineHeight << 1), this.width + (this.padding << 1), this.height + (this.padding << 1) + (GameCanvas.lineHeight << 1));
            } else {
                GameScreen.drawFrameBox(graphics, this.x - this.padding, this.y - this.padding, this.width + (this.padding << 1), this.height + (this.padding << 1));
            }
        }

        for(int row = this.topIndex; row < this.topIndex + this.visibleRows; ++row) {
            // Each item is centered horizontally inside width.
            int offset = (this.width - GameScreen.getStringWidth(this.items[row])) / 2;
            if(this.showBorder && (row == this.selectedIndex) && this.showCursor) {
                // The highlight frame is drawn only when showBorder and showCursor are both set,
                // and only on the selected row, offset by topIndex.
                GameScreen.drawFrameBox(graphics, this.x, this.y + this.rowHeight * row - this.topIndex * this.rowHeight, this.width, this.rowHeight);
            }

            if(this.showFrame) {
                GameScreen.drawLabel(graphics, this.items[row], this.x + offset, this.y + this.rowHeight * row + (this.rowHeight - GameCanvas.lineHeight) / 2 + 2 - this.topIndex * this.rowHeight, 11184519);
            }
        }

        // The cursor label is drawn again in a second color over the row at cursorRow.
        int cursorOffset = (this.width - GameScreen.getStringWidth(this.items[this.cursorRow + this.topIndex])) / 2;
        if(this.showCursor) {
            GameScreen.drawLabel(graphics, this.items[this.cursorRow + this.topIndex], this.x + cursorOffset, this.y + this.cursorRow * this.rowHeight + (this.rowHeight - GameCanvas.lineHeight) / 2 + 2, 4911103);
        }

        if(this.title != null) {
            GameScreen.drawString(graphics, this.title, this.x + (this.width - GameScreen.getStringWidth(this.title)) / 2, this.y - GameCanvas.lineHeight - (this.rowHeight - GameCanvas.lineHeight) / 2, 0);
        }

    }

    /**
     * Steps down through handleKey(2), so scrolling and wrap follow the usual rules. With 10
     * items, 4 visible rows and 5 steps, the menu ends at cursorRow 3, topIndex 2 and
     * selectedIndex 5.
     */
    public final void resetScroll(int steps) {
        this.cursorRow = 0;
        this.topIndex = 0;
        this.selectedIndex = 0;

        for(int i = 0; i < steps; ++i) {
            this.handleKey(2);
        }

    }

    /**
     * Returns false only for key 7; every other key returns true, including keys the menu ignores.
     */
    public final boolean handleKey(int key) {
        switch(key) {
        case 1:
        case 3:
        case 50:
        case 52:
            --this.cursorRow;
            if(this.cursorRow < 0) {
                this.cursorRow = 0;
                --this.topIndex;
                // wrap around to the last item
                if(this.topIndex < 0) {
                    this.cursorRow = (byte) (this.visibleRows - 1);
                    this.topIndex = this.items.length - this.visibleRows;
                }
            }

            this.selectedIndex = this.cursorRow + this.topIndex;
            return true;
        case 2:
        case 4:
        case 54:
        case 56:
            ++this.cursorRow;
            if(this.cursorRow > this.visibleRows - 1) {
                this.cursorRow = this.visibleRows - 1;
                ++this.topIndex;
                // wrap around to the first item
                if(this.topIndex > this.items.length - this.visibleRows) {
                    this.cursorRow = 0;
                    this.topIndex = 0;
                }
            }

            this.selectedIndex = this.cursorRow + this.topIndex;
            return true;
        case 5:
        case 6:
        case 53:
            // The callback runs before the method returns true.
            XMidlet.canvas.onMenuSelect(this, this.selectedIndex);
            return true;
        case 7:
            return false;
        default:
            return true;
        }
    }

}
