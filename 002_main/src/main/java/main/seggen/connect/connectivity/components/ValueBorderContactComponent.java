/*
 * Reports, as the string true or false, whether any voxel that N6Iterator yields around a part's
 * voxels has a value meeting a chosen comparison against a threshold. The threshold and comparison
 * live on the registered prototype and are set through its config window. instantiate copies them
 * into each per-part object, so settings made in the window reach later computations. The window
 * maps radio-button text back to a CompareType through the reverse lookup table, and a slider sets
 * the threshold.
 */
package main.seggen.connect.connectivity.components;

import gui.JTFSliderInt;

import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

import main.MasterControl;
import main.seggen.connect.ConnectedPart;
import main.seggen.connect.connectivity.Column;
import main.seggen.connect.connectivity.PartStatistics;
import main.seggen.connect.connectivity.StatisticComponent;
import main.seggen.connect.connectivity.StatisticComponentResult;
import main.seggen.connect.connectivity.StatisticComponentResultStructure;

import misc.Voxel;
import misc.grid.RegularGrid3i;
import misc.grid.utils.Line;
import misc.grid.utils.N6Iterator;

public class ValueBorderContactComponent extends StatisticComponent
{
  public final static String MOD_NAME = "ValueBorderContactComponent";
  
  public static final String VALUE_BORDER_CONTACT_ID = "ValCon";
  public static final String VALUE_BORDER_CONTACT_DESCR =
    "True if the connected part border touches the given value";
  
  /**
   * These are the labels for the radio buttons; _description_to_compare_type must hold the exact
   * inverse, because the selected button's text is looked up there.
   */
  private static final Map<CompareType, String> _compare_type_description_map =
    new HashMap<CompareType, String>();
  private static final Map<String, CompareType> _description_to_compare_type =
    new HashMap<String, CompareType>();
  
  private CompareType _compare_type; // reflects the selected radio button
  private int _value;              // reflects the slider selection 
  
  private JFrame _the_frame = null;
  
  public final static StatisticComponentResultStructure RESULT_STRUCT =
      new StatisticComponentResultStructure();
  
  // ordering in output also depends on ordering defined here
  static
  {
    RESULT_STRUCT.add_column(new Column(VALUE_BORDER_CONTACT_ID,
        VALUE_BORDER_CONTACT_DESCR, String.class));
    
    // internal map for displaying the default compare type description
    _compare_type_description_map.put(CompareType.EQUALS, "equals");
    _compare_type_description_map.put(CompareType.GREATER, "greater");
    _compare_type_description_map.put(CompareType.GREATER_OR_EQUALS, "greater or equals");
    _compare_type_description_map.put(CompareType.LOWER, "smaller");
    _compare_type_description_map.put(CompareType.LOWER_OR_EQUALS, "smaller or equals");
    
    // reversed of the above
    _description_to_compare_type.put("equals", CompareType.EQUALS);
    _description_to_compare_type.put("greater", CompareType.GREATER);
    _description_to_compare_type.put("greater or equals", CompareType.GREATER_OR_EQUALS);
    _description_to_compare_type.put("smaller", CompareType.LOWER);
    _description_to_compare_type.put("smaller or equals", CompareType.LOWER_OR_EQUALS);
  }
  
  public ValueBorderContactComponent(PartStatistics part_stats)
  {
    // Defaults to a threshold of 0 and EQUALS until the config window changes them.
    this(part_stats, 0, CompareType.EQUALS);
  }
  public ValueBorderContactComponent(PartStatistics part_stats,
      int value, CompareType compare_type)
  {
    super(part_stats);
    _value = value;
    _compare_type = compare_type;
  }
  

  /**
   * Copies the current threshold and comparison, so the per-part object uses the settings chosen
   * in the window.
   */
  @Override public StatisticComponent instantiate(PartStatistics ps)
  {
    return new ValueBorderContactComponent(ps, _value, _compare_type);
  }
  
  protected void set_compare_type(CompareType compare_type)
  {
    _compare_type = compare_type;
  }
  protected void set_value(int value)
  {
    _value = value;
  }
  
  @Override public StatisticComponentResultStructure get_result_structure()
  {
    return RESULT_STRUCT;
  }

  @Override public boolean needs_config_frame()
  {
    return true;
  }
  
  @Override public JFrame get_config_frame(Point on_screen_position, Dimension frame_dimension)
  {
    // Built once; later calls return the same frame, which the manager's config button depends on
    // to toggle visibility.
    if (_the_frame != null)
      return _the_frame;
    
    _the_frame = new JFrame("Value Border Contact Settings");

    _the_frame.setUndecorated(false);
    _the_frame.setSize(200, 1);
    
    Container content = _the_frame.getContentPane();
    content.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    
    // One row per compare type plus two more, in two columns.
    content.setLayout(new GridLayout(CompareType.values().length+2, 2));
    
    // one radio button for each possible compare type
    final ButtonGroup radio_button_group = new ButtonGroup();
    for (final CompareType c : CompareType.values())
    {
      Dimension new_dim = _the_frame.getSize();
      _the_frame.setSize(new_dim.width, new_dim.height + 50);
      String button_text = "";
      // A type without a label would fall back to its enum name; all five types have labels, so
      // the reverse lookup finds each one.
      if (_compare_type_description_map.containsKey(c))
        button_text = _compare_type_description_map.get(c);
      else
        button_text = c.name();
      
      // EQUALS is selected initially, matching the constructor's default comparison.
      JRadioButton button = new JRadioButton(button_text, c.equals(CompareType.EQUALS));
      radio_button_group.add(button);
      button.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent evt)
        {
          // Scans the whole group for the selected button rather than using the clicked one, and
          // maps that button's text back to its CompareType.
          Enumeration<AbstractButton> en = radio_button_group.getElements();
          // iterate through all buttons of the group
          while (en.hasMoreElements())
          {
            JRadioButton radio_button =
                (JRadioButton) en.nextElement();
            if (radio_button.isSelected())
            {
              set_compare_type(_description_to_compare_type.get(radio_button.getText()));
            }
          }
        }
      });
      content.add(button);
    }
  
    int min = 0;
    // The slider spans every voxel value, from 0 to the range minus one, and starts at the
    // midpoint: a range of 256 gives 0 to 255 and a default of 127.
    int max = MasterControl.get_is().get_voxel_value_range() - 1;
    int def = (MasterControl.get_is().get_voxel_value_range()-1)/2;
    
    JTFSliderInt value_slider = new JTFSliderInt(min, max, def);
    // Stores the default at once, so the threshold matches what the slider shows before any
    // change.
    set_value(def);
    value_slider.get_ftf().setColumns(5);
    value_slider.addPropertyChangeListener(new PropertyChangeListener()
    { 
        @Override public void propertyChange(PropertyChangeEvent propertyChangeEvent)
        {
            String property = propertyChangeEvent.getPropertyName();
            // Only JTF_CHANGE events update the threshold; other property changes are ignored.
            if (JTFSliderInt.JTF_CHANGE.equals(property))
            {
              int value = ((Integer) propertyChangeEvent.getNewValue()).intValue();
              set_value(value);
            }
        }
    });
    content.add(value_slider);
    
    
    // wherever the frame is, move it so that it is on the left side of the
    // calling frame
    on_screen_position.x =
        on_screen_position.x - frame_dimension.width ; 
    // Shifts the window left by the caller's width; for example, a caller at x 500 that is 200
    // wide puts it at x 300. The passed point is modified in place.
    _the_frame.setLocation(on_screen_position);
    
    _the_frame.pack();

    return _the_frame;
  }
  
  @Override public String get_module_name()
  {
    return MOD_NAME;
  }
  
  @Override public void compute()
  {
    ConnectedPart part = _part_stats.get_part();
    // The iterator is built from the part's get_bc value and re-initialised at each part voxel to
    // fill n with the voxels it yields.
    N6Iterator n6i = new N6Iterator(part.get_bc());
    Voxel n = new Voxel(), v = new Voxel(); 
    int x;
    RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
    boolean touches_value_border = false;
    
    process_voxel_loop:
    for (Line l : part.get_lines())
    {
      // One Voxel is reused for each run: y and z are fixed by the run, and x is set for each
      // position.
      v.set(0, l._y, l._z);
      for (x = l._start; x <= l._end; x++)
      {
        v._x = x;
        n6i.init(v);
        while (n6i.next(n))
        {
          // connected contributor touches value
          // (depending on compare type)
          
          int voxel_value = vc.get(n._x, n._y, n._z);
          // Each yielded voxel's value is tested against _value; for example, a threshold of 100
          // with GREATER_OR_EQUALS matches a value of 100 but not 99.
          switch (_compare_type)
          {
            case LOWER:
              touches_value_border = voxel_value < _value; break;
            case LOWER_OR_EQUALS:
              touches_value_border = voxel_value <= _value; break;
            case EQUALS:
              touches_value_border = voxel_value == _value; break;
            case GREATER_OR_EQUALS:
              touches_value_border = voxel_value >= _value; break;
            case GREATER:
              touches_value_border = voxel_value > _value; break;
          }
          
          // The first match ends both loops and leaves the flag true; otherwise the flag holds the
          // last comparison's false, and it stays false when the part has no runs.
          if (touches_value_border)
            break process_voxel_loop;
        }
      }
    }
    
    _res = new StatisticComponentResult(get_result_structure());
    // Stored as the text true or false, matching the String column type.
    _res.add_value(VALUE_BORDER_CONTACT_ID, Boolean.toString(touches_value_border));
  }
}
