// Stand-in for the maker's XmlQuotationWriter: a text escaper writing & < > " ' as entity references.
package system.qizx.xdm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class XmlQuotationWriter extends Writer {
    private final Writer out;

    public XmlQuotationWriter(Writer out, String encoding) {
        this.out = out;
    }

    public XmlQuotationWriter(OutputStream out, String encoding) throws UnsupportedEncodingException {
        this.out = new OutputStreamWriter(out, encoding == null ? "UTF-8" : encoding);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(cbuf[i]);
        }
    }

    @Override
    public void write(int c) throws IOException {
        switch (c) {
        case '&':
            out.write("&amp;");
            break;
        case '<':
            out.write("&lt;");
            break;
        case '>':
            out.write("&gt;");
            break;
        case '"':
            out.write("&quot;");
            break;
        case '\'':
            out.write("&apos;");
            break;
        default:
            out.write(c);
        }
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(str.charAt(i));
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
