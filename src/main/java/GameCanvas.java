/*
 * Drives the game from its own thread at a fixed frame period, handing each frame to the menu or
 * play code by stage and turning key events from the UI thread into queued engine actions.
 * startGame builds the screen, platform, resources and text tables, enters stage 0 and starts the
 * thread; awaitExit stops it and shuts down. The loop and paint hand off through lock and
 * repaintRequested, and the bits of flags carry requests between the loop, paint, the key handlers
 * and the visibility callbacks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public GameCanvas(MainApp app)
	{
		setFullScreenMode(true);
		GameCanvas.app = app;
	}

	/**
	 * The 130 by 130 size is stored before initScreen and Platform.init read it, and running is
	 * set just before the thread starts so the first loop check in run passes.
	 */
	static void startGame()
	{
		System.gc();
		Engine.screenWidth = 130;
		Engine.screenHeight = 130;
		Engine.initScreen(Engine.screenWidth, Engine.screenHeight, true);
		Platform.init(app, Engine.screenWidth, Engine.screenHeight, 12, 12, 2);
		Platform.setArea(0, Engine.canvasWidth, Engine.canvasHeight, 12, 12);
		Platform.setArea(1, Engine.canvasWidth, 48, 12, 12);
		Platform.configure(Engine.loadIntTable(295), null, null);
		Platform.canvas = instance;
		Game.init();
		Engine.loadPack(1);
		Engine.loadResources(0, 26, 319);
		loadTables();
		initSystems();
		setStage(0);
		running = true;
		new Thread(instance).start();
	}

	/**
	 * Bit 0x08 makes the key handlers drop input from here on; the game is paused and stopped
	 * before its systems and tables are released, and the MIDlet is notified last.
	 */
	private static void shutdown()
	{
		flags |= 0x08;
		flags &= ~(0x200000 | 0x400000);
		Game.pause();
		Game.stop(true);
		releaseSystems();
		clearTables();
		Platform.destroy();
		paused = true;
		instance = null;
		display = null;
		app.notifyDestroyed();
	}

	/**
	 * Polls every 50 ms until run has left its loop, so the exit and shutdown calls do not overlap
	 * a frame in progress.
	 */
	static void awaitExit()
	{
		running = false;
		while (!threadDone)
		{
			try
			{
				Thread.sleep(50L);
			} catch (InterruptedException e)
			{
			}
		}
		if (stage < 21)
		{
			Game.exitMenu();
		} else
		{
			Game.exitPlay();
		}
		shutdown();
	}

	/**
	 * Each pass drains queued presses, then releases, even while paused; a paused pass then only
	 * sleeps 5 ms. With bit 0x02 set the pass applies pendingStage, or shuts down if bit 0x100 is
	 * also set, instead of a frame. A frame is followed by the rest of FRAME_MS, so a 20 ms frame
	 * sleeps 42 ms.
	 */
	public final void run()
	{
		threadDone = false;
		while (running)
		{
			long frameStart;
			boolean rendered;
			while (!pressQueue.isEmpty())
			{
				Engine.handleKey(((Integer) pressQueue.firstElement()).intValue(), true);
				pressQueue.removeElementAt(0);
			}
			while (!releaseQueue.isEmpty())
			{
				Engine.handleKey(((Integer) releaseQueue.firstElement()).intValue(), false);
				releaseQueue.removeElementAt(0);
			}
			if (paused)
			{
				try
				{
					Thread.sleep(5L);
				} catch (Exception e)
				{
				}
				continue;
			}
			if ((flags & 0x02) != 0)
			{
				flags &= ~0x02;
				if ((flags & 0x100) != 0)
				{
					running = false;
					shutdown();
					break;
				}
				setStage(pendingStage);
				continue;
			}
			frameStart = System.currentTimeMillis();
			Engine.tickCount++;
			// Result 1 skips the update and only redraws, which shows the interrupted screen;
			// results 0 and 2 run a normal update.
			int interruptState = pollState();
			if (interruptState == 1)
			{
				waitForRepaint();
			} else
			{
				if (interruptState == 0 && pendingFrames > 0)
				{
					Engine.keysInterrupted = false;
					Engine.releaseKeys();
				}
				if (pendingFrames <= 3)
				{
					busy = false;
				}
				if (interruptState == 2 && pendingFrames > 0)
				{
					flags |= 0x40000;
				}
				rendered = stage < 21 ? Game.updateMenu() : Game.updatePlay();
				if (interruptState == 2)
				{
					flags &= ~0x200000;
				}
				collectGarbageIfNeeded();
				if (!rendered)
				{
					waitForRepaint();
				}
			}
			long elapsed = System.currentTimeMillis() - frameStart;
			try
			{
				if (elapsed < FRAME_MS)
				{
					Thread.sleep(FRAME_MS - elapsed);
				}
			} catch (InterruptedException e)
			{
			}
		}
		threadDone = true;
	}

	/**
	 * repaintRequested is set and repaint called while this thread holds lock, and paint takes the
	 * same lock to clear it and notify, so the notify cannot come before the wait begins; with no
	 * current displayable the thread does not wait.
	 */
	private void waitForRepaint()
	{
		try
		{
			synchronized (lock)
			{
				if (Display.getDisplay(app).getCurrent() != null)
				{
					repaintRequested = true;
					repaint();
					if (repaintRequested)
					{
						lock.wait();
					}
				}
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * System.gc runs only when bit 0x100000 was set and processPending did not return true;
	 * processPending is not called while busy. The bit is cleared either way, so a skipped request
	 * is not carried over.
	 */
	private static void collectGarbageIfNeeded()
	{
		boolean musicStarted = !busy && Game.processPending();
		if ((flags & 0x100000) != 0 && !musicStarted)
		{
			System.gc();
		}
		flags &= ~0x100000;
	}

	/**
	 * Draws only when the game thread asked for this paint and the canvas is not paused; any other
	 * paint just notifies. A paint that finds pendingFrames above zero consumes one overlay frame
	 * and sets pendingRedraw, so the next frame marks bit 0x40 of Game.dirtyFlags[2] first.
	 */
	public final void paint(Graphics g)
	{
		try
		{
			synchronized (lock)
			{
				if (repaintRequested)
				{
					repaintRequested = false;
					if (!paused)
					{
						g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
						if (drawInterrupted(g) == 0)
						{
							if (pendingRedraw)
							{
								pendingRedraw = false;
								flags |= 0x400000;
								Game.dirtyFlags[2] |= 0x40;
							}
							if (stage < 21)
							{
								Game.paintMenu(g);
							} else
							{
								Game.paintPlay(g);
							}
							if (pendingFrames > 0)
							{
								pendingFrames--;
								Game.overlayFrames++;
								Game.paintOverlay(g);
								try
								{
									Game.paintOverlayDetails(g);
								} catch (Exception e)
								{
								}
								pendingRedraw = true;
							}
							flags &= ~0x400000;
						}
					}
				}
				lock.notify();
			}
		} catch (Exception e)
		{
		}
	}

	public final void keyPressed(int keyCode)
	{
		if ((flags & 0x08) != 0)
		{
			return;
		}
		int action = Platform.mapKey(instance, keyCode);
		pressQueue.addElement(new Integer(action));
	}

	public final void keyReleased(int keyCode)
	{
		if ((flags & 0x08) != 0)
		{
			return;
		}
		int action = Platform.mapKey(instance, keyCode);
		releaseQueue.addElement(new Integer(action));
	}

	protected final void showNotify()
	{
		paused = false;
	}

	protected final void hideNotify()
	{
		paused = true;
		// 0x200000 makes pollState and drawInterrupted treat the game as interrupted until a frame
		// in the update path clears it.
		flags |= 0x200000;
		if (!threadDone)
		{
			Game.pause();
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (event != PlayerListener.END_OF_MEDIA)
		{
			return;
		}
		onMediaEnd(false);
	}

	static void onMediaEnd(boolean restart)
	{
		if (Platform.isMuted())
		{
			return;
		}
		if (stage < 21 && restart)
		{
			flags |= 0x40000;
			return;
		}
		if (restart)
		{
			flags |= 0x40000;
		}
	}

	/**
	 * Clearing bit 0x08 re-enables key input; stages below 21 are menu stages, which also switch
	 * the platform to mode 2 and collect garbage.
	 */
	private static void setStage(int newStage)
	{
		stage = newStage;
		Engine.tickCount = 0;
		flags &= ~0x08;
		if (stage < 21)
		{
			Game.enterMenu();
			Platform.setMode(2);
			System.gc();
			return;
		}
		Game.enterPlay();
	}

	private static void initSystems()
	{
		Engine.init();
		Engine.allocate(45);
		Game.loadData();
		Game.loadSettings();
	}

	private static void releaseSystems()
	{
		Game.unloadData();
		Game.unloadSettings();
		Engine.free();
		Engine.unloadResources();
		Engine.unloadText();
		Game.cleanup();
	}

	static void loadTables()
	{
		Engine.textWidth = Game.panelWidth - 5;
		Engine.loadText(146);
		textChars = Engine.textChars;
		textOffsets = Engine.textOffsets;
	}

	static void clearTables()
	{
		textChars = null;
		textOffsets = null;
	}

	/**
	 * Returns 0 when bit 0x200000 is clear. While it is set, returns 2 when the engine reports
	 * interrupted keys that are still held or pressed, after releasing them and setting bit
	 * 0x400000, and 1 otherwise.
	 */
	private static int pollState()
	{
		if ((flags & 0x200000) != 0)
		{
			if (Engine.keysInterrupted)
			{
				Engine.keysInterrupted = false;
				if (Engine.keysHeld != 0 || Engine.keysPressed != 0)
				{
					flags |= 0x400000;
					Engine.releaseKeys();
					return 2;
				}
			}
			return 1;
		}
		return 0;
	}

	private static int drawInterrupted(Graphics g)
	{
		if ((flags & 0x200000) != 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
			char[] savedChars = Engine.textChars;
			int[] savedInts = Engine.textOffsets;
			// The interrupted-screen text is drawn from the tables kept in loadTables, and the active
			// text is put back afterwards.
			Engine.setText(textChars, textOffsets);
			// x is half the canvas width and y is half the height left after two font lines; a
			// height of 130 with a 12-pixel font gives y = (130 - 24) >> 1 = 53.
			Engine.drawText(g, 0, Engine.canvasWidth >> 1, (Engine.canvasHeight - 2 * Engine.fontHeight(0)) >> 1, 11, (1 << 24) | Engine.canvasWidth, 0, 0);
			Engine.setText(savedChars, savedInts);
			return 1;
		}
		return 0;
	}

	/**
	 * run sleeps out whatever part of these 62 ms a frame did not use, so frames come at most
	 * about 16 per second.
	 */
	private static final int FRAME_MS = 62;
	static MainApp app;
	static GameCanvas instance = null;
	static Display display = null;
	static boolean threadDone = false;
	static boolean paused = false;
	static boolean running = false;
	static char[] textChars;
	static int[] textOffsets;
	static int stage;
	static int pendingStage;
	static int flags;
	static Vector pressQueue = new Vector();
	static Vector releaseQueue = new Vector();
	private static boolean pendingRedraw = false;
	public static volatile boolean busy = false;
	public static volatile int pendingFrames = 0;
	public static volatile boolean repaintRequested = false;
	public static Object lock = new Object();
}
