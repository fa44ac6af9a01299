/*
 * Element that names a file, with type and oldFile attributes, whose inner text is a path relative
 * to the rule document holding it. getViewFile passes that text to resolvePath, which resolves it
 * against this element's own document file.
 */
package net.obsavex.recognizer;

import java.io.File;
import java.net.URI;

import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.conformance.AbstractElement;
import net.obsavex.xbrl.core.conformance.TestCaseDocument;

import system.web.HttpUtility;

/**
 * 文件
 */
public class RecFile extends AbstractElement {

	@Override
	protected void setAttribute(String ns, String p, String l, String v) {
		if ("type".equals(l))
			this.type = v;
		else if ("oldFile".equals(l))
			this.oldFile = v;
		else
			super.setAttribute(ns, p, l, v);
	}

	public String getType() {
		return type;
	}

	/**
	 * 获取相对于规则文件的文件路径
	 * @param refFile 当前规则文件路径
	 * @param ctxPath 相对于规则文件的路径
	 * @return
	 */
	public String resolvePath(String refFile, String ctxPath) {
		try {
			String localPath = HttpUtility.toLocalPath(this.getDocument().getFileName());
			XbrlUrlResolver resolver = new XbrlUrlResolver();
			// Backslashes become '/' so that Windows-style relative paths resolve as URI path
			// segments.
			ctxPath = ctxPath.replace('\\', '/');
			URI newUri = resolver.resolveUri(new URI(HttpUtility.toUriString(localPath)), ctxPath);
			String s = newUri.toString();
			// Results that are not file: URIs, such as http, are returned as URI strings. File
			// URIs become absolute local paths.
			if (!newUri.toString().startsWith("file:"))
				return s;
			File file = new File(newUri);
			s = file.getAbsolutePath();
			// A path containing '+' that does not exist is URL-decoded once, e.g. "a+b.xls"
			// becomes "a b.xls".
			if (s.contains("+") && !file.exists()) {
				s = HttpUtility.urlDecode(s);
			}
			return s;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取相对于规则文件的待检测的报表文件路径
	 * @return
	 */
	public String getViewFile() {
		TestCaseDocument doc = getDocument();
		if (doc != null) {
			String rulefile = doc.getFileName();
			return resolvePath(rulefile, getInnerText());
		}
		return null;
	}

	String type, oldFile;
	static final RecFile[] EMPTY_ARRAY = new RecFile[0];
}
