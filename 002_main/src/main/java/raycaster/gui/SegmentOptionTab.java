/*
 * Edits per-segment render options held by a SegmentService. Selecting a segment in the list,
 * whose model is the service's list model, makes load copy that segment's state into the controls;
 * any control change calls apply, which writes all of the controls back to the service for the
 * selected segment. The _loading flag keeps the events raised by load from being applied back. The
 * up and down buttons reorder segments in the service and keep the moved segment selected. The
 * accurate-surface checkbox is one global flag, not per segment, and is only read and set from
 * outside.
 */
package raycaster.gui;

import gui.JColorChooseButton;
import gui.JTFSlider;
import gui.JTFSliderDouble;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jgridmaker.GMPanel;

import main.Segment;

import raycaster.SegmentNormalMerger;

/**
 * The "Segment Options" tab: which segments are rendered and in which order, and how the
 * selected one is drawn (surface, backplane, normals, contour). Edits go to the segment service.
 */
public final class SegmentOptionTab extends GMPanel {
	private static final long serialVersionUID = 1L;

	private final SegmentService _service;
	private final JList<Segment> _list;
	private final JCheckBox _active = new JCheckBox("render segment");
	private final JCheckBox _surface = new JCheckBox("surface rendering");
	private final JCheckBox _backplane = new JCheckBox("show backplane");
	private final JTFSliderDouble _opacity = new JTFSliderDouble(JSlider.HORIZONTAL, 0.0, 1.0, 0.0);
	private final JComboBox<SegmentNormalMerger> _merger = new JComboBox<SegmentNormalMerger>(SegmentNormalMerger.values());
	private final JTFSliderDouble _contour_thickness = new JTFSliderDouble(JSlider.HORIZONTAL, 0.0, 10.0, 1.0);
	private final JColorChooseButton _contour_color = new JColorChooseButton(Color.BLACK);
	private final JCheckBox _accurate = new JCheckBox("accurate surface detection");
	/** True while the controls are filled from the service, so their events are not applied. */
	private boolean _loading = false;

	public SegmentOptionTab(SegmentService service) {
		_service = service;
		_list = new JList<Segment>(service.get_segment_list_model());
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setCellRenderer(new SegmentCellRenderer(service));
		// Each selection change, including the reselection after up or down, refreshes the
		// controls from the service.
		_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				load();
			}
		});

		ActionListener apply = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		};
		PropertyChangeListener apply_pc = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				apply();
			}
		};
		_active.addActionListener(apply);
		_surface.addActionListener(apply);
		_backplane.addActionListener(apply);
		_merger.addActionListener(apply);
		// Sliders and the colour button report edits as property changes, the checkboxes and combo
		// as actions; both lead to the same apply.
		_opacity.addPropertyChangeListener(JTFSlider.JTF_CHANGE, apply_pc);
		_contour_thickness.addPropertyChangeListener(JTFSlider.JTF_CHANGE, apply_pc);
		_contour_color.addPropertyChangeListener(JColorChooseButton.SELECTED_COLOR, apply_pc);

		JButton up = new JButton("up");
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i = _list.getSelectedIndex();
				// Index 0 cannot move up and -1 means nothing is selected; both are ignored. After
				// the move the selection is set one row up so it follows the segment, which
				// triggers load.
				if (i > 0) {
					_service.move_segment_up(_list.getSelectedValue());
					_list.setSelectedIndex(i - 1);
				}
			}
		});
		JButton down = new JButton("down");
		down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i = _list.getSelectedIndex();
				// The check excludes no selection (-1) and the last row, which cannot move down.
				if (i >= 0 && i < _list.getModel().getSize() - 1) {
					_service.move_segment_down(_list.getSelectedValue());
					_list.setSelectedIndex(i + 1);
				}
			}
		});

		add("list", new JScrollPane(_list));
		add("up", up);
		add("down", down);
		add("_active", _active);
		add("_surface", _surface);
		add("_backplane", _backplane);
		add("_opacity", _opacity);
		add("_merger", _merger);
		add("_contour_thickness", _contour_thickness);
		add("_contour_color", _contour_color);
		add("_accurate", _accurate);
		// The list cell spans all nine rows of controls and takes the leftover space.
		set_layout(
			"<table width='100%' height='100%'>"
			+ "<tr><td width='40%' height='100%' rowspan='9' fill='both'>::list::</td>"
			+ "<td anchor='west'>::_active::</td><td></td></tr>"
			+ "<tr><td anchor='west'>::_surface::</td><td></td></tr>"
			+ "<tr><td anchor='east'>surface opacity:</td><td anchor='west'>::_opacity::</td></tr>"
			+ "<tr><td anchor='west'>::_backplane::</td><td></td></tr>"
			+ "<tr><td anchor='east'>normals:</td><td anchor='west'>::_merger::</td></tr>"
			+ "<tr><td anchor='east'>contour thickness:</td><td anchor='west'>::_contour_thickness::</td></tr>"
			+ "<tr><td anchor='east'>contour colour:</td><td anchor='west'>::_contour_color::</td></tr>"
			+ "<tr><td anchor='west'>::up::</td><td anchor='west'>::down::</td></tr>"
			+ "<tr><td anchor='west' colspan='2'>::_accurate::</td></tr>"
			+ "</table>");
		// Selecting the first row runs load through the selection listener, so the controls start
		// filled.
		_list.setSelectedIndex(0);
	}

	/**
	 * Neither shown by load nor written by apply; TransferFunctionTab reads it when building
	 * segment settings and sets it when restoring them.
	 */
	public boolean get_use_accurate_surface_detection() {
		return _accurate.isSelected();
	}

	public void set_use_accurate_surface_detection(boolean accurate) {
		_accurate.setSelected(accurate);
	}

	/** Shows the state of the selected segment. */
	void load() {
		Segment s = _list.getSelectedValue();
		boolean enabled = s != null;
		// The accurate-surface checkbox is not in this array, so it stays usable with no segment
		// selected.
		for (Component c : new Component[] {_active, _surface, _backplane, _opacity, _merger, _contour_thickness, _contour_color})
			c.setEnabled(enabled);
		// With no selection the controls are only disabled and keep the values of the segment
		// shown before.
		if (s == null)
			return;
		// Setting the combo's item fires its action listener, and the sliders and colour button
		// may fire property changes; the flag makes apply ignore them.
		_loading = true;
		_active.setSelected(_service.is_active(s));
		_surface.setSelected(_service.is_surface_rendering(s));
		_backplane.setSelected(_service.is_show_backplane(s));
		_opacity.setValue(_service.get_surface_opacity(s));
		_merger.setSelectedItem(_service.get_segment_normal_merger(s));
		_contour_thickness.setValue(_service.get_contour_thickness(s));
		_contour_color.setSelectedColor(_service.get_contour_color(s));
		_loading = false;
	}

	/**
	 * Writes every control, not only the one that changed, so the service matches the controls for
	 * the selected segment after each edit.
	 */
	private void apply() {
		Segment s = _list.getSelectedValue();
		if (_loading || s == null)
			return;
		// Activation is set only when it differs from the checkbox.
		if (_service.is_active(s) != _active.isSelected())
			_service.set_active(s, _active.isSelected());
		_service.set_contour_thickness(s, (float) _contour_thickness.getValue());
		_service.set_contour_color(s, _contour_color.getSelectedColor());
		_service.set_surface_rendering(s, _surface.isSelected());
		_service.set_show_backplane(s, _backplane.isSelected());
		_service.set_surface_opacity(s, (float) _opacity.getValue());
		_service.set_segment_normal_merger(s, (SegmentNormalMerger) _merger.getSelectedItem());
		// Repaints so the cell renderer greys or ungreys the segment after an activation change.
		_list.repaint();
	}

	/**
	 * Shows a segment by name in its colour; segments that are not rendered are greyed.
	 */
	static final class SegmentCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		private final SegmentService _service;

		SegmentCellRenderer(SegmentService service) {
			_service = service;
		}

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
			Segment s = (Segment) value;
			// Passing the name rather than the segment makes the default renderer show it as text,
			// and its selection colours are kept.
			super.getListCellRendererComponent(list, s.get_name(), index, selected, focus);
			// Color(int) takes the low 24 bits as RGB, so the swatch is always opaque.
			setIcon(new ColorIcon(new Color(s.get_color())));
			// A disabled label is drawn greyed, which marks segments that are not rendered.
			setEnabled(_service.is_active(s));
			return this;
		}
	}

	/** A small square in one colour. */
	static final class ColorIcon implements javax.swing.Icon {
		private final Color _color;

		ColorIcon(Color color) {
			_color = color;
		}

		public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {
			g.setColor(_color);
			g.fillRect(x, y, 12, 12);
			g.setColor(Color.GRAY);
			// drawRect covers width plus one pixels, so 11 outlines the 12 by 12 square exactly.
			g.drawRect(x, y, 11, 11);
		}

		public int getIconWidth() {
			return 12;
		}

		public int getIconHeight() {
			return 12;
		}
	}
}
