package loader;

import java.util.prefs.Preferences;

/**
 * Load information of a volume: its type, the source dimensions, the downscale factors and the
 * interpolation flag. The subclasses add the files the volume was read from.
 */
public abstract class VolumeLoadInfo extends LoadInfo
{
	public static String PREF_DIM_X = "DimX";
	public static String PREF_DIM_Y = "DimY";
	public static String PREF_DIM_Z = "DimZ";
	public static String PREF_DOWNSCALE_X = "DownscaleX";
	public static String PREF_DOWNSCALE_Y = "DownscaleY";
	public static String PREF_DOWNSCALE_Z = "DownscaleZ";
	public static String PREF_INTERPOLATE = "Interpolate";

	/** the volume type; set by the subclasses */
	protected VolumeDataType _type;

	protected int _dim_x;
	protected int _dim_y;
	protected int _dim_z;
	protected int _downscale_x = 1;
	protected int _downscale_y = 1;
	protected int _downscale_z = 1;
	protected boolean _interpolate = false;

	/** empty info, filled by quick_init and load */
	public VolumeLoadInfo()
	{
		super();
	}

	public VolumeLoadInfo(String base_dir, int dim_x, int dim_y, int dim_z,
		int downscale_x, int downscale_y, int downscale_z, boolean interpolate)
	{
		super(base_dir);
		_dim_x = dim_x;
		_dim_y = dim_y;
		_dim_z = dim_z;
		_downscale_x = downscale_x;
		_downscale_y = downscale_y;
		_downscale_z = downscale_z;
		_interpolate = interpolate;
	}

	public VolumeDataType get_type()
	{
		return _type;
	}

	public int get_downscale_x()
	{
		return _downscale_x;
	}

	public int get_downscale_y()
	{
		return _downscale_y;
	}

	public int get_downscale_z()
	{
		return _downscale_z;
	}

	public boolean get_interpolate()
	{
		return _interpolate;
	}

	/** prototype factory method: an empty info of the same type */
	@Override
	public abstract VolumeLoadInfo clone();

	@Override
	public String my_buid_ql_descr()
	{
		return super.my_buid_ql_descr()
			+ "Dim: " + _dim_x + " x " + _dim_y + " x " + _dim_z + "<br/>"
			+ "Downscale: " + _downscale_x + " x " + _downscale_y + " x " + _downscale_z + "<br/>";
	}

	/** Equal when type, base dir and downscale factors match. */
	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		VolumeLoadInfo vli = (VolumeLoadInfo) obj;
		return _downscale_x == vli._downscale_x && _downscale_y == vli._downscale_y
			&& _downscale_z == vli._downscale_z;
	}

	/** Reads the menu fields and the volume fields; the subclass files come with load. */
	@Override
	public void quick_init(Preferences prefs)
	{
		super.quick_init(prefs);
		_dim_x = prefs.getInt(PREF_DIM_X, 0);
		_dim_y = prefs.getInt(PREF_DIM_Y, 0);
		_dim_z = prefs.getInt(PREF_DIM_Z, 0);
		_downscale_x = prefs.getInt(PREF_DOWNSCALE_X, 1);
		_downscale_y = prefs.getInt(PREF_DOWNSCALE_Y, 1);
		_downscale_z = prefs.getInt(PREF_DOWNSCALE_Z, 1);
		_interpolate = prefs.getBoolean(PREF_INTERPOLATE, false);
	}

	@Override
	public void save(Preferences prefs)
	{
		super.save(prefs);
		prefs.putInt(PREF_DIM_X, _dim_x);
		prefs.putInt(PREF_DIM_Y, _dim_y);
		prefs.putInt(PREF_DIM_Z, _dim_z);
		prefs.putInt(PREF_DOWNSCALE_X, _downscale_x);
		prefs.putInt(PREF_DOWNSCALE_Y, _downscale_y);
		prefs.putInt(PREF_DOWNSCALE_Z, _downscale_z);
		prefs.putBoolean(PREF_INTERPOLATE, _interpolate);
	}
}
