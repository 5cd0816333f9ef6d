/*
 * Writes small tetrahedron surfaces through the binary STL, ASCII STL and ydm exporters and reads
 * the files back. The checks cover header counts, facet totals, a transformed facet normal, and
 * the face and vertex counts of a loaded surface. make_shapes rebuilds the shared fixture before
 * each test: two Shape3D objects holding eight triangles in all, the second split over two
 * geometries. Files go into a TemporaryFolder that JUnit removes after each test.
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.Segment;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.loader.DMLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Segment surfaces written in the export formats read back with their triangles. Java3D needs a
 * display even for scene objects, so the tests are skipped without one.
 */
public class GeometryExportTest
{
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so file names never
	 * clash between tests.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Eight triangles in all: four in the first shape, and two plus two in the two geometries of
	 * the second.
	 */
	private Shape3D[] _shapes;

	@Before
	public void make_shapes()
	{
		// A failed assumption here skips the test before any Java3D object is built.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Two closed tetrahedra; the second is split into two geometries, as large surfaces are.
		_shapes = new Shape3D[] { new Shape3D(tetra(0, 0, 4)), new Shape3D(tetra(5, 0, 2)) };
		_shapes[1].addGeometry(tetra(5, 2, 2));
	}

	/** Triangles first .. first+count-1 of a tetrahedron moved by dx. */
	private static IndexedTriangleArray tetra(float dx, int first, int count)
	{
		// Corners of a unit tetrahedron with its right angle at (dx,0,0).
		Point3f[] p = { new Point3f(dx, 0, 0), new Point3f(dx + 1, 0, 0), new Point3f(dx, 1, 0), new Point3f(dx, 0, 1) };
		// Four triangles as index triples into p; the first two indices of a face fix its winding.
		int[] t = { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 };
		int[] idx = new int[3 * count];
		// Copies the triples first..first+count-1; for first 2 and count 2 that is t[6..11], the
		// last two triangles.
		System.arraycopy(t, 3 * first, idx, 0, idx.length);
		IndexedTriangleArray ita = new IndexedTriangleArray(4, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, idx.length);
		ita.setCoordinates(0, p);
		for (int i = 0; i < 4; i++)
		{
			// Each vertex normal is the unit vector from (dx+0.25, 0, 0) to the vertex; for
			// (dx,0,0) that is (-1,0,0).
			Vector3f n = new Vector3f(p[i]);
			n.x -= dx + 0.25f;
			n.normalize();
			ita.setNormal(i, n);
		}
		ita.setCoordinateIndices(0, idx);
		// Normals use the same indices as the coordinates, so each vertex keeps its own normal.
		ita.setNormalIndices(0, idx);
		return ita;
	}

	/**
	 * Counts triangles over all arrays at three indices each.
	 */
	private static int count(IndexedTriangleArray[] itas)
	{
		int n = 0;
		for (IndexedTriangleArray ita : itas)
			n += ita.getIndexCount() / 3;
		return n;
	}

	@Test
	public void binary_stl_has_one_facet_count_for_all_shapes() throws Exception
	{
		File f = _tmp.newFile("s.stl");
		GeometryExport.write_indexed_tria_to_bin_stl_file(f.getPath(), _shapes, new Transform3D(), true, null);

		// Binary STL: an 80-byte header and a 4-byte facet count, then 50 bytes per facet (12
		// floats and a 2-byte attribute); 8 facets give 484 bytes.
		assertEquals(84 + 8 * 50, f.length());
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		in.skipBytes(80);
		// The count is little-endian while DataInputStream reads big-endian, so the bytes are
		// reversed.
		int n = Integer.reverseBytes(in.readInt());
		in.close();
		assertEquals(8, n);
		assertEquals(8, count(GeometryImport.read_indexed_tria_from_stl_file(f.getPath(), null)));
	}

	@Test
	public void stl_facet_normal_follows_a_non_uniform_scale() throws Exception
	{
		// One triangle in the plane y = z with normal (0,-1,1); stretched 4 times along z, its
		// normal is (0,-4,1).
		IndexedTriangleArray ita = new IndexedTriangleArray(3, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, 3);
		ita.setCoordinates(0, new Point3f[] { new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 1) });
		Vector3f n = new Vector3f(0, -1, 1);
		n.normalize();
		ita.setNormals(0, new Vector3f[] { n, n, n });
		ita.setCoordinateIndices(0, new int[] { 0, 1, 2 });
		ita.setNormalIndices(0, new int[] { 0, 1, 2 });
		Transform3D scale = new Transform3D();
		scale.setScale(new Vector3d(1, 1, 4));
		File f = _tmp.newFile("n.stl");
		GeometryExport.write_indexed_tria_to_bin_stl_file(f.getPath(), new Shape3D[] { new Shape3D(ita) }, scale, true, null);

		DataInputStream in = new DataInputStream(new FileInputStream(f));
		// Skips the 84-byte header; the first three floats of a facet are its normal, also
		// little-endian.
		in.skipBytes(84);
		Vector3f written = new Vector3f();
		written.x = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
		written.y = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
		written.z = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
		in.close();
		// Normals transform by the inverse transpose, diag(1,1,1/4), so (0,-1,1) becomes
		// (0,-1,0.25), the direction of (0,-4,1).
		Vector3f expected = new Vector3f(0, -4, 1);
		expected.normalize();
		// A dot product near 1 between the two unit vectors means the written normal points the
		// expected way.
		assertEquals(1.0, written.dot(expected), 1e-5);
	}

	@Test
	public void ascii_stl_reads_back_one_solid_per_shape() throws Exception
	{
		File f = _tmp.newFile("a.stl");
		GeometryExport.write_indexed_tria_to_asc_stl_file(f.getPath(), new String[] { "one", "two" }, _shapes, null, true, null);

		IndexedTriangleArray[] itas = GeometryImport.read_indexed_tria_from_stl_file(f.getPath(), null);
		// Each named solid comes back as its own array, so two names give two arrays holding the
		// eight triangles.
		assertEquals(2, itas.length);
		assertEquals(8, count(itas));
	}

	@Test
	public void ydm_surface_reads_back() throws Exception
	{
		File f = _tmp.newFile("a.ydm");
		Segment[] segs = { new Segment("tetra", 1, 1, 1) };
		// Only the second shape, split over two geometries, is written; it loads as one surface of
		// 4 faces on 4 vertices.
		GeometryExport.write_indexed_tria_to_ydm_file(segs, f.getPath(), new Shape3D[] { _shapes[1] }, null, false, null);

		DMSurface dms = new DMSurface();
		new DMLoader().load(dms, new FileInputStream(f));
		assertEquals(4, dms._flist.size());
		assertEquals(4, dms._vlist.size());
	}
}
