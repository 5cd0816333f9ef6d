/*
 * Gives every vertex of a surface an integer index stored as IndexData, keeping the bookkeeping
 * per surface in one shared singleton. didInit numbers the vertices 0 to n-1 in list order and
 * records n-1 as the maximum. Deleting the vertex that holds the maximum lowers it by one; any
 * other deletion puts the index on a free list. New vertices take the oldest free index first and
 * only otherwise extend the maximum. Example: indices 0..4, delete 2 and then 4 gives free [2] and
 * max 3; the next two added vertices get 2 and then 4.
 */
package main.seggen.dm.surface.userdata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Vector3d;

import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.IUserDataHandler;

import misc.linkedsurface.IndexData;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class IndexDataHandler implements IUserDataHandler {
    /**
     * Per surface: indices released by deletions, reused first in first out.
     */
    private HashMap<DMSurface, LinkedList<Integer>> _free_indices;
    /**
     * Per surface: the highest index handed out; -1 after initializing a surface with no vertices.
     */
    private HashMap<DMSurface, Integer> _max_index;
    
    private static IndexDataHandler _instance;
    
    /**
     * Lazily creates the single instance, so all surfaces share these two maps.
     */
    public static IndexDataHandler getInstance() {
        if(_instance == null)
            _instance = new IndexDataHandler();
        return _instance;
    }
    
    private IndexDataHandler() {
        this._free_indices = new HashMap<DMSurface, LinkedList<Integer>>();
        this._max_index = new HashMap<DMSurface, Integer>();
    }

    @Override
    public void didInit(DMSurface cs) {
        // Drops any earlier state so a repeated init renumbers the surface from 0 with an empty
        // free list.
        if(this._free_indices.containsKey(cs))
            this._free_indices.remove(cs);
        if(this._max_index.containsKey(cs))
            this._max_index.remove(cs);

        this._free_indices.put(cs, new LinkedList<Integer>());
        
        Iterator<LinkedVert> lvi = cs._vlist.iterator();
        LinkedVert lv;
        int idx = 0;
        while(lvi.hasNext()) {
            lv = lvi.next();
            lv.set_user_data(IndexData._DATA_ID, new IndexData(idx++));
        }
        this._max_index.put(cs, cs._vlist.size()-1);
    }

    @Override
    public void willBeginTransformation(DMSurface cs, String adjuster, Object data) {
    }

    @Override
    public void didEndTransformation(DMSurface cs, String adjuster, Object data) {
    }

    @Override
    public void willDeleteVert(DMSurface cs, LinkedVert lv) {
        if(this._free_indices.containsKey(cs)) {
            // Only a delete of the current maximum shrinks the range; indices lower in the range
            // stay reserved on the free list.
            if(((IndexData) lv.get_user_data(IndexData._DATA_ID))._i == this._max_index.get(cs))
                this._max_index.put(cs, ((IndexData)lv.get_user_data(IndexData._DATA_ID))._i-1);
            else
                this._free_indices.get(cs).add(((IndexData)lv.get_user_data(IndexData._DATA_ID))._i);
        } else {
            // The surface was never passed to didInit, so no index bookkeeping exists and nothing
            // is changed.
            System.err.println("unkown surface in indexhandler");
        }
    }

    @Override
    public void willDeleteEdge(DMSurface cs, LinkedEdge le) {
        // nothing to do yet
    }

    @Override
    public void willDeleteTria(DMSurface cs, LinkedTria lt) {
        // nothing to do yet
    }

    @Override
    public void didAddVert(DMSurface cs, LinkedVert lv) {
        // Keyed on _max_index, whose entry didInit always creates together with the free list.
        if(this._max_index.containsKey(cs)) {
            if(this._free_indices.get(cs).size() > 0) {
                int idx = this._free_indices.get(cs).removeFirst();
                lv.set_user_data(IndexData._DATA_ID, new IndexData(idx));
            } else {
                int max_idx = this._max_index.get(cs);
                lv.set_user_data(IndexData._DATA_ID, new IndexData(max_idx + 1));
                this._max_index.put(cs, max_idx+1);
            }
        } else {
            System.err.println("unkown surface in indexhandler");
        }
    }

    @Override
    public void didAddEdge(DMSurface cs, LinkedEdge le) {
        // nothing to do yet
    }

    @Override
    public void didAddTria(DMSurface cs, LinkedTria lt) {
        // nothing to do yet
    }

    @Override
    public void didChangeVert(int step, DMSurface cs, LinkedVert lv, Vector3d force) {
        // nothing to do yet
    }
    
    /**
     * Returns 0 for a surface not passed to didInit, the same value as for a surface whose highest
     * index is 0.
     */
    public int getMaxIndex(DMSurface cs) {
        if(this._max_index.containsKey(cs)) {
            return this._max_index.get(cs);
        }
        return 0;
    }

    @Override
    public void startAdjuster(DMSurface cs, ISurfaceAdjuster adjuster) {
        
    }

    @Override
    public void endAdjuster(DMSurface cs, ISurfaceAdjuster adjuster) {
        
    }

}
