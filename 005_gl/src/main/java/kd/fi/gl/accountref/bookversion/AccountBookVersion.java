/*
 * Switches an account book to another chart of accounts from a given date, and undoes that switch,
 * keeping a history of version records in gl_book_version. The constructor rejects missing inputs.
 * enable() remaps the book's account table and year-profit account through the account mapping,
 * saves an open-ended version record, and closes earlier open records at the new start date.
 * disable() finds the matching record, puts the old table and year-profit account back on the
 * book, deletes that record, and reopens the latest record it had closed. Each method clears the
 * cached book versions after writing.
 */
package kd.fi.gl.accountref.bookversion;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

public class AccountBookVersion {
	/**
	 * Stored as the disable period of an open-ended version record, together with
	 * GLUtil.getEndDate() as its disable date.
	 */
	private static final long MAX_PERIOD = 99999999999L;
	private final AccountBookInfo accountBookInfo;
	private final Date enableDate;
	private final AccountTableRef accountTableRef;

	/**
	 * Each of the three arguments must be non-null, or a GLException is thrown before any field is
	 * set.
	 */
	public AccountBookVersion(final AccountBookInfo accountBookInfo, final Date enableDate,
			final AccountTableRef accountTableRef) {
		if (Objects.isNull(accountBookInfo)) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("启用账簿不存在。", "AccountBookVersion_0", "fi-gl-common", new Object[0]));
		}
		if (Objects.isNull(enableDate)) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("启用日期不存在。", "AccountBookVersion_1", "fi-gl-common", new Object[0]));
		}
		if (Objects.isNull(accountTableRef)) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("科目对照关系不存在。", "AccountBookVersion_2", "fi-gl-common", new Object[0]));
		}
		this.accountBookInfo = accountBookInfo;
		this.enableDate = enableDate;
		this.accountTableRef = accountTableRef;
	}

	public final void enable() {
		// The period is looked up with the book's own period type; if none covers enableDate, the
		// method throws before anything is written.
		final DynamicObject periodDO = GLUtil.getPeriodByDate(enableDate, accountBookInfo.getPeriodTypeId());
		if (Objects.isNull(periodDO)) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("启用日期对应的期间不存在。", "AccountBookVersion_3", "fi-gl-common", new Object[0]));
		}
		final long enablePeriod = periodDO.getLong("id");
		final DynamicObject accountBookDO = BusinessDataServiceHelper
				.loadSingle(Long.valueOf(accountBookInfo.getId()), "gl_accountbook");
		final long newAccountTableId = accountTableRef.getNewAccountTableId();
		// A value of 0 is taken as no year-profit account, and the check below then leaves that
		// field on the book untouched.
		final long oldYearAccountId = accountBookDO.getLong(GLField.id_("yearprofitacct"));
		final Long newYearAccountId = accountTableRef.getNewAccountId(oldYearAccountId);
		// When the mapping targets the table the book already uses, nothing is saved and no
		// version record is written.
		if (newAccountTableId == accountBookInfo.getAccountTableId()) {
			return;
		}
		accountBookDO.set("accounttable", newAccountTableId);
		// For example, an old year-profit id with no mapped id is cleared to 0, while an old id of
		// 0 is skipped entirely.
		if (oldYearAccountId != 0L) {
			if (!Objects.isNull(newYearAccountId)) {
				accountBookDO.set("yearprofitacct", newYearAccountId);
			} else {
				accountBookDO.set("yearprofitacct", 0L);
			}
		}
		// The book is written directly through BusinessDataWriter, and exactly one saved result is
		// required.
		final Object[] bookSave = BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("gl_accountbook"),new DynamicObject[] { accountBookDO });
		if (bookSave.length != 1) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("账簿保存失败", "AccountBookVersion_4", "fi-gl-common", new Object[0]));
		}
		final DynamicObject bookVersionDO = BusinessDataServiceHelper.newDynamicObject("gl_book_version");
		bookVersionDO.set("org", accountBookInfo.getOrgId());
		bookVersionDO.set("booktype", accountBookInfo.getBookTypeId());
		bookVersionDO.set("oldaccttab", accountTableRef.getOldAccountTableId());
		bookVersionDO.set("accounttable", newAccountTableId);
		bookVersionDO.set("oldyearacct", oldYearAccountId);
		// This may be null when the old year-profit account has no mapping, or when the book had
		// none.
		bookVersionDO.set("yearprofitacct", newYearAccountId);
		bookVersionDO.set("enabledate", enableDate);
		// An end date of GLUtil.getEndDate() and a period of MAX_PERIOD mark this record as still
		// in force.
		bookVersionDO.set("disabledate", GLUtil.getEndDate());
		bookVersionDO.set("disableperiod",MAX_PERIOD);
		bookVersionDO.set("enableperiod", enablePeriod);
		bookVersionDO.set("createdate", new Date());
		Object[] saveResult = SaveServiceHelper.save(new DynamicObject[]{bookVersionDO});
		if (saveResult.length != 1) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("账簿科目表变更记录保存失败。", "AccountBookVersion_5", "fi-gl-common", new Object[0]));
		}
		// Matches open records for the book's previous table that began on or before enableDate.
		// The record just saved carries the new table, which the early return guarantees is
		// different, so it is not matched.
		QFBuilder builder = new QFBuilder();
		builder.add("org", "=", accountBookInfo.getOrgId());
		builder.add("booktype", "=", accountBookInfo.getBookTypeId());
		builder.add("accounttable", "=", accountBookInfo.getAccountTableId());
		builder.add("disabledate", "=", GLUtil.getEndDate());
		builder.add("enabledate", "<=", enableDate);
		DynamicObject[] oldRecords = BusinessDataServiceHelper.load("gl_book_version", String.join(",","disabledate","disableperiod"), builder.toArray());
		// Each matched record is closed where the new version begins, by both date and period.
		for (DynamicObject oldRecord : oldRecords) {
			oldRecord.set("disabledate", enableDate);
			oldRecord.set("disableperiod", enablePeriod);
		}
		// The save runs only when something was found, and it must save every loaded record.
		if (oldRecords.length > 0) {
			saveResult = SaveServiceHelper.save(oldRecords);
			if (saveResult.length != oldRecords.length) {
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("账簿科目表变更记录保存失败。", "AccountBookVersion_5", "fi-gl-common", new Object[0]));
			}
		}
		AccSysUtil.clearAccountBookVersionsFromCache(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId());
	}

	/**
	 * Undoes enable() for the same book, date and mapping. It returns quietly when no matching
	 * version record exists.
	 */
	public final void disable() {
		final DynamicObject accountBookDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(accountBookInfo.getId()),
				"gl_accountbook");
		// The filter needs an exact enable date, so only a record created with this same date is
		// found.
		final QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("org", "=", accountBookInfo.getOrgId());
		qfBuilder.add("booktype", "=", accountBookInfo.getBookTypeId());
		qfBuilder.add("oldaccttab", "=", accountTableRef.getOldAccountTableId());
		qfBuilder.add("enabledate", "=", enableDate);
		DynamicObject singleRecoedDO = null;
		// Same old and new table means only the year-profit account was versioned. Among the
		// candidate records, the first whose stored year-profit id equals the mapping of its old
		// id is chosen.
		if (accountTableRef.getOldAccountTableId() == accountTableRef.getNewAccountTableId()) {
			qfBuilder.add("accounttable", "=", accountTableRef.getOldAccountTableId());
			DynamicObject[] records = BusinessDataServiceHelper.load("gl_book_version", String.join(",",
					new String[] { "oldaccttab", "oldyearacct", "yearprofitacct", "disabledate" }), qfBuilder.toArray());
			for (final DynamicObject record : records) {
				final long oldYearAccountId = record.getLong("oldyearacct_id");
				final Long newYearAccountId = accountTableRef.getNewAccountId(oldYearAccountId);
				if (!Objects.isNull(newYearAccountId)) {
					final long recordNewAccountId = record.getLong("yearprofitacct_id");
					if (newYearAccountId.equals(recordNewAccountId)) {
						// A matching record that is already closed means later versioning built on
						// it, so reverting is refused.
						if (GLUtil.getEndDate().compareTo(record.getDate("disabledate")) != 0) {
							throw new GLException(GLErrorCode.common, String.format(
									ResManager.loadKDString("账簿ID%s：本年利润在该科目版本化之后进行过科目表或其他科目版本化。",
											"AccountBookVersion_6", "fi-gl-common", new Object[0]),
									Long.valueOf(accountBookInfo.getId())));
						}
						singleRecoedDO = record;
						break;
					}
				}
			}
		} else {
			// For a table change, only the still-open record that moved away from the old table is
			// taken.
			qfBuilder.add("accounttable", "!=", accountTableRef.getOldAccountTableId());
			qfBuilder.add("disabledate", "=", GLUtil.getEndDate());
			singleRecoedDO = BusinessDataServiceHelper.loadSingle("gl_book_version", String.join(",", "oldaccttab", "oldyearacct"), qfBuilder.toArray());
		}
		if (null == singleRecoedDO) {
			return;
		}
		final long oldAccountTableId = singleRecoedDO.getLong(GLField.id_("oldaccttab"));
		final long oldYearAccountId = singleRecoedDO.getLong(GLField.id_("oldyearacct"));
		// The book gets back the table and year-profit account stored in the record before that
		// record is deleted.
		accountBookDO.set("yearprofitacct", oldYearAccountId);
		accountBookDO.set("accounttable", oldAccountTableId);
		final Object[] bookSave = BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("gl_accountbook"),new DynamicObject[] { accountBookDO });
		if (bookSave.length != 1) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("账簿保存失败","AccountBookVersion_4", "fi-gl-common", new Object[0]));
		}
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gl_book_version"),new Object[] { singleRecoedDO.getLong("id") });
		AccSysUtil.clearAccountBookVersionsFromCache(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId());
		// Finds the record for the old table that enable() closed at exactly enableDate. Sorting
		// by createdate descending with a limit of 1 picks the most recent one.
		qfBuilder.clear();
		qfBuilder.add("org", "=", accountBookInfo.getOrgId());
		qfBuilder.add("booktype", "=", accountBookInfo.getBookTypeId());
		qfBuilder.add("accounttable", "=", accountTableRef.getOldAccountTableId());
		qfBuilder.add("enabledate", "<=", enableDate);
		qfBuilder.add("disabledate", "=", enableDate);
		final List<Object> lastRecordPks = QueryServiceHelper.queryPrimaryKeys("gl_book_version", qfBuilder.toArray(),
				"createdate desc", 1);
		if (lastRecordPks.isEmpty()) {
			return;
		}
		final DynamicObject lastRecord = BusinessDataServiceHelper.loadSingleFromCache(lastRecordPks.get(0),
				"gl_book_version");
		// The record is reopened so that the old table applies again with no end.
		lastRecord.set("disabledate", GLUtil.getEndDate());
		// Restores the open-ended state set by enable().
		lastRecord.set("disableperiod", MAX_PERIOD);
		final Object[] saveResult = SaveServiceHelper
				.save(EntityMetadataCache.getDataEntityType("gl_book_version"), new DynamicObject[] { lastRecord });
		if (saveResult.length != 1) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("账簿科目表变更记录保存失败。", "AccountBookVersion_5", "fi-gl-common", new Object[0]));
		}
		// The cache is cleared again because the reopened record changed after the earlier clear.
		AccSysUtil.clearAccountBookVersionsFromCache(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId());
	}
}
