/*
 * Model component that is handed the surface so it can change the mesh.
 */
package main.seggen.dm;

import main.seggen.dm.surface.DMSurface;

public interface ISurfaceAdjuster extends IDMComponent {

	public void adjust_mesh(DMSurface surface);
	
}
