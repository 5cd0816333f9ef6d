package gui;

import java.awt.BorderLayout;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Container for a JSlider and a number-formatted JFormattedTextField. Value
 * handling is left to the subclasses.
 */
public class JTFSlider extends JPanel
{
  /** Base class PropertyChange event-fire string */
  public static String JTF_CHANGE = "__jtf__change__";

  /** Members */
  protected final JSlider                _jslider;
  protected final JFormattedTextField    _jftf;
  /**
   * The text field's formatter factory holds this same instance, so subclasses set its format and
   * bounds here after construction and the field picks them up.
   */
  protected final NumberFormatter        _formatter;

  /**
   * Create the slider and the text field.
   * @param orientation of slider widget. If HORIZONTAL, JTF is East of slider,
   * if VERTICAL JTF is South of slider.
   */
  protected JTFSlider(int orientation)
  {
    // Create widgets
    _jslider    = new JSlider();
    _jftf       = new JFormattedTextField();

    // Create formatter for JFormattedTextField
    _formatter  = new NumberFormatter();

    // Setup slider and text field
    _jslider.setOrientation(orientation);
    setLayout(new BorderLayout());
    // The slider takes all spare space; the text field keeps its preferred size beside or below
    // it.
    add(_jslider,"Center");
    if (orientation == JSlider.HORIZONTAL)
      this.add(_jftf,"East");
    else
      this.add(_jftf,"South"); 

    // Format the text field input and revert invalid edits on focus loss
    _jftf.setFormatterFactory(new DefaultFormatterFactory(_formatter));
    // An edit left uncommitted when focus leaves is discarded and the last valid value is shown
    // again.
    _jftf.setFocusLostBehavior(JFormattedTextField.REVERT);
    _jftf.setVerifyInputWhenFocusTarget(true);
  }

  /** Accessors */
  public JSlider get_slider() {
    return _jslider;
  }
  public JFormattedTextField get_ftf() {
    return _jftf;
  }
}
