package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;

/**
 * One piece of an account balance: it reads from a balance row, adds to the grouping key and sum
 * map, and fills a voucher entry. Implementations that keep the defaults always generate an entry
 * and add no sums.
 */
public interface IBalanceDTO {

    /**
     * 构建DTO
     *
     * @param balanceRow
     * @param extBalanceSpec
     */
    default void init(Row balanceRow, List<IBalanceDTO> extBalanceSpec) {
    }

    /**
     * 构建DTO
     *
     * @param balanceRow
     */
    default void init(Row balanceRow) {
    }

    /**
     * 唯一键key填充
     *
     * @return
     */
    String getSumKey();

    /**
     * 是否需要生成分录：默认为true，也就是默认生成分录
     * 一定要生成分录的，可以不要该判断
     * 有些值为0，也要生成的，就没必要进行判断
     *
     * @return
     */
    default boolean needGenVchEntry() {
        // Returning true forces an entry even when all amounts are zero.
        return true;
    }

    /**
     * 合并到汇总的map里面
     *
     * @return
     */
    default Map<String, BigDecimal> getSumMap() {
        return new HashMap<>();
    }

    /**
     * 填充分录信息
     *
     * @param info
     * @param preEntry
     */
    void fillVchEntry(TransPLProgramInfo info, VoucherEntryInfo preEntry);
}
