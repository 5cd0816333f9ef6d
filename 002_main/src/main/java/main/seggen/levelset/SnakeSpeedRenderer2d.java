/*
 * Draws one slice of a DistanceFunction's speed field as an overlay. render_image gathers the
 * slice's speeds into a w × h buffer, from the narrow-band voxel list or from every pixel. It then
 * finds the largest magnitude and colours each nonzero shown speed with an opacity scaled by it.
 * new_speed_data swaps in a new band and asks observers for a redraw.
 */
package main.seggen.levelset;

import java.awt.Image;
import java.util.ArrayList;

import main.view2d.Viewport2d;

import misc.Voxel;
import misc.messages.Message;

import renderer.Renderer2d;

/**
 * 2D layer of a snake's speeds: positive speeds (outward) in green, negative ones in magenta, the
 * opacity scaled by the largest speed of the slice. With the narrow band only the band voxels are
 * drawn.
 */
public final class SnakeSpeedRenderer2d extends Renderer2d
{
	private final DistanceFunction _phi;
	private boolean _use_narrow_band;
	private ArrayList<Voxel> _narrow_band;

	public SnakeSpeedRenderer2d(DistanceFunction phi, boolean use_narrow_band, ArrayList<Voxel> narrow_band)
	{
		_phi = phi;
		_use_narrow_band = use_narrow_band;
		_narrow_band = narrow_band;
	}

	/**
	 * Redraws after the speeds (or the band) have changed.
	 */
	public void new_speed_data(ArrayList<Voxel> narrow_band, boolean use_narrow_band)
	{
		_narrow_band = narrow_band;
		_use_narrow_band = use_narrow_band;
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
	}

	@Override
	public Image render_image(int mode, int idx)
	{
		clear(mode);
		int w = _bimg[mode].getWidth(), h = _bimg[mode].getHeight();
		// If phi's grid no longer matches the renderer's dimensions, the cleared image is returned
		// and phi is not read.
		if (_phi.get_dim_x() != _dim_x || _phi.get_dim_y() != _dim_y || _phi.get_dim_z() != _dim_z)
			return _bimg[mode];
		float[] speeds = new float[w * h];
		// Marks pixels that received a speed, so in band mode pixels off the band stay
		// transparent.
		boolean[] shown = new boolean[w * h];
		if (_use_narrow_band)
		{
			// Iterates a copy of the band list and keeps only voxels lying in the current slice.
			for (Voxel v : new ArrayList<Voxel>(_narrow_band))
			{
				int c, r;
				// T maps x, y at z = idx; S maps y, z at x = idx; F maps x, z at y = idx. Voxels
				// in any other mode are skipped, whereas the full-slice branch treats every mode
				// other than T and S like F.
				if (mode == Viewport2d.VIEWMODE_T && v._z == idx) { c = v._x; r = v._y; }
				else if (mode == Viewport2d.VIEWMODE_S && v._x == idx) { c = v._y; r = v._z; }
				else if (mode == Viewport2d.VIEWMODE_F && v._y == idx) { c = v._x; r = v._z; }
				else continue;
				speeds[r * w + c] = (float) _phi.get_speed(v._x, v._y, v._z);
				shown[r * w + c] = true;
			}
		}
		else
		{
			for (int r = 0; r < h; r++)
				for (int c = 0; c < w; c++)
				{
					if (mode == Viewport2d.VIEWMODE_T)
						speeds[r * w + c] = (float) _phi.get_speed(c, r, idx);
					else if (mode == Viewport2d.VIEWMODE_S)
						speeds[r * w + c] = (float) _phi.get_speed(idx, c, r);
					else
						speeds[r * w + c] = (float) _phi.get_speed(c, idx, r);
					shown[r * w + c] = true;
				}
		}
		// Only buffer entries count, so in band mode only band voxels of this slice set max; an
		// all-zero slice returns the cleared image.
		float max = 0;
		for (float s : speeds)
			max = Math.max(max, Math.abs(s));
		if (max == 0)
			return _bimg[mode];
		for (int i = 0; i < speeds.length; i++)
			if (shown[i] && speeds[i] != 0)
			{
				// Alpha runs from 0x20 to 0xc0; for example, speed -0.5 with max 2 gives 0x20 +
				// 0xa0 * 0.25 = 0x48, drawn magenta.
				int alpha = (int) (0x20 + 0xa0 * Math.abs(speeds[i]) / max);
				_pixels[mode][i] = (alpha << 24) | (speeds[i] > 0 ? 0x00ff00 : 0xff00ff);
			}
		return _bimg[mode];
	}
}
