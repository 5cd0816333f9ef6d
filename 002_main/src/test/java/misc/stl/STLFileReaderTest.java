/*
 * Writes STL files into a JUnit temporary folder and reads them back through STLFileReader and
 * GeometryImport. The ASCII test puts two solids in one file. It checks that one import consumes
 * only the current object and leaves the reader at the next one. The binary test writes a
 * duplicated facet and checks that it is counted and dropped. The last test exports a loaded
 * sphere in both formats and imports each file again.
 */
package misc.stl;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.media.j3d.Shape3D;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.loader.DMLoader;

import misc.GeometryExport;
import misc.GeometryImport;
import misc.linkedsurface.LTSConverter;
import misc.linkedsurface.LinkedTriaSurface;
import misc.linkedsurface.validator.LTSImportInfo;

/**
 * Reading STL files into linked surfaces, as the editor's Import STL does.
 */
public class STLFileReaderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * The face indices wind counter-clockwise as seen from outside. For {0,2,1}, (0,1,0)×(1,0,0) =
	 * (0,0,-1) points away from the solid, and for {1,2,3} the cross product is (1,1,1).
	 */
	private static final float[][] TETRA = { {0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1} };
	private static final int[][] FACES = { {0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3} };

	private static String ascii_solid(String name, int[][] faces) {
		StringBuilder sb = new StringBuilder("solid " + name + "\n");
		for (int[] f : faces) {
			// Every facet states the normal 0 0 1 whatever its real direction, and the reader
			// returns it unchanged.
			sb.append(" facet normal 0 0 1\n  outer loop\n");
			for (int i : f)
				sb.append("   vertex " + TETRA[i][0] + " " + TETRA[i][1] + " " + TETRA[i][2] + "\n");
			sb.append("  endloop\n endfacet\n");
		}
		return sb.append("endsolid " + name + "\n").toString();
	}

	@Test
	public void asciiSolidsAreReadObjectByObject() throws Exception {
		File f = _tmp.newFile("two.stl");
		try (FileWriter w = new FileWriter(f)) {
			w.write(ascii_solid("tetra", FACES));
			w.write(ascii_solid("single", new int[][] { {0, 1, 2} }));
		}
		STLFileReader reader = new STLFileReader(f);
		Assert.assertEquals(2, reader.getNumOfObjects());
		Assert.assertArrayEquals(new int[] {4, 1}, reader.getNumOfFacets());
		Assert.assertArrayEquals(new String[] {"tetra", "single"}, reader.getObjectNames());

		LinkedTriaSurface lts = new LinkedTriaSurface();
		Assert.assertTrue(GeometryImport.read_linked_tria_from_stl_file(reader, lts, null, null));
		// The tetra object alone gives 4 vertices and 4 faces, so the import stopped at the end of
		// the first solid.
		Assert.assertEquals(4, lts._vlist.size());
		Assert.assertEquals(4, lts._flist.size());
		Assert.assertTrue(lts.is_closed());

		// the second object follows
		Assert.assertEquals(1, reader.getCurrentObjIndex());
		double[] n = new double[3];
		double[][] v = new double[3][3];
		Assert.assertTrue(reader.getNextFacet(n, v));
		Assert.assertArrayEquals(new double[] {0, 0, 1}, n, 0);
		// The second vertex of face {0,1,2} is TETRA[1] = (1,0,0).
		Assert.assertArrayEquals(new double[] {1, 0, 0}, v[1], 0);
		// "single" has one facet, so a second read returns false.
		Assert.assertFalse(reader.getNextFacet(n, v));
	}

	@Test
	public void binaryTetraIsReadAndRepeatedFacetsCounted() throws Exception {
		// The fifth face repeats FACES[1].
		int[][] faces = { FACES[0], FACES[1], FACES[2], FACES[3], FACES[1] };
		// The file holds an 80-byte header and a 4-byte count, then 50 bytes per facet: 12 floats
		// and a 2-byte attribute. For 5 facets that is 334 bytes.
		ByteBuffer bb = ByteBuffer.allocate(84 + 50 * faces.length).order(ByteOrder.LITTLE_ENDIAN);
		// The name fills the start of the header, and the rest stays zero.
		bb.put("tetra".getBytes());
		bb.position(80);
		bb.putInt(faces.length);
		for (int[] face : faces) {
			bb.putFloat(0).putFloat(0).putFloat(1);
			for (int i : face)
				bb.putFloat(TETRA[i][0]).putFloat(TETRA[i][1]).putFloat(TETRA[i][2]);
			bb.putShort((short)0);
		}
		File f = _tmp.newFile("tetra.stl");
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(bb.array());
		}
		STLFileReader reader = new STLFileReader(f);
		Assert.assertEquals(1, reader.getNumOfObjects());
		Assert.assertEquals("tetra", reader.getObjectNames()[0]);

		LinkedTriaSurface lts = new LinkedTriaSurface();
		LTSImportInfo info = new LTSImportInfo();
		Assert.assertTrue(GeometryImport.read_linked_tria_from_stl_file(reader, lts, info, null));
		Assert.assertEquals(4, lts._vlist.size());
		// Of 5 facets, the duplicate is dropped, leaving the 4 faces and 6 edges of a tetrahedron.
		Assert.assertEquals(6, lts._elist.size());
		Assert.assertEquals(4, lts._flist.size());
		Assert.assertEquals(5, info.number_of_original_faces);
		Assert.assertEquals(1, info.number_of_triangles_defined_twice);
	}

	/**
	 * Java3D needs a display even for scene objects, so this is skipped without one.
	 */
	@Test
	public void exportedSurfaceImportsAgain() throws Exception {
		// Without a display the test is skipped, not failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		DMSurface dms = new DMSurface();
		try (FileInputStream is = new FileInputStream("resources/testdata/ydm_testsphere1.ydm")) {
			Assert.assertTrue(new DMLoader().load(dms, is));
		}
		Shape3D[] shapes = { new Shape3D(LTSConverter.lts_to_ita(dms, null)) };
		File bin = _tmp.newFile("s_bin.stl");
		File asc = _tmp.newFile("s_asc.stl");
		GeometryExport.write_indexed_tria_to_bin_stl_file(bin.getPath(), shapes, null, false, null);
		GeometryExport.write_indexed_tria_to_asc_stl_file(asc.getPath(), new String[] {"s"}, shapes, null, false, null);
		for (File f : new File[] {bin, asc}) {
			LinkedTriaSurface lts = new LinkedTriaSurface();
			Assert.assertTrue(GeometryImport.read_linked_tria_from_stl_file(new STLFileReader(f), lts, null, null));
			// Both formats must give the same counts. With E = 3F/2 = 480, V - E + F = 162 - 480 +
			// 320 = 2, as for a closed sphere.
			Assert.assertEquals(f.getName(), 162, lts._vlist.size());
			Assert.assertEquals(f.getName(), 320, lts._flist.size());
			Assert.assertTrue(lts.is_closed());
		}
	}
}
