// Stand-in for the platform type kd.bos.metadata.dao.MetaCategory: not the real platform, only what the general ledger calls.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity, App, Print
}
