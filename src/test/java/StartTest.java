/*
 * Checks the started MIDlet: it opens on the menu with the loop running, keys map by mode, pack
 * entries load as images, bytes or null, and text wraps within its box. One start serves every
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	@BeforeClass
	public static void start()
	{
		Host.start();
	}

	@Test
	public void theMidletStartsOnTheMenuWithTheLoopRunning()
	{
		assertEquals(0, GameCanvas.stage);
		assertFalse(GameCanvas.threadDone);
		assertEquals(130, Engine.canvasWidth);
		// Waiting for three more ticks shows that frames keep coming, since Host.await fails after
		// 20 seconds otherwise.
		Host.frames(3);
	}

	@Test
	public void keysMapByModeAndReachTheLoop()
	{
		GameCanvas canvas = GameCanvas.instance;
		// The menu's mode has no table: the canvas gives the arrows' actions and the digits none.
		assertEquals(1 << Canvas.DOWN, Platform.mapKey(canvas, -2));
		assertEquals(0, Platform.mapKey(canvas, '2'));
		Platform.setMode(0);
		assertEquals(1 << Canvas.UP, Platform.mapKey(canvas, '2'));
		assertEquals(1 << Canvas.GAME_A, Platform.mapKey(canvas, -7));
		assertEquals(1 << Canvas.LEFT, Platform.mapKey(canvas, -3));
		// -6 is in neither mode 0's table nor the canvas's game actions, so it maps to 0.
		assertEquals(0, Platform.mapKey(canvas, -6));
		Platform.setMode(2);
		canvas.keyPressed(-2);
		// keysHeld is awaited rather than read at once, since the bit may be set after the call
		// returns.
		Host.await(() -> Engine.keysHeld == 1 << Canvas.DOWN);
		canvas.keyReleased(-2);
		Host.await(() -> Engine.keysHeld == 0);
	}

	@Test
	public void packEntriesBecomeImagesBytesOrNull()
	{
		assertTrue(Engine.resources[0] instanceof GameImage);
		assertTrue(Engine.resources[2] instanceof byte[]);
		assertNull(Engine.resources[4]);
		Engine.pack = new byte[][] { {}, { 1 } };
		// Only index 0 is in range (first 0, count 1), and it is empty, so it stays null; index 1
		// holds a byte but is never read.
		Engine.loadResources(0, 1, 2);
		assertNull(Engine.resources[0]);
		assertNull(Engine.resources[1]);
	}

	@Test
	public void textWiderThanItsBoxWrapsOntoASecondLine()
	{
		int height = Engine.fontHeight(0);
		// At 100 pixels "Get ready" fits on one line; at 30 it breaks at its space and puts white
		// pixels into the second line.
		assertEquals(0, whiteInSecondLine(100, height));
		assertTrue(whiteInSecondLine(30, height) > 0);
	}

	/**
	 * Draws string 5, "Get ready", in a box of the given width and counts the white pixels below its
	 * first line.
	 */
	private static int whiteInSecondLine(int box, int height)
	{
		Image image = Image.createImage(100, 3 * height);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 3 * height);
		// Shadow colour 0 matches the black fill, so only the white text is counted.
		Engine.drawText(g, 5, 0, 0, 0, box, 0, 0);
		int[] pixels = new int[100 * height];
		// This reads rows height up to 2 × height, the second line's band, since box's top 8 bits
		// are 0 and add no spacing.
		image.getRGB(pixels, 0, 100, 0, height, 100, height);
		int white = 0;
		for (int i = 0; i < pixels.length; i++)
		{
			if ((pixels[i] & 0xffffff) == 0xffffff)
			{
				white++;
			}
		}
		return white;
	}
}
