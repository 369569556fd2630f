package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Constants of the profit-and-loss transfer scheme gl_transplprogram.
 */
public class TransPLConstant extends EndingProcessConstant {
	/**
	 * Public, unlike the private Entity of the other constant classes, so other code can name the
	 * scheme entity directly.
	 */
	public static final String Entity = "gl_transplprogram";

	/** the accounts whose balances are transferred out (several, entered as numbers) */
	public static final PropertyKey AcctTransFrom = new PropertyKey(Entity, "transacct");

	/** the account the balances are transferred into: this year's profit */
	public static final PropertyKey AcctTransIn = new PropertyKey(Entity, "yearprofitacct");

	@Override
	public String getEntityKey() {
		return Entity;
	}
}
