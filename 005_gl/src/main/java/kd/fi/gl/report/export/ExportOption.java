package kd.fi.gl.report.export;

import kd.bos.mvc.export.ExportProgress;

/**
 * Options of one report export: progress feedback, one file per org or one for all, the row order,
 * the rows per sheet and the org names shown in the search condition text.
 */
public class ExportOption {

    /** rows per sheet unless set: the row limit of an xlsx sheet less the header rows */
    public static final int DEFAULT_SHEET_ROW_LIMIT = 1000000;

    private ExportProgress exportProgress;
    /**
     * When true, the exporter opens one chain and file per org and sets orgName for each.
     */
    private boolean splitByOrg;
    private String orderfilter;
    private String entityID;
    /**
     * Set only when splitting by org.
     */
    private String orgName;
    /**
     * All org names joined with ", ", or only the current org's name when splitting.
     */
    private String conditionOrgName;
    private boolean recycleRowStorage;
    /**
     * The org being fed. The exporter sets it before each org's rows.
     */
    private Long orgId;

    /**
     * Never below 1, since the setter ignores non-positive values.
     */
    private int sheetRowLimit = DEFAULT_SHEET_ROW_LIMIT;

    public ExportProgress getExportProgress() {
        return exportProgress;
    }

    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }

    public boolean isSplitByOrg() {
        return splitByOrg;
    }

    public void setSplitByOrg(boolean splitByOrg) {
        this.splitByOrg = splitByOrg;
    }

    public String getOrderfilter() {
        return orderfilter;
    }

    public void setOrderfilter(String orderfilter) {
        this.orderfilter = orderfilter;
    }

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getConditionOrgName() {
        return conditionOrgName;
    }

    public void setConditionOrgName(String conditionOrgName) {
        this.conditionOrgName = conditionOrgName;
    }

    public boolean isRecycleRowStorage() {
        return recycleRowStorage;
    }

    public void setRecycleRowStorage(boolean recycleRowStorage) {
        this.recycleRowStorage = recycleRowStorage;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public int getSheetRowLimit() {
        return sheetRowLimit;
    }

    /**
     * A null or non-positive limit keeps the default.
     */
    public void setSheetLimit(Integer sheetLimit) {
        if (sheetLimit != null && sheetLimit > 0) {
            this.sheetRowLimit = sheetLimit;
        }
    }
}
