/*
 * Rasterises geometry into a BitCube voxel grid and analyses it. set_line walks a 3D Bresenham
 * line along its dominant axis, and the set_tria overloads round double points to integers, draw
 * the three edges with set_line and can fill the interior. flood_fill grows a region of clear
 * voxels from a start point through six-neighbour steps, using N6Iterator and a VoxelQueue.
 * or_fill fills between surface runs row by row, and center_of_mass_bc averages the set voxels;
 * both scan only the box from get_bb_min to get_bb_max, so that box must cover the set voxels when
 * they run. set_circle builds a list of voxels and leaves any cube alone.
 */
package misc.grid.utils;

import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import misc.Voxel;
import misc.VoxelQueue;
import misc.grid.BitCube;
import misc.helper.VecMathUtils;
import misc.linkedsurface.LinkedTriaSurface;

public class BitCubeTools {
	
	/**
	 * Sets each voxel of a 3D Bresenham line from p1 to p2, both ends included, through
	 * setXYZ_checked. The branch is picked by the axis with the largest absolute delta, with ties
	 * going to x and then y. That axis steps by one per iteration, while the other two keep
	 * integer error terms. Example p1=(0,0,0), p2=(4,2,1): x drives, and the voxels set are
	 * (0,0,0), (1,1,0), (2,1,1), (3,2,1), (4,2,1).
	 */
	public static void set_line(BitCube bc, Point3i p1, Point3i p2) { // 3d bresenham
		if ( (Math.abs(p2.x-p1.x)>=Math.abs(p2.y-p1.y)) &&  (Math.abs(p2.x-p1.x)>=Math.abs(p2.z-p1.z)) ) {
			// The recursive call draws the same line with the endpoints swapped, so that the
			// driving coordinate increases.
			if (p1.x>p2.x)
				set_line(bc,p2,p1);
			int x=p1.x;
			int deltax=p2.x-p1.x;
			int y=p1.y;
			int deltay=Math.abs(p2.y-p1.y);
			int ysign=1;
			if (p2.y-p1.y<0)
				ysign=-1;
			// dy is a doubled error term: it starts at 2*deltay-deltax, adds yinc1 while y stays,
			// and adds yinc2 (not positive here, as deltay <= deltax) when y steps. In the
			// example, deltax=4 and deltay=2 give dy=0, yinc1=4, yinc2=-4, so y steps at x=1 and
			// x=3.
			int dy=2*deltay-deltax;
			int yinc1=2*deltay;
			int yinc2=2*(deltay-deltax);
			int z=p1.z;
			int deltaz=Math.abs(p2.z-p1.z);
			int zsign=1;
			if (p2.z-p1.z<0)
				zsign=-1;
			// Same scheme for z: deltaz=1 in the example gives dz=-2, zinc1=2, zinc2=-6, so z
			// steps only at x=2.
			int dz=2*deltaz-deltax;
			int zinc1=2*deltaz;
			int zinc2=2*(deltaz-deltax);
			// The start voxel is set before the loop, so a zero-length line (p1 equal to p2) sets
			// just that one voxel.
			bc.setXYZ_checked(x,y,z,true);
			while (x<p2.x) {
				x++;
				if (dy<0)
					dy+=yinc1;
				else {
					dy+=yinc2;
					y += ysign;
				}
				if (dz<0)
					dz+=zinc1;
				else {
					dz+=zinc2;
					z+=zsign;
				}
				bc.setXYZ_checked(x, y, z, true);
			}
		} else if ( (Math.abs(p2.y-p1.y)>=Math.abs(p2.x-p1.x)) &&  (Math.abs(p2.y-p1.y)>=Math.abs(p2.z-p1.z)) ) {
			if (p1.y>p2.y)
				set_line(bc,p2,p1);
			int y=p1.y;
			int deltay=p2.y-p1.y;
			int x=p1.x;
			int deltax=Math.abs(p2.x-p1.x);
			int xsign=1;
			if (p2.x-p1.x<0)
				xsign=-1;
			int dx=2*deltax-deltay;
			int xinc1=2*deltax;
			int xinc2=2*(deltax-deltay);
			int z=p1.z;
			int deltaz=Math.abs(p2.z-p1.z);
			int zsign=1;
			if (p2.z-p1.z<0)
				zsign=-1;
			int dz=2*deltaz-deltay;
			int zinc1=2*deltaz;
			int zinc2=2*(deltaz-deltay);
			bc.setXYZ_checked(x, y, z, true);
			while (y<p2.y) {
				y++;
				if (dx<0)
					dx+=xinc1;
				else {
					dx+=xinc2;
					x+=xsign;
				}
				if (dz<0)
					dz+=zinc1;
				else {
					dz+=zinc2;
					z+=zsign;
				}
				bc.setXYZ_checked(x, y, z, true);
			}
		} else {
			// Remaining case: z has the largest absolute delta.
			if (p1.z>p2.z)
				set_line(bc,p2,p1);
			int z=p1.z;
			int deltaz=p2.z-p1.z;
			int x=p1.x;
			int deltax=Math.abs(p2.x-p1.x);
			int xsign=1;
			if (p2.x-p1.x<0)
				xsign=-1;
			int dx=2*deltax-deltaz;
			int xinc1=2*deltax;
			int xinc2=2*(deltax-deltaz);
			int y=p1.y;
			int deltay=Math.abs(p2.y-p1.y);
			int ysign=1;
			if (p2.y-p1.y<0)
				ysign=-1;
			int dy=2*deltay-deltaz;
			int yinc1=2*deltay;
			int yinc2=2*(deltay-deltaz);
			bc.setXYZ_checked(x, y, z, true);
			while (z<p2.z) {
				z++;
				if (dx<0)
					dx+=xinc1;
				else {
					dx+=xinc2;
					x+=xsign;
				}
				if (dy<0)
					dy+=yinc1;
				else {
					dy+=yinc2;
					y+=ysign;
				}
				bc.setXYZ_checked(x, y, z, true);
			}
		}
		return;
	}
	
	/**
	 * Draws the triangle spanned by the three linked vertices' _p points.
	 */
	public static void set_tria(BitCube bc, LinkedTriaSurface.LinkedTria lt, boolean filled) {
		set_tria(bc, lt._a._p, lt._b._p, lt._c._p, filled);
	}

	public static void set_tria(BitCube bc, Point3d p1, Point3d p2, Point3d p3, boolean filled){
		// Adding 0.5 before the int cast, which truncates toward zero, rounds non-negative
		// coordinates to the nearest integer: 2.5 becomes 3 and 2.4 becomes 2.
		Point3i p1i = new Point3i( (int) ( p1.x + 0.5), (int) ( p1.y + 0.5), (int) ( p1.z + 0.5));
		Point3i p2i = new Point3i( (int) ( p2.x + 0.5), (int) ( p2.y + 0.5), (int) ( p2.z + 0.5));
		Point3i p3i = new Point3i( (int) ( p3.x + 0.5), (int) ( p3.y + 0.5), (int) ( p3.z + 0.5));
		set_tria(bc, p1i, p2i, p3i, filled);
	}
	
	/**
	 * Draws the three edges with set_line. When filled, it also sets each voxel in the corners'
	 * integer bounding box whose barycentric coordinates lie in [0,1] and whose offset is within
	 * half a voxel, per axis, of its projection onto the triangle's plane.
	 */
	public static void set_tria(BitCube bc, Point3i p1, Point3i p2, Point3i p3, boolean filled){
		set_line(bc,p1,p2);
		set_line(bc,p2,p3);
		set_line(bc,p3,p1);
		if (filled){
			int min_x = Math.min(Math.min(p1.x, p2.x), p3.x);
			int min_y = Math.min(Math.min(p1.y, p2.y), p3.y);
			int min_z = Math.min(Math.min(p1.z, p2.z), p3.z);
			int max_x = Math.max(Math.max(p1.x, p2.x), p3.x);
			int max_y = Math.max(Math.max(p1.y, p2.y), p3.y);
			int max_z = Math.max(Math.max(p1.z, p2.z), p3.z);
			
			// v0 = p3 - p1 and v1 = p2 - p1 span the triangle. The dot products below solve each
			// voxel offset v2 as u*v0 + v*v1 by least squares, which projects v2 onto the
			// triangle's plane.
			Vector3f v0 = new Vector3f(p3.x, p3.y, p3.z);
			v0.sub(new Vector3f(p1.x, p1.y, p1.z));
			
			Vector3f v1 = new Vector3f(p2.x, p2.y, p2.z);
			v1.sub(new Vector3f(p1.x, p1.y, p1.z));
			
			Vector3f v2 = new Vector3f();
			
			float dot00 = v0.dot(v0);
			float dot01 = v0.dot(v1);
			float dot11 = v1.dot(v1);

			// For collinear or coincident corners this denominator is zero and float division
			// gives infinity. u and v then come out infinite or NaN, every inside test fails, and
			// only the edges stay set.
			float inv_denom = 1 / (dot00 * dot11 - dot01 * dot01);
			
			for (int x = min_x; x <= max_x; ++x)
				for (int y = min_y; y <= max_y; ++y)
					for (int z = min_z; z <= max_z; ++z) {
						v2.x = x - p1.x;
						v2.y = y - p1.y;
						v2.z = z - p1.z; // todo: dont substract again and again
					    // Compute barycentric coordinates
					    float dot02 = v0.dot(v2);
					    float dot12 = v1.dot(v2);
					    // Example p1=(0,0,0), p2=(2,0,0), p3=(0,2,0): dot00=4, dot01=0, dot11=4,
					    // inv_denom=1/16. Voxel (1,1,0) gives u=v=0.5 and 1-u-v=0, so it is set.
					    // Voxel (2,1,0) gives v=1 and 1-u-v=-0.5, so it is not.
					    float u = (dot11 * dot02 - dot01 * dot12) * inv_denom;
					    float v = (dot00 * dot12 - dot01 * dot02) * inv_denom;
					    
					    // Check if point is in triangle
					    if ((u >= 0) && (v >= 0) && (1 - u - v >= 0) && (u <= 1) && (v <= 1) && (1 - u - v <= 1)
							&& (Math.abs(u * v0.z + v * v1.z - v2.z) <= 0.5)
							&& (Math.abs(u * v0.y + v * v1.y - v2.y) <= 0.5)
							&& (Math.abs(u * v0.x + v * v1.x - v2.x) <= 0.5))
					    	bc.setXYZ_checked(x, y, z, true);
					}
		}
	}
	
	/**
	 * Returns, as new Voxel objects, the grid points in a cube around center that
	 * VecMathUtils.point_in_plane accepts for the plane through center with the given normal, and
	 * that lie within radius of center.
	 */
	public static List<Voxel> set_circle(Voxel center, Vector3d normal, double radius){
		LinkedList<Voxel> ret = new LinkedList<>();
		Point3d p_center = new Point3d(center._x, center._y, center._z);
		// Each loop runs from center - i_radius up to, but excluding, center + i_radius. Because
		// i_radius = floor(radius) + 1 exceeds radius, the excluded coordinate is already too far.
		// Example: radius 2.5 gives i_radius 3, so x runs from center._x-3 to center._x+2.
		int i_radius = (int) Math.floor(radius) + 1;
		for (int z = center._z - i_radius; z < center._z + i_radius; ++z)
			for (int y = center._y - i_radius; y < center._y + i_radius; ++y)
					for (int x = center._x - i_radius; x < center._x + i_radius; ++x) {
						Point3d test = new Point3d(x,y,z);
						
						if (!VecMathUtils.point_in_plane(test, p_center, normal))
							continue;
						
						if (Math.abs(test.distance(p_center)) > radius)
							continue;
						
						ret.add(new Voxel(x,y,z));
					}
		return ret;
	}

	/**
	 * Flood fill with a VoxelQueue bucket size of 2000.
	 */
	public static void flood_fill(BitCube bc, Point3f start) {
		BitCubeTools.flood_fill(bc, start, 2000);
	}
	
	/**
	 * Sets clear voxels reachable from the start through six-neighbour steps without crossing set
	 * voxels; the start coordinates are cast to int, which truncates toward zero.
	 */
	public static void flood_fill(BitCube bc, Point3f start_3f, int bucket_size) {
		Voxel start = new Voxel((int) start_3f.x, (int) start_3f.y, (int) start_3f.z);
		// A start on a set voxel means there is no region, so the method returns without touching
		// the cube or its bounding box.
		if (bc.getXYZ(start._x, start._y, start._z) == true)
			return;
		N6Iterator n6i = new N6Iterator(bc);
		VoxelQueue vq = new VoxelQueue(bucket_size); 
		vq.store(start);
		// One Voxel serves as both the fetched centre and the neighbour output, because n6i.init
		// copies its coordinates before next overwrites it.
		final Voxel v = new Voxel();
		while (vq.size()>0) {	
			vq.fetch(v);
			if (bc.is_inside(v._x, v._y, v._z)) {
				n6i.init(v._x, v._y, v._z);
				while (n6i.next(v)) {
					// A voxel is set as soon as it is queued, so once set it can never pass this
					// test and enter the queue again.
					if (bc.getXYZ(v._x, v._y, v._z)==false) {
						bc.setXYZ(v._x, v._y, v._z, true);
						vq.store(v);
					}
				}
			}
		}
		// the following is really really required!
		bc.calc_bb();
	}
	
	/**
	 * Returns -1 if any of the three voxels at x-1..x+1 in row y-1 is set and none in row y+1, +1
	 * for the reverse, and 0 when both rows or neither have one.
	 */
	private int neighbours_y(BitCube bc, int x, int y, int z) {
		int result = 0;
		if ((bc.getXYZ(x - 1, y - 1, z) == true) || (bc.getXYZ(x, y - 1, z) == true) || (bc.getXYZ(x + 1, y - 1, z) == true))
			--result;
		if ((bc.getXYZ(x - 1, y + 1, z) == true) || (bc.getXYZ(x, y + 1, z) == true) || (bc.getXYZ(x + 1, y + 1, z) == true))
			++result;
		return result;
	}
	/**
	 * Same test as neighbours_y, across z-1 and z+1.
	 */
	private int neighbours_z(BitCube bc, int x, int y, int z) {
		int result = 0;
		if ((bc.getXYZ(x - 1, y, z - 1) == true) || (bc.getXYZ(x, y, z - 1) == true) || (bc.getXYZ(x + 1, y, z - 1) == true))
			--result;
		if ((bc.getXYZ(x - 1, y, z + 1) == true) || (bc.getXYZ(x, y, z + 1) == true) || (bc.getXYZ(x + 1, y, z + 1) == true))
			++result;
		return result;
	}	
	
	// To be used on a void bc (i, e, only "surface" pixels")
	// Otherwords: on a bc wich is slimmer than a brush!
	// Used for intersecting meshes (using alpha shape)
	public void or_fill(BitCube bc) {
		
		int _dim_x = bc.get_dim_x();
		int _dim_y = bc.get_dim_y();
		int _dim_z = bc.get_dim_z();
		
		int [] _bb_min = bc.get_bb_min();
		int [] _bb_max = bc.get_bb_max();
		
		// Fill voxels go into a separate cube and are merged into bc through add only at the end,
		// so the surface reads and neighbour tests on later rows see the original cube alone.
		BitCube other_bc = new BitCube(_dim_x, _dim_y, _dim_z);

		// Each row at fixed y and z is scanned along x inside the bounding box. A run of set
		// voxels that counts as a wall toggles inside, and clear voxels met while inside are
		// filled. Example: in a row with wall voxels at x=2 and x=7, x=3..6 are filled.
		for (int z = _bb_min[2]; z <= _bb_max[2]; ++z) {
			for (int y = _bb_min[1]; y <= _bb_max[1]; ++y) {
				boolean inside = false;
				// get a propper ending point to avoid intersection artefacts
				int last_x = _bb_max[0]; 
				// find rightmost surface pixel
				while ((last_x >= _bb_min[0]) && (bc.getXYZ(last_x, y, z) == false)) 
					--last_x;
				// For a row with no set voxel, last_x stops at _bb_min[0] - 1, and nothing is
				// filled because inside stays false.
				for (int x = _bb_min[0]; x <= _bb_max[0]; ++x) {
					// search for a surface pixel
					if (bc.getXYZ(x, y, z) == true) {
						// get information on vertical neighbours for later use
						int start_y = neighbours_y(bc, x, y, z);
						int start_z = neighbours_z(bc, x, y, z);
						// no one-sided y neighbour: the run counts as a wall
						boolean wall = (start_y == 0);
						// move along the surface, until there is a hole
						while ((x < _bb_max[0]) && (bc.getXYZ(x + 1, y, z) == true)) {
							// Once a run counts as a wall it stays one; otherwise each further
							// voxel's neighbour signs are compared with the run's first voxel.
							// Example: start_y=-1 and end_y=+1 sum to zero, so the surface crosses
							// the row and the run is a wall, while start_y=end_y=-1 gives no y
							// reason. A one-voxel run is a wall only when start_y is 0.
							if (wall == false) {
								int end_y = neighbours_y(bc, x + 1, y, z);
								int end_z = neighbours_z(bc, x + 1, y, z);
								// neighbour at one side, and not at the same position on the other side?
								wall = ((start_y == 0) || (end_y == 0) || (start_y + end_y == 0) || (start_z == 0) || (end_z == 0) || (start_z + end_z == 0));
								
							}
							// x ends on the run's last voxel, and the for loop's ++x then steps
							// past it.
							++x;
						}
						if (wall == true)
							// swap walls
							inside = !inside;
						// still inside at or beyond the rightmost surface pixel
						if ((inside == true) && (x >= last_x)) {
							// it ends here			
							inside = false;
							System.err.println(new StringBuilder("Warning: possible intersction error at ").append(x).append(",").append(y).append(",").append(z).toString());
						}
					} else {
						if (inside == true)
							other_bc.setXYZ(x, y, z, true);
					}
				}
			}			
		}
		bc.add(other_bc);
	}	
	
	/**
	 * Returns the mean x, y and z of the set voxels inside the bounding box. Example: set voxels
	 * (0,0,0) and (2,1,0) give (1,0.5,0).
	 */
	public static Point3d center_of_mass_bc(BitCube bc) {
		Point3d center_of_mass = new Point3d(0, 0, 0);
		int pts = 0;
		int [] bb_min = bc.get_bb_min();
		int [] bb_max = bc.get_bb_max();
		for (int z = bb_min[2]; z <= bb_max[2]; ++z) {
			for (int y = bb_min[1]; y <= bb_max[1]; ++y) {
				for (int x = bb_min[0]; x <= bb_max[0]; ++x) {
					if (bc.getXYZ(x, y, z) == true) {
						center_of_mass.x += x;
						center_of_mass.y += y;
						center_of_mass.z += z;
						++pts;
					}
				}
			}
		}
		// With no set voxel, pts stays 0; skipping the division keeps the result at (0,0,0)
		// instead of NaN.
		if (pts > 0) {
			center_of_mass.x /= pts;
			center_of_mass.y /= pts;
			center_of_mass.z /= pts;		
		}
		return center_of_mass;
	}
	
}
