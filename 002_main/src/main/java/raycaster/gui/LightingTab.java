/*
 * Swing form for editing lighting parameters, laid out by GMPanel from named components and an
 * HTML-like table whose ::name:: cells refer to the names given to add. set_lighting_settings
 * copies a LightingSettings into the widgets, and get_lighting_settings builds a new one from
 * them. The gradient caching method has no widget here: it is written to and read back from the
 * ToolRayCasting class option in Settings.
 */
package raycaster.gui;

import gui.JTFSliderDouble;

import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.text.NumberFormatter;
import javax.vecmath.Vector3f;

import jgridmaker.GMPanel;

import main.tools.ToolRayCasting;

import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

import raycaster.settings.GradientSettings;
import raycaster.settings.LightingSettings;

import settings.Settings;

public final class LightingTab extends GMPanel
{
    private final JCheckBox _enable_box = new JCheckBox();
    private final JTFSliderDouble _ambient_slider;
    private final JTFSliderDouble _diffuse_slider;
    private final JTFSliderDouble _specular_slider;

    private final JFormattedTextField _specular_exponent;
    private final JFormattedTextField _dir_x;
    private final JFormattedTextField _dir_y;
    private final JFormattedTextField _dir_z;
    private final JComboBox<GradientFunctionType> _gradient_selector;
    
    public LightingTab()
    {
	_enable_box.setSelected(true);
	// Ambient, diffuse and specular coefficients range from 0 to 1. get_lighting_settings narrows
	// their double values to float.
	_ambient_slider = new JTFSliderDouble(0.0, 1.0, 0.0); 
	_diffuse_slider = new JTFSliderDouble(0.0, 1.0, 0.0); 
	_specular_slider = new JTFSliderDouble(0.0, 1.0, 0.0); 
	
	NumberFormatter specular_exponent_formatter = new NumberFormatter(
		NumberFormat.getNumberInstance());
	// The formatter restricts the specular exponent to the range 1 to 500.
	specular_exponent_formatter.setMinimum(new Double(1));
	specular_exponent_formatter.setMaximum(new Double(500));
	_specular_exponent = new JFormattedTextField(specular_exponent_formatter);
	_specular_exponent.setColumns(6);

	// direction:
	NumberFormatter dir_formatter = new NumberFormatter(
			NumberFormat.getNumberInstance());
	// -Double.MAX_VALUE is the most negative finite double, so the direction fields accept any
	// finite value. All three fields share this one formatter.
	dir_formatter.setMinimum(new Double(-Double.MAX_VALUE));
	dir_formatter.setMaximum(new Double(Double.MAX_VALUE));
	_dir_x = new JFormattedTextField(dir_formatter);
	_dir_x.setColumns(6);
	_dir_y = new JFormattedTextField(dir_formatter);
	_dir_y.setColumns(6);
	_dir_z = new JFormattedTextField(dir_formatter);
	_dir_z.setColumns(6);

	_gradient_selector = new JComboBox<GradientFunctionType>(
		GradientFunctionType.values());
	
	// Fills the widgets from a new LightingSettings with lighting switched on, matching the
	// checkbox just selected. This also writes that object's caching method into the class option.
	LightingSettings lighting_settings = new LightingSettings();
	if (_enable_box.isSelected())
	{
	    lighting_settings.set_use_lighting(true);
	}
	set_lighting_settings(lighting_settings);
	
	JPanel dir_panel = new JPanel();
	dir_panel.add(_dir_x);
	dir_panel.add(_dir_y);
	dir_panel.add(_dir_z);

	// layout
	add("_enable_box", _enable_box);
	add("_ambient_slider", _ambient_slider);
	add("_diffuse_slider", _diffuse_slider);
	add("_specular_slider", _specular_slider);
	add("_specular_exponent", _specular_exponent);
	add("_dir_x", _dir_x);
	add("_dir_y", _dir_y);
	add("_dir_z", _dir_z);
	add("dir_panel", dir_panel);
	add("_gradient_selector", _gradient_selector);

	// Each ::name:: marker places the component registered under that name, so the names must
	// match the add calls above. dir_panel puts the three direction fields in one cell.
	set_layout(
		"<table>" +
		"  <tr>" + 
		"    <td anchor='east'>enable lighting</td>" + 
		"    <td anchor='west'>::_enable_box::</td>" +
		"  </tr>" +
		"<tr>" + 
		"    <td anchor='east'>ambient coefficient</td>" + 
		"    <td anchor='west'>::_ambient_slider::</td>" +
		"  </tr>" +
		"<tr>" + 
		"    <td anchor='east'>diffuse coefficient</td>" + 
		"    <td anchor='west'>::_diffuse_slider::</td>" + 
		"    <td anchor='east'></td>" +
		"    <td anchor='west'></td>" +
		"  </tr>" +
		"<tr>" + 
		"    <td anchor='east'>specular coefficient</td>" + 
		"    <td anchor='west'>::_specular_slider::</td>" +
		"  </tr>" +
		"<tr>" + 
		"    <td anchor='east'>specular exponent</td>" + 
		"    <td anchor='west'>::_specular_exponent::</td>" +
		"  </tr>" +
		"<tr>" +
		"    <td anchor='east'>light direction</td>" +
		"    <td anchor='west'>::dir_panel::</td>" +
		"  </tr>" +
		"  <tr>" + 
		"    <td anchor='east'>gradient function</td>" + 
		"    <td anchor='west'>::_gradient_selector::</td>" +
		"  </tr>" +
		"</table>");
    }

    public LightingSettings get_lighting_settings()
    {
    	float ambient = (float)_ambient_slider.getValue();
    	float diffuse = (float)_diffuse_slider.getValue(); 
    	float specular = (float)_specular_slider.getValue();
    	
		LightingSettings settings = new LightingSettings();
		settings.set_use_lighting(_enable_box.isSelected());
		settings.set_ambient(ambient);
		settings.set_diffuse(diffuse);
		settings.set_specular(specular);
		// The casts to Double rely on the field values being Double, as set_lighting_settings
		// stores them.
		settings.set_specular_exponent(((Double) _specular_exponent.getValue()).floatValue());
	
		settings.set_light_direction(new Vector3f(
			((Double) _dir_x.getValue()).floatValue(),
			((Double) _dir_y.getValue()).floatValue(),
			((Double) _dir_z.getValue()).floatValue()));
	
		// The gradient type comes from the combo box, but the caching method comes from the
		// class-level option that set_lighting_settings writes.
		settings.set_gradient_settings(new GradientSettings(
			(GradientFunctionType) _gradient_selector.getSelectedItem(),
			(GradientCachingMethod) Settings.get_enum_option(ToolRayCasting.class, ToolRayCasting.OPT_GRADIENT_CACHING)));

		return settings;
    }

    public void set_lighting_settings(LightingSettings lighting_settings)
    {
    	_enable_box.setSelected(lighting_settings.get_use_lighting());
    	_ambient_slider.setValue(lighting_settings.get_ambient());
    	_diffuse_slider.setValue(lighting_settings.get_diffuse());
    	_specular_slider.setValue(lighting_settings.get_specular());
    	_specular_exponent.setValue(new Double(lighting_settings.get_specular_exponent()));

		Vector3f light_dir = lighting_settings.get_light_direction();
		_dir_x.setValue(new Double(light_dir.x));
		_dir_y.setValue(new Double(light_dir.y));
		_dir_z.setValue(new Double(light_dir.z));
	
		_gradient_selector.setSelectedItem(lighting_settings
			.get_gradient_settings().get_type());
		
		GradientSettings gradient_settings = lighting_settings.get_gradient_settings();
		// Stores the caching method in the class-level option rather than in a widget, where
		// get_lighting_settings reads it back.
		Settings.set_class_enum_option(ToolRayCasting.class, ToolRayCasting.OPT_GRADIENT_CACHING, gradient_settings.get_caching_method());
    }
}
