// Stand-in for the platform type kd.fi.bd.business.vo.CashFlowItemVO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A cash flow item version ('gl_cashflowitem'). */
public class CashFlowItemVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long masterId;
    private String number;
    private String name;
    private String longNumber;
    private String direction;
    private String type;
    private boolean leaf;
    private Date startDate;
    private Date endDate;
    private List<AssistEntryVO> assistEntryVOS = new ArrayList<>();

    public CashFlowItemVO() {
    }

    public CashFlowItemVO(DynamicObject item) {
        this.id = DynamicObject.toLong(item.getPkValue());
        this.masterId = DynamicObject.toLong(item.get("masterid"));
        if (masterId == 0L) {
            masterId = id;
        }
        this.number = item.getString("number");
        this.name = item.getString("name");
        this.longNumber = item.getString("longnumber");
        this.direction = item.getString("direction");
        this.type = item.getString("type");
        this.leaf = item.getBoolean("isleaf");
        this.startDate = item.getDate("startdate");
        this.endDate = item.getDate("enddate");
        for (DynamicObject row : item.getDynamicObjectCollection("assistentry")) {
            Object type = row.get("asstypeid");
            long typeId = type instanceof DynamicObject ? DynamicObject.toLong(((DynamicObject) type).getPkValue()) : DynamicObject.toLong(type);
            String flexField = type instanceof DynamicObject ? ((DynamicObject) type).getString("flexfield") : null;
            assistEntryVOS.add(new AssistEntryVO(typeId, flexField, row.getBoolean("isrequire")));
        }
    }

    public long getId() {
        return id;
    }

    public long getMasterId() {
        return masterId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public String getDirection() {
        return direction;
    }

    public String getType() {
        return type;
    }

    public boolean getLeaf() {
        return leaf;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<AssistEntryVO> getAssistEntryVOS() {
        return assistEntryVOS;
    }

    @Override
    public String toString() {
        return id + ":" + number;
    }
}
