/*
 * Holds counts gathered while importing faces and renders them as two key/value rows, as plain
 * text or wrapped in an HTML table, using LTSInfoFormatter.
 */
package misc.linkedsurface.validator;

public class LTSImportInfo
{
  public int number_of_original_faces;
  public int number_of_triangles_defined_twice;

  {
    number_of_triangles_defined_twice = 0;
  }

  public String get_description(boolean html)
  {
    LTSInfoFormatter f = new LTSInfoFormatter();
    String str = f.get_line(html, "Original Triangles", number_of_original_faces + "");
    str += f.get_line(html, "Double Triangles", number_of_triangles_defined_twice + "");

    if (html)
    {
      str = "<table cellspacing=0 cellpadding=0>" + str + "</table>";
    }

    return str;
  }
}
