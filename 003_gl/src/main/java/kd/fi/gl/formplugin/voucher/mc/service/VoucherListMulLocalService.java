/*
 * Static helpers for the voucher list. One appends scheme filter columns for the debit and credit
 * fields of every enabled multi-local configuration. The other marks list columns whose keys are
 * enabled amount fields as filterable. Both change the lists held by the event arguments in place
 * and return those same lists.
 */
package kd.fi.gl.formplugin.voucher.mc.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

public class VoucherListMulLocalService {

    public static List<FilterColumn> addSchemeFilterColumns(FilterContainerInitArgs args) {
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        FilterContainer filterContainer = (FilterContainer)args.getFilterContainerInitEvent().getSource();
        // The no-argument lookup is used here, unlike the per-org, per-book-type lookups in the
        // edit service.
        MulLocalConfig[] configs = MulLocalConfig.enabledConfigs();
        // Names already in the scheme are collected once before the loop, so a field that is
        // already a filter is not added again.
        Set<String> filterNames = schemeFilterColumns.stream().map(
            FilterColumn::getFilterFieldName).collect(Collectors.toSet());
        for (MulLocalConfig config : configs) {
            if(!filterNames.contains(config.getDebitField())){
                schemeFilterColumns.add(buildSchemeFilterColumn(config.getDebitField(), filterContainer));
            }
            if(!filterNames.contains(config.getCreditField())) {
                schemeFilterColumns.add(buildSchemeFilterColumn(config.getCreditField(), filterContainer));
            }
        }
        return schemeFilterColumns;
    }


    public static List<IListColumn> modifyListColumns(BeforeCreateListColumnsArgs args) {
        Set<String> keys = new HashSet<>(Arrays.asList(MulLocalConfig.getEnabledAmountFieldKeys()));
        // Matching is by list field key; columns not in the set keep their existing filter
        // setting.
        args.getListColumns().stream().filter(x -> keys.contains(x.getListFieldKey())).forEach(x -> x.setColumnFilter(true));
        return args.getListColumns();
    }

    private static SchemeFilterColumn buildSchemeFilterColumn(String filterName, FilterContainer filterContainer) {
        SchemeFilterColumn filterColumn = new SchemeFilterColumn();
        filterColumn.setFieldName(filterName);
        filterColumn.setEntityType(filterContainer.getEntityType());
        filterColumn.setView(filterContainer.getView());
        filterColumn.setContext(filterContainer.getContext());
        // The caption comes from the column's filter field and is set after the name, entity type,
        // view and context.
        filterColumn.setCaption(filterColumn.getFilterField().getCaption());
        return filterColumn;
    }



}
