/*
 * Plugs XmlQuotationWriter into StAX2 output as its escaping writer, wrapping either a Writer or
 * an OutputStream with the given encoding.
 */
package net.obsavex.idata.xml;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.codehaus.stax2.io.EscapingWriterFactory;

import system.qizx.xdm.XmlQuotationWriter;

public class XmlQuotationEscapingFactory implements EscapingWriterFactory
{
	@Override
	public Writer createEscapingWriterFor(Writer out, String enc) throws UnsupportedEncodingException {
		return new XmlQuotationWriter(out, enc);
	}

	@Override
	public Writer createEscapingWriterFor(OutputStream out, String enc) throws UnsupportedEncodingException {
		return new XmlQuotationWriter(out, enc);
	}
	
}
