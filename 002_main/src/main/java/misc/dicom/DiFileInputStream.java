package misc.dicom;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Class to help to read dicom file */
public final class DiFileInputStream extends FileInputStream {
	
	/**
	 * Negative codes that quick_check returns in place of an image number.
	 */
	public static int DFIS_WRONG_SERIES = -1; 
	public static int DFIS_SCOUT_IMAGE = -2; 
	public static int DFIS_NO_IMAGE_NUMBER = -3;
	
	/**
	 * Counts bytes consumed through read(byte[]) and read_byte(); skip() does not advance it.
	 */
	private int _location;
	private int _endianess;
	private int _vr_format;
	
	public boolean _meta_group;
	public boolean _before_meta_group;
	
	public class QuickInfo {
		public boolean _scout;
		public String _series_uid;
		public int _image_number;

		public final String toString() {
			return
				_series_uid + ", " +
				_image_number + ", " +
				_scout;
		}
	}
	
	/** Create en input stream on file file_name */
	public DiFileInputStream(String fname) throws IOException {
		super(fname);
		_location = 0;
		_endianess = DiFile.ENDIAN_UNKNOWN;
		_vr_format = DiFile.VR_UNKNOWN;
		_meta_group = false;
		_before_meta_group = true;
	}

	/** Create en input stream on file */
	public DiFileInputStream(File file) throws IOException {
		super(file);
		_location = 0;
		_endianess = DiFile.ENDIAN_UNKNOWN;
		_vr_format = DiFile.VR_UNKNOWN;
		_meta_group = false;
		_before_meta_group = true;
	}

	/** Read these exact number of bytes from the stream to the 
	* byte array. 
	* @param bytes the store for the read data bytes
	* @throws IOException: if it is impossibele to read these data bytes from the stream 
	*/

	public final int read(byte[] bytes) throws IOException {
		// A short read throws EOFException instead of returning a smaller count.
		int len = super.read(bytes);
		if(len!=bytes.length) {
			throw new EOFException();
		}
		_location += len;
		return len; 
	}

	/** Read byte from the stream
	* @return the read byte 
	* @throws IOException: if it is impossibele to read this byte from the stream 
	*/
	public final int read_byte() throws IOException {
		int b = read();
		if(b==-1) {
			throw new EOFException();
		}
		_location++;
		return b;
	}

	/** Read short from the stream with the given endian
	* @param endianess the endian of the short to read
	* @return the read short 
	* @throws IOException: if it is impossibele to read this byte from the stream 
	*/
	public final int read_short(int endianess) throws IOException {
		int b0 = read_byte();
		int b1 = read_byte();
		int result;
		if((b0==-1)||(b1==-1)) {
			result = -1;
		} else if (endianess == DiFile.ENDIAN_BIG) {
			// Bytes 0x01, 0x02 give 0x0102 big endian and 0x0201 otherwise. Unknown endianess is
			// read as little.
			result = (b0<<8)|b1;
		} else {
			result = b1<<8|b0;
		}
		return result;
	}

	/** Read int from the stream with the given endian
	* @param endianess the endian of the int to read
	* @return the read int 
	* @throws IOException: if it is impossibele to read this byte from the stream 
	*/
	public final int read_int(int endianess) throws IOException {
		int b0 = read_byte();
		int b1 = read_byte();
		int b2 = read_byte();
		int b3 = read_byte();
		int result;
		if((b0==-1)||(b1==-1)||(b2==-1)||(b3==-1)) {
			result = -1;
		} else if (endianess == DiFile.ENDIAN_BIG) {
			// A byte of 0x80 or more in the top position gives a negative int.
			result = b0<<24|b1<<16|b2<<8|b3;
		} else {
			result = b3<<24|b2<<16|b1<<8|b0;
		}
		return result;
	}

	/** Skip the header file
	* @return true: ending header reach
	*         false: ending header not reached
	* @throws IOException: if it is impossibele to read this byte from the stream 
	*/
	public final boolean skip_header() throws IOException {
		byte[] dicm = new byte[4];
		// The skipped preamble is not counted, so the location is set directly to 132 after the
		// prefix.
		skip(128L);
		/** Read the DICM prefix after the 128 byte preamble */
		int len = read(dicm);
		if(len<0) {
			return false;
		}
		_location=128+4;
		if(((char)dicm[0]=='D')&&
		((char)dicm[1]=='I')&&
		((char)dicm[2]=='C')&&
		((char)dicm[3]=='M'))
			return true;
		return false; 
	}

	
	public DiDataElement scan_for(int search_tag) {
		final int search_group_id = search_tag>>16;
		DiDataElement de = new DiDataElement();
		boolean found = false;
		boolean exception_occured = false;
		boolean in_sequence = false;
		long position = 0;
		int location = 0;
		// This reads forward from the current position. It stops at the searched tag, on a read
		// error, or before the first later top-level tag, which is left for the next scan. Tags
		// inside sequence items are not matched.
		do {
			try {
				position = getChannel().position();
				location = _location;
				de.read_next(this);
				/* Skip whole groups before the searched one using their group length */
				if((de.get_group_id()<search_group_id)&&(de.get_element_id()==0)) {
					// Element 0 of a group holds the group length, so skipping that many bytes
					// jumps to the next group. This is done only for groups before the searched
					// one.
					final int group_length = de.get_value_as_int();
					if(group_length > 0) {
						skip(group_length);
					}
				}
			} catch ( Exception ex ) {
				System.err.println("DiFileInputStream::get_quick_info failed:"+ex);
				exception_occured = true;
			}
			if ( de.get_tag() == 0xFFFEE000 ) {
				in_sequence = true;
			} else if ( de.get_tag() == 0xFFFEE0DD ) {
				in_sequence = false;
			} else if (!in_sequence && search_tag == de.get_tag()) {
				found = true;
				break;
			} else if (!in_sequence && !exception_occured && de.get_tag() > search_tag) {
				/* Step back so the next scan reads this element again */
				try {
					getChannel().position(position);
					_location = location;
				} catch ( IOException ex ) {
					System.err.println("DiFileInputStream::get_quick_info failed:"+ex);
				}
				break;
			}
		/* Stop after instance number (0020,0013) */
		} while(!exception_occured && (in_sequence || de.get_tag() < 0x00200013));
		if(found) {
			return de;
		}
		return null;
		
	}
	
	public QuickInfo get_quick_info() {
		DiDataElement de = new DiDataElement();
		QuickInfo qi = new QuickInfo();
		
		// File meta elements are read as explicit VR little endian until the transfer syntax says
		// otherwise.
		_vr_format = DiFile.VR_EXPLICIT;
		_endianess = DiFile.ENDIAN_LITTLE;
		/* Transfer syntax UID (0002,0010) */
		de = scan_for(0x00020010);
		if(de != null) {
			String ts_uid = de.get_value_as_string();
			_vr_format = DiDi.get_ts_uid_vr_format(ts_uid);
			_endianess = DiDi.get_ts_uid_endianess(ts_uid);
			if(_vr_format == DiFile.ENDIAN_UNKNOWN) {
				System.err.println( "DiFileInputStream::get_quick_info Warning: Unknown Transfer Syntax UID \""+ts_uid+"\". Endianess & VR format will be guessed." );
			}
		}
		
		/* Image type (0008,0008) */
		de = scan_for(0x00080008);
		if(de != null) {
			String image_type = de.get_value_as_string();
			String[] split = image_type.split("\\\\"); 
			if((split.length>2)&&(split[2].equals("SCOUT"))) {
				qi._scout = true;
			} else {
				qi._scout = false;
			}
		}

		/* Series instance UID (0020,000E) */
		de = scan_for(0x0020000E);
		if(de != null) {
			qi._series_uid = de.get_value_as_string();
		} else {
			// Without a series UID no quick info is returned.
			return null;
		}

		/* Instance number (0020,0013) */
		de = scan_for(0x00200013);
		if(de != null) {
			qi._image_number = de.get_value_as_int();
		} else {
			qi._image_number = DFIS_NO_IMAGE_NUMBER;
		}
				
		return qi;
	}
	
	
	/** Quick check whether the file belongs to the given series
	 * @param series_uid:  series UID
	 * @return the image number, or one of the DFIS_ codes
	 * @throws IOException: if it is impossible to read this byte from the stream 
	 */
	public final int quick_check(String series_uid) throws IOException {
		DiDataElement de = new DiDataElement();

		_vr_format = DiFile.VR_EXPLICIT;
		_endianess = DiFile.ENDIAN_LITTLE;

		boolean exception_occured = false;
		boolean in_sequence = false;
		// Reads up to instance number, returning early for a scout image or a different series.
		// Between an item and the sequence delimiter the tag bound is ignored, so nested tags do
		// not end the scan.
		do {
			try {
				de.read_next(this);
			} catch ( Exception ex ) {
				System.err.println("DiFileInputStream::quick_check failed:"+ex);
				exception_occured = true;
			}
			if (!in_sequence && de.get_tag() == 0x00080008) {
				String image_type = de.get_value_as_string();
				String[] split = image_type.split("\\\\"); 
				if((split.length>2)&&(split[2].equals("SCOUT"))) {
					return DFIS_SCOUT_IMAGE;
				}
			} else if (!in_sequence && de.get_tag() == 0x0020000E) {
				if (!series_uid.equals(de.get_value_as_string())) {
					return DFIS_WRONG_SERIES;
				}
			} else if ( de.get_tag() == 0xFFFEE000 ) {
				in_sequence = true; 
			} else if ( de.get_tag() == 0xFFFEE0DD ) {
				in_sequence = false;
			}
		} while(!exception_occured && (in_sequence || de.get_tag() < 0x00200013));

		// After a read error, or in a file without instance number, the last element read is some
		// other tag.
		if(de.get_tag() != 0x00200013) {
			return DFIS_NO_IMAGE_NUMBER;
		}

		return de.get_value_as_int();
	}

	/** Return the location in the stream */
	public final int get_location() { return _location; }

	/** Return the endianess */
	public final int get_endianess() { return _endianess; }

	/** Set the endianess */
	public final void set_endianess(int endianess) { _endianess=endianess;}

	/** Return the VR format */
	public final int get_vr_format() { return _vr_format; }

	/** Set the VR format */
	public final void set_vr_format(int vr_format) { _vr_format=vr_format; }
}
