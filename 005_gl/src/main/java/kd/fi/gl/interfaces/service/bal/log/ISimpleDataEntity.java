package kd.fi.gl.interfaces.service.bal.log;

/**
 * 简单数据（所有字段都是null或者基础数据类型和string类型，没有引用类型字段），用于map、list对象，减少内存占用
 * */
public interface ISimpleDataEntity {
}
