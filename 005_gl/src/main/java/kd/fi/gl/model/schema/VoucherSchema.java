/*
 * Describes the voucher entity as typed property handles. Header fields hang off the entity passed
 * to the constructor, line fields hang off the entries collection, and base-data references also
 * carry the schema of the record they point to. Callers use the shared instance bound to
 * "gl_voucher", while subclasses can bind the same handles to another entity id.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.model.schema.basedata.AccountSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.basedata.CurrencySchema;
import kd.fi.bd.model.schema.basedata.MeasureUnitSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.basedata.PeriodSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 凭证数据模型
 */
public class VoucherSchema extends BillSchema{
	/**
	 * Shared handle set for "gl_voucher"; every field is final, so this one instance serves all
	 * callers.
	 */
	public static final VoucherSchema instance = new VoucherSchema();
	
	public VoucherSchema() {
		super("gl_voucher");
	}

	/**
	 * Field initializers run after super(entityId), so entity is already set when the handles
	 * below are built against it.
	 */
	protected VoucherSchema(String entityId) {
		super(entityId);
	}

	//基础信息
	public final Prop bookedDate = new Prop(entity, "bookeddate");				//记账日期
	public final Prop bizDate = new Prop(entity, "bizdate");					//业务日期
	public final BaseDataProp<BookTypeSchema> bookType = new BaseDataProp<>(new BookTypeSchema(), entity, "booktype"); 		//账簿类型
	public final BaseDataProp<AccountBookSchema> book = new BaseDataProp<>(new AccountBookSchema(), entity, "book");			//账簿
	public final BaseDataProp<PeriodSchema> period = new BaseDataProp<>(new PeriodSchema(), entity, "period");				//期间
	public final BaseDataProp<OrgSchema> org = new BaseDataProp<>(new OrgSchema(), entity, "org");							//核算组织
	public final BaseDataProp<CurrencySchema> localCurrency = new BaseDataProp<>(new CurrencySchema(), entity, "localcur");	//本位币
	
	//分录信息
	public final ParentProp entry = new ParentProp(entity, "entries");
	public final Prop entryId = new Prop(entry, "id");
	public final Prop entrySeq = new Prop(entry, "seq");
	public final BaseDataProp<AccountSchema> account = new BaseDataProp<AccountSchema>(new AccountSchema(), entry, "account");
	public final BaseDataProp<CurrencySchema> currency = new BaseDataProp<CurrencySchema>(new CurrencySchema(), entry, "currency");
	public final BaseDataProp<MeasureUnitSchema> unit = new BaseDataProp<MeasureUnitSchema>(new MeasureUnitSchema(), entry, "measureunit");
	
	public final Prop creditLocal = new Prop(entry, "creditlocal");
	public final Prop debitLocal = new Prop(entry, "debitlocal");
	public final Prop exRate = new Prop(entry, "localrate");
	public final Prop debitOri = new Prop(entry, "debitori");
	public final Prop creditOri = new Prop(entry, "creditori");
	public final Prop dc = new Prop(entry, "entrydc");
	public final Prop qty = new Prop(entry, "quantity");
	public final Prop assgrp = new Prop(entry, "assgrp");
	public final Prop entryBizDate = new Prop(entry, "ebizdate");
	
}
