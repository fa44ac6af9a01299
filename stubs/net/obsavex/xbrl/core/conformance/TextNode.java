// Stand-in for the maker's conformance TextNode: a text node of a test-case document.
package net.obsavex.xbrl.core.conformance;

public class TextNode extends AbstractNode {
    private final String text;

    public TextNode(String text) {
        this.text = text;
    }

    @Override
    public String getInnerText() {
        return text;
    }
}
