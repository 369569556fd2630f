// Stand-in for the platform type kd.bos.olap.metadata.StringMetadataBuilder: not the real platform, only what the general ledger calls.
package kd.bos.olap.metadata;

/** Reads every dimension member as text. */
public class StringMetadataBuilder {
    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    public Object build(String member) {
        return member;
    }
}
