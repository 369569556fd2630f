package kd.fi.gl.formplugin.voucher.list.query;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;

/**
 * Queries only the primary keys of the list page that the builder asks for.
 */
public interface IPkQuery {
	/**
	 * The page bounds come from the builder's start and limit.
	 */
	DataSet query(QueryBuilder queryBuilder);
}
