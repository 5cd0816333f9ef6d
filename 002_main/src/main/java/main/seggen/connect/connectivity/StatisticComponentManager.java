/*
 * Keeps the single registry of statistic modules and their on/off flags, and builds a window for
 * toggling and configuring them. Modules are registered once as prototypes with no part attached.
 * get_all_active_components returns the enabled ones in registration order, and per-part copies
 * are made from them elsewhere via instantiate. Checking a box flips that module's flag and sends
 * M_COMPONENTS_CHANGED to observers.
 */
package main.seggen.connect.connectivity;

import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

import main.seggen.connect.connectivity.components.DescriptiveStatisticComponent;
import main.seggen.connect.connectivity.components.MinMaxMeanComponent;
import main.seggen.connect.connectivity.components.ValueBorderContactComponent;
import main.seggen.connect.connectivity.components.VolumeBorderContactComponent;

import misc.messages.Message;
import misc.messages.YObservable;

public class StatisticComponentManager extends YObservable
{
  /** supported messages */
  public static int M_COMPONENTS_CHANGED = 
    Message.register_message("Components changed");
  
  /** statistic-components currently registered */
  private Set<StatisticComponent> _scs = new LinkedHashSet<>();
  
  /** statistic-components **active** status */ 
  private HashMap<StatisticComponent, Boolean>
    _sc_enabled = new HashMap<>();
  
  /**
   * Each module is built with a null PartStatistics because these objects are only prototypes; the
   * flag passed with each one sets whether it starts enabled.
   */
  private StatisticComponentManager()
  {
    // register all known modules here
    // the flag determines the default setting
    register_module(new MinMaxMeanComponent(null),           true);
    register_module(new DescriptiveStatisticComponent(null), false);
    register_module(new VolumeBorderContactComponent(null),  true);
    register_module(new ValueBorderContactComponent(null),   false);
  }
  private static StatisticComponentManager _instance = null;
  /**
   * Created lazily on the first call; later calls return the same registry.
   */
  public static StatisticComponentManager get_instance()
  {
    if (_instance == null)
      _instance = new StatisticComponentManager();
    return _instance;
  }
 
  /**
   * Register a new component.
   * 
   * @param sc Component to be registered
   */
  public void register_module(StatisticComponent sc, boolean def_enabled)
  {
    // A module object that is already registered is skipped, so its first default flag stays.
    if (_scs.contains(sc))
      return; // nothing to do
    
    _scs.add(sc);
    _sc_enabled.put(sc, def_enabled);
  } 
  public int get_component_count()
  {
    return _scs.size();
  }
  
  /**
   * Return all currently **registered** components
   */
  public Set<StatisticComponent> get_components()
  {
    return _scs;
  }
  
  /**
   * Return all currently **active** components
   */
  public LinkedList<StatisticComponent> get_all_active_components()
  {
    LinkedList<StatisticComponent> active_sc_list =
        new LinkedList<>();
    // The set keeps insertion order, so active modules come back in registration order;
    // register_module puts a flag alongside every module it adds, so the lookup finds one.
    for (StatisticComponent sc : _scs)
    {
      if (_sc_enabled.get(sc))
        active_sc_list.add(sc);
    }
    return active_sc_list;
  }
  
  
  /***************
   * GUI methods *
   ***************/
  
  private JFrame _the_frame;
  
  public JFrame get_module_panel()
  {
    // The window is built once and cached, so modules registered after that do not appear in it.
    if (_the_frame != null)
      return _the_frame;
    _the_frame = new JFrame("Columns");

    _the_frame.setUndecorated(false);
    _the_frame.setSize(200, 1);
    
    Container content = _the_frame.getContentPane();
    content.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    
    // One row per module plus one spare, in two columns: the enabled checkbox and the config
    // button.
    content.setLayout(new GridLayout(get_components().size() + 1, 2));

    // add one subpanel for every component
    for (final StatisticComponent sc : get_components())
    {
      // first make space for new component
      Dimension new_dim = _the_frame.getSize();
      // Grows the window by 40 pixels per module, starting from a height of 1; for example, four
      // modules give a height of 161.
      _the_frame.setSize(new_dim.width, new_dim.height + 40);
      // The checkbox starts from the stored flag, so each toggle keeps the box and the flag in
      // step.
      JCheckBox is_active = new JCheckBox(sc.get_module_name(), _sc_enabled.get(sc));
      is_active.addItemListener(new ItemListener()
      {
        @Override public void itemStateChanged(ItemEvent e)
        {
          toggle_component(sc);
          setChanged();
          notifyObservers(new Message(M_COMPONENTS_CHANGED));
        }
      });
      JButton module_edit_button = new JButton("config");
      if (!sc.needs_config_frame())
      {
        module_edit_button.setEnabled(false);        
      }
      else
      {
        module_edit_button.setEnabled(true);
        module_edit_button.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent e)
          {
            // Calls get_config_frame twice and relies on both calls returning the same cached
            // frame, so the click flips that frame's visibility.
            sc.get_config_frame(_the_frame.getLocationOnScreen(), _the_frame.getSize())
              .setVisible(!sc.get_config_frame(_the_frame.getLocationOnScreen(), _the_frame.getSize())
                  .isVisible());
          }
        });
      }
      content.add(is_active);
      content.add(module_edit_button);
    }
    return _the_frame;
  }
  
  private void toggle_component(StatisticComponent sc)
  {
    // toggle status for this component
    boolean state = _sc_enabled.get(sc);
    _sc_enabled.put(sc, !state);
  }
}
