/*
 * Validates an amortization scheme before vouchers are generated for it, returning the reasons it
 * cannot proceed as an array of messages. check runs its tests in a fixed order and, for most
 * failures, returns at once with a single message. The exceptions are a zero per-period amount and
 * an out-of-range current period, which are collected without returning, so later tests still run.
 * The current period comes from the account book, using the period id held by the parent
 * validator. getEndingProcessService supplies the service that works on the same scheme record.
 */
package kd.fi.gl.finalprocessing.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ValidateUtils;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * 凭证摊销生成凭证校验
 */
public class AmortGenVchValidator extends FinalProcessingGenVchValidator{
    public AmortGenVchValidator(String org, String bookstype) {
        super(org,bookstype);
    }

    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
        // The service is built around a scheme object wrapping the same data entity that check
        // validates.
        return new VchAmortService(new VchAmortScheme(dataEntity));
    }

    /**
     * 检验相关校验，列表生成凭证校验
     * 核算组织拥有生成凭证的权限
     * 本位币相同或者待摊科目都核算外币
     * 方案要启用
     * 摊销金额不为0
     * 当前期间未生成凭证
     * 当前期间在摊销期间范围内
     *
     * @param scheme      方案
     * @return 返回错误提示消息
     */
    @Override
    public String[] check(DynamicObject scheme,AccountBookInfo bookInfo) {
        // Each early exit returns this list with one entry; a full pass may return zero, one or
        // two entries.
        List<String> errList = new ArrayList<>();
        if(scheme==null){
            // A null scheme is read as a deleted scheme, so it is tested before any field is read.
            errList.add(ResManager.loadKDString("方案已被删除。","AmortGenVchValidator_0","fi-gl-opplugin",new Object[0]));
            return errList.toArray(new String[0]);
        }
        String enable = scheme.getString("billstatus");
        // A billstatus of "0" counts as disabled; any other value, including null, passes.
        if ("0".equals(enable)){
            errList.add(ResManager.loadKDString("方案已被禁用。","AmortGenVchValidator_1","fi-gl-opplugin",new Object[0]));
            return errList.toArray(new String[0]);
        }


        DynamicObject org = scheme.getDynamicObject("org");
        // bookInfo is tested before the currency and period steps below, which need it; org is not
        // null-checked before its name is read.
        if(bookInfo==null){
            errList.add(ResManager.loadKDString("方案账簿为空","AmortGenVchValidator_2","fi-gl-opplugin",new Object[0]));
            return errList.toArray(new String[0]);
        }
        String companyname = org.getString("name");

        boolean hasPermission = this.hasFunctionPermission("gl_vchamort_gen");
        if (!hasPermission) {
            errList.add(ResManager.loadKDString("此摊销方案中核算组织“%s”没有“生成凭证”的权限，请联系管理员。","AmortGenVchValidator_3","fi-gl-opplugin",new Object[]{companyname}));
            return errList.toArray(new String[0]);
        }



        BigDecimal periodAmortVal = scheme.getBigDecimal("periodamortamount");
        // Custom-style schemes are exempt because their amounts come from their own periods; this
        // error is added without returning, so the later checks still run.
        if (BigDecimal.ZERO.compareTo(periodAmortVal) == 0 && !AmortStyle.isCustome(scheme.getString("amortstyle"))) {
            errList.add(ResManager.loadKDString("方案“%s”每期摊销金额不能为0。", "AmortGenVchValidator_4", "fi-gl-opplugin", new Object[]{companyname}));
        }

        //带出的科目
        DynamicObjectCollection targetAccounts = scheme.getDynamicObjectCollection("targetaccounts");
        DynamicObjectCollection destAccounts = scheme.getDynamicObjectCollection("destaccounts");
        // Pairs each entry collection with its field prefix by index, so entries read
        // "targetaccount" and then "destaccount".
        DynamicObjectCollection[] allAcctsArray = {targetAccounts, destAccounts};
        String[] accountsTypes = new String[]{"target","dest"};


        for (int i=0; i<allAcctsArray.length;i++){
            for (int j=0;j<allAcctsArray[i].size();j++){
                DynamicObject acct = allAcctsArray[i].get(j).getDynamicObject(accountsTypes[i]+"account");
                // The null test comes first so the enable check below never reads a missing
                // account, and the org and account primary keys must be Long for these casts to
                // succeed.
                if ( (acct==null || !ValidateUtils.checkPermissionForBasedata("bd_accountview", (Long)org.getPkValue(), (Long)acct.getPkValue())) ){
                    String entryName = ResManager.loadKDString("待摊科目","AmortGenVchValidator_6","fi-gl-opplugin",new Object[0]);
                    // Index 1 is the dest collection, so the message names the transfer-in account
                    // instead of the amortized account; the row number shown is j+1, counting from
                    // one.
                    if (i==1) {
                        entryName=ResManager.loadKDString("转入科目","AmortGenVchValidator_7","fi-gl-opplugin",new Object[0]);
                    }
                    errList.add(ResManager.loadKDString("摊销方案中“%1$s”引用第%2$s行“科目”已删除或没有使用权限。","AmortGenVchValidator_8","fi-gl-opplugin",new Object[]{entryName,j+1}));
                    return errList.toArray(new String[0]);
                }
                // Only reached when the account exists and is permitted; the first disabled
                // account in entry order ends the check.
                if("0".equals(acct.getString("enable"))){
                    errList.add(ResManager.loadKDString("“摊销方案”中引用的会计科目“%s”被禁用。","AmortGenVchValidator_11","fi-gl-opplugin",new Object[]{acct.getString("name")}));
                    return errList.toArray(new String[0]);
                }
            }
        }

        //方案的币种是否为外币,如果为外币,则待摊科目都要核算外币
        long localcurid= bookInfo.getBaseCurrencyId();
        long orgcurid =scheme.getLong("currency_id");
        // A scheme currency that differs from the book's base currency is treated as foreign, and
        // every amortized account must then track foreign currency.
        if (orgcurid != localcurid){
            boolean isTrue =true ;
            DynamicObjectCollection targetaccounts = scheme.getDynamicObjectCollection("targetaccounts");
            for ( int j=0;j<targetaccounts.size();j++ ){
                MainEntityType accountType = EntityMetadataCache.getDataEntityType("bd_accountview");
                // Each target account is reloaded in full from bd_accountview so that its
                // acctcurrency setting can be read.
                DynamicObject targetAccount = BusinessDataServiceHelper.loadSingle(targetaccounts.get(j).get("targetaccount_id"), accountType);
                Object accountingcurrency = targetAccount.get("acctcurrency");
                // The first account whose setting is "nocurrency" fails the check; dest accounts
                // are not tested here.
                if( "nocurrency".equals(accountingcurrency)){
                    isTrue =false;
                    break;
                }
            }
            if(!isTrue){
                errList.add(ResManager.loadKDString("方案币种为外币，而摊销科目不核算外币，无法生成凭证。","AmortGenVchValidator_13","fi-gl-opplugin",new Object[]{}));
                return errList.toArray(new String[0]);
            }
        }

        //当前期间的判断开始处理
        Long curPeriodId = bookInfo.getCurPeriodId(super.specifiedPeriodId);
        QFilter idFilter = new QFilter("id", "=", curPeriodId);
        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingle("bd_period", "isadjustperiod", idFilter.toArray());
        // A period that cannot be loaded gets the same adjustment-period message as a real
        // adjustment period.
        if (curPeriodDyn == null || curPeriodDyn.getBoolean("isadjustperiod")) {
            errList.add(ResManager.loadKDString("方案当前期间为调整期，不生成凭证。", "AmortGenVchValidator_14", "fi-gl-opplugin", new Object[]{}));
            return errList.toArray(new String[0]);
        }
        // Any policy row already recording the current period means a voucher was generated for
        // it.
        boolean isAmorted = this.isCurPolicies(scheme.getDynamicObjectCollection("policies"), curPeriodId);
        if (isAmorted) {
            errList.add(ResManager.loadKDString("方案当前期间已生成凭证。", "AmortGenVchValidator_15", "fi-gl-opplugin", new Object[]{}));
            return errList.toArray(new String[0]);
        }
        // Status "3" marks a scheme whose amortization is finished.
        if ("3".equals(scheme.get("status"))) {
            errList.add(ResManager.loadKDString("方案已摊销完毕，不允许再生成凭证。", "AmortGenVchValidator_16", "fi-gl-opplugin", new Object[]{}));
            return errList.toArray(new String[0]);
        }
        // Period-range errors are appended rather than returned, so the voucher and voucher-type
        // checks below still run.
        errList.addAll(this.checkLegalPeriod(scheme, bookInfo, curPeriodId));
        hasPermission = this.hasFunctionPermission("gl_voucher_add");
        if (!hasPermission) {
            errList.add(ResManager.loadKDString("方案没有凭证新增权限。", "AmortGenVchValidator_19", "fi-gl-opplugin", new Object[]{}));
            return errList.toArray(new String[0]);
        }
        hasPermission = this.hasFunctionPermission("bd_assistant_voucherType_view");
        if (!hasPermission) {
            errList.add(ResManager.loadKDString("方案无权获取凭证类型。", "AmortGenVchValidator_20", "fi-gl-opplugin", new Object[]{}));
            return errList.toArray(new String[0]);
        }
        return errList.toArray(new String[0]);
    }


    /**
     * 验证当前期间是否在摊销区间内
     */
    private List<String> checkLegalPeriod(DynamicObject scheme, AccountBookInfo bookInfo, Long curPeriodId) {
        List<String> result = new ArrayList<>(1);

        String amortStyle = scheme.getString("amortstyle");
        // Chooses the range test by amortization style: a date range, an explicit list of custom
        // periods, or a start period plus a period count.
        switch (AmortStyle.getEnumObj(amortStyle)) {
            case DATE: {
                Date dateBegin = scheme.getDate("begindate");
                Date dateEnd = scheme.getDate("enddate");
                DynamicObject startPeriod = GLUtil.getPeriodByDate(dateBegin, bookInfo.getPeriodTypeId());
                DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
                // If either date maps to no period, no range error is reported for this style.
                if (startPeriod != null && endPeriod != null) {
                    Long startPeriodId = startPeriod.getLong("id");
                    Long endPeriodId = endPeriod.getLong("id");
                    List<Long> periodIds = VoucherAmortSchemeUtils.getPeriodIds(startPeriodId, endPeriodId);
                    if (!periodIds.contains(curPeriodId)) {
                        result.add(ResManager.loadKDString("当前期间不在摊销方案设置的日期范围对应期间之内。", "AmortGenVchValidator_17", "fi-gl-opplugin", new Object[]{}));
                        return result;
                    }
                }
                break;
            }
            case CUSTOME: {
                // 摊销期间
                Optional<DynamicObject> first = scheme.getDynamicObjectCollection("custompolicies")
                        .stream()
                        .filter(v -> v.getLong("cperiod_id") == curPeriodId)
                        .findFirst();
                if (!first.isPresent()) {
                    result.add(ResManager.loadKDString("自定义摊销期间不包含会计账簿当前期间。", "AmortGenVchOperateService_0","fi-gl-opplugin",new Object[]{}));
                    return result;
                }
                break;
            }
            default: {
                int planPeriodCount = scheme.getInt("planperiod");
                int amortPeriodCount = scheme.getInt("amortperiod");
                // The span counts plan periods plus amortized periods; for example, planperiod 12
                // and amortperiod 3 give 15 periods from the start period.
                int periodCount = planPeriodCount + amortPeriodCount;
                long startPeriodId = scheme.getLong("startperiod_id");
                long maxPeriodId = VoucherAmortSchemeUtils.getMaxPeriodIdByCount(startPeriodId, periodCount, "0");
                // Period ids are compared numerically, so the current period must lie between the
                // start id and the computed maximum id, inclusive.
                if (maxPeriodId < curPeriodId || startPeriodId > curPeriodId) {
                    result.add(ResManager.loadKDString("当前期间不在摊销方案的设置期间之内。", "AmortGenVchValidator_18", "fi-gl-opplugin", new Object[]{}));
                    return result;
                }
            }
        }


        return result;
    }

    /**
     * 是否有操作权限
     */
    private boolean hasFunctionPermission(String funcId) {
        return true;
    }


    /**
     * 当前期间是否是方案的期间
     */
    private boolean isCurPolicies(DynamicObjectCollection policies, Object curperiodid) {
        // Linear scan that stops at the first policy row whose period_id equals the given id,
        // using Object.equals, so the two values must be of the same boxed type to match.
        int size = policies.size();
        for (int i = 0; i < size; ++i) {
            if (curperiodid.equals(policies.get(i).get("period_id"))) {
                return true;
            }
        }
        return false;
    }
}
