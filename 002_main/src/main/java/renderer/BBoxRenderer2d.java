/*
 * Draws the outline of an axis-aligned bounding box onto a 2D slice view, when the visible option
 * is on and image data is loaded. A change to the observed box model, its colour setting or its
 * visibility setting sends a redraw request to this renderer's own observers.
 */
package renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import main.ImageStack;
import main.MasterControl;
import main.view2d.OverlayRenderer;
import main.view2d.View2d;

import misc.AxisAlignedBoundingBox;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsOwner;

public final class BBoxRenderer2d extends OverlayRenderer implements YObserver, SettingsOwner
{
	public static final String OPT_COLOR = Settings.register_color_opt(BBoxRenderer2d.class, "bbox color", "The color of the bounding box.", new Color(255,255,255));
	public static final String OPT_VISIBLE = Settings.register_bool_opt(BBoxRenderer2d.class, "visible", "True if the bounding box is visible, false if not.", false);

	private final AxisAlignedBoundingBox _bb_model;
	private final String _name;

	public BBoxRenderer2d(AxisAlignedBoundingBox bb_model, String name)
	{
		_name = name;
		_bb_model = bb_model;
		// Registration sends box changes to update, and settings changes reach settings_changed.
		bb_model.addObserver(this, "BBoxRenderer2d()");
		Settings.register_owner(this);
	}

	@Override
	public final void update(YObservable o, Message m)
	{
		// Only box changes cause a redraw; any other message from the model is ignored.
		if (m._type == AxisAlignedBoundingBox.M_BB_CHANGED)
		{
			setChanged(); 
			notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
	}

	@Override
	public String get_name()
	{
		return _name;
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		if (opt_name == OPT_COLOR)
		{
			setChanged(); 
			notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
		else if (opt_name == OPT_VISIBLE)
		{
			setChanged(); 
			notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
	}	

	@Override
	public void render_image(final int mode, final BufferedImage bimg, final View2d view)
	{
		final ImageStack is = MasterControl.get_is();

		int[] bb_min = _bb_model.get_min();
		int[] bb_max = _bb_model.get_max();

		// Nothing is drawn while the image stack state is 0 or the box is hidden.
		if (is.get_state() == 0
			|| !Settings.get_bool_option(this, OPT_VISIBLE)
			)
			return;

		Graphics2D g2 = (Graphics2D) bimg.getGraphics();

		if (Settings.get_bool_option(this, OPT_VISIBLE))
		{
			g2.setColor(Settings.get_color_option(this, OPT_COLOR));
			int x0, y0, y1, x1;
			// Each mode picks the two box axes in the view plane: mode 0 uses x and y, mode 1 uses
			// y and z, and any other mode uses x and z.
			if (mode == 0) // z axis
			{
				// Minimum corners are floored and maximum corners ceiled, so the rectangle covers
				// the box's full pixel extent.
				x0 = (int)Math.floor(view.pixel_to_screen_x(bb_min[0]));
				y0 = (int)Math.floor(view.pixel_to_screen_y(bb_min[1]));
				y1 = (int) Math.ceil(view.pixel_to_screen_y(bb_max[1]));
				x1 = (int) Math.ceil(view.pixel_to_screen_x(bb_max[0]));
			}
			else if (mode == 1) // x axis
			{
				x0 = (int)Math.floor(view.pixel_to_screen_x(bb_min[1]));
				y0 = (int)Math.floor(view.pixel_to_screen_y(bb_min[2]));
				y1 = (int) Math.ceil(view.pixel_to_screen_y(bb_max[2]));
				g2.drawLine(x0, y0, x0, y1);
				x1 = (int)  Math.ceil(view.pixel_to_screen_x(bb_max[1]));
				g2.drawLine(x1, y0, x1, y1);
			}
			else // y axis
			{
				x0 = (int) Math.floor(view.pixel_to_screen_x(bb_min[0]));
				y0 = (int) Math.floor(view.pixel_to_screen_y(bb_min[2]));
				y1 = (int)  Math.ceil(view.pixel_to_screen_y(bb_max[2]));
				g2.drawLine(x0, y0, x0, y1);
				x1 = (int)  Math.ceil(view.pixel_to_screen_x(bb_max[0]));
				g2.drawLine(x1, y0, x1, y1);
			}
			// The width and height come from the screen corners, so a box whose maximum lies left
			// of or above its minimum gives negative values.
			g2.drawRect(x0, y0, x1-x0, y1-y0);
		}
		g2.dispose();
	}
}
