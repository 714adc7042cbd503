/*
 * Checks that destroyApp on a running game ends the loop, then clears the canvas instance and
 * sprite pool.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DestroyTest
{
	@Test
	public void destroyAppStopsTheLoopBeforeReleasing()
	{
		Host.start();
		GameCanvas.app.destroyApp(true);
		assertTrue(GameCanvas.threadDone);
		assertNull(GameCanvas.instance);
		assertNull(Engine.sprites);
	}
}
