/*
 * Dialog for picking DICOM files in a directory tree and starting their load with the chosen
 * downscale settings. A chooser filtered to DICOM files, with a preview and a DICOM sort order,
 * sits between a path field and the downscale panel and load button. A listener on the chooser
 * keeps the path field, title and button in step with the selection. The button or a double click
 * hides the dialog and passes the selection to load, which configures a DICOMLoader and hands it
 * to the image stack.
 */
package loader;

import gui.filechooser.DICOMPreview;
import gui.filechooser.FileTreeChooser;
import gui.filechooser.tools.DICOMComparator;
import gui.filechooser.tools.FileSelectionModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import jgridmaker.GMPanel;

import main.Global;
import main.ImageStack;
import main.MasterControl;

import misc.dicom.DicomFileFilter;

public class OpenDICOMDialog extends OpenDialog
{
    private final FileTreeChooser _chooser;
    private final JButton _jb_load;
    private final JTextField _jtf_path;
    private static String DEF_TITLE = "Open DICOM Files";

    public OpenDICOMDialog(String dir_str, ImageStack is)
    {
        super(DEF_TITLE, is);
        
        setIconImage(Global.ICON_IMAGE);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Lets the anonymous listeners hide the dialog itself.
        final OpenDICOMDialog diag = this;
        
        GMPanel gmp = new GMPanel();
        
        _chooser = new FileTreeChooser(dir_str, new DicomFileFilter());
        _chooser.setAccessory(new DICOMPreview(_chooser));
        _chooser.getDirView().setComparator(DICOMComparator.getFileComparator());
        _chooser.setMultiSelectionEnabled(true);

        _chooser.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                String evt_name = evt.getPropertyName();
                if (evt_name.equals(FileSelectionModel.DIRECTORY_CHANGED_PROPERTY))
                    _jtf_path.setText(((File) evt.getNewValue()).getAbsolutePath());
                else if (evt_name.equals(FileSelectionModel.SELECTED_FILE_CHANGED_PROPERTY))
                {
                    // The title shows the current count, and the button is enabled only while at
                    // least one file is selected.
                    setTitle(DEF_TITLE + " (" + _chooser.getSelectedFiles().length + " files selected)");
                    _jb_load.setEnabled(_chooser.getSelectedFiles().length != 0);
                }
                // allows double click on file as action
                else if (evt_name.equals(FileSelectionModel.FILE_DOUBLE_CLICKED_PROPERTY))
                {
                    // The same steps as the load button: hide the dialog, then load the current
                    // selection.
                    diag.setVisible(false);
                    File files[] = _chooser.getSelectedFiles();
                    load(files);
                }
            }
        });

        _jtf_path = new JTextField(dir_str);
        _jtf_path.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String dir_str = _jtf_path.getText();
                File dir = new File(dir_str);
                // A path that does not exist is ignored without any message.
                if (dir.exists())
                {
                    //TODO: change directory
                    System.err.println("changing to "+dir_str+" not supported yet");
                }
            }
        });

        _jb_load = new JButton("Load DICOM Images");
        _jb_load.setToolTipText("Select several images or a single image to load all files of the "+
        		"series (in this directory)");
        // Starts disabled until the selection listener sees a file selected.
        _jb_load.setEnabled(false);
        _jb_load.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                diag.setVisible(false);
                File files[] = _chooser.getSelectedFiles();
                load(files);
            }
        });

        // Each key names a cell of the layout below, written there as ::key::; the button is
        // registered as "_jp_load", and the layout must use that key.
        gmp.add("_chooser", _chooser);
        gmp.add("_jp_load", _jb_load);
        gmp.add("_jtf_path", _jtf_path);
        gmp.add("downscale", super.build_downscale_panel());
        // Four rows: the chooser row takes 97% of the height and fills both ways; the path field,
        // downscale panel and button rows take 1% each.
        gmp.set_layout(
                        "<table width='100%' height='100%' cellpadding='2' margin='2' border='0'>" +
                        "  <tr height='1%'>" +
                        "    <td fill='both'>::_jtf_path::</td>" +
                        "  </tr>" +
                        "<tr height='97%'>" +
                        "    <td fill='both'>::_chooser::</td>" +
                        "  </tr>" +
                        "<tr height='1%'>" +
                        "    <td fill='horizontal'>::downscale::</td>" +
                        "  </tr>" +
                        "<tr height='1%'>" +
                        "    <td>::_jp_load::</td>" +
                        "  </tr>" +
                        "</table>"
        );

        setLayout(new BorderLayout());
        add(gmp, BorderLayout.CENTER);

        // Sizes the dialog to the preferred sizes of its contents.
        pack();
    }

    public void load(File[] files)
    {
        DICOMLoader loader;
        // One selected file uses the single-file DICOMLoader constructor, several files the array
        // constructor.
        if (files.length == 1)
            loader = new DICOMLoader(_is, files[0]);
            else loader = new DICOMLoader(_is, files);
        // The downscale factors and interpolation flag are the fields inherited from OpenDialog.
        loader.set_downscale_x(_downscale_x);
        loader.set_downscale_y(_downscale_y);
        loader.set_downscale_z(_downscale_z);
        loader.set_interpolate(_interpolate);
        MasterControl.get_is().load(loader);
    }
}
