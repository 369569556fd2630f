/*
 * Decides whether a business system may reverse its period close for an organisation and period,
 * by checking the general-ledger account books linked to it. The linked book ids come from one of
 * three getter strategies, chosen from how the business app is registered (`BookRegisterInfo`).
 * `existsClosedGLBook` then keeps only books whose close-status check item is enabled and whose
 * current period is past the requested one. It drops any book that has the requested period
 * reopened. The check fails if any book remains, and both `check` overloads end in that same
 * method.
 */
package kd.fi.gl.closeperiod;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.GLAccountBookService;
import kd.fi.gl.util.GLUtil;

public class GlCloseStateAntiCloseChecker implements IAntiCloseChecker {
    private static final String GL = "gl";
    private static final String BIZ_SYSTEM_CLOSE_STATUS = "BizSystemCloseStatus";

    /**
     * Shared stateless instance; the private constructor means callers must use this field.
     */
    public static final GlCloseStateAntiCloseChecker instance = new GlCloseStateAntiCloseChecker();

    private GlCloseStateAntiCloseChecker() {
    }

    @Override
    public boolean enable(String bizAppCode, String subBizAppCode, Long orgId) {
        // `bizAppCode` is ignored: the check item is always looked up under the fixed "gl" app
        // with the business-system close-status key, so the result depends only on the sub-app
        // code and organisation.
        return ClosePeriodUtils.getCheckItemEnable(GL, subBizAppCode, orgId, BIZ_SYSTEM_CLOSE_STATUS);
    }

    @Override
    public AnitCloseCheckResult check(String bizFormId, String bizAppId, String bookTypeField, long orgId,
        String bizBookType, long periodId) {
        AnitCloseCheckResult anitCloseCheckResult = new AnitCloseCheckResult();
        // The result starts as success and flips to failure only when a linked GL book blocks the
        // reversal, so a business app with no linked books always passes.
        anitCloseCheckResult.setSuccess(true);

        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizAppId);
        // An empty `bizBookType` becomes 0. A non-numeric one makes `Long.parseLong` throw a
        // `NumberFormatException` before any query runs.
        Set<Long> accountBookIds =
            GLAccountBookGetterFactory.getAccountBookGetter(bookRegisterInfo).getGLAccountBook(bookRegisterInfo, orgId,
                StringUtils.isEmpty(bizBookType) ? 0L : Long.parseLong(bizBookType));
        // The emptiness test comes first so that the `gl_accountbook` query and the open-period
        // lookups are skipped when nothing is linked.
        if (CollectionUtils.isNotEmpty(accountBookIds) && existsClosedGLBook(bizAppId, accountBookIds, periodId)) {
            anitCloseCheckResult.setResultMessage(ResManager.loadKDString("存在关联总账账簿当期已结账，业务系统不允许反结账。",
                "GlCloseStateAntiCloseChecker_0", "fi-gl-common", new Object[0]));
            anitCloseCheckResult.setSuccess(false);
        }
        return anitCloseCheckResult;
    }

    /**
     * 判断组织帐簿账期是否可以反结账，如果账簿支持期间重开，可以反结账
     * 
     * @param bizAppId 业务应用ID
     * @param book 账簿
     * @param periodId 账期
     * @return 布尔
     */
    public boolean check(String bizAppId, BookVO book, long periodId) {
        // Same rule as the form-level check, but organisation and book type come from the
        // `BookVO`. It returns a plain boolean where true means the reversal is allowed.
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizAppId);
        Set<Long> accountBookIds =
            GLAccountBookGetterFactory.getAccountBookGetter(bookRegisterInfo).getGLAccountBook(bookRegisterInfo,
                book.getOrgId(), book.getBookTypeId());
        if (CollectionUtils.isNotEmpty(accountBookIds)) {
            return !existsClosedGLBook(bizAppId, accountBookIds, periodId);
        }
        return true;
    }

    /**
     * 账期是否开启总账结账控制，排除在打开期间的总账账簿
     * 
     * @param appNumber 业务应用编码
     * @param accountBookIds 账簿id
     * @param periodId 账期
     * @return 布尔
     */
    protected boolean existsClosedGLBook(String appNumber, Set<Long> accountBookIds, long periodId) {
        // Only org, book-type and current-period ids are loaded, which is all the two filters and
        // the open-period lookup below need.
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook",
            "org.id, bookstype.id, curperiod.id", new QFilter("id", "in", accountBookIds).toArray());
        // The first filter passes the GL book's book-type id as the sub-app code, so the check
        // item is evaluated per book type and organisation. The second keeps books whose current
        // period compares greater than `periodId`, meaning the ledger has already closed that
        // period and moved on.
        List<DynamicObject> closedGLBooks = books.stream()
            .filter(x -> enable(appNumber, String.valueOf(x.getLong("bookstype.id")), x.getLong("org.id")))
            .filter(x -> ClosePeriodUtils.comparePeriod(x.getLong("curperiod.id"), periodId) > 0)
            .collect(Collectors.toList());

        // An explicit iterator is used so books can be removed while walking the list.
        Iterator<DynamicObject> iterator = closedGLBooks.iterator();
        while (iterator.hasNext()) {
            DynamicObject book = iterator.next();
            List<Long> openPeriodIds = GLUtil.getOpenPeriod(book.getLong("org.id"), book.getLong("bookstype.id"));
            // A book counts as reopened for `periodId` only when one of its open periods compares
            // equal to it. Such a book is dropped, so reopening a period in the ledger lets the
            // business system reverse its close.
            if (!openPeriodIds.isEmpty()
                && openPeriodIds.stream().anyMatch(x -> ClosePeriodUtils.comparePeriod(x, periodId) == 0)) {
                iterator.remove();
            }
        }

        return !closedGLBooks.isEmpty();
    }

    /**
     * Selection order matters: with no book entity registered, books are found by organisation
     * alone. With a book entity but no book-type field, the business book is matched by
     * organisation only. Otherwise organisation and book type must both match.
     */
    protected static class GLAccountBookGetterFactory {
        public static IGLAccountBookGetter getAccountBookGetter(BookRegisterInfo bookRegisterInfo) {
            if (StringUtils.isEmpty(bookRegisterInfo.getBookEntityId())) {
                return new GetAccountBookByBizOrg();
            }
            if (StringUtils.isEmpty(bookRegisterInfo.getBookTypeFieldOnBookEntity())) {
                return new GetAccountBookByBizBookWithoutBookType();
            }
            return new GetAccountBookByBizBook();
        }
    }

    private static class GetAccountBookByBizOrg implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // Passes 0 as the business-book id and the business org id, so the GL lookup is by
            // organisation only; `bizBookTypeId` is not used here.
            return GLAccountBookService.queryGlAccountBook(
                BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), 0L, bizOrgId);
        }
    }

    private static class GetAccountBookByBizBookWithoutBookType implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // Loads one business book by the registered organisation field. When none is found, an
            // empty set is returned, which both `check` methods treat as allowed.
            DynamicObject bizBook = BusinessDataServiceHelper.loadSingle(bookRegisterInfo.getBookEntityId(), "id",
                new QFilter(bookRegisterInfo.getOrgFieldOnBookEntity(), "=", bizOrgId).toArray());
            if (bizBook == null) {
                return Collections.emptySet();
            }

            // Here the business book's primary key drives the lookup and 0 is passed for the
            // organisation.
            return GLAccountBookService.queryGlAccountBook(
                BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), (Long)bizBook.getPkValue(), 0L);
        }
    }

    protected static class GetAccountBookByBizBook implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // Same as the organisation-only variant, but the filter also requires the registered
            // book-type field to equal `bizBookTypeId`.
            DynamicObject bizBook = BusinessDataServiceHelper.loadSingle(bookRegisterInfo.getBookEntityId(), "id",
                new QFilter(bookRegisterInfo.getOrgFieldOnBookEntity(), "=", bizOrgId)
                    .and(bookRegisterInfo.getBookTypeFieldOnBookEntity(), "=", bizBookTypeId).toArray());
            if (bizBook == null) {
                return Collections.emptySet();
            }

            return GLAccountBookService.queryGlAccountBook(
                BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), (Long)bizBook.getPkValue(), 0L);
        }
    }

    private interface IGLAccountBookGetter {
        Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId);
    }
}
