/*
 * Ordered list of output columns for one statistic module; columns keep the order they were added,
 * and the live list is returned.
 */
package main.seggen.connect.connectivity;

import java.util.LinkedList;
import java.util.List;

public class StatisticComponentResultStructure
{
  LinkedList<Column> _columns = new LinkedList<Column>();
  
  public StatisticComponentResultStructure(){}
  public List<Column> get_colums()
  {
    return _columns;
  }
  public void add_column(Column column)
  {
    _columns.add(column);
  }
}
