package main.seggen.dm.settings;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a component configuration as XML, one element per component:
 * <pre>
 * &lt;dmconfig&gt;
 *   &lt;component class="main.seggen.dm.common.forces.BulkGrowingForce" enabled="true"&gt;scale=0.3;version=1&lt;/component&gt;
 * &lt;/dmconfig&gt;
 * </pre>
 * The text of a component element is the string of its saveToString. SettingsLoader reads it.
 */
public class SettingsSaver {
	public static final String TAG_CONFIG = "dmconfig";
	public static final String TAG_COMPONENT = "component";
	public static final String ATTRIB_CLASS = "class";
	public static final String ATTRIB_ENABLED = "enabled";

	/**
	 * Null entries are skipped. The stream is closed afterwards.
	 */
	public static void saveSettings(ComponentData[] components, OutputStream os) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(TAG_CONFIG);
		doc.appendChild(root);
		for (ComponentData cd : components) {
			if (cd == null)
				continue;
			Element e = doc.createElement(TAG_COMPONENT);
			e.setAttribute(ATTRIB_CLASS, cd.getComponent().getClass().getName());
			e.setAttribute(ATTRIB_ENABLED, Boolean.toString(cd.getEnabled()));
			e.setTextContent(cd.getComponent().saveToString());
			root.appendChild(e);
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		try {
			t.transform(new DOMSource(doc), new StreamResult(os));
		} finally {
			os.close();
		}
	}
}
