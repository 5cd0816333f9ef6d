/*
 * Builds a marching cubes triangle mesh from a segment's voxel bit grid and installs it in a Java
 * 3D Shape3D. my_run first runs a counting pass: it works out the case byte of every cube, slice
 * by slice, and adds up the triangle indices and vertices each case will need, so the output
 * arrays can be sized exactly. A build pass then walks the stored cases. It shares edge vertices
 * between neighbouring cubes through two per-slice index caches that swap after each slice, and
 * fills the arrays. The mesh is smoothed axis by axis, given averaged normals, cut into sub shapes
 * by triangle count and handed to the shape. Restart and stop flags are polled throughout, and
 * with refinement on the whole build repeats at half the cube size.
 */
package renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Stripifier;

import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.YaDiV;

import misc.MarchingTable;
import misc.StopWatch;
import misc.grid.BitCube;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

/*
 * Builds the marching cubes surface of a segment.
 */
public class McRenderThread extends RenderThread implements GeometryUpdater {

    /**
     * Occupancy grid of the segment. Interior cubes read it through getXYZ; border cubes, whose
     * corners may lie outside it, read it through save_access.
     */
    private final BitCube _bc;
    /**
     * Target shape. Its geometries are replaced after each finished pass, or cleared when the
     * segment is empty.
     */
    private final Shape3D _shp_mc;
    /**
     * Offsets of MarchingTable._v scaled by the current cube size. They are rebuilt at the start
     * of every pass and shared with the predecessor passed to the constructor.
     */
    private final Point3f[] _scaled_v_cache;
    /**
     * Transform group of the shape; it is set to identity when a mesh is installed.
     */
    private final TransformGroup _tg_mc;
    /**
     * Lookup table in use, chosen in my_run from OPT_MC_OLD_LUT. Each row lists the edge-vertex
     * indices of one case, taken three per triangle.
     */
    private int[][] _mtable = MarchingTable._lookup_new;
    /**
     * Grid extents, used for bounds checks and to keep smoothing off vertices lying on the volume
     * faces.
     */
    private final int _dim_x, _dim_y, _dim_z;

    /**
     * Sampling bounds of the interior cubes. They are aligned to multiples of dmc and start one
     * step outside the bounding box, then are pulled back one step on any side that would leave
     * the grid.
     */
    private int _mc_min_x;
    private int _mc_min_y;
    private int _mc_min_z;
    private int _mc_max_x;
    private int _mc_max_y;
    private int _mc_max_z;
    /**
     * Number of interior cubes per axis, not counting border cubes.
     */
    private int _mc_dim_x;
    private int _mc_dim_y;
    private int _mc_dim_z;
    /**
     * Bounds before that pullback. They include the border cubes and give the grid origin of cube
     * index 0 in add_layer.
     */
    private int _real_mc_min_x;
    private int _real_mc_min_y;
    private int _real_mc_min_z;
    private int _real_mc_max_x;
    private int _real_mc_max_y;

    /**
     * One case byte per cube, stored slice by slice, then row by row along x, then along y. A
     * cube's entry one slice below therefore lies exactly _cubes_per_slice earlier.
     */
    private byte[] _cases;
    /**
     * Totals from the counting pass that size the output arrays; they are then reset and reused as
     * write cursors into those arrays.
     */
    private int _tria_idx_num;
    private int _vert_num;

    /**
     * Set to 1 when that side was pulled back and an extra row of border cubes, evaluated with
     * save_access, is added there.
     */
    private int _min_x_closing = 0;
    private int _min_y_closing = 0;
    private int _min_z_closing = 0;
    private int _max_x_closing = 0;
    private int _max_y_closing = 0;
    private int _max_z_closing = 0;

    /**
     * Bits 6 and 7 of a case hold the two z+dmc corners at y+dmc; in the next slice they become
     * bits 5 and 4.
     */
    private static final int MASK_1_6 = 1 << 6;
    private static final int MASK_1_7 = 1 << 7;

    //variable to indicate if a vertex on an edge has been calculated yet.
    private final boolean[] _first = new boolean[3];

    //dimensions of a layer in cubes
    private int _cubes_per_row;
    /**
     * Cubes per column along y, border cubes included. Times three it is the stride between rows
     * in the vertex caches.
     */
    private int _cubes_per_col;
    private int _cubes_per_col3;
    /**
     * Cubes in one z slice, which is the size of one slice in _cases.
     */
    private int _cubes_per_slice;

    /**
     * Triangle-index end of each sub shape.
     */
    private ArrayList<Integer> _tria_sub_idx = new ArrayList<Integer>();
    /**
     * Vertex range of each sub shape as consecutive start and end pairs. A start may lie below the
     * previous end when the new part reuses earlier vertices.
     */
    private ArrayList<Integer> _vert_sub_idx = new ArrayList<Integer>();
    /**
     * Lowest vertex index referenced since the last sub shape split.
     */
    private int _vert_min;

    /*
     * For each marching case (0-255) the number of new vertices that must be
     * calulated.
     */
    private static final int[] _hash;
    private static final int[] _new_vertices_per_case;

    static {
        // Maps edge indices to one of three vertex slots per cube. Indices that are not set, 6
        // among them, default to slot 0, so edge 6 uses slot 0, edge 9 slot 1 and edge 10 slot 2.
        _hash = new int[12];
        _hash[0] = 2;
        _hash[1] = 1;
        _hash[2] = 2;
        _hash[3] = 1;
        _hash[8] = 2;
        _hash[9] = 1;
        _hash[10] = 2;
        _hash[11] = 1;

        // Derived from _lookup_new, with one count per case.
        _new_vertices_per_case = new int[MarchingTable._lookup_new.length];
        for (int i = 0; i < MarchingTable._lookup_new.length; i++) {
            int[] mtrias = MarchingTable._lookup_new[i];

            boolean[] first = new boolean[3];

            for (int j = 0; j < mtrias.length; j++) {
                int mc_vert_idx = mtrias[j];

                // Only edge indices 6, 9 and 10 create vertices owned by the cube, and each
                // distinct slot counts once, matching how get_pos allocates them. For example, a
                // row listing 6, 9, 6 counts two.
                if (mc_vert_idx == 6 || mc_vert_idx == 9 || mc_vert_idx == 10) {
                    if (!first[_hash[mc_vert_idx]]) {
                        first[_hash[mc_vert_idx]] = true;
                        _new_vertices_per_case[i]++;
                    }
                }
            }
        }
    }

    /**
     * Captures the segment's bit grid and its dimensions. The scaled vertex offsets are either
     * created fresh or taken over from predecessor, so both threads hold the same Point3f objects.
     */
    public McRenderThread(
        SettingsOwner parent,
        Segment seg,
        Shape3D shp_mc,
        TransformGroup tg_mc,
        McRenderThread predecessor) {

        super(parent, false);

        if (predecessor == null) {
            _scaled_v_cache = new Point3f[MarchingTable._v.length];
            for (int i = 0; i < MarchingTable._v.length; i++) {
                _scaled_v_cache[i] = new Point3f();
            }
        } else {
            _scaled_v_cache = predecessor._scaled_v_cache;
        }

        _bc = seg.get_bc();
        _shp_mc = shp_mc;

        _tg_mc = tg_mc;

        _dim_x = _bc.get_dim_x();
        _dim_y = _bc.get_dim_y();
        _dim_z = _bc.get_dim_z();
    }

    @Override
    public void my_run() {
        int[] bc_bb_min = _bc.get_bb_min();
        int[] bc_bb_max = _bc.get_bb_max();
        // A bounding box minimum above its maximum on x means the segment holds no voxels, so the
        // shape is cleared and nothing is built.
        if (bc_bb_min[0] > bc_bb_max[0]) {
            _shp_mc.removeAllGeometries();

            return;
        }

        // take care of switched lookup tables
        if (
            Settings.get_bool_option(
                _parent,
                SegRenderer3d.OPT_MC_OLD_LUT)
        ) {
            _mtable = MarchingTable._lookup_old;
        } else {
            _mtable = MarchingTable._lookup_new;
        }

        // Runs again only when a restart was requested and no stop is pending, reading the cube
        // size and sub shape settings anew each time.
        while (true) { // re-run loop for stop/restart
            int dmc =
                Settings.get_int_option(
                    _parent,
                    SegRenderer3d.OPT_MC_DIST);

            // The setting is in triangles; times three it is compared with triangle-index counts.
            int mc_sub_max_trias =
                Settings.get_int_option(
                    _parent,
                    SegRenderer3d.OPT_MC_SUB_MAX)
                * 3;

            _restart = false;

            // One pass per cube size. With refinement on, dmc halves after each installed pass,
            // for example 4, 2, 1, and the loop stops at 0.
            while (true) { // re-run loop for refinement extra pass
                boolean part_ended = false;

                // Sub shape boundaries are rebuilt for every pass.
                _tria_sub_idx.clear();
                _vert_sub_idx.clear();

                StopWatch sw = new StopWatch(true);

                // Product of the bounding box extents; for example, 10 by 10 by 10 gives 1000.
                int voxel_count =
                    (bc_bb_max[0] - bc_bb_min[0]) *
                    (bc_bb_max[1] - bc_bb_min[1]) *
                    (bc_bb_max[2] - bc_bb_min[2]);

                // activate 1 dmc for small bounding boxes to increase quality
                if (

                    Settings.get_bool_option(
                        _parent,
                        SegRenderer3d.OPT_MC_REFINE)

                    && voxel_count <
                        Settings.get_int_option(
                            _parent,
                            SegRenderer3d.OPT_MC_REFINE_MIN_BB_DIAG)
                ) {
                    // With refinement on, halving after this pass makes dmc 0, so this pass is the
                    // last one.
                    dmc = 1;
                }

                // Table vertex offsets are multiplied by the cube size once here, so get_pos only
                // has to add the cube origin.
                for (int i = 0; i < MarchingTable._v.length; i++) {
                    _scaled_v_cache[i].set(MarchingTable._v[i]);
                    _scaled_v_cache[i].scale(dmc);
                }

                // Reset because a previous pass may have set them.
                _min_z_closing = 0;
                _min_y_closing = 0;
                _min_x_closing = 0;
                _max_z_closing = 0;
                _max_y_closing = 0;
                _max_x_closing = 0;

                // Worked example with dmc 2 on x: a bounding box from 0 to 10 in a grid 12 wide
                // gives (0/2-1)*2 = -2 and (10/2+1)*2 = 12. Both leave the grid, so the interior
                // range becomes 0 to 10 and one border cube is added on each side.
                _real_mc_min_x = _mc_min_x = ((bc_bb_min[0] / dmc) - 1) * dmc;
                _real_mc_min_y = _mc_min_y = ((bc_bb_min[1] / dmc) - 1) * dmc;
                _real_mc_min_z = _mc_min_z = ((bc_bb_min[2] / dmc) - 1) * dmc;

                _real_mc_max_x = _mc_max_x = ((bc_bb_max[0] / dmc) + 1) * dmc;
                _real_mc_max_y = _mc_max_y = ((bc_bb_max[1] / dmc) + 1) * dmc;
                _mc_max_z = ((bc_bb_max[2] / dmc) + 1) * dmc;

                // When the widened bounds fit in the grid they stay one dmc outside the bounding
                // box, leaving an empty margin so the surface closes.
                if (_mc_max_x >= _bc.get_dim_x()) {
                    _mc_max_x -= dmc;
                    _max_x_closing = 1;
                }

                if (_mc_max_y >= _bc.get_dim_y()) {
                    _mc_max_y -= dmc;
                    _max_y_closing = 1;
                }

                if (_mc_max_z >= _bc.get_dim_z()) {
                    _mc_max_z -= dmc;
                    _max_z_closing = 1;
                }

                if (_mc_min_x < 0) {
                    _mc_min_x += dmc;
                    _min_x_closing = 1;
                }

                if (_mc_min_y < 0) {
                    _mc_min_y += dmc;
                    _min_y_closing = 1;
                }

                if (_mc_min_z < 0) {
                    _mc_min_z += dmc;
                    _min_z_closing = 1;
                }

                _mc_dim_x = (_mc_max_x - _mc_min_x) / dmc;
                _mc_dim_y = (_mc_max_y - _mc_min_y) / dmc;
                _mc_dim_z = (_mc_max_z - _mc_min_z) / dmc;

                // In the example, (10-0)/2 = 5 interior cubes plus two border cubes gives 7,
                // matching the real range from -2 to 12.
                _cubes_per_row =
                    _mc_dim_x + _min_x_closing + _max_x_closing;

                _cubes_per_col =
                    _mc_dim_y + _min_y_closing + _max_y_closing;

                _cubes_per_col3 = _cubes_per_col * 3;

                _cubes_per_slice = _cubes_per_row * _cubes_per_col;

                /*
                 * Vertex index caches of the previous and the current layer,
                 * three entries per cube.
                 */
                int[] vt_old = new int[_cubes_per_slice * 3];
                int[] vt_new = new int[_cubes_per_slice * 3];

                // Zeroed so calc_layer_cases counts from scratch.
                _tria_idx_num = 0;
                _vert_num = 0;

                // One byte per cube over all slices, border slices included.
                _cases =
                    new byte[
                        _cubes_per_slice *
                        (_mc_dim_z + _min_z_closing + _max_z_closing)];

                // Counting pass. If the triangle limit is hit, the run ends and the shape keeps
                // its previous geometry.
                if (! calc_layer_cases(dmc)) {
                    YaDiV.report(
                        YaDiV.ReportType.REPORT_DEBUG,
                        _parent.get_name() +
                        " reached " + (_tria_idx_num / 3) +
                        " trias, aborting rendering at " + dmc +
                        " after " + sw.toString());
                    return;
                }

                // Sized from the counts at three floats per vertex, so the build pass must create
                // exactly as many vertices as were counted.
                float[] verts = new float[3* _vert_num];
                int[] trias = new int[_tria_idx_num];

                // Reset so they serve as write positions for the build pass.
                _tria_idx_num = 0;
                _vert_num = 0;

                // Start of the first sub shape's vertex range.
                _vert_sub_idx.add(0);

                int last_tria_num = 0;

                // Build pass over every slice, border slices included. The two vertex caches swap
                // after each slice, so the finished slice becomes vt_old.
                for (int z = 0;
                        z < _mc_dim_z + _min_z_closing + _max_z_closing
                        && ! _restart
                        && ! _stop_soon; z++) {
                    // Checked before each slice, so a part only ends at a slice boundary. The old
                    // part's vertex end is stored, and _vert_min starts tracking the new part.
                    if (_tria_idx_num - last_tria_num > mc_sub_max_trias) {
                        // start a new sub shape
                        _tria_sub_idx.add(_tria_idx_num);
                        _vert_sub_idx.add(_vert_num);
                        _vert_min = _vert_num;
                        last_tria_num = _tria_idx_num;
                        part_ended = true;
                    }
                    add_layer(z, verts, trias, vt_old, vt_new, dmc);
                    // After the slice, _vert_min is the lowest vertex the new part used, possibly
                    // one from the previous slice, and it becomes the part's start.
                    if (part_ended) {
                        _vert_sub_idx.add(_vert_min);
                        part_ended = false;
                    }

                    int[] temp = vt_old;
                    vt_old = vt_new;
                    vt_new = temp;
                }

                // Closes the last sub shape, so _tria_sub_idx holds one entry per part and
                // _vert_sub_idx holds two.
                _tria_sub_idx.add(_tria_idx_num);
                _vert_sub_idx.add(_vert_num);

                // A restart leaves only the inner loop so the outer loop can rebuild; a stop
                // leaves the method with the old geometry in place.
                if (_restart) {
                    break;
                }

                if (_stop_soon) {
                    return;
                }

                YaDiV.report(
                    YaDiV.ReportType.REPORT_TIME,
                    "Creating Triangles:     " + sw.toString());

                // Normals are summed per vertex into a zeroed array as long as verts.
                float[] normal_array = new float[verts.length];

                smooth_mc_geometry(verts, normal_array, trias);

                YaDiV.report(YaDiV.ReportType.REPORT_TIME,
                    "Smoothing         :     " + sw.toString());

                if (_restart) {
                    break;
                }

                if (_stop_soon) {
                    return;
                }

                // Replaces the shape's geometry with this pass's mesh.
                update_mc_geometry(verts, normal_array, trias, _shp_mc);

                YaDiV.report(
                    YaDiV.ReportType.REPORT_TIME,
                    "Updating          :     " + sw.toString());

                YaDiV.report(
                    YaDiV.ReportType.REPORT_DEBUG,
                    _parent.get_name() +
                    " rendered segment with " +
                    (_tria_idx_num / 3) + " triangles and " +
                    _tria_sub_idx.size() + " sub shapes at dmc " + dmc +
                    " in " + sw.toString());

                // The next pass uses half the cube size.
                if (
                    Settings.get_bool_option(
                        _parent,
                        SegRenderer3d.OPT_MC_REFINE)
                ) {
                    dmc /= 2;
                }

                // Leaves the refinement loop when interrupted, when refinement is off, or once dmc
                // drops to 0 after a pass at 1.
                if (
                    _restart
                    || _stop_soon
                    || ! Settings.get_bool_option(
                        _parent,
                        SegRenderer3d.OPT_MC_REFINE)
                    || dmc <= 0
                ) {
                    break;
                }
            }

            // Repeats the outer loop only for a restart.
            if (! _restart || _stop_soon) {
                break;
            }
        }
    }

    /**
     * Stores a case and, for a case that produces triangles, adds its triangle-index and
     * new-vertex counts. Cases 0 and 255 have no corner set or every corner set and add nothing;
     * add_layer skips them the same way.
     */
    private final void set_case_idx(int pos, int idx) {
        _cases[pos] = (byte) idx;

        if (idx != 0 && idx != 255) {
            _tria_idx_num += _mtable[idx].length;
            _vert_num += _new_vertices_per_case[idx];
        }
    }

    /*
     * Return false if amount of triangle indices exceeds condition
     */
    private boolean calc_layer_cases(int dmc) {

        // Limit in triangles, times three for indices.
        int max_tria_num =
            Settings.get_int_option(
                _parent,
                SegRenderer3d.OPT_MC_MAX_TRIAS)
            * 3;

        // Running write position into _cases. Each slice must write exactly _cubes_per_slice
        // entries in the same order, so the lookup one slice back finds the same cube.
        int case_pos = 0;
        boolean first_layer_initialized = false;

        // A bottom border slice comes first, covering the full real x and y range at the real z
        // minimum; it then serves as the slice below the first interior slice.
        if (_min_z_closing == 1) {
            /*
             * If start index < 0, we try to find surfaces
             * near the edges
             */
            for (int x = _real_mc_min_x; x < _real_mc_max_x; x += dmc) {
                for (int y = _real_mc_min_y; y < _real_mc_max_y; y += dmc) {
                    set_case_idx(
                        case_pos++,
                        calc_border_case(x, y, _real_mc_min_z, dmc));
                }
            }

            first_layer_initialized = true;
        }

        /* compute the cases layer by layer */
        for (int z = _mc_min_z; z < _mc_max_z; z += dmc) {
            // Checked before each slice, so counting stops early once it passes the limit.
            if (_tria_idx_num > max_tria_num) {
                return false;
            }

            // Slices that have a slice below take the two y+dmc corners at z from that slice's
            // case instead of reading the grid again.
            if (first_layer_initialized) {
                if (_min_x_closing == 1) {
                    for (int y = _real_mc_min_y; y < _real_mc_max_y; y += dmc) {
                        set_case_idx(
                            case_pos++,
                            calc_border_case(_real_mc_min_x, y, z, dmc));
                    }
                }

                for (int x = _mc_min_x; x < _mc_max_x; x += dmc) { // row loop
                    if (_min_y_closing == 1) {
                        set_case_idx(
                            case_pos++,
                            calc_border_case(x, _real_mc_min_y, z, dmc));
                    }

                    int idx = 0;

                    // Bits 0 to 3 are corners in the y plane: bit 0 at (x, z), bit 1 at (x+dmc,
                    // z), bit 2 at (x+dmc, z+dmc) and bit 3 at (x, z+dmc). Bits 4 to 7 are the
                    // same corners at y+dmc.
                    if (_bc.getXYZ(x        , _mc_min_y        , z)) idx |= 1;
                    if (_bc.getXYZ(x + dmc  , _mc_min_y        , z)) idx |= 2;
                    if (_bc.getXYZ(x + dmc  , _mc_min_y        , z + dmc)) idx |= 4;
                    if (_bc.getXYZ(x        , _mc_min_y        , z + dmc)) idx |= 8;

                    int old_idx;

                    // column loop
                    for (int y = _mc_min_y; y < _mc_max_y; y += dmc) {
                        // Only the two z+dmc corners at y+dmc are new grid reads here.
                        if (_bc.getXYZ(x + dmc  , y + dmc    , z + dmc)) idx |= MASK_1_6; /* 1<<6 */
                        if (_bc.getXYZ(x        , y + dmc    , z + dmc)) idx |= MASK_1_7; /* 1<<7 */

                        // take already calculated idx for lower slice
                        old_idx = _cases[case_pos - _cubes_per_slice] & 0xFF;
                        // The cube one slice below had its z+dmc corners in bits 6 and 7, and
                        // these are this cube's z corners: bit 6 shifts to bit 5 and bit 7 to bit
                        // 4. For example, an old case of 0xC0 adds 0x30.
                        idx |= (old_idx & MASK_1_6) >> 1; /* 1<<5 */
                        idx |= (old_idx & MASK_1_7) >> 3; /* 1<<4 */

                        set_case_idx(case_pos++, idx);

                        // The y+dmc face of this cube is the y face of the next cube in the
                        // column, so bits 4 to 7 move down to bits 0 to 3.
                        idx = idx >>> 4;
                    }

                    // Border cube at the top of the column, starting at _mc_max_y.
                    if (_max_y_closing == 1) {
                        set_case_idx(
                            case_pos++,
                            calc_border_case(x, _mc_max_y, z, dmc));
                    }
                }

                // The border row on the far x side covers the full real y range, border cubes
                // included.
                if (_max_x_closing == 1) {
                    for (int y = _real_mc_min_y; y < _real_mc_max_y; y += dmc) {
                        set_case_idx(
                            case_pos++,
                            calc_border_case(_mc_max_x, y, z, dmc));
                    }
                }
            } else {
                // First slice with no border slice below: all four y+dmc corners are read from the
                // grid.
                if (_min_x_closing == 1) {
                    for (int y = _real_mc_min_y; y < _real_mc_max_y; y += dmc) {
                        set_case_idx(
                            case_pos++,
                            calc_border_case(_real_mc_min_x, y, z, dmc));
                    }
                }

                for (int x = _mc_min_x; x < _mc_max_x; x += dmc) { // row loop
                    if (_min_y_closing == 1) {
                        set_case_idx(
                            case_pos++,
                            calc_border_case(x, _real_mc_min_y, z, dmc));
                    }

                    /* get first layer (y=0) */
                    int idx = 0;

                    if (_bc.getXYZ(x        , _mc_min_y        , z))         idx |= 1;
                    if (_bc.getXYZ(x + dmc  , _mc_min_y        , z))         idx |= 2;
                    if (_bc.getXYZ(x + dmc  , _mc_min_y        , z + dmc))   idx |= 4;
                    if (_bc.getXYZ(x        , _mc_min_y        , z + dmc))   idx |= 8;

                    // column loop
                    for (int y = _mc_min_y; y < _mc_max_y; y += dmc) {
                        // MASK_1_6 shifted right by 2 and by 1 gives bits 4 and 5.
                        if (_bc.getXYZ(x        , y + dmc    , z))         idx |= MASK_1_6 >> 2;  /* (1<<4) */
                        if (_bc.getXYZ(x + dmc  , y + dmc    , z))         idx |= MASK_1_6 >> 1;  /* (1<<5) */
                        if (_bc.getXYZ(x + dmc  , y + dmc    , z + dmc))   idx |= MASK_1_6;
                        if (_bc.getXYZ(x        , y + dmc    , z + dmc))   idx |= MASK_1_7;

                        set_case_idx(case_pos++, idx);

                        idx = idx >>> 4;
                    }

                    if (_max_y_closing == 1) {
                        set_case_idx(
                            case_pos++,
                            calc_border_case(x, _mc_max_y, z, dmc));
                    }
                }

                if (_max_x_closing == 1) {
                    for (int y = _real_mc_min_y; y < _real_mc_max_y; y += dmc) {
                        set_case_idx(
                            case_pos++,
                            calc_border_case(_mc_max_x, y, z, dmc));
                    }
                }

                first_layer_initialized = true;
            }
        }

        // Top border slice at _mc_max_z, the last row of cubes below the real maximum.
        if (_max_z_closing == 1) {
            for (int x = _real_mc_min_x; x < _real_mc_max_x; x += dmc) {
                for (int y = _real_mc_min_y; y < _real_mc_max_y; y += dmc) {
                    set_case_idx(
                        case_pos++,
                        calc_border_case(x, y, _mc_max_z, dmc));
                }
            }
        }

        // The final check uses strict less-than, so a count equal to the limit also fails; with a
        // limit of 1000 triangles, exactly 3000 indices returns false.
        if (_tria_idx_num < max_tria_num) {
            return true;
        }

        return false;
    }

    /**
     * Reads a voxel and treats any coordinate outside the grid as empty, so border cubes see the
     * outside as unoccupied and close the surface there.
     */
    private boolean save_access(int x, int y, int z) {
        if (x >=0 && x < _dim_x && y >= 0 && y < _dim_y && z >= 0
            && z < _dim_z && _bc.getXYZ(x, y, z)) {

            return true;
        }
        else return false;
    }

    /**
     * Same corner layout as calc_layer_cases, but all eight corners are read through save_access.
     * It serves the border cubes, whose corners may lie at -dmc or beyond the grid.
     */
    private int calc_border_case(int x, int y, int z, int dmc) {
        int idx = 0;

        if (save_access(x        , y            , z)) idx |= 1;
        if (save_access(x + dmc  , y        , z)) idx |= 2;
        if (save_access(x + dmc  , y        , z + dmc)) idx |= 4;
        if (save_access(x        , y        , z + dmc)) idx |= 8;

        if (save_access(x        , y + dmc    , z)) idx |= 16;
        if (save_access(x + dmc  , y + dmc    , z)) idx |= 32;
        if (save_access(x + dmc  , y + dmc    , z + dmc)) idx |= 64;
        if (save_access(x        , y + dmc    , z + dmc)) idx |= 128;

        return idx;
    }

    /**
     * Emits the triangles of slice z, reading its cases in the same x-then-y order in which they
     * were stored.
     */
    private void add_layer(int z, float[] verts, int[] trias, int[] vt_old, int[] vt_new, int dmc) {
        Point3i cube_pos = new Point3i(0, 0, z);
        // The cube origin is the real minimum plus index times dmc; for example, a real minimum of
        // -2, dmc 2 and index 3 give 4.
        Point3i trans = new Point3i(0, 0, _real_mc_min_z + z*dmc);

        int case_pos = z * _cubes_per_slice;
        int      idx;

        // Restart and stop are polled once per row.
        for (int x = 0; x < _cubes_per_row && ! _restart && ! _stop_soon; x++) {
            cube_pos.x = x;
            trans.x = _real_mc_min_x + x*dmc;

            for (int y = 0; y < _cubes_per_col; y++) {
                idx = _cases[case_pos++] & 0xFF;

                if (idx != 0 && idx != 255) {
                    cube_pos.y = y;
                    trans.y = _real_mc_min_y + y*dmc;

                    add_cube(vt_old, vt_new, verts, trias, cube_pos, trans, idx, dmc);
                }
            }
        }
    }
    
    // get the real vertex position for triangle index depending on its corner vertex
    int get_pos(int mc_vert_idx, int[] vt_old, int[] vt_new, int vcache_pos, Point3i trans, float[] verts) {
    	// Returns the index of the vertex on edge mc_vert_idx of the cube at vcache_pos. h is that
    	// edge's slot within the cube's three-entry cache record.
    	int pos = 0;
        int h = _hash[mc_vert_idx];

        // Edges other than 6, 9 and 10 belong to an earlier cube, and a second use of 6, 9 or 10
        // in the same cube reuses the first; both cases read a cache instead of creating a vertex.
        if (
            (mc_vert_idx != 6 && mc_vert_idx != 9 && mc_vert_idx != 10)
            || _first[h]
        ) {
        	// The offsets choose the owning cube: -3 is the previous cube in the column,
        	// -_cubes_per_col3 the previous row, and both together the diagonal one. vt_old is the
        	// previous slice and vt_new the current one; for example, edge 5 reads slot 0 of the
        	// same cube one slice back.
        	switch (mc_vert_idx) {

        	case 0:
        		pos = vt_old[vcache_pos - 0          - 3              + h];
        		break;
        	case 1:
        		pos = vt_new[vcache_pos - 0          - 3              + h];
        		break;
        	case 2:
        		pos = vt_new[vcache_pos - 0          - 3              + h];
        		break;
        	case 3:
        		pos = vt_new[vcache_pos - _cubes_per_col3 -3       + h];
        		break;

        	case 4:
        		pos = vt_old[vcache_pos -_cubes_per_col3 -0       + h];
        		break;
        	case 5:
        		pos = vt_old[vcache_pos - 0          - 0            + h];
        		break;
        	case 6:
        		pos = vt_new[vcache_pos - 0          - 0            + h];
        		break;
        	case 7:
        		pos = vt_new[vcache_pos - _cubes_per_col3 -0       + h];
        		break;

        	case 8:
        		pos = vt_old[vcache_pos - 0          - 0            + h];
        		break;
        	case 9:
        		pos = vt_new[vcache_pos - 0          - 0            + h];
        		break;
        	case 10:
        		pos = vt_new[vcache_pos - 0          - 0            + h];
        		break;
        	case 11:
        		pos = vt_new[vcache_pos - _cubes_per_col3 -0       + h];
        		break;
        	}
        } else {
        	// A new vertex takes the next free index, which is recorded in this cube's slot so
        	// later cubes and later uses in this cube find it.
        	pos = _vert_num++;
        	vt_new[vcache_pos + h] = pos;
        	_first[h] = true;

        	// take precalculated cube verts from cache
        	Point3f p = new Point3f(_scaled_v_cache[mc_vert_idx]);
        	p.x += trans.x;
        	p.y += trans.y;
        	p.z += trans.z;

        	verts[pos*3+0] = p.x;
        	verts[pos*3+1] = p.y;
        	verts[pos*3+2] = p.z;
        }
        
        return pos;
    }

    /**
     * Appends one cube's triangle indices from the active table, fetching or creating each vertex
     * through get_pos and lowering _vert_min to the smallest index used.
     */
    private void add_cube(
        int[] vt_old,
        int[] vt_new,
        float[] verts,
        int[] trias,
        Point3i cube_pos,
        Point3i trans,
        int idx_orig,
        int dmc
     ) {

        int     mc_vert_idx;
        int[]   mtrias = _mtable[idx_orig];

        int     pos;
        // Start of this cube's three-slot record in the vertex caches.
        int vcache_pos = 3 * (cube_pos.x * _cubes_per_col + cube_pos.y);
        
        // Reset per cube so the first use of edge 6, 9 or 10 creates a vertex and later uses reuse
        // it.
        _first[0] = false;
        _first[1] = false;
        _first[2] = false;

        for (int i = 0; i < mtrias.length; i++) {
        	mc_vert_idx = mtrias[i];
        	pos = get_pos(mc_vert_idx, vt_old, vt_new, vcache_pos, trans, verts);
        	if (_vert_min > pos) {
        		_vert_min = pos;
        	}
        	trias[_tria_idx_num++] = pos;
        }
    }

    /**
     * Moves each vertex toward the mean of its triangle neighbours, one axis at a time, then
     * writes unit vertex normals from the summed face normals of adjacent triangles. It returns
     * early, leaving partial results, when restart or stop is set.
     */
    private void smooth_mc_geometry(
        float[] verts,
        float[] normals,
        int[] trias
    ) {

        int vert_count = verts.length / 3;
        int vert_count3 = verts.length;
        int tria_count = trias.length;

        if (vert_count == 0) {
            // no vertices to work on
            return;
        }

        // normals must hold at least vert_count entries; my_run passes an array as long as verts.
        if (normals.length < vert_count) {
            throw new RuntimeException();
        }

        Integer smooth_cycles =
            Settings.get_int_option(_parent, SegRenderer3d.OPT_MC_SMOOTH);

        int smooth_xmax, smooth_ymax, smooth_zmax;

        // Zero or negative cycles skip smoothing and only compute normals.
        if (smooth_cycles > 0) {
            float[] multiplicator_array = new float[vert_count];
            float[] smooth_point_array = new float[vert_count];

            if (
                Settings.get_bool_option(
                    _parent,
                    SegRenderer3d.OPT_MC_SMOOTH_SP)
            ) {
                // With spacing on, an axis with coarser voxel spacing gets proportionally more
                // passes; for example, spacings 1, 1, 3 with 2 cycles give 2, 2 and 6 passes.
                ImageStack image_stack = MasterControl.get_is();

                double x_spacing = image_stack.get_spacing_x();
                double y_spacing = image_stack.get_spacing_y();
                double z_spacing = image_stack.get_spacing_z();
                double min_spacing = Math.min(Math.min(x_spacing, y_spacing), z_spacing);

                smooth_xmax =
                    (int) Math.round(smooth_cycles * x_spacing / min_spacing);

                smooth_ymax =
                    (int) Math.round(smooth_cycles * y_spacing / min_spacing);

                smooth_zmax =
                    (int) Math.round(smooth_cycles * z_spacing / min_spacing);
            }
            else {
                smooth_zmax = smooth_ymax = smooth_xmax = smooth_cycles;
            }

            // Counts adjacent triangles per vertex. Each created vertex is written into the
            // triangle that created it, so every count is at least one before inversion.
            for (int i = 0; i < tria_count - 2; i+=3) {
                int t0 = trias[i];
                int  t1 = trias[i + 1];
                int  t2 = trias[i + 2];

                multiplicator_array[t0] += 1.0f;
                multiplicator_array[t1] += 1.0f;
                multiplicator_array[t2] += 1.0f;
            }

            for (int i = 0; i < vert_count; i++) {
                multiplicator_array[i] = 1.0f / multiplicator_array[i];
            }

            // X direction

            for (int smooth_steps = 0; smooth_steps < smooth_xmax; smooth_steps++) {
                Arrays.fill(smooth_point_array, 0, vert_count, 0.0f);

                if (_restart || _stop_soon) {
                    return;
                }

                for (int i = 0; i < tria_count - 2; i+=3) {
                    int t0 = trias[i + 0];
                    int t1 = trias[i + 1];
                    int t2 = trias[i + 2];

                    // Sum of the triangle's three x coordinates, added to each of its vertices.
                    float middle =
                        (verts[t0*3+0]) + (verts[t1*3+0]) + (verts[t2*3+0]);

                    smooth_point_array[t0] += middle;
                    smooth_point_array[t1] += middle;
                    smooth_point_array[t2] += middle;
                }

                if (_restart || _stop_soon) {
                    return;
                }

                for (int i = 0; i < vert_count; i++) {
                    // do not change dimension of x when close to side

                    if (verts[i*3+0] > 0.0f && verts[i*3+0] < _dim_x - 1) {
                        // After scaling, the sum is the vertex's own x plus the mean of the other
                        // two x values of its triangles, so (v - s) * -0.5 is the average of its
                        // neighbours. Example: v = 4 with one triangle whose other x values are 2
                        // and 8 gives s = 14 and a new x of 5.
                        smooth_point_array[i] *= multiplicator_array[i];
                        verts[i*3+0] = (verts[i*3+0]-smooth_point_array[i])*-0.5f;
                    }
                }

                if (_restart || _stop_soon) {
                    return;
                }
            }

            // Y direction

            for (int smooth_steps = 0; smooth_steps < smooth_ymax; smooth_steps++) {
                // Same step on y, with the y grid size as the limit.
                Arrays.fill(smooth_point_array, 0, vert_count, 0.0f);

                if (_restart || _stop_soon) {
                    return;
                }

                for (int i = 0; i < tria_count - 2; i+=3) {
                    int t0 = trias[i+0];
                    int t1 = trias[i+1];
                    int t2 = trias[i+2];

                    float middle =
                        (verts[t0*3+1]) + (verts[t1*3+1]) + (verts[t2*3+1]);

                    smooth_point_array[t0] += middle;
                    smooth_point_array[t1] += middle;
                    smooth_point_array[t2] += middle;
                }

                if (_restart || _stop_soon) {
                    return;
                }

                for (int i = 0; i < vert_count; i++) {
                    // do not change dimension of y when close to side
                    
                    if (verts[i*3+1] > 0.0f && verts[i*3+1] < _dim_y - 1) {
                        smooth_point_array[i] *= multiplicator_array[i];
                        verts[i*3+1] = (verts[i*3+1] - smooth_point_array[i])*-0.5f;
                    }
                }

                if (_restart || _stop_soon) {
                    return;
                }
            }

            // Z direction

            for (int smooth_steps = 0; smooth_steps < smooth_zmax; smooth_steps++) {
                // Same step on z, with the z grid size as the limit.
                Arrays.fill(smooth_point_array, 0, vert_count, 0.0f);

                if (_restart || _stop_soon) {
                    return;
                }

                for (int i = 0; i < tria_count - 2; i+=3) {
                    int t0 = trias[i+0];
                    int t1 = trias[i+1];
                    int t2 = trias[i+2];

                    float middle =
                        (verts[t0*3+2]) + (verts[t1*3+2]) + (verts[t2*3+2]);

                    smooth_point_array[t0] += middle;
                    smooth_point_array[t1] += middle;
                    smooth_point_array[t2] += middle;
                }

                if (_restart || _stop_soon) {
                    return;
                }

                for (int i = 0; i < vert_count; i++) {
                    // do not change dimension of z when close to side

                    if (verts[i*3+2] > 0.0f && verts[i*3+2] < _dim_z - 1) {
                        smooth_point_array[i] *= multiplicator_array[i];
                        verts[i*3+2] = (verts[i*3+2] - smooth_point_array[i])*-0.5f;
                    }
                }

                if (_restart || _stop_soon) {
                    return;
                }
            }
        }

        if (_restart || _stop_soon) {
            return;
        }

        // Face normals are the cross product of two edges from the first vertex, so their
        // direction follows the triangle's index order. Each is normalized before summing so every
        // adjacent face weighs equally.
        Vector3f tria_normal = new Vector3f();
        Vector3f ba = new Vector3f();
        Vector3f ca = new Vector3f();

        for (int i = 0; i < tria_count - 2; i+=3) {
            int t0 = 3 * trias[i+0];
            int t1 = 3 * trias[i+1];
            int t2 = 3 * trias[i+2];

            ba.x = verts[t1+0] - verts[t0+0];
            ba.y = verts[t1+1] - verts[t0+1];
            ba.z = verts[t1+2] - verts[t0+2];

            ca.x = verts[t2+0] - verts[t0+0];
            ca.y = verts[t2+1] - verts[t0+1];
            ca.z = verts[t2+2] - verts[t0+2];

            tria_normal.cross(ba, ca);
            tria_normal.normalize();

            normals[t0+0] += tria_normal.x;
            normals[t0+1] += tria_normal.y;
            normals[t0+2] += tria_normal.z;

            normals[t1+0] += tria_normal.x;
            normals[t1+1] += tria_normal.y;
            normals[t1+2] += tria_normal.z;

            normals[t2+0] += tria_normal.x;
            normals[t2+1] += tria_normal.y;
            normals[t2+2] += tria_normal.z;
        }

        if (_restart || _stop_soon) {
            return;
        }

        // Scales each summed normal to unit length.
        for (int i = 0; i < vert_count3; i+=3) {
            double length = Math.sqrt(
                  normals[i+0]*normals[i+0]
                + normals[i+1]*normals[i+1]
                + normals[i+2]*normals[i+2]);

            normals[i+0] /= length;
            normals[i+1] /= length;
            normals[i+2] /= length;
        }
    }

    /**
     * Copies one sub shape's vertex range and normals into local arrays and rebases its triangle
     * indices by subtracting the range start; global index 105 with start 100 becomes 5. Returns
     * null when the part has no vertices or no triangles.
     */
    private IndexedTriangleArray create_sub_geom(
            int sub_vert_start_idx,
            int sub_vert_num,
            int sub_tria_start_idx,
            int sub_tria_num,
            float[] point_array,
            float[] vertex_normal_array,
            int[] tria_index_array
    ) {

        IndexedTriangleArray sub_ita = null;

        int sub_vert_start_idx3 = sub_vert_start_idx * 3;

        float[] sub_verts = new float[sub_vert_num * 3];
        float[] normals = new float[sub_vert_num * 3];

        for (int j = 0; j < sub_vert_num * 3; j++) {
            sub_verts[j] = point_array[sub_vert_start_idx3 + j];
            normals[j] = vertex_normal_array[sub_vert_start_idx3 + j];
        }

        int[] sub_trias = new int[sub_tria_num];
        for (int j = 0; j < sub_tria_num; j++) {
            sub_trias[j] = tria_index_array[sub_tria_start_idx + j] - sub_vert_start_idx;
        }

        if (sub_vert_num > 0 && sub_tria_num > 0) {
            sub_ita = new IndexedTriangleArray(
                sub_vert_num,
                3, // COORDINATES | NORMALS
                sub_tria_num
            );

            sub_ita.setCoordinates(0, sub_verts);
            sub_ita.setNormals(0, normals);
            sub_ita.setCoordinateIndices(0, sub_trias);
            // Normal indices equal the coordinate indices because both arrays are laid out per
            // vertex.
            sub_ita.setNormalIndices(0, sub_trias);
        }

        return sub_ita;
    }

    /**
     * Replaces every geometry of shp with one geometry per sub shape, optionally converted to
     * triangle strips.
     */
    private void update_mc_geometry(
        float[] verts,
        float[] normals,
        int[] trias,
        Shape3D shp
    ) {
        int sub_tria_start_idx = 0;
        Geometry geom;

        shp.removeAllGeometries();

        for (int i = 0; i < _tria_sub_idx.size(); i++) {
            int sub_vert_start_idx, sub_vert_end_idx;

            // Part i's vertex range is the pair at 2i and 2i+1; its triangles run from the
            // previous part's end to _tria_sub_idx[i].
            sub_vert_start_idx = _vert_sub_idx.get(2 * i + 0);
            sub_vert_end_idx = _vert_sub_idx.get(2 * i + 1);

            int sub_vert_num = sub_vert_end_idx - sub_vert_start_idx;

            int sub_tria_end_idx = _tria_sub_idx.get(i);
            int sub_tria_num = sub_tria_end_idx - sub_tria_start_idx;

            IndexedTriangleArray sub_ita = create_sub_geom(
                sub_vert_start_idx,
                sub_vert_num,
                sub_tria_start_idx,
                sub_tria_num,
                verts,
                normals,
                trias
            );

            if (
                sub_ita != null
                && Settings.get_bool_option(
                    _parent,
                    SegRenderer3d.OPT_STRIPIFY)
            ) {
                _tg_mc.setTransform(new Transform3D());

                // The stripifier works on a GeometryInfo built from the indexed array, and the
                // strip array it yields is used instead of that array.
                GeometryInfo gi = new GeometryInfo(sub_ita);
                Stripifier st = new Stripifier();

                st.stripify(gi);

                TriangleStripArray itsa = (TriangleStripArray) gi.getGeometryArray();

                YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "Strips: " + itsa.getNumStrips());

                geom = gi.getGeometryArray();
            }
            else {
                geom = sub_ita;
            }

            if (shp.numGeometries() < i) {
                shp.setGeometry(geom, i);
            }
            else {
                shp.addGeometry(geom);
            }

            sub_tria_start_idx = sub_tria_end_idx;
        }

        // The transform is reset to identity only when the pass was not interrupted.
        if (! _restart && ! _stop_soon) {
            _tg_mc.setTransform(new Transform3D());
        }
    }

    /**
     * Required by GeometryUpdater. It does nothing here, because each pass installs new geometry
     * objects.
     */
    @Override
    public void updateData(Geometry geometry) {}
}
