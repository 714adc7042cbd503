import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen, the keys, the sprite pool, the data files and the text.
 */
final class Engine
{
	/**
	 * reset puts the origin and the scroll back at 0; without it they are kept and only the size
	 * changes.
	 */
	static void initScreen(int w, int h, boolean reset)
	{
		canvasWidth = w;
		canvasHeight = h;
		if (reset)
		{
			originX = originY = 0;
			scrollX = scrollY = 0;
		}
	}

	/**
	 * Restarts the tick count and the key state, and keeps the canvas size while resetting the
	 * origin and the scroll.
	 */
	static void init()
	{
		tickCount = 0;
		keysInterrupted = false;
		releaseKeys();
		initScreen(canvasWidth, canvasHeight, true);
	}

	/**
	 * Any press also marks keysInterrupted, which ends the interrupted screen.
	 */
	static void handleKey(int bit, boolean down)
	{
		if (down)
		{
			keysHeld |= bit;
			// keysPressed is cleared only by its reader, never by a release, so a press and its
			// release between two frames still count once.
			keysPressed |= bit;
			keysInterrupted = true;
		} else
		{
			keysHeld &= ~bit;
		}
	}

	static void releaseKeys()
	{
		keysHeld = 0;
		keysPressed = 0;
	}

	static void allocate(int n)
	{
		// Every slot gets a Sprite, so code that walks the pool never meets a null slot.
		sprites = new Sprite[n];
		for (int i = 0; i < n; i++)
		{
			sprites[i] = new Sprite();
		}
	}

	static void free()
	{
		// A second call, or a call before allocate, only sets sprites to null.
		for (int i = 0; sprites != null && i < sprites.length; i++)
		{
			sprites[i].release();
		}
		sprites = null;
	}

	private static DataInputStream open(int id)
	{
		// The resource is named by the number alone at the class-path root; id 7 reads "/7".
		return new DataInputStream(Engine.class.getResourceAsStream("/" + id));
	}

	/**
	 * The file holds an int count, then that many ints.
	 */
	static int[] loadIntTable(int id)
	{
		try
		{
			DataInputStream in = open(id);
			// The count read first sizes the table; a missing resource or a short file ends in
			// null.
			int[] table = new int[in.readInt()];
			for (int i = 0; i < table.length; i++)
			{
				table[i] = in.readInt();
			}
			in.close();
			return table;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The pack holds an unsigned-short entry count, then per entry an int length and its bytes.
	 */
	static void loadPack(int id)
	{
		try
		{
			DataInputStream in = open(id);
			// The count is unsigned, so a pack holds up to 65535 entries.
			pack = new byte[in.readUnsignedShort()][];
			for (int i = 0; i < pack.length; i++)
			{
				pack[i] = new byte[in.readInt()];
				in.readFully(pack[i]);
			}
			in.close();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Entries the pack does not hold, or holds empty, stay null; a PNG, known by its signature,
	 * becomes a GameImage.
	 */
	static void loadResources(int first, int count, int size)
	{
		resources = new Object[size];
		// Slots keep the pack's own indices, not i - first, so size must be larger than the last
		// index read.
		for (int i = first; i < first + count && i < pack.length; i++)
		{
			byte[] entry = pack[i];
			// Only the first four bytes of the PNG signature are checked.
			if (entry.length > 4 && entry[0] == (byte) 0x89 && entry[1] == 'P' && entry[2] == 'N' && entry[3] == 'G')
			{
				resources[i] = new GameImage(Image.createImage(entry, 0, entry.length));
			} else if (entry.length > 0)
			{
				resources[i] = entry;
			}
		}
	}

	static void unloadResources()
	{
		pack = null;
		resources = null;
	}

	/**
	 * The file is UTF-8, one string a line; the strings go end to end into textChars, and
	 * textOffsets holds the start of each plus the end of the last.
	 */
	static void loadText(int id)
	{
		try
		{
			DataInputStream in = open(id);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read())
			{
				bytes.write(b);
			}
			in.close();
			// Decoding the whole file first makes the line breaks count in chars, not bytes.
			char[] all = new String(bytes.toByteArray(), "UTF-8").toCharArray();
			char[] chars = new char[all.length];
			// There is at most one break per char, plus room for the leading 0 and the final end.
			// For "a\nb" the result is textChars "ab" and textOffsets {0, 1, 2}.
			int[] offsets = new int[all.length + 2];
			int length = 0;
			int count = 0;
			for (int i = 0; i < all.length; i++)
			{
				if (all[i] == '\n')
				{
					offsets[++count] = length;
				} else if (all[i] != '\r')
				{
					chars[length++] = all[i];
				}
			}
			// A last line with no newline still closes a string, and a trailing newline adds no
			// empty string.
			if (all.length > 0 && all[all.length - 1] != '\n')
			{
				offsets[++count] = length;
			}
			textChars = new char[length];
			System.arraycopy(chars, 0, textChars, 0, length);
			textOffsets = new int[count + 1];
			System.arraycopy(offsets, 0, textOffsets, 0, count + 1);
		} catch (Exception e)
		{
		}
	}

	static void setText(char[] chars, int[] offsets)
	{
		textChars = chars;
		textOffsets = offsets;
	}

	static void unloadText()
	{
		setText(null, null);
	}

	private static Font font(int font)
	{
		return Font.getFont(Font.FACE_SYSTEM, font == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	static int fontHeight(int font)
	{
		return font(font).getHeight();
	}

	/**
	 * Draws string index in white over a copy in colour shadow, one pixel down and right. Lines
	 * break at spaces to fit the width in the low 24 bits of box, and the top 8 bits add to the line
	 * spacing; a word wider than the box stands on a line of its own. Align bit 1 centres each line
	 * on x.
	 */
	static void drawText(Graphics g, int index, int x, int y, int align, int box, int font, int shadow)
	{
		Font f = font(font);
		g.setFont(f);
		int start = textOffsets[index];
		int end = textOffsets[index + 1];
		while (start < end)
		{
			int stop = -1;
			// stop moves to each space, or the end, while the text up to it fits. The first
			// candidate is taken even when too wide, so every line moves on.
			for (int i = start; i <= end; i++)
			{
				if (i == end || textChars[i] == ' ')
				{
					if (stop >= 0 && f.charsWidth(textChars, start, i - start) > (box & 0xffffff))
					{
						break;
					}
					stop = i;
				}
			}
			// Centring takes off half the line's width.
			int lineX = (align & 1) != 0 ? x - (f.charsWidth(textChars, start, stop - start) >> 1) : x;
			g.setColor(shadow);
			g.drawChars(textChars, start, stop - start, lineX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawChars(textChars, start, stop - start, lineX, y, Graphics.TOP | Graphics.LEFT);
			// >>> keeps the top byte unsigned, giving 0 to 255 extra pixels.
			y += f.getHeight() + (box >>> 24);
			// This skips the breaking space. At the end stop equals end, so start passes end and
			// the loop stops.
			start = stop + 1;
		}
	}

	static int screenWidth;
	static int screenHeight;
	static int canvasWidth;
	static int canvasHeight;
	static int originX;
	static int originY;
	static int scrollX;
	static int scrollY;
	static int tickCount;
	static int keysHeld;
	static int keysPressed;
	static boolean keysInterrupted;
	static Sprite[] sprites;
	static byte[][] pack;
	static Object[] resources;
	static char[] textChars;
	static int[] textOffsets;
	static int textWidth;
}
