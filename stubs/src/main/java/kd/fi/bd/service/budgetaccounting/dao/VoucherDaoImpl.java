// Stand-in for the platform type kd.fi.bd.service.budgetaccounting.dao.VoucherDaoImpl: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.budgetaccounting.dao;

public class VoucherDaoImpl {
}
