package main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import misc.grid.BitCube;
import misc.messages.Message;
import misc.messages.YObservable;

/**
 * A named, coloured selection of voxels (one bit per voxel).
 * <p>
 * The .seg file is gzip-compressed: the magic "YSEG", a format version (int), the name (UTF), the
 * colour (int 0xRRGGBB), the dimensions x, y, z (ints), then z slices of the bit cube, each as
 * its ints (32 voxels per int, rows padded to whole ints).
 */
public class Segment extends YObservable
{
	public static final int M_SEG_CHANGED = Message.register_message("SEG CHANGED");
	public static final int M_SEG_COL_CHANGED = Message.register_message("SEG COL CHANGED");
	public static final int M_SEG_NAME_CHANGED = Message.register_message("SEG NAME CHANGED");
	public static final int M_SEG_SIZE_CHANGED = Message.register_message("SEG SIZE CHANGED");
	public static final int M_SEG_HEADER_LOADED = Message.register_message("SEG HEADER LOADED");
	public static final int M_SEG_SLICE_LOADED = Message.register_message("SEG SLICE LOADED");
	public static final int M_SEG_SAVING_SLICE = Message.register_message("SEG SAVING SLICE");

	private static final String MAGIC = "YSEG";
	private static final int VERSION = 1;

	private String _name;
	private int _color;
	private BitCube _bc;
	private ImageStack _is;

	public Segment(String name, int dim_x, int dim_y, int dim_z)
	{
		_name = name;
		_color = 0xff0000;
		_bc = new BitCube(dim_x, dim_y, dim_z);
	}

	/**
	 * A segment of the size of is; is keeps the segment map up to date when it is renamed.
	 */
	public Segment(String name, ImageStack is)
	{
		this(name, is.get_dim_x(), is.get_dim_y(), is.get_dim_z());
		_is = is;
	}

	public String get_name()
	{
		return _name;
	}

	public void set_name(String name)
	{
		String old_name = _name;
		_name = name;
		if (_is != null)
			_is.rename_segment(this, old_name);
		send(M_SEG_NAME_CHANGED, old_name);
	}

	/**
	 * The colour as 0xRRGGBB.
	 */
	public int get_color()
	{
		return _color;
	}

	public void set_color(int color)
	{
		_color = color & 0xffffff;
		send(M_SEG_COL_CHANGED, null);
	}

	public BitCube get_bc()
	{
		return _bc;
	}

	public void set_bc(BitCube bc)
	{
		bc.calc_bb();
		boolean size_changed = bc.get_dim_x() != _bc.get_dim_x() || bc.get_dim_y() != _bc.get_dim_y()
				|| bc.get_dim_z() != _bc.get_dim_z();
		_bc = bc;
		// A new size is drawn only on the image stack's M_VC_SET, once the views know the new grid.
		if (size_changed)
			send(M_SEG_SIZE_CHANGED, null);
		else
			send(M_SEG_CHANGED, null);
	}

	/**
	 * Tells the observers that the voxels changed. With calc_bb the bounding box of the set voxels
	 * is computed anew first (a caller that has just done so passes false, as
	 * SegGenSimpleGeoThread does).
	 */
	public void new_data(boolean calc_bb)
	{
		new_data(null, calc_bb);
	}

	public void new_data(SegChangeInfo info, boolean calc_bb)
	{
		if (calc_bb)
			_bc.calc_bb();
		send(M_SEG_CHANGED, info);
	}

	public void translate(int dx, int dy, int dz)
	{
		_bc.translate(dx, dy, dz);
		send(M_SEG_CHANGED, new SegChangeInfo(SegChangeInfo.TRANSLATION, new int[] { dx, dy, dz }));
	}

	private void send(int type, Object obj)
	{
		setChanged();
		notifyObservers(new Message(type, obj));
	}

	// === FILE I/O ===========================================================================

	/**
	 * Writes the segment; M_SEG_SAVING_SLICE is sent after each slice.
	 */
	public boolean save_seg(File file)
	{
		BitCube bc = _bc;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new GZIPOutputStream(new FileOutputStream(file))))) {
			out.writeUTF(MAGIC);
			out.writeInt(VERSION);
			out.writeUTF(_name);
			out.writeInt(_color);
			out.writeInt(bc.get_dim_x());
			out.writeInt(bc.get_dim_y());
			out.writeInt(bc.get_dim_z());
			int[] data = bc.get_data();
			int n = bc.get_ints_per_img();
			for (int z = 0; z < bc.get_dim_z(); z++) {
				for (int i = z * n; i < (z + 1) * n; i++)
					out.writeInt(data[i]);
				send(M_SEG_SAVING_SLICE, Integer.valueOf(z));
			}
			return true;
		} catch (IOException e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "could not save segment to " + file + ": " + e);
			return false;
		}
	}

	/**
	 * Reads a segment file: name, colour and a bit cube of the file's size replace the current
	 * ones. M_SEG_HEADER_LOADED is sent once the new bit cube exists, M_SEG_SLICE_LOADED after
	 * each slice. Returns false if the file is not a readable segment file.
	 */
	public boolean load_seg(File file)
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new GZIPInputStream(new FileInputStream(file))))) {
			if (!MAGIC.equals(in.readUTF()) || in.readInt() != VERSION)
				return false;
			String name = in.readUTF();
			int color = in.readInt();
			int dim_x = in.readInt();
			int dim_y = in.readInt();
			int dim_z = in.readInt();
			if (dim_x <= 0 || dim_y <= 0 || dim_z <= 0)
				return false;

			BitCube bc = new BitCube(dim_x, dim_y, dim_z);
			set_name(name);
			_color = color;
			_bc = bc;
			send(M_SEG_HEADER_LOADED, null);

			int[] data = bc.get_data();
			int n = bc.get_ints_per_img();
			for (int z = 0; z < dim_z; z++) {
				for (int i = z * n; i < (z + 1) * n; i++)
					data[i] = in.readInt();
				send(M_SEG_SLICE_LOADED, Integer.valueOf(z));
			}
			bc.calc_bb();
			return true;
		} catch (IOException e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "could not load segment from " + file + ": " + e);
			return false;
		}
	}

	@Override
	public String toString()
	{
		return _name;
	}
}
