/*
 * Lets the user pick one .rek file, previews it through an OpenREKAccessor attached to the
 * chooser, and on Import hands the file to a REKLoader that the ImageStack loads with the chosen
 * downscale factors and interpolation flag. The chooser's own buttons are hidden, so the Import
 * button, enabled only while a file is selected, is the single way to start loading.
 */
package loader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import jgridmaker.GMPanel;

import main.ImageStack;

/**
 * This class provides a dialog which allows to import a volume in the Fraunhofer raw volume
 * format (.REK). The dialog allows the user to specify the down scale factors for each
 * direction and whether to interpolate.
 */
public class OpenREKDialog extends OpenDialog
{
  /* UI-Components */
  private final JFileChooser _chooser;
  private final JButton _jp_import;

  public OpenREKDialog(String dir_str, ImageStack is)
  {
    super("Import Fraunhofer Raw Volume Format (.REK)", is);
    FileNameExtensionFilter filter = new FileNameExtensionFilter("Fraunhofer Raw Volume", "rek");

    final OpenREKDialog dialog = this;

    _jp_import = new JButton("Import");
    _jp_import.setEnabled(false);
    // The listener reads _chooser, which is assigned further down; it runs only when the button is
    // clicked after construction.
    _jp_import.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The dialog is hidden before the load is started.
        dialog.setVisible(false);

        File f = _chooser.getSelectedFile();
        REKLoader loader = new REKLoader(_is, f);
        // Factors are 1, 2 or 4 per axis, set by the inherited combo boxes.
        loader.set_downscale_x(_downscale_x);
        loader.set_downscale_y(_downscale_y);
        loader.set_downscale_z(_downscale_z);
        loader.set_interpolate(_interpolate);
        _is.load(loader);
      }
    });

    OpenREKAccessor preview = new OpenREKAccessor();
    _chooser = new JFileChooser(dir_str);
    _chooser.setFileFilter(filter);
    _chooser.setControlButtonsAreShown(false);
    _chooser.setMultiSelectionEnabled(false);
    _chooser.setAcceptAllFileFilterUsed(false);
    _chooser.setAccessory(preview);
    _chooser.addPropertyChangeListener(preview);
    _chooser.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        String evt_name = evt.getPropertyName();

        // Import is enabled exactly while a file is selected and disabled again when the selection
        // is cleared.
        if (evt_name.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))
        {
          //handle files changed
          _jp_import.setEnabled(_chooser.getSelectedFile() != null);
        }
      }
    });



    GMPanel gmp = new GMPanel();

    gmp.add("_chooser",    _chooser);
    gmp.add("_jp_import",  _jp_import);
    // Builds a fresh set of downscale combo boxes that write this dialog's inherited fields.
    gmp.add("downscale",   super.build_downscale_panel());
    gmp.set_layout(
      "<table width='100%' height='100%' cellpadding='2' margin='10' border='0'>" +
      "  <tr>" +
      "    <td fill='both'>::_chooser::</td>" +
      "  </tr>" +
      "<tr>" +
      "    <td fill='horizontal'>::downscale::</td>" +
      "  </tr>" +
      "<tr>" +
      "    <td>::_jp_import::</td>" +
      "  </tr>" +
      "</table>"
    );


    setLayout(new BorderLayout());
    add(gmp, BorderLayout.CENTER);


    pack();
  }
}
