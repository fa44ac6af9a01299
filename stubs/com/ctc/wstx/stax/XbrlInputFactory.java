// Stand-in for the maker's XbrlInputFactory: the woodstox StAX input factory, namespace aware.
package com.ctc.wstx.stax;

public class XbrlInputFactory extends WstxInputFactory {
}
