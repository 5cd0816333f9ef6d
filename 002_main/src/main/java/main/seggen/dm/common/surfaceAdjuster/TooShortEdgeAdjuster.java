/*
 * Removes too-short edges from a triangle mesh by merging each short edge's two vertices into one
 * new vertex at the edge's midpoint, and moves edge labels onto the edges that replace the old
 * ones. adjust_mesh puts short edges in a TreeSet ordered shortest first. For each queued edge
 * with exactly two adjacent triangles, it first runs check_edge_collapse on a scratch copy of the
 * local patch and then runs collapse on the real surface. collapse deletes the two triangles on
 * the edge, moves the corners of the surrounding triangles to the new vertex, hands doubled
 * triangle pairs to is_huetchen, and calls edge_changed for each rewritten side, which queues that
 * side again if it is still short. The queue, the two label maps and the two flags are instance
 * state shared by these methods during one adjust_mesh call. The minimum length comes from the
 * constructor, the config panel or initFromString, and saveToString writes it out again.
 */
package main.seggen.dm.common.surfaceAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * Surface adjuster with one setting, the minimum edge length, kept both plain and squared so edges
 * can be compared by squared length without a square root.
 */
@SuppressWarnings("deprecation")
public class TooShortEdgeAdjuster implements ISurfaceAdjuster
{
    /**
     * Identifier passed to the surface when a collapse begins and when it ends.
     */
    public static final String NAME = "adjuster.tooshortedge";

    /**
     * Both values must change together; every setter here recomputes the square, e.g. a minimum of
     * 0.5 gives 0.25.
     */
    private double _min_length;
    private double _min_length_squared;

    /**
     * Work queue of short edges, rebuilt on each adjust_mesh call; with LinkedEdgeComparator,
     * first() is the queued edge with the smallest squared length.
     */
    private TreeSet<LinkedTriaSurface.LinkedEdge> _tree_set;

    /**
     * Orders edges longest first; equal squared lengths compare as 0, so a TreeSet built with it
     * would keep only one edge per length.
     */
    public class InvertedLinkedEdgeComparator implements Comparator<LinkedTriaSurface.LinkedEdge>
    {
        @Override
        public int compare ( LinkedTriaSurface.LinkedEdge le1, LinkedTriaSurface.LinkedEdge le2 )
        {
            return Double.compare(le2.length_squared(), le1.length_squared());
        }
    }

    /**
     * The TreeSet also uses this order for identity. Edges with equal squared length are told
     * apart by the order in which this comparator first saw them, and remove() finds an entry by
     * its current length.
     */
    public class LinkedEdgeComparator implements Comparator<LinkedTriaSurface.LinkedEdge>
    {
        /**
         * Tie-break ids are keyed by object identity, so two distinct edge objects get separate
         * ids even if equals would match them.
         */
        private final IdentityHashMap<LinkedTriaSurface.LinkedEdge, Long> _ids = new IdentityHashMap<LinkedTriaSurface.LinkedEdge, Long>();

        private long id ( LinkedTriaSurface.LinkedEdge le )
        {
            Long id = _ids.get(le);
            if ( id == null )
            {
                // Ids count up from 0 by map size, e.g. the third distinct edge this comparator
                // meets gets id 2; ids are never reassigned, so the order between two edges stays
                // fixed.
                id = Long.valueOf(_ids.size());
                _ids.put(le, id);
            }
            return id.longValue();
        }

        @Override
        public int compare ( LinkedTriaSurface.LinkedEdge le1, LinkedTriaSurface.LinkedEdge le2 )
        {
            int c = Double.compare(le1.length_squared(), le2.length_squared());
            // The same object gives 0 without taking an id; two different edges of equal length
            // never compare as 0, so the set keeps both, in first-seen order.
            if ( c != 0 || le1 == le2 ) return c;
            return Long.compare(id(le1), id(le2));
        }
    }

    /**
     * Edges that touch any vertex in this set are never queued, so such a vertex is never an
     * endpoint of a collapse.
     */
    private HashSet<LinkedTriaSurface.LinkedVert> _forbidden_verts = new HashSet<LinkedTriaSurface.LinkedVert>();

    /**
     * _collapse_error marks a pass in which check_edge_collapse rejected an edge, and _changed
     * marks a pass that collapsed at least one; adjust_mesh starts another pass only while both
     * are set.
     */
    boolean _collapse_error;
    boolean _changed;

    /**
     * Leaves the minimum at 0.0, so the strict < test in add_short_edge queues no edge with a
     * non-negative squared length until initFromString or the config field sets a value.
     */
    @Deprecated
    public TooShortEdgeAdjuster ()
    {
    }

    /**
     * Stores the length and its square, e.g. 0.2 gives about 0.04 within floating-point rounding.
     */
    public TooShortEdgeAdjuster ( double min_length )
    {
        _min_length = min_length;

        _min_length_squared = _min_length * _min_length;
    }

    /**
     * Keeps the caller's set by reference, so vertices the caller adds later count at the next
     * queue check.
     */
    public void set_forbidden_vert_list ( HashSet<LinkedTriaSurface.LinkedVert> forbidden_verts )
    {
        _forbidden_verts = forbidden_verts;
    }

    /**
     * Queues le only if it is strictly shorter than the minimum and neither end vertex is
     * forbidden, e.g. with a minimum of 1.0 an edge of squared length 0.81 qualifies and one of
     * exactly 1.0 does not.
     */
    private void add_short_edge ( LinkedTriaSurface.LinkedEdge le )
    {
        if ( le.length_squared() < _min_length_squared && !_forbidden_verts.contains(le._a) && !_forbidden_verts.contains(le._b) )
        {
            _tree_set.add(le);
        }
    }

    @Override
    public void adjust_mesh ( DMSurface cs )
    {
        // startAdjuster and endAdjuster bracket the whole run, including every pass.
        cs.startAdjuster(this);

        // A new comparator for each run, so its id map starts empty.
        _tree_set = new TreeSet<LinkedTriaSurface.LinkedEdge>(new LinkedEdgeComparator());

        // Example: pass one collapses three edges and rejects one, so it repeats; pass two rejects
        // that same edge again and collapses nothing, so the loop ends.
        do
        {
            _collapse_error = false;
            _changed = false;

            // Each pass scans the full edge list again, so an edge rejected earlier is tried again
            // against the changed mesh.
            for ( LinkedTriaSurface.LinkedEdge le : cs._elist )
            {
                add_short_edge(le);
            }

            while ( !_tree_set.isEmpty() )
            {
                LinkedTriaSurface.LinkedEdge le = _tree_set.first();
                // The edge leaves the queue before it is handled, because collapse and
                // edge_changed may insert edges again and le must not come back.
                _tree_set.remove(le);

                // An edge with any other number of adjacent triangles, such as a boundary edge, is
                // dropped without setting either flag.
                if ( le._fp.size() == 2 )
                {
                    boolean allfine = check_edge_collapse(le);

                    if ( allfine )
                    {
                        collapse(cs, le);

                        _changed = true;
                    }
                    else
                    {
                        _collapse_error = true;
                    }
                }
            }
        }
        while ( _collapse_error && _changed );

        cs.endAdjuster(this);
    }

    /**
     * Maps an old edge to the label ids it held before its triangle was rewritten; edge_changed
     * takes the entry out and gives those labels to the replacing edge.
     */
    private HashMap<LinkedTriaSurface.LinkedEdge, LinkedList<String>> _edge_label_memory = new HashMap<LinkedTriaSurface.LinkedEdge, LinkedList<String>>();
    /**
     * Holds the two remaining sides of each of the two triangles on the collapsed edge, each with
     * the labels shared by both sides of its triangle; it is cleared at the start of every
     * collapse.
     */
    private HashMap<LinkedTriaSurface.LinkedEdge, LinkedList<String>> _special_edges = new HashMap<LinkedTriaSurface.LinkedEdge, LinkedList<String>>();

    /**
     * Gates the INFO and DEBUG console messages; the error messages print regardless.
     */
    static boolean DEBUG = false;

    /**
     * Replaces edge le with a new midpoint vertex on the real surface; adjust_mesh calls it only
     * after check_edge_collapse returned true for the same edge.
     */
    private void collapse ( DMSurface cs, LinkedTriaSurface.LinkedEdge le )
    {
        if ( !le.is_alive() )
        {
            System.err.println("ERROR: trying to collapse edge that is not alive");

            return;
        }

        // The length is tested again because le was queued earlier; the negated < also returns
        // here for a NaN length.
        if ( !(le.length_squared() < _min_length_squared) )
        {
            return;
        }

        // NAME brackets the change with willBeginTransformation and didEndTransformation; the
        // early returns above skip both calls.
        cs.willBeginTransformation(NAME, le);

        // adjust_mesh has checked that le has exactly two triangles, so first and last are the two
        // faces deleted below.
        LinkedTriaSurface.LinkedTria lt1 = le._fp.getFirst();
        LinkedTriaSurface.LinkedTria lt2 = le._fp.getLast();

        _special_edges.clear();

        // keep copy of important edges
        LinkedTriaSurface.LinkedEdge e1_a, e1_b;
        // Picks the two sides of lt1 other than le; when le is _ca the last branch gives _bc and
        // _ab. After the merge both sides join the same two vertices.
        if ( lt1._ab == le )
        {
            e1_a = lt1._bc;
            e1_b = lt1._ca;
        }
        else if ( lt1._bc == le )
        {
            e1_a = lt1._ab;
            e1_b = lt1._ca;
        }
        else
        {
            e1_a = lt1._bc;
            e1_b = lt1._ab;
        }
        _special_edges.put(e1_a, new LinkedList<String>());
        _special_edges.put(e1_b, new LinkedList<String>());

        LinkedTriaSurface.LinkedEdge e2_a, e2_b;
        if ( lt2._ab == le )
        {
            e2_a = lt2._bc;
            e2_b = lt2._ca;
        }
        else if ( lt2._bc == le )
        {
            e2_a = lt2._ab;
            e2_b = lt2._ca;
        }
        else
        {
            e2_a = lt2._bc;
            e2_b = lt2._ab;
        }
        _special_edges.put(e2_a, new LinkedList<String>());
        _special_edges.put(e2_b, new LinkedList<String>());

        // Only labels holding both sides of a triangle carry over to the merged side, e.g. if
        // label X holds e1_a and e1_b but label Y holds only e1_a, the merged edge gets X alone.
        for ( Label<LinkedTriaSurface.LinkedEdge> label : cs._edge_labels.values() )
        {
            if ( label.contains(e1_a) && label.contains(e1_b) )
            {
                _special_edges.get(e1_a).add(label.get_id());
                _special_edges.get(e1_b).add(label.get_id());
            }

            if ( label.contains(e2_a) && label.contains(e2_b) )
            {
                _special_edges.get(e2_a).add(label.get_id());
                _special_edges.get(e2_b).add(label.get_id());
            }
        }

        LinkedTriaSurface.LinkedVert lv1 = le._a;
        LinkedTriaSurface.LinkedVert lv2 = le._b;

        // Midpoint lv1 + (lv2 - lv1) / 2, e.g. (0,0,0) and (2,4,0) give (1,2,0);
        // check_edge_collapse computes the same point.
        Point3d p_new = new Point3d(lv2._p);
        p_new.sub(lv1._p);
        p_new.scale(0.5);
        p_new.add(lv1._p);

        LinkedTriaSurface.LinkedVert new_vert = cs.add_vert(p_new);

        // Triangles around either endpoint except the two on le; the LinkedHashSet drops a
        // triangle reached from both ends and keeps a fixed visiting order.
        LinkedHashSet<LinkedTriaSurface.LinkedTria> trias = new LinkedHashSet<LinkedTriaSurface.LinkedTria>();

        LinkedList<LinkedTriaSurface.LinkedTria> extra_delete = new LinkedList<LinkedTriaSurface.LinkedTria>();

        for ( LinkedTriaSurface.LinkedTria lt : le._a._fp ) if ( lt != lt1 && lt != lt2 ) trias.add(lt);
        for ( LinkedTriaSurface.LinkedTria lt : le._b._fp ) if ( lt != lt1 && lt != lt2 ) trias.add(lt);

        for ( LinkedTriaSurface.LinkedTria lt : trias )
        {
            // A non-zero result is used as the corner of lt that holds an endpoint: 1 for _a, 2
            // for _b, and anything else for _c. The two old edges taken below are the sides that
            // meet at that corner.
            int idx = lt.contains(lv1);
            if ( idx == 0 ) idx = lt.contains(lv2);

            LinkedTriaSurface.LinkedTria new_tria = null;

            LinkedTriaSurface.LinkedEdge old_le1, old_le2;

            if ( idx == 1 )
            {
                old_le1 = lt._ab;
                old_le2 = lt._ca;

                new_tria = cs.find_tria(new_vert, lt._b, lt._c);
            }
            else if ( idx == 2 )
            {
                old_le1 = lt._ab;
                old_le2 = lt._bc;

                new_tria = cs.find_tria(lt._a, new_vert, lt._c);
            }
            else
            {
                old_le1 = lt._bc;
                old_le2 = lt._ca;

                new_tria = cs.find_tria(lt._a, lt._b, new_vert);
            }

            // edge_changed removes the memory entry for each old edge, so reading the labels here,
            // for every triangle, gives it an entry to take even when an earlier triangle already
            // used the same old edge.
            fill_label_memory_list(old_le1, cs);
            fill_label_memory_list(old_le2, cs);

            // If a triangle with the moved corner already exists, moving lt would double it; lt is
            // left unchanged and both triangles are queued for is_huetchen, so extra_delete grows
            // by two for each such case.
            if ( new_tria != null ) // Huetchen
            {
                extra_delete.add(new_tria);
                extra_delete.add(lt);
            }
            else
            {
                lt.set_vert(idx, new_vert);
            }

            // The sides at the moved corner are read again to get the edges that now stand in
            // their place; in the doubled case lt is unchanged, so old and new edge are the same
            // object.
            if ( idx == 1 )
            {
                edge_changed(cs, old_le1, lt._ab );
                edge_changed(cs, old_le2, lt._ca );
            }
            else if ( idx == 2 )
            {
                edge_changed(cs, old_le1, lt._ab );
                edge_changed(cs, old_le2, lt._bc );
            }
            else
            {
                edge_changed(cs, old_le1, lt._bc );
                edge_changed(cs, old_le2, lt._ca );
            }
        }

        // lt1 and lt2 were skipped in the loop and still hold the old vertices, so they are
        // deleted here.
        cs.del_face(lt1);
        cs.del_face(lt2);

        // Entries come in pairs (existing triangle, lt), so 2 means one doubled pair and 4 means
        // two; any other count is only reported and deletes nothing extra.
        if ( extra_delete.size() == 2 || extra_delete.size() == 4 )
        {
            LinkedTriaSurface.LinkedTria extra_delete_1 = extra_delete.get(0);
            LinkedTriaSurface.LinkedTria extra_delete_2 = extra_delete.get(1);

            is_huetchen(cs, extra_delete_1, extra_delete_2);

            if ( extra_delete.size() == 4 )
            {
                extra_delete_1 = extra_delete.get(2);
                extra_delete_2 = extra_delete.get(3);

                is_huetchen(cs, extra_delete_1, extra_delete_2);
            }
        }
        else if ( extra_delete.size() == 0 )
        {

        }
        else
        {
            System.out.println("[ERROR] extra deletion triangles where the list contains not 2 or 4 triangles: "+extra_delete.size());
        }

        cs.didEndTransformation(NAME, new_vert);
    }

    /**
     * Deletes the pair only if one triangle's side counts of adjacent triangles are a reordering
     * of 2,1,1 and the other's a reordering of 1,2,3, e.g. lt1 with (2,1,1) and lt2 with (3,1,2).
     * If one triangle fits 2,1,1 and the other does not fit 1,2,3, nothing is deleted and nothing
     * is printed; the error prints only when neither fits 2,1,1.
     */
    private void is_huetchen ( DMSurface cs, LinkedTriaSurface.LinkedTria lt1, LinkedTriaSurface.LinkedTria lt2 )
    {
        if ( lt1._ab._fp.size()==2 && lt1._bc._fp.size()==1 && lt1._ca._fp.size()==1 ||
             lt1._ab._fp.size()==1 && lt1._bc._fp.size()==2 && lt1._ca._fp.size()==1 ||
             lt1._ab._fp.size()==1 && lt1._bc._fp.size()==1 && lt1._ca._fp.size()==2 )
        {
            if ( (lt2._ab._fp.size()==1 && lt2._bc._fp.size()==2 && lt2._ca._fp.size()==3) ||
                 (lt2._ab._fp.size()==1 && lt2._bc._fp.size()==3 && lt2._ca._fp.size()==2) ||
                 (lt2._ab._fp.size()==2 && lt2._bc._fp.size()==1 && lt2._ca._fp.size()==3) ||
                 (lt2._ab._fp.size()==2 && lt2._bc._fp.size()==3 && lt2._ca._fp.size()==1) ||
                 (lt2._ab._fp.size()==3 && lt2._bc._fp.size()==1 && lt2._ca._fp.size()==2) ||
                 (lt2._ab._fp.size()==3 && lt2._bc._fp.size()==2 && lt2._ca._fp.size()==1) )
            {
                if ( DEBUG ) System.out.println("[INFO] delete huetchen");

                cs.del_face(lt1);
                cs.del_face(lt2);
            }
        }
        else if ( lt2._ab._fp.size()==2 && lt2._bc._fp.size()==1 && lt2._ca._fp.size()==1 ||
                  lt2._ab._fp.size()==1 && lt2._bc._fp.size()==2 && lt2._ca._fp.size()==1 ||
                  lt2._ab._fp.size()==1 && lt2._bc._fp.size()==1 && lt2._ca._fp.size()==2 )
        {
            if ( (lt1._ab._fp.size()==1 && lt1._bc._fp.size()==2 && lt1._ca._fp.size()==3) ||
                 (lt1._ab._fp.size()==1 && lt1._bc._fp.size()==3 && lt1._ca._fp.size()==2) ||
                 (lt1._ab._fp.size()==2 && lt1._bc._fp.size()==1 && lt1._ca._fp.size()==3) ||
                 (lt1._ab._fp.size()==2 && lt1._bc._fp.size()==3 && lt1._ca._fp.size()==1) ||
                 (lt1._ab._fp.size()==3 && lt1._bc._fp.size()==1 && lt1._ca._fp.size()==2) ||
                 (lt1._ab._fp.size()==3 && lt1._bc._fp.size()==2 && lt1._ca._fp.size()==1) )
            {
                if ( DEBUG ) System.out.println("[INFO] delete huetchen");

                cs.del_face(lt1);
                cs.del_face(lt2);
            }
        }
        else
        {
            System.out.println("[ERROR] the constallation of faceparents of edges doesn match to the huetchen situation: "+
                               "\n[INFO] lt1.ab="+lt1._ab._fp.size()+"; lt1.bc="+lt1._bc._fp.size()+"; lt1.ca="+lt1._ca._fp.size()+
                                "\n[INFO] lt2.ab="+lt2._ab._fp.size()+"; lt2.bc="+lt2._bc._fp.size()+"; lt2.ca="+lt2._ca._fp.size());
        }
    }

    /**
     * Appends the id of every label that holds le to le's list, creating the list on first use; an
     * existing list is extended, not replaced.
     */
    private void fill_label_memory_list ( LinkedTriaSurface.LinkedEdge le, DMSurface cs )
    {
        if ( !_edge_label_memory.containsKey(le) ) _edge_label_memory.put(le, new LinkedList<String>());

        LinkedList<String> label_list = _edge_label_memory.get(le);

        for ( Label<LinkedTriaSurface.LinkedEdge> label : cs._edge_labels.values() )
        {
            if ( label.contains(le) )
            {
                label_list.add(label.get_id());
            }
        }
    }

    /**
     * Both edges leave the queue before add_short_edge runs, so new_le is held at most once, at
     * the position its current length gives.
     */
    private void edge_changed(DMSurface cs, LinkedTriaSurface.LinkedEdge old_le, LinkedTriaSurface.LinkedEdge new_le)
    {
        _tree_set.remove(old_le);
        _tree_set.remove(new_le);

        // Sides of the two deleted triangles get only their shared labels, which may be none;
        // every other edge gets all labels remembered for old_le, and that memory entry is removed
        // here.
        if ( _special_edges.containsKey(old_le) )
        {
            for ( String label_id : _special_edges.get(old_le) )
            {
                cs._edge_labels.get(label_id).add_element(new_le);
            }
        }
        else
        {
            for ( String label_id : _edge_label_memory.remove(old_le) )
            {
                cs._edge_labels.get(label_id).add_element(new_le);
            }
        }

        // Queues new_le again if it is still short, so a collapse can produce a new short edge
        // that is handled in the same pass.
        add_short_edge(new_le);
    }

    /**
     * Tries the collapse on a scratch LinkedTriaSurface built from copies of nearby triangles and
     * leaves cs unchanged. Returns false if any moved triangle's normal turns by 60 degrees or
     * more, or if any side of a moved triangle ends with a triangle count other than 0 or 2.
     */
    private boolean check_edge_collapse ( LinkedTriaSurface.LinkedEdge le )
    {
        LinkedTriaSurface check_lts = new LinkedTriaSurface();

        LinkedList<LinkedTriaSurface.LinkedTria> added_trias = new LinkedList<LinkedTriaSurface.LinkedTria>();
        LinkedList<LinkedTriaSurface.LinkedTria> delete_trias = new LinkedList<LinkedTriaSurface.LinkedTria>();
        LinkedList<LinkedTriaSurface.LinkedTria> extra_delete = new LinkedList<LinkedTriaSurface.LinkedTria>();

        LinkedTriaSurface.LinkedTria lt1 = le._fp.getFirst();
        LinkedTriaSurface.LinkedTria lt2 = le._fp.getLast();

        for ( LinkedTriaSurface.LinkedTria lt : le._a._fp )
            if ( lt != lt1 && lt != lt2 )
            {
                // Copies each triangle around an endpoint together with its get_neighbours set, so
                // the moved triangles have their surrounding faces in the copy. The vertex
                // comparisons and face counts below work only if add_vert returns the same vertex
                // for an equal point and add_face returns an existing face for an existing triple.
                delete_trias.add(check_lts.add_face(check_lts.add_vert(lt._a._p), check_lts.add_vert(lt._b._p), check_lts.add_vert(lt._c._p)));

                for ( LinkedTriaSurface.LinkedTria neighbour : get_neighbours(lt) )
                {
                    check_lts.add_face(check_lts.add_vert(neighbour._a._p), check_lts.add_vert(neighbour._b._p), check_lts.add_vert(neighbour._c._p));
                }
            }

        for ( LinkedTriaSurface.LinkedTria lt : le._b._fp )
            if ( lt != lt1 && lt != lt2 )
            {
                delete_trias.add(check_lts.add_face(check_lts.add_vert(lt._a._p), check_lts.add_vert(lt._b._p), check_lts.add_vert(lt._c._p)));

                for ( LinkedTriaSurface.LinkedTria neighbour : get_neighbours(lt) )
                {
                    check_lts.add_face(check_lts.add_vert(neighbour._a._p), check_lts.add_vert(neighbour._b._p), check_lts.add_vert(neighbour._c._p));
                }
            }

        // Handles for the scratch copies of the two triangles on le, so they can be removed once
        // the moved triangles are in place.
        LinkedTriaSurface.LinkedTria lt1_new = check_lts.add_face(check_lts.add_vert(lt1._a._p), check_lts.add_vert(lt1._b._p), check_lts.add_vert(lt1._c._p));
        LinkedTriaSurface.LinkedTria lt2_new = check_lts.add_face(check_lts.add_vert(lt2._a._p), check_lts.add_vert(lt2._b._p), check_lts.add_vert(lt2._c._p));

        LinkedTriaSurface.LinkedVert lv1 = le._a;
        LinkedTriaSurface.LinkedVert lv2 = le._b;

        LinkedTriaSurface.LinkedVert lv1_new = check_lts.add_vert(lv1._p);
        LinkedTriaSurface.LinkedVert lv2_new = check_lts.add_vert(lv2._p);

        Point3d p_new = new Point3d(lv2._p);
        p_new.sub(lv1._p);
        p_new.scale(0.5);
        p_new.add(lv1._p);

        LinkedTriaSurface.LinkedVert lv_new = check_lts.add_vert(p_new);

        for ( LinkedTriaSurface.LinkedTria lt : delete_trias )
        {
            int old_size = check_lts._flist.size();

            // The corner equal to a scratch endpoint is replaced by lv_new; if neither _a nor _b
            // matches, _c is taken as the endpoint corner.
            if ( lt._a == lv1_new || lt._a == lv2_new )
            {
                added_trias.add(check_lts.add_face(lv_new, check_lts.add_vert(lt._b._p), check_lts.add_vert(lt._c._p)));
            }
            else if ( lt._b == lv1_new || lt._b == lv2_new )
            {
                added_trias.add(check_lts.add_face(check_lts.add_vert(lt._a._p), lv_new, check_lts.add_vert(lt._c._p)));
            }
            else
            {
                added_trias.add(check_lts.add_face(check_lts.add_vert(lt._a._p), check_lts.add_vert(lt._b._p), lv_new));
            }

            LinkedTriaSurface.LinkedTria lt_new = added_trias.getLast();

            // angle() gives radians and 57.29577951308232 is 180/pi, so a normal that turns by
            // pi/2 gives 90 degrees and rejects the collapse, while 59.9 degrees still passes.
            double angle = (lt.calc_normal().angle(lt_new.calc_normal()))*57.29577951308232;
            if ( angle >= 60.0 )
            {
                if ( DEBUG ) System.out.println("[DEBUG] normal difference is too big: "+angle);
                return false;
            }

            // If add_face created no new face, the moved triangle already existed in the copy,
            // which is the same doubled case that collapse hands to is_huetchen.
            if ( check_lts._flist.size() == old_size ) extra_delete.add(lt_new);
        }

        // 2 dbl triangles have been added -> delete them
        check_lts.del_face(lt1_new);
        check_lts.del_face(lt2_new);

        for ( LinkedTriaSurface.LinkedTria lt : delete_trias ) check_lts.del_face(lt);

        if ( DEBUG && extra_delete.size()>0 ) System.out.println("[INFO] extra delete of "+extra_delete.size()+" huetchen (that means 2 triangle deletions for each huetchen)");

        for ( LinkedTriaSurface.LinkedTria lt : extra_delete ) check_lts.del_face(lt);

        // With the originals and doubles removed, a count of 1, or of 3 or more, on any side of a
        // moved triangle returns false.
        for ( LinkedTriaSurface.LinkedTria lt : added_trias )
        {
            if ( lt._ab._fp.size() != 2 && lt._ab._fp.size() != 0 )
            {
                if ( DEBUG ) System.out.println("[DEBUG] ab: "+lt._ab._fp.size());
                return false;
            }
            if ( lt._bc._fp.size() != 2 && lt._bc._fp.size() != 0 )
            {
                if ( DEBUG ) System.out.println("[DEBUG] bc: "+lt._bc._fp.size());
                return false;
            }
            if ( lt._ca._fp.size() != 2 && lt._ca._fp.size() != 0 )
            {
                if ( DEBUG ) System.out.println("[DEBUG] ca: "+lt._ca._fp.size());
                return false;
            }
        }

        return true;
    }

    /**
     * Collects triangles that share a vertex with lt by walking each vertex's _fp list over two
     * rounds; the neighbours set holds each triangle once and includes lt. Round one scans lt's
     * three corners, so every triangle sharing a corner with lt is in the result.
     */
    public HashSet<LinkedTriaSurface.LinkedTria> get_neighbours(LinkedTriaSurface.LinkedTria lt)
    {
        HashSet<LinkedTriaSurface.LinkedTria> neighbours = new HashSet<LinkedTriaSurface.LinkedTria>();
        HashSet<LinkedTriaSurface.LinkedTria> neighbours_new = new HashSet<LinkedTriaSurface.LinkedTria>();
        HashSet<LinkedTriaSurface.LinkedTria> neighbours_old = new HashSet<LinkedTriaSurface.LinkedTria>();

        neighbours_old.add(lt);
        neighbours.add(lt);

        final int radius = 2;

        for ( int i=0; i<radius; i++ )
        {
            for ( Iterator<LinkedTriaSurface.LinkedTria> neighbour_it = neighbours_old.iterator(); neighbour_it.hasNext(); )
            {
                lt = neighbour_it.next();

                for ( Iterator<LinkedTriaSurface.LinkedTria> lti = lt._a._fp.iterator(); lti.hasNext(); )
                {
                    LinkedTriaSurface.LinkedTria neighbour = lti.next();
                    if ( !neighbours.contains(neighbour) )
                    {
                        neighbours.add(neighbour);
                        neighbours_new.add(neighbour);
                    }
                }
                for ( Iterator<LinkedTriaSurface.LinkedTria> lti = lt._b._fp.iterator(); lti.hasNext(); )
                {
                    LinkedTriaSurface.LinkedTria neighbour = lti.next();
                    if ( !neighbours.contains(neighbour) )
                    {
                        neighbours.add(neighbour);
                        neighbours_new.add(neighbour);
                    }
                }
                for ( Iterator<LinkedTriaSurface.LinkedTria> lti = lt._c._fp.iterator(); lti.hasNext(); )
                {
                    LinkedTriaSurface.LinkedTria neighbour = lti.next();
                    if ( !neighbours.contains(neighbour) )
                    {
                        neighbours.add(neighbour);
                        neighbours_new.add(neighbour);
                    }
                }

                neighbours_old = neighbours_new;
                neighbours_new = new HashSet<LinkedTriaSurface.LinkedTria>();
            }
        }

        return neighbours;
    }

    /**
     * Builds a one-field panel; JTextField fires its ActionListener when Enter is pressed, empty
     * text is ignored, and text that does not parse is replaced by the current value. The layout
     * places the field by the name it was added under, followed by an mm label.
     */
    @Override
    public JPanel getConfigGUI()
    {
        GMPanel panel = new GMPanel();

        final JTextField jtf_min_edge_length = new JTextField(Double.toString(_min_length),3);
        jtf_min_edge_length.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed ( ActionEvent arg0 )
            {
                if (jtf_min_edge_length.getText().length()>0)
                {
                    try
                    {
                        // Both fields are set together so that the squared value used by the queue
                        // stays in step.
                        _min_length = Double.parseDouble(jtf_min_edge_length.getText());
                        _min_length_squared = _min_length * _min_length;
                    }
                    catch (NumberFormatException e)
                    {
                        jtf_min_edge_length.setText(Double.toString(_min_length));
                    }
                }
            }
        });
        panel.add("jtf_min_edge_length", jtf_min_edge_length);

        panel.set_layout("<table><tr><td align='right'>::jtf_min_edge_length::</td><td align='left'>mm</td></tr></table>");

        return panel;
    }

    @Override
    public String getConfigGUITitle()
    {
        return "min edge length";
    }

    @Override
    public String getName()
    {
        return "Too short edge adjuster";
    }

    @Override
    public String getLongDescription()
    {
        return "Surface djuster that removes too short edges by combining its two vertices into a new one";
    }

    @Override
    public String getHTMLHelp()
    {
        return "Insert help here";
    }

    /**
     * A missing version key is accepted; any version other than 1, ignoring case, is reported and
     * leaves the settings unchanged. A missing min_length keeps the current value, while text that
     * Double.parseDouble cannot read throws NumberFormatException to the caller.
     */
    @Override
    public void initFromString ( String options )
    {
        HashMap<String, String> settings = SettingsConverter.stringToMap(options);
        if ( settings.get("version") != null  &&
             !settings.get("version").equalsIgnoreCase("1"))
        {
            System.err.println("Failed to decode Settings from TooShortEdgeAdjuster: Wrong version, SettingsString: "+options);
            return;
        }

        String ml = settings.get("min_length");
        if (ml != null)
        {
            _min_length = Double.parseDouble(ml);
            _min_length_squared = _min_length * _min_length;
        }

    }

    /**
     * Writes version 1 and the plain minimum length, the two keys initFromString reads back; the
     * squared value is recomputed on load.
     */
    @Override
    public String saveToString()
    {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("version", "1");

        settings.put("min_length", Double.toString(_min_length));
        return SettingsConverter.mapToString(settings);
    }

}
