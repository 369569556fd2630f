// Stand-in for the platform type kd.bos.entity.list.QueryBuilder: not the real platform, only what the general ledger calls.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public class QueryBuilder implements java.io.Serializable {
    private String entityName;
    private EntityType entityType;
    private DynamicObjectType returnEntityType;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];
    private String orderBys;
    private int start;
    private int limit;
    private int maxReturnData = 10000;
    private int timeOutSecends = 60;
    private String seqField;
    private boolean needResum;
    private boolean selectedAllRows;
    private boolean mergeRow;
    private List<ListField> pkFields = new ArrayList<>();
    private List<ListField> sumFields = new ArrayList<>();
    private List<ListField> decimalFields = new ArrayList<>();
    private List<String> groupBySumFields = new ArrayList<>();

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public EntityType getEntityType() { return entityType; }
    public void setEntityType(EntityType entityType) { this.entityType = entityType; }
    public DynamicObjectType getReturnEntityType() { return returnEntityType; }
    public void setReturnEntityType(DynamicObjectType returnEntityType) { this.returnEntityType = returnEntityType; }
    public String getSelectFields() { return selectFields; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public QFilter[] getFilters() { return filters; }
    public void setFilters(QFilter[] filters) { this.filters = filters; }
    public String getOrderBys() { return orderBys; }
    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }
    public int getMaxReturnData() { return maxReturnData; }
    public void setMaxReturnData(int maxReturnData) { this.maxReturnData = maxReturnData; }
    public int getTimeOutSecends() { return timeOutSecends; }
    public void setTimeOutSecends(int timeOutSecends) { this.timeOutSecends = timeOutSecends; }
    public String getSeqField() { return seqField; }
    public void setSeqField(String seqField) { this.seqField = seqField; }
    public boolean isNeedResum() { return needResum; }
    public void setNeedResum(boolean needResum) { this.needResum = needResum; }
    public boolean isSelectedAllRows() { return selectedAllRows; }
    public void setSelectedAllRows(boolean selectedAllRows) { this.selectedAllRows = selectedAllRows; }
    public List<ListField> getPkFields() { return pkFields; }
    public void setPkFields(List<ListField> pkFields) { this.pkFields = pkFields; }
    public List<ListField> getSumFields() { return sumFields; }
    public void setSumFields(List<ListField> sumFields) { this.sumFields = sumFields; }
    public List<ListField> getDecimalFields() { return decimalFields; }
    public void setDecimalFields(List<ListField> decimalFields) { this.decimalFields = decimalFields; }
    public List<String> getGroupBySumFields() { return groupBySumFields; }
    public void setGroupBySumFields(List<String> groupBySumFields) { this.groupBySumFields = groupBySumFields; }
    public boolean isMergeRow() { return mergeRow; }
    public void setMergeRow(boolean mergeRow) { this.mergeRow = mergeRow; }
}
