/*
 * Evaluates a B-spline of a chosen degree through points that carry a parameter t, using the
 * points themselves as control points. The constructor expands points by multiplicity and builds a
 * clamped knot vector from their t values. interpolate then finds the knot span for t, gathers
 * degree + 1 neighbouring points and blends them pairwise, level by level, through the points' own
 * interpolate method. A scratch table and the last search index are fields shared across calls,
 * and each call overwrites the previous one's intermediate results.
 */
package raycaster.keyframes;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

public class SymmetricBSplineInterpolator<Point extends BSplinePoint<Point>> {
    private ArrayList<Point> _points;
    private int _degree;
    /**
     * Triangular scratch table: row l holds degree + 1 - l blended points, and only that filled
     * triangle is read.
     */
    private Point[][] _d;
    private double _knots[];
    /**
     * Knot index returned by the previous search, used as the starting bracket of the next one; it
     * starts at 0.
     */
    private int _last_i0;
    public SymmetricBSplineInterpolator(Collection<Point> points, int degree, Class<Point> clazz) {
        _points = new ArrayList<Point>(points.size());
        // each point is repeated according to its multiplicity, at most degree times
        for (Point p : points) {
            for (int i = 0; i < p.get_multiplicity() && i < degree; i++) {
                _points.add(p);
            }
        }
        _degree = degree;
        // Array.newInstance is needed because a generic array cannot be created directly, and
        // clazz fixes its runtime element type.
        _d = (Point[][])Array.newInstance(clazz, _degree+1, _degree+1);
        if (_degree % 2 == 0) {
            // even degree: knots lie halfway between neighbouring points
            _knots = new double[_points.size() + 1];
            for (int i = -1; i < _points.size(); i++) {
                // get clamps out-of-range indices, so the first and last knots equal the first and
                // last t; for t values 0, 1, 2 the knots are 0, 0.5, 1.5, 2. An empty collection
                // throws here, since get(-1) reads index 0 of an empty list.
                _knots[i+1] = (get(i).get_t() + get(i+1).get_t()) * 0.5f;
            }
        } else {
            // odd degree: knots lie at the points themselves
            _knots = new double[_points.size()];
            for (int i = 0; i < _points.size(); i++) {
                _knots[i] = get(i).get_t();
            }
        }

    }
    /**
     * Returning the end knot for out-of-range indices lets the blending steps reach past either
     * end without bounds checks.
     */
    private double knot(int i) {
        if (i < 0) {
            return _knots[0];
        }
        if (i >= _knots.length) {
            return _knots[_knots.length - 1];
        }
        return _knots[i];
    }
    private Point get(int i) {
        if (i < 0) {
            return _points.get(0);
        }
        if (i >= _points.size()) {
            return _points.get(_points.size() - 1);
        }
        return _points.get(i);
    }
    /**
     * Start of the span over which the pair at position ak0 is blended at level l; the offset
     * depends on parity because even-degree knots sit between points.
     */
    private double minimum_affected_parameter(int ak0, int l) {
        if (_degree % 2 == 0) {
            int i0 = ak0 - _degree / 2 + l;
            return knot(i0);
        } else {
            return knot(ak0 - (_degree - 1) / 2 + l - 1);
        }
    }
    private double maximum_affected_parameter(int ak0, int l) {
        if (_degree % 2 == 0) {
            int i0 = ak0 + _degree / 2;
            return knot(i0 + 1);
        } else {
            return knot(ak0 + (_degree + 1) / 2);
        }
    }
    // exponential search around the last result, then bisection
    int find_smallest_greater_or_equal_knot(double t) {
        // Example with knots 0, 1, 2, 3, cache 0 and t = 2.5: brackets grow [0,2] then [2,4];
        // bisection at 3 gives knot 3 > 2.5, so 3 is returned.
        int lo = _last_i0 - 1;
        int hi = _last_i0;
        while (true) {
            if (lo < 0) {
                lo = 0;
            }
            // hi may equal _knots.length, where knot clamps to the last knot; the too-big error
            // fires only once that upper end is reached.
            if (hi > _knots.length) {
                hi = _knots.length;
            }
            double k_lo = knot(lo);
            double k_hi = knot(hi);
            if (k_lo == t) {
                _last_i0 = lo;
                return lo;
            } else if (k_lo > t) {
                if (lo == 0) {
                    throw new IllegalArgumentException("t is too small: " + t + " < "  + _knots[0]);
                } else {
                    // The bracket width doubles on each step, so the search widens exponentially
                    // away from the cached index.
                    int dist = Math.max(1, hi - lo);
                    hi = lo;
                    lo = hi - 2 * dist;
                    continue;
                }
            } else if (k_hi < t) {
                if (hi == _knots.length) {
                    throw new IllegalArgumentException("t is too big: " + t + " > " + _knots[_knots.length - 1]);
                } else {
                    int dist = Math.max(1, hi - lo);
                    lo = hi;
                    hi = lo + 2 * dist;
                    continue;
                }
            } else {

                // At this point knot(lo) < t <= knot(hi); once lo and hi are adjacent, hi is the
                // smallest index whose knot is at least t.
                if (lo + 1 >= hi) {
                    _last_i0 = hi;
                    return hi;
                }
                int mid = (lo + hi) / 2;
                double k_mid = knot(mid);
                if (k_mid <= t) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
        }
    }
    // de Boor style evaluation over the degree + 1 points around t
    public Point interpolate(double t) {
        // Linear scan for the first knot at or above t; i can reach _points.size(), where knot
        // clamps to the last knot.
        int i0 = -1;
        for (int i = 0; i <= _points.size(); i++) {
            double ti = knot(i);
            if (ti >= t) {
                i0 = i;
                break;
            }
        }
        int k = i0 - 1;
        // Example: degree 1, knots 0, 1, 2, t = 0.5 gives i0 = 1 and k0 = 0, so points 0 and 1 are
        // blended with alpha 0.5.
        int k0 = k - _degree / 2;
        for (int i = 0; i <= _degree; i++) {
            _d[0][i] = get(k0+i);
        }
        for (int l = 1; l <= _degree; l++) {
            for (int a = 0; a <= _degree - l; a++) {
                double t_min = minimum_affected_parameter(a + k0, l);
                double t_max = maximum_affected_parameter(a + k0, l);
                double quotient = t_max - t_min;
                double alpha;
                // Repeated points from multiplicity give equal knots, so a zero-width span can
                // occur; alpha 0 avoids dividing by zero.
                if (quotient == 0) {
                    alpha = 0;
                } else {
                    alpha = (t - t_min) / quotient;
                }
                _d[l][a] = _d[l-1][a].interpolate(_d[l-1][a+1], alpha);
            }
        }
        // With degree 0 no blending runs, and the stored point itself is returned.
        return _d[_degree][0];
    }
    public double t_min() {
        return _knots[0];
    }
    public double t_max() {
        return _knots[_knots.length - 1];
    }
}
