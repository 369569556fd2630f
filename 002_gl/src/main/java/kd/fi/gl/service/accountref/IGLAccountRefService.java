package kd.fi.gl.service.accountref;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 总账科目调整扩展处理: run for each book after its book version is enabled or disabled.
 */
public interface IGLAccountRefService {

    /**
     * Called once per book, with the date and account table reference of the version just enabled.
     */
    void enable(AccountBookInfo book, Date enableDate, AccountTableRef accountTableRef);

    void disable(AccountBookInfo book, Date disableDate, AccountTableRef accountTableRef);
}
