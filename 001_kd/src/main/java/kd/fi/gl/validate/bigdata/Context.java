/*
 * Holds the shared state for one validation run: the operate option, every wrapped bill, the new
 * bills, and the saved bills keyed by id. It also keeps a temporary id map of saved bills that no
 * database row has matched yet. The validator fills these through setters before and during its
 * stages, and subclasses can add their own fields.
 */
package kd.fi.gl.validate.bigdata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

/**
 * 流程上下文<br>
 * 1.公共部分初始化负责流程上下文<br>
 * 2.每个具体验证器的构造私有的扩展内容<br>
 */
public class Context implements AutoCloseable {

    /**操作选项*/
    private OperateOption operateOption;

    /**验证数据源的封装对象*/
    private List<ExtDataEntityWrapper> allDataEntityWrapper;

    /**新保存的单据对象集合*/
    private List<ExtDataEntityWrapper> newDataEntities;

    /**
     * id ~ ExtDataEntityWrapper
     */
    private Map<Long, ExtDataEntityWrapper> idDataEntityMap;

    /**
     * id ~ ExtDataEntityWrapper
     * <p>
     * 用作生命周期校验时的临时缓存
     */
    private Map<Long, ExtDataEntityWrapper> tempIdDataEntityMap;

    /**
     * Every field starts as null; the validator's initContext must set the collections before any
     * getter is used.
     */
    public Context() {

    }

    public OperateOption getOperateOption() {
        return operateOption;
    }

    public void setOperateOption(OperateOption operateOption) {
        this.operateOption = operateOption;
    }

    public List<ExtDataEntityWrapper> getAllDataEntityWrapper() {
        return allDataEntityWrapper;
    }

    public void setAllDataEntityWrapper(List<ExtDataEntityWrapper> allDataEntityWrapper) {
        this.allDataEntityWrapper = allDataEntityWrapper;
    }

    public List<ExtDataEntityWrapper> getNewDataEntities() {
        return newDataEntities;
    }

    public void setNewDataEntities(List<ExtDataEntityWrapper> newDataEntities) {
        this.newDataEntities = newDataEntities;
    }

    public Map<Long, ExtDataEntityWrapper> getIdDataEntityMap() {
        return idDataEntityMap;
    }

    public void setIdDataEntityMap(Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        this.idDataEntityMap = idDataEntityMap;
    }

    public Map<Long, ExtDataEntityWrapper> getTempIdDataEntityMap() {
        return tempIdDataEntityMap;
    }

    public void setTempIdDataEntityMap(Map<Long, ExtDataEntityWrapper> tempIdDataEntityMap) {
        this.tempIdDataEntityMap = tempIdDataEntityMap;
    }

    /**
     * The body is empty, so the validator's finally call releases nothing unless a subclass
     * overrides this method.
     */
    @Override
    public void close() {

    }
}
