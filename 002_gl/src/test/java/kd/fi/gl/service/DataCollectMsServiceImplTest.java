/*
 * Checks two JSON answers of DataCollectMsServiceImpl: a link request for the ACCT formula, and
 * the formula definition listing. tearDown empties the in-memory ORM store after each test, so no
 * stored row carries into the next one.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.ORM;

class DataCollectMsServiceImplTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    @Test
    void acctLinkWithoutAMainBookTypeReportsTheOrgErrorAndNoPages() {
        // No account book is stored, so org o1 in commParam has no main book type to find; the
        // answer still carries an empty pageParam list beside the error.
        String res = new DataCollectMsServiceImpl().getLinkParam(
                "{\"formulaName\":\"ACCT\",\"param\":{},\"commParam\":{\"org\":\"o1\",\"fy\":2024,\"period\":3}}");

        JSONObject json = JSONObject.parseObject(res);
        assertEquals(List.of(), json.getJSONArray("pageParam"));
        assertEquals(Map.of("", "取数参数的组织取不到主账簿类型。"), json.getJSONObject("error").getInnerMap());
    }

    @Test
    void formulaDefAnswersTheShippedDefinitionsAndCatalog() throws Exception {
        JSONObject json = JSONObject.parseObject(new DataCollectMsServiceImpl().getFormulaDef());

        assertEquals("ACCT", JSONObject.parseArray(json.getString("formula_def_list")).getJSONObject(0).getString("number"));
        assertEquals("gl", JSONObject.parseArray(json.getString("formula_catalog_list")).getJSONObject(0).getString("number"));
    }
}
