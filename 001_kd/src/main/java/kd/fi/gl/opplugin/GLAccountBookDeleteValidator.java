/*
 * Before an accounting book is deleted, this validator blocks the deletion when data still depends
 * on the book's organization and book type. initializeConfiguration runs first and puts the entity
 * IDs stored in four voucher and accounting-header tables into the "ignorerefentityids" option.
 * validate then looks at each book flagged isbizunit and runs independent existence queries keyed
 * by org ID and book-type ID: initial balances, cash-flow initialization, current-account
 * initialization, subledger rows, balance rows, temporary vouchers and dependent schemes. Each
 * check that finds data adds its own error, so one book can collect several messages.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 会计账簿 删除校验器
 */
public class GLAccountBookDeleteValidator extends AbstractValidator {

    // 现金流量初始化数据的实体ID
    private static final String GL_CASHBALANCE = "gl_cashflow";

    /**
     * Current-account initialization data; validatorACBalance queries it together with
     * GL_RECI_INIT_STATE.
     */
    private static final String GL_INITACCCURRENT = "gl_initacccurrent";

    /**
     * Current-account initialization state entity; if any row exists for the org and book type,
     * deletion is blocked just as it is for GL_INITACCCURRENT data.
     */
    private static final String GL_RECI_INIT_STATE = "gl_reci_init_state";


    //实体属性名-组织属性名-账簿类型属性名
    private static final EntityOrgAcctTypeTriple[] EntityToCheckRef = new EntityOrgAcctTypeTriple[] {
            new EntityOrgAcctTypeTriple("gl_transplprogram", "book"),
            new EntityOrgAcctTypeTriple("gl_autotrans", "bookstype"),
            new EntityOrgAcctTypeTriple("gl_adjustexchangerate", "bookstype"),
            new EntityOrgAcctTypeTriple("gl_voucheramortacheme", "accountbooks"),
            new EntityOrgAcctTypeTriple("ai_vchtemplate", "createorg", "booktype")
    };



    /**
     * Shared static service, resolved once when the class loads; only initializeConfiguration uses
     * it, to map physical table names to entity IDs.
     */
    private static final IMetadataService metadataService = BDGLServiceFactory.getService(IMetadataService.class);

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // addAll is used because one table name can map to several entity IDs; every ID found
        // across the four tables ends up in one comma-joined option value.
        List<String> ignoreEntityIds = new ArrayList<>(10);
        ignoreEntityIds.addAll(metadataService.findEntityIdTableName("t_gl_voucher"));
        ignoreEntityIds.addAll(metadataService.findEntityIdTableName("t_fah_ae_headers"));
        ignoreEntityIds.addAll(metadataService.findEntityIdTableName("t_fah_voucher_if"));
        ignoreEntityIds.addAll(metadataService.findEntityIdTableName("t_fah_ae_headers_tmp"));
        this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignoreEntityIds));
    }

    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            // Books not flagged isbizunit skip every check below, so none of their dependent data
            // is queried.
            if (!book.getBoolean("isbizunit")) {
                continue;
            }

            long orgid = book.getDynamicObject("org").getLong("id");
            // A missing book type falls back to 0, and every later filter then uses booktype = 0.
            long booktype = Optional.ofNullable(book.getDynamicObject("bookstype")).map(r -> r.getLong("id")).orElse(0L);
            // 期初余额初始化，结束科目余额初始化
            validatorInitBalance(dataEntity, orgid, booktype, book.getBoolean("isendinit"));
            // 现金流量项目余额初始化，结束现金流量项目余额初始化
            validatorCashBalance(dataEntity, orgid, booktype, book.getBoolean("isendinitcashflow"));
            // 往来初始化
            validatorACBalance(dataEntity, orgid, booktype);
            // 校验子分类账
            validatorSubledger(dataEntity, orgid, booktype);
            // 校验余额数据及暂存凭证
            validatorVoucher(dataEntity, orgid, booktype);
            // validateRef gathers one newline-terminated line per referencing entity that has a
            // scheme, so all scheme conflicts arrive together as a single error message.
            String validateRes = validateRef(orgid, booktype);
            if (!StringUtils.isEmpty(validateRes)) {
                addErrorMessage(dataEntity, validateRes);
            }
        }
    }

    // 余额数据及暂存凭证 校验
    protected void validatorVoucher(ExtendedDataEntity dataEntity, long orgId, long bookTypeId) {
        // BalanceEntityAdapter chooses which balance entity to query from these org and book-type
        // filters.
        QFilter[] qFilters = QFilterBuilder.create("org", "=", orgId).add("booktype", "=", bookTypeId).toArray(new QFilter[0]);
        String balanceEntity = BalanceEntityAdapter.getBalanceEntity("id", qFilters);
        if (QueryServiceHelper.exists(balanceEntity, qFilters)) {
            addMessage(dataEntity, ResManager.loadKDString("存在余额数据，不能删除会计账簿。",
                    "GLAccountBookDeleteValidator_8", "fi-gl-opplugin", new Object[]{}),
                    ErrorLevel.Error);
            // Returning early skips the temporary-voucher lookup, so at most one of the two errors
            // is added per call.
            return;
        }

        // The temp-voucher index is filtered by org only; the book-type condition is applied
        // afterwards against gl_voucher. For example, if the index holds vouchers 1 and 2 for the
        // org and only voucher 2 has this book type, the exists query at the next step matches and
        // the error is raised.
        List<Long> tempVoucherIds = new ArrayList<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("GLAccountBookDeleteValidator.validatorVoucher",
                "gl_tempvoucher_index",
                "voucherid",
                new QFilter("org", "=", orgId).toArray(),
                "")) {
            for (Row row : dataSet) {
                tempVoucherIds.add(row.getLong("voucherid"));
            }
        }

        QFilterBuilder qFilterBuilder = QFilterBuilder.create("id", "in", tempVoucherIds).add("booktype", "=", bookTypeId);
        if (QueryServiceHelper.exists("gl_voucher", qFilterBuilder.toArray(new QFilter[0]))) {
            addMessage(dataEntity, ResManager.loadKDString("存在“暂存”凭证数据，不能删除会计账簿。",
                    "GLAccountBookDeleteValidator_7", "fi-gl-opplugin", new Object[]{}),
                    ErrorLevel.Error);
        }
    }

    // 校验子分类账
    private void validatorSubledger(ExtendedDataEntity dataEntity, long orgId, long bookTypeId) {
        // Subledger rows are matched on the same org plus book-type pair as the other checks.
        QFilterBuilder qFilterBuilder = QFilterBuilder.create("org", "=", orgId).add("booktype", "=", bookTypeId);
        if (QueryServiceHelper.exists("fah_subledger", qFilterBuilder.toArray(new QFilter[0]))) {
            addMessage(dataEntity, ResManager.loadKDString("存在子分类账数据，不能删除账簿。",
                    "GLAccountBookDeleteValidator_6", "fi-gl-opplugin", new Object[]{}),
                    ErrorLevel.Error);
        }
    }

    private String validateRef(long orgid, long booktype) {
        StringBuilder result = new StringBuilder();
        // Each triple supplies its own property names. For gl_transplprogram the filter is org =
        // orgid and book = booktype; for ai_vchtemplate it is createorg = orgid and booktype =
        // booktype.
        for (EntityOrgAcctTypeTriple triple : EntityToCheckRef) {
            QFilter orgFlt = new QFilter(triple.orgProp, "=", orgid);
            QFilter bookTypeFlt = new QFilter(triple.bookTypeProp, "=", booktype);
            boolean isExist = QueryServiceHelper.exists(triple.entityProp, new QFilter[] {orgFlt, bookTypeFlt});
            if (isExist) {
                result.append(this.getMsgOnSchemeExist(triple.entityProp, orgid, booktype)).append("\n");
            }
        }
        return result.toString();
    }

    /**
     * 获取账簿关联其他单据时存在方案的警告提示消息
     */
    private String getMsgOnSchemeExist(String entityProp, long orgid, long bookTypeID) {
        //其他单据名称
        String localName = MetadataServiceHelper.getDataEntityType(entityProp).getDisplayName().getLocaleValue();
        //组织编码
        String orgNumber = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org").getString("number");
        //账簿类型编码
        String bookTypeNumber = BusinessDataServiceHelper.loadSingleFromCache(bookTypeID, "bd_accountbookstype").getString("number");
        // Placeholder 1 is the org number, 2 is the book-type number and 3 is the localized
        // display name of the referencing entity, all loaded by ID.
        return String.format(
                ResManager.loadKDString(
                        "编码为 %1$s 的组织在编码为 %2$s 的账簿类型下存在%3$s，请删除已存在的方案后删除账簿。",
                        "GLAccountBookDeleteValidator_5", "fi-gl-opplugin", new Object[]{}),
                orgNumber, bookTypeNumber, localName);
    }

    // 期初余额初始化，是否结束了科目余额初始化
    private void validatorInitBalance(ExtendedDataEntity dataEntity, long orgid, long booktype, boolean isEndInit) {
        // 存在科目余额初始化数据 或 结束了科目余额初始化
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        // The error fires when initial-balance rows exist or when the book's isendinit flag is
        // set, even if no rows remain.
        if (QueryServiceHelper.exists("gl_initbalance", new QFilter[] {orgQF, booktypeQF}) || isEndInit) {
            this.addMessage(dataEntity, ResManager.loadKDString("存在科目余额初始化数据 或 结束了科目余额初始化，不能删除账簿。",
                    "GLAccountBookDeleteValidator_3", "fi-gl-opplugin", new Object[]{}),
                    ErrorLevel.Error);
        }
    }

    // 现金流量初始化数据，是否结束了现金流量初始化
    private void validatorCashBalance(ExtendedDataEntity dataEntity, long orgid, long booktype, boolean isInitCash) {
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        // Same rule as for initial balances, using gl_cashflow rows and the book's
        // isendinitcashflow flag.
        if (QueryServiceHelper.exists(GL_CASHBALANCE, new QFilter[] {orgQF, booktypeQF}) || isInitCash) {
            addMessage(dataEntity, ResManager.loadKDString("存在现金流量初始化数据 或 结束了现金流量初始化，不能删除账簿。",
                    "GLAccountBookDeleteValidator_4", "fi-gl-opplugin", new Object[]{}),
                    ErrorLevel.Error);
        }
    }

    // 往来初始化数据及往来初始化状态
    private void validatorACBalance(ExtendedDataEntity dataEntity, long orgid, long booktype) {
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        // Both queries always run, and either one matching produces a single error message.
        boolean initExist = QueryServiceHelper.exists(GL_INITACCCURRENT, new QFilter[] {orgQF, booktypeQF});
        boolean stateExist = QueryServiceHelper.exists(GL_RECI_INIT_STATE, new QFilter[] {orgQF, booktypeQF});
        if (initExist || stateExist) {
            this.addMessage(dataEntity, ResManager.loadKDString("存在往来初始化数据，不能删除账簿。",
                    "GLAccountBookDeleteValidator_2", "fi-gl-opplugin", new Object[]{}),
                    ErrorLevel.Error);
        }
    }

    /**
     * Holds the entity to query plus the names of its org and book-type properties, which differ
     * from entity to entity.
     */
    protected static class EntityOrgAcctTypeTriple {
        private final String entityProp;
        private final String orgProp;
        private final String bookTypeProp;

        public EntityOrgAcctTypeTriple(String entityProp, String orgProp, String bookTypeProp) {
            this.entityProp = entityProp;
            this.orgProp = orgProp;
            this.bookTypeProp = bookTypeProp;
        }

        /**
         * Shorthand for entities whose org property is named "org".
         */
        public EntityOrgAcctTypeTriple(String entityProp, String bookTypeProp) {
            this.entityProp = entityProp;
            this.orgProp = "org";
            this.bookTypeProp = bookTypeProp;
        }

    }
}
