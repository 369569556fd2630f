/*
 * Builds lightweight account records from dataset rows, keeping only the columns named when the
 * factory is built. The constructor gives each recognised column a fixed slot, createFromDataRow
 * copies those columns from a Row into an array in slot order, and each AccountData reads its
 * values back through the factory's slots. Values are stored raw and converted to the wanted type
 * only when a getter is called.
 */
package kd.fi.gl.business.vo.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;

public class AccountDataFactory {

    /**
     * Each index is the slot of its column in dataPropList and in every AccountData array; -1
     * means the column was not requested.
     */
    private int idIdx = -1;
    private int midIdx = -1;
    private int numIdx = -1;
    private int longNumIdx = -1;
    private int isLeafIdx = -1;
    private int isQtyIdx = -1;
    private int isAssistIdx = -1;
    private int dcIdx = -1;
    private int levelIdx = -1;

    /**
     * Column names in slot order; its size fixes the array length in createFromDataRow.
     */
    private final List<String> dataPropList;

    public AccountDataFactory(String... props){
        int i=0;
        // The set drops duplicate names so each known name is taken once; names not recognised
        // below stay in the set and are ignored.
        Set<String> propSet = new HashSet<>(Arrays.asList(props));
        dataPropList = new ArrayList<>(8);
        // Slots follow this fixed order, not the argument order: props ("level", "id", "dc") give
        // id=0, dc=1, level=2, so dataPropList is [id, dc, level].
        if (propSet.remove("id")) {
            dataPropList.add("id");
            idIdx = i++;
        }
        if (propSet.remove("masterid")) {
            dataPropList.add("masterid");
            midIdx = i++;
        }
        if (propSet.remove("number")) {
            dataPropList.add("number");
            numIdx = i++;
        }
        if (propSet.remove("longnumber")) {
            dataPropList.add("longnumber");
            longNumIdx = i++;
        }
        if (propSet.remove("isleaf")) {
            dataPropList.add("isleaf");
            isLeafIdx = i++;
        }
        if (propSet.remove("isqty")) {
            dataPropList.add("isqty");
            isQtyIdx = i++;
        }
        if (propSet.remove("isassist")) {
            dataPropList.add("isassist");
            isAssistIdx = i++;
        }
        if (propSet.remove("dc")) {
            dataPropList.add("dc");
            dcIdx = i++;
        }
        if (propSet.remove("level")) {
            dataPropList.add("level");
            levelIdx = i++;
        }
    }

    /**
     * Reads each chosen column by name, so the row must carry every name accepted by the
     * constructor; each value lands at the slot its index field points to.
     */
    public AccountData createFromDataRow(Row row){
        Object[] data = new Object[this.dataPropList.size()];
        for(int i=0; i<data.length; i++){
            data[i] = row.get(this.dataPropList.get(i));
        }
        return new AccountData(data);
    }

    /**
     * Inner class: every instance reads the index fields and dataPropList of the factory that
     * created it, so its array must follow that factory's slot layout.
     */
    public class AccountData {

        private final Object[] data;

        public AccountData(Object[] data) {
            this.data = data;
        }

        /**
         * An unrequested id or master id gives 0L, while the other getters give null when their
         * column was not requested.
         */
        public Long getId(){
            return idIdx==-1? 0L : (Long) DataType.convertValue(DataType.LongType, data[idIdx]);
        }

        public Long getMId(){
            return midIdx==-1? 0L : (Long) DataType.convertValue(DataType.LongType, data[midIdx]);
        }

        public String getNum(){
            return numIdx==-1? null : (String) DataType.convertValue(DataType.StringType, data[numIdx]);
        }

        public String getLongNum(){
            return longNumIdx==-1? null : (String) DataType.convertValue(DataType.StringType, data[longNumIdx]);
        }

        public Boolean isLeaf(){
            return isLeafIdx==-1? null : (Boolean) DataType.convertValue(DataType.BooleanType, data[isLeafIdx]);
        }

        public Boolean isQty(){
            return isQtyIdx==-1? null : (Boolean) DataType.convertValue(DataType.BooleanType, data[isQtyIdx]);
        }

        public Boolean isAssist(){
            return isAssistIdx==-1? null : (Boolean) DataType.convertValue(DataType.BooleanType, data[isAssistIdx]);
        }

        public Integer getLevel(){
            return levelIdx==-1? null : (Integer) DataType.convertValue(DataType.IntegerType, data[levelIdx]);
        }

        public String getDc(){
            return dcIdx==-1? null : (String) DataType.convertValue(DataType.StringType, data[dcIdx]);
        }

        @Override
        public String toString() {
            // Pairs each raw, unconverted value with its column name in slot order, separated by
            // commas.
            StringBuilder sb = new StringBuilder("AccountData{");
            for(int i=0; i<data.length; i++){
                sb.append(dataPropList.get(i)).append(":").append(data[i]);
                if (i < data.length-1) {
                    sb.append(", ");
                }
            }
            sb.append("}");
            return sb.toString();
        }
    }
}
