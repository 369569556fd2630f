/*
 * Holds a business object, a business bill id, a set of voucher ids and a direct-relation flag
 * that tie vouchers to a bill, all as mutable fields. equals and hashCode cover all four fields.
 * The voucher id set is compared by set equality, so sets holding the same ids in a different
 * iteration order are still equal.
 */
package kd.fi.gl.voucher.relation;

import java.util.Objects;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证的关联业务信息
 */
public class VchRelationId {
  private String entityId;
  private Long billId;
  /**
   * The setter stores the caller's set without copying, so later changes to that set change this
   * object's equals and hashCode results.
   */
  private Set<Long> vchIdSet;
  /**
   * A boxed flag that may be null; Objects.equals treats two nulls as equal.
   */
  private Boolean directRelationBill;

  /**
   * 业务对象
   */
  @SdkDeprecated
  public String getEntityId() {
    return entityId;
  }

  @SdkDeprecated
  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  /**
   * 业务单据id
   */
  @SdkDeprecated
  public Long getBillId() {
    return billId;
  }

  @SdkDeprecated
  public void setBillId(Long billId) {
    this.billId = billId;
  }

  /**
   * 凭证id集合
   */
  @SdkDeprecated
  public Set<Long> getVchIdSet() {
    return vchIdSet;
  }

  @SdkDeprecated
  public void setVchIdSet(Set<Long> vchIdSet) {
    this.vchIdSet = vchIdSet;
  }

  @SdkDeprecated
  public Boolean getDirectRelationBill() {
    return directRelationBill;
  }

  @SdkDeprecated
  public void setDirectRelationBill(Boolean directRelationBill) {
    this.directRelationBill = directRelationBill;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because this compares getClass, a VchRelation never equals a plain VchRelationId with the
    // same fields, in either direction.
    if (o == null || getClass() != o.getClass()) return false;
    VchRelationId that = (VchRelationId) o;
    return Objects.equals(entityId, that.entityId) &&
        Objects.equals(billId, that.billId) &&
        Objects.equals(vchIdSet, that.vchIdSet) &&
        Objects.equals(directRelationBill, that.directRelationBill);
  }

  @Override
  public int hashCode() {
    return Objects.hash(entityId, billId, vchIdSet, directRelationBill);
  }

  @Override
  public String toString() {
    return "VchRelationId{" +
        "entityId='" + entityId + '\'' +
        ", billId=" + billId +
        ", vchIdSet=" + vchIdSet +
        ", directRelationBill=" + directRelationBill +
        '}';
  }
}
