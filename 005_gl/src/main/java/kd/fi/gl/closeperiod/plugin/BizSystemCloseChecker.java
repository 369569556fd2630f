/*
 * Blocks closing a general ledger period while a business-system book linked to the ledger book is
 * still open for that period, and skips adjustment periods. execute finds the ledger book and the
 * period, then handles each linked business app in turn. For each app, RelatedBookGetterFactory
 * picks one of three getters, based on how the app registered its book entity, and the getter
 * returns the related books as BookVO values. One localized message is added per app that has a
 * book which has ended initialization and whose current period is not after the period being
 * closed. An empty message list means success.
 */
package kd.fi.gl.closeperiod.plugin;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.GLAccountBookService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.closeperiod.ClosePeriodUtils;

/**
 * @description 校验总账账簿关联的业务系统账簿在当前期间是否已结账（调整期间不校验）
 *
 */
public class BizSystemCloseChecker implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult checkResult = new CheckResult();
        // The subbiz app id carries the book type id and is parsed with Long.parseLong, so a
        // non-numeric value throws NumberFormatException.
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(context.getOrgId(),Long.parseLong(context.getSubBizAppId()));
        Long periodId = context.getPeriodId();
        // Only the isadjustperiod flag is loaded, and it is read from the cache.
        DynamicObject periodDyn = BusinessDataServiceHelper.
                loadSingleFromCache("bd_period", "isadjustperiod", new QFilter("id", "=", periodId).toArray());
        List<String> errorMsg = new ArrayList<>(5);
        // A missing book, a missing period or an adjustment period skips every check, so the
        // result is success.
        if (accountBook != null && periodDyn != null && !periodDyn.getBoolean("isadjustperiod")) {
            // Keys are business app numbers, and each value holds the ids of that app's books
            // linked to this ledger book.
            Map<String, List<Long>> bizBookMap = GLAccountBookService.queryAllBizAccountBook(accountBook.getId());
            for (Map.Entry<String, List<Long>> entry : bizBookMap.entrySet()) {
                List<Long> relatedIds = entry.getValue();
                // An app with no linked ids needs no registry lookup or book query.
                if (relatedIds.isEmpty()) {
                    continue;
                }
                String app = entry.getKey();
                BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(app);
                // The registry entry for the app decides how its linked ids are turned into BookVO
                // objects.
                IRelatedBookGetter relatedBookGetter = RelatedBookGetterFactory.getRelatedBookGetter(bookRegisterInfo);

                Map<Long, BookVO> relatedBooks = relatedBookGetter.getBooks(bookRegisterInfo, relatedIds);
                // Only the map's values are inspected below, so a null map simply means nothing is
                // checked for this app.
                if (relatedBooks == null) {
                    continue;
                }

                // 关联账簿中是否存在已结束初始化且当前期间不晚于结账期间的账簿
                boolean hasPeriods = relatedBooks.values().stream()
                        .anyMatch(x -> x != null && x.isEndInit() && ClosePeriodUtils.comparePeriod(x.getCurPeriodId(), periodId) <= 0);

                // One message per app is added, however many of its books match.
                if (hasPeriods) {
                    LocaleString name = EntityMetadataCache.getAppInfo(BizAppServiceHelp.getAppIdByAppNumber(app)).getName();
                    // Falls back to the app number when the app metadata has no name.
                    String appName = ((name == null) ? app : name.getLocaleValue());
                    errorMsg.add(String.format(
                            ResManager.loadKDString("总账账簿关联%1$s当前期间未结账。", "BizSystemCloseChecker_0", "fi-gl-common", new Object[0]),
                            appName));
                }
            }
        }
        // Success only when no app was flagged; a failure carries every flagged app's message.
        if (errorMsg.isEmpty()) {
            checkResult.setIsSuccess(true);
        } else {
            checkResult.setMessages(errorMsg);
            checkResult.setIsSuccess(false);
        }
        return checkResult;
    }


    /**
     * Strategy that turns the linked ids of one business app into BookVO objects; execute uses
     * only the values of the returned map.
     */
    private interface IRelatedBookGetter {
        Map<Long, BookVO> getBooks(BookRegisterInfo bookRegisterInfo, List<Long> relatedIds);
    }

    private static class RelatedBookGetterFactory {
        /**
         * Checked in order: with no book entity, books are read by org; with a book-type field, by
         * org and book type; otherwise by org alone with book type 0.
         */
        public static IRelatedBookGetter getRelatedBookGetter(BookRegisterInfo bookRegisterInfo) {
            if (StringUtils.isEmpty(bookRegisterInfo.getBookEntityId())) {
                return new RelatedOrgBookGetter();
            }
            if (StringUtils.isNotEmpty(bookRegisterInfo.getBookTypeFieldOnBookEntity())) {
                return new RelatedBookGetter();
            }
            return new RelatedBookWithOutBookTypeGetter();
        }
    }

    private static class RelatedOrgBookGetter implements IRelatedBookGetter {
        @Override
        public Map<Long, BookVO> getBooks(BookRegisterInfo bookRegisterInfo, List<Long> relatedIds) {
            // The linked ids go straight to the app's book DAO, with null as the third argument.
            Table<Long, Long, BookVO> bookTable = BookDAOFactory.getBookDAO(bookRegisterInfo.getBizApp()).query(bookRegisterInfo.getBizApp(), relatedIds, null);

            // Keyed by org id; when two books share an org, the merge function keeps the later
            // one, where plain toMap would throw IllegalStateException.
            return bookTable.values().stream().collect(Collectors.toMap(BookVO::getOrgId, x -> x, (o, n) -> n));
        }
    }

    private static class RelatedBookWithOutBookTypeGetter implements IRelatedBookGetter {
        @Override
        public Map<Long, BookVO> getBooks(BookRegisterInfo bookRegisterInfo, List<Long> relatedIds) {
            String orgProp = bookRegisterInfo.getOrgFieldOnBookEntity();
            // Only the org reference id of each linked book record is loaded.
            DynamicObject[] relatedBooks = BusinessDataServiceHelper.
                    load(bookRegisterInfo.getBookEntityId(), orgProp + ".id", new QFilter("id", "in", relatedIds).toArray());
            List<Long> orgIds = Arrays.stream(relatedBooks).map(x -> x.getLong(orgProp + ".id")).collect(Collectors.toList());

            Map<Long, BookVO> result = new HashMap<>(relatedBooks.length);
            // With no loaded records the DAO is never queried and an empty map is returned.
            if (CollectionUtils.isEmpty(orgIds)) {
                return result;
            }
            Table<Long, Long, BookVO> bookTable = BookDAOFactory.getBookDAO(bookRegisterInfo.getBizApp()).query(bookRegisterInfo.getBizApp(), orgIds, null);
            for (DynamicObject relatedBook : relatedBooks) {
                // The entity has no book-type field, so every lookup uses column 0L; records with
                // no matching book are dropped from the result.
                BookVO bookVO = bookTable.get(relatedBook.getLong(orgProp + ".id"), 0L);
                if (bookVO != null) {
                    // The result is keyed by the linked book record id, not the org id.
                    result.put(relatedBook.getLong("id"), bookVO);
                }
            }
            return result;
        }
    }

    private static class RelatedBookGetter implements IRelatedBookGetter {
        @Override
        public Map<Long, BookVO> getBooks(BookRegisterInfo bookRegisterInfo, List<Long> relatedIds) {
            String orgProp = bookRegisterInfo.getOrgFieldOnBookEntity();
            String bookTypeProp = bookRegisterInfo.getBookTypeFieldOnBookEntity();

            DynamicObject[] relatedBooks = BusinessDataServiceHelper.
                    load(bookRegisterInfo.getBookEntityId(), orgProp + ".id," + bookTypeProp + ".id", new QFilter("id", "in", relatedIds).toArray());
            List<Long> orgIds = Arrays.stream(relatedBooks).map(x -> x.getLong(orgProp + ".id")).collect(Collectors.toList());
            Map<Long, BookVO> result = new HashMap<>(relatedBooks.length);
            if (CollectionUtils.isEmpty(orgIds)) {
                return result;
            }
            // The DAO returns books for all the orgs, keyed by org id and book type id.
            Table<Long, Long, BookVO> bookTable = BookDAOFactory.getBookDAO(bookRegisterInfo.getBizApp()).query(bookRegisterInfo.getBizApp(), orgIds, null);
            for (DynamicObject relatedBook : relatedBooks) {
                // Uses both the org and the book type of the record, so two records with the same
                // org but different book types resolve to different books.
                BookVO bookVO = bookTable.get(relatedBook.getLong(orgProp + ".id"), relatedBook.getLong(bookTypeProp + ".id"));
                if (bookVO != null) {
                    result.put(relatedBook.getLong("id"), bookVO);
                }
            }
            return result;
        }
    }
}
