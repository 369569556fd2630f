/*
 * Sources of quantity values in automatic transfer, coded -1 to 4 and parsed from text by
 * valueOfHash.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * auto trans function type.
 *
 */
public enum AutoTransQtyTypeEnum {
	/**
	 * unset
	 */
	noneValue(-1),
	/**
	 * 取固定值
	 */
	fixValue(0),
	/**
	 * 按公式取值
	 */
	formula(1),
	/**
	 * 按科目;核算项目维度取值
	 */
	account(2),
	/**
	 * 按excel表取值
	 */
      excel(3),
      report(4);

	private final int value;

	AutoTransQtyTypeEnum(int def) {
		this.value= def;
	}

	/**
	 * Goes by declaration order, not by value: true only for formula, account, excel and report,
	 * and only when number is non-empty; number is not read otherwise.
	 */
	public boolean haveSet(String number) {
		return !StringUtils.isEmpty(number) && this.compareTo(fixValue)>0;
	}


	/**
	 * Empty input gives noneValue, as does an unmatched number such as "7"; non-numeric text such
	 * as "a" throws NumberFormatException.
	 */
	public static AutoTransQtyTypeEnum valueOfHash(String number) {
		if (StringUtils.isEmpty(number))
			return noneValue;
		switch (Integer.parseInt(number)) {
			case 0:
				return fixValue;
			case 1:
				return formula;
			case 2:
				return account;
			case 3:
				return excel;
			case 4:
				return report;
		}
		return noneValue;
	}

	/**
	 * Compares the codes; null gives false.
	 */
	public boolean valueEquals(AutoTransQtyTypeEnum item) {
		if (item == null) {
			return false;
		}
		return this.value == item.value;
	}
}
