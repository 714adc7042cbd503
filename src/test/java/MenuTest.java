/*
 * Drives the running menu through wrapping selection, the saved sound setting and the pause on
 * hide. All tests share one start, so each test moves the selection itself with Host.select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	@BeforeClass
	public static void start()
	{
		Host.start();
	}

	@Test
	public void upAndDownMoveTheSelectionRound()
	{
		Host.select(0);
		// From item 0, up wraps to the last item as (0 + 3 - 1) % 3 = 2, and down then wraps 2
		// back to 0.
		Host.press(-1);
		assertEquals(2, Game.selection);
		Host.press(-2);
		assertEquals(0, Game.selection);
	}

	@Test
	public void soundToggleIsSavedAndReadBack()
	{
		boolean muted = Platform.isMuted();
		Host.select(1);
		Host.press(-5);
		assertEquals(!muted, Platform.isMuted());
		// The record is written, the old value is restored in memory and the record is read back,
		// so the flipped value must come from the store.
		Game.unloadSettings();
		Platform.muted = muted;
		Game.loadSettings();
		assertEquals(!muted, Platform.isMuted());
	}

	@Test
	public void hiddenGameWaitsForAKeyThenGoesOn()
	{
		GameCanvas canvas = GameCanvas.instance;
		int selection = Game.selection;
		canvas.hideNotify();
		// The music is stopped and its restart asked for.
		assertTrue((GameCanvas.flags & 0x40000) != 0);
		canvas.showNotify();
		Host.frames(5);
		assertTrue((GameCanvas.flags & 0x200000) != 0);
		// The key that ends the paused screen does nothing else.
		Host.press(-2);
		Host.await(() -> (GameCanvas.flags & (0x200000 | 0x40000)) == 0);
		assertEquals(selection, Game.selection);
	}
}
