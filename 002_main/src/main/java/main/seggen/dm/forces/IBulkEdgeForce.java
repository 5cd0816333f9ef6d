package main.seggen.dm.forces;

import javax.vecmath.Vector3d;

import main.seggen.dm.IForce;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

/**
 * Force on all edges at once. The result holds at most one force per edge, in the order of the
 * given array; fixed edges should get a zero force.
 */
public interface IBulkEdgeForce extends IForce {

	public Vector3d[] getForce(DMSurface surface, LinkedTriaSurface.LinkedEdge[] elements, Vector3d[] normals, boolean[] fixed, int step);
}
