/*
 * Contract for interpolatable points that also expose a parameter t and a multiplicity.
 */
package raycaster.keyframes;

public interface BSplinePoint<Self extends BSplinePoint<Self>> extends Interpolatable<Self> {
	public double get_t();
	public int get_multiplicity();
}
