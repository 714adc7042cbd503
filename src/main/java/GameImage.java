import javax.microedition.lcdui.Image;

/**
 * One image of the pack: Engine makes it from a PNG entry and Platform.drawRegion draws from it.
 */
final class GameImage
{
	/**
	 * The field is final, so a GameImage always draws the image it was made with.
	 */
	GameImage(Image image)
	{
		this.image = image;
	}

	final Image image;
}
