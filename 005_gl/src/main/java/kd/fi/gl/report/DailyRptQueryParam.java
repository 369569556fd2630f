/*
 * Turns the report's begin and end dates into accounting periods and into dates bounded to whole
 * days, for ledger and cash-flow queries. The constructor looks up the periods covering the date
 * range for the parent's period type and records the first and last of them. It sets the parent's
 * end period, and its start period for every entity except the cash-flow report. When the
 * issubstractpl flag is set, it also collects the orgs whose books of the chosen book type have
 * ended initialization in the start period's year.
 */
package kd.fi.gl.report;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 明细账、现金流量表过滤信息类
 * 
 */
public class DailyRptQueryParam extends MulOrgQPRpt {
	
	private Date dateBegin;
	private Date dateEnd;
	private long periodId;
	private long periodEndId;
	private Date periodBeginDate;
	private Date periodEndDate;
	/**
	 * Null unless issubstractpl is set.
	 */
	private Set<Long> closedInitOrgs;
	
	public DailyRptQueryParam() {
		super();
	}
	
	public DailyRptQueryParam(FilterInfo filterInfo, String entityId) {
		super(filterInfo, entityId);
		
		long periodType = getPeriodType();
		final String selectField = "id,begindate,enddate";
		DynamicObjectCollection periodCollection = 
		        GLUtil.getPeriodByDate(filterInfo.getDate("datebegin"), filterInfo.getDate("dateend"), selectField, periodType, true);
		if(!periodCollection.isEmpty()){
			// The last row is taken as the starting period and the first row as the ending one.
			DynamicObject periodBegin = periodCollection.get(periodCollection.size()-1);
			periodId = periodBegin.getLong("id");
			periodBeginDate = periodBegin.getDate("begindate");
			periodBeginDate = parseDate(periodBeginDate, true);
			// For the cash-flow report the parent's start period is left unchanged, and the year
			// lookup below reads that value.
			if(!"gl_rpt_cashflow".equals(entityId)) {
				setStartPeriod(periodId);
			}
			DynamicObject periodEnd = periodCollection.get(0);
			periodEndId = periodEnd.getLong("id");
			periodEndDate = periodEnd.getDate("enddate");
			periodEndDate = parseDate(periodEndDate, false);
			setEndPeriod(periodEndId);
		}
		// Dates are read again and bounded to the start and end of the day; when no period
		// matched, the period ids stay 0 and the period dates null.
		dateBegin = filterInfo.getDate("datebegin");
		dateBegin = parseDate(dateBegin, true);
		dateEnd = filterInfo.getDate("dateend");
		dateEnd = parseDate(dateEnd, false);
		if(filterInfo.getBoolean("issubstractpl")){
			QFilter btFilter = new QFilter("bookstype", QCP.equals, filterInfo.getDynamicObject("booktype").getPkValue());
			// The year comes from the start period id divided by GLUtil.YEAR_PERIOD_L, keeping the
			// remainder modulo 10000.
			long periodYear = this.getStartPeriod() / GLUtil.YEAR_PERIOD_L % 10000;
			QFilter periodFilter = new QFilter("startperiod.periodyear", QCP.equals, periodYear);
			QFilter endFilter = new QFilter("isendinit", QCP.equals, true);
			DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{btFilter, periodFilter, endFilter});
			closedInitOrgs = books.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());
		}
	}

	/**
	 * Null stays null; a begin date moves to the start of its day, an end date to the end of its
	 * day.
	 */
	private Date parseDate(Date date, boolean isBeginDay) {
		if(date == null) {
			return null;
		}
		if(isBeginDay) {
			return DateUtil.makeDateOnDayStrart(date);
		}
		return DateUtil.makeDateOnDayEnd(date);
	}

	public Date getDateBegin() {
		return dateBegin;
	}

	public Date getDateEnd() {
		return dateEnd;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public Date getPeriodBeginDate() {
		return periodBeginDate;
	}

	public Date getPeriodEndDate() {
		return periodEndDate;
	}

	public long getPeriodEndId() {
		return periodEndId;
	}

	public Set<Long> getClosedInitOrgs() {
		return closedInitOrgs;
	}

}
