// Stand-in for the platform type kd.bos.ext.fi.ai.Voucher: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai;

import java.util.*;
import java.math.BigDecimal;

public class Voucher implements java.io.Serializable {
    private long id;
    private String billNo;
    private long billId;
    private String billType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Voucher() {
    }

    public Voucher(long id, String billNo, long billId, String billType) {
        this.id = id;
        this.billNo = billNo;
        this.billId = billId;
        this.billType = billType;
    }

}
