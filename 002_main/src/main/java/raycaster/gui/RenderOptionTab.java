/*
 * Builds the render tool's filter controls and ties its other controls straight to tool and view
 * options. The filter combo and the two cubic fields are read and written only through
 * get_filter_settings and set_filter_settings, which turn them into a FilterSettings and back; the
 * other controls are not part of those settings. Choosing a filter type enables the b and c fields
 * only for CUBIC.
 */
package raycaster.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;

import jgridmaker.GMPanel;

import main.tools.ToolRayCasting;
import main.view3d.Viewport3d;

import misc.grid.filter.FilterType;

import raycaster.settings.FilterSettings;

import settings.JBoolOptionCheckbox;
import settings.JColorOption;
import settings.JDoubleOptionTextfield;
import settings.JEnumOptionComboBox;

/**
 * The "Control" tab: the filter that samples the volume (with b and c of the cubic filter) and
 * the tool's quality and output options.
 */
public final class RenderOptionTab extends GMPanel {
	private static final long serialVersionUID = 1L;

	private final JComboBox<FilterType> _filter_type = new JComboBox<FilterType>(FilterType.values());
	/**
	 * Both cubic parameters start at one third.
	 */
	private final JFormattedTextField _cubic_b = number_field(1f / 3);
	private final JFormattedTextField _cubic_c = number_field(1f / 3);

	public RenderOptionTab(ToolRayCasting tool) {
		// The type is selected before the listener exists, so the explicit update_cubic_fields
		// call below is what disables the cubic fields at start.
		_filter_type.setSelectedItem(FilterType.TRILINEAR);
		_filter_type.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update_cubic_fields();
			}
		});
		update_cubic_fields();

		// Each name given to add appears as ::name:: in the layout string, which places that
		// component; renaming one requires renaming the other.
		add("_filter_type", _filter_type);
		add("_cubic_b", _cubic_b);
		add("_cubic_c", _cubic_c);
		add("sampling", new JDoubleOptionTextfield(tool, ToolRayCasting.OPT_SAMPLING_RATE, 6));
		add("ray_term", new JDoubleOptionTextfield(tool, ToolRayCasting.OPT_RAY_TERM, 6));
		add("octree", new JBoolOptionCheckbox(tool, ToolRayCasting.OPT_USE_OCTREE));
		add("caching", new JEnumOptionComboBox(ToolRayCasting.class, ToolRayCasting.OPT_GRADIENT_CACHING));
		add("bg_color", new JColorOption(Viewport3d.class, Viewport3d.OPT_BG_COLOR));
		add("auto_save", new JBoolOptionCheckbox(tool, ToolRayCasting.OPT_AUTO_SAVE));
		add("tr2d", new JBoolOptionCheckbox(tool, ToolRayCasting.OPT_UPDATE_TR2D));
		add("tr3d", new JBoolOptionCheckbox(tool, ToolRayCasting.OPT_UPDATE_TR3D));
		set_layout(
			"<table>"
			+ "<tr><td anchor='east'>filter:</td><td anchor='west'>::_filter_type::</td></tr>"
			+ "<tr><td anchor='east'>cubic b:</td><td anchor='west'>::_cubic_b::</td></tr>"
			+ "<tr><td anchor='east'>cubic c:</td><td anchor='west'>::_cubic_c::</td></tr>"
			+ "<tr><td anchor='east'>samples per voxel:</td><td anchor='west'>::sampling::</td></tr>"
			+ "<tr><td anchor='east'>ray termination:</td><td anchor='west'>::ray_term::</td></tr>"
			+ "<tr><td anchor='east'>gradient caching:</td><td anchor='west'>::caching::</td></tr>"
			+ "<tr><td anchor='east'>background:</td><td anchor='west'>::bg_color::</td></tr>"
			+ "<tr><td></td><td anchor='west'>::octree::</td></tr>"
			+ "<tr><td></td><td anchor='west'>::auto_save::</td></tr>"
			+ "<tr><td></td><td anchor='west'>::tr2d::</td></tr>"
			+ "<tr><td></td><td anchor='west'>::tr3d::</td></tr>"
			+ "</table>");
	}

	private static JFormattedTextField number_field(float value) {
		// Locale.ROOT makes the fields read and show a decimal point whatever the user's locale
		// is.
		JFormattedTextField f = new JFormattedTextField(NumberFormat.getNumberInstance(Locale.ROOT));
		f.setColumns(6);
		f.setValue(Float.valueOf(value));
		return f;
	}

	private void update_cubic_fields() {
		boolean cubic = _filter_type.getSelectedItem() == FilterType.CUBIC;
		_cubic_b.setEnabled(cubic);
		_cubic_c.setEnabled(cubic);
	}

	/**
	 * Returns a new settings object on each call. b and c are attached only for CUBIC, so other
	 * filter types carry no options even if the fields hold values. The field values are read as
	 * Number because a parsed edit need not stay a Float.
	 */
	public FilterSettings get_filter_settings() {
		FilterType type = (FilterType) _filter_type.getSelectedItem();
		FilterSettings fs = new FilterSettings(type);
		if (type == FilterType.CUBIC)
			fs.set_filter_options(new FilterSettings.CubicFilterSettings(
					((Number) _cubic_b.getValue()).floatValue(), ((Number) _cubic_c.getValue()).floatValue()));
		return fs;
	}

	/**
	 * Null leaves the controls as they are. Selecting the type fires the combo's listener, so the
	 * cubic fields' enabled state follows it; settings without cubic options leave b and c at
	 * their previous values.
	 */
	public void set_filter_settings(FilterSettings fs) {
		if (fs == null)
			return;
		_filter_type.setSelectedItem(fs.get_filter_type());
		if (fs.get_filter_options() instanceof FilterSettings.CubicFilterSettings) {
			FilterSettings.CubicFilterSettings c = (FilterSettings.CubicFilterSettings) fs.get_filter_options();
			_cubic_b.setValue(Float.valueOf(c.get_b()));
			_cubic_c.setValue(Float.valueOf(c.get_c()));
		}
	}
}
