// Stand-in for the platform type kd.bos.openapi.api.result.ApiQueryResult: not the real platform, only what the general ledger calls.
package kd.bos.openapi.api.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int totalCount;
    private int pageNo;
    private int pageSize;
    private List<Map<String, Object>> rows = new ArrayList<>();

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
