/*
 * Editable B-spline point that also carries a readable, settable weight.
 */
package raycaster.keyframes;

public interface EditableNurbsPoint<Self extends EditableNurbsPoint<Self>> extends EditableBSplinePoint<Self>{

	public double get_weight();

	public void set_weight(double w);
}
