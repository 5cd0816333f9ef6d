/*
 * Records the settings of one image-set import so they can be saved to and restored from
 * Preferences, compared with other records and shown as a quick-load entry. The full constructor
 * copies the file names, the three spacing values and the crop flag and border, and passes the
 * image count on as the z dimension. save and load use the same keys: a count first, then one
 * indexed key per file name.
 */
package loader;

import java.util.prefs.Preferences;

import main.MenuBar;

import misc.helper.Helper;

/**
 * LoadInfo specific to Import of Set of Images
 */
public class ImagesLoadInfo extends VolumeLoadInfo
{
    public static String PREF_FILE_NAME_NUMBER = "FileNameNumber";
    /**
     * Prefix for each name's key, with the index appended, so three files are stored as FileName0,
     * FileName1 and FileName2.
     */
    public static String PREF_FILE_NAME = "FileName";
    
    public static String PREF_SPACING_X = "SpaxingX";
    public static String PREF_SPACING_Y = "SpaxingY";
    public static String PREF_SPACING_Z = "SpaxingZ";
    
    public static String PREF_CROP = "Crop";
    public static String PREF_CROP_BORDER = "CropBorder";
    

    protected String[] _file_names;
    protected double[] _spacing = new double[3];
    protected boolean _crop;
    protected int _crop_border;

    
    public ImagesLoadInfo()
    {
    	_type = new ImagesType();
        _type_str = ImagesType.TYPE_ID;
    }
    
    public ImagesLoadInfo(String base_dir, String[] file_names, int dim_x, int dim_y,
    		int downscale_x, int downscale_y,  int downscale_z, boolean interpolate,
			double sp_x, double sp_y, double sp_z, boolean crop, int crop_border)
    {
        super(base_dir, dim_x, dim_y, file_names.length, downscale_x, downscale_y, downscale_z, interpolate);

        _type = new ImagesType();
        _type_str = ImagesType.TYPE_ID;
        _file_names = new String[file_names.length];
        _spacing[0] = sp_x;
        _spacing[1] = sp_y;
        _spacing[2] = sp_z;
        _crop = crop;
        _crop_border = crop_border;

        for (int i = 0; i < file_names.length; i++)
            _file_names[i] = new String(file_names[i]);
        
        // An empty file_names array fails here with ArrayIndexOutOfBoundsException, because the
        // menu label is built from the first name.
        _quick_load_str = Helper.truncate_file_name(_file_names[0], MenuBar.MAX_MENU_FILE_NAME_LENGTH);
    }

    @Override
    public String my_buid_ql_descr()
    {
        // The crop line is added only when cropping is on, e.g. "crop: true border=10<br/>";
        // without crop the text equals the parent's.
        return super.my_buid_ql_descr()
        		+(_crop?("crop: "+_crop+" border="+_crop_border+"<br/>"):"");
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        ImagesLoadInfo ili = (ImagesLoadInfo) obj;
        
        if (super.equals(ili)      &&
        		_file_names.length==ili._file_names.length &&
        		_crop==ili._crop && _crop_border==ili._crop_border &&
        		_spacing[0]==ili._spacing[0] &&
        		_spacing[1]==ili._spacing[1] &&
        		_spacing[2]==ili._spacing[2])
        {
            // Names are compared by position, so the same files listed in another order make the
            // records unequal.
            for (int i = 0; i < _file_names.length; i++)
            	if (!_file_names[i].equals(ili._file_names[i]))
            		return false;
            return true;
        }
        
        return false;
    }

    @Override
    public VolumeLoadInfo clone()
    {
        return new ImagesLoadInfo();
    }

    @Override
    public void load(Preferences prefs)
    {
        // A missing count gives zero names; missing spacings default to 1.0, and crop defaults to
        // off with border 0.
        int length = prefs.getInt(PREF_FILE_NAME_NUMBER, 0);
        _file_names = new String[length];
        
        for (int j = 0; j < length; ++j)
            _file_names[j] = prefs.get(PREF_FILE_NAME + j, "");
        
        _spacing[0] = prefs.getDouble(PREF_SPACING_X, 1.0);
        _spacing[1] = prefs.getDouble(PREF_SPACING_Y, 1.0);
        _spacing[2] = prefs.getDouble(PREF_SPACING_Z, 1.0);
        
        _crop = prefs.getBoolean(PREF_CROP, false);
        _crop_border = prefs.getInt(PREF_CROP_BORDER, 0);
    }

    @Override
    public void save(Preferences prefs)
    {
        super.save(prefs);

        // The count is written before the names so load knows how many keys to read; keys left
        // over from an earlier, longer list stay stored but are never read.
        prefs.putInt(PREF_FILE_NAME_NUMBER, _file_names.length);
        for (int i = 0; i < _file_names.length; ++i)
            prefs.put(PREF_FILE_NAME + i, _file_names[i]);
        
        prefs.putDouble(PREF_SPACING_X, _spacing[0]);
        prefs.putDouble(PREF_SPACING_Y, _spacing[1]);
        prefs.putDouble(PREF_SPACING_Z, _spacing[2]);

        prefs.putBoolean(PREF_CROP, _crop);
        prefs.putInt(PREF_CROP_BORDER, _crop_border);
    }
}
