/*
 * Answers account balance queries from an OLAP store and shapes the result into an account tree.
 * getBalanceByOlap runs the steps in order: an optional sync, queryOlapData, the tree roll-up and
 * the removal of the level column. queryOlapData splits the selector into dimensions and measures
 * and builds string-valued filters from OlapBalQueryParam. createTreeBalData loads account
 * relations for the orgs, feeds every row into a sum tree whose output replaces the data set, and
 * addAccountIdAndNumField appends account number and id columns.
 */
package kd.fi.gl.business.service.olap;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.olap.sumtree.AccBalSumContext;
import kd.fi.gl.business.service.olap.sumtree.AccountBalRow;
import kd.fi.gl.business.service.olap.sumtree.OlapBalSumTreeFactory;
import kd.fi.gl.interfaces.service.olap.IAcctOlapService;
import kd.fi.gl.interfaces.service.olap.IBalanceService;
import kd.fi.gl.interfaces.service.olap.IOlapBalSyncService;
import kd.fi.gl.interfaces.service.olap.MeasureType;
import kd.fi.gl.interfaces.service.olap.OlapBalQueryParam;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;

public class OlapBalQueryServiceImpl implements IBalanceService {

    private static final Log log = LogFactory.getLog(OlapBalQueryServiceImpl.class);
    private static final IOlapBalSyncService SYNC_SERVICE = GLServiceFactory.getService(IOlapBalSyncService.class);

    @Override
    public DataSet getBalanceByOlap(String selector, Long[] orgIds, long bookTypeId,
                                    long accountTableId, long beginPeriodId, long endPeriodId, OlapBalQueryParam param) {
        log.info("olap-bal query param:selector {} orgIds {} bookType {} accountTable {} beginPeriod {} endPeriod {}.",
                selector, Arrays.toString(orgIds), bookTypeId, accountTableId, beginPeriodId, endPeriodId);
        log.info("olap-bal query param: currency {} accountNum {} leafAccounts {} assistVal {} comAssist {}",
                param.getCurrencyIds(), param.getSpecialAccountNum(), param.getLeafAccountIds(),
                param.getAssistflexToValsMap(), param.getComassitToValsMap());
        // Orgs and book type are set on the context before sync() so the sync covers this query's
        // scope, and the sync runs before the query so the query reads synced data.
        OlapSyncContext syncContext = OlapSyncContext.getOrCreate();
        // 查询前需同步
        if (syncContext.isNeedSync()) {
            syncContext.setOrgs(Lists.newArrayList(orgIds));
            syncContext.setBookType(bookTypeId);
            SYNC_SERVICE.sync();
            log.info("olap-bal sync data.");
        }
        // 查询
        DataSet balData = queryOlapData(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        // Called before and after the tree step; it prints only when debug tracing or
        // LOG_SYNC_DATA is on.
        logBalData(balData);
        // 生成树结构
        balData = createTreeBalData(orgIds, accountTableId, endPeriodId, param, balData);
        logBalData(balData);
        // The level column is dropped only when the row meta reports it present, that is, when the
        // index is not -1.
        if (balData.getRowMeta().getFieldIndex("level", false) != -1) {
            balData = balData.removeFields("level");
        }
        return balData;
    }

    private void logBalData(DataSet balData) {
        if (DebugTrace.enable() || OlapConfigService.LOG_SYNC_DATA.getBoolean()) {
            // Rows are logged 20 per line to keep each log entry bounded.
            Lists.partition(DataSetHelper.printDataSet(balData), 20)
                    .forEach(rows -> log.info("olap-bal olap query bal data:" + rows.toString()));
        }
    }

    private DataSet createTreeBalData(Long[] orgIds, long accountTableId, long endPeriodId,
                                      OlapBalQueryParam param, DataSet balData) {// 创建树 开始
        // 获取所有会计科目的mid
        IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);
        // Maps (org, account master id) to long number for accounts whose masterid is in the
        // account filter values.
        Table<Long/*orgs*/, Long/*acctMId*/, String/*longNumber*/> org2AcctMid2LongNum = HashBasedTable.create();
        accountService.queryAccountUseRelation(Arrays.asList(orgIds), endPeriodId, accountTableId,
                Lists.newArrayList(new QFilter("masterid", "in", param.getAcctMIdFilterVal())), false)
                .forEach(row -> {
                    org2AcctMid2LongNum.put(row.getLong("org"), row.getLong("masterid"),
                            row.getString("longnumber"));
                });
        // Maps (org, long number) to account id for accounts whose number is in the special
        // account numbers; these long numbers become the nodes the tree must produce.
        Table<Long/*orgs*/, String/*longNumber*/, Long/*acctMId*/> org2LongNum2AcctMid = HashBasedTable.create();
        accountService.queryAccountUseRelation(Arrays.asList(orgIds), endPeriodId, accountTableId,
                Lists.newArrayList(new QFilter("number", "in", param.getSpecialAccountNum())), false)
                .forEach(row -> {
                    org2LongNum2AcctMid.put(row.getLong("org"), row.getString("longnumber"), row.getLong("id"));
                });
        log.info("olap-bal sum account info:org2LongNum2AcctMid {}, org2AcctMid2LongNum {}", org2LongNum2AcctMid, org2AcctMid2LongNum);
        // 创建树结构
        Set<String> queryLongNums = org2LongNum2AcctMid.columnKeySet();
        final AccBalSumContext accBalSumContext = new AccBalSumContext(balData.getRowMeta(), org2AcctMid2LongNum, org2LongNum2AcctMid);
        final ISumNode<AccountBalRow, DataSet> root = new OlapBalSumTreeFactory(accBalSumContext, queryLongNums).createRoot();
        // Every row must be added before getAllData reads the summed results.
        balData.forEach(row -> root.addData(new AccountBalRow(row)));
        balData = root.getAllData();
        // 转换number，id和longNumber
        balData = addAccountIdAndNumField(accBalSumContext, balData);// 创建树 结束
        
        return balData;
    }

    private DataSet addAccountIdAndNumField(final AccBalSumContext accBalSumContext, DataSet balData) {
        final List<Field> newFields = Lists.newArrayList(balData.getRowMeta().getFields());
        newFields.add(new Field("accountnum", DataType.StringType));
        newFields.add(new Field("accountid", DataType.LongType));
        final RowMeta newRowMeta = new RowMeta(newFields.toArray(new Field[0]));
        final int numIdx = newRowMeta.getFieldIndex("accountnum");
        final int idIdx = newRowMeta.getFieldIndex("accountid");
        final int orgIdx = newRowMeta.getFieldIndex("org");
        // After the tree step, the account column holds a long number rather than an id.
        int accountLongNumIdx = newRowMeta.getFieldIndex("account");
        balData = balData.map(new MapFunction() {
            private static final long serialVersionUID = 6537447539574489577L;

            @Override
            public Object[] map(Row row) {
                // The array is widened by two and the new fields sit after the existing ones, so
                // the existing column indexes stay valid.
                Object[] arr = Arrays.copyOf(((AbstractRow) row).values(), newRowMeta.getFieldCount());
                String longNum = row.getString(accountLongNumIdx);
                Long org = row.getLong(orgIdx);
                // The number is taken from the long number, whose segments are separated by '_'.
                arr[numIdx] = TreeNodeUtil.getNumByLongNum(longNum, '_');
                // The id depends on both org and long number, because the same long number can map
                // to different accounts in different orgs.
                arr[idIdx] = accBalSumContext.getMidByLongNum(org, longNum);
                return arr;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return newRowMeta;
            }
        });
        return balData;
    }

    DataSet queryOlapData(String selector, Long[] orgIds, long bookTypeId,
                              long accountTableId, long beginPeriodId, long endPeriodId, OlapBalQueryParam param) {
        Map<String, Set<String>> filters = new HashMap<>(8);
        // Empty value sets are skipped, so that dimension gets no filter.
        param.getComassitToValsMap().forEach((k, v) -> {
            if (CollectionUtils.isNotEmpty(v)) {
                filters.put(k, v.stream().map(Object::toString).collect(Collectors.toSet()));
            }
        });
        param.getAssistflexToValsMap().forEach((k, v) -> {
            if (CollectionUtils.isNotEmpty(v)) {
                Set<String> val = new HashSet<>();
                for (Object element : v) {
                    // Flex assist values may be nested iterables; they are flattened into one set
                    // of strings.
                    if (element instanceof Iterable) {
                        ((Iterable<?>)element).forEach(x -> val.add(x.toString()));
                    } else {
                        val.add(element.toString());
                    }
                }
                filters.put(k, val);
            }
        });
        filters.put("org", Arrays.stream(orgIds).map(Objects::toString).collect(Collectors.toSet()));
        filters.put("booktype", Sets.newHashSet(Long.toString(bookTypeId)));
        // Every period from the begin period to the end period is included.
        List<Long> periodIds = PeriodUtil.getPeriodIds(beginPeriodId, endPeriodId);
        filters.put("period", periodIds.stream().map(Objects::toString).collect(Collectors.toSet()));
        // The cast makes this remove the value 0 rather than an index. If 0 was present it is
        // removed from the parameter and no currency filter is set; for example, [0, 5] queries
        // all currencies, while [5, 7] filters on "5" and "7".
        if (!param.getCurrencyIds().remove((Long) 0L)) {
            filters.put("currency", param.getCurrencyIds().stream().map(Objects::toString).collect(Collectors.toSet()));
        }
        filters.put("account", param.getAcctMIdFilterVal().stream().map(Objects::toString).collect(Collectors.toSet()));
        List<MeasureType> measureTypes = new ArrayList<>(4);
        List<String> dims = new ArrayList<>(8);
        // Trimmed selector names listed in MeasureType.VALUE_NAMES become measures; every other
        // name becomes a dimension.
        for (String field : selector.split(",")) {
            field = field.trim();
            if (MeasureType.VALUE_NAMES.contains(field)) {
                measureTypes.add(MeasureType.valueOf(field));
            } else {
                dims.add(field);
            }
        }
        log.info("olap-bal query filter:" + filters);
        return GLServiceFactory.getService(IAcctOlapService.class)
                .queryData(dims.toArray(new String[0]), measureTypes.toArray(new MeasureType[0]), filters);
    }

}
