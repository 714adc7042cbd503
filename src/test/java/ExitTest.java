/*
 * Checks the menu's Exit item: after item 2 is chosen with -5, the loop must end and the canvas,
 * sprites, resources, music and areas must be nulled.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitEndsTheLoopAndReleasesTheGame()
	{
		Host.start();
		Host.select(2);
		GameCanvas.instance.keyPressed(-5);
		Host.await(() -> GameCanvas.threadDone && GameCanvas.instance == null);
		assertNull(Engine.sprites);
		assertNull(Engine.resources);
		assertNull(Game.music);
		assertNull(Platform.areas);
	}
}
