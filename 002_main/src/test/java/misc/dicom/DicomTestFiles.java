/*
 * Builds a DICOM Part 10 file in memory and then writes it to disk in one step. The short write
 * fixes the position to 0\0\z and the orientation to axial, then hands off to the full write. The
 * full write emits the 128-byte zero preamble and "DICM", then the two meta elements, then the
 * data set elements in ascending tag order, ending with the pixel data. str pads odd-length text
 * to even length and us packs a 2-byte value. Both pass their bytes to elem, which writes the
 * header for the chosen syntax, while put16 and put32 set the byte order.
 */
package misc.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes small DICOM Part 10 files for the tests: meta group explicit VR little endian, data set
 * in the given transfer syntax, 16-bit pixels (12 stored).
 */
public final class DicomTestFiles {

	public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	public static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	public static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";

	private DicomTestFiles() {
	}

	/**
	 * One slice, cols x rows, IOP 1\0\0\0\1\0, patient position FFS, IPP 0\0\z.
	 */
	public static void write(File f, String ts, int cols, int rows, int instance, double z,
			int[] pixels) throws IOException {
		// z goes through Java's double-to-string conversion, so z = 4 becomes "0\0\4.0".
		write(f, ts, cols, rows, instance, "0\\0\\" + z, "1\\0\\0\\0\\1\\0", pixels);
	}

	/**
	 * One slice with the given Image Position and Image Orientation (Patient), patient position
	 * FFS.
	 */
	public static void write(File f, String ts, int cols, int rows, int instance, String ipp,
			String iop, int[] pixels) throws IOException {
		// Any ts that matches neither constant is written as explicit VR little endian, because
		// both flags stay false.
		boolean big = ts.equals(EXPLICIT_BE);
		boolean impl = ts.equals(IMPLICIT_LE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128]);
		out.write("DICM".getBytes());
		// Meta elements are passed false, false, so they are explicit little endian whatever ts
		// is.
		str(out, 0x0002, 0x0002, "UI", "1.2.840.10008.5.1.4.1.1.2", false, false);
		str(out, 0x0002, 0x0010, "UI", ts, false, false);
		str(out, 0x0008, 0x0008, "CS", "ORIGINAL\\PRIMARY\\AXIAL", impl, big);
		str(out, 0x0018, 0x0050, "DS", "2", impl, big);
		str(out, 0x0018, 0x5100, "CS", "FFS", impl, big);
		str(out, 0x0020, 0x000D, "UI", "1.2.3.4", impl, big);
		str(out, 0x0020, 0x000E, "UI", "1.2.3.4.5", impl, big);
		str(out, 0x0020, 0x0013, "IS", "" + instance, impl, big);
		str(out, 0x0020, 0x0032, "DS", ipp, impl, big);
		str(out, 0x0020, 0x0037, "DS", iop, impl, big);
		us(out, 0x0028, 0x0010, rows, impl, big);
		us(out, 0x0028, 0x0011, cols, impl, big);
		str(out, 0x0028, 0x0030, "DS", "0.5\\0.75", impl, big);
		us(out, 0x0028, 0x0100, 16, impl, big);
		us(out, 0x0028, 0x0101, 12, impl, big);
		us(out, 0x0028, 0x0102, 11, impl, big);
		// Each pixel takes two bytes, and put16 keeps only the low 16 bits: 70000 is stored as
		// 4464 and -1 as 0xFFFF.
		byte[] data = new byte[pixels.length * 2];
		for (int i = 0; i < pixels.length; i++)
			put16(data, 2 * i, pixels[i], big);
		// The pixel data goes last as OW, so in explicit syntax it takes the 12-byte header with a
		// 4-byte length.
		elem(out, 0x7FE0, 0x0010, "OW", data, impl, big);
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(out.toByteArray());
		}
	}

	private static void str(ByteArrayOutputStream out, int g, int e, String vr, String value,
			boolean impl, boolean big) throws IOException {
		byte[] v = value.getBytes();
		// Values must have even length: "FFS" becomes "FFS " with a space, and the 9-byte UID
		// "1.2.3.4.5" gets a trailing 0 byte.
		if (v.length % 2 == 1) {
			byte[] padded = new byte[v.length + 1];
			System.arraycopy(v, 0, padded, 0, v.length);
			padded[v.length] = (byte) (vr.equals("UI") ? 0 : ' ');
			v = padded;
		}
		elem(out, g, e, vr, v, impl, big);
	}

	private static void us(ByteArrayOutputStream out, int g, int e, int value, boolean impl,
			boolean big) throws IOException {
		byte[] v = new byte[2];
		put16(v, 0, value, big);
		elem(out, g, e, "US", v, impl, big);
	}

	private static void elem(ByteArrayOutputStream out, int g, int e, String vr, byte[] v,
			boolean impl, boolean big) throws IOException {
		// The buffer is sized for the longest header, and only its first n bytes are written.
		byte[] b = new byte[12];
		put16(b, 0, g, big);
		put16(b, 2, e, big);
		int n;
		// Implicit VR has no VR field: the tag is followed by a 4-byte length, giving 8 bytes.
		if (impl) {
			put32(b, 4, v.length, big);
			n = 8;
		} else if (vr.equals("OW") || vr.equals("OB")) {
			b[4] = (byte) vr.charAt(0);
			b[5] = (byte) vr.charAt(1);
			put32(b, 8, v.length, big);
			n = 12;
		} else {
			b[4] = (byte) vr.charAt(0);
			b[5] = (byte) vr.charAt(1);
			put16(b, 6, v.length, big);
			n = 8;
		}
		out.write(b, 0, n);
		out.write(v);
	}

	/**
	 * The low byte goes first for little endian and second for big endian: 0x0028 becomes 28 00 or
	 * 00 28.
	 */
	private static void put16(byte[] b, int pos, int v, boolean big) {
		b[pos + (big ? 1 : 0)] = (byte) v;
		b[pos + (big ? 0 : 1)] = (byte) (v >> 8);
	}

	/**
	 * Byte i holds bits 8i to 8i+7 and is placed at pos+i, or at pos+3-i for big endian.
	 */
	private static void put32(byte[] b, int pos, int v, boolean big) {
		for (int i = 0; i < 4; i++)
			b[pos + (big ? 3 - i : i)] = (byte) (v >> (8 * i));
	}
}
