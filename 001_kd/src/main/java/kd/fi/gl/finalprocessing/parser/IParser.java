/*
 * Contract for a parser that computes one result from a scheme each time parse is called.
 */
package kd.fi.gl.finalprocessing.parser;

/**
 * 期末处理方案的表达式解析器：解析出方案各行生成凭证所需的取数结果
 */
public interface IParser<T> {

    T parse();
}
