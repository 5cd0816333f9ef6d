package loader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import jgridmaker.GMPanel;

import main.ImageStack;

/**
 * This abstract class provides a basic structure for a dialog which imports an image set.
 */
public abstract class OpenDialog extends JFrame
{
  /* The ImageStack in which the images will be loaded */
  protected final ImageStack _is;

  /* The down scale factors */
  protected int _downscale_x = 1;
  protected int _downscale_y = 1;
  protected int _downscale_z = 1;
  protected boolean _interpolate = false;

  public OpenDialog(String str, ImageStack is)
  {
    super(str);
    _is = is;
  }



  /**
   * Builds a panel with a combobox per direction to change the down scale factor and a
   * checkbox to enable or disable interpolation.
   * @return A JPanel with the down scale comboboxes and the interpolation checkbox.
   */
  public JPanel build_downscale_panel()
  {
    JPanel result;

    String[] choices = {"100%", "50%", "25%"};
    // Keep choices and downscales the same length and order. For example, index 1 ("50%") gives a
    // factor of 2, and index 2 ("25%") gives 4.
    final int[] downscales = {1, 2, 4};

    final JComboBox<String> jcb_downscale_x = new JComboBox<String>(choices);
    // The fields update on every selection, so subclasses pick up the current factors when their
    // import action runs, not when the panel is built.
    jcb_downscale_x.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        int idx = jcb_downscale_x.getSelectedIndex();
        _downscale_x = downscales[idx];
      }
    });

    final JComboBox<String> jcb_downscale_y = new JComboBox<String>(choices);
    jcb_downscale_y.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        int idx = jcb_downscale_y.getSelectedIndex();
        _downscale_y = downscales[idx];
      }
    });

    final JComboBox<String> jcb_downscale_z = new JComboBox<String>(choices);
    jcb_downscale_z.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        int idx = jcb_downscale_z.getSelectedIndex();
        _downscale_z = downscales[idx];
      }
    });

    /* Build a checkbox to enable/disable interpolation */
    final JCheckBox jcb_interpolate = new JCheckBox("Interpolate");
    // Unchecked to match the default of _interpolate.
    jcb_interpolate.setSelected(false);
    jcb_interpolate.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        _interpolate = jcb_interpolate.isSelected();
      }
    });

    // Each name passed to add is the one referenced as ::name:: in the layout string below.
    GMPanel gmp = new GMPanel();
    gmp.add("jcb_downscale_x", jcb_downscale_x);
    gmp.add("jcb_downscale_y", jcb_downscale_y);
    gmp.add("jcb_downscale_z", jcb_downscale_z);
    gmp.add("jcb_interpolate", jcb_interpolate);
    gmp.set_layout(
      "<table width='100%' height='100%' cellpadding='2' margin='2' border='0'>" +
      "  <tr>" +
      "    <td anchor='east'>Scale X</td>" +
      "    <td anchor='west'>::jcb_downscale_x::</td>" +
      "    <td anchor='east'>Scale Y</td>" +
      "    <td anchor='west'>::jcb_downscale_y::</td>" +
      "    <td anchor='east'>Scale Z</td>" +
      "    <td anchor='west'>::jcb_downscale_z::</td>" +
      "    <td>::jcb_interpolate::</td>" +
      "  </tr>" +
      "</table>"
    );
    result = gmp;

    return result;
  }
}
