import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet in MicroEmulator, headless, in this test's JVM and class loader, so the test
 * sees the game's statics; the host's own calls are then made on GameCanvas.instance.
 */
final class Host
{
	static void start()
	{
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "MainApp" });
		// tickCount above 1 means at least two frames ran.
		await(() -> GameCanvas.running && Engine.tickCount > 1);
	}

	static void await(BooleanSupplier condition)
	{
		// After 20 seconds the assert fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Waits for the loop to run a few more frames.
	 */
	static void frames(int count)
	{
		// The end is taken now, so frames are counted from this call.
		int end = Engine.tickCount + count;
		await(() -> Engine.tickCount >= end);
	}

	static void press(int keyCode)
	{
		GameCanvas.instance.keyPressed(keyCode);
		GameCanvas.instance.keyReleased(keyCode);
		// Two frames let the loop take up the press before the next one.
		frames(2);
	}

	static void select(int item)
	{
		for (int i = 0; Game.selection != item; i++)
		{
			// Three presses go round all three items, so a fourth means the selection does not
			// move.
			assertTrue("selection stuck", i < 3);
			// -2 is DOWN.
			press(-2);
		}
	}
}
