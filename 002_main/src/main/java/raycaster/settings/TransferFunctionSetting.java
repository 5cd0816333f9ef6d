/*
 * Holds a render method and a list of intensity control points, and blends two such functions for
 * keyframe animation. interpolate merges the two point lists, resampling each function at every
 * intensity found in either list, then blends the paired samples by alpha. equals and hashCode
 * compare the render method and the control point list. interpolate uses equals to skip the merge
 * when both sides match.
 */
package raycaster.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import raycaster.keyframes.Interpolatable;
import raycaster.renderer.RenderMethod;

public class TransferFunctionSetting implements Iterable<ControlPoint>, Interpolatable<TransferFunctionSetting> {

    private RenderMethod _render_method;
    private final List<ControlPoint> _control_points;

    public TransferFunctionSetting() {
        this._control_points = new ArrayList<ControlPoint>();
    }

    public void add_control_point(ControlPoint control_point) {
        _control_points.add(control_point);
    }

    public List<ControlPoint> get_control_points() {
        // Returns the live list; points added through it take part in iteration and interpolation
        // just like those from add_control_point.
        return _control_points;
    }

    public RenderMethod get_render_method() {
        return _render_method;
    }

    public void set_render_method(RenderMethod renderMethod) {
        this._render_method = renderMethod;
    }

    public Iterator<ControlPoint> iterator() {
        return _control_points.iterator();
    }

    public TransferFunctionSetting interpolate(TransferFunctionSetting other, double alpha) {
        // Equal functions give back this same object rather than a copy.
        if(this.equals(other)) return this;
        TransferFunctionSetting ret = new TransferFunctionSetting();
        ret._render_method = alpha < .5 ? this._render_method : other._render_method;

        Iterator<ControlPoint> ti = iterator();
        Iterator<ControlPoint> oi = other.iterator();

        ControlPoint nextT = null;
        ControlPoint nextO = null;
        ControlPoint lastT = null;
        ControlPoint lastO = null;

        // The merge relies on each list being in ascending intensity order, since it always takes
        // the smaller of the two head intensities next.
        nextT = ti.hasNext()?ti.next():null;
        nextO = oi.hasNext()?oi.next():null;

        // walk both control point lists together, producing a point at every intensity present in either
        while (nextT != null || nextO != null) {
            // Example: this has points at 0 and 100, other only at 50, and the steps yield
            // intensities 0, 50 and 100. At 0, other has no earlier point, so it contributes
            // ControlPoint(0, 0.0f). At 50, this is sampled between its points at 0 and 100 with
            // fraction 50/100. At 100, other's list is used up, so it contributes
            // ControlPoint(100, 0.0f).
            int currIntensity = (nextT == null) ? nextO.get_intensity() :
                    ((nextO == null) ? nextT.get_intensity()
                            : Math.min(nextO.get_intensity(),
                            nextT.get_intensity()));

            ControlPoint currT;
            if (nextT == null) {
                currT = new ControlPoint(currIntensity, 0.0f);
            } else if (nextT.get_intensity() == currIntensity) {
                currT = nextT;
            } else {
                if (lastT == null) {
                    currT = new ControlPoint(currIntensity, 0.0f);
                } else {
                    // The fraction is currIntensity's position between the neighbouring points;
                    // lastT lies below and nextT above it, so with ascending distinct intensities
                    // the divisor is not zero.
                    currT = lastT.interpolate(nextT,
                            (float)(currIntensity - lastT.get_intensity())
                                    / (nextT.get_intensity() - lastT.get_intensity()));
                    // Pins the intensity to currIntensity, whatever interpolate produced for it.
                    currT.set_intensity(currIntensity);
                }
            }

            ControlPoint currO;
            if (nextO == null) {
                currO = new ControlPoint(currIntensity, 0.0f);
            } else if (nextO.get_intensity() == currIntensity) {
                currO = nextO;
            } else {
                if (lastO == null) {
                    currO = new ControlPoint(currIntensity, 0.0f);
                } else {
                    currO = lastO.interpolate(nextO,
                            (float)(currIntensity - lastO.get_intensity())
                                    / (nextO.get_intensity() - lastO.get_intensity()));
                    currO.set_intensity(currIntensity);
                }
            }

            ControlPoint lerped = currT.interpolate(currO, alpha);
            lerped.set_intensity(currIntensity);
            ret.add_control_point(lerped);

            // Only a list whose head was used at this intensity advances, so the other list's head
            // stays pending for a later step.
            if (nextT != null && nextT.get_intensity() == currIntensity) {
                lastT = nextT;
                nextT = ti.hasNext()?ti.next():null;
            }
            if (nextO != null && nextO.get_intensity() == currIntensity) {
                lastO = nextO;
                nextO = oi.hasNext()?oi.next():null;
            }

        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if(o==this) return true;
        if(o==null) return false;
        if(o instanceof TransferFunctionSetting) {
            TransferFunctionSetting other = (TransferFunctionSetting) o;
            if(!_control_points.equals(other._control_points)) return false;
            // A null render method equals only another null one.
            if(_render_method == null ? other._render_method != null : !_render_method.equals(other._render_method)) return false;
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same two parts that equals compares, so equal settings hash alike.
        return (_render_method == null ? 0 : _render_method.hashCode()) +_control_points.hashCode();
    }

}
