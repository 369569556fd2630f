/*
 * Adds a creator id, a business bill number and a voucher number to the relation ids. equals
 * requires another VchRelation, then the parent's equality, then equal added fields. hashCode
 * mixes the parent hash with the three added fields, so equal objects hash alike.
 */
package kd.fi.gl.voucher.relation;

import java.util.Objects;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证关联的业务对象和业务单据号
 */
public class VchRelation extends VchRelationId {
  private Long creatorId;
  private String billNo;
  private String vchBillNo;

  @SdkDeprecated
  public Long getCreatorId() {
    return creatorId;
  }

  @SdkDeprecated
  public void setCreatorId(Long creatorId) {
    this.creatorId = creatorId;
  }

  /**
   * 业务单号
   */
  @SdkDeprecated
  public String getBillNo() {
    return billNo;
  }

  @SdkDeprecated
  public void setBillNo(String billNo) {
    this.billNo = billNo;
  }

  /**
   * 凭证号
   */
  @SdkDeprecated
  public String getVchBillNo() {
    return vchBillNo;
  }

  @SdkDeprecated
  public void setVchBillNo(String vchBillNo) {
    this.vchBillNo = vchBillNo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof VchRelation)) return false;
    // The parent check compares its four fields and rejects any object whose runtime class
    // differs.
    if (!super.equals(o)) return false;
    VchRelation that = (VchRelation) o;
    return Objects.equals(getCreatorId(), that.getCreatorId()) &&
        Objects.equals(getBillNo(), that.getBillNo()) &&
        Objects.equals(getVchBillNo(), that.getVchBillNo());
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), getCreatorId(), getBillNo(), getVchBillNo());
  }

  @Override
  public String toString() {
    // Prints only the three fields declared here, not the parent's ids.
    return "VchRelation{" +
        "creatorId=" + creatorId +
        ", billNo='" + billNo + '\'' +
        ", vchBillNo='" + vchBillNo + '\'' +
        '}';
  }
}
