// Stand-in for the maker's qizx ItemType: the type of an item.
package system.qizx.api;

public interface ItemType {
}
