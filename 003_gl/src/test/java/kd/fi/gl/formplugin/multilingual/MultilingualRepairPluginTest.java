/*
 * Tests the export and import of multilingual names for accounts and account types through the
 * repair form. setUp recreates six tables on the gl route with fixed rows and stores the matching
 * org, account and account-type objects. It then builds the form with the filepanel attachment
 * panel, registers the plug-in's listeners and selects organisation 71 and account table 78.
 * exportEditAndImport drives a full round trip and returns the exported sheet; names reads the
 * language rows back. tearDown drops the tables and clears the store.
 */
package kd.fi.gl.formplugin.multilingual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;

class MultilingualRepairPluginTest {
    private static final DBRoute GL = DBRoute.of("gl");
    /**
     * Each entry is a table name followed by its column list; the name is cut off at the first
     * space for the drop statements.
     */
    private static final String[] TABLES = {"t_bd_account_u (fdataid bigint, fuseorgid bigint)",
            "t_bd_account (fid bigint, fnumber varchar(50), faccounttableid bigint, fcreateorgid bigint)",
            "t_bd_account_l (fid bigint, fpkid varchar(36), flocaleid varchar(10), fname varchar(100), ffullname varchar(255))",
            "t_bd_accounttable (fid bigint, fname varchar(100))",
            "t_bd_accounttype (fid bigint, faccounttableid bigint, fnumber varchar(50), fname varchar(100), fcreatorid bigint)",
            "t_bd_accounttype_l (fid bigint, fpkid varchar(36), flocaleid varchar(10), fname varchar(100), ffullname varchar(255))"};

    private FormView view;
    private MultilingualRepairPlugin plugin;

    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @BeforeEach
    void setUp() {
        for (String table : TABLES) {
            // Dropping before creating keeps a table left over from an earlier run from breaking
            // the create.
            DB.execute(GL, "drop table if exists " + table.substring(0, table.indexOf(' ')));
            DB.execute(GL, "create table " + table);
        }
        // Account 81 has Chinese and English names but account 82 only a Chinese one, so the
        // export shows empty English cells for 82.
        String[] rows = {"t_bd_account_u values (81, 71)", "t_bd_account_u values (82, 71)",
                "t_bd_account values (81, '1001', 78, 71)", "t_bd_account values (82, '1002', 78, 71)",
                "t_bd_account_l values (81, 'p1', 'zh_CN', '库存现金', '库存现金')",
                "t_bd_account_l values (81, 'p2', 'en_US', 'Cash', 'Cash')",
                "t_bd_account_l values (82, 'p3', 'zh_CN', '银行存款', '银行存款')",
                "t_bd_accounttable values (78, 'Standard')", "t_bd_accounttype values (61, 78, 'A', '资产', 71)",
                "t_bd_accounttype_l values (61, 'q1', 'zh_CN', '资产', '资产类')",
                "t_bd_accounttype_l values (61, 'q2', 'en_US', 'Asset', 'Asset')"};
        for (String row : rows) {
            DB.execute(GL, "insert into " + row);
        }
        ORM.storeSave(obj("bos_org", "id", 71L, "name", "Org A"));
        ORM.storeSave(obj("bd_accountview", "id", 81L, "masterid", 81L, "number", "1001"));
        ORM.storeSave(obj("bd_accountview", "id", 82L, "masterid", 82L, "number", "1002"));
        ORM.storeSave(obj("bd_accounttype", "id", 61L, "number", "A", "accounttableid", 78L));
        view = new FormView("gl_multilingualrepair", new FormDataModel("gl_multilingualrepair"));
        AttachmentPanel panel = new AttachmentPanel();
        panel.setKey("filepanel");
        view.addControl(panel);
        plugin = view.addPlugin(new MultilingualRepairPlugin());
        plugin.registerListener(new EventObject(view));
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.addNew().set("fbasedataid", obj("bos_org", "id", 71L));
        // The org field is a multi-select value, filled as a collection whose rows hold the
        // organisation in fbasedataid.
        view.getModel().setValue("org", orgs);
        view.getModel().setValue("accounttable", obj("bd_accounttable", "id", 78L));
    }

    @AfterEach
    void tearDown() {
        for (String table : TABLES) {
            DB.execute(GL, "drop table if exists " + table.substring(0, table.indexOf(' ')));
        }
        ORM.storeClear();
    }

    /** Exports the type's names, lets the user rename one cell of the file, uploads it and imports it. */
    private List<List<String>> exportEditAndImport(String type, int row, int cell, String text) throws Exception {
        // Type "1" selects accounts and type "2" account types, as the tests use them.
        view.getModel().setValue("type", type);
        plugin.itemClick(new ItemClickEvent(view, "outputdata", "outputdata"));
        List<Object[]> actions = view.getService(IClientViewProxy.class).getActions();
        // The exported file's address is the second element of the last action the view sent to
        // the client.
        String url = (String) actions.get(actions.size() - 1)[1];
        List<List<String>> exported = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(CacheHelper.getTempFileCache().getInputStream(url))) {
            for (Row r : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // Every cell is read as a string; POI's getStringCellValue throws on a numeric
                // cell, so the export must write text.
                r.forEach(c -> cells.add(c.getStringCellValue()));
                exported.add(cells);
            }
            // Row and cell are zero-based and row 0 is the header, so row 1 cell 6 is account 81's
            // English name in the header order asserted below.
            wb.getSheetAt(0).getRow(row).getCell(cell).setCellValue(text);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            String upload = CacheHelper.getTempFileCache().saveAsUrl("names.xlsx", out.toByteArray(), 600);
            // The upload event passes the stored file's address to the plug-in, which the
            // importdata operation then reads.
            plugin.afterUpload(new UploadEvent(view, "filepanel", new Object[] {Map.of("url", upload)}));
        }
        view.invokeOperation("importdata");
        // The returned rows are the sheet as exported, before the edited cell was written.
        return exported;
    }

    private static List<String> names(String table) {
        // Rows are ordered by id, then locale, and each is formatted as "id locale name/fullname"
        // for comparison.
        return DB.query(GL, "select fid, flocaleid, fname, ffullname from " + table + " order by fid, flocaleid", rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getLong(1) + " " + rs.getString(2) + " " + rs.getString(3) + "/" + rs.getString(4));
            }
            return out;
        });
    }

    @Test
    void accountNamesAreExportedPerLanguageAndTheEditedFileIsImportedBack() throws Exception {
        // Only account 81's English name changes to Cash on hand; its English full name and every
        // Chinese row keep their values.
        List<List<String>> exported = exportEditAndImport("1", 1, 6, "Cash on hand");

        assertEquals(List.of(List.of("科目ID", "科目编码", "科目表", "创建组织", "科目名称&zh_CN", "科目长名称&zh_CN",
                "科目名称&en_US", "科目长名称&en_US"), List.of("81", "1001", "Standard", "Org A", "库存现金", "库存现金", "Cash", "Cash"),
                List.of("82", "1002", "Standard", "Org A", "银行存款", "银行存款", "", "")), exported);
        assertEquals(List.of("81 en_US Cash on hand/Cash", "81 zh_CN 库存现金/库存现金", "82 zh_CN 银行存款/银行存款"),
                names("t_bd_account_l"));
    }

    @Test
    void anAccountTypeKeepsEveryLanguageOfTheImportedFile() throws Exception {
        // Cell 8 of the first type row is the English full name, so only 61's English full name
        // becomes Assets.
        exportEditAndImport("2", 1, 8, "Assets");

        assertEquals(List.of("61 en_US Asset/Assets", "61 zh_CN 资产/资产类"), names("t_bd_accounttype_l"));
    }

    @Test
    void theNamesOfTheFileAreImportedAlthoughOneOfItsAccountsWasDeletedMeanwhile() throws Exception {
        // Account 82 is removed from the store before the round trip while its table rows stay.
        // The import still writes 81's new name and leaves 82's row as it was.
        ORM.storeDelete("bd_accountview", 82L); // 1002 is deleted once the file was exported
        exportEditAndImport("1", 1, 6, "Cash on hand");

        assertEquals(List.of("81 en_US Cash on hand/Cash", "81 zh_CN 库存现金/库存现金", "82 zh_CN 银行存款/银行存款"),
                names("t_bd_account_l"));
    }

    @Test
    void anAccountTypeIsImportedBesideATypeOfTheSameNumberInAnotherTable() throws Exception {
        // Table 79 holds a second type numbered A (62, without names) and a type B (63, with a
        // Chinese name). The import for table 78 must change only 61, leave 63's row unchanged and
        // add none for 62.
        DB.execute(GL, "insert into t_bd_accounttable values (79, 'Budget')");
        DB.execute(GL, "insert into t_bd_accounttype values (62, 79, 'A', '资产', 71), (63, 79, 'B', '负债', 71)");
        DB.execute(GL, "insert into t_bd_accounttype_l values (63, 'q3', 'zh_CN', '负债', '负债类')");
        ORM.storeSave(obj("bd_accounttype", "id", 62L, "number", "A", "accounttableid", 79L)); // no names yet
        ORM.storeSave(obj("bd_accounttype", "id", 63L, "number", "B", "accounttableid", 79L));
        exportEditAndImport("2", 1, 8, "Assets");

        assertEquals(List.of("61 en_US Asset/Assets", "61 zh_CN 资产/资产类", "63 zh_CN 负债/负债类"), names("t_bd_accounttype_l"));
    }

    @Test
    void anAccountImportThatTheDatabaseRefusesIsReportedAndWritesNothing() throws Exception {
        // Thirteen characters repeated 25 times make 325, more than the column's 255, so the
        // database refuses the write.
        exportEditAndImport("1", 1, 5, "Cash on hand ".repeat(25)); // longer than the column's 255

        assertEquals("导入失败，数据未写入。", view.lastMessage().text);
        // No row changed, not even 81's English name, so the refused import wrote nothing at all.
        assertEquals(List.of("81 en_US Cash/Cash", "81 zh_CN 库存现金/库存现金", "82 zh_CN 银行存款/银行存款"), names("t_bd_account_l"));
    }

    @Test
    void anAccountTypeImportThatTheDatabaseRefusesIsReportedAndWritesNothing() throws Exception {
        // Seven characters repeated 40 times make 280, over the 255 limit of the full-name column.
        exportEditAndImport("2", 1, 8, "Assets ".repeat(40)); // longer than the column's 255

        assertEquals("导入失败，数据未写入。", view.lastMessage().text);
        assertEquals(List.of("61 en_US Asset/Asset", "61 zh_CN 资产/资产类"), names("t_bd_accounttype_l"));
    }

    @Test
    void importingWithoutAnUploadedFileAsksForIt() {
        view.getModel().setValue("type", "1");
        view.invokeOperation("importdata");

        assertEquals("请先上传需要导入的模板文件(*.xlsx)。", view.lastMessage().text);
        // All three account name rows remain, so the refused import wrote nothing.
        assertEquals(3, names("t_bd_account_l").size());
    }
}
