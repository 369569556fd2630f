/*
 * Validates period-end automatic transfer schemes ("gl_autotrans") on save. Checks run in a fixed
 * order for each bill: account book, voucher type, entry count, currency per entry, transfer
 * percent, leaf-in handling against amount source, account categories for transfer type "2",
 * common dimensions, then the auto-against setting. Most failures end checking for that bill with
 * continue, so at most one of those messages appears per bill. The currency, common-dimension and
 * auto-against checks do not stop later checks. The addMessage override formats messages for the
 * leaf-in and account-category checks.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.AutoTransType;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.TipsUtils;
import kd.fi.gl.util.ValidateUtils;

/**
 * 期末自动转账保存校验
 *
 */
public class AutoTransSaveValidator extends AbstractValidator {

    /**
     * A voucher type id of zero means none is chosen; a boxed Long is kept so it can be compared
     * with equals against the boxed id read below.
     */
    private final static Long ZERO_L = Long.valueOf(0L);

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.setEntityKey("gl_autotrans");
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        // Uses the fixed code "Error001" and appends a localized full stop through safeSuffix
        // before adding the message to the validate result.
        ValidationErrorInfo operateInfo =
            new ValidationErrorInfo("", dataEntity, "Error001", title, TipsUtils.safeSuffix(content, MultiLangPunc.fullStop()), errorLevel);
        this.getValidateResult().addErrorInfo(operateInfo);
    }

    @Override
    public void validate() {
        // The label lets the entry loop abandon the whole bill and move to the next one.
        entityLoop:
        for (ExtendedDataEntity dataEntity : dataEntities) {

            long orgid = ((DynamicObject)dataEntity.getValue("org")).getLong("id");
            Long bookstype = (Long)dataEntity.getValue("bookstype_id");
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgid, bookstype);
            Long vouchertypeid = (Long)dataEntity.getValue("vouchertypeid_Id");

            // A null book means the org and book type pair has no account book; this bill is
            // skipped and the remaining bills in this batch are still validated.
            if (book == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("核算组织不允许为空。", "AutoTransSaveValidator_0", "fi-gl-opplugin", new Object[0]));
                continue;
            }
            if (vouchertypeid.equals(ZERO_L)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("凭证类型不允许为空。", "AutoTransSaveValidator_1", "fi-gl-opplugin", new Object[0]));
                continue;
            }

            DynamicObjectCollection entryCol = (DynamicObjectCollection)dataEntity.getValue("autotransentry");

            // An empty collection gets its own message; a single entry falls through to the "at
            // least two" check.
            if (entryCol.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分录不允许为空。", "AutoTransSaveValidator_2", "fi-gl-opplugin", new Object[0]));
                continue;
            }

            if (entryCol.size() < 2) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分录至少需要两条。", "AutoTransSaveValidator_3", "fi-gl-opplugin", new Object[0]));
                continue;
            }

            // 取数类型方式影响币别是否允许多币别
            entryCol.stream().filter(row -> AutoTransType.mustInputCurrency(row.getString("datasourcetype"))).forEach(row -> ValidateUtils
                    .checkLegalCurrency(row.getDynamicObject(AutoTransConstant.Entry_Key_Account.key), row.getLong(AutoTransConstant.Entry_Currency.key + ".id"), orgid, bookstype)
                    .ifPresent(x -> this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "AutoTransSaveValidator_10", "fi-gl-opplugin", new Object[0]), row.getString("seq"), x))));

            // 结转转入不为明细科目时，转出方式(从借方/贷方取取数)
            String leafInType = dataEntity.getDataEntity().getString("leafintype");
            // Set once any entry's amount source is 5, 8 or 10, which the leaf-in type "1" check
            // rejects.
            boolean existsTransOutByExp = Boolean.FALSE;
            // 结转类型为结转损益时 科目除了损益类别的科目或者权益类的未勾选期末调汇的科目，其它类型科目都不允许选择
            String transType = dataEntity.getDataEntity().getString("transfertype");
            List<Long> accountIds = new ArrayList<>(entryCol.size());

            for (DynamicObject entry : entryCol) {

                int percenttype = entry.getInt("percenttype");
                // Percent type 0 needs a percent value; a null or empty-string value stops
                // validation of this bill at the first such row.
                if (percenttype == 0 && (null == entry.get("percent") || "".equals(entry.get("percent")))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("转账比例不能为空。", "AutoTransSaveValidator_4", "fi-gl-opplugin", new Object[0]));
                    continue entityLoop;
                }

                // After the flag is set, the switch is skipped for the remaining rows, but their
                // percent checks and account ids still run.
                if (!existsTransOutByExp) {
                    int type = entry.getInt(AutoTransConstant.Entry_AMT_FROM.getKey());
                    switch (type) {
                        case 5:
                        case 8:
                        case 10:
                            existsTransOutByExp = Boolean.TRUE;
                            break;
                    }
                }

                accountIds.add(entry.getLong("accountid_id"));
            }

            // Reached only after every entry passed the percent check.
            if ("1".equals(leafInType) && existsTransOutByExp) {
                this.addMessage(dataEntity, ResManager.loadKDString("转入非明细科目处理方式设置为按编码对应结转时，转出分录不允许设置为按指定科目获取金额。", "AutoTransSaveValidator_5", "fi-gl-opplugin", new Object[0]));
                continue;
            }

            // Categories are tallied over the queried accounts. Example: one "4" account plus one
            // "2" account without ischangecurrency clears both isAllRights and isAllPl and passes.
            // Only "4" accounts leave isAllPl true. A "2" account with ischangecurrency set counts
            // as another account.
            if ("2".equals(transType)) {
                QFilter idFilter = new QFilter("id", "in", accountIds);
                DynamicObjectCollection accounts =
                    QueryServiceHelper.query("bd_accountview", String.join(",", "ischangecurrency", "accounttype.accounttype"), idFilter.toArray());
                boolean isAllPl = true;
                boolean isAllRights = true;
                boolean existsOtherAccount = false;
                for (DynamicObject account : accounts) {
                    String accountType = account.getString("accounttype.accounttype");

                    if ("4".equals(accountType)) {
                        isAllRights = false;
                        continue;
                    }

                    // 如果科目为权益类科目，并且没有勾选期末调汇
                    if ("2".equals(accountType) && !account.getBoolean("ischangecurrency")) {
                        isAllPl = false;
                        continue;
                    }
                    existsOtherAccount = true;
                }

                if(existsOtherAccount){
                    this.addMessage(dataEntity, ResManager.loadKDString("转账类型为“结转损益”时，科目只能设置“损益类”或者“权益类”且未勾选“期末调汇类”的科目。", "AutoTransSaveValidator_6", "fi-gl-opplugin", new Object[0]));
                    continue;
                }

                if (isAllRights) {
                    this.addMessage(dataEntity, ResManager.loadKDString("转账类型为结转损益，科目不能只有权益类科目。", "AutoTransSaveValidator_7", "fi-gl-opplugin", new Object[0]));
                    continue;
                }

                if (isAllPl) {
                    this.addMessage(dataEntity, ResManager.loadKDString("转账类型为结转损益，科目不能只有损益类科目。", "AutoTransSaveValidator_8", "fi-gl-opplugin", new Object[0]));
                    continue;
                }
            }
           
            //辅助核算公共维度只能选到明细值
            boolean exists = FinalProcessUtil.isComAssistExistsNoLeaf(dataEntity);
            // Does not skip the bill, so the auto-against check below still runs.
            if (exists) {
            	  this.addErrorMessage(dataEntity, ResManager.loadKDString("公共维度值必须为明细值。", "AutoTransSaveValidator_9", "fi-gl-opplugin", new Object[0]));
            }
            
            //下期自动冲销
            this.checkAutoAgainstValue(dataEntity);
        }
    }

    /**
     * Errors when vouchers exist from the book's current period onward and the auto-against type
     * differs from the stored value; with no such vouchers, any change is accepted.
     */
    private void checkAutoAgainstValue(ExtendedDataEntity dataEntity) {
        DynamicObject autoTransDyn = dataEntity.getDataEntity();
        long orgId = (long) autoTransDyn.get("org.id");
        long bookTypeId = (long) autoTransDyn.get("bookstype.id");
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        //校验在当期或者未来期间是否已经生成了“凭证”
        if (FinalProcessUtil.isExistVchAfterCurPeriod((Long) dataEntity.getBillPkId(), accountBookInfo.getCurPeriodId())) {
            if (isChangedAutoAgainst(autoTransDyn)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当期或未来期间已生成凭证，不允许修改<下期自动冲销配置>。", "AutoTransSaveValidator_11", "fi-gl-opplugin", new Object[] {}));
            }
        }
    }

    /**
     * Returns false for a new bill (id 0) or when no stored row is found. Otherwise it compares
     * the current auto-against string with the stored one, so changing it from red to blue against
     * counts as a change.
     */
    private boolean isChangedAutoAgainst(DynamicObject autoTransDyn) {
        long id = autoTransDyn.getLong("id");
        if (id != 0) {
            DynamicObject oldautoTransDyn = QueryServiceHelper.queryOne("gl_autotrans", "autoagainsttype", new QFilter[] {new QFilter("id", "=", id)});
            if (Objects.nonNull(oldautoTransDyn)) {
                return !autoTransDyn.getString("autoagainsttype").equals(oldautoTransDyn.getString("autoagainsttype"));
            }
        }
        return false;
    }

}
