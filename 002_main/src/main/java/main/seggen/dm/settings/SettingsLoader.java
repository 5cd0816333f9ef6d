package main.seggen.dm.settings;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import main.seggen.dm.IDMComponent;

/**
 * Reads a component configuration written by SettingsSaver: each component is created from its
 * class name (public no-argument constructor) and set up with initFromString.
 */
public class SettingsLoader {

	/**
	 * The stream is closed afterwards. Throws if the file is no configuration or a class cannot be
	 * created.
	 */
	public static ComponentData[] loadSettings(InputStream is) throws Exception {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			doc = dbf.newDocumentBuilder().parse(is);
		} finally {
			is.close();
		}
		Element root = doc.getDocumentElement();
		if (!SettingsSaver.TAG_CONFIG.equals(root.getTagName()))
			throw new Exception("not a dm configuration: <" + root.getTagName() + ">");
		NodeList nodes = root.getElementsByTagName(SettingsSaver.TAG_COMPONENT);
		ComponentData[] ret = new ComponentData[nodes.getLength()];
		for (int i = 0; i < ret.length; i++) {
			Element e = (Element)nodes.item(i);
			Class<?> c = Class.forName(e.getAttribute(SettingsSaver.ATTRIB_CLASS));
			IDMComponent comp = (IDMComponent)c.getDeclaredConstructor().newInstance();
			comp.initFromString(e.getTextContent().trim());
			ret[i] = new ComponentData(comp, Boolean.parseBoolean(e.getAttribute(SettingsSaver.ATTRIB_ENABLED)));
		}
		return ret;
	}
}
