/*
 * Serialises RenderSettings to a small XML document and parses it back into a new RenderSettings.
 * write builds the whole text in a StringBuilder through attr, color and transform, then hands it
 * to the writer in one call. read parses it with DOM, finds each section through child and
 * converts attribute strings with the wrapper parse methods and enum valueOf. Vectors, colours and
 * matrices are space-separated number lists in one attribute, split again by floats and transform.
 * The render_info, lighting and segments elements are optional on both sides, while read requires
 * raycasting and all four transform elements.
 */
package raycaster.settings;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;
import javax.xml.parsers.DocumentBuilderFactory;

import main.YaDiV;

import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import raycaster.SegmentNormalMerger;
import raycaster.SegmentTfMerger;
import raycaster.renderer.RenderMethod;

/**
 * Writes render settings as XML and reads them back. Numbers are written locale-independent and
 * in full precision, so a file that is read and written again gives the same text. Segments are
 * stored by name and looked up through SegmentSettingFactory on reading; settings of segments
 * that cannot be found are dropped.
 */
public final class RenderSettingsIO {

	private RenderSettingsIO() {}

	// === WRITING ============================================================================

	/**
	 * Writes the settings and the render time in milliseconds, then closes the writer.
	 */
	public static void write(Writer writer, RenderSettings rs, long render_time_ms) throws IOException {
		// The document is built in memory first, so the writer receives nothing unless every
		// section could be formatted.
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The render time is only an attribute of the root; read does not take it back into the
		// settings.
		sb.append("<render_settings render_time_ms=\"").append(render_time_ms).append("\">\n");

		RenderInfo info = rs.get_render_info();
		if (info != null) {
			sb.append("  <render_info");
			attr(sb, "slice_count", info.get_slice_count());
			attr(sb, "slice_width", info.get_slice_width());
			attr(sb, "slice_height", info.get_slice_height());
			attr(sb, "max_voxel_value", info.get_max_voxel_value());
			sb.append("/>\n");
		}

		sb.append("  <raycasting");
		attr(sb, "width", rs.get_width());
		attr(sb, "height", rs.get_height());
		// Floats go through String.valueOf, whose shortest round-trip form lets Float.parseFloat
		// restore the exact value; 0.1f is written as 0.1.
		attr(sb, "sampling_rate", rs.get_sampling_rate());
		attr(sb, "ray_termination", rs.get_ray_termination());
		attr(sb, "thread_count", rs.get_thread_count());
		attr(sb, "use_octree", rs.is_use_octree());
		attr(sb, "use_transparency", rs.is_use_transparency());
		Color bg = rs.get_background_color();
		// Four 0 to 255 integers in red, green, blue, alpha order; opaque black becomes "0 0 0
		// 255", and read passes them to new Color in the same order.
		attr(sb, "background_color", bg.getRed() + " " + bg.getGreen() + " " + bg.getBlue() + " " + bg.getAlpha());
		if (rs.get_filter_settings() != null)
			attr(sb, "filter", rs.get_filter_settings().toString());
		sb.append("/>\n");

		transform(sb, "view_transform", rs.get_view_transform());
		transform(sb, "rotate_and_move_transform", rs.get_rotate_and_move_transform());
		transform(sb, "scale_and_move_transform", rs.get_scale_and_move_transform());
		transform(sb, "light_transform", rs.get_light_transform());

		LightingSettings ls = rs.get_lighting_settings();
		if (ls != null) {
			sb.append("  <lighting");
			attr(sb, "use_lighting", ls.get_use_lighting());
			attr(sb, "ambient", ls.get_ambient());
			attr(sb, "diffuse", ls.get_diffuse());
			attr(sb, "specular", ls.get_specular());
			attr(sb, "specular_exponent", ls.get_specular_exponent());
			Vector3f d = ls.get_light_direction();
			attr(sb, "light_direction", d.x + " " + d.y + " " + d.z);
			// Enum constants are stored by name() and restored by valueOf, so renaming a constant
			// makes older files fail with IllegalArgumentException.
			attr(sb, "gradient_function", ls.get_gradient_settings().get_type().name());
			attr(sb, "gradient_caching", ls.get_gradient_settings().get_caching_method().name());
			sb.append("/>\n");
		}

		SegmentSettings ss = rs.get_segment_settings();
		if (ss != null) {
			sb.append("  <segments");
			attr(sb, "use_accurate_surface_detection", ss.get_use_accurate_surface_detection());
			attr(sb, "tf_merge_mode", ss.get_segment_tf_merge_mode().name());
			sb.append(">\n");
			// Settings whose segment() is null are left out, so the file only names segments that
			// resolve now.
			for (SegmentSetting s : ss) {
				if (s.segment() == null)
					continue;
				sb.append("    <segment");
				attr(sb, "name", s.get_name());
				attr(sb, "color", color(s.get_color()));
				attr(sb, "surface_opacity", s.get_surface_opacity());
				attr(sb, "normal_merger", s.get_segment_normal_merger().name());
				attr(sb, "surface_rendering", s.is_surface_rendering());
				attr(sb, "show_backplane", s.is_show_backplane());
				attr(sb, "contour_thickness", s.get_contour_thickness());
				attr(sb, "contour_color", color(s.get_contour_color()));
				sb.append(">\n");
				TransferFunctionSetting tf = s.get_transfer_function();
				if (tf != null) {
					sb.append("      <transfer_function");
					if (tf.get_render_method() != null)
						attr(sb, "render_method", tf.get_render_method().name());
					sb.append(">\n");
					for (ControlPoint cp : tf) {
						sb.append("        <control_point");
						attr(sb, "intensity", cp.get_intensity());
						attr(sb, "opacity", cp.get_opacity());
						attr(sb, "color", color(cp.get_color()));
						if (cp.get_style_source() != null)
							attr(sb, "style_source", cp.get_style_source());
						sb.append("/>\n");
					}
					sb.append("      </transfer_function>\n");
				}
				sb.append("    </segment>\n");
			}
			sb.append("  </segments>\n");
		}
		sb.append("</render_settings>\n");

		try {
			writer.write(sb.toString());
		} finally {
			// The writer is closed even if writing fails.
			writer.close();
		}
	}

	/**
	 * Values are boxed and go through String.valueOf, so a null value would print as "null".
	 */
	private static void attr(StringBuilder sb, String name, Object value) {
		sb.append(' ').append(name).append("=\"").append(escape(String.valueOf(value))).append('"');
	}

	/**
	 * The ampersand is replaced first; otherwise the & of each &lt; would be escaped again. "a<b"
	 * becomes "a&lt;b". Apostrophes stay because attributes are quoted with double quotes.
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Components x, y, z, w as red, green, blue, alpha floats, for example "1.0 0.5 0.0 1.0"; read
	 * splits them again with floats.
	 */
	private static String color(Color4f c) {
		return c.x + " " + c.y + " " + c.z + " " + c.w;
	}

	/** The 16 matrix entries, row by row. */
	private static void transform(StringBuilder sb, String element, Transform3D t) {
		// Transform3D.get fills the array row by row, the same order the Transform3D(double[])
		// constructor in read expects.
		double[] m = new double[16];
		t.get(m);
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			if (i > 0)
				values.append(' ');
			values.append(m[i]);
		}
		sb.append("  <").append(element);
		attr(sb, "matrix", values);
		sb.append("/>\n");
	}

	// === READING ============================================================================

	/**
	 * Parses settings written by write. Throws on malformed files.
	 */
	public static RenderSettings read(Reader reader) throws Exception {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With DOCTYPE declarations disallowed, a file that has one fails to parse; setFeature
			// itself throws if the parser does not know this feature.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = dbf.newDocumentBuilder().parse(new InputSource(reader));
		} finally {
			// The reader is closed whether or not parsing succeeded.
			reader.close();
		}
		Element root = doc.getDocumentElement();
		RenderSettings rs = new RenderSettings();

		Element e = child(root, "render_info");
		if (e != null) {
			RenderInfo info = new RenderInfo();
			// getAttribute returns an empty string for a missing attribute, so Integer.parseInt
			// throws NumberFormatException and the read fails.
			info.set_slice_count(Integer.parseInt(e.getAttribute("slice_count")));
			info.set_slice_width(Integer.parseInt(e.getAttribute("slice_width")));
			info.set_slice_height(Integer.parseInt(e.getAttribute("slice_height")));
			info.set_max_voxel_value(Integer.parseInt(e.getAttribute("max_voxel_value")));
			rs.set_render_info(info);
		}

		// raycasting is required: without it e is null and the next line throws
		// NullPointerException.
		e = child(root, "raycasting");
		rs.set_width(Integer.parseInt(e.getAttribute("width")));
		rs.set_height(Integer.parseInt(e.getAttribute("height")));
		rs.set_sampling_rate(Float.parseFloat(e.getAttribute("sampling_rate")));
		rs.set_ray_termination(Float.parseFloat(e.getAttribute("ray_termination")));
		rs.set_thread_count(Integer.parseInt(e.getAttribute("thread_count")));
		// Boolean.parseBoolean accepts only "true", ignoring case; a missing or other value reads
		// as false without error.
		rs.set_use_octree(Boolean.parseBoolean(e.getAttribute("use_octree")));
		rs.set_use_transparency(Boolean.parseBoolean(e.getAttribute("use_transparency")));
		// Expects at least four space-separated integers, as write produces them; fewer throws
		// ArrayIndexOutOfBoundsException.
		String[] bg = e.getAttribute("background_color").split(" ");
		rs.set_background_color(new Color(Integer.parseInt(bg[0]), Integer.parseInt(bg[1]),
				Integer.parseInt(bg[2]), Integer.parseInt(bg[3])));
		if (e.hasAttribute("filter"))
			rs.set_filter_settings(FilterSettings.fromString(e.getAttribute("filter")));

		rs.set_view_transform(transform(child(root, "view_transform")));
		rs.set_rotate_and_move_transform(transform(child(root, "rotate_and_move_transform")));
		rs.set_scale_and_move_transform(transform(child(root, "scale_and_move_transform")));
		rs.set_light_transform(transform(child(root, "light_transform")));

		e = child(root, "lighting");
		if (e != null) {
			LightingSettings ls = new LightingSettings();
			ls.set_use_lighting(Boolean.parseBoolean(e.getAttribute("use_lighting")));
			ls.set_ambient(Float.parseFloat(e.getAttribute("ambient")));
			ls.set_diffuse(Float.parseFloat(e.getAttribute("diffuse")));
			ls.set_specular(Float.parseFloat(e.getAttribute("specular")));
			ls.set_specular_exponent(Float.parseFloat(e.getAttribute("specular_exponent")));
			// Three floats for x, y, z, as write produces them.
			float[] d = floats(e.getAttribute("light_direction"));
			ls.set_light_direction(new Vector3f(d));
			ls.set_gradient_settings(new GradientSettings(
					GradientFunctionType.valueOf(e.getAttribute("gradient_function")),
					GradientCachingMethod.valueOf(e.getAttribute("gradient_caching"))));
			rs.set_lighting_settings(ls);
		}

		e = child(root, "segments");
		if (e != null) {
			SegmentSettings ss = new SegmentSettings();
			ss.set_use_accurate_surface_detection(Boolean.parseBoolean(e.getAttribute("use_accurate_surface_detection")));
			ss.set_segment_tf_merge_mode(SegmentTfMerger.valueOf(e.getAttribute("tf_merge_mode")));
			// Finds segment elements anywhere below segments in document order, so settings are
			// added in file order; null results from segment are skipped.
			NodeList segments = e.getElementsByTagName("segment");
			for (int i = 0; i < segments.getLength(); i++) {
				SegmentSetting s = segment((Element) segments.item(i));
				if (s != null)
					ss.add_segment(s);
			}
			rs.set_segment_settings(ss);
		}
		return rs;
	}

	private static SegmentSetting segment(Element e) {
		String name = e.getAttribute("name");
		// The name resolves through the current retriever of SegmentSettingFactory; an unknown
		// name gives a setting whose segment() is null.
		SegmentSetting s = SegmentSettingFactory.create_segment_setting(name);
		if (s.segment() == null) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "RenderSettingsIO: no segment '" + name + "', its settings are skipped");
			return null;
		}
		s.set_color(new Color4f(floats(e.getAttribute("color"))));
		s.set_surface_opacity(Float.parseFloat(e.getAttribute("surface_opacity")));
		s.set_segment_normal_merger(SegmentNormalMerger.valueOf(e.getAttribute("normal_merger")));
		s.set_surface_rendering(Boolean.parseBoolean(e.getAttribute("surface_rendering")));
		s.set_show_backplane(Boolean.parseBoolean(e.getAttribute("show_backplane")));
		s.set_contour_thickness(Float.parseFloat(e.getAttribute("contour_thickness")));
		s.set_contour_color(new Color4f(floats(e.getAttribute("contour_color"))));

		// Only the first transfer_function element below this segment is used.
		Element tfe = child(e, "transfer_function");
		if (tfe != null) {
			TransferFunctionSetting tf = new TransferFunctionSetting();
			if (tfe.hasAttribute("render_method"))
				tf.set_render_method(RenderMethod.valueOf(tfe.getAttribute("render_method")));
			NodeList points = tfe.getElementsByTagName("control_point");
			for (int i = 0; i < points.getLength(); i++) {
				Element pe = (Element) points.item(i);
				// Intensity is parsed as an int and opacity as a float; style_source is only set
				// when the attribute is present.
				ControlPoint cp = new ControlPoint(Integer.parseInt(pe.getAttribute("intensity")),
						Float.parseFloat(pe.getAttribute("opacity")));
				cp.set_color(new Color4f(floats(pe.getAttribute("color"))));
				if (pe.hasAttribute("style_source"))
					cp.set_style_source(pe.getAttribute("style_source"));
				tf.add_control_point(cp);
			}
			s.set_transfer_function(tf);
		}
		return s;
	}

	/** The first child element of that name, or null. */
	private static Element child(Element parent, String name) {
		// getElementsByTagName searches all descendants, not just direct children, in document
		// order, so a nested element of that name can be the one returned.
		NodeList nl = parent.getElementsByTagName(name);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	private static Transform3D transform(Element e) {
		// Expects the 16 row-major values written by the other transform; fewer than 16 throws
		// ArrayIndexOutOfBoundsException.
		String[] values = e.getAttribute("matrix").split(" ");
		double[] m = new double[16];
		for (int i = 0; i < 16; i++)
			m[i] = Double.parseDouble(values[i]);
		return new Transform3D(m);
	}

	private static float[] floats(String s) {
		// Splits on single spaces, so "1.0 0.5 0.0 1.0" gives four floats; the array length
		// follows the input, not what the caller needs.
		String[] values = s.split(" ");
		float[] f = new float[values.length];
		for (int i = 0; i < f.length; i++)
			f[i] = Float.parseFloat(values[i]);
		return f;
	}
}
