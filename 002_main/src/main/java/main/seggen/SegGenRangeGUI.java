/*
 * Lets the user choose an inclusive voxel value interval on a histogram, a range slider or two
 * number fields, and segments every voxel of the bounding box that falls inside it. The interval
 * is kept in the class options OPT_MIN and OPT_MAX as internal voxel values. Each widget writes
 * those options, and settings_changed pushes them back to the slider, the histogram highlight and
 * the fields, which show them as raw or scaled values. Segmentation is done by SegGenRangeThread:
 * it runs synchronously when auto update is on and as a monitored thread when it is off.
 */
package main.seggen;

import gui.HistoPanel;
import gui.JRangeSlider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.VoxelCubeHistogram;

import misc.Voxel;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.JBoolOptionCheckbox;
import settings.JEnumOptionComboBox;
import settings.Settings;
import settings.SettingsOwner;

public final class SegGenRangeGUI extends SegGen implements SettingsOwner
{  
  public static enum ValueTypes { RAW, SCALED }; // SCALED = RawValue * RescaleSlope + RescaleIntercept (DICOM standard)
  /**
   * Auto update has two effects: settings_changed segments on every interval change, and
   * start_segmentation runs the thread in the caller without progress monitoring.
   */
  public static final String OPT_AUTO_UPDATE = Settings.register_bool_opt(SegGenRangeGUI.class, "Auto Update", "Update Segment immidiately when min or max changes", true);  
  /**
   * Lower interval bound in internal voxel units, replaced by init_values once a histogram exists;
   * OPT_MAX is the matching upper bound, and both are inclusive.
   */
  public static final String OPT_MIN = Settings.register_int_opt(SegGenRangeGUI.class, "Minimum", "Range Minimum", 0);
  public static final String OPT_MAX = Settings.register_int_opt(SegGenRangeGUI.class, "Maximum", "Range Maximum", 0);  
  public static final String OPT_VALUE_TYPE = Settings.register_enum_opt(SegGenRangeGUI.class, "Value Type", "Value Type", ValueTypes.RAW);
  /**
   * Translucent colour (alpha 64) that marks the selected interval on the histogram.
   */
  public static final Color HIGHLITE_COLOR = new Color(255,0,0,64); // red
  private JFormattedTextField _jftf_min, _jftf_max;  
  private JRangeSlider _jrs;
  private JButton _but_gen, _use_seeds_min, _use_seeds_max;
  private JEnumOptionComboBox _jeoc_value_type;
  private JBoolOptionCheckbox _jbcb_auto_update;
  private HistoPanel _hp;
  /**
   * Set while init_values moves the slider and options, so settings_changed skips auto
   * segmentation for these programmatic changes.
   */
  private boolean _init_phase = false;
  
  /**
   * With auto update the thread object is never started: my_run is called directly in the current
   * thread with monitoring off, so the segment is refreshed once at the end. Otherwise the thread
   * is started with monitoring on and reports progress for each z layer.
   */
  void start_segmentation()
  {
    SegGenRangeParam param = new SegGenRangeParam();
    param._min = Settings.get_int_option(SegGenRangeGUI.class, OPT_MIN);
    param._max = Settings.get_int_option(SegGenRangeGUI.class, OPT_MAX);
    param._aabb = _seg_gen_bb;    
    boolean auto = Settings.get_bool_option(SegGenRangeGUI.class, OPT_AUTO_UPDATE);    
    SegGenRangeThread range_thread = new SegGenRangeThread(_seg, !auto);
    range_thread.set_param(param);
    if(auto)
    {      
      range_thread.my_run();
    }
    else
    {      
      range_thread.start();
    }
  }
  
  public SegGenRangeGUI(Segment seg)
  {
    super(seg);        
  }
  
  private void init_values() // sets the slider bounds to the histogram min and max and the range to their middle
  {
    ImageStack is = MasterControl.get_is();
    // Acts only when the image stack is in state 2; in any other state the slider keeps its bounds
    // until a later histogram update calls this again.
    if(is.get_state() == 2)
    {
      int min = is.get_vch().get_nonzero_min();
      int max = is.get_vch().get_nonzero_max();      
      _init_phase = true;
      _jrs.setMinimum(min);
      _jrs.setMaximum(max);
      // Both ends start at the midpoint. For example, nonzero min 100 and max 301 give 100 + 201/2
      // = 200 for low and high, a zero-width interval that settings_changed would not auto segment
      // anyway.
      _jrs.setRange((min+(max-min)/2), (min+(max-min)/2));
      Settings.set_class_int_option(SegGenRangeGUI.class, OPT_MIN, min+(max-min)/2);
      Settings.set_class_int_option(SegGenRangeGUI.class, OPT_MAX, min+(max-min)/2);
      update_text_fields(); 
      _init_phase = false;        
    }
  }
  
  /**
   * The options hold internal voxel values, which the image stack converts to raw or rescaled
   * values for display; the field listeners in create_gui apply the reverse conversion.
   */
  private void update_text_fields()
  {
    int min = Settings.get_int_option(SegGenRangeGUI.class, OPT_MIN);
    int max = Settings.get_int_option(SegGenRangeGUI.class, OPT_MAX);
    ValueTypes type = (ValueTypes)Settings.get_enum_option(SegGenRangeGUI.class, OPT_VALUE_TYPE);
    ImageStack is = MasterControl.get_is();
    if(type == ValueTypes.RAW)
    {
      min = is.get_raw_value(min);
      max = is.get_raw_value(max);      
    }
    else
    {
      min = is.get_scaled_value(min);
      max = is.get_scaled_value(max);
    }
    _jftf_min.setValue(new Integer(min));
    _jftf_max.setValue(new Integer(max));    
  }
  
  /**
   * Every message goes to the base class first; only histogram updates are handled here, by
   * resetting the slider bounds and interval.
   */
  public final void update(YObservable o, Message m)
  {    
    super.update(o, m);
    if(m._type == VoxelCubeHistogram.M_VCH_UPDATE) // min/max values can be set not untill the histogramm isn't set
    {
      init_values();
      return;
    }                
  }
  
  public String get_name()
  {    
    return "SegGen Range";
  }

  /**
   * Option names are compared by reference, so they must arrive as the registered constants. A min
   * or max change moves the slider, re-highlights the histogram and refreshes the fields. It
   * segments only outside init_values, with auto update on and a width above zero, so an interval
   * such as 200..200 never segments automatically.
   */
  public void settings_changed(Object obj, String opt_name, Object opt)
  {    
    if(obj == SegGenRangeGUI.class)
    {      
      if(opt_name == OPT_MIN || opt_name == OPT_MAX)
      {
        _jrs.setRange(Settings.get_int_option(SegGenRangeGUI.class, OPT_MIN), Settings.get_int_option(SegGenRangeGUI.class, OPT_MAX));
        int min = Settings.get_int_option(SegGenRangeGUI.class, OPT_MIN);        
        int max = Settings.get_int_option(SegGenRangeGUI.class, OPT_MAX);
        _hp.highlight_interval(min, max, HIGHLITE_COLOR);
        if(_init_phase == false)
        {
          if(Settings.get_bool_option(SegGenRangeGUI.class, OPT_AUTO_UPDATE) == true && (max-min) > 0)
          {
            start_segmentation();
          }
        }
        update_text_fields();
      }
      else if(opt_name == OPT_VALUE_TYPE)
      {
        update_text_fields();        
      }
      repaint();
    }
  }
  
  @Override
  public void create_gui()
  {          
    // Routes this class's option changes to settings_changed and histogram messages to update.
    Settings.register_class_listener(SegGenRangeGUI.class, this);
    ImageStack is = MasterControl.get_is();
    is.get_vch().addObserver(this, "SegGenRange()");
    _jftf_min = new JFormattedTextField(NumberFormat.getIntegerInstance());
    _jftf_min.setColumns(8);
    _jftf_min.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                  // The typed value is in display units and is mapped back to an internal voxel
                  // value. Raw values go straight through get_voxel_value, while scaled values
                  // first have the rescale undone. Storing the option then updates the slider,
                  // highlight and fields via settings_changed.
                  int min = ((Number)_jftf_min.getValue()).intValue();
                  ValueTypes type = (ValueTypes)Settings.get_enum_option(SegGenRangeGUI.class, OPT_VALUE_TYPE);
                  ImageStack is = MasterControl.get_is();                  
                  if(type == ValueTypes.RAW)
                  {
                    min = is.get_voxel_value(min);
                  }
                  else 
                  {
                    min = is.calc_undo_dicom_rescale(min);
                    min = is.get_voxel_value(min);
                  }                  
                  Settings.set_class_int_option(SegGenRangeGUI.class, OPT_MIN, min);
                }
              });
    _jftf_max = new JFormattedTextField(NumberFormat.getIntegerInstance());
    _jftf_max.setColumns(8);
    _jftf_max.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                  // Same conversion as the min field, applied to the upper bound.
                  int max = ((Number)_jftf_max.getValue()).intValue();
                  ValueTypes type = (ValueTypes)Settings.get_enum_option(SegGenRangeGUI.class, OPT_VALUE_TYPE);
                  ImageStack is = MasterControl.get_is();                  
                  if(type == ValueTypes.RAW)
                  {
                    max = is.get_voxel_value(max);
                  }
                  else
                  {
                    max = is.calc_undo_dicom_rescale(max);
                    max = is.get_voxel_value(max);
                  }
                  Settings.set_class_int_option(SegGenRangeGUI.class, OPT_MAX, max);
                }
              });
    _jbcb_auto_update = new JBoolOptionCheckbox(SegGenRangeGUI.class, OPT_AUTO_UPDATE);    
    _hp = new HistoPanel(is.get_vch(), "HPRange", false, false);
    JPanel hp_container = new JPanel();
    hp_container.setBorder(new EmptyBorder(0,16,0,16));
    hp_container.setLayout(new BorderLayout());
    hp_container.add(_hp, BorderLayout.CENTER);
    Settings.set_bool_option(_hp, HistoPanel.OPT_SHOW_ALL, false); 
    
    _but_gen = new JButton("Generate");
    _but_gen.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                  start_segmentation();
                }
              });
    _jrs = new JRangeSlider(0, 1000, 100, 300, 1); // will be set in init function
    // Each slider move writes both ends into the options, so it follows the same settings_changed
    // path as a typed value.
    _jrs.addChangeListener(new ChangeListener(){
             public void stateChanged(ChangeEvent e){
                  Settings.set_class_int_option(SegGenRangeGUI.class, OPT_MIN, _jrs.getLowValue());
                  Settings.set_class_int_option(SegGenRangeGUI.class, OPT_MAX, _jrs.getHighValue());
                }
              });
    // Called only after the fields, histogram panel and slider exist, because init_values sets the
    // slider and fields, and the option changes it causes highlight the histogram.
    init_values();
    _use_seeds_min = new JButton("use seed(s)");    
    _use_seeds_min.setToolTipText("Sets range min to minimum of all selected seed values");
    _use_seeds_min.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                  ImageStack is = MasterControl.get_is();
                  Iterator<Voxel> vi = is.get_seeds().iterator();
                  // Keeps the smallest voxel cube value over all seeds and stores it without
                  // conversion, since it is already an internal value. With no seeds the loop
                  // never runs and Integer.MAX_VALUE is stored.
                  int min = Integer.MAX_VALUE, val;
                  Voxel v;                  
                  while (vi.hasNext() == true)
                  {
                    v = vi.next();
                    val = is.get_voxel_cube().get(v._x, v._y, v._z);
                    if(val < min){ min = val; }                  
                  }                  
                  Settings.set_class_int_option(SegGenRangeGUI.class, OPT_MIN, min);
                }
              });
    _use_seeds_max = new JButton("use seed(s)");
    _use_seeds_max.setToolTipText("Sets range max to maximum of all selected seed values");
    _use_seeds_max.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                  ImageStack is = MasterControl.get_is();
                  Iterator<Voxel> vi = is.get_seeds().iterator();
                  // Mirror of the min button: stores the largest seed value, or Integer.MIN_VALUE
                  // when there are no seeds.
                  int max = Integer.MIN_VALUE, val;
                  Voxel v;                  
                  while (vi.hasNext() == true)
                  {
                    v = vi.next();
                    val = is.get_voxel_cube().get(v._x, v._y, v._z);
                    if(val > max){ max = val; }                  
                  }                  
                  Settings.set_class_int_option(SegGenRangeGUI.class, OPT_MAX, max);
                }
              });
    _jeoc_value_type = new JEnumOptionComboBox(SegGenRangeGUI.class, OPT_VALUE_TYPE);    
    add("but_gen", _but_gen);
    add("jcb_auto", _jbcb_auto_update);
    add("but_gen", _but_gen);
    add("hp", hp_container);
    add("tf_min", _jftf_min);
    add("tf_max", _jftf_max);
    add("jrs", _jrs);
    add("use_min", _use_seeds_min);
    add("use_max", _use_seeds_max);
    add("value_type", _jeoc_value_type);
    // Each registered widget is placed at its ::name:: marker: histogram on top, slider below,
    // then the fields around the value type choice, and the seed buttons around generate and auto
    // update.
    set_layout("<table width='100%' height='100%' cellpadding='0' border='0'>" +
               "  <tr height='97%'>" +
               "    <td fill='both'>::hp::</td>" +
               "  </tr>" +
                 
               // _jrs
               "  <tr height='6%'>" +
               "    <td fill='horizontal'>::jrs::</td>" +
               "  </tr>" +
                 
               "  <tr height='1%'>" +
               "    <td fill='horizontal'>" +
               "     <table width='100%' cellpadding='0' cellspacing='0' margin='0' border='0'>" +
               "       <tr>" +
               "         <td width='1%' anchor='west'>::tf_min::</td>" +
               "         <td width='1%' anchor='west'>Min</td>" +
               "         <td width='96%'>::value_type::</td>" +               
               "         <td width='1%' anchor='east'>Max</td>" +
               "         <td width='1%' anchor='east'>::tf_max::</td>" +
               "       </tr>" +
               "     </table>" +
               "   </td>" +
               "  </tr>" +
               
               "  <tr height='1%'>" +
               "    <td fill='horizontal'>" +
               "      <table width='100%' cellpadding='0' cellspacing='0' margin='0' border='0'>" +
               "        <tr>" +                 
               "          <td width='1%' colspan='2' anchor='west'>::use_min::</td>" +
               "          <td width='98%' >" +
               "            <table cellpadding='0' cellspacing='0' margin='0'>" +
               "              <tr>" +   
               "                <td>::but_gen::</td>" +
               "                <td>::jcb_auto::</td>" +
               "              </tr>" +
               "            </table>" +
               "          </td>" +               
               "          <td width='1%'  colspan='2' anchor='east'>::use_max::</td>" +
               "        </tr>" +
               "      </table>" +
               "    </td>" +               
               "  </tr>" +
               
               "</table>");        
    check_state(); 
  }
  
  /**
   * The min field is created in create_gui, so a non-null field marks the GUI as built.
   */
  public boolean gui_created()
  {
    if(_jftf_min != null)
    {
      return true;
    }
    return false;
  }
}
