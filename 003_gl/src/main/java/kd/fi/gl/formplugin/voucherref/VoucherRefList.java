/*
 * Drives a voucher-reference check list whose filter panel chains four choices: source org, then
 * source book type, then target org, then target book type. Each level's options come from enabled
 * voucher rule conditions and, where a query needs it, from the orgs the user may view.
 * filterContainerInit fills and defaults these columns and caches the chosen values as strings in
 * the page cache. filterContainerSearchClick and the F7 handlers keep later searches within the
 * same options. setFilter reads the four selections, hands the target side to a
 * VoucherRefListDataProvider and rewrites the query filters. The sync operations and the hyperlink
 * to the referenced voucher then read the cached ids back.
 */
package kd.fi.gl.formplugin.voucherref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.synbook.VoucherRefType;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class VoucherRefList extends ManageBookVoucherList {
    /**
     * Every call on this logger sits inside a DebugTrace guard, so nothing is logged unless
     * tracing is on.
     */
    private static Log LOG = ExtLogFactory.getLog(VoucherRefList.class, "[VoucherRefList]", () -> true);
    /**
     * Page-cache key for the list field whose hyperlink was clicked last. billListHyperLinkClick
     * writes it and beforeShowBill reads it.
     */
    private static final String CACHE_LINK_FIELD = "cache_link_field";
    /**
     * Operation keys handled in beforeDoOperation and afterDoOperation. The third key only opens a
     * log list and does no sync itself.
     */
    private static final String SYNCBOOKVOUCHER = "syncbookvoucher";
    private static final String SYNCNUMVOUCHER = "syncnumvoucher";
    private static final String SYNCNUMVOUCHERLOG = "syncnumvoucherlog";

    /**
     * Stores the id as a decimal string. The matching getter turns an absent or blank entry into
     * 0, and every caller reads 0 as "nothing selected".
     */
    private void cacheOrgId(Long orgId) {
        this.getPageCache().put("CacheKey_OrgId", String.valueOf(orgId));
    }

    private long getCacheOrgId() {
        String cacheOrgId = this.getPageCache().get("CacheKey_OrgId");
        // Blank covers both a missing key and an empty string, so an unset cache entry reads as 0,
        // not as a parse error.
        return StringUtils.isBlank(cacheOrgId) ? 0L : Long.parseLong(cacheOrgId);
    }

    /**
     * Also writes the same value under "bookstype". No method in this class reads that key back,
     * so keep the second put when renaming keys.
     */
    private void cacheBookTypeId(Long bookTypeId) {
        this.getPageCache().put("CacheKey_ManageBookTypeId", String.valueOf(bookTypeId));
        this.getPageCache().put("bookstype", String.valueOf(bookTypeId));
    }

    private long getCacheBookTypeId() {
        String cacheManageBookTypeId = this.getPageCache().get("CacheKey_ManageBookTypeId");
        return StringUtils.isBlank(cacheManageBookTypeId) ? 0L : Long.parseLong(cacheManageBookTypeId);
    }

    /**
     * Target-side counterparts of the source org and book type caches. setFilter fills them, and
     * getTargetOrgId, getTargetBookTypeId and the reftype filter read them.
     */
    private void cacheTargetOrgId(Long orgId) {
        this.getPageCache().put("CacheKey_TargetOrgId", String.valueOf(orgId));
    }

    private long getCacheTargetOrgId() {
        String cacheTargetOrgId = this.getPageCache().get("CacheKey_TargetOrgId");
        return StringUtils.isBlank(cacheTargetOrgId) ? 0L : Long.parseLong(cacheTargetOrgId);
    }

    private void cacheTargetBookTypeId(Long bookTypeId) {
        this.getPageCache().put("CacheKey_TargetBookTypeId", String.valueOf(bookTypeId));
    }

    private long getCacheTargetBookTypeId() {
        String cacheTargetBookTypeId = this.getPageCache().get("CacheKey_TargetBookTypeId");
        return StringUtils.isBlank(cacheTargetBookTypeId) ? 0L : Long.parseLong(cacheTargetBookTypeId);
    }

    /**
     * The three filter-container caches below hold raw strings chosen by filterContainerInit.
     * Unlike the numeric getters above, their getters return null when nothing has been stored.
     */
    private void cacheFilterContainerSourceBookTypeId(String bookTypeId) {
        this.getPageCache().put("CacheKey_cacheFilterContainerSourceBookTypeId", bookTypeId);
    }

    private String getCacheFilterContainerSourceBookTypeId() {
        return this.getPageCache().get("CacheKey_cacheFilterContainerSourceBookTypeId");
    }

    private void cacheFilterContainerTargetOrgId(String orgId) {
        this.getPageCache().put("CacheKey_cacheFilterContainerTargetOrgId", orgId);
    }

    private String getCacheFilterContainerTargetOrgId() {
        return this.getPageCache().get("CacheKey_cacheFilterContainerTargetOrgId");
    }

    private void cacheFilterContainerTargetBookTypeId(String bookTypeId) {
        this.getPageCache().put("CacheKey_cacheFilterContainerTargetBookTypeId", bookTypeId);
    }

    private String getCacheFilterContainerTargetBookTypeId() {
        return this.getPageCache().get("CacheKey_cacheFilterContainerTargetBookTypeId");
    }

    /**
     * Serialises the set to JSON, because the page cache holds strings only.
     */
    private void cacheFilterContainerAllOrgIds(Set<Long> orgIds) {
        this.getPageCache().put("CacheKey_cacheFilterContainerAllOrgIds", SerializationUtils.toJsonString(orgIds));
    }

    /**
     * Computes getAllOrgIds on first use and memoises it as JSON for the rest of the page's life.
     * An empty set serialises to a non-empty JSON text, so it is cached too and the queries are
     * not repeated. If getAllOrgIds throws because the user has no book orgs, nothing is cached
     * and the next call queries again.
     */
    private Set<Long> getCacheFilterContainerAllOrgIds() {
        Set<Long> orgIds = null;
        String allOrgIds = this.getPageCache().get("CacheKey_cacheFilterContainerAllOrgIds");
        if (StringUtils.isEmpty(allOrgIds)) {
            orgIds = this.getAllOrgIds();
            this.cacheFilterContainerAllOrgIds(orgIds);
        } else {
            orgIds = SerializationUtils.fromJsonString(allOrgIds, Set.class);
        }

        return orgIds;
    }

    private void cacheFilterContainerAllTargetOrgIds(Set<Long> orgIds) {
        this.getPageCache().put("CacheKey_cacheFilterContainerAllTargetOrgIds", SerializationUtils.toJsonString(orgIds));
    }

    /**
     * Same lazy JSON memo as the source-org version, but filled from getAllTargetOrgIds.
     */
    private Set<Long> getCacheFilterContainerAllTargetOrgIds() {
        Set<Long> orgIds = null;
        String allOrgIds = this.getPageCache().get("CacheKey_cacheFilterContainerAllTargetOrgIds");
        if (StringUtils.isEmpty(allOrgIds)) {
            orgIds = this.getAllTargetOrgIds();
            this.cacheFilterContainerAllTargetOrgIds(orgIds);
        } else {
            orgIds = SerializationUtils.fromJsonString(allOrgIds, Set.class);
        }

        return orgIds;
    }

    /**
     * Both hyperlink fields open the voucher form. For "refbillno" the default open is cancelled,
     * and the related voucher in the target book is opened instead, looked up from the clicked
     * row's primary key. If no relation row exists the id is 0 and nothing opens. The field key is
     * whatever the last hyperlink click cached, so the click handler must run before this method.
     */
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        String hyperLinkFieldKey = this.getHyperLinkFieldKey();
        if ("refbillno".equals(hyperLinkFieldKey) || "billno".equals(hyperLinkFieldKey)) {
            event.getParameter().setFormId("gl_voucher");
            if ("refbillno".equals(hyperLinkFieldKey)) {
                event.setCancel(Boolean.TRUE);
                long refVoucherId = this.getRefVoucherId(event.getParameter().getPkId());
                if (refVoucherId != 0L) {
                    // The related voucher is opened with the source org id from getOrgId, not the
                    // target org id.
                    VoucherUtil.hyperVoucher(this.getOrgId(), refVoucherId, this.getView());
                }
            }
        }

    }

    /**
     * Finds the gl_voucher_relation row whose source book, source voucher and destination book all
     * match, and returns its destvoucherid, or 0 when there is no row. Both books are resolved
     * from the org and book type selections. An unresolved book becomes 0, and the query then
     * filters on book id 0.
     */
    private long getRefVoucherId(Object voucherId) {
        Long manageBookId = this.getManageBookId();
        Long targetBookId = this.getTargetBookId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("srcbook", "=", manageBookId);
        qfBuilder.add("srcvoucherid", "=", voucherId);
        qfBuilder.add("destbook", "=", targetBookId);
        DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache("gl_voucher_relation", "destvoucherid", qfBuilder.toArray());
        return relation == null ? 0L : relation.getLong("destvoucherid");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Caches the field name so that beforeShowBill, which fires afterwards for the same click,
        // can tell which link was used.
        this.putHyperLinkFieldKey(args.getFieldName());
    }

    private void putHyperLinkFieldKey(String key) {
        this.getPageCache().put(CACHE_LINK_FIELD, key);
    }

    private String getHyperLinkFieldKey() {
        return this.getPageCache().get(CACHE_LINK_FIELD);
    }

    /**
     * Export is cancelled with a tip when no source org qualifies. This call may also run the
     * first, uncached org query, which throws if the user has no orgs with account books.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "export":
                Set<Long> orgids = this.getCacheFilterContainerAllOrgIds();
                if (Objects.isNull(orgids) || orgids.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "VoucherRefList_13", "fi-gl-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs each time the list queries. It first caches the four common-filter selections and
     * passes the target org, target book type and source book type to the data provider. It then
     * removes the target-side conditions from the query and turns any "reftype" condition into a
     * join filter against the target book. The event's filter list is changed in place at the end.
     */
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        DebugTrace.action(() -> {
            LOG.info("setFilter filters before handle = {}", QFilterBuilder.dumpQFilters(qFilters));
        });
        // Must run before the provider setters below, because getTargetOrgId and the other getters
        // read these cache entries first. It throws if any of the four columns has more than one
        // value selected.
        this.extractAndCacheOrgAndBookType();
        // The cast relies on beforeCreateListDataProvider having installed a
        // VoucherRefListDataProvider on this list model.
        VoucherRefListDataProvider provider = (VoucherRefListDataProvider)((BillList)event.getSource()).getListModel().getProvider();
        provider.setSourceBookTypeId(this.getManageBookTypeId());
        provider.setTargetOrgId(this.getTargetOrgId());
        provider.setTargetBookTypeId(this.getTargetBookTypeId());
        // Matches conditions on the target org or target book type by id or name. The same matcher
        // both selects the filters to rewrite and tests each nested condition.
        QFilterBuilder.SimpleFilterNameMatcher targetPropertyMatcher = new QFilterBuilder.SimpleFilterNameMatcher(new String[]{"reforg.id", "reforg.name", "refbooktype.id", "refbooktype.name"});
        // drop the target org / book type conditions, they are applied by the data provider
        QFilterBuilder result = QFilterBuilder.modifyFilters(qFilters, true, (qf) -> {
            // For a matched filter, each nested condition that does not itself match is chained
            // onto a neutral 1=1 seed with its own and/or link. A matched filter with no nests
            // yields null.
            List<QFilter.QFilterNest> nests = qf.getNests(true);
            if (nests.isEmpty()) {
                return null;
            } else {
                // The 1=1 seed gives a starting filter, so nests can be joined without
                // special-casing the first one.
                QFilter dummy = QFilter.of("1=1", new Object[0]);
                for (QFilter.QFilterNest nest : nests) {
                    if (!targetPropertyMatcher.test(nest.getFilter())) {
                        dummy = nest.isAnd() ? dummy.and(nest.getFilter()) : dummy.or(nest.getFilter());
                    }
                }

                return dummy;
            }
        }, targetPropertyMatcher);
        // translate the reference type condition into a join filter on the target book
        result = QFilterBuilder.modifyFilters(result.getFilters(), true, (qf) -> {
            // Resolves the destination book from the target org and book type cached earlier in
            // this method. It falls back to book id 0 when no book matches.
            Long destBookId = Optional.ofNullable(AccSysUtil.getBookFromAccSys(this.getCacheTargetOrgId(), this.getCacheTargetBookTypeId())).map(AccountBookInfo::getId).orElse(0L);
            // The condition's value picks a VoucherRefType, and that type's join-filter function
            // builds the replacement filter for the destination book id.
            QFilter transFilter = VoucherRefType.fromValue(qf.getValue().toString()).getJoinQFilterFunc().apply(destBookId);
            // Nested conditions of the original reftype filter are re-attached to the translated
            // filter, keeping their and/or links.
            for (QFilter.QFilterNest nest : qf.getNests(false)) {
                transFilter = nest.isAnd() ? transFilter.and(nest.getFilter()) : transFilter.or(nest.getFilter());
            }

            return transFilter;
        }, new QFilterBuilder.SimpleFilterNameMatcher(new String[]{"reftype"}));
        // Clears and refills the event's own list, not a new one, so the caller that raised the
        // event sees the rewritten filters.
        qFilters.clear();
        qFilters.addAll(result.getFilters());
        DebugTrace.action(() -> {
            LOG.info("setFilter filters after handle = {}", QFilterBuilder.dumpQFilters(qFilters));
        });
    }

    /**
     * Each of the four selections becomes 0 when empty. The order does not matter to the caching,
     * but all four must be stored before setFilter reads them.
     */
    private void extractAndCacheOrgAndBookType() {
        this.cacheOrgId(this.extractFilterValue("org"));
        this.cacheBookTypeId(this.extractFilterValue("booktype"));
        this.cacheTargetOrgId(this.extractFilterValue("reforg"));
        this.cacheTargetBookTypeId(this.extractFilterValue("refbooktype"));
    }

    /**
     * Any field name containing "org", including "reforg", is read as an org column, and all
     * others as book type columns. Example: "refbooktype" goes to the book type reader. None
     * selected gives 0, one gives that id, and two or more raise an error that names the field's
     * display name from gl_voucher_ref.
     */
    private Long extractFilterValue(String field) {
        List<Long> values = field.contains("org") ? CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), field) : CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(), field);
        if (values.isEmpty()) {
            return 0L;
        } else if (values.size() > 1) {
            String localName = EntityMetadataCache.getDataEntityType("gl_voucher_ref").getProperty(field).getDisplayName().getLocaleValue();
            throw new KDBizException(ResManager.loadKDString("协同检查列表不支持多选%s，请修改过滤条件。", "VoucherRefList_18", GLApp.instance.formpluginModule(), new Object[]{localName}));
        } else {
            return values.get(0);
        }
    }

    /**
     * Unlike the other id getters, this one prefers the live custom filter value and falls back to
     * the cache only when the filter is absent or 0.
     */
    private long getOrgId() {
        Long customFilterId = GLUtil.getCustomFilterId(this.getView(), "org.id");
        return customFilterId != null && customFilterId != 0L ? customFilterId : this.getCacheOrgId();
    }

    /**
     * Prefers the value cached by setFilter and falls back to the current custom filter, then to
     * 0.
     */
    private long getTargetBookTypeId() {
        long cacheBookTypeId = this.getCacheTargetBookTypeId();
        if (cacheBookTypeId != 0L) {
            return cacheBookTypeId;
        } else {
            Long customFilterId = GLUtil.getCustomFilterId(this.getView(), "refbooktype.id");
            return customFilterId == null ? 0L : customFilterId;
        }
    }

    /**
     * Same order as the target book type getter: cache first, then the "reforg.id" custom filter,
     * then 0.
     */
    private long getTargetOrgId() {
        long cacheTargetOrgId = this.getCacheTargetOrgId();
        if (cacheTargetOrgId != 0L) {
            return cacheTargetOrgId;
        } else {
            Long customFilterId = GLUtil.getCustomFilterId(this.getView(), "reforg.id");
            return customFilterId == null ? 0L : customFilterId;
        }
    }

    /**
     * Cache first, then the "booktype.id" custom filter, then 0. The result is used as the source
     * book type in book lookups and operation options.
     */
    private long getManageBookTypeId() {
        long cacheBookTypeId = this.getCacheBookTypeId();
        if (cacheBookTypeId != 0L) {
            return cacheBookTypeId;
        } else {
            Long customFilterId = GLUtil.getCustomFilterId(this.getView(), "booktype.id");
            return customFilterId == null ? 0L : customFilterId;
        }
    }

    /**
     * Keeps a provider already on the model and otherwise creates a VoucherRefListDataProvider.
     * setFilter casts the provider to that class.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        IListModel sourceModel = ((BillList)args.getSource()).getListModel();
        IListDataProvider provider = Optional.ofNullable(sourceModel.getProvider()).orElseGet(() -> {
            return new VoucherRefListDataProvider(this.getView());
        });
        args.setListDataProvider(provider);
    }

    /**
     * Loads the gl_accountbook for the source org and source book type through the cache. It
     * returns 0 when no book matches, including when either id is 0.
     */
    private Long getManageBookId() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", this.getOrgId());
        qfBuilder.add("bookstype", "=", this.getManageBookTypeId());
        DynamicObject manageBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id", qfBuilder.toArray());
        return manageBook == null ? 0L : manageBook.getLong("id");
    }

    /**
     * Same lookup for the target org and target book type. The local name notwithstanding, this is
     * the target book.
     */
    private Long getTargetBookId() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", this.getTargetOrgId());
        qfBuilder.add("bookstype", "=", this.getTargetBookTypeId());
        DynamicObject manageBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id", qfBuilder.toArray());
        return manageBook == null ? 0L : manageBook.getLong("id");
    }

    /**
     * Checks selections before each sync operation and passes the chosen ids to it as operate
     * options. Failed checks throw KDBizException to stop the operation. The log operation opens a
     * separate list.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (SYNCBOOKVOUCHER.equals(operateKey)) {
            // Collects the labels of missing target selections. Example: both missing gives
            // "target org、target book type" inside the prompt, and only one missing gives that
            // label alone.
            StringBuilder msg = new StringBuilder();
            if (this.getTargetOrgId() == 0L) {
                msg.append(ResManager.loadKDString("目标核算组织", "VoucherRefList_14", GLApp.instance.formpluginModule(), new Object[0]));
            }

            if (this.getTargetBookTypeId() == 0L) {
                if (kd.bos.util.StringUtils.isNotEmpty(msg.toString())) {
                    msg.append("、");
                }

                msg.append(ResManager.loadKDString("目标账簿类型", "VoucherRefList_15", GLApp.instance.formpluginModule(), new Object[0]));
            }

            if (kd.bos.util.StringUtils.isNotEmpty(msg.toString())) {
                throw new KDBizException(String.format(ResManager.loadKDString("请选择%1$s后，再进行凭证协同。", "VoucherRefList_16", GLApp.instance.formpluginModule(), new Object[]{msg.toString()})));
            } else if (this.getTargetBookId() == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("根据目标组织与目标账簿类型未找到相应的账簿，请检查账簿设置。", "VoucherRefList_19", GLApp.instance.formpluginModule(), new Object[]{msg.toString()})));
            } else if (this.getTargetOrgId() != this.getOrgId() || this.getTargetBookTypeId() != this.getManageBookTypeId()) {
                // The operation is re-targeted at the voucher entity, and the four ids go to it as
                // string option variables.
                operate.setEntityId("gl_voucher");
                OperateOption option = ((FormOperate)args.getSource()).getOption();
                option.setVariableValue("Option_DestOrgId", String.valueOf(this.getTargetOrgId()));
                option.setVariableValue("Option_DestBookTypeId", String.valueOf(this.getTargetBookTypeId()));
                option.setVariableValue("Option_SourceOrgId", String.valueOf(this.getOrgId()));
                option.setVariableValue("Option_SourceBookTypeId", String.valueOf(this.getManageBookTypeId()));
                operate.setOption(option);
            } else {
                throw new KDBizException(ResManager.loadKDString("源核算组织、源账簿类型与目标核算组织、目标账簿类型不能相同。", "VoucherRefList_6", GLApp.instance.formpluginModule(), new Object[0]));
            }
        } else if (SYNCNUMVOUCHER.equals(operateKey)) {
            // The code rule is fetched for the source org with the argument "B". It must exist and
            // must satisfy both checks below before the target book id is passed on.
            Long orgId = this.getOrgId();
            CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
            if (codeRuleInfo == null) {
                throw new KDBizException(ResManager.loadKDString("没有找到适用的编码规则，请先配置编码规则。", "VoucherRefList_5", GLApp.instance.formpluginModule(), new Object[0]));
            } else if (!this.checkBookTypeCodeRule(codeRuleInfo)) {
                throw new KDBizException(ResManager.loadKDString("提交凭证的编码规则中必须设置账簿类型作为流水号依据，才能流水号同步。", "VoucherRefList_3", GLApp.instance.formpluginModule(), new Object[0]));
            } else if (!this.checkBillNoCodeRule(codeRuleInfo)) {
                throw new KDBizException(ResManager.loadKDString("“已提交”状态凭证的编码规则必须在最后一位设置流水号（或随机码），才能进行流水号同步。", "VoucherRefList_4", GLApp.instance.formpluginModule(), new Object[0]));
            } else {
                OperateOption option = ((FormOperate)args.getSource()).getOption();
                option.setVariableValue("Option_DestBookId", String.valueOf(this.getTargetBookId()));
                operate.setOption(option);
            }
        } else if (SYNCNUMVOUCHERLOG.equals(operateKey)) {
            // Opens the sync log list in a new main tab. It is filtered by the source org, the
            // source book type and the primary keys of the selected rows. An empty selection
            // passes an empty list.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillFormId("gl_syncnumvoucher_log");
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(true);
            showParameter.getCustomParams().put("org", this.getOrgId() + "");
            showParameter.getCustomParams().put("booktype", this.getManageBookTypeId() + "");
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            showParameter.getCustomParams().put("mainvoucherid", Arrays.asList(primaryKeyValues));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * After a number sync the list reloads only when the operation succeeded. After a book sync it
     * refreshes while keeping the selection, whatever the result.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult result = args.getOperationResult();
        IListView listView = (IListView)this.getView();
        if (SYNCNUMVOUCHER.equals(operateKey) && result.isSuccess()) {
            listView.refresh();
        }

        if (SYNCBOOKVOUCHER.equals(operateKey)) {
            listView.refreshWithSelected();
        }

    }

    /**
     * Passes when any entry's value attribute contains the text "booktype", so the serial number
     * can be counted per book type. A rule with no entries fails.
     */
    private boolean checkBookTypeCodeRule(CodeRuleInfo codeRuleInfo) {
        Iterator codeRule = codeRuleInfo.getRuleEntry().iterator();

        while(codeRule.hasNext()) {
            CodeRuleEntryInfo codeRuleEntry = (CodeRuleEntryInfo)codeRule.next();
            String valueAtribute = codeRuleEntry.getValueAtribute();
            if (valueAtribute.contains("booktype")) {
                return true;
            }
        }

        return false;
    }

    /**
     * next() followed by a false hasNext() means the current entry is the final one. The method
     * therefore succeeds only if the final entry is a sequence or random-number entry. Example:
     * [text, seq] passes, while [seq, text] fails because when seq is read, another entry follows.
     */
    private boolean checkBillNoCodeRule(CodeRuleInfo codeRuleInfo) {
        Iterator codeRule = codeRuleInfo.getRuleEntry().iterator();

        while(codeRule.hasNext()) {
            CodeRuleEntryInfo codeRuleEntry = (CodeRuleEntryInfo)codeRule.next();
            CodeRuleEntryTypeEnum enums = CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
            // the sequence (or random number) has to be the last entry of the rule
            if ((CodeRuleEntryTypeEnum.TYPE_SEQ.equals(enums) || CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER.equals(enums)) && !codeRule.hasNext()) {
                return true;
            }
        }

        return false;
    }

    /**
     * For the org name column, restricts choices to the cached set of qualifying source orgs. An
     * empty set raises an error asking for conversion rules or the query permission.
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if (fieldName.equals("org.name")) {
            Set<Long> orgids = this.getCacheFilterContainerAllOrgIds();
            if (!Objects.isNull(orgids) && !orgids.isEmpty()) {
                args.getQFilters().add((new OrgSchema()).id.toFilter("in", orgids));
            } else {
                throw new KDBizException(ResManager.loadKDString("请设置凭证折算规则或检查是否有源核算组织“凭证协同检查”的“查询”权限。", "VoucherRefList_12", "fi-gl-formplugin", new Object[0]));
            }
        }

    }

    /**
     * With custom filters present, three passes run in order, for source book type, target org and
     * target book type. Each checks the current value against that level's valid options and, if
     * invalid, falls back to the value filterContainerInit cached. Corrected ids are kept in
     * locals, so the next pass uses them. Without custom filters, the scheme filter only gets a
     * warning check.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Each entry is a map whose "FieldName" list holds the field key and whose "Value" list
        // holds the chosen values.
        List<Map<String, List<Object>>> customfilter = (List)args.getFilterValues().get("customfilter");
        if (customfilter != null && customfilter.size() != 0) {
            Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
            Long booktypeId = GLUtil.getCustomFilterId(this.getView(), "booktype.id");
            for (Map<String, List<Object>> map : customfilter) {
                String fieldName = (String)map.get("FieldName").get(0);
                List<Object> val = map.get("Value");
                if (!"booktype.id".equals(fieldName)) {
                    continue;
                }

                // Without a source org no option list can be built, so all three checks are
                // skipped.
                if (null == orgId) {
                    return;
                }

                List<ComboItem> comboItems = this.getSourceBookTypeComboItems(orgId);
                boolean isClear = true;
                // The value is treated as valid only when it is present, non-empty and equal to
                // one of the rule-derived book type options.
                if (!Objects.isNull(val) && !val.isEmpty() && !val.get(0).equals("")) {
                    for (ComboItem ci : comboItems) {
                        if (ci.getValue().equals(val.get(0).toString())) {
                            isClear = false;
                            break;
                        }
                    }
                } else {
                    val = new ArrayList<>(1);
                }

                // An invalid or missing value is replaced by the book type cached at init, and
                // booktypeId follows it, so the target org pass uses the replacement. With no
                // options at all, a blank value is written.
                if (isClear) {
                    val.clear();
                    if (comboItems.size() > 0) {
                        String bookTypeId = this.getCacheFilterContainerSourceBookTypeId();
                        val.add(bookTypeId);
                        booktypeId = Long.valueOf(bookTypeId);
                    } else {
                        val.add("");
                    }
                }
                break;
            }

            // Starts from the currently selected target org, which the pass below may replace.
            Long refOrgId = GLUtil.getCustomFilterId(this.getView(), "reforg.id");
            for (Map<String, List<Object>> map : customfilter) {
                String fieldName = (String)map.get("FieldName").get(0);
                List<Object> val = map.get("Value");
                if (!"reforg.id".equals(fieldName)) {
                    continue;
                }

                boolean isClear = true;
                // Uses the possibly corrected source book type, so the target orgs stay consistent
                // with the first pass.
                Set<Long> targetOrgIds = this.getTargetOrgIds(orgId, booktypeId);
                if (!Objects.isNull(val) && !val.isEmpty() && !val.get(0).equals("")) {
                    for (Long ci : targetOrgIds) {
                        if (String.valueOf(ci).equals(val.get(0).toString())) {
                            isClear = false;
                            break;
                        }
                    }
                } else {
                    val = new ArrayList<>(1);
                }

                if (isClear) {
                    val.clear();
                    if (targetOrgIds.size() > 0) {
                        String orgIdStr = this.getCacheFilterContainerTargetOrgId();
                        val.add(orgIdStr);
                        // An empty cached target org becomes 0, and that makes the target book
                        // type pass return early.
                        if (StringUtils.isEmpty(orgIdStr)) {
                            refOrgId = 0L;
                        } else {
                            refOrgId = Long.parseLong(orgIdStr);
                        }
                    } else {
                        val.add("");
                    }
                }
                break;
            }

            for (Map<String, List<Object>> map : customfilter) {
                String fieldName = (String)map.get("FieldName").get(0);
                List<Object> val = map.get("Value");
                if (!"refbooktype.id".equals(fieldName)) {
                    continue;
                }

                // No target org means there is no target book type list to check against.
                if (null == refOrgId || 0 == refOrgId.compareTo(0L)) {
                    return;
                }

                List<ComboItem> comboItems = this.getTargetBookTypeComboItems(orgId, booktypeId, refOrgId);
                boolean isClear = true;
                // Unlike the earlier passes, this one also guards against a null first value
                // before comparing.
                if (!Objects.isNull(val) && !val.isEmpty() && val.get(0) != null && !val.get(0).equals("")) {
                    for (ComboItem ci : comboItems) {
                        if (ci.getValue().equals(val.get(0).toString())) {
                            isClear = false;
                            break;
                        }
                    }
                } else {
                    val = new ArrayList<>(1);
                }

                if (isClear) {
                    val.clear();
                    if (comboItems.size() > 0) {
                        // Falls back to the target book type cached at init, or to a blank value
                        // if none was cached.
                        String value = this.getCacheFilterContainerTargetBookTypeId();
                        if (StringUtils.isEmpty(value)) {
                            value = "";
                        }

                        val.add(value);
                    } else {
                        val.add("");
                    }
                }
                break;
            }
        } else {
            // Shows a tip when a saved query scheme lacks any of the four name fields. Example: a
            // scheme with only org and book type names triggers it.
            List<Map<String, List<Object>>> schemefilter = (List)args.getFilterValues().get("schemefilter");
            boolean containsOrgName = schemefilter.stream().anyMatch((x) -> {
                return "org.name".equals(x.get("FieldName").get(0));
            });
            boolean containsRefOrgName = schemefilter.stream().anyMatch((x) -> {
                return "reforg.name".equals(x.get("FieldName").get(0));
            });
            boolean containsBookTypeName = schemefilter.stream().anyMatch((x) -> {
                return "booktype.name".equals(x.get("FieldName").get(0));
            });
            boolean containsRefBookTypeName = schemefilter.stream().anyMatch((x) -> {
                return "refbooktype.name".equals(x.get("FieldName").get(0));
            });
            if (!containsOrgName || !containsRefOrgName || !containsBookTypeName || !containsRefBookTypeName) {
                this.getView().showTipNotification(ResManager.loadKDString("凭证协同检查已经升级，请修改查询方案增加目标核算组织、目标账簿类型，或新建查询方案。", "VoucherRefList_7", GLApp.instance.formpluginModule(), new Object[0]));
            }

        }
    }

    /**
     * Fills the four cascading common-filter columns when the filter container initialises.
     * isBeforeFilterColumnNull carries "an upstream level has no options" down the chain, so every
     * later column gets a single blank item. Defaults chosen here are cached for
     * filterContainerSearchClick and, when they replace the current value, pushed into the control
     * filters.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
        Long booktypeId = 0L;
        Long refOrgId = 0L;
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        boolean isFirst = false;
        // The "isFirst" key is absent only on the first initialisation of this page. It is then
        // set, so later calls see isFirst as false.
        if (this.getPageCache().get("isFirst") == null) {
            isFirst = true;
            this.getPageCache().put("isFirst", "false");
        }

        boolean isBeforeFilterColumnNull = false;
        // With no org in the custom filter, the first org option becomes the default. On the first
        // initialisation, the user's default voucher-view org wins if it is among the options.
        if (orgId == null || 0 == orgId.compareTo(0L)) {
            for (FilterColumn filterColumn : listFilterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = filterColumn.getFieldName();
                if ("org.name".equals(fieldName)) {
                    List<ComboItem> originalComboItems = commonFilterColumn.getComboItems();
                    // An empty org list, or a blank first option, marks everything downstream as
                    // empty.
                    if (originalComboItems == null || originalComboItems.isEmpty() || StringUtils.isEmpty(originalComboItems.get(0).getValue())) {
                        isBeforeFilterColumnNull = true;
                        break;
                    }

                    orgId = Long.parseLong(originalComboItems.get(0).getValue());
                    if (isFirst) {
                        long defaultOrgId = AccSysUtil.getDefaultOrgId("gl_voucher", false, PermissonType.VIEW);
                        if (AccSysUtil.getAllOrgIdByComboItems(originalComboItems).contains(defaultOrgId)) {
                            orgId = defaultOrgId;
                        }
                    }

                    commonFilterColumn.setDefaultValue(String.valueOf(orgId));
                    break;
                }
            }
        }

        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Source book type column, in three cases: upstream empty gives a blank item; no org
            // after the first initialisation gives every book type; otherwise the options come
            // from the rule conditions for the org.
            if ("booktype.name".equals(fieldName)) {
                if (isBeforeFilterColumnNull) {
                    List<ComboItem> comboItems = new ArrayList<>(1);
                    ComboItem item = new ComboItem();
                    item.setValue("");
                    comboItems.add(item);
                    commonFilterColumn.setComboItems(comboItems);
                } else if ((orgId == null || 0 == orgId.compareTo(0L)) && !isFirst) {
                    List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo((List)null);
                    commonFilterColumn.setComboItems(comboItems);
                } else {
                    // The current book type is kept if it is still an option. Otherwise the first
                    // option becomes the default and is pushed into the control filters. Options
                    // come from a HashMap, so "first" follows hash order, not name order.
                    List<ComboItem> comboItems = this.getSourceBookTypeComboItems(orgId);
                    if (comboItems.isEmpty()) {
                        isBeforeFilterColumnNull = true;
                        ComboItem item = new ComboItem();
                        item.setValue("");
                        comboItems.add(item);
                        commonFilterColumn.setComboItems(comboItems);
                    } else {
                        commonFilterColumn.setComboItems(comboItems);
                        booktypeId = GLUtil.getCustomFilterId(this.getView(), "booktype.id");
                        boolean isExistDef;
                        if (booktypeId != null && booktypeId.compareTo(0L) != 0) {
                            String booktypeIdStr = String.valueOf(booktypeId);
                            isExistDef = comboItems.stream().anyMatch((comboItem) -> comboItem.getValue().equals(booktypeIdStr));
                        } else {
                            isExistDef = false;
                        }

                        if (!isExistDef) {
                            String defBookType = comboItems.get(0).getValue();
                            commonFilterColumn.setDefaultValue(defBookType);
                            booktypeId = Long.parseLong(defBookType);
                            this.cacheFilterContainerSourceBookTypeId(defBookType);
                            this.setToOrgControlFilter("booktype.id", defBookType);
                        } else {
                            // The existing value already sits in the control filters, so only the
                            // default and the cache are updated.
                            commonFilterColumn.setDefaultValue(String.valueOf(booktypeId));
                            this.cacheFilterContainerSourceBookTypeId(String.valueOf(booktypeId));
                        }
                    }
                }
                break;
            }
        }

        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = filterColumn.getFieldName();
            // Target org column. With no org after the first initialisation, this returns from the
            // whole method, and the target book type column is left untouched.
            if ("reforg.name".equals(fieldName)) {
                if (isBeforeFilterColumnNull) {
                    List<ComboItem> comboItems = new ArrayList<>(1);
                    ComboItem item = new ComboItem();
                    item.setValue("");
                    comboItems.add(item);
                    commonFilterColumn.setComboItems(comboItems);
                } else {
                    if ((orgId == null || 0 == orgId.compareTo(0L)) && !isFirst) {
                        return;
                    }

                    List<ComboItem> comboItems = new ArrayList<>(10);
                    Set<Long> targetOrgIds = this.getTargetOrgIds(orgId, booktypeId);
                    if (targetOrgIds.isEmpty()) {
                        isBeforeFilterColumnNull = true;
                        ComboItem item = new ComboItem();
                        item.setValue("");
                        comboItems.add(item);
                        commonFilterColumn.setComboItems(comboItems);
                    } else {
                        // Captions come from bos_org. Ids without a bos_org row are dropped, and
                        // the try-with-resources closes the DataSet.
                        try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", (new QFilter("id", "in", targetOrgIds)).toArray(), (String)null)) {
                            for (Row row : bookDataSet) {
                                ComboItem item = new ComboItem();
                                item.setValue(row.getString("id"));
                                item.setCaption(new LocaleString(row.getString("name")));
                                comboItems.add(item);
                            }
                        }

                        commonFilterColumn.setComboItems(comboItems);
                        // All target ids were missing from bos_org, so downstream levels are
                        // marked empty.
                        if (comboItems.isEmpty()) {
                            isBeforeFilterColumnNull = true;
                            ComboItem item = new ComboItem();
                            item.setValue("");
                            comboItems.add(item);
                            commonFilterColumn.setComboItems(comboItems);
                        } else {
                            refOrgId = GLUtil.getCustomFilterId(this.getView(), "reforg.id");
                            // Keeps the selected target org only if it is still in the computed
                            // set. Otherwise the first option is used, cached and written to the
                            // control filters.
                            if (refOrgId != null && 0 != refOrgId.compareTo(0L) && targetOrgIds.contains(refOrgId)) {
                                commonFilterColumn.setDefaultValue(String.valueOf(refOrgId));
                                this.cacheFilterContainerTargetOrgId(String.valueOf(refOrgId));
                            } else {
                                commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
                                refOrgId = Long.valueOf(comboItems.get(0).getValue());
                                this.cacheFilterContainerTargetOrgId(comboItems.get(0).getValue());
                                this.setToOrgControlFilter("reforg.id", comboItems.get(0).getValue());
                            }
                        }
                    }
                }
                break;
            }
        }

        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Target book type column. Options are built only when upstream levels are non-empty
            // and a target org is known; otherwise a single blank item is set.
            if ("refbooktype.name".equals(fieldName)) {
                if (!isBeforeFilterColumnNull && refOrgId != null && 0 != refOrgId.compareTo(0L)) {
                    if ((orgId == null || 0 == orgId.compareTo(0L)) && !isFirst) {
                        return;
                    }

                    List<ComboItem> comboItems = this.getTargetBookTypeComboItems(orgId, booktypeId, refOrgId);
                    if (comboItems.isEmpty()) {
                        isBeforeFilterColumnNull = true;
                        ComboItem item = new ComboItem();
                        item.setValue("");
                        comboItems.add(item);
                        commonFilterColumn.setComboItems(comboItems);
                        commonFilterColumn.setDefaultValue("");
                    } else {
                        commonFilterColumn.setComboItems(comboItems);
                        boolean isExistDef = false;
                        Long regBooktypeId = GLUtil.getCustomFilterId(this.getView(), "refbooktype.id");
                        if (regBooktypeId != null && regBooktypeId.compareTo(0L) != 0) {
                            String regBooktypeIdStr = String.valueOf(regBooktypeId);
                            isExistDef = comboItems.stream().anyMatch((comboItem) -> comboItem.getValue().equals(regBooktypeIdStr));
                        } else {
                            isExistDef = false;
                        }

                        if (!isExistDef) {
                            // As with the source book type, the fallback is the first option in
                            // hash order, which is cached and pushed into the control filters.
                            String defBookType = comboItems.get(0).getValue();
                            commonFilterColumn.setDefaultValue(defBookType);
                            this.cacheFilterContainerTargetBookTypeId(defBookType);
                            this.setToOrgControlFilter("refbooktype.id", defBookType);
                        } else {
                            commonFilterColumn.setDefaultValue(String.valueOf(regBooktypeId));
                            this.cacheFilterContainerTargetBookTypeId(String.valueOf(regBooktypeId));
                        }
                    }
                } else {
                    List<ComboItem> comboItems = new ArrayList<>(1);
                    ComboItem item = new ComboItem();
                    item.setValue("");
                    comboItems.add(item);
                    commonFilterColumn.setComboItems(comboItems);
                }
                break;
            }
        }

    }

    /**
     * Replaces the value of one field in both the cached filter values and the view's control
     * filters. Each cached collection is assumed to hold the field name as the first value of its
     * first key-value and the values in its second key-value. Nothing is written when there are no
     * other filter values.
     */
    void setToOrgControlFilter(String fieldName, String toOrgId) {
        FilterContainerFilterValues cachedFilterValues = this.getListCache().getCachedFilterValues();
        FilterKeyValueCollections otherFilterValues = cachedFilterValues.getOtherFilterValues();
        if (otherFilterValues != null) {
            for (FilterKeyValueCollection filterKeyValueCollection : otherFilterValues.getFilterValueCollection()) {
                List<FilterKeyValue> filterKeyValues = filterKeyValueCollection.getFilterKeyValues();
                if (filterKeyValues.get(0).getValue().get(0).equals(fieldName)) {
                    List<Object> values = filterKeyValues.get(1).getValue();
                    values.clear();
                    values.add(toOrgId);
                }
            }

            // The modified values are written back, because setCachedFilterValues is what persists
            // them to the page cache.
            this.getListCache().setCachedFilterValues(cachedFilterValues);
            // The live control filters are updated too, so the change shows in this request and
            // not only after a reload.
            ControlFilters c = ((ListView)this.getView()).getControlFilters();
            List<Object> btValues = c.getFilter(fieldName);
            btValues.clear();
            btValues.add(toOrgId);
        }
    }

    /**
     * Built lazily, once per plugin instance, over the page cache under the filter container key.
     */
    private ListCache listCache = null;

    protected ListCache getListCache() {
        if (this.listCache == null) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            this.listCache = new ListCache(pageCache, "filtercontainerap");
        }

        return this.listCache;
    }

    /**
     * Returns the union of source book types from enabled rule conditions visible to the org.
     * Cross-org rules count only when one of their entries names this org as source, while every
     * non-cross-org rule counts. Keying the map by id removes duplicates, and the output order is
     * HashMap order.
     */
    private List<ComboItem> getSourceBookTypeComboItems(Long sourceOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", sourceOrgId));
        qfBuilder.add("enable", "=", Boolean.TRUE);
        qfBuilder.add("iscrossorgsyn", "=", Boolean.TRUE);
        qfBuilder.add(new QFilter("entryentity.sourceorg", "=", sourceOrgId));
        DynamicObject[] dyns = BusinessDataServiceHelper.load("gl_voucher_rulecondition", "sourceaccbooktype", qfBuilder.toArray());
        Map<Long, String> comboItemsMap = new HashMap<>(16);
        for (DynamicObject dyn : dyns) {
            DynamicObject sourceaccbooktype = dyn.getDynamicObject("sourceaccbooktype");
            comboItemsMap.put(sourceaccbooktype.getLong("id"), sourceaccbooktype.getString("name"));
        }

        qfBuilder = new QFBuilder();
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", sourceOrgId));
        qfBuilder.add("enable", "=", Boolean.TRUE);
        qfBuilder.add(new QFilter("iscrossorgsyn", "=", Boolean.FALSE));
        dyns = BusinessDataServiceHelper.load("gl_voucher_rulecondition", "sourceaccbooktype", qfBuilder.toArray());
        for (DynamicObject dyn : dyns) {
            DynamicObject sourceaccbooktype = dyn.getDynamicObject("sourceaccbooktype");
            comboItemsMap.put(sourceaccbooktype.getLong("id"), sourceaccbooktype.getString("name"));
        }

        List<ComboItem> comboItems = new ArrayList<>(comboItemsMap.size());
        for (Map.Entry<Long, String> entry : comboItemsMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(entry.getKey()));
            item.setCaption(new LocaleString(entry.getValue()));
            comboItems.add(item);
        }

        return comboItems;
    }

    /**
     * Collects target book types from enabled cross-org rules for this source book type, source
     * org and target org. It adds those from non-cross-org rules for the source book type, with no
     * org condition. The flags are compared as "1"/"0" strings here, while other queries use
     * Boolean. Each rule's target book types come from a multi-value field through fbasedataid.
     */
    private List<ComboItem> getTargetBookTypeComboItems(Long sourceOrgId, Long sourceAccBooktypeId, Long targetOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", sourceOrgId));
        qfBuilder.add("enable", "=", "1");
        qfBuilder.add("iscrossorgsyn", "=", "1");
        qfBuilder.add("sourceaccbooktype.id", "=", sourceAccBooktypeId);
        qfBuilder.add("entryentity.sourceorg", "=", sourceOrgId);
        qfBuilder.add("entryentity.targetorg", "=", targetOrgId);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("gl_voucher_rulecondition", "targetaccbooktype", qfBuilder.toArray());
        Map<Long, String> comboItemsMap = new HashMap<>(16);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection targetbooktypes = dyn.getDynamicObjectCollection("targetaccbooktype");
            for (DynamicObject targetbooktype : targetbooktypes) {
                DynamicObject dynamicObject = targetbooktype.getDynamicObject("fbasedataid");
                comboItemsMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            }
        }

        qfBuilder = new QFBuilder();
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", sourceOrgId));
        qfBuilder.add("enable", "=", "1");
        qfBuilder.add("iscrossorgsyn", "=", "0");
        qfBuilder.add("sourceaccbooktype.id", "=", sourceAccBooktypeId);
        dyns = BusinessDataServiceHelper.load("gl_voucher_rulecondition", "targetaccbooktype", qfBuilder.toArray());
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection targetbooktypes = dyn.getDynamicObjectCollection("targetaccbooktype");
            for (DynamicObject targetbooktype : targetbooktypes) {
                DynamicObject dynamicObject = targetbooktype.getDynamicObject("fbasedataid");
                comboItemsMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            }
        }

        List<ComboItem> comboItems = new ArrayList<>(comboItemsMap.size());
        for (Map.Entry<Long, String> entry : comboItemsMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(entry.getKey()));
            item.setCaption(new LocaleString(entry.getValue()));
            comboItems.add(item);
        }

        return comboItems;
    }

    /**
     * Returns an empty set when the user can view no org for gl_voucher_ref. The source org itself
     * is included when an enabled non-cross-org rule exists for its book type, with no permission
     * check on it. Cross-org rule entries add their target orgs, but only permitted ones. Example:
     * source 100 with an internal rule and cross targets 200 and 300, where the user may view 200,
     * gives {100, 200}.
     */
    private Set<Long> getTargetOrgIds(Long sourceOrgId, Long sourceBooktypeId) {
        if (DebugTrace.enable()) {
            LOG.info("getTargetOrgIds_orgId:{},booktypeId{}", sourceOrgId, sourceBooktypeId);
        }

        Set<Long> targetOrgIds = new HashSet<>(10);
        List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher_ref", false, PermissonType.VIEW);
        if (pkSet.isEmpty()) {
            return targetOrgIds;
        } else {
            QFBuilder qfBuilder = new QFBuilder();
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", sourceOrgId);
            qfBuilder.add(baseDataFilter);
            qfBuilder.add("enable", "=", Boolean.TRUE);
            qfBuilder.add("sourceaccbooktype.id", "=", sourceBooktypeId);
            qfBuilder.add(new QFilter("iscrossorgsyn", "=", Boolean.FALSE));
            boolean exists = QueryServiceHelper.exists("gl_voucher_rulecondition", qfBuilder.toArray());
            if (exists) {
                targetOrgIds.add(sourceOrgId);
            }

            qfBuilder = new QFBuilder();
            qfBuilder.add(baseDataFilter);
            qfBuilder.add("enable", "=", Boolean.TRUE);
            qfBuilder.add("sourceaccbooktype.id", "=", sourceBooktypeId);
            qfBuilder.add("iscrossorgsyn", "=", Boolean.TRUE);
            qfBuilder.add("entryentity.sourceorg", "=", sourceOrgId);
            qfBuilder.add("entryentity.targetorg", "in", pkSet);
            DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_rulecondition", "entryentity.targetorg", qfBuilder.toArray());
            if (dyns != null && dyns.size() > 0) {
                for (DynamicObject dyn : dyns) {
                    targetOrgIds.add(dyn.getLong("entryentity.targetorg"));
                }
            }

            if (DebugTrace.enable()) {
                LOG.info("getTargetOrgIds_targetOrgIds:{}", targetOrgIds);
            }

            return targetOrgIds;
        }
    }

    /**
     * Narrows each filter F7 to the same option sets the cascade uses. Org fields use the cached
     * qualifying orgs, and the other fields use rule-derived ids. When a needed upstream selection
     * is missing, the list is filtered to id 0.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String field = args.getFieldName();
        if (!field.equals("org.id") && !field.equals("org.name")) {
            if (field.equals("booktype.id")) {
                Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
                if (orgId != null && 0 != orgId.compareTo(0L)) {
                    List<ComboItem> comboItems = this.getSourceBookTypeComboItems(orgId);
                    List<Long> bookTypeIds = comboItems.stream().map((ci) -> {
                        return Long.parseLong(ci.getValue());
                    }).collect(Collectors.toList());
                    args.addCustomQFilter(new QFilter("id", "in", bookTypeIds));
                } else {
                    args.addCustomQFilter(new QFilter("id", "=", 0L));
                }
            } else if (field.equals("reforg.name")) {
                // The target org name F7 offers every org with an enabled business-unit book that
                // the user may view, without narrowing by rules.
                Set<Long> orgIds = this.queryPermissionBookOrgs();
                args.addCustomQFilter(new QFilter("id", "in", orgIds));
            } else if (field.equals("reforg.id")) {
                Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
                Long booktypeId = GLUtil.getCustomFilterId(this.getView(), "booktype.id");
                if (orgId != null && 0 != orgId.compareTo(0L) && booktypeId != null && 0 != booktypeId.compareTo(0L)) {
                    Set<Long> targetOrgIds = this.getTargetOrgIds(orgId, booktypeId);
                    args.addCustomQFilter(new QFilter("id", "in", targetOrgIds));
                } else {
                    args.addCustomQFilter(new QFilter("id", "=", 0L));
                }
            } else if (field.equals("refbooktype.id")) {
                Long refOrgId = GLUtil.getCustomFilterId(this.getView(), "reforg.id");
                if (refOrgId != null && 0 != refOrgId.compareTo(0L)) {
                    Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
                    Long booktypeId = GLUtil.getCustomFilterId(this.getView(), "booktype.id");
                    // The source org and book type are read here without a check. A missing one is
                    // passed as null to the rule query.
                    List<ComboItem> comboItems = this.getTargetBookTypeComboItems(orgId, booktypeId, refOrgId);
                    List<Long> bookTypeIds = comboItems.stream().map((ci) -> {
                        return Long.parseLong(ci.getValue());
                    }).collect(Collectors.toList());
                    args.addCustomQFilter(new QFilter("id", "in", bookTypeIds));
                } else {
                    args.addCustomQFilter(new QFilter("id", "=", 0L));
                }
            }
        } else {
            Set<Long> orgIds = this.getCacheFilterContainerAllOrgIds();
            args.addCustomQFilter(new QFilter("id", "in", orgIds));
        }

    }

    /**
     * Starts from the orgs with viewable books and throws when there are none. If any enabled
     * non-cross-org rule has ctrlstrategy "5", all those orgs qualify. Otherwise three sources are
     * combined: use-org assignments of enabled non-cross-org rules, source orgs of cross-org rules
     * with ctrlstrategy "5", and source orgs of cross-org rules assigned to a permitted use org.
     * Each of these is limited to permitted orgs.
     */
    private Set<Long> getAllOrgIds() {
        Set<Long> orgs = this.queryPermissionBookOrgs();
        if (orgs != null && orgs.size() != 0) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("ctrlstrategy", "=", "5");
            qfBuilder.add("enable", "=", Boolean.TRUE);
            qfBuilder.add("iscrossorgsyn", "=", Boolean.FALSE);
            Set<Long> useregOrgs = new HashSet<>(10);
            boolean exists = QueryServiceHelper.exists("gl_voucher_rulecondition", qfBuilder.toArray());
            if (exists) {
                useregOrgs = orgs;
            } else {
                SqlBuilder unCrossOrgSysSql = new SqlBuilder();
                unCrossOrgSysSql.append(" select u.fuseorgid from t_gl_vourulecon_U as u ", new Object[0]);
                unCrossOrgSysSql.append(" inner join t_gl_vourulecon a on a.fid=u.fdataid ", new Object[0]);
                unCrossOrgSysSql.append(" where a.fenable = '1' ", new Object[0]);
                unCrossOrgSysSql.append(" and a.fiscrossorgsyn = '0' ", new Object[0]);
                // appendIn adds an IN condition over the permitted org ids.
                unCrossOrgSysSql.appendIn(" and u.fuseorgid ", new ArrayList(orgs));
                // Reads the rule use-org table directly on the "fi" database route, and the
                // try-with-resources closes the DataSet.
                try (DataSet ds = DB.queryDataSet("VoucherRefList_query_rules_U", DBRoute.of("fi"), unCrossOrgSysSql)) {
                    for (Row row : ds) {
                        useregOrgs.add(row.getLong("fuseorgid"));
                    }
                }

                qfBuilder = new QFBuilder();
                qfBuilder.add("ctrlstrategy", "=", "5");
                qfBuilder.add("enable", "=", Boolean.TRUE);
                qfBuilder.add("iscrossorgsyn", "=", Boolean.TRUE);
                qfBuilder.add("entryentity.sourceorg", "in", orgs);
                try (DataSet ds = QueryServiceHelper.queryDataSet("VoucherRefList_query_rules_global_share_entry", "gl_voucher_rulecondition", "entryentity.sourceorg.id", qfBuilder.toArray(), (String)null)) {
                    for (Row row : ds) {
                        useregOrgs.add(row.getLong("entryentity.sourceorg.id"));
                    }
                }

                // A cross-org rule counts only when both its use org and its entry source org are
                // among the permitted orgs.
                SqlBuilder crossOrgSysSql = new SqlBuilder();
                crossOrgSysSql.append(" select e.fsourceorgid from t_gl_vourulecon a ", new Object[0]);
                crossOrgSysSql.append(" inner join t_gl_vouruleconentry e on a.fid=e.fid ", new Object[0]);
                crossOrgSysSql.append(" inner join t_gl_vourulecon_U as u on a.fid=u.fdataid ", new Object[0]);
                crossOrgSysSql.append(" where a.fenable = '1' ", new Object[0]);
                crossOrgSysSql.append(" and a.fiscrossorgsyn = '1' ", new Object[0]);
                crossOrgSysSql.appendIn(" and u.fuseorgid ", new ArrayList(orgs));
                crossOrgSysSql.appendIn(" and e.fsourceorgid ", new ArrayList(orgs));
                try (DataSet ds1 = DB.queryDataSet("VoucherRefList_query_rules_U_crossOrgSysSql", DBRoute.of("fi"), crossOrgSysSql)) {
                    for (Row row : ds1) {
                        useregOrgs.add(row.getLong("fsourceorgid"));
                    }
                }
            }

            return useregOrgs;
        } else {
            throw new KDBizException(ResManager.loadKDString("当前用户可查询的组织未建立实体账簿，请检查账簿设置。", "VoucherRefList_17", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * Like getAllOrgIds, but when no ctrlstrategy "5" non-cross-org rule exists, it collects every
     * use org of any rule and every source org of any enabled cross-org rule. It then keeps only
     * the permitted book orgs. It does not throw when the permitted set is empty.
     */
    private Set<Long> getAllTargetOrgIds() {
        Set<Long> orgs = this.queryPermissionBookOrgs();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("ctrlstrategy", "=", "5");
        qfBuilder.add("enable", "=", Boolean.TRUE);
        qfBuilder.add("iscrossorgsyn", "=", Boolean.FALSE);
        Set<Long> useregOrgs = new HashSet<>(10);
        boolean exists = QueryServiceHelper.exists("gl_voucher_rulecondition", qfBuilder.toArray());
        if (exists) {
            useregOrgs = orgs;
        } else {
            try (DataSet ds = DB.queryDataSet("VoucherRefList_query_rules", DBRoute.of("fi"), "select distinct fuseorgid from t_gl_vourulecon_U")) {
                for (Row row : ds) {
                    useregOrgs.add(row.getLong("fuseorgid"));
                }
            }

            qfBuilder = new QFBuilder();
            qfBuilder.add("enable", "=", Boolean.TRUE);
            qfBuilder.add("iscrossorgsyn", "=", Boolean.TRUE);
            try (DataSet ds1 = QueryServiceHelper.queryDataSet("VoucherRefList_query_sourceOrg", "gl_voucher_rulecondition", "entryentity.sourceorg", qfBuilder.toArray(), (String)null)) {
                for (Row row : ds1) {
                    useregOrgs.add(row.getLong("entryentity.sourceorg"));
                }
            }

            useregOrgs.retainAll(orgs);
        }

        return useregOrgs;
    }

    /**
     * Returns the orgs that have an enabled business-unit account book and that the user may view
     * for gl_voucher_ref. The result is memoised as JSON under its own page-cache key, and a null
     * result is turned into an empty set.
     */
    private Set<Long> queryPermissionBookOrgs() {
        Set<Long> orgIds = null;
        String allOrgIds = this.getPageCache().get("CacheKey_cachePermissionBookOrgss");
        if (StringUtils.isEmpty(allOrgIds)) {
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher_ref", false, PermissonType.VIEW);
            QFilter orgF = new QFilter("org", "in", pkSet);
            QFilter enableF = new QFilter("enable", "=", Boolean.TRUE);
            QFilter isbiz = new QFilter("isbizunit", "=", Boolean.TRUE);
            DynamicObjectCollection orgDyns = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{orgF, enableF, isbiz});
            orgIds = new HashSet<>(orgDyns.size());
            for (DynamicObject org : orgDyns) {
                orgIds.add(org.getLong("org"));
            }

            this.getPageCache().put("CacheKey_cachePermissionBookOrgss", SerializationUtils.toJsonString(orgIds));
        } else {
            orgIds = SerializationUtils.fromJsonString(allOrgIds, Set.class);
        }

        if (orgIds == null) {
            orgIds = new HashSet<>(1);
        }

        return orgIds;
    }
}
