package main.view2d;

import java.awt.image.BufferedImage;

import misc.messages.Message;
import misc.messages.YObservable;

/**
 * An OverlayRenderer is for drawing extra information upon a
 * View2d image, such as the seeds or the current mask.
 */

public abstract class OverlayRenderer extends YObservable {
	
	/**
	 * Draws onto dim_image for slice image_num.
	 */
	public abstract void render_image (int image_num, BufferedImage dim_image, View2d _view2d);
	
	/**
	 * Registered once when the class loads, so all renderers share the id.
	 */
	public final static int M_REQUEST_REDRAW         = Message.register_message ("OverlayRenderer RequestRedraw");
	public void set_visible (boolean visible) {_visible = visible;}
	public boolean is_visible() {return _visible;}
	/**
	 * Starts false until set_visible(true) is called.
	 */
	protected boolean _visible;
}
