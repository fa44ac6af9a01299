/*
 * A SAX input source that also carries a map of named values.
 */
package net.obsavex.idata;

import java.util.Map;

import org.xml.sax.InputSource;

public class CpInputSource extends InputSource {

	private Map<String, Object> map;

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
