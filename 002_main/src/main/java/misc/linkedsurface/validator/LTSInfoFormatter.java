/*
 * Builds single report rows for LTSInfo and LTSImportInfo. Each call returns either one HTML table
 * row or one newline-terminated text line. Callers concatenate the rows and wrap HTML output in a
 * table themselves.
 */
package misc.linkedsurface.validator;

/**
 * Formats the resulting text as HTML table rows or as plain text with keys
 * padded by spaces.
 */
public class LTSInfoFormatter
{
  public String get_separator(boolean html)
  {
    String result;

    if (html)
    {
      result = "<tr><td colspan=2><font size=1>&nbsp;</font></td></tr>";
    }
    else
    {
      result = "\n";
    }

    return result;
  }

  /**
   * Fifteen spaces. Plain-text keys are padded to this width so the colons line up, e.g.
   * "Vertices" (8 chars) gets 7 spaces. Keys of 15 or more chars get no padding.
   */
  private static String MAX_CHARS = "               ";

  public String get_line(boolean html, String key, String value)
  {
    String result;

    if (html)
    {
      // Only < and > are escaped, so a key such as "bad edges <2" becomes "bad edges &lt;2".
      String newkey = key.replace("<", "&lt;");
      newkey = newkey.replace(">", "&gt;");

      String newval = value.replace("<", "&lt;");
      newval = newval.replace(">", "&gt;");

      result =
          "<tr><td><font>" + newkey + "</font></td><td><font>&nbsp;" + newval + "</font></td></tr>";
    }
    else
    {
      result = key + MAX_CHARS.substring(0, Math.max(0, MAX_CHARS.length() - key.length())) + " : " + value + "\n";
    }

    return result;
  }

  public String get_line(boolean html, boolean error, String key, String value)
  {
    String result;

    if (html)
    {
      String newkey = key.replace("<", "&lt;");
      newkey = newkey.replace(">", "&gt;");

      String newval = value.replace("<", "&lt;");
      newval = newval.replace(">", "&gt;");

      // The error flag affects only HTML output, colouring both cells red; the plain-text branch
      // ignores it.
      String font_str = (error == true) ? "<font color=#ff0000>" : "<font>";

      result =
          "<tr><td>" + font_str + newkey + "</font></td><td>" + font_str + "&nbsp;" + newval
              + "</font></td></tr>";
    }
    else
    {
      result = key + MAX_CHARS.substring(0, Math.max(0, MAX_CHARS.length() - key.length())) + " : " + value + "\n";
    }

    return result;
  }
}
