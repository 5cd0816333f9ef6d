package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Container for a JSlider and an integer-formatted JTextField.
 */
public class JTFSliderInt extends JTFSlider
{
  /** Defaults */
  private static final int DEF_COLS             = 6;

  /** Members */
  protected int                 _value;
  protected int                 _min;
  protected int                 _max;
  /** True while setMinimum or setMaximum changes the slider, whose clamping fires no event */
  private boolean               _setting_range = false;

  /** Verifies the text field input and pushes it to the slider */
  private class MyTextFieldVerifier extends InputVerifier {
    public boolean verify(JComponent input) {
      boolean     result;
      String      text  = _jftf.getText();
      try {
        // This sets _value without firing a PropertyChange. Any parse, range or cast failure
        // counts as invalid input.
        Integer new_value = (Integer)_formatter.stringToValue(text);
        _value      = new_value.intValue();
        result      = true;
      } catch(Exception ex) {
        result      = false;        
      }
      return result;
    }
    /**
     * Always yields focus. Invalid text is reverted by the REVERT focus-lost behavior inherited
     * from the base class.
     */
    public boolean shouldYieldFocus(JComponent input) {
      int old_value = _value;
      if (verify(input)) {
        _jftf.setValue(new Integer(_value));
        _jslider.setValue(_value);
        firePropertyChange(JTF_CHANGE,
                           new Integer(old_value),
                           new Integer(_value));
      }
      return true;
    }
  }

  /** Create a new slider/text-field widget.
   *  @param orientation of slider widget. If HORIZONTAL, JTF is East of slider,
   *   if VERTICAL JTF is South of slider.
   *  @param min minimum value allowed by slider/text-field
   *  @param max maximum value allowed by slider/text-field
   *  @param def value that slider/text-field are set to after construction
   */
  public JTFSliderInt(int orientation,int min, int max, int def)
  {
    super(orientation);

    // Start with good min and max values
    _min        = min;
    _max        = max;
    // An out-of-range default falls back to the midpoint, e.g. min 0, max 9, def 20 gives 4.
    _value      = (def >= min && def <= max) ? def : min + (int)((max-min)/2);

    // Configure the slider
    _jslider.setMinimum(min);
    _jslider.setMaximum(max);
    _jslider.setValue(_value);
    _jslider.setOpaque(false);
    _jslider.addChangeListener(
       new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
           JSlider source    = (JSlider)e.getSource();
           int     new_value = source.getValue();
           int     old_value = _value;
           // Only changes that differ from _value (user drags or keys) update _value and the text field.
           // Programmatic setValue calls, including those from the text field, set _value first and
           // are ignored here, so they do not fire a second event.
           if (new_value != _value && !_setting_range) {
             _value  = new_value;
             _jftf.setValue(_value);
             firePropertyChange(JTF_CHANGE,
                                new Integer(old_value),
                                new Integer(new_value));
           }
         }
       }
    );

    // Configure the number that can be input from formatted text field
    _formatter.setFormat(NumberFormat.getIntegerInstance());
    _formatter.setMinimum(min);
    _formatter.setMaximum(max);
    _jftf.setValue(new Integer(_value));
    _jftf.setColumns(DEF_COLS);
    _jftf.addActionListener(
       new ActionListener() {
         public void actionPerformed(ActionEvent e) {
           int   new_value = ((Integer)_jftf.getValue()).intValue();
           int   old_value = _value;
           // This fires on every committed entry, even if the value is unchanged.
           _value  = new_value;
           _jslider.setValue(_value);
           firePropertyChange(JTF_CHANGE,
                              new Integer(old_value),
                              new Integer(new_value));
         }
       }
    );

    // Add input verifier for JTF
    _jftf.setInputVerifier(new MyTextFieldVerifier());
  }

  public JTFSliderInt(int min, int max, int def)
  {
    this(JSlider.HORIZONTAL,min,max,def);
  }

  /** Accessors **/
  public JSlider get_slider() {
    return _jslider;
  }
  public JFormattedTextField get_ftf() {
    return _jftf;
  }

  /** Get value of slider/JTF */
  public int getValue() {
    return _value;
  }

  /** Get the minimum value of the slider/JTF */
  public int getMinimum() {
    return _min;
  }

  /** Get the maximum value of the slider/JTF */
  public int getMaximum() {
    return _max;
  }

  /** Set value of slider/JTF */
  public void setValue(int value) {
    // Only change value if different and within allowed bounds
    if (value != _value && _min <= value && _max >= value) {
      _value   = value;
      _jslider.setValue(value);
      _jftf.setValue(new Integer(value));
    }
  }

  /** Set the new value, fire PropertyChangeEvent */
  public void setValueAndFireEvent(int value) {
    // Only change value if different and within allowed bounds
    if (value != _value && _min <= value && _max >= value) {
      int old_value  = _value;
      _value   = value;
      _jslider.setValue(value);
      _jftf.setValue(new Integer(value));
      firePropertyChange(JTF_CHANGE,new Integer(old_value),new Integer(value));
    }
  }

  /** Set minimum value of the slider/JTF */
  public void setMinimum(int value) {
    // _value is not adjusted to the new bound.
    _min = value;
    _setting_range = true;
    _jslider.setMinimum(value);
    _setting_range = false;
    _formatter.setMinimum(value);
  }

  /** Set maximum value of the slider/JTF */
  public void setMaximum(int value) {
    _max = value;
    _setting_range = true;
    _jslider.setMaximum(value);
    _setting_range = false;
    _formatter.setMaximum(value);
  }

  @Override
  /** Enable or Disable both the text and slider */
  public void setEnabled(boolean enabled) {
    _jslider.setEnabled(enabled);
    _jftf.setEnabled(enabled);
  }
}
