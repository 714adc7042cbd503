/*
 * Plays one round. -5 on the menu's first item enters stage 21, a key held under the start overlay
 * is ignored, left clamps the hero, '5' runs the action, and -7 goes back to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void playShowsTheOverlayThenMovesActsAndGoesBack()
	{
		Host.start();
		GameCanvas canvas = GameCanvas.instance;
		Host.press(-5);
		Host.await(() -> GameCanvas.stage == 21 && GameCanvas.busy);
		Sprite hero = Game.hero;
		int x = hero.posX;
		// A key held under the overlay is dropped.
		canvas.keyPressed('6');
		Host.await(() -> GameCanvas.pendingFrames == 0);
		Host.frames(2);
		assertEquals(x, hero.posX);
		canvas.keyReleased('6');
		canvas.keyPressed(-3);
		// The hero stops at area 0's left padding, 12 pixels here, held in 8-bit fixed point as 12
		// << 8 = 3072.
		Host.await(() -> hero.posX == 12 << 8);
		assertEquals(2, hero.mirror);
		canvas.keyReleased(-3);
		Host.press('5');
		Host.await(() -> Sprite.getSequence(hero) == 1);
		Host.await(() -> Sprite.getSequence(hero) == 0);
		Host.press(-7);
		Host.await(() -> GameCanvas.stage == 0);
	}
}
