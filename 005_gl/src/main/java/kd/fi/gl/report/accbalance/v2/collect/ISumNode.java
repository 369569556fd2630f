package kd.fi.gl.report.accbalance.v2.collect;

import java.util.Map;

/**
 * A node of an in-memory summary tree: source rows go in at the root and are passed down to the
 * child their value selects; each node gives back its own sum with its descendants' data.
 *
 * @param <S> source row type
 * @param <T> result type
 */
public interface ISumNode<S, T> extends AutoCloseable {

    Object getValue();

    int getLevel();

    ISumNode<S, T> getParent();

    Map<?, ISumNode<S, T>> getChildren();

    /**
     * Tree nodes pass the row on to the child its value selects.
     */
    void addData(S data);

    T getAllData();

    @Override
    void close();
}
