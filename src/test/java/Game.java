import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Plays the game as a person does: a canvas built as the MIDlet builds it, its thread stopped,
 * then keys pressed and ticks run by hand.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static PhantomMansion midlet;
	static GameCanvas canvas;

	// the game started again, its title menu in place
	static void start() throws InterruptedException
	{
		if (midlet == null)
		{
			midlet = (PhantomMansion) MIDletBridge.getCurrentMIDlet();
			while (midlet.display.getCurrent() == null)
				Thread.sleep(50);
			((GameCanvas) midlet.display.getCurrent()).stopThread();
		}
		canvas = new GameCanvas(midlet, midlet.display);
		canvas.stopThread();
		Thread.sleep(150);
		ticks(25);
	}

	static void ticks(int n)
	{
		for (int i = 0; i < n; i++)
			canvas.tick();
	}

	static void press(int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		ticks(1);
	}

	// steps with the ticks that each move takes
	static void walk(int key, int steps)
	{
		for (int i = 0; i < steps; i++)
		{
			press(key);
			ticks(6);
		}
	}

	// the dialog that opened is read and closed (or its first choice taken)
	static void closeDialog()
	{
		ticks(25);
		press(SELECT);
	}

	// level n, its intro closed
	static void level(int n) throws InterruptedException
	{
		start();
		GameCanvas.loadLevel(n);
		closeDialog();
	}

	static int[] titleOptions()
	{
		return new int[] { 1, 2, SoundManager.soundOn == 1 ? 3 : 4, 5, 6 };
	}

	static void placePlayer(int x, int y)
	{
		GameCanvas.player.placeAt(x, y, 2);
		ticks(1);
	}

	// the colour the player sees at (x, y)
	static int pixel(int x, int y)
	{
		Image image = Image.createImage(176, 208);
		canvas.paint(image.getGraphics());
		return colour(image, x, y);
	}

	static int colour(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
