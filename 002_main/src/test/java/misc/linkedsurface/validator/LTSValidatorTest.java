/*
 * Loads the sphere test file with DMLoader, runs LTSValidator on it and checks the resulting
 * LTSInfo.
 */
package misc.linkedsurface.validator;

import java.io.FileInputStream;

import org.junit.Assert;
import org.junit.Test;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.loader.DMLoader;

/**
 * The editor's Tools > Validate LTS figures for a closed, consistently wound sphere.
 */
public class LTSValidatorTest {

	@Test
	public void closedSphereIsValidWithMeansInRange() throws Exception {
		DMSurface dms = new DMSurface();
		// The relative path needs the project directory as the working directory, and
		// try-with-resources closes the stream.
		try (FileInputStream is = new FileInputStream("resources/testdata/ydm_testsphere1.ydm")) {
			Assert.assertTrue(new DMLoader().load(dms, is));
		}
		LTSInfo info = LTSValidator.validate(dms);
		Assert.assertTrue(info.is_valid());
		Assert.assertEquals(1, info._connected_parts);
		Assert.assertTrue(info._oriented);
		// Both sizes are non-negative, so a sum of 0 means that both edge lists are empty.
		Assert.assertEquals(0, info._ltwo_edges.size() + info._gtwo_edges.size());
		// each mean lies between its minimum and maximum
		Assert.assertTrue(info._mean_normal_angle >= info._min_normal_angle && info._mean_normal_angle <= info._max_normal_angle);
		Assert.assertTrue(info._mean_tria_angle >= info._min_tria_angle && info._mean_tria_angle <= info._max_tria_angle);
		Assert.assertTrue(info.get_description(false).contains("sphere"));
	}
}
