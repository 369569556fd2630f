package kd.fi.gl.finalprocess.info.scheme;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.Constant;
import kd.fi.gl.enums.AutoTransAmtTypeEnum;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;

/**
 * 自动转账方案 (gl_autotrans) as its form and the voucher generation read it: the org and book of
 * the scheme, the book's current period and the amount source of each entry row.
 */
public class AutoTransScheme {

    private final DynamicObject dataEntity;

    private AccountBookInfo accountBookInfo;

    /**
     * A scheme without data, for what holds for every auto-transfer scheme.
     */
    public AutoTransScheme() {
        // With no data the org and book type ids are 0, while getAmtFromType requires data.
        this(null);
    }

    public AutoTransScheme(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getEndingProcessType() {
        return AutoTransConstant.Entity;
    }

    public long getOrgId() {
        // Entity_Org and Entity_AccountBookType name the fields "org" and "bookstype" of the
        // scheme.
        return refId(Constant.Entity_Org.toString());
    }

    public long getBookTypeId() {
        return refId(Constant.Entity_AccountBookType.toString());
    }

    private long refId(String field) {
        if (dataEntity == null) {
            return 0L;
        }
        Object value = dataEntity.get(field);
        // A loaded reference gives its id.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // A raw value such as a stored id is parsed, so "123" gives 123; a value that is not a
        // number throws NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * The book of the scheme's org and book type, read once.
     */
    public AccountBookInfo getAccountBookInfo() {
        // Cached only when found, so a missing book is looked up again on every call.
        if (accountBookInfo == null) {
            accountBookInfo = AccSysUtil.getBookFromAccSys(getOrgId(), getBookTypeId());
        }
        return accountBookInfo;
    }

    public long getCurPeriodId() {
        AccountBookInfo book = getAccountBookInfo();
        // No book gives 0, which getCurPeriodEndDate takes as no period.
        return book == null ? 0L : book.getCurPeriodId();
    }

    /**
     * The end date of the book's current period; null when there is no current period.
     */
    public Date getCurPeriodEndDate() {
        long periodId = getCurPeriodId();
        if (periodId == 0L) {
            return null;
        }
        // Read through the cache; a missing period gives null, not an error.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        return period == null ? null : period.getDate("enddate");
    }

    /**
     * Where the amount of the entry row comes from.
     */
    public AutoTransAmtTypeEnum getAmtFromType(int rowIndex) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(AutoTransConstant.Entry);
        // rowIndex counts from 0 in entry order.
        DynamicObject row = rows.get(rowIndex);
        // An unknown or null source gives null.
        return AutoTransAmtTypeEnum.valueOfHash(row.getString(AutoTransConstant.Entry_AMT_FROM.toString()));
    }

    /**
     * The base data among the ids that the scheme's org may use.
     */
    public DynamicObjectCollection getSelfBaseDatas(String entity, Long[] ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entity, getOrgId());
        // Without an org filter, every id in the list that exists is returned.
        QFilter[] filters = Objects.isNull(orgFilter) ? new QFilter[] {idFilter} : new QFilter[] {idFilter, orgFilter};
        // Only the id is selected.
        return QueryServiceHelper.query(entity, "id", filters);
    }
}
