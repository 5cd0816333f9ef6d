/*
 * Self-typed contract for blending a point with another of its type by alpha.
 */
package raycaster.keyframes;

public interface Interpolatable<Self extends Interpolatable<Self>> {
	public Self interpolate(Self point, double alpha);
}
