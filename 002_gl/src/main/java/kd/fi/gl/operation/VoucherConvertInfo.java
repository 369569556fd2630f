/*
 * Describes converting a voucher from a source book to a destination book. init wraps both books
 * in GLBook and compares their period type, exchange-rate table, base currency and organization
 * once. It then reads the rate-by-business-date flag from the conversion rule, and the getters
 * serve these cached answers. init must follow create, because until then every flag is false and
 * both books are null.
 */
package kd.fi.gl.operation;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.AccountUtils;

public class VoucherConvertInfo {
    // 源账簿
    private GLBook srcBook;
    // 目标账簿
    private GLBook destBook;

    // 是否相同核算期间
    private boolean samePeriodType;
    // 是否相同记账本位币
    private boolean sameLocCurrency;
    // 是否相同汇率表
    private boolean sameExrateTable;
    // 是否跨核算主体
    private boolean crossOrg;


    // 按业务日期取汇率
    private boolean rateByBizDate;

    public static VoucherConvertInfo create() {
        return new VoucherConvertInfo();
    }

    /**
     * Returns this so create().init(...) can be chained; the books are compared before the rule is
     * read.
     */
    public VoucherConvertInfo init(DynamicObject srcBook, DynamicObject destBook, DynamicObject convertRule) {
        // 记录源目标账簿
        this.setSrcBookAndDestBook(srcBook, destBook);

        initRuleRefInfo(convertRule);

        return this;
    }


    public GLBook getSrcBook() {
        return srcBook;
    }

    public GLBook getDestBook() {
        return destBook;
    }

    public boolean isSamePeriodType() {
        return samePeriodType;
    }

    public boolean isSameLocCurrency() {
        return sameLocCurrency;
    }


    private void setSrcBookAndDestBook(DynamicObject srcBook, DynamicObject destBook) {
        this.srcBook = new GLBook(srcBook);
        this.destBook = new GLBook(destBook);

        // IDs are compared by value, e.g. org IDs 100 and 200 give crossOrg true; the base
        // currency is compared through DynamicObject's own equals.
        samePeriodType = Objects.equals(this.srcBook.periodType, this.destBook.periodType);
        sameExrateTable = Objects.equals(this.srcBook.exRateTable, this.destBook.exRateTable);
        sameLocCurrency = Objects.equals(this.srcBook.locCurrency, this.destBook.locCurrency);
        crossOrg = !Objects.equals(this.srcBook.bookOrgId, this.destBook.bookOrgId);
    }

    // 存储协同规则上非账簿相关的信息
    protected void initRuleRefInfo(DynamicObject convertRule) {
        // convertRule must not be null; this method is protected so a subclass can read further
        // rule fields.
        rateByBizDate = convertRule.getBoolean("ratebybizdate");
    }


    // 本位币和汇率表都相同时无需重算本位币金额
    public boolean needCalcLocal() {
        boolean needCalc = true;
        // Both must match to skip recalculation; the same currency with a different rate table
        // still returns true.
        if (sameLocCurrency && sameExrateTable) {
            needCalc = false;
        }
        return needCalc;
    }


    public boolean isCrossOrg() {
        return crossOrg;
    }


    public boolean isRateByBizDate() {
        return rateByBizDate;
    }


    /**
     * Snapshot of the book fields read once in the constructor, which also builds the account
     * filter for the book's organization and account table so callers can reuse it.
     */
    public static class GLBook {
        private DynamicObject book;
        private Long bookId;
        private Long bookOrgId;
        private String booksTypeName;
        private Long periodType;
        private Long accTabId;
        private Long exRateTable;
        private DynamicObject locCurrency;

        private QFilter accBaseDataFilter;

        public GLBook(DynamicObject book) {
            this.book = book;
            bookId = book.getLong("id");
            bookOrgId = book.getLong("org.id");
            booksTypeName = book.getString("bookstype.name");
            periodType = book.getLong("periodtype.id");
            accTabId = book.getLong("accounttable.id");
            exRateTable = book.getLong("exratetable.id");
            locCurrency = book.getDynamicObject("basecurrency");

            accBaseDataFilter = AccountUtils.getAccountDataFilter(bookOrgId, accTabId);
        }

        public DynamicObject getBook() {
            return book;
        }

        public Long getBookId() {
            return bookId;
        }

        public Long getBookOrgId() {
            return bookOrgId;
        }

        public String getBooksTypeName() {
            return booksTypeName;
        }

        public Long getAccTabId() {
            return accTabId;
        }

        public Long getExRateTable() {
            return exRateTable;
        }

        public DynamicObject getLocCurrency() {
            return locCurrency;
        }

        public QFilter getAccBaseDataFilter() {
            return accBaseDataFilter;
        }
    }
}
