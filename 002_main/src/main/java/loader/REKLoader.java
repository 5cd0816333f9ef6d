/*
 * Reads a REK volume for the VolumeDataLoader pipeline. prepare_load opens the stream, parses the
 * little-endian header for dimensions, sample width and spacing, and returns a REKLoadInfo.
 * load_next_source_layer and skip_next_source_layer then read slices one after another from that
 * open stream, and end_load closes it, so these calls must come after prepare_load.
 */
package loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import main.ImageStack;

import misc.dicom.DiFileTools;

public class REKLoader extends VolumeDataLoader {
	
	private File _rek_file;

	private FileInputStream _fis = null;
	/**
	 * Header bits divided by 8; a value of 1 selects single-byte decoding per voxel, anything else
	 * two-byte.
	 */
	private int _bytes_per_value = 0;

	/**
	 * Size of one slice in bytes, used to skip over it.
	 */
	private int src_img_bytes = 0;
	
	public REKLoader(ImageStack is, REKLoadInfo qi) {
		super( is, qi );
		_rek_file = new File(qi._file_name);
	}
	
	public REKLoader(ImageStack is, File rek_file) {
		super( is, rek_file.getParent() );
		_rek_file = rek_file;
	}
	
	@Override
	public VolumeLoadInfo prepare_load() {

		// Reading this fixed header block leaves the stream at the start of the slice data.
		byte[] buffer = new byte[2048];

		float spacing_xy = 0.0f;
		float spacing_z = 0.0f;
		int bits_per_value = 0;
		VolumeLoadInfo qi = null;
		
		try {
			_fis = new FileInputStream(_rek_file);
			_fis.read(buffer);
			// Parsed header layout: x at 0, y at 2, bits per value at 4, z at 6, each two bytes
			// little-endian.
			_src_dim_x = parse_uint16(buffer,  0);
			_src_dim_y = parse_uint16(buffer,  2);
			_src_dim_z = parse_uint16(buffer,  6);
			bits_per_value = parse_uint16(buffer, 4);
			_bytes_per_value = bits_per_value / 8;
			src_img_bytes = _src_dim_x * _src_dim_y * _bytes_per_value;

			// dataspacingx: 584 / 1000
			spacing_xy = parse_float(buffer, 584) / 1000.0f;
			//		dataSliceThickness 588
			spacing_z = parse_float(buffer, 588) / 1000.0f;
			
			qi = new REKLoadInfo (
					_rek_file,
					_src_dim_x, _src_dim_y, _src_dim_z,
					_downscale_x, _downscale_y, _downscale_z, 
					_interpolate);
			
			_di_info._slope = 1;
			_di_info._intercept = 0;
			// The window covers the full range, e.g. 16 bits gives max 65536, width 65536, center
			// 32768.
			_di_info._max_voxel_value = 1 << bits_per_value;
			_di_info._w_width = _di_info._max_voxel_value;
			_di_info._w_center = _di_info._max_voxel_value/2;
			_di_info._pixel_spacing[0] = spacing_xy;
			_di_info._pixel_spacing[1] = spacing_xy;
			_di_info._pixel_spacing[2] = spacing_z;
		} catch (IOException ex) {
			String path = _rek_file.getAbsolutePath();
			fatal_loading_error("Could not open selected file " + path,
					"could not open selected file " + path + " (" + ex + ")",
					ex);
			qi = null;
		}

		return qi;
	}

	@Override
	public void prepare_layer(int idx) {
		_dicom_files[idx] = DiFileTools.create_empty_dicom();
	}
	
	public static final int parse_uint16(byte[] buffer, int pos) {
		// Low byte first: bytes 0x00, 0x02 at pos give 0x0200 = 512.
		return ((buffer[pos + 1] & 0xff) << 8) | (buffer[pos] & 0xff);
	}

	public static final float parse_float(byte[] buffer, int pos) {
		int float_bits = ((buffer[pos + 3] & 0xff) << 24)
				| ((buffer[pos + 2] & 0xff) << 16)
				| ((buffer[pos + 1] & 0xff) << 8) | (buffer[pos] & 0xff);

		return Float.intBitsToFloat(float_bits);
	}
	
	@Override
	public boolean load_next_source_layer(int[] layer) throws IOException {

		int img_size = _src_dim_x * _src_dim_y;
		byte[] img_buffer = new byte[img_size * _bytes_per_value];
		_fis.read(img_buffer);

		int byte_pos = 0;
		for (int i = 0; i < img_size; i++) {
			// Single bytes are masked to 0..255; otherwise two bytes combine little-endian.
			int value = _bytes_per_value == 1 ? img_buffer[byte_pos] & 0xff : parse_uint16(img_buffer, byte_pos);
			layer[i] = (int)(value+0.5);
			byte_pos += _bytes_per_value;
		}
		
		return true;
	}
	@Override
	public void skip_next_source_layer() throws IOException {
		_fis.skip(src_img_bytes);
	}
	@Override
	public void end_load() {
		try {
			_fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public VolumeDataType get_type() {
		return new REKType();
	}
}
