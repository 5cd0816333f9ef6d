/*
 * Holds static mesh-editing helpers that work on the linked triangle surface held by
 * MyEditorModel. get_neighbours grows a set of triangles outward from one triangle, in rings of
 * shared vertices, for the radius set in ModePanel. flip swaps the shared edge of the two selected
 * triangles and rewires the vertex, edge and face links, then calls all_ok to print any link that
 * is still inconsistent.
 */
package main.seggen.dm.editor;

import java.util.HashSet;
import java.util.Iterator;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class EditorTools {

  /**
   * Returns lt plus every triangle reachable within radius steps, where one step goes from a
   * triangle to any triangle in the face list of one of its three vertices. A radius of 0 returns
   * only lt; a radius of 1 adds every triangle sharing a vertex with lt.
   */
  public static HashSet<LinkedTria> get_neighbours(LinkedTria lt) {
    HashSet<LinkedTria> neighbours = new HashSet<LinkedTria>();
    HashSet<LinkedTria> neighbours_new = new HashSet<LinkedTria>();
    // neighbours_old is the frontier of the previous ring; only its members are expanded, so each
    // triangle is expanded at most once.
    HashSet<LinkedTria> neighbours_old = new HashSet<LinkedTria>();
    neighbours_old.add(lt);
    neighbours.add(lt);
    int radius = (Integer) ModePanel._radius.getValue();

    for (int i = 0; i < radius; ++i) {
      Iterator<LinkedTria> neighbour_it = neighbours_old.iterator();
      while (neighbour_it.hasNext()) {
        lt = neighbour_it.next();

        Iterator<LinkedTria> lti = lt._a._fp.iterator();
        while (lti.hasNext()) {
          LinkedTria neighbour = lti.next();
          // Checking the full result set keeps earlier rings out of the new frontier, so the
          // search never goes back inward.
          if (!neighbours.contains(neighbour)) {
            neighbours.add(neighbour);
            neighbours_new.add(neighbour);
          }
        }
        lti = lt._b._fp.iterator();
        while (lti.hasNext()) {
          LinkedTria neighbour = lti.next();
          if (!neighbours.contains(neighbour)) {
            neighbours.add(neighbour);
            neighbours_new.add(neighbour);
          }
        }
        lti = lt._c._fp.iterator();
        while (lti.hasNext()) {
          LinkedTria neighbour = lti.next();
          if (!neighbours.contains(neighbour)) {
            neighbours.add(neighbour);
            neighbours_new.add(neighbour);
          }
        }
      }
      // The triangles found in this ring become the next frontier; the loop stops early in effect
      // once a ring adds nothing.
      neighbours_old = neighbours_new;
      neighbours_new = new HashSet<LinkedTria>();
    }

    return neighbours;
  }

  /**
   * Does nothing unless exactly two triangles are selected and they share an edge. In that case
   * the shared edge is rotated to join the two vertices opposite it, so quad (a, b, x, y) split
   * along a–b becomes split along x–y.
   */
  public static void flip() {
    MyEditorModel mem = MyEditorModel.get_instance();
    HashSet<LinkedTria> selected = mem.get_selected_trias();
    if (selected.size() == 2) {
      Iterator<LinkedTria> lti = selected.iterator();
      LinkedTria lt1 = lti.next();
      LinkedTria lt2 = lti.next();
      LinkedEdge common_edge = null;
      LinkedVert lv1 = null;
      // A nonzero contains result means lt2 holds that edge of lt1; lv1 becomes the vertex of lt1
      // opposite the shared edge.
      if (lt2.contains(lt1._ab) != 0) {
        common_edge = lt1._ab;
        lv1 = lt1._c;
      } else if (lt2.contains(lt1._bc) != 0) {
        common_edge = lt1._bc;
        lv1 = lt1._a;
      } else if (lt2.contains(lt1._ca) != 0) {
        common_edge = lt1._ca;
        lv1 = lt1._b;
      }
      if (common_edge != null) {
        LinkedVert lv2;
        // The result 1, 2 or other picks the vertex of lt2 opposite the shared edge, using the
        // same edge-to-vertex pairing as for lt1.
        int edge_case2 = lt2.contains(common_edge);
        if (edge_case2 == 1) {
          lv2 = lt2._c;
        } else if (edge_case2 == 2) {
          lv2 = lt2._a;
        } else {
          lv2 = lt2._b;
        }

        // lt1 swaps the shared edge's _b end for lv2 and lt2 swaps its _a end for lv1, so each
        // triangle keeps one old end of the edge plus both opposite vertices.
        int vert_case1 = lt1.contains(common_edge._b);
        if (vert_case1 == 1) {
          lt1._a = lv2;
        } else if (vert_case1 == 2) {
          lt1._b = lv2;
        } else {
          lt1._c = lv2;
        }
        lv2._fp.add(lt1);

        int vert_case2 = lt2.contains(common_edge._a);
        if (vert_case2 == 1) {
          lt2._a = lv1;
        } else if (vert_case2 == 2) {
          lt2._b = lv1;
        } else {
          lt2._c = lv1;
        }
        lv1._fp.add(lt2);

        // The edge is detached from its old end vertices before it is repointed, then added to the
        // edge lists of its new ends.
        common_edge._a._ep.remove(common_edge);
        common_edge._b._ep.remove(common_edge);
        common_edge._a = lv2;
        common_edge._b = lv1;
        common_edge._a._ep.add(common_edge);
        common_edge._b._ep.add(common_edge);

        // Each triangle's three edge references are looked up again from its new corners; the
        // rewired common edge is found this way for both triangles.
        DMSurface dms = mem.get_dms();
        lt1._ab = dms.find_edge(lt1._a, lt1._b);
        lt1._bc = dms.find_edge(lt1._b, lt1._c);
        lt1._ca = dms.find_edge(lt1._c, lt1._a);
        lt2._ab = dms.find_edge(lt2._a, lt2._b);
        lt2._bc = dms.find_edge(lt2._b, lt2._c);
        lt2._ca = dms.find_edge(lt2._c, lt2._a);

        // Removing the other triangle from each edge's face list and then adding the triangle
        // itself only if missing leaves each face list holding the right triangles, whatever it
        // held before.
        lt1._ab._fp.remove(lt2);
        lt1._bc._fp.remove(lt2);
        lt1._ca._fp.remove(lt2);
        lt2._ab._fp.remove(lt1);
        lt2._bc._fp.remove(lt1);
        lt2._ca._fp.remove(lt1);

        if (!lt1._ab._fp.contains(lt1)) {
          lt1._ab._fp.add(lt1);
        }
        if (!lt1._bc._fp.contains(lt1)) {
          lt1._bc._fp.add(lt1);
        }
        if (!lt1._ca._fp.contains(lt1)) {
          lt1._ca._fp.add(lt1);
        }
        if (!lt2._ab._fp.contains(lt2)) {
          lt2._ab._fp.add(lt2);
        }
        if (!lt2._bc._fp.contains(lt2)) {
          lt2._bc._fp.add(lt2);
        }
        if (!lt2._ca._fp.contains(lt2)) {
          lt2._ca._fp.add(lt2);
        }

        // The same clean-up for the vertex face lists; removing lt1 from lt2's corners also drops
        // lt1 from the old _b vertex it no longer uses.
        lt1._a._fp.remove(lt2);
        lt1._b._fp.remove(lt2);
        lt1._c._fp.remove(lt2);
        lt2._a._fp.remove(lt1);
        lt2._b._fp.remove(lt1);
        lt2._c._fp.remove(lt1);

        if (!lt1._a._fp.contains(lt1)) {
          lt1._a._fp.add(lt1);
        }
        if (!lt1._b._fp.contains(lt1)) {
          lt1._b._fp.add(lt1);
        }
        if (!lt1._c._fp.contains(lt1)) {
          lt1._c._fp.add(lt1);
        }
        if (!lt2._a._fp.contains(lt2)) {
          lt2._a._fp.add(lt2);
        }
        if (!lt2._b._fp.contains(lt2)) {
          lt2._b._fp.add(lt2);
        }
        if (!lt2._c._fp.contains(lt2)) {
          lt2._c._fp.add(lt2);
        }
        all_ok(lt1);
        all_ok(lt2);
        // The model is told about the flip before the pair is selected again: the first is set as
        // the selection and the second is toggled into it.
        mem.edge_flip(common_edge);
        mem.select_tria(lt1);
        mem.add_or_remove_selected_tria(lt2);
      }
    }
  }

  /**
   * Prints one line for each link around lt that breaks the expected mesh structure, and changes
   * nothing. It checks that each edge has exactly two faces including lt, that each edge holds its
   * two corners, that each corner lists lt among its faces, and that each corner lists its two
   * incident edges.
   */
  public static void all_ok(LinkedTria lt) {
    System.out.println("checking lt");
    if (lt._ab._fp.size() != 2) {
      System.out.println("lt._ab._fp.size() = " + lt._ab._fp.size());
    }
    if (lt._bc._fp.size() != 2) {
      System.out.println("lt._bc._fp.size() = " + lt._bc._fp.size());
    }
    if (lt._ca._fp.size() != 2) {
      System.out.println("lt._ca._fp.size() = " + lt._ca._fp.size());
    }
    if (!lt._ab._fp.contains(lt)) {
      System.out.println("lt._ab._fp does not contain lt");
    }
    if (!lt._bc._fp.contains(lt)) {
      System.out.println("lt._bc._fp does not contain lt");
    }
    if (!lt._ca._fp.contains(lt)) {
      System.out.println("lt._ca._fp does not contain lt");
    }

    if (lt._ab.contains(lt._a) == 0) {
      System.out.println("lt._ab does not contain a");
    }
    if (lt._ab.contains(lt._b) == 0) {
      System.out.println("lt._ab does not contain b");
    }
    if (lt._bc.contains(lt._b) == 0) {
      System.out.println("lt._bc does not contain b");
    }
    if (lt._bc.contains(lt._c) == 0) {
      System.out.println("lt._bc does not contain c");
    }
    if (lt._ca.contains(lt._c) == 0) {
      System.out.println("lt._ca does not contain c");
    }
    if (lt._ca.contains(lt._a) == 0) {
      System.out.println("lt._ca does not contain a");
    }

    if (!lt._a._fp.contains(lt)) {
      System.out.println("lt._a._fp does not contain lt");
    }
    if (!lt._b._fp.contains(lt)) {
      System.out.println("lt._b._fp does not contain lt");
    }
    if (!lt._c._fp.contains(lt)) {
      System.out.println("lt._c._fp does not contain lt");
    }

    if (!lt._a._ep.contains(lt._ab)) {
      System.out.println("lt._a._ep does not contain lt._ab");
    }
    if (!lt._a._ep.contains(lt._ca)) {
      System.out.println("lt._a._ep does not contain lt._ca");
    }
    if (!lt._b._ep.contains(lt._ab)) {
      System.out.println("lt._b._ep does not contain lt._ab");
    }
    if (!lt._b._ep.contains(lt._bc)) {
      System.out.println("lt._b._ep does not contain lt._bc");
    }
    if (!lt._c._ep.contains(lt._bc)) {
      System.out.println("lt._c._ep does not contain lt._bc");
    }
    if (!lt._c._ep.contains(lt._ca)) {
      System.out.println("lt._c._ep does not contain lt._ca");
    }

  }
}
