package kd.fi.gl.formplugin.cfitem.bdctl;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A cash-flow item in the number tree used when assigning or unassigning items: its number, its
 * parent's number and its children's numbers.
 */
public class CashFlowItemNumTreeNode {
  private final String number;
  /**
   * Set after the node is built; null until set.
   */
  private String pnumber;
  /**
   * Keeps insertion order and each number once. The set itself is returned, so children are added
   * through getChildNumbers.
   */
  private final Set<String> childNumbers = new LinkedHashSet<>();

  public CashFlowItemNumTreeNode(String number) {
    this.number = number;
  }

  public String getNumber() {
    return this.number;
  }

  public String getPnumber() {
    return this.pnumber;
  }

  public void setPnumber(String pnumber) {
    this.pnumber = pnumber;
  }

  public Set<String> getChildNumbers() {
    return this.childNumbers;
  }
}
