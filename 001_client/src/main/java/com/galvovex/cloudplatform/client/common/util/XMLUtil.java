/*
 * Static DOM helpers for reading and writing XML. They find direct child elements by tag, read
 * attributes as numbers or booleans (including space-separated lists) and write them back in the
 * same format. XPath queries share one XPath object and take turns on the class lock. Loading
 * strips a byte-order mark, disables external entities and XInclude, and then hands the input to a
 * DocumentBuilder; saving writes an indented document through a Transformer.
 */
package com.galvovex.cloudplatform.client.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {

	/**
	 * Shared by both XPath methods, which are static synchronized, so only one thread evaluates
	 * with it at a time.
	 */
	private static final XPath xpathInstance;
	static {
		XPathFactory xPathfactory = XPathFactory.newInstance();
		xpathInstance = xPathfactory.newXPath();
	}

	/**
	 * Looks only at direct children, unlike Element.getElementsByTagName, which searches all
	 * descendants. Matches the full node name including any prefix, and returns an empty array
	 * when nothing matches.
	 */
	public static Element[] getElementsByTagName(Element element, String tagName) {
		ArrayList<Element> eleList = new ArrayList<Element>();
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				if (tagName.equals(n.getNodeName())) {
					eleList.add((Element) n);
				}
			}
		}
		return eleList.toArray(new Element[eleList.size()]);
	}

	public static Element getSingleElementByTagName(Element element, String tagName) {
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				if (tagName.equals(n.getNodeName())) {
					return (Element) n;
				}
			}
		}
		return null;
	}

	/**
	 * getAttribute returns an empty string for a missing attribute, so a missing and an empty
	 * attribute both give null. Tokens are split on single spaces: "1.5 2 3" gives {1.5, 2.0,
	 * 3.0}, while two adjacent spaces yield an empty token that makes Float.parseFloat throw
	 * NumberFormatException.
	 */
	public static float[] parseFloatValueArray(Element element, String attrName) {
		String valueStr = element.getAttribute(attrName);
		if (!"".equals(valueStr)) {
			String[] valueStrArray = valueStr.split(" ");
			float[] values = new float[valueStrArray.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = Float.parseFloat(valueStrArray[i]);
			}
			return values;
		} else {
			return null;
		}
	}

	/**
	 * A missing or empty attribute gives defaultValue; a non-numeric value throws
	 * NumberFormatException instead of falling back.
	 */
	public static float parseFloatValue(Element element, String attrName, float defaultValue) {
		String valueStr = element.getAttribute(attrName);
		if (!"".equals(valueStr)) {
			return Float.parseFloat(valueStr);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Only the exact token "1" is true, so "1 0 true" gives {true, false, false}.
	 */
	public static boolean[] parseBooleanValueArray(Element element, String attrName) {
		String valueStr = element.getAttribute(attrName);
		if (!"".equals(valueStr)) {
			String[] valueStrArray = valueStr.split(" ");
			boolean[] values = new boolean[valueStrArray.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = "1".equals(valueStrArray[i]);
			}
			return values;
		} else {
			return null;
		}
	}

	public static boolean parseBooleanValue(Element element, String attrName, boolean defaultValue) {
		String valueStr = element.getAttribute(attrName);
		if (!"".equals(valueStr)) {
			// "1", and "true" in any case, are true; any other non-empty value, such as "0" or
			// "yes", is false.
			return valueStr.equals("1") || valueStr.equalsIgnoreCase("true");
		} else {
			return defaultValue;
		}
	}

	public static int parseIntValue(Element element, String attrName, int defaultValue) {
		String valueStr = element.getAttribute(attrName);
		if (!"".equals(valueStr)) {
			return Integer.parseInt(valueStr);
		} else {
			return defaultValue;
		}
	}

	public static int[] parseIntValueArray(Element element, String attrName) {
		String valueStr = element.getAttribute(attrName);
		if (!"".equals(valueStr)) {
			String[] valueStrArray = valueStr.split(" ");
			int[] values = new int[valueStrArray.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(valueStrArray[i]);
			}
			return values;
		} else {
			return null;
		}
	}

	/**
	 * Writes the format that parseFloatValueArray reads: {1.5f, 2f} becomes "1.5 2.0". An empty
	 * array writes an empty string, which reads back as null.
	 */
	public static void setAttribute(Element ele, String attName, float[] floatValueArray) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < floatValueArray.length; i++) {
			sb.append(floatValueArray[i]);
			if (i < floatValueArray.length - 1) {
				sb.append(' ');
			}
		}
		ele.setAttribute(attName, sb.toString());
	}

	public static void setAttribute(Element ele, String attName, float floatValue) {
		ele.setAttribute(attName, String.valueOf(floatValue));
	}

	public static void setAttribute(Element ele, String attName, int intValue) {
		ele.setAttribute(attName, String.valueOf(intValue));
	}

	public static void setAttribute(Element ele, String attName, int[] intValueArray) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < intValueArray.length; i++) {
			sb.append(intValueArray[i]);
			if (i < intValueArray.length - 1) {
				sb.append(' ');
			}
		}
		ele.setAttribute(attName, sb.toString());
	}

	/**
	 * null is stored as an empty string, which the parse methods treat the same as a missing
	 * attribute.
	 */
	public static void setAttribute(Element ele, String attName, String strValue) {
		ele.setAttribute(attName, strValue == null ? "" : strValue);
	}

	public static void setAttribute(Element ele, String attName, boolean booleanValue) {
		ele.setAttribute(attName, booleanValue ? "1" : "0");
	}

	public static void setAttribute(Element ele, String attName, boolean[] booleanValueArray) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < booleanValueArray.length; i++) {
			sb.append(booleanValueArray[i] ? '1' : '0');
			if (i < booleanValueArray.length - 1) {
				sb.append(' ');
			}
		}
		ele.setAttribute(attName, sb.toString());
	}

	public static void setAttributeT_F(Element ele, String attName, boolean booleanValue) {		//将布尔值写入xml
		ele.setAttribute(attName, booleanValue ? "true" : "false");
	}

	/**
	 * Only parseBooleanValue reads this "true"/"false" form as written; parseBooleanValueArray
	 * takes every such token as false.
	 */
	public static void setAttributeT_F(Element ele, String attName, boolean[] booleanValueArray) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < booleanValueArray.length; i++) {
			sb.append(booleanValueArray[i] ? "true" : "false");
			if (i < booleanValueArray.length - 1) {
				sb.append(' ');
			}
		}
		ele.setAttribute(attName, sb.toString());
	}

	/**
	 * Nodes are copied out first because lists such as those from getElementsByTagName are live
	 * and shrink as nodes are removed, so removing by index in place would skip every other node.
	 * A node without a parent throws NullPointerException.
	 */
	public static void removeNodesFromParent(NodeList nodeList) {
		int len = nodeList.getLength();
		ArrayList<Node> tempNodeList = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			tempNodeList.add(nodeList.item(i));
		}
		for (int i = 0; i < tempNodeList.size(); i++) {
			Node node = tempNodeList.get(i);
			node.getParentNode().removeChild(node);
		}
	}

	public static synchronized Element getSingleElementByXPath(Element element, String xpath) {
		try {
			// NODE yields the first match in document order, or null when there is none. An
			// expression that selects an attribute or text node throws ClassCastException at the
			// cast, and a malformed expression is printed and gives null.
			return (Element) xpathInstance.evaluate(xpath, element, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same lock and error handling as above, but a malformed expression gives an empty
	 * array rather than null.
	 */
	public static synchronized Element[] getElementsByXPath(Element element, String xpath) {
		try {
			NodeList nl = (NodeList) xpathInstance.evaluate(xpath, element, XPathConstants.NODESET);
			Element[] eles = new Element[nl.getLength()];
			for (int i = 0; i < nl.getLength(); i++) {
				eles[i] = (Element) nl.item(i);
			}
			return eles;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return new Element[0];
		}
	}

	public static Document loadXMLDocument(InputSource inputSource, boolean dtdValidating)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		// Disabling external general and parameter entities and XInclude stops the parser from
		// pulling in outside content; setFeature throws ParserConfigurationException if the
		// factory does not support a feature.
		fact.setValidating(dtdValidating);
		fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		fact.setXIncludeAware(false);
		fact.setExpandEntityReferences(false);
		DocumentBuilder builder = fact.newDocumentBuilder();
		// When not validating, every external entity including the DTD resolves to empty input, so
		// no DTD is fetched; a validating parse keeps default resolution so the DTD can be loaded.
		if (!dtdValidating) {
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String pid, String sid) throws SAXException {
					return new InputSource(new StringReader(""));
				}
			});
		}
		Document doc = builder.parse(inputSource);
		return doc;
	}

	public static Document loadXMLDocument(Reader reader)
			throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {		//从Reader中读取xml文档
		return loadXMLDocument(reader, false);
	}

	public static Document loadXMLDocument(Reader reader, boolean dtdValidating)
			throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {
		BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		InputSource inputSource = new InputSource(br);
		return loadXMLDocument(inputSource, dtdValidating);
	}

	public static Document loadXMLDocument(InputStream xmlDocInputStream, String docEncoding, boolean dtdValidating)
			throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {
		BufferedInputStream bis = null;
		if ( xmlDocInputStream instanceof BufferedInputStream ) {
			bis = (BufferedInputStream) xmlDocInputStream;
		} else {
			bis = new BufferedInputStream( xmlDocInputStream );
		}

		//检测BOM的字节数
		int n = 0;
		// mark(4) lets reset() give back the four peeked bytes. A stream shorter than four bytes
		// yields -1 for the missing ones, which matches no mark, so n stays 0.
		bis.mark( 4 );
		int b1 = bis.read();
		int b2 = bis.read();
		int b3 = bis.read();
		int b4 = bis.read();
		// The 4-byte UTF-32 marks are tested before the 2-byte UTF-16 ones because FF FE 00 00
		// also starts with FF FE. For example, bytes EF BB BF 3C set n to 3, and parsing starts at
		// '<'.
		if ( b1 == 0xFF && b2 == 0xFE && b3 == 0x00 && b4 == 0x00 || b1 == 0x00 && b2 == 0x00 && b3 == 0xFE
				&& b4 == 0xFF ) {
			n = 4;
		} else if ( b1 == 0xFF && b2 == 0xFE || b1 == 0xFE && b2 == 0xFF ) {
			n = 2;
		} else if ( b1 == 0xEF && b2 == 0xBB && b3 == 0xBF ) {
			n = 3;
		}
		bis.reset();
		//跳过BOM
		for ( int i = 0; i < n; i++ ) {
			bis.read();
		}

		// With no docEncoding, the parser works out the encoding from the remaining bytes;
		// otherwise they are decoded with the named charset, and an unknown name throws
		// UnsupportedEncodingException.
		InputSource inputSource = docEncoding == null ? new InputSource( bis )
				: new InputSource( new InputStreamReader( bis, docEncoding ) );    //读取文件的时候选择一种编码体制
		return loadXMLDocument( inputSource, dtdValidating );
	}

	public static Document loadXMLDocument(InputStream xmlDocInputStream)
			throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {
		return loadXMLDocument(xmlDocInputStream, null, false);
	}

	public static Document loadXMLDocument(InputStream xmlDocInputStream, String encoding)
			throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {
		return loadXMLDocument(xmlDocInputStream, encoding, false);
	}

	public static Document loadXMLDocument(InputStream xmlDocInputStream, boolean dtdValidating)
			throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {
		return loadXMLDocument(xmlDocInputStream, null, dtdValidating);
	}

	public static void saveXMLDocument(Document doc, OutputStream xmlDocOutputStream, String docEncoding,
			boolean outputXmlDeclaration) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, docEncoding);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// "yes" when outputXmlDeclaration is false drops the XML declaration line from the output.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, outputXmlDeclaration ? "no" : "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(xmlDocOutputStream));
	}

	/**
	 * Returns the direct child elements in document order, skipping text, comments and other
	 * non-element nodes, or an empty list if there are none.
	 */
	public static ArrayList<Element> getChildElement(Element e) {
		NodeList children = e.getChildNodes();
		ArrayList<Element> list = new ArrayList<>();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				list.add((Element) node);
			}
		}
		return list;
	}

	public static Element createChildElement(Element element, String childElementName) {
		// The child is created by the parent's owner document, as appendChild requires, and is
		// added as the last child.
		Element childElement = element.getOwnerDocument().createElement(childElementName);
		element.appendChild(childElement);
		return childElement;
	}

	public static Document createDocument() {
		try {
			// Returns a new empty document, or null if the parser factory cannot be configured.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
	}

}
