/*
 * Contract that turns a parameter map into an entry generator for one scheme row.
 */
package kd.fi.gl.finalprocessing.amort;

import java.util.Map;

/**
 * 按参数（amortInfo：摊销信息 AmortGenVchInfo；targetRow / destRow：方案行）构建分录生成器
 */
public interface IAmortEntryGeneratorBuilder {

    IAmortEntryGenerator build(Map<String, Object> params);
}
