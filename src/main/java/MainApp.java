import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainApp extends MIDlet
{
	protected void startApp()
	{
		// startApp comes again after a pause; the game is made only the first time.
		if (GameCanvas.instance == null)
		{
			GameCanvas.instance = new GameCanvas(this);
			GameCanvas.display = Display.getDisplay(this);
			GameCanvas.display.setCurrent(GameCanvas.instance);
			// Nothing starts until the canvas is current.
			GameCanvas.startGame();
		}
	}

	protected void pauseApp()
	{
		// hideNotify does the pausing.
	}

	protected void destroyApp(boolean unconditional)
	{
		// After the game's own exit, shutdown has already cleared the instance.
		if (GameCanvas.instance != null)
		{
			// awaitExit must end the loop and release everything before returning; DestroyTest
			// checks this with no wait.
			GameCanvas.awaitExit();
		}
	}
}
