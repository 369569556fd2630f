/*
 * Carries the state of one reciprocal write-off run: the scheme, loaded records indexed by voucher
 * and by entry id, error messages, logs, successful and zero-balance records, and the write-off
 * date and user. Records enter through addRecords. getRecords then selects them for a source type
 * using the current task's entry ids, and removeRecords drops records from the entry index.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class ReciprocalContext {
	
	private ReciprocalScheme scheme;
	/**
	 * Maps each voucher id to the ids of its entries, in the order the vouchers were first seen.
	 */
	private Map<Long/* voucherId */, Set<Long>/* entryIds */> vchAndEntryIdMap;
	private Map<Long/* entryId */, ReciprocalRecord> entryAndRecordMap;
	private List<String/* errMsg */> errMsgs;
	private List<ReciprocalLog> reciprocalLogs;
	private List<ReciprocalRecord> successRcpRecords;
	private List<ReciprocalRecord> balZeroRecords;
	private Date writeOffDate;
	private Long writer;
    private Boolean bSimulate;
	private RcpTask task;
	private final AtomicInteger successWriteOffSize = new AtomicInteger();
    private static final Log logger = LogFactory.getLog(ReciprocalContext.class);
    private String curUnit;
    /**
     * Holds the id of every record passed to addRecords. removeRecords does not shrink it, so it
     * still lists records that were dropped from the entry index.
     */
    private Set<Long> loadedRecordIds;

    public ReciprocalContext(ReciprocalScheme scheme, boolean bIsSimulate) {
    	this.scheme = scheme;
        this.errMsgs = new ArrayList<>();
        this.reciprocalLogs = new ArrayList<>();
        this.successRcpRecords = new ArrayList<>();
        this.balZeroRecords = new ArrayList<>();
        this.vchAndEntryIdMap = new LinkedHashMap<>();
        this.entryAndRecordMap = new LinkedHashMap<>();
        // Date and writer are read once, from the service clock and the current request's user id,
        // so every record handled through this context shares them.
        this.writeOffDate = TimeServiceHelper.now();
        this.writer = Long.valueOf(RequestContext.get().getUserId());
		this.loadedRecordIds = new HashSet<>();
        this.bSimulate = bIsSimulate;
		
	}

	/**
	 * This form sets only the log and result lists, date, writer and a false simulate flag.
	 * Scheme, error list, both maps and loadedRecordIds stay null, so addRecords, addErrMsg and
	 * getRecords with a non-null type throw NullPointerException here, and logInfo writes nothing.
	 */
	public ReciprocalContext() {
        this.reciprocalLogs = new ArrayList<>();
        this.successRcpRecords = new ArrayList<>();
        this.balZeroRecords = new ArrayList<>();
        this.writeOffDate = TimeServiceHelper.now();
        this.writer = Long.valueOf(RequestContext.get().getUserId());
        this.bSimulate = false;
    }

	public void setCurTask(RcpTask task) {
		this.task = task;
	}

	public RcpTask getCurTask() {
		return this.task;
	}
	
	public ReciprocalScheme getScheme() {
		return scheme;
	}

	public Date getWriteOffDate() {
		return this.writeOffDate;
	}
	
	public Long getWriter() {
		return this.writer;
	}

	public void addReciprocalLog(ReciprocalLog log) {
		this.reciprocalLogs.add(log);
	}

	public List<ReciprocalLog> getReciprocalLogs() {
		return this.reciprocalLogs;
	}

	public void addRecords(String srcType, ReciprocalRecord record) {
		// The voucher's entry-id set is created when the first record for that voucher arrives.
		// For a repeated entry id, entryAndRecordMap keeps the last record given.
		Set<Long> lstEntryIds = vchAndEntryIdMap.get(record.getVoucherId());
		if (lstEntryIds == null) {
			lstEntryIds = new HashSet<>();
			vchAndEntryIdMap.put(record.getVoucherId(), lstEntryIds);
		}
		lstEntryIds.add(record.getId());
		entryAndRecordMap.put(record.getId(), record);
		loadedRecordIds.add(record.getId());
	}

	public Map<Long, Set<Long>> getVoucherAndEntryMap() {
		return vchAndEntryIdMap;
	}

	public Map<Long, ReciprocalRecord> getEntryAndRecordMap() {
		return entryAndRecordMap;
	}

	/**
	 * A null type gives an empty list, and "-1" gives every indexed record whatever its status.
	 * Other types read the current task's ids, so setCurTask must come first. The method returns
	 * null when the task has no set for that type, and skips ids missing from the index or whose
	 * status is "2".
	 */
	public List<ReciprocalRecord> getRecords(String srcType) {
		List<ReciprocalRecord> records = new ArrayList<>();
		if (srcType==null) {
			return records;
		}
		if ("-1".equals(srcType)) {
			records.addAll(entryAndRecordMap.values());
		} else {
			Set<Long> ids = task.getEntryIds(srcType);
			if (ids == null) {
				return null;
			}
			for (Long id : ids) {
				ReciprocalRecord record = entryAndRecordMap.get(id);
				if (record != null && !record.getStatus().equals("2")) {
					records.add(record);
				}
			}
		}
		return records;
	}
	
	/**
	 * Only the entry index changes; vchAndEntryIdMap and loadedRecordIds keep the ids. A null
	 * excludeIds removes every listed record. For example, records 1, 2 and 3 with excludeIds {2}
	 * leave only 2 in the index.
	 */
	public void removeRecords(List<ReciprocalRecord> lstRecords, Set<Long> excludeIds) {
		lstRecords.forEach(p->{
			if(null==excludeIds || !excludeIds.contains(p.getId())) {
				entryAndRecordMap.remove(p.getId());
			}
		});
	}

	public void addErrMsg(String msg) {
		errMsgs.add(msg);
	}

	public List<String> getErrMsgs() {
		return errMsgs;
	}

	public void addSuccessRecord(ReciprocalRecord record) {
		successRcpRecords.add(record);
	}

	public List<ReciprocalRecord> getSuccessRecords() {
		return successRcpRecords;
	}
	
	public void addBalZeroRecord(ReciprocalRecord record) {
		balZeroRecords.add(record);
	}
	
	public List<ReciprocalRecord> getBalZeroRecords() {
		return balZeroRecords;
	}

    public Boolean IsSimulate() {
        return this.bSimulate;
    }
    
    /**
	 * 打印操作日志
	 */
	public void logInfo(String info) {
		// Writes only when a scheme is set, and then needs a current task to supply its id.
		if (scheme != null) {
			logger.info(String.format("taskId:%s， 当前方案：%s，组织%s，操作日志信息：%s", this.getCurTask().getTaskId(),scheme.getNumber(),scheme.getOrg(), info));
		}
	}
	
	public String getCurUnit() {
		return curUnit;
	}

	public void setCurUnit(String unitName) {
		this.curUnit = unitName;
	}
	
	public Set<Long> getLoadedRecordIds(){
		return this.loadedRecordIds;
	}

	public AtomicInteger getSuccessWriteOffSize() {
        return successWriteOffSize;
    }
}
