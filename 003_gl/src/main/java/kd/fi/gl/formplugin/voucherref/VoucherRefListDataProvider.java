/*
 * Supplies rows for a list that pairs each source-book voucher with its converted voucher in a
 * target book. After the parent query loads a page, the source org is taken from the first
 * voucher. Source and target account books are then found by org and book type, and the voucher
 * relation entity maps source voucher ids to destination ids. The latest conversion logs are also
 * loaded. Each row receives a conversion status, a failure reason where one is logged, and copies
 * of chosen destination fields under "ref"-prefixed keys, plus an amount format tied to the
 * destination currency. Target org, target book type and source book type must be set before
 * getData.
 */
package kd.fi.gl.formplugin.voucherref;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.service.synbook.VoucherRefTrackerService;
import kd.fi.gl.business.vo.synbook.VoucherRefTrackerVO;
import kd.fi.gl.enums.synbook.VoucherRefType;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.MetaUtils;
import kd.fi.gl.util.QFBuilder;

public class VoucherRefListDataProvider extends VoucherListDataProvider {
    
    private VoucherSchema schema = new VoucherSchema();
    // 源账簿
    private long sourceOrgId;
    private long sourceBookTypeId;
    // 目标账簿
    private long targetOrgId;
    private long targetBookTypeId;
    
    public VoucherRefListDataProvider(IFormView view) {
        super(view);
    }
    
    protected void setSourceBookTypeId(long sourceBookTypeId) {
        this.sourceBookTypeId = sourceBookTypeId;
    }
    
    protected void setTargetOrgId(long targetOrgId) {
        this.targetOrgId = targetOrgId;
    }
    
    protected void setTargetBookTypeId(long targetBookTypeId) {
        this.targetBookTypeId = targetBookTypeId;
    }
    
    /**
     * VOUCHER_FIELDS are loaded from the destination voucher and copied to "ref" plus the name, so
     * billno goes to refbillno. RESULT_FIELDS hold the status and the failure text.
     */
    private static final String[] VOUCHER_FIELDS = new String[] {"period", "bookeddate", "vouchertype", "billno", "vdescription", "localcur", "debitlocamount"};
    private static final String[] RESULT_FIELDS = new String[] {"reftype", "failedreason"};
    private static final String REF_PREFIX = "ref";
    
    private static String getRefVoucherFiledKey(String voucherKey) {
        return REF_PREFIX + voucherKey;
    }

    /**
     * Fills in the missing property of a visible column by looking up the part of its field name
     * before the first dot, so "refbillno.x" becomes "refbillno", in the query's return type.
     * Columns with no match are left unchanged.
     */
    @Override
    public List<ListField> getVisibleSelectFieldList() {
        List<ListField> visibleSelectFieldList = super.getVisibleSelectFieldList();
        for (ListField listField : visibleSelectFieldList) {
            IDataEntityProperty fieldProp = listField.getFieldProp();
            if (null == fieldProp) {
                String[] field = listField.getFieldName().split("\\.");
                String propertyKey = field[0];
                IDataEntityProperty prop = getProp(propertyKey);
                if (null != prop) {
                    listField.setFieldProp(prop);
                }
            }
        }
        return visibleSelectFieldList;
    }

    /**
     * Returns null when no query builder exists yet.
     */
    private IDataEntityProperty getProp(String propertyKey) {
        QueryBuilder queryBuilder = getQueryBuilder();
        if (null == queryBuilder) {
            return null;
        }
        DynamicObjectType entityType = queryBuilder.getReturnEntityType();
        return entityType.getProperties().get(propertyKey);
    }
    
    /**
     * Adds the ref and result properties to the returned row type so the later set calls on those
     * keys succeed. Each definition is taken from the full query entity type, and ref properties
     * already on the row type are skipped.
     */
    private void registerRefPorperty(DynamicObjectType dt) {
        DataEntityPropertyCollection fullProperties = getQueryBuilder().getEntityType().getProperties();
        for (String selectField : VOUCHER_FIELDS) {
            String propertyKey = getRefVoucherFiledKey(selectField);
            if (dt.getProperty(propertyKey) == null) {
                IDataEntityProperty property = fullProperties.get(propertyKey);
                MetaUtils.registerIDataEntityProperty(property, dt);
            }
        }
        for (String resultField : RESULT_FIELDS) {
            IDataEntityProperty property = fullProperties.get(resultField);
            MetaUtils.registerIDataEntityProperty(property, dt);
        }
    }
    
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection vouchers = super.getData(start, limit);
        // An empty page returns before any org lookup or property registration.
        if (vouchers.isEmpty()) {
            return vouchers;
        }
        DynamicObject firstVoucher = vouchers.get(0);
        long orgId = BusinessDataServiceHelper.loadSingleFromCache(firstVoucher.getPkValue(), schema.entity, schema.org.toFullName()).getLong(schema.org.toStringWithID());
        sourceOrgId = orgId;
        registerRefPorperty(vouchers.getDynamicObjectType());

        // These ids key the relation lookup, the log lookup and the per-row matching below.
        List<Long> voucherIds = vouchers.parallelStream().map(x -> x.getLong("id")).collect(Collectors.toList());
        
        // 获取源凭证->目标凭证关系
        Map<Long, Long> voucherRelation = getVoucherRelation(voucherIds);
        
        // 失败日志
        Map<Long, VoucherRefTrackerVO> voucherRefTrackerMap = VoucherRefTrackerService.getLatestLogsBySourceAndTarget(
                voucherIds, getBookIdByOrgAndBookType(targetOrgId, targetBookTypeId));
        
        Collection<Long> refVoucherIds = voucherRelation.values();
        Map<Object, DynamicObject> refVouchers = getRefVouchers(refVoucherIds);
        for (DynamicObject voucher : vouchers) {
            long voucherId = voucher.getLong("id");
            Long refVoucherId = voucherRelation.get(voucherId);
            VoucherRefTrackerVO voucherRefTrackerBuf = null;
            // Without a relation, a log entry for this voucher marks it CONVERSION_FAILED and
            // records the log's description; otherwise the voucher is UNCONVERTED.
            if (null == refVoucherId) {
                // 没找到关系，说明还没转换过，尝试在日志里面找失败原因
                if ((voucherRefTrackerBuf = voucherRefTrackerMap.get(voucherId)) != null) {
                    voucher.set("reftype", VoucherRefType.CONVERSION_FAILED.getValue());
                    voucher.set("failedreason", voucherRefTrackerBuf.getOpDesc());
                } else {
                    voucher.set("reftype", VoucherRefType.UNCONVERTED.getValue());
                }
                continue;
            }
            
            // 在达到这里的地方，说明关系已经找到，但不一定已经成功，尝试在日志里面找失败原因
            if ((voucherRefTrackerBuf = voucherRefTrackerMap.get(voucherId)) != null) {
                voucher.set("reftype", VoucherRefType.CONVERSION_FAILED.getValue());
                voucher.set("failedreason", voucherRefTrackerBuf.getOpDesc());
            } else {
                voucher.set("reftype", VoucherRefType.CONVERTED.getValue());
            }
            
            DynamicObject destVoucher = refVouchers.get(refVoucherId);
            // The destination voucher is missing when it does not belong to the target org and
            // book type. The status is kept, but the ref columns stay empty.
            if (null == destVoucher) {
                continue;
            }
            for (String key : VOUCHER_FIELDS) {
                voucher.set(getRefVoucherFiledKey(key), destVoucher.get(key));
            }
        }

        // Replaces the result collection and appends a format field so that refdebitlocamount is
        // formatted by the currency in reflocalcur.
        getQueryResult().setCollection(vouchers);
        List<FmtField> fmtFields = getQueryResult().getNumberFormatProvider().getFmtFields();
        String key = getRefVoucherFiledKey("debitlocamount");
        FmtField fmtField = new FmtField(vouchers.getDynamicObjectType().getProperty(key), key, getRefVoucherFiledKey("localcur"));
        fmtField.setControlFieldKey(getRefVoucherFiledKey("localcur"));
        fmtFields.add(fmtField);
        
        getQueryResult().setNumberFormatProvider(new NumberFormatProvider(fmtFields, vouchers));
        
        return vouchers;
    }

    /**
     * Returns 0 when no account book matches the org and book type; callers treat 0 as not found.
     */
    private Long getBookIdByOrgAndBookType(long orgId, long bookTypeId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("bookstype", "=", bookTypeId);
        DynamicObject manageBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id", qfBuilder.toArray());
        return manageBook == null ? 0L : manageBook.getLong("id");
    }

    private Map<Long, Long> getVoucherRelation(Collection<Long> voucherIds) {
        Long manageBookId = getBookIdByOrgAndBookType(sourceOrgId, sourceBookTypeId),
             targetBookId = getBookIdByOrgAndBookType(targetOrgId, targetBookTypeId);

        // If either book is missing, the map is empty, so every voucher shows as unconverted or
        // failed.
        if (manageBookId == 0 || targetBookId == 0) {
            return Collections.emptyMap();
        }
        
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("srcbook", "=", manageBookId);
        qfBuilder.add("destbook", "=", targetBookId);
        qfBuilder.add("srcvoucherid", "in", voucherIds);

        Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache("gl_voucher_relation",
                String.join(",", "srcvoucherid", "destvoucherid"), qfBuilder.toArray());
        // If a srcvoucherid appears twice, the entry met later while iterating the loaded map
        // wins.
        return relations.values().stream().collect(Collectors.toMap(x -> x.getLong("srcvoucherid"), x -> x.getLong("destvoucherid"), (oldVal, newVal) -> newVal));
    }

    /**
     * Limits results to the target org and book type. The returned map is keyed by voucher primary
     * key and is read with the Long destination id.
     */
    private Map<Object, DynamicObject> getRefVouchers(Collection<Long> refVoucherIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", targetOrgId);
        qfBuilder.add("booktype", "=", targetBookTypeId);
        qfBuilder.add("id", "in", refVoucherIds);
        return BusinessDataServiceHelper.loadFromCache("gl_voucher", String.join(",", VOUCHER_FIELDS), qfBuilder.toArray());
    }

    /**
     * Always returns the main book type id, whatever entity is passed in.
     */
    @Override
    protected Long getBookTypeID(String entity) {
        return AccSysUtil.getMainBookTypeId();
    }

}
