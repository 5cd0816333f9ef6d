/*
 * Lets the user pick a set of image files together with voxel spacing, circular-crop settings and
 * per-axis downscale factors, then hands everything to an ImagesLoader that the ImageStack loads.
 * The embedded JFileChooser has its own buttons hidden; an OpenImagesAccessor listens to it to
 * preview the focused file, and a second listener enables Import only while at least one file is
 * selected. Spacing and crop values sit in option fields tied to the Settings keys registered by
 * the static constants. Pressing Import hides the dialog, reads the current field values plus the
 * inherited downscale and interpolation fields, and calls _is.load.
 */
package loader;

import gui.filechooser.tools.ReadableImageFilter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import jgridmaker.GMPanel;

import main.Global;
import main.ImageStack;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTextfield;
import settings.JIntegerOptionTextfield;
import settings.Settings;

/**
 * This class provides a dialog which allows to import an image stack. The dialog allows the
 * user to specify the spacing within the images (in xy direction), the spacing between the
 * images (in z direction), and the down scale factors for each direction.
 */
public final class OpenImagesDialog extends OpenDialog
{
  /**
   * Each register call returns the key string later passed to the option widgets; defaults are 0.1
   * for all spacings, crop disabled and a border of 0 pixels.
   */
  public static final String OPT_X_SPACING      = Settings.register_double_opt(OpenImagesDialog.class, "x-spacing", "Spacing between two voxels in x direction", 0.1);
  public static final String OPT_Y_SPACING      = Settings.register_double_opt(OpenImagesDialog.class, "y-spacing", "Spacing between two voxels in y direction", 0.1);
  public static final String OPT_Z_SPACING      = Settings.register_double_opt(OpenImagesDialog.class, "z-spacing", "Spacing between two voxels in z direction", 0.1);
  public static final String OPT_CROP           = Settings.register_bool_opt(OpenImagesDialog.class, "crop", "Enables or disables circular cropping per image", false);
  public static final String OPT_CROP_BORDER    = Settings.register_int_opt(OpenImagesDialog.class, "crop border", "Crop border in pixels", 0);


  /* UI-Components */
  private final JDoubleOptionTextfield  _jdotf_sp_x;
  private final JDoubleOptionTextfield  _jdotf_sp_y;
  private final JDoubleOptionTextfield  _jdotf_sp_z;
  private final JIntegerOptionTextfield _jiotf_crop_border;
  private final JBoolOptionCheckbox     _jbocb_circular_crop;
  private final JButton                 _jp_import;
  private final JFileChooser            _chooser;



  public OpenImagesDialog(String dir_str, ImageStack is)
  {
    super("Import Set of Images", is);
    
    setIconImage(Global.ICON_IMAGE);

    // Kept so the anonymous listeners can hide this dialog, since this inside them refers to the
    // listener.
    final OpenImagesDialog diag = this;
    GMPanel gmp = new GMPanel();
    OpenImagesAccessor preview = new OpenImagesAccessor();

    ReadableImageFilter filter = new ReadableImageFilter();
    // Directories stay visible so the user can navigate into folders while only readable image
    // files are offered.
    filter.allowDirectories(true);

    _chooser  = new JFileChooser(dir_str);
    _chooser.setAccessory(preview);
    _chooser.addPropertyChangeListener(preview);
    _chooser.setFileFilter(filter);
    // With the chooser's own buttons hidden, the Import button below is the only way to start
    // loading.
    _chooser.setControlButtonsAreShown(false);
    // Multi-selection lets a whole image series be imported at once; the preview still follows the
    // single focused file.
    _chooser.setMultiSelectionEnabled(true);
    _chooser.setAcceptAllFileFilterUsed(false);
    // Enables Import exactly when the selection holds at least one file; the listener reads
    // _jp_import only when an event fires, after the constructor has assigned it.
    _chooser.addPropertyChangeListener(new PropertyChangeListener(){
      public void propertyChange(PropertyChangeEvent evt)
      {
        String evt_name = evt.getPropertyName();
        if(evt_name.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY))
        {
          // directory changes need no action
        }
        else if(evt_name.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY))
        {
          //handle files changed
          _jp_import.setEnabled(_chooser.getSelectedFiles().length != 0);
        }
      }
    });

    // Shows between 0 and 8 fraction digits, so 0.1 displays as 0.1 and 0.000125 keeps all its
    // digits; separators follow the default locale.
    NumberFormat format = NumberFormat.getNumberInstance();
    format.setMinimumFractionDigits(0);
    format.setMaximumFractionDigits(8);

    _jdotf_sp_x = new JDoubleOptionTextfield(OpenImagesDialog.class, OPT_X_SPACING, 8, format);
    _jdotf_sp_y = new JDoubleOptionTextfield(OpenImagesDialog.class, OPT_Y_SPACING, 8, format);
    _jdotf_sp_z = new JDoubleOptionTextfield(OpenImagesDialog.class, OPT_Z_SPACING, 8, format);

    _jbocb_circular_crop = new JBoolOptionCheckbox(OpenImagesDialog.class, OPT_CROP);
    // The listener refers to _jiotf_crop_border, which is assigned a few lines later; it runs only
    // when the user toggles the checkbox.
    _jbocb_circular_crop.addItemListener(new ItemListener(){
      public void itemStateChanged(ItemEvent e)
      {
        _jiotf_crop_border.setEnabled(_jbocb_circular_crop.isSelected());
      }
    });
    _jiotf_crop_border   = new JIntegerOptionTextfield(OpenImagesDialog.class, OPT_CROP_BORDER, 8);
    // The item listener reacts only to later toggles, so the border field's initial enabled state
    // is copied from the checkbox's stored value here.
    _jiotf_crop_border.setEnabled(_jbocb_circular_crop.isSelected());
    _jiotf_crop_border.setColumns(3);

    _jp_import = new JButton("Import");
    // Starts disabled because the chooser has no selection yet.
    _jp_import.setEnabled(false);
    _jp_import.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        // The dialog is hidden before the load is started, so its fields are read while it is
        // invisible.
        diag.setVisible(false);

        double[] spacing = new double[3];
        // The option fields return their values as Number, which are widened to double; index 0,
        // 1, 2 hold x, y and z.
        spacing[0] = ((Number)_jdotf_sp_x.getValue()).doubleValue();
        spacing[1] = ((Number)_jdotf_sp_y.getValue()).doubleValue();
        spacing[2] = ((Number)_jdotf_sp_z.getValue()).doubleValue();
        // The border is read even when cropping is off; the loader receives the checkbox state
        // separately to decide whether it applies.
        int crop_border = ((Number)_jiotf_crop_border.getValue()).intValue();

        // Files are passed in the order the chooser reports them.
        File[] files = _chooser.getSelectedFiles();
        ImagesLoader loader = new ImagesLoader(_is, files, spacing, _jbocb_circular_crop.isSelected(), crop_border);
        // These factors come from the inherited combo boxes and are 1, 2 or 4, meaning 100%, 50%
        // or 25% per axis.
        loader.set_downscale_x(_downscale_x);
        loader.set_downscale_y(_downscale_y);
        loader.set_downscale_z(_downscale_z);
        loader.set_interpolate(_interpolate);
        _is.load(loader);
      }
    });

    GMPanel gmp_spacing = new GMPanel();
    gmp_spacing.add("sp_x", _jdotf_sp_x);
    gmp_spacing.add("sp_y", _jdotf_sp_y);
    gmp_spacing.add("sp_z", _jdotf_sp_z);
    gmp_spacing.set_layout(
      "<table width='100%' height='100%'>" +
      "  <tr>" +
      "    <td width='30%' anchor='east'>x-spacing:</td>" +
      "    <td width='1%'  anchor='west'>::sp_x::</td>" +
      "    <td width='9%'  anchor='west'>mm</td>" +
      "    <td width='9%'  anchor='east'>y-spacing:</td>" +
      "    <td width='1%'  anchor='west'>::sp_y::</td>" +
      "    <td width='9%'  anchor='west'>mm</td>" +
      "    <td width='9%'  anchor='east'>z-spacing:</td>" +
      "    <td width='1%'  anchor='west'>::sp_z::</td>" +
      "    <td width='31%' anchor='west'>mm</td>" +
      "  </tr>" +
      "</table>");



    /* GMPanel */
    gmp.add("_chooser",        _chooser);
    gmp.add("circular_crop",   _jbocb_circular_crop);
    gmp.add("crop_border",     _jiotf_crop_border);
    // Builds a fresh set of downscale combo boxes whose listeners write this dialog's inherited
    // fields.
    gmp.add("downscale",       super.build_downscale_panel());
    gmp.add("gmp_spacing",     gmp_spacing);
    gmp.add("_jp_import",      _jp_import);
    // The chooser fills the remaining space; crop, spacing, downscale and the Import button are
    // stacked below it.
    gmp.set_layout(
      "<table width='100%' height='100%' cellpadding='2' margin='10' border='0'>" +
      "  <tr>" +
      "    <td fill='both'>::_chooser::</td>" +
      "  </tr>" +
      "<tr>" +
      "    <td>" +
      "      <table>" +
      "        <tr>" +
      "          <td>Crop Border</td>" +
      "          <td anchor='east'>::crop_border::</td>" +
      "          <td anchor='west'>::circular_crop::</td>" +
      "        </tr>" +
      "      </table>" +
      "    </td>" +
      "  </tr>" +
      "<tr>" +
      "    <td fill='horizontal'>::gmp_spacing::</td>" +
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


    // Sizes the frame to the preferred sizes of the chooser and option rows.
    pack();
  }
}
