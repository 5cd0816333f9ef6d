package main.view2d;

import java.awt.image.BufferedImage;

/**
 * Paints an image scaled and shifted into another one: source pixel (x, y) covers the
 * destination area [x*scale_x+shift_x, (x+1)*scale_x+shift_x) x [y*scale_y+shift_y, ...).
 */
public interface ScaleStrategy {

	/**
	 * @param overlay false: the covered destination pixels are replaced by the source colour
	 * (the background); true: the source is blended over the destination by its alpha (the cursor).
	 */
	public void paintScaled( BufferedImage dst, BufferedImage src,
			float scale_x, float scale_y,
			float shift_x, float shift_y,
			boolean overlay );
}
