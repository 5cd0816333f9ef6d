package loader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.prefs.Preferences;

import main.ImageStack;
import misc.dicom.DiFile;
import misc.dicom.DicomTestFiles;
import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads a 3-file DICOM series the way the open dialog does, and again from its recent entry.
 */
public class DICOMLoaderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private static final int W = 4, H = 3;

	/** value of pixel (x,y) of the slice with the given instance number */
	private static int value(int x, int y, int instance) {
		return 100 * instance + 10 * y + x;
	}

	/**
	 * Writes instances 1..3 (z = 2 * instance) under the given names, and returns the file of
	 * instance 2.
	 */
	private File write_series(File dir, String... names) throws Exception {
		for (int instance = 1; instance <= 3; instance++) {
			int[] pixels = new int[W * H];
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					pixels[y * W + x] = value(x, y, instance);
			DicomTestFiles.write(new File(dir, names[instance - 1]), DicomTestFiles.EXPLICIT_LE,
				W, H, instance, 2.0 * instance, pixels);
		}
		return new File(dir, names[1]);
	}

	private static void check_volume(ImageStack is) {
		RegularGrid3i vc = is.get_voxel_cube();
		assertEquals(W, vc.get_dim_x());
		assertEquals(H, vc.get_dim_y());
		assertEquals(3, vc.get_dim_z());
		// slices in instance order, including the last row and column of each slice
		for (int z = 0; z < 3; z++)
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					assertEquals("voxel " + x + "," + y + "," + z, value(x, y, z + 1), vc.get(x, y, z));
		assertEquals(0.5, is.get_spacing_x(), 1e-9);
		assertEquals(0.75, is.get_spacing_y(), 1e-9);
		assertEquals(2.0, is.get_spacing_z(), 1e-9);
		assertEquals(4096, is.get_voxel_value_range());
		assertEquals(3, is.get_dicom_file_number());
		assertEquals(2, is.get_dicom_file(1).get_image_number());
	}

	@Test
	public void load_series_from_one_file_and_reopen_recent_entry() throws Exception {
		File dir = _tmp.newFolder();
		// names whose order differs from the instance order
		File candidate = write_series(dir, "c.dcm", "a.dcm", "b.dcm");

		ImageStack is = new ImageStack();
		final LoadInfo[] sent = new LoadInfo[1];
		is.addObserver(new YObserver() {
			public void update(YObservable o, Message m) {
				if (m._type == ImageStack.M_LOADING_END)
					sent[0] = (LoadInfo) m._obj;
			}
		}, "test");
		DICOMLoader loader = new DICOMLoader(is, candidate);
		loader.set_monitor(null);
		loader.load();
		check_volume(is);

		// the recent entry as QuickLoadStorage keeps it: saved, then read back by type
		Preferences prefs = Preferences.userRoot().node("YaDiV_test");
		try {
			prefs.clear();
			sent[0].save(prefs);
			VolumeLoadInfo qi = (VolumeLoadInfo) TypeRegistry.get_qli_instance(prefs);
			qi.load(prefs);
			assertEquals(sent[0], qi);
			ImageStack is2 = new ImageStack();
			qi.get_type().get_loader(is2, qi).load();
			check_volume(is2);
		} finally {
			prefs.removeNode();
		}
	}

	@Test
	public void folder_info_loads_the_dicom_files_of_the_folder_in_name_order() throws Exception {
		File dir = _tmp.newFolder();
		write_series(dir, "s1.dcm", "s2.dcm", "s3.dcm");
		new File(dir, "notes.txt").createNewFile();
		ImageStack is = new ImageStack();
		new DICOMLoader(is, new DICOMLoadInfo(dir.getPath())).load();
		check_volume(is);
	}

	/**
	 * Sagittal slices (rows along patient y, columns down along patient z), selected as files,
	 * stepping along x: pixel (c,r) of file k lands at (2-k, c, H-1-r), the slice axis running
	 * against the cross product of the row and column directions.
	 */
	@Test
	public void load_sagittal_series_along_patient_axes() throws Exception {
		File dir = _tmp.newFolder();
		File[] files = new File[3];
		for (int k = 0; k < 3; k++) {
			int[] pixels = new int[W * H];
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					pixels[y * W + x] = value(x, y, k + 1);
			files[k] = new File(dir, "s" + k + ".dcm");
			DicomTestFiles.write(files[k], DicomTestFiles.EXPLICIT_LE, W, H, k + 1,
				(2.0 * k) + "\\0\\0", "0\\1\\0\\0\\0\\-1", pixels);
		}

		ImageStack is = new ImageStack();
		new DICOMLoader(is, files).load();

		RegularGrid3i vc = is.get_voxel_cube();
		assertEquals(3, vc.get_dim_x());
		assertEquals(W, vc.get_dim_y());
		assertEquals(H, vc.get_dim_z());
		for (int k = 0; k < 3; k++)
			for (int r = 0; r < H; r++)
				for (int c = 0; c < W; c++)
					assertEquals("pixel " + c + "," + r + " of file " + k, value(c, r, k + 1),
						vc.get(2 - k, c, H - 1 - r));
		assertEquals(2.0, is.get_spacing_x(), 1e-9);
	}

	/**
	 * A stack tilted about x (columns along (0, 0.6, 0.8), slices 1 apart along (0, -0.8, 0.6)),
	 * as the conversion to a regular grid gets it: one step in y and in z moves 0.75 * 0.8 + 0.6
	 * in world z.
	 */
	@Test
	public void tilted_series_converts_with_its_world_spacing() throws Exception {
		File dir = _tmp.newFolder();
		DiFile[] files = new DiFile[3];
		for (int k = 0; k < 3; k++) {
			File f = new File(dir, "t" + k + ".dcm");
			DicomTestFiles.write(f, DicomTestFiles.EXPLICIT_LE, W, H, k + 1,
				"0\\" + (-0.8 * k) + "\\" + (0.6 * k), "1\\0\\0\\0\\0.6\\0.8", new int[W * H]);
			files[k] = new DiFile();
			files[k].load_from_file(f.getAbsolutePath());
		}
		ImageStack.DICOMInfo di = new ImageStack().get_dicom_info();
		di._pixel_spacing[0] = 0.5;
		di._pixel_spacing[1] = 0.75;

		SpatConverter sc = new SpatConverter(ImageStack.create_voxel_cube_instance(W, H, 3), files, di);
		assertEquals(0.35, sc.get_reg_spacing(1), 1e-9);
		assertEquals(1.2, sc.get_reg_spacing(2), 1e-9);
		assertEquals(4.0, sc.get_dim().z, 1e-9);
	}
}
