/*
 * Builds the Save Project window: a chooser limited to .ypr files with its own buttons hidden, a
 * name field, a description area and a Save button. A GMPanel lays these out from an HTML-like
 * grid. For a project that is not empty, the fields start from its current file, name and
 * description.
 */
package loader;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import jgridmaker.GMPanel;

import main.Project;

public class SaveProjectDialog extends JFrame {

	/** Select file */
	private final JFileChooser  _chooser;
	/** Name of the project */
	private final JTextField    _jtif_name;
	/** Description */
	private final JTextArea     _jta_descr;
	/** Save */
	private final JButton       _jb_do_it;
	
	public SaveProjectDialog(Project project) {
		super("Save Project");
		
		FileFilter filter = new FileNameExtensionFilter("YaDiV Project", "ypr");
		_chooser = new JFileChooser();
		_chooser.setFileFilter(filter);
		// With the chooser's buttons hidden and the all-files filter off, the separate Save button
		// and the .ypr filter are the only options shown.
		_chooser.setControlButtonsAreShown(false);
		_chooser.setMultiSelectionEnabled(false);
		_chooser.setAcceptAllFileFilterUsed(false);
		
		_jtif_name = new JTextField(40);
		_jta_descr = new JTextArea("", 5, 40);
		_jb_do_it = new JButton("Save");

		// For any state other than empty, the file, name and description are prefilled from the
		// project.
		if (project.get_state() != Project.STATE_EMPTY ) {
			String file_name = project.get_file_name();
			_chooser.setSelectedFile(new File(file_name));
			_jtif_name.setText(project.get_name());
			_jta_descr.setText(project.get_descr());
		}
		
		GMPanel gmp = new GMPanel();

		gmp.add("_chooser", _chooser);
		gmp.add("_jtif_name", _jtif_name);
		gmp.add("_jta_descr", _jta_descr);
		gmp.add("_jb_do_it", _jb_do_it);

		// Each ::key:: placeholder must exactly match a name registered with gmp.add above. Rows
		// stack chooser, name label, name field, description label, description and button.
		String grid = 
				"<table width='100%' height='100%' cellpadding='2' " +
				"margin='10' " +
				"border='0'>" +


				"  <tr>    <td>::_chooser::</td>  </tr>"+

				"<tr>    <td>Project Name</td>  </tr>"+
				"<tr>    <td>::_jtif_name::</td>  </tr>"+

				"<tr>    <td>Description (Optional)</td>  </tr>"+
				"<tr>    <td>::_jta_descr::</td>  </tr>"+

				"<tr>    <td>::_jb_do_it::</td>  </tr>"+

				"</table>";

		gmp.set_layout(grid);

                setLayout(new BorderLayout());
                add(gmp, BorderLayout.CENTER);
		pack();
	}
}
