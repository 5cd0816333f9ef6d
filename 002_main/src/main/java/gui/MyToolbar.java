/*
 * Builds a flat, non-floating, transparent horizontal toolbar whose buttons are added through its
 * add_* helpers. Each helper configures one button, records it in a list and adds it to the bar.
 * The recorded list is what setEnabled walks, so enabling or disabling the toolbar reaches every
 * button added through these helpers, and nothing added by other means.
 */
package gui;

import java.awt.Color;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import settings.JBoolOptionToggleButton;
import settings.Settings;
import settings.SettingsOwner;

public class MyToolbar extends JToolBar
{
	/**
	 * Holds every button created by the add_* methods, in the order they were added; setEnabled
	 * uses only this list.
	 */
	private final Vector<JComponent> _buttons = new Vector<JComponent>();
	

	/** Ctor */
	public
	MyToolbar()
	{
		setFloatable(false);
		setOrientation(JToolBar.HORIZONTAL);
		// An alpha of 0 makes the background fully transparent.
		setBackground(new Color(0,0,0,0));
		setBorderPainted(false);
		setBorder(null);
	}
	
	
	public JButton
	add_button (AbstractAction	aa,
			    final String	tooltip)
	{
		// A button built from an action takes its tooltip from SHORT_DESCRIPTION. Writing it into
		// the action also changes the action itself, so any other button sharing that action shows
		// the same tooltip.
		aa.putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
		
		final JButton jb = new JButton(aa);
		// Clearing the text leaves only the action's icon showing; otherwise the action's NAME
		// would appear beside it.
		jb.setText(null);
		jb.setMargin(new Insets(0,0,0,0));
		
		_buttons.add(jb);
		add(jb);
		
		return jb;
	}
	
	
	public JToggleButton
	add_toggle_button (AbstractAction	aa,
					   final String		tooltip,
					   final boolean	selected)
	{
		aa.putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
		
		final JToggleButton jtb = new JToggleButton(aa);
		jtb.setText(null);
		jtb.setMargin(new Insets(0,0,0,0));
		jtb.setSelected(selected);
		
		_buttons.add(jtb);
		add(jtb);

		return jtb;
	}
	
	
	public JToggleButton
	add_toggle_button (AbstractAction	aa,
					   final String		tooltip,
					   final boolean	selected,
					   final ButtonGroup bg)
	{
		aa.putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
		
		final JToggleButton jtb = new JToggleButton(aa);
		jtb.setText(null);
		jtb.setMargin(new Insets(0,0,0,0));
		jtb.setSelected(selected);
		
		// The group keeps at most one of its buttons selected, so selecting this one deselects the
		// others.
		bg.add(jtb);
		
		_buttons.add(jtb);
		add(jtb);
		
		return jtb;
	}
	
	
	public JBoolOptionToggleButton
	add_bool_option_toggle_button (final SettingsOwner	owner,
								   final String			option_enum,
								   final Icon			icon)
	{
		final JBoolOptionToggleButton jtb =
			new JBoolOptionToggleButton(owner, option_enum, icon);
		// The initial selection is read from the stored boolean option; the Class-based overload
		// below does not set it.
		jtb.setSelected(Settings.get_bool_option(owner, option_enum));
		
		_buttons.add(jtb);
		add(jtb);
		
		return jtb;
	}
	
	
	public JBoolOptionToggleButton
	add_bool_option_toggle_button (final Class<?>	owner_class,
								   final String 	option_enum,
								   final Icon		icon)
	{
		final JBoolOptionToggleButton jtb =
			new JBoolOptionToggleButton(owner_class, option_enum, icon);
		
		_buttons.add(jtb);
		add(jtb);
		
		return jtb;
	}
	
	
	/*
	 * Override superclass.
	 * 
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	@Override
	public void
	setEnabled (final boolean flag)
	{
		// Super is not called, so only the listed buttons change state, not the toolbar itself.
		final Iterator<JComponent> jci = _buttons.iterator();
		
		while (jci.hasNext()) {
			jci.next().setEnabled(flag);
		}
	}
} // class MyToolbar
