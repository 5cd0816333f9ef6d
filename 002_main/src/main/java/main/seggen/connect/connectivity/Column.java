/*
 * Holds one output column's name, description and value type, as collected in a
 * StatisticComponentResultStructure for a statistic module.
 */
package main.seggen.connect.connectivity;

public class Column
{
  public String _column_name = null;
  public String _column_description = null;
  public Class<?> _column_datatype = null;
  
  public Column(String column_name, String column_description,
      Class<?> column_datatype)
  {
    _column_name = column_name;
    _column_description = column_description;
    _column_datatype = column_datatype;
  }
}
