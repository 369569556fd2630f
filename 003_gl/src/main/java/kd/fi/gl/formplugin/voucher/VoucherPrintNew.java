/*
 * Print plugin for the "gl_voucher" main data source. Before loading, it adds local-currency and
 * entry fields to the queries. After loading, it works through each voucher in turn. It merges
 * entries by a user-chosen key, drops all-zero lines if configured, and rounds amounts to currency
 * precision with symbol and code. It also renumbers seq, reformats assist group text and fills
 * common assist numbers and names. The user's print settings are read once per event, and one
 * common assist replacer serves every voucher in the event; it is finished after the loop.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.util.FlexFormatUtil;
import kd.fi.gl.util.PrintUtil;
import kd.fi.gl.util.replace.CommonAssistValueReplacer;

public class VoucherPrintNew extends AbstractVoucherPrintPlugin {
    /**
     * User setting key whose stored value carries the summary mode and the zero-exclusion flag
     * read by getPrintConfig.
     */
    private static final String CONFIG_CUSTOM = "gl_voucher_customprintsetting";
    /**
     * sumfilter values that choose the merge key in sumData: 1 is account, currency, unit and
     * direction; 2 adds assist group text; 3 adds the main cash flow item.
     */
    private static final String SUMBYACCT = "1";
    private static final String SUMBYACCTWITHASSGRP = "2";
    private static final String SUMBYACCTWTIHCF = "3";
    private static final Log log = LogFactory.getLog(VoucherPrintNew.class);
    /**
     * Added to the voucher query so afterLoadData can read the local currency precision, number
     * and sign of every voucher row.
     */
    private static final String[] VOUCHER_FIELD = {
            "localcur.amtprecision",
            "localcur.number",
            "localcur.sign"
    };
    private static final String ASSGRP_ASSGRP = "assgrp.assgrp";
    private static final String DESCASSGRP_DESCASSGRP = "descassgrp.descassgrp";
    /**
     * Added to the entries child query; assgrp.assgrp is skipped when the template queries no
     * field starting with assgrp, while descassgrp.descassgrp is always added.
     */
    private static final String[] ENTRY_FIELD = {
            "maincfitem.number",
            "measureunit.number",
            "entrydc",
            "creditori",
            "debitori",
            "currency.amtprecision",
            "currency.number",
            "currency.sign",
            "assgrp.assgrp",
            "descassgrp.descassgrp"
    };

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
        // Fields must be added before loading so that the rows read in afterLoadData contain them.
        addCustomField(evt);
    }


    /**
     * Acts only on the main data source named gl_voucher, and on the first child source named
     * gl_voucher.entries when one exists.
     */
    void addCustomField(BeforeLoadDataEvent evt) {
        if (!(evt.getDataSource() instanceof MainDataSource)) {
            return;
        }
        if (!"gl_voucher".equalsIgnoreCase(evt.getDataSource().getDsName())) {
            return;
        }
        MainDataSource dataSource = (MainDataSource) evt.getDataSource();
        for (String vchField : VOUCHER_FIELD) {
            dataSource.addField(vchField);
        }

        String ekDs = String.join(".", "gl_voucher", "entries");
        List<PrtDataSource> collectEntry = dataSource.getChildrenDs().stream()
                .filter(ds -> ekDs.equalsIgnoreCase(ds.getDsName()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(collectEntry)) {
            PrtDataSource prtDataSource = collectEntry.get(0);
            // 先收集一下子段
            List<String> collect = prtDataSource.getQueryField()
                    .stream()
                    .filter(key -> key.startsWith("assgrp"))
                    .collect(Collectors.toList());
            boolean hasNotAssgrp = CollectionUtils.isEmpty(collect);
            for (String enField : ENTRY_FIELD) {
                if (hasNotAssgrp && enField.startsWith("assgrp")) {
                    continue;
                }
                prtDataSource.addField(enField);
            }
        }
    }

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
            // Only the main voucher data source is post-processed; empty results return early
            // below.
            if (! ("gl_voucher").equalsIgnoreCase(evt.getDataSource().getDsName())) {
            return;
        }

        List<DataRowSet> voucherdataRowSets = evt.getDataRowSets();
        if (voucherdataRowSets == null || voucherdataRowSets.isEmpty()) return;

        // The settings and entry-field checks are computed once and shared by every voucher in the
        // event.
        PrintConfig printConfig = getPrintConfig();
        List<String> entryFields = getEntryFields(evt.getDataSource());
        boolean containAssgrp = checkContainAssgrp(entryFields);
        boolean containDescAssgrp = checkContainDescAssgrp(entryFields);
        CommonAssistValueReplacer<DataRowSet> commonAssistValueReplacer = null;
        // The replacer is created only when an entry field starts with comassist. Its account
        // table comes from the first voucher's book, and all vouchers in the event share it.
        if (containsCommonAssist(entryFields)) {
            commonAssistValueReplacer = createCommonAssistValueReplacer((Long) voucherdataRowSets.get(0).getField("id").getValue());
        }
        MulLocalConfig[] configs = MulLocalConfig.enabledConfigs();
        for (DataRowSet voucherData : voucherdataRowSets
        ) {
            Field id = voucherData.getField("id");
            long voucherId = (long) id.getValue();
            // A zero id returns from the whole method rather than skipping one voucher, so later
            // vouchers and the finish call at the end are not reached.
            if (voucherId == 0) {
                return;
            }
            int amtprecision = ((IntegerField) voucherData.getField("localcur.amtprecision")).getValue();
            String localCurrencyNumber = ((TextField) voucherData.getField("localcur.number")).getValue();
            String localCurrencySign = ((TextField) voucherData.getField("localcur.sign")).getValue();

            CollectionField entries = voucherData.getCollectionField("entries");
            List<DataRowSet> valueList = entries.getValue();
            // Either the original entry list (no sumfilter) or a new list of merged rows; removals
            // below act on this list, which is written back as entries.
            List<DataRowSet> summed = sumDataByConfig(valueList, printConfig.getSumfilter(), configs);
            int seq = 1;
            for (Iterator<DataRowSet> iterator = summed.iterator(); iterator.hasNext(); ) {
                DataRowSet next = iterator.next();

                int precision = ((IntegerField) next.getField("currency.amtprecision")).getValue();
                String currencyNumber = ((TextField) next.getField("currency.number")).getValue();
                String currencySign = ((TextField) next.getField("currency.sign")).getValue();
                BigDecimal crLoc = ((DecimalField) next.getField("creditlocal")).getValue();
                BigDecimal drLoc = ((DecimalField) next.getField("debitlocal")).getValue();
                BigDecimal crOri = ((DecimalField) next.getField("creditori")).getValue();
                BigDecimal drOri = ((DecimalField) next.getField("debitori")).getValue();
                // With excludezero "1", a row is dropped only when local credit and debit are both
                // zero and no parallel local amount is non-zero; dropped rows take no seq number.
                if ("1".equals(printConfig.getExcludezero())) {
                    // 排除本位币
                    if (crLoc.compareTo(BigDecimal.ZERO) == 0 && drLoc.compareTo(BigDecimal.ZERO) == 0
                            // 排除并行本位币
                            && ! isExistsLocalAmountNonZero(next, configs)) {
                        iterator.remove();
                        continue;
                    }
                }
                // Local amounts are rounded half-up to the voucher's local precision, and original
                // amounts to the entry currency's precision; for example, 12.345 at precision 2
                // becomes 12.35.
                DecimalField crLocField = new DecimalField(crLoc.setScale(amtprecision, RoundingMode.HALF_UP));
                crLocField.setSymbol(localCurrencySign);
                crLocField.setCode(localCurrencyNumber);
                DecimalField drLocField = new DecimalField(drLoc.setScale(amtprecision, RoundingMode.HALF_UP));
                drLocField.setSymbol(localCurrencySign);
                drLocField.setCode(localCurrencyNumber);
                DecimalField crOriField = new DecimalField(crOri.setScale(precision, RoundingMode.HALF_UP));
                crOriField.setSymbol(currencySign);
                crOriField.setCode(currencyNumber);
                DecimalField drOriField = new DecimalField(drOri.setScale(precision, RoundingMode.HALF_UP));
                drOriField.setSymbol(currencySign);
                drOriField.setCode(currencyNumber);
                next.put("creditlocal", crLocField);
                next.put("debitlocal", drLocField);
                next.put("creditori", crOriField);
                next.put("debitori", drOriField);
                // Takes the debit field when the original credit is zero, otherwise the credit;
                // for example, credit 0 with debit 100 gives 100.
                DecimalField oriAmountField = crOri.compareTo(BigDecimal.ZERO) == 0 ? drOriField : crOriField;
                next.put("oriamount", oriAmountField);
                // Numbers the kept rows from 1 within each voucher, after merging and zero
                // exclusion.
                next.put("seq", new IntegerField(seq++));
                if (containAssgrp) {
                    putAssgrpIfExists(next);
                }
                if (containDescAssgrp) {
                    putDescAssgrpIfExists(next);
                }
                if (commonAssistValueReplacer != null) {
                    // Registers the row with its entry id and voucher id; the replacer's finish
                    // runs once after all vouchers.
                    commonAssistValueReplacer.addReplace(next, (long) (next.getField("id")).getValue(), voucherId);
                }
            }
            voucherData.put("entries", new CollectionField(summed));
        }
        if (commonAssistValueReplacer != null) {
            commonAssistValueReplacer.finish();
        }
    }


    /**
     * True when any enabled parallel-local config has a debit or credit field present in the row
     * with a non-zero value; absent fields count as zero, and no configs gives false.
     */
    boolean isExistsLocalAmountNonZero(DataRowSet row, MulLocalConfig[] configs) {
        if (configs.length == 0) return false;
        return Arrays.stream(configs)
                .anyMatch(x -> (row.containerKey(x.getDebitField()) && ((DecimalField) row.getField(x.getDebitField())).getValue().signum() != 0)
                        || (row.containerKey(x.getCreditField()) && ((DecimalField) row.getField(x.getCreditField())).getValue().signum() != 0));
    }


    /**
     * Reads the query fields of the first child source, de-duplicated through a HashSet, so their
     * order is not kept; with no children the list is empty. The cast relies on the caller's
     * gl_voucher check.
     */
    List<String> getEntryFields(
            PrtDataSource dataSource) {
        MainDataSource mainDataSource = (MainDataSource) dataSource;
        List<PrtDataSource> childrenDs = mainDataSource.getChildrenDs();
        List<String> entryFields;
        if (CollectionUtils.isNotEmpty(childrenDs)) {
            entryFields = new ArrayList<>(new HashSet<>(mainDataSource.getChildrenDs().get(0).getQueryField()));
        } else {
            entryFields = new ArrayList<>(0);
        }
        log.info("entryFields: {}", entryFields);
        return entryFields;
    }

    /**
     * 替换辅助项目分隔符。
     */
    void putAssgrpIfExists(DataRowSet newEntryDataRowSet) {
        // A null field or value leaves the row unchanged. When VOUCHER_FLEX_PRINTLN is on, display
        // separators become newlines so each assist item prints on its own line. The same field
        // object is then also stored under "assgrp".
        TextField assGrpAssGrpField = (TextField) newEntryDataRowSet.getField(ASSGRP_ASSGRP);
        if (assGrpAssGrpField == null || assGrpAssGrpField.getValue() == null) {
            return;
        }
        if (GLBillParamEnum.VOUCHER_FLEX_PRINTLN.getBooleanValue()) {
            assGrpAssGrpField.setValue(FlexFormatUtil.replaceDisplayValueSeparator(assGrpAssGrpField.getValue(), "\n"));
        }
        newEntryDataRowSet.put("assgrp", assGrpAssGrpField);
    }

    void putDescAssgrpIfExists(DataRowSet newEntryDataRowSet) {
        // Same as putAssgrpIfExists for descassgrp, except that only the value is checked for
        // null, not the field.
        TextField descAssGrpAssGrpField = (TextField) newEntryDataRowSet.getField(DESCASSGRP_DESCASSGRP);
        if (descAssGrpAssGrpField.getValue() == null) {
            return;
        }
        if (GLBillParamEnum.VOUCHER_FLEX_PRINTLN.getBooleanValue()) {
            descAssGrpAssGrpField.setValue(FlexFormatUtil.replaceDisplayValueSeparator(descAssGrpAssGrpField.getValue(), "\n"));
        }
        newEntryDataRowSet.put("descassgrp", descAssGrpAssGrpField);
    }

    List<DataRowSet> sumDataByConfig(List<DataRowSet> entries, String sumFilter, MulLocalConfig[] configs) {
        // A null or empty sumfilter returns the entries as loaded, with no merging.
        if (StringUtils.isNotEmpty(sumFilter)) {
            return sumData(entries, sumFilter, configs);
        }
        return entries;
    }


    PrintConfig getPrintConfig() {
        PrintConfig printConfig = new PrintConfig();
        // The setting is read as a JSON map with keys sumfilter and excludezero. On any exception,
        // the raw string becomes the sumfilter and excludezero stays null, so zero rows are kept.
        String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), CONFIG_CUSTOM);
        try {
            Map<String, String> cusdata = SerializationUtils.fromJsonString(settingData, Map.class);
            printConfig.setSumfilter(cusdata.get("sumfilter"));
            printConfig.setExcludezero(cusdata.get("excludezero"));
        } catch (Exception ex) {
            printConfig.setSumfilter(settingData);
        }
        return printConfig;
    }


    /**
     * Exact, case-insensitive match on the full assgrp.assgrp key.
     */
    boolean checkContainAssgrp(List<String> entryFields) {
        return entryFields.stream().anyMatch(field -> field.equalsIgnoreCase(ASSGRP_ASSGRP));
    }

    boolean checkContainDescAssgrp(List<String> entryFields) {
        return entryFields.stream().anyMatch(field -> field.equalsIgnoreCase(DESCASSGRP_DESCASSGRP));
    }


    /**
     * Common assist columns are recognised by the case-sensitive comassist prefix.
     */
    boolean containsCommonAssist(List<String> entryFields) {
        return entryFields.stream().anyMatch(field -> field.startsWith("comassist"));
    }

    /**
     * 按凭证所属账簿的科目表创建通用辅助项替换器
     */
    CommonAssistValueReplacer<DataRowSet> createCommonAssistValueReplacer(long voucherId) {

        // Loads the voucher's book to get its account table id. For each common assist property,
        // the callback writes "<key>.number" and "<key>.name" text fields into the row.
        long accountTableId = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "book").getDynamicObject("book").getLong(GLField.id_("accounttable"));

        return new CommonAssistValueReplacer<>(accountTableId, (commonAssistProperties, dataRowSet) -> {
            for (CommonAssistValueReplacer.CommonAssistProperties commonAssistProperty : commonAssistProperties) {
                dataRowSet.put(commonAssistProperty.getCommonAssist().key + ".number", new TextField(commonAssistProperty.getNumber()));
                dataRowSet.put(commonAssistProperty.getCommonAssist().key + ".name", new TextField(commonAssistProperty.getName()));
            }
        });
    }


    /**
     * 对主要字段求和，需要知道主要字段的类型
     */
    List<DataRowSet> sumData(List<DataRowSet> values, String sumType, MulLocalConfig[] configs) {
        // Declared outside the loop: for a sumType other than 1 to 3 it never changes, so every
        // row shares one key and merges into the first.
        String key = "";

        // LinkedHashMap keeps groups in order of first appearance, so merged rows print in entry
        // order.
        Map<String, DataRowSet> map = new LinkedHashMap<>();

        for (DataRowSet row : values) {
            switch (sumType) {
                case SUMBYACCT:
                    key = getSumKey(row, "account.id", "currency.id", "measureunit.id", "entrydc");
                    break;
                case SUMBYACCTWITHASSGRP:
                    key = getSumKey(row, "account.id", "assgrp.assgrp", "currency.id", "measureunit.id", "entrydc");
                    break;
                case SUMBYACCTWTIHCF:
                    key = getSumKey(row, "account.id", "maincfitem.id", "currency.id", "measureunit.id", "entrydc");
                    break;
            }

            // The first row seen for a key is kept as the group's row and mutated. For example,
            // two rows with the same account, currency, unit and direction and debits 100 and 50
            // become one row with debit 150.
            if (map.containsKey(key)) {
                DataRowSet newRow = map.get(key);

                // Sums are stored in new DecimalFields without symbol or code; rounding and
                // symbols are applied later in afterLoadData.
                newRow.put("creditori", new DecimalField(((DecimalField) row.getField("creditori")).getValue()
                        .add(((DecimalField) newRow.getField("creditori")).getValue())));
                newRow.put("debitori", new DecimalField(((DecimalField) row.getField("debitori")).getValue()
                        .add(((DecimalField) newRow.getField("debitori")).getValue())));
                newRow.put("creditlocal", new DecimalField(((DecimalField) row.getField("creditlocal")).getValue()
                        .add(((DecimalField) newRow.getField("creditlocal")).getValue())));
                newRow.put("debitlocal", new DecimalField(((DecimalField) row.getField("debitlocal")).getValue()
                        .add(((DecimalField) newRow.getField("debitlocal")).getValue())));
                // 数量合计
                newRow.put("quantity", new DecimalField(sumQty(newRow, row)));

                // 统计并行本位币
                for (MulLocalConfig config : configs) {
                    // A parallel amount is added only when the incoming row has that field, and
                    // the group row is then read for the same field.
                    if (row.containerKey(config.getDebitField())) {
                        newRow.put(config.getDebitField(), new DecimalField(((DecimalField) row.getField(config.getDebitField())).getValue()
                                .add(((DecimalField) newRow.getField(config.getDebitField())).getValue())));
                    }
                    if (row.containerKey(config.getCreditField())) {
                        newRow.put(config.getCreditField(), new DecimalField(((DecimalField) row.getField(config.getCreditField())).getValue()
                                .add(((DecimalField) newRow.getField(config.getCreditField())).getValue())));
                    }

                }

                map.put(key, newRow);
            } else {
                // The first row of a group has the fields outside its key cleared. Mode 1 clears
                // assist group and cash flow item, mode 3 clears assist group and mode 2 clears
                // cash flow item, since merged rows may differ in them.
                if (sumType.equals(SUMBYACCT)) {
                    row.put("assgrp", null);
                    row.put("assgrp.assgrp", null);
                    row.put("maincfitem", null);
                    row.put("maincfitem.number", null);
                    row.put("maincfitem.name", null);
                } else if (sumType.equals(SUMBYACCTWTIHCF)) {
                    row.put("assgrp", null);
                    row.put("assgrp.assgrp", null);
                } else if (sumType.equals(SUMBYACCTWITHASSGRP)) {
                    row.put("maincfitem", null);
                    row.put("maincfitem.number", null);
                    row.put("maincfitem.name", null);
                }
                map.put(key, row);
            }
        }
        // Returns a new list of one row per key, in first-seen order.
        return new ArrayList<>(map.values());
    }

    /**
     * Queries assgrp and id of the voucher entries matching the filter and maps entry id to assgrp
     * id. It then puts that id as "assgrp.id" on each row in place. Collectors.toMap throws on a
     * repeated entry id.
     */
    List<DataRowSet> addCustomColumns(List<DataRowSet> valueList, QFilter vchId) {
        DynamicObjectCollection entryCollection = QueryServiceHelper.query(
                "gl_voucher",
                String.join(",", "entries.assgrp", "entries.id"),
                vchId.toArray()
        );
        Map<Long, Long> entryIdToAssgrp = entryCollection.stream().collect(
                Collectors.toMap(entry -> entry.getLong("entries.id"), entry -> entry.getLong("entries.assgrp"))
        );

        return valueList.stream().peek(entry -> {
            ((LongField) entry.getField("id")).getValue();
            entry.put("assgrp.id", new LongField(entryIdToAssgrp.get(((LongField) entry.getField("id")).getValue())));
        }).collect(Collectors.toList());
    }


    /**
     * Joins the field values with "-" and drops the trailing dash; for example, account 101,
     * currency 1, unit null and direction D give "101-1-null-D". At least one key is needed.
     */
    String getSumKey(DataRowSet row, String ... fieldKeys) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String fieldKey : fieldKeys) {
            stringBuilder.append(row.getField(fieldKey).getValue()).append("-");
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * When the helper yields null for one side, the other side is returned; when both are null,
     * the result is null.
     */
    BigDecimal sumQty(DataRowSet e1, DataRowSet e2) {
        BigDecimal qty1 = PrintUtil.safeGetDecimalFieldValue(e1.getField("quantity"));
        BigDecimal qty2 = PrintUtil.safeGetDecimalFieldValue(e2.getField("quantity"));
        if (qty1 == null) {
            return qty2;
        }
        if (qty2 == null) {
            return qty1;
        }
        return qty1.add(qty2);
    }

    /**
     * Holds the two user setting strings: sumfilter "1" to "3" selects the merge mode, and
     * excludezero "1" drops all-zero rows.
     */
    static class PrintConfig {
        private String sumfilter;
        private String excludezero;

        public String getSumfilter() {
            return sumfilter;
        }

        public void setSumfilter(String sumfilter) {
            this.sumfilter = sumfilter;
        }

        public String getExcludezero() {
            return excludezero;
        }

        public void setExcludezero(String excludezero) {
            this.excludezero = excludezero;
        }

    }
}
