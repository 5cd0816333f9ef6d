/*
 * Reads a series of ordinary image files as the slices of a volume. prepare_load opens the first
 * file and picks an ImageIO reader for its format. It takes width, height and pixel depth from
 * that image, sorts the names, and sets spacing and default windowing. It also precomputes per-row
 * column bounds for the optional circular crop. The caller then takes slices one by one with
 * load_next_source_layer or skips them with skip_next_source_layer; both advance one shared file
 * index. The reader is reused for every file and released in end_load.
 */
package loader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import main.ImageStack;
import main.YaDiV;

import misc.dicom.DiFileTools;

/**
 * Loader for Images Data
 */
public class ImagesLoader extends VolumeDataLoader
{

    /** HashMap to display different possible types of the images.
     */
    public static final HashMap<Integer, String> IMG_TYPES = new HashMap<Integer, String>();

    /**
     * Maps BufferedImage type constants to their names, used to label the debug report of each
     * loaded image.
     */
    static
    {
        IMG_TYPES.put(1, "TYPE_INT_RGB");
        IMG_TYPES.put(2, "TYPE_INT_ARGB");
        IMG_TYPES.put(3, "TYPE_INT_ARGB_PRE");
        IMG_TYPES.put(4, "TYPE_INT_BGR");
        IMG_TYPES.put(5, "TYPE_3BYTE_BGR");
        IMG_TYPES.put(6, "TYPE_4BYTE_ABGR");
        IMG_TYPES.put(7, "TYPE_4BYTE_ABGR_PRE");
        IMG_TYPES.put(10, "TYPE_BYTE_GRAY");
        IMG_TYPES.put(12, "TYPE_BYTE_BINARY");
        IMG_TYPES.put(13, "TYPE_BYTE_INDEXED");
        IMG_TYPES.put(11, "TYPE_USHORT_GRAY");
        IMG_TYPES.put(8, "TYPE_USHORT_565_RGB");
        IMG_TYPES.put(9, "TYPE_USHORT_555_RGB");
        IMG_TYPES.put(0, "TYPE_CUSTOM");
    }

    /**
     * Array of all file names
     */
    private String _file_names[];

    /**
     * array with resolution spacing
     */
    private double _spacing[] = new double[3];
    
    /**
     * should the images be cropped?
     * (useful for endoscopic images)
     */
    private boolean _crop;
    /**
     * border around cropped image
     */
    private int _crop_border;
    
    /** crop boundaris */
    private int[] _min_crop;
    /**
     * For row y, columns from _min_crop[y] up to but not including _max_crop[y] are copied into
     * the layer; the other columns are left unwritten.
     */
    private int[] _max_crop;
    
    /**
     * index of the current source file, which is loaded / skipped
     */
    private int _current_file_idx;
    
    /**
     * Chosen from the first file's format and given a new stream for every slice, so each file
     * must be readable by this same reader.
     */
    private ImageReader _reader;

    /** Constructor */
    public ImagesLoader(ImageStack is, ImagesLoadInfo ili)
    {
        super(is, ili);
        // The array is shared, not copied, so sorting it in prepare_load also reorders the
        // record's list.
        _file_names = ili._file_names;
        _spacing = ili._spacing;
        _crop = ili._crop;
        _crop_border = ili._crop_border;
    }

    /** Constructor */
    public ImagesLoader(ImageStack is, String base_dir, String[] file_names, double[] spacing, boolean crop, int crop_border)
    {
        super(is, base_dir);
        _file_names = file_names;
        _spacing = spacing;
        _crop = crop;
        _crop_border = crop_border;
    }

    /** Constructor */
    public ImagesLoader(ImageStack is, File[] files, double[] spacing, boolean crop, int crop_border)
    {
        // Only bare names are kept, and the first file's directory becomes the base directory, so
        // every file is looked up there.
        super(is, files[0].getParent());
        _file_names = new String[files.length];
        for (int i = 0; i < files.length; ++i)
            _file_names[i] = files[i].getName();
        _spacing = spacing;
        _crop = crop;
        _crop_border = crop_border;
    }

    
    @Override
	public VolumeLoadInfo prepare_load()
	{
    	//
        // read the 1st image, to get the resolution & proper format values
    	//
        String first_file_name = _base_dir_name + File.separator + _file_names[0];
        File first_file = new File(first_file_name);
        BufferedImage img;
        try
        {
        	ImageInputStream iis = ImageIO.createImageInputStream(first_file);
        	Iterator<ImageReader> readers = ImageIO.getImageReaders( iis );
        	if (!readers.hasNext())
        	{
        		String user_str = "Failed to load initial picture "+first_file_name+
        			" (unknown format)";
        		String devel_str = "Image Import failed to find reader for initial picture "+
        			first_file_name+": (unknown format)";
        		iis.close();
        		fatal_loading_error( user_str, devel_str );
        		return null;
        	}
        	_reader = readers.next();
        	_reader.setInput(iis, true);
        	try
        	{
        		img = _reader.read(0);
        	}
        	finally
        	{
        		iis.close();
        	}
        	if (null==img)
        	{
        		String user_str = "Failed to load initial picture "+first_file_name+
        			" for unknown reasons";
        		String devel_str = "Image Import failed to intrepret initial picture "+
        			first_file_name+": for unknown reasons.";
        		_reader.dispose();
        		fatal_loading_error( user_str, devel_str );
        		return null;
        	}
            
        }
        catch (IOException ex)
        {
            fatal_loading_error("Image Import failed to load initial picture (file could not be read)",
                "failed to open initial pic" + ex.getMessage());
            return null;
        }

        // sort the images by file name
        Arrays.sort(_file_names);

        // set the dimension information
        _src_dim_x = img.getWidth();
        _src_dim_y = img.getHeight();
        // The sort runs after the first file was read, so width and height come from the first
        // name as given, not the first in sorted order.
        _src_dim_z = _file_names.length;
        _di_info._pixel_spacing[0] = _spacing[0];
        _di_info._pixel_spacing[1] = _spacing[1];
        _di_info._pixel_spacing[2] = _spacing[2];

        // set the default windowing
        int img_depth = img.getColorModel().getPixelSize();
        // Depth is capped at 24 bits, so 32-bit ARGB gets a maximum of 1<<24; 8-bit gray gets 256,
        // window width 256 and centre 128.
        if (img_depth>24)
        	img_depth = 24;
    	_di_info._max_voxel_value = 1 << img_depth;
    	_di_info._w_width = _di_info._max_voxel_value;
    	_di_info._w_center = _di_info._w_width / 2;
        
        // prepare crop vectors
    	_min_crop = new int[_src_dim_y];
    	// One entry per row, filled in both branches, so every row of a slice has bounds.
    	_max_crop = new int[_src_dim_y];
    	if (_crop)
    	{
    		int half_w = _src_dim_x / 2;
    		int half_h = _src_dim_y / 2;
    		int min_hw = Math.min(_src_dim_x, _src_dim_y);
    		// dist_sqr is the squared radius of a centred circle whose diameter is the shorter
    		// side minus twice the border. E.g. 640×480 with border 10 gives radius (480-20)/2 =
    		// 230 and dist_sqr 52900.
    		int dist_sqr = (min_hw - 2*_crop_border) / 2 * ((min_hw - 2*_crop_border) / 2);
        	for (int y = 0; y < _src_dim_y; y++)
        	{
        		int dist_y_sqr = (half_h - y) * (half_h - y);
        		// In that example row 240 has dist_y_sqr 0, giving bounds 90 and 550. Row 0 has
        		// 57600, more than 52900; the square root is NaN, which casts to 0, so the row
        		// copies nothing.
        		_min_crop[y] = (int) (half_w - Math.sqrt(dist_sqr-dist_y_sqr)+0);
        		_max_crop[y] = (int) (half_w + Math.sqrt(dist_sqr-dist_y_sqr)+0);
        		if (_max_crop[y]>_src_dim_x)
        			_max_crop[y] = _src_dim_x;
        	}
    	}
    	else
    	{
        	for (int y = 0; y < _src_dim_y; y++)
        	{
        		_min_crop[y] = 0;
        		_max_crop[y] = _src_dim_x;
        	}
    	}
    	
    	// prepare counter of source files
    	_current_file_idx = 0;
    	
    	return new ImagesLoadInfo(_base_dir_name, _file_names, _src_dim_x, _src_dim_y, 
    			_downscale_x, _downscale_y, _downscale_z, _interpolate,
    			_spacing[0], _spacing[1], _spacing[2], _crop, _crop_border);
	}
    
    /**
     * Plain images carry no DICOM header, so the slot at the current file index gets an empty
     * DICOM file.
     */
    @Override
	public void prepare_layer(int idx)
	{
    	// create a fake DicomFile
        _dicom_files[_current_file_idx] = DiFileTools.create_empty_dicom();
	}

    @Override
    public boolean load_next_source_layer(int[] layer) throws IOException
    {
        // The layer is filled row by row with w entries per row: the counter moves by
        // _min_crop[y], then by one per copied pixel, then by w - _max_crop[y], exactly w in
        // total.
        int voxel_counter = 0;
        
        String file_name = _file_names[_current_file_idx];
        YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "importing "+file_name);
        
        // try to import the file
        BufferedImage img;
        try
        {
        	File file = new File(_base_dir_name+File.separator+file_name);
        	ImageInputStream iis = ImageIO.createImageInputStream(file);
        	_reader.setInput(iis, true);
            try
            {
                img = _reader.read(0);
            }
            finally
            {
                if (iis != null)
                    iis.close();
            }
            if (img == null)
            {
                fatal_loading_error("failed to open " + file_name);
                return false;
            }
		}
        catch (IOException ex)
        {
            fatal_loading_error("failed to open " + file_name + ": " + ex.getMessage());
            return false;
        }

        int img_type = img.getType();
        int img_depth = img.getColorModel().getPixelSize();
        YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "type = " + IMG_TYPES.get(img_type) + "   depth = " + img_depth);
        
        int w = img.getWidth();
        int h = img.getHeight();

        // A slice of another size aborts the whole load, since the crop bounds and layer layout
        // come from the first image.
        if (w == _src_dim_x && h == _src_dim_y)
        {
        	int pixel_value = 0;
        	if (img_type == BufferedImage.TYPE_USHORT_GRAY ||
        		img_type == BufferedImage.TYPE_BYTE_GRAY)
        	{
        		// gray images: read the raw data buffer elements
        		DataBuffer buffer = img.getRaster().getDataBuffer();
        		// Moves in step with voxel_counter through the raster buffer, so one buffer
        		// element per pixel with rows packed back to back is assumed.
        		int pixel_counter = 0;
        	    
        	    for (int y = 0; y < h; ++y)
        	    {
        	    	pixel_counter += _min_crop[y];
        	    	voxel_counter += _min_crop[y];
        	        for (int x = _min_crop[y]; x < _max_crop[y]; ++x)
        	        {
        	        	pixel_value = buffer.getElem(pixel_counter ++) & 0xFFFF;
        	            layer[voxel_counter ++] = pixel_value;
        	        }
        	        pixel_counter += w - _max_crop[y];
        	        voxel_counter += w - _max_crop[y];
        	    }
        	}
        	else
        	{
        		// other images: use the lowest byte of the RGB value
        	    for (int y = 0; y < h; ++y)
        	    {
        	    	voxel_counter += _min_crop[y];
        	        for (int x = _min_crop[y]; x < _max_crop[y]; ++x)
        	        {
        	            // getRGB returns packed ARGB in the default sRGB model; & 0xFF keeps the
        	            // blue channel, which equals the gray level when the three channels agree.
        	            pixel_value = img.getRGB(x, y) & 0xFF;
        	            layer[voxel_counter ++] = pixel_value;
        	        }
        	        voxel_counter += w - _max_crop[y];
        	    }
        	}
    	}
        else
        {
        	fatal_loading_error(file_name + " has a different resolutions - aborting!");
        	return false;
        }
        
        // Advanced only after a successful read, so a failure leaves the index on the failed file.
        _current_file_idx ++;
        return true;
    }

	@Override
	public void end_load()
	{
		// Null if prepare_load was never called or found no reader.
		if (_reader != null)
			_reader.dispose();
	}

	@Override
	public void skip_next_source_layer() throws IOException
	{
		// Nothing is read, but the index must still move so the next load takes the following
		// file.
		_current_file_idx ++;
	}

	@Override
	public VolumeDataType get_type()
	{
		return new ImagesType();
	}
}
