/*
 * Converts one dataset Row into a typed export row; the deprecated ReportQueryParam overload
 * yields null unless overridden.
 */
package kd.fi.gl.report.export.convert;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Row类型转化接口
 *
 */
public interface IDatasetRowTypeConverter<T> {

    T convertTo(Context context, Row row);

    @SdkDeprecated
    default T convertTo(ReportQueryParam param, Row row) {
        return null;
    }
}
