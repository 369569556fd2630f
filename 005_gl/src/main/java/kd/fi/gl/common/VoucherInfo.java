/*
 * Wraps an in-memory gl_voucher DynamicObject whose header fields are read and written through
 * typed getters and setters, with entries kept in a VoucherEntryCollection tied to this instance.
 * Every construction draws a new primary key from the gl_voucher sequence, so a fresh instance or
 * a copy never shares its source's id. Setting both org and book type fills in the book and its
 * base currency. appendSave can be called repeatedly: it writes the current entries straight to
 * the entry table in parallel batches, saves the header once if it is not yet stored, then clears
 * the entries so the next call writes only rows added since.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.exception.KDExceptionBuilder;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.DateUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证信息
 */
public class VoucherInfo {

    /**
     * Appended to a currency field's meta id to name the property that holds the currency id, as
     * setMulCur does.
     */
    private static final String SUFFIX_ID = "_id";

    /**
     * Backing header object; every getter and setter reads or writes its properties, and
     * appendSave uses its id as the Fid of each inserted entry row.
     */
    private DynamicObject dynObj;
    private VoucherEntryCollection entries;// 分录集合
    /**
     * Caller-supplied attribute map; it stays null until setExpand is called, and while null
     * getAttr returns null and setAttr drops the value.
     */
    private Map<Object, Object> expand;
    /**
     * Next seq handed out by createNewEntry, starting at 1 and rising by one per entry;
     * setEntrySeq moves it past seqs already in use.
     */
    private int entrySeq = 1;

    private static final Log logger = LogFactory.getLog(VoucherInfo.class);

    /**
     * 
     * 标识是大的分录模式
     */
    private boolean bigEntryMode = false;

    /**
     * 新建凭证信息实例
     */
    public VoucherInfo() {
        // Uses the gl_voucher entity type from the metadata cache, so the voucher gets that
        // entity's fields and a sequence-generated id.
        this(EntityMetadataCache.getDataEntityType("gl_voucher"));
    }

    /**
     * 使用动态对象类型来构建，并生成凭证id。
     * 
     * @param dt 动态对象类型
     */
    private VoucherInfo(DynamicObjectType dt) {
        // 创建头信息，动态entity
        this.dynObj = new DynamicObject(dt);
        // 设置PK
        setAndGetPK();
        entries = new VoucherEntryCollection(this);
    }

    @SdkDeprecated
    public DynamicObject toDynamicObject() {
        return dynObj;
    }
    
    /**
     * 创建新的分录信息
     *
     * @return VoucherEntryInfo 新的分录信息
     */
    @SdkDeprecated
    public VoucherEntryInfo createNewEntry() {
        try {
            // Builds the entry from the row type of the header's entries collection, adds it, then
            // stamps the current seq; e.g. three calls on a new voucher give seq 1, 2 and 3. Any
            // failure is logged with the entry count and rethrown unchanged.
            DynamicObjectCollection objColl = dynObj.getDynamicObjectCollection("entries");
            VoucherEntryInfo entry = VoucherEntryInfo.newEntryInfo(objColl.getDynamicObjectType());
            entries.add(entry);
            entry.setSeq(entrySeq++);
            return entry;
        } catch (Exception e) {
            logger.error("createNewEntry_error,entries.size(): {}", entries.size(), e);
            throw e;
        }
    }
    
    public Map<Object, Object> getExpand() {
        return expand;
    }

    public void setExpand(Map<Object, Object> expandMap) {
        this.expand = expandMap;
    }

    public Object getAttr(Object key) {
        if (this.expand == null) {
            return null;
        }
        return expand.get(key);
    }

    /**
     * Does nothing when no expand map has been set, so setExpand must come first for the value to
     * be kept.
     */
    public void setAttr(Object k, Object v) {
        if (this.expand != null) {
            this.expand.put(k, v);
        }
    }

    /**
     * 设置期间
     * 
     * @param id 期间id
     */
    public void setPeriod(Long id) {
        dynObj.set("period_id", id);
    }

    @SdkDeprecated
    public Long getPeriod() {
        return dynObj.getLong("period_id");
    }

    /**
     * 设置组织
     * 
     * @param id 组织id
     */
    public void setOrg(Long id) {
        dynObj.set("org_id", id);
        // Re-resolves the book, which only happens once the book type is also non-zero.
        setBook();
    }

    /**
     * 获取组织
     * 
     * @return Long
     */
    public Long getOrg() {
        return dynObj.getLong("org_id");
    }

    /**
     * 设置核算类型
     * 
     * @param id 核算类型id
     */
    public void setBookType(Long id) {
        dynObj.set("booktype_id", id);
        setBook();
    }

    public Long getBookType() {
        return dynObj.getLong("booktype_id");
    }

    /**
     * 设置账簿和本位币
     */
    private void setBook() {
        // Runs after each org or book-type change and acts only when both are non-zero, so book
        // and local currency appear after whichever of the two is set second; e.g. setOrg(100)
        // with book type still 0 leaves book_id untouched.
        long org = getOrg();
        long bookType = getBookType();
        if (org != 0 && bookType != 0) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(org, bookType);
            dynObj.set("book_id", book.getId());
            dynObj.set("localcur_id", book.getBaseCurrencyId());
        }
    }

    /**
     * 获取账簿
     * 
     * @return Long
     */
    public Long getBook() {
        return dynObj.getLong("book_id");
    }

    /**
     * 凭证状态
     *
     *@param status
     *            状态编码
     */
    public void setStatus(String status) {
        dynObj.set("billstatus", status);
    }

    public String getStatus() {
        return dynObj.getString("billstatus");
    }

    /**
     * 凭证类型
     * 
     * @param id 凭证类型id
     */
    public void setVoucherType(Long id) {
        dynObj.set("vouchertype_id", id);
    }

    /**
     * 多币别设置
     * 
     * @param configs 本位币配置集合
     */
    public void setMulCur(Collection<LocalCurrencyConfigVO> configs) {
        // Each config names its own voucher currency field; the currency id for this voucher's org
        // and book type goes into that field plus _id, so org and book type must be set before
        // calling.
        for (LocalCurrencyConfigVO configVO : configs) {
            String curField = configVO.getVoucherField(MCT.CURRENCY).getMetaId();
            dynObj.set(curField + SUFFIX_ID, configVO.getCurrencyId(getOrg(), getBookType()));
        }
    }

    public Long getVoucherType() {
        return dynObj.getLong("vouchertype_id");
    }

    /**
     * 制单人
     * 
     * @param id 制单人id
     */
    public void setCreator(Long id) {
        dynObj.set("creator_id", id);
    }

    public Long getCreator() {
        return dynObj.getLong("creator_id");
    }

    /**
     * 审核人
     * 
     * @param id 审核人id
     */
    public void setAuditor(Long id) {
        dynObj.set("auditor_id", id);
    }

    public Long getAuditor() {
        return dynObj.getLong("auditor_id");
    }

    /**
     * 出纳
     * 
     * @param id 出纳id
     */
    public void setCashier(Long id) {
        dynObj.set("cashier_id", id);
    }

    public Long getCashier() {
        return dynObj.getLong("cashier_id");
    }

    /**
     * 过账人
     * 
     * @param id 过账人id
     */
    public void setPoster(Long id) {
        dynObj.set("poster_id", id);
    }

    /**
     * 过账人
     * 
     * @return Long
     */
    public Long getPoster() {
        return dynObj.getLong("poster_id");
    }

    /**
     * 附件数
     * 
     * @return int
     */
    public int getAttachMent() {
        return dynObj.getInt("attachment");
    }

    /**
     * 设置附件数
     *
     *@param attachment
     *            附件数
     */
    public void setAttachMent(int attachment) {
        dynObj.set("attachment", attachment);
    }

    public void setBizDate(Date date) {
        dynObj.set("bizdate", DateUtil.makeDateOnDayStrart(date));
    }

    public Date getBizDate() {
        return dynObj.getDate("bizdate");
    }

    /**
     * 过账日期
     * 
     * @param date 日期
     */
    public void setBookedDate(Date date) {
        dynObj.set("bookeddate", DateUtil.makeDateOnDayStrart(date));
    }

    public Date getBookedDate() {
        return dynObj.getDate("bookeddate");
    }

    /**
     * 设置凭证号
     *
     * @param num
     *            凭证号
     */
    public void setNum(String num) {
        dynObj.set("billno", num);
    }

    public String getNum() {
        return dynObj.getString("billno");
    }

    /**
     * 描述摘要
     * 
     * @param desc 描述
     */
    public void setDesc(String desc) {
        dynObj.set("description", desc);
    }

    public String getDesc() {
        return dynObj.getString("description");
    }

    /**
     * 凭证摘要
     * 
     * @param desc 描述
     */
    public void setVDesc(String desc) {
        dynObj.set("vdescription", desc);
    }

    /**
     * 获取凭证摘要
     * 
     * @return String
     */
    public String getVDesc() {
        return dynObj.getString("vdescription");
    }


    public void setDebitLocAmt(BigDecimal total) {
        dynObj.set("debitlocamount", total);
    }

    public BigDecimal getDebitLocAmt() {
        return dynObj.getBigDecimal("debitlocamount");
    }

    public void setCreditLocAmt(BigDecimal total) {
        dynObj.set("creditlocamount", total);
    }

    public BigDecimal geCreditLocAmt() {
        return dynObj.getBigDecimal("creditlocamount");
    }

    public void setSourceBill(Long id) {
        dynObj.set("sourcebill", id);
    }

    public Long getSourceBill() {
        return dynObj.getLong("sourcebill");
    }

    public void setSourceType(String sourceType) {
        dynObj.set("sourcetype", sourceType);
    }

    public String getSourceType() {
        return dynObj.getString("sourcetype");
    }

    /**
     * 业务系统id
     * 
     * @param bizAppId 业务系统id
     */
    public void setSourceSys(String bizAppId) {
        dynObj.set("sourcesys_id", bizAppId);
    }

    /**
     * 获取业务系统
     * 
     * @return String
     */
    public String getSourceSys() {
        return dynObj.getString("sourcesys_id");
    }

    /**
     * 业务类型ID
     * 
     * @param sourceBillType 业务类型id
     */
    public void setSourceBillType(String sourceBillType) {
        dynObj.set("sourcebilltype_id", sourceBillType);
    }

    /**
     * 获取来源单据类型
     * 
     * @return String
     */
    public String getSourceBillType() {
        return dynObj.getString("sourcebilltype_id");
    }

    /**
     * 增加分录
     * 
     * @param entry 分录
     */
    @SdkDeprecated
    public void addEntry(VoucherEntryInfo entry) {
        this.entries.add(entry);
    }

    @SdkDeprecated
    public void addEntries(VoucherEntryCollection entries) {
        this.entries.addAll(entries);
    }

    /**
     * 获取分录集合
     * 
     * @return VoucherEntryCollection 分录集合
     */
    @SdkDeprecated
    public VoucherEntryCollection getEntries() {
        return this.entries;
    }

    /**
     * 为当前凭证加载基础资料引用
     */
    @SdkDeprecated
    public void loadRefence() {
        BusinessDataReader.loadRefence(new DynamicObject[]{dynObj}, dynObj.getDataEntityType());
    }

    /**
     * 
     * 复制一个VoucherInfo的凭证头信息（含多币别字段），不复制分录。
     * 
     * @return 复制的副本
     */
    @SdkDeprecated
    public VoucherInfo copy() {
        // Goes through the private constructor, so the copy gets a new sequence id rather than
        // this voucher's PK, and its entries start empty.
        VoucherInfo newVoucher = new VoucherInfo(this.dynObj.getDynamicObjectType());
        DynamicObject dynObject = newVoucher.toDynamicObject();
        // Copies the reference-valued properties by name (org, book, period and so on) rather than
        // the _id fields the setters write.
        dynObject.set("org", this.dynObj.get("org"));
        dynObject.set("booktype", this.dynObj.get("booktype"));
        dynObject.set("book", this.dynObj.get("book"));
        dynObject.set("period", this.dynObj.get("period"));
        dynObject.set("vouchertype", this.dynObj.get("vouchertype"));
        dynObject.set("bizdate", this.dynObj.get("bizdate"));
        dynObject.set("bookeddate", this.dynObj.get("bookeddate"));
        dynObject.set("billno", this.dynObj.get("billno"));
        dynObject.set("description", this.dynObj.get("description"));
        dynObject.set("attachment", this.dynObj.get("attachment"));
        dynObject.set("localcur", this.dynObj.get("localcur"));
        dynObject.set("sourcesys", this.dynObj.get("sourcesys"));
        dynObject.set("sourcetype", this.dynObj.get("sourcetype"));
        dynObject.set("sourcebill", this.dynObj.get("sourcebill"));
        dynObject.set("debitlocamount", this.dynObj.get("debitlocamount"));
        dynObject.set("creditlocamount", this.dynObj.get("creditlocamount"));
        dynObject.set("vdescription", this.dynObj.get("vdescription"));
        dynObject.set("creator", this.dynObj.get("creator"));
        dynObject.set("auditor", this.dynObj.get("auditor"));
        dynObject.set("poster", this.dynObj.get("poster"));
        dynObject.set("cashier", this.dynObj.get("cashier"));
        dynObject.set("billstatus", this.dynObj.get("billstatus"));
        // 添加多币别字段的复制
        for (LocalCurrencyConfigVO configVO : LocalCurrencyConfigService
            .queryEnableCurrencies(getOrg().longValue(), getBookType().longValue())) {
            String metaId = configVO.getVoucherField(MCT.CURRENCY).getMetaId();
            dynObject.set(metaId, this.dynObj.get(metaId));
        }
        return newVoucher;
    }

    /**
     * 
     * 获取分组的键，由账簿、期间、凭证类型的id相加得出。
     * 
     * @return 分组键
     */
    @SdkDeprecated
    public String getGruopKey() {
        // The three ids are added as numbers before the string conversion, so book 10, period 20
        // and voucher type 30 give the key "60".
        return getBook().longValue() + getPeriod().longValue() + getVoucherType().longValue() + "";
    }

    @Override
    public String toString() {
        // Lists only the entries' own strings, one per line; header fields are not included.
        StringBuilder sb = new StringBuilder();

        sb.append("VoucherInfo{");
        sb.append("\n");
        for (VoucherEntryInfo entry : entries) {
            sb.append(entry.toString());
            sb.append("\n");
        }
        sb.append("\n");
        sb.append("}");

        return sb.toString();
    }

    public Object getPK() {
        return this.dynObj.getPkValue();
    }

    public void setPK(Object pk) {
        // Writes straight to the primary-key property, replacing the id drawn at construction;
        // appendSave then uses the new value as the entries' header id.
        IDataEntityType dataEntityType = this.dynObj.getDataEntityType();
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        primaryKey.setValue(this.dynObj, pk);
    }

    public final long setAndGetPK() {
        IDataEntityType dataEntityType = this.dynObj.getDataEntityType();
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        // Takes one value from the gl_voucher sequence on the gl route and writes it as the PK;
        // each call consumes a new id, so calling it again gives the voucher a different id.
        SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
        Long[] sequences = sReader.getSequences(new Long[1], "gl_voucher", 1);
        long id = sequences[0];
        primaryKey.setValue(this.dynObj, id);
        return id;
    }

    /**
     * 复制srcVoucherInfo中的entries到当前对象中
     * 
     * @param srcVoucherInfo 源凭证信息
     */
    public void copyEntries(VoucherInfo srcVoucherInfo) {
        VoucherEntryCollection entries = srcVoucherInfo.getEntries();
        // Adds a copy of each source entry, in source order, to this voucher's collection; the
        // source collection itself is not changed.
        for (VoucherEntryInfo voucherEntryInfo : entries) {
            VoucherEntryInfo copy = voucherEntryInfo.copy();
            this.getEntries().add(copy);
        }
    }

    public void appendSave() {
        // 下面批量保存分录信息
        if (entries.isEmpty()) {
            return;
        }
        // 只要调用了这个方法，这种生成方式就可能生成大分录的凭证
        this.touchBigEntryMode();
        // 回填到期日
        this.preSetExpireDate();
        // 冗余的核算组织，会计期间
        this.preSetRedundantOrgPeriod();

        // The sharding hint on t_gl_voucher is built from this voucher's org and period, so both
        // must be set before calling.
        try (ShardingHintContext ctx = ShardingHintContext
            .createAndSet("t_gl_voucher",
                new HintCondition[] {
                    new HintCondition("forgid", FilterType.eq, this.getOrg()),
                    new HintCondition("fperiodid", FilterType.eq, this.getPeriod())
                })
            .prepareShardingIndex()) {
            logger.info("开始逻辑，优化针对XDB分区后的数据插入性能");
            // The entry inserts run in a new transaction of their own, which is marked for
            // rollback and the error rethrown on any failure.
            try (TXHandle ignore = TX.requiresNew()) {
                try {
                    this.saveVoucherEntrys(dynObj);
                } catch (Exception e) {
                    ignore.markRollback();
                    throw e;
                }
            }
            logger.info("结束逻辑，优化针对XDB分区后的数据插入性能");
        }
        DynamicObjectCollection lines = dynObj.getDynamicObjectCollection("entries");
        // 清理分录
        lines.clear();
        entries.clear();

        // 提交快照数据，使内存对象与数据库保持一致
        DataManagerUtils.getDataManager(dynObj.getDataEntityType()).commitSnapData(new Object[] {dynObj});
    }

    private void preSetRedundantOrgPeriod() {
        // Copies the header's org and period onto every entry row's eorg and eperiod through
        // property handles fetched once, so each inserted row carries the same values as the
        // header.
        Long orgId = this.getOrg();
        Long periodId = this.getPeriod();
        DynamicObjectCollection entryDynCol = this.dynObj.getDynamicObjectCollection("entries");
        DynamicProperty orgProperty = entryDynCol.getDynamicObjectType().getProperty("eorg");
        DynamicProperty periodProperty = entryDynCol.getDynamicObjectType().getProperty("eperiod");

        for (DynamicObject entryRow : entryDynCol) {
            orgProperty.setValueFast(entryRow, orgId);
            periodProperty.setValueFast(entryRow, periodId);
        }
    }

    private void preSetExpireDate() {
        // 找出分录科目中启用了accheck的科目
        Set<Long> accountIds =
            BDUtil.<Long> extractToSet(this.dynObj.getDynamicObjectCollection("entries"), entry -> entry.getLong("account_id"));
        Set<Object> accheckAccountIds =
            new HashSet<>(QueryServiceHelper.queryPrimaryKeys("bd_accountview", QFilterBuilder.create("id", "in", accountIds)
                .addEqual("accheck", Boolean.TRUE).toArray(new QFilter[0]), "", -1));

        // When no account qualifies, entries keep whatever expire date they already had.
        if (accheckAccountIds.isEmpty()) {
            return;
        }

        Date bookedDate = this.getBookedDate();

        // Only entries whose account is in that set get an expire date, and it is the voucher's
        // booked date; e.g. if one of three entries uses an accheck account, only that entry
        // changes.
        for (VoucherEntryInfo entry : this.entries) {
            if (accheckAccountIds.contains(entry.getAccount())) {
                entry.setExpireDate(bookedDate);
            }
        }
    }

    // 修改了这个值，说明有大分录参与
    private void touchBigEntryMode() {
        // The flag stops the listener from being registered twice; if setBigEntryMode(true) was
        // called earlier, no listener is registered at all.
        if (this.bigEntryMode) {
            return;
        }
        this.bigEntryMode = true;
        // 注册提交监听器，如果事务回滚，则认为凭证没有保存成功，将已经提交单据的凭证删除。
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                // Entry rows are committed in separate new transactions, so a rollback of the
                // surrounding transaction does not undo them; on rollback the whole voucher is
                // deleted by its PK instead.
                if (rollbacked) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gl_voucher"),
                        new Object[] {VoucherInfo.this.getPK()});
                }
            }
        });
    }

    public boolean isBigEntryMode() {
        return bigEntryMode;
    }

    private void saveVoucherEntrys(DynamicObject dynObj) {
        String tableName;
        // 分录
        Long headerId = dynObj.getLong("id");// 分录需要关联的表头id
        DynamicObjectCollection voucherEntryer = dynObj.getDynamicObjectCollection("entries");// 分录的集合
        String dbRoutKey = dynObj.getDynamicObjectType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRoutKey);
        StringBuilder sqlColumns = new StringBuilder();
        // 分录实体的字段数量
        Integer objSize = voucherEntryer.getDynamicObjectType().getProperties().getSimpleProperties(true).size();

        // sql列：先生成插入分录的sql，利用统一批量接口
        sqlColumns.append("insert into ");
        // 获取分录数据库表名
        tableName = voucherEntryer.getDynamicObjectType().getAlias();
        sqlColumns.append(tableName);
        sqlColumns.append(" (");
        // Column order comes from the entry type's simple properties, followed by Fid for the
        // header id; each row's values are read in this same order.
        List<ISimpleProperty> properties = voucherEntryer.getDynamicObjectType().getProperties().getSimpleProperties(true);
        for (ISimpleProperty property : properties) {
            sqlColumns.append(property.getAlias());
            sqlColumns.append(",");
        }
        sqlColumns.append("Fid,");// 分录头id字段
        // Removes the trailing comma after Fid; with properties a, b and c the finished statement
        // is insert into T (a,b,c,Fid) values (?,?,?,?), one placeholder per property plus the
        // last one for Fid.
        sqlColumns.deleteCharAt(sqlColumns.length() - 1);
        sqlColumns.append(") values (");
        // sql参数占位符

        for (int i = 0; i < properties.size(); i++) {
            sqlColumns.append("?,");
        }
        sqlColumns.append("?)");// 分录头id字段

        List<Object[]> paramList = new ArrayList<>(1);

        // Allocates one new id per entry row up front; each row gets the next one before its
        // values are read, so the new id is what gets inserted.
        long[] longIds1 = DBServiceHelper.genLongIds(tableName, voucherEntryer.size());
        int idCount = 0;
        for (DynamicObject item : voucherEntryer) {
            // 分录id回写
            item.set("id", longIds1[idCount]);
            idCount++;
            List<Object> objectList = new ArrayList<>(objSize);
            for (ISimpleProperty property : properties) {
                Object obj = item.get(property.getName());
                objectList.add(obj);
            }
            // The header id is always the last value, matching Fid at the end of the column list.
            objectList.add(headerId);
            // 将集合转成数组
            Object[] result = objectList.toArray();
            paramList.add(result);
        }
        logger.info("insert data using DB.executeBatch:" + paramList.size());
        logger.info("Insert SQL is:" + sqlColumns);

        // 将所有的参数拆成多批，然后提交线程池并发插入
        // 批量大小
        int batchSize = 5000;
        // 保存分批的list
        List<List<Object[]>> batches = new ArrayList<>(1);
        // Splits the rows into subList views of at most 5000; e.g. 12000 rows give batches of
        // 5000, 5000 and 2000.
        for (int i = 0; i < paramList.size(); i += batchSize) {
            int end = Math.min(i + batchSize, paramList.size());
            List<Object[]> batch = paramList.subList(i, end);
            batches.add(batch);
        }

        List<Future<int[]>> futureList = new ArrayList<>(batches.size());
        for (List<Object[]> batch : batches) {
            // Each batch is inserted on the thread pool in its own new transaction, marked for
            // rollback and rethrown if that batch fails, so batches commit independently of one
            // another and of the caller.
            Future<int[]> future = ThreadService.submit(() -> {
                try (TXHandle ignore = TX.requiresNew()) {
                    try {
                        int[] results = DB.executeBatch(dbRoute, sqlColumns.toString(), batch);
                        return results;
                    } catch (Exception e) {
                        ignore.markRollback();
                        throw e;
                    }
                }
            }, TaskType.GL_COMMON_ASYNC_TASK);
            futureList.add(future);
        }

        // 等待所有任务完成，统一处理异常
        for (Future<int[]> future : futureList) {
            try {
                future.get(); // 阻塞等待结果
            } catch (InterruptedException | ExecutionException e) {
                logger.error("insert voucherentry batches error,", e);
                throw KDExceptionBuilder.buildKDBizException("insert voucherentry batches error,", e);
            }
        }
        // 凭证头尚未保存时，清空分录后单独保存凭证头
        boolean isVoucherExists = QueryServiceHelper.exists("gl_voucher", headerId);
        // Clearing the rows first keeps the header save to the header alone, without the rows just
        // inserted; on later appendSave calls the header already exists and this step is skipped.
        if (!isVoucherExists) {
            DynamicObjectCollection lines = dynObj.getDynamicObjectCollection("entries");
            lines.clear();
            SaveServiceHelper.save(new DynamicObject[] {dynObj});
        }
    }

    /**
     * 
     * 设置内存的DynamicObject对象。
     *
     *@param dynObj
     *            动态对象实例
     */
    public void setDynObj(DynamicObject dynObj) {
        // Replaces the backing object without touching the entry collection or seq counter;
        // getters and appendSave then act on the new object.
        this.dynObj = dynObj;
    }

    /**
     * 设置分录信息的集合。
     *
     *@param entries
     *            分录集合
     */
    public void setEntries(VoucherEntryCollection entries) {
        this.entries = entries;
    }

    /**
     * 设置分录的内部索引。用于防止entry的seq重复。
     *
     *@param entrySeq
     *            seq 内部计数
     */
    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    /**
     * 设置凭证是否为大分录模式，一般不建议调用这个接口。
     *
     *@param bigEntryMode
     *            是大分录模式则输入true, false则关闭大分录模式
     */
    public void setBigEntryMode(boolean bigEntryMode) {
        // Setting true before the first appendSave stops touchBigEntryMode from registering the
        // rollback delete.
        this.bigEntryMode = bigEntryMode;
    }
}
