/*
 * Loads one accounting book record from the gl_accountbook entity through the platform's cached
 * data service and keeps its settings as plain ids, flags and strings. Each of the three loading
 * constructors builds a filter, fetches one cached record with the shared selectFields list, and
 * hands it to initVal, which copies every value into a field. When no record matches, the object
 * keeps Java defaults. Setters change only this in-memory copy. Equality and hashing use the book
 * id alone.
 */
package kd.fi.gl.accsys;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 *会计账簿信息
 */
public class AccountBookInfo implements Serializable {

	private static final long serialVersionUID = -451463358628060096L;

	private long id;//账簿id

	private long org;//公司
	
	private long bookstype;//账簿类型id

	private String bookstypeNum;//账簿类型编码
	
	private long basecurrency;//本位币

	private long periodtype;//期间类型

	private long startperiod;//启用期间

	private long curperiod;//当前期间
	
	private long exratetable;//汇率表

	private long accounttable;//科目表

	private long cashinitperiod;//启用现金流量账簿时才有，表示现金流量账簿的启用期间
	
	private long accountingsys;//核算体系

	private boolean isendinit;//是否初始化结束

	private String enable;//账簿状态
	
	private boolean isbizunit;//是否业务单元

	private long yearprofitacct;//本年利润科目
	
	private boolean isbudget;//是否预算
	
	private boolean isendinitcashflow;//现金流量是否初始化结束
	
	/**
	 * Read from the localset property; localSetDate comes from localsetdate in the same load.
	 */
	private boolean isLocalSet;
	
	private Date localSetDate;
	

	/**
	 * Property list shared by all three loading constructors; any property that initVal reads must
	 * also be listed here, or it will not be selected by the cached load.
	 */
	private static final String selectFields = "org,bookstype,bookstype.number,basecurrency,periodtype,startperiod,curperiod,exratetable,accounttable,cashinitperiod,isendinit,enable,isbizunit,accountingsys," +
					"yearprofitacct,isendinitcashflow,localset,localsetdate,isbudget";
	
	/**
	 * Leaves every field at its default (0, null, false), so it is meant to be filled through the
	 * setters.
	 */
	public AccountBookInfo() {
		
	}
	
	/**
	 *账簿构造函数，根据公司编码与账簿类型编码获取缓存
	 * @param orgNum
	 * @param booktypeNum
	 */
	public AccountBookInfo(String orgNum, String booktypeNum) {
		// Matches by the business numbers of the company and the book type, not by their ids.
		QFilter qorg = new QFilter("org.number", "=", orgNum);
		QFilter qbooktype = new QFilter("bookstype.number", "=", booktypeNum);
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
				selectFields, new QFilter[] { qorg, qbooktype });
		// When no book matches, the object stays at defaults: getId() returns 0, string and date
		// fields are null and flags are false, so callers can test the id for 0.
		if (obj == null) {
			return;
		}
		initVal(obj);
	}
	
	/**
	 * 账簿构造函数，根据公司id与账簿类型id获取缓存
	 * @param orgId
	 * @param bookTypeId
	 */
	public AccountBookInfo(long orgId, long bookTypeId) {

		// Same lookup as the number-based constructor, but comparing the reference properties
		// directly with their primary keys.
		QFilter qorg = new QFilter("org", "=", orgId);
		QFilter qbooktype = new QFilter("bookstype", "=", bookTypeId);
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", selectFields, new QFilter[] { qorg, qbooktype });
		if(obj == null){
			return;
		}
		initVal(obj);
	}	
	
	/**
	 *利用单据动态实体对账簿消息赋值
	 * @param obj
	 */
	private void initVal(DynamicObject obj){
		
		// Reference properties are read through their ".id" sub-property, so each long field holds
		// the referenced record's primary key rather than the record itself.
		this.id = obj.getLong("id");
		this.org = obj.getLong("org.id");
		this.bookstype = obj.getLong("bookstype.id");
		this.bookstypeNum = obj.getString("bookstype.number");
		this.accounttable = obj.getLong("accounttable.id");
		this.basecurrency = obj.getLong("basecurrency.id");
		this.periodtype = obj.getLong("periodtype.id");
		this.startperiod = obj.getLong("startperiod.id");
		this.curperiod = obj.getLong("curperiod.id");
		this.exratetable = obj.getLong("exratetable.id");
		this.cashinitperiod = obj.getLong("cashinitperiod.id");
		this.accountingsys = obj.getLong("accountingsys.id");
		this.isendinit = obj.getBoolean("isendinit");
		this.isbizunit = obj.getBoolean("isbizunit");
		this.enable = obj.getString("enable");
		this.yearprofitacct = obj.getLong("yearprofitacct.id");
		this.isendinitcashflow = obj.getBoolean("isendinitcashflow");
		this.isLocalSet= obj.getBoolean("localset");
		this.localSetDate = obj.getDate("localsetdate");
		this.isbudget = obj.getBoolean("isbudget");
	}
	
	/**
	 *账簿构造函数，根据账簿id获取缓存
	 * @param bookId
	 */
	public AccountBookInfo(long bookId) {
		// Lookup by primary key, with the same selected properties and the same fallback to
		// defaults when nothing is found.
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(bookId, "gl_accountbook", selectFields);
		if(obj == null){
			return;
		}
		initVal(obj);
	}
	
	public long getId() {
		return id;
	}

	@SdkDeprecated
	public long getOrgId() {
		return org;
	}

	@SdkDeprecated
	public long getBookTypeId() {
		return bookstype;
	}

	/**
	 * @return 账簿类型编码
	 */
	public String getBookTypeNum() {
		return bookstypeNum;
	}
	
	@SdkDeprecated
	public long getBaseCurrencyId() {
		return basecurrency;
	}

	@SdkDeprecated
	public long getPeriodTypeId() {
		return periodtype;
	}

	@SdkDeprecated
	public long getStartPeriodId() {
		return startperiod;
	}

	/**
	 * Changes only this instance; nothing is written back to gl_accountbook.
	 */
	public void setCurPeriodId(long period) {
		this.curperiod = period;
	}

	@SdkDeprecated
	public long getCurPeriodId() {
		return curperiod;
	}

	/**
	 　　* 获取指定组织的当前期间。
	 　　* 如果OpenedPeriod值存在，则直接返回OpenedPeriod；
	 　　* 如果OpenedPeriod值为0，则直接返回curperiod。
	 　　* @param openedPeriodId 指定组织的当前期间
	 　　* @return 指定组织的当前期间，或账簿的当前期间
	 　　*/
	public long getCurPeriodId(long openedPeriodId) {
		// Any positive argument wins; 0 or a negative value falls back to the book's own current
		// period, e.g. getCurPeriodId(0) returns curperiod and getCurPeriodId(88) returns 88.
		if (openedPeriodId > 0) {
			return openedPeriodId;
		}
		return curperiod;
	}
	
	@SdkDeprecated
	public long getExrateTableId() {
		return exratetable;
	}

	@SdkDeprecated
	public long getAccountTableId() {
		return accounttable;
	}

	public long getCashinitPeriodId() {
		return cashinitperiod;
	}

	public long getAccountingsysId() {
		return accountingsys;
	}


	public boolean isIsendinit() {
		return isendinit;
	}

	@SdkDeprecated
	public String getEnable() {
		return enable;
	}
	
	public boolean isIsbizunit() {
		return isbizunit;
	}

	public long getYearProfitAcct() {
		return yearprofitacct;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	public void setBookstype(long bookstype) {
		this.bookstype = bookstype;
	}

	public void setBookstypeNum(String bookstypeNum) {
		this.bookstypeNum = bookstypeNum;
	}
	
	public void setBasecurrency(long basecurrency) {
		this.basecurrency = basecurrency;
	}

	public void setPeriodtype(long periodtype) {
		this.periodtype = periodtype;
	}

	public void setStartperiod(long startperiod) {
		this.startperiod = startperiod;
	}

	public void setExratetable(long exratetable) {
		this.exratetable = exratetable;
	}

	public void setAccounttable(long accounttable) {
		this.accounttable = accounttable;
	}

	public void setCashinitperiod(long cashinitperiod) {
		this.cashinitperiod = cashinitperiod;
	}

	public void setAccountingsys(long accountingsys) {
		this.accountingsys = accountingsys;
	}

	public void setIsendinit(boolean isendinit) {
		this.isendinit = isendinit;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public void setIsbizunit(boolean isbizunit) {
		this.isbizunit = isbizunit;
	}

	public void setYearprofitacct(long yearprofitacct) {
		this.yearprofitacct = yearprofitacct;
	}

	public boolean isIsendinitcashflow() {
		return isendinitcashflow;
	}

	public void setIsendinitcashflow(boolean isendinitcashflow) {
		this.isendinitcashflow = isendinitcashflow;
	}

	public boolean isLocalSet() {
		return isLocalSet;
	}

	public void setLocalSet(boolean localSet) {
		this.isLocalSet = localSet;
	}

	public Date getLocalSetDate() {
		return localSetDate;
	}

	public void setLocalSetDate(Date localSetDate) {
		this.localSetDate = localSetDate;
	}

	public boolean isBudget() {
		return isbudget;
	}

	public void setIsBudget(boolean isbudget) {
		this.isbudget = isbudget;
	}

	public long getEffectiveCashInitPeriodId() {
		// The cash-flow start period falls back to the book's start period when none is set, e.g.
		// cashinitperiod 0 and startperiod 5 gives 5; a non-zero cashinitperiod is returned as is.
		return cashinitperiod != 0 ? cashinitperiod : startperiod;
	}

	@Override
	public int hashCode() {
		// Matches equals, which also uses only id; two loads of the same book are equal even if
		// their other fields differ. Calling setId on an instance already stored in a hash set or
		// map makes it unreachable there.
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also admits subclasses and makes a null argument return false.
		if(obj instanceof AccountBookInfo)
			return this.id == ((AccountBookInfo) obj).getId();
		return false;
	}

	@Override
	public String toString() {
		// The output lists every field except isbudget.
		return "AccountBookInfo [id=" + id + ", org=" + org + ", bookstype=" + bookstype + ", bookstypeNum=" + bookstypeNum + ", basecurrency=" + basecurrency + ", periodtype="
				+ periodtype + ", startperiod=" + startperiod + ", curperiod=" + curperiod + ", exratetable=" + exratetable + ", accounttable=" + accounttable + ", cashinitperiod="
				+ cashinitperiod + ", accountingsys=" + accountingsys + ", isendinit=" + isendinit + ", enable=" + enable + ", isbizunit=" + isbizunit + ", yearprofitacct="
				+ yearprofitacct + ", isendinitcashflow=" + isendinitcashflow + ", isLocalSet=" + isLocalSet + ", localSetDate=" + localSetDate + "]";
	}
	
}
