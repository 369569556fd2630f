// Stand-in for the platform type kd.fi.bd.business.dao.BaseDataCommonDAO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.dao;

public class BaseDataCommonDAO {
}
