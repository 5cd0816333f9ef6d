package main.view2d;

/**
 * A zoomable 2D view of a slice image. Pixel coordinates are those of the slice image
 * (origin at the upper left pixel, y down), screen coordinates those of the view component.
 */
public interface View2d {

	/** Convert x pixel value to screen x value. */
	public double pixel_to_screen_x( double pixel_x );

	/** Convert y pixel value to screen y value. */
	public double pixel_to_screen_y( double pixel_y );

	/** Convert x screen value to pixel value. */
	public double screen_to_pixel_x( double screen_x );

	/** Convert y screen value to pixel value. */
	public double screen_to_pixel_y( double screen_y );
}
