// Stand-in for the maker's qizx FunctionPlugger: a library of extension functions a module can register.
package system.qizx.xquery;

public interface FunctionPlugger {
}
