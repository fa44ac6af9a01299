/*
 * A generic tree element that keeps descriptive fields, such as a namespace string, description,
 * output path and owner, beside the node data of its base class. It also has a helper that parses
 * an XML file or stream into a new document, separate from the element's own tree.
 */
package net.obsavex.idata;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

class CpElement extends XdmElement {

	private static final long serialVersionUID = 1L;
	/**
	 * This is a plain string field, separate from the namespace the element was built with. setUri
	 * changes only this field.
	 */
	private String uri; // namespace
	IQName name;
	private String description;
	private String outpath;
	private String owner;
	private String minial;
	XdmDocument xdmdoc;
	Boolean testResult;
	private String number; // 编号

	public CpElement(String prefix, String localName, String namespaceURI,
		XdmDocument ownerDoc)
	{
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * Returns the element's own qualified name from the base class, not the name field declared
	 * here.
	 */
	public IQName getLabel() {
		return this.getName();
	}

	public Boolean getTestResult() {
		return testResult;
	}

	public String getOutpath() {
		return outpath;
	}

	public void setOutpath(String outpath) {
		this.outpath = outpath;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getMinial() {
		return minial;
	}

	public void setMinial(String minial) {
		this.minial = minial;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Reads from the given stream when there is one and otherwise opens fileName. The
	 * try-with-resources resource is null when the caller passes a stream, so only a stream this
	 * method opened is closed here.
	 */
	XdmDocument open(String fileName, InputStream is) {
		XdmDocument document = new XdmDocument();

		try (InputStream file = is == null ? new FileInputStream(fileName) : null) {
			document.load(is == null ? file : is);
			// The root element's local name is printed to standard output after a successful load.
			String value = document.getDocumentElement().getLocalName().intern();
			System.out.println(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}
		return document;
	}

	/**
	 * Every element of this class returns the same fixed image key.
	 */
	@Override
	public String getImageKey() {
		return "IMG_OBJ_FOLDER";
	}

}
