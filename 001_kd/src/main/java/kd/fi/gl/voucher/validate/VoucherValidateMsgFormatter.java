/*
 * Formats validation messages as a stateless singleton. createEntryErrorMsg adds a row prefix
 * (with the account when one is given) and ensures a final full stop. join strips the full stop
 * from each message and joins them with a semicolon. Both punctuation marks come from
 * MultiLangPunc, so they follow the current language.
 */
package kd.fi.gl.voucher.validate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.MultiLangPunc;

public class VoucherValidateMsgFormatter {

	private VoucherValidateMsgFormatter() {
	}

	private static final VoucherValidateMsgFormatter INSTANCE = new VoucherValidateMsgFormatter();

	public static VoucherValidateMsgFormatter get() {
		return INSTANCE;
	}

	public String createEntryErrorMsg(final int entrySeq, final String accountNumber,
			final String errorMsg) {
		// A sequence of zero or less means there is no row to cite, so the message is returned as
		// given, without a prefix or a full stop.
		if (entrySeq <= 0) {
			return errorMsg;
		}
		boolean blankAccountNumber = StringUtils.isBlank(accountNumber);
		if (blankAccountNumber) {
			// For example, seq 3 with a blank account gives "第3行：msg" plus the full stop. With
			// account 1001 it gives "第3行，科目 1001：msg" plus the full stop.
			return addFullStop(String.format(
					ResManager.loadKDString("第%d行：%s",
							"VoucherValidatorMsgCreator_0", "fi-gl-opplugin"),
					entrySeq, errorMsg));
		} else {
			return addFullStop(String.format(
					ResManager.loadKDString("第%1$s行，科目 %2$s：%3$s",
							"VoucherValidatorMsgCreator_1", "fi-gl-opplugin"),
					entrySeq, accountNumber, errorMsg));
		}
	}

	public String join(final List<String> errorList) {
		if (CollectionUtils.isEmpty(errorList)) {
			return "";
		}
		// For example, ["A" + stop, "B"] becomes "A" + semicolon + "B". A final full stop, if
		// needed, is added by createEntryErrorMsg around the joined text.
		return errorList.stream().map(this::removeFullStop).collect(Collectors.joining(MultiLangPunc.semicolon()));
	}

	private String addFullStop(final String msg) {
		if (StringUtils.isBlank(msg)) {
			return msg;
		}

		final String fullStop = MultiLangPunc.fullStop();

		if (StringUtils.isBlank(fullStop)) {
			return msg;
		}

		// Only the first character of the localized full stop is compared with the message's last
		// character, so a full stop is never doubled.
		if (msg.charAt(msg.length() - 1) == fullStop.charAt(0)) {
			return msg;
		}

		return msg + fullStop;
	}

	private String removeFullStop(final String msg) {
		if (StringUtils.isBlank(msg)) {
			return msg;
		}

		final String fullStop = MultiLangPunc.fullStop();

		if (StringUtils.isBlank(fullStop)) {
			return msg;
		}

		if (msg.charAt(msg.length() - 1) == fullStop.charAt(0)) {
			// Only one trailing character is removed. Blank messages pass through unchanged.
			return msg.substring(0, msg.length() - 1);
		}

		return msg;
	}
}
