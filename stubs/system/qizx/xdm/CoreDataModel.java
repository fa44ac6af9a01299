// Stand-in for the maker's qizx CoreDataModel: the data model a document's nodes belong to.
package system.qizx.xdm;

public class CoreDataModel {
    private final XdmDocument document;

    public CoreDataModel(XdmDocument document) {
        this.document = document;
    }

    public XdmDocument getDocument() {
        return document;
    }
}
