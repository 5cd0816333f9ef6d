/*
 * Shows a chooser limited to .ypr project files and, when the user approves a file, hands it to
 * the global project returned by MasterControl to load.
 */
package loader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.ImageStack;
import main.MasterControl;
import main.Project;

public class OpenProjectDialog extends OpenDialog
{
  private final JFileChooser _chooser;

  public OpenProjectDialog(String path, ImageStack is)
  {
    super("Load Project", is);

    FileFilter filter = new FileNameExtensionFilter("YaDiV Project", "ypr");

    final JFrame dialog = this;
    _chooser = new JFileChooser(path);
    _chooser.setFileFilter(filter);
    // The chooser's own approve and cancel buttons are shown because this dialog adds no button of
    // its own.
    _chooser.setControlButtonsAreShown(true);
    _chooser.setMultiSelectionEnabled(false);
    _chooser.setAcceptAllFileFilterUsed(false);
    _chooser.addActionListener(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        // Cancel and any other command skip the load, but the window is hidden on every action.
        if(JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand()))
        {
          final File f = _chooser.getSelectedFile();
          final Project project = MasterControl.get_project();
          project.load_project(f);
        }
        dialog.setVisible(false);
      }

    });

    setLayout(new BorderLayout());
    add(_chooser, BorderLayout.CENTER);
    pack();
  }
}
