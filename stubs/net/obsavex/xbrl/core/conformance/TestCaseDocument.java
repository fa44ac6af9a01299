// Stand-in for the maker's conformance TestCaseDocument: the document node of a test-case (rule) file,
// named by the file it was read from.
package net.obsavex.xbrl.core.conformance;

public class TestCaseDocument extends AbstractElement {
    private final String fileName;

    public TestCaseDocument(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    protected void setDocumentElement(AbstractElement root) {
        if (root.getParent() != this)
            appendChild(root);
    }
}
