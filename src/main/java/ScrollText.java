/*
 * Splits marked-up text into lines with one color per character and draws them glyph by glyph,
 * optionally scrolling upward inside a clip box. parseText strips the markup, splits lines at '|'
 * or at maxChars, pairs each visible character with its parsed color, and measures the widest line
 * and the total height. Once startScroll has turned scrolling on, each drawText call sets the
 * clip, draws at the current offset, moves the offset, and then restores the screen clip.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    String[] lines;
    int[][] colors;
    int maxWidth, totalHeight;

    private int clipWidth, clipHeight;
    private boolean scrolling = false;
    private int scrollSpeed = 2;
    private int scrollOffset;
    private int frameCounter;

    public ScrollText(String text, int maxChars) {
        parseText(text, maxChars);
    }

    private void parseText(String text, int maxChars) {
        int[] charColors = GameScreen.parseColorIndexes(text);
        lines = GameScreen.splitTextToString(GameScreen.stripMarkup(text), maxChars, '|');
        colors = new int[lines.length][];
        int charIdx = 0;

        for (int i = 0; i < lines.length; i++) {
            colors[i] = new int[lines[i].length()];
            for (int j = 0; j < lines[i].length(); j++) {
                // charColors must have one color per visible character after markup is stripped,
                // read in line order.
                colors[i][j] = charColors[charIdx];
                charIdx++;
            }
            if (this.maxWidth < GameScreen.getStringWidth(lines[i])) {
                this.maxWidth = GameScreen.getStringWidth(lines[i]);
            }

            if (lines.length > 0) {
                // Height is rowHeight per line, and with no lines it falls back to a single row
                // below.
                this.totalHeight = (i + 1) * GameCanvas.rowHeight;
            }
        }
        if (this.totalHeight <= 0) {
            this.totalHeight = GameCanvas.rowHeight;
        }

        scrollOffset = 0;
        frameCounter = 0;
    }

    public final void drawText(Graphics g, int pX, int pY) {
        if (scrolling) {
            // The clip is two character widths wider than requested.
            g.setClip(pX, pY, clipWidth + (GameCanvas.charWidth << 1), clipHeight);
        }

        for (int i = 0; i < lines.length; i++) {

            if (i < lines.length) {
                int curX = 0;
                for (int j = 0; j < lines[i].length(); j++) {
                    char ch = lines[i].charAt(j);
                    if (colors != null) {
                        g.setColor(colors[i][j]);
                    }
                    GameScreen.drawChar(g, ch, pX + curX, pY + (i * GameCanvas.rowHeight) + scrollOffset, 0);
                    curX += GameScreen.getCharWidth(ch);
                }
            }

        }

        if (scrolling) {
            // The counter is only reset on wrap, so after the first 10 calls the text moves on
            // every call.
            frameCounter++;
            if (frameCounter > 10) {
                scrollOffset -= scrollSpeed;
                // Example: with 3 lines, rowHeight 12 and lineHeight 14, the offset wraps to 0
                // once it drops below -50.
                if (scrollOffset < -(totalHeight + GameCanvas.lineHeight)) {
                    scrollOffset = 0;
                    frameCounter = 0;
                }
            }
            GameScreen.clipToScreen(g);
        }
    }

    public final void startScroll(boolean horizontal, int maxWidth, int maxHeight) {
        // Scrolling turns on only when the text is at least as tall as the box; shorter text stays
        // still and unclipped.
        boolean enoughLines = lines != null && maxHeight <= lines.length * GameCanvas.rowHeight;
        if (enoughLines) {
            scrolling = true;
            clipWidth = maxWidth;
            clipHeight = maxHeight;
        }
    }

    public final void setScrollSpeed(int speed) {
        scrollSpeed = speed;
    }
}
