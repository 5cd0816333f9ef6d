package main.seggen.dm.forces;

import javax.vecmath.Vector3d;

import main.seggen.dm.IForce;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

/**
 * Force on all vertexs at once. The result holds at most one force per vertex, in the order of the
 * given array; fixed vertexs should get a zero force.
 */
public interface IBulkVertForce extends IForce {

	public Vector3d[] getForce(DMSurface surface, LinkedTriaSurface.LinkedVert[] elements, Vector3d[] normals, boolean[] fixed, int step);
}
