/*
 * Turns the per-account assist mapping held in a BuildParamMapContext into AcctParam entries
 * appended to the context's acctParams list. For each account it looks up the leaf account ids,
 * converts them to account numbers, picks an assist set and pairs the two.
 */
package kd.fi.gl.acct.buildparam;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.DetailAcctParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildAcctParams
{
	
	private static final Log log = LogFactory.getLog(BuildAcctParams.class);

	public static void action(BuildParamMapContext ctx )
	{
		Map<Long, Map<String, Set<Object>>> assistToAcctMap =
				ctx.getAssistToAcctMap();
		ReClassNumberIDParam numberIDParam = ctx.getNumberIDParam();
		//单体专属
		Set<AssistWrap> singleAssistMapCol = ctx.getSingleAssistMapCol();

		for (Map.Entry<Long, Map<String, Set<Object>>> acttEntry : assistToAcctMap
				.entrySet())
		{
			Set<AssistWrap> assistSet = new HashSet<>(8);
			long acctId = acttEntry.getKey();
			Set<Long> leafAcctIds = ctx.getAcctToRCAcctIdsMap().get(acctId);
			// An account with no leaf ids produces no AcctParam.
			if (leafAcctIds == null || leafAcctIds.isEmpty())
			{
				continue;//无科目
			}
			
			Set<String> numberSet = acctIdsToNumbers(leafAcctIds, numberIDParam);
			
			Map<String, Set<Object>> assistMap = acttEntry.getValue();
			// Only whether the account's own assist map is empty matters. An empty map gets the
			// shared empty wrapper. Otherwise the context's single-assist collection is used,
			// falling back to the empty wrapper when that collection is null or empty.
			if (null == assistMap || assistMap.size() == 0)
			{
				assistSet.add(AssistWrap.getEmptyInstance());
			} else
			{
				if(null!=singleAssistMapCol && singleAssistMapCol.size()!=0) {
					assistSet.addAll(singleAssistMapCol);
				}else {
					assistSet.add(AssistWrap.getEmptyInstance());
				}
			}
			if (DebugTrace.enable()) {
				log.info("acctdebug DetailAcctParam_constructor instance times: "+DetailAcctParam.INIT_COUNT.get());
				log.info("acctdebug DetailAcctParam_constructor assistSet size: " + assistSet.size());
			}
			AcctParam acctParam = new AcctParam(numberSet, assistSet);
			ctx.getAcctParams().add(acctParam);
		}
	}

	private static Set<String> acctIdsToNumbers(Set<Long> acctIds, ReClassNumberIDParam numberIDParam)
	{
		Map<Long, String> acctToNumberMap = numberIDParam.getAcctToNumberMap();
		Set<String> numberSet = new HashSet<>(acctToNumberMap.size());
		for (Long acctId : acctIds)
		{
			// Ids missing from the number map put null into the set, and ids that share a number
			// collapse into one entry.
			numberSet.add(acctToNumberMap.get(acctId));
		}
		return numberSet;
	}

}
