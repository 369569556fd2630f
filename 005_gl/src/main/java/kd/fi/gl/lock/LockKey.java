package kd.fi.gl.lock;

/**
 * The names are part of the lock paths and the transaction row ids, so renaming one changes the
 * keys in use.
 */
public enum LockKey {

  BalanceCal,//余额计算
  CashflowCal,//现金流计算
  ClosePeriod,//关闭会计期间
  Reciprocal,//结账/反结账互抵冲销
  SynVoucher,//资产负债表生成凭证
  CurrentAcctEndInit, // 往来期末结账
  UnAcccurrentCal,  //未达账计算
}
