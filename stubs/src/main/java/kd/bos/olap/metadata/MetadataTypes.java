// Stand-in for the platform type kd.bos.olap.metadata.MetadataTypes: not the real platform, only what the general ledger calls.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube, Dimension, Measure, Member, SimpleMember, Partition, Tag
}
