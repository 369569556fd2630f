/*
 * Sorts assist-balance subtotals into a fixed row order by turning each one into a multi-factor
 * FastKey and letting a TreeMap order the keys with one shared comparator. Three layouts build
 * their keys differently: the assist layout puts assist values first, the flat layout adds the
 * dimension number before each id, and the tree layout leads with the account and a path through
 * the category tree. Every execute method rejects input where two subtotals produce the same key.
 * Only the flat and tree layouts read the id-to-number maps given to the constructor.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistTreeCategoryVO;
import kd.fi.gl.util.FastKey;
import kd.sdk.annotation.SdkDeprecated;

public class BalanceSubtotalSorter {
	
	private static final Log LOG = LogFactory.getLog(BalanceSubtotalSorter.class);

	/**
	 * Joins ids in a node's longnumber path; in the sort key it is swapped for a space.
	 */
	private static final char LONG_NUMBER_CANCAT = '_';

	/**
	 * 比较器无状态，共用一个实例即可
	 */
	private static final Comparator _comparator = new Comparator<FastKey>() {

		@Override
		public int compare(FastKey o1, FastKey o2) {
			// Factors are compared by position over o1's length, and the first pair that differs
			// decides, clamped to -1 or 1. The type of o1's factor picks Long, String or Integer
			// comparison; any other non-null type is logged and rejected with NOT_IMPLEMENT.
			for (int i = 0; i < o1.getFactors().size(); i++) {
				Object o1Value = o1.getFactors().get(i);
				Object o2Value = o2.getFactors().get(i);
				int diffIndex = 0;
				if (null != o1Value && null != o2Value) {
					if (o1Value instanceof Long) {
						diffIndex = Long.compare((Long) o1Value, (Long) o2Value);
					} else if (o1Value instanceof String) {
						diffIndex = ((String) o1Value).compareTo((String) o2Value);
					} else if (o1Value instanceof Integer) {
						diffIndex = Integer.compare((Integer) o1Value, (Integer) o2Value);
					} else {
						Object invalidValue = o1Value;
						LOG.error("invalid value is：{}", invalidValue);
						if (null != invalidValue) {
							LOG.error("invalid type is：{}", invalidValue.getClass());
						}
						throw new KDBizException(GLErrorCode.NOT_IMPLEMENT);// 未实现
					}
				} else {
					// A non-null factor sorts before a null one, and two nulls count as equal so
					// the next factor decides; e.g. (null, 3) against (null, 7) is decided by 3 <
					// 7.
					if (null != o1Value) {
						diffIndex = -1;
					} else if (null != o2Value) {
						diffIndex = 1;
					}

					if (DebugTrace.enable()) {
						LOG.info("null_factor：o1 - {}, o2 - {}", o1, o2);
					}
				}

				if (diffIndex != 0) {
					return diffIndex > 0 ? 1 : -1;
				}
			}

			return 0;
		}
	};

	/**
	 * 第一层是maplist是按照维度类型的顺序，每个map的key是id，value是number
	 */
	private final List<Map<Long, String>> assistIdNumMapList;

	@SdkDeprecated
	public BalanceSubtotalSorter(List<Map<Long, String>> assistIdNumMapList) {
		this.assistIdNumMapList = assistIdNumMapList;
	}

	@SdkDeprecated
	public List<AssistBalanceSubtotal> executeForAssist(Collection<AssistBalanceSubtotal> subtotals,
			boolean isShowCurrency) {
		// Subtotals with equal keys collapse into one TreeMap entry, and the size check below
		// turns that into an error rather than a silently dropped row.
		Map<FastKey, AssistBalanceSubtotal> accSubtotalSortMap = new TreeMap<>(_comparator);
		for (AssistBalanceSubtotal subtotal : subtotals) {
			FastKey fastKey = buildSortKeyForAssist(subtotal, isShowCurrency);
			accSubtotalSortMap.put(fastKey, subtotal);
		}

		if (subtotals.size() != accSubtotalSortMap.size()) {
			throw new KDBizException(GLErrorCode.BIZ_ERR,
					new Object[] { "wrong sort method which swallow some items." });
		}

		return new ArrayList<>(accSubtotalSortMap.values());
	}

	/**
	 * Key order is the raw assist values, then account number, then account id to split equal
	 * numbers, then currency id only when currencies are shown, so one account in two currencies
	 * stays two keys.
	 */
	private FastKey buildSortKeyForAssist(AssistBalanceSubtotal x, boolean isShowCurrency) {
		FastKey fastKey = new FastKey();
		AssistBalanceKey balanceKey = x.getSampleBalanceKey();
		List<Object> assistValues = balanceKey.getAssistValues();
		for (int i = 0; i < assistValues.size(); i++) {
			fastKey.addFactor(assistValues.get(i));
		}
		fastKey.addFactor(AssistBalanceContext.getAccountVOById(balanceKey.getAccountId()).getNumber());
		fastKey.addFactor(balanceKey.getAccountId());
		if (isShowCurrency) {
			fastKey.addFactor(balanceKey.getCurrencyId());
		}

		return fastKey;
	}

	@SdkDeprecated
	public List<AssistBalanceSubtotal> executeForFlat(Collection<AssistBalanceSubtotal> subtotals,
			boolean isShowCurrency) {
		Map<FastKey, AssistBalanceSubtotal> accSubtotalSortMap = new TreeMap<>(_comparator);
		for (AssistBalanceSubtotal subtotal : subtotals) {
			FastKey fastKey = buildSortKeyForFlat(subtotal, assistIdNumMapList, isShowCurrency);
			accSubtotalSortMap.put(fastKey, subtotal);
		}

		if (subtotals.size() != accSubtotalSortMap.size()) {
			throw new KDBizException(GLErrorCode.BIZ_ERR,
					new Object[] { "wrong sort method which swallow some items." });
		}

		return new ArrayList<>(accSubtotalSortMap.values());
	}

	/**
	 * For each Long assist value, the number from the map at the same index goes first and the id
	 * second, so rows sort by number and the id breaks ties; e.g. 7→"A02" and 3→"A10" give
	 * ("A02",7) before ("A10",3). An id missing from its map adds a null factor, which sorts last.
	 * Non-Long values are added unchanged.
	 */
	private static FastKey buildSortKeyForFlat(AssistBalanceSubtotal x, List<Map<Long, String>> assistNumbers,
			boolean isShowCurrency) {
		FastKey fastKey = new FastKey();
		AssistBalanceKey balanceKey = x.getSampleBalanceKey();
		List<Object> assistValues = balanceKey.getAssistValues();
		for (int i = 0; i < assistValues.size(); i++) {
			Map<Long, String> idNumberMap = assistNumbers.get(i);
			if (assistValues.get(i) instanceof Long) {
				fastKey.addFactor(idNumberMap.get((Long) assistValues.get(i)));
				fastKey.addFactor((Long) assistValues.get(i));
			} else {
				fastKey.addFactor(assistValues.get(i));
			}
		}
		fastKey.addFactor(AssistBalanceContext.getAccountVOById(balanceKey.getAccountId()).getNumber());
		fastKey.addFactor(balanceKey.getAccountId());
		if (isShowCurrency) {
			fastKey.addFactor(balanceKey.getCurrencyId());
		}

		return fastKey;
	}

	/**
	 * Paths for every tree node are built first because each subtotal's key reads them from
	 * assistLongNumberMap.
	 */
	public List<AssistBalanceSubtotal> executeForTreeStyle(Collection<AssistBalanceSubtotal> subtotals,
			int treeAssistIndex, BiTreeNode<Long, AssistTreeCategoryVO> assistTree, boolean isShowCurrency) {
		Map<FastKey, AssistBalanceSubtotal> accSubtotalSortMap = new TreeMap<>(_comparator);

		// 先给树形节点打上longnumber
		Map<Long, String> assistLongNumberMap = new HashMap<>(8);
		// A node's longnumber is its parent's longnumber, then '_', then its own id, so a parent
		// must already carry its longnumber when its child is visited; e.g. root 1 gives "1",
		// child 5 gives "1_5", grandchild 9 gives "1_5_9".
		assistTree.preTravel((x) -> {
			long assistId = x.getId();
			BiTreeNode<Long, AssistTreeCategoryVO> parentNode = x.getParent();
			StringBuilder sb = new StringBuilder();
			if (null != parentNode) {
				sb.append((String) parentNode.getPropValue("longnumber"))
						.append(LONG_NUMBER_CANCAT);
			}
			sb.append(assistId);
			String longNumber = sb.toString();
			x.setPropValue("longnumber", longNumber);
			// The sort key uses a separator that sorts before digits, keeping descendants next to their node.
			assistLongNumberMap.put(assistId, longNumber.replace(LONG_NUMBER_CANCAT, ' '));
		});

		for (AssistBalanceSubtotal subtotal : subtotals) {
			FastKey fastKey = buildSortKeyForTreeStyle(subtotal, assistIdNumMapList, treeAssistIndex,
					assistLongNumberMap, isShowCurrency);
			accSubtotalSortMap.put(fastKey, subtotal);
		}

		if (subtotals.size() != accSubtotalSortMap.size()) {
			throw new KDBizException(GLErrorCode.BIZ_ERR,
					new Object[] { "wrong sort method which swallow some items." });
		}

		return new ArrayList<>(accSubtotalSortMap.values());
	}

	/**
	 * Account number and id lead, so rows group by account first. The category path then orders
	 * the tree dimension, and the per-dimension number and id pairs plus the optional currency
	 * break any remaining ties, as in the flat key.
	 */
	private static FastKey buildSortKeyForTreeStyle(AssistBalanceSubtotal x, List<Map<Long, String>> assistNumbers,
			int treeAssistIndex, Map<Long, String> assistLongNumberMap, boolean isShowCurrency) {
		FastKey fastKey = new FastKey();
		AssistBalanceKey balanceKey = x.getSampleBalanceKey();
		fastKey.addFactor(AssistBalanceContext.getAccountVOById(balanceKey.getAccountId()).getNumber());
		fastKey.addFactor(balanceKey.getAccountId());

		List<Object> assistValues = balanceKey.getAssistValues();
		Long categoryAssistId = x.getAssistTreeCategoryVO().getId();
		// A category id absent from the tree falls back to the raw assist value at
		// treeAssistIndex. Because the path is compared as a String, "1 10" sorts before "1 5".
		String longNumber = assistLongNumberMap.getOrDefault(categoryAssistId,
				String.valueOf(assistValues.get(treeAssistIndex)));
		fastKey.addFactor(longNumber);

		for (int i = 0; i < assistValues.size(); i++) {
			Map<Long, String> idNumberMap = assistNumbers.get(i);
			if (assistValues.get(i) instanceof Long) {
				fastKey.addFactor(idNumberMap.get((Long) assistValues.get(i)));
				fastKey.addFactor((Long) assistValues.get(i));
			} else {
				fastKey.addFactor(assistValues.get(i));
			}
		}
		if (isShowCurrency) {
			fastKey.addFactor(balanceKey.getCurrencyId());
		}

		return fastKey;
	}

}
