package misc.dicom;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/** Dicom file. Contains all information of the dicom file. */
public final class DiFile {
	
	/** Possible value for VR format */
	public static int VR_UNKNOWN = 0;
	/** Possible value for VR format */
	public static int VR_EXPLICIT = 1;
	/** Possible value for VR format */
	public static int VR_IMPLICIT = 2;

	/** Possible value for endianess */
	public static int ENDIAN_UNKNOWN = 0;
	/** Possible value for endianess */
	public static int ENDIAN_LITTLE = 1;
	/** Possible value for endianess */
	public static int ENDIAN_BIG = 2;


	/** VR format */
	private int _vr_format;
	/** Endianess */
	private int _endianess;
	
	/** Image and other info */
	
	private int _w;
	private int _h;
	private int _bits_stored;
	private int _bits_allocated;
	private int _image_number=0;
	private int _intercept;
	private int _slope;
	private String _file_name;
	
	/** Container of all data elements */
	private final HashMap<Integer,DiDataElement> _data_elements;
	
	/** Container of all sequence elements */
	private final HashMap<Integer,HashMap<Integer,DiDataElement>> _sequences;
	
	/** Create an empty DiFile instance 
	 */
	public DiFile() {
		_bits_allocated = 0;
		_bits_stored = 0;
		_h = 0;
		_w = 0;
		_data_elements = new HashMap<Integer,DiDataElement>();
		_sequences = new HashMap<Integer,HashMap<Integer,DiDataElement>>();
		_file_name = null;
		_vr_format = VR_UNKNOWN;
		_endianess = ENDIAN_UNKNOWN;
	}

	/** Copy constructor 
	  */
	public DiFile(DiFile df) {
		_vr_format = df._vr_format;
		_endianess = df._endianess;
		_w = df._w;
		_h = df._h;
		_bits_stored = df._bits_stored;
		_bits_allocated = df.get_bits_allocated();
		_image_number = df._image_number;
		_slope = df._slope;
		_intercept = df._intercept;
		// The maps are new, but they share the same DiDataElement objects and inner sequence maps
		// with df.
		_file_name = df._file_name == null ? null : new String(df._file_name);
		_data_elements = new HashMap<Integer,DiDataElement>(df._data_elements);
		_sequences = new HashMap<Integer,HashMap<Integer,DiDataElement>>(df._sequences);
	}
	
	/** Create an empty DiFile instance 
	  */
	public DiFile(int endianess, int vr_format) {
		_bits_allocated = 0;
		_bits_stored = 0;
		_h = 0;
		_w = 0;
		_data_elements = new HashMap<Integer,DiDataElement>();
		_sequences = new HashMap<Integer,HashMap<Integer,DiDataElement>>();
		_file_name = null;
		_vr_format = vr_format;
		_endianess = endianess;
	}
	
	
	/** Load a dicom file from disk
	  * @param file_name path of the file
	  */
	public void load_from_file(final String file_name) throws Exception{
		// Only the format fields are reset here. Elements from an earlier load stay in the maps
		// and are replaced only where a tag repeats.
		_vr_format = VR_UNKNOWN;
		_endianess = ENDIAN_UNKNOWN;
		DiDataElement de_old = null;
		_file_name = new String(file_name);
		DiFileInputStream dfis = new DiFileInputStream(file_name);
		try {
		
		/** By pass all non dicom info */
		dfis.skip_header();
		
		/** Read all the data elements */
		DiDataElement de;
		for(;;) {
			de = new DiDataElement();
			de.read_next(dfis);
			/* Item (FFFE,E000) */
			if(de.get_tag() == 0xFFFEE000) {
				// Item elements are collected up to and including the sequence delimiter. They are
				// filed under the tag of the element read just before the item, which is taken as
				// the sequence header. An item at the very start of the data has no such element
				// and is dropped.
				HashMap<Integer,DiDataElement> seq = new HashMap<Integer,DiDataElement>();
				DiDataElement seq_de = new DiDataElement();
				/* until sequence delimitation item (FFFE,E0DD) */
				for(;seq_de.get_tag()!=0xFFFEE0DD;) {
					seq_de = new DiDataElement();
					seq_de.read_next(dfis);
					seq.put(seq_de.get_tag(),seq_de);
				}
				if(de_old != null) {
					_sequences.put(de_old.get_tag(),seq);
				}
			/* Pixel data (7FE0,0010) with undefined length */
			} else if((de.get_tag() == 0x7FE00010)&&(de.get_vl() == 0))  {
				System.out.println(de);

				/** Scan elements for sequence */
				HashMap<Integer,DiDataElement> seq = new HashMap<Integer,DiDataElement>();
				DiDataElement seq_de = new DiDataElement();
				// The last fragment longer than 4 bytes replaces the undefined-length header, so a
				// small item is never taken as the image. If no fragment is longer than 4 bytes,
				// the header itself is kept.
				DiDataElement pixel_data_de=de;
				for(int count=0;seq_de.get_tag()!=0xFFFEE0DD;) {
					System.out.println(count+" -> "+seq_de);
					seq_de = new DiDataElement();
					seq_de.read_next(dfis);
					if(seq_de.get_vl()>4) 
						pixel_data_de=seq_de;
					// All fragments share the item tag, so this map keeps only the last one, and
					// the map is not stored anywhere.
					seq.put(seq_de.get_tag(),seq_de);
					count++;
				}

				/** Extract data that we need */
				_data_elements.put(de.get_tag(), pixel_data_de);
			} else {
				// Elements are keyed by tag, so a repeated tag keeps the one read last.
				_data_elements.put(de.get_tag(), de);
			}	
			de_old = de;
			if((de.get_tag() == 0x7FE00010) || (dfis.available()==0))
				break;
		}
		// the format the transfer syntax set
		_vr_format = dfis.get_vr_format();
		_endianess = dfis.get_endianess();
		} finally {
			dfis.close();
		}
		
		/* Instance number (0020,0013) */
		DiDataElement de = _data_elements.get(0x00200013);
		// A missing instance number gives 0; missing rows, columns or bit counts keep their
		// previous values.
		_image_number = de==null?0:de.get_value_as_int();
		/* Rows (0028,0010) */
		de = _data_elements.get(0x00280010);
		if(de!=null) _h = de.get_value_as_int();
		/* Columns (0028,0011) */
		de = _data_elements.get(0x00280011);
		if(de!=null) _w = de.get_value_as_int();
		/* Bits allocated (0028,0100) */
		de = _data_elements.get(0x00280100);
		if(de!=null) _bits_allocated = de.get_value_as_int();
		/* Bits stored (0028,0101) */
		de = _data_elements.get(0x00280101);
		if(de!=null) _bits_stored = de.get_value_as_int();

		// The slope is rounded to an integer: 1.0 gives 1, and 0.4 rounds to 0, which is replaced
		// by 1. An unreadable value leaves 1.
		_slope = 1;
		/* Rescale slope (0028,1053) */
		de = _data_elements.get(0x00281053);
		if(de!=null) {
			try {
				_slope = (int)Math.round(de.get_value_as_double());
				if(_slope == 0) {
					_slope = 1;
				}
			} catch (Exception ex) {
				System.err.println( "DiFile::get_slope: Unhandeld Expression:" + ex );
			}
		}
		// The intercept is rounded too, e.g. -1024.0 gives -1024. An unreadable value leaves 0.
		_intercept = 0;
		/* Rescale intercept (0028,1052) */
		de = _data_elements.get(0x00281052);
		if(de!=null) {
			try {
				_intercept = (int)Math.round(de.get_value_as_double());
			} catch (Exception ex) {
				System.err.println( "DiFile::get_intercept: Unhandeld Expression:" + ex );
			}
		}
	}

	public void load_from_file(final File file) throws Exception {
		load_from_file(file.getAbsolutePath());
	}
	
	/** Save the dicom file on the disk 
	  * @param file_name path of the file
	  */
	public void save_to_file(final String file_name) throws Exception{
		DiFileOutputStream dfos = new DiFileOutputStream(file_name);
		try {
		dfos.set_endianess(_endianess);
		dfos.set_vr_format(_vr_format);
		dfos.write_header();
		// Elements are written in ascending tag order. Integer order is signed, so a tag with
		// group 8000 or above would come before group 0002. Only _data_elements are written, not
		// the maps in _sequences.
		ArrayList<Integer> de_tags = new ArrayList<Integer>(_data_elements.keySet());
		Collections.sort(de_tags);
		for(Iterator<Integer> de_tags_it=de_tags.iterator();de_tags_it.hasNext();) {
			Integer tag = de_tags_it.next(); 
			final DiDataElement de = _data_elements.get(tag);
			de.write(dfos);
		}

		} finally {
			dfos.close();
		}
	}
	
	/** Return a string representation of the file name and all data elements, sorted by tag */
	public final String toString() {
		String str = new String();
		str += _file_name+"\n";
		ArrayList<Integer> de_tags = new ArrayList<Integer>(_data_elements.keySet());
		Collections.sort(de_tags);
		for(Iterator<Integer> de_tags_it=de_tags.iterator();de_tags_it.hasNext();) {
			Integer key = de_tags_it.next(); 
			final DiDataElement el = _data_elements.get(key);
			str += el.toString()+"\n";
		}
		return str;
	}


	
	/** Get the number of bits allocated ( Tag(0028,0100) ) */
	public int get_bits_allocated() { return _bits_allocated; }

	/** Get the number of bits stored ( Tag(0028,0101) ) */
	public int get_bits_stored() { return _bits_stored; }

	/** Get rescale slope (0028,1053). If not defined, 1 is returned
	 * @return slope
	 */
	public int get_slope() { return _slope; }

	/** Get rescale intercept (0028,1052)
	 * @return intercept
	 */
	public int get_intercept() { return _intercept; }

	/** Get the position (0020,0032) */
	public double[] get_image_pos_patient() { 
		double[] pos = {0,0,0};
		DiDataElement de = _data_elements.get(0x00200032); 
		if(de != null) {
			// Multiple values are separated by a backslash, which the regex needs escaped twice.
			// Any count other than 3 leaves zeros, and a non-numeric part throws
			// NumberFormatException.
			String[] str = de.get_value_as_string().split("\\\\");
			if(str.length==3) {
				pos[0] = Double.parseDouble(str[0]);
				pos[1] = Double.parseDouble(str[1]);
				pos[2] = Double.parseDouble(str[2]);
			} 
		} 
		return pos; 
	}

	/** Get image orientation patient (0020,0037) */
	public double[][] get_image_orientation_patient() { 
		// The first row holds the row direction and the second the column direction. Any count
		// other than 6 leaves zeros.
		double[][] orient = { {0,0,0}, {0,0,0} };
		DiDataElement de = _data_elements.get(0x00200037); 
		if(de != null) {
			String[] str = de.get_value_as_string().split("\\\\");
			if(str.length==6) {
				orient[0][0] = Double.parseDouble(str[0]);
				orient[0][1] = Double.parseDouble(str[1]);
				orient[0][2] = Double.parseDouble(str[2]);
				orient[1][0] = Double.parseDouble(str[3]);
				orient[1][1] = Double.parseDouble(str[4]);
				orient[1][2] = Double.parseDouble(str[5]);
			} 
		} 
		return orient; 
	}

	/** Get the pixel spacing (0028,0030) and slice thickness (0018,0050) */
	public double[] get_pixel_spacing() {
		// 1.0 stays for an axis whose tag is missing, and for spacing also when it does not hold
		// exactly 2 values.
		double[] spacing = { 1.0, 1.0, 1.0 };
		DiDataElement de = _data_elements.get(0x00280030); 
		if(de != null) {
			String[] str = de.get_value_as_string().split("\\\\");
			if(str.length==2) {
				spacing[0] = Double.parseDouble(str[0]);
				spacing[1] = Double.parseDouble(str[1]);
			}
		}
		de = _data_elements.get(0x00180050); 
		if(de != null) {
			String str = de.get_value_as_string();
			try {
				spacing[2] = Double.parseDouble(str);
			} catch (NumberFormatException nfe) {
				/** Unparsable thickness: keep the default */
			}
		}
		
		return spacing;
	}


	/** Get the window center (0028,1050) */
	public int get_window_center() {
		// -1 marks a missing value, so a stored center of exactly -1 is also replaced by the
		// default.
		double w_center = -1.0;
		DiDataElement de = _data_elements.get(0x00281050);
		if(de != null) {
			try {
				w_center = de.get_value_as_double();
			} catch (Exception ex) {
				// When the value cannot be read as one number, the first backslash-separated value
				// is used.
				String[] parts = de.get_value_as_string().split("\\\\");
				if(parts.length>0) {
					try {
						w_center = Double.parseDouble(parts[0]);
					} catch (NumberFormatException nfe) {
						w_center = -1.0;
						System.err.print("DiFile::get_window_center: Expression:" + ex + ". Fixing failed." );
					}
				} else {
					w_center = -1.0;
					System.err.print("DiFile::get_window_center: Expression:" + ex + ". Fixing failed." );
				}
			}
		}
		if(w_center == -1.0) {
			// The default is the middle of the stored range, e.g. 12 bits stored gives 2048.
			w_center = 1<<(_bits_stored-1);
		}
		return (int)Math.round(w_center);
	}

	/** Get the window width (0028,1051) */
	public int get_window_width() {
		// 0 marks a missing value, so a stored width of 0 also takes the default.
		double w_width = 0.0;
		DiDataElement de = _data_elements.get(0x00281051);
		if(de != null) {
			try {
				w_width = de.get_value_as_double();
			} catch (Exception ex) {
				String[] parts = de.get_value_as_string().split("\\\\");
				if(parts.length>0) {
					try {
						w_width = Double.parseDouble(parts[0]);
					} catch (NumberFormatException nfe) {
						w_width = 0.0;
						System.err.print("DiFile::get_window_width: Expression:" + ex + ". Fixing failed." );
					}
				} else {
					w_width = 0.0;
					System.err.print("DiFile::get_window_width: Expression:" + ex + ". Fixing failed." );
				}
			}
		}
		if(w_width == 0.0) {
			// The default covers the whole stored range, e.g. 12 bits stored gives 4096.
			w_width = 1<<_bits_stored;
		}
		return (int)Math.round(w_width);
	}
	
	/** Return the sequence corresponding to the tag */
	public HashMap<Integer,DiDataElement> get_squence(int tag) {
		return _sequences.get(tag);
	}

	/** Return the data elements corresponding to the dicom file */
	public HashMap<Integer,DiDataElement> get_data_elements() {
		// This is the live map, so changes made through it alter this file.
		return _data_elements;
	}

	/** Return dicom image width */
	public int get_image_width() {
		return _w;
	}

	/** Return dicom image height */
	public int get_image_height() {
		return _h;
	}

	/** Return file name */
	public String get_file_name() {
		return _file_name;
	}
	
	/** Return study instance UID (0020,000D) */
	public String get_study_instance_uid() {
		// The tag must be present, otherwise this throws NullPointerException.
		final DiDataElement de = _data_elements.get(0x0020000D);
		return de.get_value_as_string();
	}
	
	/** Return series instance UID (0020,000E) */
	public String get_series_instance_uid() {
		final DiDataElement de = _data_elements.get(0x0020000E);
		return de.get_value_as_string();
	}
	
	/** Return instance number */
	public int get_image_number() {
		return _image_number;
	}	
	
	/** Get VR format */
	public int get_vr_format() { return _vr_format; }

	/** Get endianess */
	public int get_endianess() { return _endianess; }

	/** Get pixel padding value (0028,0120), Integer.MAX_VALUE if not defined */
	public int get_pixel_padding_value() {
		final DiDataElement de = get_data_elements().get(0x00280120);
		return de!=null?de.get_value_as_int():Integer.MAX_VALUE;
	}

	public int get_bytes_per_pixel() {
		// Bits allocated is rounded up to whole bytes: 8 gives 1, and 12 or 16 give 2. Tag
		// (0028,0100) must be present.
		return (get_data_elements().get(0x00280100).get_value_as_int()-1)/8+1;
	}
	
	public void set_pixel_data(int w, int h, int[] pixel_data, int bytes_pp) {
		// Only bytes_pp of 1 to 3 work. A shift of 32 wraps to 0 in Java, which makes max 0, and
		// the other overload rejects that.
		set_pixel_data(w,h,pixel_data,0,(1<<(8*bytes_pp))-1);
	}

	public void set_pixel_data(int w, int h, int[] pixel_data, int min, int max) {
		// Values are stored relative to min, and min is written as the rescale intercept with
		// slope 1, so the original values can be restored.
		int intercept=min;
		max -= min;
		int range=max;
		
		if(range <= 0) {
			throw ( new IllegalArgumentException("DiFile::set_pixel_data  max<=min") ); 
		}
		// This is the smallest bit count that holds max-min. For example, min 0 and max 4095 give
		// 12 bits stored, 2 bytes per pixel and 16 bits allocated.
		final int bits_stored = 32-Integer.numberOfLeadingZeros(max);
		final int bytes_pp = (bits_stored-1)/8+1;
		final int bits_allocated = bytes_pp*8;

		byte[] byte_data = new byte[pixel_data.length*bytes_pp];
		for(int i=0;i<pixel_data.length;i++) {
			int value = pixel_data[i];
			for(int j=0;j<bytes_pp;j++) {
				// Bytes are laid out least significant first regardless of _endianess. A value
				// outside min..max keeps only its low bytes.
				byte_data[i*bytes_pp+j] = (byte)((value-intercept)>>>(j*8));
			}
		}
		
		/* Group 0028, VR "US" (0x5553), "DS" (0x4453); pixel data VR "OB" (0x4F42) */
		DiDataElement de = new DiDataElement(0x0028,0x0010,0x5553,DiFileOutputStream.short_to_byte_array(h,_endianess));
		// Each put replaces any element with the same tag, and the cached field beside it is
		// updated to match.
		_data_elements.put(de.get_tag(), de);
		_h = h;

		de = new DiDataElement(0x0028,0x0011,0x5553,DiFileOutputStream.short_to_byte_array(w,_endianess));
		_data_elements.put(de.get_tag(), de);
		_w = w;
		
		de = new DiDataElement(0x0028,0x0100,0x5553,DiFileOutputStream.short_to_byte_array(bits_allocated,_endianess));
		_data_elements.put(de.get_tag(), de);
		_bits_allocated = bits_allocated;

		de = new DiDataElement(0x0028,0x0101,0x5553,DiFileOutputStream.short_to_byte_array(bits_stored,_endianess));
		_data_elements.put(de.get_tag(), de);
		_bits_stored = bits_stored;

		// The high bit is one below bits stored, e.g. 11 for 12.
		de = new DiDataElement(0x0028,0x0102,0x5553,DiFileOutputStream.short_to_byte_array(bits_stored-1,_endianess));
		_data_elements.put(de.get_tag(), de);

		// The window spans the full range: min 0 and max 4095 give a center of 2047 and a width of
		// 4095.
		de = new DiDataElement(0x0028,0x1050,0x4453,String.valueOf(range/2+intercept).getBytes());
		_data_elements.put(de.get_tag(), de);

		de = new DiDataElement(0x0028,0x1051,0x4453,String.valueOf(range).getBytes());
		_data_elements.put(de.get_tag(), de);

		de = new DiDataElement(0x0028,0x1052,0x4453,String.valueOf(intercept).getBytes());
		_data_elements.put(de.get_tag(), de);

		de = new DiDataElement(0x0028,0x1053,0x4453,new String("1").getBytes());
		_data_elements.put(de.get_tag(), de);
		
		de = new DiDataElement(0x7FE0,0x0010,0x4F42,byte_data);
		_data_elements.put(de.get_tag(), de);
	}
}
