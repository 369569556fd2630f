package kd.fi.gl.configuration;

/**
 * @Description 总账账簿olap配置
 */
public class AcctOlapConfiguration {
}
