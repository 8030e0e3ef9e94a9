/*
 * Supplies SVG path data for named icons through one shared instance. getIconPath looks the name
 * up in a map. On a miss it parses /images/svg/<name>.svg from the classpath and caches the d
 * attribute of the first path element whose id is icon_path.
 */
package com.galvovex.cloudplatform.client.common.svgicon;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SVGIconManager {

	private static final SVGIconManager instance = new SVGIconManager();

	public static SVGIconManager getInstance() {
		return instance;
	}

	private Map<String, String> namePathMap = new HashMap<>();//icon_path

	private String loadPath(String key) {
		String pathValue = null;
		try {
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			// Answers every external entity or DTD lookup with empty input, so parsing never
			// fetches declared DTDs.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
					return new InputSource(new StringReader(""));
				}
			});
			InputSource inputSource = new InputSource(getClass().getResourceAsStream("/images/svg/" + key + ".svg"));
			Document doc = builder.parse(inputSource);

			NodeList pathElements = doc.getElementsByTagName("path");
			int len = pathElements.getLength();
			for (int i = 0; i < len; i++) {
				Element pathElement = (Element) pathElements.item(i);
				if ("icon_path".equals(pathElement.getAttribute("id"))) {
					pathValue = pathElement.getAttribute("d");
					break;
				}
			}

		} catch(Exception e) {
			// A missing resource or a parse failure is printed and leaves null as the result.
			e.printStackTrace();
		}
		return pathValue;
	}

	public String getIconPath(String name) {
		String path = namePathMap.get(name);
		// A null result is cached too, but get still returns null for it, so the file is parsed
		// again on every later call.
		if (path == null) {
			path = loadPath(name);
			namePathMap.put(name, path);
		}
		return path;
	}
}
