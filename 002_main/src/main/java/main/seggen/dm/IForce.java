package main.seggen.dm;

/**
 * Marks a component that computes forces; see main.seggen.dm.forces for the kinds.
 */
public interface IForce extends IDMComponent {
}
