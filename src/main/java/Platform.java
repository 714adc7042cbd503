import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The device side: screen areas, key tables by mode, the sound setting and drawing from images.
 */
final class Platform
{
	/**
	 * Makes count areas, each w x h with padX and padY kept free at its edges.
	 */
	static void init(MainApp app, int w, int h, int padX, int padY, int count)
	{
		Platform.app = app;
		areas = new int[count][];
		for (int i = 0; i < count; i++)
		{
			// Every area starts alike; setArea changes one afterwards.
			setArea(i, w, h, padX, padY);
		}
	}

	static void setArea(int i, int w, int h, int padX, int padY)
	{
		areas[i] = new int[] { w, h, padX, padY };
	}

	/**
	 * Each table holds pairs of key code and game action, for modes 0, 1 and 2; a null table leaves
	 * every key to the canvas.
	 */
	static void configure(int[] t0, int[] t1, int[] t2)
	{
		tables = new int[][] { t0, t1, t2 };
	}

	static void setMode(int m)
	{
		mode = m;
	}

	/**
	 * Gives the key's game action as the bit 1 << action, or 0 when neither the table nor the canvas
	 * knows the key.
	 */
	static int mapKey(Canvas canvas, int keyCode)
	{
		// mode indexes the three tables, so it must be 0, 1 or 2.
		int[] table = tables[mode];
		// A key the table lists overrides the canvas; in mode 0, '2' gives 1 << UP.
		for (int i = 0; table != null && i < table.length; i += 2)
		{
			if (table[i] == keyCode)
			{
				return 1 << table[i + 1];
			}
		}
		int action = canvas.getGameAction(keyCode);
		// Canvas gives 0 for a key with no game action.
		return action == 0 ? 0 : 1 << action;
	}

	static boolean isMuted()
	{
		return muted;
	}

	static void drawRegion(Graphics g, GameImage img, int x, int y, int anchor, int sx, int sy, int sw, int sh, int trans)
	{
		// Graphics.drawRegion takes the source rectangle and transform before the destination.
		g.drawRegion(img.image, sx, sy, sw, sh, trans, x, y, anchor);
	}

	static void destroy()
	{
		app = null;
		canvas = null;
		areas = null;
		tables = null;
	}

	static MainApp app;
	static GameCanvas canvas;
	// Per area: width, height, padX, padY.
	static int[][] areas;
	static int[][] tables;
	static int mode;
	static boolean muted;
}
