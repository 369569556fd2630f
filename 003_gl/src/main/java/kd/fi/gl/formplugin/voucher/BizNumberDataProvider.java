/*
 * Supplies the rows of a transaction-number list over gl_acccurrent records. The rows can be
 * narrowed by assist-item values and shown with a common assist table's entity type. getEntityType
 * stores and returns the modified type when a common assist table was given. When assist values
 * are present, getData first runs its own paged id query that inner-joins the assist dimensions,
 * then swaps the provider's filters for that id list. It then reads the page from the base
 * provider, adds six display properties and fills them from the matching voucher entry or, if none
 * matches, from the balance and the account direction. The two private query methods each run one
 * batched query per page.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;

/**
 * <p>交易编号列表数据适配。</p>
 */
 class BizNumberDataProvider extends ListDataProvider {

    /**
     * Names of the display properties that getData adds to the row type and fills on each row.
     */
    private static final String BOOKEDDATE = "bookeddate";
    private static final String PERIOD = "periodname";
    private static final String VOUCHERTYPE = "vouchertype";
    private static final String BILLNO = "billno";
    private static final String DEBITLOCAL = "debitlocal";
    private static final String CREDITLOCAL = "creditlocal";
    private Map<String, Set<Object>> assgrp; // 过滤用的辅助项
    private ComAssistTable commonAssistTable; // 通用辅助核算项

    /**
     * Either argument may be null: a null or empty assgrp skips the assist join in getData, and a
     * null table keeps the base entity type.
     */
    public BizNumberDataProvider(Map<String, Set<Object>> assgrp, ComAssistTable commonAssistTable) {
        this.assgrp = assgrp;
        this.commonAssistTable = commonAssistTable;
    }

    @Override
    public EntityType getEntityType() {
        // The chosen type is also stored through setEntityType, so later base-class reads use the
        // same type; with no common assist table the original type is stored back.
        EntityType originalType = super.getEntityType();
        EntityType newEntityType;
        if (commonAssistTable != null) {
            newEntityType = ComAssistTableService.modifyEntityType(commonAssistTable, originalType);
        } else {
            newEntityType = originalType;
        }
        setEntityType(newEntityType);
        return newEntityType;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // When the base provider must re-sum, its page is returned as built, without the assist
        // narrowing or the added columns.
        if (isNeedResum()) {
            return super.getData(start, limit);
        }

        // Read through the getter; this local shadows the field of the same name.
        Map<String, Set<Object>> assgrp = getAssgrp();
        if (!(assgrp == null || assgrp.isEmpty())) { // 若辅助核算信息不为空
            // The helper builds a gl_acccurrent entity type that is forced to inner-join the
            // assist dimensions, plus filters on their values; registering that type on a fresh
            // ORM lets the id query below use the joined fields.
            FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_acccurrent", assgrp,
                OrmJoinType.FORCE_INNER, true);
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_acccurrent", flexDynamicOrmVO.getMainEntityType());
            List<QFilter> middle = flexDynamicOrmVO.getFilters();
            // The assist filters are appended to the list returned by getQFilters, so the id query
            // honours the list's own filters and the assist filters together.
            List<QFilter> accQfilters = getQFilters();
            accQfilters.addAll(middle);

            // Paging happens here, ordered by id: with start 40 and limit 20, at most the 20
            // matching ids in positions 40 to 59 come back.
            DataSet acccurrentDataSet = orm.queryDataSet(VoucherBizNumberList.class.getName(),
                "gl_acccurrent", "id", accQfilters.toArray(new QFilter[0]), "id", start, limit);
            List<QFilter> filters = new ArrayList<>(8);
            List<Long> ids = new ArrayList<>(9);
            for (Row row : acccurrentDataSet) {
                ids.add(row.getLong("id"));
            }
            // The provider's filters are replaced by this single id filter, so the base read below
            // returns only this page's records; an empty page gives an empty in list.
            filters.add(new QFilter("id", "in", ids));
            setQFilters(filters);
            // The ids already hold only this page, so the id-filtered rows are read from the first one.
            start = 0;
        }

        // Rows come from the base provider with the possibly replaced filters and start; the
        // properties added next exist on this collection's type only.
        DynamicObjectCollection rows = super.getData(start, limit);
        // 对于新增的动态属性添加默认值
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(BOOKEDDATE, Date.class, null));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(PERIOD, String.class, ""));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUCHERTYPE, String.class, ""));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(BILLNO, String.class, ""));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(DEBITLOCAL, BigDecimal.class, null));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(CREDITLOCAL, BigDecimal.class, null));

        // Entry and voucher ids are taken from every row, while only rows with voucherid 0 also go
        // into acccurrentIds for the opening-record account lookup.
        List<Long> vchEntryIds = new ArrayList<>(20);
        List<Long> vchIds = new ArrayList<>(20);
        List<Long> acccurrentIds = new ArrayList<>(16);

        // 收集凭证分录、凭证及无凭证的往来记录id
        for (DynamicObject row : rows) {
            vchEntryIds.add(row.getLong("voucherentry"));
            vchIds.add(row.getLong("voucherid"));

            // A voucherid of 0 marks a record with no voucher; only these are looked up in
            // gl_initacccurrent.
            if (row.getLong("voucherid") == 0) {
                acccurrentIds.add(row.getLong("id"));
            }
        }
        // Each lookup is one query for the whole page, not one per row.
        Map<Long, VoucherInfo> idAndVoucherMap = queryEntryAndVoucherMap(vchEntryIds, vchIds);
        Map<Long, Long> acccuAndAccountIdMap = queryAcccuAndAccountIdMap(acccurrentIds);
        for (DynamicObject row : rows) {
            // Rows are matched by voucher entry id; a row whose entry is not found takes the
            // balance path below.
            VoucherInfo info = idAndVoucherMap.get(row.getLong("voucherentry"));
            Long accountId = null;
            if (info != null) {
                row.set(BOOKEDDATE, info.getBookeddate());
                row.set(PERIOD, info.getPeriod());
                row.set(VOUCHERTYPE, info.getVouchertype());
                row.set(BILLNO, info.getBillno());
                row.set(DEBITLOCAL, info.getDebitlocal());
                row.set(CREDITLOCAL, info.getCreditlocal());
                accountId = info.getAccount();
            }
            else {
                // 从余额和科目的方向确认借贷方向
                BigDecimal dc = row.getInt("account.dc") == 1 ? BigDecimal.ONE : new BigDecimal("-1");
                // The balance is signed by the account direction: with account.dc 1 it is kept,
                // otherwise negated, e.g. amountbal 500 on an account whose dc is not 1 gives
                // -500, so debitlocal 0 and creditlocal 500.
                BigDecimal bal = row.getBigDecimal("amountbal").multiply(dc);
                // A zero balance is not a debit, so it yields debitlocal 0 and creditlocal 0.
                boolean isdebit = bal.compareTo(BigDecimal.ZERO) > 0;
                BigDecimal debitlocal = isdebit ? bal.abs() : BigDecimal.ZERO;
                BigDecimal creditlocal = isdebit ? BigDecimal.ZERO : bal.abs();
                row.set(DEBITLOCAL, debitlocal);
                row.set(CREDITLOCAL, creditlocal);

                // An account found in gl_initacccurrent for this record takes precedence; without
                // one, the row's own account_id is used.
                Long initAccountId = acccuAndAccountIdMap.get(row.getLong("id"));
                if (initAccountId == null) {
                    accountId = row.getLong("account_id");
                } else {
                    accountId = initAccountId;
                }
            }
            // The account reference is replaced by a new bd_accountview object holding just the
            // resolved id, so a row with a matched entry shows that entry's account.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
            dynamicObject.set("id", accountId);
            row.set("account", dynamicObject);

        }

        return rows;
    }

    /**
     * Maps each gl_acccurrent id to the account of the gl_initacccurrent record that points at it
     * through reciprocalrecord; with no ids it returns an empty map without querying, and when two
     * records share a reciprocalrecord the last one read wins.
     */
    private Map<Long, Long> queryAcccuAndAccountIdMap(List<Long> acccurrentIds) {
        Map<Long, Long> accuAndAccountIdMap = new HashMap<>(8);
        if (acccurrentIds.size() > 0) {
            // try-with-resources closes the DataSet even when reading throws.
            try (DataSet initAcccu = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initacccurrent",
                    "account, reciprocalrecord",
                    new QFilter[] {new QFilter("reciprocalrecord", "in", acccurrentIds)}, null)) {
                while (initAcccu.hasNext()) {
                    Row row = initAcccu.next();
                    accuAndAccountIdMap.put(row.getLong("reciprocalrecord"), row.getLong("account"));
                }
            }
        }
        return accuAndAccountIdMap;
    }

    /**
     * Maps voucher entry id to that entry's voucher header and amount values; entry ids and
     * voucher ids both filter the gl_voucher query, and an empty id list skips the query.
     */
    private Map<Long, VoucherInfo> queryEntryAndVoucherMap(List<Long> vchEntryIds, List<Long> vchIds) {
        Map<Long, VoucherInfo> idAndVoucherMap = new HashMap<>();
        if (vchEntryIds.size() > 0) {
            List<QFilter> lstFilters = new ArrayList<>();
            lstFilters.add(new QFilter("entries.id", "in", vchEntryIds));
            lstFilters.add(new QFilter("id", "in", vchIds));

            // These aliases are the names read back from each row below.
            String selectProperties = "entries.id entryid,bookeddate,period.name period,"
                + "vouchertype.name vouchertype,billno,"
                + "entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.account account";
            try (DataSet dSet =  QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher",
                    selectProperties, lstFilters.toArray(new QFilter[0]), null)) {
                while (dSet.hasNext()) {
                    Row row = dSet.next();
                    VoucherInfo info = new VoucherInfo();
                    info.setBookeddate(row.getDate("bookeddate"));
                    info.setPeriod(row.getString("period"));
                    info.setVouchertype(row.getString("vouchertype"));
                    info.setBillno(row.getString("billno"));
                    info.setDebitlocal(row.getBigDecimal("debitlocal"));
                    info.setCreditlocal(row.getBigDecimal("creditlocal"));
                    info.setAccount(row.getLong("account"));
                    // Keyed by entry id, matching the voucherentry value getData looks up.
                    idAndVoucherMap.put(row.getLong("entryid"), info);
                }
            }
        }
        return idAndVoucherMap;
    }

    /**
     * Holds one voucher entry's display values, filled in queryEntryAndVoucherMap and copied onto
     * a list row in getData.
     */
    static class VoucherInfo {
        private Date bookeddate;
        private String period;
        private String vouchertype;
        private String billno;
        private BigDecimal debitlocal;
        private BigDecimal creditlocal;
        private Long account;

        public Long getAccount() {
            return account;
        }

        public void setAccount(Long account) {
            this.account = account;
        }

        public Date getBookeddate() {
            return bookeddate;
        }

        public void setBookeddate(Date bookeddate) {
            this.bookeddate = bookeddate;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public String getVouchertype() {
            return vouchertype;
        }

        public void setVouchertype(String vouchertype) {
            this.vouchertype = vouchertype;
        }

        public String getBillno() {
            return billno;
        }

        public void setBillno(String billno) {
            this.billno = billno;
        }

        public BigDecimal getDebitlocal() {
            return debitlocal;
        }

        public void setDebitlocal(BigDecimal debitlocal) {
            this.debitlocal = debitlocal;
        }

        public BigDecimal getCreditlocal() {
            return creditlocal;
        }

        public void setCreditlocal(BigDecimal creditlocal) {
            this.creditlocal = creditlocal;
        }
    }

    /**
     * Returns the assist values given to the constructor; getData reads them through this method.
     */
    public Map<String, Set<Object>> getAssgrp() {
        return assgrp;
    }

}
