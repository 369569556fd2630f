/*
 * Runs as a validator but changes data. It reads the target period from the operation option,
 * finds the main account book of the root organisation, then sets that book's current period to
 * the chosen period and saves it. Lookup and save failures become business exceptions that abort
 * the operation, rather than validation messages.
 */
package kd.fi.gl.opplugin;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 反关账：将主账簿的当前期间设置为指定期间
 */
public class AntiClosePeriodValidator extends AbstractValidator {

    /**
     * Operate option passed in through the constructor. Its variables carry the org and the period
     * chosen for the reverse close.
     */
    private OperateOption option;

    public AntiClosePeriodValidator(OperateOption option) {
        this.option = option;
    }

    @Override
    public void validate() {
        // 选择的反月结组织
        String org = option.getVariables().get("orgid");
        // Long.valueOf below throws NumberFormatException if this value is null or not numeric.
        String period = option.getVariables().get("anitPeriod");
        // 获取集团id
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 获取账簿id
        Long companyid = fromOrgGetBook(org, rootOrgId);
        startAnitClosePeriod(companyid, Long.valueOf(period));

    }

    /**
     * 获取集团主账簿ID
     */
    private Long fromOrgGetBook(String org, long rootOrgId) {
        long bookId = 0;
        try {
            // Filters books by the root org id and the main-book flag. If several books match, the
            // first row returned is used.
            QFilter qf = new QFilter("org", "in", String.valueOf(rootOrgId));
            QFilter isMain = new QFilter("ismainbook", "=", "1");
            DynamicObjectCollection bookid =
                QueryServiceHelper.query("gl_accountbook", "id", new QFilter[] {qf, isMain});
            // An empty result makes get(0) throw, and the catch turns that into the exception
            // saying no book id was found.
            bookId = bookid.get(0).getLong("id");
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("未获取到账簿ID。", "AntiClosePeriodValidator_0", "fi-gl-opplugin"));
        }
        return bookId;
    }

    // 设置账簿反结账期间，失败时抛出异常
    private void startAnitClosePeriod(Long companyid, Long periodID) {
        // 查找账簿
        try {
            DynamicObject book = BusinessDataServiceHelper.loadSingle(companyid, "gl_accountbook");
            // The loaded book gets its curperiod replaced by the period id, then is written back
            // through BusinessDataWriter.
            book.set("curperiod", periodID);
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("gl_accountbook"),
                new DynamicObject[] {book});
        } catch (Exception e) {
            // The cause's message is appended to the localized text, so the underlying failure
            // shows in the error.
            throw new KDBizException(ResManager.loadKDString("设置账簿反结账期间失败。", "AntiClosePeriodValidator_1", "fi-gl-opplugin") + e.getMessage());
        }
    }

}
