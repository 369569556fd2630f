/*
 * Holds three Guava tables, each keyed by a pair of strings, that callers fill and read to decide
 * which accounting dimension and which values a company assist selects. One table maps the pair to
 * a source string, and the other two map it to a string-keyed map of Long ID sets for discrete and
 * range values. Each starts as an empty HashBasedTable, and its setter replaces the whole table.
 */
package kd.fi.gl.acctv2.dto;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;
import java.util.Set;

/**
 * 判断核算维度(comAssist: companyassist)是选择哪个核算维度的哪些值
 *
 */
public class ComAssistValueInfo {

    // 核算维度标准值来源表
    private Table<String, String, String> comAssistToValSourceTable = HashBasedTable.create();

    // 核算维度离散值表
    private Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = HashBasedTable.create();

    // 核算维度范围值表
    private Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = HashBasedTable.create();


    public Table<String, String, String> getComAssistToValSourceTable() {
        return comAssistToValSourceTable;
    }

    public void setComAssistToValSourceTable(Table<String, String, String> comAssistToValSourceTable) {
        this.comAssistToValSourceTable = comAssistToValSourceTable;
    }

    public Table<String, String, Map<String, Set<Long>>> getComAssistDispersedValIdTable() {
        return comAssistDispersedValIdTable;
    }

    public void setComAssistDispersedValIdTable(Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable) {
        this.comAssistDispersedValIdTable = comAssistDispersedValIdTable;
    }

    public Table<String, String, Map<String, Set<Long>>> getComAssistRangeValIdTable() {
        return comAssistRangeValIdTable;
    }

    public void setComAssistRangeValIdTable(Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable) {
        this.comAssistRangeValIdTable = comAssistRangeValIdTable;
    }

}
