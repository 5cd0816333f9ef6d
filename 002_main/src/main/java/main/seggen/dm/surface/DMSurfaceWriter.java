/*
 * Writes a DMSurface to a file as XML-like text: a model element holding geometry (vertices passed
 * through the stored Transform3D, then triangles as vertex-index triples) and, when any exist,
 * vertex, triangle and edge labels. write_data is the only public entry point. It opens the
 * FileWriter kept in _fw, which every private helper writes to, so those helpers can only run
 * inside it. While writing vertices and triangles it attaches a DMSWIndexData carrying the running
 * index to each element, and triangle, label and edge output read those indices back. Vertices
 * must therefore be written before triangles, and both before labels.
 */
package main.seggen.dm.surface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface;

/**
 * Write some string representation of the surface.
 */
public class DMSurfaceWriter {
    public static String LN = "\n";
    /**
     * With the value 1, (vert_idx + 1) % 1 is always 0, so every vertex after the first starts on
     * a new line.
     */
    public static int VERTS_PER_LINE = 1;
    /**
     * Because the check uses tria_idx + 1, line breaks fall before triangles 2, 5, 8 and so on:
     * the first line holds two triangles and each later line holds three.
     */
    public static int TRIAS_PER_LINE = 3;
    /**
     * Label elements break after every eighth element; the ninth (counter 8) starts a new line
     * after a bare " ;".
     */
    public static int LABELS_PER_LINE = 8;

    public static String KEY_GEOMETRY = "geometry";
    public static String KEY_VERTICES = "vertices";
    public static String KEY_INDEXED_TRIANGLES = "itriangles";
    public static String KEY_LABELS = "labels";

    public static String VLABELS = "vlabels";
    public static String TLABELS = "tlabels";
    public static String ELABELS = "elabels";
    public static String VLABEL = "vlabel";
    public static String TLABEL = "tlabel";
    public static String ELABEL = "elabel";

    private File _f;
    private boolean _append;
    private FileWriter _fw;

	/** The managed surface. */
    DMSurface _cs;
    /**
     * Applied only to copies of the vertex positions at output time; the two-argument constructor
     * passes a new Transform3D, which is the identity.
     */
    private Transform3D trans;

    public DMSurfaceWriter(DMSurface cs, File f) {
        this(cs, f, new Transform3D());
    }
    public DMSurfaceWriter(DMSurface cs, File f, Transform3D trans) {
        this(cs, f, trans, false);
    }

    /**
     * append is handed to the FileWriter in write_data, so true adds the model after the file's
     * existing content and false replaces it.
     */
    public DMSurfaceWriter(DMSurface cs, File f, Transform3D trans, boolean append) {
        _f = f;
        _cs = cs;
        _append = append;
        this.trans = trans;
    }

    private void write_vert(FileWriter fw, LinkedTriaSurface.LinkedVert v)
            throws IOException {
        // The transform runs on a fresh Point3d so the surface's own vertex position stays
        // unchanged.
        Point3d p = new Point3d(v._p);
        trans.transform(p);
        fw.write(p.toString());
    }


    /**
     * Each corner must already carry the DMSWIndexData set in the vertex pass of the same
     * write_data call, so the triple names positions in the vertices section.
     */
    private void write_tria(LinkedTriaSurface.LinkedTria t) throws IOException {
        int a = ((DMSWIndexData)t._a.get_user_data(DMSWIndexData._DATA_ID))._i;
        int b = ((DMSWIndexData)t._b.get_user_data(DMSWIndexData._DATA_ID))._i;
        int c = ((DMSWIndexData)t._c.get_user_data(DMSWIndexData._DATA_ID))._i;
        _fw.write("(" + a + ", " + b + ", " + c + ")");
    }

    /**
     * The first index is written bare and each later one is prefixed by " ; ". An empty label
     * produces only its opening and closing tags with no body line.
     */
    private void write_vert_label(Label<LinkedTriaSurface.LinkedVert> label)
            throws IOException {
        start(VLABEL, label);
        Iterator<LinkedTriaSurface.LinkedVert> lv_it = label.get_elements_iterator();
        if (lv_it.hasNext()) {
            LinkedTriaSurface.LinkedVert lv = lv_it.next();
            int idx = ((DMSWIndexData)lv.get_user_data(DMSWIndexData._DATA_ID))._i;
            _fw.write("" + idx);

            int counter = 1;
            while (lv_it.hasNext()) {
                lv = lv_it.next();
                idx = ((DMSWIndexData)lv.get_user_data(DMSWIndexData._DATA_ID))._i;
                if (counter % LABELS_PER_LINE == 0)
                    _fw.write(" ;" + LN + idx);
                else
                    _fw.write(" ; " + idx);

                counter++;
            }
            _fw.write(LN);
        }
        end(VLABEL);
    }

    /**
     * Indices here are the triangle positions assigned in the triangle pass, not vertex indices.
     */
    private void write_tria_label(Label<LinkedTriaSurface.LinkedTria> label)
            throws IOException {
        start(TLABEL, label);
        Iterator<LinkedTriaSurface.LinkedTria> lt_it = label.get_elements_iterator();
        if (lt_it.hasNext()) {
            LinkedTriaSurface.LinkedTria lt = lt_it.next();
            int idx = ((DMSWIndexData)lt.get_user_data(DMSWIndexData._DATA_ID))._i;
            _fw.write("" + idx);

            int counter = 1;
            while (lt_it.hasNext()) {
                lt = lt_it.next();
                idx = ((DMSWIndexData)lt.get_user_data(DMSWIndexData._DATA_ID))._i;
                if (counter % LABELS_PER_LINE == 0)
                    _fw.write(" ;" + LN + idx);
                else
                    _fw.write(" ; " + idx);

                counter++;
            }
            _fw.write(LN);
        }
        end(TLABEL);
    }

    /**
     * Each edge is written as the pair of vertex indices of its endpoints, "(a, b)", using the
     * same separator and line-break scheme as the other labels.
     */
    private void write_edge_label(Label<LinkedTriaSurface.LinkedEdge> label)
            throws IOException {
        start(ELABEL, label);
        Iterator<LinkedTriaSurface.LinkedEdge> le_it = label.get_elements_iterator();
        if (le_it.hasNext()) {
            LinkedTriaSurface.LinkedEdge le = le_it.next();
            int idx_a = ((DMSWIndexData)le._a.get_user_data(DMSWIndexData._DATA_ID))._i;
            int idx_b = ((DMSWIndexData)le._b.get_user_data(DMSWIndexData._DATA_ID))._i;
            _fw.write("(" + idx_a + ", " + idx_b + ")");

            int counter = 1;
            while (le_it.hasNext()) {
                le = le_it.next();
                idx_a = ((DMSWIndexData)le._a.get_user_data(DMSWIndexData._DATA_ID))._i;
                idx_b = ((DMSWIndexData)le._b.get_user_data(DMSWIndexData._DATA_ID))._i;
                if (counter % LABELS_PER_LINE == 0)
                    _fw.write(" ;" + LN + "(" + idx_a + ", " + idx_b + ")");
                else
                    _fw.write(" ; (" + idx_a + ", " + idx_b + ")");

                counter++;
            }
            _fw.write(LN);
        }
        end(ELABEL);
    }

    /**
     * Writes an opening tag. A null label, or one with no attribute names, gives a bare "<key>".
     * Otherwise each attribute is appended as key="value" in the set's iteration order.
     */
    private void start(String key, Label<?> label) throws IOException {
        Set<String> names = null;
        if (label != null)
            names = label.get_attribute_names();

        if (names == null || names.size() == 0)
            _fw.write("<" + key + ">" + LN);
        else {
            _fw.write("<" + key);
            for (String akey : names)
                _fw.write(" " + akey + "" +
                        "=\"" + label.get_attribute(akey) + "\"");
            _fw.write(">" + LN);
        }
    }
    /**
     * Used for the structural sections, which never carry attributes.
     */
    private void start(String key) throws IOException {
        start(key, null);
    }

    private void end(String key) throws IOException {
        _fw.write("</" + key + ">" + LN);
    }

    /**
     * Write the model.
     * @throws IOException The writing process may fail.
     */
    public void write_data() throws IOException {
        // A new writer is opened on every call, and the finally block closes it even when a write
        // throws.
        _fw = new FileWriter(_f, _append);
        try {

        // The root tag takes its type and name attributes from the surface's _type and _name
        // fields.
        _fw.write("<model type=\"" + _cs._type +
                "\" name=\"" + _cs._name
                + "\">" + LN);

        start(KEY_GEOMETRY);
        start(KEY_VERTICES);

        // The first vertex is handled outside the loop so " ; " appears only between elements.
        // Indices count from 0 in _vlist iteration order.
        if (_cs._vlist.size() != 0) {
            Iterator<LinkedTriaSurface.LinkedVert> vi = _cs._vlist.iterator();
            int vert_idx = 0;
            LinkedTriaSurface.LinkedVert lv = vi.next();
            lv.set_user_data(DMSWIndexData._DATA_ID, new DMSWIndexData(vert_idx ++));
            write_vert(_fw, lv);
            while(vi.hasNext()) {
                _fw.write(" ; ");
                // Here vert_idx already equals the index of the vertex about to be written.
                if ((vert_idx + 1)% VERTS_PER_LINE == 0)
                    _fw.write(LN);
                lv = vi.next();
                lv.set_user_data(DMSWIndexData._DATA_ID, new DMSWIndexData(vert_idx ++));
                write_vert(_fw, lv);
            }
            _fw.write(LN);
        }
        end(KEY_VERTICES);

        start(KEY_INDEXED_TRIANGLES);
        if (_cs._flist.size() != 0) {
            Iterator<LinkedTriaSurface.LinkedTria> ti = _cs._flist.iterator();
            int tria_idx = 0;
            LinkedTriaSurface.LinkedTria lt = ti.next();
            // Triangle indices also start at 0 in _flist order; triangle labels later refer to
            // these numbers.
            lt.set_user_data(DMSWIndexData._DATA_ID, new DMSWIndexData(tria_idx++));
            write_tria(lt);
            while(ti.hasNext()) {
                _fw.write(" ; ");
                if ((tria_idx + 1)% TRIAS_PER_LINE == 0)
                    _fw.write(LN);
                lt = ti.next();
                lt.set_user_data(DMSWIndexData._DATA_ID, new DMSWIndexData(tria_idx ++));
                write_tria(lt);
            }
            _fw.write(LN);
        }
        end(KEY_INDEXED_TRIANGLES);
        end(KEY_GEOMETRY);

        // The whole labels section is skipped when all three maps are empty. Each subsection
        // appears only if its own map is non-empty, always in the order vertex, triangle, edge.
        if (_cs._vert_labels.keySet().size() > 0 ||
                _cs._edge_labels.keySet().size() > 0 ||
                _cs._tria_labels.keySet().size() > 0) {
            start(KEY_LABELS);
            if (_cs._vert_labels.keySet().size() > 0) {
                start(VLABELS);
                for (String vert_key : _cs._vert_labels.keySet()) {
                    write_vert_label(_cs._vert_labels.get(vert_key));
                }
                end(VLABELS);
            }
            if (_cs._tria_labels.keySet().size() > 0) {
                start(TLABELS);
                for (String tria_key : _cs._tria_labels.keySet()) {
                    write_tria_label(_cs._tria_labels.get(tria_key));
                }
                end(TLABELS);
            }

            if (_cs._edge_labels.keySet().size() > 0) {
                start(ELABELS);
                for (String edge_key : _cs._edge_labels.keySet()) {
                    write_edge_label(_cs._edge_labels.get(edge_key));
                }
                end(ELABELS);
            }
            end(KEY_LABELS);
        }
        _fw.write("</model>" + LN);
        // Flushes the buffered text before the finally block closes the writer.
        _fw.flush();
        } finally {
        _fw.close();
        }
    }
}
