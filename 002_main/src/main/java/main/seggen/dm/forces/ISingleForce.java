package main.seggen.dm.forces;

import main.seggen.dm.IForce;

/**
 * Marks a force computed for one element at a time.
 */
public interface ISingleForce extends IForce {
}
