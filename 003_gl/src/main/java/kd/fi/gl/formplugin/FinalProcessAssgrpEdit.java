/*
 * Edits the assist-accounting dimension values of one account row in a voucher-generation scheme.
 * On open it reads the org, account and row from the custom parameters. It takes earlier values
 * from a serialized entity, a Base64 entry payload or the saved record, builds one entry row per
 * dimension, and adds rows for types the account needs but the data lacks. The value field targets
 * a different base-data entity per dimension type, so setValProp retargets it in getEntityType and
 * before each value is set. Text values are edited in a modal popup and stored joined by ";". OK
 * returns the entries and a text description to the parent.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.formplugin.finalprocess.FPAssgrpDescLengthConfig;
import kd.fi.gl.util.GlFormUtil;

/**
 * 凭证生成方案辅助核算维度编辑
 */
public class FinalProcessAssgrpEdit extends AbstractBillPlugIn implements ClickListener {
	// region 控件
	private static final String Key_Org = "org";
	/**
	 * Key_AssgrpTypeId is read with getLong on loaded rows to get each row's dimension type id.
	 */
	private static final String Key_RowId = "assgrprow";
	private static final String Key_Entry = "entryentity";
	private static final String Key_AssgrpType = "fieldname";
	private static final String Key_AssgrpTypeId = "fieldname_id";
	private static final String Key_BaseDataVal = "value";
	private static final String Key_BtnOk = "okbtn";
	private static final String Key_TxtVal = "txtval";

	private static final Log logger = LogFactory.getLog(FinalProcessAssgrpEdit.class);
	// endregion

	/**
	 * 注册控件点击事件当前窗体视图上所有按钮、选项卡以及表格行都向该事件订阅消息
	 * @param eventObject -事件对象。它包含了事件的源对象信息
	 */
	@Override
	public void registerListener(
			EventObject eventObject) {
		// 给辅助核算界面的确定按钮添加点击事件
		addClickListeners(Key_BtnOk,Key_TxtVal);
		// 编辑辅助核算值是添加F7
		BasedataEdit ass = (BasedataEdit)getControl(Key_BaseDataVal);
		// Both okbtn and txtval clicks are routed to click(); the value field gets only a
		// before-F7-select listener.
		ass.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
	}

	/**
	 * 新界面弹出后处理参数，
	 * @param e -新对象创建事件参数。它包含了新对象创建事件的信息，例如事件的来源等。
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// region 获取参数值
		FormShowParameter form = this.getView().getFormShowParameter();
		Map<String, Object> customParams = form.getCustomParams();
		// Without custom parameters, or without orgId or accountId, the dialog closes and nothing
		// is loaded.
		if (customParams == null) {
			this.getView().close();
			return;
		}
		Object orgIdVal = customParams.get("orgId");
		Object accountIdVal = customParams.get("accountId");
		if (orgIdVal == null || accountIdVal == null) {
			this.getView().close();
			return;
		}
		// endregion
		// region 设置核算组织、行号
		IDataModel model = this.getModel();
		// The org and row id set here also filter the saved-record query below.
		model.setValue(Key_Org, orgIdVal);
		// 取上次保存的，和rowId
		Object rowIdVal = customParams.get("accountRowId");
		model.setValue(Key_RowId, rowIdVal);
		//endregion
		//region 设置辅助项类型
		Object value = customParams.get("value");
		// Entry data comes from the first source present: "value" (a serialized entity read
		// against this form's type), then "json" (a Base64 entry collection), then the saved
		// record unless "donotquery" is "true". If none gives data, entryData stays null and rows
		// come from the account alone.
		DynamicObjectCollection entryData = null;
		if ( value != null) {
			MainEntityType mainEntityType = model.getDataEntityType();
			DynamicObject dynamicObject = GlFormUtil.fromDynamicString(value.toString(), mainEntityType);
			entryData = dynamicObject.getDynamicObjectCollection(Key_Entry);
		}else if ( (value = customParams.get("json")) != null){
			// This is the format returnDataToParent writes when the opener passed no "type".
			entryData = (DynamicObjectCollection )SerializationUtils.deSerializeFromBase64(value.toString());
		}else{
			Object queryParam = customParams.get("donotquery");
			// Boolean.parseBoolean treats anything but "true" (any case) as false, so e.g. "yes"
			// still queries.
			if( queryParam == null || !Boolean.parseBoolean(queryParam.toString()) ) {
				// The org is matched as a Long, the row id as a string.
				QFilter orgFilter = new QFilter(Key_Org, "=", Long.valueOf(orgIdVal.toString()));
				QFilter rowFilter = new QFilter(Key_RowId, "=", rowIdVal.toString());
				QFilter[] filters = {orgFilter, rowFilter};
				// 直接获取所有的，在设置的时候会根据科目选择的辅助核算类过滤
				DynamicObject assgrpDyn = BusinessDataServiceHelper.loadSingle(form.getFormId(),
						Key_Org + "," + Key_RowId + ","
								+ Key_Entry + "." + Key_AssgrpType + ","
								+ Key_Entry + "." + Key_BaseDataVal + ","
								+ Key_Entry + "." + Key_TxtVal, filters);
				// With no saved record, entryData stays null.
				if (assgrpDyn != null){
					entryData = assgrpDyn.getDynamicObjectCollection(Key_Entry);
				}
			}
		}
		// 设置值
		setEntryData(entryData,Long.valueOf(accountIdVal.toString()));
		//endregion
	}

	/**
	 * 将已保存的数据设置到GL编辑辅助核算界面
	 *
	 * @param entryData -保存好的记录存放在动态对象的集合对象中，在平台里又叫动态对象集合。它适用于存储多条的记录。按JSON的格式输出
	 * @param accountId -从凭证生成方案查询页面传递过来的科目Id
	 */
	private void setEntryData(DynamicObjectCollection entryData, Long accountId) {
		IDataModel model = this.getModel();
		// Existing rows are cleared first, so a second call replaces rows rather than appending
		// them.
		model.deleteEntryData(Key_Entry);
		int index = 0;
		// These are the dimension types the account requires, cached per thread.
		List<Long> assgrpTypeIds = getAssgrpTypeIdsFromAccount(accountId);
		if (entryData == null || entryData.isEmpty()) {
			// 无已保存数据时按科目的辅助核算类型建行
			int[] rows = model.batchCreateNewEntryRow(Key_Entry, assgrpTypeIds.size());
			for (Long assgrpId :
					assgrpTypeIds) {
				model.setValue(Key_AssgrpType, assgrpId, rows[index++]);
			}
		} else {
			// Saved rows are kept even if the account no longer lists their type; only missing
			// types are appended.
			Set<Long> assistItemSet = new HashSet<>(assgrpTypeIds);
			Set<Long> assistItemSetContained = new HashSet<>(assgrpTypeIds.size());
			int[] rows = model.batchCreateNewEntryRow(Key_Entry, entryData.size());
			for (DynamicObject row : entryData) {
				// 设置辅助项
				model.setValue(Key_AssgrpType, Long.valueOf(row.getLong(Key_AssgrpTypeId)), rows[index]);
				assistItemSetContained.add(row.getLong(Key_AssgrpTypeId));
				// 自由文本和基础资料分别处理
				String valuetype = row.getString(Key_AssgrpType + ".valuetype");
				if ("3".equals(valuetype)) {
					// 文本型
					model.setValue(Key_TxtVal, row.getString(Key_TxtVal), rows[index++]);
				} else {
					// 其他基础资料
					DynamicObjectCollection baseDataVals = row.getDynamicObjectCollection(Key_BaseDataVal);
					// When the row has no values, pks stays null and the field is set empty.
					Long[] pks = null;
					if (baseDataVals !=null && !baseDataVals.isEmpty()){
						// fbasedataid_id is each selected item's id inside the multi-select
						// collection.
						pks = baseDataVals.stream().map(x -> x.getLong("fbasedataid_id"))
								.collect(Collectors.toList()).toArray(new Long[0]);
					}
					// 在设置动态属性集合行前切换属性
					this.setValProp(rows[index], this.getModel().getDataEntityType());
					model.setValue(Key_BaseDataVal, pks,rows[index++]);
				}
			}
			// Example: account types {10, 20, 30} and saved rows for 10 and 40 keep both saved
			// rows, then append rows typed 20 and 30 in set iteration order.
			assistItemSet.removeAll(assistItemSetContained);
			for (Long item : assistItemSet) {
				model.setValue(Key_AssgrpType, item, model.createNewEntryRow(Key_Entry));
			}
		}
	}

	/**
	 * 获取科目的辅助核算类型
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getAssgrpTypeIdsFromAccount(Long accountId) {
		// 按科目缓存在线程缓存中
		String threadCacheKey = this.getClass().getName() + accountId;
		return (List<Long>) ThreadCache.get(threadCacheKey,
				()->{
					// Only checkitementry.asstactitem of bd_accountview is loaded, and the result
					// keeps the entry order of those assist items.
					DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache(
							"bd_accountview","checkitementry.asstactitem",
							new QFilter("id", "=", accountId).toArray());
					return accountFromDb.getDynamicObjectCollection("checkitementry")
					.stream().map(x -> x.getLong("asstactitem_id")).collect(Collectors.toList());
				});
	}

	/**
	 * 按键单击事件监听程序
	 * @param evt EventObject事件对象
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals(Key_BtnOk)) {
			this.returnDataToParent();
		}else if (Key_TxtVal.equals(key)){
			showTxtValEdit();
		}
	}

	/**
	 * 对文本型进行特殊处理 新弹一个界面多行值
	 */
	private void showTxtValEdit(){
		IDataModel model = this.getModel();
		// 只能在分录中编辑
		int rowIndex = model.getEntryCurrentRowIndex(Key_Entry);
		// With no current entry row there is nothing to edit, so no popup opens.
		if (rowIndex < 0){
			return;
		}
		// 弹窗
		FormShowParameter form = new FormShowParameter();
		form.setFormId("gl_assgrp_txtval_edit");
		form.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("operateType", "btnok");
		List<String> params = null;
		// Example: "A;B" is passed as params ["A", "B"]; a blank value passes null params.
		String txtVal = model.getValue(Key_TxtVal, rowIndex).toString();
		if (StringUtils.isNotBlank(txtVal)){
			params = Stream.of(txtVal.split(";")).collect(Collectors.toList());
		}
		customParam.put("params", params);
		form.setCustomParams(customParam);
		// 设置回调方法的actionId为txtval
		form.setCloseCallBack(new CloseCallBack(this, Key_TxtVal));
		this.getView().showForm(form);
	}

	/**
	 * 关闭回调方法处理
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (Key_TxtVal.equals(actionId)) {
			// 判断回调是否从文本型弹窗界面返回的
			Object returnData = e.getReturnData();
			if(returnData != null){
				// 值更新到model
				IDataModel model = this.getModel();
				// The value is written to whichever row is current when the popup closes.
				int rowIndex = model.getEntryCurrentRowIndex(Key_Entry);
				if (rowIndex < 0){
					return;
				}
				if(returnData != null) {
					// The popup returns one value per line, and newlines become the ";" that
					// showTxtValEdit splits on, e.g. "A\nB" becomes "A;B".
					String txtVal = returnData.toString().replaceAll("\n", ";");
					model.setValue(Key_TxtVal, txtVal,rowIndex);
				}
			}
		}
	}

	// region 保存
	/**
	 * 返回
	 */
	public void returnDataToParent() {
		Map<String, Object> para = new HashMap<String, Object>();
		IFormView view = getView();
		//region 添加回调时添加的自定义参数传递回来
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		// With "type", the whole entity goes back as JSON under "value" along with the row id.
		// Without it, only the entry collection goes back, Base64-serialized under "json". These
		// match the "value" and "json" inputs afterCreateNewData reads on reopen.
		if (customParams.get("type") != null) {
			para.put("type", customParams.get("type"));
			para.put("value", GlFormUtil.toDynamicObjectJson(this.getModel().getDataEntity(true)));
			para.put("assgrprow", this.getModel().getValue("assgrprow"));
		}else{
			para.put("json", SerializationUtils.serializeToBase64(getModel().getEntryEntity(Key_Entry)));
		}
		//endregion
		para.put("express", this.getDesc()); // 获取文本描述
		// index is passed through unchanged from the opening parameters.
		para.put("index", customParams.get("index"));
		// 返回参数
		view.returnDataToParent(para);
		// The data is handed to the parent before the view closes.
		view.close();
	}
	/**
	 * 获取GL编辑辅助核算界面里分录的文本描述
	 * @return -描述字符串
	 */
	private String getDesc() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entries = model.getEntryEntity(Key_Entry);
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		// entityId stays "" when there is no parent page; it selects the description length
		// settings passed to FPFormUtil.getDesc.
		String entityId = "";
		if (StringUtils.isNotBlank(parentPageId)){
			// 对上级界面不进行插件初始化
			IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
			entityId = parentView.getEntityId();
		}
		return FPFormUtil.getDesc(entries, FPAssgrpDescLengthConfig.fromProperty(entityId));
	}
	/**
	 * 当辅助项类型变化时，对动态对象属性类型中的baseEntityId和complexType进行更新
     * 在界面初始化时也会触发
	 * @param e - 实体类型获取事件参数。它包含了实体类型获取事件的信息，例如事件的来源等。
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		//构造一份新的entityType
		MainEntityType entitytype = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType)entitytype.clone();
		} catch (CloneNotSupportedException exp) {
			//打日志
			logger.error(exp.getMessage(),exp);
			throw new KDBizException(exp,BosErrorCode.systemError);
		}
		//字段属性里面有环形引用，此处不用深拷贝
		IDataModel model = this.getModel();
		// The clone is retargeted for the current row's dimension type; if that row has no type,
		// setValProp leaves it unchanged.
		int row = model.getEntryCurrentRowIndex(Key_Entry);
        // 根据这一行的辅助项类型取对应属性填充
        setValProp(row, newMainType);
		//设置新的entityType
		e.setNewEntityType(newMainType);
	}

    /**
     * 根据辅助项类型设置实体属性
     * @param row - 行号
     * @param newMainType - 主实体类型
     */
    private void setValProp(int row, MainEntityType newMainType) {
        IDataModel model = this.getModel();
        // 获取分录辅助类型字段值，能到这儿的行一般已经获取过了，但是还是要保持健壮性
        DynamicObject assisType = (DynamicObject)model.getValue(Key_AssgrpType, row);
        // A row without a dimension type keeps the value field's current target entity.
        if (assisType == null) {
            return;
        }
        // 设置依赖baseEntityId的属性
        EntryProp entry = (EntryProp) newMainType.getProperty(Key_Entry);
        // value is a multi-select base-data field inside the entry, and its target entity depends
        // on the row's dimension type.
        MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(Key_BaseDataVal);
        DynamicObject valueSource = null;
        String entityId = null;
        String valuetype = assisType.getString("valuetype");
        // Value type "1" targets the entity given by valuesource's id, and "2" targets
        // bos_assistantdata_detail with assistanttype as source. Any other value, such as "3" for
        // text, leaves valueSource null and the property untouched.
        if ("1".equals(valuetype)) {
            // 基础资料
            valueSource = assisType.getDynamicObject("valuesource");
            entityId = valueSource.getString("id");
        } else if ("2".equals(valuetype)) {
            // 辅助资料
            valueSource = assisType.getDynamicObject("assistanttype");
            entityId = "bos_assistantdata_detail";
        }
        if (valueSource != null) {
            prop.setBaseEntityId(entityId);
            // 同时修改多选基础资料项属性fbasedataid的依赖实体
            BasedataProp baseProp = (BasedataProp)prop.getItemType().getProperties().get("fbasedataid");
            baseProp.setBaseEntityId(entityId);
            baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
        }
    }
    // endregion
}
