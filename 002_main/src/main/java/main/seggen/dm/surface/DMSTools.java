/*
 * Cuts away the part of a DMSurface that lies in front of a plane and closes the hole. Faces whose
 * three corners all have positive signed distance are deleted. Every edge left with fewer than two
 * faces is then fanned to one new vertex at the mean of those edges' endpoints. The whole edit is
 * wrapped in willBeginTransformation and didEndTransformation, so the surface's handlers see it as
 * one named transformation.
 */
package main.seggen.dm.surface;

import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import misc.helper.VecMathUtils;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class DMSTools {
	
	public static final String RemoveInFrontOfPlaneName  = "adjuster.removeInfrontOfPlane";

	public void removeTriasInFrontOfPlaneAndClose(DMSurface dms, Point3d pointOnPlane, Vector3d planeNormal){
		dms.willBeginTransformation(RemoveInFrontOfPlaneName, null);
		
		LinkedList<LinkedTria> toBeDeleted = new LinkedList<LinkedTria>(); 
		// Faces that touch or cross the plane are kept. Doomed faces are collected first and
		// deleted after the loop, so _flist is not changed while it is being iterated.
		for(LinkedTria lt : dms._flist){
			if((VecMathUtils.distance_point_plane(lt._a._p, pointOnPlane,planeNormal)>0.0)){
				if((VecMathUtils.distance_point_plane(lt._b._p, pointOnPlane,planeNormal)>0.0)){
					if((VecMathUtils.distance_point_plane(lt._c._p, pointOnPlane,planeNormal)>0.0)){
						toBeDeleted.add(lt);
					}
				}
			}
		}
		while(toBeDeleted.size()>0){
			dms.del_face(toBeDeleted.removeFirst());
		}
		
		//close the surface
		LinkedList<LinkedEdge> halfEdges = new LinkedList<LinkedEdge>();
		// Every boundary edge is fanned, including any that existed before the cut.
		for(LinkedEdge le :dms._elist){
			if(le._fp.size()<2)
				halfEdges.add(le);
		}
		
		if(halfEdges.size()>0){
		Point3d heCenter = new Point3d();
		for(LinkedEdge le: halfEdges){
			heCenter.add(le._a._p);
			heCenter.add(le._b._p);
		}
		// Mean of the boundary endpoints, each counted once per edge. Only reached when boundary
		// edges exist, so the divisor is never zero.
		heCenter.scale(1.0/(halfEdges.size()*2.0));
		LinkedVert heCenterVert = dms.add_vert(heCenter);
		for(LinkedEdge le: halfEdges){
			// Each new face runs along the edge in the direction opposite to its existing face,
			// which keeps the winding consistent across the seam.
			if(le.compare_orientation(le._fp.getFirst())) // traversal in the right dir
				dms.add_face(le._b, le._a, heCenterVert);
			else //ok, traversed in other dir
				dms.add_face(le._a, le._b, heCenterVert);
		}
		}
		
		dms.didEndTransformation(RemoveInFrontOfPlaneName, null);
	}
}
