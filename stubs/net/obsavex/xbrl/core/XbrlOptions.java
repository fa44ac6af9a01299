// Stand-in for the maker's processing options: validation (on by default), formula tracing and named options.
package net.obsavex.xbrl.core;

import java.util.HashMap;
import java.util.Map;

public class XbrlOptions {
    private boolean validate = true;
    private boolean traceFormula;
    private final Map<String, String> options = new HashMap<String, String>();

    public void setOption(String key, String value) {
        options.put(key, value);
    }

    public boolean isTraceFormula() {
        return traceFormula;
    }

    public void setTraceFormula(boolean on) {
        this.traceFormula = on;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean on) {
        this.validate = on;
    }
}
