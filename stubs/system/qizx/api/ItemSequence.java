// Stand-in for the maker's qizx ItemSequence: a cursor over items, itself standing for its current item.
package system.qizx.api;

public interface ItemSequence extends Item {
    boolean moveToNextItem();

    Item getCurrentItem();

    void moveTo(long position);

    String toString(int options) throws EvaluationException;
}
