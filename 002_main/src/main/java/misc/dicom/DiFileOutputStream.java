package misc.dicom;

import java.io.FileOutputStream;
import java.io.IOException;

/** Class to help to write dicom files; counterpart of DiFileInputStream */
public final class DiFileOutputStream extends FileOutputStream {

	private int _endianess;
	private int _vr_format;

	/** Create an output stream on file file_name */
	public DiFileOutputStream(String file_name) throws IOException {
		super(file_name);
		_endianess = DiFile.ENDIAN_UNKNOWN;
		_vr_format = DiFile.VR_UNKNOWN;
	}

	/** Write the 128 byte preamble (zeros) and the DICM prefix */
	public final void write_header() throws IOException {
		write(new byte[128]);
		write("DICM".getBytes());
	}

	/** Write a short with the given endian (unknown is written little endian) */
	public final void write_short(int value, int endianess) throws IOException {
		write(short_to_byte_array(value, endianess));
	}

	/** Write an int with the given endian (unknown is written little endian) */
	public final void write_int(int value, int endianess) throws IOException {
		if (endianess == DiFile.ENDIAN_BIG) {
			write(value >>> 24);
			write(value >>> 16);
			write(value >>> 8);
			write(value);
		} else {
			write(value);
			write(value >>> 8);
			write(value >>> 16);
			write(value >>> 24);
		}
	}

	/** The two bytes of a short in the given endian, e.g. 0x1234 little endian gives 34 12 */
	public static byte[] short_to_byte_array(int value, int endianess) {
		byte[] bytes = new byte[2];
		if (endianess == DiFile.ENDIAN_BIG) {
			bytes[0] = (byte)(value >>> 8);
			bytes[1] = (byte)value;
		} else {
			bytes[0] = (byte)value;
			bytes[1] = (byte)(value >>> 8);
		}
		return bytes;
	}

	/** Return the endianess */
	public final int get_endianess() { return _endianess; }

	/** Set the endianess */
	public final void set_endianess(int endianess) { _endianess = endianess; }

	/** Return the VR format */
	public final int get_vr_format() { return _vr_format; }

	/** Set the VR format */
	public final void set_vr_format(int vr_format) { _vr_format = vr_format; }
}
