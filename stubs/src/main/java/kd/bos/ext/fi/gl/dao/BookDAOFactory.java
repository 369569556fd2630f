// Stand-in for the platform type kd.bos.ext.fi.gl.dao.BookDAOFactory: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.dao;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Account books of an application by org and book type (entity "&lt;app&gt;_accountbook" unless a run sets another). */
public class BookDAOFactory {
    private static final Map<String, String> BOOK_ENTITIES = new ConcurrentHashMap<>();

    public static void setBookEntity(String app, String entity) {
        BOOK_ENTITIES.put(app, entity);
    }

    public static BookDAO getBookDAO(String app) {
        return new BookDAO(BOOK_ENTITIES.getOrDefault(app, app + "_accountbook"));
    }

    public static class BookDAO {
        private final String entity;

        BookDAO(String entity) {
            this.entity = entity;
        }

        /** Books of the orgs: org id -> book type id (0 when the books have none) -> book. */
        public Table<Long, Long, BookVO> query(String app, Collection<Long> orgIds, Object filter) {
            Table<Long, Long, BookVO> t = HashBasedTable.create();
            for (DynamicObject b : ORM.storeLoad(entity, new QFilter[] {new QFilter("org", "in", orgIds)})) {
                BookVO vo = new BookVO();
                vo.setId(b.getLong("id"));
                vo.setOrgId(b.getLong("org.id"));
                vo.setBookTypeId(b.getLong("booktype.id"));
                vo.setCurPeriodId(b.getLong("curperiod.id"));
                vo.setStartPeriodId(b.getLong("startperiod.id"));
                vo.setEndInit(b.getBoolean("isendinit"));
                t.put(vo.getOrgId(), vo.getBookTypeId(), vo);
            }
            return t;
        }
    }
}
