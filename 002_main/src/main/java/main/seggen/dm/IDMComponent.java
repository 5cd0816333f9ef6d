package main.seggen.dm;

import javax.swing.JPanel;

/**
 * A part of a deformable model (force, abort criterion, notification or surface adjuster) that
 * can be configured in the force editor and saved to a settings file. Components loaded from a
 * settings file need a public no-argument constructor.
 */
public interface IDMComponent {

	/** Panel with the component's own options, shown in the force editor */
	public JPanel getConfigGUI();

	/** Short title, used as checkbox text in the force editor */
	public String getConfigGUITitle();

	public String getName();

	public String getLongDescription();

	public String getHTMLHelp();

	/** Sets the options from a string made by saveToString */
	public void initFromString(String options);

	/** The options as a string (see SettingsConverter) */
	public String saveToString();
}
