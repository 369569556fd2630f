// Stand-in for the platform type kd.bos.basedataref.BaseDataCheckRefrenceResult: not the real platform, only what the general ledger calls.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult implements java.io.Serializable {
    private boolean refence;
    private BaseDataRefenceKey refenceKey;

    public boolean isRefence() { return refence; }
    public void setRefence(boolean refence) { this.refence = refence; }
    public BaseDataRefenceKey getRefenceKey() { return refenceKey; }
    public void setRefenceKey(BaseDataRefenceKey refenceKey) { this.refenceKey = refenceKey; }
}
