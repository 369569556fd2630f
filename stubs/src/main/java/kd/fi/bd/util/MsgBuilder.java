// Stand-in for the platform type kd.fi.bd.util.MsgBuilder: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class MsgBuilder {
    private final int maxLength;
    private final StringBuilder builder = new StringBuilder();

    public MsgBuilder(int maxLength) {
        this.maxLength = maxLength;
    }

    public void appendMsg(String msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }
        int room = maxLength - builder.length();
        if (room <= 0) {
            return;
        }
        builder.append(msg.length() > room ? msg.substring(0, room) : msg);
    }

    public StringBuilder getBuilder() {
        return builder;
    }

    public void clear() {
        builder.setLength(0);
    }
}
