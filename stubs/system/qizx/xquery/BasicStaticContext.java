// Stand-in for the maker's qizx BasicStaticContext: the session's declared variables and predefined module.
package system.qizx.xquery;

import java.util.LinkedHashMap;
import java.util.Map;

import system.qizx.api.QName;

public class BasicStaticContext {
    private final Map<QName, XQItemType> variables = new LinkedHashMap<QName, XQItemType>();
    private final PredefinedModule predefined = new PredefinedModule();

    public void declareVariable(QName name, XQItemType type) {
        variables.put(name, type);
    }

    public void removeVariable(QName name) {
        variables.remove(name);
    }

    public PredefinedModule getPredefinedModule() {
        return predefined;
    }
}
