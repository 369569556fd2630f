/*
 * Base for aging results: holds the query settings, the column layout and a data-set builder, and
 * turns the collected rows into a DataSet. Subclasses supply buildRowMeta, append rows in add and
 * return the finished set from getAgingResult, calling initialize themselves once their own fields
 * are set. joinAssgrp, shared by both result kinds, relies on the assgrp ids that the subclasses
 * gather during add.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct.result;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;

public abstract class AgingResult {

    protected DataSetBuilder dsBuilder;

    protected RowMeta rowMeta;

    protected List<AccountFlexVO> acctFlexVOs;

    protected long accountTableId;

    protected Date expiredate;

    protected boolean showByExpireDate;

    protected boolean isSynCurrency;

    /**
     * Filled by the subclasses' add methods; joinAssgrp reads it to decide whether a lookup is
     * needed and which ids to query.
     */
    protected Set<Long> assgrpIds = new HashSet<>(64);

    public AgingResult(Long accountTableId, List<AccountFlexVO> accountFlexVOS) {
        this(accountTableId, accountFlexVOS, false, null, false);
    }

    public AgingResult(Long accountTableId, List<AccountFlexVO> accountFlexVOS,
                       boolean showByExpireDate, Date expiredate, boolean isSynCurrency) {
        this.accountTableId = accountTableId;
        // A null flex list becomes an empty one, so joinAssgrp then adds no flex columns.
        this.acctFlexVOs = Objects.isNull(accountFlexVOS) ? new ArrayList<>(0) : accountFlexVOS;
        this.expiredate = expiredate;
        this.showByExpireDate = showByExpireDate;
        // expiredate is required only when aging by expire date; a null value then fails with the
        // localized message.
        if (this.showByExpireDate) {
            Preconditions.checkNotNull(expiredate, ResManager.loadKDString("“到期日”不能为空。",
                    "AgingResult_0", "fi-gl-common", new Object[0]));
            this.expiredate = expiredate;
        }
        this.isSynCurrency = isSynCurrency;
    }

    /**
     * Not called from the base constructor, because buildRowMeta may read subclass fields, such as
     * the summary's range list, that are assigned only after super returns.
     */
    protected final void initialize() {
        this.rowMeta = buildRowMeta();
        this.dsBuilder = RcpWriteOffUtils.dataSetBuilder(rowMeta);
    }

    protected DataSet joinAssgrp(DataSet dataSet) {
        // Starts as the incoming columns and grows by one per joined flex field, so each select
        // keeps every column added so far.
        List<String> fieldNames = Arrays.stream(dataSet.getRowMeta().getFieldNames()).collect(Collectors.toList());
        if (Objects.nonNull(assgrpIds) && assgrpIds.size() > 0) {
            // Ids are queried in IN lists of at most 1999 each, and the batch results are combined
            // into one set of fid, fflexfield and fvalue.
            DataSet assgrpDs = BatchProcessUtil.batchQueryDataSet(1999, assgrpIds, batchIds -> {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid,fflexfield,fvalue from t_gl_assist_bd where ");
                sql.appendIn(" fid  ", batchIds.toArray());
                return DB.queryDataSet("assistAccCurrent", DBRoute.of("fi"), sql);
            });
            try {
                for (AccountFlexVO acctFlexVO : acctFlexVOs) {
                    // Each flex field filters its own copy of the lookup rows, then a left join on
                    // assgrp = fid adds a column named after the flex field that holds fvalue;
                    // unmatched rows get null there. With two flex fields, the result gains two
                    // columns in acctFlexVOs order.
                    DataSet assgrpFlex = assgrpDs.copy().filter("fflexfield = '" + acctFlexVO.getFlexField() + "'");
                    dataSet = dataSet.join(assgrpFlex, JoinType.LEFT).on("assgrp", "fid")
                            .select(fieldNames.toArray(new String[0]),
                                    new String[]{"fvalue " + acctFlexVO.getFlexField()}).finish();
                    fieldNames.add(acctFlexVO.getFlexField());
                }
            } finally {
                // The lookup set is closed even when a join throws.
                if (assgrpDs != null) {
                    assgrpDs.close();
                }
            }
        }
        // Caps the row count at the configured maximum, even when no assgrp ids were collected and
        // no join ran.
        return dataSet.limit(0, BillParamService.getAgingScheduleMaxSize());
    }

    protected abstract RowMeta buildRowMeta();

    public abstract void add(ReciprocalRecord unWriteOffVO);

    public abstract DataSet getAgingResult();

    protected RowMeta getRowMeta() {
        return rowMeta;
    }

}
