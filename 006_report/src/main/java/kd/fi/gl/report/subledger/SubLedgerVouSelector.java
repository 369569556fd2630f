/*
 * Builds the voucher query behind the sub-ledger report: a select string, a filter array, and the
 * column positions that the output function uses to read each row. The constructor's order
 * matters: initSel fills queryField with one alias per select item, initQFilters may write the
 * start and end period back into the shared query parameters, and the index fields are then
 * resolved by looking up aliases in queryField. Any field that was not selected gets index -1.
 * getDataSet runs the query through a timeout wrapper, either unlimited or capped at the display
 * limit.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.voucher.dimquery.LimitSizeDimVchQuery;

public class SubLedgerVouSelector implements ISelector {

  private static final Log LOG = LogFactory.getLog(SubLedgerVouSelector.class);

  /**
   * Shared with reportQuery; initQFilters can change its start and end period in date-range mode.
   */
  protected QueryParamRpt qpRpt;
  protected String selField;

  /**
   * Aliases in the same order as the select items, so an alias's position here is its column index
   * in the data set.
   */
  private List<String> queryField;

  protected QFilter[] qFilters;
  private SubLedgerReportQuery reportQuery;

  private SubLedgerVouFunction outPutFunction;
  private int orgIndex;
  /**
   * One entry per common assist, in the order of qpRpt.getCommonAssists(); getComAssistIndex reads
   * it by that position.
   */
  private List<Integer> comAssistIndexer;


  private int accountIndex;


  private int bookDateIndex;

  private int bizDateIndex;

  private int vouNoIndex;

  private int vouRateIndex;

  private int vouTypeIDIndex;


  private int descIndex;

  private int vouIdIndex;

  private int vouEntryIdIndex;

  private static final String FENTRY_ID = "fentryid";

  private int currencyIndex;


  private int assgrpIndex;

  private int descAssgrpIndex;

  private int descFlexesIndex;

  private int measureunitIndex;

  private int entryDcIndex;

  private int entryBizDateIndex;

  /**
   * One position per type in the output index's type string, in that order, built by
   * setIndexes("debit").
   */
  private int[] debitIndexes;

  private int[] creditIndexes;

  private int debitQtyIndexes;

  private int creditQtyIndexes;

  private int debitPriceIndexes;

  private int creditPriceIndexes;

  private int periodIndex;

  private int seqIndex;

  private QFilter voucherFilter;

  /**
   * One position per sort entry not covered by SubLedgerSortFieldEnum, in sort-entry order.
   */
  private int[] extSortFieldIndex;

  /**
   * Stays -1 unless isShowQty added the debitqty alias.
   */
  public int getDebitQtyIndexes() {
      return debitQtyIndexes;
  }

  public int getCreditQtyIndexes() {
      return creditQtyIndexes;
  }

  /**
   * Stays -1 unless isShowPrice added the debitprice alias.
   */
  public int getDebitPriceIndexes() {
      return debitPriceIndexes;
  }

  public int getCreditPriceIndexes() {
      return creditPriceIndexes;
  }

  /**
   * voucherFilter and reportQuery must be set before initQFilters and initSel read them, and
   * initSel must run before any index lookup, since it is what fills queryField.
   */
  public SubLedgerVouSelector(SubLedgerReportQuery reportQuery, QFilter voucherFilter) {
    this.voucherFilter = voucherFilter;
    this.reportQuery = reportQuery;
    qpRpt = reportQuery.getQueryParam();
    selField = initSel();
    qFilters = initQFilters();
    outPutFunction = new SubLedgerVouFunction(this);

    // 初始化各种index待outputFunction使用
    initIndexes();
    initExtSortFieldIndex();
  }

  /**
   * A null or empty sort entry list leaves an empty array; fields the enum recognises add no
   * entry.
   */
  private void initExtSortFieldIndex() {
    List<Integer> indexs = new ArrayList<>(10);
    List<Object> sort = this.reportQuery.getSortEntry();
    if (sort != null && !sort.isEmpty()) {
      for (Object obj : sort) {
        DynamicObject sortRow = (DynamicObject) obj;
        String field = sortRow.getString("fieldcombo");
        if (SubLedgerSortFieldEnum.isIn(field)) {
          continue;
        } else {
          // Strips everything up to the first dot so the name matches the alias initSel gave that
          // field. A field that is still not found gets index -1 here.
          if (field.contains(".")) {
            field = field.substring(field.indexOf(".") + 1);
          }
          indexs.add(queryField.indexOf(field));
        }
      }
    }
    extSortFieldIndex = indexs.stream().mapToInt(x -> x).toArray();
  }

  /**
   * Each lookup returns -1 for an alias that initSel skipped; for example, currencyIndex is -1
   * unless qpRpt.isQueryCurrency() is true.
   */
  private void initIndexes() {
    orgIndex = queryField.indexOf("org");
    comAssistIndexer =
        qpRpt.getCommonAssists().stream().map(comAssist -> queryField.indexOf(comAssist.key))
            .collect(Collectors.toList());

    accountIndex = queryField.indexOf("account");


    bookDateIndex = queryField.indexOf("bookeddate");

    bizDateIndex = queryField.indexOf("bizdate");

    vouNoIndex = queryField.indexOf("billno");

    vouRateIndex = queryField.indexOf("localrate");

    vouTypeIDIndex = queryField.indexOf("vchtype_id");

    descIndex = queryField.indexOf("edescription");

    vouIdIndex = queryField.indexOf("id");

    vouEntryIdIndex = queryField.indexOf(FENTRY_ID);

    currencyIndex = queryField.indexOf("currency");

    assgrpIndex = queryField.indexOf("assgrp");

    descAssgrpIndex = queryField.indexOf("descassgrp");

    descFlexesIndex = queryField.indexOf("descflexes");

    measureunitIndex = queryField.indexOf("measureunit");

    entryDcIndex = queryField.indexOf("entrydc");

    entryBizDateIndex = queryField.indexOf("ebizdate");

    debitIndexes = setIndexes("debit");

    creditIndexes = setIndexes("credit");

    periodIndex = queryField.indexOf("period");

    seqIndex = queryField.indexOf("seq");

    debitQtyIndexes = queryField.indexOf("debitqty");
    creditQtyIndexes = queryField.indexOf("creditqty");
    debitPriceIndexes = queryField.indexOf("debitprice");
    creditPriceIndexes = queryField.indexOf("creditprice");
  }

  /**
   * Looks up every name that merge builds; for example, if the type string were "for", this would
   * look up "debitfor", the alias that initSel gives entries.debitori when currency is queried.
   */
  private int[] setIndexes(String flag) {
    List<Integer> list = new ArrayList<>(4);
    for (String field : this.merge(flag)) {
      list.add(queryField.indexOf(field));
    }
    return list.stream().mapToInt(x -> x).toArray();
  }

  /**
   * Builds every prefix-and-suffix pair, prefix first: prefix "debit,credit" with types "a,b"
   * gives debita, debitb, credita, creditb.
   */
  private String[] merge(String prefix) {
    List<String> list = new ArrayList<>();
    for (String pre : prefix.split(",")) {
      for (String suf : this.reportQuery.getOutPutIndex().getTypes().split(",")) {
        list.add(pre + suf);
      }
    }
    return list.toArray(new String[0]);
  }

  /**
   * init query fields
   */
  private String initSel() {
    // Each item is either a bare path or "path alias", separated by one space; the loop at the end
    // of this method depends on that form.
    List<String> sel = new ArrayList<>(16);
    sel.add("id");
    sel.add("billno");
    sel.add(String.join("", "entries", ".", "localrate",
        " ", "localrate"));
    sel.add("vouchertype vchtype_id");// 凭证类型

    sel.add("bookeddate");
    sel.add("bizdate");
    sel.add("period");

    sel.add(String.join("", "entries", ".", "id",
        " ", FENTRY_ID));

    sel.add(String.join("", "entries", ".", "edescription",
        " ", "edescription"));

    sel.add(String.join("", "entries", ".", "account", " ",
        "account"));

    sel.add("org");
    // Each common assist key k is selected as "entries.k k", so initIndexes can find it by the key
    // alone.
    qpRpt.getCommonAssists().forEach(commonAssist -> {
      sel.add("entries" + "." + commonAssist.key + " " + commonAssist.key);
    });
    if (qpRpt.isQueryCurrency()) {
      sel.add(String.join("", "entries", ".", "currency",
          " ", "currency"));
    }
    if (qpRpt.isShowAssist()) {
      sel.add(String.join("", "entries", ".", "assgrp",
          " ", "assgrp"));
    }
    if (qpRpt.isShowQty()) {
      sel.add(String.join("", "entries", ".", "measureunit",
          " ", "measureunit"));
    }
    if (qpRpt.isBindDescassgrp()) {
      sel.add(String.join("", "entries", ".", "descassgrp",
          " ", "descassgrp"));
      sel.add(String.join("", "entries", ".", "descflexes",
          " ", "descflexes"));
    }
    if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
      sel.add(String.join("", "entries", ".", "ebizdate",
          " ", "ebizdate"));
    }

    // These amount fields are added without a duplicate check; their aliases come from the same
    // space split below.
    sel.addAll(MulCurReportUtil.getVoucherLocalAmountFields3(qpRpt.getLocaleCurType()));
    if (qpRpt.isQueryCurrency()) {
      sel.add(String.join("", "entries", ".", "debitori",
          " ", "debitfor"));
      sel.add(String.join("", "entries", ".", "creditori",
          " ", "creditfor"));
    }
    sel.add(String.join("", "entries", ".", "entrydc",
        " ", "entrydc"));
    // 是否显示数量
    if (qpRpt.isShowQty()) {
      // The same entry quantity is selected twice under two aliases, so both the debit and the
      // credit column carry it.
      sel.add(String.join("", "entries", ".", "quantity",
          " ", "debitqty"));
      sel.add(String.join("", "entries", ".", "quantity",
          " ", "creditqty"));
    }
    // 是否显示价格
    if (qpRpt.isShowPrice()) {
      sel.add(String.join("", "entries", ".", "price", " ",
          "debitprice"));
      sel.add(String.join("", "entries", ".", "price", " ",
          "creditprice"));
    }

    sel.add(String.join("", "entries", ".", "seq", " ",
        "seq"));
    // A sort field is appended only if the identical select string is not there yet. A dotted path
    // is aliased by what follows its first dot, so "entries.x" becomes "entries.x x", which is the
    // name initExtSortFieldIndex looks for.
    List<Object> sortEntry = reportQuery.getSortEntry();
    if (Objects.nonNull(sortEntry)) {
      for (Object obj : sortEntry) {
        DynamicObject sortentry = (DynamicObject) obj;
        String field = sortentry.getString("fieldcombo");
        if (SubLedgerSortFieldEnum.isIn(field)) {
          continue;
        } else {
          if (field.contains(".")) {
            String entriesField =
                String.join(" ", field, field.substring(field.indexOf(".") + 1));
            if (sel.indexOf(entriesField) == -1) {
              sel.add(entriesField);
            }
          } else {
            if (sel.indexOf(field) == -1) {
              sel.add(field);
            }
          }
        }
      }
    }
    // For example, "vouchertype vchtype_id" yields "vchtype_id", and the bare "org" yields "org".
    queryField = new ArrayList<>();
    for (String s : sel) {
      String[] split = s.split(" ");
      if (split.length == 1) {
        queryField.add(split[0]);
      } else {
        queryField.add(split[1]);
      }
    }

    // List.toString gives "[a, b]"; removing the brackets leaves the comma-separated select
    // string.
    return sel.toString().replace("[", "").replace("]", "");
  }

  /**
   * Combines org, book type, common-assist, period, status and optional account, currency and
   * external filters into one array.
   */
  private QFilter[] initQFilters() {
    List<QFilter> list = new ArrayList<>();
    list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
    list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
    list.addAll(qpRpt
        .getComAssistFiltersForBill(key -> "entries" + "." + key));

    int searchType = qpRpt.getSearchType();
    // 按日期范围查询，取与日期范围相交的期间
    if (searchType == 2) {
      Date startDate = qpRpt.getStartDate();
      Date endDate = qpRpt.getEndDate();
      QFBuilder periodFilterBuilder = new QFBuilder("periodtype", "=", qpRpt.getPeriodType());
      periodFilterBuilder.add("begindate", "<=", endDate);
      periodFilterBuilder.add("enddate", ">=", startDate);
      List<Long> periodPkValueList = QueryServiceHelper
          .queryPrimaryKeys("bd_period", periodFilterBuilder.toArray(), null, -1).stream()
          .map(x -> (Long) x).collect(Collectors.toList());
      if (!periodPkValueList.isEmpty()) {
          list.add(new QFilter("period", "in", periodPkValueList));

          // 保存qpRpt起止期间
          this.qpRpt.setStartPeriod(Collections.min(periodPkValueList));
          this.qpRpt.setEndPeriod(Collections.max(periodPkValueList));
      }
    } else {
      // An inclusive range on period id, taken straight from the query parameters.
      list.add(new QFilter("period", ">=",
          qpRpt.getStartPeriod()));
      list.add(
          new QFilter("period", "<=", qpRpt.getEndPeriod()));
    }

    list.add(new QFilter("billstatus", "in",
        new String[] {"B", "C"}));

    // Vouchers with source type "1" are left out only when isSubstractPL is set.
    if (qpRpt.isSubstractPL()) {
      list.add(new QFilter("sourcetype", "!=", "1"));
    }
    if (reportQuery.isSelectedAccount()) {
      Set<Long> accIds = reportQuery.getAllQueryIds();
      list.add(new QFilter("entries.account", "in", accIds));
    }

    // Adds a currency filter only when neither isSynCurrency nor isAllCurrency is true.
    if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
      list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
    }

    // The filter passed to the constructor goes last, as one more element of the array.
    if (voucherFilter != null) {
      list.add(voucherFilter);
    }

    return list.toArray(new QFilter[0]);
  }

  @Override
  public List<String> getQueryFields() {
    return queryField;
  }

  @Override
  public QFilter[] getQFilters() {
    return qFilters;
  }

  @Override
  public SubLedgerReportQuery getReportQuery() {
    return reportQuery;
  }

  /**
   * A null argument falls back to the filters built in the constructor; the chosen filters are
   * logged before the query runs inside voucherQueryWithTimeOut.
   */
  @Override
  public DataSet getDataSet(QFilter[] filter) {
    QFilter[] vchFilters = filter == null ? qFilters : filter;
    LOG.info("report query filter as: " + StringUtils.join(vchFilters));
    return BusinessLimitService.voucherQueryWithTimeOut(() -> {
        return QueryVchDataSet(vchFilters);
    });
  }

  /**
   * Export-all and date-range mode query every row and record a size of -1. Otherwise it asks for
   * one row more than the display limit, so an overflow can be detected. For example, with a limit
   * of 1000 and a reported count of 1001, it stores 1001 and trims the data set to the first 1000
   * rows.
   */
  private DataSet QueryVchDataSet(QFilter[] vchFilters){
    DataSet vchDS;
    if (qpRpt.isExportAll() || (qpRpt.getSearchType() == 2)) {
      reportQuery.setVchDataSetSize(-1);
      vchDS = VoucherQueryUtils.queryDataSet(selField, vchFilters, null, -1);
    }
    else {
      int voucherDisplayLimit = reportQuery.voucherDisplayLimit;
      Tuple<DataSet, Integer> queryResult =
          new LimitSizeDimVchQuery(this.reportQuery.getQueryParam().getFilterInfo()).query(vchFilters, selField, null,
              voucherDisplayLimit + 1);
      vchDS = queryResult.item1;
      int vchDSCount = queryResult.item2;
      reportQuery.setVchDataSetSize(vchDSCount);
      // 超过voucherDisplayLimit条时只保留前voucherDisplayLimit条
      if (vchDSCount > voucherDisplayLimit) {
        vchDS = vchDS.limit(0, voucherDisplayLimit);
      }
    }
    return vchDS;
  }

  /**
   * num is a position in qpRpt.getCommonAssists(); a position outside that list throws an
   * IndexOutOfBoundsException.
   */
  public int getComAssistIndex(int num) {
    return comAssistIndexer.get(num);
  }

  @Override
  public OutPutFunction getOutPutFunction() {
    return outPutFunction;
  }

  public int getAccountIndex() {
    return accountIndex;
  }

  public int getBookDateIndex() {
    return bookDateIndex;
  }

  public int getBizDateIndex() {
    return bizDateIndex;
  }

  public int getVouNoIndex() {
    return vouNoIndex;
  }

  public int getVouRateIndex() {
    return vouRateIndex;
  }

  public int getDescIndex() {
    return descIndex;
  }


  public int getVouIdIndex() {
    return vouIdIndex;
  }

  public int getVouEntryIdIndex() {
    return vouEntryIdIndex;
  }

  public int getCurrencyIndex() {
    return currencyIndex;
  }

  public int getAssgrpIndex() {
    return assgrpIndex;
  }

  public int getDescAssgrpIndex() {
    return descAssgrpIndex;
  }

  public int getDescFlexesIndex() {
    return descFlexesIndex;
  }

  public int getMeasureunitIndex() {
    return measureunitIndex;
  }

  public int getEntryDCIndex() {
    return entryDcIndex;
  }

  public int getEntryBizDateIndex() {
    return entryBizDateIndex;
  }

  public int[] getDebitIndexes() {
    return debitIndexes;
  }

  public int[] getCreditIndexes() {
    return creditIndexes;
  }

  public int getPeriodIndex() {
    return periodIndex;
  }

  public int getSeqIndex() {
    return seqIndex;
  }

  public int getOrgIndex() {
    return orgIndex;
  }

  /**
   * Replaces the function that the constructor created.
   */
  public void setOutPutFunction(SubLedgerVouFunction outPutFunction) {
    this.outPutFunction = outPutFunction;
  }

  public int getVouTypeIDIndex() {
    return vouTypeIDIndex;
  }

  /**
   * Returns the same array as getQFilters.
   */
  public QFilter[] getFilters() {
    return qFilters;
  }

  public int[] getExtSortFieldIndex() {
    return extSortFieldIndex;
  }

  /**
   * Overrides the positions that initExtSortFieldIndex computed; callers then read whatever array
   * is set here.
   */
  public void setExtSortFieldIndex(int[] extSortFieldIndex) {
    this.extSortFieldIndex = extSortFieldIndex;
  }

  public QFilter getVoucherFilter() {
    return voucherFilter;
  }

}
