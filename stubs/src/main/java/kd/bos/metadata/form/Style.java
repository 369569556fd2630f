// Stand-in for the platform type kd.bos.metadata.form.Style: not the real platform, only what the general ledger calls.
package kd.bos.metadata.form;

public class Style implements java.io.Serializable {
    private Border border;
    private Margin margin;
    private Margin padding;

    public Border getBorder() { return border; }
    public void setBorder(Border border) { this.border = border; }
    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public Margin getPadding() { return padding; }
    public void setPadding(Margin padding) { this.padding = padding; }
}
