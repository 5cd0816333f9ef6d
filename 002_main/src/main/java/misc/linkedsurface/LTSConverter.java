package misc.linkedsurface;

import java.util.IdentityHashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Converts linked triangle surfaces to Java3D geometry; ITALoader does the opposite.
 */
public class LTSConverter
{
	/**
	 * Builds an indexed triangle array in the surface's own coordinates: vertex i is the i-th vertex
	 * of the surface, with the normalized sum of its triangles' normals as normal.
	 * @param trans applied to the vertices before the normals are computed; null for none
	 * @return null for a surface without triangles
	 */
	public static IndexedTriangleArray lts_to_ita(LinkedTriaSurface lts, Transform3D trans)
	{
		if (lts._flist.size() == 0)
			return null;

		IdentityHashMap<LinkedTriaSurface.LinkedVert, Integer> index = new IdentityHashMap<LinkedTriaSurface.LinkedVert, Integer>();
		Point3d[] coords = new Point3d[lts._vlist.size()];
		Vector3f[] normals = new Vector3f[coords.length];
		int i = 0;
		for (LinkedTriaSurface.LinkedVert lv : lts._vlist)
		{
			coords[i] = new Point3d(lv._p);
			if (trans != null)
				trans.transform(coords[i]);
			normals[i] = new Vector3f();
			index.put(lv, i++);
		}

		int[] indices = new int[lts._flist.size() * 3];
		i = 0;
		for (LinkedTriaSurface.LinkedTria lt : lts._flist)
		{
			int a = index.get(lt._a), b = index.get(lt._b), c = index.get(lt._c);
			indices[i++] = a;
			indices[i++] = b;
			indices[i++] = c;
			// unit normal of the (transformed) triangle, right-handed in a, b, c
			Vector3f ab = new Vector3f(coords[b]);
			ab.sub(new Vector3f(coords[a]));
			Vector3f ac = new Vector3f(coords[c]);
			ac.sub(new Vector3f(coords[a]));
			Vector3f n = new Vector3f();
			n.cross(ab, ac);
			if (n.length() > 0)
			{
				n.normalize();
				normals[a].add(n);
				normals[b].add(n);
				normals[c].add(n);
			}
		}
		for (Vector3f n : normals)
			if (n.length() > 0)
				n.normalize();

		IndexedTriangleArray ita = new IndexedTriangleArray(coords.length,
				GeometryArray.COORDINATES | GeometryArray.NORMALS, indices.length);
		ita.setCoordinates(0, coords);
		ita.setNormals(0, normals);
		ita.setCoordinateIndices(0, indices);
		ita.setNormalIndices(0, indices);
		return ita;
	}
}
