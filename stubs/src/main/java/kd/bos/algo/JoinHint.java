// Stand-in for the platform type kd.bos.algo.JoinHint: not the real platform, only what the general ledger calls.
package kd.bos.algo;

public class JoinHint {
    public static JoinHint getDefault() {
        return new JoinHint();
    }
}
