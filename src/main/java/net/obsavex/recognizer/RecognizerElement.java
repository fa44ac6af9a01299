/*
 * Builds a node tree from a recognizer configuration XML file using a Woodstox streaming reader.
 * parse walks the events and turns each start tag into a node via createElement. It attaches each
 * node to the node on top of a stack and returns the tree wrapped in a RecognizerDocument. The
 * recognizer tag maps to this instance, so its attributes and children land here. getVariations
 * and hasLabelOrValidation read those children, so they belong after parse.
 */
package net.obsavex.recognizer;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.obsavex.xbrl.core.conformance.AbstractElement;
import net.obsavex.xbrl.core.conformance.AbstractNode;
import net.obsavex.xbrl.core.conformance.AssertionTests;
import net.obsavex.xbrl.core.conformance.CommonElement;
import net.obsavex.xbrl.core.conformance.InstanceFile;
import net.obsavex.xbrl.core.conformance.LinkbaseFile;
import net.obsavex.xbrl.core.conformance.SchemaFile;
import net.obsavex.xbrl.core.conformance.TestCase;
import net.obsavex.xbrl.core.conformance.TestCaseDocument;
import net.obsavex.xbrl.core.conformance.TextNode;

class RecognizerElement extends AbstractElement {
	private String uri;

	private String name;

	private String description;

	private String outpath;

	private String owner;

	/**
	 * Cached on the first getVariations call; children added afterwards are not picked up.
	 */
	private List<RecVariation> variations;	
	
	/**
	 * Keeps only direct RecVariation children, in document order; with no children it caches and
	 * returns an empty list.
	 */
	List<RecVariation> getVariations() {
		if(variations==null) {
			variations = new ArrayList<>();
			if(children!=null) {
				for(AbstractNode an : children) {
					if(an instanceof RecVariation) {
						variations.add((RecVariation)an);
					}
				}
			}
		}
		return variations;
	}
	
	@Override
	protected void setAttribute(String namespaceURI, String prefix,
			String localName, String value) {
		if (localName.equals("uri")) {
			uri = value;
		} else if ("name".equals(localName)) {
			name = value;
		} else if ("description".equals(localName)) {
			description = value;
		} else if ("outpath".equals(localName)) {
			outpath = value;
		} else if ("owner".equals(localName)) {
			owner = value;
		} else if ("minimal".equals(localName)) {
			// ignored attribute
		} else {
			super.setAttribute(namespaceURI, prefix, localName, value);
		}
	}

	/**
	 * Maps a tag's local name to a node type, ignoring its namespace; xsd and schema both yield
	 * SchemaFile, and unrecognized tags become a CommonElement that keeps name and namespace.
	 */
	private AbstractElement createElement(XMLStreamReader reader) {
		String localName = reader.getLocalName();
		if ("testcase".equals(localName)) {
			return new TestCase();
		} else if ("recognizer".equals(localName)) {
			// Returning this makes the recognizer element itself the parsed node, so parse fills
			// in its attributes and children.
			return this;
		} else if ("filter".equals(localName)) {
			return new TestFilter();
		}else if ("variation".equals(localName)) {
			return new RecVariation();
		} else if ("data".equals(localName)) {
			return new FileNameRules();
		} else if ("xsd".equals(localName)) {
			return new SchemaFile();
		} else if ("inputFile".equals(localName)) {
			return new FileNameRule();
		} else if ("outputFile".equals(localName)) {
			return new OutputFile();
		} else if ("instance".equals(localName)) {
			return new InstanceFile();
		} else if ("linkbase".equals(localName)) {
			return new LinkbaseFile();
		} else if ("schema".equals(localName)) {
			return new SchemaFile();
		} else if ("result".equals(localName)) {
			return new RecResult();
		} else if ("error".equals(localName)) {
			return new net.obsavex.xbrl.core.conformance.Error();
		} else if ("file".equals(localName)) {
			return new RecFile();
		} else if ("parameter".equals(localName)) {
			return new ExpressionParameter();
		} else if ("output".equals(localName)) {
			return new ParameterReference();
		} else if ("assertionTests".equals(localName)) {
			return new AssertionTests();
		} else if ("negatedLabel".equals(localName)) {
			return new RecNegatedLabel();
		} else if ("validation".equals(localName)) {
			return new RecValidation();
		} else if ("assertion".equals(localName)) {
			return new RecAssertion();
		} else if ("cell-filter".equals(localName)) {
			return new RecCellFilter();
		} else if ("cell-value".equals(localName)) {
			return new RecCellValue();
		} else if ("message".equals(localName)) {
			return new RecMessage();
		} else {
			return new CommonElement(reader.getLocalName(),
					reader.getNamespaceURI());
		}
	}

	TestCaseDocument parse(String fileName, InputStream is) {
		RecognizerDocument doc = new RecognizerDocument(fileName);
		AbstractElement current = doc;
		Stack<AbstractElement> stack = new Stack<>();
		XMLStreamReader reader = null;
		InputStream opened = null;
		try {
			// A caller's stream is rewound so it can be parsed again after an earlier read; if
			// reset throws IOException it is ignored, and reading goes on from the current
			// position.
			if (is != null) {
				try {
					is.reset();
				} catch (IOException e) {
				}
			}
			is = (is == null ? (opened = new FileInputStream(fileName)) : is);
			reader = new WstxInputFactory().createXMLStreamReader(is);
			while (true) {
				int type = reader.next();
				if (type == XMLStreamReader.END_DOCUMENT) {
					reader.close();
					reader = null;
					break;
				}
				switch (type) {
				case XMLStreamReader.START_ELEMENT:
					AbstractElement ae = createElement(reader);
					// current starts as the document, so the top-level element is appended to doc;
					// it is null only after the stack has emptied, and then this becomes the root.
					if (current == null) {
						ae = this;
					}
					if (ae != null) {
						ae.fillAttributes(reader);
						if (current != null)
							current.appendChild(ae);
						else {
							doc.setRootElement(ae);
						}
						current = ae;
						// The stack mirrors open tags; END_ELEMENT pops it and current returns to
						// the parent, e.g. after a variation closes, current is the enclosing
						// element again.
						stack.push(current);
					}
					if (reader.isEndElement() && !stack.isEmpty()) {
						stack.pop();
						current = stack.isEmpty() ? null : stack.peek();
					}
					break;
				case XMLStreamReader.CHARACTERS:
					// Whitespace-only text between tags is dropped; other text is attached to the
					// open element.
					if (!reader.isWhiteSpace()) {
						current.appendChild(new TextNode(
								reader.getText()));
					}
					break;
				case XMLStreamReader.END_ELEMENT:
					if (!stack.isEmpty()) {
						stack.pop();
						current = stack.isEmpty() ? null : stack.peek();
					}
					break;
				}
			}
		} catch (FileNotFoundException ex) {
			throw new IllegalArgumentException("config file: " + fileName, ex);
		} catch (XMLStreamException e) {
			throw new IllegalArgumentException("config file: " + fileName, e);
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
				reader = null;
			}
			if (opened != null) {
				try {
					opened.close();
				} catch (IOException e) {
				}
			}
		}
		return doc;
	}

	@Override
	public List<AbstractNode> getChildren() {
		return children;
	}
	
	boolean hasLabelOrValidation() {
		return containsLabelOrValidation(this);
	}
	
	/**
	 * Depth-first search through all descendants, stopping at the first RecNegatedLabel or
	 * RecValidation; a node without children gives false.
	 */
	private boolean containsLabelOrValidation(AbstractNode an) {
		if(an != null && an.getChildren() != null) {
			for(AbstractNode r : an.getChildren()) {
				if(r instanceof RecNegatedLabel || r instanceof RecValidation)
					return true;
				else {
					if(containsLabelOrValidation(r))
						return true;
				}
			}
		}
		return false;
	}
}
