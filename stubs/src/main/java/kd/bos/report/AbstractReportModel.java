// Stand-in for the platform type kd.bos.report.AbstractReportModel: not the real platform, only what the general ledger calls.
package kd.bos.report;

public class AbstractReportModel {
    protected String pageId;
    protected boolean closed;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
