/*
 * Animates and draws one sprite from a byte array of sequences, frames and part records.
 * setSequence picks a sequence and loads its first frame, advance counts ticks and moves on, loops
 * or marks the sequence finished, and drawFrame draws each visible part; paint ties these
 * together. loadFrame and advance cache offsets into data that drawFrame, getBox, getPackedPoint
 * and buildParts read. buildParts keeps parts filled with two rectangles, the first box and the
 * first point, shifted left by 8 and flipped by mirror.
 */
import javax.microedition.lcdui.Graphics;

class Sprite
{
	public Sprite()
	{
		clearAll();
		parts = new int[14];
		layer = 4;
		resetDefaults();
	}

	public void setParts(int[] out)
	{
	}

	public void onUpdate()
	{
	}

	public void onToggle(boolean on)
	{
	}

	/**
	 * Keeps only the flags bits in mask, so resetDefaults keeps the upper 16 bits and clearAll
	 * clears all. seqOffset -1 means no sequence, which buildParts checks, and visibleMask -1
	 * shows every layer.
	 */
	public final void resetState(int mask)
	{
		flags &= mask;
		mirror = 0;
		seqOffset = -1;
		frameOffset = 0;
		frameInfo = 0;
		frameIndex = 0;
		frameTick = 1;
		visibleMask = -1;
		// 16777216 is 1 << 24: a duration of one tick, a done tick of 0 and no step.
		frameTime = 16777216;
		moveY = 0;
		moveX = 0;
		deltaY = 0;
		deltaX = 0;
		boxOffset = 0;
		pointOffset = 0;
		partOffset = 0;
	}

	public final void release()
	{
		clearAll();
		parts = null;
	}

	public final void clearAll()
	{
		data = null;
		resetState(0);
	}

	public static boolean isFrameDone(Sprite s)
	{
		return ((s.frameTime >> 16) & 0xff) == s.frameTick;
	}

	public static int getSequence(Sprite s)
	{
		return (s.seqOffset - (1 + (s.data[0] << 1))) >> 2;
	}

	public static boolean isFinished(Sprite s)
	{
		return (s.flags & 0x01) != 0;
	}

	public final void loadFrame(int fr)
	{
		int seqOff = seqOffset;
		// The frame table holds little-endian two-byte offsets from the sequence start; bytes 0x10
		// 0x00 put the frame 16 bytes after seqOffset.
		int frameCount = data[seqOff + 1] & 0xff;
		int entryOff = seqOff + 2 + (fr << 1);
		frameOffset = seqOff + ((data[entryOff + 1] & 0xff) << 8) + (data[entryOff] & 0xff);
		int pos = frameOffset;
		// frame header: info byte, then part, box and point counts; the records follow
		frameInfo = data[pos + 0];
		int partCount = data[pos + 1] & 0xff;
		int boxCount = data[pos + 2] & 0xff;
		int pointCount = data[pos + 3] & 0xff;
		partOffset = pos + 4;
		boxOffset = partOffset + partCount * 7;
		pointOffset = boxOffset + boxCount * 5;
		pos = pointOffset + pointCount * 3;
		if ((frameInfo & 0x02) != 0)
		{
			// packed: duration, done tick, step x, step y
			frameTime = (data[pos] << 24) + (data[pos + 1] << 16) + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
		} else
		{
			frameTime = 16777216;
		}
		frameIndex = fr;
		frameTick = 1;
		moveY = 0;
		moveX = 0;
		deltaY = 0;
		deltaX = 0;
		flags &= ~1;
		// A further two-byte offset after the frame table leads to the sequence's part records;
		// sequence bits 0x02 and 0x04 say whether the first and second 5-byte record exist, and
		// flags bits 0x08 and 0x10 mark records whose first byte asks for deltaX or deltaY.
		int ptrBase = seqOff + 2 + (frameCount << 1);
		pos = (ptrBase + ((data[ptrBase + 1] & 0xff) << 8) + (data[ptrBase] & 0xff)) + 2;
		if ((data[seqOff + 0] & 0x02) != 0)
		{
			part0Offset = pos;
			flags |= 0x02;
			if ((data[pos + 0] & 0x04) != 0 || (data[pos + 0] & 0x08) != 0)
			{
				flags |= 0x08;
			}
			pos += 5;
		} else
		{
			flags &= ~(0x02 | 0x08);
		}
		if ((data[seqOff + 0] & 0x04) != 0)
		{
			part1Offset = pos;
			flags |= 0x04;
			if ((data[pos + 0] & 0x04) != 0 || (data[pos + 0] & 0x08) != 0)
			{
				flags |= 0x10;
			}
		} else
		{
			flags &= ~(0x04 | 0x10);
		}
	}

	public final boolean setSequence(int id)
	{
		// Sequence records start after a one-byte count and two bytes per resource index, and each
		// sequence takes 4 bytes; getSequence inverts this.
		int base = 1 + (data[0] << 1);
		// Reselecting the current sequence restarts it only when its bit 0x01 is clear; a sequence
		// with that bit set, which advance loops, keeps playing. The result is the done check for
		// the loaded frame.
		if (seqOffset == base + (id << 2))
		{
			if ((data[seqOffset + 0] & 0x01) == 0)
			{
				loadFrame(0);
			}
		} else
		{
			seqOffset = base + (id << 2);
			loadFrame(0);
		}
		buildParts(true);
		return ((frameTime >> 16) & 0xff) == frameTick;
	}

	public final void drawFrame(Graphics g, int cx, int cy)
	{
		int pos = frameOffset;
		int partCount = data[pos + 1] & 0xff;
		if (partCount == 0)
		{
			return;
		}
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = -1;
		maxY = -1;
		int xBase = cx + Engine.originX;
		int yBase = cy + Engine.originY;
		int pp = partOffset;
		for (int i = 0; i < partCount; i++, pp += 7)
		{
			int partLayer = data[pp + 6] & 0xff;
			// Each part record is 7 bytes: image and frame-table indexes, a flag byte, x, y, frame
			// number and layer; parts whose layer bit is clear in visibleMask are skipped and do
			// not widen the bounds.
			if ((visibleMask & (1 << partLayer)) == 0)
			{
				continue;
			}
			int imgIdx = data[pp + 0] & 0xff;
			int frameTableIdx = data[pp + 1] & 0xff;
			GameImage img = (GameImage) Engine.resources[data[1 + imgIdx]];
			byte[] frames = (byte[]) Engine.resources[data[1 + frameTableIdx]];
			int fr = (data[pp + 5] & 0xff) << 2;
			int sx = (frames[fr + 0] & 0xff) << 1;
			int sy = (frames[fr + 1] & 0xff) << 1;
			int sw = (frames[fr + 2] & 0xff) << 1;
			int sh = (frames[fr + 3] & 0xff) << 1;
			int compositeTrans = 0;
			if ((data[pp + 2] & 0x10) != 0)
			{
				compositeTrans |= 2;
			}
			if ((data[pp + 2] & 0x20) != 0)
			{
				compositeTrans |= 1;
			}
			// Part flags 0x10 and 0x20 become transform bits 2 and 1, the same bits mirror uses
			// for x and y, so mirroring toggles each part's own flip.
			compositeTrans ^= mirror;
			int tx = (data[pp + 2] & 0x01) != 0 ? -(data[pp + 3] & 0xff) : (data[pp + 3] & 0xff);
			int ty = (data[pp + 2] & 0x02) != 0 ? -(data[pp + 4] & 0xff) : (data[pp + 4] & 0xff);
			if ((data[pp + 2] & 0x04) != 0)
			{
				tx += moveX;
			}
			if ((data[pp + 2] & 0x08) != 0)
			{
				ty += moveY;
			}
			// Mirroring reflects the part about the base point: with xBase 50, tx 10 and width 16
			// it covers 60 to 76 normally and 24 to 40 mirrored.
			int dx = (mirror & 0x02) != 0 ? xBase - (tx + sw) : xBase + tx;
			int dy = (mirror & 0x01) != 0 ? yBase - (ty + sh) : yBase + ty;
			Platform.drawRegion(g, img, dx, dy, Graphics.TOP | Graphics.LEFT, sx, sy, sw, sh, compositeTrans);
			int mx = 0;
			int my = 0;
			int width = sw;
			int height = sh;
			// Flags 0x40 and 0x80 draw a copy flipped the other way beside the part, and both
			// together add a corner copy; the bounds grow by one part size and shift left or up
			// when the copy lands there.
			if ((data[pp + 2] & 0x40) != 0)
			{
				mx = (mirror & 0x02) != 0 ? ((data[pp + 2] & 0x10) != 0 ? sw : -sw) : ((data[pp + 2] & 0x10) != 0 ? -sw : sw);
				width += sw;
				Platform.drawRegion(g, img, dx + mx, dy, Graphics.TOP | Graphics.LEFT, sx, sy, sw, sh, compositeTrans ^ 0x02);
			}
			if ((data[pp + 2] & 0x80) != 0)
			{
				my = (mirror & 0x01) != 0 ? ((data[pp + 2] & 0x20) != 0 ? sh : -sh) : ((data[pp + 2] & 0x20) != 0 ? -sh : sh);
				height += sh;
				Platform.drawRegion(g, img, dx, dy + my, Graphics.TOP | Graphics.LEFT, sx, sy, sw, sh, compositeTrans ^ 0x01);
			}
			if ((data[pp + 2] & 0xc0) == 0xc0)
			{
				Platform.drawRegion(g, img, dx + mx, dy + my, Graphics.TOP | Graphics.LEFT, sx, sy, sw, sh, compositeTrans ^ 0x03);
			}
			if (mx < 0)
			{
				dx += mx;
			}
			if (my < 0)
			{
				dy += my;
			}
			if (dx < minX)
			{
				minX = dx;
			}
			if (dy < minY)
			{
				minY = dy;
			}
			if (dx + width > maxX)
			{
				maxX = dx + width;
			}
			if (dy + height > maxY)
			{
				maxY = dy + height;
			}
		}
		// minX and minY now hold the top-left of the drawn parts and maxX and maxY their width and
		// height; a frame with no parts returns early and leaves them unchanged.
		maxX -= minX;
		maxY -= minY;
	}

	/**
	 * Each call adds a tick; past the frame's duration the next frame loads, the sequence loops to
	 * frame 0 if its bit 0x01 is set, or else flags bit 0x01 marks it finished and frameTick stays
	 * at the duration. Other ticks add the signed step bytes to moveX and moveY, so duration 3
	 * with step x 2 reaches moveX 4 before the next frame resets it.
	 */
	public final void advance()
	{
		int seqOff = seqOffset;
		int frameCount = data[seqOff + 1] & 0xff;
		int finalTick = (frameTime >> 24) & 0xff;
		frameTick++;
		if (frameTick > finalTick)
		{
			if (frameIndex == frameCount - 1)
			{
				// deltaX and deltaY add up over a whole pass through the sequence and are reset
				// here at its end or by loadFrame.
				deltaY = deltaX = 0;
				if ((data[seqOff + 0] & 0x01) != 0)
				{
					frameIndex = 0;
					int dataPos = seqOff + 2;
					frameOffset = seqOff + ((data[dataPos + 1] & 0xff) << 8) + (data[dataPos] & 0xff);
					frameInfo = data[frameOffset + 0];
					partOffset = frameOffset + 4;
					boxOffset = partOffset + (data[frameOffset + 1] & 0xff) * 7;
					pointOffset = boxOffset + (data[frameOffset + 2] & 0xff) * 5;
					// frameTime first holds the offset of the timing word, then the word itself,
					// repeating loadFrame's decoding without touching the part offsets or flags.
					frameTime = pointOffset + (data[frameOffset + 3] & 0xff) * 3;
					if ((frameInfo & 0x02) != 0)
					{
						frameTime = (data[frameTime] << 24) + (data[frameTime + 1] << 16) + ((data[frameTime + 2] & 0xff) << 8) + (data[frameTime + 3] & 0xff);
					} else
					{
						frameTime = 16777216;
					}
				} else
				{
					flags |= 0x01;
					frameTick = finalTick;
					return;
				}
			} else
			{
				frameIndex++;
				int dataPos = seqOff + 2 + (frameIndex << 1);
				frameOffset = seqOff + ((data[dataPos + 1] & 0xff) << 8) + (data[dataPos] & 0xff);
				frameInfo = data[frameOffset + 0];
				partOffset = frameOffset + 4;
				boxOffset = partOffset + (data[frameOffset + 1] & 0xff) * 7;
				pointOffset = boxOffset + (data[frameOffset + 2] & 0xff) * 5;
				frameTime = pointOffset + (data[frameOffset + 3] & 0xff) * 3;
				if ((frameInfo & 0x02) != 0)
				{
					frameTime = (data[frameTime] << 24) + (data[frameTime + 1] << 16) + ((data[frameTime + 2] & 0xff) << 8) + (data[frameTime + 3] & 0xff);
				} else
				{
					frameTime = 16777216;
				}
			}
			frameTick = 1;
			moveX = moveY = 0;
			buildParts(true);
			return;
		}
		if ((frameInfo & 0x02) != 0)
		{
			byte sx = (byte) (frameTime >> 8);
			byte sy = (byte) frameTime;
			moveX += sx;
			moveY += sy;
			deltaX += (mirror & 0x02) != 0 ? -sx : sx;
			deltaY += (mirror & 0x01) != 0 ? -sy : sy;
		}
		buildParts((flags & (0x08 | 0x10)) != 0);
	}

	/**
	 * Fills parts[0..3] and parts[4..7] with left, top, right and bottom of the first and second
	 * part record, zeros when absent; x 4 and width 10 give 4 to 14, or -14 to -4 when mirrored,
	 * each times 256. parts[8..11] get box 0 and parts[12..13] point 0.
	 */
	public final void buildParts(boolean rebuildRects)
	{
		if (seqOffset == -1)
		{
			return;
		}
		int x, y, w, h, right;
		int bottom;
		int idx = 0;
		if (rebuildRects)
		{
			for (int pass = 0; pass < 2; pass++, idx += 4)
			{
				int pos;
				int dx = 0;
				int dy = 0;
				boolean valid = false;
				if (pass == 0)
				{
					valid = (flags & 0x02) != 0;
					pos = part0Offset;
					if (valid)
					{
						if ((data[pos + 0] & 0x04) != 0)
						{
							dx = deltaX;
						}
						if ((data[pos + 0] & 0x08) != 0)
						{
							dy = deltaY;
						}
					}
				} else
				{
					valid = (flags & 0x04) != 0;
					pos = part1Offset;
					if (valid)
					{
						if ((data[pos + 0] & 0x04) != 0)
						{
							dx = deltaX;
						}
						if ((data[pos + 0] & 0x08) != 0)
						{
							dy = deltaY;
						}
					}
				}
				if (valid)
				{
					int flagVal = data[pos++];
					x = ((flagVal & 0x01) != 0 ? -(data[pos++] & 0xff) : (data[pos++] & 0xff)) + dx;
					y = ((flagVal & 0x02) != 0 ? -(data[pos++] & 0xff) : (data[pos++] & 0xff)) + dy;
					w = (data[pos++] & 0xff) << 1;
					h = (data[pos] & 0xff) << 1;
					right = x + w;
					bottom = y + h;
				} else
				{
					x = y = w = h = right = bottom = 0;
				}
				parts[idx + 0] = x << 8;
				parts[idx + 1] = y << 8;
				parts[idx + 2] = right << 8;
				parts[idx + 3] = bottom << 8;
				if ((mirror & 0x02) != 0)
				{
					int tmp = parts[idx + 2];
					parts[idx + 2] = -parts[idx + 0];
					parts[idx + 0] = -tmp;
				}
				if ((mirror & 0x01) != 0)
				{
					int tmp = parts[idx + 3];
					parts[idx + 3] = -parts[idx + 1];
					parts[idx + 1] = -tmp;
				}
			}
		}
		getBox(0, parts, 8);
		int pb = getPackedPoint(0);
		// Splits the packed point; the shift and the short cast keep the sign of each 16-bit half.
		parts[12] = (pb >> 16) << 8;
		parts[13] = (short) pb << 8;
	}

	public final boolean getBox(int boxIdx, int[] out, int outOff)
	{
		// Writes zeros and returns false when the frame has no box data (info bit 0x04) or the
		// index is out of range; a box record is a flag byte, x, y and half-size width and height.
		if ((data[frameOffset + 0] & 0x04) == 0 || boxIdx >= (data[frameOffset + 2] & 0xff))
		{
			for (int i = 0; i < 4; i++)
			{
				out[i + outOff] = 0;
			}
			return false;
		}
		int pp = boxOffset + boxIdx * 5;
		int flagVal = data[pp++];
		int mx = (flagVal & 0x04) != 0 ? moveX : 0;
		int my = (flagVal & 0x08) != 0 ? moveY : 0;
		out[outOff] = mx + ((flagVal & 0x01) != 0 ? -(data[pp++] & 0xff) : (data[pp++] & 0xff));
		out[outOff + 1] = my + ((flagVal & 0x02) != 0 ? -(data[pp++] & 0xff) : (data[pp++] & 0xff));
		out[outOff + 2] = out[outOff] + ((data[pp++] & 0xff) << 1);
		out[outOff + 2] <<= 8;
		out[outOff + 3] = out[outOff + 1] + ((data[pp] & 0xff) << 1);
		out[outOff + 3] <<= 8;
		out[outOff] <<= 8;
		out[outOff + 1] <<= 8;
		if ((mirror & 0x02) != 0)
		{
			int tmp = out[outOff + 2];
			out[outOff + 2] = -out[outOff];
			out[outOff] = -tmp;
		}
		if ((mirror & 0x01) != 0)
		{
			int tmp = out[outOff + 3];
			out[outOff + 3] = -out[outOff + 1];
			out[outOff + 1] = -tmp;
		}
		return true;
	}

	// returns x in the high 16 bits and y in the low 16 bits
	public final int getPackedPoint(int pointIdx)
	{
		// Returns 0 when the frame has no point data (info bit 0x08) or the index is out of range;
		// each coordinate is cut to 16 bits so both fit one int.
		if ((data[frameOffset + 0] & 0x08) == 0 || pointIdx >= (data[frameOffset + 3] & 0xff))
		{
			return 0;
		}
		int pp = pointOffset + pointIdx * 3;
		int flagVal = data[pp++];
		int mx = (flagVal & 0x04) != 0 ? moveX : 0;
		int my = (flagVal & 0x08) != 0 ? moveY : 0;
		int x = (short) (mx + ((flagVal & 0x01) != 0 ? -(data[pp++] & 0xff) : (data[pp++] & 0xff) ));
		int y = (short) (my + ((flagVal & 0x02) != 0 ? -(data[pp] & 0xff) : (data[pp] & 0xff) ));
		if ((mirror & 0x02) != 0)
		{
			x = -x;
		}
		if ((mirror & 0x01) != 0)
		{
			y = -y;
		}
		return (x << 16) + (y & 0xffff);
	}

	public void resetDefaults()
	{
		posFracY = posFracX = 0;
		scale = 1;
		repeatCount = 0;
		angle = 0;
		layer = 2;
		state = 1;
		extraFlags = 0;
		stepX = 0;
		stepY = 0;
		timerA = 0;
		resetState(0xffff0000);
	}

	public static void pauseAnimation(Sprite s)
	{
		s.state |= 0x04;
	}

	public static void resumeAnimation(Sprite s)
	{
		s.state &= ~0x04;
	}

	public static void setMaskedExtra(Sprite s, int mask, int val)
	{
		s.extraFlags = (s.extraFlags & ~mask) | val;
	}

	public final void setOrientation(byte layerVal, byte mirrorVal)
	{
		layer = layerVal;
		mirror = mirrorVal;
		buildParts(true);
	}

	public void paint(Graphics g)
	{
		// State bit 0x01 draws; bit 0x02 or 0x04 stops advancing. posX plus posFracX is in 1/256
		// pixels, so 2560 + 128 gives x 10 before offsetX and scrolling.
		if ((state & 0x01) != 0)
		{
			int x = ((posX + posFracX) >> 8) + offsetX;
			int y = ((posY + posFracY) >> 8) + offsetY;
			drawFrame(g, x + Engine.scrollX, y + Engine.scrollY);
		}
		if ((state & 0x06) == 0)
		{
			advance();
		}
	}

	public byte[] data;
	/**
	 * Bit 0x01 marks the sequence finished, 0x02 and 0x04 the first and second part record
	 * present, 0x08 and 0x10 those records using deltas.
	 */
	public int flags;
	public int mirror;
	protected int seqOffset;
	private int frameOffset;
	public int frameInfo;
	public int frameIndex;
	protected int frameTick;
	/**
	 * Packed timing: duration in bits 24 to 31, done tick in 16 to 23, signed step x and y in 8 to
	 * 15 and 0 to 7.
	 */
	protected int frameTime;
	private int moveX;
	private int moveY;
	protected int deltaX;
	protected int deltaY;
	private int partOffset;
	private int boxOffset;
	private int pointOffset;
	private int part0Offset;
	private int part1Offset;
	public int[] parts;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int visibleMask;
	public int speedX;
	public int speedY;
	public int posFracX;
	public int posFracY;
	public int offsetX;
	public int offsetY;
	public int scale;
	public int posX;
	public int posY;
	public int angle;
	public int repeatCount;
	public byte layer;
	public int state;
	public int extraFlags;
	public int stepX;
	public int stepY;
	public int timerA;
	public int timerB;
	public int counterA;
	public int counterB;
}
