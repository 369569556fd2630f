/*
 * Removes report rows whose row type an extension plugin asks to hide, and lets a plugin supply a
 * reordered balance data set by organization number. doExtProcess first records in the query's
 * custom params whether any row-hide plugin is registered, so repeat calls with the same query
 * skip plugin discovery. It then asks every plugin, for every row type the report has, whether
 * that type should be hidden. Rows whose row-type column value falls in the hidden set are
 * filtered out. orderByOrgNumber takes the first plugin's result or falls back to the input.
 */
package kd.fi.gl.report;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.report.rowtype.RptRowTypeValue;
import kd.sdk.fi.gl.extpoint.report.IAccBalOrgNumberOrder;
import kd.sdk.fi.gl.extpoint.report.IReportRowHideSpi;
import kd.sdk.fi.gl.extpoint.report.ReportParam;
import kd.sdk.fi.gl.extpoint.report.RowType;

/**
 * 报表数据集扩展方法处理类
 *
 */
public class ReportDsExtProcessHelper {
    /**
     * 执行报表行数据过滤
     */
    public static DataSet doExtProcess(ReportQueryParam queryParam, DataSet result, String entityId) {
        // 判断是否有插件实现，如果没有，则直接返回原值
        String hasExtProxy = (String) queryParam.getCustomParam().get("hasExtProxy");
        // The flag is stored as the string "true" or "false"; any non-empty stored value other
        // than "false" leads to full plugin processing below.
        if (StringUtils.isEmpty(hasExtProxy)) {
            PluginProxy<IReportRowHideSpi> proxy = PluginProxy.create(IReportRowHideSpi.class,
                    "kd.sdk.fi.gl.extpoint.report.IReportRowHideSpi.needHide");
            if (CollectionUtils.isEmpty(proxy.getPlugins())) {
                hasExtProxy = "false";
            } else {
                hasExtProxy = "true";
            }
            queryParam.getCustomParam().put("hasExtProxy", hasExtProxy);
        }
        if (Objects.equals(hasExtProxy, "false")) {
            return result;
        }

        PluginProxy<IReportRowHideSpi> extProxy = PluginProxy.create(IReportRowHideSpi.class,
                "kd.sdk.fi.gl.extpoint.report.IReportRowHideSpi.needHide");
        // Entity ids that ReportType.of does not recognize map to UNSUPPORTED, and the data set is
        // returned untouched.
        ReportParam.ReportType reportType = ReportParam.ReportType.of(entityId);
        if (reportType == ReportParam.ReportType.UNSUPPORTED) {
            return result; // 不支持扩展处理的报表，直接返回原结果
        }
        ReportParam reportParam = new ReportParam(reportType, queryParam);

        Set<String> hideRowTypeValues = new HashSet<>();
        RptRowTypeValue rptRowTypeValue = RptRowTypeValue.getInstance(reportType);
        // The set collects row-type column values, not enum constants. A type is hidden as soon as
        // any one plugin returns true for it, and "-1" marks a row type this report does not
        // produce.
        for (RowType rowType : RowType.values()) {
            String valueOfType = rptRowTypeValue.getValueOfType(rowType);
            if (valueOfType.equals("-1")) {
                continue; // 不存在对应行类型的报表，跳过
            }
            extProxy.callReplace(plugin -> plugin.needHide(reportParam, rowType))
                    .stream()
                    .filter(x -> x)
                    .findAny()
                    .ifPresent(x -> hideRowTypeValues.add(valueOfType));
        }
        if (hideRowTypeValues.isEmpty()) {
            return result;
        }
        // Rows whose row-type string is not in the hidden set are kept, including rows where that
        // column is null.
        FilterFunction f = new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return !hideRowTypeValues.contains(row.getString(rptRowTypeValue.getRowTypeField()));
            }
        };
        // The filter runs only when the data set actually has the row-type column; otherwise the
        // data set comes back unfiltered even though some types were marked hidden.
        if (result.getRowMeta().getFieldIndex(rptRowTypeValue.getRowTypeField(), false) != -1) {
            result = result.filter(f);
        }
        return result;
    }

    /**
     * Only the first data set returned by the plugins is used; when the result list is empty, the
     * original data set is returned.
     */
    public static DataSet orderByOrgNumber(DataSet originalDataSet, FilterInfo filterInfo, Set<Long> orgs) {
        PluginProxy<IAccBalOrgNumberOrder> pluginProxy =
                PluginProxy.create(IAccBalOrgNumberOrder.class,
                        "kd.sdk.fi.gl.extpoint.report.IAccBalOrgNumberOrder");
        List<DataSet> extResults =
                pluginProxy.callReplace(plugin -> plugin.process(originalDataSet, filterInfo, orgs));
        return extResults.stream().findFirst().orElse(originalDataSet);
    }
}
