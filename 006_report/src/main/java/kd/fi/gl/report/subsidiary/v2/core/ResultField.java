/*
 * Describes one output column as a named, typed field plus a function that computes its value from
 * a report row. toDataSet wraps the row iterator so that each row is converted lazily, when the
 * DataSet reads it. The optional handler runs on the row first, then every field's function is
 * applied in list order. Each function also receives the array being filled, so a field can read
 * values already computed by fields earlier in the list.
 */
package kd.fi.gl.report.subsidiary.v2.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * 报表字段
 */
public class ResultField<ROW> {
	/**
	 * 字段
	 */
    private final Field field;

	/**
	 * 取值函数
	 */
    private final BiFunction<ROW,Object[],Object> extractFunction;

    public ResultField(String name, DataType dataType, Function<ROW,Object> extractFunction) {
		this.field = new Field(name, dataType);
		// The one-argument form ignores the partly filled array.
		this.extractFunction = (x,y)->extractFunction.apply(x);
    }

	public ResultField(String name, DataType dataType , BiFunction<ROW,Object[],Object> extractFunction) {
		this.field = new Field(name, dataType);
		this.extractFunction = extractFunction;
    }

    public Field getField() {
        return field;
    }

    public BiFunction<ROW,Object[],Object> getExtractFunction() {
        return extractFunction;
    }

	public static <ROW> DataSet toDataSet(List<ResultField<ROW>> fields, Iterator<ROW> result, Consumer<ROW> rowHandler, Algo algo) {
		int size = fields.size();
		Iterator<Object[]> datas = new Iterator<Object[]>() {

			@Override
			public boolean hasNext() {
				return result.hasNext();
			}

			@Override
			public Object[] next() {
				Object[] data = null;
				if (hasNext()) {
					ROW balRow = result.next();
					if (rowHandler != null) {
						rowHandler.accept(balRow);
					}
					data = new Object[size];
					for (int i = 0; i < size; i++) {
						// When field i runs, only indexes below i are set, and later slots are
						// still null.
						data[i] = fields.get(i).getExtractFunction().apply(balRow,data);
					}
				}
				return data;
			}
		};
		RowMeta rowMeta = new RowMeta(fields.stream().map(ResultField::getField).toArray(Field[]::new));
		return algo.createDataSet(datas, rowMeta);
	}

	public static <ROW> DataSet toDataSet(List<ResultField<ROW>> fields, List<ROW> result, Algo algo) {
		return toDataSet(fields, result.iterator(), null, algo);
	}

	public static <ROW> DataSet toDataSet(List<ResultField<ROW>> fields, List<ROW> result) {
		// Creates a new Algo named ResultField on each call.
		return toDataSet(fields, result.iterator(), null, Algo.create("ResultField"));
	}
}
