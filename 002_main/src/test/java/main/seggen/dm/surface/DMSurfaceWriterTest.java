/*
 * Saves .ydm surfaces with DMSurfaceWriter and loads them back with DMLoader. The surface carries
 * labels on vertices, triangles and edges, plus a name and a type. The counts, the label contents
 * and colors, and the label elements' positions must survive the round trip. A second save must
 * give a file identical to the first, and a hand-edited label format must also load. Input without
 * a model tag must be refused.
 */
package main.seggen.dm.surface;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import main.seggen.dm.surface.loader.DMLoader;

import misc.linkedsurface.Label;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

/**
 * Saving and loading .ydm surfaces, as the editor and the surface list do.
 */
public class DMSurfaceWriterTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * try-with-resources closes the stream, and the loader must report success for every file this
	 * test loads.
	 */
	private static DMSurface load(File f) throws Exception {
		DMSurface dms = new DMSurface();
		try (FileInputStream is = new FileInputStream(f)) {
			Assert.assertTrue(new DMLoader().load(dms, is));
		}
		return dms;
	}

	@Test
	public void savedSurfaceLoadsWithSameGeometryAndLabels() throws Exception {
		DMSurface dms = load(new File("resources/testdata/ydm_testsphere1.ydm"));
		// 162 - 480 + 320 = 2, as for a closed surface with no holes.
		Assert.assertEquals(162, dms._vlist.size());
		Assert.assertEquals(480, dms._elist.size());
		Assert.assertEquals(320, dms._flist.size());
		Assert.assertTrue(dms.is_closed());

		LinkedTria lt = dms._flist.iterator().next();
		Label<LinkedVert> vl = new Label<LinkedVert>("top", Color.RED);
		vl.add_element(lt._a);
		vl.add_element(lt._b);
		dms._vert_labels.put(vl.get_id(), vl);
		// This label is given its color as the text "#00ff00", which must load back as
		// Color.GREEN.
		Label<LinkedTria> tl = new Label<LinkedTria>("cap", "#00ff00");
		tl.add_element(lt);
		dms._tria_labels.put(tl.get_id(), tl);
		Label<LinkedEdge> el = new Label<LinkedEdge>("rim", Color.BLUE);
		el.add_element(lt._ab);
		dms._edge_labels.put(el.get_id(), el);
		dms._name = "ball";
		dms._type = "test";

		File f1 = _tmp.newFile("a.ydm");
		new DMSurfaceWriter(dms, f1).write_data();
		DMSurface back = load(f1);

		Assert.assertEquals("ball", back._name);
		Assert.assertEquals("test", back._type);
		Assert.assertEquals(162, back._vlist.size());
		Assert.assertEquals(480, back._elist.size());
		Assert.assertEquals(320, back._flist.size());
		Assert.assertEquals(2, back._vert_labels.get("top").size());
		Assert.assertEquals(Color.GREEN, back._tria_labels.get("cap").get_color());
		LinkedTria lt_back = back._tria_labels.get("cap").get_elements_iterator().next();
		// The loaded surface has new objects, so label elements are matched by vertex positions.
		Assert.assertEquals(lt._c._p, lt_back._c._p);
		LinkedEdge le_back = back._edge_labels.get("rim").get_elements_iterator().next();
		Assert.assertEquals(lt._ab._a._p, le_back._a._p);
		Assert.assertEquals(Color.BLUE, back._edge_labels.get("rim").get_color());

		// labels written by hand as "0;4", without the spaces the writer puts around ';'
		File f3 = _tmp.newFile("c.ydm");
		// Only the spaces around ';' are removed; the rest of the file is kept.
		Files.write(f3.toPath(), new String(Files.readAllBytes(f1.toPath())).replace(" ; ", ";").getBytes());
		Assert.assertEquals(2, load(f3)._vert_labels.get("top").size());

		// a second save of the loaded surface gives the same file
		File f2 = _tmp.newFile("b.ydm");
		new DMSurfaceWriter(back, f2).write_data();
		// The two files must match byte for byte, so writing must not depend on which surface
		// object, new or loaded, is saved.
		Assert.assertEquals(new String(Files.readAllBytes(f1.toPath())), new String(Files.readAllBytes(f2.toPath())));
	}

	@Test
	public void fileWithoutModelTagIsRefused() {
		DMSurface dms = new DMSurface();
		Assert.assertFalse(new DMLoader().load(dms, new ByteArrayInputStream("<surface>\n</surface>\n".getBytes())));
		// The refused load must also leave the surface without vertices.
		Assert.assertEquals(0, dms._vlist.size());
		// a plain text file holds no tag at all
		Assert.assertFalse(new DMLoader().load(dms, new ByteArrayInputStream("some notes\nno tags\n".getBytes())));
	}
}
