/*
 * Runs the game as a MIDlet: the constructor builds the GameCanvas, and the lifecycle callbacks
 * forward to it to show it, pause it or stop its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PhantomMansion extends MIDlet
{
	static
	{
		System.gc();
	}
	
	public Display display;
	private GameCanvas gameScreen;
	
	private boolean started = false;
	
	public PhantomMansion()
	{
		// fetch a reference to the Display instance and initialize the game screen
		super();
		display = Display.getDisplay(this);
		gameScreen = new GameCanvas(this, display);
	}
    
	public void destroyApp(boolean unconditional)
	{
		gameScreen.stopThread();
	}

    public void pauseApp()
    {
        gameScreen.pauseGame();
    }
	
    /**
     * Each call, including one after a pause, makes the canvas current again.
     */
    public void startApp()
    {
    	display.setCurrent(gameScreen);
    }
}
