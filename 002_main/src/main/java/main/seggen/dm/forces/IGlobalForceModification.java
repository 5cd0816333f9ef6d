package main.seggen.dm.forces;

import main.seggen.dm.IDMComponent;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

/**
 * This class is used to define compound forces at runtime.
 *
 */
public interface IGlobalForceModification extends IDMComponent {
	/**
	 * @param s The model being force-stepped
	 * @param v The vertex being modified
	 * @param bd_set_index The component that contains this vertex
	 * @return The number that this force is to be multiplied by before it is applied to v.
	 */
	double getModifier(DMSurface s, LinkedTriaSurface.LinkedVert v, int bd_set_index);
	
	/**
	 * Same contract as the vertex overload, applied to an edge in component bd_set_index.
	 */
	double getModifier(DMSurface s, LinkedTriaSurface.LinkedEdge e, int bd_set_index);
	
	/**
	 * Same contract as the vertex overload, applied to a triangle in component bd_set_index.
	 */
	double getModifier(DMSurface s, LinkedTriaSurface.LinkedTria t, int bd_set_index);
}
