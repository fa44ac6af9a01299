/*
 * Fills an XML template from database queries and writes each of its outputs to a file. The
 * template comes from a stream, a local path or an http address, and named parameters are kept
 * alongside it. getQueryContext creates one QueryContext bound to this builder. build compiles the
 * template with that context, streams every XML output through a Woodstox writer, and closes the
 * context's connections in a finally block, so setTemplate must be called before build.
 */
package net.obsavex.idata.xml;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

import system.xml.stream.IndentingXMLStreamWriter;

//数据库转换为XML。

public class DB2XmlBuilder
{
    /**
     * Left unchanged when the loaded document's root is not an XmtTemplate; compile skips a null
     * template but build requires one.
     */
    private XmtTemplate template; 

    public XmtTemplate getTemplate()
    {
        return template;
    }

    public void setTemplate(XmtTemplate template)
    {
        this.template = template;
    }

    public void setTemplate(String templateFile) throws IOException
    {
        if (StringUtils.isEmpty(templateFile))
            return;
        InputStream is = null;
        // Addresses starting with http go through XbrlUrlResolver; if it returns no source or no
        // byte stream, the same string is opened as a local file.
        if (templateFile.startsWith("http"))
        {
            XbrlUrlResolver resolver = new XbrlUrlResolver();
            InputSource rx = resolver.resolveEntity("", templateFile, "");
            if (rx != null)
            {
                is = rx.getByteStream();
            } 
        }
        if (is == null)
            is = new FileInputStream(templateFile); 
        setTemplate(is);
    }

    public void setTemplate(InputStream is) throws IOException
    {
        try
        {
            XmtDocument doc = new XmtDocument();
            doc.load(is);
            if (doc.getDocumentElement() instanceof XmtTemplate)
                template = (XmtTemplate) doc.getDocumentElement();
        } catch (XMLStreamException e)
        {
            throw new IOException(e);
        }
        finally
        {
            // The stream is closed here in every case, so callers must not reuse it.
            is.close();
        }
    }

    /**
     * Keys added through addParameter also get a lower-case copy; setParameters may replace the
     * map with null, which the add methods recreate.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();

    private QueryContext queryContext;

    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters)
    {
        this.parameters = parameters;
    }

    public QueryContext getQueryContext()
    {
        if (queryContext == null)
            queryContext = new QueryContext(this);
        return queryContext;
    }

    public void compile() throws Exception
    {
        if (this.template != null)
            template.compile(getQueryContext());
    }

    public void build() throws Exception
    {
        QueryContext qct = getQueryContext();
        try
        {
            // Compiles again even if compile was already called.
            template.compile(qct);
            for (XmtOutput output : template.getOutputs())
            {
                // Any output format other than XML aborts the whole build.
                if (!"XML".equalsIgnoreCase(output.getOutputFormat()))
                    throw new XmtException("未知的输出格式类型："
                            + output.getOutputFormat()); 
                XmtElement root = output.getSampleXmlRoot();
                // The sample tree is cleaned before writing: empty text nodes always, and comments
                // unless keepComment is set; outputs without a root are skipped.
                output.removeEmptyTextNode();
                if (!output.isKeepComment())
                    output.removeComment();
                if (root != null) {
                    writeOutput(qct, output);
                }
            }
        } finally
        {
            qct.closeConnections();
        }
    }

    public void addParameter(String paramName, Object value)
    {
        if (parameters == null)
            parameters = new HashMap<String, Object>();
        parameters.put(paramName, value);
        // Example: 'UserId' is stored under 'UserId' and 'userid'; a name already in lower case is
        // stored once.
        String s = paramName.toLowerCase();
        if (!StringUtils.equals(paramName, s))
        {
            parameters.put(s, value);
        }
    }

    public void addParameters(Map<String, Object> params)
    {
        if (parameters == null)
            parameters = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : params.entrySet())
            addParameter(entry.getKey(), entry.getValue());
    }

    XMLStreamWriter wrapIndenting(XMLStreamWriter plainWriter, XmtOutput output)
    {
        try {
            // Already-indenting writers are returned as they are so indentation is not doubled; if
            // wrapping throws, the plain writer is used.
            if (plainWriter instanceof IndentingXMLStreamWriter)
                return plainWriter; 
            IndentingXMLStreamWriter xsw = new IndentingXMLStreamWriter(
                    plainWriter);
            xsw.setIndent("\t");
            xsw.setNewLine("\n");
            return xsw;
        } catch (Throwable ex)
        {
            ex.printStackTrace();
            return plainWriter;
        }
    }

    void writeOutput(QueryContext qct, XmtOutput output) throws Exception
    {
        try
        {
            // qct.enabled is true only when the sample root is named html, ignoring case.
            qct.enabled = output.getSampleXmlRoot().getLocalName()
                    .equalsIgnoreCase("html");
            String outputPath = output.getAttributeValue("outputPath");
            // A leading '$' makes the value a parameter name, e.g. '$dir' is replaced by the
            // string of parameter 'dir'; an empty result falls back to '.'.
            if (!StringUtils.isEmpty(outputPath)
                    && outputPath.startsWith("$"))
                outputPath = qct.getParamString(outputPath.substring(1)); 
            if (StringUtils.isEmpty(outputPath))
                outputPath = "."; // default
            String fileName = output.getAttributeValue("fileName");
            if (!StringUtils.isEmpty(fileName) && fileName.startsWith("$"))
                fileName = qct.getParamString(fileName.substring(1)); 
            if (StringUtils.isEmpty(fileName))
                fileName = "sample.xml";
            
            // With neither attribute set, the file is ./sample.xml.
            String path = outputPath + "/" + fileName;
            FileOutputStream fos = new FileOutputStream(path);

            WstxOutputFactory wfactory = new WstxOutputFactory();
            // Characters that XML cannot hold are written as a space instead of failing the write.
            InvalidCharReplacer invalidCharReplacer = new InvalidCharReplacer(
                    ' ');
            wfactory.setProperty("com.ctc.wstx.outputInvalidCharHandler",
                    invalidCharReplacer);
            // Carriage returns are written as raw characters rather than as character references.
            wfactory.getConfig().doEscapeCr(false);
            if (output.isEscapeQuotation())
                wfactory.setProperty(
                        "org.codehaus.stax2.textEscaper",
                        new XmlQuotationEscapingFactory());
            
            String encoding = output.getEncoding();
            if (StringUtils.isEmpty(encoding))
                encoding = "UTF-8"; 
            XMLStreamWriter xsw = wfactory.createXMLStreamWriter(fos, encoding);
            if (output.isIndent())
                xsw = wrapIndenting(xsw, output);
            try{
                // The declaration names the same encoding the writer encodes with, UTF-8 when none
                // is configured.
                xsw.writeStartDocument(encoding, "1.0"); 
                processElement(xsw, qct, output.getSampleXmlRoot());
                xsw.writeEndDocument();
                xsw.flush();
            } catch (XMLStreamException e)
            {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }finally
            {
                // The file stream is closed even when closing the writer throws.
                try {
                    xsw.close();
                } finally {
                    fos.close(); // the stream writer leaves its output stream open
                }
            }
        } catch (XMLStreamException e)
        {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } 
    }

    void processElement(XMLStreamWriter xsw, QueryContext qct, XmtElement el)
            throws Exception
    {
        el.process(xsw, qct);
    }    
}
