/*
 * Gathers, as static PropertyKey constants, the field names used to read or query an exchange-rate
 * adjustment scheme. Each is built from the entity key and, for entry fields, an entry key.
 * Sub-entry fields are keyed by SubEntry_Assgrp alone, while Entity_Entry_AdjustAssgrp names the
 * sub-entry collection as a field of the account entry. Entity_MasterID is built on the account
 * view entity bd_accountview, not on this scheme.
 */
package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the exchange-rate adjustment scheme gl_adjustexchangerate: the head, the account
 * entry (accountentry) and the account entry's dimension sub-entry (assgrpentry).
 */
public class AdjustExchangeRateConstant extends EndingProcessConstant {

    /**
     * Plain string keys, reused as the first arguments of the PropertyKey constants below.
     */
    public static final String Entity = "gl_adjustexchangerate";
    public static final String Entry_Account = "accountentry";
    public static final String SubEntry_Assgrp = "assgrpentry";

    /**
     * Head fields pass the entity and the field; entry fields also pass the entry key in between.
     */
    public static final PropertyKey Entity_ID = new PropertyKey(Entity, "id");
    public static final PropertyKey Entity_Org = new PropertyKey(Entity, "org");
    public static final PropertyKey Entity_AccountBookType = new PropertyKey(Entity, "bookstype");
    public static final PropertyKey Entity_BillNo = new PropertyKey(Entity, "billno");
    /** 调汇币种：1 全部币种，2 指定币种 */
    public static final PropertyKey Entity_AdjustCurrencyType = new PropertyKey(Entity, "setcuruencygroup");
    /** 指定的调汇币种（多选基础资料） */
    public static final PropertyKey Entity_AdjustCurrency = new PropertyKey(Entity, "currencys");
    /** 调汇科目：1 全部科目，2 指定科目 */
    public static final PropertyKey Entity_AdjustAccountType = new PropertyKey(Entity, "setaccountgroup");
    /** 汇兑损益科目 */
    public static final PropertyKey ENTITY_PL_ACCOUNT = new PropertyKey(Entity, "placcountid");
    /** 指定科目分录的科目 */
    public static final PropertyKey Entry_AdjustAccount = new PropertyKey(Entity, Entry_Account, "accountid");
    /** 指定科目分录的维度子分录 */
    public static final PropertyKey Entity_Entry_AdjustAssgrp = new PropertyKey(Entity, Entry_Account, SubEntry_Assgrp);
    /** 维度类型 */
    public static final PropertyKey Entity_AssgrpType = new PropertyKey(Entity, SubEntry_Assgrp, "fieldname");
    /** 基础资料类维度的取值（多选） */
    public static final PropertyKey Entity_BaseDataAssgrpValue = new PropertyKey(Entity, SubEntry_Assgrp, "value");
    /** 手工录入类维度的取值 */
    public static final PropertyKey Entity_HomeMadeValue = new PropertyKey(Entity, SubEntry_Assgrp, "txtval");
    /** 基础资料的主数据id */
    public static final PropertyKey Entity_MasterID = new PropertyKey("bd_accountview", "masterid");

    /**
     * Reports gl_adjustexchangerate as the entity these keys belong to.
     */
    @Override
    public String getEntityKey() {
        return Entity;
    }
}
