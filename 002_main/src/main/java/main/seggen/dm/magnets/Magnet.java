/*
 * Holds one magnet placed at a grid voxel, with a name, an inner and an outer radius, a strength,
 * a flag for whether it repels (anti) and an on/off state. Only the on/off state can change after
 * construction. turn_on and turn_off notify observers with M_MAGNET_STATUS_CHANGED only when the
 * state actually flips, so calling either one twice sends a single message.
 */
package main.seggen.dm.magnets;

import javax.vecmath.Point3d;

import main.CoordinateConverter;
import main.MasterControl;

import misc.Voxel;
import misc.messages.Message;
import misc.messages.YObservable;

public class Magnet extends YObservable
{
  public static final int M_MAGNET_STATUS_CHANGED = Message.register_message("Magnet status changed");
  private Voxel _grid_pos;
  private int _min_radius, _max_radius;
  private double _strength;
  private String _name;
  private boolean _on;
  private boolean _anti;
  
  public Magnet(Voxel grid_pos, String name, int min_radius, int max_radius, double strength, boolean anti)
  {
    _grid_pos = grid_pos;
    _min_radius = min_radius;
    _max_radius = max_radius;
    _strength = strength;
    // New magnets start switched on, so they take part in the next force step without any status
    // message being sent.
    _on = true;
    _anti = anti;
    _name = name;
  }
  
  public Voxel get_grid_pos()
  { return _grid_pos; }
  
  /**
   * Converts the stored voxel to world coordinates again on each call, using the converter for
   * MasterControl.get_is() at that moment.
   */
  public Point3d get_world_pos()
  {
    CoordinateConverter cc = CoordinateConverter.get_converter(MasterControl.get_is());
    return cc.grid_to_world_p3d(_grid_pos);
  }
  
  public String get_name()
  { return _name; }
  
  public int get_min_radius()
  { return _min_radius; }
  
  public int get_max_radius()
  { return _max_radius; }
  
  public double get_strength()
  { return _strength; }
  
  public void turn_on()
  {
    if(!_on)
    {
      _on = true;
      setChanged();
      notifyObservers(new Message(M_MAGNET_STATUS_CHANGED, this));
    }
  }
  
  public void turn_off()
  {
    if(_on)
    {
      _on = false;
      setChanged();
      notifyObservers(new Message(M_MAGNET_STATUS_CHANGED, this));
    }
  }
  
  public boolean is_on()
  {
    return _on;
  }
  
  public boolean is_anti()
  { return _anti; }
}
