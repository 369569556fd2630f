package kd.fi.gl.finalprocess.service.impl;

import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.util.QFBuilder;

/**
 * 自动转账方案服务: the accounts an auto-transfer scheme may use, in the account table version of
 * the book's current period.
 */
public class AutoTransService extends AbstractEndingProcessingService {

    private final AutoTransScheme scheme;

    public AutoTransService(AutoTransScheme scheme) {
        this.scheme = scheme;
    }

    public AutoTransScheme getScheme() {
        return scheme;
    }

    @Override
    protected AccountBookInfo getAccountBookInfo() {
        return scheme.getAccountBookInfo();
    }

    @Override
    protected long getCurPeriodId() {
        return scheme.getCurPeriodId();
    }

    /**
     * Keeps parent accounts as well as leaves.
     */
    public QFBuilder getAccountFilterInVersion(QFilter customFilter) {
        return getAccountFilterInVersion(customFilter, false);
    }

    /**
     * Accounts of the table version in force, valid at the end of the current period and usable by
     * the scheme's org, plus the custom filter.
     *
     * @param onlyLeaf whether only leaf accounts are kept
     */
    public QFBuilder getAccountFilterInVersion(QFilter customFilter, boolean onlyLeaf) {
        QFBuilder builder = new QFBuilder();
        // The table and validity filters come first; the org, leaf and custom filters only narrow
        // them.
        getAccountVersionFilters().forEach(builder::add);
        // The org is the scheme's own, whereas getAvailableAccountIDSet uses the book's org.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", scheme.getOrgId());
        if (Objects.nonNull(orgFilter)) {
            builder.add(orgFilter);
        }
        if (onlyLeaf) {
            builder.add("isleaf", "=", Boolean.TRUE);
        }
        // A null custom filter adds nothing.
        if (Objects.nonNull(customFilter)) {
            builder.add(customFilter);
        }
        return builder;
    }
}
