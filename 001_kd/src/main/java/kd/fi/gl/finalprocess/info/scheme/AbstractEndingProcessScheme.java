/*
 * Base for ending-process schemes. It holds the scheme data package, the key of its book type
 * field and the requested period, and from these derives the org, book, account table and period
 * when they are first asked for. Each derived value is 0 or null when what it depends on is
 * missing, and the book-dependent getters return 0 when the book lookup returns null.
 * getSelfBaseDatas narrows a list of base data ids to those the scheme's org may use.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 期末处理方案（自动转账、凭证摊销、期末调汇……）：方案数据包、所属组织、账簿及当前（或指定）期间
 */
public abstract class AbstractEndingProcessScheme {

    private final DynamicObject dataEntity;

    private final String bookTypeKey;

    private final long openedPeriodId;

    private AccountBookInfo accountBookInfo;

    private DynamicObject curPeriodDyn;

    protected AbstractEndingProcessScheme() {
        // Leaves dataEntity null, so the getters that read the data package need a subclass that
        // overrides them or never calls them.
        this(null, null, 0L);
    }

    /**
     * @param bookTypeKey 方案上账簿类型字段的标识
     * @param openedPeriodId 指定期间，0 表示账簿当前期间
     */
    protected AbstractEndingProcessScheme(DynamicObject dataEntity, String bookTypeKey, Long openedPeriodId) {
        this.dataEntity = dataEntity;
        this.bookTypeKey = bookTypeKey;
        // A null period is stored as 0.
        this.openedPeriodId = openedPeriodId == null ? 0L : openedPeriodId;
    }

    /**
     * 方案的实体标识
     */
    public abstract String getEndingProcessType();

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getPkValue() {
        return dataEntity.getPkValue();
    }

    public long getOrgId() {
        DynamicObject org = dataEntity.getDynamicObject("org");
        return org == null ? 0L : org.getLong("id");
    }

    public long getBookTypeId() {
        DynamicObject bookType = dataEntity.getDynamicObject(bookTypeKey);
        return bookType == null ? 0L : bookType.getLong("id");
    }

    public AccountBookInfo getAccountBookInfo() {
        // The book is looked up once and cached, so later changes to org or book type on the data
        // package are not seen.
        if (accountBookInfo == null) {
            accountBookInfo = AccSysUtil.getBookFromAccSys(getOrgId(), getBookTypeId());
        }
        return accountBookInfo;
    }

    public long getAccountTableId() {
        AccountBookInfo book = getAccountBookInfo();
        return book == null ? 0L : book.getAccountTableId();
    }

    public long getCurPeriodId() {
        AccountBookInfo book = getAccountBookInfo();
        // Resolves the requested period on every call; only the book object is cached.
        return book == null ? 0L : book.getCurPeriodId(openedPeriodId);
    }

    public DynamicObject getCurPeriodDyn() {
        // Not loaded while the period id is 0, so it returns null and tries again on the next
        // call.
        if (curPeriodDyn == null && getCurPeriodId() != 0L) {
            curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(getCurPeriodId(), "bd_period");
        }
        return curPeriodDyn;
    }

    /**
     * 给定基础资料中本方案组织可以使用的那些（按基础资料管控取数）
     */
    public Set<Long> getSelfBaseDatas(String entityName, Long[] ids) {
        // ids must not be null; an empty array returns an empty set without any query.
        Set<Long> usable = new HashSet<>(ids.length);
        if (ids.length == 0) {
            return usable;
        }
        // The org's base data control filter is combined with the id list, so only ids that exist
        // and are usable come back. For example, ids {1, 2, 3} with only 2 usable yields {2}.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityName, getOrgId());
        filter.and(new QFilter("id", "in", ids));
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", filter.toArray())) {
            usable.add(row.getLong("id"));
        }
        return usable;
    }
}
