/*
 * Builds a panel with two titled sub-panels, one for attracting magnets and one for anti-magnets,
 * and on construction registers a 2D magnet renderer with the view factory and a new 3D renderer
 * with the main viewport. Each "Register Seed(s)" button turns every current seed voxel from
 * MasterControl.get_is() into a new magnet of its kind and adds it to the shared MagnetManager,
 * which notifies its observers once per magnet. Each "Clear Seed(s)" button removes all magnets of
 * its own kind only. New magnets start switched on, which is the state MagnetForce checks when it
 * applies forces.
 */
package main.seggen.dm.magnets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.ViewFactory;
import main.view3d.Viewport3d;

import misc.Voxel;

public class MagnetGUI extends GMPanel
{
  private final GMPanel _panel_magnet;
  private final GMPanel _panel_anti_magnet;
  private JButton _jb_magnet_reg_seed;
  private JButton _jb_magnet_clear_seeds;
  private JButton _jb_magnet_activate;
  private JButton _jb_anti_magnet_reg_seed;
  private JButton _jb_anti_magnet_clear_seeds;
  private JButton _jb_anti_magnet_activate;
  private final MagnetManager _magnet_manager = MagnetManager.get_instance();
  
  public MagnetGUI()
  {
    MagnetRenderer2d m2d = MagnetRenderer2d.getInstance();
    ViewFactory.get_instance().add_renderer2d(m2d);
    Viewport3d v3d = MasterControl.get_v3d();
    // Each construction adds one more MagnetRenderer3d to the viewport from
    // MasterControl.get_v3d().
    MagnetRenderer3d m3d = new MagnetRenderer3d(v3d, 1);
    v3d.add_renderer(m3d);
    _panel_magnet = new GMPanel();
    _jb_magnet_reg_seed = new JButton("Register Seed(s)");
    _jb_magnet_reg_seed.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        LinkedList<Voxel> seeds = MasterControl.get_is().get_seeds();
        
        for(Voxel v : seeds)
        {
          // Names use the total magnet count of both kinds before each add, so with two magnets
          // present, three seeds become magnet2, magnet3 and magnet4.
          String label = "magnet" + _magnet_manager.get_magnets().size();
          // Attracting magnets get inner radius 1, outer radius 5 and strength 1.0; anti-magnets
          // below use outer radius 9 instead.
          Magnet m = new Magnet(v, label, 1, 5, 1.0, false);
          MagnetGUI.this._magnet_manager.add_magnet(m);
        }
      }
    });
    _jb_magnet_clear_seeds = new JButton("Clear Seed(s)");
    _jb_magnet_clear_seeds.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // false selects attracting magnets only, so anti-magnets stay registered.
        MagnetGUI.this._magnet_manager.clear_magnets(false);
      }
    });
    _jb_magnet_activate = new JButton("Activate");
    _panel_magnet.add("_jb_magnet_reg_seed", _jb_magnet_reg_seed);
    _panel_magnet.add("_jb_magnet_clear_seeds", _jb_magnet_clear_seeds);
    _panel_magnet.add("_jb_magnet_activate", _jb_magnet_activate);
    _panel_magnet.set_layout("<table cellpadding='2' border='0' width='100%' height='100%'>" +
                             "  <tr>" +
                             "    <td>::_jb_magnet_reg_seed::</td>" +
                             "  </tr>" +
                             "  <tr>" +
                             "    <td>::_jb_magnet_clear_seeds::</td>" +
                             "  </tr>" +
                             "  <tr>" +
                             "    <td>::_jb_magnet_activate::</td>" +
                             "  </tr>" +
                             "</table>");
    _panel_magnet.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Magnet", TitledBorder.CENTER, TitledBorder.TOP));
    _panel_anti_magnet = new GMPanel();
    _jb_anti_magnet_reg_seed = new JButton("Register Seed(s)");
    _jb_anti_magnet_reg_seed.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Fetches the manager again instead of using the field; both refer to the one instance
        // get_instance keeps.
        MagnetManager magnet_manager = MagnetManager.get_instance();
        LinkedList<Voxel> seeds = MasterControl.get_is().get_seeds();
        
        for(Voxel v : seeds)
        {
          String label = "anti_magnet" + magnet_manager.get_magnets().size();
          Magnet m = new Magnet(v, label, 1, 9, 1.0, true);
          magnet_manager.add_magnet(m);
        }
      }
    });
    _jb_anti_magnet_clear_seeds = new JButton("Clear Seed(s)");
    _jb_anti_magnet_clear_seeds.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // true removes only anti-magnets.
        MagnetGUI.this._magnet_manager.clear_magnets(true);
      }
    });
    _jb_anti_magnet_activate = new JButton("Activate");
    _panel_anti_magnet.add("_jb_anti_magnet_reg_seed", _jb_anti_magnet_reg_seed);
    _panel_anti_magnet.add("_jb_anti_magnet_clear_seeds", _jb_anti_magnet_clear_seeds);
    _panel_anti_magnet.add("_jb_anti_magnet_activate", _jb_anti_magnet_activate);
    _panel_anti_magnet.set_layout("<table cellpadding='2' border='0' width='100%' height='100%'>" +
                                  "  <tr>" +
                                  "    <td>::_jb_anti_magnet_reg_seed::</td>" +
                                  "  </tr>" +
                                  "  <tr>" +
                                  "    <td>::_jb_anti_magnet_clear_seeds::</td>" +
                                  "  </tr>" +
                                  "  <tr>" +
                                  "    <td>::_jb_anti_magnet_activate::</td>" +
                                  "  </tr>" +
                                  "</table>");
    _panel_anti_magnet.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Anti-Magnet", TitledBorder.CENTER, TitledBorder.TOP));
    // The two sub-panels sit side by side in a single table row.
    add("_panel_magnet", _panel_magnet);
    add("_panel_anti_magnet", _panel_anti_magnet);
    set_layout("<table cellpadding='2' border='0' width='100%' height='100%'>" +
               "  <tr>" +
               "    <td>::_panel_magnet::</td>" +
               "    <td>::_panel_anti_magnet::</td>" +
               "  </tr>" +
               "</table>");
  }
}
