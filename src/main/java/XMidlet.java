/*
 * Creates the GameScreen when the MIDlet is constructed, shows it on the first startApp only,
 * forwards pauses to its hideNotify, and lets quit end the application through the static
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XMidlet extends MIDlet {
	public static XMidlet instance = null;
	private static Display display = null;
	public static GameScreen canvas = null ;

	public XMidlet() {
		instance = this;
		canvas = new GameScreen();
	}

	public void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
		}
	}

	public void pauseApp() {
		canvas.hideNotify();

	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		XMidlet.instance.destroyApp(true);
		XMidlet.instance.notifyDestroyed();
		XMidlet.instance = null;
	}

}
