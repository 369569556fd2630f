/*
 * Builds the flat account list shown on the left of the account aging report. query() builds the
 * multi-org parameters, then getAccountCollection() narrows accounts in stages. Candidate master
 * ids come from the selected accounts and reciprocal schemes, kept only if they are among the
 * initial accounts. Next come those with balance rows, then versions valid at the period end. Last
 * come either those accounts or their parents by long number, capped by level. createAccountTree()
 * places each result under one root node.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 科目账龄分析表-左侧树
 *
 */
public class AgingTreeLeftRpt extends AbstractReportTreeDataPlugin {
	private IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);

	/**
	 * %s is replaced by the account name field chosen by system parameter for the first org.
	 */
	private static final String ACCT_SELECT_FIELD = "id,%s name,number,masterid,accounttype,accounttype.parent parent,accounttype.name typename,"
			+ "accounttype.level level";
	/**
	 * Set by query(); getAccountCollection() and filterVaildAcctId() read it, so query() must run
	 * first.
	 */
	private MulOrgQPRpt qParam;

	@Override
	public List<TreeNode> query(final ReportQueryParam param, final String selectedObj) throws Throwable {
		qParam = new MulOrgQPRpt(param.getFilter(),"gl_rpt_agingschedule");
		final DynamicObjectCollection acctCol = getAccountCollection(param);
		return createAccountTree(acctCol);
	}

	@SdkDeprecated
	public DynamicObjectCollection getAccountCollection(final ReportQueryParam param) throws Exception {
		// 拿日期新增一个过滤条件
		final FilterInfo filter = param.getFilter();
		// Master ids of accounts allowed by the account, reciprocal scheme and flex filters.
		Set<Long> acctIdSet = filterVaildAcctId(filter,qParam);

		final long accountTableId = filter.getLong("accounttable");
        String currencyId = filter.getString("currency");
        QFilter orgFilter = new QFilter("org", "in", qParam.getChildOrg());
        QFilter booktypeFilter = new QFilter("booktype", "=", filter.getLong("booktype"));
        QFilter accounttableFilter = new QFilter("accounttable", "=", accountTableId);
        QFilter currencyFilter = null;
        // A currency condition is used only for a specific currency id; the all, base and report
        // currency options leave it null.
        if (!("allcurrency".equals(currencyId)) && !("basecurrency".equals(currencyId))
                && !("reportcurrency".equals(currencyId))) {
            currencyFilter = new QFilter("currency", "=", Long.valueOf(currencyId));
        }
        Set<Long> acctMasterIdCheckSet = new HashSet<>(8);
        QFilter acctCheckFilter = new QFilter("id", "in", acctIdSet);
		// Loads the masterid of each account view row whose id is in acctIdSet.
		try(DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", "bd_accountview", "masterid",
				acctCheckFilter.toArray(), null)) {
			while (accds.hasNext()) {
				acctMasterIdCheckSet.add(accds.next().getLong("masterid"));
			}
		}
        Set<Long> existBalAcctMasterId = new HashSet<>(acctMasterIdCheckSet.size());
        List<QFilter> balFilter = new ArrayList<>(6);
        balFilter.add(orgFilter);
        balFilter.add(booktypeFilter);
        balFilter.add(accounttableFilter);
        balFilter.add(currencyFilter);
        // Balance rows are matched on master ids; BalanceEntityAdapter picks the balance entity
        // for these fields and filters.
        balFilter.add(new QFilter("account", "in", acctMasterIdCheckSet));
        String selectFieldsStr = "account.id id";
        String balanceEntity =
            BalanceEntityAdapter.getBalanceEntity(selectFieldsStr, balFilter.toArray(new QFilter[0]));
        try (DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", balanceEntity, selectFieldsStr,
                balFilter.toArray(new QFilter[0]), null)) {
            while (accds.hasNext()) {
                Row row = accds.next();
                existBalAcctMasterId.add(row.getLong("id"));
            }
        }

		boolean showLeafAccount = filter.getBoolean("showleafaccount");
		Date periodEndDate = param.getFilter().getDynamicObject("endperiod").getDate("enddate");

		// Among accounts with balances, finds the versions valid at the end period's end date.
		// Their ids are kept, and their long numbers are kept only when parents are shown.
		QFilter balAcctFilter = new QFilter("masterid", "in", existBalAcctMasterId);
		balAcctFilter.and(BalanceTransferUtils.getAccountRefFilter(periodEndDate));
		Pair<Set<Long>, Set<String>> pair=Pair.of(new HashSet<>(existBalAcctMasterId.size()),new HashSet<>(acctMasterIdCheckSet.size()));
		try (DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", "bd_accountview",
				"id, longnumber", balAcctFilter.toArray(), null)) {
			while (accds.hasNext()) {
				Row row = accds.next();
				pair.getLeft().add(row.getLong("id"));
				if (!showLeafAccount) {
					pair.getRight().add(row.getString("longnumber"));
				}
			}
		}

        // Taken from the "parentOrg" common filter value, or 0 when it is absent.
        long orgId = Optional.ofNullable(filter.getCommFilter()).map(x -> x.get("parentOrg"))
                .map(x -> Long.parseLong(x.getValue().toString())).orElse(0L);
		QFilter filters=BalanceTransferUtils.getAccountRefFilter(periodEndDate);
		if(showLeafAccount) {
			filters.and(new QFilter("id", "in", pair.getLeft()));
		}else {
            // Each underscore-separated segment of every long number is used as an account number.
            // Example: "A_B" adds "A" and "B", so the account and the accounts whose numbers form
            // its long number are matched.
            Set<String> superNumbers = new HashSet<>(16);
			//按长编码拆出各级上级科目编码
			pair.getRight().forEach(v->{
				String[] split=v.split("_");
				superNumbers.addAll(Arrays.asList(split));
			});
			filters.and("number","in",superNumbers);
		}

		Set<Long> acctIds = AccountUtils.queryAccountIds(orgId, accountTableId, Collections.singletonList(filters));

		QFilter acctF = new QFilter("id", "in", acctIds);

		// Outside leaf mode, accounts deeper than the "accountlevel" filter are dropped.
		if (!showLeafAccount) {
			acctF.and(new QFilter("level", "<=", filter.getInt("accountlevel")));
		}
		String accountNameField = GLUtil.getAcctNameBySysParam(qParam.getOrgs().get(0));
		String selectFields = String.format(ACCT_SELECT_FIELD, accountNameField);
		// Sorted by number, which createAccountTree() relies on to keep the first row of each
		// number.
		return QueryServiceHelper.query(this.getClass().getName() + ".getAccount", "bd_accountview", selectFields,
				acctF.toArray(),"number");
	}

	/**
	 * When flex filter items exist, an account qualifies only if it has an enabled check item
	 * whose flexfield is one of the filtered properties. Accounts are then read for the child
	 * orgs, end period and account table.
	 */
	private Set<Long> filterVaildAcctId(FilterInfo filter,MulOrgQPRpt qParam) {
		QFilter validAcctFilter = setAccountFilter(filter,qParam);
		List<FilterItemInfo> items = filter.getFlexFilterItems();

		if (items.size() > 0) {
			Set<String> flexFields = new HashSet<>(items.size());
			for (FilterItemInfo filterItemInfo : items) {
				String propName = filterItemInfo.getPropName();
				flexFields.add(propName);
			}
			validAcctFilter.and("checkitementry.asstactitem.flexfield", "in", flexFields);
			validAcctFilter.and("checkitementry.enaccheck", "=", "1");
		}
		Set<Long> acctIdSet = new HashSet<>(8);
		try (DataSet validAcctDs = accountService.queryAccount(new ArrayList<>(qParam.getChildOrg()),
				qParam.getEndPeriod(), qParam.getAccountTable(),
				Collections.singletonList(validAcctFilter),"masterid")) {
			while (validAcctDs.hasNext()) {
				acctIdSet.add(validAcctDs.next().getLong("masterid"));
			}
		}
		return acctIdSet;
	}

	private QFilter setAccountFilter(FilterInfo filter,MulOrgQPRpt qParam) {
		DynamicObjectCollection accountColl = filter.getDynamicObjectCollection("account");
		Set<Object> accountPkSet = new HashSet<>();
		if ((accountColl != null) && (!accountColl.isEmpty())) {
			for (DynamicObject account : accountColl) {
				accountPkSet.add(account.getPkValue());
			}
		}

		// Master ids of the selected accounts plus every account of each loaded reciprocal scheme,
		// intersected with the initial accounts of the child orgs and book type.
		Set<Object> idSet = ReportUtils.getAllMasterIdSet("bd_accountview", accountPkSet);

		List<ReciprocalScheme> recpScheme = ReciprocalUtils.loadRcpSchemes(filter);
		recpScheme.forEach(x -> idSet.addAll(x.getAccountList()));

		QFilter initActFilter = ReciprocalUtils.queryEndInitActFilter(qParam.getChildOrg(), qParam.getBookType());
		// The filter's value is cast to a set of account ids before the intersection.
		Set<Object> initAcct = (Set<Object>) initActFilter.getValue();
		idSet.retainAll(initAcct);

		QFilter accountFilter = new QFilter("masterid", "in", idSet);

		return accountFilter;
	}

	/**
	 * Every account becomes a direct child of root "0", so the tree is flat. An account whose
	 * number was already seen is skipped, and only the first account node starts opened.
	 */
	private List<TreeNode> createAccountTree(DynamicObjectCollection accounts) {
		final List<TreeNode> treeList = new ArrayList<>();
		final String rootNode = "0";
		final TreeNode node = createTreeNode(null, rootNode, ResManager.loadKDString("科目", "AgingTreeLeftRpt_0", "fi-gl-report", new Object[0]), true);
		treeList.add(node);
		int i = 0;
		boolean isOpen = true;
		final Set<String> numList = new HashSet<String>();
		for (final DynamicObject acct : accounts) {
			if (i != 0) {
				isOpen = false;
			}
			final String number = acct.getString("number");
			if (numList.contains(number)) {
				continue;
			}
			numList.add(number);
			final String acctName = acct.getString("name");

			final TreeNode acctNode = new TreeNode(rootNode, acct.getString("id"), number + " " + acctName);

			acctNode.setIsOpened(isOpen);
			treeList.add(acctNode);
			// From here on isOpen becomes false, so every later node starts closed.
			i = 1;
		}
		return treeList;
	}

	private TreeNode createTreeNode(final String parentId, final String id, final String text, final boolean isOpen) {
		// The caller passes null as parent for the root.
		final TreeNode node = new TreeNode(parentId, id, text);
		node.setIsOpened(isOpen);
		return node;
	}
}
