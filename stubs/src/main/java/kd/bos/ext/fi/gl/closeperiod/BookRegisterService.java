// Stand-in for the platform type kd.bos.ext.fi.gl.closeperiod.BookRegisterService: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.closeperiod;

public class BookRegisterService {
}
