/*
 * Supplies the character an XML writer puts in place of each invalid character it meets. Before
 * returning the fixed replacement, it logs one error for each problem category the code point
 * falls into.
 */
package net.obsavex.idata.xml;

import com.ctc.wstx.api.InvalidCharHandler;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InvalidCharHandler的简单实现，以单个字符替换所有无效字符
 */
class InvalidCharReplacer implements InvalidCharHandler {
	private static final Log LOG = LogFactory.getLog(InvalidCharReplacer.class);

    final char replacement;
    public InvalidCharReplacer(char r) {
        replacement = r;
    }

    public char convertInvalidChar(int c) throws IOException
    {
        if(c ==0) {
            LOG.error("Invalid null(0x0) character in text to output");
        }
        // The checks are independent, so one code point can log twice. For example, 0 logs both
        // the null message and this control-range message.
        if (c < 32 || (c >= 127 && c <= 0x9F)) {
            String msg =
                "Invalid white space character (0x"+Integer.toHexString(c)+") in text to output (in xml 1.1, could output as a character entity)";
            LOG.error(msg);
        }
        if (c > 0x10FFFF) {
            LOG.error("Illegal unicode character point (0x"
                    +Integer.toHexString(c)+") to output; max is 0x10FFFF as per RFC 3629");
        }
        if (c >= 0xD800 && c <= 0xDFFF) {
            LOG.error("Illegal surrogate pair -- can only be output via character entities, which are not allowed in this content");
        }
        // Whatever was logged, the replacement given to the constructor is returned, so writing
        // continues with that character instead of stopping at the bad one.
        return replacement;
    }

}
