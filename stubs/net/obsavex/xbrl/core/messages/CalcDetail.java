// Stand-in for the maker's calculation-detail message tag: names the assertion it belongs to.
package net.obsavex.xbrl.core.messages;

public class CalcDetail {
    private final String assertionId;

    public CalcDetail(String assertionId) {
        this.assertionId = assertionId;
    }

    public String getAssertionId() {
        return assertionId;
    }
}
