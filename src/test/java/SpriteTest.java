/*
 * Exercises Sprite directly on fresh instances built from pack entry 2, outside the pool, so the
 * running game's own hero is left untouched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite on the shipped hero data: sequence 0 idles and loops; sequence 1 is three frames, not
 * looping, stepping 2 pixels a tick, with a collision box at x 4..16, and a part copied beside
 * itself in its second frame.
 */
public class SpriteTest
{
	@BeforeClass
	public static void start()
	{
		Host.start();
	}

	/**
	 * A mirror of 2 is the facing that PlayTest sees after the hero moves left.
	 */
	private static Sprite hero(int mirror, int sequence)
	{
		Sprite s = new Sprite();
		s.data = (byte[]) Engine.resources[2];
		s.mirror = mirror;
		s.setSequence(sequence);
		return s;
	}

	@Test
	public void loopingSequenceGoesOnWhileOneShotStopsOnItsLastFrame()
	{
		Sprite idle = hero(0, 0);
		Sprite action = hero(0, 1);
		for (int i = 0; i < 20; i++)
		{
			idle.advance();
			action.advance();
		}
		assertFalse(Sprite.isFinished(idle));
		assertTrue(Sprite.isFinished(action));
		// Twenty advances run past the three frames, and the one-shot sequence rests on index 2,
		// its last.
		assertEquals(2, action.frameIndex);
	}

	@Test
	public void stepsAddToDeltaMirrored()
	{
		Sprite right = hero(0, 1);
		Sprite left = hero(2, 1);
		right.advance();
		left.advance();
		assertEquals(2, right.deltaX);
		assertEquals(-2, left.deltaX);
	}

	@Test
	public void mirroringSwapsAndNegatesTheCollisionEdges()
	{
		Sprite s = hero(0, 1);
		assertEquals(4 << 8, s.parts[0]);
		assertEquals(16 << 8, s.parts[2]);
		s.setOrientation(s.layer, (byte) 2);
		// Mirroring maps x to -x and swaps the edges so the left one stays smaller: 4..16 becomes
		// -16..-4, in 8-bit fixed point.
		assertEquals(-16 << 8, s.parts[0]);
		assertEquals(-4 << 8, s.parts[2]);
	}

	@Test
	public void boundsCoverTheCopyBesideAPart()
	{
		Sprite right = hero(0, 1);
		Sprite left = hero(2, 1);
		for (int i = 0; i < 3; i++)
		{
			right.advance();
			left.advance();
		}
		right.drawFrame(Image.createImage(130, 130).getGraphics(), 65, 65);
		left.drawFrame(Image.createImage(130, 130).getGraphics(), 65, 65);
		// maxX acts as a width, as paintPlay's fillRect uses it. Facing right, the sprite spans 57
		// to 89, which is 8 pixels left of the anchor at 65 and 24 to its right. Mirrored, it
		// spans 41 to 73, with those offsets reversed.
		assertEquals(57, right.minX);
		assertEquals(32, right.maxX);
		assertEquals(41, left.minX);
		assertEquals(32, left.maxX);
	}
}
