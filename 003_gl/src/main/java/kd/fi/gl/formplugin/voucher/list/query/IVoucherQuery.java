package kd.fi.gl.formplugin.voucher.list.query;

import kd.bos.entity.list.IQuery;

/**
 * A voucher list query that first reads the page's primary keys and then the rows of those keys.
 */
public interface IVoucherQuery extends IQuery {
	/**
	 * Reads the primary keys of the page before the rows of those keys.
	 */
	IPkQuery getPkQuery();
}
