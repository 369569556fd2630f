package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.List;

import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.orm.query.QFilter;

/**
 * 自动转账列表（分录行）下自动转账项目监听
 */
public interface IEntryFilterListener extends IEditFilterListener {
    /**
     * 过滤字段所在的分录标识 例如 autotransentry
     *
     * @return 分录标识
     */
    String filterEntryField();


    /**
     * 分录的多行数据进行过滤
     */
    List<QFilter> entryGridSetRowData(EditView editView, EntryGridSetRowDataEvent entryGridSetRowDataEvent);
}
