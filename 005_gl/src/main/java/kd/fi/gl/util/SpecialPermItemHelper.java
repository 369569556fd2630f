package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Special permission controls of the general ledger: an enabled control record names a special
 * permission item, the users granted it, and the operation rule that limits what they may touch.
 */
public class SpecialPermItemHelper {

    /**
     * Each control record is read from this entity. Only enabled ones are used by
     * getActivePermController.
     */
    private static final String CONTROLLER_ENTITY = "gl_specialpermcontrol";

    private static final String RULE_ENTITY = "gl_specialpermrule";

    /**
     * The helper holds no state, so one shared instance serves all callers.
     */
    private static final SpecialPermItemHelper INSTANCE = new SpecialPermItemHelper();

    private SpecialPermItemHelper() {
    }

    public static SpecialPermItemHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The enabled control of the permission item (of any item when permItemId is null), with the
     * selected fields ("id" when none are given); null when there is none.
     */
    public DynamicObject getActivePermController(String permItemId, String selectFields) {
        QFBuilder builder = new QFBuilder("enable", "=", "1");
        if (permItemId != null) {
            builder.add("permitem", "=", permItemId);
        }
        return QueryServiceHelper.queryOne(CONTROLLER_ENTITY, selectFields == null ? "id" : selectFields,
                builder.toArray());
    }

    /**
     * The enabled operation rule with this id and its filter condition (field rule); null when
     * there is none.
     */
    public DynamicObject getActivePermRuleController(String ruleId) {
        // A null ruleId is queried as id 0 instead of failing. A ruleId that is not a number
        // throws NumberFormatException.
        QFBuilder builder = new QFBuilder("id", "=", ruleId == null ? 0L : Long.valueOf(ruleId));
        builder.add("enable", "=", "1");
        return QueryServiceHelper.queryOne(RULE_ENTITY, "id,rule", builder.toArray());
    }

    /**
     * Whether the control lists the user among those granted its item.
     */
    public boolean checkUserHasTheSpecialPermItem(Long userId, String controllerId) {
        // A missing user or control gives false without a query.
        if (userId == null || controllerId == null) {
            return false;
        }
        // controllerId must be numeric text, or Long.valueOf throws NumberFormatException.
        QFBuilder builder = new QFBuilder("id", "=", Long.valueOf(controllerId));
        builder.add("users.user", "=", userId);
        return QueryServiceHelper.queryOne(CONTROLLER_ENTITY, "id", builder.toArray()) != null;
    }
}
