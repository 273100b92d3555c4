import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds raw soft key codes matched against keyCode on the title screen.
 */
public class KeyCodes extends Canvas {

	// soft key codes used on the title screen
	public static int MENU_KEY = -20;
	public static int PLAY_KEY = -21;
	
	public void paint(Graphics g) {
		return;
	}
}
