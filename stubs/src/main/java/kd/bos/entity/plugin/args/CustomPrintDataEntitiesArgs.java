// Stand-in for the platform type kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class CustomPrintDataEntitiesArgs {
    private String pageId;
    private String dataSourceName;
    private boolean mainDs;
    private List<Object> pkIds = new ArrayList<>();
    private QFilter filter;
    private Set<String> customFields = new HashSet<>();
    private DynamicObjectType dynamicObjectType;
    private List<DynamicObject> dataEntities = new ArrayList<>();

    public CustomPrintDataEntitiesArgs() {
    }

    public CustomPrintDataEntitiesArgs(String pageId, String dataSourceName, boolean mainDs, List<Object> pkIds,
            QFilter filter, Set<String> customFields, DynamicObjectType dynamicObjectType) {
        this.pageId = pageId;
        this.dataSourceName = dataSourceName;
        this.mainDs = mainDs;
        this.pkIds = pkIds;
        this.filter = filter;
        this.customFields = customFields;
        this.dynamicObjectType = dynamicObjectType;
    }

    public String getPageId() { return pageId; }
    public String getDataSourceName() { return dataSourceName; }
    public boolean isMainDs() { return mainDs; }
    public List<Object> getPkIds() { return pkIds; }
    public QFilter getFilter() { return filter; }
    public Set<String> getCustomFields() { return customFields; }
    public DynamicObjectType getDynamicObjectType() { return dynamicObjectType; }
    public List<DynamicObject> getDataEntities() { return dataEntities; }
    public void setDataEntities(List<DynamicObject> dataEntities) { this.dataEntities = dataEntities; }
}
