/*
 * Runs a notice sender over voucher ids in parallel. The ids are cut into batches with
 * NoticeUtils.splitList, each batch's send runs as a ThreadService task, and the caller blocks
 * until every task finishes. Exceptions are logged, not rethrown.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.GLUtil;

public class NoticeSendExecutor {

	private static final Log LOGGER = LogFactory.getLog(NoticeSendExecutor.class);

	private static final NoticeSendExecutor INSTANCE = new NoticeSendExecutor();

	public static NoticeSendExecutor getInstance() {
		return INSTANCE;
	}

	private NoticeSendExecutor() {
	}

	protected void excute(String entityName, List<Long> voucherIds) {
		if (null != voucherIds && !voucherIds.isEmpty()) {
			INoticeSender noticeSender = NoticeSenderFactory.getNoticeSender(entityName);
			// A null sender from the factory makes this call a no-op.
			if(noticeSender == null) {
				return;
			}
			try {
				List<List<Long>> splitList = NoticeUtils.splitList(voucherIds, 100);
				List<Future<Integer>> sendResults = new ArrayList<>(splitList.size());
				splitList.forEach(x -> sendResults.add(ThreadService.submit(() -> noticeSender.send(x), TaskType.GL_NOTICE_SEND_EXECUTOR)));
				// Each future is awaited on its own, so one failed batch is logged and the
				// remaining batches are still waited for.
				for (Future<Integer> future : sendResults) {
					try {
						future.get();
					} catch (Exception e) {
						LOGGER.error(ResManager.loadKDString("发送通知单一条线程存在失败。",  "NoticeSendExecutor_0", "fi-gl-common")
								+ GLUtil.printError(e));
					}
				}
			} catch (Exception e) {
				LOGGER.error(String.format(ResManager.loadKDString("发送通知单失败%s。",  "NoticeSendExecutor_1", "fi-gl-common"), GLUtil.printError(e)));
			}
		}
	}
}
