// Stand-in for the maker's qizx PredefinedModule: keeps the function pluggers registered with it.
package system.qizx.xquery;

import java.util.ArrayList;
import java.util.List;

public class PredefinedModule {
    private final List<FunctionPlugger> pluggers = new ArrayList<FunctionPlugger>();

    public void registerFunctionPlugger(FunctionPlugger plugger) {
        if (plugger != null && !pluggers.contains(plugger))
            pluggers.add(plugger);
    }
}
