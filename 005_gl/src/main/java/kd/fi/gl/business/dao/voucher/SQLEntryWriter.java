package kd.fi.gl.business.dao.voucher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Writes entries with one SQL statement on the gl route; the parameter function gives the
 * statement's parameters for an entry, in placeholder order.
 */
public class SQLEntryWriter<E> implements IEntryWriter<E> {

    private static final DBRoute GL = DBRoute.of("gl");

    private final String sql;

    private final Function<E, Object[]> paramFunction;

    public SQLEntryWriter(String sql, Function<E, Object[]> paramFunction) {
        this.sql = sql;
        this.paramFunction = paramFunction;
    }

    @Override
    public void write(E entry) {
        write(Collections.singletonList(entry));
    }

    @Override
    public void write(List<E> entries) {
        // A null or empty list runs no statement at all.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // One parameter array per entry, in list order; each must fit the placeholders of sql.
        List<Object[]> params = new ArrayList<>(entries.size());
        for (E entry : entries) {
            params.add(paramFunction.apply(entry));
        }
        // All entries go to the gl route in one batch call, even a single entry.
        DB.executeBatch(GL, sql, params);
    }

    @Override
    public void close() {
        // nothing held
    }
}
