/*
 * Keeps normals for vertices, edges and triangles in NormalData user data. didInit attaches
 * NormalData to every element and has the surface compute all normals. Between
 * willBeginTransformation and didEndTransformation the add callbacks collect new elements in
 * shared lists. didEndTransformation then updates only those: triangle normals first, then the
 * normals of new vertices and triangle corners, then the normals of new edges and of edges
 * touching those vertices. That order is required because each stage reads normals written by the
 * one before it, and vertices that only move are not updated here.
 */
package main.seggen.dm.surface.userdata;

import java.util.LinkedList;

import javax.vecmath.Vector3d;

import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.IUserDataHandler;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class NormalDataHandler implements IUserDataHandler {
    /**
     * Elements added during the current transformation; the lists belong to the handler, not to a
     * surface, and are emptied at the start of each transformation.
     */
    private LinkedList<LinkedTria> added_trias;
    private LinkedList<LinkedVert> added_verts;
    private LinkedList<LinkedEdge> added_edges;
    
    public NormalDataHandler() {
        added_trias = new LinkedList<LinkedTria>();
        added_verts = new LinkedList<LinkedVert>();
        added_edges = new LinkedList<LinkedEdge>();
    }
    
    
    @Override
    public void didInit(DMSurface cs) {
        for (LinkedVert lv : cs._vlist) {
            lv.set_user_data(NormalData._DATA_ID, new NormalData());
        }
        for (LinkedTria lt : cs._flist) {
            lt.set_user_data(NormalData._DATA_ID, new NormalData());
        }
        for (LinkedEdge le : cs._elist) {
            le.set_user_data(NormalData._DATA_ID, new NormalData());
        }
        // Fills in the NormalData just attached; the incremental update in didEndTransformation
        // relies on neighbouring elements already holding normals.
        cs.calc_normals();
    }

    @Override
    public void willDeleteVert(DMSurface cs, LinkedVert lv) {
    }

    @Override
    public void willDeleteEdge(DMSurface cs, LinkedEdge le) {
    }

    @Override
    public void willDeleteTria(DMSurface cs, LinkedTria lt) {
    }

    @Override
    public void didAddVert(DMSurface cs, LinkedVert lv) {
        lv.set_user_data(NormalData._DATA_ID, new NormalData());
  
        added_verts.add(lv);
    }

    @Override
    public void didAddEdge(DMSurface cs, LinkedEdge le) {
        le.set_user_data(NormalData._DATA_ID, new NormalData());
        added_edges.add(le);
    }

    @Override
    public void didAddTria(DMSurface cs, LinkedTria lt) {
        lt.set_user_data(NormalData._DATA_ID, new NormalData());
        added_trias.add(lt);
    }

    @Override
    public void didChangeVert(int step, DMSurface cs, LinkedVert lv, Vector3d force) {
        // do nothing yet
    }
    
    @Override
    public void willBeginTransformation(DMSurface cs, String adjuster, Object data) {
        // Clearing here keeps elements from an earlier transformation from being recomputed again.
        added_verts.clear();
        added_edges.clear();
        added_trias.clear();
    }

    @Override
    public void didEndTransformation(DMSurface cs, String adjuster, Object data) {
        // first calc normals for all added trias
        for(LinkedTria lt : added_trias) {
            ((NormalData) lt.get_user_data(NormalData._DATA_ID)).normal.set(lt.calc_normal());
            // Corners of new triangles are added so that existing neighbour vertices get updated
            // too; a vertex shared by several triangles is listed more than once and just gets the
            // same result each time.
            added_verts.add(lt._a);
            added_verts.add(lt._b);
            added_verts.add(lt._c);
        }
        // then calc vert normals for all added and neighboring verts
        for(LinkedVert lv : added_verts) {
            ((NormalData) lv.get_user_data(NormalData._DATA_ID)).normal = new Vector3d();
            // The vertex normal is the sum of the stored normals of all adjacent triangles,
            // normalized, so triangle normals must already be current.
            for(LinkedTria lt : lv._fp /* neighbors */ ) {
                ((NormalData) lv.get_user_data(NormalData._DATA_ID)).normal.add(((NormalData) lt.get_user_data(NormalData._DATA_ID)).normal);
            }
            // Queues every edge at this vertex, so edges next to changed vertices are also
            // recomputed in the last loop.
            added_edges.addAll(lv._ep);
            ((NormalData) lv.get_user_data(NormalData._DATA_ID)).normal.normalize();
        }
        // at last calc edge normals for all added and neighboring edges
        for(LinkedEdge le : added_edges) {
            ((NormalData) le.get_user_data(NormalData._DATA_ID)).normal = new Vector3d();
            ((NormalData) le.get_user_data(NormalData._DATA_ID)).normal.add(((NormalData) le._a.get_user_data(NormalData._DATA_ID)).normal);
            ((NormalData) le.get_user_data(NormalData._DATA_ID)).normal.add(((NormalData) le._b.get_user_data(NormalData._DATA_ID)).normal);
            ((NormalData) le.get_user_data(NormalData._DATA_ID)).normal.normalize();
        }
    }

    /**
     * Edge normals average the two endpoint normals, e.g. (0,0,1) and (0,1,0) sum to (0,1,1) and
     * normalize to about (0,0.707,0.707).
     */
    @Override
    public void startAdjuster(DMSurface cs, ISurfaceAdjuster adjuster) {
        
    }

    @Override
    public void endAdjuster(DMSurface cs, ISurfaceAdjuster adjuster) {
        
    }

}
