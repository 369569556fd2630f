// Stand-in for the platform type kd.fi.bd.business.service.GLAccountBookService: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.service;

public class GLAccountBookService {
}
