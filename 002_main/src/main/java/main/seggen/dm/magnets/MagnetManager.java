/*
 * Keeps the one shared magnet list, created on the first get_instance call, and notifies observers
 * with M_MAGNET_ADDED or M_MAGNET_REMOVED once for each magnet added or deleted. get_magnets
 * returns the live list, so its readers see changes at once.
 */
package main.seggen.dm.magnets;

import java.util.ArrayList;

import misc.messages.Message;
import misc.messages.YObservable;

public class MagnetManager extends YObservable
{
  public static final int M_MAGNET_ADDED = Message.register_message("Magnet added");
  public static final int M_MAGNET_REMOVED = Message.register_message("Magnet removed");
  private static MagnetManager _instance = null;
  private ArrayList<Magnet> _magnets = new ArrayList<Magnet>();
  
  private MagnetManager() { }
  
  public static MagnetManager get_instance()
  {
    if(_instance == null)
    {
      _instance = new MagnetManager();
    }
    return _instance;
  }
  
  public void add_magnet(Magnet m)
  {
    _magnets.add(m);
    setChanged();
    notifyObservers(new Message(M_MAGNET_ADDED, m));
  }
  
  public void del_magnet(Magnet m)
  {
    _magnets.remove(m);
    setChanged();
    notifyObservers(new Message(M_MAGNET_REMOVED, m));
  }
  
  public ArrayList<Magnet> get_magnets()
  { return _magnets; }
  
  /**
   * Deleting from the end one at a time sends one removal message per magnet.
   */
  public void clear_magnets()
  {
    while(!_magnets.isEmpty())
    { del_magnet(_magnets.get(_magnets.size() - 1)); }
  }
  
  public void clear_magnets(boolean anti)
  {
    // Matches are collected first so the list is not changed while it is scanned; deletion then
    // walks del_me backwards, removing magnets in their original list order, each with its own
    // message.
    ArrayList<Magnet> del_me = new ArrayList<Magnet>();
    for(int i = _magnets.size() - 1; i >= 0; i--)
    {
      Magnet m = _magnets.get(i);
      if(m.is_anti() == anti) del_me.add(m);
    }
    for(int i = del_me.size() - 1; i >= 0; i--)
    {
      Magnet m = del_me.get(i);
      del_magnet(m);
    }
  }
}
