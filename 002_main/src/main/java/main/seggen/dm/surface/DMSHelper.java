/*
 * Neighbourhood queries on a linked triangle mesh, plus vertex lookup and rigid rotation. The hop
 * queries walk LinkedVert.get_neighbours breadth first. lvAddFuzzy reuses a vertex within a
 * distance tolerance before adding a new one to a DMSurface. rotate turns every vertex of a
 * surface about an axis through a pivot that is given in grid coordinates.
 */
package main.seggen.dm.surface;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.CoordinateConverter;
import main.MasterControl;

import misc.helper.VecMathUtils;
import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class DMSHelper {

	public static LinkedList<LinkedVert> getOneHopAwayIndices(LinkedVert start){
		return start.get_neighbours();
	}
	/**
	 * Returns the ring of vertices exactly hops steps away, by breadth-first search: prev holds
	 * every vertex seen so far and last holds the newest ring. On a path a-b-c starting at a with
	 * hops 2, round one finds b and round two finds c, so the result is [c].
	 */
	public static LinkedList<LinkedVert> getOnlyNHopsAwayIndices(LinkedVert start, int hops){
		LinkedList<LinkedVert> prev = new LinkedList<LinkedVert>();
		LinkedList<LinkedVert> last = new LinkedList<LinkedVert>();
		
		last.add(start);
		prev.add(start);
		for(int c=0; c< hops; c++){
			LinkedList<LinkedVert>this_round_found =new LinkedList<LinkedVert>(); 
			for(LinkedVert i : last){
				LinkedList<LinkedVert> ret = DMSHelper.getOneHopAwayIndices(i);
				
				for(LinkedVert lv : ret){
					if(!prev.contains(lv)){
						prev.add(lv);
						this_round_found.add(lv);
					}
				}
			}
			last = this_round_found;
		}
		// Start is in prev from the outset and is never found again, so it is still in last only
		// when hops is 0, which then gives an empty list.
		if(last.contains(start))
			last.remove(start);
		return last;
	}
	
	/**
	 * Returns the neighbours plus everything reachable within hops steps, expanding hops-1 times,
	 * so hops of 0 or 1 gives only the direct neighbours. Start is not excluded and can appear
	 * once the expansion walks back to it.
	 */
	public static ArrayList<LinkedVert> getAllUpToNHopsAwayIndices(LinkedVert startindex, int hops){
		ArrayList<LinkedVert> ret = new ArrayList<LinkedVert>();
		ret.addAll(startindex.get_neighbours());
		for(int c=1;c<hops;c++){
			ArrayList<LinkedVert> temp = new ArrayList<LinkedVert>(ret);
			for(LinkedVert lv : ret){
				for(LinkedVert ilv : lv.get_neighbours()){
					if (!temp.contains(ilv))
						temp.add(ilv);
				}
			}
			ret = temp;
		}
		return ret;
	}

	
	public static LinkedVert lvAddFuzzy(DMSurface cs, Point3d p){
		return lvAddFuzzy(cs, p, 0.01);
	}

	/**
	 * Returns the first vertex whose Euclidean distance to p is strictly below fuzziness, scanning
	 * _vlist in order; a new vertex is added only if none is that close.
	 */
	public static LinkedVert lvAddFuzzy(DMSurface cs, Point3d p, double fuzziness){
		for(LinkedVert lv : cs._vlist){
			Vector3d lvp = new Vector3d(lv._p);
			lvp.sub(p);
			if(lvp.length()<fuzziness)
				return lv;
		}
		return cs.add_vert(p);
	}

	public void rotate(LinkedTriaSurface lts, Vector3d axis, double angle, Point3d sp){
		CoordinateConverter cc_conv = CoordinateConverter.get_converter(MasterControl.get_is());
		
		sp = cc_conv.grid_to_world_p3d(sp);
		Matrix4d trans = new Matrix4d();
		trans.setIdentity();
		trans.setTranslation(new Vector3d(-sp.x,-sp.y,-sp.z));
		
		Matrix4d rm = VecMathUtils.rotation_matrix_around_axis(axis, angle);
		
		Matrix4d trans_back = new Matrix4d();
		trans_back.setIdentity();
		trans_back.setTranslation(new Vector3d(sp.x,sp.y,sp.z));

		// m = trans_back * rm * trans, applied right to left: move the pivot to the origin, rotate
		// about axis, then move back, so the pivot stays fixed.
		Matrix4d m = new Matrix4d(trans_back);
		m.mul(rm);
		m.mul(trans);
		
		for(LinkedVert lv : lts._vlist){
			lv.transform(m);
		}
		
	}
	
	
}
