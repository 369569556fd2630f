// Stand-in for the platform type kd.bos.print.core.data.datasource.PrtDataSource: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class PrtDataSource {
    protected String dsName;
    protected String pageId;
    protected Object pkId;
    protected DsType dsType = DsType.MAIN;
    protected List<String> queryField = new ArrayList<>();

    public PrtDataSource() {
    }

    public PrtDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public DsType getDsType() {
        return dsType;
    }

    public void setDsType(DsType dsType) {
        this.dsType = dsType;
    }

    public List<String> getQueryField() {
        return queryField;
    }

    public void setQueryField(List<String> queryField) {
        this.queryField = queryField;
    }

    public void addField(String field) {
        if (!queryField.contains(field)) {
            queryField.add(field);
        }
    }
}
