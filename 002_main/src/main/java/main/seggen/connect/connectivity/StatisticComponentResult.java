package main.seggen.connect.connectivity;

import java.util.HashMap;

/**
 * Values of one component for one part, keyed by column name and described by a shared structure.
 */
public class StatisticComponentResult
{
  // <ColumnName, Value>
  private HashMap<String, Object> _results = new HashMap<>();
  private StatisticComponentResultStructure _structure;
  
  public StatisticComponentResult(StatisticComponentResultStructure structure)
  {
    _structure = structure;
  }
  public StatisticComponentResult(StatisticComponentResult source)
  {
    // copy (shallow) the contents of the source object
    // note that the stored values themselves are shared between copies
    _results = (HashMap<String, Object>) source._results.clone();
    _structure = source._structure;
  }
  
  public void add_value(String name, Object value)
  {
    // Putting the same name again replaces the earlier value.
    _results.put(name, value);
  }
  
  public Object get_value_by_name(String name)
  {
    // Returns null for a name that was never added.
    return _results.get(name);
  }
  
  public StatisticComponentResultStructure get_result_structure()
  {
    return _structure;
  }
}
