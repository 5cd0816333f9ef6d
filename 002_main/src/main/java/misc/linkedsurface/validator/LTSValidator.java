/*
 * Builds an LTSInfo for a linked triangle surface in one static call made of successive walks. The
 * walk over triangles collects area and corner-angle extremes, normal differences across
 * two-parent edges, degenerate triangles and the number of connected parts. The walk over vertices
 * collects face-parent counts. The walk over edges collects parent counts, lengths and the
 * orientation verdict. Three final walks cross-check that vertices, edges and triangles reference
 * each other in both directions. Each mean is a running sum divided by its element count once its
 * walk ends.
 */
package misc.linkedsurface.validator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

/**
 * This class has one function: Take a LinkedTriaSurface and run all the tests.
 * This information results in a LTSInfo-object, which can be displayed.
 */
public class LTSValidator
{

  public static LTSInfo validate(LinkedTriaSurface lts)
  {
    LTSInfo lts_info = new LTSInfo(lts);

    // Length extremes are tracked as squared lengths. Starting at MAX_VALUE and MIN_NORMAL lets
    // the first element with a positive value replace both.
    double shortest_edge_length = Double.MAX_VALUE;
    double longest_edge_length = Double.MIN_NORMAL;
    double smallest_tria_area = Double.MAX_VALUE;
    double largest_tria_area = Double.MIN_NORMAL;
    // Min starts above and max below any possible count, so the first vertex or edge sets both
    // extremes.
    lts_info._min_vert_parents = Integer.MAX_VALUE;
    lts_info._min_edge_parents = Integer.MAX_VALUE;
    lts_info._max_vert_parents = -1;
    lts_info._max_edge_parents = -1;
    lts_info._mean_edge_parents = 0.0;
    lts_info._mean_vert_parents = 0.0;
    lts_info._connected_parts = 0;
    lts_info._mean_edge_length = 0.0;
    lts_info._mean_tria_area = 0.0;
    // The max starts at the smallest positive double, so any angle larger than that replaces it.
    lts_info._min_tria_angle = Double.MAX_VALUE;
    lts_info._max_tria_angle = Double.MIN_VALUE;
    lts_info._mean_tria_angle = 0.0;
    lts_info._min_normal_angle = Double.MAX_VALUE;
    lts_info._max_normal_angle = Double.MIN_VALUE;
    lts_info._mean_normal_angle = 0.0;
    int normal_angle_count = 0;

    Iterator<LinkedTria> ltit = lts._flist.iterator();
    // Triangles already reached by a flood fill. The set is shared across the outer loop, so each
    // connected part is counted only once.
    HashSet<LinkedTria> gotcha = new HashSet<LinkedTria>();
    while (ltit.hasNext())
    {
      LinkedTria tria = ltit.next();

      // calculate smallest and largest area
      double area = tria.calc_area();
      if (area < smallest_tria_area)
      {
        lts_info._smallest_tria = tria;
        smallest_tria_area = area;
      }

      if (area > largest_tria_area)
      {
        lts_info._largest_tria = tria;
        largest_tria_area = area;
      }

      // sum up
      lts_info._mean_tria_area += area;

      // Corners are compared by reference: a triangle with two corners on the same vertex object
      // is listed as bad.
      if (tria._a == tria._b || tria._a == tria._c || tria._b == tria._c)
      {
        lts_info._bad_triangles.add(tria);
      }

      // calculate connected parts
      if (gotcha.contains(tria) == false)
      {
        ++lts_info._connected_parts;
        LinkedList<LinkedTria> todo = new LinkedList<LinkedTria>();
        gotcha.add(tria);
        todo.push(tria);
        while (todo.isEmpty() == false)
        {
          LinkedTria trace = todo.pop();
          LinkedTria next;

          // edge 1
          next = trace.get_adjacent_face(trace._ab);
          if (next != null)
          {
            if (gotcha.contains(next) == false)
            {
              gotcha.add(next);
              todo.push(next);
            }
          }

          // edge 2
          next = trace.get_adjacent_face(trace._bc);
          if (next != null)
          {
            if (gotcha.contains(next) == false)
            {
              gotcha.add(next);
              todo.push(next);
            }
          }

          // edge 3
          next = trace.get_adjacent_face(trace._ca);
          if (next != null)
          {
            if (gotcha.contains(next) == false)
            {
              gotcha.add(next);
              todo.push(next);
            }
          }
        }
      }

      // angles
      double angle;
      // All three corner angles feed the extremes and the sum, which is later divided by three
      // times the triangle count.
      angle = tria.calc_angle(tria._a);
      if (angle < lts_info._min_tria_angle)
        lts_info._min_tria_angle = angle;
      if (angle > lts_info._max_tria_angle)
        lts_info._max_tria_angle = angle;
      lts_info._mean_tria_angle += angle;

      angle = tria.calc_angle(tria._b);
      if (angle < lts_info._min_tria_angle)
        lts_info._min_tria_angle = angle;
      if (angle > lts_info._max_tria_angle)
        lts_info._max_tria_angle = angle;
      lts_info._mean_tria_angle += angle;

      angle = tria.calc_angle(tria._c);
      if (angle < lts_info._min_tria_angle)
        lts_info._min_tria_angle = angle;
      if (angle > lts_info._max_tria_angle)
        lts_info._max_tria_angle = angle;
      lts_info._mean_tria_angle += angle;

      // normal differences
      if (tria._ab._fp.size() == 2)
      {
        angle = tria.calc_normal_diff_angle(tria._ab);
        if (angle < lts_info._min_normal_angle)
          lts_info._min_normal_angle = angle;
        if (angle > lts_info._max_normal_angle)
          lts_info._max_normal_angle = angle;
        lts_info._mean_normal_angle += angle;
        normal_angle_count++;
      }

      if (tria._bc._fp.size() == 2)
      {
        angle = tria.calc_normal_diff_angle(tria._bc);
        if (angle < lts_info._min_normal_angle)
          lts_info._min_normal_angle = angle;
        if (angle > lts_info._max_normal_angle)
          lts_info._max_normal_angle = angle;
        lts_info._mean_normal_angle += angle;
        normal_angle_count++;
      }

      if (tria._ca._fp.size() == 2)
      {
        angle = tria.calc_normal_diff_angle(tria._ca);
        if (angle < lts_info._min_normal_angle)
          lts_info._min_normal_angle = angle;
        if (angle > lts_info._max_normal_angle)
          lts_info._max_normal_angle = angle;
        lts_info._mean_normal_angle += angle;
        normal_angle_count++;
      }
    }
    // due to rounding, the result may be > than largest and < than smallest
    // number
    lts_info._mean_tria_area /= lts._flist.size();
    // three angles were summed up per triangle
    lts_info._mean_tria_angle /= 3.0 * lts._flist.size();
    // one term per face and edge shared with a second face. With an empty _flist these divisions
    // are 0/0 and give NaN.
    lts_info._mean_normal_angle /= normal_angle_count;

    // parent counts of the vertices
    int vp;
    // A vertex's parent count is the number of triangles in its _fp list.
    Iterator<LinkedVert> lvit = lts._vlist.iterator();
    while (lvit.hasNext())
    {
      LinkedVert vert = lvit.next();

      vp = vert._fp.size();
      if (vp < lts_info._min_vert_parents)
      {
        lts_info._min_vert_parents = vp;
      }

      if (vp > lts_info._max_vert_parents)
      {
        lts_info._max_vert_parents = vp;
      }

      lts_info._mean_vert_parents += vp;
    }

    // With an empty _vlist this is 0/0 and gives NaN, and the extremes keep their starting values.
    lts_info._mean_vert_parents /= lts._vlist.size();

    // shortest and longest edge, invalid edges
    int ep;
    Iterator<LinkedEdge> leit = lts._elist.iterator();
    // Starts true and can only turn false. Any edge without exactly two parents clears it, and
    // once it is false the check at the two-parent branch skips further comparisons.
    lts_info._oriented = true;
    while (leit.hasNext())
    {
      LinkedEdge edge = leit.next();

      ep = edge._fp.size();
      if (ep < lts_info._min_edge_parents)
      {
        lts_info._min_edge_parents = ep;
      }

      if (ep > lts_info._max_edge_parents)
      {
        lts_info._max_edge_parents = ep;
      }

      lts_info._mean_edge_parents += ep;

      // edges with less or more than two parent triangles
      if (edge._fp.size() < 2)
      {
        lts_info._ltwo_edges.add(edge);
        lts_info._oriented = false;
      }
      else
      {
        if (edge._fp.size() > 2)
        {
          lts_info._gtwo_edges.add(edge);
          lts_info._oriented = false;
        }
        else
        {
          // if edge._fp.size() == 2 -> check orientation
          if (lts_info._oriented == true) // all right so far? compare deeper
          {
            LinkedTria lt1 = edge._fp.getFirst();
            LinkedTria lt2 = edge._fp.getLast();

            // The two results must differ for orientation to hold. true/false or false/true keep
            // it true; true/true or false/false set it false.
            boolean b1 = edge.compare_orientation(lt1);
            boolean b2 = edge.compare_orientation(lt2);

            lts_info._oriented = b1 ^ b2; // XOR;
          }
        }
      }

      // handling for length
      double length_squared = edge.length_squared();
      if (length_squared < shortest_edge_length)
      {
        lts_info._shortest_edge = edge;
        shortest_edge_length = length_squared;
      }
      if (length_squared > longest_edge_length)
      {
        lts_info._longest_edge = edge;
        longest_edge_length = length_squared;
      }

      lts_info._mean_edge_length += Math.sqrt(length_squared);
    }

    // With an empty _elist both means become NaN.
    lts_info._mean_edge_length /= lts._elist.size();
    lts_info._mean_edge_parents /= lts._elist.size();

    // Three walks cross-check back-references. Any missing link sets this flag, and nothing resets
    // it.
    lts_info._internal_conflicts = false;

    // check backwards pointer-addressing
    LinkedTria lt;
    lvit = lts._vlist.iterator();
    while (lvit.hasNext())
    {
      LinkedVert vert = lvit.next();
      Iterator<LinkedTria> fit = vert._fp.iterator();
      while (fit.hasNext())
      {
        lt = fit.next();
        // contains returns 0 when the triangle does not hold this vertex, i.e. the vertex lists a
        // parent face that does not list it.
        if (lt.contains(vert) == 0)
        {
          lts_info._internal_conflicts = true;
        }
      }

      Iterator<LinkedEdge> eit = vert._ep.iterator();
      while (eit.hasNext())
      {
        LinkedEdge le = eit.next();
        // Same test for edges: every edge in a vertex's _ep must have that vertex as an endpoint.
        if (le.contains(vert) == 0)
        {
          lts_info._internal_conflicts = true;
        }
      }
    }

    leit = lts._elist.iterator();
    while (leit.hasNext())
    {
      LinkedEdge edge = leit.next();
      Iterator<LinkedTria> fit = edge._fp.iterator();
      while (fit.hasNext())
      {
        lt = fit.next();
        // Every parent face of an edge must hold that edge.
        if (lt.contains(edge) == 0)
        {
          lts_info._internal_conflicts = true;
        }
      }

      // and the other way round
      if (edge._a._ep.contains(edge) == false || edge._b._ep.contains(edge) == false)
      {
        lts_info._internal_conflicts = true;
      }
    }

    ltit = lts._flist.iterator();
    while (ltit.hasNext())
    {
      LinkedTria tria = ltit.next();

      // Each triangle must appear among the parent faces of its three corners and of its three
      // edges.
      if (tria._a._fp.contains(tria) == false
          || tria._b._fp.contains(tria) == false
          || tria._c._fp.contains(tria) == false)
      {
        lts_info._internal_conflicts = true;
      }

      if (tria._ab._fp.contains(tria) == false
          || tria._bc._fp.contains(tria) == false
          || tria._ca._fp.contains(tria) == false)
      {
        lts_info._internal_conflicts = true;
      }
    }

    return lts_info;
  }

  // prevent class-instance. it's just a static method.
  private LTSValidator()
  {
  }
}
