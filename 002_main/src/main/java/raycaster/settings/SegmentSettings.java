/*
 * Keeps the ordered list of per-segment settings plus two global options: the accurate surface
 * detection flag and the transfer-function merge mode, which defaults to SUM. Segments are found
 * by object identity with get_setting_for_segment or by name with get_by_name. interpolate uses
 * the name lookup to pair settings between two keyframes. Whichever keyframe alpha is closer to
 * decides the global options and which segments appear, in that keyframe's order.
 */
package raycaster.settings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Color4f;

import main.Segment;

import raycaster.SegmentTfMerger;
import raycaster.keyframes.Interpolatable;

public final class SegmentSettings implements Iterable<SegmentSetting>, Interpolatable<SegmentSettings> {

    private boolean _use_accurate_surface_detection;
    private final List<SegmentSetting> _segments;
    private SegmentTfMerger _segment_tf_merge_mode;

    public int get_last_segment_index() {
        // Gives -1 when no segment has been added.
        return _segments.size() - 1;
    }

    public void add_segment(Segment segment, TransferFunctionSetting transfer_function) {
        String segment_name = segment.get_name();
        // The factory creates the setting from the segment's name; the segment's colour is
        // converted through java.awt.Color into a Color4f.
        SegmentSetting segmentSetting = SegmentSettingFactory.create_segment_setting(segment_name);
        segmentSetting.set_transfer_function(transfer_function);
        segmentSetting.set_color(new Color4f(new Color(segment.get_color())));
        add_segment(segmentSetting);
    }

    public void add_segment(SegmentSetting segment_setting) {
        _segments.add(segment_setting);
    }

    public List<SegmentSetting> get_segments() {
        // Returns the live list, so changes made through it affect this object.
        return _segments;
    }

    public SegmentTfMerger get_segment_tf_merge_mode() {
        return _segment_tf_merge_mode;
    }

    public void set_segment_tf_merge_mode(SegmentTfMerger segmentTfMergeMode) {
        this._segment_tf_merge_mode = segmentTfMergeMode;
    }

    public Iterator<SegmentSetting> iterator() {
        return _segments.iterator();
    }

    public SegmentSetting get_setting_for_segment(Segment segment) {
        for (SegmentSetting seg_setting : this) {
            // Compares by reference, so an equal but distinct Segment object is not matched; null
            // is returned when nothing matches.
            if (seg_setting.segment() == segment) {
                return seg_setting;
            }
        }
        return null;
    }

    public boolean get_use_accurate_surface_detection() {
        return _use_accurate_surface_detection;
    }

    public void set_use_accurate_surface_detection(boolean useAccurateSurfaceDetection) {
        this._use_accurate_surface_detection = useAccurateSurfaceDetection;
    }

    public SegmentSetting get_by_name(String name) {
        for (SegmentSetting ss : this) {
            // Every stored setting needs a segment here; a null segment() makes this throw
            // NullPointerException.
            if (ss.segment().get_name().equals(name)) {
                return ss;
            }
        }
        return null;
    }

    @Override
    public SegmentSettings interpolate(SegmentSettings other, double alpha) {
        SegmentSettings ret = new SegmentSettings();
        // Example: alpha 0.3 keeps this side's flags and segment list. A segment named in both is
        // blended, one found only here is added as the same object, and one found only in other is
        // dropped. Both branches call ss1.interpolate(ss2, alpha) with ss1 taken from this, so
        // alpha keeps the same meaning either way.
        if (alpha < .5) {
            ret._use_accurate_surface_detection = this._use_accurate_surface_detection;
            ret._segment_tf_merge_mode = this._segment_tf_merge_mode;
            for (SegmentSetting ss1 : this) {
                SegmentSetting ss2 = other.get_by_name(ss1.segment().get_name());
                if (ss2 == null) {
                    ret._segments.add(ss1);
                } else {
                    ret._segments.add(ss1.interpolate(ss2, alpha));
                }
            }
        } else {
            ret._use_accurate_surface_detection = other._use_accurate_surface_detection;
            ret._segment_tf_merge_mode = other._segment_tf_merge_mode;
            for (SegmentSetting ss2 : other) {
                SegmentSetting ss1 = this.get_by_name(ss2.segment().get_name());
                if (ss1 == null) {
                    ret._segments.add(ss2);
                } else {
                    ret._segments.add(ss1.interpolate(ss2, alpha));
                }
            }
        }
        return ret;
    }

    public void take_quality_settings(SegmentSettings other) {
        // Copies only the quality flag; the merge mode and segment list are left unchanged.
        this._use_accurate_surface_detection = other._use_accurate_surface_detection;
    }

    public SegmentSettings() {
        _use_accurate_surface_detection = false;
        _segments = new ArrayList<SegmentSetting>();
        _segment_tf_merge_mode = SegmentTfMerger.SUM;
    }

}
