// Stand-in for the platform type kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum: not the real platform, only what the general ledger calls.
package kd.fi.bd.indexing.constant;

public enum CDCRecOperationTypeEnum {
    New, Update, Delete
}
