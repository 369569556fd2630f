/*
 * Computes voucher list summary totals from two sources: vouchers in status B and C are summed
 * from an aggregate over gl_balance, and every other status is summed by the normal voucher
 * summary query. getSummaryResult is the entry point, and checkBalQueryEnable gates it on a
 * parameter, the sum fields and every filter. sumVoucher temporarily rewrites the status filter on
 * the shared QueryBuilder and then restores it. sumBalance then translates the voucher filters
 * into balance filters, and each balance sum is added by position to the matching voucher total.
 */
package kd.fi.gl.formplugin.voucher.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 凭证列表汇总优化帮助类
 * 优化策略：如果满足特定条件（单据状态过滤条件包含已审核、核准状态，过滤维度均可转换为科目余额表的过滤条件，且汇总字段均可映射到科目余额表金额字段），
 * 已审核、核准状态的金额使用科目余额表金额字段汇总，其余状态的凭证仍汇总凭证表
 *
 */
public class VoucherListSummaryHelper {

    private static final Log LOGGER   = LogFactory.getLog(VoucherListSummaryHelper.class);
    private static final String   ENTRIES = "entries.";
    /**
     * Reads a boolean switch from bill parameters, defaulting to false when it is unset, and logs
     * the value on every call.
     */
    private static boolean isBalQueryEnable() {
        boolean isBalQueryEnable = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.query.balQuery.enable", false);
        LOGGER.info("VoucherListSummaryHelper_isBalQueryEnable:" + isBalQueryEnable);
        return isBalQueryEnable;
    }

    /**
     * Returns true only when the switch is on, at least one sum field and one filter exist, and
     * one of the two sum-field and filter combinations below holds.
     */
    public static boolean checkBalQueryEnable(QueryBuilder queryBuilder) {
        //过滤、校验需要汇总的字段是否满足使用科目余额表汇总
        if (!isBalQueryEnable()) {
            return false;
        }
        List<ListField> sumFields = queryBuilder.getSumFields();
        if (CollectionUtils.isEmpty(sumFields)) {
            return false;
        }

        // Example of the combined test: sums {debitlocal, debitlocamount} with a filter on
        // entries.account fail the first branch on the sum field and the second on the filter, so
        // the result is false.
        QFilter[] filters = queryBuilder.getFilters();
        if (filters == null || filters.length == 0) {
            // 无过滤条件时不使用余额表汇总
            return false;
        }
        // 汇总字段不含debitlocamount/creditlocamount时，分录维度的过滤条件也可转换为余额表过滤条件
        // 汇总字段含debitlocamount/creditlocamount时，只支持单据头及分录组织、期间的过滤条件
        return sumFields.stream().allMatch(x -> "debitlocal".equalsIgnoreCase(x.getKey())
                        || "creditlocal".equalsIgnoreCase(x.getKey())
                        || "debitori".equalsIgnoreCase(x.getKey())
                        || "creditori".equalsIgnoreCase(x.getKey())) &&
                Arrays.stream(filters).allMatch(x -> isFilterMatchBalanceDim(x, true)) ||
                sumFields.stream().allMatch(x -> "debitlocal".equalsIgnoreCase(x.getKey())
                        || "creditlocal".equalsIgnoreCase(x.getKey())
                        || "debitori".equalsIgnoreCase(x.getKey())
                        || "creditori".equalsIgnoreCase(x.getKey())
                        || "debitlocamount".equalsIgnoreCase(x.getKey())
                        || "creditlocamount".equalsIgnoreCase(x.getKey())) &&
                        Arrays.stream(filters).allMatch(x -> isFilterMatchBalanceDim(x, false));
    }

    /**
     * 过滤条件是否符合使用科目余额表汇总
     * 单据状态、组织、账簿类型、期间、科目表及分录组织、分录期间的过滤条件总是支持
     * withEntry=true时，还支持分录的科目、核算维度、币别、计量单位及最大辅助核算项的过滤条件
     */
    private static boolean isFilterMatchBalanceDim(QFilter filter, boolean withEntry) {
        // Filters with nested conditions are rejected outright rather than inspected.
        if (!CollectionUtils.isEmpty(filter.getNests(false))) {
            return false;
        }

        String property = filter.getProperty();
        if (property == null) {
            return false;
        }

        // A billstatus filter counts only if it selects both B and C. Header and entry org and
        // period prefixes always pass. Account, assgrp, currency, measureunit and entries.<key>
        // for each max common-assist key, bare or with .id, pass only when withEntry is true.
        return isStatusFilterMatchBalQuery(filter) ||
                (property.startsWith("org") || property.startsWith("booktype") || property.startsWith("period") || property.startsWith("accounttable")) || (
                        // 凭证分录过滤维度
                        property.startsWith("entries.eorg") || property
                                .startsWith("entries.eperiod") || withEntry && (property
                                .equalsIgnoreCase("entries.account") || property.equalsIgnoreCase("entries.account.id") ||
                                property.equalsIgnoreCase("entries.assgrp")
                                        || property.equalsIgnoreCase("entries.assgrp.id") ||
                                        property.startsWith("entries.currency") ||
                                        property.startsWith("entries.measureunit") ||
                        ComAssistTable.getMaxCommonAssistKeys().stream().map(k -> (ENTRIES + k))
                                .anyMatch(x -> property.equalsIgnoreCase(x) || property.equalsIgnoreCase(x + ".id"))));
    }

    private static boolean isStatusFilterMatchBalQuery(QFilter filter) {
        if ("billstatus".equalsIgnoreCase(filter.getProperty())) {
            Set<String> statusInFilter = getStatusInFilter(filter);
            // Both codes are required, so a status filter selecting only B makes the whole filter
            // set ineligible.
            return statusInFilter.contains("B") && statusInFilter.contains("C");
        }
        return false;
    }

    private static Set<String> getStatusInFilter(QFilter statusFilter) {
        String cp = statusFilter.getCP();
        Set<String> statusInFilter = convertValueToList(statusFilter.getValue()).stream()
                .map(Object::toString)
                .collect(Collectors.toSet());

        // = and in return the listed codes, while != and not in return the complement within A to
        // D; for example, != D yields {A, B, C}. Any other operator yields an empty set, which
        // never passes the B-and-C check.
        switch (cp) {
            case "=":
            case "in":
                return statusInFilter;
            case "!=":
            case "not in":
                Set<String> allStatus = Sets.newHashSet("A", "B", "C", "D");
                allStatus.removeIf(statusInFilter::contains);
                return allStatus;
        }
        return Collections.emptySet();
    }

    /**
     * Normalizes a filter value to a list without nulls: a collection or object array is flattened
     * one level, any other non-null value becomes a single item, and null becomes an empty list.
     */
    private static List<Object> convertValueToList(Object value) {

        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else if (value != null && value.getClass().isArray()) {
            return Arrays.stream((Object[]) value).filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else if (value != null) {
            return Collections.singletonList(value);
        }
        return Collections.emptyList();
    }

    /**
     * Returns empty when the balance path is not allowed or no filter converts to a balance
     * filter, so the caller keeps its default summary.
     */
    public static Optional<List<SummaryResult>> getSummaryResult(QueryBuilder queryBuilder,
            ComAssistTable comAssistTable) {
        if (!checkBalQueryEnable(queryBuilder)) {
            return Optional.empty();
        }
        // 凭证表汇总（已审核、核准以外的状态）
        List<SummaryResult> summaryResults = sumVoucher(queryBuilder);
        // 科目余额表汇总
        Object[] balSums = sumBalance(queryBuilder, comAssistTable);
        if (balSums == null) {
            return Optional.empty();
        }
        // Balance sums are matched to voucher results by index, which relies on both following the
        // sum-field order. A null or blank balance value leaves that voucher total unchanged.
        for (int i = 0; i < summaryResults.size(); i++ ) {
            if (StringUtils.isBlank(balSums[i])) {
                continue;
            }
            SummaryResult summaryResult = summaryResults.get(i);
            summaryResult.addResult(new BigDecimal(balSums[i].toString()));
        }

        return Optional.of(summaryResults);
    }

    /**
     * Swaps the builder's filters in place only for the duration of the query, because sumBalance
     * reads the same builder's filters afterwards.
     */
    private static List<SummaryResult> sumVoucher(QueryBuilder queryBuilder) {
        // 过滤条件去掉已审核、核准状态，只汇总其余状态的凭证
        QFilter[] filters = queryBuilder.getFilters();
        List<QFilter> voucherFilters = Arrays.stream(filters).collect(Collectors.toList());
        List<QFilter> statusFilters = Arrays.stream(filters)
                .filter(VoucherListSummaryHelper::isStatusFilterMatchBalQuery).collect(Collectors.toList());
        // Union of the statuses from every eligible status filter, each of which includes B and C.
        Set<String> status = statusFilters.stream().flatMap(x -> getStatusInFilter(x).stream()).collect(Collectors.toSet());
        // With no eligible status filter, the voucher side is limited to A and D, so B and C
        // amounts come only from the balance table.
        if (status.isEmpty()) {
            voucherFilters.add(new QFilter("billstatus", "in", Lists.newArrayList("A", "D")));
        } else {
            voucherFilters.removeAll(statusFilters);
            // Example: billstatus in (A, B, C) gives {A, B, C}, and removing B and C leaves a
            // voucher query on billstatus in {A}.
            status.remove("B");
            status.remove("C");
            if (status.isEmpty()) {
                // 无其余状态时，按汇总字段的key返回零值
                List<ListField> sumFields = queryBuilder.getSumFields();
                List<SummaryResult> summaryResults = new ArrayList<>(sumFields.size());
                for (ListField sumField : sumFields) {
                    // Zero results follow the sum-field order, with dots in the key replaced by
                    // underscores, so the balance sums can still be added by index.
                    SummaryResult summaryResult = new SummaryResult(
                            sumField.getListFieldKey().replace('.', '_'), BigDecimal.ZERO,
                            sumField.getSummary());
                    summaryResults.add(summaryResult);
                }
                return summaryResults;
            }
            voucherFilters.add(new QFilter("billstatus", "in", status));
        }
        queryBuilder.setFilters(voucherFilters.toArray(new QFilter[0]));
        List<SummaryResult> summaryResults = SumQuery.getSummaryResults(queryBuilder);
        // Puts the original array back so sumBalance and the caller see the unmodified filters.
        queryBuilder.setFilters(filters);
        return summaryResults;
    }

    private static Object[] sumBalance(QueryBuilder queryBuilder, ComAssistTable comAssistTable) {
        QFilter[] filters = queryBuilder.getFilters();
        List<QFilter> balanceFilters = new ArrayList<>(filters.length);

        // Filters that cannot be mapped, such as billstatus, entry org and entry period, are
        // dropped and do not limit the balance aggregate.
        Arrays.stream(filters).forEach(x -> convertVoucherFilterToBalanceFilter(x, comAssistTable).ifPresent(balanceFilters::add));
        if (balanceFilters.isEmpty()) {
            // 无可转换的余额表过滤条件时，返回null，由调用方改用凭证列表默认汇总
            return null;
        }
        List<ListField> sumFields = queryBuilder.getSumFields();
        // Builds select expressions such as sum(debitfor) debitori, with each balance column
        // aliased by its voucher sum key. Keys without a mapping are left out.
        String[] sums = sumFields.stream().map(x -> {
            Optional<String> balanceAmtField = mapToBalanceAmtField(x.getKey());
            return balanceAmtField.map(s -> "sum(" + s + ") " + x.getKey()).orElse(null);
        }).filter(Objects::nonNull).toArray(String[]::new);

        ORM orm = ORM.create();
        orm.setDataEntityType("gl_balance", EntityMetadataCache.getDataEntityType("gl_balance"));
        return orm.aggregate(queryBuilder.getEntityType().getDBRouteKey(),
                "gl_balance", sums, balanceFilters.toArray(new QFilter[0]));
    }

    /**
     * Both local-amount keys for a side map to the same balance column, and original-currency
     * amounts map to the for columns.
     */
    private static Optional<String> mapToBalanceAmtField(String voucherAmtField) {
        switch (voucherAmtField) {
            case "debitlocal":
            case "debitlocamount":
                return Optional.of("debitlocal");
            case "creditlocal":
            case "creditlocamount":
                return Optional.of("creditlocal");
            case "debitori":
                return Optional.of("debitfor");
            case "creditori":
                return Optional.of("creditfor");
            default:
                return Optional.empty();
        }
    }

    /**
     * 将凭证表过滤条件转换为科目余额表过滤条件
     */
    private static Optional<QFilter> convertVoucherFilterToBalanceFilter(QFilter qFilter, ComAssistTable comAssistTable) {
        String property = qFilter.getProperty();
        if (property == null) {
            return Optional.empty();
        }
        // 分录组织、分录期间不转换
        if (property.startsWith("entries.eorg") || property.startsWith("entries.eperiod")) {
            // Entry org and entry period pass isFilterMatchBalanceDim but have no balance
            // equivalent here, so they restrict only the voucher side.
            return Optional.empty();
        }

        // 适用凭证表和余额表相同的过滤条件
        if (property.startsWith("org") || property.startsWith("booktype") || property.startsWith("period")
                || property.startsWith("accounttable")) {
            return Optional.of(qFilter);
        }
        // 分录字段去掉分录前缀
        if (property.equalsIgnoreCase("entries.assgrp")
                || property.equalsIgnoreCase("entries.assgrp.id")
                || property.startsWith("entries.currency") || property.startsWith("entries.measureunit")) {
            // Strips the entries. prefix, so entries.currency.id becomes currency.id, and keeps
            // the operator and value.
            return Optional.of(new QFilter(qFilter.getProperty().replace("entries.", ""), qFilter.getCP(),
                    qFilter.getValue()));
        }
        // 科目字段映射
        if (property.startsWith("entries.account")) {
            // 凭证表科目字段是科目视图，余额表是科目masterid，故根据科目视图ID过滤条件查找科目视图获取masterid
            QFilter idF = new QFilter("id", qFilter.getCP(), qFilter.getValue());
            // Loads the account views that match the original operator and value and collects
            // their masterid values. If none match, the result is an in filter with no ids.
            List<Long> mids = BusinessDataServiceHelper
                    .loadFromCache("bd_accountview", "masterid", idF.toArray()).values().stream()
                    .map(acct -> acct.getLong("masterid")).collect(Collectors.toList());

            return Optional.of(new QFilter("account", "in", mids));
        } else if (comAssistTable != null && property.startsWith("entries.comassist")) {
            // The second dotted segment is taken as the common-assist key, so entries.<key>.id
            // yields <key>.
            String comAssistKey = property.split("\\.")[1];
            //核算维度
            Optional<CommonAssist> commonAssist = comAssistTable.getCommonAssist(comAssistKey);
            if (commonAssist.isPresent()) {
                // The assist's value source names the base-data entity whose masterid values
                // replace the ids in the filter, in the same way as the account mapping above.
                String comAssistEntity = commonAssist.get().getValueSource();
                Set<Long> mids = BusinessDataServiceHelper
                        .loadFromCache(comAssistEntity, "masterid",
                                       new QFilter("id", qFilter.getCP(), qFilter.getValue()).toArray()).values().stream()
                        .map(dyo -> dyo.getLong("masterid")).collect(Collectors.toSet());
                return Optional.of(new QFilter(comAssistKey, "in", mids));
            }
        }
        // No balance filter is produced for any other property, including billstatus and
        // common-assist fields when no table is given.
        return Optional.empty();
    }
}
