// Stand-in for the platform type kd.bos.ext.fi.gl.dao.BookDAOFactory: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.dao;

public class BookDAOFactory {
}
