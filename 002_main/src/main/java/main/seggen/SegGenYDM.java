/*
 * Provides a single shared generator panel bound to the image stack's temporary segment.
 * create_gui builds the controls once, as a tabbed pane. It has fixed tabs for loading and placing
 * a surface, for magnets and for a general configuration, followed by one tab per loaded YDMF
 * module. The first tab pairs the surface list with a placement controller, and shows its renderer
 * in the 3D view only while that tab is on screen.
 */
package main.seggen;

import gui.JScrollLazyTabbedPane;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Segment;
import main.seggen.dm.GeneralDM;
import main.seggen.dm.gui.SurfaceList;
import main.seggen.dm.gui.SurfaceListRenderer;
import main.seggen.dm.magnets.MagnetGUI;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.placement.PlacementController;
import main.tools.ToolSegGen;

import settings.Settings;
import settings.SettingsOwner;

import yplugins.YModule;
import yplugins.YModuleType;

public class SegGenYDM extends SegGen implements SettingsOwner
{
  public static final String OPT_CENTER_LOADED_MODELS 
    = Settings.register_bool_opt(SegGenYDM.class, "center loaded models", "Centers a loaded model if checked", true);

  public static final String OPT_SHOW_WIREFRAME 
    = Settings.register_bool_opt(SegGenYDM.class, "wireframe", "enables wireframe model visualization", true);

  public static final String OPT_DEF_SURFACE_PATH 
    = Settings.register_str_opt(SegGenYDM.class, "default path", "default path for loading models", "");
  
  private static DMSurface surface;

  /**
   * Created on the first getInstance call; every later call returns this same object.
   */
  private static SegGenYDM _instance;

  /**
   * Guards create_gui so that repeated calls do not add the tabs and layout a second time.
   */
  private boolean gui_created;
  
  private class LoadAndPlaceModel extends JPanel implements HierarchyListener
  {
    private PlacementController _place;
    private SurfaceListRenderer _renderer;
    /**
     * Last visibility sent to the renderer, so the renderer is only told about real transitions
     * between shown and hidden.
     */
    private boolean _visible = false;

    public LoadAndPlaceModel()
    {
      GMPanel foo = new GMPanel();

      _place = new PlacementController();

      foo.add("load", SurfaceList.getInstance());
      foo.add("place", _place.getGUI());

      foo.set_layout(
        "<table width='100%' cellpadding='0' margin='0' border='0'>"
        + "  <tr>"
        + "    <td>::load::</td>"
        + "    <td>::place::</td>"
        + "  </tr>"
        + "</table>");

      add(foo);

      // Draws into the shared 3D view and receives messages from the placement controller through
      // the observer link registered below.
      _renderer = new SurfaceListRenderer(MasterControl.get_v3d(), 1);

      // debug messages
      _place.addObserver(_renderer, "LoadAndPlaceModel()");

      addHierarchyListener(this);
    }

    public void addNotify()
    {
      super.addNotify();
      addHierarchyListener(this);
    }

    public void removeNotify()
    {
      removeHierarchyListener(this);
      super.removeNotify();
    }

    /**
     * Only SHOWING_CHANGED events matter; for example, switching to another tab makes isShowing
     * false while _visible is true, so the renderer is hidden.
     */
    public void hierarchyChanged(HierarchyEvent e)
    {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
      {
        if(_visible && !isShowing())
        {
          _visible = false;
          _renderer.set_visible(_visible);
        }
        else if(!_visible && isShowing())
        {
          _visible = true;
          _renderer.set_visible(_visible);
        }
      }
    }
  }

  /**
   * The segment is looked up by ToolSegGen.TMP_SEG_NAME only on first use, so the instance keeps
   * that segment even if the stack's segments change later.
   */
  public static SegGenYDM getInstance()
  {
    if(_instance == null)
    {
      _instance = new SegGenYDM(MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME));
    }
    
    return _instance;
  }

  private SegGenYDM(Segment seg)
  {
    super(seg);
  }

  public void create_gui()
  {
    if(!gui_created)
    {
      JTabbedPane tabs = new JScrollLazyTabbedPane(JTabbedPane.TOP);

      tabs.addTab("init", null, new LoadAndPlaceModel(), 
          "Load and place the inital model");
      tabs.addTab("magnets", null, new MagnetGUI(), 
          "Add or Remove (Anti-)Magnets");
      tabs.addTab("general", null, new GeneralDM(), 
          "Use a general ydmf-configuration");

      // add loaded SettingsPanels
      Iterator<YModule> module_it = MasterControl.get_modules(YModuleType.YDMF).iterator();
      // Module tabs follow the three fixed tabs, in the order the module list returns them.
      while (module_it.hasNext())
      {
        YModule tab = module_it.next();
        tabs.addTab(tab.get_module_name(), null,
                    tab.get_module_interface(),
                    tab.get_module_short_descr());
      }
      
      // add Tabs to layout
      add("tabs", tabs);

      set_layout(
          "<table width='100%' height='100%' cellpadding='0' margin='0' border='0'>"
          + "  <tr>"
          + "    <td fill='both'>::tabs::</td>"
          + "  </tr>"
          + "</table>");

      // Set only after the tabs and layout are in place.
      gui_created = true;
    }
  }

  public boolean gui_created()
  {
    return gui_created;
  }

  public static DMSurface get_surface()
  {
    return surface;
  }

  public void settings_changed(Object obj, String opt_name, Object opt)
  {
  }
  
  public String get_name()
  {
    return "SegGenYDM";
  }
};
