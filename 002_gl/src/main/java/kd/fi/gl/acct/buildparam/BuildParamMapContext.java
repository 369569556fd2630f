/*
 * Holds the inputs and working results for building account parameters. These include maps from
 * accounts to assist ids and to leaf accounts, query settings such as currency, organization, book
 * type and periods, and the collections filled during the build. init must run before
 * BuildAcctParams.action, which reads assistToAcctMap, acctToRCAcctIdsMap, numberIDParam and
 * singleAssistMapCol and appends to acctParams. Getters return the stored objects themselves, so
 * additions made by callers land directly in this context.
 */
package kd.fi.gl.acct.buildparam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildParamMapContext
{
	private BuildAcctMapContext buildAcctMapContext;
	private Map<String, Integer> leafAcctToStyleMap = new HashMap(16);//科目编码=>收入费用类型(收入费用有差异)
	private List<Set<String>> valFlexsSet = new ArrayList<>(16);//辅助值集的集合，如{{辅助核算AsisType：值},{辅助核算AsisType：值}}
	private Set<String> allFlexs = new HashSet<String>(16);//所有值集集合，如{辅助核算AsisType：值}
	private Map<String, Set<Object>> assistToAcctMapEntry = new HashMap<>(16);//Txx=>AssistIds
	/**
	 * Assist wrappers that BuildAcctParams applies to every account whose assist map is non-empty.
	 * It starts empty, and while it stays empty such accounts fall back to the empty wrapper.
	 */
	private Set<AssistWrap> singleAssistMapCol = new HashSet<>(16);
	/**
	 * Output list; BuildAcctParams adds one AcctParam for each account that has leaf ids, in the
	 * iteration order of assistToAcctMap.
	 */
	private List<AcctParam> acctParams = new ArrayList<>(10);
	private Map<Long, Map<String, Set<Object>>> assistToAcctMap;//<科目ID,<T+fieldNumber,<辅助核算Ids>>>
	private Map<Long, Integer> acctToAssistStyleMap;// 科目ID=>corAcct=单纯辅助核算双样式
	private Map<Long, Set<Long>> acctToRCAcctIdsMap;// 科目ID=>leafAcctIds
	private ReClassNumberIDParam numberIDParam;
	
	private String fetchType;
	private long currencyId;
	private long orgId;
	private String formulaKey;
	private long bookTypeId;
	private long acctTableId;
	/**
	 * The period bounds are boxed and may be null, unlike the primitive ids, which stay 0 until
	 * init sets them.
	 */
	private Long startPeriodId;
	private Long endPeriodId;
	private int acctReClass;
	private String contraAccount;
	private String formulaDc = "1";//公式方向，1-正向，0-反向
	private Set<String> dcSet;
	private FormulaParam formulaParam;
	/**
	 * 每个科目查询包含的辅助核算组
	 */
	private Map<String, Set<Long>> comAssistIdMap ;
	
	/**
	 * Sets only the fields in its parameter list, plus a fresh dcSet. The collections with field
	 * initializers, formulaDc and formulaParam keep whatever they held, so a reused context
	 * carries them over. assistToAcctMap must not be null, because its size is read to size dcSet.
	 */
	public void init(BuildAcctMapContext buildAcctMapContext, Map<Long, Map<String, Set<Object>>> assistToAcctMap,
			Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap,
			ReClassNumberIDParam numberIDParam, String fetchType, long currencyId, long orgId, String formulaKey,
			long bookTypeId, long acctTableId, Long startPeriodId, Long endPeriodId, int acctReClass,
			String contraAccount, Map<String, Set<Long>> comAssistIdMap) { 
		this.buildAcctMapContext = buildAcctMapContext;
		this.assistToAcctMap = assistToAcctMap;
		this.acctToAssistStyleMap = acctToAssistStyleMap;
		this.acctToRCAcctIdsMap = acctToRCAcctIdsMap;
		this.numberIDParam = numberIDParam;
		
		this.fetchType = fetchType;
		this.currencyId =currencyId;
		this.orgId = orgId;
		this.formulaKey = formulaKey;
		this.bookTypeId = bookTypeId;
		this.acctTableId = acctTableId;
		
		this.startPeriodId = startPeriodId;
		this.endPeriodId = endPeriodId;
		this.acctReClass = acctReClass;
		this.contraAccount = contraAccount;
		// dcSet is null until init runs; its capacity is the number of accounts in
		// assistToAcctMap.
		this.dcSet=new HashSet(assistToAcctMap.size());

		this.comAssistIdMap = comAssistIdMap;
	}
	
	public BuildAcctMapContext getBuildAcctMapContext()
	{
		return buildAcctMapContext;
	}


	public void setBuildAcctMapContext(BuildAcctMapContext buildAcctMapContext)
	{
		this.buildAcctMapContext = buildAcctMapContext;
	}


	public Map<String, Integer> getLeafAcctToStyleMap()
	{
		return leafAcctToStyleMap;
	}


	public void setLeafAcctToStyleMap(Map<String, Integer> leafAcctToStyleMap)
	{
		this.leafAcctToStyleMap = leafAcctToStyleMap;
	}


	public List<Set<String>> getValFlexsSet()
	{
		return valFlexsSet;
	}


	public void setValFlexsSet(List<Set<String>> valFlexsSet)
	{
		this.valFlexsSet = valFlexsSet;
	}


	public Set<String> getAllFlexs()
	{
		return allFlexs;
	}


	public void setAllFlexs(Set<String> allFlexs)
	{
		this.allFlexs = allFlexs;
	}


	public Map<String, Set<Object>> getAssistToAcctMapEntry()
	{
		return assistToAcctMapEntry;
	}


	public void setAssistToAcctMapEntry(Map<String, Set<Object>> assistToAcctMapEntry)
	{
		this.assistToAcctMapEntry = assistToAcctMapEntry;
	}

	

	public Set<AssistWrap> getSingleAssistMapCol()
	{
		return singleAssistMapCol;
	}

	/**
	 * Replacing this set changes what BuildAcctParams applies, on its next run, to every account
	 * with a non-empty assist map.
	 */
	public void setSingleAssistMapCol(Set<AssistWrap> singleAssistMapCol)
	{
		this.singleAssistMapCol = singleAssistMapCol;
	}

	/**
	 * The returned list is the live list that BuildAcctParams appends to.
	 */
	public List<AcctParam> getAcctParams()
	{
		return acctParams;
	}


	public void setAcctParams(List<AcctParam> acctParams)
	{
		this.acctParams = acctParams;
	}


	public Map<Long, Map<String, Set<Object>>> getAssistToAcctMap()
	{
		return assistToAcctMap;
	}


	public void setAssistToAcctMap(Map<Long, Map<String, Set<Object>>> assistToAcctMap)
	{
		this.assistToAcctMap = assistToAcctMap;
	}


	public Map<Long, Integer> getAcctToAssistStyleMap()
	{
		return acctToAssistStyleMap;
	}


	public void setAcctToAssistStyleMap(Map<Long, Integer> acctToAssistStyleMap)
	{
		this.acctToAssistStyleMap = acctToAssistStyleMap;
	}


	/**
	 * BuildAcctParams skips accounts that map to null or to an empty set here.
	 */
	public Map<Long, Set<Long>> getAcctToRCAcctIdsMap()
	{
		return acctToRCAcctIdsMap;
	}


	public void setAcctToRCAcctIdsMap(Map<Long, Set<Long>> acctToRCAcctIdsMap)
	{
		this.acctToRCAcctIdsMap = acctToRCAcctIdsMap;
	}


	/**
	 * BuildAcctParams uses this object's account-to-number map to turn leaf ids into account
	 * numbers.
	 */
	public ReClassNumberIDParam getNumberIDParam()
	{
		return numberIDParam;
	}


	public void setNumberIDParam(ReClassNumberIDParam numberIDParam)
	{
		this.numberIDParam = numberIDParam;
	}

	public String getFetchType()
	{
		return fetchType;
	}

	public void setFetchType(String fetchType)
	{
		this.fetchType = fetchType;
	}

	

	public long getCurrencyId()
	{
		return currencyId;
	}

	public void setCurrencyId(long currencyId)
	{
		this.currencyId = currencyId;
	}

	public long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(long orgId)
	{
		this.orgId = orgId;
	}

	public String getFormulaKey()
	{
		return formulaKey;
	}

	public void setFormulaKey(String formulaKey)
	{
		this.formulaKey = formulaKey;
	}

	public long getBookTypeId()
	{
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId)
	{
		this.bookTypeId = bookTypeId;
	}

	public long getAcctTableId()
	{
		return acctTableId;
	}

	public void setAcctTableId(long acctTableId)
	{
		this.acctTableId = acctTableId;
	}

	public Long getStartPeriodId()
	{
		return startPeriodId;
	}

	public void setStartPeriodId(Long startPeriodId)
	{
		this.startPeriodId = startPeriodId;
	}

	public Long getEndPeriodId()
	{
		return endPeriodId;
	}

	public void setEndPeriodId(Long endPeriodId)
	{
		this.endPeriodId = endPeriodId;
	}

	public int getAcctReClass()
	{
		return acctReClass;
	}

	public String getContraAccount()
	{
		return contraAccount;
	}

	public void setContraAccount(String contraAccount)
	{
		this.contraAccount = contraAccount;
	}

	public void setAcctReClass(int acctReClass)
	{
		this.acctReClass = acctReClass;
	}

	public String getFormulaDc()
	{
		return formulaDc;
	}

	public void setFormulaDc(String formulaDc)
	{
		this.formulaDc = formulaDc;
	}

	public Set<String> getDcSet()
	{
		return dcSet;
	}

	public void setDcSet(Set<String> dcSet)
	{
		this.dcSet = dcSet;
	}

	public FormulaParam getFormulaParam()
	{
		return formulaParam;
	}

	public void setFormulaParam(FormulaParam formulaParam)
	{
		this.formulaParam = formulaParam;
	}

	/**
	 * Returned as init stored it; null if init was given null.
	 */
	public Map<String, Set<Long>> getComAssistIdMap()
	{
		return comAssistIdMap;
	}

	public void setComAssistIdMap(Map<String, Set<Long>> comAssistIdMap)
	{
		this.comAssistIdMap = comAssistIdMap;
	}
	
}
