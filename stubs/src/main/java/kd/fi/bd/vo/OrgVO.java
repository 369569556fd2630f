// Stand-in for the platform type kd.fi.bd.vo.OrgVO: not the real platform, only what the general ledger calls.
package kd.fi.bd.vo;

import java.io.Serializable;

public class OrgVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private Long parentId;

    public OrgVO() {
    }

    public OrgVO(long id, String number, String name, Long parentId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String toString() {
        return id + ":" + number;
    }
}
