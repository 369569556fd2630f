/*
 * Loads the stored formula definitions for entry rows with data source 5 or 6 in the account
 * book's org. Each definition becomes an AutoTransDataFormula keyed by autorowid. For each one the
 * code picks the balance field pair from the amount type, builds the assist group hg id set when
 * the assist group value yields a group, and gathers the selected base data ids of every custom
 * dimension field the scheme has. Unlike the other parsers here, it filters by the account book's
 * org id rather than the scheme's org.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.finalprocessing.parser.result.AutoTransDataFormula;
import kd.fi.gl.util.CommonAssistUtil;

public class AutoTransFormulaValueParser extends AbstractAutoTransExpParser<Map<String, AutoTransDataFormula>> {

    public AutoTransFormulaValueParser(AutoTransGenVchInfo schemeInfo) {
        super(schemeInfo);
    }

    @Override
    public Map<String, AutoTransDataFormula> parse() {
        List<String> rowIds = new ArrayList<>(entries.size());
        for (DynamicObject row : entries) {
            String dataType = row.getString("datasourcetype");
            // Only data sources "6" and "5" are collected. All other rows are ignored by this
            // parser.
            switch (dataType) {
                case "6":
                case "5":
                    rowIds.add(row.getString("autorowid"));
                    break;
                default:
                    break;
            }
        }
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(accountBookInfo.getOrgId()));
        QFilter rowFilter = new QFilter("autorowid", "in", rowIds);
        // One custom dimension field is appended per configured dimension, so the load can read
        // them. For example, a count of 2 adds fields 1 and 2.
        StringBuilder selectFields = new StringBuilder("autorowid, account.id, assgrp.id, assgrp.value, currency.id, unit.id, qty, amounttype, periodrange");
        int comAssistCount = this.schemeInfo.getComAssistCount();
        for (int index = 0; index < comAssistCount; index++) {
            selectFields.append(", ").append(CommonAssistUtil.getComassistField(index + 1));
        }
        // The org filter and the row id filter are applied together. Only the listed fields are
        // loaded.
        DynamicObject[] formulaDyns = BusinessDataServiceHelper.load("gl_autotransexpression", selectFields.toString(), new QFilter[]{orgFilter, rowFilter});
        Map<String, AutoTransDataFormula> result = new HashMap<>(formulaDyns.length);
        for (DynamicObject formulaDyn : formulaDyns) {
            String locAmountKey = null;
            String oriAmountKey = null;
            String amountType = formulaDyn.getString("amounttype");
            // Amount type "2" reads the debit fields and "3" the credit fields. Any other value,
            // including empty, reads the ending balance fields.
            if ("2".equals(amountType)) {
                locAmountKey = "debitlocal";
                oriAmountKey = "debitfor";
            } else if ("3".equals(amountType)) {
                locAmountKey = "creditlocal";
                oriAmountKey = "creditfor";
            } else {
                locAmountKey = "endlocal";
                oriAmountKey = "endfor";
            }

            String assgrpJsonVal = formulaDyn.getString("assgrp.value");
            FinalProcessAssgrp finalProcessAssgrp = FinalProcessAssgrp.create(assgrpJsonVal);
            // Stays null when `create` returns null for the assist group value, and is passed on
            // as null.
            DataSet hgIdSet = null;
            if (finalProcessAssgrp != null) {
                hgIdSet = finalProcessAssgrp.getHgIdSet();
            }
            // Keyed by dimension number starting from 1. Duplicate base data ids collapse in each
            // set, and a dimension with no selected values maps to an empty set.
            Map<Integer, Set<Long>> comAssistIdsMap = new HashMap<>(8);
            for (int index = 0; index < comAssistCount; index++) {
                Set<Long> comAssistIdSet = formulaDyn.getDynamicObjectCollection(CommonAssistUtil.getComassistField(index + 1))
                        .stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toSet());
                comAssistIdsMap.put(index + 1, comAssistIdSet);
            }
            // A later definition with the same autorowid replaces an earlier one in the result.
            result.put(formulaDyn.getString("autorowid"), new AutoTransDataFormula(formulaDyn.getLong("account.id"),
                    formulaDyn.getLong("assgrp.id"), hgIdSet, formulaDyn.getLong("currency.id"), formulaDyn.getLong("unit.id"),
                    formulaDyn.getBigDecimal("qty"), locAmountKey, oriAmountKey, formulaDyn.getString("periodrange"), comAssistIdsMap));
        }
        return result;
    }

}
