/*
 * Routes a formula drill-through request to the matching handler and returns that handler's jump
 * parameters. getLinkParam parses the JSON, reads formulaName and hands the whole string, with its
 * spaces removed, to AcctFormulaLinkServiceImpl or CashFolwItemServiceImplHelper.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 公式联查服务
 */
public class FormulaLinkServiceImpl implements FormulaLinkService {
    private static final Log LOG = LogFactory.getLog(FormulaLinkServiceImpl.class);
    private static final String FORMULA_NAME = "formulaName";
    private static final String FORMULA_ACCTCF = "acctcf";

    /**
     * 获取总账联查跳转参数
     */
    @Override
    public String getLinkParam(String formulaParam) {
        LOG.info("总账联查参数：" + formulaParam);
        // A blank input returns a localized message string rather than null.
        if (StringUtils.isBlank(formulaParam)) {
            return ResManager.loadKDString("联查参数为空。", "FormulaLinkServiceImpl_0", "fi-gl-mservice",
                    new Object[0]);
        }

        // Every space is removed, including any inside values, before parsing; the same stripped
        // string is passed to the handler.
        formulaParam = formulaParam.replace(" ", "");

        try {
            Map<String, Object> paramMap = (Map<String, Object>) JSONUtils.cast(formulaParam, Map.class);
            // formulaName must be present, since toString is called on it directly.
            String formulaName = paramMap.get(FORMULA_NAME).toString();
            // Names match case-insensitively, so "acct" and "ACCT" both reach the account handler.
            if ("ACCT".equalsIgnoreCase(formulaName)) {
                AcctFormulaLinkServiceImpl acctFormulaLinkService = new AcctFormulaLinkServiceImpl();
                return acctFormulaLinkService.getLinkParam(formulaParam);
            } else if (FORMULA_ACCTCF.equalsIgnoreCase(formulaName)) {
                CashFolwItemServiceImplHelper cashFolwItemServiceImplHelper = new CashFolwItemServiceImplHelper();
                return cashFolwItemServiceImplHelper.getLinkParam(formulaParam);
            }
        } catch (IOException e) {
            LOG.error("getLinkParam fail: " + e.getMessage());
        }

        // Null is returned for an unknown formulaName and also after an IOException, which is only
        // logged.
        return null;
    }
}
