package main.seggen.dm.forces;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

/**
 * Force on a single vertex; not asked for fixed ones.
 */
public interface ISingleVertForce extends ISingleForce {

	public Vector3d getForce(DMSurface surface, LinkedTriaSurface.LinkedVert element, Vector3d normal, int step);
}
