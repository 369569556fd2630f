// Stand-in for the platform type kd.bos.business.plugin.CodeRuleOp: not the real platform, only what the general ledger calls.
package kd.bos.business.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * The numbering operation plug-in: gives each bill that needs one a number by its code rule, skipping numbers
 * already taken by stored bills.
 */
public class CodeRuleOp extends AbstractOperationServicePlugIn {
    protected UniqueBillno uniqueBillno = new UniqueBillno();
    protected CodeRuleServiceImp codeRuleService = new CodeRuleServiceImp();
    private boolean resourcesSigned;

    protected String getBillNoKey() {
        MainEntityType type = getBillEntityType();
        if (type instanceof BillEntityType && ((BillEntityType) type).getBillNo() != null) {
            return ((BillEntityType) type).getBillNo();
        }
        return "billno";
    }

    protected String getEntityNumber(DynamicObject obj) {
        MainEntityType type = getBillEntityType();
        return type != null ? type.getName() : obj.getDataEntityType().getName();
    }

    /** The platform numbers the bills when the numbering plug-in's validators are added. */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        generateNumber(e.getDataEntities());
    }

    public void executeGenerate(DynamicObject[] objs) {
        generateNumber(objs);
    }

    public void generateNumber(DynamicObject[] objs) {
        String billNoKey = getBillNoKey();
        List<DynamicObject> numbered = new ArrayList<>();
        for (DynamicObject obj : objs) {
            String entity = getEntityNumber(obj);
            CodeRuleInfo rule = checkCodeRule(entity, new ArrayList<>(), obj);
            if (rule == null) {
                continue;
            }
            String current = obj.getString(billNoKey);
            boolean needs = current == null || current.isEmpty()
                    || (obj.getDataEntityState().getFromDatabase() && validateRebuildNumberAtUpdate(obj, null, rule));
            if (!needs) {
                continue;
            }
            String orgId = String.valueOf(obj.getLong("org.id"));
            String number = codeRuleService.getNumber(entity, obj, orgId);
            int guard = 0;
            while (number != null && guard++ < 10000
                    && uniqueBillno.checkReatedInDB(entity, getQFilterExistUniqueBillNo(billNoKey, number, obj))) {
                number = codeRuleService.getNumber(entity, obj, orgId);
            }
            obj.set(billNoKey, number);
            numbered.add(obj);
        }
        validateUniqueNumber(numbered);
    }

    /** Marks that the numbering resources of a list operation were taken (the stand-in holds no locks). */
    protected void signResourceFromList() {
        resourcesSigned = true;
    }

    protected boolean isResourcesSigned() {
        return resourcesSigned;
    }

    protected CodeRuleInfo checkCodeRule(String entityNum, List<CodeRuleInfo> codeRuleList, DynamicObject dynamicObject) {
        if (codeRuleList != null && !codeRuleList.isEmpty()) {
            return codeRuleList.get(0);
        }
        CodeRuleInfo rule = codeRuleService.getCodeRuleInfoFun().apply(dynamicObject);
        return rule != null ? rule : CodeRuleServiceImp.getRegisteredRule(entityNum);
    }

    /**
     * A stored bill gets a new number on update only when a field other than the skipped ones changed; a number the
     * user changed is kept.
     */
    protected boolean validateRebuildNumberAtUpdate(DynamicObject bill, BillEntityType type, CodeRuleInfo rule) {
        List<String> skip = getSkipPropKeysForDirtyCheck();
        return bill.getDataEntityState().GetDirtyProperties().stream().anyMatch(p -> !p.getName().equals(getBillNoKey())
                && (skip == null || !skip.contains(p.getName())));
    }

    protected List<String> getSkipPropKeysForDirtyCheck() {
        return new ArrayList<>();
    }

    protected boolean isOpenForOnlyNumber(String billNoFldKey, CodeRuleInfo codeRuleInfo, DynamicObject dynamicObject) {
        return codeRuleInfo != null;
    }

    /** True when no two of the bills got the same number. */
    protected boolean validateUniqueNumber(List<DynamicObject> bills) {
        Set<String> seen = new HashSet<>();
        String key = getBillNoKey();
        for (DynamicObject b : bills) {
            String n = b.getString(key);
            if (n != null && !seen.add(n)) {
                return false;
            }
        }
        return true;
    }

    protected QFilter[] getQFilterExistsUniqueBillNo(String billNoFldKey, LinkedHashMap<String, DynamicObject> billsByNumber) {
        return new QFilter[] {new QFilter(billNoFldKey, "in", new ArrayList<>(billsByNumber.keySet()))};
    }

    protected QFilter[] getQFilterExistUniqueBillNo(String billNoFldKey, String number, DynamicObject bill) {
        QFilter f = new QFilter(billNoFldKey, "=", number);
        Object pk = bill.getPkValue();
        if (pk != null) {
            f = f.and(new QFilter("id", "!=", pk));
        }
        return new QFilter[] {f};
    }
}
