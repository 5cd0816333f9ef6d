/*
 * B-spline point whose parameter t and multiplicity can be reassigned.
 */
package raycaster.keyframes;

public interface EditableBSplinePoint<Self extends EditableBSplinePoint<Self>> extends BSplinePoint<Self>{

	public void set_t(double t);

	public void set_multiplicity(int mu);
}
