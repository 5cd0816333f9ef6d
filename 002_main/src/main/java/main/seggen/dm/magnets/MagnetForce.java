/*
 * Applies a per-vertex force that pushes mesh vertices along their averaged normal when they lie
 * between the inner and outer radius of a switched-on magnet held by the shared MagnetManager. On
 * the first getForce call it makes sure the magnet and fixed labels exist on the surface. Then,
 * once for each new step number, it rebuilds the magnet vertex label and stores each affected
 * vertex's signed strength as MagnetUserData, which getForce reads to scale the normal. An
 * attracting magnet that reaches a vertex inside its inner radius fixes that vertex and switches
 * itself off. The strength is edited in a small panel and saved or loaded as a versioned settings
 * string.
 */
package main.seggen.dm.magnets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import jgridmaker.GMPanel;

import main.seggen.dm.forces.ISingleVertForce;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class MagnetForce implements ISingleVertForce
{
  
  /**
   * Keys shared with the surface's vertex, edge and triangle label maps; addMagnetLabel and
   * fixVert look labels up by these names, so init must have created them first.
   */
  public static final String MagnetLabelName = "internal.magnet";
  public static final String FixedDataLabelName = "internal.fixed";
  private Label<LinkedVert> _vert_label;
  private Label<LinkedEdge> _edge_label;
  private Label<LinkedTria> _tria_label;
  /**
   * Vertex label that getForce tests for membership; from the first processed step on it is the
   * surface's magnet vertex label.
   */
  private Label<LinkedVert> _label;

  private double _strength;
  /**
   * -1 marks that no step has been processed yet, so the first getForce call with any other step
   * number triggers a rebuild.
   */
  private int _current_step;
  private int _active_magnet_num;
  private MagnetManager _mm = MagnetManager.get_instance();
  
  /**
   * Leaves the surface labels unset; getForce runs init against the surface it is first called
   * with.
   */
  public MagnetForce()
  {
    _current_step = -1;
    _label = new Label<LinkedVert>();
    _strength = 1.0;
  }
  
  /**
   * Looks up or creates one vertex, one edge and one triangle label under each of the two names,
   * reusing labels the surface already has so their elements are kept.
   */
  private void init(DMSurface dms)
  {
    
    _active_magnet_num = _mm.get_magnets().size();

    if(dms._vert_labels.get(MagnetLabelName) == null)
    {
      _vert_label = new Label<LinkedVert>(MagnetLabelName, "#ff00ff");
      dms._vert_labels.put(MagnetLabelName, _vert_label);
    }
    else
    {
      _vert_label = dms._vert_labels.get(MagnetLabelName);
    }
    
    if(dms._edge_labels.get(MagnetLabelName) == null)
    {
      _edge_label = new Label<LinkedEdge>(MagnetLabelName, "#ff00ff");
      dms._edge_labels.put(MagnetLabelName, _edge_label);
    }
    else
    {
      _edge_label = dms._edge_labels.get(MagnetLabelName);
    }
    
    if(dms._tria_labels.get(MagnetLabelName) == null)
    {
      _tria_label = new Label<LinkedTria>(MagnetLabelName, "#ff00ff");
      dms._tria_labels.put(MagnetLabelName, _tria_label);
    }
    else
    {
      _tria_label = dms._tria_labels.get(MagnetLabelName);
    }
    
    // fixed data labels export here to allow fixing verts of label
    if(dms._vert_labels.get(FixedDataLabelName) == null)
    {
      _vert_label = new Label<LinkedVert>(FixedDataLabelName, "#ff0000");
      dms._vert_labels.put(FixedDataLabelName, _vert_label);
    }
    else
    {
      _vert_label = dms._vert_labels.get(FixedDataLabelName);
    }
    
    if(dms._edge_labels.get(FixedDataLabelName) == null) 
    {
      _edge_label = new Label<LinkedEdge>(FixedDataLabelName, "#ff0000");
      dms._edge_labels.put(FixedDataLabelName, _edge_label);
    } 
    else
    {
      _edge_label = dms._edge_labels.get(FixedDataLabelName);
    }
    
    if (dms._tria_labels.get(FixedDataLabelName) == null)
    {
      _tria_label = new Label<LinkedTria>(FixedDataLabelName, "#ff0000");
      dms._tria_labels.put(FixedDataLabelName, _tria_label);
    }
    else
    {
      _tria_label = dms._tria_labels.get(FixedDataLabelName);
    }
        
    // Counts every registered magnet, including ones already switched off. getForce recounts the
    // switched-on magnets at each new step.
    _active_magnet_num = _mm.get_magnets().size();
    _current_step = -1;

  }
  
  /**
   * Creates the labels right away, but _init stays false, so the first getForce call runs init
   * again; that second run finds the same labels and resets _current_step to -1.
   */
  public MagnetForce(DMSurface dms, double strength)
  {
    _label = new Label<LinkedVert>();
    _strength = strength;
    init(dms);
  }
  
  private int countActiveMagnets()
  {
    int n = 0;
    for (Magnet m : _mm.get_magnets())
    {
      if (m.is_on())
      {
        n++;
      }
    }
    return n;
  }
  
  private boolean _init = false;
  
  @Override
  public Vector3d getForce(DMSurface surface, LinkedVert lv, Vector3d normal, int step)
  {
    if (!_init)
    {
      init(surface);
      _init=true;
    }
    
    // Recounting once per new step picks up magnets switched off during the previous pass or
    // toggled elsewhere.
    if (_current_step != step)
    {
      _active_magnet_num = countActiveMagnets();
    }
    // With no magnet switched on, nothing is rebuilt and every vertex gets a zero vector.
    if (_active_magnet_num > 0 )
    {
      // update not every step, but once per step 
      if (_current_step != step){
        // Clearing before setting drops vertices that have left every magnet's range; the rebuilt
        // label is then taken into _label for the membership tests below.
        clearMagnetLabels(surface);
        setMagnetLabels(surface);
        _current_step = step;
        _label = surface._vert_labels.get(MagnetLabelName);
      }
      // scale the normal by the magnet strength stored in the vertex user data
      if (_label.contains(lv)){
        // For example a normal of (0,0,1) and a stored strength of -2.0 give (0,0,-2).
        Vector3d ret = new Vector3d(normal);
        ret.scale(((MagnetUserData)lv.get_user_data(MagnetUserData._DATA_ID)).vertexMagnetStrength);
        return ret;
      }
    }
    return new Vector3d(0,0,0);
  }
  
  /**
   * Builds each vertex normal as the mean of its adjacent triangle normals, then compares the
   * squared distance to each switched-on magnet with its squared radii, so no square root is
   * taken. Example: inner radius 1 and outer radius 5 give bounds 1 and 25; a vertex 3 units away
   * has d = 9 and lies in between.
   */
  public void setMagnetLabels(DMSurface dms){
    
    ArrayList<Magnet> magnets = _mm.get_magnets();
     
    double halfPI = Math.PI / 2;

    for(LinkedVert lv : dms._vlist){
      Point3d p = lv._p;
      
      Vector3d vertexNormal = new Vector3d();
      
      // calculate vertexNormal as avg of normal of adjacent trias
      for (LinkedTria lt : lv._fp) {
        Vector3d tempNormal = lt.calc_normal();
        vertexNormal.add(tempNormal);
      }
      int numFaces = lv._fp.size();
      // A vertex with no adjacent triangles keeps a zero normal instead of dividing by zero.
      if (numFaces > 0)
          vertexNormal.scale(1.0/numFaces);
      
      for(Iterator it = magnets.iterator(); it.hasNext();)
      {
        Magnet magnet = (Magnet)it.next();
        if(magnet.is_on())
        {
          Point3d magnet_pos = magnet.get_world_pos();
          Vector3d dist_vec = new Vector3d(magnet_pos.x - p.x, magnet_pos.y - p.y, magnet_pos.z - p.z);

          double d = dist_vec.lengthSquared();
          double magnet_min_sqr = magnet.get_min_radius() * magnet.get_min_radius();
          double magnet_max_sqr = magnet.get_max_radius() * magnet.get_max_radius();
          
          if(magnet.is_anti())
          //if anti-magnet push constant with strength set by GUI
          {
            // Both bounds are exclusive here, while the attracting branch below includes the outer
            // bound.
            if ((d > magnet_min_sqr) && (d < magnet_max_sqr))
            {
              addMagnetLabel(MagnetLabelName, dms, lv);
              // outgoing force on vertex, force scaled with inconstant strength
              double strength = -1 * _strength;
              // if facing the other way, reverse the force
              if (dist_vec.angle(vertexNormal) > halfPI){ 
                // With _strength 1.0 and magnet strength 1.0 the stored value is -1.0 when the
                // magnet lies within 90 degrees of the normal, moving the vertex against its
                // normal, and +1.0 when the magnet is behind it; either way the vertex moves away
                // from the magnet.
                strength *= -1;
              }
              
              lv.set_user_data(  MagnetUserData._DATA_ID, 
                                 new MagnetUserData(magnet.get_strength() * strength)   );
            }
          }
          else
          // if magnet attract with varying strength
          {
            // if the vertex is close enough to a magnet fix it
            if(d <= magnet_min_sqr)
            {
              // within the minimum radius: fix the vertex and deactivate the magnet
              fixVert(dms, lv);
              // Switching the magnet off here makes the remaining vertices of this same pass skip
              // it, and turn_off notifies observers; the local count drops too, but getForce
              // recounts at the next step.
              magnet.turn_off();
              _active_magnet_num --;
            }
            else // if it is outside the minimum radius but inside the max
            {
              // pull towards magnet if in lower disance range
              if((d > magnet_min_sqr) && (d <= magnet_max_sqr))
              {
                addMagnetLabel(MagnetLabelName, dms, lv);
                // Mirror of the anti case: a positive value moves the vertex along its normal
                // toward a magnet in front of it, and the sign flip still points it toward a
                // magnet behind it.
                double strength = _strength;
                // if facing the other way, reverse the force
                if (dist_vec.angle(vertexNormal) > halfPI){ 
                  strength *= -1;
                }
                
                // inward force on vertex, force scaled with inconstant strength
                lv.set_user_data(  MagnetUserData._DATA_ID, 
                    new MagnetUserData(magnet.get_strength() * strength)   );
              }
            }
          }
        
        }
      }
    }
  }
  
  /**
   * Removes from the vertex label held in _label only those surface vertices it contains.
   */
  public void clearMagnetLabels(DMSurface dms){
    for(LinkedVert lv : dms._vlist){
      if(_label.contains(lv))
      {
        _label.del_element(lv);
      }  
    }
  }
  
  // adds vert and adjacend edges to standard labels
  public void addMagnetLabel(String label_name, DMSurface dms, LinkedVert lv){     
    // The early return keeps a vertex that lies in the range of several magnets from being added
    // twice.
    if(dms._vert_labels.get(label_name).contains(lv))
    {
      return;
    }
    dms._vert_labels.get(label_name).add_element(lv);
    // An edge or triangle is added only once all its vertices are labelled, so it joins when the
    // last of its vertices arrives, whichever one that is.
    for (LinkedEdge le : lv._ep){
      if (dms._vert_labels.get(label_name).contains(le._a) && 
          dms._vert_labels.get(MagnetLabelName).contains(le._b))
      {
        dms._edge_labels.get(label_name).add_element(le);
      }
    }
    for (LinkedTria lt : lv._fp){
      if (dms._vert_labels.get(label_name).contains(lt._a) && 
          dms._vert_labels.get(label_name).contains(lt._b) &&
          dms._vert_labels.get(label_name).contains(lt._c))
      {
        dms._tria_labels.get(label_name).add_element(lt);
      }
    }
  }
  
  public void fixVert(DMSurface dms, LinkedVert lv){
    //   check if already fixed
    //   fix vert in updated fix label
    //   fix adjacent edges and trias 

    //   already fixed
    if (dms._vert_labels.get(FixedDataLabelName).contains(lv))
    {
      return;
    }
    //   fix vert in updated fix label
    dms._vert_labels.get(FixedDataLabelName).add_element(lv);
    //   fix adjacent edges and trias    
    for (LinkedEdge le : lv._ep)
    {
      // Same all-vertices rule as addMagnetLabel, so edges and triangles become fixed only where
      // all their vertices are fixed.
      if (dms._vert_labels.get(FixedDataLabelName).contains(le._a) && 
          dms._vert_labels.get(FixedDataLabelName).contains(le._b))
      {
        dms._edge_labels.get(FixedDataLabelName).add_element(le);
      }
    }
    
    for (LinkedTria lt : lv._fp)
    {
      if (dms._vert_labels.get(FixedDataLabelName).contains(lt._a) && 
          dms._vert_labels.get(FixedDataLabelName).contains(lt._b) &&
          dms._vert_labels.get(FixedDataLabelName).contains(lt._c))
      {
        dms._tria_labels.get(FixedDataLabelName).add_element(lt);
      }
    }
  }

  
  public JPanel getConfigGUI()
  {
    final GMPanel panel = new GMPanel();

    // The field updates _strength only when its action fires (Enter); empty text is ignored and
    // text that is not a number is reset to the current value. A new value affects stored vertex
    // strengths from the next setMagnetLabels pass.
    final JTextField jtf_growing_strength = new JTextField(Double.toString(_strength), 3);
    jtf_growing_strength.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent arg0)
        {
          if(jtf_growing_strength.getText().length() > 0)
          {
            try
            {
              _strength = Double.parseDouble(jtf_growing_strength.getText());
            }
            catch(NumberFormatException e)
            {
              jtf_growing_strength.setText(Double.toString(_strength));
            }
          }
        }
      });
    panel.add("jtf_growing_strength", jtf_growing_strength);
    panel.set_layout("<table><tr><td anchor='east'>strength:</td><td>::jtf_growing_strength::</td></tr></table>");
    
    return panel;
  }

  public String getConfigGUITitle()
  {
    return "magnet force";
  }

  public String getName()
  {
    return "Magnet Force";
  }

  public String getLongDescription()
  {
    return "Allows user defined magnets that attract / distract the model";
  }

  public String getHTMLHelp()
  {
    return "Insert help here";
  }

  public void initFromString(String options)
  {
    HashMap<String, String> settings = SettingsConverter.stringToMap(options);
    
    // A missing version key is treated as version 1; any other version prints an error and keeps
    // the current strength.
    if (settings.get("version") == null || settings.get("version").equalsIgnoreCase("1"))
    {
      String ml = settings.get("strength");
      if (ml != null)
      {
          // A malformed number is not caught here, so parseDouble's NumberFormatException reaches
          // the caller.
          _strength = Double.parseDouble(ml);
      }
    } else {
        System.err.println("Failed to decode Settings from MagnetForce: Wrong version, SettingsString: " + options);
    }
  }

  public String saveToString()
  {
    HashMap<String, String> settings = new HashMap<String, String>();
    //increase version number if strings are no longer compatible
    settings.put("version","1");
    // Writes exactly the keys initFromString reads back.
    settings.put("strength", Double.toString(_strength));    
    return SettingsConverter.mapToString(settings);
  }
}
