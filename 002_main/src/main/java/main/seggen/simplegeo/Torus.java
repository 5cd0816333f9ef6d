/*
 * Models a torus around a reference point, with R the distance from the center to the tube center
 * and r the tube radius, optionally cut to the half with x <= 0 relative to the center.
 * calculate_shape_param caches R², r² and R²+r² and sets the axis-aligned bounding box.
 * my_contains tests a point against the implicit torus inequality using those caches, so it must
 * follow calculate_shape_param whenever a radius changes. calc_volume and my_copy_params read the
 * radii directly.
 */
package main.seggen.simplegeo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class Torus
        extends BasicShape
{
    /**
     * membervariables
     */
    private double _tube_r; // the radius of the tube of the torus
    private double _torus_r; // distance from the torus center to the tube center
    private boolean _half_torus; // only the half with x <= 0

    /**
     * Cached squares for my_contains; only calculate_shape_param sets them, so the setters leave
     * them stale until it runs again.
     */
    private double _rr;
    private double _RR;
    private double _RR_rr;

    /*
     * constructors
     */
    public Torus()
    {
        super();

        _tube_r = 1;
        _torus_r = 1;

        _half_torus = false;
    }

    public Torus(double tube_r, double torus_r, boolean half_torus, Point3d reference_point, Matrix4d rot)
    {
        super(reference_point, rot);

        _tube_r = tube_r;
        _torus_r = torus_r;

        _half_torus = half_torus;
    }

    /*
     * getter & setter
     */
    public double get_tube_r()
    {
        return _tube_r;
    }

    public double get_torus_r()
    {
        return _torus_r;
    }

    public boolean is_half_torus()
    {
        return _half_torus;
    }

    public void set_tube_r(double tube_r)
    {
        if (_tube_r != tube_r)
        {
            _tube_r = tube_r;
        }
    }

    public void set_torus_r(double torus_r)
    {
        if (_torus_r != torus_r)
        {
            _torus_r = torus_r;
        }
    }

    public void set_half_torus(boolean half_torus)
    {
        if (_half_torus != half_torus)
        {
            _half_torus = half_torus;
        }
    }

    /*
     * my own methods
     */
    protected boolean my_contains(Point3d p)
    {
        // center.x must have all torus - r
        // center.y too
        // center.z only tube - r
        p.sub(_reference_point);

        // Coordinates here are relative to the reference point because p.sub changed p in place,
        // which also alters the caller's point; the half torus rejects every point with positive
        // x.
        if (_half_torus && p.x > 0)
        {
            return false;
        }
        else
        {
            double length_square = p.x * p.x + p.y * p.y + p.z * p.z;

            // implicit torus equation: (|p|^2 - (R^2 + r^2))^2 <= 4 R^2 (r^2 - z^2)
            double max = 4 * _RR * (_rr - p.z * p.z);

            // Worked case with R 2 and r 1: point (2,0,0) gives (4-5)² = 1 <= 16, so it is inside;
            // the center (0,0,0) gives (0-5)² = 25 > 16, so it lies in the hole.
            if (!((length_square - _RR_rr) * (length_square - _RR_rr) > max))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public double calc_volume()
    {
        // π²Rr² is half of the full torus volume 2π²Rr², so it is doubled unless only the half is
        // kept; R 2 and r 1 give about 19.74 for the half and 39.48 for the full torus.
        double volume = Math.PI * Math.PI * _torus_r * _tube_r * _tube_r;
        return (_half_torus) ? volume : 2 * volume;
    }

    protected void calculate_shape_param()
    {
        _RR = _torus_r * _torus_r;
        _rr = _tube_r * _tube_r;
        _RR_rr = _torus_r * _torus_r + _tube_r * _tube_r;

        double r_total = _tube_r + _torus_r;

        // The box spans R+r in x and y but only r in z; the half torus stops at the reference x,
        // matching the x <= 0 test in my_contains.
        if (_half_torus)
        {
            _normal_bb_min = new Point3d(_reference_point.x - r_total, _reference_point.y - r_total, _reference_point.z - _tube_r);
            _normal_bb_max = new Point3d(_reference_point.x, _reference_point.y + r_total, _reference_point.z + _tube_r);
        }
        else
        {
            _normal_bb_min = new Point3d(_reference_point.x - r_total, _reference_point.y - r_total, _reference_point.z - _tube_r);
            _normal_bb_max = new Point3d(_reference_point.x + r_total, _reference_point.y + r_total, _reference_point.z + _tube_r);
        }
    }

    public String get_name()
    {
        return ("Torus");
    }

    public void my_copy_params(BasicShape sh)
    {
        // Throws ClassCastException if sh is not a Torus.
        Torus torus = (Torus) sh;

        set_half_torus(torus.is_half_torus());
        set_tube_r(torus.get_tube_r());
        set_torus_r(torus.get_torus_r());
    }
}
