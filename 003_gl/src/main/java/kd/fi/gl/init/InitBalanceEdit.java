/*
 * Drives the opening-balance bill form of the ledger. On entry it limits the account and unit
 * pickers, fills org, book type, period and currencies from the book info passed in, and shows or
 * hides quantity, currency, assist and year-profit fields to fit the chosen account. An edit on
 * one side of a begin balance clears the other side, and amounts are copied between original and
 * local fields when their currencies match. Saving first looks for a record with the same key and,
 * through a page-cache flag shared with confirmCallBack, asks before overwriting. Import runs
 * initImportData over all rows, then beforeImportData and afterImportData per row, caching lookups
 * per thread or per plugin.
 */
package kd.fi.gl.init;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.accsys.AccountInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportAssgrp;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportHandler;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * Besides form events, the class handles import events. The lookups it caches are kept either in
 * ThreadCache or in the instance maps declared near the end.
 */
public class InitBalanceEdit extends AbstractBillPlugIn implements IBillWebApiPlugin {
    private static final Log LOG = LogFactory.getLog(InitBalanceEdit.class);
    private static final String NUMBER = "number";
    /**
     * Prefix of the ThreadCache key for the number-to-(id, isLeaf) account map built in
     * getAccFromCache. The rest of the key holds org, account table and start period.
     */
    private static final String CACHE_KEY_ORG = "initbalance-import-org";
    /**
     * Prefix of the ThreadCache key for an account table's number, with the table id appended. It
     * is only used to build import error messages.
     */
    private static final String CACHE_KEY_AT = "initbalance-import-accounttable";
    /**
     * ThreadCache key of the account-id-to-account map that getAcct fills during import.
     */
    private static final String ACCTKEY = "initbalacctkey";
    private static final String FLEXPROPERTY = "initbalance-import-flex";
    private static final String PARENTDATA = "initbalance-import-parent";
    
    @Override
    public void registerListener(EventObject e) {
    	BasedataEdit accEdit = (BasedataEdit)this.getControl("account"); // 科目
		// The account table is read once, when listeners are registered. The picker filter below
		// uses this captured value, not the value at the time of the click.
		final Object at = getModel().getValue(GLField.id_("accounttable"));
		accEdit.addBeforeF7SelectListener(evt ->{
			ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
			List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
			
			QFilter atF = new QFilter("accounttable","=",at);
			QFilter isLeaf = new QFilter("isleaf", "=",true);
			
			// The book info comes from the caller's custom parameter as a serialized string. When
			// it is absent, no budget-type filter is added.
			String bookInfoStr = (String)this.getView().getFormShowParameter().getCustomParam("accountBookInfo");
			if(bookInfoStr != null){
				AccountBookInfo bookInfo = (AccountBookInfo) GLUtil.fromSerializedString(bookInfoStr);
				// For a book that is not a budget book, accounts whose type is in
				// GLUtil.getBudgetTypes() are excluded from the picker.
				if(!bookInfo.isBudget()){
					qFilters.add(new QFilter("accounttype.accounttype", "not in", GLUtil.getBudgetTypes()));
				}
			}
			
			// Every account selection is limited to the form's account table and to leaf accounts,
			// whether or not book info is present.
			qFilters.add(atF);
			qFilters.add(isLeaf);
		});

		BasedataEdit measureUnit = (BasedataEdit) this.getControl("measureunit");
		// The unit picker shows only units of the selected account's unit group. It adds no filter
		// when no account is chosen or when the group id is 0.
		measureUnit.addBeforeF7SelectListener(evt -> {
			DynamicObject account = (DynamicObject) this.getModel().getValue("account");
			if(account == null) {return;}
			long measureunitgroupid = account.getLong(GLField.join("measureunitgroup","id"));
			if(measureunitgroupid != 0){
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
				qFilters.add(new QFilter("group", "=", measureunitgroupid));
			}
		});

		// This only happens when the book's account table has a common assist table. The cast to
		// BillView assumes the view is a bill view.
		getCommonAssistTable().ifPresent(commonAssistTable -> {
			ComAssistTableService.modifyCommonAssistFields(commonAssistTable, this.getView());
			ComAssistTableService.registerF7Listener(commonAssistTable, (BillView) this.getView());
		});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is looked at, even when several rows changed.
        Object value = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        
        // A cleared field or a zero amount returns at once, so zeroing one side never clears the
        // other and nothing is copied. This early return also ends the chain of events raised by
        // the clear methods, because they write null.
        if (value == null || ((value instanceof BigDecimal) && ((BigDecimal) value).signum() == 0)) {
            return;
        } else if ("account".equals(name)) {
            long accId = ((DynamicObject)value).getLong("id");
            styleRefAccount(accId,false);
        } else if ( name.startsWith("begindebit")) {  // 录入借方期初
            if (((BigDecimal)value).compareTo(BigDecimal.ZERO)==0) {return;}
            clearCreditValue();
            clearMcCreditValue();
        } else if(name.startsWith("begincredit")){//录入贷方期初
            if (((BigDecimal)value).compareTo(BigDecimal.ZERO)==0) {return;}
            clearDebitValue();
            clearMcDebitValue();
        }else if(name.startsWith("$$")){
			VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(), e.getChangeSet()[0].getNewValue(), name, model);
		}
        // This covers multi-currency begin fields whose meta ids do not start with begindebit or
        // begincredit. Names that did match above are cleared a second time with no new effect.
        clearTheOtherHandValue(name);
		// The amount copy runs for every non-empty edit that gets this far. It only writes
		// anything when the name ends in "local" or "for".
		setMulCurAmtOnSameCur(this.getView(), this.getEnabledLocalCurConfig(), name, value);
    }

    /**
     * Maps each enabled local-currency config's begin-debit and begin-credit meta id to its side.
     * A debit field then clears all credit fields, and a credit field clears all debit fields. Any
     * name not in that map leaves the method at once.
     */
    void clearTheOtherHandValue(String name){
        Collection<LocalCurrencyConfigVO> configs = this.getEnabledLocalCurConfig();
        Map<String,MCT> mcBeginFieldMap = new HashMap<>(8);
        for(LocalCurrencyConfigVO config : configs){
            mcBeginFieldMap.put(config.getInitBalanceField(MCT.BEGIN_DEBIT).getMetaId(),MCT.BEGIN_DEBIT);
            mcBeginFieldMap.put(config.getInitBalanceField(MCT.BEGIN_CREDIT).getMetaId(),MCT.BEGIN_CREDIT);
        }
        if(!mcBeginFieldMap.containsKey(name)){
            return;
        }

        MCT mct = mcBeginFieldMap.get(name);
        if(mct == MCT.BEGIN_DEBIT){
            this.clearMcCreditValue();
            this.clearCreditValue();
        }else{
            this.clearMcDebitValue();
            this.clearDebitValue() ;
        }
    }

    /**
     * Builds a map from every init-balance field meta id to the config that owns it. If two
     * configs share an id, the later config wins. The map is used to tell multi-currency local
     * fields from base ones.
     */
    void setMulCurAmtOnSameCur(IFormView view, Collection<LocalCurrencyConfigVO> mulCurConfig, String name, Object value){

        Map<String,LocalCurrencyConfigVO> mulCurField2Config = new HashMap<>(16);
        for(LocalCurrencyConfigVO config : mulCurConfig){
            config.getAllInitBalanceFields().forEach(field->{
                LocalCurrencyConfigVO vo = mulCurField2Config.put(field.getMetaId(), config);
            });
        }

    	// For a base local field such as begindebitlocal, the original field is begindebitfor and
    	// the currency field is curlocal. For a multi-currency field, the currency comes from its
    	// config, and the first three characters are cut before the swap. So for a field named
    	// "xxxbegindebitlocal" the target is begindebitfor.
    	if(name.endsWith("local")){
            String curLocalKey = "curlocal";
    		String forStr = name.replace("local","for");
    		if (mulCurField2Config.containsKey(name)){
                LocalCurrencyConfigVO config = mulCurField2Config.get(name);
                curLocalKey = config.getCurrencyField();
                forStr = name.substring(3).replace("local","for");
    		}
    		setAmtOnSameCur(view,curLocalKey,forStr,value);
    	}else if(name.endsWith("for")){
            String curLocalKey = "curlocal";
            String localAmtKey = name.replace("for","local");
            setAmtOnSameCur(view,curLocalKey,localAmtKey,value);

            for (LocalCurrencyConfigVO config : mulCurConfig) {
                String prefix = config.getCurrencyField().substring(0,3);
                String localAmtStr =  prefix+name.replace("for","local");
                if (mulCurField2Config.containsKey(localAmtStr)){
                    localAmtKey = localAmtStr;
                    curLocalKey = mulCurField2Config.get(localAmtStr).getCurrencyField();
                    setAmtOnSameCur(view,curLocalKey,localAmtKey,value);
                }
            }
    	}
	}

	/**
	 * Writes value to key only when the given local currency and the document currency are both
	 * set and have the same id. Otherwise the target field keeps what it had.
	 */
	void setAmtOnSameCur(IFormView view,String localCurKey,String key,Object value){
    	IDataModel model = view.getModel();
		DynamicObject curlocal = (DynamicObject) model.getValue(localCurKey);
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		if (curlocal!=null && currency!=null) {
			long curlocalId = curlocal.getLong("id");
			long currencyId = currency.getLong("id");
			if (curlocalId== currencyId) {
                // The write is done between beginInit and endInit, so it is not handled as a user
                // edit and does not start another propertyChanged round. updateView then refreshes
                // the control by hand.
                model.beginInit();
                model.setValue(key, value);
                model.endInit();
                view.updateView(key);
			}
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		// Common assist fields are adjusted again before data is bound, so the view's fields match
		// the book's common assist table.
		super.beforeBindData(e);
		
		getCommonAssistTable().ifPresent(commonAssistTable -> {
			ComAssistTableService.modifyCommonAssistFields(commonAssistTable, this.getView());
		});
	}
	/**
	 * Book info string, then deserialized AccountBookInfo, then account table id, then
	 * ComAssistTable.get. The result is empty when the parameter is missing or when any step
	 * returns null.
	 */
	private Optional<ComAssistTable> getCommonAssistTable(){
		String bookInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("accountBookInfo");
		
		return Optional.ofNullable(bookInfoStr)
				.map(GLUtil::fromSerializedString)
				.map(AccountBookInfo.class::cast)
				.map(AccountBookInfo::getAccountTableId)
				.map(ComAssistTable::get);
	}
	
	/**
	 * When common assists are enabled, the import handler's entity type is tried first. The book's
	 * common assist table is applied only if that handler left the type unchanged. When common
	 * assists are disabled, the original entity type stays.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		boolean commonAssistEnabled = CommonAssistUtil.isCommonAssistEnabled();
		if (commonAssistEnabled) {
			e.setNewEntityType(ComAssistImportPlugin.ImportHandler.getEntityType(e.getOriginalEntityType()));
			if (e.getOriginalEntityType() != e.getNewEntityType()) {
				return;
			}
			getCommonAssistTable().ifPresent(commonAssistTable ->{
				e.setNewEntityType((MainEntityType) ComAssistTableService.modifyEntityType(commonAssistTable, e.getOriginalEntityType()));
			});
		}
	}
	
    private final static String[] debits = new String[]{"begindebitlocal","begindebitqty","begindebitfor"};
    /**
     * Writes null to the base debit fields. Each write raises propertyChanged with a null value,
     * which returns at once, so clearing does not cascade.
     */
    void clearDebitValue(){
    	IDataModel model = this.getView().getModel();
    	for(String credit : debits){
    		model.setValue(credit,null);
    	}
    }

    private final static String[] credits = new String[]{"begincreditqty","begincreditlocal","begincreditfor"};
	/**
	 * Clears the begin-credit field of every enabled local-currency config for this org and book
	 * type. That list is queried again on each call.
	 */
	void clearMcCreditValue() {
		for(LocalCurrencyConfigVO config : this.getEnabledLocalCurConfig()){
			String metaId = config.getInitBalanceField(MCT.BEGIN_CREDIT).getMetaId();
			this.getView().getModel().setValue(metaId, null);
		}
	}
	/**
	 * Clears the begin-debit field of every enabled local-currency config, the same way
	 * clearMcCreditValue clears the credit side.
	 */
	void clearMcDebitValue(){
		for(LocalCurrencyConfigVO config : this.getEnabledLocalCurConfig()){
			String metaId = config.getInitBalanceField(MCT.BEGIN_DEBIT).getMetaId();
			this.getView().getModel().setValue(metaId, null);
		}
	}
	void clearCreditValue(){
		IDataModel model = this.getView().getModel();
		for(String credit : credits){
			model.setValue(credit,null);
		}
	}

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The model is marked unchanged, so closing the form is not treated as leaving unsaved
        // edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setBookInfoRefValue must run before handleLocalCurField. The local-currency lookup
        // unboxes org_id and booktype_id, so it needs both to be set.
        setFieldName();
        hideField();
        setBookInfoRefValue();
		getCommonAssistTable().ifPresent(commonAssistTable -> {
            commonAssistTable.getBalancedCommonAssistKeys().forEach(comAssistKey ->{
                // Each balanced common assist is defaulted to the first id in the parent view's
                // custom filter for that key. It stays empty when the filter has no ids.
                List<Long> comAssistFilterIds = GLUtil.getCustomFilterIds(this.getView().getParentView(),comAssistKey + ".id");
                if (!CollectionUtils.isEmpty(comAssistFilterIds)){
                    getModel().setValue(comAssistKey,comAssistFilterIds.get(0));
                }
            });
        });
        handleLocalCurField();
	}

	/**
	 * Order of steps: captions for enabled local currencies, then hiding of disabled ones, then
	 * filling of each enabled currency field with the currency configured for this org and book
	 * type.
	 */
	void handleLocalCurField(){
        // 自定义本位币
        Collection<LocalCurrencyConfigVO> enabledLocalCurConfigs = this.getEnabledLocalCurConfig();
        this.setLocalCurFieldCaption(enabledLocalCurConfigs);
        //隐藏禁用的本位币
        hideLocalCurField(this.getView(),enabledLocalCurConfigs);
        //填充默认本位币
        setLocalCur(this.getView().getModel(),enabledLocalCurConfigs);
    }

    /**
     * Only currency fields that exist on the model are filled. Both the object and its _id are
     * set, from the currency id the config gives for this org and book type.
     */
    void setLocalCur(IDataModel model,Collection<LocalCurrencyConfigVO> enabledLocalCurConfigs){
        Long org = (Long)model.getValue("org_id");
        Long bookType = (Long)model.getValue("booktype_id");
	    for(LocalCurrencyConfigVO config : enabledLocalCurConfigs){
            String curFieldKey = config.getCurrencyField() ;
            IDataEntityProperty property = model.getProperty(curFieldKey);
            if(property != null){
                long currencyId = config.getCurrencyId(org, bookType);
                model.setValue(curFieldKey, BusinessDataServiceHelper.loadSingleFromCache(currencyId,((CurrencyProp)property).getDynamicComplexPropertyType()));
                model.setValue(curFieldKey + "_id",currencyId);
            }
        }
    }

    void hideLocalCurField(IFormView view,Collection<LocalCurrencyConfigVO> localCurConfigs){

        //需要隐藏未启用的本位币属性
        List<LocalCurrencyConfigVO> hidedCurConfigs = new LinkedList<>(LocalCurrencyConfigService.queryEnableCurrencies());
        hidedCurConfigs.removeAll(localCurConfigs);

        for(LocalCurrencyConfigVO hidedCurConfig : hidedCurConfigs){
            String[] allFields = hidedCurConfig.getAllInitBalanceFields().stream().map(MetaField::getMetaId).toArray(String[]::new);
            view.setVisible(false,allFields);
        }
    }

    /**
     * Unboxes org_id and booktype_id, so a form without them throws here. Many handlers call this,
     * and each call queries the service again.
     */
    Collection<LocalCurrencyConfigVO> getEnabledLocalCurConfig(){
        IDataModel model = this.getView().getModel();
        Long org = (Long)model.getValue("org_id");
        Long bookType = (Long)model.getValue("booktype_id");
        return LocalCurrencyConfigService.queryEnableCurrencies(org.longValue(),bookType.longValue());
    }

    /**
     * For the three recognized configs, begin, year and year-profit debit fields get the debit
     * caption, and the matching credit fields get the credit caption. Configs with any other
     * number keep their captions.
     */
    void setLocalCurFieldCaption(Collection<LocalCurrencyConfigVO> enabledLocalCurConfigs) {

        for(LocalCurrencyConfigVO localCurConfig : enabledLocalCurConfigs){

            Tuple<LocaleString,LocaleString> debitAndCredit =  getFieldCation(localCurConfig.getNumber());
            if(debitAndCredit != null){
                localCurConfig.getInitBalanceFields(MCT.BEGIN_DEBIT,MCT.YEAR_DEBIT,MCT.YEAR_PROFIT_DEBIT)
                        .forEach(field -> setFieldCaptionIfExist(field.getMetaId(),debitAndCredit.item1));

                localCurConfig.getInitBalanceFields(MCT.BEGIN_CREDIT,MCT.YEAR_CREDIT,MCT.YEAR_PROFIT_CREDIT)
                        .forEach(field -> setFieldCaptionIfExist(field.getMetaId(),debitAndCredit.item2));
            }
        }

    }

    /**
     * Returns a debit and credit caption pair for GrpLocalCurrency, SecLocalCurrency or
     * TrdLocalCurrency. Any other number gives null.
     */
    Tuple<LocaleString,LocaleString> getFieldCation(String localCurConfigNumber){

        LocaleString debitName = null;
        LocaleString creditName = null;
        if("GrpLocalCurrency".equals(localCurConfigNumber)){
            debitName = ResManager.getLocaleString("借方集团本位币","InitBalanceEdit_101","fi-gl-formplugin");
            creditName = ResManager.getLocaleString("贷方集团本位币","InitBalanceEdit_104","fi-gl-formplugin");
        }else if("SecLocalCurrency".equals(localCurConfigNumber)){
            debitName = ResManager.getLocaleString("借方第二本位币","InitBalanceEdit_102","fi-gl-formplugin");
            creditName = ResManager.getLocaleString("贷方第二本位币","InitBalanceEdit_105","fi-gl-formplugin");
        }else if("TrdLocalCurrency".equals(localCurConfigNumber)){
            debitName = ResManager.getLocaleString("借方第三本位币","InitBalanceEdit_103","fi-gl-formplugin");
            creditName = ResManager.getLocaleString("贷方第三本位币","InitBalanceEdit_106","fi-gl-formplugin");
        }

        return debitName != null ? new Tuple<>(debitName,creditName) : null;
    }

    /**
     * The control is cast to TextEdit, and a key with no control on the form is skipped without
     * error.
     */
    void setFieldCaptionIfExist(String fieldKey,LocaleString fieldCaption){
        TextEdit control = (TextEdit)this.getControl(fieldKey);
        if(control != null){
            control.setCaption(fieldCaption);
        }
    }

    /**
     * These fields start hidden on a new bill. styleRefAccount shows them again once an account
     * with assist, quantity or currency settings is picked.
     */
    private void hideField(){
        this.getView().setVisible(false, "currency","assgrp", "measureunit",
                "begindebitqty", "begincreditqty",
                "yeardebitqty", "yearcreditqty",
                "yearprofitdebitqty","yearprofitcreditqty");
    }

    private void setBookInfoRefValue(){
        String bookInfoStr = (String)this.getView().getFormShowParameter().getCustomParam("accountBookInfo");
        if(bookInfoStr != null){
            AccountBookInfo bookInfo = (AccountBookInfo) GLUtil.fromSerializedString(bookInfoStr);
            IDataModel model = this.getModel();
            model.setValue("org",bookInfo.getOrgId());
            model.setValue("booktype",bookInfo.getBookTypeId());

            // The account table is the one in force at the book's start period. Both curlocal and
            // currency start as the book's base currency, and period is the current period.
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId(bookInfo.getOrgId(),bookInfo.getBookTypeId(),bookInfo.getStartPeriodId());
            model.setValue("accounttable",acctTableId);
            model.setValue("curlocal",bookInfo.getBaseCurrencyId());
            model.setValue("currency",bookInfo.getBaseCurrencyId());
            model.setValue("period",bookInfo.getCurPeriodId());
            styleRefCurPeriod(bookInfo.getCurPeriodId());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate)args.getSource();
            String operateKey = formOp.getOperateKey();
            // The page-cache "save" flag links this method to confirmCallBack. Case 1: the flag is
            // not "yes", so the duplicate check runs. Case 2: the flag is "yes", so it is reset to
            // "no" and the save goes ahead unchecked. The confirmed resave takes the second path.
            if(operateKey.equals("save")){
                if(!"yes".equalsIgnoreCase(getPageCache().get("save"))){
                    IDataModel model = this.getModel();

                    // org and booktype must hold values here, because they are read without a null
                    // check.
                    QFilter forg = new QFilter("org","=",
                            ((DynamicObject)model.getValue("org")).getLong("id"));

                    QFilter fbt = new QFilter("booktype","=",
			            ((DynamicObject)model.getValue("booktype")).getLong("id"));

                    // An empty account, assist group or unit is searched as id 0. So a bill
                    // without a unit matches records that also have none.
                    long facctId = model.getValue("account") == null ? 0 :
                        ((DynamicObject)model.getValue("account")).getLong("id");
                    QFilter facct = new QFilter("account","=",facctId);


			        Object currency = model.getValue("currency");
			        // Currency is required. The save is cancelled with a tip before any query is
			        // run.
			        if (currency == null) {
			            args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("币种不能为空。", "InitBalanceEdit_100", GLApp.instance.formpluginModule()));
			            return;
                    }
			        QFilter fcur = new QFilter("currency","=", ((DynamicObject)currency).getLong("id"));

			        long fassgrpId = model.getValue("assgrp") == null ? 0 :
			            ((DynamicObject)model.getValue("assgrp")).getLong("id");
			        QFilter fassgrp = new QFilter("assgrp","=",fassgrpId);

                    long funitId = model.getValue("measureunit") == null ? 0 :
                        ((DynamicObject)model.getValue("measureunit")).getLong("id");
                    QFilter funit = new QFilter("measureunit","=",funitId);
                    // Only records whose isdeleted is "0" count as existing duplicates.
                    QFilter fisDel = new QFilter("isdeleted", "=","0");

                     // Each common assist value is folded into forg. An empty assist becomes -1
                     // when it is required and 0 otherwise, so an empty required assist matches no
                     // real record.
                     getCommonAssistTable().ifPresent(commonAssistTable -> {
                        commonAssistTable.getCommonAssists().stream().map(commonAssist -> {
                            DynamicObject value = (DynamicObject)this.getModel().getValue(commonAssist.key);
                            return new QFilter(commonAssist.key,"=",value != null ? value.getPkValue() : (commonAssist.isRequired ? -1 : 0));
                        }).forEach(forg::and);
                    });
			        // If the duplicate exists, the flag is set to "yes", the overwrite question is
			        // shown and this save is cancelled. Step 1: the user confirms. Step 2:
			        // confirmCallBack saves again. Step 3: that save passes the flag check.
			        if(QueryServiceHelper.exists("gl_initbalance", new QFilter[]{forg, fbt, facct, fcur, fassgrp, funit, fisDel})){
			            getPageCache().put("save", "yes");
                        this.getView().showConfirm(ResManager.loadKDString("“组织、科目、币种、核算维度、计量单位”组合值已存在，是否覆盖？", "InitBalanceEdit_7", "fi-gl-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save", this));
                        args.setCancel(true);
                    }
                }else{
                    getPageCache().put("save", "no");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes, save is invoked again with the option "cover" set to "true", and the flag is set
        // to "yes" so the duplicate check is skipped. Any other answer sets it to "no", and the
        // next save checks again.
        if(callBackId.equalsIgnoreCase("save")){
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getPageCache().put("save", "yes");
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("cover","true");
                this.getView().invokeOperation("save",operateOption);
            }else{
                getPageCache().put("save", "no");
            }
        }
    }


    @Override
    public void afterLoadData(EventObject e) {
        editStyle();
    }

    /**
     * Restyles a loaded record. Captions are set first, the period is replaced by the book's
     * current period, and fields are then shown or hidden by period and by account.
     */
    private void editStyle(){
        setFieldName();
        IBillModel m = (IBillModel) this.getModel();
        DynamicObject account = (DynamicObject)m.getValue("account");

        // The book is found from the record's org and book type ids. With no book, loading fails
        // with a message asking for book information.
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(((Long) m.getValue(GLField.id_("org"))).longValue(), ((Long)m.getValue(GLField.id_("booktype"))).longValue());
        if(accountBook==null) {
            //必须维护账簿信息
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息。", "InitBalanceEdit_0", "fi-gl-formplugin"));
        }
        m.setValue("period",accountBook.getCurPeriodId());

        styleRefCurPeriod(accountBook.getCurPeriodId());
        // isEdit is true here, so a loaded record keeps its stored unit when the account has no
        // default unit. The account must be set, because its id is read without a check.
        styleRefAccount(account.getLong("id"),true);

        handleLocalCurField();
    }

    /**
     * Reloads the account from bd_accountview and applies its settings. isassist controls assgrp,
     * and isqty controls the unit and all quantity fields. acctcurrency controls the currency
     * field and its picker, and account type "4" controls the year-profit tab.
     */
    private void styleRefAccount(long accountId,boolean isEdit){
        IBillModel model = (IBillModel)this.getModel();
        IFormView view = this.getView();
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId,"bd_accountview");
        view.setVisible(account.getBoolean("isassist"), "assgrp");
        boolean isqty = account.getBoolean("isqty");
        view.setVisible(isqty, "measureunit",
                "begindebitqty", "begincreditqty",
                "yeardebitqty", "yearcreditqty",
                "yearprofitdebitqty","yearprofitcreditqty");
        if(isqty){
            long measureUnitId = account.getLong(GLField.id_("measureunit"));
            // If the account has no default unit, a fresh pick clears the unit, but a loaded
            // record keeps it. In both cases the picker is limited to the unit group when one is
            // set. If the account has a default unit, that unit is written in.
            if(measureUnitId == 0) {
                if(!isEdit) {
                    model.setValue("measureunit", null);
                }
				BasedataEdit measureUnit = (BasedataEdit) this.getControl("measureunit");

				long measureunitgroupid = account.getLong(GLField.join("measureunitgroup","id"));
				if(measureunitgroupid != 0){
                    QFilter filter =  new QFilter("group", "=", measureunitgroupid);
					GlFormUtil.setF7ClickFilter(measureUnit, filter);
				}
            }else{
                model.setValue("measureunit",measureUnitId);
            }
        }else{
            model.setValue("measureunit",null);
        }

        String acctCurrency = account.getString("acctcurrency");
        // curlocal_id is unboxed, so the local currency must be set before an account is styled.
        long curLocalId = ((Long)model.getValue(GLField.id_("curlocal"))).longValue();
	    BasedataEdit currencyEdit = (BasedataEdit)this.getControl("currency");

        view.setVisible(!"nocurrency".equals(acctCurrency), "currency");
	    // For designated currencies, curlocal is chosen if it is in the account's list, otherwise
	    // the first listed currency, otherwise none. For example, with list [5, 7] and curlocal 7,
	    // currency becomes 7. With curlocal 9, currency becomes 5. The picker is limited to the
	    // list.
	    if("descurrency".equals(acctCurrency)) {

            DynamicObjectCollection currencyentry = account.getDynamicObjectCollection("currencyentry");
            List<Long> desCurs = new ArrayList<>();
            for (DynamicObject cur : currencyentry) {
                desCurs.add(cur.getLong(GLField.id("currency")));
            }

            if(desCurs.contains(curLocalId)){
                model.setValue("currency",curLocalId);
            }else if(desCurs.size() > 0){
                model.setValue("currency",desCurs.get(0));
            }else{
                model.setValue("currency",null);
            }

            GlFormUtil.setF7ClickFilter(currencyEdit,new QFilter("id","in",desCurs));
	    }else if("nocurrency".equalsIgnoreCase(acctCurrency)){
            model.setValue("currency",curLocalId);
        }else{
            GlFormUtil.setF7ClickFilter(currencyEdit,null);
        }

        if("4".equals(account.getString("accounttype.accounttype"))){
        	view.setVisible(true,"tabyearprofit");

        } else{
        	// For other account types the year-profit tab is hidden. Its base quantity, original
        	// and local fields are cleared, and so are the multi-currency ones, so no hidden
        	// amounts are saved.
        	view.setVisible(false,"tabyearprofit");
        	model.setValue("yearprofitdebitqty", null);
        	model.setValue("yearprofitdebitfor", null);
        	model.setValue("yearprofitdebitlocal", null);
        	model.setValue("yearprofitcreditqty", null);
        	model.setValue("yearprofitcreditfor", null);
        	model.setValue("yearprofitcreditlocal", null);
            clearLocalCurYearProfit(this.getModel());
        }
    }

    /**
     * Clears the year-profit debit and credit fields of every enabled local-currency config. A
     * meta id with no property on the model is skipped.
     */
    void clearLocalCurYearProfit(IDataModel model){
        for(LocalCurrencyConfigVO localCurrencyConfigVO : this.getEnabledLocalCurConfig()){
            localCurrencyConfigVO.getInitBalanceFields(MCT.YEAR_PROFIT_CREDIT,MCT.YEAR_PROFIT_DEBIT).forEach(field -> {
                IDataEntityProperty property = model.getProperty(field.getMetaId());
                // 字段可能不存在于模型中
                if(property != null){
                    model.setValue(field.getMetaId(),null);
                }
            });
        }
    }

    private void styleRefCurPeriod(long curPeriod){
        IFormView view = this.getView();
        // 按当前期间隐藏年初数页签
        if((curPeriod % GLUtil.YEAR_PERIOD_L / 10) == 1){
            view.setVisible(false, "tabyear", "tabyearprofit");
        }
    }

    /**
     * Resets the captions of the base quantity, original and local fields on the begin, year and
     * year-profit tabs. This overrides the form's own captions. Each control is cast to TextEdit.
     */
    private void setFieldName(){
        ((TextEdit)getControl("begindebitqty")).setCaption(new LocaleString(ResManager.loadKDString("借方数量", "InitBalanceEdit_1", "fi-gl-formplugin")));
        ((TextEdit)getControl("begincreditqty")).setCaption(new LocaleString(ResManager.loadKDString("贷方数量", "InitBalanceEdit_2", "fi-gl-formplugin")));
        ((TextEdit)getControl("yeardebitqty")).setCaption(new LocaleString(ResManager.loadKDString("借方数量", "InitBalanceEdit_1", "fi-gl-formplugin")));
        ((TextEdit)getControl("yearcreditqty")).setCaption(new LocaleString(ResManager.loadKDString("贷方数量", "InitBalanceEdit_2", "fi-gl-formplugin")));


        ((TextEdit)getControl("begindebitfor")).setCaption(new LocaleString(ResManager.loadKDString("借方原币", "InitBalanceEdit_3", "fi-gl-formplugin")));
        ((TextEdit)getControl("begincreditfor")).setCaption(new LocaleString(ResManager.loadKDString("贷方原币", "InitBalanceEdit_4", "fi-gl-formplugin")));

        ((TextEdit)getControl("begindebitlocal")).setCaption(new LocaleString(ResManager.loadKDString("借方本位币", "InitBalanceEdit_5", "fi-gl-formplugin")));
        ((TextEdit)getControl("begincreditlocal")).setCaption(new LocaleString(ResManager.loadKDString("贷方本位币", "InitBalanceEdit_6", "fi-gl-formplugin")));

        ((TextEdit)getControl("yeardebitfor")).setCaption(new LocaleString(ResManager.loadKDString("借方原币", "InitBalanceEdit_3", "fi-gl-formplugin")));
        ((TextEdit)getControl("yeardebitlocal")).setCaption(new LocaleString(ResManager.loadKDString("借方本位币", "InitBalanceEdit_5", "fi-gl-formplugin")));

        ((TextEdit)getControl("yearcreditfor")).setCaption(new LocaleString(ResManager.loadKDString("贷方原币", "InitBalanceEdit_4", "fi-gl-formplugin")));
        ((TextEdit)getControl("yearcreditlocal")).setCaption(new LocaleString(ResManager.loadKDString("贷方本位币", "InitBalanceEdit_6", "fi-gl-formplugin")));
        
        ((TextEdit)getControl("yearprofitdebitqty")).setCaption(new LocaleString(ResManager.loadKDString("借方数量", "InitBalanceEdit_1", "fi-gl-formplugin")));
        ((TextEdit)getControl("yearprofitdebitfor")).setCaption(new LocaleString(ResManager.loadKDString("借方原币", "InitBalanceEdit_3", "fi-gl-formplugin")));
        ((TextEdit)getControl("yearprofitdebitlocal")).setCaption(new LocaleString(ResManager.loadKDString("借方本位币", "InitBalanceEdit_5", "fi-gl-formplugin")));
        ((TextEdit)getControl("yearprofitcreditqty")).setCaption(new LocaleString(ResManager.loadKDString("贷方数量", "InitBalanceEdit_2", "fi-gl-formplugin")));
        ((TextEdit)getControl("yearprofitcreditfor")).setCaption(new LocaleString(ResManager.loadKDString("贷方原币", "InitBalanceEdit_4", "fi-gl-formplugin")));
        ((TextEdit)getControl("yearprofitcreditlocal")).setCaption(new LocaleString(ResManager.loadKDString("贷方本位币", "InitBalanceEdit_6", "fi-gl-formplugin")));
        
    }

    /**
     * 业务单元 业务账簿 导入验证逻辑
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Checks one import row and rewrites it in place. Org, book type and account are required.
        // The book must be a business-unit book that has not ended initialization, and the account
        // must be a leaf in the table of the start period. After that, the account is given by id.
        Map<String, Object> data = e.getSourceData();

        Map<String, String> orgMap = (Map<String, String>) data.get("org");
        if(orgMap == null){
            throw new KDBizException(ResManager.loadKDString("请导入核算组织","InitBalanceEdit_8", "fi-gl-formplugin"));
        }
        Map<String, String> bookTypeMap = (Map<String, String>)data.get("booktype");
        if(bookTypeMap == null){
            throw new KDBizException(ResManager.loadKDString("请导入账簿类型","InitBalanceEdit_9", "fi-gl-formplugin"));
        }
        Map<String,String> accountMap = (Map<String,String>)data.get("account");
        if(accountMap == null){
            throw new KDBizException(ResManager.loadKDString("请导入科目","InitBalanceEdit_10", "fi-gl-formplugin"));
        }

        // The numbers are trimmed before lookup. The trimmed org and book type numbers are written
        // back only when the row passes.
        String orgNumber = orgMap.get(NUMBER).trim();
        String btNumber = bookTypeMap.get(NUMBER).trim();
        String accNumber = accountMap.get(NUMBER).trim();

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumber,btNumber);
        if(bookInfo == null){
            throw new KDBizException(ResManager.loadKDString("没有找到对应的会计账簿。（组织：%1$s，账簿类型：%2$s）","InitBalanceEdit_11", "fi-gl-formplugin",orgNumber,btNumber));
        }
        if(!bookInfo.isIsbizunit()){
            throw new KDBizException(ResManager.loadKDString("不是实体账簿，不允许导入。（组织：%1$s，账簿类型：%2$s）","InitBalanceEdit_12", "fi-gl-formplugin",orgNumber,btNumber));
        }
        if(bookInfo.isIsendinit()){
            throw new KDBizException(ResManager.loadKDString("组织“%1$s”，账簿类型“%2$s”已结束初始化，不允许导入。","InitBalanceEdit_13","fi-gl-formplugin",orgNumber,btNumber));
        }

        long orgId = bookInfo.getOrgId();
        // Accounts are looked up in the account table in force at the book's start period, not the
        // current one.
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(bookInfo.getOrgId(),bookInfo.getBookTypeId(),bookInfo.getStartPeriodId());

        Map<String,Tuple2<Long,Boolean>> accMap = getAccFromCache(orgId,accountTableId,bookInfo.getStartPeriodId());
        Tuple2<Long,Boolean> idIsLeaf = accMap.get(accNumber);
        // Success path: the account number is replaced by its id. Common assists are checked and
        // possibly switched to ids. Then the cash-account failure left by initImportData as
        // error_assgrp is turned into a cancel message naming the assist dimension and the number.
        if (idIsLeaf != null && idIsLeaf.t2){
            accountMap.remove(NUMBER);
            Long acctId = idIsLeaf.t1;
            accountMap.put("id",String.valueOf(acctId));
            orgMap.put(NUMBER,orgNumber);
            bookTypeMap.put(NUMBER,btNumber);

            this.checkComAssistIsLeaf(e, bookInfo);

            // error_assgrp is removed from the row whether or not it is reported, so it never
            // reaches the imported entity as a field.
            Tuple<String, Map<String, Object>> errorAssgrp = (Tuple<String, Map<String, Object>>)data.remove("error_assgrp");
            if(errorAssgrp != null && errorAssgrp.item2.get(NUMBER) != null){
                e.setCancel(true);
                String cancelMsg = String.format(ResManager.loadKDString("弹性域属性“核算维度.%1$s”数据不存在：%2$s。","InitBalanceEdit_24",GLApp.instance.formpluginModule()), errorAssgrp.item1,errorAssgrp.item2.get(NUMBER));
                e.setCancelMessages(-1,-1, Collections.singletonList(cancelMsg));
            }
            return;
        }
        // 缓存按科目表区分
        String atNumber = (String)ThreadCache.get(CACHE_KEY_AT + accountTableId,()->{
            DynamicObject dyn = QueryServiceHelper.queryOne("bd_accounttable","number",
                    new QFilter[]{new QFilter("id","=",accountTableId)});
            return dyn == null ? "" : dyn.getString(NUMBER);
        });

        // A null entry means no account has that number in the table. A non-null entry means the
        // account exists but is not a leaf.
        if(idIsLeaf == null){
            throw new KDBizException(ResManager.loadKDString("没有找到对应的科目：%3$s。（组织：%1$s，科目表：%2$s）","InitBalanceEdit_14","fi-gl-formplugin",orgNumber,atNumber,accNumber));
        }else{
            throw new KDBizException(ResManager.loadKDString("“%1$s”组织“%2$s”科目表的“%3$s”不是明细科目。","InitBalanceEdit_15","fi-gl-formplugin",orgNumber,atNumber,accNumber));
        }
    }

	/**
	 * For every flex field in flexFieldSet that the row's assist group holds with a non-null
	 * "number", the number is added to the set in the table cell for (org, book type). The set is
	 * created on first use. Example: two rows of org A and book 1 holding numbers 001 and 002
	 * leave {001, 002} in cell (A, 1).
	 */
	public void collectBankNum (String orgNum, String btNum, Set<String> flexFieldSet,
			Table<String, String, Set<String>> numTable,
			Map<String, Object> flexFieldValueMap) {
		flexFieldSet.stream()
			.filter(flexFieldValueMap::containsKey)
			.forEach(ff -> {
				Map<String, Object> val = (Map<String, Object>) flexFieldValueMap.get(ff);
				if (val != null) {
					String bankNum = (String) val.get(NUMBER);
					if (bankNum != null) {
						Set<String> bankNums = numTable.get(orgNum, btNum);
						if (bankNums == null) {
							bankNums = new HashSet<>(32);
							numTable.put(orgNum, btNum, bankNums);
						}
						bankNums.add(bankNum);
					}
				}
		});
	}


	/**
	 * Turns each (org, book type) cell of numbers into a number-to-id map, with one query per
	 * cell. Cells whose book is missing or is not a business-unit book get no entry, so their
	 * numbers stay unresolved.
	 */
	private void collectBankId(Table<String, String, Set<String>> bankNumsTable, Table<String, String, Map<String, Long>> bankIdTable) {
		bankNumsTable.cellSet().forEach(c -> {
			String orgNumm = c.getRowKey();
			String btNum = c.getColumnKey();
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgNumm, btNum);
			if (book != null && book.isIsbizunit()) {
				Map<String, Long> bankNumIdMap = VoucherImportHandler.getBankAccountNumberIdMap("cas_accountcash", c.getValue(), book.getOrgId(),
						book.getBookTypeId());	
				bankIdTable.put(orgNumm, btNum, bankNumIdMap);
			}
		});
	}


	/**
	 * Second pass for one row. The assist group parsed in the first pass is looked up by the row's
	 * assgrp value. Each listed flex field whose number has an id for the row's org and book type
	 * gets that id, with importprop "id", so the importer matches by id.
	 */
	private void setImportBankId(Map<String, Object> data, Map<Object, VoucherImportAssgrp> data2AssgrpMap, Set<String> bankAccountFlexFields,
			Table<String, String, Map<String, Long>> bankIdTable, BiConsumer<String,VoucherImportAssgrp> notFindAssgrpConsumer) {
		String orgNum = (String) ((Map<String, Object>) data.get("org")).get(NUMBER);
		String btNum = (String) ((Map<String, Object>) data.get("booktype")).get(NUMBER);

		Object assgrpData = data.get("assgrp");
		VoucherImportAssgrp assgrp = data2AssgrpMap.get(assgrpData);
		
		if (assgrp != null) {
			Map<String, Object> flexFieldValueMap = assgrp.getFlexFieldValueMap();
			bankAccountFlexFields.stream()
				.filter(flexFieldValueMap::containsKey)
				.forEach(ff -> {
					Map<String, Object> val = (Map<String, Object>) flexFieldValueMap.get(ff);
					if (val != null) {
						String bankNum = (String) val.get(NUMBER);
						if (bankNum != null) {
							Map<String, Long> bankNum2Id = bankIdTable.get(orgNum, btNum);
							if (bankNum2Id != null && bankNum2Id.containsKey(bankNum)) {
								val.put("id", bankNum2Id.get(bankNum));
								val.put("importprop", "id");
							} else {
								if(notFindAssgrpConsumer != null) {
									notFindAssgrpConsumer.accept(ff, assgrp);
								}
							}
						}
					}
			});
		}
	}
	
	
	@Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        
        // A bill parameter, read with true as default, turns this whole number-to-id step on or
        // off. When it is off, rows are imported as given.
        boolean isEnableAccountBankNumberToId = BillParamUtil.getBooleanValue("83bfebc8000017ac",
        		"fi.gl.initbal.import.accountBankTransId.enable", true);
        
        if(isEnableAccountBankNumberToId) {
	        Table<String, String, Set<String>> bankNumsTable = HashBasedTable.create(32, 2);
	        Table<String, String, Set<String>> cashNumsTable = HashBasedTable.create(32, 2);
	        
	        Set<String> bankAccountFlexFields = getBankAccountFlexFields();
	        // Cash-account flex fields are those whose value source is cas_accountcash. Bank ones
	        // come from getBankAccountFlexFields.
	        Set<String> cashAccountFlexFields = FlexUtils.getAllFlexType().stream()
					.filter(x -> "cas_accountcash".equals(x.getValueSource()))
					.map(FlexProperty::getFlexField).collect(Collectors.toSet());
	        
	        Map<Object, VoucherImportAssgrp> data2AssgrpMap = new HashMap<>(128);
	        
	        // First pass. Only rows with non-null org, book type and assgrp are used. Each assist
	        // group is parsed once and remembered, and bank and cash numbers are gathered per
	        // (org, book type). This way ids are fetched in bulk and not row by row.
	        e.getSourceDataList().stream()
	                .filter(x -> containsValue(x, "org") && containsValue(x, "booktype") && containsValue(x, "assgrp"))
	                .forEach(data -> {
	                	String orgNum = (String) ((Map<String, Object>) data.get("org")).get(NUMBER);
	                	String btNum = (String) ((Map<String, Object>) data.get("booktype")).get(NUMBER);
	                	
	                	Object assgrpData = data.get("assgrp");
	                	VoucherImportAssgrp assgrp = getAssgrp((Map<String, Object>) assgrpData);
	                	data2AssgrpMap.put(assgrpData, assgrp);
	                    Map<String, Object> flexFieldValueMap = assgrp.getFlexFieldValueMap();
						collectBankNum(orgNum, btNum, bankAccountFlexFields, bankNumsTable, flexFieldValueMap);
	                	collectBankNum(orgNum, btNum, cashAccountFlexFields, cashNumsTable, flexFieldValueMap);
	                });
	        
	        Table<String, String, Map<String, Long>> bankIdTable = HashBasedTable.create(32, 2);
	        Table<String, String, Map<String, Long>> cashIdTable = HashBasedTable.create(32, 2);
	        
	        collectBankId(bankNumsTable, bankIdTable);
	        collectBankId(cashNumsTable, cashIdTable);
	        
	        e.getSourceDataList().stream()
	                .filter(x -> containsValue(x, "org") && containsValue(x, "booktype") && containsValue(x, "assgrp"))
	                .forEach(data -> {
                		// Bank numbers that cannot be resolved are left as numbers without error.
                		// A cash number that cannot be resolved stores error_assgrp on the row, as
                		// (flex field display name, that flex value map). beforeImportData later
                		// reports it and cancels the row.
                		setImportBankId(data, data2AssgrpMap, bankAccountFlexFields, bankIdTable, null);
						setImportBankId(data, data2AssgrpMap, cashAccountFlexFields, cashIdTable, (ff,assgrp)->{
							Map<String, Object> flexFieldValueMap = assgrp.getFlexFieldValueMap();
							Map<String,Object> singleFlexValData = (Map<String, Object>) flexFieldValueMap.get(ff);
							
							String flexName = assgrp.getFlexFieldNameMap().get(ff).getLocaleValue();
							data.put("error_assgrp", new Tuple<>(flexName, singleFlexValData));
						});
	                });
        }
    }
	
	
    VoucherImportAssgrp getAssgrp (Map<String, Object> assgrpData) {
        return new VoucherImportAssgrp(assgrpData);
    }

    /**
     * True only when the key is present and its value is not null.
     */
    private static boolean containsValue(Map<String, Object> x, String key) {
        return x.containsKey(key) && x.get(key) != null;
    }

	/**
	 * Flex fields whose value source is am_accountbank or bd_accountbanks. The set is cached in
	 * ThreadCache under a key built from VoucherImportHandler's class name, so any code using that
	 * key shares it.
	 */
	Set<String> getBankAccountFlexFields() {
		return (Set<String>) ThreadCache.get(VoucherImportHandler.class.getName()+"#getBankAccountFlexFields", () -> {
			return FlexUtils.getAllFlexType().stream()
					.filter(x -> "am_accountbank".equals(x.getValueSource()) || "bd_accountbanks".equals(x.getValueSource()))
					.map(FlexProperty::getFlexField).collect(Collectors.toSet());
		});
	}

	/**
	 * Per-plugin caches for common-assist checks on import: resolved ids, tree filters by value
	 * source and org, and base-data range filters by value source and org.
	 */
	private final Map<String, Long> treeComAssistNum2Id = new HashMap<>();
	/**
	 * treeFilterCache is keyed by value source, "-", org id. rangeFilterCache is keyed by value
	 * source and org id joined directly. treeComAssistNum2Id adds "-" and the number.
	 */
	private final Map<String, QFilter> treeFilterCache = new HashMap<>();
	private final Map<String, QFilter> rangeFilterCache = new HashMap<>();

	/**
	 * For each common assist of the book's account table, a non-empty row value is resolved by
	 * number within the org's tree and range filters. A found id replaces the number and switches
	 * the import to id. An id of 0 cancels the row with a message.
	 */
	private void  checkComAssistIsLeaf(BeforeImportDataEventArgs e, AccountBookInfo bookInfo){
		Map<String, Object> data = e.getSourceData();
		ComAssistTable comAssistTable = ComAssistTable.get(bookInfo.getAccountTableId());
		comAssistTable.getCommonAssists().forEach(commonAssist -> {
			Map<String,String> comAssistData = (Map<String, String>) data.get(commonAssist.key);
			if(comAssistData != null && !comAssistData.isEmpty()){
				String number =  comAssistData.get("number");
				// A map without "number" is searched with "", which matches no ordinary number and
				// so cancels the row.
				if(number == null) { number = "";}
				
				QFilter treeFilter = treeFilterCache.computeIfAbsent(commonAssist.valueSource + "-" + bookInfo.getOrgId(), source -> {
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(commonAssist.valueSource);
					return ComAssistService.generateQFilter(commonAssist, dataEntityType, bookInfo.getOrgId());
				});
				
				// A tree filter that prints as "1 = 1" puts no limit on this value source. The
				// check is then skipped, and the value is imported by number unchanged.
				if("1 = 1".equals(treeFilter.toString())) {
					return;
				}
				
				QFilter rangeFilter = rangeFilterCache.computeIfAbsent(commonAssist.valueSource + bookInfo.getOrgId(), key -> {
					QFilter dataFilter = BaseDataServiceHelper.getBaseDataFilter(commonAssist.valueSource, bookInfo.getOrgId());
					// Without a base-data range filter for the org, "1=1" is used so the number
					// filter can still be joined.
					return dataFilter == null ? QFilter.of("1=1") : dataFilter;
				});
				
				QFilter numFilter = new QFilter(NUMBER, "=", number).and(treeFilter).and(rangeFilter);

	            String cacheKey = commonAssist.valueSource + "-" + bookInfo.getOrgId() + "-" + number;
	            // Misses are cached as 0L too, so one unknown number is queried only once per
	            // plugin instance and then fails every row that uses it.
	            Long id = treeComAssistNum2Id.computeIfAbsent(cacheKey, key -> {
	                return Optional.ofNullable(BusinessDataServiceHelper
	                        .loadSingleFromCache(commonAssist.valueSource, "id", numFilter.toArray()))
	                        .map(dyo -> dyo.getLong("id"))
	                        .orElse(0L);
	            });
	            
	            if(id == 0L) {
					e.setCancel(true);
					String cancelMsg = String.format(ResManager.loadKDString("编码为%1$s的%2$s数据不存在或者是非明细。", "InitBalanceEdit_21", GLApp.instance.formpluginModule()), number, commonAssist.getName());
					e.setCancelMessages(-1, -1, Collections.singletonList(cancelMsg));
	            } else {
	            	comAssistData.put("importprop", "id");
	            	comAssistData.put("id", id.toString());
	            }
			}
		});
	}

    /**
     * Cached per thread for each (org, table, start period), with a key such as
     * initbalance-import-org{100,200,300}. Account versions valid at the start period's end date
     * are read into number to (id, isLeaf). A repeated number keeps the last row read.
     */
    private Map<String,Tuple2<Long,Boolean>> getAccFromCache(long orgId, long accountTableId, long startPeriod) {
        return (Map<String,Tuple2<Long,Boolean>>)ThreadCache.get(CACHE_KEY_ORG + String.format("{%s,%s,%s}",orgId,accountTableId,startPeriod), () -> {
            Map<String,Tuple2<Long,Boolean>> result = new HashMap<>();

            DynamicObject period = QueryServiceHelper.queryOne("bd_period","enddate", new QFilter("id", "=",startPeriod).toArray());

            // A version counts when its startdate is on or before that end date and its enddate is
            // on or after it.
            QFilter dateFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
            dateFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
            List<QFilter> otherFilters = new ArrayList<>(10);
            otherFilters.add(dateFilter);

            DataSet dataSet = AccountUtils.queryAccountDataSet(orgId,accountTableId,"id,number,isleaf",otherFilters);
            // The DataSet is closed in finally, even when reading a row fails.
            try{
                for(Row row : dataSet){
                    result.put(row.getString(NUMBER),new Tuple2<>(row.getLong("id"),row.getBoolean("isleaf")));
                }
            }finally {
                if(dataSet != null) {
                    dataSet.close();
                }
            }
            return result;
        });
    }

    /**
     * Runs after a row is loaded into the model. It sets the account table from the account, then
     * rejects any assist value for a flex field that the account marks as leaf-only but that
     * points to non-leaf base data.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel m = this.getModel();
        DynamicObject acct = (DynamicObject)m.getValue("account");
        DynamicObject act=getAcct(acct.getLong("id"));
        m.setValue("accounttable", act.getDynamicObject("accounttable"));
        AccountInfo accountInfo = new AccountInfo(act);
        DynamicObject assgrp = (DynamicObject)m.getValue("assgrp");
        if (accountInfo.isAssist() && Objects.nonNull(assgrp)){
            try {
                // The assist group's "value" is JSON of flex field to id. Each id is parsed with
                // Long.parseLong, so a non-numeric value fails there.
                Map<String,Object> json = (Map<String, Object>)JSONUtils.cast(assgrp.getString("value"), Map.class);
                for(Map.Entry<String, Object> entry : json.entrySet()){
                    String flexField = entry.getKey();
                    // Only flex fields whose FlexToIsLeaf flag is true are checked. Missing or
                    // false flags let any value through, and so does a flex field with no value
                    // source.
                    if(Objects.nonNull(accountInfo.getFlexToIsLeaf().get(flexField)) && accountInfo.getFlexToIsLeaf().get(flexField)){
                        Map<String,String> flex = FlexUtils.getFlex();
                        String valueSource = flex.get(flexField);

                        if(Objects.nonNull(valueSource)){
                            boolean isNotleaf = FlexUtils.isNotLeafData(valueSource, Long.parseLong(entry.getValue().toString()));
                            if(isNotleaf){
                                throw new KDBizException(ResManager.loadKDString("核算维度“%s”仅支持选择明细数据。",
                                        "InitBalanceEdit_18","fi-gl-formplugin", accountInfo.getAssFlexToNameMap().get(flexField)));
                            }
                        }
                    }
                }
            } catch (IOException ioException) {
                LOG.error(ioException.getMessage(), ioException);
                throw new KDBizException(ioException, BosErrorCode.systemError, new Object[0]);
            }
        }
    }

    /**
     * Per-thread map from account id to the account from bd_accountview, created on first use.
     * Example: ids 10, 10 and 12 give two loads, and the second 10 is served from the map. The map
     * is put back into ThreadCache after each addition.
     */
    private DynamicObject getAcct(long acctId) {
        Map<Long, DynamicObject> acctMap = (Map<Long, DynamicObject>)ThreadCache.get(ACCTKEY);
        if(acctMap == null){
            acctMap = new HashMap<>(16);
            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId,"bd_accountview");
            acctMap.put(acctId,acct);
            ThreadCache.put(ACCTKEY,acctMap);
            return acct;
        }else{
            if(acctMap.containsKey(acctId)) {
                return acctMap.get(acctId);
            }else{
                DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId,"bd_accountview");
                acctMap.put(acctId,acct);
                ThreadCache.put(ACCTKEY,acctMap);
                return acct;
            }
        }
    }
}
