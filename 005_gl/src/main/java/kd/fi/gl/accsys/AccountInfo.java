/*
 * Holds the settings of one account in a simple model that is filled from an account DynamicObject
 * or through setters. The DynamicObject constructor reads the currency type and, for designated
 * currencies, the ids from the currency entry. When the account has auxiliary accounting, it also
 * reads each check-item row into a list of flex field and required flag, plus two maps keyed by
 * flex field. The quantity unit group and unit are read only for quantity accounts.
 */
package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.constant.Account;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 科目信息模型。
 */
@SdkDeprecated
public class AccountInfo {
	
	/**
	 * 科目Id
	 */
	private long id;
	
	/**
	 * 科目币别类型。本位币/指定币别/多币别
	 */
	private String curType;
	
	/**
	 * 科目币别。为多个时全填入
	 */
	private List<Long> desCurIds;
	
	/**
	 * 科目是否包含辅助核算。
	 */
	private boolean isAssist;
	
	/**
	 * 科目关联的辅助核算。<br>
	 * 与 isAssist 变量搭配可用，若 isAssist 为FALSE，此变量可为 NULL。
	 */
	private List<Tuple2<String, Boolean>> assItems;
	
	/**
	 * flexFieldName(encodefield)-> name
	 */
	private Map<String, String> assFlexToNameMap;
	
	/**
	 * 科目是否有数量核算
	 */
	private boolean isQty;
	
	/**
	 * 计量单位组
	 */
	private long unitGroup;
	
	/**
	 * 计量单位
	 */
	private long unit;
	
	/**
	 * 科目类型。如：资产/负债/共同等
	 */
	private String accountType;
	
	/**
	 * 核算项目flex to isdetail
	 */
	private Map<String, Boolean> flexToIsLeaf;
	
	/**
	 * Leaves every list and map null, unlike the DynamicObject constructor, which always creates
	 * them.
	 */
	public AccountInfo() {
		
	}
	
	/**
	 * Sets only the id; collections stay null and flags stay false.
	 */
	public AccountInfo(long id) {
		this.id = id;
	}
	
	/**
	 * 通过科目动态对象填值
	 * @param accDyn
	 */
	public AccountInfo(DynamicObject accDyn) {
		// accDyn must not be null, otherwise the first getLong call throws a NullPointerException.
		this.id = accDyn.getLong("id");
		this.curType = accDyn.getString("acctcurrency");
		// Filled only when the currency type is "descurrency"; for other types desCurIds is an
		// empty list, not null.
		List<Long> desCurList = new ArrayList<>();
		if("descurrency".equals(curType)) {
			DynamicObjectCollection currencyEntry = accDyn.getDynamicObjectCollection("currencyentry");
			for(DynamicObject cur : currencyEntry) {
				desCurList.add(cur.getLong(Account.id_("currency")));
			}
		}
		this.desCurIds = desCurList;
		// Keeps the row order of checkitementry; each entry pairs the flex field with its
		// isrequire flag.
		List<Tuple2<String, Boolean>> assList = new ArrayList<Tuple2<String, Boolean>>(10);
		this.isAssist = accDyn.getBoolean("isassist");
		this.assFlexToNameMap = new HashMap<>(10);
		this.flexToIsLeaf = new HashMap<>(10);
		// When isassist is false, assItems and both maps stay empty rather than null.
		if(this.isAssist) {
			DynamicObjectCollection assEntry = accDyn.getDynamicObjectCollection("checkitementry");
			for(DynamicObject assDyn : assEntry) {
				// If two rows share a flex field, the list keeps both entries while the two maps
				// keep only the values from the later row.
				String flexField = assDyn.getString("asstactitem.flexfield");
				String flexName = assDyn.getString("asstactitem.name");
				assList.add(new Tuple2<String, Boolean>(flexField, assDyn.getBoolean("isrequire")));
				flexToIsLeaf.put(flexField, assDyn.getBoolean("isdetail"));
				this.assFlexToNameMap.put(flexField, flexName);
			}
		}
		this.assItems = assList;
		this.isQty = accDyn.getBoolean("isqty");
		// For accounts without quantity accounting, unitGroup and unit stay 0.
		if(this.isQty) {
			this.unitGroup = accDyn.getLong(Account.id_("measureunitgroup"));
			this.unit = accDyn.getLong(Account.id_("measureunit"));
		}
		// Takes the type code from the accounttype reference's own accounttype property.
		this.accountType = accDyn.getString("accounttype.accounttype");
	}

	/**
	 * 
	 * @return 科目币别类型。本位币/指定币别/多币别
	 */
	public String getCurType() {
		return curType;
	}
	
	/**
	 * 设置科目币别类型
	 * @param curType 科目币别类型。本位币/指定币别/多币别
	 */
	public void setCurType(String curType) {
		this.curType = curType;
	}
	
	/**
	 * 
	 * @return 科目币别
	 */
	public List<Long> getDesCurIds() {
		return desCurIds;
	}
	
	/**
	 * 设置科目币别
	 * @param desCurIds 科目币别
	 */
	public void setDesCurIds(List<Long> desCurIds) {
		this.desCurIds = desCurIds;
	}
	
	/**
	 * 
	 * @return 科目是否包含辅助核算
	 */
	public boolean isAssist() {
		return isAssist;
	}
	
	/**
	 * 设置科目是否包含辅助核算
	 * @param assist 科目是否包含辅助核算
	 */
	public void setAssist(boolean assist) {
		this.isAssist = assist;
	}
	
	/**
	 * 
	 * @return 对应科目辅助核算的item-是否必录
	 */
	public List<Tuple2<String, Boolean>> getAssItems() {
		// Returns the stored list itself, so changes the caller makes to it also change this
		// object.
		return assItems;
	}

	/**
	 * 对应科目辅助核算的item-是否必录
	 * @param assItems 对应科目辅助核算的item-是否必录
	 */
	public void setAssItems(List<Tuple2<String, Boolean>> assItems) {
		this.assItems = assItems;
	}
	
	/**
	 * 
	 * @return 科目Id
	 */
	public long getId() {
		return id;
	}

	/**
	 * 
	 * @return 科目是否有数量核算
	 */
	public boolean isQty() {
		return isQty;
	}

	/**
	 * 
	 * @param qty 数量科目
	 */
	public void setQty(boolean qty) {
		this.isQty = qty;
	}

	/**
	 * 
	 * @return 计量单位组
	 */
	public long getUnitGroup() {
		return unitGroup;
	}

	/**
	 * 
	 * @param unitGroup 计量单位组
	 */
	public void setUnitGroup(long unitGroup) {
		this.unitGroup = unitGroup;
	}

	/**
	 * 
	 * @return 计量单位
	 */
	public long getUnit() {
		return unit;
	}

	/**
	 * 
	 * @param unit 计量单位
	 */
	public void setUnit(long unit) {
		this.unit = unit;
	}
	/**
	 * 
	 * @return 科目类型。如：资产/负债/共同等
	 */
	public String getAccountType() {
		return accountType;
	}

	/**
	 * 科目类型。如：资产/负债/共同等
	 * @param accountType 科目类型
	 */
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	/**
	 * @return 核算项目 flexName->name映射
	 */
	public Map<String, String> getAssFlexToNameMap() {
		// Holds the same keys as flexToIsLeaf, because both maps are filled from the same rows.
		return assFlexToNameMap;
	}

	/**
	 * @return 核算项目flexName->isDetail映射
	 */
	public Map<String, Boolean> getFlexToIsLeaf() {
		// Values come from each row's isdetail flag, keyed by flex field.
		return flexToIsLeaf;
	}

}
