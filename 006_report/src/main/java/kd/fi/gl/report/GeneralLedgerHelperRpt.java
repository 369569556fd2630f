/*
 * Appends the general ledger report columns to a caller's list, using static helpers only.
 * addColumns turns the first existing column into a hyperlink. It then collects hidden and visible
 * currency, period, description and optional measure unit columns. Debit, credit and balance
 * columns follow, in one of four layouts chosen by whether quantities are shown and whether
 * original and local amounts are split. createColumn binds each amount column to the local or the
 * transaction currency field by its key suffix, and each quantity column to the measure unit
 * field.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

public final class GeneralLedgerHelperRpt {

    /**
     * Field keys used by the columns built here; the keys ending in local are the ones
     * createColumn binds to the local currency field.
     */
    private final static String CURRENCY_NAME = "currencyname";
    private final static String ENDLOCAL = "endlocal";
    private final static String CREDITLOCAL = "creditlocal";
    private final static String DEBITLOCAL = "debitlocal";
    private final static String ENDFOR = "endfor";
    private final static String DIRECTION = "direction";
    private final static String ENDQTY = "endqty";
    private final static String CREDITFOR = "creditfor";
    private final static String CREDITQTY = "creditqty";
    private final static String DEBITFOR = "debitfor";
    private final static String DEBITQTY = "debitqty";
    /**
     * Currency field for amount columns whose key does not end in local, such as debitfor and
     * endfor.
     */
    private final static String CURRENCYID = "currencyid";
    private final static String CURRENCYLOCALID = "currencylocalid";
    private final static String DESCRIPTION = "description";
    private final static String PERIOD = "period";
    private final static String MEASUREUNIT_NAME = "measureunitname";
    private final static String MEASUREUNIT_ID = "measureunit";

    /**
     * Only static members are used, so no instances are created.
     */
    private GeneralLedgerHelperRpt(){}

    /**
     * Each caption getter builds a new LocaleString from the resource text on every call, so the
     * text is loaded when the columns are built.
     */
    private static LocaleString getCurrency(){
        return new LocaleString(ResManager.loadKDString("币种", "GeneralLedgerHelperRpt_0", "fi-gl-report"));
    }

    private static LocaleString getPeriod(){
        return new LocaleString(ResManager.loadKDString("期间", "GeneralLedgerHelperRpt_1", "fi-gl-report"));
    }

    private static LocaleString getDescription(){
        return new LocaleString(ResManager.loadKDString("摘要", "GeneralLedgerHelperRpt_2", "fi-gl-report"));
    }

    private static LocaleString getMeasureUnitName(){
        return new LocaleString(ResManager.loadKDString("计量单位", "GeneralLedgerHelperRpt_3", "fi-gl-report"));
    }

    private static LocaleString getDebit(){
        return new LocaleString(ResManager.loadKDString("借方", "GeneralLedgerHelperRpt_4", "fi-gl-report"));
    }

    private static LocaleString getCredit(){
        return new LocaleString(ResManager.loadKDString("贷方", "GeneralLedgerHelperRpt_5", "fi-gl-report"));
    }

    private static LocaleString getBalance(){
        return new LocaleString(ResManager.loadKDString("余额", "GeneralLedgerHelperRpt_6", "fi-gl-report"));
    }

    private static LocaleString getQty(){
        return new LocaleString(ResManager.loadKDString("数量", "GeneralLedgerHelperRpt_7", "fi-gl-report"));
    }

    private static LocaleString getCurrencyFor(){
        return new LocaleString(ResManager.loadKDString("原币", "GeneralLedgerHelperRpt_8", "fi-gl-report"));
    }

    private static LocaleString getCurrencyLocal(){
        return new LocaleString(ResManager.loadKDString("本位币", "GeneralLedgerHelperRpt_9", "fi-gl-report"));
    }

    private static LocaleString getMoney(){
        return new LocaleString(ResManager.loadKDString("金额", "GeneralLedgerHelperRpt_10", "fi-gl-report"));
    }

    private static LocaleString getDirection(){
        return new LocaleString(ResManager.loadKDString("方向", "GeneralLedgerHelperRpt_11", "fi-gl-report"));
    }

    /**
     * Expects columns to be non-empty with a ReportColumn first; that first column becomes a
     * hyperlink, and every new column goes after all existing ones.
     */
    public static void addColumns(List<AbstractReportColumn> columns, QueryParamRpt param) {
        ReportColumn accountNumber = (ReportColumn) columns.get(0);
        accountNumber.setHyperlink(true);
        // Columns are collected here first, and the input list receives all of them in one addAll
        // at the end.
        List<AbstractReportColumn> list = new ArrayList<>(20);

        // Always added but hidden: amount columns whose key does not end in local name currencyid
        // as their currency field, and this column carries that field.
        ReportColumn currency = createColumn(getCurrency(), CURRENCYID, "basedata");
        currency.setEntityId("bd_currency");
        currency.setHide(true);
        list.add(currency);

        // The visible currency name column, with a hyperlink, appears only when all currencies are
        // queried.
        if (param.isAllCurrency()) {
            ReportColumn currencyname = createColumn(getCurrency(), CURRENCY_NAME, "text");
            currencyname.setHyperlink(true);
            list.add(currencyname);
        }
        // Period and description are always present, between the currency columns and the amount
        // columns.
        ReportColumn period = createColumn(getPeriod(), PERIOD, "basedata");
        list.add(period);
        ReportColumn description = createColumn(getDescription(), DESCRIPTION, "text");
        list.add(description);
        // The measure unit name sits before the amount groups whenever quantities are shown.
        if (param.isShowQty()) {
            ReportColumn measureunitname = createColumn(getMeasureUnitName(), MEASUREUNIT_NAME, "text");
            list.add(measureunitname);
        }

        if (param.isShowQty()) {
            // Original and local amounts are split when getCurrency and getCurLocal differ under
            // != and isSynCurrency is false; otherwise each side shows a single amount. With
            // quantities on, each group in both branches starts with a quantity column.
            if (param.getCurrency() != param.getCurLocal() && !param.isSynCurrency()) {
                ReportColumnGroup debitGroup = new ReportColumnGroup();
                debitGroup.setCaption(getDebit());
                setGroupFieldKey(debitGroup, "debitGroup");
                ReportColumn debitQty = createColumn(getQty(), DEBITQTY, "qty");
                debitGroup.getChildren().add(debitQty);
                ReportColumn debitFor = createColumn(getCurrencyFor(), DEBITFOR, "amount");
                debitGroup.getChildren().add(debitFor);
                ReportColumn debitLocal = createColumn(getCurrencyLocal(), DEBITLOCAL, "amount");
                debitGroup.getChildren().add(debitLocal);
                list.add(debitGroup);

                ReportColumnGroup creditGroup = new ReportColumnGroup();
                creditGroup.setCaption(getCredit());
                setGroupFieldKey(creditGroup, "creditGroup");
                ReportColumn creditQty = createColumn(getQty(), CREDITQTY, "qty");
                creditGroup.getChildren().add(creditQty);
                ReportColumn creditFor = createColumn(getCurrencyFor(), CREDITFOR, "amount");
                creditGroup.getChildren().add(creditFor);
                ReportColumn creditLocal = createColumn(getCurrencyLocal(), CREDITLOCAL, "amount");
                creditGroup.getChildren().add(creditLocal);
                list.add(creditGroup);

                ReportColumnGroup balanceGroup = new ReportColumnGroup();
                balanceGroup.setCaption(getBalance());
                setGroupFieldKey(balanceGroup, "balanceGroup");
                // The balance group is ordered quantity, direction, original, local; direction is
                // created before endfor and is added before it as well.
                ReportColumn balanceQty = createColumn(getQty(), ENDQTY, "qty");
                balanceGroup.getChildren().add(balanceQty);
                ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text");
                ReportColumn balanceFor = createColumn(getCurrencyFor(), ENDFOR, "amount");
                balanceGroup.getChildren().add(balanceDirect);
                balanceGroup.getChildren().add(balanceFor);
                ReportColumn balanceLocal = createColumn(getCurrencyLocal(), ENDLOCAL, "amount");
                balanceGroup.getChildren().add(balanceLocal);
                list.add(balanceGroup);
            } else {
                // Single-amount layout: the amount column still uses the local keys, so debitlocal
                // is captioned as plain amount and bound to currencylocalid.
                ReportColumnGroup debitGroup = new ReportColumnGroup();
                debitGroup.setCaption(getDebit());
                setGroupFieldKey(debitGroup, "debitGroup");
                ReportColumn debitQty = createColumn(getQty(), DEBITQTY, "qty");
                debitGroup.getChildren().add(debitQty);
                ReportColumn debitLocal = createColumn(getMoney(), DEBITLOCAL, "amount");
                debitGroup.getChildren().add(debitLocal);
                list.add(debitGroup);

                ReportColumnGroup creditGroup = new ReportColumnGroup();
                creditGroup.setCaption(getCredit());
                setGroupFieldKey(creditGroup, "creditGroup");
                ReportColumn creditQty = createColumn(getQty(), CREDITQTY, "qty");
                creditGroup.getChildren().add(creditQty);
                ReportColumn creditLocal = createColumn(getMoney(), CREDITLOCAL, "amount");
                creditGroup.getChildren().add(creditLocal);
                list.add(creditGroup);

                ReportColumnGroup balanceGroup = new ReportColumnGroup();
                balanceGroup.setCaption(getBalance());
                setGroupFieldKey(balanceGroup, "balanceGroup");
                ReportColumn balanceQty = createColumn(getQty(), ENDQTY, "qty");
                balanceGroup.getChildren().add(balanceQty);
                ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text");
                ReportColumn balanceLocal = createColumn(getMoney(), ENDLOCAL, "amount");
                balanceGroup.getChildren().add(balanceDirect);
                balanceGroup.getChildren().add(balanceLocal);
                list.add(balanceGroup);
            }
        } else {
            // Without quantities but with split currencies, each of the three groups holds
            // original and local amounts, and the balance group also begins with direction.
            if (param.getCurrency() != param.getCurLocal() && !param.isSynCurrency()) {
                ReportColumnGroup debitGroup = new ReportColumnGroup();
                debitGroup.setCaption(getDebit());
                setGroupFieldKey(debitGroup, "debitGroup");
                ReportColumn debitFor = createColumn(getCurrencyFor(), DEBITFOR, "amount");
                debitGroup.getChildren().add(debitFor);
                ReportColumn debitLocal = createColumn(getCurrencyLocal(), DEBITLOCAL, "amount");
                debitGroup.getChildren().add(debitLocal);
                list.add(debitGroup);

                ReportColumnGroup creditGroup = new ReportColumnGroup();
                creditGroup.setCaption(getCredit());
                setGroupFieldKey(creditGroup, "creditGroup");
                ReportColumn creditFor = createColumn(getCurrencyFor(), CREDITFOR, "amount");
                creditGroup.getChildren().add(creditFor);
                ReportColumn creditLocal = createColumn(getCurrencyLocal(), CREDITLOCAL, "amount");
                creditGroup.getChildren().add(creditLocal);
                list.add(creditGroup);

                ReportColumnGroup balanceGroup = new ReportColumnGroup();
                balanceGroup.setCaption(getBalance());
                setGroupFieldKey(balanceGroup, "balanceGroup");
                ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text");
                ReportColumn balanceFor = createColumn(getCurrencyFor(), ENDFOR, "amount");
                balanceGroup.getChildren().add(balanceDirect);
                balanceGroup.getChildren().add(balanceFor);
                ReportColumn balanceLocal = createColumn(getCurrencyLocal(), ENDLOCAL, "amount");
                balanceGroup.getChildren().add(balanceLocal);
                list.add(balanceGroup);


            } else {
                // Simplest layout: debit and credit become flat top-level columns captioned by
                // side, and only the balance is a group, holding direction and amount.
                ReportColumn debitLocal = createColumn(getDebit(), DEBITLOCAL, "amount");
                list.add(debitLocal);

                ReportColumn creditLocal = createColumn(getCredit(), CREDITLOCAL, "amount");
                list.add(creditLocal);

                ReportColumnGroup balanceGroup = new ReportColumnGroup();
                balanceGroup.setCaption(getBalance());
                setGroupFieldKey(balanceGroup, "balanceGroup");
                ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text");
                ReportColumn balanceLocal = createColumn(getMoney(), ENDLOCAL, "amount");
                balanceGroup.getChildren().add(balanceDirect);
                balanceGroup.getChildren().add(balanceLocal);
                list.add(balanceGroup);
            }
        }
        // The whole scratch list is appended at once, after the existing columns, in the order
        // built above.
        columns.addAll(list);
    }

    /**
     * Only sets the field key; the keys passed in are debitGroup, creditGroup and balanceGroup.
     */
    private static void setGroupFieldKey(ReportColumnGroup group, String key) {
        group.setFieldKey(key);
    }

    /**
     * Builds a column and links it to a companion field: amount keys ending in local use
     * currencylocalid, other amount keys use currencyid, qty columns use measureunit, and text or
     * basedata columns get neither. For example, endlocal maps to currencylocalid, endfor to
     * currencyid and creditqty to measureunit.
     */
    private static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        if ("amount".equals(fieldType)) {
            // The suffix test is case-sensitive and runs on the key, so debitlocal, creditlocal
            // and endlocal all match.
            if (fieldKey.endsWith("local")) {
                column.setCurrencyField(CURRENCYLOCALID);
            } else {
                column.setCurrencyField(CURRENCYID);
            }
        } else if ("qty".equals(fieldType)) {
            column.setMeasureUnitField(MEASUREUNIT_ID);
        }
        return column;
    }
}
