package kd.fi.gl.accountref.transferbal;

/**
 * 科目引用余额数据转移
 */
public interface IAccountRefBalTransfer {

    /**
     * 执行余额数据转移
     */
    void transBal();

    /**
     * 回滚上次的数据
     */
    void unTransBal();

    /**
     * 执行余额数据转移，不加余额锁
     */
    void transBalWithoutBalLock();

}
