/*
 * Turns a voucher filter on the account dimension into a balance filter on account master ids.
 * getBalDimFilter ignores the context and passes the filter to convertAcctF, which runs one query
 * against bd_accountview. isExtFilter decides whether this extra account filter is needed at all.
 */
package kd.fi.gl.voucher.dimquery.vdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.fi.gl.vo.SimpleFilter;

/**
 * <p>凭证科目维度多版本查询语句转换服务</p>
 */
public class AccountVDF extends VchDimFilterService {
    public static final String VCH_ACCT_MID_DIM = "entries.account.masterid";

    protected AccountVDF(){
        // Passes the same field path as VCH_ACCT_MID_DIM.
        super("entries.account.masterid");
    }

    @Override
    public boolean isExtFilter(List<String> vchQueryDims) {
        // 查询维度没科目才需要外扩科目过滤
        return !vchQueryDims.contains(VCH_ACCT_MID_DIM);
    }

    @Override
    public Optional<QFilter> getBalDimFilter(VDFContext context, SimpleFilter oriVchFilter) {
        return Optional.of(convertAcctF(oriVchFilter));
    }

    private static QFilter convertAcctF(SimpleFilter vchAcctF) {
        // Reuses the voucher filter's operator and value on bd_accountview ids. For example, id in
        // [11, 12], where both rows carry masterid 5, reads [5] and yields account in [5].
        QFilter idF = new QFilter("id", vchAcctF.getCP(), vchAcctF.getValue());
        List<Long> mIds = new ArrayList<>(128);
        DataSet ds = ORM.create().queryDataSet("AccountVDF#convertAcctF", "bd_accountview", "masterid", idF.toArray(), null, -1, WithDistinctable.get());
        // The finally block closes the dataset even when reading a row throws.
        try {
            ds.forEach(r -> mIds.add(r.getLong(0)));
        } finally {
            ds.close();
        }
        return new QFilter("account", "in", mIds);
    }
}
