/*
 * Base for reports whose grid is filled in two batches: a detail batch (false) followed by a total
 * batch (true), one row per batch as set up by queryBatchBy. A Context stored in the distributed
 * report cache, keyed by the batch cache id, is restored in beforeQuery and written back in
 * afterQuery. It carries the serialized selected object, the cache id of the detail row meta, and
 * whether the total was already produced with the detail. The detail batch runs DetailQuery and
 * may union the TotalQuery rows into it. The total batch then returns empty, or otherwise runs
 * TotalQuery on the cached detail layout. Running the total batch without a stored context throws.
 */
package kd.fi.gl.report.subsidiary;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public abstract class TotalCalculateReportPlugin<T> extends AbstractReportListDataPlugin
{
    /**
     * These Props are the Context keys this class reads and writes; subclasses' queries can read
     * Key_detailRowMeta.
     */
    private static final Prop Key_isTotalCalculateWithDetailDS
            = new Prop(TotalCalculateReportPlugin.class.getSimpleName(), "isTotalCalculateWithDetailDS");
    private static final Prop Key_selectObject
            = new Prop(TotalCalculateReportPlugin.class.getSimpleName(), "selectObject");

    protected static final Prop Key_detailRowMeta
            = new Prop(TotalCalculateReportPlugin.class.getSimpleName(), "detailRowMeta");

    private final DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
    private final DetailQuery<T> detailQuery;
    private final TotalQuery<T> totalQuery;
    private Context context;
    private T selectedObj;
    private ReportQueryParam queryParam;

    protected TotalCalculateReportPlugin(DetailQuery<T> detailQuery, TotalQuery<T> totalQuery) {
        this.detailQuery = detailQuery;
        this.totalQuery = totalQuery;
    }

    /**
     * Replaced on each query call; afterQuery caches its row meta for the next batch.
     */
    private DataSet result = GLUtil.getEmptyDS(getClass());
    private QueryStateChart stateChart = null;

    @Override
    @SuppressWarnings("unchecked")
    public T getSelectedObj(){

        // Later requests may carry no selection. The first non-null selection is stored
        // Base64-serialized in the Context, and when none is supplied it is restored from there. A
        // stored selection is never overwritten.
        T selectedObj = (T) super.getSelectedObj();

        if(selectedObj != null)
        {
            if(context.query(Key_selectObject) == null) {
                context.registerContext(Key_selectObject, serializeSelectObj(selectedObj));
            }
        }
        else
        {
            String serializeStr = context.query(Key_selectObject);
            if(serializeStr != null) {
                selectedObj = deSerializeSelectObj(serializeStr);
            }
        }
        return selectedObj;
    }

    /**
     * These hooks can be overridden; the default needs T to be serializable by SerializationUtils.
     */
    protected String serializeSelectObj(T selectedObj) {
        return SerializationUtils.serializeToBase64(selectedObj);
    }
    @SuppressWarnings("unchecked")
	protected T deSerializeSelectObj(String str) {
        return (T) SerializationUtils.deSerializeFromBase64(str);
    }


    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {

        // With no filter items the call returns empty without reading or writing the cache.
        if(queryParam.getFilter().getFilterItems().isEmpty())
        {
            return GLUtil.getEmptyDS(TotalCalculateReportPlugin.class);
        }
        this.queryParam = queryParam;
        // Order is required: beforeQuery restores the context and state, query runs, and
        // afterQuery persists the context for the next batch.
        beforeQuery();
        result = query();
        afterQuery();

        return result;
    }

    protected void beforeQuery() {

        // The first column of the batch's only row, as built in queryBatchBy: false means detail
        // and true means total.
        Boolean isTotalRow = queryParam.byBatchInfo().getCurrentBatchRows().get(0).getBoolean(0);

        String queryID = findQueryID(queryParam);
        // A missing context is an error on the total batch (the user is asked to refresh), while
        // the detail batch starts with a fresh Context.
        context = Optional.ofNullable(distributeCache.get(queryID))
                .map(contextJson -> new Context(JsonObjectAdapter.fromJson(contextJson).getSource()))
                .orElseGet(() -> {
                    if(isTotalRow)
                        throw new KDBizException(ResManager.loadKDString("报表数据缓存已经失效，请重新刷新页面。"
                        , "TotalCalculateReportPlugin_0", GLApp.instance.reportModule()));
                    return new Context();
                });

        // A missing flag defaults to false, which means the total has not been computed with the
        // detail.
        stateChart = new QueryStateChart(isTotalRow
                , (Boolean) Optional.ofNullable(context.query(Key_isTotalCalculateWithDetailDS)).orElse(Boolean.FALSE));

        // This must run after the context is set, because getSelectedObj reads and writes it.
        selectedObj = getSelectedObj();
    }

    protected DataSet query() {
        if(stateChart.isTotalQuery) {
            return doTotalQuery();
        } else {
            return doDetailQuery();
        }
    }

    protected DataSet doDetailQuery() {
        DataSet detail = detailQuery.query(queryParam, selectedObj, context);

        // The decision is made after the detail query, so its size is known; afterQuery persists
        // it for the total batch.
        stateChart.isCalculateTotalWithDetailDS = needCalculateTotalWithDetailAfterDetailQuery(detailQuery);
        if(stateChart.isCalculateTotalWithDetailDS) {
            // The total rows are derived from the detail data set itself and appended after the
            // detail rows.
            detail = detail.union(totalQuery.query(queryParam, selectedObj, detail,context));
        }
        Field[] fields = detail.getRowMeta().getFields();
        // When an "org" alias is present, it is copied into orgid and flexorgid columns.
        boolean existOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org"));
        if(existOrgField) {
            detail = detail.addField("org", "orgid")
                    .addField("org", "flexorgid");
        }

        return detail;
    }

    /*
    总计已随明细一起算出时返回空集，否则按缓存的明细行结构单独查询总计
    */
    protected DataSet doTotalQuery() {
        // Returning empty here avoids a second total row when it was already unioned into the
        // detail.
        if(stateChart.isCalculateTotalWithDetailDS) {
            return GLUtil.getEmptyDS(getClass());
        }

        // The Context holds a cache id under this key. It is swapped for the RowMeta object before
        // TotalQuery reads it, and afterQuery later stores a fresh id again.
        String rowMetaDSCacheID = context.query(Key_detailRowMeta);
        RowMeta detailRowMeta = Algo.getCacheDataSet(rowMetaDSCacheID).getRowMeta();
        context.registerContext(Key_detailRowMeta, detailRowMeta);
        DataSet total = totalQuery.query(queryParam, selectedObj, context);
        Field[] fields = total.getRowMeta().getFields();
        boolean existOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org"));
        if(existOrgField) {
            total = total.addField("org", "orgid")
                    .addField("org", "flexorgid");
        }
        return total;
    }

    protected boolean needCalculateTotalWithDetailAfterDetailQuery(DetailQuery<T> detailQuery) {
		// For example, a size of 800 against a limit of 1000 computes the total with the detail;
		// 1200 leaves it to the total batch.
		return detailQuery.getDetailDsSize() <= detailQuery.getDetailLimit();
	}

	protected void afterQuery() {

        // An empty data set with the result's row meta is cached only so that its layout can be
        // recovered by id in the next batch.
        CachedDataSet cache = Algo.create(getClass().getName() + "#rowMetaCache")
                .createDataSetBuilder(result.getRowMeta())
                .build()
                .cache(CacheHint.getDefault());

        context.registerContext(Key_detailRowMeta, cache.getCacheId());
        context.registerContext(Key_isTotalCalculateWithDetailDS, stateChart.isCalculateTotalWithDetailDS);

        // The entry is stored under the same batch-derived key that beforeQuery looks up.
        distributeCache.put(findQueryID(queryParam), JsonObjectAdapter.fromContext(context).toJsonStr());
    }

    private String findQueryID(ReportQueryParam queryParam) {
        return queryParam.byBatchInfo().getBatchBy().getCacheId() + "#queryID";
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("totalRow", DataType.BooleanType)});
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        // Two rows with one row per batch give exactly two batches, detail first and then total.
        batchByDSBuilder.append(new Object[]{false});
        batchByDSBuilder.append(new Object[]{true});
        queryParam.byBatchInfo().setCountPerBatch(1);
        return batchByDSBuilder.build();
    }

    protected Context getContext() { return context; }

    /**
     * isTotalQuery comes from the batch row, and isCalculateTotalWithDetailDS from the Context;
     * the detail query may then update the latter.
     */
    public static class QueryStateChart {
        protected Boolean isTotalQuery;
        protected Boolean isCalculateTotalWithDetailDS;

        protected QueryStateChart(Boolean isTotalRow, Boolean isCalculateTotalWithDetailDS) {
            this.isTotalQuery = isTotalRow;
            this.isCalculateTotalWithDetailDS = isCalculateTotalWithDetailDS;
        }
    }
}
