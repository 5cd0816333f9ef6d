/*
 * Checks that remove in MyParentContainer keeps the remaining elements in order and returns false
 * for an absent element. It also checks that deleting one of two faces that share an edge leaves
 * the surviving face, edges and vertices linked in the surface's lists.
 */
package misc.linkedsurface.storage;

import javax.vecmath.Point3d;

import org.junit.Assert;
import org.junit.Test;

import misc.linkedsurface.LinkedTriaSurface;

public class MyParentContainerTest {

	@Test
	public void removeTakesOutTheMatchingElement() {
		MyParentContainer<String> mpc = new MyParentContainer<String>(String.class);
		mpc.add("A");
		mpc.add("B");
		mpc.add("C");
		// Removing the head shifts the rest down, so B moves to index 0 and C to index 1.
		Assert.assertTrue(mpc.remove("A"));
		Assert.assertEquals(2, mpc.size());
		Assert.assertEquals("B", mpc.get(0));
		Assert.assertEquals("C", mpc.get(1));
		Assert.assertTrue(mpc.remove("C"));
		Assert.assertEquals(1, mpc.size());
		Assert.assertEquals("B", mpc.get(0));
		Assert.assertFalse(mpc.remove("X"));
	}

	@Test
	public void deletingAFaceKeepsTheNeighboursLinks() {
		// two faces sharing the edge p0-p1; deleting one must leave the other in all parent lists
		LinkedTriaSurface lts = new LinkedTriaSurface();
		LinkedTriaSurface.LinkedVert p0 = lts.add_vert(new Point3d(0, 0, 0));
		LinkedTriaSurface.LinkedVert p1 = lts.add_vert(new Point3d(1, 0, 0));
		LinkedTriaSurface.LinkedVert p2 = lts.add_vert(new Point3d(0, 1, 0));
		LinkedTriaSurface.LinkedVert p3 = lts.add_vert(new Point3d(0, -1, 0));
		LinkedTriaSurface.LinkedTria first = lts.add_face(p0, p1, p2);
		// p1, p0 runs opposite to the first face's p0, p1, so the two faces share that edge.
		LinkedTriaSurface.LinkedTria second = lts.add_face(p1, p0, p3);
		lts.del_face(first);
		// Of 5 edges and 4 vertices, only the second face's 3 edges and 3 vertices remain, so p2
		// goes with the first face.
		Assert.assertEquals(1, lts._flist.size());
		Assert.assertEquals(3, lts._elist.size());
		Assert.assertEquals(3, lts._vlist.size());
		Assert.assertSame(second, p0._fp.get(0));
		Assert.assertEquals(1, p0._fp.size());
		Assert.assertSame(second, second._ab._fp.get(0));
		Assert.assertEquals(2, p0._ep.size());
	}
}
