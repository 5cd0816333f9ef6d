/*
 * Writes a set of dynamic model components with SettingsSaver and reads them back with
 * SettingsLoader. The loaded components must have the same classes, the same enabled flags and the
 * same saveToString text. A second test round-trips a string map through SettingsConverter, with
 * separator characters inside the values.
 */
package main.seggen.dm.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Assert;
import org.junit.Test;

import main.seggen.dm.common.abortCriteria.StepAborter;
import main.seggen.dm.common.forces.BulkGrowingForce;
import main.seggen.dm.common.notifications.CSVStatistics;
import main.seggen.dm.common.surfaceAdjuster.TooLongEdgeAdjuster;

/**
 * Save Forces / Load Forces: a configuration written by SettingsSaver loads back with the same
 * components, options and enabled flags.
 */
public class SettingsSaverTest {

	@Test
	public void savedConfigurationLoadsWithSameValues() throws Exception {
		// The trailing null entry is not expected back: four components load. The CSV path holds
		// ;, =, &, < and >, which must survive being written and read.
		ComponentData[] saved = {
			new ComponentData(new BulkGrowingForce(0.7), true),
			new ComponentData(new StepAborter(12), false),
			new ComponentData(new TooLongEdgeAdjuster(2.5), true),
			new ComponentData(new CSVStatistics("out dir/a;b=c&<d>.csv"), false),
			null,
		};
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SettingsSaver.saveSettings(saved, os);

		ComponentData[] loaded = SettingsLoader.loadSettings(new ByteArrayInputStream(os.toByteArray()));
		Assert.assertEquals(4, loaded.length);
		for (int i = 0; i < loaded.length; i++) {
			Assert.assertSame(saved[i].getComponent().getClass(), loaded[i].getComponent().getClass());
			Assert.assertEquals(saved[i].getEnabled(), loaded[i].getEnabled());
			// saveToString is compared, so every option of a component must come back, not just
			// its class.
			Assert.assertEquals(saved[i].getComponent().saveToString(), loaded[i].getComponent().saveToString());
		}
		Assert.assertEquals(12, ((StepAborter)loaded[1].getComponent()).getMaxStep());
	}

	@Test
	public void converterKeepsSeparatorsInValues() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("version", "1");
		map.put("file", "a;b=c\\d");
		map.put("empty", "");
		// The values carry ;, = and a backslash, and one value is empty; all of them must come
		// back unchanged. An empty string gives an empty map.
		Assert.assertEquals(map, SettingsConverter.stringToMap(SettingsConverter.mapToString(map)));
		Assert.assertTrue(SettingsConverter.stringToMap("").isEmpty());
	}
}
