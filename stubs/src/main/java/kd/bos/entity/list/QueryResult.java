// Stand-in for the platform type kd.bos.entity.list.QueryResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class QueryResult implements java.io.Serializable {
    private DynamicObjectCollection collection;
    private int dataCount;
    private int billDataCount;
    private NumberFormatProvider numberFormatProvider;
    private List<SummaryResult> summaryResults = new ArrayList<>();

    public DynamicObjectCollection getCollection() { return collection; }
    public void setCollection(DynamicObjectCollection collection) { this.collection = collection; }
    public int getDataCount() { return dataCount; }
    public void setDataCount(int dataCount) { this.dataCount = dataCount; }
    public int getBillDataCount() { return billDataCount; }
    public void setBillDataCount(int billDataCount) { this.billDataCount = billDataCount; }
    public NumberFormatProvider getNumberFormatProvider() { return numberFormatProvider; }
    public void setNumberFormatProvider(NumberFormatProvider numberFormatProvider) { this.numberFormatProvider = numberFormatProvider; }
    public List<SummaryResult> getSummaryResults() { return summaryResults; }
    public void setSummaryResults(List<SummaryResult> summaryResults) { this.summaryResults = summaryResults; }
}
