// Stand-in for the platform type kd.fi.bd.vo.CommonAssist: not the real platform, only what the general ledger calls.
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class CommonAssist implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String ASSISTANT_SOURCE_TYPE = "2";
    public static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

    public final String key;
    public final int seq;
    public final String number;
    public final String name;
    public final String valueSourceType;
    public final String valueSource;
    public final Long assistType;
    public final boolean isBalanced;
    public final boolean isRequired;
    public final boolean accheck;

    public CommonAssist(String key, int seq, String number, String name, String valueSourceType, String valueSource,
            Long assistType, boolean isBalanced, boolean isRequired, boolean accheck) {
        this.key = key;
        this.seq = seq;
        this.number = number;
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.assistType = assistType;
        this.isBalanced = isBalanced;
        this.isRequired = isRequired;
        this.accheck = accheck;
    }

    public static List<CommonAssist> createComAssist(Long accountTableId) {
        List<CommonAssist> result = new ArrayList<>();
        if (accountTableId == null) {
            return result;
        }
        for (DynamicObject table : ORM.storeLoad("bd_accounttable", new QFilter[] {new QFilter("id", "=", accountTableId)})) {
            List<DynamicObject> rows = new ArrayList<>(table.getDynamicObjectCollection("comassistentry"));
            rows.sort(Comparator.comparingInt(r -> r.getInt("seq")));
            int index = 0;
            for (DynamicObject row : rows) {
                index++;
                int seq = row.getInt("seq") > 0 ? row.getInt("seq") : index;
                String sourceType = row.getString("valuesourcetype");
                DynamicObject source = row.getDynamicObject("valuesource");
                DynamicObject assistantSource = row.getDynamicObject("assistantvaluesource");
                boolean assistant = ASSISTANT_SOURCE_TYPE.equals(sourceType);
                String valueSource = assistant ? ASSISTANT_ENTITY : (source == null ? null : source.getString("number"));
                Long assistType = assistantSource == null ? null : assistantSource.getLong("id");
                result.add(new CommonAssist("comassist" + seq, seq, row.getString("comassistnumber"),
                        row.getString("comassistname"), sourceType, valueSource, assistType,
                        row.getBoolean("isbalance"), row.getBoolean("isrequire"), row.getBoolean("accheck")));
            }
        }
        return result;
    }

    public String getKey() {
        return key;
    }

    public int getSeq() {
        return seq;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public LocaleString getLocaleName() {
        return new LocaleString(name);
    }

    public String getValueSourceType() {
        return valueSourceType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public Long getAssistType() {
        return assistType;
    }

    public boolean isBalanced() {
        return isBalanced;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public boolean isAssistantSource() {
        return ASSISTANT_SOURCE_TYPE.equals(valueSourceType);
    }

    @Override
    public String toString() {
        return key + "(" + name + ")";
    }
}
