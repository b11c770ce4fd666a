/*
 * Turns XML text, files or URLs into AltNode trees through a SAX handler and writes trees back as
 * indented XML text. The handler keeps three stacks in step for the accepted elements that are
 * still open: the node, its text so far and its element path. A depth counter tracks the rejected
 * subtrees. Schema validation is a separate path that gathers every complaint instead of stopping
 * at the first.
 */
package com.torrazo.utilities.altNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML into AltNode trees (attributes become ATTRIBUTE children, element text the value)
 * and writes them back.
 */
public class AltNodeXML {
	/** Decides, by element path such as "/session/instance", which elements are read. */
	public interface IAltNodeXMLFilter {
		boolean accept(String path);
	}

	public static AltNode xmlFromString(String xml) throws Exception {
		return parse(new InputSource(new StringReader(xml)), null);
	}

	/** Reads a file, or a URL when the text is one (e.g. file:/..., http://...). */
	public static AltNode xmlFromFileOrURL(String fileOrUrl) throws Exception {
		// A scheme needs two or more characters before ":/", so "C:/x.xml" is read as a file and
		// "file:/tmp/a.xml" as a URL. An existing file with a URL-like name is still read as a
		// file.
		boolean isUrl = fileOrUrl.matches("[a-zA-Z][a-zA-Z0-9+.-]+:/.*") && !new File(fileOrUrl).exists();
		try (InputStream in = isUrl ? new URL(fileOrUrl).openStream() : new FileInputStream(fileOrUrl)) {
			return xmlFromInputStream(in, fileOrUrl, null);
		}
	}

	/** name labels the source in parse errors; elements the filter rejects are skipped whole. */
	public static AltNode xmlFromInputStream(InputStream in, String name, IAltNodeXMLFilter filter) throws Exception {
		InputSource source = new InputSource(in);
		source.setSystemId(name);
		return parse(source, filter);
	}

	private static AltNode parse(InputSource source, final IAltNodeXMLFilter filter) throws Exception {
		final Deque<AltNode> nodes = new ArrayDeque<AltNode>();
		final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		final Deque<String> paths = new ArrayDeque<String>();
		// A one-element array lets the anonymous handler set the root. It stays null when the
		// filter rejects the top element.
		final AltNode[] root = new AltNode[1];
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External entities and external DTDs are not loaded, so only the given source is read.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.newSAXParser().parse(source, new DefaultHandler() {
			int skipping;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Paths are built from the enclosing accepted element, for example "/session" and
				// then "/session/instance".
				String path = (paths.isEmpty() ? "" : paths.peek()) + "/" + qName;
				// Inside a rejected subtree the filter is not asked again. The counter only rises
				// with depth so that each end tag there undoes one start tag.
				if (skipping > 0 || (filter != null && !filter.accept(path))) {
					skipping++;
					return;
				}
				AltNode node = new AltNode(qName, null, AltNode.ELEMENT);
				for (int i = 0; i < attributes.getLength(); i++)
					node.addChild(new AltNode(attributes.getQName(i), attributes.getValue(i), AltNode.ATTRIBUTE));
				if (nodes.isEmpty())
					root[0] = node;
				else
					nodes.peek().addChild(node);
				nodes.push(node);
				texts.push(new StringBuilder());
				paths.push(path);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (skipping > 0) {
					skipping--;
					return;
				}
				// All text chunks of the element are joined and trimmed, including those between
				// its children. So "<a> x <b/> y </a>" gives "x  y", and text that is only
				// whitespace gives null.
				String text = texts.pop().toString().trim();
				nodes.pop().setValue(text.isEmpty() ? null : text);
				paths.pop();
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// Text is recorded only while inside an accepted element.
				if (skipping == 0 && !texts.isEmpty())
					texts.peek().append(ch, start, length);
			}
		});
		return root[0];
	}

	public static String toXmlString(AltNode node) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		write(node, "", sb);
		return sb.toString();
	}

	/**
	 * Attributes go into the start tag first. Other children are written after it, each nested two
	 * more spaces.
	 */
	private static void write(AltNode node, String indent, StringBuilder sb) {
		if (node.getType() == AltNode.COMMENT) {
			sb.append(indent).append("<!-- ").append(node.getValue()).append(" -->\n");
			return;
		}
		sb.append(indent).append('<').append(node.getKey());
		List<AltNode> content = new ArrayList<AltNode>();
		for (AltNode c : node.children) {
			if (c.getType() == AltNode.ATTRIBUTE)
				sb.append(' ').append(c.getKey()).append("=\"").append(escape(c.getValue())).append('"');
			else
				content.add(c);
		}
		String value = node.getValue();
		// An element with no child elements or comments is written on one line, or as an empty tag
		// when it has no value.
		if (content.isEmpty()) {
			sb.append(value == null ? "/>\n" : ">" + escape(value) + "</" + node.getKey() + ">\n");
			return;
		}
		sb.append(">\n");
		// The value is written before the children, whatever its place was in the source.
		if (value != null)
			sb.append(indent).append("  ").append(escape(value)).append('\n');
		for (AltNode c : content)
			write(c, indent + "  ", sb);
		sb.append(indent).append("</").append(node.getKey()).append(">\n");
	}

	private static String escape(String s) {
		// "&" is replaced first so that the entities added later are not escaped twice. A null
		// value is written as "null".
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The schema's complaints about the XML, or null when it is valid. */
	public static String[] validateXmlAgainstSchema(String xml, String schema) throws Exception {
		final List<String> errors = new ArrayList<String>();
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new StreamSource(new StringReader(schema))).newValidator();
		validator.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
				errors.add(message(e));
			}

			public void error(SAXParseException e) {
				errors.add(message(e));
			}

			// Rethrowing a fatal error ends validation, and the catch below drops it because it is
			// already in the list.
			public void fatalError(SAXParseException e) throws SAXException {
				errors.add(message(e));
				throw e;
			}
		});
		try {
			validator.validate(new StreamSource(new StringReader(xml)));
		} catch (SAXParseException e) {
			// already recorded by the handler
		}
		// No complaints gives null, not an empty array.
		return errors.isEmpty() ? null : errors.toArray(new String[errors.size()]);
	}

	private static String message(SAXParseException e) {
		return "line " + e.getLineNumber() + ": " + e.getMessage();
	}
}
