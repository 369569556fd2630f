/*
 * Carries the state of one notice-checking run: the notices still waiting to be checked, the check
 * logs gathered so far and the voucher entry ids already matched. Each update merges new logs,
 * records their entry ids and removes the waiting notices those ids cover, so later passes do not
 * check them again.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoticeCheckContext {
	private final String entityName;

	private final List<AbstractNotice> readyCheckDatas;
	
	private final Set<NoticeCheckLog> logs;
	
	private final Set<Long> completedEntryIds;

	private final boolean mulCheckEnable;
	
	private boolean localCurrencyCheckEnable;
	
	private String checkType;
	
	/**
	 * The passed list is kept, not copied, and later shrunk by update, so it must be mutable and
	 * callers see the removals.
	 */
	public NoticeCheckContext(List<AbstractNotice> readyCheckDatas, boolean mulCheckEnable, String entityName,String checkType) {
		this.readyCheckDatas = readyCheckDatas;
		this.logs = new HashSet<>(readyCheckDatas.size());
		this.completedEntryIds = new HashSet<>(readyCheckDatas.size());
		this.mulCheckEnable = mulCheckEnable;
		this.localCurrencyCheckEnable = false;
		this.entityName = entityName;
		this.checkType = checkType;
	}
	
	public final List<AbstractNotice> getReadyCheckDatas() {
		return readyCheckDatas;
	}


	public final Set<NoticeCheckLog> getCheckLogs() {
		return logs;
	}
	
	
	
	public final Set<Long> getCompletedEntryIds() {
		return completedEntryIds;
	}

	public final boolean isMulCheckEnable() {
		return mulCheckEnable;
	}

	public final boolean isLocalCurrencyCheckEnable() {
		return localCurrencyCheckEnable;
	}
	
	public final void setLocalCurrencyCheckEnable(boolean localCurrencyCheckEnable) {
		this.localCurrencyCheckEnable = localCurrencyCheckEnable;
	}

	public String getEntityName() {
		return entityName;
	}
	
	public boolean isManualCheck() {
		return "checktype_manual".equals(checkType);
	}
	
	public String getCheckType() {
		return checkType;
	}


	public final void update(Set<NoticeCheckLog> logs) {
		if(logs == null || logs.isEmpty()) return;
		this.logs.addAll(logs);
		for(NoticeCheckLog log : logs) {
			// Entry ids accumulate across calls, so a notice is dropped if any earlier or current
			// log covered its entry.
			this.completedEntryIds.addAll(log.getAllEntryIds());
		}
		//把比对完成的数据删除，防止被重复比对。
		this.readyCheckDatas.removeIf(x -> this.completedEntryIds.contains(x.getEntryId()));
	}

}
