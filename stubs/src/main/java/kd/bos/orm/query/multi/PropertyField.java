// Stand-in for the platform type kd.bos.orm.query.multi.PropertyField: not the real platform, only what the general ledger calls.
package kd.bos.orm.query.multi;

import kd.bos.algo.Expr;

/** One select item "path [as] alias": its path (name) and its alias. */
public class PropertyField {
    private final String name;
    private final String alias;

    public PropertyField(String field) {
        String[] ea = Expr.splitAlias(field);
        this.name = ea[0];
        this.alias = ea[1];
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
