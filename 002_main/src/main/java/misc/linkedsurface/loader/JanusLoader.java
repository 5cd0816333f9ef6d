/*
 * Reads a Janus stream through GeometryImport into an IndexedTriangleArray and turns it into a new
 * DMSurface. Each vertex is first transformed by the matrix, then scaled per axis, then shifted by
 * center before it is added. Faces follow, one per index triple, and normals are computed last.
 * The shorter overloads fill in an identity matrix, unit scale and an origin center. A failed
 * import yields null rather than an empty surface.
 */
package misc.linkedsurface.loader;

import java.io.InputStream;
import java.util.ArrayList;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

import misc.GeometryImport;
import misc.linkedsurface.LinkedTriaSurface;

public class JanusLoader
{
	public static DMSurface loadInputStream(InputStream is,Point3d center,Vector3d scale,Matrix3d trans)
	{
		DMSurface ret=new DMSurface();
		IndexedTriangleArray ita=GeometryImport.read_indexed_tria_from_janus_input_stream(is);
		// Every overload ends here, so callers of any of them receive null on a failed import and
		// must check for it.
		if(ita==null)
		{
			System.err.println("Cannot load intial shape");
			return null;
		}
		set(ret,ita,center,scale,trans);
		return ret;
	}

	public static DMSurface loadInputStream(InputStream is,Point3d center,Vector3d scale)
	{
		Matrix3d trans=new Matrix3d();
		trans.setIdentity();
		return loadInputStream(is,center,scale,trans);
	}
	public static DMSurface loadInputStream(InputStream is,Point3d center)
	{
		Matrix3d trans=new Matrix3d();
		trans.setIdentity();
		return loadInputStream(is,center,new Vector3d(1,1,1),trans);
	}
	public static DMSurface loadInputStream(InputStream is,Vector3d scale)
	{
		Matrix3d trans=new Matrix3d();
		trans.setIdentity();
		return loadInputStream(is,new Point3d(0,0,0),scale,trans);
	}
	public static DMSurface loadInputStream(InputStream is)
	{
		Matrix3d trans=new Matrix3d();
		trans.setIdentity();
		return loadInputStream(is,new Point3d(0,0,0),new Vector3d(1,1,1),trans);
	}
	private static void set(DMSurface cs,IndexedTriangleArray _shape,Point3d center,Vector3d scale,Matrix3d transform)
	{
		Point3d [] vertices=new Point3d[_shape.getVertexCount()];
		int [] indices=new int[_shape.getIndexCount()];

		for(int c=0;c<_shape.getVertexCount();c++)
			vertices[c]=new Point3d();

		_shape.getCoordinates(0,vertices);
		_shape.getCoordinateIndices(0,indices);

		// Points are modified in place. With an identity matrix, scale (2,1,1) and center (5,0,0),
		// vertex (1,0,0) becomes (2,0,0) here and (7,0,0) once set_lts adds center.
		for(Point3d p:vertices)
		{
			transform.transform(p);
			p.x*=scale.x;
			p.y*=scale.y;
			p.z*=scale.z;
		}

		set_lts(cs,vertices,indices,center);
	}

	private static void set_lts(DMSurface cs,Point3d [] _vertices,int [] _trias,Point3d center)
	{
		DMSurface lts=cs;
		ArrayList<LinkedTriaSurface.LinkedVert> lvertices=new ArrayList<>();

		// List order matches the array order, so index k in _trias names lvertices.get(k).
		for(int i=0;i<_vertices.length;i++)
		{
			Point3d pd=_vertices[i];
			pd.add(center);
			LinkedTriaSurface.LinkedVert lv=cs.add_vert(pd);
			lvertices.add(lv);
		}
		for(int i=0;i<_trias.length/3;i++)
		{
			cs.add_face(
				lvertices.get(_trias[i*3+0]), 
				lvertices.get(_trias[i*3+1]), 
				lvertices.get(_trias[i*3+2]));
		}

		// Normals are computed only after every face exists.
		cs.calc_normals();

		System.out.println("Verts: "+lts._vlist.size()+"\n"+
						   "Edges: "+lts._elist.size()+"\n"+
						   "Trias: "+lts._flist.size());
		System.out.println("EPC:   "+lts.calculate_epc());
	}
}
