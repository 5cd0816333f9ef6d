package main.seggen.dm.forces;

import javax.vecmath.Vector3d;

import main.seggen.dm.IForce;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

/**
 * Force on all triangles at once. The result holds at most one force per triangle, in the order of the
 * given array; fixed triangles should get a zero force.
 */
public interface IBulkTriaForce extends IForce {

	public Vector3d[] getForce(DMSurface surface, LinkedTriaSurface.LinkedTria[] elements, Vector3d[] normals, boolean[] fixed, int step);
}
