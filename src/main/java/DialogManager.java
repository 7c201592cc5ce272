/*
 * Keeps a first-in, first-out queue of ScrollTextPanel dialogs; only the head is painted and
 * receives keys. show appends a centered panel and sets GameScreen.scriptWait to 1, so the script
 * pauses until the queue is empty. handleKey removes the head on a confirm key or key index 7 once
 * its animation has finished; other keys go to the panel itself.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogManager
{
    static Vector dialogs = new Vector();

    /**
     * Queues a dialog of at most 176x204, centered on the screen, and makes the script wait.
     */
    public static void show(String text, String title)
    {
        int dialogW = 176;
        int dialogH = 204;
        if (dialogW > GameCanvas.screenWidth)
        {
            dialogW = GameCanvas.screenWidth;
        }
        if (dialogH > GameCanvas.screenHeight)
        {
            dialogH = GameCanvas.screenHeight;
        }
        // On a 240x320 screen the dialog is 176x204 at (32, 58); on 128x160 it fills the screen at
        // (0, 0).
        int x = (GameCanvas.screenWidth - dialogW) / 2;
        int y = (GameCanvas.screenHeight - dialogH) / 2;

        ScrollTextPanel panel = new ScrollTextPanel(title, text, x, y, dialogW, dialogH, 1);
        dialogs.addElement(panel);
        GameScreen.setSkipIntro(false);
        GameScreen.scriptWait = 1;
    }

    public static void drawDialog(Graphics g)
    {
        if (dialogs.size() > 0)
        {
            ScrollTextPanel panel = (ScrollTextPanel) dialogs.elementAt(0);
            panel.paint(g);
        }
    }

    public static void handleKey(int keyIndex)
    {
        if (dialogs.size() > 0)
        {
            ScrollTextPanel panel = (ScrollTextPanel) dialogs.elementAt(0);
            // While the panel is still animating, even a confirm key goes to the panel instead of
            // closing it.
            if ((GameScreen.isConfirmKey(keyIndex) || keyIndex == 7) && !panel.animating)
            {
                dialogs.removeElementAt(0);
                // The script resumes only after every queued dialog has been dismissed.
                if (dialogs.size() == 0)
                {
                    GameScreen.setSkipIntro(true);
                    GameScreen.scriptWait = 0;
                }
            }
            else
            {
                panel.handleKey(keyIndex);
            }
        }
    }
}
