/*
 * Builds a table from org and account master id to the id of that account's ancestor at a chosen
 * level, once, in the constructor; transfer only reads it. Each org's accounts are read in
 * ascending level order. Accounts at or below the level number map to their own id and are
 * remembered by number. Deeper accounts, which come later, find their ancestor through one segment
 * of their long number.
 */
package kd.fi.gl.report.subledger;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;

public class AccountLevelTransfer implements IAccountLevelTransfer {

	private static final Log LOG = LogFactory.getLog(AccountLevelTransfer.class);

	/**
	 * Row key is the org id, column key the account master id, value the id the account rolls up
	 * to.
	 */
	private final Table<Long, Long, Long> org2Mid2LevelId = HashBasedTable.create();

	public AccountLevelTransfer(Long[] orgIDs, Long acctTableID, Long workPeriodID, int level, QFilter... extF) {
		LOG.info("work on level " + level);
		Map<String, Long> number2ID = new HashMap<>();

		Arrays.stream(orgIDs).forEach(orgID -> {
			// Non-null extra filters are ANDed together; if every entry is null, or none is given,
			// null is passed as the filter.
			QFilter filter = Arrays.stream(extF).filter(Objects::nonNull).reduce((x1, x2) -> x1.and(x2)).orElse(null);
			RptAccountServiceHelper.queryAccountData(Collections.singletonList(orgID), acctTableID, workPeriodID,
					"id, masterid, longnumber, number, level", null, filter).orderBy(new String[] { "level asc" })
					.forEach(row -> {
						String num = row.getString("number");
						Long mid = row.getLong("masterid"), id = row.getLong("id");
						Integer currentLevel = row.getInteger("level");
						if (currentLevel <= level) {
							number2ID.put(num, id);
							org2Mid2LevelId.put(orgID, mid, id);
						} else {
							// With level 2, a long number "A_B_C" gives "B", the level-2
							// ancestor's number; the long number needs at least level segments.
							String numOnLevel = row.getString("longnumber").split("_")[level - 1];
							if (number2ID.containsKey(numOnLevel)) {
								id = number2ID.get(numOnLevel);
							} else {
								// With no ancestor recorded, the account keeps its own id.
								LOG.warn(String.format("wrong with org %s num %s id %s", orgID, num, id));
							}
							org2Mid2LevelId.put(orgID, mid, id);
						}
					});
		});
	}

	@Override
	public Long transfer(Long org, Long mid) {
		Long midOnLevel = org2Mid2LevelId.get(org, mid);
		// An unknown org or master id comes back unchanged.
		return midOnLevel == null ? mid : midOnLevel;
	}

	public Table<Long, Long, Long> getTransferTable() {
		return org2Mid2LevelId;
	}
}
