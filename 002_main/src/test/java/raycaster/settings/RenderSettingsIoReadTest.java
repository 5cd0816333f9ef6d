/*
 * Round-trips RenderSettings through RenderSettingsIO into a string and back, and interpolates
 * between two of them. Segments are looked up by name through the retriever installed in
 * SegmentSettingFactory, so each test sets a SegmentRetrieverMock before it builds or reads
 * settings. The retriever in place at read time decides which segments survive.
 */
package raycaster.settings;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Vector3d;

import main.Segment;

import misc.grid.filter.FilterType;

import org.junit.Assert;
import org.junit.Test;

import raycaster.gui.SegmentService;
import raycaster.renderer.RenderMethod;

/**
 * Reading settings for another data set drops the segments it does not have, and settings
 * written under a decimal-comma locale read back. Keyframes of zoomed views reach their end view.
 */
public class RenderSettingsIoReadTest {

	/**
	 * Every segment gets the same transfer function (Phong shading, one control point at 3 and
	 * 0.5), and all transforms start as identity, so each test differs only in what it changes.
	 */
	private static RenderSettings settings(Segment... segments) {
		RenderSettings rs = new RenderSettings();
		rs.set_view_transform(new Transform3D());
		rs.set_rotate_and_move_transform(new Transform3D());
		rs.set_light_transform(new Transform3D());
		rs.set_lighting_settings(new LightingSettings());
		SegmentSettings ss = new SegmentSettings();
		for (Segment s : segments) {
			TransferFunctionSetting tf = new TransferFunctionSetting();
			tf.set_render_method(RenderMethod.PHONG_SHADING);
			tf.add_control_point(new ControlPoint(3, 0.5f));
			ss.add_segment(s, tf);
		}
		rs.set_segment_settings(ss);
		return rs;
	}

	private static RenderSettings write_and_read(RenderSettings rs) throws Exception {
		StringWriter w = new StringWriter();
		RenderSettingsIO.write(w, rs, 1);
		return RenderSettingsIO.read(new StringReader(w.toString()));
	}

	@Test
	public void test_unknown_segments_are_dropped() throws Exception {
		Segment seg = new Segment("seg", 4, 4, 4);
		SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock(seg));
		RenderSettings rs = settings(SegmentService.ALL_VOXELS_SEGMENT, seg);
		// The new retriever only resolves All Voxels, so at read time the entry for seg finds no
		// segment and only one of the two remains.
		SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock());
		SegmentSettings read = write_and_read(rs).get_segment_settings();
		Assert.assertEquals(1, read.get_segments().size());
		Assert.assertSame(SegmentService.ALL_VOXELS_SEGMENT, read.get_segments().get(0).segment());
	}

	@Test
	public void test_cubic_filter_under_decimal_comma_locale() throws Exception {
		Locale locale = Locale.getDefault();
		// Under this locale 0.5 is formatted as 0,5, so the test checks that the cubic filter's b
		// and c survive a write and read with a decimal-comma default.
		Locale.setDefault(Locale.GERMANY);
		try {
			SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock());
			RenderSettings rs = settings(SegmentService.ALL_VOXELS_SEGMENT);
			FilterSettings fs = new FilterSettings(FilterType.CUBIC);
			fs.set_filter_options(new FilterSettings.CubicFilterSettings(0.5f, 2));
			rs.set_filter_settings(fs);
			FilterSettings.CubicFilterSettings read = (FilterSettings.CubicFilterSettings) write_and_read(rs).get_filter_settings().get_filter_options();
			Assert.assertEquals(0.5f, read.get_b(), 0);
			Assert.assertEquals(2f, read.get_c(), 0);
		} finally {
			// Restored even on failure, because the default locale is shared by later tests in the
			// same JVM.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void test_keyframes_reach_zoomed_end_view() {
		SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock());
		RenderSettings start = settings(SegmentService.ALL_VOXELS_SEGMENT);
		RenderSettings end = settings(SegmentService.ALL_VOXELS_SEGMENT);
		Transform3D zoomed = new Transform3D();
		zoomed.setScale(2);
		start.set_rotate_and_move_transform(zoomed);
		// setRotation keeps the scale of 2, so the end view is zoomed, turned 0.7 radians about y
		// and moved to (-1, 2, 5).
		zoomed.setRotation(new AxisAngle4d(0, 1, 0, 0.7));
		zoomed.setTranslation(new Vector3d(-1, 2, 5));
		end.set_rotate_and_move_transform(zoomed);
		Vector3d reached = new Vector3d();
		// At fraction 1 the result must be the end view; get(Vector3d) takes the translation,
		// which must match (-1, 2, 5) within 1e-9 despite the scale.
		start.interpolate(end, 1).get_rotate_and_move_transform().get(reached);
		Assert.assertTrue(reached.toString(), reached.epsilonEquals(new Vector3d(-1, 2, 5), 1e-9));
	}
}
