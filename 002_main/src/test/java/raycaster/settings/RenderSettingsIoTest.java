/*
 * Round-trip tests for RenderSettingsIO. A fixture with three segments, two transfer functions,
 * lighting and render info is written to text, read back and written again, and the two texts must
 * match line by line. Each test sets a different filter before the shared check, which covers a
 * filter without options (trilinear) and one with options (cubic, b=1 and c=2).
 */
package raycaster.settings;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3d;

import main.Segment;

import misc.grid.filter.FilterType;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import raycaster.renderer.RenderMethod;

public class RenderSettingsIoTest {
	/**
	 * Each segment dimension and each render-info slice dimension uses this size.
	 */
	private final int CUBE_SIZE=10;
	private final int VOXEL_VALUE_RANGE=10;
	private final Color4f cp_default_color=new Color4f(Color.BLUE);
	private final String style_default_path="resources/sphere1.png";

	private RenderSettings settings;
	@Before
	public void setUp(){
		// A fresh fixture is built for each test because the tests replace its filter settings.
		settings=get_render_settings();
	}
	@Test
	public void testReadAndWriteForTrilinearFilter() throws Exception {
		FilterSettings fs = new FilterSettings(FilterType.TRILINEAR);
		settings.set_filter_settings(fs);
		testReadAndWrite();
	}

	@Test
	public void testReadAndWriteForCubicFilter() throws Exception {
		FilterSettings fs = new FilterSettings(FilterType.CUBIC);
		// This gives the "(b, c)" option text that fromString has to hand to the cubic parser.
		FilterSettings.CubicFilterSettings cfo=new FilterSettings.CubicFilterSettings(1,2);
		fs.set_filter_options(cfo);
		settings.set_filter_settings(fs);
		testReadAndWrite();
	}

	public void testReadAndWrite() throws Exception{
		StringWriter writer=new StringWriter();
		// The same render time is written both times, so it cannot cause a mismatch.
		int render_time=123;
		RenderSettingsIO.write(writer, settings, render_time);
		final String result=writer.toString();
		StringReader sr=new StringReader(result);
		final RenderSettings read_settings=RenderSettingsIO.read(sr);
		StringWriter writer2=new StringWriter();
		RenderSettingsIO.write(writer2, read_settings,render_time);
		final String result2=writer2.toString();
		assert_strings_are_equal(result,result2);
		// lighting is on in the fixture, also without a 3D view
		Assert.assertTrue(read_settings.get_lighting_settings().get_use_lighting());
	}
	private void print_results(final String result, final String result2) {
		System.out.println(result);
		System.out.println("====================================");
		System.out.println("====================================");
		System.out.println("====================================");
		System.out.println();
		System.out.println(result2);
	}
	private void assert_strings_are_equal(final String result1, final String result2) {
		Assert.assertNotNull(result1);
		Assert.assertFalse(result1.equals(""));
		// The lines are checked before the counts, so the first differing line is reported. If the
		// second text is shorter, indexing it throws before the length assertion is reached.
		final String[] results1=result1.split("\n");
		final String[] results2=result2.split("\n");
		for (int i=0;i<results1.length;i++){
			Assert.assertEquals(results1[i], results2[i]);
		}
		Assert.assertEquals(results1.length,results2.length);
	}
	public RenderSettings get_render_settings() {
		final Segment all_voxels=new Segment("All Voxels",CUBE_SIZE,CUBE_SIZE,CUBE_SIZE);

		final Segment segment= new Segment("seg 1", CUBE_SIZE,CUBE_SIZE,CUBE_SIZE);
		segment.set_color(0xffff00);
		final Segment segment2=new Segment("seg 2", CUBE_SIZE,CUBE_SIZE,CUBE_SIZE);
		segment2.set_color(0x00ff00);


		final LightingSettings lighting_settings=new LightingSettings();
		lighting_settings.set_gradient_settings(new GradientSettings(GradientFunctionType.NEUMANN_4D_LINEAR_REGRESSION, GradientCachingMethod.PRE_CALC));
		// set_use_lighting takes a shader chain only when MasterControl returns a 3D view. The
		// flag is set either way.
		lighting_settings.set_use_lighting(true);
		lighting_settings.set_ambient(0.5f);
		lighting_settings.set_diffuse(0.4f);
		lighting_settings.set_specular(0.3f);
		lighting_settings.set_specular_exponent(30f);
		final TransferFunctionSetting tf=new TransferFunctionSetting();
		tf.set_render_method(RenderMethod.LSM_DEFAULT);
		final ControlPoint cp1 = new ControlPoint(0,0);
		tf.add_control_point(cp1);
		final ControlPoint cp2 = new ControlPoint(25,0.2f);
		tf.add_control_point(cp2);
		final ControlPoint cp3 = new ControlPoint(99,1f);
		tf.add_control_point(cp3);

		// Every control point in both transfer functions gets the same color and style path.
		for (final ControlPoint cp: tf){
			cp.set_color(cp_default_color);
			cp.set_style_source(style_default_path);
		}

		final TransferFunctionSetting seg_tf=new TransferFunctionSetting();
		seg_tf.set_render_method(RenderMethod.PHONG_SHADING);
		final ControlPoint seg_cp1 = new ControlPoint(9,0f);
		seg_tf.add_control_point(seg_cp1);
		final ControlPoint seg_cp2 = new ControlPoint(12,0.2f);
		seg_tf.add_control_point(seg_cp2);
		final ControlPoint seg_cp3 = new ControlPoint(50,1f);
		seg_tf.add_control_point(seg_cp3);

		for (final ControlPoint cp: seg_tf){
			cp.set_color(cp_default_color);
			cp.set_style_source(style_default_path);
		}

		// The retriever is registered before any segment settings are built. It is given the two
		// named segments but not the all-voxels segment.
		SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock(segment,segment2));
		SegmentSettings segment_settings=new SegmentSettings();
		segment_settings.add_segment(all_voxels, tf);
		segment_settings.add_segment(segment, seg_tf);
		// Both named segments share one transfer-function object.
		segment_settings.add_segment(segment2, seg_tf);
		
		Transform3D view_transform=new Transform3D();
		// The view is moved 1+√2 ≈ 2.414 along z. The rotate, scale and light transforms stay
		// identity.
		view_transform.setTranslation(new Vector3d(0,0,1+Math.sqrt(2)));
		Transform3D ram=new Transform3D();
		Transform3D sam=new Transform3D();
		RenderSettings settings=new RenderSettings();
		settings.set_segment_settings(segment_settings);
		settings.set_lighting_settings(lighting_settings);
		settings.set_width(500);
		settings.set_height(500);
		settings.set_sampling_rate(10);
		settings.set_ray_termination(0.005f);
		settings.set_thread_count(4);
		settings.set_use_octree(true);
		settings.set_view_transform(view_transform);
		settings.set_rotate_and_move_transform(ram);
		settings.set_scale_and_move_transform(sam);
		settings.set_light_transform(new Transform3D());
		RenderInfo info=new RenderInfo();
		info.set_slice_count(CUBE_SIZE);
		info.set_slice_height(CUBE_SIZE);
		info.set_slice_width(CUBE_SIZE);
		info.set_max_voxel_value(VOXEL_VALUE_RANGE);
		settings.set_render_info(info);
		return settings;
	}
}
