/*
 * Entry point for notice work. delivery drops empty or no-op requests, wraps the ids in a
 * NoticeQueueParam, and defers publishing until the current transaction commits, discarding it on
 * rollback. A single voucher is dispatched in the calling thread; larger sets are sent to a
 * message queue as JSON.
 */
package kd.fi.gl.notice;

import com.google.common.collect.Sets;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class NoticeMessenger {

	private static final Log logger = LogFactory.getLog(NoticeMessenger.class);

	public static void delivery(Long[] voucherIds, NoticeAction noticeAction) {

		logger.info("begin to delivery, voucherIds={}, action={}", voucherIds, noticeAction);

		if (ArrayUtils.isEmpty(voucherIds) || noticeAction == null || noticeAction == NoticeAction.DO_NOTHING) {
			return;
		}

		// Converting to a set drops duplicate ids, so {7, 7} counts as one voucher and takes the
		// direct path in publish.
		NoticeQueuePublisher.publishAfterTx(
				new NoticeQueueParam(Sets.newHashSet(voucherIds), noticeAction));
	}

	private static class NoticeQueuePublisher {

		private static final String QUEUE_NAME = "fi.gl.acnotice_queue";

		private static final String FI = "fi";

		private static void publishAfterTx(NoticeQueueParam param) {

			if (TX.inTX()) {
				TX.addCommitListener(new CommitListener() {
					@Override
					public void onEnded(boolean rollbacked) {
						if (!rollbacked) {
							publish(param);
						}
					}
				});
			} else {
				// 获取不到事务，立即发出
				publish(param);
			}
		}

		private static void publish(NoticeQueueParam param) {	
			
			if(param.getVoucherIdSet().size() == 1) {
				NoticeTaskDispatcher.dispatch(param);
				return;
			}
			
			// The publisher is closed in finally, so it is released even when serialization or
			// publish throws.
			MessagePublisher pulisher = MQFactory.get().createSimplePublisher(FI, QUEUE_NAME);
			try {
				String paramStr = SerializationUtils.toJsonString(param);
				pulisher.publish(paramStr);
			} finally {
				if (null != pulisher) {
					pulisher.close();
				}
			}
		}

	}

}
