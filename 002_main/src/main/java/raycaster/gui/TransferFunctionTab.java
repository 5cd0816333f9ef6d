/*
 * Keeps one transfer function per segment and turns them into the colour table map the renderer
 * consumes. Functions are created on first use as a ramp over the voxel value range and kept in a
 * map keyed by segment; the list shares the segment service's model, the editor panel changes the
 * selected segment's control points, and the combos and colour button change its render method or
 * the selected point. Each completed edit, and each activation or order change reported by the
 * service, ends in tf_changed, which builds a SegmentColorTableMap and sends it to observers.
 * get_segment_settings and set_segment_settings copy functions and per-segment options out to and
 * in from a SegmentSettings.
 */
package raycaster.gui;

import gui.JColorChooseButton;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Color4f;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.tools.ToolRayCasting;

import misc.grid.RegularGrid3i;
import misc.messages.Message;
import misc.messages.YObservable;
import misc.messages.YObserver;

import raycaster.SegmentTfMerger;
import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

import renderer.SegmentColorTableMap;

import settings.JBoolOptionCheckbox;
import settings.JEnumOptionComboBox;
import settings.Settings;

/**
 * The "Transfer Function" tab: one transfer function per segment, edited as control points
 * (intensity to the right, opacity up). Left click adds a point or picks one to drag, right click
 * deletes it, double click chooses its colour; the style combo gives the selected point a lit
 * sphere map from the resources directory. Observers get a SegmentColorTableMap after each change.
 */
public final class TransferFunctionTab extends GMPanel implements YObserver {
	private static final long serialVersionUID = 1L;

	/** {@link Boolean} id: rendered images keep the background transparent. */
	public static final String OPT_USE_TRANSPARENCY = Settings.register_bool_opt(TransferFunctionTab.class, "use transparency", "rendered images get a transparent background instead of the background colour", false);
	/** {@link SegmentTfMerger} id: how overlapping segments combine their transfer functions. */
	public static final String OPT_SEGMENT_TF_MERGE_MODE = Settings.register_enum_opt(TransferFunctionTab.class, "segment tf merge mode", "how the transfer functions of segments containing the same voxel are combined", SegmentTfMerger.SUM);
	/** Message id; the message's object is the SegmentColorTableMap of the current functions. */
	public static final int M_TF_CHANGED = Message.register_message("Transfer function changed");

	private static final String NO_STYLE = "(no style)";

	private final ToolRayCasting _tool;
	private final SegmentService _service;
	private final SegmentOptionTab _segment_options;
	/**
	 * Filled lazily by tf_of; a segment has no entry until its function is first read, reset or
	 * restored.
	 */
	private final Map<Segment, TransferFunctionSetting> _tfs = new HashMap<Segment, TransferFunctionSetting>();
	private final YObservable _observable = new YObservable();

	private final JList<Segment> _list;
	private final TfEditor _editor = new TfEditor();
	private final JComboBox<RenderMethod> _method = new JComboBox<RenderMethod>(RenderMethod.values());
	private final JComboBox<String> _style = new JComboBox<String>();
	private final JColorChooseButton _color = new JColorChooseButton(Color.WHITE);
	/**
	 * The point whose colour and style the controls show; null when none is picked.
	 */
	private ControlPoint _selected;
	/** True while controls are filled from the data, so their events are not applied. */
	private boolean _loading = false;

	/**
	 * Cache for max_voxel_value, valid while the stack's volume object and value range stay the
	 * same; the initial -1 forces the first computation.
	 */
	private RegularGrid3i _max_volume;
	private int _max_range = -1, _max_value;

	public TransferFunctionTab(ToolRayCasting tool, SegmentService service, SegmentOptionTab segment_options) {
		_tool = tool;
		_service = service;
		_segment_options = segment_options;

		_list = new JList<Segment>(service.get_segment_list_model());
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setCellRenderer(new SegmentOptionTab.SegmentCellRenderer(service));
		_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The old point belongs to the previous segment's function, so the selection is
				// dropped before the method combo is refilled.
				select_point(null);
				load_method();
				_editor.repaint();
			}
		});
		_method.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TransferFunctionSetting tf = current_tf();
				// Ignores the event raised while load_method fills the combo, and the case of no
				// segment selected.
				if (_loading || tf == null)
					return;
				tf.set_render_method((RenderMethod) _method.getSelectedItem());
				tf_changed();
			}
		});
		_style.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_loading || _selected == null)
					return;
				String style = (String) _style.getSelectedItem();
				// The placeholder entry stands for no style and is stored as null.
				_selected.set_style_source(NO_STYLE.equals(style) ? null : style);
				tf_changed();
			}
		});
		_color.addPropertyChangeListener(JColorChooseButton.SELECTED_COLOR, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (_loading || _selected == null)
					return;
				// The chosen colour keeps its alpha in the control point.
				_selected.set_color(new Color4f(_color.getSelectedColor()));
				_editor.repaint();
				tf_changed();
			}
		});
		JButton reset = new JButton("reset");
		reset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Segment s = _list.getSelectedValue();
				if (s == null)
					return;
				// Replaces the function rather than editing it, so the selected point would no
				// longer belong to it; hence the selection is dropped.
				_tfs.put(s, default_tf(s));
				select_point(null);
				load_method();
				_editor.repaint();
				tf_changed();
			}
		});
		// The style list is read once, at construction.
		fill_styles();

		add("list", new JScrollPane(_list));
		add("_editor", _editor);
		add("_method", _method);
		add("_style", _style);
		add("_color", _color);
		add("reset", reset);
		add("transparency", new JBoolOptionCheckbox(TransferFunctionTab.class, OPT_USE_TRANSPARENCY));
		add("merge", new JEnumOptionComboBox(TransferFunctionTab.class, OPT_SEGMENT_TF_MERGE_MODE));
		set_layout(
			"<table width='100%' height='100%'>"
			+ "<tr height='100%'><td width='25%' fill='both'>::list::</td><td width='75%' fill='both' colspan='5'>::_editor::</td></tr>"
			+ "<tr><td anchor='west'>::reset::</td><td anchor='east'>shading:</td><td anchor='west'>::_method::</td>"
			+ "<td anchor='east'>point:</td><td anchor='west'>::_color::</td><td anchor='west'>::_style::</td></tr>"
			+ "<tr><td anchor='west'>::transparency::</td><td anchor='east'>segments:</td><td anchor='west'>::merge::</td><td></td><td></td><td></td></tr>"
			+ "</table>");

		// Registers for activation and position messages before the first selection fills the
		// controls.
		service.addObserver(this, "TransferFunctionTab()");
		_list.setSelectedIndex(0);
	}

	// === DATA ===============================================================================

	/**
	 * The largest voxel value: the value range of the image stack, or the largest value in the
	 * volume if the stack knows no range.
	 */
	int max_voxel_value() {
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		int range = is.get_voxel_value_range();
		// Compares the volume by identity, so a new volume with the same range still recomputes.
		if (vc != _max_volume || range != _max_range) {
			_max_volume = vc;
			_max_range = range;
			_max_value = range;
			// A range of zero or less means the stack has none, and the whole volume is scanned
			// for its largest value.
			if (range <= 0)
				for (int i = 0, n = vc.get_number_of_voxels(); i < n; i++)
					_max_value = Math.max(_max_value, vc.get(i));
			// The result is at least 1, so x_of never divides by zero and a colour table has at
			// least two entries; an all-zero volume with no range gives 1.
			_max_value = Math.max(1, _max_value);
		}
		return _max_value;
	}

	/** A ramp from transparent at 0 to opaque at the maximum, in white or the segment's colour. */
	private TransferFunctionSetting default_tf(Segment s) {
		TransferFunctionSetting tf = new TransferFunctionSetting();
		tf.set_render_method(RenderMethod.PHONG_SHADING);
		// ALL_VOXELS_SEGMENT is white; others take their segment's colour, with alpha 1 from
		// Color(int).
		Color4f c = s == SegmentService.ALL_VOXELS_SEGMENT ? new Color4f(1, 1, 1, 1) : new Color4f(new Color(s.get_color()));
		ControlPoint p0 = new ControlPoint(0, 0);
		p0.set_color(c);
		// The ramp ends at the maximum as it is when the function is created; a later larger range
		// does not stretch it.
		ControlPoint p1 = new ControlPoint(max_voxel_value(), 1);
		p1.set_color(c);
		tf.add_control_point(p0);
		tf.add_control_point(p1);
		return tf;
	}

	/**
	 * Reading a function creates and stores the default one, so even drawing or exporting adds map
	 * entries.
	 */
	private TransferFunctionSetting tf_of(Segment s) {
		TransferFunctionSetting tf = _tfs.get(s);
		if (tf == null) {
			tf = default_tf(s);
			_tfs.put(s, tf);
		}
		return tf;
	}

	private TransferFunctionSetting current_tf() {
		Segment s = _list.getSelectedValue();
		return s == null ? null : tf_of(s);
	}

	/**
	 * Builds new control points so the result can be sorted or handed out without reordering or
	 * exposing the list being edited.
	 */
	private static TransferFunctionSetting copy(TransferFunctionSetting tf) {
		TransferFunctionSetting c = new TransferFunctionSetting();
		c.set_render_method(tf.get_render_method());
		for (ControlPoint p : tf) {
			ControlPoint q = new ControlPoint(p.get_intensity(), p.get_opacity());
			q.set_color(p.get_color());
			q.set_style_source(p.get_style_source());
			c.add_control_point(q);
		}
		return c;
	}

	private static void sort(TransferFunctionSetting tf) {
		// Sorts the list returned by get_control_points in place; the sort is stable, so points
		// with equal intensity keep their order.
		Collections.sort(tf.get_control_points(), new Comparator<ControlPoint>() {
			public int compare(ControlPoint a, ControlPoint b) {
				return Integer.compare(a.get_intensity(), b.get_intensity());
			}
		});
	}

	/**
	 * The rendered segments in list order with copies of their transfer functions and their
	 * options from the segment service.
	 */
	public SegmentSettings get_segment_settings() {
		SegmentSettings ss = new SegmentSettings();
		ss.set_segment_tf_merge_mode((SegmentTfMerger) Settings.get_enum_option(TransferFunctionTab.class, OPT_SEGMENT_TF_MERGE_MODE));
		ss.set_use_accurate_surface_detection(_segment_options.get_use_accurate_surface_detection());
		// Iterates the service's segment list, which create_color_table_map also treats as the
		// rendered segments.
		for (Segment s : _service.get_segment_list()) {
			ss.add_segment(s, copy(tf_of(s)));
			List<SegmentSetting> list = ss.get_segments();
			// add_segment appends, so the setting just created is the last one in the list.
			SegmentSetting st = list.get(list.size() - 1);
			st.set_surface_opacity(_service.get_surface_opacity(s));
			st.set_segment_normal_merger(_service.get_segment_normal_merger(s));
			st.set_surface_rendering(_service.is_surface_rendering(s));
			st.set_show_backplane(_service.is_show_backplane(s));
			st.set_contour_thickness(_service.get_contour_thickness(s));
			st.set_contour_color(new Color4f(_service.get_contour_color(s)));
		}
		return ss;
	}

	/**
	 * Takes over transfer functions, options, order and the rendered set of segments from the
	 * settings; segments the settings do not name are no longer rendered.
	 */
	public void set_segment_settings(SegmentSettings ss) {
		// The model order is copied first because the moves below change it, and the activation
		// pass needs every segment.
		Segment[] all = new Segment[_service.get_segment_list_model().getSize()];
		for (int i = 0; i < all.length; i++)
			all[i] = _service.get_segment_list_model().getElementAt(i);
		int position = 0;
		for (SegmentSetting st : ss) {
			// Segments are matched by name in the service; a setting whose segment is unknown is
			// skipped and does not take a position.
			Segment s = st.segment() == null ? null : _service.get_segment_by_name(st.get_name());
			if (s == null)
				continue;
			// Without a function in the setting, the segment keeps its current one.
			if (st.get_transfer_function() != null)
				_tfs.put(s, copy(st.get_transfer_function()));
			_service.set_surface_opacity(s, st.get_surface_opacity());
			_service.set_segment_normal_merger(s, st.get_segment_normal_merger());
			_service.set_surface_rendering(s, st.is_surface_rendering());
			_service.set_show_backplane(s, st.is_show_backplane());
			_service.set_contour_thickness(s, st.get_contour_thickness());
			Color4f c = st.get_contour_color();
			_service.set_contour_color(s, new Color(c.x, c.y, c.z, c.w));
			// move it to the place it has in the settings
			int index = index_of(s);
			// Moves the segment up one place per call until it reaches the next position, so the
			// named segments end up first, in settings order. Example: model A, B, C with settings
			// C, A: C moves from 2 to 0 giving C, A, B; A is then already at 1.
			while (index > position) {
				_service.move_segment_up(s);
				index--;
			}
			position++;
		}
		// Named segments are rendered and all others are not; set_active is called only where the
		// state must flip.
		for (Segment s : all)
			if (_service.is_active(s) != (ss.get_by_name(s.get_name()) != null))
				_service.set_active(s, !_service.is_active(s));
		// load refreshes the options tab from the service, which was changed directly above.
		_segment_options.set_use_accurate_surface_detection(ss.get_use_accurate_surface_detection());
		_segment_options.load();
		select_point(null);
		load_method();
		_list.repaint();
		_editor.repaint();
		tf_changed();
	}

	/**
	 * Compares by identity and returns -1 when absent, in which case the move loop does nothing.
	 */
	private int index_of(Segment s) {
		for (int i = 0; i < _service.get_segment_list_model().getSize(); i++)
			if (_service.get_segment_list_model().getElementAt(i) == s)
				return i;
		return -1;
	}

	// === MESSAGES ===========================================================================

	public void add_transfer_function_observer(YObserver o) {
		_observable.addObserver(o, "TransferFunctionTab");
	}

	/** Activation and order of segments change the colour map too. */
	public void update(YObservable o, Message m) {
		// Any other message only needs a repaint, since the cell renderer greys segments by
		// activation.
		if (m._type == SegmentService.M_SEGMENT_ACTIVATION_CHANGED || m._type == SegmentService.M_SEGMENT_POSITION_CHANGED)
			tf_changed();
		_list.repaint();
	}

	private void tf_changed() {
		// Without observers the colour tables, each of maximum plus one entries per rendered
		// segment, are not built.
		if (_observable.countObservers() == 0)
			return;
		_observable.setChanged();
		_observable.notifyObservers(new Message(M_TF_CHANGED, create_color_table_map()));
	}

	/** Colour tables of the rendered segments; "All Voxels" colours the voxels of no segment. */
	private SegmentColorTableMap create_color_table_map() {
		// One entry per voxel value from 0 to the maximum inclusive.
		int size = max_voxel_value() + 1;
		List<Segment> rendered = _service.get_segment_list();
		int[] default_table = null;
		int n = 0;
		Segment[] segs = new Segment[rendered.size()];
		int[][] tables = new int[rendered.size()][];
		for (Segment s : rendered) {
			// ALL_VOXELS_SEGMENT becomes the default table for voxels of no segment; it stays null
			// when that segment is not in the list.
			if (s == SegmentService.ALL_VOXELS_SEGMENT) {
				default_table = argb_table(tf_of(s), size);
				continue;
			}
			segs[n] = s;
			tables[n++] = argb_table(tf_of(s), size);
		}
		// The arrays are sized for every listed segment but hold only n entries, so they are
		// trimmed; a list of All Voxels, A and B yields two segments and two tables.
		return new SegmentColorTableMap(MasterControl.get_is().get_voxel_cube(),
				Arrays.copyOf(segs, n), Arrays.copyOf(tables, n), default_table);
	}

	/** ARGB per value, linear between the control points, transparent outside them. */
	private static int[] argb_table(TransferFunctionSetting tf, int size) {
		// Sorting a copy leaves the edited function's point order untouched.
		TransferFunctionSetting sorted = copy(tf);
		sort(sorted);
		List<ControlPoint> cps = sorted.get_control_points();
		int[] table = new int[size];
		for (int i = 0; i < cps.size(); i++) {
			// The last point pairs with itself, so it writes only its own value.
			ControlPoint a = cps.get(i), b = i + 1 < cps.size() ? cps.get(i + 1) : a;
			// Values are clamped to the table, so points below 0 or beyond the current maximum
			// contribute only within range. Entries before the first point and after the last stay
			// 0, which is transparent black.
			for (int v = Math.max(0, a.get_intensity()); v <= Math.min(size - 1, b.get_intensity()); v++) {
				// Equal intensities give t = 0 to avoid dividing by zero.
				float t = b.get_intensity() == a.get_intensity() ? 0 : (v - a.get_intensity()) / (float) (b.get_intensity() - a.get_intensity());
				Color4f c = new Color4f();
				c.interpolate(a.get_color(), b.get_color(), t);
				float o = (1 - t) * a.get_opacity() + t * b.get_opacity();
				// Example: points (0, opacity 0) and (100, opacity 1), both white; at v = 25, t =
				// 0.25 so the alpha is 0.25, which Color stores as 64, giving 0x40FFFFFF.
				table[v] = new Color(c.x, c.y, c.z, o).getRGB();
			}
		}
		return table;
	}

	// === CONTROLS ===========================================================================

	private void fill_styles() {
		// Adding the first item to an empty combo selects it and fires an action, which the flag
		// keeps from reaching a control point.
		_loading = true;
		_style.removeAllItems();
		_style.addItem(NO_STYLE);
		String dir = Settings.get_str_option(_tool, ToolRayCasting.OPT_RESOURCES_DIR);
		// listFiles gives null when the path is not a readable directory; then only the
		// placeholder is offered.
		File[] files = new File(dir).listFiles();
		if (files != null) {
			// Sorted by file name so the order does not depend on the file system.
			Arrays.sort(files);
			for (File f : files)
				if (f.isFile() && f.getName().toLowerCase().endsWith(".png"))
					_style.addItem(dir + "/" + f.getName());
		}
		_loading = false;
	}

	private void load_method() {
		TransferFunctionSetting tf = current_tf();
		// setSelectedItem fires the method combo's listener, which the flag makes ignore the
		// event.
		_loading = true;
		_method.setEnabled(tf != null);
		if (tf != null)
			_method.setSelectedItem(tf.get_render_method());
		_loading = false;
	}

	private void select_point(ControlPoint p) {
		_selected = p;
		_loading = true;
		_color.setEnabled(p != null);
		_style.setEnabled(p != null);
		if (p != null) {
			Color4f c = p.get_color();
			// Color's float constructor rejects components outside 0 to 1, hence clamp; the button
			// shows the colour without its alpha.
			_color.setSelectedColor(new Color(clamp(c.x), clamp(c.y), clamp(c.z)));
			String style = p.get_style_source() == null ? NO_STYLE : p.get_style_source();
			boolean known = false;
			// A style not in the combo, such as one from restored settings, is added so it can be
			// selected and shown.
			for (int i = 0; i < _style.getItemCount(); i++)
				known |= style.equals(_style.getItemAt(i));
			if (!known)
				_style.addItem(style);
			_style.setSelectedItem(style);
		}
		_loading = false;
		_editor.repaint();
	}

	private static float clamp(float f) {
		return Math.max(0, Math.min(1, f));
	}

	/** The control points of the selected segment's function on intensity / opacity axes. */
	private final class TfEditor extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * M is the margin around the plot area in pixels; R is half the side of a point's square
		 * and the pick tolerance.
		 */
		private static final int M = 8, R = 5;
		/**
		 * The point being dragged, from press to release.
		 */
		private ControlPoint _drag;

		TfEditor() {
			setPreferredSize(new Dimension(300, 150));
			setBackground(Color.WHITE);
			MouseAdapter ma = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					TransferFunctionSetting tf = current_tf();
					if (tf == null)
						return;
					ControlPoint p = point_at(tf, e.getX(), e.getY());
					if (SwingUtilities.isRightMouseButton(e)) {
						if (p != null) {
							// Right click deletes the point under the cursor and notifies at once;
							// on empty space it does nothing.
							tf.get_control_points().remove(p);
							select_point(null);
							tf_changed();
						}
						return;
					}
					// A click on empty space adds a point there, copying the colour and style of
					// the selected point, or opaque white with no style; it is then selected and
					// dragged like an existing one, and tf_changed runs on release.
					if (p == null) {
						p = new ControlPoint(intensity(e.getX()), opacity(e.getY()));
						p.set_color(_selected != null ? _selected.get_color() : new Color4f(1, 1, 1, 1));
						if (_selected != null)
							p.set_style_source(_selected.get_style_source());
						tf.add_control_point(p);
						sort(tf);
					} else if (e.getClickCount() == 2) {
						select_point(p);
						_color.doClick();
						return;
					}
					select_point(p);
					_drag = p;
				}

				public void mouseDragged(MouseEvent e) {
					if (_drag == null)
						return;
					_drag.set_intensity(intensity(e.getX()));
					_drag.set_opacity(opacity(e.getY()));
					// Resorting on each move keeps the drawn polyline in intensity order while the
					// point passes its neighbours; observers hear only on release.
					sort(current_tf());
					repaint();
				}

				public void mouseReleased(MouseEvent e) {
					if (_drag == null)
						return;
					_drag = null;
					tf_changed();
				}
			};
			addMouseListener(ma);
			addMouseMotionListener(ma);
		}

		private int x_of(int intensity) {
			// Maps 0 to the left margin and the maximum to the right edge of the plot; with width
			// 316 and maximum 4095, intensity 2048 lands at 8 + 150 = 158.
			return M + Math.round(intensity / (float) max_voxel_value() * (getWidth() - 2 * M));
		}

		private int y_of(float opacity) {
			// Opacity 1 maps to the top margin and 0 to the bottom one.
			return getHeight() - M - Math.round(opacity * (getHeight() - 2 * M));
		}

		private int intensity(int x) {
			// The inverse of x_of, clamped to 0 through the maximum; Math.max(1, ...) avoids
			// dividing by zero when the panel is narrower than its margins.
			float f = (x - M) / (float) Math.max(1, getWidth() - 2 * M);
			return Math.round(clamp(f) * max_voxel_value());
		}

		private float opacity(int y) {
			return clamp((getHeight() - M - y) / (float) Math.max(1, getHeight() - 2 * M));
		}

		private ControlPoint point_at(TransferFunctionSetting tf, int x, int y) {
			// The first point within R pixels on both axes wins, so overlapping points are picked
			// in list order.
			for (ControlPoint p : tf)
				if (Math.abs(x_of(p.get_intensity()) - x) <= R && Math.abs(y_of(p.get_opacity()) - y) <= R)
					return p;
			return null;
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.LIGHT_GRAY);
			g2.drawRect(M, M, getWidth() - 2 * M, getHeight() - 2 * M);
			TransferFunctionSetting tf = current_tf();
			if (tf == null)
				return;
			g2.setColor(Color.DARK_GRAY);
			g2.setStroke(new BasicStroke(1.5f));
			ControlPoint last = null;
			// Lines join points in list order, which sort keeps by intensity after edits.
			for (ControlPoint p : tf) {
				if (last != null)
					g2.drawLine(x_of(last.get_intensity()), y_of(last.get_opacity()), x_of(p.get_intensity()), y_of(p.get_opacity()));
				last = p;
			}
			for (ControlPoint p : tf) {
				Color4f c = p.get_color();
				g2.setColor(new Color(clamp(c.x), clamp(c.y), clamp(c.z)));
				int x = x_of(p.get_intensity()), y = y_of(p.get_opacity());
				g2.fillRect(x - R, y - R, 2 * R, 2 * R);
				// The selected point is outlined in red, the others in black.
				g2.setColor(p == _selected ? Color.RED : Color.BLACK);
				g2.drawRect(x - R, y - R, 2 * R, 2 * R);
			}
			g2.setColor(Color.GRAY);
			g2.drawString("0", M, getHeight() - 1);
			String max = Integer.toString(max_voxel_value());
			// The maximum label is right-aligned to the plot's right margin.
			g2.drawString(max, getWidth() - M - g2.getFontMetrics().stringWidth(max), getHeight() - 1);
		}
	}
}
