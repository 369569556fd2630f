package kd.fi.gl.report.accbalance.v2.collect;

/**
 * Builds the nodes of a summary tree and says under which child value a source row belongs.
 *
 * @param <K> child value type
 * @param <S> source row type
 * @param <T> result type
 */
public interface INodeFactory<K, S, T> {

    ISumNode<S, T> createRoot();

    /**
     * The value of the child of parentNode that takes the row, or null when the row stays in
     * parentNode itself.
     */
    K extractChildValue(ISumNode<S, T> parentNode, S sourceRow);

    /**
     * Called once per new child value, with the row that first carries that value.
     */
    ISumNode<S, T> createChildNode(ISumNode<S, T> parentNode, S sourceRow);
}
