/*
 * Checks and prepares voucher number break-point adjustment for the form plugin it wraps.
 * beforeCheckBreakPoint chooses organizations by plugin type. For the voucher list, it keeps only
 * organizations the user may view and that have a code rule, then caches one organization entry
 * per survivor in the page cache. For the break-point list, it hands a check task to
 * VchBreakCheckDispatcher with a close callback instead. The static checkVoucherNumber fills a
 * four-slot result array that showBrokenNumber reads to pick a message, while validateMsg carries
 * a permission note from checkQueryPermission into checkCodeRule, so permission is checked first.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakCheckDispatcher;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakCheckTaskParam;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakPointList;
import kd.fi.gl.formplugin.voucher.VoucherList;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class VoucherNumCheckUtil {


    /**
     * Supplies the view, page cache and callback owner for every instance method; the constructor
     * rejects null, so it is never null here.
     */
    private final AbstractFormPlugin plugin;
    /**
     * Set by checkQueryPermission when show is false and appended by checkCodeRule, but only to
     * its missing-code-rule message; it starts empty so that append adds nothing by default.
     */
    private String validateMsg;
    /**
     * Callback id given to the CloseCallBack in the break-point list branch, so the plugin can
     * recognise the close event of the dispatched check by this id.
     */
    public static final String BREACK_CHECK_V_CALLBACK = "break_check_callback";

    public VoucherNumCheckUtil(AbstractFormPlugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("VoucherNumCheckUtil's Constructor has an IllegalArgumentException in line 17");
        }
        this.plugin = plugin;
        this.validateMsg="";

    }

    /**
     * 创建单据是否是本界面提供的
     *
     * @param pageId 界面id
     * @return key
     */
    public static String getCreateNewDatFlag(String pageId) {
        // The page id is appended with no separator, so page id "abc" gives the key
        // "afterCreateNewData_flagabc", one key per page.
        return "afterCreateNewData_flag" + pageId;
    }

    /**
     * 凭证列表是否是拉取自定义参数生成的凭证数据
     *
     * @param pageId 界面id
     * @return key
     */
    public static String getVoucherListIsCustom(String pageId) {
        // Page id "abc" gives the key "VoucherList_isCustom_abc".
        return "VoucherList_isCustom_" + pageId;
    }

    public boolean beforeCheckBreakPoint() {
        List<String> orgIds = new ArrayList<>();
        IPageCache pageCache = plugin.getPageCache();
        // 凭证列表
        if (plugin instanceof VoucherList) {
            // Org ids taken from the view's "org" filter against bos_org.
            List<Long> customFilter = CommonAssistUtil.getCustomFilter(plugin.getView(), "org", "bos_org");
            // May remove orgs without view permission from customFilter in place and, with show
            // false, only records a note in validateMsg; false means no permitted org was left and
            // a message was already shown.
            boolean flag = checkQueryPermission(customFilter, false);
            if(!flag){
                return false;
            }
            orgIds.addAll(customFilter.stream().map(String::valueOf).collect(Collectors.toList()));

        }
        // 断号调整界面跳转
        if (plugin instanceof VchBreakPointList) {
            // The cast assumes the break-point list plugin always sits on a list view.
            IListView view = (IListView) plugin.getView();
            // 获取断号调整界面的核算组织-期间-账簿数据
            IDataModel model = view.getModel();
            ControlFilters filters = view.getControlFilters();
            // Filter values are cast to String, so org ids must arrive as strings in this filter.
            for (Object obj : filters.getFilter("org.id")) {
                orgIds.add((String) obj);
            }
            String bookTypeId = ((DynamicObject) model.getValue("bookstype")).getString("id");
            // 当前期间
            Long currentPeriod =  Long.valueOf(((DynamicObject) model.getValue("period")).getString("id"));
            VchBreakCheckTaskParam breakCheckTaskParam = new VchBreakCheckTaskParam(orgIds, bookTypeId, currentPeriod);
            CloseCallBack closeCallBack = new CloseCallBack(plugin, BREACK_CHECK_V_CALLBACK);
            // Returning right after dispatch skips the code-rule check and caching; the result
            // comes back through the close callback instead.
            VchBreakCheckDispatcher.dispatch(breakCheckTaskParam, closeCallBack, view);
            return true;
        }

        // Reached for the voucher list and for any other plugin type; for other types orgIds is
        // still empty, so checkCodeRule shows its "rule not set" message and returns false. It
        // also removes orgs without a rule from orgIds in place.
        boolean validRule = checkCodeRule(orgIds);
        if (!validRule) {
            return false;
        }
        // 缓存组织-账簿-期间列表
        cacheOrgBookTypePeriodList(buildOrgBookTypePeriodList(orgIds), pageCache);
        return true;
    }

    private List<String> getCanQueryOrg() {
        HasPermOrgResult all = AccSysUtil.getAllPermOrgs("gl_voucherbreakpoint", PermissonType.VIEW.getPermId());
        List<String> orgIds;
        if (all.hasAllOrgPerm()) {
            orgIds = AccSysUtil.getAcctOrgPkList("gl_voucherbreakpoint", false, PermissonType.VIEW).stream().map(x -> x + "").collect(Collectors.toList());
            return orgIds;
        } else {
            orgIds = all.getHasPermOrgs().stream().map(x -> x + "").collect(Collectors.toList());
            return orgIds;
        }
    }

    /**
     * 构建组织-账簿-期间列表模型
     *
     * @return 组织-账簿-期间列表模型
     */
    private List<OrgBooktypePeriod> buildOrgBookTypePeriodList(List<String> orgIds) {

        // Each org gets one entry with zero for its other two ids, marked checked and with an
        // empty book name that cacheOrgBookTypePeriodList may replace; a non-numeric id throws
        // NumberFormatException.
        List<OrgBooktypePeriod> orgBookTypePeriodList = new ArrayList<>(orgIds.size());
        for (String org : orgIds) {
            OrgBooktypePeriod orgBooktypePeriod = new OrgBooktypePeriod(Long.valueOf(org), Long.valueOf(0), Long.valueOf(0));
            orgBookTypePeriodList.add(orgBooktypePeriod);
            orgBooktypePeriod.setChecked(true);
            orgBooktypePeriod.setBookName("");

        }
        return orgBookTypePeriodList;
    }

    /**
     * 处理回调：根据打开的断号界面提供相应提示
     */
    public static void showBrokenNumber(AbstractFormPlugin plugin, IFormView view, Object[] result) {
        // Reads the layout written by checkVoucherNumber: slot 0 is the status flag, slot 1 the
        // tip list, slot 2 the break details.
        String breakFlag = (String) result[0];
        List<?> tipList = null;
        // Tips are used only when slot 1 is an ArrayList; checkVoucherNumber either stores one
        // there or leaves the slot null.
        if (result[1] instanceof ArrayList) {
            tipList = (List) result[1];
        }
        String callbackIdConfrim = "submit";
        ConfirmCallBackListener submit = new ConfirmCallBackListener(callbackIdConfrim, plugin);
        // 根据断号标识提示用户
        if (!"0".equals(breakFlag)) {
            // Flag "2" with tips shows only the last tip added, i.e. from the last org checked;
            // any other case sets return data "1" and reports that there is no break.
            if (tipList != null && "2".equals(breakFlag)) {
                view.showConfirm(String.format(ResManager.loadKDString("%s，无法调整。", "VoucherNumCheckUtil_2", "fi-gl-formplugin"), tipList.get(tipList.size() - 1)), "", MessageBoxOptions.Toast, ConfirmTypes.Wait, submit);
            } else {
                view.setReturnData("1");
                view.showConfirm(ResManager.loadKDString("当前条件不存在断号,无需调整", "VoucherNumCheckUtil_1", "fi-gl-formplugin"), "", MessageBoxOptions.Toast, ConfirmTypes.Default, submit);
            }
        } else {
            // Flag "0" shows the detail list's toString, e.g. "[detailA, detailB]".
            view.showConfirm(String.format(ResManager.loadKDString("所选核算组织+期间存在断号：%s", "VoucherNumCheckUtil_0", "fi-gl-formplugin"), result[2].toString()), MessageBoxOptions.OK);

        }
    }

    /**
     * 查询组织是否设置了凭证编码规则-判断进入凭证断号调整页的执行操作
     */
    private boolean checkCodeRule(List<String> orgIds) {
        // An explicit iterator lets orgs be removed while looping without a
        // ConcurrentModificationException; the removal changes the caller's list.
        Iterator<String> iterator = orgIds.iterator();
        // A set, so a duplicated org id is named only once in the warning.
        Set<String> noCodeRuleOrgIds=new HashSet<>();
        while (iterator.hasNext()) {
            String org = iterator.next();
            CodeRuleInfo codeRule = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(org), "B");
            if (codeRule == null) {
                noCodeRuleOrgIds.add(org);
                iterator.remove();
            }
        }
        // Every org lacked a rule (or the list was empty): the caller stops after this message.
        if (orgIds.size() == 0) {
            plugin.getView().showMessage(ResManager.loadKDString("凭证编码规则未设置", "VoucherNumCheckUtil_4", "fi-gl-formplugin"),ResManager.loadKDString("核算组织未设置提交凭证编码规则，请前往配置工具-编码规则设置。", "VoucherNumCheckUtil_5", "fi-gl-formplugin"), MessageTypes.Default);

            return false;
        }

        // Some orgs lacked a rule: warn with their names plus any stored permission note, but
        // return true so the remaining orgs go on.
        if (noCodeRuleOrgIds.size() != 0) {
            String joined = String.join(";", getOrgName(noCodeRuleOrgIds.stream().map(Long::parseLong).collect(Collectors.toList())));
            plugin.getView().showMessage(
                    ResManager.loadKDString("断号调整校验", "VoucherNumCheckUtil_9", "fi-gl-formplugin"),
                    String.format(
                            ResManager.loadKDString("核算组织%1$s，未设置提交凭证编码规则，请前往配置工具-编码规则设置。%2$s", "VoucherNumCheckUtil_6", "fi-gl-formplugin"),
                            joined,
                            this.validateMsg),
                    MessageTypes.Default);
            return true;
        }

        return true;
    }

    private List<String> getAllOrg() {
        List<Long> orgIds = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.NEW);
        return orgIds.stream().map(String::valueOf).collect(Collectors.toList());
    }


    /**
     * Example: orgs A and B where A reports "0" and B reports "2" give result[0] "2", tips [tA,
     * tB] and details [dA], so showBrokenNumber then shows tB.
     */
    public static Object[] checkVoucherNumber(List<String> orgIds, String booksTypeId, String period) {
        // 定义返回结果
        Object[] result = new Object[4];
        // 组装存在有断号的组织信息-断号信息
        List<String> tipList = new ArrayList<>();
        // 处理存在断号的信息的提示
        List<String> breakDetail = new ArrayList<>();
        // 校验各组织断号
        for (String orgId : orgIds) {
            CodeRuleInfo codeRule = BreakPointCommonUtil.getCodeRuleInfo(orgId);
            DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(codeRule);
            // 查询组织对应的账簿
            QFilter qOrg = new QFilter("org","=", Long.valueOf(orgId));
            // A null or "0" book type adds no book-type filter, and queryOne then returns one of
            // the org's books.
            if (booksTypeId != null && !"0".equals(booksTypeId)) {
                qOrg.and(new QFilter("bookstype","=",Long.valueOf(booksTypeId)));
            }
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod,curperiod.name,bookstype", qOrg.toArray());
            // An org with no matching account book is skipped and adds nothing to the result.
            if (book == null) {
                continue;
            }
            // The book type found for this organization is used for its own check only.
            String bookTypeId = book.getString("bookstype");
            List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("orgId", orgId);
            paramMap.put("booktype", bookTypeId);
            // The period is parsed again for each org; a non-numeric period throws
            // NumberFormatException.
            paramMap.put("period", Long.parseLong(period));
            paramMap.put("orgName", QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(Long.parseLong(orgId)))}).get("name"));
            paramMap.put("condition", VoucherNumberUtils.isOnlyForSubmit(codeRule));//只为提交过断号
            // The returned array is read below as status in slot 0, tip in slot 1 and break detail
            // in slot 2.
            String[] consistent = GLBreakPointUtil.checkConsistent(codeRule.getId(), codeRuleEntryAttributes, paramMap, 0, codeRule.getIsNonBreak());

            String isconsistent = consistent[0];
            // Each later org overwrites result[0], so the flag reflects the last org whose status
            // was "0" or "2".
            if ("0".equals(isconsistent)) {
                tipList.add(consistent[1]);
                result[0] = "0";
                breakDetail.add(consistent[2]);
            }
            if ("2".equals(isconsistent)) {
                result[0] = "2";
                tipList.add(consistent[1]);
            }
        }
        // Empty lists leave their slots null, which showBrokenNumber treats as no tips; slot 3 is
        // never set.
        if (tipList.size() != 0) {
            result[1] = tipList;
        }
        if (breakDetail.size() != 0) {
            result[2] = breakDetail;
        }
        return result;
    }

    /**
     * 缓存组织-账簿-期间列表
     *
     * @param orgBookTypePeriodList 组织-账簿-期间列表
     * @param pageCache             页面缓存
     */
    private void cacheOrgBookTypePeriodList(List<OrgBooktypePeriod> orgBookTypePeriodList, IPageCache pageCache) {
        // An empty list leaves the cache untouched, keeping any value stored earlier.
        if (!orgBookTypePeriodList.isEmpty()) {
            String orgAndBooksMapStr = pageCache.get("orgAndBooksForPointList");
            if (!StringUtils.isEmpty(orgAndBooksMapStr)) {
                // The cached book map is flattened because only the masterId-to-bookNm pairs are
                // needed, whatever key groups them.
                Map<String, List<Map<String, String>>> orgAndBooksMap = (Map<String, List<Map<String, String>>>) JSON.parseObject(orgAndBooksMapStr, HashMap.class);
                List<Map<String, String>> allBooks = orgAndBooksMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                Map<String, String> bookTypeMap = new HashMap(8);
                // putIfAbsent keeps the first name seen for a masterId when several books share
                // it.
                allBooks.forEach(e -> bookTypeMap.putIfAbsent(e.get("masterId"), e.get("bookNm")));
                orgBookTypePeriodList.forEach(e -> {
                    // A book type id missing from the map sets the name to null, replacing the
                    // empty string.
                    String bookName = bookTypeMap.get(String.valueOf(e.getBooktypeId()));
                    e.setBookName(bookName);
                });
            }

            // The whole list is stored as JSON under "orgBookTypePeriodList".
            pageCache.put("orgBookTypePeriodList", JSON.toJSONString(orgBookTypePeriodList));
        }
    }

    /**
     * 检验当前用户是否有gl/gl_voucherbreakpoint视图的权限
     */
    public boolean checkQueryPermission(List<Long> orgIds, boolean show) {
        HasPermOrgResult allPermOrg = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", "gl", "gl_voucherbreakpoint", PermissonType.VIEW.getPermId());
        // Permission over all orgs returns true and leaves the caller's list unchanged.
        if (allPermOrg.hasAllOrgPerm()) {
            return true;
        } else {
            List<Long> hasPermOrg = allPermOrg.getHasPermOrgs();
            List<Long> resOrg = orgIds.stream().filter(hasPermOrg::contains).collect(Collectors.toList());
            List<Long> noPermOrg = orgIds.stream().filter(ele -> !hasPermOrg.contains(ele)).collect(Collectors.toList());
            // Prunes the caller's list in place, so it must be mutable; later steps in the caller
            // see only permitted orgs.
            orgIds.retainAll(resOrg);
            // No permitted org at all, including an empty input list, shows a message and returns
            // false.
            if (resOrg.isEmpty()) {
                String joined = String.join(";", getOrgName(resOrg));
                plugin.getView().showMessage(ResManager.loadKDString("无“凭证断号”的“查询”权限", "VoucherNumCheckUtil_7", "fi-gl-formplugin"),
                        String.format(ResManager.loadKDString("核算组织无“凭证断号”的“查询”权限，请联系管理员。", "VoucherNumCheckUtil_8", "fi-gl-formplugin"), joined),
                        MessageTypes.Default);
                return false;
            } else if (!noPermOrg.isEmpty()) {
                String joined = String.join(";", getOrgName(noPermOrg));
                if (show) {
                    plugin.getView().showMessage(ResManager.loadKDString("无“凭证断号”的“查询”权限", "VoucherNumCheckUtil_7", "fi-gl-formplugin"),
                            String.format(ResManager.loadKDString("核算组织%1$s，无“凭证断号”的“查询”权限，请联系管理员。", "VoucherNumCheckUtil_3", "fi-gl-formplugin"), joined),
                            MessageTypes.Default);
                } else {
                    validateMsg = String.format(ResManager.loadKDString("核算组织%1$s，无“凭证断号”的“查询”权限，请联系管理员。", "VoucherNumCheckUtil_3", "fi-gl-formplugin"), joined);
                }
                return true;
            }
        }
        return true;
    }


    public List<String> getOrgName(List<Long> orgIds) {
        // Names are fetched with one "in" query over all given ids.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_org", "name", new QFilter("id", "in", orgIds).toArray());
        return query.stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList());
    }
}
