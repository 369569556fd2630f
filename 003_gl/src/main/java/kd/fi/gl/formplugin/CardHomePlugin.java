/*
 * Resolves the account book for the current general-ledger page and keeps it in the page cache as
 * a serialized string. getAccountBook first tries the cache. It then reads the org and book type
 * from the parent view's fields. When the parent view lacks them, it falls back to the request's
 * current org and the main book type. Last, it asks AccSysUtil for the book.
 */
package kd.fi.gl.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;

/**
 * 总账的动态表单插件基类，提供账簿信息的获取。
 *
 */
public class CardHomePlugin extends AbstractFormPlugin {
	/**
	 * Page-cache key under which getAccountBook stores the serialized book, so a later call on the
	 * same page skips all queries.
	 */
	public static final String ACCOUNT_BOOK = "accountbookinfo";

	public AccountBookInfo getAccountBook() {
		String cachedValue = getPageCache().get(ACCOUNT_BOOK);
		if (cachedValue != null) {
			return (AccountBookInfo) GLUtil.fromSerializedString(cachedValue);
		}
		// Without a parent view there is nothing to read the org or book type from, so no book is
		// resolved and nothing is cached.
		IFormView parentView = getView().getParentView();
		if (parentView == null) {
			return null;
		}
		DynamicObject org, bookType;
		// Both fields must exist on the parent's entity. If only one of them exists, the
		// default-org branch below is taken.
		if (parentView.getModel().getDataEntityType().getAllFields().containsKey("orgid")
				&& parentView.getModel().getDataEntityType().getAllFields().containsKey("booktype")) {
			org = (DynamicObject) parentView.getModel().getValue("orgid");
			bookType = (DynamicObject) parentView.getModel().getValue("booktype");
		} else {// 若父页面不包含组织和账簿类型，则取默认组织和默认主账簿
			String appId = AppMetadataCache.getAppInfo("gl").getId();
			// The permission check uses the parent page's entity and the view permission. The
			// request's current org must be among the orgs this user may view, and it must not be
			// 0.
			HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
					"10", appId, parentView.getEntityId(),
					PermissonType.VIEW.getPermId(), true);
			long defaultOrgId = RequestContext.get().getOrgId();
			if (!permOrgRs.getHasPermOrgs().contains(RequestContext.get().getOrgId()) || defaultOrgId == 0) {
				return null;
			}
			org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(defaultOrgId), "bos_org");
			bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype",
					new QFilter("accounttype", "=", AccountBooksType.MAIN_BOOK.getValue()).toArray());
			// A gl_accountbook must already exist for the default org and main book type, flagged
			// as a business unit. Otherwise null is returned before AccSysUtil is called.
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter("org", "=", defaultOrgId));
			qfBuilder.add(new QFilter("bookstype", "=", bookType.getPkValue()));
			qfBuilder.add("isbizunit", "=", true);
			if (!QueryServiceHelper.exists("gl_accountbook", qfBuilder.toArray())) {
				return null;
			}
		}
		if (org == null || bookType == null) {
			return null;
		}
		AccountBookInfo accountBook = null;
		try {
			accountBook = AccSysUtil.getBookFromAccSys(org.getLong("id"), bookType.getLong("id"));
		} catch (Exception e1) {
			// 取账簿失败时按无账簿处理
		}
		if (accountBook == null) {
			return null;
		}
		// Only a found book is cached, so a null result is looked up again on the next call.
		getPageCache().put(ACCOUNT_BOOK, GLUtil.toSerializedString(accountBook));
		return accountBook;
	}

	/**
	 * use {@link RequestContext#getUserId()}
	 */
	@Deprecated
	public String getUserId() {
		return RequestContext.get().getUserId();
	}

}
