package main;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Program-wide constants.
 */
public final class Global
{
	/**
	 * The window icon: a blank placeholder image.
	 */
	public static Image ICON_IMAGE = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);

	private Global()
	{
	}
}
