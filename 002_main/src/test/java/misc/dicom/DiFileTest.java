package misc.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses one slice in each uncompressed transfer syntax and decodes its pixels.
 */
public class DiFileTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** 3 x 2 pixels whose two bytes differ, so a byte swap shows */
	private static final int[] PIXELS = {0x0102, 0x0304, 0x0506, 0x0708, 0x090A, 0x0B0C};

	private void check(String ts) throws Exception {
		File f = _tmp.newFile();
		DicomTestFiles.write(f, ts, 3, 2, 7, 4.0, PIXELS);
		DiFile df = new DiFile();
		df.load_from_file(f);

		assertEquals(3, df.get_image_width());
		assertEquals(2, df.get_image_height());
		assertEquals(12, df.get_bits_stored());
		assertEquals(7, df.get_image_number());
		assertEquals("1.2.3.4.5", df.get_series_instance_uid());
		assertArrayEquals(new double[] {0, 0, 4}, df.get_image_pos_patient(), 0);
		assertArrayEquals(new double[] {0.5, 0.75, 2}, df.get_pixel_spacing(), 0);
		assertEquals("Rows", DiDi.get_tag_descr(0x00280010));
		assertArrayEquals(PIXELS, DiFileTools.convert_pixel_data(df, false, false));
	}

	@Test
	public void explicit_vr_little_endian() throws Exception {
		check(DicomTestFiles.EXPLICIT_LE);
	}

	@Test
	public void implicit_vr_little_endian() throws Exception {
		check(DicomTestFiles.IMPLICIT_LE);
	}

	@Test
	public void explicit_vr_big_endian() throws Exception {
		check(DicomTestFiles.EXPLICIT_BE);
	}
}
