/*
 * Builds reciprocal write-off schemes from the operated scheme records and runs them on the thread
 * pool, one ReciprocalEngine task per organization and book type. Which path builds them depends
 * on the option: with "autoByPage" the schemes come from the balancing page's organization, book
 * type, accounts and currencies, and a default scheme is added for page accounts that no matched
 * scheme covers; otherwise they come from an intelligent execution scheme's organizations crossed
 * with each organization's enabled account books. Both builders fill one shared map keyed
 * "orgId-bookTypeId" and return true to end the operation before any task is submitted.
 * executeOperate then waits on every task and marks the operation result failed when one reports
 * false.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.WriteOffMode;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Operation service for reciprocal write-off schemes; it carries no state of its own beyond the
 * operation option and result inherited from EntityOperateService.
 */
public class ReciprocalWriteOffOpService extends EntityOperateService {

    /**
     * Property keys of the scheme entity. select_fileds and preparePropertys each list their own
     * copy of these keys, so a new scheme property must be added to both: the page path loads
     * through select_fileds, while the intelligent path reads the operated entities loaded with
     * preparePropertys.
     */
    private static final String ORG = "useorg";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ACCOUNT = "account";
    private static final String CURRENCY = "currency";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String WRITEOFFMODE = "writeoffmode";
    private static final String VERIFIORDER = "verifiorder";
    private static final String REVERORDERSAMEDIRE = "reverordersamedire";
    private static final String EQUALAMOUNTPRIORITY = "equalamountpriority";
    private static final String VERIFIDIFFBUSINO = "verifidiffbusino";
    private static final String NOVERIFIBUSINOEMPTY = "noverifibusinoempty";
    private static final String EQUALCANVERFI = "moneyequacanverfi";
    private static final String EXCULDEUNPOSTVOUCHER = "excluunpostvoucher";
    private static final String VOUCHERFILTERJSON = "voucherfilterjson";
    private static final String ENABLE = "enable";

    /**
     * Comma-joined field list passed to BusinessDataServiceHelper.load in querySchemes and
     * getDefaultScheme; ACCOUNTTABLE is only filtered on, not selected.
     */
    private static final String select_fileds = NUMBER + "," + NAME + "," +
            ORG + "," + ACCOUNT + "," + CURRENCY + "," + VERIFIORDER + "," +
            VERIFIDIFFBUSINO + "," + REVERORDERSAMEDIRE + "," +
            EQUALAMOUNTPRIORITY + "," + NOVERIFIBUSINOEMPTY + "," +
            EQUALCANVERFI + "," + EXCULDEUNPOSTVOUCHER + "," + ENABLE +
            "," + VOUCHERFILTERJSON + "," + WRITEOFFMODE;

    private static final Log logger = LogFactory.getLog(ReciprocalWriteOffOpService.class);

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        fieldKeys.add(ORG);
        fieldKeys.add(NUMBER);
        fieldKeys.add(NAME);
        fieldKeys.add(ACCOUNT);
        fieldKeys.add(CURRENCY);
        fieldKeys.add(VERIFIORDER);
        fieldKeys.add(REVERORDERSAMEDIRE);
        fieldKeys.add(EQUALAMOUNTPRIORITY);
        fieldKeys.add(VERIFIDIFFBUSINO);
        fieldKeys.add(NOVERIFIBUSINOEMPTY);
        fieldKeys.add(EQUALCANVERFI);
        fieldKeys.add(EXCULDEUNPOSTVOUCHER);
        fieldKeys.add(ENABLE);
        fieldKeys.add(VOUCHERFILTERJSON);
        fieldKeys.add(WRITEOFFMODE);
    }

    @Override
    protected void executeOperate(DynamicObject[] entitys) {
        OperateOption option = this.getOption();

        // Filled by whichever builder runs, keyed "orgId-bookTypeId"; when a builder returns true
        // the method returns with no task submitted and the operation result left as it was.
        Map<String, List<ReciprocalScheme>> orgAndSchemes = new HashMap<>();
        // 判断是否为找平页面触发
        if (option != null && option.containsVariable("autoByPage")) {
            // 互联方案自动匹配
            if (buildAutoByPageSchemes(option, orgAndSchemes)) return;
        } else {
            // 互联方案智能获取
            if (buildIntellExecSchemes(entitys, option, orgAndSchemes)) return;
        }
        //多线程执行方案
        List<Future<Boolean>> resultList = new ArrayList<>(orgAndSchemes.size());
        // Each key's list becomes one ReciprocalEngine, so schemes sharing an organization and
        // book type go into the same task, while different keys are separate pool tasks of type
        // GL_RECIPROCAL_WRITE_OFF.
        for (List<ReciprocalScheme> schemes : orgAndSchemes.values()) {
            // The request context for the worker is created here, on the operation's thread,
            // before the task is handed to the pool.
            Future<Boolean> future = ThreadService.submit(new ReciprocalEngine(schemes, RequestContextCreator.createForThreadPool()), TaskType.GL_RECIPROCAL_WRITE_OFF);
            resultList.add(future);
        }
        //获取线程执行结果
        for (Future<Boolean> taskResult : resultList) {
            // get() blocks on the futures in submission order. A task returning false only marks
            // the result failed and waiting goes on, so every task is awaited.
            try {
                if (!taskResult.get()) {
                    this.getOperationResult().setSuccess(false);
                }
            } catch (Exception e) {
                // Any failure, including interruption or an exception thrown inside a task, is
                // rethrown unchecked; futures not yet awaited are not cancelled by this code.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 找平页面触发，使用该页面条件构建在智能方案页面所配置的规则
     *
     * @param option          参数
     * @param orgAndSchemeMap key为账簿组织id与账簿类型id、value为方案集合
     * @return true 跳出且直接返回执行成功，false 正常执行
     */
    private boolean buildAutoByPageSchemes(OperateOption option, Map<String, List<ReciprocalScheme>> orgAndSchemeMap) {
        //  参数中的方案
        DynamicObject[] entitys = querySchemes(option);
        // No scheme matched the page's accounts, nor any account-less fallback, so true is
        // returned and the operation ends without running the engine.
        if (entitys == null || entitys.length <= 0) {
            logger.info("未能找到匹配的核销方案，即将退出..");
            return true;
        }

        // The account table is required, because it is set on every page-path scheme.
        if (!option.containsVariable("accounttable")) {
            throw new KDBizException(ResManager.loadKDString("“科目表”不能为空。", "ReciprocalWriteOffOpService_1", "fi-gl-opplugin", new Object[0]));
        }

        // 封装科目表
        long acctTableId = Long.parseLong(option.getVariableValue("accounttable"));
        // Every scheme gets the same pair, left the page's book type and right the page's account
        // table. buildScheme takes the organization from the option on this path, so all keys are
        // equal: with org 100 and book type 7, every scheme lands under "100-7" and runs in one
        // task.
        for (DynamicObject entity : entitys) {
            Pair<Long, Long> pair = Pair.of(Long.parseLong(option.getVariableValue("booktype")), acctTableId);
            ReciprocalScheme scheme = buildScheme(entity, pair, option, null);

            // Same grouping as computeIfAbsent below: create the list on first use, then append.
            String key = scheme.getOrg() + "-" + scheme.getBookType();
            List<ReciprocalScheme> schemes = orgAndSchemeMap.get(key);
            if (schemes == null) {
                schemes = new ArrayList<>();
                orgAndSchemeMap.put(key, schemes);
            }
            schemes.add(scheme);
        }


        //  参数中所有科目
        List<Long> accountListFromPage = (List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("accountmater"));

        // 方案中的科目
        List<Long> schemeAccounts = new ArrayList<>(8);
        // Gathers the account master ids listed by all built schemes, so the page accounts they
        // already cover can be removed below.
        for (List<ReciprocalScheme> schemes : orgAndSchemeMap.values()) {
            for (ReciprocalScheme scheme : schemes) {
                schemeAccounts.addAll(scheme.getAccountList());
            }
        }

        // 为未被方案覆盖的科目构建默认方案
        if (!schemeAccounts.isEmpty()) {
            // 要排除与参数配置方案中的科目相匹配的
            accountListFromPage.removeAll(schemeAccounts);
            // removeAll changes the deserialized page list itself. Example: page accounts [1,2,3]
            // and schemes covering [1] leave [2,3] for the default scheme. When no scheme lists an
            // account, for example only account-less fallback schemes matched, this whole step is
            // skipped and no default is added.
            if (!accountListFromPage.isEmpty()) {
                // getDefaultScheme returns null when no account-less scheme matches; the leftover
                // accounts then get no scheme.
                DynamicObject defaultScheme = getDefaultScheme(option);
                if (defaultScheme != null) {
                    // The leftover accounts become both the default scheme's account list and its
                    // page account list.
                    ReciprocalScheme scheme = buildDefaultScheme(defaultScheme, Long.valueOf(option.getVariableValue("booktype")), option, accountListFromPage);
                    // buildDefaultScheme does not set an account table, so it is set here from the
                    // page value.
                    scheme.setAccountTableId(acctTableId);
                    String key = scheme.getOrg() + "-" + scheme.getBookType();
                    // The key matches the one used for the matched schemes, so the default scheme
                    // joins the same task.
                    List<ReciprocalScheme> schemes = orgAndSchemeMap.computeIfAbsent(key, v -> new ArrayList<>(8));
                    schemes.add(scheme);
                }
            }
        }
        // False tells executeOperate to go on and run the grouped schemes.
        return false;
    }

    /**
     * 构建智能执行方案对应的互联核销方案
     *
     * @return true 跳出且直接返回执行成功，false 正常执行
     */
    private boolean buildIntellExecSchemes(DynamicObject[] entitys, OperateOption option, Map<String, List<ReciprocalScheme>> orgAndSchemes) {
        // 获取智能方案
        Long intellexecschemaId = null;
        // The intelligent execution scheme id is mandatory on this path. With no option, or no
        // variable, true is returned at the next check and nothing runs.
        if (option != null && option.containsVariable("gl_intellexecschema")) {
            intellexecschemaId = Long.valueOf(option.getVariableValue("gl_intellexecschema"));
        }
        if (intellexecschemaId == null) {
            return true;
        }
        // 获取账簿组织
        QFilter intellexecschemaFilter = new QFilter("id", "=", intellexecschemaId);
        // Keeps only entry rows that actually name an organization, so an intelligent scheme
        // without organization entries gives an empty set.
        QFilter schemaOrgFilter = new QFilter("orgentryentity.orgid", "is not null", null);
        DataSet orgDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_intellexecschema", "orgentryentity.orgid orgid", new QFilter[]{intellexecschemaFilter, schemaOrgFilter}, null);
        Set<Long> orgSet = new HashSet<>(8);
        // The set removes duplicate organization ids across entry rows.
        for (Row row : orgDt) {
            orgSet.add(row.getLong("orgid"));
        }

        // With no organizations configured, the fallback is the organization of every account book
        // matching enable = "1" and isbizunit = true; the queried type column is not read.
        if (orgSet.isEmpty()) {
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("enable", "=", "1");
            filters[1] = new QFilter("isbizunit", "=", true);
            DataSet accountbookDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org.id orgid, bookstype.id type", filters, null);
            for (Row row : accountbookDt) {
                orgSet.add(row.getLong("orgid"));
            }
        }

        // 筛选出账簿组织对应启用且执行方案为方案智能获取的方案
        List<Long> schemeIds = new ArrayList<>(8);
        // Ids of the schemes being operated on; only these may run, whatever else an organization
        // can use.
        for (DynamicObject entity : entitys) {
            schemeIds.add(entity.getLong("id"));
        }
        Map<Long, List<Long>> orgAndSchemeMap = new HashMap<>(8);
        for (Long orgId :
                orgSet) {
            // Base-data filter for schemes that this organization can use, combined with enabled
            // status and write-off way "2", the way querySchemes also uses when no manualWriteoff
            // variable is set.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("2");
            Map<Object, DynamicObject> schemeDynamicObjects = BusinessDataServiceHelper.loadFromCache("gl_reciprocal_scheme", ORG, new QFilter[]{orgFilter, enableFilter, writeOffWayFilter});
            if (schemeDynamicObjects.isEmpty()) {
                continue;
            }
            List<Long> schemeList = new ArrayList<>(8);
            for (Map.Entry<Object, DynamicObject> entry : schemeDynamicObjects.entrySet()) {
                DynamicObject schemeObj = entry.getValue();
                schemeList.add(schemeObj.getLong("id"));
            }
            // Intersects the organization's usable schemes with the operated ones. Example: org
            // usable {A,B,C}, operated {B,D} gives [B]; an empty result skips the org.
            schemeList.retainAll(schemeIds);
            if (schemeList.isEmpty()) {
                continue;
            }
            orgAndSchemeMap.put(orgId, schemeList);
        }

        // No organization can use any operated scheme, so true ends the operation with nothing
        // run.
        if (orgAndSchemeMap.isEmpty()) {
            return true;
        }

        // 获取账簿对应的科目表与账簿类型id
        List<Long> authorityOrgList = new ArrayList<>(orgAndSchemeMap.keySet());
        // Organization id to (book type id, account table id) pairs for its enabled books.
        Map<Long, List<Pair<Long, Long>>> bookIdAndTypeMap = queryExistsBookTypeByOrgIds(authorityOrgList);

        // 按方案、组织与账簿类型构建
        for (DynamicObject entity : entitys) {
            // An operated scheme whose enable is "0" is skipped even though its id was selected.
            String enable = entity.getString("enable");
            if ("0".equals(enable)) {
                continue;
            }
            long schemeId = entity.getLong("id");
            for (Long orgId : authorityOrgList) {
                // Never null here: authorityOrgList was built from this map's keys.
                List<Long> schemeIdList = orgAndSchemeMap.get(orgId);
                if (!schemeIdList.contains(schemeId)) {
                    continue;
                }
                List<Pair<Long, Long>> pairs = bookIdAndTypeMap.get(orgId);
                // One scheme object per enabled book of the organization. Example: org 10 with
                // books of types 1 and 2 and schemes A and B gives "10-1" -> [A,B] and "10-2" ->
                // [A,B], two tasks.
                if (pairs != null && pairs.size() != 0) {
                    for (Pair<Long, Long> pair : pairs) {
                        ReciprocalScheme scheme = buildScheme(entity, pair, option, orgId);
                        String key = orgId + "-" + pair.getLeft();
                        List<ReciprocalScheme> schemes = orgAndSchemes.computeIfAbsent(key, k -> new ArrayList<>());
                        schemes.add(scheme);
                    }
                } else {
                    // An organization with no enabled book gets a fatal error entry for this
                    // scheme; other organizations and schemes are still built.
                    addErrorInfo(String.format(ResManager.loadKDString("方案【%1$s】%2$s无可用的账簿类型。", "ReciprocalWriteOffOpService_0", "fi-gl-opplugin", new Object[0]), entity.get("number"), entity.get("name")));
                }
            }
        }
        // False tells executeOperate to run what was built, even if error entries were added
        // above.
        return false;
    }

    /**
     * 查询所有的符合条件的账簿
     *
     * @param orgList 账簿组织id
     * @return key为组织id，value为账簿类型id与科目表id
     */
    private Map<Long, List<Pair<Long, Long>>> queryExistsBookTypeByOrgIds(List<Long> orgList) {
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("org", "in", orgList);
        filters[1] = new QFilter("enable", "=", "1");
        Map<Long, List<Pair<Long, Long>>> bookIdAndTypeMap = new HashMap<>();
        // The lambda builds the account book query for whichever batch of org ids it receives;
        // try-with-resources closes the returned DataSet once it has been read.
        try (DataSet dSet = BatchProcessUtil.batchQueryDataSet(orgList, batchData -> {
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org.id id,bookstype.id type, accounttable.id", new QFilter[]{new QFilter("org", "in", batchData), new QFilter("enable", "=", "1")}, null);
        })) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                Long orgId = row.getLong("id");
                Long typeId = row.getLong("type");
                // Read by its field path because the select gives this column no alias.
                Long acctTableId = row.getLong("accounttable.id");
                // An organization with several enabled books gets one pair per book row, in row
                // order.
                List<Pair<Long, Long>> lst = bookIdAndTypeMap.computeIfAbsent(orgId, k -> new ArrayList<>());
                lst.add(Pair.of(typeId, acctTableId));
            }
        }
        return bookIdAndTypeMap;
    }

    /**
     * 构建互联方案
     *
     * @param entity   　DynamicObject
     * @param pair     左：账簿类型ID 右：科目表ID
     * @param option   参数
     * @param authOrgId 有权限的账簿组织 找平页面为空
     * @return 互联方案
     */
    private ReciprocalScheme buildScheme(DynamicObject entity, Pair<Long, Long> pair, OperateOption option, Long authOrgId) {
        //初始化各实例的参数
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setNumber(entity.getString(NUMBER));
        // Page path: organization, page accounts and optional periods come from the option and the
        // write-off type is 1. Otherwise the organization is the permitted one passed in and the
        // type is 0.
        if (option != null && option.containsVariable("autoByPage")) {
            scheme.setOrg(Long.valueOf(option.getVariableValue("org")));
            scheme.setWriteOffType(1);
            scheme.setAccountListFromPage((List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("accountmater")));
            if (option.containsVariable("startperiod")) {
                scheme.setStartPeriod(Long.valueOf(option.getVariableValue("startperiod")));
            }
            if (option.containsVariable("endperiod")) {
                scheme.setEndPeriod(Long.valueOf(option.getVariableValue("endperiod")));
            }
            // 核销方式  1、手工 否则  会计引擎
            if (option.containsVariable("manualWriteoff")) {
                // parseBoolean yields true only for "true" in any case; any other value gives
                // false.
                scheme.setManualWriteoff(Boolean.parseBoolean(option.getVariableValue("manualWriteoff")));
            }

        } else {
            scheme.setOrg(authOrgId);
            scheme.setWriteOffType(0);
        }
        // Left of the pair is the book type, right the account table; the caller builds the pair
        // differently on each path.
        scheme.setBookType(pair.getLeft());
        scheme.setAccountTableId(pair.getRight());

        DynamicObjectCollection accts = entity.getDynamicObjectCollection(ACCOUNT);
        List<Long> actIds = new ArrayList<>();
        for (DynamicObject acct : accts) {
            DynamicObject basedataid = acct.getDynamicObject("fbasedataid");
            // Account entry rows without base data are skipped rather than failing.
            if (basedataid == null) {
                continue;
            }
            // Master ids are stored, matching the masterid filter in querySchemes and the page's
            // "accountmater" list.
            actIds.add(basedataid.getLong("masterid"));
        }
        scheme.setAccountList(actIds);

        DynamicObjectCollection currencys = entity.getDynamicObjectCollection(CURRENCY);
        List<Long> currencyList = new ArrayList<>();
        for (DynamicObject currency : currencys) {
            currencyList.add(currency.getLong("fbasedataid_id"));
        }
        // Page currencies are appended after the scheme's own, so an id in both appears twice.
        if (option != null && option.containsVariable("currency")) {
            List<Long> currencyListFromPage = (List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("currency"));
            currencyList.addAll(currencyListFromPage);
        }


        // Stays null when the page sends no auxiliary combination ids; the same holds for the
        // voucher filter and reciprocal ids below.
        Set<Long> assgrpIds = null;
        //获取辅助维度核算组合信息
        if (option != null && option.containsVariable("assgrp")) {
            String assgrp = option.getVariableValue("assgrp");
            assgrpIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assgrp);
        }
        QFilter vchQFilter = null;
        // 获取页面传入的凭证过滤条件
        if (option != null && option.containsVariable("vchQFilter")) {
            String vchQFilterStr = option.getVariableValue("vchQFilter");
            vchQFilter = (QFilter) SerializationUtils.deSerializeFromBase64(vchQFilterStr);
        }
        // 获取页面传入的互联id
        Set<Long> reciIds = null;
        if (option != null && option.containsVariable("reciIds")) {
            String reciIdsStr = option.getVariableValue("reciIds");
            reciIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
        }


        //获取辅助核算过滤设置信息
        if (option != null && option.containsVariable("comassistFilter")) {
            String reciIdsStr = option.getVariableValue("comassistFilter");
            Map<String, Set<Long>> comassistFilter = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
            // A null map is ignored, leaving whatever the scheme object already holds.
            if (Objects.nonNull(comassistFilter)) {
                scheme.setComAssistFilterMap(comassistFilter);
            }
        }


        scheme.setCurrencyList(currencyList);
        // On the page path querySchemes has already overwritten these flags in memory for BALANCE
        // mode, so those fixed values are what get copied; on the intelligent path the operated
        // entities are copied as they are.
        scheme.setWriteOffMode(entity.getString(WRITEOFFMODE));
        scheme.setVerifiOrder(entity.getString(VERIFIORDER));
        scheme.setReverOrderSameDire(entity.getBoolean(REVERORDERSAMEDIRE));
        scheme.setVerifiDiffBusiNo(entity.getBoolean(VERIFIDIFFBUSINO));
        scheme.setNoVerifiBusiNoEmpty(entity.getBoolean(NOVERIFIBUSINOEMPTY));
        scheme.setEquaCanVerfi(entity.getBoolean(EQUALCANVERFI));
        scheme.setExculdeUnPostVoucher(entity.getBoolean(EXCULDEUNPOSTVOUCHER));
        scheme.setVoucherFilterJson(entity.getString(VOUCHERFILTERJSON));
        scheme.setAssgrpIdList(assgrpIds);
        scheme.setVchQFilterFromPage(vchQFilter);
        scheme.setReciprocalIdList(reciIds);
        scheme.setEqualamountpriority(entity.getBoolean(EQUALAMOUNTPRIORITY));
        // The two service values are copied only when both are present; if just one is supplied,
        // neither is set.
        if (option != null && option.containsVariable("ITimeService") && option.containsVariable("IUserService")) {
            scheme.setTimeService(option.getVariableValue("ITimeService"));
            scheme.setUserService(option.getVariableValue("IUserService"));
        }
        return scheme;
    }

    /**
     * Adds a fatal-level entry, with 0 as the third constructor argument, whose message and title
     * are both the given text.
     */
    private void addErrorInfo(String str) {
        OperateErrorInfo temp = new OperateErrorInfo(str, ErrorLevel.FatalError, Integer.valueOf(0));
        temp.setMessage(str);
        temp.setTitle(str);
        OperationResult res = this.getOperationResult();
        res.addErrorInfo(temp);
    }

    // 根据组织、账簿类型、科目、币别查找方案
    private DynamicObject[] querySchemes(OperateOption option) {
        // The page must supply org and booktype; the book found from them gives the account table
        // used as a filter.
        Long orgid = Long.valueOf(option.getVariableValue("org"));
        Long booktype = Long.valueOf(option.getVariableValue("booktype"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgid, booktype);
        String accountMaster = option.getVariableValue("accountmater");
        List<Long> accountMasterIds = (List<Long>) SerializationUtils.deSerializeFromBase64(accountMaster);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid);
        QFilter accounttableFilter = new QFilter(ACCOUNTTABLE, "=", bookInfo.getAccountTableId());
        // Matches a scheme that lists any of the page's account master ids.
        QFilter accountFilter = new QFilter(ACCOUNT + ".fbasedataid.masterid", "in", accountMasterIds);
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        QFilter currentyFilter = null;
        if (option.containsVariable("currency")) {
            String currency = option.getVariableValue("currency");
            List<Long> currencyIds = (List<Long>) SerializationUtils.deSerializeFromBase64(currency);
            // A scheme passes if it lists one of the page currencies or lists no currency at all;
            // with no page currencies this filter stays null.
            if (currencyIds != null && !currencyIds.isEmpty()) {
                currentyFilter = new QFilter(CURRENCY + ".fbasedataid", "in", currencyIds).or(new QFilter(CURRENCY + ".fbasedataid", "is null", null));
            }
        }

        QFilter writeOffWayFilter = null;
        // Only the variable's presence matters here: it picks write-off way "1", its absence way
        // "2". Its value is read later in buildScheme.
        if (option.containsVariable("manualWriteoff")) {
            writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("1");
        } else {
            writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("2");
        }

        QFilter[] filters = new QFilter[]{orgFilter, accountFilter, enableFilter, currentyFilter, accounttableFilter,
                writeOffWayFilter};
        DynamicObject[] schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, filters);
        // 按科目查不到方案时，取未设置科目的方案
        if (schemeDynamicObjects == null || schemeDynamicObjects.length == 0) {
            accountFilter = new QFilter(ACCOUNT + ".fbasedataid", "is null", null);
            filters = new QFilter[]{orgFilter, accountFilter, enableFilter, accounttableFilter, writeOffWayFilter};
            schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, filters);
        }
        for (DynamicObject schemaDyn : schemeDynamicObjects) {
            String writeoffmode = schemaDyn.getString(WRITEOFFMODE);
            // 余额核销模式下固定各核销选项
            if (WriteOffMode.BALANCE.name().equalsIgnoreCase(writeoffmode)) {
                schemaDyn.set(VERIFIDIFFBUSINO, true);
                schemaDyn.set(NOVERIFIBUSINOEMPTY, false);
                schemaDyn.set(EQUALCANVERFI, false);
                schemaDyn.set(EQUALAMOUNTPRIORITY, false);
                schemaDyn.set(EXCULDEUNPOSTVOUCHER, false);
            }
        }
        return schemeDynamicObjects;
    }

    /**
     * Differs from buildScheme in that the write-off type is always 1, no account table is set
     * (the caller sets it), and the accounts are the leftover page accounts rather than the
     * scheme's own.
     */
    private ReciprocalScheme buildDefaultScheme(DynamicObject entity, Long bookType, OperateOption option, List<Long> accountListFromPage) {
        //初始化各实例的参数
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setNumber(entity.getString(NUMBER));
        // Without an option the organization stays unset; the only caller passes the option it has
        // already read from.
        if (option != null) {
            scheme.setOrg(Long.valueOf(option.getVariableValue("org")));
        }
        scheme.setWriteOffType(1);
        scheme.setAccountListFromPage(accountListFromPage);
        if (option != null && option.containsVariable("startperiod")) {
            scheme.setStartPeriod(Long.valueOf(option.getVariableValue("startperiod")));
        }
        if (option != null && option.containsVariable("endperiod")) {
            scheme.setEndPeriod(Long.valueOf(option.getVariableValue("endperiod")));
        }
        // 核销方式  1、手工 否则  会计引擎
        if (option != null && option.containsVariable("manualWriteoff")) {
            scheme.setManualWriteoff(Boolean.parseBoolean(option.getVariableValue("manualWriteoff")));
        }

        scheme.setBookType(bookType);
        // The same list object is stored as both the page accounts and the scheme accounts.
        scheme.setAccountList(accountListFromPage);

        DynamicObjectCollection currencys = entity.getDynamicObjectCollection(CURRENCY);
        List<Long> currencyList = new ArrayList<>();
        for (DynamicObject currency : currencys) {
            currencyList.add(currency.getLong("fbasedataid_id"));
        }
        if (option != null && option.containsVariable("currency")) {
            List<Long> currencyListFromPage = (List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("currency"));
            currencyList.addAll(currencyListFromPage);
        }
        Set<Long> assgrpIds = null;
        //获取辅助维度核算组合信息
        if (option != null && option.containsVariable("assgrp")) {
            String assgrp = option.getVariableValue("assgrp");
            assgrpIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assgrp);
        }
        QFilter vchQFilter = null;
        // 获取页面传入的凭证过滤条件
        if (option != null && option.containsVariable("vchQFilter")) {
            String vchQFilterStr = option.getVariableValue("vchQFilter");
            vchQFilter = (QFilter) SerializationUtils.deSerializeFromBase64(vchQFilterStr);
        }
        // 获取页面传入的互联id
        Set<Long> reciIds = null;
        if (option != null && option.containsVariable("reciIds")) {
            String reciIdsStr = option.getVariableValue("reciIds");
            reciIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
        }

        //获取辅助核算过滤设置信息
        if (option != null && option.containsVariable("comassistFilter")) {
            String reciIdsStr = option.getVariableValue("comassistFilter");
            Map<String, Set<Long>> comassistFilter = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
            if (Objects.nonNull(comassistFilter)) {
                scheme.setComAssistFilterMap(comassistFilter);
            }
        }

        scheme.setCurrencyList(currencyList);
        scheme.setWriteOffMode(entity.getString(WRITEOFFMODE));
        scheme.setVerifiOrder(entity.getString(VERIFIORDER));
        scheme.setReverOrderSameDire(entity.getBoolean(REVERORDERSAMEDIRE));
        scheme.setVerifiDiffBusiNo(entity.getBoolean(VERIFIDIFFBUSINO));
        scheme.setNoVerifiBusiNoEmpty(entity.getBoolean(NOVERIFIBUSINOEMPTY));
        scheme.setEquaCanVerfi(entity.getBoolean(EQUALCANVERFI));
        scheme.setExculdeUnPostVoucher(entity.getBoolean(EXCULDEUNPOSTVOUCHER));
        scheme.setVoucherFilterJson(entity.getString(VOUCHERFILTERJSON));
        scheme.setAssgrpIdList(assgrpIds);
        scheme.setVchQFilterFromPage(vchQFilter);
        scheme.setReciprocalIdList(reciIds);
        scheme.setEqualamountpriority(entity.getBoolean(EQUALAMOUNTPRIORITY));
        if (option != null && option.containsVariable("ITimeService") && option.containsVariable("IUserService")) {
            scheme.setTimeService(option.getVariableValue("ITimeService"));
            scheme.setUserService(option.getVariableValue("IUserService"));
        }
        return scheme;
    }

    /**
     * Looks up the account-less scheme for the page's organization and book, with the same
     * organization, enabled, account table and write-off way filters as querySchemes.
     */
    private DynamicObject getDefaultScheme(OperateOption option) {
        Long orgid = Long.valueOf(option.getVariableValue("org"));
        Long booktype = Long.valueOf(option.getVariableValue("booktype"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgid, booktype);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid);
        QFilter accounttableFilter = new QFilter(ACCOUNTTABLE, "=", bookInfo.getAccountTableId());
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        QFilter currentyFilter = null;
        if (option.containsVariable("currency")) {
            String currency = option.getVariableValue("currency");
            List<Long> currencyIds = (List<Long>) SerializationUtils.deSerializeFromBase64(currency);
            if (currencyIds != null && !currencyIds.isEmpty()) {
                currentyFilter = new QFilter(CURRENCY + ".fbasedataid", "in", currencyIds).or(new QFilter(CURRENCY + ".fbasedataid", "is null", null));
            }
        }
        // Without page currencies the book's base currency is used. Example: base currency 1
        // matches schemes listing currency 1 or no currency.
        if (currentyFilter == null) {
            currentyFilter = new QFilter(CURRENCY + ".fbasedataid", "in", bookInfo.getBaseCurrencyId()).or(new QFilter(CURRENCY + ".fbasedataid", "is null", null));
        }
        QFilter accountFilter = new QFilter(ACCOUNT + ".fbasedataid", "is null", null);
        QFilter writeOffWayFilter = null;
        if (option.containsVariable("manualWriteoff")) {
            writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("1");
        } else {
            writeOffWayFilter = ReciprocalUtils.getWriteOffWayFilter("2");
        }
        QFilter[] filters = new QFilter[]{orgFilter, enableFilter, accountFilter, currentyFilter, accounttableFilter,
                writeOffWayFilter};
        // Sorted ascending by currency id so that, among several matches, the first row of that
        // ordering is the one picked.
        DynamicObject[] schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, filters, CURRENCY+".fbasedataid asc");
        DynamicObject schemeDynamicObject = null;
        // Null when nothing matches; buildAutoByPageSchemes then adds no default scheme.
        if (schemeDynamicObjects != null && schemeDynamicObjects.length != 0) {
            schemeDynamicObject = schemeDynamicObjects[0];
        }
        return schemeDynamicObject;
    }
}
