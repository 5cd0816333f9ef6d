package main.seggen.dm;

import main.seggen.dm.surface.DMSurface;

/**
 * Asked after every step; the model stops as soon as one criterion returns true.
 */
public interface IAbortCriterion extends IDMComponent {

	/**
	 * @param step the number of the next step
	 */
	public boolean check_abort(DMSurface surface, int step);
}
