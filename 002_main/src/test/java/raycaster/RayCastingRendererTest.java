/*
 * Renders a 16³ volume holding a block of value MAX with a 32×32 ray caster and checks the ARGB
 * pixels at the centre and the corners. The constructor also marks the block in a Segment and
 * registers a mock retriever with SegmentSettingFactory. That registration is static and stays set
 * after the test. settings builds the camera, the scaling and one transfer function for all
 * voxels, and each test adjusts a copy before render.
 */
package raycaster;

import java.awt.Color;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3d;

import main.Segment;

import misc.grid.VoxelCube;

import org.junit.Assert;
import org.junit.Test;

import raycaster.gui.SegmentService;
import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderInfo;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentRetrieverMock;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettingFactory;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Renders a 16^3 volume with one bright cube in the middle, seen as the 3D view shows a volume
 * after loading: scaled into the unit cube, camera at the nominal viewing distance.
 */
public class RayCastingRendererTest {
	/**
	 * DIM is the voxels per axis, SIZE the image side in pixels, and MAX the block's value and the
	 * top of the transfer ramp.
	 */
	private static final int DIM = 16, SIZE = 32, MAX = 100;
	/**
	 * This is opaque black in ARGB.
	 */
	private static final int BLACK = 0xff000000;

	private final VoxelCube _volume = new VoxelCube(DIM, DIM, DIM);
	private final Segment _cube = new Segment("cube", DIM, DIM, DIM);

	public RayCastingRendererTest() {
		// The voxels 5 to 10 form a 6-voxel block whose centre, 7.5, is also the centre of the
		// voxels 0 to 15.
		for (int z = 5; z <= 10; z++)
			for (int y = 5; y <= 10; y++)
				for (int x = 5; x <= 10; x++) {
					_volume.set(x, y, z, MAX);
					_cube.get_bc().setXYZ(x, y, z, true);
				}
		_cube.set_color(0x00ff00);
		SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock(_cube));
	}

	/** A ramp from transparent at 50 to opaque at MAX in the given colour. */
	private static TransferFunctionSetting tf(Color c) {
		TransferFunctionSetting tf = new TransferFunctionSetting();
		tf.set_render_method(RenderMethod.PHONG_SHADING);
		// Below 50 everything is transparent, and opacity reaches 1 at MAX.
		int[] intensities = {0, 50, MAX};
		float[] opacities = {0, 0, 1};
		for (int i = 0; i < 3; i++) {
			ControlPoint cp = new ControlPoint(intensities[i], opacities[i]);
			cp.set_color(new Color4f(c));
			tf.add_control_point(cp);
		}
		return tf;
	}

	private static RenderSettings settings(TransferFunctionSetting all_voxels_tf) {
		RenderSettings rs = new RenderSettings();
		rs.set_width(SIZE);
		rs.set_height(SIZE);
		rs.set_sampling_rate(2);
		rs.set_thread_count(2);
		Transform3D view = new Transform3D();
		// The camera sits 1 + √2 ≈ 2.414 along z.
		view.setTranslation(new Vector3d(0, 0, 1 + Math.sqrt(2)));
		rs.set_view_transform(view);
		rs.set_rotate_and_move_transform(new Transform3D());
		Transform3D sam = new Transform3D();
		// The scale is applied before the translation, so voxel coordinates 0 to 16 map to 0 to 1
		// and then to -0.5 to 0.5 around the origin.
		sam.setScale(1.0 / DIM);
		sam.setTranslation(new Vector3d(-.5, -.5, -.5));
		rs.set_scale_and_move_transform(sam);
		rs.set_light_transform(new Transform3D());
		rs.set_lighting_settings(new LightingSettings());
		RenderInfo info = new RenderInfo();
		info.set_max_voxel_value(MAX);
		rs.set_render_info(info);
		SegmentSettings ss = new SegmentSettings();
		ss.add_segment(SegmentService.ALL_VOXELS_SEGMENT, all_voxels_tf);
		rs.set_segment_settings(ss);
		return rs;
	}

	private int[] render(RenderSettings rs) {
		int[] pixels = new int[SIZE * SIZE];
		new RayCastingRenderer(rs, _volume).render(pixels, null, null);
		return pixels;
	}

	private static int centre(int[] pixels) {
		// This is row 16, column 16, at index 16·32+16 = 528.
		return pixels[SIZE / 2 * SIZE + SIZE / 2];
	}

	private static void assert_corners_black(int[] pixels) {
		// The four corners are at indices 0, 31, 992 and 1023.
		Assert.assertEquals(BLACK, pixels[0]);
		Assert.assertEquals(BLACK, pixels[SIZE - 1]);
		Assert.assertEquals(BLACK, pixels[SIZE * (SIZE - 1)]);
		Assert.assertEquals(BLACK, pixels[SIZE * SIZE - 1]);
	}

	@Test
	public void test_cube_in_centre_background_at_corners() {
		int[] pixels = render(settings(tf(Color.WHITE)));
		int c = centre(pixels);
		// Red, green and blue must each exceed 200.
		Assert.assertTrue(Integer.toHexString(c), (c & 0xff) > 200 && ((c >> 8) & 0xff) > 200 && ((c >> 16) & 0xff) > 200);
		assert_corners_black(pixels);
	}

	@Test
	public void test_transfer_function_colour_changes_image() {
		int c = centre(render(settings(tf(Color.RED))));
		// Red must exceed 200, and green and blue must stay below 50.
		Assert.assertTrue(Integer.toHexString(c), ((c >> 16) & 0xff) > 200 && ((c >> 8) & 0xff) < 50 && (c & 0xff) < 50);
		// a function that is transparent at the cube's value shows nothing
		TransferFunctionSetting transparent = tf(Color.WHITE);
		// With the last point at 0, all three control points are transparent.
		transparent.get_control_points().get(2).set_opacity(0);
		int[] pixels = render(settings(transparent));
		Assert.assertEquals(BLACK, centre(pixels));
	}

	@Test
	public void test_empty_space_skipping_keeps_image() {
		RenderSettings rs = settings(tf(Color.WHITE));
		// Turning the octree on or off must give identical pixel arrays.
		rs.set_use_octree(true);
		int[] with = render(rs);
		rs.set_use_octree(false);
		Assert.assertArrayEquals(with, render(rs));
	}

	@Test
	public void test_segment_surface_in_segment_colour() {
		TransferFunctionSetting transparent = tf(Color.WHITE);
		transparent.get_control_points().get(2).set_opacity(0);
		RenderSettings rs = settings(transparent);
		// The cube segment also uses the transparent function, so only surface rendering can
		// colour it. The centre must then be exactly opaque green.
		rs.get_segment_settings().add_segment(_cube, transparent);
		SegmentSetting s = rs.get_segment_settings().get_by_name("cube");
		s.set_surface_rendering(true);
		s.set_surface_opacity(1);
		int[] pixels = render(rs);
		Assert.assertEquals(0xff00ff00, centre(pixels));
		assert_corners_black(pixels);
	}
}
