/*
 * Shows the current user's followed accounts for the current account book on a card with two tabs:
 * year-compare and month-compare. The compared period comes from GlFormUtil.getSamePeriodOfYear
 * for the year tab and from GLUtil.getPreviousPeriod for the month tab. Saved follow records
 * (gl_myattention, filtered by creator and org) are loaded and grouped by type. Balances are then
 * queried for the current and compared periods, and the change and its percentage fill the active
 * tab's entry grid, sorted by account number. The page-cache flag isMonthCompare ("0" year, "1"
 * month) tells each handler which grid and field set to use. Add and edit open the follow form
 * modally and rebuild the grid when it closes, delete updates the stored records, and a hyperlink
 * opens the ledger report.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.NavToSubLedgerRpt;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

public class CardAccountCarePlugin extends CardHomePlugin implements TabSelectListener, HyperLinkClickListener {
    private static final String ADD_ROW = "addrow";
    private static final String EDIT_ROW = "editrow";
    private static final String DEL_ROW = "delrow";
    private static final String YEAR_COMPARE = "yearcompare";
    private static final String MONTH_COMPARE = "monthcompare";
    private static final String YEARCOMPARE_ENTRY = "yearcompareentry";
    private static final String MONTHCOMPARE_ENTRY = "monthcompareentry";
    /**
     * Balance columns fetched for every followed account. queryBalance uses each name as a key of
     * its result, and createEntry looks those keys up with the type saved on a follow record. A
     * record whose type is not one of these names therefore shows zero in both amount columns.
     */
    private static final String[] TYPE_ARRAY = {"beginlocal", "debitlocal", "creditlocal", "endlocal", "yeardebitlocal", "yearcreditlocal"};

    /**
     * Fills the year-compare grid on first display and sets the tab flag to "0". The click, edit,
     * delete, close and hyperlink handlers read this flag to choose the grid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initValue(false);
        this.getPageCache().put("isMonthCompare", "0");
    }

    /**
     * Registers the three toolbar buttons handled in click, tab switches handled in tabSelected,
     * and hyperlink clicks on both grids handled in hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"addrow", "editrow", "delrow"});
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        EntryGrid entry = this.getControl(YEARCOMPARE_ENTRY);
        entry.addHyperClickListener(this);
        EntryGrid entry2 = this.getControl(MONTHCOMPARE_ENTRY);
        entry2.addHyperClickListener(this);
    }

    /**
     * Rebuilds one tab's grid from the user's saved follow records. Without an account book
     * nothing changes, and the old rows stay. Otherwise the chosen grid is cleared first, so
     * reloads after add, edit or delete do not stack rows.
     */
    private void initValue(boolean isMonthCompare) {
        if (this.getAccountBook() == null) {
            return;
        }
        if (isMonthCompare) {
            this.getModel().deleteEntryData(MONTHCOMPARE_ENTRY);
        } else {
            this.getModel().deleteEntryData(YEARCOMPARE_ENTRY);
        }
        AccountBookInfo accountBook = this.getAccountBook();
        QFilter userFilter = new QFilter("creator", "=", ContextUtil.getUserId());
        QFilter orgFilter = new QFilter("org", "=", accountBook.getOrgId());
        // Only the current user's records for the book's org are read, with just the account
        // multi-select and the type.
        DynamicObject[] accountConfigDyos = BusinessDataServiceHelper.load("gl_myattention", "account,type", new QFilter[]{userFilter, orgFilter});
        Map<String, List<CareAccount>> accountConfigMap = new HashMap(accountConfigDyos.length);

        for (DynamicObject accountConfigDyo : accountConfigDyos) {
            DynamicObjectCollection accountDyos = accountConfigDyo.getDynamicObjectCollection("account");
            // computeIfAbsent keeps the first record's accounts for each type, so if two records
            // share a type, the later one's accounts are ignored. Empty fbasedataid references are
            // dropped, and each account is reduced to its id and number.
            accountConfigMap.computeIfAbsent(accountConfigDyo.getString("type"), k -> {
                return (List) accountDyos.stream().map((x) -> {
                    return x.getDynamicObject("fbasedataid");
                }).filter(Objects::nonNull).map((x) -> new CardAccountCarePlugin.CareAccount(x.getLong("id"), x.getString("number"))).collect(Collectors.toList());
            });
        }

        this.createEntry(accountConfigMap, isMonthCompare);
    }

    /**
     * Dispatches the add, edit and delete buttons; all of them are ignored when no account book is
     * available.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (this.getAccountBook() == null) {
            return;
        }
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case ADD_ROW:
                this.addRow();
                break;
            case EDIT_ROW:
                this.editRow();
                break;
            case DEL_ROW:
                this.delRow();
                break;
            default:
                break;
        }

    }

    /**
     * Deletes the selected rows of the active tab's grid and removes their accounts from the
     * stored follow records. getEntryAccountData removes the grid rows first and returns account
     * ids grouped by type. Each type's record for this user and org is then looked up, loaded in
     * full and pruned. Example: selecting accounts 11 and 12 of type endlocal removes both from
     * that record; if they were its only accounts, the record itself is deleted.
     */
    private void delRow() {
        AccountBookInfo accountBook = this.getAccountBook();
        HashMap editData;
        String isMonthCompare = this.getPageCache().get("isMonthCompare");
        if (isMonthCompare.equals("0")) {
            editData = this.getEntryAccountData(YEARCOMPARE_ENTRY, "account", "type", true);
        } else {
            editData = this.getEntryAccountData(MONTHCOMPARE_ENTRY, "account1", "type1", true);
        }
        // With nothing selected only a tip is shown, and the stored records stay as they were.
        if (editData.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "CardAccountCarePlugin_1", GLApp.instance.formpluginModule()));
        } else {
            Iterator entryIterator = editData.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, ArrayList<String>> editSinleData = (Map.Entry) entryIterator.next();
                String accountType = editSinleData.getKey();
                ArrayList<String> accountValue = editSinleData.getValue();
                // When no record matches this type, only the grid rows are removed.
                DynamicObject db1 = this.getAttentionData(ContextUtil.getUserId(), accountBook.getOrgId(), accountType);
                if (db1 != null) {
                    long primaryKey = db1.getLong("id");
                    // queryOne returned only the id, so the full record with its account entries
                    // is loaded before it is pruned.
                    DynamicObject attentionSingleDb = BusinessDataServiceHelper.loadSingle(primaryKey, "gl_myattention");
                    DynamicObjectCollection attentionColl = attentionSingleDb.getDynamicObjectCollection("account");
                    Iterator<DynamicObject> iter = attentionColl.iterator();

                    while (iter.hasNext()) {
                        DynamicObject basedata = iter.next().getDynamicObject("fbasedataid");
                        // Entries whose referenced account does not load are left in place.
                        if (basedata == null) {
                            continue;
                        }
                        Long basedataId = basedata.getLong("id");
                        // Ids are compared as strings because getEntryAccountData collects them
                        // with String.valueOf.
                        if (accountValue.contains(String.valueOf(basedataId))) {
                            iter.remove();
                        }
                    }

                    // drop the whole attention record once no account is left in it
                    if (attentionColl.size() == 0) {
                        DeleteServiceHelper.delete(attentionSingleDb.getDataEntityType(), new Object[]{primaryKey});
                    } else {
                        SaveServiceHelper.save(new DynamicObject[]{attentionSingleDb});
                    }
                }
            }

        }
    }

    /**
     * Collects the selected rows of the active grid, grouped by type, and opens the follow form in
     * edit mode with them. With no selection only a tip appears.
     */
    private void editRow() {
        String isMonthCompare = this.getPageCache().get("isMonthCompare");
        HashMap editData;
        if (isMonthCompare.equals("0")) {
            editData = this.getEntryAccountData(YEARCOMPARE_ENTRY, "account", "type", false);
        } else {
            editData = this.getEntryAccountData(MONTHCOMPARE_ENTRY, "account1", "type1", false);
        }

        if (editData.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要编辑的数据。", "CardAccountCarePlugin_0", GLApp.instance.formpluginModule()));
        } else {
            this.showAttentionAccount(true, editData);
        }

    }

    /**
     * Reads the selected rows of the given grid and returns a map from type to a list of account
     * ids as strings, in selection order. Example: rows (11, endlocal), (12, endlocal), (13,
     * debitlocal) give {endlocal=[11,12], debitlocal=[13]}. All rows are read before any deletion,
     * since deleting shifts row indexes; with isDel the same selected rows are then removed from
     * the model. Each selected row must have its account set, because getLong is called on it
     * directly.
     */
    private HashMap<String, ArrayList<String>> getEntryAccountData(String entryName, String accountTag, String typeTag, boolean isDel) {
        HashMap<String, ArrayList<String>> editData = new HashMap();
        EntryGrid entry = (EntryGrid) this.getControl(entryName);
        int[] selectRows = entry.getSelectRows();

        for (int selectRow : selectRows) {
            DynamicObject singleEntry = this.getModel().getEntryRowEntity(entryName, selectRow);
            if (singleEntry != null) {
                String accountId = String.valueOf(singleEntry.getDynamicObject(accountTag).getLong("id"));
                String type = singleEntry.getString(typeTag);
                ArrayList dataList;
                if (editData.get(type) == null) {
                    dataList = new ArrayList();
                } else {
                    dataList = (ArrayList) editData.get(type);
                }

                dataList.add(accountId);
                editData.put(type, dataList);
            }
        }

        if (isDel) {
            this.getModel().deleteEntryRows(entryName, selectRows);
        }

        return editData;
    }

    /**
     * Opens the follow form for a new entry, passing no edit data.
     */
    private void addRow() {
        this.showAttentionAccount(false, null);
    }

    /**
     * Opens gl_myattention as a modal, passing the serialized account book, the org id, the edit
     * flag and the grouped edit data as JSON (null data when adding). Its close is tagged
     * addMyAttention, so closedCallBack rebuilds the grid.
     */
    private void showAttentionAccount(boolean isedit, HashMap<String, ArrayList<String>> editData) {
        AccountBookInfo accountBook = this.getAccountBook();
        long orgId = accountBook.getOrgId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_myattention");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        HashMap<String, Object> param = new HashMap();
        param.put("accountbookinfo", GLUtil.toSerializedString(accountBook));
        param.put("org", String.valueOf(orgId));
        param.put("isedit", isedit);
        param.put("editData", SerializationUtils.toJsonString(editData));
        parameter.setCustomParam("param", param);
        CloseCallBack closeCall = new CloseCallBack(this, "addMyAttention");
        parameter.setCloseCallBack(closeCall);
        this.getView().showForm(parameter);
    }

    /**
     * Reloads whichever tab is active whenever the follow form closes, whether or not anything was
     * saved, so the grid matches the stored records.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("addMyAttention".equalsIgnoreCase(e.getActionId())) {
            String isMonthCompare = this.getPageCache().get("isMonthCompare");
            this.initValue(!isMonthCompare.equals("0"));
        }

    }

    /**
     * Builds the grid rows for one tab. The two tabs use different field names, so the value
     * setter gets the matching set, while the row maps below always use the year-compare names.
     * Values are placed by position, in the order account, type, currency, current amount,
     * compared amount, range text, range direction. When the current period id is 0 the method
     * returns early, leaving the grid that initValue already cleared.
     */
    private void createEntry(Map<String, List<CardAccountCarePlugin.CareAccount>> accountConfigMap, boolean isMonthCompare) {
        AccountBookInfo accountBook = this.getAccountBook();
        Long curPeroidId = accountBook.getCurPeriodId();
        if (curPeroidId == 0L) {
            return;
        }
        Long baseCurrencyId = accountBook.getBaseCurrencyId();
        Long orgId = accountBook.getOrgId();
        Long bookTypeId = accountBook.getBookTypeId();
        Long accountTableId = accountBook.getAccountTableId();
        IDataModel model = this.getModel();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        if (isMonthCompare) {
            vs.addField("account1", new Object[0]);
            vs.addField("type1", new Object[0]);
            vs.addField("currency1", new Object[0]);
            vs.addField("curamount1", new Object[0]);
            vs.addField("yearamount1", new Object[0]);
            vs.addField("rangetext1", new Object[0]);
            vs.addField("rangecombo1", new Object[0]);
        } else {
            vs.addField("account", new Object[0]);
            vs.addField("type", new Object[0]);
            vs.addField("currency", new Object[0]);
            vs.addField("curamount", new Object[0]);
            vs.addField("yearamount", new Object[0]);
            vs.addField("rangetext", new Object[0]);
            vs.addField("rangecombo", new Object[0]);
        }

        // Accounts from all types are merged and de-duplicated by number (see CareAccount.equals),
        // so each balance query asks for each account once. The first call gets current-period
        // balances, the second the compared period.
        List<CardAccountCarePlugin.CareAccount> accounts = (List) accountConfigMap.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());
        Map<String, Map<CardAccountCarePlugin.CareAccount, BigDecimal>> dataMap = this.combineAmount(curPeroidId, orgId, bookTypeId, accountTableId, accounts, isMonthCompare, true);
        Map<String, Map<CardAccountCarePlugin.CareAccount, BigDecimal>> dataMap2 = this.combineAmount(curPeroidId, orgId, bookTypeId, accountTableId, accounts, isMonthCompare, false);
        ArrayList dataList = new ArrayList();
        Iterator iterator = accountConfigMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, List<CardAccountCarePlugin.CareAccount>> entry = (Map.Entry) iterator.next();
            String key = entry.getKey();
            List<CardAccountCarePlugin.CareAccount> careAccounts = (List) entry.getValue();
            Iterator accountIterator = careAccounts.iterator();

            while (accountIterator.hasNext()) {
                CardAccountCarePlugin.CareAccount careAccount = (CardAccountCarePlugin.CareAccount) accountIterator.next();
                BigDecimal curAmount = new BigDecimal(0);
                BigDecimal otherAmount = new BigDecimal(0);
                // An account with no balance row for the period is stored as zero in the map and
                // shown as zero.
                if (dataMap.get(key) != null) {
                    curAmount = (BigDecimal) ((Map) dataMap.get(key)).computeIfAbsent(careAccount, (k) -> {
                        return BigDecimal.ZERO;
                    });
                }

                if (dataMap2.get(key) != null) {
                    otherAmount = (BigDecimal) ((Map) dataMap2.get(key)).computeIfAbsent(careAccount, (k) -> {
                        return BigDecimal.ZERO;
                    });
                }

                // change against the compared period; rangeCombo: 1 = up, 2 = down, 0 = unchanged
                BigDecimal endAmount = curAmount.subtract(otherAmount);
                String range;
                int rangeCombo;
                // Examples: current 150 against compared 100 gives a change of 50 and a ratio of
                // 0.5000, shown as 50.00% with direction 1. Compared 0 and current -30 gives 100%
                // with direction 2. Compared -200 and current -100 gives a change of 100 and a
                // ratio of -0.5, shown as 50.00% with direction 1, because the direction follows
                // the change while the text uses the absolute ratio.
                if (otherAmount.signum() == 0) {
                    if (endAmount.compareTo(new BigDecimal(0)) < 0) {
                        range = "100%";
                        rangeCombo = 2;
                    } else if (endAmount.compareTo(new BigDecimal(0)) > 0) {
                        range = "100%";
                        rangeCombo = 1;
                    } else {
                        rangeCombo = 0;
                        range = "";
                    }
                } else if (endAmount.signum() != 0) {
                    // The ratio is rounded to four places before scaling, so 1/3 becomes 0.3333
                    // and then 33.33%.
                    BigDecimal rangeBig = endAmount.divide(otherAmount, 4, RoundingMode.HALF_UP);
                    range = rangeBig.abs().multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
                    rangeCombo = endAmount.signum() > 0 ? 1 : 2;
                } else {
                    rangeCombo = 0;
                    range = "";
                }

                HashMap<String, Object> singleRow = new HashMap();
                singleRow.put("account", careAccount.getId());
                singleRow.put("accountnumber", careAccount.getAccountNumber());
                singleRow.put("type", key);
                singleRow.put("currency", baseCurrencyId);
                singleRow.put("curamount", curAmount);
                singleRow.put("yearamount", otherAmount);
                singleRow.put("rangetext", range);
                singleRow.put("rangecombo", rangeCombo);
                dataList.add(singleRow);
            }
        }

        // Rows are ordered by account number compared as strings, regardless of type. An account
        // followed under several types yields several rows with the same number.
        dataList.sort(Comparator.comparing((a) -> {
            return (String) ((HashMap) a).get("accountnumber");
        }));
        iterator = dataList.iterator();

        while (iterator.hasNext()) {
            HashMap<String, Object> singleData = (HashMap) iterator.next();
            vs.addRow(new Object[]{singleData.get("account"), singleData.get("type"), singleData.get("currency"), singleData.get("curamount"), singleData.get("yearamount"), singleData.get("rangetext"), singleData.get("rangecombo")});
        }

        // The rows are added in one batch between the model's beginInit and endInit calls. Only
        // the affected grid is then refreshed in the view.
        AbstractFormDataModel model2 = (AbstractFormDataModel) model;
        model2.beginInit();
        if (isMonthCompare) {
            model2.batchCreateNewEntryRow(MONTHCOMPARE_ENTRY, vs);
            model2.endInit();
            this.getView().updateView(MONTHCOMPARE_ENTRY);
        } else {
            model2.batchCreateNewEntryRow(YEARCOMPARE_ENTRY, vs);
            model2.endInit();
            this.getView().updateView(YEARCOMPARE_ENTRY);
        }
    }

    /**
     * Returns a map from type to account to amount, for the current period when isCur is set or
     * else for the compared period. If no compared period is found, its id stays 0 and an empty
     * map comes back. createEntry then shows compared amounts of zero and 100% for every non-zero
     * current balance.
     */
    private Map<String, Map<CardAccountCarePlugin.CareAccount, BigDecimal>> combineAmount(Long curPeroidId, Long orgId, Long bookTypeId, Long accountTableId, List<CardAccountCarePlugin.CareAccount> careAccounts, boolean isMonthCompare, boolean isCur) {
        long comparePeroidId = 0L;
        DynamicObject comparePeroid;
        if (isMonthCompare) {
            comparePeroid = GLUtil.getPreviousPeriod(curPeroidId);
        } else {
            comparePeroid = GlFormUtil.getSamePeriodOfYear(curPeroidId, 1);
        }

        if (comparePeroid != null) {
            comparePeroidId = comparePeroid.getLong("id");
        }

        Map<String, Map<CardAccountCarePlugin.CareAccount, BigDecimal>> balanceMap = new HashMap(16);
        if (isCur) {
            balanceMap = this.queryBalance(curPeroidId, orgId, bookTypeId, accountTableId, careAccounts);
        } else if (comparePeroidId != 0L) {
            balanceMap = this.queryBalance(comparePeroidId, orgId, bookTypeId, accountTableId, careAccounts);
        }

        return (Map) balanceMap;
    }

    /**
     * Queries balances for one period (used as both start and end) in one org, filtered by the
     * followed account numbers. Each returned row is mapped back to its CareAccount by number, and
     * rows for numbers not in the list are skipped. If two accounts share a number, the later one
     * in the list wins in the lookup map, which matches CareAccount equality.
     */
    private Map<String, Map<CardAccountCarePlugin.CareAccount, BigDecimal>> queryBalance(Long curPeroidId, Long orgId, Long bookTypeId, Long accountTableId, List<CardAccountCarePlugin.CareAccount> careAccounts) {
        Map<String, CardAccountCarePlugin.CareAccount> accountMap = new HashMap(careAccounts.size());
        careAccounts.forEach((x) -> {
            CardAccountCarePlugin.CareAccount account = accountMap.put(x.getAccountNumber(), x);
        });
        QueryParam queryParam = new QueryParam();
        Set<String> numbers = (Set) careAccounts.stream().map(CardAccountCarePlugin.CareAccount::getAccountNumber).collect(Collectors.toSet());
        QFilter accountFilter = new QFilter("number", "in", numbers);
        queryParam.setAccountFilter(accountFilter);
        String selectField = "beginlocal,debitlocal,creditlocal,endlocal,yeardebitlocal,yearcreditlocal,account.number";
        Map<String, Map<CardAccountCarePlugin.CareAccount, BigDecimal>> result = new HashMap(TYPE_ARRAY.length);
        DataSet balanceData = BalanceQueryExecutor.getInstance().getBalance(selectField, new Long[]{orgId}, bookTypeId, accountTableId, curPeroidId, curPeroidId, queryParam);
        Throwable primaryError = null;

        try {
            while (balanceData.hasNext()) {
                Row row = balanceData.next();
                CardAccountCarePlugin.CareAccount careAccount = accountMap.get(row.getString("account.number"));
                if (careAccount != null) {
                    for (String singleType : TYPE_ARRAY) {
                        // Every matched row writes into all six type maps, so the result's key set
                        // is either empty or exactly the TYPE_ARRAY names.
                        Map<CardAccountCarePlugin.CareAccount, BigDecimal> balanceMap = result.computeIfAbsent(singleType, (k) -> {
                            return new HashMap(careAccounts.size());
                        });
                        balanceMap.put(careAccount, row.getBigDecimal(singleType));
                    }
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (balanceData != null) {
                if (primaryError != null) {
                    try {
                        balanceData.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    balanceData.close();
                }
            }

        }

        return result;
    }

    /**
     * Loads the chosen tab's grid and records which tab is active. Other tab keys are ignored and
     * leave the previous flag in place.
     */
    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        switch (key) {
            case YEAR_COMPARE:
                this.initValue(false);
                this.getPageCache().put("isMonthCompare", "0");
                break;
            case MONTH_COMPARE:
                this.initValue(true);
                this.getPageCache().put("isMonthCompare", "1");
                break;
            default:
                break;
        }

    }

    /**
     * Opens the report through NavToSubLedgerRpt for the account in the clicked row of the active
     * grid, using the query from createQueryParm.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if (this.getAccountBook() == null) {
            return;
        }
        int selectRow = e.getRowIndex();
        String isMonthCompare = this.getPageCache().get("isMonthCompare");
        long account;
        if (isMonthCompare.equals("0")) {
            account = this.getModel().getEntryRowEntity(YEARCOMPARE_ENTRY, selectRow).getDynamicObject("account").getLong("id");
        } else {
            account = this.getModel().getEntryRowEntity(MONTHCOMPARE_ENTRY, selectRow).getDynamicObject("account1").getLong("id");
        }

        ReportQueryParam queryParam = this.createQueryParm(account);
        (new NavToSubLedgerRpt.SLBuilder(queryParam, this.getView())).accountId(account).build().apply();
    }

    /**
     * Builds a report filter for one account over the book's current period only, in base
     * currency, at the account level read from bd_accountview. Daily sums, quantities, leaf-only
     * display and zero suppression are switched off.
     */
    private ReportQueryParam createQueryParm(Long accId) {
        DynamicObject accountView = BusinessDataServiceHelper.loadSingle(accId, "bd_accountview");
        AccountBookInfo accountBook = this.getAccountBook();
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", accountBook.getOrgId());
        filter.addFilterItem("booktype", accountBook.getBookTypeId());
        filter.addFilterItem("periodtype", accountBook.getPeriodTypeId());
        filter.addFilterItem("startperiod", accountBook.getCurPeriodId());
        filter.addFilterItem("endperiod", accountBook.getCurPeriodId());
        filter.addFilterItem("accounttable", accountBook.getAccountTableId());
        filter.addFilterItem("account", accId);
        filter.addFilterItem("accountlevel", accountView.getString("level"));
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("showdailysum", false);
        filter.addFilterItem("showqty", false);
        filter.addFilterItem("showleafaccount", false);
        filter.addFilterItem("nodisplayforzero", false);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        return queryParam;
    }

    /**
     * Returns just the id of this user's follow record for one org and type, or null when none
     * exists.
     */
    private DynamicObject getAttentionData(Long creator, Long org, String type) {
        QFilter userFilter = new QFilter("creator", "=", creator);
        QFilter fieldFilter = new QFilter("type", "=", type);
        QFilter orgFilter = new QFilter("org", "=", org);
        return QueryServiceHelper.queryOne("gl_myattention", "id", new QFilter[]{userFilter, fieldFilter, orgFilter});
    }

    /**
     * Followed account reduced to its id and number. Equality and hash use only the number, so
     * distinct() and map lookups treat two ids with the same number as one account.
     */
    private static class CareAccount {
        private final long id;
        private final String accountNumber;

        private CareAccount(long id, String accountNumber) {
            this.id = id;
            this.accountNumber = accountNumber;
        }

        public long getId() {
            return this.id;
        }

        public String getAccountNumber() {
            return this.accountNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                CardAccountCarePlugin.CareAccount that = (CardAccountCarePlugin.CareAccount) o;
                return Objects.equals(this.accountNumber, that.accountNumber);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(new Object[]{this.accountNumber});
        }
    }
}
