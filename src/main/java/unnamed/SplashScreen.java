package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Start-up screen. Its picture is missing art, so this placeholder paints a blank screen.
 */
public final class SplashScreen extends Canvas {
	/**
	 * Fills every pixel, as a Canvas paint must.
	 */
	protected void paint(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, getWidth(), getHeight());
	}
}
