/*
 * Handles deletion of period-end automatic transfer schemes ("gl_autotrans"). A validator adds
 * warnings, not errors, when vouchers have already been generated from a scheme, so deletion can
 * still go ahead. Before the operation transaction starts, it deletes the scheme's dependent
 * records: auxiliary accounting field rows, data-fetch expression rows and entry percent
 * expressions. onPreparePropertys must list the entry collection, row id, percent expression, book
 * type and auto-against fields, because the validator and beginOperationTransaction read them from
 * the loaded bills.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AutoAgainst;
import kd.fi.gl.util.FinalProcessUtil;

/**
 * 期末自动转账方案删除操作插件
 *
 */
public class AutoTransDeleteOp extends AbstractFinalProcessDeleteOp {

    /**
     * Entry collection and its per-row fields; the row id ties each entry to its dependent
     * expression and auxiliary accounting records.
     */
    private static final String Key_Entryentity = "autotransentry";
    private static final String Key_Rowid = "autorowid";
    private static final String Key_PercentExp = "percentexp";
    /** 辅助核算字段定义的rowid **/
    private static final String ASSGRPEXP_ROWID_KEY = "assgrprow";
    /** 取数表达式定义表的rowid **/
    private static final String DATAEXP_ROWID_KEY = "autorowid";
    /** 辅助核算自定义字段表 **/
    private static final String ENTITY_ASSGRP = "gl_finalprocess_assgrp";
    /** 取数表达式表 **/
    private static final String ENTITY_DATAEXP = "gl_autotransexpression";
    /** 分录比例表达式表 **/
    private static final String ENTITY_PERCENTEXP = "gl_autotrans_percent";
    /**
     * Id fields read with getLong; ORG_ID and BOOKS_TYPE_ID give the pair used to look up the
     * account book.
     */
    private static final String ORG_ID = "org_id";
    private static final String BOOKS_TYPE = "bookstype";
    private static final String BOOKS_TYPE_ID = "bookstype_id";
    //下期自动冲销
    private static final String AUTO_AGAINST_TYPE = "autoagainsttype"; 

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered on the same entity key that getFinalProcessEntityKey returns, so it checks
        // "gl_autotrans" bills.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void initializeConfiguration() {
                super.initializeConfiguration();
                setEntityKey(getFinalProcessEntityKey());
            }
            @Override
            public void validate() {

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    //核算主体Id ，账簿类型 Id 
                    long orgId = dynamicObject.getLong(ORG_ID);
                    long bookTypeId = dynamicObject.getLong(BOOKS_TYPE_ID);
                    //获取当前核算主体的账簿信息
                    AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    long id = (long) dataEntity.getBillPkId();
                    // True when vouchers exist for this scheme in the book's current period or any
                    // later one.
                    boolean existVchAfterCurPeriod = FinalProcessUtil.isExistVchAfterCurPeriod(id, accountBookInfo.getCurPeriodId());
                    String againstType = dynamicObject.getString(AUTO_AGAINST_TYPE);
                    // Only the red or blue against values count as auto-against; any other value,
                    // including an empty one, falls into the plain warning branch.
                    boolean isAutoAgainst = AutoAgainst.RED_AGAINST.getValue().equals(againstType) || AutoAgainst.BLUE_AGAINST.getValue().equals(againstType);
                    if (existVchAfterCurPeriod){
                        if (isAutoAgainst) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("已在当期或未来期间生成了“凭证”，且“期末调汇方案”中包含下期自动冲销配置为“自动冲销”，“删除”方案将导致对应“冲销凭证”无法生成。", "AdjustExchangeRateDeleteOp_1", "fi-gl-opplugin", new Object[] {}));
                        } else {
                            addWarningMessage(dataEntity, ResManager.loadKDString("已生成了凭证", "AdjustExchangeRateDeleteOp_0", "fi-gl-opplugin", new Object[] {}));
                        }
                    } else {
                        // With no voucher from the current period on, any earlier voucher still
                        // gives the plain "vouchers generated" warning.
                        if (FinalProcessUtil.isExistVoucher(id)) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("已生成了凭证", "AdjustExchangeRateDeleteOp_0", "fi-gl-opplugin", new Object[] {}));
                        }
                    }
                }
            }
        });
    }


    @Override
    protected String getFinalProcessEntityKey() {
        return "gl_autotrans";
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 取辅助核算相关动态属性时使用
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Key_Entryentity);
        fieldKeys.add(Key_Rowid);
        fieldKeys.add(Key_PercentExp);
        fieldKeys.add(BOOKS_TYPE);
        //下期自动冲销
        fieldKeys.add(AUTO_AGAINST_TYPE);
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 提交开启事务前，清除相关期末自定义辅助核算数据
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        List<String> rowids = new ArrayList<>();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> orgids = new ArrayList<>(dataEntities.length);

        List<Long> percentexps = new ArrayList<>();
        for (DynamicObject billObj : dataEntities) {
            // One org id per bill, so several bills of the same org add duplicates, which do not
            // change an "in" match.
            orgids.add(billObj.getLong("org.id"));

            DynamicObjectCollection entries = billObj.getDynamicObjectCollection(Key_Entryentity);

            for (DynamicObject row : entries) {
                String rowid = row.getString(Key_Rowid);
                // Blank row ids are skipped because they cannot identify dependent records.
                if (StringUtils.isNotBlank(rowid)) {
                    rowids.add(rowid);
                }
                // Collected for every row, with no blank check, unlike the row id.
                percentexps.add(row.getLong(Key_PercentExp));
            }
        }

        // Skips the two row-id deletes when there is nothing to match; the percent expression
        // delete below runs either way.
        if (!rowids.isEmpty() && !orgids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY_ASSGRP, getFilters(orgids, rowids, ASSGRPEXP_ROWID_KEY));
            DeleteServiceHelper.delete(ENTITY_DATAEXP, getFilters(orgids, rowids, DATAEXP_ROWID_KEY));
        }
        DeleteServiceHelper.delete(ENTITY_PERCENTEXP, new QFilter("id", "in", percentexps).toArray());
    }

    /**
     * Builds an org filter and a row-id filter as separate conditions, so a record must match both
     * lists, which hold values from all bills, not pairs per bill.
     */
    private QFilter[] getFilters(List<Long> orgids, List<String> rowIds, String rowidKey) {
        return new QFilter[] {new QFilter("org.id", "in", orgids), new QFilter(rowidKey, "in", rowIds)};
    }

}
