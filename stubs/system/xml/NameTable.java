// Stand-in for the maker's NameTable: the table of shared names a new XbrlDocument is given (nothing kept here).
package system.xml;

public class NameTable {
}
