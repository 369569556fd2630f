/*
 * Validates assist-dimension default value settings. No two saved settings for the same org and
 * account table may give a default for the same account, dimension type and currency to
 * overlapping users. For each bill it first requires users when the user type is 1 and a value on
 * every entry row. It then queries the other saved settings in scope and compares their entry rows
 * with this bill's rows through DefaultValueDim equality. At most one error is reported per bill.
 */
package kd.fi.gl.opplugin;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssgrpDefValValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Reused across bills and cleared before each fill, so ids from one bill never leak into
        // the next bill's filter.
        Set<Long> userids = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            Object pkValue = bill.getPkValue();
            // Excludes the bill itself, so re-saving an existing setting does not match its own
            // stored rows.
            QFilter pkFilter = new QFilter("id", "!=", pkValue);
            //判断组织、科目表是否已设置过
            long orgid = bill.getLong("org_id");
            long accounttableid = bill.getLong("accounttable_id");
            //查询所有对比单据结果
            pkFilter = pkFilter.and(new QFilter("org", "=", orgid)).and(new QFilter("accounttable", "=", accounttableid));
            String usertype = bill.getString("usertype");
            DynamicObjectCollection users = bill.getDynamicObjectCollection("muluser");
            // User type 1 requires at least one user. For other types an empty user list passes
            // this check.
            if("1".equalsIgnoreCase(usertype) && users.isEmpty()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请设置适用人员。", "AssgrpDefValValidator_0", "fi-gl-opplugin"));
                continue;
            }
            userids.clear();
            for (DynamicObject user : users) {
                userids.add(user.getLong("fbasedataid_id"));
            }
            //查询的时候只查询本组织、本科目表且userid在填的人员列表内的单据结果
            QFilter userFilter = new QFilter("muluser.fbasedataid", "in", userids).and(new QFilter("usertype", "=", "1"));
            if("0".equals(usertype)){
                userFilter = new QFilter("usertype", "=", "0");
            }

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // A row needs either a base data value or a text value. A row with neither is reported
            // by its seq; for example, a row with seq 3, basepk 0 and a blank txtval gives row 3.
            Optional<Integer> emptySetupSeq = entries.stream().filter(entryRow -> isIdNull(entryRow.get("basepk"))
                    && StringUtils.isBlank(entryRow.getString("txtval"))).findAny().map(row -> row.getInt("seq"));
            if(emptySetupSeq.isPresent()){
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请设置第%s行的核算维度值。", "AssgrpDefValValidator_2", "fi-gl-opplugin"), emptySetupSeq.get()));
                continue;
            }

            Set<DefaultValueDim> dimSet = new HashSet<>();
            // Collects the account, dimension type and currency of every entry row of the other
            // matching settings. Try-with-resources closes the dataset.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getTypeName(), "gl_assgrpdefval",
                    "entryentity.account, entryentity.assgrptype, entryentity.currency, entryentity.seq",
                    new QFilter[]{pkFilter, userFilter}, null)) {
                while (dataSet.hasNext()){
                    dimSet.add(new DefaultValueDim(dataSet.next()));
                }
            }

            // Reports only one clashing row of this bill, by its own seq. The set lookup ignores
            // seq, because equality uses only account, dimension type and currency.
            entries.stream().map(DefaultValueDim::new).filter(dimSet::contains).findAny().ifPresent(dim
                    -> this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行的设置在当前组织、科目表、币种及人员配置下已经存在。",
                    "AssgrpDefValValidator_1", "fi-gl-opplugin"), dim.seq)));
        }
    }

    /**
     * Treats null, blank and the string 0 as no value, which covers both unset references and zero
     * ids.
     */
    private boolean isIdNull(Object pk){
        String pkStr = pk == null ? null : pk.toString();
        return StringUtils.isBlank(pk) || "0".equalsIgnoreCase(pkStr);
    }

    /**
     * Key for comparing entry rows, built either from a bill row or from a query row, so both
     * sides can meet in one HashSet.
     */
    private static class DefaultValueDim{
        final long account;
        final long assgrp;
        final long currency;
        /**
         * Row number used only in messages. It is left out of equals and hashCode so rows from
         * different settings can match.
         */
        public int seq;

        public DefaultValueDim(DynamicObject valueSetupEntryRow){
            this.account = valueSetupEntryRow.getLong("account_id");
            this.assgrp = valueSetupEntryRow.getLong("assgrptype_id");
            this.currency = valueSetupEntryRow.getLong("currency_id");
            this.seq = valueSetupEntryRow.getInt("seq");
        }

        public DefaultValueDim(Row dataSetRow) {
            this.account = dataSetRow.getLong("entryentity.account");
            this.assgrp = dataSetRow.getLong("entryentity.assgrptype");
            this.currency = dataSetRow.getLong("entryentity.currency");
            this.seq = dataSetRow.getInteger("entryentity.seq");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DefaultValueDim that = (DefaultValueDim) o;
            return account == that.account &&
                    assgrp == that.assgrp &&
                    currency == that.currency;
        }

        @Override
        public int hashCode() {
            return Objects.hash(account, assgrp, currency);
        }
    }
}
