/*
 * Form plugin for editing a reconciliation plan, whose behaviour depends on the reconciliation
 * type in combofield ("A" or "B"). It limits the row-level dimension pickers: account dimensions
 * follow the check items of the row's account, and cash-flow dimensions follow the assist types
 * used by enabled cash flow items. After data binding it marks fields as required for the chosen
 * type and rebuilds the currency combo. Field changes clear values that depend on them. Before a
 * save it validates the entry rows and cancels the save when another plan already covers the same
 * accounts or cash flow items.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账方案编辑插件
 */
public class ReconciliationPlanEdit extends AbstractBillPlugIn implements RowClickEventListener {


    //对账类型
    private static final String RECONCILIATION_TYPE = "combofield";

    //本方科目
    private static final String COURSE = "courses";

    //对方科目
    private static final String OPPOSITECOURSE = "oppositecourses";


    //币别
    private static final String CURRENCY = "currency";

    //本方核算维度
    private static final String ACCOUNTBK = "accountdimensionbk";

    //对方核算维度
    private static final String ACCOUNTDK = "accountdimensiondk";

    //本方核算维度
    private static final String ACCOUNTBX = "accountdimensionbx";

    //对方核算维度
    private static final String ACCOUNTDX = "accountdimensiondx";

    //保存
    private static final String SAVE = "save";


    /**
     * Adds F7 listeners to the own-side and opposite-side dimension fields in the entry. Each
     * listener runs when its picker opens, so the filter is rebuilt from the account that is in
     * the row at that moment.
     */
    @Override
    public void initialize() {
        super.initialize();

        this.getPageCache();

        BasedataEdit bfkm = this.getControl(ACCOUNTBK);
        BasedataEdit dfkm = this.getControl(ACCOUNTDK);

        bfkm.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // The event row picks the entryentity row, so each row is filtered by its own
                // account.
                int row = e.getRow();
                List<String> returnAccountBK = returnAccountBK(row, COURSE + ".id");
                ListShowParameter bfkmedit = (ListShowParameter) e.getFormShowParameter();
                // An empty list means the row has no account, or the account record was not found,
                // and the picker stays unfiltered. An account with no check items returns ["0"],
                // which limits the list to records whose number is "0".
                if(returnAccountBK.size()>0){
                    QFilter os = new QFilter("number","in",returnAccountBK);
                    bfkmedit.getListFilterParameter().setFilter(os);
                }

            }
        });


        dfkm.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                int row = e.getRow();
                ListShowParameter dfkmedit = (ListShowParameter) e.getFormShowParameter();
                // Same rule as the own-side picker, but driven by the row's opposite account
                // (oppositecourses).
                List<String> returnAccountBK = returnAccountBK(row, OPPOSITECOURSE + ".id");
                if(returnAccountBK.size()>0){
                    QFilter os = new QFilter("number","in",returnAccountBK);
                    dfkmedit.getListFilterParameter().setFilter(os);
                }
            }
        });
    }

    /**
     * Reads the account id held in field bs (a ".id" path) of the given entry row. It loads that
     * account from bd_accountview with its check item entries and returns the number of each
     * entry's asstactitem. Example: if the account has check items numbered X and Y, the result is
     * [X, Y], and the picker then shows only X and Y.
     */
    private List<String> returnAccountBK(int row, String bs) {

        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        DynamicObject rows = entryEntity.get(row);
        List<String> ids = new ArrayList<>();
        if (rows != null && rows.get(bs) != null){
            // The ".id" path gives the referenced id, which the code reads as a Long.
            Long bkid = (Long)rows.get(bs);
            DynamicObject bkitem = BusinessDataServiceHelper.loadSingle("bd_accountview","checkitementry,checkitementry.asstactitem",new QFilter[]{new QFilter("id", "=", bkid)});
            if (bkitem != null){
                DynamicObjectCollection itemss = bkitem.getDynamicObjectCollection("checkitementry");
                // Sentinel for an account with no check items, so the caller still applies a
                // filter instead of showing everything.
                if(itemss.size()==0){
                    ids.add("0");
                }
                for (DynamicObject items : itemss) {
                    DynamicObject asstactItem = (DynamicObject)items.get("asstactitem");
                    String num = (String)asstactItem.get("number");
                    ids.add(num);
                }
            }
        }
        return ids;
    }

    /**
     * Loads every enabled gl_cashflowitem once and collects the asstypeid of each of its
     * assistentry rows. From these it builds a single filter that both cash-flow dimension pickers
     * share. The filter reflects the data at the time this method runs, not when a picker is
     * opened.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);

        BasedataEdit bfxjedit = this.getControl(ACCOUNTBX);
        BasedataEdit dfxjedit = this.getControl(ACCOUNTDX);

        List<Long> ids = new ArrayList<>();
        DynamicObject[] allCashFlowItem = BusinessDataServiceHelper.load("gl_cashflowitem", "id,assistentry,assistentry.asstypeid", new QFilter[]{new QFilter("enable", "=", "1")});
        for (DynamicObject cashFlowItem : allCashFlowItem) {
            if (!(((DynamicObjectCollection)cashFlowItem.get("assistentry")).isEmpty())){
                for (DynamicObject cashFlow : (DynamicObjectCollection) cashFlowItem.get("assistentry")) {
                    // A missing assist type adds 0. The list may also hold the same id more than
                    // once, which does not change the result of an "in" filter.
                    Long id = (Long)(cashFlow.get("asstypeid.id") != null ? cashFlow.get("asstypeid.id") : 0L);
                    ids.add(id);
                }
            }
        }
        QFilter cashflowFilter = new QFilter("id","in",ids);

        bfxjedit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter bfkmedit = (ListShowParameter) e.getFormShowParameter();
                bfkmedit.getListFilterParameter().setFilter(cashflowFilter);
            }
        });


        dfxjedit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter dfkmedit = (ListShowParameter) e.getFormShowParameter();
                dfkmedit.getListFilterParameter().setFilter(cashflowFilter);
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Applies the type-specific required fields and currency options each time data is bound, so a
     * reopened plan gets the same setup as a new one.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        String combofield = (String)model.getValue(RECONCILIATION_TYPE);
        // Type A matches account pairs: the header course, oppositecourse and accesstype are
        // required, and the currency combo gets the full option list.
        if("A".equals(combofield)){

            BasedataEdit course = this.getControl("course");
            course.setMustInput(true);
            BasedataEdit oppositecourse = this.getControl("oppositecourse");
            oppositecourse.setMustInput(true);

            fillCurrencyItems(combofield);

            MulComboEdit accesstype = this.getControl("accesstype");
            accesstype.setMustInput(true);


        }else if("B".equals(combofield)){

            // Type B matches cash flow items: only accesstypes is required, and the currency combo
            // gets a single option for the reconciliation base currency.
            MulComboEdit accesstype = this.getControl("accesstypes");
            accesstype.setMustInput(true);

            fillCurrencyItems(combofield);
            this.getModel().setValue(CURRENCY, ResManager.loadKDString("C_对账本位币", "ReconciliationPlanEdit_0", "fi-gl-formplugin"));
        }

    }

    /**
     * Rebuilds the currency combo, always starting with a blank item. Each other value is a code,
     * an underscore, and the string form of a LocaleString caption. setValueToCurrencyText splits
     * on that underscore, and beforeDoOperation builds the "B_" all-currencies value in the same
     * way, so these formats must stay in step.
     */
    private void fillCurrencyItems(String index){

        List<ComboItem> items = new ArrayList<>();

        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);

        // Any index other than "A" or "B" leaves the combo with only the blank item.
        if(index.equals("A")){

            ComboItem jzcurrencyItem = new ComboItem();
            // "A_" marks the composite base currency and "B_" marks all currencies. Enabled
            // currencies use their own number as the code.
            jzcurrencyItem.setValue("A_" + new LocaleString(ResManager.loadKDString("综合本位币", "ReconciliationPlanEdit_1", "fi-gl-formplugin")));
            jzcurrencyItem.setCaption(new LocaleString(ResManager.loadKDString("综合本位币", "ReconciliationPlanEdit_1", "fi-gl-formplugin")));
            items.add(jzcurrencyItem);

            ComboItem allcurrencyItem = new ComboItem();
            allcurrencyItem.setValue("B_" + new LocaleString(ResManager.loadKDString("所有币种", "ReconciliationPlanEdit_2", "fi-gl-formplugin")));
            allcurrencyItem.setCaption(new LocaleString(ResManager.loadKDString("所有币种", "ReconciliationPlanEdit_2", "fi-gl-formplugin")));
            items.add(allcurrencyItem);

            // Only enabled currencies are offered. Each value uses the currency number as its
            // code, followed by its name.
            DynamicObject[] currencys = BusinessDataServiceHelper.load("bd_currency", "number,name", new QFilter[]{new QFilter("enable", "=", "1")});
            for (DynamicObject currency : currencys) {
                ComboItem oos = new ComboItem();
                oos.setValue(currency.getString("number") + "_" + new LocaleString(currency.getString("name")));
                oos.setCaption(new LocaleString(currency.getString("name")));
                items.add(oos);
            }
        }else if(index.equals("B")){

            ComboItem currencyItem = new ComboItem();
            currencyItem.setValue("C_" + new LocaleString(ResManager.loadKDString("对账本位币", "ReconciliationPlanEdit_3", "fi-gl-formplugin")));
            currencyItem.setCaption(new LocaleString(ResManager.loadKDString("对账本位币", "ReconciliationPlanEdit_3", "fi-gl-formplugin")));
            items.add(currencyItem);

        }

        // Replaces the whole item list, so calling this again does not add duplicate items.
        ComboEdit currencyedit = this.getView().getControl(CURRENCY);
        currencyedit.setComboItems(items);

    }

    /**
     * Keeps dependent fields consistent. Changing a header account clears the matching entry
     * account in every row. Changing a row's account clears that row's dimension, because the
     * dimension choices come from the account. Changing the currency refreshes currencytext.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

       String key = e.getProperty().getName();

        // Only the first change is read, and its row index identifies the edited entry row.
        ChangeData changeSet = e.getChangeSet()[0];

        switch (key){
            // "course" and "oppositecourse" are the header fields. COURSE and OPPOSITECOURSE
            // ("courses", "oppositecourses") are the entry columns.
            case "course":
                refreshentry("course");
                break;

            case "oppositecourse":
                refreshentry("oppositecourse");
                break;


            case COURSE:
                changeAccount(COURSE,changeSet.getRowIndex());
                break;

            case OPPOSITECOURSE:
                changeAccount(OPPOSITECOURSE,changeSet.getRowIndex());
                break;

            case CURRENCY:
                setValueToCurrencyText(changeSet);
                break;

        }


    }

    /**
     * Stores the caption part of the combo value. Example: "B_" followed by the all-currencies
     * caption stores that caption. The blank item "" splits into one piece and stores "". A
     * caption that itself contains "_" keeps only the text up to its next underscore.
     */
    private void setValueToCurrencyText(ChangeData data) {
        String currencyValue = (String)data.getNewValue();
        // 空白项没有"_"分隔的名称部分
        String[] split = currencyValue == null ? new String[0] : currencyValue.split("_");
        this.getModel().setValue("currencytext", split.length > 1 ? split[1] : "");
    }

    /**
     * "courses" maps to the own-side dimension and any other name to the opposite-side dimension.
     * Only the dimension in the given row is cleared.
     */
    private void changeAccount(String entryName,int index){

        String name = "courses".equals(entryName) ? ACCOUNTBK : ACCOUNTDK;
        this.getModel().setValue(name,"",index);

    }

    /**
     * "course" clears the courses column, and any other name clears oppositecourses, in every
     * entry row.
     */
    private void refreshentry(String entryName){

        String name = "course".equals(entryName) ? "courses" : "oppositecourses";

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for(int i = 0; i < entryEntity.size(); i++){
            this.getModel().setValue(name,"",i);
        }

    }

    /**
     * Runs checks only for the save operation. Type A validates the rows and then looks for
     * another plan with the same header account, a shared entry account and an overlapping
     * currency. Type B validates the rows and then looks for any other plan that uses the same
     * cash flow item.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        IDataModel model = this.getModel();
        AbstractOperate source = (AbstractOperate)e.getSource();
        Long masterid = (Long)model.getValue("masterid");
        // Excludes the plan being edited, found through masterid, so saving an existing plan does
        // not conflict with itself.
        QFilter nowForm = new QFilter("id","!=",masterid);

        String operateKey = source.getOperateKey();
        String type = (String)model.getValue(RECONCILIATION_TYPE);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");

        List<Long> ids = new ArrayList<>();
        List<Long> bfids = new ArrayList<>();
        List<Long> dfids = new ArrayList<>();
        List<String> currencyid = new ArrayList<>();

        /**
         * 只有保存时才判断
         */
        if(operateKey.equals(SAVE) && type.equals("A")){


            // A validation message cancels the save but does not return, so the duplicate checks
            // below still run and may show a second notification.
            String msgs = checkEntryK();
            if(msgs != null){
                this.getView().showErrorNotification(msgs);
                e.setCancel(true);
            }


            //判断本方科目和对方科目(各分录)是否已经在存在的方案里出现过
            String currencynum = (String)model.getValue(CURRENCY);
            currencyid.add(currencynum);
            QFilter currencycheck;
            //本单据的币别为所有币种时
            if(currencynum.equals("B_" + new LocaleString(ResManager.loadKDString("所有币种", "ReconciliationPlanEdit_2", "fi-gl-formplugin")))){
                currencycheck = new QFilter("1","=","1");
            }else{
                //本单据的币别不是所有币种时
                currencyid.add("B_" + new LocaleString(ResManager.loadKDString("所有币种", "ReconciliationPlanEdit_2", "fi-gl-formplugin")));
                currencycheck = new QFilter("currency", "in", currencyid);
            }

            // The header accounts are read without a null check. afterBindData marks them as
            // required for type A.
            DynamicObject course = (DynamicObject)model.getValue("course");
            long courseid = course.getLong("id");
            DynamicObject oppositecourse = (DynamicObject)model.getValue("oppositecourse");
            long oppositecourseid = oppositecourse.getLong("id");

            // Collects the entry accounts on each side, skipping rows where that side is empty (id
            // 0).
            for(DynamicObject entry : entryentity){
                long courses = entry.getLong("courses.id");
                long oppositecourses = entry.getLong("oppositecourses.id");
                if(courses != 0){
                    bfids.add(courses);
                }
                if(oppositecourses != 0){
                    dfids.add(oppositecourses);
                }
            }
            // Own-side conflicts are checked first. The opposite-side result is used only when no
            // own-side conflict is found.
            DynamicObject bfkmcurrency = BusinessDataServiceHelper.loadSingle("gl_reconciliation_plan", "name,course.name,entryentity,entryentity.courses,currency",
                    new QFilter[]{currencycheck,new QFilter("course.id","=",courseid),new QFilter("entryentity.courses.id","in",bfids), nowForm});
            DynamicObject dfkmcurrency = BusinessDataServiceHelper.loadSingle("gl_reconciliation_plan", "name,oppositecourse.name,entryentity,entryentity.oppositecourses,currency",
                    new QFilter[]{currencycheck,new QFilter("oppositecourse.id","=",oppositecourseid),new QFilter("entryentity.oppositecourses.id","in",dfids), nowForm});
            String ss = "";

            if(bfkmcurrency != null){
                DynamicObjectCollection entryentitys = bfkmcurrency.getDynamicObjectCollection("entryentity");
                int i = 0;
                // Scans the conflicting plan's rows until it reaches one whose account is also in
                // this plan. That account's name goes into the message.
                while(ss.equals("")){
                    DynamicObject entrys = entryentitys.get(i);
                    if(bfids.contains(entrys.get("courses.id"))){
                        ss = entrys.getString("courses.name");
                    }
                    i++;
                }
                // split[1] takes the caption part of the stored currency value. The message lists
                // the header account, the shared entry account, the currency and the conflicting
                // plan's name.
                String[] split = bfkmcurrency.getString("currency").split("_");
                String msg = String.format(ResManager.loadKDString("%1$s的%2$s(科目)%3$s已经存在%4$s方案，保存不成功。", "ReconciliationPlanEdit_4", "fi-gl-formplugin")
                        ,bfkmcurrency.getString("course.name"), ss, split[1], bfkmcurrency.getString("name"));
                this.getView().showErrorNotification(msg);
                e.setCancel(true);
                return;

            }else{

                if(dfkmcurrency != null){
                    DynamicObjectCollection entryentitys = dfkmcurrency.getDynamicObjectCollection("entryentity");
                    int i = 0;
                    while(ss.equals("")){
                        DynamicObject entrys = entryentitys.get(i);
                        if(dfids.contains(entrys.get("oppositecourses.id"))){
                            ss = entrys.getString("oppositecourses.name");
                        }
                        i++;
                    }
                    String[] split = dfkmcurrency.getString("currency").split("_");
                    String msg = String.format(ResManager.loadKDString("%1$s的%2$s(科目)%3$s已经存在%4$s方案，保存不成功。", "ReconciliationPlanEdit_4", "fi-gl-formplugin")
                            ,dfkmcurrency.getString("oppositecourse.name"), ss, split[1], dfkmcurrency.getString("name"));
                    this.getView().showErrorNotification(msg);
                    e.setCancel(true);
                    return;
                }
            }


        }else if(operateKey.equals(SAVE) && type.equals("B")){

            String msgs = checkEntryK();
            if(msgs != null){
                this.getView().showErrorNotification(msgs);
                e.setCancel(true);
            }

            //判断现金流量项目是否已经存在于其他方案里
            for(DynamicObject entry : entryentity){
                // Rows without a cash flow item (id 0) are left out of the lookup.
                if(entry.getLong("cashflow.id") != 0){
                    ids.add(entry.getLong("cashflow.id"));
                }
            }
            // A conflict blocks the save whatever the currency, because this lookup has no
            // currency filter.
            if(QueryServiceHelper.exists("gl_reconciliation_plan",new QFilter[]{new QFilter("entryentity.cashflow.id","in",ids), nowForm})){
                this.getView().showErrorNotification(ResManager.loadKDString("同一本方现金流量项目不允许重复保存于不同方案。", "ReconciliationPlanEdit_5", "fi-gl-formplugin"));
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * Returns null when the rows are valid, otherwise the first error found. Within a row, each
     * own/opposite pair must be both filled or both empty. Then the account group must be empty or
     * have accesstype set, and the cash-flow group must be empty or have accesstypes set. Finally,
     * at least one group in some row must hold data.
     */
    private String checkEntryK() {

        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
        int c = 0;
        if(entrys.size() > 0){

            for(DynamicObject entry : entrys){
                Object courses = entry.get(COURSE);
                Object cashflow = entry.get("cashflow");
                Object accountdimensionbk = entry.get(ACCOUNTBK);
                Object accountdimensionbx = entry.get(ACCOUNTBX);
                Object oppositecourses = entry.get(OPPOSITECOURSE);
                Object oppositecashflow = entry.get("oppositecashflow");
                Object accountdimensiondk = entry.get(ACCOUNTDK);
                Object accountdimensiondx = entry.get(ACCOUNTDX);
                Object accesstype = entry.get("accesstype");
                Object accesstypes = entry.get("accesstypes");

                // && binds tighter than ||, so each condition is true when exactly one side of the
                // pair is null.
                if(courses != null && oppositecourses == null || courses == null && oppositecourses != null){
                    return ResManager.loadKDString("对账设置分录的本方科目与对方科目应该两方同时存在，否则无法满足对账，保存失败。", "ReconciliationPlanEdit_6", "fi-gl-formplugin");
                }else if(cashflow != null && oppositecashflow == null || cashflow == null && oppositecashflow != null){
                    return ResManager.loadKDString("对账设置分录的本方现金流量项目与对方现金流量项目应该两方同时存在，否则无法满足对账，保存失败。", "ReconciliationPlanEdit_7", "fi-gl-formplugin");
                }else if(accountdimensionbk != null && accountdimensiondk == null || accountdimensionbk == null && accountdimensiondk != null){
                    return ResManager.loadKDString("对账设置分录的本方核算维度与对方核算维度应该两方同时存在，否则无法满足对账，保存失败。", "ReconciliationPlanEdit_8", "fi-gl-formplugin");
                }else if(accountdimensionbx != null && accountdimensiondx == null || accountdimensionbx == null && accountdimensiondx != null){
                    return ResManager.loadKDString("对账设置分录的本方核算维度与对方核算维度应该两方同时存在，否则无法满足对账，保存失败。", "ReconciliationPlanEdit_8", "fi-gl-formplugin");
                }else if((courses == null && accountdimensionbk == null && oppositecourses == null && accountdimensiondk == null
                        || accesstype != null)
                        && (cashflow == null && accountdimensionbx == null && oppositecashflow == null && accountdimensiondx == null
                        || accesstypes != null)){
                    // c counts the filled groups across all rows. A row with both an account group
                    // and a cash-flow group adds 2.
                    if(courses != null || accountdimensionbk != null || oppositecourses != null || accountdimensiondk != null){
                        c++;
                    }
                    if(cashflow != null || accountdimensionbx != null || oppositecashflow != null || accountdimensiondx != null){
                        c++;
                    }
                }else{
                    return ResManager.loadKDString("对账设置分录行的取数类型必须存在，否则无法满足对账，保存失败。", "ReconciliationPlanEdit_9", "fi-gl-formplugin");
                }
            }
            // Example: a single row where only accesstype is set passes the row checks, but c
            // stays 0, so message 11 is returned.
            if(c == 0){
                return ResManager.loadKDString("对账设置分录至少要存在一条分录(且分录不能只录入取数类型)，否则无法满足对账，保存失败。", "ReconciliationPlanEdit_11", "fi-gl-formplugin");
            }
            return null;
        }
        // Reached only when the entry has no rows.
        return ResManager.loadKDString("对账设置分录至少要存在一条分录，否则无法满足对账，保存失败。", "ReconciliationPlanEdit_10", "fi-gl-formplugin");
    }
}
