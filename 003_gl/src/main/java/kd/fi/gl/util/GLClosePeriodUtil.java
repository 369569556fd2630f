/*
 * Runs the voucher number break check from the general ledger period-close screens.
 * beforeCheckBreakPoint gets the accounting orgs, books type and period either from the rows
 * selected in the new close-period list or from the form model. It confirms each org has a voucher
 * code rule, builds one check parameter per org, dispatches the check with a
 * "break_check_callback" close callback, and caches per-org book and period data as JSON in the
 * page cache. checkVoucherNumber builds a four-slot result array, which showVchBreakCheckMsg turns
 * into a message or a Yes/No confirm tied to the "submit" callback. brokenNumberLogBtnCheck reuses
 * the same selection and parameter checks before the adjustment log is opened.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakCheckDispatcher;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakCheckOrgParam;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakCheckTaskParam;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class GLClosePeriodUtil {
    /**
     * Both branches below set booksTypeId and orgColl; an empty or invalid selection returns after
     * a tip is shown, so nothing is dispatched.
     */
    public void beforeCheckBreakPoint(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject period = (DynamicObject) model.getValue("periodedit");
        String booksTypeId = (String) model.getValue("bookscombo");
        DynamicObjectCollection orgColl = new DynamicObjectCollection();

        // 新结账台账从选中行取账簿类型和核算组织，其他界面从模型取值并校验参数
        if (plugin.getView().getEntityId().equals("gl_closeperiod_new_gl")) {
            booksTypeId = getBooksTypeId(plugin, orgColl, "BreakPoint");
            if (StringUtils.isEmpty(booksTypeId)) return;
        } else {
            orgColl = (DynamicObjectCollection) model.getValue("periodcloseorg");
            boolean validParam = checkBreakPointParam(orgColl, booksTypeId, period, plugin);
            if (!validParam) return;
        }

        if (period != null) {
            period.getString("id");
        }

        // 断号检查规则设置校验
        for (DynamicObject org : orgColl) {
            // On the new close-period list each element is an org object, so its primary key is
            // the id; on other forms each element is an entry row whose property at index 2 holds
            // the org id.
            String orgId = plugin.getView().getEntityId().equals("gl_closeperiod_new_gl") ? org.getPkValue().toString() : String.valueOf(org.get(2));
            CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(orgId), "B");
            // Every selected org is checked before anything is dispatched, so the first org
            // without a rule stops the whole run; checkVoucherNumber later calls methods on the
            // rule without a null check and depends on this pass.
            if (coderule == null) {
                view.showMessage(ResManager.loadKDString("未设置凭证编码规则。", "GLClosePeriodUtil_3", "fi-gl-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("核算组织%s未设置提交凭证编码规则，请前往“配置工具>编码规则”设置。", "GLClosePeriodUtil_4", "fi-gl-formplugin", new Object[0]),
                                plugin.getView().getEntityId().equals("gl_closeperiod_new_gl") ? org.getString("name") : org.getDynamicObject("fbasedataid").getString("name")), MessageTypes.Default);
                return;
            }
        }

        // 按核算组织遍历断号检查
        List<VchBreakCheckOrgParam> vchBreakCheckOrgParams = new ArrayList<>(8);
        List<OrgBooktypePeriod> orgBookTypePeriodList = new ArrayList<>(8);
        for (DynamicObject org : orgColl) {
            String orgId = view.getEntityId().equals("gl_closeperiod_new_gl") ? org.getPkValue().toString() : String.valueOf(org.get(2));
            // 核算组织名称，用于总账断号检查结果展示
            String orgName = view.getEntityId().equals("gl_closeperiod_new_gl") ? org.getString("name") : org.getDynamicObject(1).getString("name");

            OrgBooktypePeriod orgBooktypePeriod = new OrgBooktypePeriod(Long.valueOf(orgId));
            // The entry is added before the books-type test, so orgs that lack the chosen books
            // type are still cached, without a books type, checked flag or period.
            orgBookTypePeriodList.add(orgBooktypePeriod);
            Map<Long, Long> bookTypePeriod = orgBooktypePeriod.getBookTypePeriod();

            // Only orgs whose books-type map contains the chosen type get a check parameter. For
            // example, with books type 100 and orgs mapping {100→p1} and {200→p2}, only the first
            // org gets a parameter, with period p1.
            if (!bookTypePeriod.containsKey(Long.parseLong(booksTypeId))) {
                continue;
            }

            orgBooktypePeriod.setBooktypeId(Long.valueOf(booksTypeId));
            orgBooktypePeriod.setChecked(true);
            // The period id is the one OrgBooktypePeriod holds for this books type, not the period
            // picked on the form.
            String periodStr = String.valueOf(orgBooktypePeriod.getPeriodId(Long.valueOf(Long.parseLong(booksTypeId))));
            vchBreakCheckOrgParams.add(new VchBreakCheckOrgParam(orgId, orgName, periodStr));
        }

        VchBreakCheckTaskParam breakCheckTaskParam = new VchBreakCheckTaskParam(vchBreakCheckOrgParams, booksTypeId);
        VchBreakCheckDispatcher.dispatch(breakCheckTaskParam, new CloseCallBack(plugin, "break_check_callback"), view);
        // The list is written after dispatch, under the page cache key "orgBookTypePeriodList".
        cacheOrgBookTypePeriodList(orgBookTypePeriodList, plugin.getPageCache());
    }


    /**
     * 根据断号检查结果向用户提示，并询问是否前往断号列表或进行调整
     */
    public static void showVchBreakCheckMsg(AbstractFormPlugin plugin, IFormView view, Object[] result) {
        // Expects the layout built by checkVoucherNumber: slot 0 holds one "true" per org with
        // breaks, slot 1 the tips, slot 2 the joined break details, and slot 3 "wrongrules" when a
        // code rule failed. Every branch that asks the user uses the same "submit" confirm
        // listener.
        List<String> breakFlag = (List<String>) result[0];
        ConfirmCallBackListener submit = new ConfirmCallBackListener("submit", plugin);
        // With no breaks, only the first tip is shown. When the result comes from
        // checkVoucherNumber, every checked org adds a tip, so slot 1 is null only when no org was
        // checked.
        if (breakFlag.size() == 0) {
            if (result[1] != null) {
                List<String> tipList = (List<String>) result[1];
                if (tipList.size() > 0) {
                    if (result[3] != null && "wrongrules".equals(String.valueOf(result[3]))) {
                        // 编码规则不符合规范的，不可进行断号检查，直接提示
                        view.showMessage(tipList.get(0));
                    } else {
                        view.showConfirm(
                                String.format(ResManager
                                        .loadKDString("%s,是否需要前往断号列表？", "GLClosePeriodUtil_6", "fi-gl-formplugin", new Object[0]), tipList.get(0)),
                                "", MessageBoxOptions.YesNo, ConfirmTypes.Default, submit
                        );
                    }
                }
            } else {
                // Return data "1" is set only on this no-tips path, before the confirm opens.
                view.setReturnData("1");
                view.showConfirm(
                        ResManager.loadKDString("当前期间不存在断号。是否需要前往断号列表？", "GLClosePeriodUtil_7", "fi-gl-formplugin", new Object[0]),
                        "", MessageBoxOptions.YesNo, ConfirmTypes.Default, submit
                );
            }
        } else {
            // Breaks take priority over a wrong-rules flag: if any org has breaks, this confirm
            // shows the break details as its detail text, even when slot 3 is set.
            view.showConfirm(
                    ResManager.loadKDString("所选核算组织存在断号，是否需要调整？", "GLClosePeriodUtil_8", "fi-gl-formplugin", new Object[0]), (String) result[2],
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, submit
            );
        }
    }

    /**
     * 断号检查对话前参数校验
     */
    private boolean checkBreakPointParam(DynamicObjectCollection orgColl, String booksTypeId, DynamicObject period, AbstractFormPlugin plugin) {
        // The checks run in order and stop at the first failure with a tip; period must be
        // non-null before its id is read below.
        IFormView view = plugin.getView();
        // 是否选择了核算组织
        if (orgColl.size() <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要结账的核算组织。", "GLClosePeriodUtil_0", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 是否存在选择的账簿
        if (StringUtils.isBlank(booksTypeId)) {
            String formName = plugin.getPageCache().get("formName");
            view.showTipNotification(String.format(ResManager.loadKDString("请选择%s", "GLClosePeriodUtil_1", "fi-gl-formplugin", new Object[0]), formName));
            return false;
        }
        // 是否选择了期间
        if (period == null) {
            view.showTipNotification(ResManager.loadKDString("请选择需要结账到的期间。", "GLClosePeriodUtil_2", "fi-gl-formplugin", new Object[0]));
            return false;
        }

        String periodSelected = period.getString("id");
        // A selected period that has no previous period is reported as out of range.
        DynamicObject periodToCheck = GLUtil.getPreviousPeriod(Long.parseLong(periodSelected));
        if (periodToCheck == null ) {
            view.showTipNotification(ResManager.loadKDString("期间范围不符", "GLClosePeriodUtil_9", "fi-gl-formplugin", new Object[0]));
            return false;
        }

        return true;
    }


    /**
     * 按核算组织检查凭证断号，返回断号标记、提示信息、断号明细和编码规则异常标记
     */
    public static Object[] checkVoucherNumber(List<VchBreakCheckOrgParam> vchBreakCheckOrgParams, String booksTypeId) {
        // Slots stay null when nothing fills them: slot 1 with no tips, slot 2 with no details,
        // slot 3 when no org's rule failed. Slot 0 is always a list, possibly empty.
        Object[] result = new Object[4];
        List<String> breakFlag = new ArrayList<>(8);
        List<String> tipList = new ArrayList<>(8);
        StringBuilder breakdetailSb = new StringBuilder();

        BusinessDataServiceHelper.newDynamicObject("gl_voucher");

        for (VchBreakCheckOrgParam vchBreakCheckOrgParam : vchBreakCheckOrgParams) {
            String orgId = vchBreakCheckOrgParam.getOrgId();
            String orgName = vchBreakCheckOrgParam.getOrgName();
            String period = vchBreakCheckOrgParam.getPeriodId();

            // This is the same type "B" code rule lookup that beforeCheckBreakPoint validated; its
            // entries give the attributes used to compare voucher numbers.
            CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(orgId), "B");
            DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
            List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);

            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("orgId", orgId);
            paramMap.put("booktype", booksTypeId);
            paramMap.put("period", period);
            paramMap.put("orgName", orgName);
            paramMap.put("condition", VoucherNumberUtils.isOnlyForSubmit(coderule));
            // In the returned array, position 0 is the status, 1 the tip and 2 the break detail,
            // which is read only when the status is "0".
            String[] consistent = GLBreakPointUtil.checkConsistent(coderule.getId(), codeRuleEntryAttributes, paramMap, 0, coderule.getIsNonBreak());

            // 0：存在断号 2：编码规则不符合规范
            String isconsistent = consistent[0];
            String tips = consistent[1];
            if ("0".equals(isconsistent)) {
                breakFlag.add("true");
                String breakdetail = consistent[2];
                // Details from several orgs are appended with no separator added here.
                breakdetailSb.append(breakdetail);
            }
            // Trace: org A returns "0" with tipA and org B returns "2" with tipB. After A the list
            // is [tipA] and breakFlag is ["true"]; after B the list is [tipB, tipA] and slot 3 is
            // "wrongrules".
            if ("2".equals(isconsistent)) {
                // This is set when any org fails. Only the first tip is shown later, so the first
                // failing org's tip is put first in the list.
                tipList.add(result[3] == null ? 0 : tipList.size(), tips);
                result[3] = "wrongrules";
            } else {
                tipList.add(tips);
            }
        }
        result[0] = breakFlag;
        if (tipList.size() != 0) {
            result[1] = tipList;
        }
        //断号明细给前端进行页面显示
        if (breakdetailSb.length() > 0) {
            result[2] = breakdetailSb.toString();
        }
        return result;
    }

    /**
     * 缓存账簿期间对象信息
     */
    private void cacheOrgBookTypePeriodList(List<OrgBooktypePeriod> orgBookTypePeriodList, IPageCache pageCache) {
        // An empty list leaves the cache untouched, so a value from an earlier run stays in place.
        if (!orgBookTypePeriodList.isEmpty()) {
            //补充账簿数据
            String orgAndBooksMapStr = pageCache.get("orgAndBooksForPointList");
            if (!StringUtils.isEmpty(orgAndBooksMapStr)) {
                // The cached value maps each org to a list of books, each with "masterId" and
                // "bookNm". The lists are flattened into one masterId→name map in which the first
                // name seen for an id wins.
                Map<String, List<Map<String, String>>> orgAndBooksMap = JSON.parseObject(orgAndBooksMapStr, HashMap.class);
                List<Map<String, String>> allBooks = orgAndBooksMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                Map<String, String> bookTypeMap = new HashMap<>(8);
                allBooks.stream().forEach(e -> {
                    String s = bookTypeMap.putIfAbsent(e.get("masterId"), e.get("bookNm"));
                });
                orgBookTypePeriodList.stream().forEach(e -> {
                    // Entries with no matching masterId get a null book name.
                    String bookName = bookTypeMap.get(String.valueOf(e.getBooktypeId()));
                    e.setBookName(bookName);
                });
            }
            pageCache.put("orgBookTypePeriodList", JSON.toJSONString(orgBookTypePeriodList));
        }
    }

    /**
     * 查看断号调整日志前的参数校验
     *
     * @param plugin 当前插件
     */
    public boolean brokenNumberLogBtnCheck(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject period = (DynamicObject) model.getValue("periodedit");
        String booksTypeId = (String) model.getValue("bookscombo");
        DynamicObjectCollection orgColl = new DynamicObjectCollection();

        // Unlike beforeCheckBreakPoint, the parameter check below runs on both paths. The new list
        // therefore also needs a non-empty org selection, a period from the model and a previous
        // period.
        if (plugin.getView().getEntityId().equals("gl_closeperiod_new_gl")) {
            booksTypeId = getBooksTypeId(plugin, orgColl, "brokenNumberLog");
            if (StringUtils.isEmpty(booksTypeId)) return false;

        } else {
            orgColl = (DynamicObjectCollection) model.getValue("periodcloseorg");
        }
        boolean validParam = checkBreakPointParam(orgColl, booksTypeId, period, plugin);

        return validParam;
    }

    /**
     * 获取选中的账簿
     *
     * @param plugin      当前插件
     * @param orgColl     选中账簿的核算组织
     * @param type        调用点
     */
    private String getBooksTypeId(AbstractFormPlugin plugin, DynamicObjectCollection orgColl, String type) {
        ReportList control = (ReportList) plugin.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        // Row indexes come from the list's entry state; with none selected, the null return tells
        // the caller to stop.
        if (rowIdxs.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择数据", "GLClosePeriodUtil_11", "fi-gl-formplugin", new Object[0]));
            return null;
        }
        // 0 means no books type has been seen yet. The first row with a book sets it, and each
        // later row must match. For example, rows with types 100, 100 and 200 add three orgs, then
        // return null on the third row with the tip for the calling action.
        Long booksType = 0L;
        for (int i = 0; i < rowIdxs.length; i++) {
            DynamicObject book = control.getReportModel().getRowData(rowIdxs[i]).getDynamicObject("booktype");
            if (book != null) {
                // Orgs are added as rows are read, so a mismatch returns with orgColl already
                // partly filled, and callers stop on null. Rows without a book are skipped; if no
                // row has one, "0" is returned.
                orgColl.add(book.getDynamicObject("org"));
                if (booksType != 0L && !booksType.equals(book.getLong("bookstype_id"))) {
                    if ("BreakPoint".equals(type)) {
                        plugin.getView().showTipNotification(ResManager.loadKDString("不同“账簿类型”不能同时执行“断号检查”。", "GLClosePeriodUtil_10", "fi-gl-formplugin", new Object[0]));
                    } else {
                        plugin.getView().showTipNotification(ResManager.loadKDString("不同“账簿类型”不能同时查看“调整日志”。", "GLClosePeriodUtil_12", "fi-gl-formplugin", new Object[0]));
                    }
                    return null;
                }
                booksType = book.getLong("bookstype_id");
            }
        }
        return booksType.toString();
    }
}
