// Stand-in written for this project, replacing the outside library jgridmaker (only the members
// the project calls): a JPanel whose children are registered by name and then placed by an
// HTML-table layout string (see JGridMaker for the layout language).
package jgridmaker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A JPanel that places named children by an HTML-table layout string.
 * <p>
 * {@link #add(String, JComponent)} only registers a child; it becomes visible when
 * {@link #set_layout(String)} places it (children that the layout does not name are left out).
 * Without set_layout the panel is a plain JPanel: setLayout, add(Component), add(Component, Object)
 * and the rest keep their JPanel behaviour.
 */
public class GMPanel extends JPanel
{
	private final Map<String, JComponent> _named = new LinkedHashMap<String, JComponent>();

	public GMPanel()
	{
		super();
	}

	/** Registers c under name, for a ::name:: cell of a later set_layout. */
	public void add(String name, JComponent c)
	{
		_named.put(name, c);
	}

	/** Replaces the panel's children by the named children placed by the layout string. */
	public void set_layout(String layout)
	{
		JGridMaker.make_grid(this, layout, _named);
	}

	/** The named children that disabling the panel turned off; enabling turns on only these. */
	private final List<JComponent> _turned_off = new ArrayList<JComponent>();

	/**
	 * Enables or disables the panel with its children registered by name: disabling turns off the
	 * enabled ones, enabling turns those back on, so a child its owner disabled stays disabled.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		boolean was = isEnabled();
		super.setEnabled(enabled);
		if (_named == null || was == enabled) // called from a super constructor, or no change
			return;
		if (!enabled) {
			for (JComponent c : _named.values())
				if (c != null && c.isEnabled()) {
					c.setEnabled(false);
					_turned_off.add(c);
				}
		}
		else {
			for (JComponent c : _turned_off)
				c.setEnabled(true);
			_turned_off.clear();
		}
	}
}
