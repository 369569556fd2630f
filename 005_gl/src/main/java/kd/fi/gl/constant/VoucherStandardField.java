/*
 * Lists which voucher header and entry fields a voucher standardization scheme treats as tied to
 * the voucher and which it does not, as immutable sets, plus one selector string for loading
 * entries. Header sets use plain property names. NOREL_ENTRY_PROPS uses "entries."-prefixed paths
 * while ALL_ENTRY_PROPS uses bare entry names, so code comparing the two must add or strip the
 * prefix.
 */
package kd.fi.gl.constant;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * ImmutableSet.of drops repeats, so the second "auditdate", "modifytime", "bookeddate" and
 * "bizdate" in ALL_HEAD_PROPS add nothing, and iteration keeps first-occurrence order.
 * ALL_HEAD_PROPS and NOREL_HEAD_PROPS share no name, whereas isdap and biznumrecord appear in both
 * entry sets, once bare and once prefixed. VOUCHER_SELECT_ENTRIES_FIELDS starts with the header
 * "id" and also reads the ".value" of assgrp and descassgrp.
 */
public class VoucherStandardField {

    // 凭证标准化方案跟凭证相关字段（凭证档案）
    public static final Set<String> ALL_HEAD_PROPS = ImmutableSet.of("modifier", "modifytime",
            "period", "period.periodtype", "book", "booktype", "vouchertype", "isreverse",
            "bookeddate", "bizdate", "sourcetype", "sourcesys", "description", "vdescription",
            "creator", "submitter", "mainstatus", "suppstatus", "debitlocamount", "creditlocamount",
            "ischeck", "sourcebill", "sourcebilltype", "cashier", "sendnotice", "poster", "ispost",
            "posttime", "auditor", "auditdate", "errorstatus", "errormsg", "localcur",
            // 主界面字段
            // 状态
            "createtime", "auditdate", "modifytime", "bookeddate", "bizdate", "billstatus",
            // 附件
            "attachment");

    // 凭证标准化方案不跟凭证相关字段（凭证档案）
    public static final Set<String> NOREL_HEAD_PROPS = ImmutableSet.of("id", "billno",
            "canceller", "hasreverse", "org");



    // 凭证标准化方案跟凭证相关字段（分录）
    public static final String VOUCHER_SELECT_ENTRIES_FIELDS = "id,entries.seq,entries.edescription,"
            + "entries.account,entries.currency,entries.measureunit,"
            + "entries.creditori,entries.creditlocal,entries.debitori,entries.debitlocal,"
            + "entries.localrate,entries.expiredate,entries.biznumrecord,"
            + "entries.businessnum,entries.quantity,entries.assgrp,entries.assgrp.value,"
            + "entries.entrydc,entries.price,entries.maincfitem,entries.maincfassgrp,"
            + "entries.maincfamount,entries.suppcfitem,entries.suppcfamount,"
            + "entries.eorg,entries.eperiod,entries.descflexes,entries.descassgrp,entries.descassgrp.value";

    // 凭证标准化方案不跟凭证相关字段（分录）
    public static final Set<String> NOREL_ENTRY_PROPS = ImmutableSet.of(Voucher.E_K + ".id",
            // 预置分录
            Voucher.E_K + "." + Voucher.IS_DAP,
            // 业务流水号跟进记录
            Voucher.E_K + "." + Voucher.BUSINESSNUM_RECORD);

    // 凭证标准化方案跟凭证相关字段（分录）
    public static final Set<String> ALL_ENTRY_PROPS = ImmutableSet.of(
            // 主键
            "id",
            // 序号
            Voucher.SEQ,
            // 预置分录
            Voucher.IS_DAP,
            Voucher.COMASSIST1,
            Voucher.COMASSIST2,
            // 摘要
            Voucher.EDESC,
            // 科目
            "account",
            // 币别
            Voucher.CURRENCY,
            // 计量单位
            Voucher.MEASUREUNIT,
            // 原币与本币
            Voucher.CR_ORI, Voucher.CR_LOC, Voucher.DR_ORI, Voucher.DR_LOC, Voucher.RATE_L,
            // 到期日
            Voucher.EXPIREDATE,
            // 业务流水号跟进记录
            Voucher.BUSINESSNUM_RECORD,
            // 业务流水号
            Voucher.BUSINESSNUM,
            // 数量与核算维度
            Voucher.QTY, "assgrp",
            // 借贷方向
            Voucher.DC,
            // 单价
            Voucher.PRICE,
            // 主现金流量项目
            Voucher.MAINCF, Voucher.MAINCF_ASSGRP, Voucher.MAINCF_AMT,
            // 补充项目
            Voucher.SUPPCF, Voucher.SUPPCF_AMT,
            // ISV核算组织和核算期间
            Voucher.EORG, Voucher.EPERIOD
            );
}
