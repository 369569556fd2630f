/*
 * Describes the columns of a write-off dataset. Each constant pairs a column name with its
 * DataType and, where one exists, a getter that reads the column's value from a ReciprocalRecord.
 * setField builds a Field of a constant's type under any name, and getValueByName looks a constant
 * up by its column name.
 */
package kd.fi.gl.enums.writeoff;

import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.reciprocal.ReciprocalRecord;

public enum WriteOffField {
	
	ID("id", DataType.LongType, ReciprocalRecord::getId),
    ORG("orgname", DataType.LongType, ReciprocalRecord::getOrg),
    BOOKTYPE("booktype", DataType.LongType, ReciprocalRecord::getBookType),
	ACCOUNT("accountid", DataType.LongType, ReciprocalRecord::getAccount),
	ASSGRP("assgrp", DataType.LongType, ReciprocalRecord::getAssgrp),
	ASSGRPVALUE("assval", DataType.StringType, ReciprocalRecord::getAssgrpValStr),
    /**
     * CURRENCYID has no getter; the record's currencies are read through CURRENCYFOR and
     * CURRENCYLOCAL.
     */
    CURRENCYID("currencyid", DataType.LongType, null),
	CURRENCYFOR("currencyfor", DataType.LongType, ReciprocalRecord::getCurrency),
    CURRENCYLOCAL("currencylocal", DataType.LongType, ReciprocalRecord::getLocalCurrency),
	AMOUNTBAL("amountbal", DataType.BigDecimalType, ReciprocalRecord::getAmountBal),
    AMOUNTBALFOR("amountbalfor", DataType.BigDecimalType, ReciprocalRecord::getAmountBalFor),	
	BIZDATE("bizDate", DataType.DateType, ReciprocalRecord::getBizDate),
    EXPIREDATE("expiredate", DataType.DateType, ReciprocalRecord::getExpireDate),
	VOUCHERID("voucherid", DataType.LongType, ReciprocalRecord::getVoucherId),
	DESCRIPTION("description", DataType.StringType, ReciprocalRecord::getDescription),
	BIZNUM("biznum", DataType.StringType, ReciprocalRecord::getBizNum),
	BOOKEDDATE("bookeddate", DataType.DateType, ReciprocalRecord::getBookeddate),
	FORWRITEOFFDATE(UnAcccurrent.FORWRITEOFFDATE, DataType.DateType, null),
	LOCALWRITEOFFDATE(UnAcccurrent.LOCALWRITEOFFDATE, DataType.DateType, null),
	ASSGRPITEM("assgrpitem", DataType.LongType, null),
    /**
     * The overdue, undue and balance total columns from here through LOCALBALTOTAL have no record
     * getter, so getFunction returns null for each of them.
     */
    OVERDUETOTAL("overduetotal", DataType.BigDecimalType, null),
    OVERDUETOTALLOCAL("overduetotallocal", DataType.BigDecimalType, null),
    OVERDUE("overdue", DataType.BigDecimalType, null),
    UNDUETOTAL("unduetotal", DataType.BigDecimalType, null),
    UNDUETOTALLOCAL("unduetotallocal", DataType.BigDecimalType, null),
    UNDUE("undue", DataType.BigDecimalType, null),
    BALTOTAL("baltotal", DataType.BigDecimalType, null),
    LOCALBALTOTAL("localbaltotal", DataType.BigDecimalType, null),
	/**
	 * The empty field name here names no column; a column of this type gets its own name through setField.
	 */
	UDE_EXT("", DataType.BigDecimalType, null),
	LONGTYPE_EXT("longtype", DataType.LongType, null),
	BIGDECIMALTYPE_EXT("bigdecimaltype", DataType.BigDecimalType, null);
	
    private final String filed;
    private DataType type;
    private Function<ReciprocalRecord, Object> function;
    WriteOffField(String filed, DataType type, Function<ReciprocalRecord, Object> function) {
    	this.filed = filed;
    	this.type = type;
    	this.function = function;
    }
    public String getFiled() {
    	return this.filed;
    }
    /**
     * A column of this constant's type under the given name; the constant is shared by every user in
     * the JVM, so its own field name stays as it is.
     */
    public Field setField(String field) {
    	return new Field(field, this.type);
    }
    public DataType getType() {
    	return this.type;
    }
    /**
     * This returns null for constants declared without a getter, so callers must check it before
     * applying it to a ReciprocalRecord.
     */
    public Function<ReciprocalRecord, Object> getFunction() {
    	return this.function;
    }
    /**
     * Returns the first constant whose field name equals the argument, or null if none does.
     */
    public static WriteOffField getValueByName(String valueName) {
    	// This is a linear scan over values(). For example, an empty string returns UDE_EXT, while
    	// null matches no name and returns null.
    	for (WriteOffField valueByName : WriteOffField.values()) {
    		if (valueByName.getFiled().equals(valueName)) {
    			return valueByName;
    		}
    	}
    	return null;
    }
}
