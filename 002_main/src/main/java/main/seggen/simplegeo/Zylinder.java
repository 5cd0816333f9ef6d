package main.seggen.simplegeo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import misc.messages.Message;

/**
 * Cylinder whose axis is the local z axis, centered on the reference point. _height is the full
 * length.
 */
public class Zylinder
        extends BasicShape
{
    /**
     * membervariables
     */
    private int _height;
    /**
     * The constructor and set_radius keep this equal to _radius squared. With the default
     * constructor, height 0 makes my_contains always false.
     */
    private int _radius_sqr;

    private int _radius;

    /**
     * constructors
     *
     */
    public Zylinder()
    {
        super();
    }

    public Zylinder(int height, int radius, Point3d reference_point, Matrix4d rot)
    {
        super(reference_point, rot);

        _height = height;

        _radius = radius;
        _radius_sqr = radius * radius;
    }

    /*
    * getter & setter
    */

    public int get_height()
    {
        return (_height);
    }

    public int get_radius()
    {
        return (_radius);
    }

    public void set_height(int height)
    {
        _height = height;
    }

    public void set_radius(int radius)
    {
        _radius = radius;
        _radius_sqr = radius * radius;
    }

    /*
    * my own methods
    */
    public boolean my_contains(Point3d p)
    {
        // center.x must have all r
        // center.y too
        // center.z only h / 2

        p.sub(_reference_point);

        // p is shifted in place. The radius bound is inclusive and the z bounds are strict.
        // _height / 2 is integer division, so height 5 keeps z strictly between -2 and 2.
        if(p.x * p.x + p.y * p.y <= _radius_sqr &&
           p.z < _height / 2 &&
           p.z > -_height / 2)
        {
            return true;
        }

        return false;
    }

    public double calc_volume()
    {
        // This uses the full _height, while my_contains and the bounding box use the truncated
        // _height / 2.
        return Math.PI * _radius_sqr * _height;
    }

    public void calculate_shape_param()
    {
        // The z extent is +-(_height / 2) in integer division, matching my_contains.
        _normal_bb_min = new Point3d(_reference_point.x - _radius, _reference_point.y - _radius, _reference_point.z - _height / 2);
        _normal_bb_max = new Point3d(_reference_point.x + _radius, _reference_point.y + _radius, _reference_point.z + _height / 2);
    }
    
    /**
     * Radius stays unchanged. The center is the per-axis midpoint, truncated toward zero: seeds at
     * x = 1 and x = 4 give sum 5 and center x 2. The height is the seed distance truncated to an
     * int.
     */
    public void set_from_seeds(Point3d p1, Point3d p2)
    {
        // sum of the coordinates in each dimension
        int sum_x = (int) (p1.x + p2.x);
        int sum_y = (int) (p1.y + p2.y);
        int sum_z = (int) (p1.z + p2.z);
        
        //set new center point
        _reference_point = new Point3d(sum_x / 2, sum_y / 2, sum_z / 2);
        
        //set length
        double dist = Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + 
                                (p1.y - p2.y) * (p1.y - p2.y) + 
                                (p1.z - p2.z) * (p1.z - p2.z));
        
        //set rotation
        calculate_rotation_from_seeds(p1, p2);
        
        // The height is assigned after the rotation notification, so observers reacting to it
        // still see the old height.
        _height = (int) dist;
    }
    
    /**
     * Builds the axis rotation from the seed direction one axis at a time, transforming both seeds
     * between steps: rotX takes the direction into the xz plane, rotY onto z, and rotZ then turns by
     * 0. Identical seeds give div_abs 0, and acos then gets NaN.
     */
    private void calculate_rotation_from_seeds(Point3d p1, Point3d p2)
    {
        Matrix4d rot = new Matrix4d();
        rot.setIdentity();
        
        //calculate for rotX
        double div_x = p2.x - p1.x;
        double div_y = p2.y - p1.y;
        double div_z = p2.z - p1.z;
        double div_x2 = div_x * div_x;
        double div_y2 = div_y * div_y;
        double div_z2 = div_z * div_z;
        double div_abs = Math.sqrt(div_x2 + div_y2 + div_z2);

        Matrix4d mx = new Matrix4d(rot);
        double rot_x = Math.atan2(div_y, div_z);
        mx.rotX(rot_x);

        //all points have to be rotated
        Point3d transformed_v1 = new Point3d(p1.x, p1.y, p1.z);
        mx.transform(transformed_v1);
        Point3d transformed_v2 = new Point3d(p2.x, p2.y, p2.z);
        mx.transform(transformed_v2);

        //calculate for rotY
        div_x = transformed_v2.x - transformed_v1.x;
        div_y = transformed_v2.y - transformed_v1.y;
        div_z = transformed_v2.z - transformed_v1.z;
        div_x2 = div_x * div_x;
        div_y2 = div_y * div_y;
        div_z2 = div_z * div_z;
        div_abs = Math.sqrt(div_x2 + div_y2 + div_z2);

        Matrix4d my = new Matrix4d(rot);
        double rot_y = Math.atan2(-div_x, div_z);
        my.rotY(rot_y);

        my.transform(transformed_v1);
        my.transform(transformed_v2);

        //calculate for rotZ
        div_x = transformed_v2.x - transformed_v1.x;
        div_y = transformed_v2.y - transformed_v1.y;
        div_z = transformed_v2.z - transformed_v1.z;
        div_x2 = div_x * div_x;
        div_y2 = div_y * div_y;
        div_z2 = div_z * div_z;
        div_abs = Math.sqrt(div_x2 + div_y2 + div_z2);

        Matrix4d mz = new Matrix4d(rot);
        double rot_z = Math.acos(div_z / div_abs);
        mz.rotZ(rot_z);

        // mz * my * mx turns the seed direction onto z; the shape's rotation is its inverse (the
        // transpose), which turns the cylinder axis z onto the seed direction.
        rot.mul(mz);
        rot.mul(my);
        rot.mul(mx);
        rot.transpose();

        set_rotation(rot);
        // The shape is marked changed before the rotation message is sent.
        setChanged();
        notifyObservers(new Message(M_ROTATION_CHANGED, null));
    }

    public String get_name()
    {
        return ("Zylinder");
    }

    public void my_copy_params(BasicShape sh)
    {
        Zylinder zyl = (Zylinder) sh;

        set_height(zyl.get_height());
        set_radius(zyl.get_radius());
    }
}
