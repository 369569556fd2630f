package kd.fi.gl.formplugin.voucher.list.query;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Pages through a query that runs once per batch of parameters (for example a batch of org ids):
 * the first {@code start} rows over all batches are skipped, the next {@code limit} rows are kept.
 *
 * @param <T> the batch parameter
 */
public class BatchPageQuery<T> {

	private final Iterator<T> batches;
	private final Consumer<Row> skippedRowConsumer;
	private final Consumer<Row> rowConsumer;
	private final Function<Param<T>, DataSet> queryFunc;

	public BatchPageQuery(Iterator<T> batches, Consumer<Row> skippedRowConsumer, Consumer<Row> rowConsumer,
			Function<Param<T>, DataSet> queryFunc) {
		this.batches = batches;
		this.skippedRowConsumer = skippedRowConsumer;
		this.rowConsumer = rowConsumer;
		this.queryFunc = queryFunc;
	}

	/**
	 * Each batch is asked for the rows still to skip plus the rows still wanted, from its first row,
	 * so the rows skipped in a batch are seen (and counted) before the kept ones.
	 */
	public void query(int start, int limit) {
		// A negative start counts as 0.
		int toSkip = Math.max(start, 0);
		int remaining = limit;
		// A limit of 0 or less runs no query at all.
		while (remaining > 0 && batches.hasNext()) {
			T batch = batches.next();
			// Every batch is read from its row 0. With start 20 and limit 10, a first batch
			// returning 12 rows skips all 12. The next batch is then asked for 8 + 10 = 18 rows.
			try (DataSet dataSet = queryFunc.apply(new Param<>(batch, 0, toSkip + remaining))) {
				for (Row row : dataSet) {
					if (toSkip > 0) {
						skippedRowConsumer.accept(row);
						toSkip--;
					} else if (remaining > 0) {
						rowConsumer.accept(row);
						remaining--;
					} else {
						// Once the page is full, the rest of the data set is left unread.
						break;
					}
				}
			}
		}
	}

	public static class Param<T> {
		private final T param;
		private final int start;
		private final int limit;

		public Param(T param, int start, int limit) {
			this.param = param;
			this.start = start;
			this.limit = limit;
		}

		public T getParam() {
			return param;
		}

		public int getStart() {
			return start;
		}

		public int getLimit() {
			return limit;
		}
	}
}
