/*
 * Turns a general-ledger voucher template, and optionally a map of invoice fields, into an unsaved
 * VoucherInfo. getVoucherTemplate loads the template with the fields both builders read. Each
 * buildVoucher resolves the template organisation's account book and rejects it when the book, its
 * current period, base currency or exchange-rate table is missing. The template-only builder fills
 * header data, one entry per template row and a code-rule number. The invoice builder writes a
 * description from the invoice number and code, then adds priced entries only for rows that name
 * an account.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLErrorCode;

public class GenVoucherFromInvoiceUtils {

    /**
     * Loads the template through the cache with only the listed header and entry fields, so any
     * template field read later must be added to this selector list. Callers check the result for
     * null themselves.
     */
    public DynamicObject getVoucherTemplate(long templateId) {
        // 凭证模板
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId,"gl_templatevoucher","id,org,name,number,vouchertype,description,book,bookstype,voucherentity.id,voucherentity.seq,voucherentity.edescription,voucherentity.account,voucherentity.assgrp,voucherentity.currency,voucherentity.entrydc, voucherentity.creditlocalcomb, voucherentity.debitlocalcomb");
        return template;
    }

    /**
     * Builds a voucher skeleton with no account or amount on its entries; a null template is
     * rejected before any lookup.
     */
    public VoucherInfo buildVoucher(DynamicObject voucherTemplate) {

        if (voucherTemplate == null) {
            throw new KDBizException(GLErrorCode.common, new Object[] { ResManager.loadKDString("凭证模板为空。", "GenVoucherFromInvoiceUtils_0",
                    "fi-gl-formplugin", new Object[0]) });
        }

        DynamicObject org = voucherTemplate.getDynamicObject("org");
        long orgid = org.getLong("id");
        String orgName = org.getString("name");
        long bookType = voucherTemplate.getLong("bookstype_id");

        // The account book is found by the template's organisation and book type; the checks below
        // treat a zero id as "not configured" and stop with a localised error naming the
        // organisation.
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgid, bookType);
        if (accountBook == null) {
            throw new KDBizException(GLErrorCode.common, new Object[] { ResManager
                    .loadKDString("获取核算体系的账簿失败，核算组织为“%1$s”，账簿类型为“%2$s”。", "GenVoucherFromInvoiceUtils_1", "fi-gl-formplugin", new Object[]{orgName,
                            voucherTemplate.getDynamicObject("bookstype").getString("name")})});
        }

        long curperiodId = accountBook.getCurPeriodId();
        if (curperiodId == 0) {
            throw new KDBizException(GLErrorCode.common, new Object[] { ResManager
                    .loadKDString("核算组织“%s”获取当前期间失败。", "GenVoucherFromInvoiceUtils_3", "fi-gl-formplugin", new Object[] {orgName}) });
        }

        long localcurId = accountBook.getBaseCurrencyId();
        if (localcurId == 0) {
            throw new KDBizException(GLErrorCode.common, new Object[] {
                    ResManager.loadKDString("获取本位币失败！核算组织为：%s", "GenVoucherFromInvoiceUtils_4", "fi-gl-formplugin", new Object[] {orgName}) });
        }

        long exratetableId = accountBook.getExrateTableId();
        if (exratetableId == 0) {
            throw new KDBizException(GLErrorCode.common, new Object[] {
                    ResManager.loadKDString("核算组织“%s”获取汇率表失败。", "GenVoucherFromInvoiceUtils_5", "fi-gl-formplugin", new Object[] {orgName}) });
        }

        VoucherInfo newVoucher = new VoucherInfo();
        Date nowDate = new java.util.Date();

        newVoucher.setOrg(orgid);
        // Business and booked dates are both set to the end date of the book's current period, not
        // to today.
        DynamicObject curperiod = BusinessDataServiceHelper.loadSingleFromCache(curperiodId,"bd_period");
        newVoucher.setBizDate(curperiod.getDate("enddate"));
        newVoucher.setBookedDate(curperiod.getDate("enddate"));
        newVoucher.setVoucherType(voucherTemplate.getLong("vouchertype_id"));
        newVoucher.setDesc(voucherTemplate.getString("description"));
        RequestContext context = RequestContext.get();
        long userid = Long.parseLong(context.getUserId());
        newVoucher.setSourceSys("83bfebc8000017ac");
        newVoucher.setSourceType("7");
        newVoucher.setCreator(userid);

        // The timestamps and modifier are set on the object returned here, and that object is what
        // the code-rule service numbers later. The status, book type and period setters run after
        // this call.
        DynamicObject obj = newVoucher.toDynamicObject();
        // 创建时间
        obj.set("createtime", nowDate);
        // 修改人
        obj.set("modifier_id", userid);
        // 修改时间
        obj.set("modifytime", nowDate);
        newVoucher.setStatus("A");
        newVoucher.setBookType(accountBook.getBookTypeId());
        newVoucher.setPeriod(curperiodId);



        // 模板分录
        DynamicObjectCollection entries = voucherTemplate.getDynamicObjectCollection("voucherentity");
        // Entries follow template order, with sequence numbers starting at 1.
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject templateEntity = entries.get(i);

            VoucherEntryInfo entry = newVoucher.createNewEntry();
            entry.setSeq(i + 1);

            // 币别赋值
            long oriCurid = templateEntity.get("currency_id") == null || templateEntity.getLong("currency_id") == 0 ? localcurId
                    : templateEntity.getLong("currency_id");
            entry.setCurency(oriCurid == localcurId ? localcurId : oriCurid);

            // 借贷方向
            entry.setEntryDC(templateEntity.getString("entrydc"));

            // 汇率
            entry.setLocRate(new BigDecimal(1));
        }

        newVoucher.setSourceBillType("gl_templatevoucher");
        // Runs after all entries exist, so it sees the complete entry list.
        newVoucher.loadRefence();


        // 凭证号
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The number comes from the code rule for the voucher entity, keyed by the organisation id
        // as a string. An empty result leaves the voucher number unset instead of failing.
        String billNoValue = codeRuleService.getNumber(obj.getDataEntityType().getName(), obj,
                String.valueOf(obj.getLong("org_id")));
        if (StringUtils.isNotEmpty(billNoValue)) {
            newVoucher.setNum(billNoValue);
        }
        return newVoucher;
    }

    /**
     * The invoice map is keyed by localised label text, such as the labels for invoice number,
     * amount and tax, so its keys must match what ResManager returns for the current language.
     */
    public VoucherInfo buildVoucher(Map<String,String> data,long templateId) {

        if (data == null) {
            throw new KDBizException(GLErrorCode.common, new Object[] {ResManager.loadKDString("发票信息为空！","GenVoucherFromInvoiceUtils_6","fi-gl-formplugin",new Object[0])});
        }

        // The template is loaded here, and the same book, period, base-currency and exchange-rate
        // checks as the other builder apply before anything is built.
        DynamicObject voucherTemplate = getVoucherTemplate(templateId);
        if (voucherTemplate == null) {
            throw new KDBizException(GLErrorCode.common, new Object[] { ResManager.loadKDString("凭证模板为空。", "GenVoucherFromInvoiceUtils_0",
                    "fi-gl-formplugin", new Object[0]) });
        }

        DynamicObject org = voucherTemplate.getDynamicObject("org");
        long orgid = org.getLong("id");
        String orgName = org.getString("name");
        long bookType = voucherTemplate.getLong("bookstype_id");

        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgid, bookType);
        if (accountBook == null) {
            throw new KDBizException(GLErrorCode.common, new Object[] { ResManager
                    .loadKDString("获取核算体系的账簿失败，核算组织为“%1$s”，账簿类型为“%2$s”。", "GenVoucherFromInvoiceUtils_1", "fi-gl-formplugin", new Object[]{orgName,
                            voucherTemplate.getDynamicObject("bookstype").getString("name")})});
        }

        long curperiodId = accountBook.getCurPeriodId();
        if (curperiodId == 0) {
            throw new KDBizException(GLErrorCode.common, new Object[] { ResManager
                    .loadKDString("核算组织“%s”获取当前期间失败。", "GenVoucherFromInvoiceUtils_3", "fi-gl-formplugin", new Object[] {orgName}) });
        }

        long localcurId = accountBook.getBaseCurrencyId();
        if (localcurId == 0) {
            throw new KDBizException(GLErrorCode.common, new Object[] {
                    ResManager.loadKDString("获取本位币失败！核算组织为：%s", "GenVoucherFromInvoiceUtils_4", "fi-gl-formplugin", new Object[] {orgName}) });
        }

        long exratetableId = accountBook.getExrateTableId();
        if (exratetableId == 0) {
            throw new KDBizException(GLErrorCode.common, new Object[] {
                    ResManager.loadKDString("核算组织“%s”获取汇率表失败。", "GenVoucherFromInvoiceUtils_5", "fi-gl-formplugin", new Object[] {orgName}) });
        }

        VoucherInfo newVoucher = new VoucherInfo();


        // 摘要
        String key1 = data.get(ResManager.loadKDString("发票号码","GenVoucherFromInvoiceUtils_8","fi-gl-formplugin",new Object[0]));
        String key2 = data.get(ResManager.loadKDString("发票代码","GenVoucherFromInvoiceUtils_10","fi-gl-formplugin",new Object[0]));
        String description = ResManager.loadKDString("发票号码：%1$s , 发票代码：%2$s。","GenVoucherFromInvoiceUtils_7","fi-gl-formplugin",new Object[] {key1,key2});
        newVoucher.setDesc(description);

        // 模板分录
        DynamicObjectCollection entries = voucherTemplate.getDynamicObjectCollection("voucherentity");
        // Rows with a zero account id are skipped, but the sequence still uses the row index.
        // Template rows 1, 2 and 3 with no account on row 2 give entries with sequences 1 and 3.
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject templateEntity = entries.get(i);

            // 科目
            long account = templateEntity.getLong("account_id");
            if (account != 0) {
                VoucherEntryInfo entry = newVoucher.createNewEntry();
                entry.setAccount(account);

                // 金额
                BigDecimal amount = null;
                String amtType = null;
                // Debit rows ("1") read the debit amount selector and all other rows read the
                // credit one.
                if (templateEntity.getString("entrydc").equals("1")) {
                    amtType = templateEntity.getString("debitlocalcomb");
                } else {
                    amtType = templateEntity.getString("creditlocalcomb");
                }
                // 0-金额 1-税额 2-价税合计
                try {
                    // A null selector, a missing map value or a non-numeric value each throws
                    // inside the try, and the catch turns them into zero. A selector other than 0,
                    // 1 or 2 leaves the amount null.
                    if (amtType.equals("0")) {
                        amount = new BigDecimal(
                                data.get(ResManager.loadKDString("金额","GenVoucherFromInvoiceUtils_11","fi-gl-formplugin",new Object[0])));
                    } else if (amtType.equals("1")) {
                        amount = new BigDecimal(
                                data.get(ResManager.loadKDString("税额","GenVoucherFromInvoiceUtils_12","fi-gl-formplugin",new Object[0])));
                    } else if (amtType.equals("2")) {
                        amount = new BigDecimal(
                                data.get(ResManager.loadKDString("价税合计","GenVoucherFromInvoiceUtils_13","fi-gl-formplugin",new Object[0])));
                    }
                } catch (Exception e) {
                    // For example, an amount field of "12a.5" fails to parse and the entry is
                    // posted with 0.
                    amount = new BigDecimal("0");
                }

                // 辅助核算
                entry.setAssgrp(templateEntity.getLong("assgrp_id"));
                entry.setSeq(i + 1);
                entry.setDesc(templateEntity.getString("edescription"));


                // 币别赋值
                long oriCurid = templateEntity.get("currency_id") == null || templateEntity.getLong("currency_id") == 0 ? localcurId
                        : templateEntity.getLong("currency_id");
                entry.setCurency(oriCurid == localcurId ? localcurId : oriCurid);

                // 借贷方向
                entry.setEntryDC(templateEntity.getString("entrydc"));

                // The amount lands on the local debit side for direction "1" and on the local
                // credit side otherwise, matching the selector chosen above.
                if ("1".equals(templateEntity.get("entrydc"))) {
                    entry.setDebLoc(amount);
                } else {
                    entry.setCreLoc(amount);
                }
            }

        }
        // The returned voucher has no number, period or organisation set by this method; only the
        // description and priced entries come from here.
        return newVoucher;
    }
}
