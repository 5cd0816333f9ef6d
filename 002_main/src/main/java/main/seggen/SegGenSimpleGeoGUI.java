/*
 * Builds the panel for generating a segment from a parametric shape. Shapes come from
 * register_shape, with five added by default, and each has its own tab. When a shape reports a
 * repaint, update takes that shape's parameters together with the generator's bounding box and
 * gives them to one SegGenSimpleGeoThread, starting or restarting it. Three sliders compose the
 * rotation of the last repainted shape, save and load move its parameters through dialogs, and a
 * button places the selected shape at the first seed. Translations of the segment are applied to
 * the shape's reference point so the two stay aligned.
 */
package main.seggen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.SegChangeInfo;
import main.Segment;
import main.seggen.simplegeo.BasicShape;
import main.seggen.simplegeo.BasicShapeGUI;
import main.seggen.simplegeo.BasicShapeParam;
import main.seggen.simplegeo.BasicShapeSaveLoad;
import main.seggen.simplegeo.BoxGUI;
import main.seggen.simplegeo.ConeGUI;
import main.seggen.simplegeo.SphereGUI;
import main.seggen.simplegeo.TorusGUI;
import main.seggen.simplegeo.ZylinderGUI;

import misc.AxisAlignedBoundingBox;
import misc.Voxel;
import misc.messages.Message;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

public final class SegGenSimpleGeoGUI 
  extends SegGen
  implements SettingsOwner
{
  /**
   * Key of a boolean option, off by default; changes to this class's settings reach
   * settings_changed, which redraws the last shape.
   */
  public static final String BOUNDING_BOX_EN = 
    Settings.register_bool_opt(SegGenSimpleGeoGUI.class,"Rotated Bounding Box Enabled",
        "With this option it is possible to show the rotated Bounding Box", false);

  private JTabbedPane _tabs;
  /**
   * Product of all finished rotation steps; _last holds the step being dragged on one axis, and
   * the shape gets _last * _allbutlast.
   */
  private Matrix4d _allbutlast;
  private Matrix4d _last;
  /**
   * Axis of the step in _last (0 x, 1 y, 2 z), or -1 after a slider is released, which makes the
   * next drag begin a new step.
   */
  private int _rot_orientation = -1;
  /**
   * Static, so registrations are shared by every instance; list order equals tab order, and the
   * seed button relies on that.
   */
  private static LinkedList<BasicShapeGUI> shapes = new LinkedList<BasicShapeGUI>();
  protected SegGenSimpleGeoThread _thread; 
  /**
   * Shape whose repaint came last; rotation, save and translation act on it. It is null until a
   * repaint or after an unrelated segment change.
   */
  private BasicShape _last_shape;
  private JSlider _j_rot_x, _j_rot_y, _j_rot_z;
  private JButton _jb_save;
  
  public SegGenSimpleGeoGUI(Segment seg)
  {
    super(seg);
  }
  
  
  private final void register_default_shapes()
  {
    register_shape(new BoxGUI());
    register_shape(new ZylinderGUI());
    register_shape(new ConeGUI());
    register_shape(new SphereGUI());
    register_shape(new TorusGUI());
  }
  
  @Override
  public final void update(YObservable yo, Message m)
  {
    // A new voxel cube resets the rotation to identity.
    if(m._type==ImageStack.M_VC_SET)
    {
      init_rotation_values();
    }
    else if(m._type==BasicShape.M_REPAINT)
    {
      _last_shape = (BasicShape)yo;
      _jb_save.setEnabled(true);
      BasicShapeParam param = _last_shape.create_param();
      param._aabb = new AxisAlignedBoundingBox(_seg_gen_bb);
      // A missing or finished thread is replaced, while a running one gets the new parameters and
      // is restarted.
      if(_thread==null || _thread.getState()==Thread.State.TERMINATED)
      {
        _thread = new SegGenSimpleGeoThread(_seg,false);
        _thread.set_param(param);
        _thread.start();
      }
      else
      {
        _thread.set_param(param);
        _thread.restart();
      }
    }
    else if(m._type==Segment.M_SEG_CHANGED)
    {
      SegChangeInfo sc_info = (SegChangeInfo)m._obj;
      // A translation moves the reference point by the offset in _data; (3,0,-2) takes a point at
      // (10,10,10) to (13,10,8).
      if(sc_info!=null && sc_info._change_type==SegChangeInfo.TRANSLATION && _last_shape!=null)
      {
        int[] bb = (int[])sc_info._data;
        Point3d reference_point = new Point3d(0.0,0.0,0.0);
        _last_shape.get_reference_point(reference_point);
        reference_point.x+=bb[0];
        reference_point.y+=bb[1];
        reference_point.z+=bb[2];
        _last_shape.set_reference_point(reference_point);
      }
      else if(sc_info==null || sc_info._change_type!=SegChangeInfo.BASIC_SHAPE)
      {
        _jb_save.setEnabled(false);
        _last_shape = null;
      }
    }
    else if(m._type==BasicShape.M_ROTATION_CHANGED)
    {
      reload_rotation((BasicShape)yo);
    }
  }
  
  @Override
  public void create_gui()
  {
    Settings.register_class_listener(SegGenSimpleGeoGUI.class,this);
    // observe the segment, because the _last_shape must be
    // updated when the segment changes by translation
    _seg.addObserver(this,"Register shape GeoGui to translate the shapes");
    
    this.register_default_shapes();
    
    JButton _jb_set_from_seed;
    
    // Builds the rotation matrices before the sliders that use them exist.
    init_rotation_values();
    
    _tabs = new JTabbedPane();
   (_jb_set_from_seed = new JButton("Place at Seed")).addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        // The selected tab index picks the shape because tabs were added in list order; with no
        // seeds the click does nothing.
        BasicShape sh = 
          shapes.get(_tabs.getSelectedIndex()).get_shape();
        
        if(MasterControl.get_is().get_seeds().isEmpty())
        {
          return;
        }
        Voxel center = MasterControl.get_is().get_seeds().get(0);
        sh.set_reference_point(new Point3d(center._x,center._y,center._z));
        sh.new_data();
      }
    });
    
    this.add("seed",_jb_set_from_seed);
    this.add("rot", get_rotation_panel());
    this.add("save",get_save_panel());
    
    Iterator<BasicShapeGUI>it = shapes.iterator();
    while(it.hasNext())
    {
      BasicShapeGUI shGui = it.next();
      BasicShape sh = shGui.get_shape();
      
      sh.addObserver(this, 
          "need to update tmp seg when "+sh.get_name()+" parameter changes");
      _tabs.add(sh.get_name(), shGui.get_gui());
    }
    this.add("tabs",_tabs);
    set_layout(
    "<table width='100%' cellpadding='2' anchor='north' border='0'>" +  
    "  <tr>" +  
    "    <td fill='both' colspan='2'>::tabs::</td>" +  
    "  </tr>" +
    "<tr> " +  
    "    <td width='5%'>::seed::</td> " +  
    "    <td fill='horizontal' width='10%'>::save::</td>" +  
    "  </tr>" +
    "<tr> " +  
    "    <td fill='both' colspan='2'>::rot::</td>" +    
    " </tr>" +
    "</table>");
  }
  
  private GMPanel get_save_panel()
  {
    JButton jb_load;
    _jb_save = new JButton("save");
    // Enabled only together with setting _last_shape on a repaint, and disabled when the shape is
    // detached.
    _jb_save.setEnabled(false);
    _jb_save.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        SegGenSimpleGeoGUI.this.save();
      }
    });
    
    
    (jb_load = new JButton("load")).addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        SegGenSimpleGeoGUI.this.load();
      }
    });
    
    GMPanel panel = new GMPanel();
    panel.add("jb_save",_jb_save);
    panel.add("jb_load", jb_load);
    panel.set_layout("<table cellpadding='2' border='0'>"+
        "  <tr>"+
        "    <td>::jb_save::</td>"+
        "    <td>::jb_load::</td>"+
        "  </tr>"+
        "</table>");
    panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Save/Load",2,2));
    return panel;
  }
  
  private void save()
  {
    BasicShapeSaveLoad.save_dialog(_last_shape);
  }
  
  /**
   * Loaded parameters are copied into the registered shape with the same name, which becomes the
   * last shape. new_data announces the change, and reload_rotation takes the loaded rotation as
   * its base. If no name matches, nothing changes.
   */
  private void load()
  {
    BasicShape shape = BasicShapeSaveLoad.load_dialog();
    Iterator<BasicShapeGUI>it = shapes.iterator();
    if(shape!=null)
    {
      while(it.hasNext())
      {
        BasicShapeGUI shGui = it.next();
        BasicShape sh = shGui.get_shape();
        if(sh.get_name().equals(shape.get_name()))
        {
          sh.copy_params(shape);
          _last_shape = sh;
          _last_shape.new_data();
          reload_rotation(_last_shape);
          break;
        }
      }
    }
  }
  
  /**
   * Both matrices reset to identity, and the last shape gets identity but is not redrawn;
   * reset_rotation adds the redraw.
   */
  private void init_rotation_values()
  {
    _allbutlast = new Matrix4d();
    _allbutlast.setIdentity();
    
    _last = new Matrix4d(); 
    _last.setIdentity();
    
    if(_last_shape != null)
    {
      _last_shape.set_rotation(_last);
    }
  }
  
  private GMPanel get_rotation_panel()
  {
    // The range -1800..1800 is tenths of a degree, i.e. ±180°.
    _j_rot_x = new JSlider(-1800, 1800);
    _j_rot_x.setValue(0);
    _j_rot_x.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // While the slider is dragged the rotation follows it. On release the step ends and the
        // slider snaps back to 0, so each drag is relative to the current orientation.
        if(_j_rot_x.getValueIsAdjusting())
        {
          rotate_shape(0);
        }
        else
        {
          _rot_orientation = -1;
          _j_rot_x.setValue(0);
        }
      }
    });
    
    _j_rot_y = new JSlider(-1800, 1800);
    _j_rot_y.setValue(0);
    _j_rot_y.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        if(_j_rot_y.getValueIsAdjusting())
        {
          rotate_shape(1);
        }
        else
        {
          _rot_orientation = -1;
          _j_rot_y.setValue(0);
        }
      }
    });
    
    _j_rot_z = new JSlider(-1800, 1800);
    _j_rot_z.setValue(0);
    _j_rot_z.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        if(_j_rot_z.getValueIsAdjusting())
        {
          rotate_shape(2);
        }
        else
        {
          _rot_orientation = -1;
          _j_rot_z.setValue(0);
        }
      }
    });
    
    JButton jb_reset = new JButton("reset");
    jb_reset.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e)
      {
        reset_rotation();
      }
    });
    GMPanel panel = new GMPanel();
    panel.add("_jsl_rot_x", _j_rot_x);
    panel.add("_jsl_rot_y", _j_rot_y);
    panel.add("_jsl_rot_z", _j_rot_z);
    panel.add("_jb_reset",jb_reset);
    panel.set_layout(
          "<table cellpadding='2' width='100%' border='0'>"+
          "  <colgroup>"+
          "    <col width='1%' />"+
          "    <col width='98%' />"+
          "    <col width='1%' />"+
          "  </colgroup>"+
          "  <tr>"+
          "    <td >x:</td>"+
          "    <td fill='horizontal'>::_jsl_rot_x::</td>"+
          "    <td rowspan='3'>::_jb_reset::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td >y:</td>"+
          "    <td fill='horizontal'>::_jsl_rot_y::</td>"+
          "  </tr>"+
          "<tr>"+
          "    <td >z:</td>"+
          "    <td fill='horizontal'>::_jsl_rot_z::</td>"+
          "  </tr>"+
          "</table>");
    panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Rotation", 2, 2));
    return panel;
  }
  
  /**
   * On an axis change the pending step is folded in (_allbutlast = _last * _allbutlast) and a new
   * identity step starts. The slider value becomes an angle about that axis: 450 gives 45.0°,
   * which is π/4 rad. The newest step is applied after the earlier ones.
   */
  private void rotate_shape(int current_rot)
  {    
    if(_rot_orientation!= current_rot)
    {
      _allbutlast.mul(_last,_allbutlast);
      _last.setIdentity();
    }
    
    if(current_rot == 0)
    {
      _rot_orientation = 0;
      double grad = _j_rot_x.getValue()/10.0;
      
      _last.rotX(grad/360.0*2.0*Math.PI); 
    }
    if(current_rot == 1)
    {
      _rot_orientation = 1;
      double grad = _j_rot_y.getValue()/10.0;
      
      _last.rotY(grad/360.0*2.0*Math.PI); 
    }
    if(current_rot == 2)
    {
      _rot_orientation = 2;
      double grad = _j_rot_z.getValue()/10.0;
      
      _last.rotZ(grad/360.0*2.0*Math.PI); 
    }
    Matrix4d fin = new Matrix4d(_last);
    fin.mul(_allbutlast);
    
    if(_last_shape != null)
    {
      _last_shape.set_rotation(fin);
      _last_shape.new_data();
    }
  }
  
  /**
   * Takes the shape's current rotation as the finished base, with no pending step.
   */
  private void reload_rotation(BasicShape sh)
  {
    _last.setIdentity();
    sh.get_rotation(_allbutlast);
  }
  
  private void reset_rotation()
  {
    init_rotation_values();
    if(_last_shape != null)
    {
      _last_shape.new_data();
    }
  }


  @Override
  public boolean gui_created()
  {
    // The x slider exists only after create_gui has built the rotation panel.
    if(_j_rot_x != null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public static void register_shape(BasicShapeGUI sh)
  {
    shapes.add(sh);
  }
  
  @Override
  public void settings_changed(Object obj, String opt_name, Object opt)
  {
    if(_last_shape!=null)
    {
      _last_shape.new_data();
    }
  }


  @Override
  public String get_name()
  {
    return "SegGenSimpleGeoGui";
  }
}
