/*
 * Stores the statistics that LTSValidator.validate fills in about a linked triangle surface and
 * turns them into a report. get_description reads list sizes and the Euler-Poincaré value straight
 * from the surface, and every other figure from these public fields, so it is only meaningful
 * after validate has set them. Rows are built with LTSInfoFormatter and grouped by separators.
 * Rows that signal a defect get the error flag, so HTML output colours them red. Angles are
 * printed in degrees. is_valid condenses the defect fields into one verdict.
 */
package misc.linkedsurface.validator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;

import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;

/**
 * Contains various attributes describing information about a linked triangle
 * surface. This information can be displayed as plain text or HTML.
 */
public class LTSInfo
{

  /**
   * Constructs an empty info-object. The referenced surface shall not be
   * altered, while the surface is validated.
   */
  public LTSInfo(LinkedTriaSurface lts)
  {
    // The instance initializer runs before this body, so its null for _lts is replaced here by the
    // argument.
    _lts = lts;
  }

  public LinkedTriaSurface _lts;
  public LinkedList<LinkedEdge> _ltwo_edges;
  public LinkedList<LinkedEdge> _gtwo_edges;
  public LinkedList<LinkedTria> _bad_triangles;
  public LinkedEdge _shortest_edge;
  public LinkedEdge _longest_edge;
  public double _mean_edge_length;
  public LinkedTria _smallest_tria;
  public LinkedTria _largest_tria;
  public double _mean_tria_area;
  public double _min_tria_angle;
  public double _max_tria_angle;
  public double _mean_tria_angle;
  public double _min_normal_angle;
  public double _max_normal_angle;
  public double _mean_normal_angle;
  public double _min_vert_parents;
  public double _max_vert_parents;
  public double _mean_vert_parents;
  public double _min_edge_parents;
  public double _max_edge_parents;
  public double _mean_edge_parents;
  public int _connected_parts;
  public boolean _oriented;
  public boolean _internal_conflicts;

  // radians to degrees
  final static double DEGREE = 57.29577951308232;

  {
    // Lists start empty and statistics at zero or null; validate overwrites most of these with its
    // own starting values.
    _lts = null;
    _ltwo_edges = new LinkedList<LinkedEdge>();
    _gtwo_edges = new LinkedList<LinkedEdge>();
    _bad_triangles = new LinkedList<LinkedTria>();
    _shortest_edge = null;
    _longest_edge = null;
    _mean_edge_length = 0.0;
    _smallest_tria = null;
    _largest_tria = null;
    _mean_tria_area = 0.0;
    _min_tria_angle = 0.0;
    _max_tria_angle = 0.0;
    _mean_tria_angle = 0.0;
    _min_normal_angle = 0.0;
    _max_normal_angle = 0.0;
    _mean_normal_angle = 0.0;
    _min_vert_parents = 0.0;
    _max_vert_parents = 0.0;
    _mean_vert_parents = 0.0;
    _min_edge_parents = 0.0;
    _max_edge_parents = 0.0;
    _mean_edge_parents = 0.0;
    _connected_parts = 0;
  }

  /**
   * Names the surface type from the Euler-Poincaré characteristic: 2 gives "sphere"; otherwise
   * integer division (2 - epc) / 2 gives the torus count, e.g. 0 gives "1-torus" and -2 gives
   * "2-torus".
   */
  private String get_epc_meaning(int epc)
  {
    if (epc == 2)
    {
      return "sphere";
    }

    return ((2 - epc) / 2) + "-torus";
  }

  /**
   * At most three fraction digits and no trailing zeros, e.g. 45.25 prints "45.25" and 59.99999
   * rounds to "60".
   */
  final static DecimalFormat df_angle = new DecimalFormat("###.###");

  /**
   * The symbols start from the default locale, so the separator is forced to a dot: 12.5 prints as
   * "12.5" rather than "12,5".
   */
  static
  {
    // set the decimal-separator to a dot as US
    DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
    dfs.setDecimalSeparator('.');
    df_angle.setDecimalFormatSymbols(dfs);
  }

  private String get_angle_text(double angle)
  {
    // convert radiant to degree
    angle *= 57.29577951308232;

    return df_angle.format(angle) + "°";
  }

  /**
   * Converts the content to a printable text.
   * 
   * @param html
   *          Defines whether to use HTML-formatting or plain text.
   * @return The content as string.
   */
  public String get_description(boolean html)
  {
    LTSInfoFormatter f = new LTSInfoFormatter();
    String str = "";

    // Assumes validate has run on a surface with at least one triangle and one edge. Otherwise
    // _smallest_tria, _largest_tria, _shortest_edge and _longest_edge stay null and are
    // dereferenced below.
    int epc = _lts.calculate_epc();
    String epc_str = epc + " (" + get_epc_meaning(epc) + ")";

    str += f.get_line(html, "Vertices", _lts._vlist.size() + "");
    str += f.get_line(html, "Triangles", _lts._flist.size() + "");
    str += f.get_line(html, "Edges", _lts._elist.size() + "");

    {
      str += f.get_separator(html);
      str += f.get_line(html, "Connected Parts", _connected_parts + "");
      str += f.get_line(html, "Euler-Poincaré", epc_str);
    }

    {
      str += f.get_separator(html);
      str += f.get_line(html, "vp min", _min_vert_parents + "");
      str += f.get_line(html, "vp max", _max_vert_parents + "");
      str += f.get_line(html, "vp mean", _mean_vert_parents + "");
    }

    {
      str += f.get_separator(html);
      // Flagged as an error unless every edge has exactly two parent faces.
      str += f.get_line(html, _min_edge_parents != 2, "ep min", _min_edge_parents + "");
      str += f.get_line(html, _max_edge_parents != 2, "ep max", _max_edge_parents + "");
      str += f.get_line(html, "ep mean", _mean_edge_parents + "");
    }

    {
      str += f.get_separator(html);
      str += f.get_line(html, _bad_triangles.size() > 0, "bad triangles", _bad_triangles.size() + "");
      str += f.get_line(html, "area min", _smallest_tria.calc_area() + "");
      str += f.get_line(html, "area max", _largest_tria.calc_area() + "");
      str += f.get_line(html, "area mean", _mean_tria_area + "");

      str += f.get_line(html, "angle min", get_angle_text(_min_tria_angle) + "");
      str += f.get_line(html, "angle max", get_angle_text(_max_tria_angle) + "");
      str += f.get_line(html, "angle mean", get_angle_text(_mean_tria_angle) + "");

      str += f.get_line(html, "norm diff min", get_angle_text(_min_normal_angle) + "");
      str += f.get_line(html, "norm diff max", get_angle_text(_max_normal_angle) + "");
      str += f.get_line(html, "norm diff mean", get_angle_text(_mean_normal_angle) + "");
    }

    {
      str += f.get_separator(html);
      str += f.get_line(html, _ltwo_edges.size() != 0, "bad edges <2", _ltwo_edges.size() + "");
      str += f.get_line(html, _gtwo_edges.size() != 0, "bad edges >2", _gtwo_edges.size() + "");

      // The extremes are kept as edges, so their lengths are computed here for display; the mean
      // is already a number.
      str += f.get_line(html, "length min", _shortest_edge.length() + "");
      str += f.get_line(html, "length max", _longest_edge.length() + "");
      str += f.get_line(html, "length mean", _mean_edge_length + "");
    }

    str += f.get_separator(html);
    str += f.get_line(html, _oriented == false, "oriented", _oriented + "");
    str += f.get_line(html, _internal_conflicts, "inner conflicts", _internal_conflicts + "");

    // The formatter returns bare table rows, so HTML output needs this enclosing table; plain text
    // is returned unchanged.
    if (html)
    {
      str = "<table cellspacing=0 cellpadding=0>" + str + "</table>";
    }

    return str;
  }

  /**
   * Returns true, if the surface is oriented correctly and contains no defects.
   */
  public boolean is_valid()
  {
    // True only when validate found a consistent orientation, no broken back-references, no edge
    // with fewer or more than two parent faces (checked through both the edge lists and the
    // parent-count extremes), and no triangle with repeated corners.
    if (_oriented == true && _internal_conflicts == false && _ltwo_edges.size() == 0 && _gtwo_edges.size() == 0
        && _bad_triangles.size() <= 0
        && _max_edge_parents == 2 && _min_edge_parents == 2)
    {
      return true;
    }

    return false;
  }
}
