/*
 * Static 3D geometry helpers built on vecmath: squared distances from a point to a triangle and to
 * a line segment, the axis-aligned bounding box of a point array, and a rotation matrix about an
 * axis through the origin. The triangle distance projects the point onto the triangle's plane and
 * uses signed determinants to test whether that projection lies inside. If it does not, the result
 * falls back to the nearest vertex or edge. Squared distances avoid square roots.
 */
package misc;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class GeometryTools {

	private static final double det(Tuple3d a,Tuple3d b,Tuple3d n) 
	{ 
		// Returns the scalar triple product a·(b×n), whose sign shows which side of the plane
		// spanned by a and b the vector n lies on.
		return a.x*b.y*n.z + a.y*b.z*n.x + a.z*b.x*n.y - a.z*b.y*n.x - a.x*b.z*n.y - a.y*b.x*n.z;
	} 

	private static final Tuple3d sub(Tuple3d a,Tuple3d b) 
	{ 
		// Returns a new vector a−b and leaves both inputs unchanged.
		Tuple3d result = new Vector3d();
		result.sub(a,b);
		return  result;
	} 

	public static final double calc_tria_point_dist_square(
			Point3d a,Point3d b, Point3d c, Point3d p)
	{		
		Vector3d vec_n = new Vector3d();		
		// calculate y through : n.y = lambda*n
		// <n,n.y> = <n,p>
		//       (->) <n,n>*lambda = <n,p>
		//            lambda =  <n,p>/<n,n>  == <n,p>
		//            y = n*lambda
		Point3d lotfuss = new Point3d();
		Vector3d delta_ab = new Vector3d(sub(a,b));
		Vector3d delta_ac = new Vector3d(sub(a,c));
		Vector3d delta_pa = new Vector3d(sub(p,a));
		// The unit normal n comes from (a−b)×(a−c), which equals (b−a)×(c−a). dot_product is then
		// the signed distance from p to the plane.
		vec_n.cross(delta_ab,delta_ac);
		vec_n.normalize();
		double dot_product = vec_n.dot(delta_pa);
		// calc distance
		// l = p - <n,p>*n
		
		Vector3d scaled_n = new Vector3d(vec_n);
		scaled_n.scale(dot_product);
		// lotfuss = p − n·dot_product is the foot of the perpendicular from p onto the plane.
		lotfuss.sub(p,scaled_n);
		
		// checks if point is within triangle
		double ba1,ba2,ba3;
		// <n, (b-x) x (c-x) + (c-x) x (a-x) + (a-x) x (b-x) >		
		ba1 = det(sub(b,lotfuss),sub(c,lotfuss),vec_n);ba2 = det(sub(c,lotfuss),sub(a,lotfuss),vec_n);ba3 = det(sub(a,lotfuss),sub(b,lotfuss),vec_n);
		
		double dis_sqr;
		// if dot_product > 0, then (-vec_n)
		if (dot_product>0)
			vec_n.scale(-1);

		// The projection is inside the triangle, or on its border, when all three determinants are
		// non-negative, and then the plane distance squared is the answer.
		if (ba1>=0 && ba2>=0 && ba3>=0){
			dis_sqr = dot_product*dot_product;						
		}else{ 
			dis_sqr = Double.MAX_VALUE;
			Vector3d delta_pc  = new Vector3d(sub(p,c));
			Vector3d delta_ba  = new Vector3d(sub(b,a));
			Vector3d delta_ca  = new Vector3d(sub(c,a));
			Vector3d delta_bc  = new Vector3d(sub(b,c));
			double l1,l2,l3;		
			// l1, l2 and l3 place p's projection along the edges a→b, a→c and c→b, with 0 at the
			// start point and 1 at the end point.
			l1= delta_pa.dot(delta_ba) * (1.0/(delta_ba.dot(delta_ba)));
			l2= delta_pa.dot(delta_ca) * (1.0/(delta_ca.dot(delta_ca)));			
			l3= delta_pc.dot(delta_bc) * (1.0/(delta_bc.dot(delta_bc)));						
			
			// check if closest distance is to a vertex (a,b,c)
			if (l1<=0 && l2<=0)
				dis_sqr = ((Vector3d)sub(a,p)).lengthSquared();
			else if (l1>=1 && l3>=1) 
				dis_sqr = ((Vector3d)sub(b,p)).lengthSquared();			
			else if (l2>=1 && l3<=0) 
				dis_sqr = ((Vector3d)sub(c,p)).lengthSquared();			
			
			else{ // or if closest distance is to the edge
				// find minimum over all edges-triangle-distances				
				
				// edge(a,b)-distance				
				if (l1>0 && l1<1){
					lotfuss = new Point3d(delta_ba);
					lotfuss.scale(l1);						
					lotfuss.add(a);
					Vector3d tmp = new Vector3d(sub(lotfuss,p)); 
					dis_sqr = Math.min(dis_sqr, tmp.lengthSquared()); 
				}				
				if (l2>0 && l2<1){
					lotfuss = new Point3d(delta_ca);
					lotfuss.scale(l2);						
					lotfuss.add(a);
					Vector3d tmp = new Vector3d(sub(lotfuss,p)); 
					dis_sqr = Math.min(dis_sqr, tmp.lengthSquared()); 
				}				
				if (l3>0 && l3<1){
					lotfuss = new Point3d(delta_bc);
					lotfuss.scale(l3);						
					lotfuss.add(c);
					Vector3d tmp = new Vector3d(sub(lotfuss,p)); 
					dis_sqr = Math.min(dis_sqr, tmp.lengthSquared()); 
				}
			}
		}		
		return dis_sqr;
	}


	/**
	 * calculates the quadred distance of a 
	 * point to the line segment (a,b)
	 * @param a
	 * @param b
	 * @param p
	 * @return
	 */
	public static final double calc_edge_point_dist_square(
			Point3d a, Point3d b, Point3d p){
		Vector3d ret;
		Vector3d v = new Vector3d(b);
		v.sub(a);
		Vector3d w = new Vector3d(p);
		w.sub(a);
		// c1 measures how far p projects along a→b. When c1≤0 the nearest point is a, and this
		// also covers a degenerate segment where a equals b.
		double c1 = w.dot(v);
		if ( c1 <= 0 ){
			ret = new Vector3d(p);
			ret.sub(a);
			return ret.lengthSquared();
		}

		double c2 = v.dot(v);
		if ( c2 <= c1 ){
			ret = new Vector3d(p); 
			ret.sub(b);
			return ret.lengthSquared(); 
		}

		// s lies in (0,1). For example, with a=(0,0,0), b=(2,0,0) and p=(1,1,0): c1=2, c2=4,
		// s=0.5, the foot is (1,0,0) and the result is 1.
		double s = c1 / c2;
		Point3d Pb = new Point3d(v);
		Pb.scale(s);
		Pb.add(a);
		ret=new Vector3d(p);
		ret.sub(Pb);
		return ret.lengthSquared();
	}	



	/**
	 * Writes the result into the caller's bb_min and bb_max. An empty array leaves them unchanged,
	 * and otherwise both start at the first point.
	 */
	public static void calc_bb(Point3d[] pts, Point3d bb_min, Point3d bb_max){
		if (pts.length==0)
			return;
		bb_min.set(pts[0]);
		bb_max.set(pts[0]);
		for (int i=1;i<pts.length;i++){
			if (bb_min.x > pts[i].x)
				bb_min.x = pts[i].x;
			if (bb_min.y > pts[i].y)
				bb_min.y = pts[i].y;
			if (bb_min.z > pts[i].z)
				bb_min.z = pts[i].z;
			if (bb_max.x < pts[i].x)
				bb_max.x = pts[i].x;
			if (bb_max.y < pts[i].y)
				bb_max.y = pts[i].y;
			if (bb_max.z < pts[i].z)
				bb_max.z = pts[i].z;				
		}
	}
	
	/**
	 * rotation matrix around the given axis through the origin
	 * @param axis rotation axis
	 * @param alpha rotation angle
	 * @return
	 */
	public static Matrix4d get_rotation_matrix(Vector3d axis,double alpha){
	
		// Uses the axis-angle (Rodrigues) rotation formula with alpha in radians. The axis is not
		// normalized here, so it must be unit length for a pure rotation. For example, axis
		// (0,0,1) with alpha=π/2 maps (1,0,0) to (0,1,0).
		double cos_alpha = Math.cos(alpha);
		double sin_alpha = Math.sin(alpha);
		double one_minus_cos_alpha = 1.0-cos_alpha;
		
		Matrix4d result = new Matrix4d();
		result.m00 = axis.x*axis.x*one_minus_cos_alpha+cos_alpha;
		result.m01 = axis.x*axis.y*one_minus_cos_alpha-axis.z*sin_alpha;
		result.m02 = axis.x*axis.z*one_minus_cos_alpha+axis.y*sin_alpha;
		
		result.m10 = axis.y*axis.x*one_minus_cos_alpha+axis.z*sin_alpha;
		result.m11 = axis.y*axis.y*one_minus_cos_alpha+cos_alpha;
		result.m12 = axis.y*axis.z*one_minus_cos_alpha-axis.x*sin_alpha;
		
		result.m20 = axis.z*axis.x*one_minus_cos_alpha-axis.y*sin_alpha;
		result.m21 = axis.z*axis.y*one_minus_cos_alpha+axis.x*sin_alpha;
		result.m22 = axis.z*axis.z*one_minus_cos_alpha+cos_alpha;
		
		// The new Matrix4d starts as all zeros, so setting m33 makes this a homogeneous transform
		// with no translation.
		result.m33 = 1.0;
		
		return result;
	}
	
	
}
