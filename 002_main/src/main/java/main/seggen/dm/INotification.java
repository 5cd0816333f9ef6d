package main.seggen.dm;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

/**
 * Told about the course of a model run: its start, each step and its end.
 */
public interface INotification extends IDMComponent {

	public void will_start(DMSurface cs);

	public void begin_step(DMSurface cs, int step);

	public void end_step(DMSurface cs, int step);

	/**
	 * Called after the vertices were moved; the arrays are indexed like the surface lists.
	 */
	public void calculated_forces(DMSurface cs, int step, Vector3d[] vert_forces,
			Vector3d[] edge_forces, Vector3d[] tria_forces, Vector3d[] combined_forces);

	public void did_end(DMSurface cs, int step);
}
