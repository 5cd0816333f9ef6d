package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Container for a JSlider and a double-formatted JTextField.
 * Defaults to three integer digits and five fraction digits.
 * Input verification insures that user inputs legal values into JTextField.
 * Min and Max can be modified after construction.
 */
public class JTFSliderDouble extends JTFSlider
{
  /** Defaults */
  private static final int DEF_INT_DIGITS     = 3;
  private static final int DEF_FRAC_DIGITS    = 5;
  /**
   * Slider resolution: the range is split into 50000 integer steps, so a 0..1 range moves in steps
   * of 0.00002.
   */
  private static final int SLIDER_MAX         = 50000;

  /** Members */
  protected double              _value;
  protected double              _min;
  protected double              _max;
    

  /** Verifies the text field input and pushes it to the slider */
  private class MyTextFieldVerifier extends InputVerifier {
    public boolean verify(JComponent input) {
      boolean     result;
      // This sets _value without firing a PropertyChange. Any exception, including an out-of-range
      // ParseException or a failed cast, counts as invalid input.
      String      text  = _jftf.getText();
      try {
        Double new_value = (Double)_formatter.stringToValue(text);
        _value      = new_value.doubleValue();
        result      = true;
      } catch(Exception ex) {
        result      = false;        
      }
      return result;
    }
    /**
     * Always yields focus. Invalid text is not held here but reverted by the REVERT focus-lost
     * behavior.
     */
    public boolean shouldYieldFocus(JComponent input) {
      double old_value = _value;
      if (verify(input) && _value != old_value) {
        // Commit the text and let the action listener update the slider and fire the event
        _value = old_value;
        try {
          _jftf.commitEdit();
          _jftf.postActionEvent();
        } catch (ParseException ex) {
          // verify accepted this text, so the commit does not fail here
        }
      }
      return true;
    }
  }

  /**
   * Create a new slider/text-field widget.
   * @param orientation of slider widget. If HORIZONTAL, JTF is East of slider,
   * if VERTICAL JTF is South of slider.
   * @param min minimum value allowed by slider/text-field
   * @param max maximum value allowed by slider/text-field
   * @param def value that slider/text-field are set to after construction
   * @param int_digits maximum integer digits
   * @param fract_digits maximum fraction digits
   */
  public JTFSliderDouble(int orientation,
                         double min, double max, double def,
                         int int_digits, int fract_digits)
  {
    super(orientation);

    // Setup numerics
    _min        = min;
    _max        = max;
        
    // Configure the slider
    _jslider.setMinimum(0);
    _jslider.setMaximum(SLIDER_MAX);

    // Set values to defaults.
    double mydef = (def < min || def > max) ? min + ((max - min) / 2) : def;
    // Runs before the listeners are attached, so the initial value fires no PropertyChange. An
    // out-of-range default becomes the midpoint, e.g. min 2, max 6, def 9 gives 4.
    setValue(mydef);
      
    // Configure the number that can be input from formatted text field
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumIntegerDigits(int_digits);
    nf.setMaximumFractionDigits(fract_digits);
    _formatter.setFormat(nf);
    _formatter.setMinimum(min);
    _formatter.setMaximum(max);
    _jftf.setColumns(int_digits+fract_digits);
    _jslider.setValue(value_to_slider(_value));
    _jftf.setValue(new Double(_value));
      
    // Setup actionListener for JTF
    _jftf.addActionListener(
    new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        double  new_value   = ((Double)_jftf.getValue()).doubleValue();
        double  old_value   = _value;
        if (old_value != new_value) {
          // Update value and push to slider, fire PropertyChange event
          _value   = new_value;
          // Setting the slider re-enters its change listener, which leaves _value alone because
          // the slider position already matches it.
          _jslider.setValue(value_to_slider(_value));
          firePropertyChange(JTF_CHANGE,new Double(old_value),new Double(new_value));
        }
      }
    }
    );

    // Setup focus-lost behavior for JTF
    _jftf.setFocusLostBehavior(JFormattedTextField.REVERT);
    _jftf.setVerifyInputWhenFocusTarget(true);
      
    // Add input verifier for JTF
    _jftf.setInputVerifier(new MyTextFieldVerifier());
      
    // Change listener for the slider, value is integer
    _jslider.addChangeListener(
    new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        JSlider source    = (JSlider)e.getSource();
        double  old_value = _value;
        double  new_value = slider_to_value(source.getValue());
        // A PropertyChange is fired only on a real change, so setValue fires none.
        if (old_value != new_value && value_to_slider(old_value) != source.getValue()) {
          // Only fire PropertyChange if value has changed
          _value  = new_value;
          _jftf.setValue(_value);
          firePropertyChange(JTF_CHANGE,new Double(old_value),new Double(new_value));
        }
      }
    }
    );
  }

  public JTFSliderDouble(double min, double max, double def,
                         int int_digits, int fract_digits)
  {
    this(JSlider.HORIZONTAL,min,max,def,int_digits,fract_digits);
  }

  public JTFSliderDouble(double min, double max, double def)
  {
    this(min,max,def,DEF_INT_DIGITS,DEF_FRAC_DIGITS);
  }

  public JTFSliderDouble(int orientation,double min, double max, double def)
  {
    super(orientation);

    // Setup numerics
    _min        = min;
    _max        = max;
    // Format, bounds and column count must be in place before the value is written to the text
    // field.
    resizeWithMinAndMax();
        
    // Configure the slider
    _jslider.setMinimum(0);
    _jslider.setMaximum(SLIDER_MAX);

    // Set values to defaults.
    double mydef = (def < min || def > max) ? min + ((max - min) / 2) : def;
    setValue(mydef);
    _jslider.setValue(value_to_slider(_value));
      
    // Setup actionListener for JTF
    _jftf.addActionListener(
    new ActionListener() {
      // Unlike the six-argument constructor, this fires even when the value has not changed.
      public void actionPerformed(ActionEvent e) {
        double  new_value   = ((Double)_jftf.getValue()).doubleValue();
        double  old_value   = _value;
        // Update value and push to slider, fire PropertyChange event
        _value   = new_value;
        _jslider.setValue(value_to_slider(_value));
        firePropertyChange(JTF_CHANGE,new Double(old_value),new Double(new_value));
      }
    }
    );

    // Setup focus-lost behavior for JTF
    _jftf.setFocusLostBehavior(JFormattedTextField.REVERT);
    _jftf.setVerifyInputWhenFocusTarget(true);
      
    // Add input verifier for JTF
    _jftf.setInputVerifier(new MyTextFieldVerifier());
      
    // Change listener for the slider, value is integer
    _jslider.addChangeListener(
    new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        JSlider source    = (JSlider)e.getSource();
        double  old_value = _value;
        double  new_value = slider_to_value(source.getValue());
        // As in the six-argument constructor, setValue fires no PropertyChange.
        if (old_value != new_value && value_to_slider(old_value) != source.getValue()) {
          _value  = new_value;
          _jftf.setValue(_value);
          firePropertyChange(JTF_CHANGE,new Double(old_value),new Double(new_value));
        }
      }
    }
    );

    // Setup the value in the JTF
    _jftf.setValue(new Double(_value));
  }

  /** Resizes GUI components to fit with the internal members _min and _max */
  public void resizeWithMinAndMax() {    
    // Calculate maximum number of integer and fraction digits allowed

    // Number of integer digits is based on the largest numerical endpoint
    double absMax = Math.max(Math.abs(_max),Math.abs(_min));
    // Example: min 0, max 10 gives absMax 10, log10 1, so 2 integer digits.
    int int_digits = 1 + (int)Math.round(Math.log10(absMax));

    // There must be a minimum of one digit
    if (int_digits < 1) int_digits = 1;

    // If one of the endpoints is negative, make room for the minus sign
    if (_min < 0)
      int_digits++;
    
    // Add more fraction digits for narrow ranges
    int fract_digits = 1;
    double diff = Math.abs(_max - _min);
    // Fraction digits grow until the range reaches 100000. A range of 10 multiplies four times,
    // giving 5 fraction digits.
    while (diff > 0 && diff < 100000) {
      diff *= 10;
      fract_digits++;
    }

    // Offset correction of the column count
    int offset;
    // Trims the width for wider numbers. For 2+5 digits this is -(7/4) = -1, so 6 columns.
    offset = -1 * ((int_digits+fract_digits)/4);
    offset += int_digits/9;
      
    // Set the number of columns in the JTF
    _jftf.setColumns( int_digits+fract_digits+offset );

    // Configure the number that can be input from formatted text field
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumIntegerDigits(int_digits);
    nf.setMaximumFractionDigits(fract_digits);
    _formatter.setFormat(nf);
    _formatter.setMinimum(_min);
    _formatter.setMaximum(_max);

    // Make sure that GUI is refreshed
    this.validate();
    this.repaint();
  }
  
  /** Get the value of the slider/JTF */
  public double getValue() {
    return _value;
  }

  /** Get the minimum value of the slider/JTF */
  public double getMinimum() {
    return _min;
  }

  /** Get the maximum value of the slider/JTF */
  public double getMaximum() {
    return _max;
  }

  /** Set the value of the slider/JTF */
  public void setValue(double value) {
    // Only change value if different and within allowed bounds
    if (value != _value && _min <= value && _max >= value) {
      _value   = value;
      _jslider.setValue(value_to_slider(value));
      _jftf.setValue(new Double(value));
    }
  }

  /** Set the new value, fire PropertyChangeEvent */
  public void setValueAndFireEvent(double value) {
    // Only change value if different and within allowed bounds
    if (value != _value && _min <= value && _max >= value) {
      double old_value  = _value;
      _value   = value;
      _jslider.setValue(value_to_slider(value));
      _jftf.setValue(new Double(value));
      firePropertyChange(JTF_CHANGE,new Double(old_value),new Double(value));
    }
  }

  /** Set minimum value of the slider/JTF */
  public void setMinimum(double value) {
    _min = value;
    _formatter.setMinimum(value);
    resizeWithMinAndMax();
    if (_value < _min) _value = _min;
    _jslider.setValue(value_to_slider(_value));
    _jftf.setValue(new Double(_value));
  }

  /** Set maximum value of the slider/JTF */
  public void setMaximum(double value) {
    _max = value;
    _formatter.setMaximum(value);
    resizeWithMinAndMax();
    if (_value > _max) _value = _max;
    _jslider.setValue(value_to_slider(_value));
    _jftf.setValue(new Double(_value));
  }

  @Override
  /** Enable or Disable both the text and slider */
  public void setEnabled(boolean enabled) {
    _jslider.setEnabled(enabled);
    _jftf.setEnabled(enabled);
  }

  private final int value_to_slider(double value) {
    // Linear map of [_min, _max] onto [0, SLIDER_MAX], truncated. For example, min 0, max 10,
    // value 2.5 gives 12500.
    return (int)((value-_min)*(((double)SLIDER_MAX)/(_max-_min)));
  }

  private final double slider_to_value(int slider_value) {
    // Inverse of value_to_slider. Slider 12500 on 0..10 gives 2.5, but round trips of values
    // between steps come back truncated to a step.
    return ((double)slider_value/SLIDER_MAX)*(_max-_min)+_min;
  }
}
