/*
 * Validates profit-and-loss carry-forward programme records of entity gl_transplprogram. validate
 * walks each data entity and reports two problems: a missing carry-forward account list when the
 * designated-account flag is on, and a non-leaf common dimension value as found by
 * FinalProcessUtil. getFormatErrorString chooses the text of the first message. The addMessage
 * override turns a title and content into a ValidationErrorInfo and adds it to the shared validate
 * result.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.fi.gl.util.FinalProcessUtil;

/**
 * 损益结转方案 校验
 */
public class TransPLProgramValidator extends AbstractValidator {

    private static final String ENTITY_NAME = "gl_transplprogram";
    private static final String IS_DES_ACCT = "isdesacct";

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setEntityKey(ENTITY_NAME);
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        // Every message built here carries the fixed error code Error001 and an empty first
        // argument, whatever its title or level.
        ValidationErrorInfo operateInfo = new ValidationErrorInfo("", dataEntity, "Error001", title, content, errorLevel);
        this.getValidateResult().addErrorInfo(operateInfo);
    }

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntitys = this.getDataEntities();

        for(ExtendedDataEntity dataEntity : dataEntitys) {
            String billno = (String) dataEntity.getValue("billno");
            DynamicObjectCollection transacct = (DynamicObjectCollection)dataEntity.getValue("transacct");

            // 勾选指定结转科目时，结转科目下必须有数据
            boolean isdesacct = (Boolean) dataEntity.getValue(IS_DES_ACCT);
            // A null collection and an empty one are treated alike, while with the flag off an
            // empty list passes.
            if (isdesacct && (transacct == null || transacct.size() == 0)) {
                StringBuffer buf = getFormatErrorString(billno);
                addMessage(dataEntity, buf.toString(), ErrorLevel.Error);
            }
            //公共维度取值必须为叶子节点
            boolean exists = FinalProcessUtil.isComAssistExistsNoLeaf(dataEntity);
            if (exists) {
                //公共维度值必须为明细值。
                addErrorMessage(dataEntity, ResManager.loadKDString("公共维度值必须为明细值。", "TransPLProgramValidator_2", "fi-gl-opplugin", new Object[0]));
            }
        }
    }

    private StringBuffer getFormatErrorString(String billno) {
        StringBuffer buf = new StringBuffer();
        // A billno of only spaces counts as missing, so "  " gets the generic text instead of the
        // message that passes billno for the %s placeholder.
        if (billno != null && !billno.trim().equals("")) {
            buf.append(ResManager.loadKDString("%s：请填写“结转科目”", "TransPLProgramValidator_1", "fi-gl-opplugin", new Object[]{billno}));
        } else {
            buf.append(ResManager.loadKDString("请填写结转科目。", "TransPLProgramValidator_0", "fi-gl-opplugin", new Object[0]));
        }
        return buf;
    }
}
