/*
 * Loads a DICOM series into an image stack as volume data. prepare_load takes the given file names
 * or, when built from a single candidate file, scans that file's directory for files of the same
 * Series Instance UID. It then reads the first two files to derive the rescale values, the pixel
 * representation, the orientation mapping and the spacing, and asks the user about conversion when
 * the slice step is not perpendicular to the image plane. After that, each file is either read by
 * load_next_source_layer or passed over by skip_next_source_layer, in order. These methods share
 * _current_file_idx and the position vectors, so prepare_load must run first. end_load resamples
 * the loaded slices onto a regular grid if the user chose conversion.
 */
package loader;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.YaDiV;
import main.tools.ToolSegGen;

import misc.StopWatch;
import misc.dicom.DiDataElement;
import misc.dicom.DiFile;
import misc.dicom.DiFileInputStream;
import misc.dicom.DiFileTools;
import misc.grid.RegularGrid3i;

import threads.RSThread;

public class DICOMLoader extends VolumeDataLoader {

	private String[] _file_names;		// the file names of the involved DICOM files
	
	private String _candidate;		// a candidate (selected by the user) used for determining other DICOM files of the same series
	
	/**
	 * After loading starts, _ipp0 and _ipp1 hold the positions of the last two loaded files, and
	 * _ipp_delta holds the expected step between them.
	 */
	private Vector3d _ipp0, _ipp1, _ipp_delta;	// Image Position Patient
	private double[][] _iop;			// Image Orientation Patient
	
	private boolean _convert_to_regular_grid;		// whether we have to convert the DICOM series to a regular grid
	
	/**
	 * Counts both loaded and skipped files, so it is the index into _file_names and not the number
	 * of loaded slices.
	 */
	private int _current_file_idx;		// index of the current file (so that we know which file to read next)
	
	/**
	 * Every loaded file must match this spacing exactly, or loading aborts.
	 */
	private final double[] _df0_spacing = new double[2];	// spacing (x,y) of the first read DiFile
	
	
	/**
	 * Takes the file names from the load info; the base directory comes from the superclass.
	 */
	public DICOMLoader(ImageStack is, DICOMLoadInfo dli) {
		super(is, dli);
		_file_names = dli._file_names;
		_candidate = null;
	}
	
	public DICOMLoader(ImageStack is, String base_dir, String[] file_names) {
		super(is, base_dir);
		_file_names = file_names;
	}

	/**
	 * All files are resolved against the first file's parent directory, so an empty array throws.
	 */
	public DICOMLoader(ImageStack is, File[] files) {
		super(is, files[0].getParent());
		String[] file_names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			file_names[i] = files[i].getName();
		}
		_file_names = file_names;
	}
	
	/**
	 * Leaving _file_names null makes prepare_load collect the series from the candidate's
	 * directory.
	 */
	public DICOMLoader(ImageStack is, File candidate) {
		super(is, candidate.getParent());
		_file_names = null;
		_candidate = candidate.getAbsolutePath();
	}
	
	
	@Override
	public VolumeLoadInfo prepare_load() {
		// Candidate mode: the selected file's Series Instance UID decides which files of the
		// directory belong to the series.
		if (_file_names == null) {
			// collect all files of the candidate's series from its directory
			File selected_file = new File(_candidate);
			String dir_name = selected_file.getParent();
			DiFile selected_df = new DiFile();
			String series_uid;
			try {
				selected_df.load_from_file(selected_file.getAbsolutePath());
				// (0020,000E) Series Instance UID
				DiDataElement de_series_uid = selected_df.get_data_elements().get(new Integer(0x0020000E));
				series_uid = de_series_uid.get_value_as_string();
			}
			catch (Exception ex) {
				fatal_loading_error("Could not open selected file " + selected_file.getName(), 
					"could not open selected file " + selected_file.getName() + " (" + ex + ")", ex);				
				return null;
			}

			File dir = new File(dir_name);
			File[] files_unchecked = dir.listFiles();
			File[] checked_files = sort_and_check_dicom_files(files_unchecked, series_uid, _rst);

			_file_names = new String[checked_files.length];
			for (int i = 0; i < checked_files.length; i++) {
				_file_names[i] = checked_files[i].getName();
			}
		}
		else {
			File base_dir = new File(_base_dir_name);
			if (!base_dir.exists()) {
				fatal_loading_error("The directory does not exist anymore. Aborting", "directory " + _base_dir_name + " does not exist");
				return null;
			}
		}
		
		// The first two files define the slice step and the orientation check, so a single slice
		// cannot be loaded.
		if (_file_names.length < 2) {
			fatal_loading_error("YaDiV is a 3D Viewer and needs to load at least two slice images.");
			return null;
		}

		_convert_to_regular_grid = false;
		
		DiFile df0 = new DiFile();
		DiFile df1 = new DiFile();
		try {
			df0.load_from_file(_base_dir_name + File.separatorChar + _file_names[0]);
			df1.load_from_file(_base_dir_name + File.separatorChar + _file_names[1]);
		}
		catch (Exception ex) {
			fatal_loading_error("Error: Could not load one of the first two files!", "Loading error: " + ex, ex);
			return null;
		}
		// A slope of 0 is replaced by 1 so that rescaling never flattens every value to the
		// intercept.
		_di_info._slope = (df0.get_slope() != 0) ? df0.get_slope() : 1;
		_di_info._intercept = df0.get_intercept();
		// One past the largest stored value, for example 12 bits stored gives 4096.
		_di_info._max_voxel_value = (1 << df0.get_bits_stored());
		
		// (0028,3000) LUT
		DiDataElement de = df0.get_data_elements().get(new Integer(0x00283000));
		// The LUT is only reported; loading continues without it.
		if (de != null) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Warning LUT (0028,3000) not supported yet");
		}
		
		// (0002,0002) Media Storage SOP Class UID
		de = df0.get_data_elements().get(new Integer(0x00020002));
		if (de != null) {
			_di_info._sop_media_class = de.get_value_as_string();
		}
		else {
			_di_info._sop_media_class = "(not given)";
		}
		
		// (0028,0103) Pixel Representation
		_di_info._pixel_representation_signed = false;
		de = df0.get_data_elements().get(new Integer(0x00280103));
		if (de != null) {
			// Pixel Representation 1 marks two's complement samples in DICOM; any other value, or
			// a missing tag, leaves the data unsigned.
			if (de.get_value_as_int() == 1) {
				_di_info._pixel_representation_signed = true;
			}
		}
		
		
		_iop = df0.get_image_orientation_patient();

		// regularity check
		double REGULARITY_EPSILON = 1./1800.;
		_ipp0 = new Vector3d(df0.get_image_pos_patient());
		_ipp1 = new Vector3d(df1.get_image_pos_patient());
		_ipp_delta = new Vector3d(_ipp1); _ipp_delta.sub(_ipp0);

		Vector3d iop0 = new Vector3d(_iop[0][0], _iop[0][1], _iop[0][2]);
		Vector3d iop1 = new Vector3d(_iop[1][0], _iop[1][1], _iop[1][2]);
		// The unit direction from the first slice position to the second; it serves as the slice
		// axis.
		Vector3d iop2 = new Vector3d(_ipp_delta); iop2.normalize();
		// (0020,0032) Image Position Patient
		String ipp_string = df0.get_data_elements().get(new Integer(0x00200032)).get_value_as_string();
		// DICOM separates multiple values with a backslash, so "x\y\z" yields the three
		// coordinates.
		String[] parts = ipp_string.split("\\\\");
		double ipp0 = Double.parseDouble(parts[0]);
		double ipp1 = Double.parseDouble(parts[1]);
		double ipp2 = Double.parseDouble(parts[2]);
		_di_info._iop0.set(_iop[0][0], _iop[0][1], _iop[0][2]);
		_di_info._iop1.set(_iop[1][0], _iop[1][1], _iop[1][2]);
		_di_info._iop2.set(iop2);
		_di_info._ipp.set(ipp0, ipp1, ipp2);

		double angle_iop0_iop1 = iop0.dot(iop1);
		double angle_iop0_iop_iop2 = iop0.dot(iop2);
		double angle_iop1_iop_iop2 = iop1.dot(iop2);

		// Row and column directions must be perpendicular, so their dot product has to stay within
		// the epsilon of zero, otherwise loading aborts.
		if (Math.abs(angle_iop0_iop1) > REGULARITY_EPSILON) {
			fatal_loading_error("Error: Support of non-regular slice images not supported (yet)!", "angle_iop0_iop1 = " + angle_iop0_iop1);
			return null;
		}
		// The series is regular when the slice step is perpendicular to both in-plane directions.
		boolean regular = (Math.abs(angle_iop0_iop_iop2) < REGULARITY_EPSILON) && (Math.abs(angle_iop1_iop_iop2) < REGULARITY_EPSILON);

		// check for regularity which might be achieved with resampling/conversion
		if (!regular) {
			// ask whether a conversion should be computed
			Object[] options = { "Yes", "No" };
			// The dialog defaults to "No", so dismissing it keeps the data unconverted.
			int answer = JOptionPane.showOptionDialog(MasterControl.get_window(),
				"The selected DICOM series is not regular (rotated image plane). Convert automatically?",
				"Convert to Regular", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[JOptionPane.NO_OPTION]);
			_convert_to_regular_grid = (answer == JOptionPane.YES_OPTION);
		}
		// store regularity
		_di_info._is_regular = regular | _convert_to_regular_grid;
		
		_src_dim_x = df0.get_image_width();
		_src_dim_y = df0.get_image_height();
		_src_dim_z = _file_names.length;
		
		if (!_convert_to_regular_grid) {
			// orientation mapping without conversion; regular assumed
			old_iop_init(_di_info, df0, _file_names.length);
		}
		
		_df0_spacing[0] = df0.get_pixel_spacing()[0];
		_df0_spacing[1] = df0.get_pixel_spacing()[1];
		_di_info._pixel_spacing[_di_info._iop_map[0]] = _df0_spacing[0];
		_di_info._pixel_spacing[_di_info._iop_map[1]] = _df0_spacing[1];

		// (0018,0088) Spacing Between Slices
		de = df0.get_data_elements().get(new Integer(0x00180088));
		// slice spacing is taken from the distance of the first two positions
		_di_info._pixel_spacing[_di_info._iop_map[2]] = _ipp_delta.length();

		_current_file_idx = 0;
		
		return new DICOMLoadInfo(_base_dir_name, _file_names, _src_dim_x, _src_dim_y, _src_dim_z, _downscale_x, _downscale_y, _downscale_z, _interpolate);
	}

	@Override
	public boolean load_next_source_layer(int[] layer) throws IOException {
		String file_name = _base_dir_name + File.separatorChar + _file_names[_current_file_idx];
		
		YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "loading " + file_name);
		DiFile df = new DiFile();
		try {
			df.load_from_file(file_name);
		}
		catch (Exception ex) {
			fatal_loading_error("Error: Failed to open" + file_name, "load sorted files: failed to open " + file_name + "\n" + ex, ex);
			return false;
		}
				
		// check pixel spacing
		double[] df_pixel_spacing = df.get_pixel_spacing();
		if (df_pixel_spacing[0] != _df0_spacing[0] || df_pixel_spacing[1] != _df0_spacing[1]) {
			fatal_loading_error("Error: Pixel Spacing changed in series.", "Error: Pixel Spacing changed in " + file_name);
			return false;
		}

		// For the first file, _ipp1 is reset to its position and the step is widened: with a step
		// of (0,0,2.5) and a z downscale of 2, the expected step becomes (0,0,5).
		if (_current_file_idx == 0) {
			_ipp1 = new Vector3d(df.get_image_pos_patient());
			// Skipped files are never read, so the expected step is scaled by the z downscale
			// factor to match the distance between loaded files.
			_ipp_delta.x *= _downscale_z;
			_ipp_delta.y *= _downscale_z;
			_ipp_delta.z *= _downscale_z;
		}
		else {
			// Compares each new step with the expected one within 0.05 per component; a mismatch
			// is only reported and loading continues.
			_ipp0 = _ipp1; _ipp1 = new Vector3d(df.get_image_pos_patient());
			Vector3d tmp = new Vector3d(_ipp1); tmp.sub(_ipp0);
			if (!_ipp_delta.epsilonEquals(tmp, 0.05)) {
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Error: IPP Delta (\"spacing between slice images\") changed in " + file_name
					+ ": " + _ipp_delta + " vs. " + tmp);
			}
		}
		
		// Slots hold loaded slices only, for example with a z downscale of 2, file 6 is stored in
		// slot 3.
		_dicom_files[_current_file_idx / _downscale_z] = df;
		
		convert_pixels(df, _current_file_idx, layer);

		// running average of window width/center over all loaded files
		int loaded_count = _current_file_idx / _downscale_z;
		_di_info._w_width = (_di_info._w_width * loaded_count + df.get_window_width()) / (loaded_count + 1);
		// For signed 12-bit data the center is shifted by 4096/2 = 2048 before averaging.
		if (_di_info._pixel_representation_signed) {
			// if the data is signed, the wc of the image needs to be moved along...
			_di_info._w_center = (_di_info._w_center * loaded_count + df.get_window_center() + _di_info._max_voxel_value / 2) / (loaded_count + 1);
		}
		else {
			_di_info._w_center = (_di_info._w_center * loaded_count + df.get_window_center()) / (loaded_count + 1);
		}

		_current_file_idx++;
		
		return true;
		
	}

	@Override
	public void skip_next_source_layer() throws IOException {
		// Advances past a file without reading it; _ipp1 stays unchanged, which is why the
		// expected step was scaled by the downscale factor.
		_current_file_idx++;
	}
	
	@Override
	public void prepare_layer(int idx) {
	}
	
	
	/**
	 * Replaces the stack's grid with a new regular grid sized from the converter's dimensions,
	 * truncated to int, and fills it voxel by voxel through cell.interpolate. The new spacing is
	 * set and announced before filling. Progress advances once per z slice, and the stack stays in
	 * state 3 until the loop ends, when it goes back to state 2.
	 */
	private void convert_to_regular_grid(RegularGrid3i vc_nonreg, DiFile[] di_files, RSThread rst) {
		_is.set_state(3);
		_is.send_message(ImageStack.M_RESIZE_START, null);
		ImageStack.DICOMInfo di_info = _is.get_dicom_info();
		
		SpatConverter cell = new SpatConverter(vc_nonreg, di_files, _is.get_dicom_info());
		Vector3d dim = cell.get_dim();
		int[] reg_dim = new int[3];
		reg_dim[0] = (int)dim.x;
		reg_dim[1] = (int)dim.y;
		reg_dim[2] = (int)dim.z;
		
		RegularGrid3i vc_reg = ImageStack.create_voxel_cube_instance(reg_dim[0], reg_dim[1], reg_dim[2]);
		_is.set_grid(vc_reg);
		
		di_info._pixel_spacing[0] = cell.get_reg_spacing(0);
		di_info._pixel_spacing[1] = cell.get_reg_spacing(1);
		di_info._pixel_spacing[2] = cell.get_reg_spacing(2);
		_is.send_message(ImageStack.M_VC_SPACING_CHANGED, null);
		
		StopWatch sw = new StopWatch(true);

		if (rst != null) {
			rst.set_progress_attributes("converting to regular grid ...", 0, reg_dim[2], 0);
		
		}
		
		for (int z = 0; z < reg_dim[2]; z++) {
			for (int y = 0; y < reg_dim[1]; y++) {
				for (int x = 0; x < reg_dim[0]; x++) {
					int value = cell.interpolate(x, y, z);
					vc_reg.set(x, y, z, value);
				}
			}
			// Marks the temporary segment as having new data after every finished slice.
			MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME).new_data(true);
			
			if (rst != null) {
				rst.inc_progress_value(1);
			}
			_is.send_message(ImageStack.M_RESIZE_STEP, null);
		}
		
		YaDiV.report(YaDiV.ReportType.REPORT_TIME, "Conversion Time: " + sw);
		_is.set_state(2);
		_is.send_message(ImageStack.M_RESIZE_END, null);

	}

	
	public class PreviewPanel extends JPanel {

		public BufferedImage _all_img;

		public PreviewPanel(int dim_x, int dim_y) {
			Dimension dim = new Dimension(dim_x, dim_y); setPreferredSize(dim);
			_all_img = new BufferedImage(dim_x, dim_y, BufferedImage.TYPE_INT_ARGB);
		}

		/**
		 * Clears the image area first, then draws the buffered image at the origin.
		 */
		@Override
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			g2.clearRect(0, 0, _all_img.getWidth(), _all_img.getHeight());
			g2.drawImage(_all_img, 0, 0 ,null);
		}

	}


	/**
	 * The pixel data element is removed after conversion, so the DiFile kept in _dicom_files holds
	 * only the header elements.
	 */
	private final void convert_pixels(DiFile df, int idx, int[] layer) {
		// convert
		DiFileTools.convert_pixel_data(df, layer, false, false);
		// remove pixel data (7FE0,0010)
		df.get_data_elements().remove(new Integer(0x7FE00010));
	}



	/**
	 * Files are keyed by the number quick_check returns, and negative numbers are rejected. Files
	 * sharing a number keep only the last one seen. The result is ordered by ascending number, and
	 * progress advances once per file.
	 */
	private File[] sort_and_check_dicom_files(File[] files, String series_uid, RSThread rst) {
		if (rst != null)
			rst.set_progress_attributes("checking files ...", 0, files.length, 0);

		Hashtable<Integer, String> file_map = new Hashtable<Integer, String>();
		for (int i = 0; i < files.length; i++) {
			int num = check_dicom_file(files[i], series_uid);
			if (num >= 0) {
				file_map.put(new Integer(num), files[i].getAbsolutePath());
			}
			if (rst != null) {
				rst.set_progress_val(i + 1);
			}
		}

		Enumeration<Integer> e_unsorted_files = file_map.keys();
		ArrayList<Integer> key_list = new ArrayList<Integer>();
		while (e_unsorted_files.hasMoreElements()) {
			key_list.add(e_unsorted_files.nextElement());
		}
		Collections.sort(key_list);

		File[] checked_files = new File[key_list.size()];
		for (int i = 0; i < key_list.size(); i++) {
			checked_files[i] = new File(file_map.get(key_list.get(i)));
		}

		return checked_files;
	}
	
	/**
	 * Returns -1 for directories, for files whose header cannot be skipped, and for any exception;
	 * otherwise it returns the quick_check result. The stream is closed in every case.
	 */
	private int check_dicom_file(File file, String series_uid) {
		int result = -1;
		if (!file.isDirectory()) {
			try {
				DiFileInputStream candidate = new DiFileInputStream(file);
				try {
					if (candidate.skip_header()) {
						result = candidate.quick_check(series_uid);
					}
				}
				finally {
					candidate.close();
				}
			}
			catch (Exception ex) {
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "ImageStack::init_from_dir: could not open file " + file.getName() + " (" + ex + ")");
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * Maps the row, column and slice directions onto volume axes with a direction and a start
	 * index for each, then flips axes according to the patient position.
	 */
	private void old_iop_init(ImageStack.DICOMInfo di_info, DiFile df, int number_of_images) {
		int[] dim = new int[3];
		final double HACK = 0.3;

		// The row axis is the first of x, y, z whose direction component exceeds 0.3 in magnitude.
		// A negative component walks the row backwards from its last column, for example width 512
		// gives start 511 and inc -1.
		if (Math.abs(_iop[0][0]) > HACK) {
			di_info._iop_map[0] = 0;
			dim[0] = df.get_image_width();
		}
		else if (Math.abs(_iop[0][1]) > HACK) {
			di_info._iop_map[0] = 1;
			dim[1] = df.get_image_width();
		}
		else {
			di_info._iop_map[0] = 2;
			dim[2] = df.get_image_width();
		}
		if (_iop[0][di_info._iop_map[0]] > 0.0) {
			di_info._iop_inc[0] = 1;
			di_info._iop_start[0] = 0;
		}
		else {
			di_info._iop_inc[0] = -1;
			di_info._iop_start[0] = df.get_image_width() - 1;
		}

		if (Math.abs(_iop[1][0]) > HACK) {
			di_info._iop_map[1] = 0;
			dim[0] = df.get_image_height();
		}
		else if (Math.abs(_iop[1][1]) > HACK) {
			di_info._iop_map[1] = 1;
			dim[1] = df.get_image_height();
		}
		else {
			di_info._iop_map[1] = 2;
			dim[2] = df.get_image_height();
		}
		if (_iop[1][di_info._iop_map[1]] > 0.0) {
			di_info._iop_inc[1] = 1;
			di_info._iop_start[1] = 0;
		}
		else {
			di_info._iop_inc[1] = -1;
			di_info._iop_start[1] = df.get_image_height() - 1;
		}

		// the slice axis is the cross product of the row and column axes
		double[] da = new double[3]; double[] db = new double[3];
		double[] dc = new double[3];
		da[di_info._iop_map[0]] = di_info._iop_inc[0];
		db[di_info._iop_map[1]] = di_info._iop_inc[1];
		Vector3d a = new Vector3d(da); Vector3d b = new Vector3d(db);
		Vector3d c = new Vector3d(); c.cross(a, b); c.get(dc);
		if (c.x != 0.0) {
			di_info._iop_map[2] = 0;
			dim[0] = number_of_images;
		}
		else if (c.y != 0.0) {
			di_info._iop_map[2] = 1;
			dim[1] = number_of_images;
		}
		else {
			di_info._iop_map[2] = 2;
			dim[2] = number_of_images;
		}
		if (dc[di_info._iop_map[2]] > 0.0) {
			di_info._iop_inc[2] = 1;
			di_info._iop_start[2] = 0;
		}
		else {
			di_info._iop_inc[2] = -1;
			di_info._iop_start[2] = number_of_images - 1;
		}


		// (0018,5100) Patient Position
		DiDataElement de = df.get_data_elements().get(new Integer(0x00185100));
		// Without the Patient Position tag, head-first supine is assumed.
		String patient_pos = "HFS";
		if (de != null)
			patient_pos = de.get_value_as_string();

		// Head-first positions flip the axis mapped to z. In the example above this gives start
		// number_of_images-1 and inc -1.
		if (patient_pos.startsWith("HFS") || patient_pos.startsWith("HFP")) {
			if (di_info._iop_map[0] == 2) {
				di_info._iop_start[0] = (dim[2] - 1) - di_info._iop_start[0];
				di_info._iop_inc[0] = -1 * di_info._iop_inc[0];
			}
			else if (di_info._iop_map[1] == 2) {
				di_info._iop_start[1] = (dim[2] - 1) - di_info._iop_start[1];
				di_info._iop_inc[1] = -1 * di_info._iop_inc[1];
			}
			else {
				di_info._iop_start[2] = (dim[2] - 1) - di_info._iop_start[2];
				di_info._iop_inc[2] = -1 * di_info._iop_inc[2];
			}
		}
		// Prone positions additionally flip the axis mapped to y, using the y extent.
		if (patient_pos.startsWith("HFP") || patient_pos.startsWith("FFP")) {
			if (di_info._iop_map[0] == 1) {
				di_info._iop_start[0] = (dim[1] - 1) - di_info._iop_start[0];
				di_info._iop_inc[0] = -1 * di_info._iop_inc[0];
			}
			else if (di_info._iop_map[1] == 1) {
				di_info._iop_start[1] = (dim[1] - 1) - di_info._iop_start[1];
				di_info._iop_inc[1] = -1 * di_info._iop_inc[1];
			}
			else {
				di_info._iop_start[2] = (dim[1] - 1) - di_info._iop_start[2];
				di_info._iop_inc[2] = -1 * di_info._iop_inc[2];
			}
		}
	}

	
	@Override
	public void end_load() {
		// Conversion is skipped once an error has been flagged, so a failed load is never
		// resampled.
		if (_convert_to_regular_grid && !_error) {
			convert_to_regular_grid(_vc, _dicom_files, _rst);
		}
	}
	
	@Override
	public VolumeDataType get_type() {
		return new DICOMType();
	}
	
}
