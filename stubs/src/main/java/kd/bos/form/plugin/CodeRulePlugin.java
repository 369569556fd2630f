// Stand-in for the platform type kd.bos.form.plugin.CodeRulePlugin: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.opplugin.pagecache.RecycleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * A bill form's numbering by its code rule: a copy gets a number of its own, and a change of a field the rule's
 * segments read gives the bill a new number, the one it had being recycled and kept in the page cache
 * (RecycleCache, under the bill's id).
 */
public class CodeRulePlugin extends AbstractFormPlugin {
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public void afterCopyData(EventObject e) {
        CodeRuleInfo rule = rule();
        if (rule != null) {
            getModel().setValue("billno", CodeRuleServiceHelper.getNumber(entity(), getModel().getDataEntity(), orgId()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        CodeRuleInfo rule = rule();
        String field = e.getProperty().getName();
        if (rule == null || rule.getRuleEntry() == null || rule.getRuleEntry().stream().noneMatch(r -> r.getValueAtribute() != null
                && field.equals(r.getValueAtribute().split("\\.")[0]))) {
            return;
        }
        DynamicObject bill = getModel().getDataEntity();
        String old = bill.getString("billno");
        String number = CodeRuleServiceHelper.getNumber(entity(), bill, orgId());
        if (old != null && !old.isEmpty() && !old.equals(number)) {
            CodeRuleServiceHelper.recycleNumber(entity(), bill, orgId(), old);
            Object id = bill.getPkValue();
            getPageCache().put(new RecycleCache(getPageCache(), getClassName()).getPagecacheKeyRecycleNumberForChangeProperty(
                    id instanceof Number ? ((Number) id).longValue() : 0L), old);
        }
        getModel().setValue("billno", number);
    }

    private CodeRuleInfo rule() {
        return getModel() == null || !getModel().getDataEntity().containsProperty("billno") ? null
                : CodeRuleServiceHelper.getCodeRule(entity(), getModel().getDataEntity(), orgId());
    }

    private String entity() {
        return getModel().getDataEntity().getDataEntityType().getName();
    }

    private String orgId() {
        Object org = getModel().getDataEntity().get("org");
        return org instanceof DynamicObject ? String.valueOf(((DynamicObject) org).getPkValue()) : org == null ? null : String.valueOf(org);
    }
}
