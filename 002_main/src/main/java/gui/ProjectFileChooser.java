/*
 * Provides the file chooser for project files (.ypr), with a side panel for a project's name and
 * description. In open mode the panel is read-only. As the selection changes, a listener loads the
 * selected file into a new Project and shows its name and description, or "---" if init rejects
 * it. In save mode the panel is editable and pre-filled from the current project. After the dialog
 * returns, callers read the typed values back with get_project_name and get_project_descr.
 */
package gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Project;
import main.YaDiV;

import settings.Settings;

public class ProjectFileChooser extends JFileChooser
{
	/**
	 * Side panel laid out by GMPanel; the ::name:: placeholders in the layout string refer to the
	 * keys passed to add.
	 */
	private class ProjectDialogAccessory extends GMPanel
	{
		private JTextField _jtif_name = new JTextField(20);
		
		private JTextArea _jta_descr = new JTextArea("", 5, 20);
		

		public ProjectDialogAccessory()
		{
			add("_jtif_name", _jtif_name);
			add("_jta_descr", _jta_descr);
			
			set_layout
			("<table width='100%' height='100%' cellpadding='2' margin='10' border='0'>" +
			 "  <tr>" +
			 "    <td anchor='west'>Project Name</td>" +
			 "  </tr><tr>" +
			 "    <td anchor='west'>::_jtif_name::</td>" +
			 "  </tr><tr>" +
			 "    <td anchor='west'>Description (Optional)</td>" +
			 "  </tr><tr>" +
			 "    <td anchor='west'>::_jta_descr::</td>" +
			 "  </tr>" +
			 "</table>");
		}
		
		
		/**
		 * Lets the fields be typed into when saving; when opening they only show values.
		 */
		public void
		set_editable (final boolean edit)
		{
			_jtif_name.setEditable(edit);
			_jta_descr.setEditable(edit);
		}
		
		
		public String
		get_project_name()
		{
			return _jtif_name.getText();
		}
		
		
		public String
		get_project_descr()
		{
			return _jta_descr.getText();
		}
		
		
		public void
		set_project_name (final String text)
		{
			_jtif_name.setText(text);
		}
		
		
		public void
		set_project_descr (final String text)
		{
			_jta_descr.setText(text);
		}
	}
	

	private final ProjectDialogAccessory _pda = new ProjectDialogAccessory();
	
	/** Ctor #0 */
	public
	ProjectFileChooser()
	{
		// Set default file save/load dir from Settings
		String def_dir_name = Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_DIR);
		// If the stored default directory does not exist, the chooser keeps its own starting
		// directory.
		File f_def_dir = new File(def_dir_name);
		if (f_def_dir.exists()) {
			setCurrentDirectory(f_def_dir);
		}

		final ProjectFileChooser chooser = this;
		
		addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void
			propertyChange (final PropertyChangeEvent evt)
			{
				String evt_name = evt.getPropertyName();
				
				if (evt_name.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY))
				{
				}
				else if (evt_name.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))
				{
					// A fresh Project is built on each selection change, so the fields shown
					// belong only to the file just selected.
					Project p = new Project();

					final File f = chooser.getSelectedFile();
					// A cleared selection (null), a missing path or a directory leaves the panel
					// showing whatever it showed before.
					if (f != null && f.exists() && f.isFile())
					{
						final boolean valid = p.init(f);
						
						if (valid) {
							_pda.set_project_name(p.get_name());
							_pda.set_project_descr(p.get_descr());
						}
						else {
							_pda.set_project_name("---");
							_pda.set_project_descr("---");
						}
					}
				}
			}
		});
		
		setMultiSelectionEnabled(false);
		
		setFileFilter(new FileNameExtensionFilter("YaDiV Project Files", "ypr"));
		
		setAccessory(_pda);
	}
	
	
	/*
	 * Overrides super-class.
	 * 
	 * @see javax.swing.JFileChooser#showSaveDialog(java.awt.Component)
	 */
	@Override
	public int
	showSaveDialog (final Component parent)
	{
		_pda.set_editable(true);
		
		final Project p = MasterControl.get_project();
		// The file name and fields are pre-filled only when the current project's state is
		// non-zero; otherwise they keep their earlier contents.
		if (p.get_state() != 0) {
			String file_name = p.get_file_name();
			
			setSelectedFile(new File(file_name));
			
			// set name & descr
			_pda.set_project_name(p.get_name());
			_pda.set_project_descr(p.get_descr());
		}
		
		return super.showSaveDialog(parent);
	} // showSaveDialog()


	/*
	 * Override
	 * 
	 * @see javax.swing.JFileChooser#showOpenDialog(java.awt.Component)
	 */
	@Override
	public int
	showOpenDialog (final Component parent)
	{
		// The dashes stay until the listener loads a selected file.
		_pda.set_editable(false);
		
		_pda.set_project_name("---");
		_pda.set_project_descr("---");
		
		return super.showOpenDialog(parent);
	}
	
	
	/**
	 * Returns the panel's current text, so after a save dialog this is whatever the user typed or
	 * left in place.
	 */
	public String
	get_project_name()
	{
		return _pda.get_project_name();
	}
	
	
	public String
	get_project_descr()
	{
		return _pda.get_project_descr();
	}
	
} // class ProjectFileChooser
