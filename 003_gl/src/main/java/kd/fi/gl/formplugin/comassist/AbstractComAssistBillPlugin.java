/*
 * Fits a bill form to the common assist fields set up for its organization and book type. When the
 * form asks for its entity type, the org and book type come from the loaded model, from a load of
 * the saved bill, or from the show parameters of a new bill. The form then gets an entity type
 * rebuilt from the matching ComAssistTable; during import, the type from the import handler is
 * used instead. After data binding, and whenever org or book type changes, the comassist fields on
 * the view are reshaped from the same table. Each comassist F7 picker is filtered by its common
 * assist definition.
 */
package kd.fi.gl.formplugin.comassist;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class AbstractComAssistBillPlugin extends AbstractBillPlugIn {
    /**
     * Form ids where a new bill with no pk may still get a modified entity type, using org and
     * book type taken from the custom show parameters.
     */
    private static final Set<String> needSetDefValEntitySet = new HashSet<>(Arrays.asList("gl_transplprogram", "gl_autotrans", "gl_adjustexchangerate", "gl_voucheramortacheme"));
    /**
     * Form ids whose comassist fields are neither reshaped nor cleared when org or book type
     * changes.
     */
    private static final Set<String> noCleanValueEntitySet = new HashSet<>(Collections.singletonList("gl_autotrans"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Probes controls from index 1 upward and stops at the first index with no control, so a
        // gap in the numbering ends the scan there.
        int index = 0;
        // Org and book type are read once, here, and captured by every listener below, so the F7
        // filters use these ids for the life of the listeners.
        long orgId = getOrgId();
        long bookTypeId = getBookTypeId();
        BasedataEdit comAssistControl;
        while (true) {
            index++;
            comAssistControl = (BasedataEdit) getControl(CommonAssistUtil.getComassistField(index));
            if (comAssistControl == null) {
                break;
            }
            // Copies the loop counter so the lambda can capture it.
            int finalIndex = index;
            comAssistControl.addBeforeF7SelectListener(listener -> {
                // If no table exists for the pair, no filter is added. Otherwise each common
                // assist whose key equals this control's field key adds a QFilter built from its
                // value source entity type and the org.
                ComAssistTable.get(orgId, bookTypeId).ifPresent(commonAssistTable -> commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                    if (commonAssist.key.equals(CommonAssistUtil.getComassistField(finalIndex)))
                        listener.getCustomQFilters().add(ComAssistService.generateQFilter(commonAssist, MetadataServiceHelper.getDataEntityType(commonAssist.valueSource),
                                orgId));
                }));
            });
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Stops when common assists are disabled, or when the import handler has already supplied
        // a different entity type.
        if(!CommonAssistUtil.isCommonAssistEnabled() || getEntityTypeForImport(e)) {
            return;
        }
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        String formId = billShowParameter.getFormId();
        Object pkId = billShowParameter.getPkId();
        IDataModel model = getModel();
        long orgId;
        long booktypeId;
        String orgFieldName = getOrgKey();
        String booktypeFieldName = getBookTypeKey();
        // Loaded data wins. A new bill, with no pk, falls back to the show parameters. An existing
        // bill loads only its org and book type fields by pk.
        if (model.isDataLoaded()) {
            orgId = (long) model.getValue(GLField.id_(orgFieldName));
            booktypeId = (long) model.getValue(GLField.id_(booktypeFieldName));
        } else {
            if (pkId == null) {
                // Other forms keep their original entity type for new bills.
                if(!needSetDefValEntitySet.contains(formId)) {
                    return;
                }
                Map<String, Object> customParams = billShowParameter.getCustomParams();
                boolean needSetDefaultValue = false;
                // A default is needed only if some custom parameter whose key starts with
                // "comassist" holds a non-empty JSONArray.
                for (Map.Entry<String, Object> customParamsEntry : customParams.entrySet()) {
                    if (customParamsEntry.getKey().startsWith("comassist")) {
                        if (CollectionUtils.isNotEmpty((JSONArray) customParamsEntry.getValue())) {
                            needSetDefaultValue = true;
                            break;
                        }
                    }
                }
                if (!needSetDefaultValue) {
                    return;
                }
                // The org from the parameters is used only if it is present and the user holds NEW
                // permission on it for this form. Otherwise the current request org is tried, then
                // an accounting org from AccSysUtil with NEW permission.
                if (StringUtils.isNotBlank(customParams.get(orgFieldName)) && GLUtil.hasPermission(PermissonType.NEW.getPermId(), Long.parseLong(customParams.get(orgFieldName).toString()), formId)) {
                    orgId = Long.parseLong(customParams.get(orgFieldName).toString());
                } else {
                    orgId = RequestContext.get().getOrgId();
                    if(!GLUtil.hasPermission(PermissonType.NEW.getPermId(), orgId, formId)){
                        orgId = AccSysUtil.getAccountingOrg(getView().getEntityId(), false, PermissonType.NEW);
                    }
                }
                booktypeId = getDefBookTypeByOrg(orgId, booktypeFieldName);
            } else {
                DynamicObject billDyn = BusinessDataServiceHelper.loadSingle(pkId, formId, String.join(",",orgFieldName, booktypeFieldName));
                orgId = billDyn.getLong(GLField.id_(orgFieldName));
                booktypeId = billDyn.getLong(GLField.id_(booktypeFieldName));
            }
        }
        // With no table for the pair, the original entity type is kept. The model cache is updated
        // after the type is set.
        e.setNewEntityType((MainEntityType) ComAssistTable.get(orgId, booktypeId).map(table -> ComAssistTableService.modifyEntityType(table, e.getOriginalEntityType())).orElseGet(e::getOriginalEntityType));
        getModel().updateCache();
    }

    /**
     * The handler's result is always set. The method returns true only when it is a different
     * instance from the original, that is, when a table was cached for this thread by
     * ComAssistImportPlugin.
     */
    protected boolean getEntityTypeForImport(GetEntityTypeEventArgs e) {
        e.setNewEntityType(ComAssistImportPlugin.ImportHandler.getEntityType(e.getOriginalEntityType()));
        return e.getOriginalEntityType() != e.getNewEntityType();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        rebuildCommonAssistFields();
    }

    protected void rebuildCommonAssistFields(){
        IDataModel model = getModel();
        long orgId = (long) model.getValue(GLField.id_(getOrgKey()));
        long bookTypeId = (long) model.getValue(GLField.id_(getBookTypeKey()));
        ComAssistTable.get(orgId, bookTypeId).ifPresent(commonAssistTable -> ComAssistTableService.modifyCommonAssistFields(commonAssistTable, getView()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
       String orgFieldName = getOrgKey();
       String bookTypeFieldName = getBookTypeKey();
       long orgId = (long) getModel().getValue(GLField.id_(orgFieldName));
       long bookTypeId = (long) getModel().getValue(GLField.id_(bookTypeFieldName));
       String propName = e.getProperty().getName();
       // Only changes to the org or book type field act. The fields are first reshaped for the new
       // pair, then every comassist value is cleared.
       if(propName.equals(orgFieldName) || propName.equals(bookTypeFieldName)) {
           if(!noCleanValueEntitySet.contains(getView().getFormShowParameter().getFormId())){
               ComAssistTable.get(orgId, bookTypeId).ifPresent(commonAssistTable -> ComAssistTableService.modifyCommonAssistFields(commonAssistTable, getView()));
               cleanComAssistValue();
           }
       }
    }

    /**
     * Returns 0 when AccSysUtil lists no books for the org, or when none load from the cache. It
     * prefers the book whose bookstype_id equals the book type passed in the custom parameters,
     * and otherwise takes the first loaded book. Example: books of types 10 and 20 with parameter
     * "20" give 20; with parameter "30" the map's first book decides.
     */
    protected long getDefBookTypeByOrg(Long orgId,String bookTypeFieldName) {
        long bookTypeId = 0L;
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);
        if (!bookIdList.isEmpty()) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object booktypeId = customParams.get(bookTypeFieldName);
            DynamicObject book = null;
            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdList.toArray(), "gl_accountbook");
            if (booktypeId != null) {
                for (Map.Entry<Object, DynamicObject> bookEntry : books.entrySet()) {
                    DynamicObject accountBook = bookEntry.getValue();
                    long btypeid = accountBook.getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        book = accountBook;
                        break;
                    }
                }
            }
            if (book == null && !books.isEmpty()) {
                book = books.values().iterator().next();
            }
            if (book != null) {
                bookTypeId = Long.parseLong(((DynamicObject) book.get("bookstype")).getPkValue().toString());
            }
        }
        return bookTypeId;
    }

    protected void cleanComAssistValue(){
        // Takes every field key of the entity type that starts with "comassist". Only non-null
        // values are set to null, and empty fields are left alone.
        Set<String> comAssistFields = getModel().getDataEntityType().getAllFields().keySet().stream().filter(field -> field.startsWith("comassist")).collect(Collectors.toSet());
        comAssistFields.forEach(comAssistField -> {
            Object value = getModel().getValue(comAssistField);
            if(Objects.nonNull(value)){
                getModel().setValue(comAssistField, null);
            }
        });
    }

    protected String getOrgKey(){
        // Field keys come from FieldConfig per entity id: item1 is the org key and item2 is the
        // book type key.
        return FieldConfig.getOrgAndBookTypeFieldKey(this.getView().getEntityId()).item1;
    }
    protected String getBookTypeKey(){
        return FieldConfig.getOrgAndBookTypeFieldKey(this.getView().getEntityId()).item2;
    }

    protected long getOrgId() {
        // Reads the id sub-property of the field and casts it to long, so the field must hold a
        // value.
        return (long) getModel().getValue(GLField.id_(getOrgKey()));
    }

    protected long getBookTypeId() {
        return (long) getModel().getValue(GLField.id_(getBookTypeKey()));
    }
}
