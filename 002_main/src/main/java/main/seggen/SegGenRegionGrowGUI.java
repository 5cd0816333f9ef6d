/*
 * Region grow panel. The variance slider, the ROI option and the block segment list feed a
 * SegGenRegionGrowParam, which derives a value interval around the mean seed value. That interval
 * is highlighted on the histogram and handed to a new SegGenRegionGrowThread whenever growing
 * starts. Option changes and seed selection messages recompute the interval, and variance changes
 * restart growing when auto update is on. The last instance whose GUI was built is kept
 * statically, so start_stop can toggle growing from outside.
 */
package main.seggen;

import gui.HistoPanel;
import gui.SegSelector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.view2d.Viewport2d;

import misc.messages.Message;
import misc.messages.YObservable;

import renderer.BGImageRenderer2d;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTFSlider;
import settings.Settings;
import settings.SettingsOwner;

public final class SegGenRegionGrowGUI extends SegGen implements SettingsOwner
{
  /**
   * Variance is the fraction of half the value range (or of 128 in ROI mode) added to and
   * subtracted from the mean seed value; the slider limits it to 0..0.5.
   */
  public static final String OPT_VARIANCE = Settings.register_double_opt(SegGenRegionGrowGUI.class, "Variance", "The variance used for region grow algorithm (each voxel that differs" +
                                                                  "variance * max possible value from the seed value is accepted).", 0.1d);
  public static final String OPT_AUTO_UPDATE = Settings.register_bool_opt(SegGenRegionGrowGUI.class, "Auto Update", "Update Segment immidiately when variance changes", false);
  public static final String OPT_USE_ROI_VALUES = Settings.register_bool_opt(SegGenRegionGrowGUI.class, "Use ROI Values", "If enabled, the voxel the visual voxel values (= voxel values modified by ROI function) are used", false);
  public static final String OPT_USE_OLD = Settings.register_bool_opt(SegGenRegionGrowGUI.class, "Use Old Code", "If enabled, the classic (and much slower) region grow code is used instead of the new scanline method. This feature" + 
                                                                                                                  "is only left for comparison.", false);  
  public static final Color HIGHLITE_COLOR = new Color(255,0,0,64); // red
  private JDoubleOptionTFSlider _jtf_variance;
  private JBoolOptionCheckbox _jbocb_auto_update;
  private JBoolOptionCheckbox _jbocb_use_visuell_grad;
  private SegSelector _seg_sel;  
  private SegGenRegionGrowThread _rg_thread;
  private HistoPanel _hp;
  private SegGenRegionGrowParam _param = new SegGenRegionGrowParam();  
  /**
   * Set only at the end of create_gui, so start_stop does nothing before a GUI exists.
   */
  private static SegGenRegionGrowGUI _instance;
  
  public SegGenRegionGrowGUI(Segment seg)
  {
    super(seg);
    // Registered before the widgets exist, which is why settings_changed checks gui_created before
    // touching them.
    Settings.register_class_listener(SegGenRegionGrowGUI.class, this);    
  } 
  
  public static void start_stop() // Enables a start and stop the region grow thread by the user from outside.
  {
    if(_instance == null)
    {
      return;
    }
    // Toggles between two actions. With no thread yet, or a terminated one, it starts a new run;
    // otherwise it only asks the running thread to stop.
    if(_instance._rg_thread == null || _instance._rg_thread.getState() == Thread.State.TERMINATED)
    {
      _instance.start_region_grow();
    }
    else
    {
      _instance._rg_thread.stop_soon();
    }
  }
  
  private void start_region_grow()
  {    
    _rg_thread = new SegGenRegionGrowThread(_seg, true); // a thread can only be started once, so a new one is created each time
    // The interval is recomputed right before each run so it reflects the current seeds and
    // options.
    update_range();
    _rg_thread.set_param(_param);
    _rg_thread.start();
  }  
  
  private void update_range() // calculates the voxel value min/max given variance and seed value(s)
  {
    _param._variance = Settings.get_double_option(SegGenRegionGrowGUI.class, OPT_VARIANCE);
    _param._use_roi = Settings.get_bool_option(SegGenRegionGrowGUI.class, OPT_USE_ROI_VALUES);
    _param._use_old_code = Settings.get_bool_option(SegGenRegionGrowGUI.class, OPT_USE_OLD);
    _param._block_list = _seg_sel.get_selected_segments();    
    _param._aabb = _seg_gen_bb;
    // The mapping chosen for ROI or plain mode is shared with the param, which indexes it by voxel
    // value for each seed.
    init_value_mapping(_param._use_roi);
    _param._value_mapping = _value_mapping;
    _param.calc_value_range();    
    
    // Only for updating the highlited histogram interval. Doesnt't highlite the visual interval but the full visual value range if ROI mode is activated:
    int interval_min = _param._min;
    int interval_max = _param._max;    
    // In ROI mode _min and _max lie on the 0..255 visual scale and are mapped into the display
    // window. For example, center 1000, intercept -1024, slope 1 and width 400 give c_center 2024
    // and w_min 1824. The factor 400/256 = 1.5625 then maps 100..150 to 1980..2058. The center
    // division is integer division.
    if(_param._use_roi == true)
    {
      ImageStack is = MasterControl.get_is();
      BGImageRenderer2d v2d_renderer = Viewport2d.get_bg_image_renderer();      
      int intercept = is.get_intercept();
      int slope = is.get_slope();
      int w_width = Settings.get_int_option(v2d_renderer, BGImageRenderer2d.OPT_W_WIDTH);
      int c_center = (Settings.get_int_option(v2d_renderer, BGImageRenderer2d.OPT_W_CENTER).intValue()-intercept)/slope;
      int w_min = c_center-w_width/2;
      int w_max = c_center+w_width/2;

      double fact = w_width/256d; // full ROI range is 256 but mapped to value range of w_width
      interval_min = w_min+(int)Math.round(fact*interval_min);
      interval_max = w_min+(int)Math.round(fact*interval_max);      
    }
    _hp.highlight_interval(interval_min, interval_max, HIGHLITE_COLOR);    
  }
  
  public void create_gui()
  {    
    ImageStack is = MasterControl.get_is();
    // "Block Segment" selection:
    _seg_sel = new SegSelector("Block Segment(s)");
    _seg_sel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    // "Variance" gui elements:
    _jbocb_auto_update = new JBoolOptionCheckbox(SegGenRegionGrowGUI.class, OPT_AUTO_UPDATE);
    _jtf_variance = new JDoubleOptionTFSlider(SegGenRegionGrowGUI.class, OPT_VARIANCE, 0d, 0.5d);
    _jbocb_use_visuell_grad = new JBoolOptionCheckbox(SegGenRegionGrowGUI.class, OPT_USE_ROI_VALUES);    
        
    _hp = new HistoPanel(is.get_vch(), "HPRegionGrow", false, true);    
    JButton but_gen = new JButton("Generate");
    but_gen.addActionListener(new ActionListener()
              {
                public void actionPerformed(ActionEvent e){
                  start_region_grow();                }
              });
    JPanel jp_generate = new JPanel();
    jp_generate.add(but_gen);
    jp_generate.add(_jbocb_auto_update);
    
    GMPanel yp_variance = new GMPanel();
    yp_variance.add("_jbocb_use_visuell_grad", _jbocb_use_visuell_grad);
    yp_variance.add("_jtf_variance", _jtf_variance);
    yp_variance.add("_hp",_hp);
    yp_variance.add("jp_generate", jp_generate);
    yp_variance.set_layout("<table width='100%' height='100%' border='0'>"+
                           "  <tr height='97%'>"+
                           "    <td colspan='3' fill='both'>::_hp::</td>"+
                           "  </tr>"+
                           
                           "  <tr height='1%'>"+
                           "    <td width='99%' anchor='west'>Variance:</td>"+
                           "    <td width='1%' anchor='east'>::_jbocb_use_visuell_grad::</td>"+    
                           "  </tr>"+
                           "  <tr height='1%'>"+
                           "    <td colspan='3' fill='horizontal'>::_jtf_variance::</td>"+                             
                           "  </tr>"+
                           "  <tr height='1%'>"+
                           "    <td colspan='3'>::jp_generate::</td>"+
                           "  </tr>"+
                           "</table>");    
    add("yp_variance", yp_variance);
    add("_auto_update", _jbocb_auto_update);    
    add("_seg_sel", _seg_sel);            
    add("but_gen", but_gen);
    set_layout("<table width='100%' height='100%' cellpadding='2' border='0'>"+
               "  <tr>"+
               "    <td width='99%' fill='both'>::yp_variance::</td>"+
               "    <td width='1%' fill='both'>::_seg_sel::</td>"+
               "  </tr>"+
               "</table>");    
    // Runs after _seg_sel and _hp exist, because update_range reads the selection and highlights
    // the histogram; only then is the instance published for start_stop.
    update_range();
    check_state();
    _instance = this;
  }
  
  /**
   * _jtf_variance is created in create_gui, so it marks the GUI as built; settings_changed and
   * update depend on this.
   */
  public boolean gui_created()
  {
    if(_jtf_variance != null)
    {
      return true;
    }
    return false;
  }

  public String get_name()
  {
    return "SegGen Region Grow";
  }

  /**
   * Any option of this class recomputes the interval and its highlight; only a variance change
   * with auto update on starts a new run.
   */
  public void settings_changed(Object obj, String opt_name, Object opt)
  {
    if(obj == SegGenRegionGrowGUI.class && gui_created() == true)
    {
      update_range();
      if(opt_name == OPT_VARIANCE && Settings.get_bool_option(SegGenRegionGrowGUI.class, OPT_AUTO_UPDATE))
      {
        start_region_grow();
      }      
    }
  }
  
  public void update(YObservable o, Message m)
  {
    super.update(o,m);
    if(m._type == ImageStack.M_SELECTXYZ && gui_created() == true) // seeds may have changed, so the range is recalculated
    {
      update_range(); 
    }
  }
}
