package main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Histogram of the voxel cube values of an image stack. It is computed anew when a volume has
 * been loaded, filtered or resized, and then M_VCH_UPDATE is sent.
 */
public final class VoxelCubeHistogram extends YObservable implements YObserver
{
	public static final int M_VCH_UPDATE = Message.register_message("VCH UPDATE");

	private final ImageStack _is;
	private int[] _histo = new int[1];
	private int _nonzero_min = 0;
	private int _nonzero_max = 0;

	VoxelCubeHistogram(ImageStack is)
	{
		_is = is;
		is.addObserver(this, "VoxelCubeHistogram");
	}

	@Override
	public void update(YObservable o, Message m)
	{
		if ((m._type == ImageStack.M_LOADING_END && m._obj != null)
				|| m._type == ImageStack.M_FILTER3D_END || m._type == ImageStack.M_RESIZE_END)
			update();
	}

	/**
	 * Counts the values of the voxel cube; values outside [0, voxel value range) are clamped.
	 */
	public void update()
	{
		RegularGrid3i vc = _is.get_voxel_cube();
		int[] histo = new int[Math.max(1, _is.get_voxel_value_range())];
		int n = vc.get_number_of_voxels();
		for (int i = 0; i < n; i++) {
			int v = vc.get(i);
			histo[v < 0 ? 0 : (v >= histo.length ? histo.length - 1 : v)]++;
		}
		int min = 0;
		while (min < histo.length - 1 && histo[min] == 0)
			min++;
		int max = histo.length - 1;
		while (max > min && histo[max] == 0)
			max--;

		synchronized (this) {
			_histo = histo;
			_nonzero_min = min;
			_nonzero_max = max;
		}
		setChanged();
		notifyObservers(new Message(M_VCH_UPDATE, null));
	}

	public synchronized int[] get_histo()
	{
		return _histo;
	}

	/**
	 * The smallest voxel value that occurs.
	 */
	public synchronized int get_nonzero_min()
	{
		return _nonzero_min;
	}

	/**
	 * The largest voxel value that occurs.
	 */
	public synchronized int get_nonzero_max()
	{
		return _nonzero_max;
	}

	/**
	 * Draws the histogram as bars over the whole image: over all values with show_all, else over
	 * [nonzero_min, nonzero_max]. With use_log the counts are drawn on a logarithmic scale.
	 */
	public void render_image(BufferedImage img, Color bg, Color fg, Boolean use_log, Boolean show_all)
	{
		int[] histo;
		int min, max;
		synchronized (this) {
			histo = _histo;
			min = show_all ? 0 : _nonzero_min;
			max = show_all ? histo.length : _nonzero_max;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int range = Math.max(1, max - min);

		// the largest bin per pixel column
		double[] cols = new double[w];
		double top = 0;
		for (int x = 0; x < w; x++) {
			int i0 = min + (int) ((long) x * range / w);
			// the last column ends after max, which is inclusive unless show_all
			int i1 = x == w - 1 ? max + 1 : Math.max(i0 + 1, min + (int) ((long) (x + 1) * range / w));
			int c = 0;
			for (int i = i0; i < i1 && i < histo.length; i++)
				c = Math.max(c, histo[i]);
			cols[x] = use_log ? Math.log1p(c) : c;
			top = Math.max(top, cols[x]);
		}

		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(fg);
		for (int x = 0; x < w; x++) {
			int bar = top > 0 ? (int) Math.round(cols[x] / top * h) : 0;
			if (bar > 0)
				g.drawLine(x, h - 1, x, h - bar);
		}
		g.dispose();
	}
}
