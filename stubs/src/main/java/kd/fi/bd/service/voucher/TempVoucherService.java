// Stand-in for the platform type kd.fi.bd.service.voucher.TempVoucherService: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.voucher;

public class TempVoucherService {
}
