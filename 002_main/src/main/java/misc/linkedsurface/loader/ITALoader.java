/*
 * Builds a new DMSurface from a Java 3D IndexedTriangleArray. The coordinates and coordinate
 * indices are copied into plain arrays and every vertex is added to the surface. Then one face is
 * added per consecutive index triple, and the vertex, edge and triangle counts are printed.
 */
package misc.linkedsurface.loader;

import java.util.ArrayList;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public class ITALoader
{
	public static DMSurface loadIndexedTriangleArray(IndexedTriangleArray ita)
	{
		DMSurface ret=new DMSurface();
		add_ita(ret,ita);
		return ret;
	}

	private static void add_ita(DMSurface cs,IndexedTriangleArray ita)
	{
		Point3d [] vertices=new Point3d[ita.getVertexCount()];
		int [] indices=new int[ita.getIndexCount()];

		// getCoordinates copies into the supplied Point3d objects, so each slot must exist before
		// the call.
		for(int c=0;c<ita.getVertexCount();c++)
			vertices[c]=new Point3d();

		ita.getCoordinates(0,vertices);
		ita.getCoordinateIndices(0,indices);

		add_indexed_trias(cs,vertices,indices);
	}

	private static void add_indexed_trias(DMSurface cs,Point3d [] vertices,int [] trias)
	{
		ArrayList<LinkedTriaSurface.LinkedVert> lvertices=new ArrayList<LinkedTriaSurface.LinkedVert>();

		for(int i=0;i<vertices.length;i++)
		{
			Point3d pd=vertices[i];
			LinkedTriaSurface.LinkedVert lv=cs.add_vert(pd);
			lvertices.add(lv);
		}
		// Indices beyond the last full triple are ignored; for example, 7 indices give 2 faces.
		for(int i=0;i<trias.length/3;i++)
		{
			cs.add_face(
				lvertices.get(trias[i*3+0]), 
				lvertices.get(trias[i*3+1]), 
				lvertices.get(trias[i*3+2]));
		}

		System.out.println("Verts: "+cs._vlist.size()+"\n"+
						   "Edges: "+cs._elist.size()+"\n"+
						   "Trias: "+cs._flist.size());
		System.out.println("EPC:   "+cs.calculate_epc());
	}
}
