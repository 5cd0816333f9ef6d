/*
 * Holds the per-segment render options (segment reference, transfer function, colours, surface
 * opacity, contour style and flags) and blends two of them for keyframe animation. interpolate
 * builds a new setting through the package-private constructor. Numeric and colour fields are
 * blended linearly, and every other field is taken from one side, switching at alpha 0.5. The
 * segment comes from the SegmentRetriever: set_name stores whatever the retriever returns for a
 * name, and get_name reads the name back from that segment, so set_name must come first.
 */
package raycaster.settings;

import javax.vecmath.Color4f;

import main.Segment;

import raycaster.SegmentNormalMerger;
import raycaster.keyframes.Interpolatable;

public final class SegmentSetting implements Interpolatable<SegmentSetting> {

    /**
     * Fixed at construction; set_name depends on it, and interpolate passes it on together with
     * the chosen segment.
     */
    private final SegmentRetriever segment_retriever;
    private Segment _segment;
    private TransferFunctionSetting _transfer_function;

    private final Color4f _color = new Color4f();
    private float _surface_opacity = 0;

    private SegmentNormalMerger _segment_normal_merger = SegmentNormalMerger.GLOBAL_NORMAL;

    @Override
    public SegmentSetting interpolate(SegmentSetting other, double dalpha) {
        float alpha = (float)dalpha;
        float ialpha = 1.0f - alpha;
        SegmentSetting ret = new SegmentSetting(
                alpha < .5 ? this.segment_retriever : other.segment_retriever,
                alpha < .5 ? this._segment : other._segment);

        ret._transfer_function = _transfer_function.interpolate(other._transfer_function, dalpha);

        // Color4f.interpolate writes (1-alpha)*_color + alpha*other._color into the new setting's
        // own colour object.
        ret._color.interpolate(_color, other._color, alpha);
        ret._surface_opacity = ialpha*_surface_opacity + alpha*other._surface_opacity;

        ret._segment_normal_merger = alpha<.5 ? this._segment_normal_merger : other._segment_normal_merger;

        ret._surface_rendering = alpha<.5 ? this._surface_rendering : other._surface_rendering;
        ret._show_backplane = alpha<.5 ? this._show_backplane : other._show_backplane;

        ret._contour_thickness = ialpha*_contour_thickness+alpha*other._contour_thickness;
        ret._contour_color.interpolate(_contour_color, other._contour_color, alpha);

        return ret;
    }

    /**
     * Declared after interpolate, but still initialised with every instance, so interpolate sees
     * these values set.
     */
    private float _contour_thickness = 1;
    private Color4f _contour_color = new Color4f();

    public float get_contour_thickness() {
        return _contour_thickness;
    }

    public void set_contour_thickness(float contour_thickness) {
        this._contour_thickness = contour_thickness;
    }

    public Color4f get_contour_color() {
        // Returns a copy, so callers cannot change the stored contour colour; get_color returns
        // its stored object itself.
        return new Color4f(_contour_color);
    }

    public void set_contour_color(Color4f contour_color) {
        this._contour_color.set(contour_color);
    }

    private boolean _surface_rendering = false;
    private boolean _show_backplane = true;

    /**
     * Takes the retriever from SegmentSettingFactory; the segment stays null until set_name is
     * called.
     */
    public SegmentSetting() {
        segment_retriever = SegmentSettingFactory.get_segment_retriever();
    }

    public SegmentSetting(SegmentRetriever sr) {
        segment_retriever = sr;
    }

    SegmentSetting(SegmentRetriever sr, Segment segment) {
        this(sr);
        _segment = segment;
    }

    public Segment segment() {
        return _segment;
    }

    public void set_transfer_function(TransferFunctionSetting transfer_function) {
        this._transfer_function = transfer_function;
    }

    public TransferFunctionSetting get_transfer_function() {
        return _transfer_function;
    }

    public String get_name() {
        return _segment.get_name();
    }

    public void set_name(String name) {
        // Only the retriever's answer is kept; the name string itself is not stored.
        _segment = segment_retriever.segment_for_name(name);
    }

    public void set_color(Color4f color) {
        _color.set(color);
    }

    public Color4f get_color() {
        // Hands out the internal colour object, so changes made to it alter this setting.
        return _color;
    }

    public float get_surface_opacity() {
        return _surface_opacity;
    }

    public void set_surface_opacity(float surface_opacity) {
        this._surface_opacity = surface_opacity;
    }

    public SegmentNormalMerger get_segment_normal_merger() {
        return _segment_normal_merger;
    }

    public void set_segment_normal_merger(SegmentNormalMerger segment_normal_merger) {
        this._segment_normal_merger = segment_normal_merger;
    }

    public void set_surface_rendering(boolean surface_rendering) {
        this._surface_rendering = surface_rendering;
    }

    public boolean is_surface_rendering() {
        return _surface_rendering;
    }

    public void set_show_backplane(boolean show_backplane) {
        this._show_backplane = show_backplane;
    }

    public boolean is_show_backplane() {
        return _show_backplane;
    }

}
