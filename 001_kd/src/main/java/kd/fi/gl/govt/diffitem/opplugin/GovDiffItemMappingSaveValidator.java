/*
 * Validates government difference-item mappings on save and records problems with addErrorMessage
 * instead of throwing. validate first looks for duplicates, both inside the batch and against
 * mappings already stored in gl_diffitemmapping. Duplicates are keyed by group id plus the master
 * ids of the check and difference accounts. It then loads the account-type code of every
 * referenced account type in one cached lookup and checks each entity. The difference account must
 * suit the group's difference type, and the check account must not be cash-like or have type code
 * 4, A or B. The checks are independent, so one entity can collect several messages.
 */
package kd.fi.gl.govt.diffitem.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.govt.constant.GovDiffType;
import kd.fi.gl.util.GLApp;

import org.apache.commons.lang3.tuple.Triple;

public class GovDiffItemMappingSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;

        // The duplicate check does not stop processing, and the account checks still run for
        // entities that were already flagged.
        checkRepeatWithMapping(dataEntities);

        checkAccount(dataEntities);

    }

    void checkAccount(ExtendedDataEntity[] dataEntities) {
        // One lookup serves the whole batch, so the per-entity checks below run no queries.
        Map<Long, String> accountTypeMap = getAccountTypeMap(dataEntities);
        for(ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (this.checkInvalidateAcctType(extendedDataEntity.getDataEntity(), accountTypeMap)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“差异项目”与“差异科目”不匹配。", "GovDiffItemMappingSaveValidator_0", GLApp.instance.oppluginModule()));
            }
            // Runs whether or not the type-mismatch message was just added.
            this.checkCheckAcc(extendedDataEntity, accountTypeMap);
        }

    }

    void checkCheckAcc(ExtendedDataEntity data, Map<Long, String> accountTypeMap) {
        DynamicObject diffItemMapping = data.getDataEntity();

        // Gives a single message even when more than one of the three flags is true.
        if (Stream.of("checkacc.iscash", "checkacc.isbank", "checkacc.iscashequivalent").anyMatch(diffItemMapping::getBoolean)) {
            this.addErrorMessage(data, ResManager.loadKDString("“检查科目”不能是现金类科目。", "GovDiffItemMappingSaveValidator_4", GLApp.instance.oppluginModule()));
        }

        long acctTypeId = diffItemMapping.getLong("checkacc.accounttype.id");
        // A type id missing from the map yields null, which DIFF_ACC_TYPES never contains, so an
        // unresolved type gives no error here.
        if (DIFF_ACC_TYPES.contains(accountTypeMap.get(acctTypeId))) {
            this.addErrorMessage(data, ResManager.loadKDString("“检查科目”不能选择“科目类别”为损益、预算收入、预算支出类的科目。", "GovDiffItemMappingSaveValidator_5", GLApp.instance.oppluginModule()));
        }
    }

    /**
     * Account-type codes that a check account may not have; the matching error message names them
     * as profit-and-loss, budget income and budget expense.
     */
    private final Set<String> DIFF_ACC_TYPES = new HashSet<>(Arrays.asList("4", "A", "B"));

    /**
     * Returns true, meaning an error, only when the difference account's type id resolves to a
     * code and either that code or the account's pltype fails the GovDiffType rules of the group's
     * difference type. An unresolved type never counts as invalid.
     */
    boolean checkInvalidateAcctType(DynamicObject mappingItem, Map<Long, String> accountTypeMap) {
        GovDiffType diffType = GovDiffType.of(mappingItem.getString("group.difftype"));
        String acctType = accountTypeMap.get(mappingItem.getLong("diffacc.accounttype.id"));
        String plType = mappingItem.getString("diffacc.pltype");

        boolean emptyAcctTYPE = acctType == null;
        boolean correctAcctType = diffType.checkAcctType(acctType);
        boolean correctPlType = diffType.checkPlType(plType);

        return !emptyAcctTYPE && (!correctAcctType || !correctPlType);
    }

    /**
     * Collects both account-type ids of every entity, repeats included, and loads the matching
     * bd_accounttype records from cache. It maps each id to its accounttype code string.
     */
    Map<Long, String> getAccountTypeMap(ExtendedDataEntity[] dataEntities) {
        Map<Long, String> accountTypeMap = new HashMap<>(4);
        List<Long> typeIds = new ArrayList<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            typeIds.add(dyo.getLong("diffacc.accounttype.id"));
            typeIds.add(dyo.getLong("checkacc.accounttype.id"));
        }

        BusinessDataServiceHelper.loadFromCache("bd_accounttype", "accounttype",
                new QFilter("id", "in", typeIds).toArray())
                .forEach((id, accountType) -> accountTypeMap.put((Long) id, accountType.getString("accounttype")));
        return accountTypeMap;
    }

    /**
     * Adds one message per entity that matches a stored mapping. The wording depends on whether
     * the entity has a difference-account number.
     */
    void checkRepeatWithMapping(ExtendedDataEntity[] dataEntities) {
        for(ExtendedDataEntity extendedDataEntity : this.getRepeatedDiffItem(dataEntities)) {
            DynamicObject mappingItem = extendedDataEntity.getDataEntity();
            String typeName = mappingItem.getLocaleString("group.name").getLocaleValue();
            String checkAcc = mappingItem.getString("checkacc.number");
            String diffAcc = mappingItem.getString("diffacc.number");
            // A null number means no difference account is set, so the message speaks of an empty
            // difference account.
            if (diffAcc == null) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”下已存在检查科目“%2$s”和空差异科目的映射关系。", "GovDiffItemMappingSaveValidator_1", GLApp.instance.oppluginModule()), typeName, checkAcc));
            } else {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”下已存在检查科目“%2$s”和差异科目“%3$s”的映射关系。", "GovDiffItemMappingSaveValidator_2", GLApp.instance.oppluginModule()), typeName, checkAcc, diffAcc));
            }
        }
    }

    /**
     * Returns the batch entities whose group, check-account master id and difference-account
     * master id combination already exists in a stored mapping. In-batch duplicates are reported
     * along the way. The ids of the entities themselves are excluded from the query so that a
     * record being re-saved does not match its own stored row.
     */
    Set<ExtendedDataEntity> getRepeatedDiffItem(ExtendedDataEntity[] dataEntities) {
        Set<Long> typeIds = new HashSet<>(32);
        Set<Long> itemIds = new HashSet<>(dataEntities.length);
        Set<Long> diffAccIds = new HashSet<>(32);
        Set<Long> checkAccIds = new HashSet<>(32);
        // Only the first entity for each key is kept. Later ones get the import-repeat message and
        // are never matched against stored rows.
        Map<Triple<Long, Long, Long>, ExtendedDataEntity> key2Entity = new HashMap<>(dataEntities.length);
        for(ExtendedDataEntity diffMappingEntity : dataEntities) {
            DynamicObject diffMapping = diffMappingEntity.getDataEntity();
            itemIds.add(diffMapping.getLong("id"));
            long diffItem = diffMapping.getLong(GLField.id_("group"));
            long checkAcc = diffMapping.getLong(mid_("checkacc"));
            long diffAcc = diffMapping.getLong(mid_("diffacc"));
            typeIds.add(diffItem);
            checkAccIds.add(checkAcc);
            diffAccIds.add(diffAcc);

            Triple<Long, Long, Long> matchKey = Triple.of(diffItem, checkAcc, diffAcc);
            if (key2Entity.containsKey(matchKey)) {
                this.addImportRepeatDataMsg(diffMappingEntity);
            } else {
                key2Entity.put(matchKey, diffMappingEntity);
            }
        }

        // 差异科目为空时，按空值匹配已有映射
        if (diffAccIds.remove(0L)) {
            // Only the filter set is changed. The keys in key2Entity keep 0, so stored null master
            // ids must be turned back into 0 when rows are matched below.
            diffAccIds.add(null);
        }

        Set<ExtendedDataEntity> repeatedEntities = new HashSet<>(8);
        // The join is given a left-join hint, so stored mappings without a difference account are
        // not lost by the join.
        QFilter diffAccF = QFilter.join("diffacc", "diffacc.masterid", new QFilter("diffacc.masterid", "in", diffAccIds), ORMHint.JoinHint.LEFT, false);
        // The filters use a separate IN per field, so rows can combine a group, check account and
        // difference account that came from different entities. Such rows find no key below and
        // are ignored.
        QFilter[] filters = new QFBuilder()
                .add("id", "not in", itemIds)
                .add("group", "in", typeIds)
                .add("checkacc.masterid", "in", checkAccIds)
                .add(diffAccF).toArray();
        for(Row diffMappingRow : QueryServiceHelper.queryDataSet("getRepeatedDiffItem", "gl_diffitemmapping", "checkacc.masterid, diffacc.masterid, group", filters, null)) {
            Long storedDiffAcc = diffMappingRow.getLong("diffacc.masterid");
            // A stored row with group 10, check account 20 and no difference account is looked up
            // as Triple(10, 20, 0), matching how an empty difference account was keyed above.
            ExtendedDataEntity diffItemEntity = key2Entity.get(Triple.of(diffMappingRow.getLong("group"), diffMappingRow.getLong("checkacc.masterid"), storedDiffAcc == null ? 0L : storedDiffAcc));
            if (diffItemEntity != null) {
                // A set, so an entity matched by several stored rows is reported once.
                repeatedEntities.add(diffItemEntity);
            }
        }
        return repeatedEntities;
    }

    /**
     * Message for a second entity with the same key in the same batch. The difference-account
     * number may be null here.
     */
    void addImportRepeatDataMsg(ExtendedDataEntity diffMappingEntity) {
        DynamicObject mappingItem = diffMappingEntity.getDataEntity();
        String typeName = mappingItem.getLocaleString("group.name").getLocaleValue();
        String checkAcc = mappingItem.getString("checkacc.number");
        String diffAcc = mappingItem.getString("diffacc.number");
        this.addErrorMessage(diffMappingEntity, String.format(ResManager.loadKDString("导入数据中“%1$s”下检查科目“%2$s”和差异科目“%3$s”存在重复映射关系。", "GovDiffItemMappingSaveValidator_3", GLApp.instance.oppluginModule()), typeName, checkAcc, diffAcc));
    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }

    /**
     * For example, mid_("diffacc") gives "diffacc.masterid".
     */
    static String mid_(String fieldName) {
        return fieldName + ".masterid";
    }
}
