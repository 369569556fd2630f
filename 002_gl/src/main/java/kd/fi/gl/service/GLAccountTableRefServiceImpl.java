/*
 * Carries out the general ledger's side of enabling or disabling an account-table adjustment for
 * one company, as an IAccountTableRefService. enable and disable each choose the company's books
 * first. Then, book by book, they switch that book's AccountBookVersion and pass the same book,
 * date and reference to each service in GL_SERVICE. When the old and new account-table ids are
 * equal, the books are every gl_accountbook of the company that uses that table, and the check
 * methods return an empty CheckResult. Otherwise GLAccountRefUtil both selects the eligible books
 * and produces the check result.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.bookversion.AccountBookVersion;
import kd.fi.gl.accountref.utils.GLAccountRefUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.service.accountref.IGLAccountRefService;
import kd.fi.gl.util.QFBuilder;

/**
 * AccountTableRefService GL company handle
 */
public class GLAccountTableRefServiceImpl implements IAccountTableRefService {

    /**
     * Services are invoked per book after that book's version change, in list order. Because the
     * list is static, every instance uses the same one.
     */
    private static List<IGLAccountRefService> GL_SERVICE = new ArrayList<>();

    // 科目调整启用
    @Override
    public void enable(long companyId, Date enableDate, AccountTableRef accountTableRef) {
        // Both arguments are required: a null date or reference throws GLException before any book
        // is read.
        if (Objects.isNull(enableDate)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("参数启用日期不存在。", "GLAccountTableRefServiceImpl_0", "fi-gl-mservice", new Object[0]));
        }
        if (Objects.isNull(accountTableRef)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("参数科目对照关系不存在。", "GLAccountTableRefServiceImpl_1", "fi-gl-mservice", new Object[0]));
        }

        final List<AccountBookInfo> books;
        // Equal ids mean the table itself is unchanged, so the books are found directly without
        // the eligibility check.
        if (accountTableRef.getNewAccountTableId() == accountTableRef.getOldAccountTableId()) {
            books = getBooks(companyId, accountTableRef.getOldAccountTableId());
        } else {
            // 获取可启用科目调整的帐簿，并进行检查
            GLAccountRefUtil.AccountBookCheckResult enableableAccountBook = GLAccountRefUtil.getEnableableAccountBook(companyId, enableDate, accountTableRef);
            // Only the book list of the result is used here; its CheckResult is what enableCheck
            // returns for the same arguments.
            books = enableableAccountBook.getBooks();
        }
        for (AccountBookInfo book : books) {
            AccountBookVersion accountBookVersion = new AccountBookVersion(book, enableDate, accountTableRef);
            // Books are handled one at a time in the returned order. For each book, its version is
            // enabled before any GL_SERVICE entry runs.
            accountBookVersion.enable();
            for (IGLAccountRefService accountRefService : GL_SERVICE) {
                accountRefService.enable(book, enableDate, accountTableRef);
            }
        }
    }

    // 科目调整启用检查
    @Override
    public CheckResult enableCheck(long companyId, Date enableDate, AccountTableRef accountTableRef) {
        if (Objects.isNull(enableDate)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("参数启用日期不存在。", "GLAccountTableRefServiceImpl_0", "fi-gl-mservice", new Object[0]));
        }
        if (Objects.isNull(accountTableRef)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("参数科目对照关系不存在。", "GLAccountTableRefServiceImpl_1", "fi-gl-mservice", new Object[0]));
        }
        if (accountTableRef.getOldAccountTableId() == accountTableRef.getNewAccountTableId()) {
            // With equal table ids there is nothing to check, so an empty CheckResult is returned.
            return new CheckResult();
        }

        // 获取可启用科目调整的帐簿，并进行检查
        GLAccountRefUtil.AccountBookCheckResult enableableAccountBook = GLAccountRefUtil.getEnableableAccountBook(companyId, enableDate, accountTableRef);
        return enableableAccountBook.getCheckResult();
    }

    // 科目调整反启用
    @Override
    public void disable(long companyId, Date disableDate, AccountTableRef accountTableRef) {
        // Disabling mirrors enable, with its own message for a missing date.
        if (Objects.isNull(disableDate)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("参数反启用日期不存在。", "GLAccountTableRefServiceImpl_2", "fi-gl-mservice", new Object[0]));
        }
        if (Objects.isNull(accountTableRef)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("参数科目对照关系不存在。", "GLAccountTableRefServiceImpl_1", "fi-gl-mservice", new Object[0]));
        }

        final List<AccountBookInfo> books;
        if (accountTableRef.getNewAccountTableId() == accountTableRef.getOldAccountTableId()) {
            books = getBooks(companyId, accountTableRef.getOldAccountTableId());
        } else {

            // 获取可反启用科目调整的帐簿，并进行检查
            GLAccountRefUtil.AccountBookCheckResult enableableAccountBook = GLAccountRefUtil.getDisableableAccountBook(companyId, disableDate, accountTableRef);
            // Despite the variable name, this result comes from getDisableableAccountBook.
            books = enableableAccountBook.getBooks();
        }
        for (AccountBookInfo book : books) {
            AccountBookVersion accountBookVersion = new AccountBookVersion(book, disableDate, accountTableRef);
            // For each book, its version is disabled before the GL_SERVICE entries are told.
            accountBookVersion.disable();
            for (IGLAccountRefService accountRefService : GL_SERVICE) {
                accountRefService.disable(book, disableDate, accountTableRef);
            }
        }
    }

    @Override
    public CheckResult disableCheck(long companyId, Date disableDate, AccountTableRef accountTableRef) {
        if (Objects.isNull(disableDate)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("参数反启用日期不存在。", "GLAccountTableRefServiceImpl_2", "fi-gl-mservice", new Object[0]));
        }
        if (Objects.isNull(accountTableRef)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("参数科目对照关系不存在。", "GLAccountTableRefServiceImpl_1", "fi-gl-mservice", new Object[0]));
        }
        if (accountTableRef.getOldAccountTableId() == accountTableRef.getNewAccountTableId()) {
            // Equal table ids need no check here either.
            return new CheckResult();
        }

        // 获取可反启用科目调整的帐簿，并进行检查
        GLAccountRefUtil.AccountBookCheckResult enableableAccountBook = GLAccountRefUtil.getDisableableAccountBook(companyId, disableDate, accountTableRef);
        return enableableAccountBook.getCheckResult();
    }

    /**
     * Returns one AccountBookInfo per gl_accountbook whose org is companyId and whose accounttable
     * is acctTableId, unordered, with -1 as the limit. When nothing matches it returns an empty
     * list, so the callers' loops do nothing.
     */
    private static List<AccountBookInfo> getBooks(long companyId, long acctTableId) {
        QFBuilder qfBuilder = new QFBuilder("org", QCP.equals, companyId);
        qfBuilder.add("accounttable", QCP.equals, acctTableId);

        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", qfBuilder.toArray(), null, -1);
        List<AccountBookInfo> result = new ArrayList<>(primaryKeys.size());
        for (Object pk : primaryKeys) {
            // The key goes through its string form so it parses to a long whatever numeric type it
            // comes back as.
            result.add(new AccountBookInfo(Long.parseLong(pk.toString())));
        }
        return result;
    }
}
