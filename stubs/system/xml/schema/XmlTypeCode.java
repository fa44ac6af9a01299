// Stand-in for the maker's XmlTypeCode: the XML Schema built-in types a column can be typed with.
package system.xml.schema;

public enum XmlTypeCode {
    String, Date, Decimal, Double, Float
}
