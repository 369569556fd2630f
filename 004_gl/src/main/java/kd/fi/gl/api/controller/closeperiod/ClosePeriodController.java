/*
 * Exposes two open API endpoints for period-end closing in the general ledger: one submits a
 * closing job and returns its ID, and the other reports that job's progress. closingJob resolves
 * the period type and the target period by number, then loads the closable books for the given
 * organizations. If any lookup fails, it returns a "500" failure result before it commits anything
 * through ClosePeriodJobServiceHelper. closingJobResult reads the job by its ID and converts it
 * into a ClosingJobResultResponse, mapping each sub-job ID back to an organization number. Both
 * endpoints take the job type from getJobType.
 */
package kd.fi.gl.api.controller.closeperiod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.api.response.closeperiod.ClosingJobResultResponse;
import kd.fi.gl.business.dao.closeperiod.ClosePeriodDAO;
import kd.fi.gl.business.dao.org.OrgDAO;
import kd.fi.gl.business.dao.period.PeriodDAO;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodJobInfo;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodJobServiceHelper;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodJobType;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodSubJobInfo;
import kd.fi.gl.business.vo.closeperiod.ClosePeriodBookVO;
import kd.fi.gl.util.GLApp;

@ApiController(value = "gl", desc = "期末结账")
public class ClosePeriodController {



    /**
     * The single source of the job type, which keeps submission and lookup on the same type so
     * that a returned job ID can be found again.
     */
    private ClosePeriodJobType getJobType() {
        return ClosePeriodJobType.GL_API;
    }

    /**
     * The checks run in dependency order: the period type ID is needed both to find the period and
     * to query books. Each failed check returns fail("500", localized message) and submits no job.
     */
    @ApiPostMapping(value = "/closing_job", desc = "提交结账任务")
    public CustomApiResult<@ApiResponseBody("结账任务ID") String> closingJob(
            @ApiParam(value = "组织编码", example = "[\"org-001\",\"org-002\"]", required = true) List<String> orgNumbers,
            @ApiParam(value = "账簿类型编码", example = "100001", required = true) String bookTypeNumber,
            @ApiParam(value = "期间类型编码", example = "001", required = true) String periodTypeNumber,
            @ApiParam(value = "结账至期间编码", example = "202308", required = true) String awaitPeriodNumber
    ) {

        // 期间类型
        Optional<Long> periodTypeIdByNumber = PeriodDAO.getPeriodTypeIdByNumber(periodTypeNumber);
        if (!periodTypeIdByNumber.isPresent()) {
            return CustomApiResult.fail("500", ResManager.loadKDString("会计期间类型“%1$s”未创建，请前往“基础资料>会计期间”维护相关配置信息。", "ClosePeriodController_0", GLApp.instance.webapiModule(), periodTypeNumber));
        }
        Long periodTypeId = periodTypeIdByNumber.get();

        // 结账至期间
        Optional<Long> periodIdByNumber = PeriodDAO.getPeriodIdByNumber(periodTypeId, awaitPeriodNumber);
        // The period number is looked up only within the resolved period type, so a number that
        // exists only under another type counts as missing.
        if (!periodIdByNumber.isPresent()) {
            return CustomApiResult.fail("500", ResManager.loadKDString("会计期间“%2$s”在会计期间类型“%1$s”中未创建，请前往“基础资料>会计期间”维护相关配置信息。", "ClosePeriodController_1", GLApp.instance.webapiModule(), periodTypeNumber, awaitPeriodNumber));
        }

        // 校验账簿是否存在
        Map<String, ClosePeriodBookVO> books = ClosePeriodDAO.queryClosePeriodBooks(orgNumbers, bookTypeNumber, periodTypeId);
        // The books map is keyed by organization number. An empty map means none of the listed
        // organizations has a closable book, and this is reported before any per-organization
        // message.
        if (books.isEmpty()) {
            return CustomApiResult.fail("500", ResManager.loadKDString("所选“核算组织”不存在可用于结账的“会计账簿”，请检核算组织下对应会计账簿是否已创建成功，或是否在“科目余额初始化”中“结束初始化”操作。","ClosePeriodController_2", GLApp.instance.webapiModule()));
        }

        // 优先提示账簿不存在的核算组织
        String noBooksOrgNumbers = orgNumbers.stream().filter(x -> !books.containsKey(x)).collect(Collectors.joining("、"));
        // Partial coverage also fails the request. For example, with orgs ["org-001","org-002"]
        // and a book only for org-001, the message lists "org-002". A job is committed only when
        // every listed organization has a book, and the joined list is separated by "、".
        if (StringUtils.isNotEmpty(noBooksOrgNumbers)) {
            return CustomApiResult.fail("500", ResManager.loadKDString("“核算组织”编码“%1$s”不存在可用于结账的“会计账簿”，请检核算组织下对应会计账簿是否已创建成功，或是否在“科目余额初始化”中“结束初始化”操作。","ClosePeriodController_3", GLApp.instance.webapiModule(), noBooksOrgNumbers));
        }

        // 提交任务
        String jobId = ClosePeriodJobServiceHelper.asyncCommit(getJobType(), RequestContext.get().getRequestId(), "gl", new ArrayList<>(books.values()), periodIdByNumber.get());

        // The success result carries only the job ID returned by asyncCommit, which received the
        // request ID, the "gl" app, the found books and the target period ID. The outcome is read
        // later through closingJobResult.
        return CustomApiResult.success(jobId);
    }

    @ApiGetMapping(value = "/closing_job/result", desc = "获取结账任务执行结果")
    public CustomApiResult<@ApiResponseBody("结账任务执行结果") ClosingJobResultResponse> closingJobResult(
            @ApiParam(value = "结账任务ID", example = "job_00001", required = true) String jobId
    ) {
        // The job is looked up under the same job type that was used for submission.
        ClosePeriodJobInfo jobInfo = ClosePeriodJobServiceHelper.getJobInfo(getJobType(), jobId);
        return CustomApiResult.success(buildResponse(jobInfo));

    }

    /**
     * Always copies the finish flag. results stays unset when the job has no sub-jobs.
     */
    private ClosingJobResultResponse buildResponse(ClosePeriodJobInfo jobInfo) {
        ClosingJobResultResponse response = new ClosingJobResultResponse();
        response.setFinish(jobInfo.isFinish());

        List<ClosePeriodSubJobInfo> subJobInfos = jobInfo.getSubJobInfos();
        if (CollectionUtils.isNotEmpty(subJobInfos)) {
            List<ClosingJobResultResponse.SubJobResult> subJobResults = new ArrayList<>(subJobInfos.size());
            // Sub-job IDs are parsed as organization IDs and resolved to numbers in one batch
            // lookup, not one lookup per sub-job.
            List<Long> orgIds = subJobInfos.stream().map(x -> Long.valueOf(x.getSubJobId())).collect(Collectors.toList());
            Map<Long, String> numberById = OrgDAO.getNumberById(orgIds);
            for (ClosePeriodSubJobInfo subJobInfo : subJobInfos) {
                String subJobId = subJobInfo.getSubJobId();

                ClosingJobResultResponse.SubJobResult subJobResult = new ClosingJobResultResponse.SubJobResult();
                // If no number is found, the raw sub-job ID is kept. For example, ID "12345" with
                // no matching organization is reported as "12345".
                subJobResult.setOrgNumber(numberById.getOrDefault(Long.valueOf(subJobId), subJobId));
                subJobResult.setState(subJobInfo.getState());

                List<CloseCheckItemResult> itemResults = subJobInfo.getItemResults();
                // Item results are set only when check results exist, so a sub-job without checks
                // is returned with that list unset.
                if (CollectionUtils.isNotEmpty(itemResults)) {
                    List<ClosingJobResultResponse.SubJobItemResult> items = new ArrayList<>(itemResults.size());
                    for (CloseCheckItemResult itemResult : itemResults) {
                        ClosingJobResultResponse.SubJobItemResult item = new ClosingJobResultResponse.SubJobItemResult();
                        // Maps each check item, check state and message to item, state and result
                        // in that order.
                        item.setItem(itemResult.getCheckItem());
                        item.setState(itemResult.getCheckState());
                        item.setResult(itemResult.getMessage());
                        items.add(item);
                    }
                    subJobResult.setItemResults(items);
                }
                subJobResults.add(subJobResult);
            }
            response.setResults(subJobResults);
        }

        return response;
    }
}
