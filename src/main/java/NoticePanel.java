/*
 * Animated notice banner with two modes that share one static queue: mode 1 scrolls a single text
 * across a full-width strip, mode 0 shows centered lines that open, stay and then shrink. Each
 * draw call advances one frame, changing currentSize by panelHeight / speed while speed doubles up
 * to 32, so each step is smaller than the last. Each draw method returns at once if the queue is
 * empty or the mode differs. close removes the queue head and resets the animation fields so the
 * same instance can show the next entry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NoticePanel
{
    static Vector queue = new Vector();
    private int panelWidth;
    private int panelHeight;
    int panelX;
    int panelY;
    /**
     * Currently visible panel height in pixels, moving toward panelHeight while opening and toward
     * 0 while closing.
     */
    int currentSize;
    int speed;
    int frame;
    int targetFrames;
    int extra;
    String text;
    String[] lines;
    byte mode;
    boolean closing;
    private int scrollOffset;

    public final void drawScrollText(Graphics g)
    {
        if (queue.size() <= 0 || mode != 1) return;
        this.panelWidth = GameCanvas.screenWidth;
        this.panelHeight = 2 * GameCanvas.rowHeight;
        if (this.closing)
        {
            // With panelHeight 30 and speed 2 the size changes by 15, 7, 3, 1 and then 0 per frame
            // as speed becomes 4, 8, 16 and 32.
            this.currentSize -= this.panelHeight / this.speed;
            this.speed <<= 1;
        }
        else
        {
            this.currentSize += this.panelHeight / this.speed;
            this.speed <<= 1;
        }
        if (this.speed >= 32) this.speed = 32;
        if (this.currentSize >= this.panelHeight) this.currentSize = this.panelHeight;
        // Once a closing strip has shrunk to 1 pixel, the entry is removed.
        if (this.currentSize <= 1)
        {
            this.currentSize = 1;
            close();
            return;
        }
        int left = this.panelX;
        int top = this.panelY - this.currentSize / 2;
        int width = this.panelWidth;
        // Halving and doubling rounds the box height down to an even number so it stays centered
        // on panelY.
        int clipHeight = this.currentSize / 2 << 1;
        GameScreen.drawFrameBox(g, left, top, width, clipHeight);
        // The text starts at the right screen edge and moves 3 pixels left per frame; it restarts
        // once it has moved its own estimated width plus the panel width.
        int textX = GameCanvas.screenWidth + this.scrollOffset;
        int textY = top + 7;
        g.setColor(11184519);
        g.setClip(left + 7, top + 7, width - 14, clipHeight - 14);
        GameScreen.drawString(g, this.text, textX, textY, 0);
        GameScreen.clipToScreen(g);
        this.scrollOffset -= 3;
        if (this.scrollOffset < -(this.text.length() * GameCanvas.charWidth + this.panelWidth))
        {
            this.scrollOffset = 0;
        }
    }

    public final void drawTextLines(Graphics g)
    {
        if (queue.size() <= 0 || mode != 0) return;
        int openDuration;
        int closeDuration;
        // A targetFrames of -1 opens for 40 frames and then, with closeDuration -1, neither grows
        // nor shrinks, so the panel stays until closed elsewhere.
        if (this.targetFrames != -1)
        {
            openDuration = this.targetFrames;
            closeDuration = this.targetFrames;
        }
        else
        {
            openDuration = 40;
            closeDuration = this.targetFrames;
        }
        this.panelWidth = GameCanvas.screenWidth + GameCanvas.charWidth * 3;
        this.panelHeight = (this.lines.length + 1) * GameCanvas.rowHeight;
        if (this.panelWidth > GameCanvas.screenWidth) this.panelWidth = GameCanvas.screenWidth;
        if (this.panelHeight > GameCanvas.screenHeight) this.panelHeight = GameCanvas.screenHeight;
        this.panelX = (GameCanvas.screenWidth - this.panelWidth) / 2;
        this.panelY = GameCanvas.screenHeight / 2;
        if (this.frame < openDuration)
        {
            this.currentSize += this.panelHeight / this.speed;
        }
        else if (closeDuration != -1)
        {
            // At the turning frame speed goes back to 2, so shrinking starts with half-height
            // steps.
            if (this.frame == openDuration) this.speed = 2;
            this.currentSize -= this.panelHeight / this.speed;
            // Requiring frame past openDuration means the panel closes no earlier than the frame
            // after shrinking starts.
            if (this.frame > openDuration && this.currentSize <= 0)
            {
                close();
                return;
            }
        }
        this.speed <<= 1;
        if (this.speed >= 32) this.speed = 32;
        if (this.currentSize >= this.panelHeight) this.currentSize = this.panelHeight;
        if (this.currentSize <= 1) this.currentSize = 1;
        int left = this.panelX;
        int top = this.panelY - this.currentSize / 2;
        int width = this.panelWidth;
        int clipHeight = this.currentSize / 2 << 1;
        GameScreen.drawFrameBox(g, left, top, width, clipHeight);
        int textWidth = GameScreen.getStringWidth(this.lines[0]);
        int textHeight = this.lines.length * GameCanvas.rowHeight;
        // Only the first line's width is used, so every line starts at the same x.
        int textX = left + (width - textWidth) / 2;
        int textY = top + (clipHeight - textHeight) / 2 - GameCanvas.lineHeight / 4;
        g.setColor(11184519);
        g.setClip(left, top + 7, width, clipHeight - 14);
        for (int i = 0; i < this.lines.length; i++)
        {
            int lineY = textY + 5 + i * GameCanvas.rowHeight;
            GameScreen.drawString(g, this.lines[i], textX, lineY, 0);
        }
        this.frame++;
        GameScreen.clipToScreen(g);
    }

    /**
     * Resets the animation state for the next queued entry; when the last text-lines panel goes,
     * scriptWait and inputDelay are reset.
     */
    public final void close()
    {
        this.closing = true;
        this.frame = 0;
        this.speed = 2;
        this.currentSize = 0;
        this.lines = null;
        this.text = null;
        // The queue must hold an entry here; both draw methods check this before calling close.
        queue.removeElementAt(0);
        // Only the last mode-0 panel releases the script wait; mode 1 panels do not touch it.
        if (queue.size() == 0 && mode == 0)
        {
            GameScreen.scriptWait = 0;
            GameScreen.inputDelay = 3;
        }
    }
}
