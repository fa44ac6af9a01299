// Stand-in for the maker's label views: how XbrlHelper.getLabel names a concept.
package net.obsavex.xbrl.core;

public enum LabelView {
    LabelQName
}
