// Stand-in for the platform type kd.bos.xdb.sharding.sql.FilterType: not the real platform, only what the general ledger calls.
package kd.bos.xdb.sharding.sql;

/** Compare operators of a sharding hint. */
public enum FilterType {
    eq("="), ne("!="), gt(">"), ge(">="), lt("<"), le("<="), in("in"), in_range("in"), between("between");

    private final String op;

    FilterType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
