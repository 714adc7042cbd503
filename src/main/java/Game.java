import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the menu (stages below 21), play (21 and up), the music and the sound setting.
 * Update methods return false, so GameCanvas waits for the repaint.
 */
final class Game
{
	static void init()
	{
		int[] panel = Platform.areas[1];
		// The panel width, less padX on both sides.
		panelWidth = panel[0] - (panel[2] << 1);
		dirtyFlags = new int[3];
	}

	static void cleanup()
	{
		hero = null;
		dirtyFlags = null;
	}

	static void loadData()
	{
		// The hero is pool slot 0, so allocate must come first; resource 2 holds its data.
		hero = Engine.sprites[0];
		hero.data = (byte[]) Engine.resources[2];
		try
		{
			music = Manager.createPlayer(new ByteArrayInputStream((byte[]) Engine.resources[3]), "audio/x-wav");
			music.addPlayerListener(GameCanvas.instance);
			// A loop count of -1 repeats the music without end.
			music.setLoopCount(-1);
		} catch (Exception e)
		{
			// Without an audio device no Player is made, and the game goes on silent.
		}
		// 0x40000 asks processPending to start the music.
		GameCanvas.flags |= 0x40000;
	}

	static void unloadData()
	{
		stop(true);
	}

	/**
	 * The record is one byte, 1 for sound on; with no record yet the sound is on.
	 */
	static void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(SETTINGS, true);
			if (store.getNumRecords() > 0)
			{
				// Record ids start at 1; a zero byte means muted.
				Platform.muted = store.getRecord(1)[0] == 0;
			}
			store.closeRecordStore();
		} catch (Exception e)
		{
		}
	}

	static void unloadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(SETTINGS, true);
			byte[] record = { (byte) (Platform.muted ? 0 : 1) };
			// Overwriting record 1 keeps the store at one record.
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, record, 0, 1);
			} else
			{
				store.addRecord(record, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Stops the music and asks for its restart, which comes once frames run again.
	 */
	static void pause()
	{
		stop(false);
		GameCanvas.flags |= 0x40000;
	}

	static void stop(boolean release)
	{
		if (music == null)
		{
			return;
		}
		try
		{
			// A failed stop does not keep the player from being closed.
			music.stop();
		} catch (Exception e)
		{
		}
		if (release)
		{
			music.close();
			music = null;
		}
	}

	/**
	 * Starts the music when its start was asked for and the sound is on; true when it started.
	 */
	static boolean processPending()
	{
		if ((GameCanvas.flags & 0x40000) == 0)
		{
			return false;
		}
		// The request is cleared before the checks, so a muted or failed start is not tried again
		// every frame.
		GameCanvas.flags &= ~0x40000;
		if (Platform.isMuted() || music == null)
		{
			return false;
		}
		try
		{
			music.start();
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	private static void requestStage(int stage)
	{
		GameCanvas.pendingStage = stage;
		GameCanvas.flags |= 0x02 | 0x08;
	}

	static void enterMenu()
	{
		selection = 0;
	}

	static void exitMenu()
	{
		// The menu holds nothing to release.
	}

	static boolean updateMenu()
	{
		// Taking and clearing the presses makes each press act once.
		int keys = Engine.keysPressed;
		Engine.keysPressed = 0;
		if ((keys & (1 << Canvas.UP)) != 0)
		{
			// Adding MENU_ITEMS - 1 keeps the result non-negative: from 0, (0 + 2) % 3 = 2.
			selection = (selection + MENU_ITEMS - 1) % MENU_ITEMS;
		}
		if ((keys & (1 << Canvas.DOWN)) != 0)
		{
			selection = (selection + 1) % MENU_ITEMS;
		}
		if ((keys & (1 << Canvas.FIRE)) != 0)
		{
			if (selection == 0)
			{
				requestStage(21);
			} else if (selection == 1)
			{
				// This only changes memory; unloadSettings writes it out.
				Platform.muted = !Platform.muted;
				if (Platform.muted)
				{
					stop(false);
				} else
				{
					GameCanvas.flags |= 0x40000;
				}
			} else
			{
				GameCanvas.flags |= 0x100 | 0x02;
			}
		}
		return false;
	}

	/**
	 * The items stand one a line on the overlay's panel, the selected one in bold: Play, Sound on or
	 * off, Exit.
	 */
	static void paintMenu(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, Engine.canvasWidth, Engine.canvasHeight);
		paintOverlay(g);
		int line = Engine.fontHeight(1);
		int y = panelTop() + ((Platform.areas[1][1] - MENU_ITEMS * line) >> 1);
		for (int i = 0; i < MENU_ITEMS; i++)
		{
			// Item 0 shows string 1, item 2 string 4, and the sound item 3 when muted, else 2.
			int text = i == 0 ? 1 : i == 2 ? 4 : Platform.isMuted() ? 3 : 2;
			int font = i == selection ? 1 : 0;
			Engine.drawText(g, text, Engine.canvasWidth >> 1, y, 1, Engine.textWidth, font, 0);
			y += line;
		}
	}

	/**
	 * The area-1 panel stands in the middle of the screen.
	 */
	private static int panelTop()
	{
		return (Engine.canvasHeight - Platform.areas[1][1]) >> 1;
	}

	static void enterPlay()
	{
		Platform.setMode(0);
		int[] field = Platform.areas[0];
		// Half the width in 8-bit fixed point: 130 << 7 = 16640 = 65 << 8.
		hero.posX = field[0] << 7;
		hero.posY = field[1] << 7;
		hero.setSequence(0);
		overlayFrames = 0;
		GameCanvas.pendingFrames = 16;
		GameCanvas.busy = true;
		// The first paint of play fills the whole field.
		dirtyFlags[2] |= 0x40;
		GameCanvas.flags |= 0x100000;
	}

	static void exitPlay()
	{
		hero.resetState(0);
	}

	/**
	 * Held directions move the hero within area 0, less its padding, and turn it to face its way;
	 * FIRE plays the one-shot action, after which the hero idles again.
	 */
	static boolean updatePlay()
	{
		int held = Engine.keysHeld;
		int pressed = Engine.keysPressed;
		Engine.keysPressed = 0;
		if ((pressed & (1 << Canvas.GAME_A)) != 0)
		{
			// GAME_A goes back to the menu with no movement this frame.
			requestStage(0);
			return false;
		}
		int[] field = Platform.areas[0];
		int dx = 0;
		int dy = 0;
		if ((held & (1 << Canvas.LEFT)) != 0)
		{
			dx -= HERO_SPEED;
		}
		if ((held & (1 << Canvas.RIGHT)) != 0)
		{
			dx += HERO_SPEED;
		}
		if ((held & (1 << Canvas.UP)) != 0)
		{
			dy -= HERO_SPEED;
		}
		if ((held & (1 << Canvas.DOWN)) != 0)
		{
			dy += HERO_SPEED;
		}
		// Positions are 8-bit fixed point, held between padX and width - padX; with padX 12 the
		// least x is 12 << 8 = 3072.
		hero.posX = Math.max(field[2] << 8, Math.min((field[0] - field[2]) << 8, hero.posX + dx));
		hero.posY = Math.max(field[3] << 8, Math.min((field[1] - field[3]) << 8, hero.posY + dy));
		if (dx != 0)
		{
			// Only sideways moves turn the hero: 2 faces left, 0 right.
			hero.setOrientation(hero.layer, (byte) (dx < 0 ? 2 : 0));
		}
		if ((pressed & (1 << Canvas.FIRE)) != 0)
		{
			// FIRE starts sequence 1 again even while it runs.
			hero.setSequence(1);
		} else if (Sprite.isFinished(hero))
		{
			hero.setSequence(0);
		}
		return false;
	}

	/**
	 * After an overlay the whole field is filled again; otherwise only where each sprite was last
	 * drawn.
	 */
	static void paintPlay(Graphics g)
	{
		int[] field = Platform.areas[0];
		g.setColor(FIELD_COLOR);
		if ((dirtyFlags[2] & 0x40) != 0)
		{
			dirtyFlags[2] &= ~0x40;
			g.fillRect(0, 0, field[0], field[1]);
		}
		for (int i = 0; i < Engine.sprites.length; i++)
		{
			Sprite s = Engine.sprites[i];
			if (s.data != null)
			{
				// This erases the last drawn box; maxX and maxY go in as its width and height.
				g.fillRect(s.minX, s.minY, s.maxX, s.maxY);
				s.paint(g);
			}
		}
	}

	static void paintOverlay(Graphics g)
	{
		int[] panel = Platform.areas[1];
		g.setColor(PANEL_COLOR);
		g.fillRect((Engine.canvasWidth - panel[0]) >> 1, panelTop(), panel[0], panel[1]);
	}

	/**
	 * "Get ready" blinks: shown four frames, hidden four.
	 */
	static void paintOverlayDetails(Graphics g)
	{
		// Bit 2 flips every four counts: 0 to 3 shown, 4 to 7 hidden.
		if ((overlayFrames & 4) == 0)
		{
			int y = panelTop() + ((Platform.areas[1][1] - Engine.fontHeight(1)) >> 1);
			Engine.drawText(g, 5, Engine.canvasWidth >> 1, y, 1, Engine.textWidth, 1, 0);
		}
	}

	private static final String SETTINGS = "settings";
	private static final int MENU_ITEMS = 3;
	// 2 pixels a frame, in 8-bit fixed point.
	private static final int HERO_SPEED = 512;
	private static final int PANEL_COLOR = 0x303a7a;
	private static final int FIELD_COLOR = 0x2f6b2f;
	static int panelWidth;
	static int[] dirtyFlags;
	static int overlayFrames;
	static int selection;
	static Sprite hero;
	static Player music;
}
