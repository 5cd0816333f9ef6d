package main.seggen.levelset;

import java.awt.Image;

import main.view2d.Viewport2d;

import misc.messages.Message;

import renderer.Renderer2d;

/**
 * 2D layer of a snake's distance function: the inside (phi <= 0) in blue, the outside in red,
 * both fading out with the distance from the front.
 */
public final class SnakeDistanceRenderer2d extends Renderer2d
{
	/** Distance at which the colours have faded out. */
	private static final double RANGE = 16;

	private final DistanceFunction _phi;

	public SnakeDistanceRenderer2d(DistanceFunction phi)
	{
		_phi = phi;
	}

	/**
	 * Redraws after phi has changed.
	 */
	public void new_distance_data()
	{
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
	}

	@Override
	public Image render_image(int mode, int idx)
	{
		clear(mode);
		int w = _bimg[mode].getWidth(), h = _bimg[mode].getHeight();
		if (_phi.get_dim_x() != _dim_x || _phi.get_dim_y() != _dim_y || _phi.get_dim_z() != _dim_z)
			return _bimg[mode];
		for (int r = 0; r < h; r++)
			for (int c = 0; c < w; c++)
			{
				double d;
				if (mode == Viewport2d.VIEWMODE_T)
					d = _phi.get_dist(c, r, idx);
				else if (mode == Viewport2d.VIEWMODE_S)
					d = _phi.get_dist(idx, c, r);
				else
					d = _phi.get_dist(c, idx, r);
				double fade = 1 - Math.min(1, Math.abs(d) / RANGE);
				if (fade <= 0)
					continue;
				int alpha = (int) (0xa0 * fade);
				_pixels[mode][r * w + c] = (alpha << 24) | (d <= 0 ? 0x0000ff : 0xff0000);
			}
		return _bimg[mode];
	}
}
