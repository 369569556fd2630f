/*
 * Checks flex values of a FlexProperty field for being disabled or non-leaf, either for one value
 * id, answering a Boolean, or for a set of ids, answering a set of ids; every check takes an
 * AssistCheckOption.
 */
package kd.fi.gl.interfaces.service.assgrp;

import java.util.Set;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.param.AssistCheckOption;

public interface IAssistValueCheckService {

	Boolean isDisabled(FlexProperty flexField, Long flexValueId, AssistCheckOption option);

	Set<Long> getDisabledIds(FlexProperty flexField, Set<Long> flexValueIds, AssistCheckOption option);
	
	Boolean isNonLeaf(FlexProperty flexField, Long flexValueId, AssistCheckOption option);
	
	Set<Long> getNonLeafIds(FlexProperty flexField, Set<Long> flexValueIds, AssistCheckOption option);
	
}
