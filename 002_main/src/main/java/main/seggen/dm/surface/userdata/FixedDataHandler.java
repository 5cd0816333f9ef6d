/*
 * Marks surface vertices as fixed by putting them in a label named "internal.fixed" in the
 * surface's vertex label map, and marks an edge or triangle in the matching edge or triangle label
 * only once all of its vertices carry that mark. didInit must run first for a surface: it computes
 * the image bounds in physical units, fetches or creates the three labels, and gives every vertex
 * a fresh FixedData. didChangeVert then records each new vertex position in that FixedData and,
 * after a start step, asks it whether the vertex should be fixed. With fix_outside set, vertices
 * found outside the image box are clamped back onto it and fixed too. The delete callbacks take
 * elements out of the labels, and fixVert lets callers fix a vertex directly.
 */
package main.seggen.dm.surface.userdata;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.IUserDataHandler;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class FixedDataHandler implements IUserDataHandler {
    
    /**
     * Key shared by the three label maps, so every handler instance working on the same surface
     * reads and writes the same labels.
     */
    public static final String FixedDataLabelName = "internal.fixed";
    
    /**
     * Threshold passed to FixedData.evaluateHistory; each FixedData is built with
     * min_movement_steps, and the history check only runs for steps strictly greater than
     * min_movement_start_after_step.
     */
    private double min_movement;
    private int min_movement_steps;
    private int min_movement_start_after_step;

    private boolean fix_outside;
    
    private Label<LinkedVert> vert_label;
    private Label<LinkedEdge> edge_label;
    private Label<LinkedTria> tria_label;

    /**
     * Largest allowed coordinate per axis in physical units, set by didInit; before that they are
     * 0, which would clamp every positive coordinate.
     */
    private double dim_x_scaled;
    private double dim_y_scaled;
    private double dim_z_scaled;

    public FixedDataHandler(FixedParameter fp) {
        this.min_movement = fp.min_movement;
        this.min_movement_steps = fp.min_movement_steps;
        this.min_movement_start_after_step = fp.min_movement_start_after_step;
        this.fix_outside = fp.fix_outside;
    }
    /**
     * Same as the parameter-object constructor but with fix_outside off, so only the movement
     * history can fix a vertex.
     */
    public FixedDataHandler(double min_movement, int min_movement_steps, int min_movement_start_after_step) {
        this.min_movement = min_movement;
        this.min_movement_steps = min_movement_steps;
        this.min_movement_start_after_step = min_movement_start_after_step;
        this.fix_outside = false;
    }
    public FixedDataHandler(double min_movement, int min_movement_steps, int min_movement_start_after_step, boolean fix_outside) {
        this.min_movement = min_movement;
        this.min_movement_steps = min_movement_steps;
        this.min_movement_start_after_step = min_movement_start_after_step;
        this.fix_outside = fix_outside;
    }
    @Override
    public void didInit(DMSurface cs) {
        // calc border values
        ImageStack is = MasterControl.get_is();
        // The last voxel index times the spacing gives the far edge, e.g. 256 voxels at spacing
        // 0.5 give 255 * 0.5 = 127.5; the max with 0 keeps an empty axis at 0 instead of -1.
        int dim_x = Math.max(is.get_dim_x() - 1, 0);
        int dim_y = Math.max(is.get_dim_y() - 1, 0);
        int dim_z = Math.max(is.get_dim_z() - 1, 0);
        double scale_x = is.get_spacing_x();
        double scale_y = is.get_spacing_y();
        double scale_z = is.get_spacing_z();
        dim_x_scaled = dim_x * scale_x;
        dim_y_scaled = dim_y * scale_y; 
        dim_z_scaled = dim_z * scale_z;
        
        // create labels if necessary
        if (cs._vert_labels.get(FixedDataLabelName) == null) {
            vert_label = new Label<LinkedVert>(FixedDataLabelName, "#ff0000");
            cs._vert_labels.put(FixedDataLabelName, vert_label);
        } else {
            vert_label = cs._vert_labels.get(FixedDataLabelName);
        }
        if (cs._edge_labels.get(FixedDataLabelName) == null) {
            edge_label = new Label<LinkedEdge>(FixedDataLabelName, "#ff0000");
            cs._edge_labels.put(FixedDataLabelName, edge_label);
        } else {
            edge_label = cs._edge_labels.get(FixedDataLabelName);
        }
        if (cs._tria_labels.get(FixedDataLabelName) == null) {
            tria_label = new Label<LinkedTria>(FixedDataLabelName, "#ff0000");
            cs._tria_labels.put(FixedDataLabelName, tria_label);
        } else {
            tria_label = cs._tria_labels.get(FixedDataLabelName);
        }
        
        // add userdata to existing verts
        for(LinkedVert lv : cs._vlist) {
            lv.set_user_data(FixedData._DATA_ID, new FixedData(min_movement_steps));
        }
    }

    @Override
    public void willBeginTransformation(DMSurface cs, String adjuster, Object data) {
    }

    @Override
    public void didEndTransformation(DMSurface cs, String adjuster, Object data) {
    }

    @Override
    public void willDeleteVert(DMSurface cs, LinkedVert lv) {
        // Needs the label to exist, so didInit must have run for this surface; the contains check
        // avoids calling del_element on elements that were never fixed.
        if(cs._vert_labels.get(FixedDataLabelName).contains(lv)) {
            cs._vert_labels.get(FixedDataLabelName).del_element(lv);
        }
    }

    @Override
    public void willDeleteEdge(DMSurface cs, LinkedEdge le) {
        if(cs._edge_labels.get(FixedDataLabelName).contains(le)) {
            cs._edge_labels.get(FixedDataLabelName).del_element(le);
        }
    }

    @Override
    public void willDeleteTria(DMSurface cs, LinkedTria lt) {
        if(cs._tria_labels.get(FixedDataLabelName).contains(lt)) {
            cs._tria_labels.get(FixedDataLabelName).del_element(lt);
        }
    }

    @Override
    public void didAddVert(DMSurface cs, LinkedVert lv) {
        // add userdata with FixedParameter
        lv.set_user_data(FixedData._DATA_ID, new FixedData(min_movement_steps));
    }

    @Override
    public void didAddEdge(DMSurface cs, LinkedEdge le) {
    }

    @Override
    public void didAddTria(DMSurface cs, LinkedTria lt) {
    }

    @Override
    public void didChangeVert(int step, DMSurface cs, LinkedVert lv, Vector3d force) {
        ((FixedData) lv.get_user_data(FixedData._DATA_ID)).addForce(lv._p);
        
        // The comparison is strict: with min_movement_start_after_step 10, the history is first
        // evaluated at step 11, and the vertex cannot be fixed by history before then.
        boolean fixed = false;
        if(step > min_movement_start_after_step) 
            fixed = ((FixedData) lv.get_user_data(FixedData._DATA_ID)).evaluateHistory(min_movement);
        
        // clamp verts outside the image volume and fix them
        if(fix_outside) {
            // Clamping only happens when the history check did not already fix the vertex, so a
            // vertex fixed that way keeps its position for this step.
            if(!fixed) {
                fixed = correct_outside(lv);
            }
        }
        
        // A vertex can be fixed again on later steps; edges and triangles are rechecked each time,
        // so the last of their vertices to be fixed is the one that adds them.
        if(fixed) {
            // add verts, edges and trias to label 
            cs._vert_labels.get(FixedDataLabelName).add_element(lv);
            
            for(LinkedEdge le : lv._ep) {
                if(cs._vert_labels.get(FixedDataLabelName).contains(le._a) && cs._vert_labels.get(FixedDataLabelName).contains(le._b)) {
                    cs._edge_labels.get(FixedDataLabelName).add_element(le);
                }
            }
            
            for(LinkedTria lt : lv._fp) {
                if(cs._vert_labels.get(FixedDataLabelName).contains(lt._a) && cs._vert_labels.get(FixedDataLabelName).contains(lt._b) && cs._vert_labels.get(FixedDataLabelName).contains(lt._c)) {
                    cs._tria_labels.get(FixedDataLabelName).add_element(lt);
                }
            }
        }
    }

    // returns true if the coordinate was outside and has been corrected
    private boolean correct_outside(LinkedVert lv) {
        boolean outside = false;
        // Works on a copy so the vertex is only moved, through set_point, when at least one axis
        // was out of range.
        Point3d p = new Point3d(lv._p.x, lv._p.y, lv._p.z);
        if(p.x < 0) {
            p.x = 0;
            outside = true;
        }
        if(p.y < 0) {
            p.y = 0;
            outside = true;
        }
        if(p.z < 0) {
            p.z = 0;
            outside = true;
        }
        // The box runs from 0 to the scaled dimension on each axis, e.g. x = 130 with dim_x_scaled
        // 127.5 becomes 127.5 and the method returns true.
        if(p.x > dim_x_scaled) {
            p.x = dim_x_scaled;
            outside = true;
        }
        if(p.y > dim_y_scaled) {
            p.y = dim_y_scaled;
            outside = true;
        }
        if(p.z > dim_z_scaled) {
            p.z = dim_z_scaled;
            outside = true;
        }
        if(outside) {
            lv.set_point(p);
        }
        return outside;
    }
    
    /**
     * Fixes a vertex no matter what its history is or what step it is; the early return skips
     * vertices that are already labelled, so their edges and triangles are not scanned again.
     */
    public void fixVert(DMSurface cs, LinkedVert lv) {
        if(cs._vert_labels.get(FixedDataLabelName).contains(lv)) return;
        
        // add verts, edges and trias to label 
        cs._vert_labels.get(FixedDataLabelName).add_element(lv);
        
        for(LinkedEdge le : lv._ep) {
            if(cs._vert_labels.get(FixedDataLabelName).contains(le._a) && cs._vert_labels.get(FixedDataLabelName).contains(le._b)) {
                cs._edge_labels.get(FixedDataLabelName).add_element(le);
            }
        }
        
        for(LinkedTria lt : lv._fp) {
            if(cs._vert_labels.get(FixedDataLabelName).contains(lt._a) && cs._vert_labels.get(FixedDataLabelName).contains(lt._b) && cs._vert_labels.get(FixedDataLabelName).contains(lt._c)) {
                cs._tria_labels.get(FixedDataLabelName).add_element(lt);
            }
        }
    }

    @Override
    public void startAdjuster(DMSurface cs, ISurfaceAdjuster adjuster) {
        
    }

    @Override
    public void endAdjuster(DMSurface cs, ISurfaceAdjuster adjuster) {
        
    }

}
