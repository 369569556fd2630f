/*
 * Covers how common dimension fields (comassist1, comassist2) are resolved from the chart of
 * accounts behind an org and book type: in a list, in an opened bill and in imported rows, and in
 * the dimension picker. setUp stores chart 78, whose single common-dimension entry is a project
 * sourced from bd_project. It also stores book 73, which links org 71 and book type 72 to that
 * chart, and a row for chart 78 in the fi table. tearDown empties the caches, because the enabled
 * flag and the dimension list are cached between calls.
 */
package kd.fi.gl.formplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.formplugin.acctformula.CommonAssistF7Plugin;

/** A chart of accounts (78) whose first common dimension is a project, used by org 71's main book. */
class CommonAssistListPluginTest {
    /**
     * Set in setUp and reused by the bill test, so that its bill points to the same org and book
     * type as book 73.
     */
    private DynamicObject org;
    private DynamicObject bookType;

    /**
     * Builds an object from alternating field and value pairs without saving it.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Unlike a bare property, this one also carries the target's entity type, so the property
     * resolves to the registered type.
     */
    private static BasedataProp ref(String name, String entity) {
        BasedataProp p = new BasedataProp();
        p.setName(name);
        p.setBaseEntityId(entity);
        p.setComplexType(EntityMetadataCache.getDataEntityType(entity));
        return p;
    }

    /** A bill or list entity with two common dimension fields of the designer's default source. */
    private static MainEntityType withDimensions(String entity) {
        MainEntityType type = new MainEntityType(entity);
        type.addProperty(ref("comassist1", "bos_assistantdata_detail"));
        type.addProperty(ref("comassist2", "bos_assistantdata_detail"));
        return type;
    }

    /**
     * The source entity that comassist1 currently points to.
     */
    private static String source(MainEntityType type) {
        return ((BasedataProp) type.findProperty("comassist1")).getBaseEntityId();
    }

    @BeforeEach
    void setUp() {
        // The row (78, 1) ties chart 78 to a common-dimension entry. The table is rebuilt on every
        // run so no row is left from earlier.
        DB.execute(DBRoute.of("fi"), "drop table if exists t_bd_comassistentry");
        DB.execute(DBRoute.of("fi"), "create table t_bd_comassistentry (fid bigint, fentryid bigint)");
        DB.execute(DBRoute.of("fi"), "insert into t_bd_comassistentry values (78, 1)");
        // Registers the project type so the dimension's value source resolves to an entity type.
        EntityMetadataCache.register(new BasedataEntityType("bd_project"));
        DynamicObject table = obj("bd_accounttable", "id", 78L);
        DynamicObject project = table.getDynamicObjectCollection("comassistentry").addNew();
        project.set("seq", 1);
        project.set("comassistname", "项目");
        project.set("valuesourcetype", "1");
        project.set("valuesource", obj("bos_entityobject", "id", "bd_project", "number", "bd_project"));
        ORM.storeSave(table);
        org = obj("bos_org", "id", 71L, "number", "A");
        bookType = obj("bd_accountbookstype", "id", 72L, "accounttype", "1");
        ORM.storeSave(org);
        ORM.storeSave(bookType);
        ORM.storeSave(obj("gl_accountbook", "id", 73L, "org", org, "bookstype", bookType, "accounttable", table));
    }

    @AfterEach
    void tearDown() {
        // Clears the cached enabled flag, the cached dimension list and the importer's cached bill
        // data, so the next test reads fresh data.
        new EntityLocalCacheService<Boolean>("bd_accounttable").remove("CommonAssistUtil#isCommonAssistEnabled");
        LocalCacheHelper.remove(CacheKey.getCacheKey(CacheKeyPrefix.COMMON_ASSIST_CACHE, "getAllFromCache"));
        DB.execute(DBRoute.of("fi"), "drop table if exists t_bd_comassistentry");
        ComAssistImportPlugin.ImportHandler.cacheBillData((Map<String, Object>) null, null);
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void aListFilteredByOrgAndBookShowsItsCommonDimensionsAndQueriesThemAsTheirSource() {
        // The filters name org 71 and book type 72. That pair identifies book 73 and therefore
        // chart 78.
        MainEntityType type = withDimensions("gl_voucher_ref");
        ListView view = new ListView("gl_voucher_ref");
        List<QFilter> filters = ((FilterContainer) view.getControl("filtercontainerap")).getContext()
                .getClientQueryFilterParameter().getQFilters();
        filters.add(new QFilter("org.id", "in", List.of(71L)));
        filters.add(new QFilter("booktype.id", "=", 72L));
        CommonAssistListPlugin plugin = view.addPlugin(new CommonAssistListPlugin());
        // billno, plus one column for each of the two dimension fields.
        List<IListColumn> columns = new ArrayList<>(List.of(new ListColumn("billno"), new ListColumn("comassist1.name"),
                new ListColumn("comassist2.name")));

        plugin.beforeCreateListColumns(new BeforeCreateListColumnsArgs(view, columns));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        plugin.beforeCreateListDataProvider(args);
        ListDataProvider provider = (ListDataProvider) args.getListDataProvider();
        provider.setEntityType(type);

        // comassist2 is removed because the chart defines one dimension only. comassist1 takes its
        // caption, "项目", from the chart, and billno keeps a null caption.
        assertEquals(List.of("billno null", "comassist1.name 项目"), columns.stream()
                .map(c -> ((ListColumn) c).getFieldKey() + " " + c.getCaption()).collect(Collectors.toList()));
        // The provider's type now sources comassist1 from bd_project, while the type passed in
        // still has the default. The change is made on the provider's own type.
        assertEquals("bd_project", source((MainEntityType) provider.getEntityType()));
        assertEquals("bos_assistantdata_detail", source(type));
    }

    @Test
    void aBillAndAnImportedBatchGetTheDimensionsOfTheirOrgAndBook() {
        // Bill 5 carries org 71 and book type 72, so opening it should resolve chart 78.
        ORM.storeSave(obj("gl_autotrans", "id", 5L, "org", org, "bookstype", bookType));
        MainEntityType bill = withDimensions("gl_autotrans");
        // Each reference field gets a matching _id field as a Long defaulting to 0.
        for (String[] field : new String[][] {{"org", "bos_org"}, {"bookstype", "bd_accountbookstype"}}) {
            bill.addProperty(ref(field[0], field[1]));
            bill.addProperty(new DynamicSimpleProperty(field[0] + "_id", Long.class, 0L));
        }
        // Registered so that BillView can find the type when the bill is opened.
        EntityMetadataCache.register(bill);
        BillView opened = new BillView("gl_autotrans");
        ((BillShowParameter) opened.getFormShowParameter()).setPkId(5L);
        opened.addPlugin(new AbstractComAssistBillPlugin());
        opened.open();

        // Registers form metadata that names the bill plugin for gl_autotrans, used when the
        // import saves rows.
        FormMetadata form = new FormMetadata();
        form.getPlugins().add(new Plugin(AbstractComAssistBillPlugin.class.getName()));
        MetadataDao.register("gl_autotrans", "gl_autotrans", form);
        // Project P01, id 901, is the member that the imported row names by number.
        ORM.storeSave(obj("bd_project", "id", 901L, "number", "P01"));
        ComAssistImportPlugin importer = new ComAssistImportPlugin();
        importer.setBillFormId("gl_autotrans");
        // The org is given by number "A", the book type by id 72, and the dimension by number
        // "P01".
        Map<String, Object> row = new HashMap<>(Map.of("id", 6L, "org", Map.of("number", "A"), "bookstype", Map.of("id", 72L),
                "comassist1", Map.of("number", "P01")));
        importer.save(List.of(new ImportBillData(row)), null);

        // The opened bill's comassist1 now comes from bd_project.
        assertEquals("bd_project", source(opened.getModel().getDataEntityType()));
        DynamicObject imported = ORM.storeGet("gl_autotrans", 6L).getDynamicObject("comassist1");
        // The imported value resolves to the project entity with id 901, not to the default
        // source.
        assertEquals("bd_project 901", imported.getDataEntityType().getName() + " " + imported.getPkValue());
    }

    @Test
    void thePickerReturnsTheChosenMembersOfEachDimension() {
        // The picker's layout: org and chart header fields, and an entry with one row per
        // dimension, holding its selection type and its members.
        MainEntityType form = new MainEntityType("gl_commonassistf7");
        form.addProperty(ref("org", "bos_org"));
        form.addProperty(ref("accounttable", "bd_accounttable"));
        EntryType rows = new EntryType("commonassistentity");
        rows.addProperty(new DynamicSimpleProperty("isselect", Boolean.class, false));
        for (String field : new String[] {"comassist", "selecttype", "comassistmember", "scomassistmember", "ecomassistmember"}) {
            rows.addProperty(new DynamicSimpleProperty(field, String.class, null));
        }
        form.addProperty(new EntryProp("commonassistentity", rows));
        FormView view = new FormView("gl_commonassistf7", new FormDataModel(form));
        view.getFormShowParameter().setCustomParam("org", "71");
        view.getFormShowParameter().setCustomParam("accountbookstype", "72");
        // The selection is given as "dimension|members", with members separated by commas.
        view.getFormShowParameter().setCustomParam("commonassist", "comassist1|P01,P02");
        CommonAssistF7Plugin picker = view.addPlugin(new CommonAssistF7Plugin());
        // Listeners must be wired before afterCreateNewData, which fills the rows from the
        // commonassist parameter.
        picker.registerListener(new EventObject(view));
        picker.afterCreateNewData(new EventObject(view));

        picker.click(new EventObject(view.getControl("confirm")));
        // An untouched confirm returns the same text the picker was opened with.
        assertEquals("comassist1|P01,P02", view.getReturnData());

        // Selection type "1" is the continuous range. Setting only its start member on row 0 must
        // be rejected with a message that both the start and the end member are required.
        view.getModel().setValue("selecttype", "1", 0);
        view.getModel().setValue("scomassistmember", "P01", 0);
        picker.click(new EventObject(view.getControl("confirm")));
        assertEquals("选择方式为连续时，开始成员和结束成员必须同时有值。", view.lastMessage().text);
    }
}
