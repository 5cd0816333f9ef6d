package main.seggen.dm.forces;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

/**
 * Force on a single edge; not asked for fixed ones.
 */
public interface ISingleEdgeForce extends ISingleForce {

	public Vector3d getForce(DMSurface surface, LinkedTriaSurface.LinkedEdge element, Vector3d normal, int step);
}
