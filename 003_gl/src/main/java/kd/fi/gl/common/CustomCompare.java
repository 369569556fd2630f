package kd.fi.gl.common;

import kd.bos.entity.filter.CompareTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Compare types of list filters that the application adds itself (for example a period pick on the booked
 * date), as opposed to the platform's standard compare types.
 */
public class CustomCompare {

    private CustomCompare() {
    }

    /** True when the compare id is set and is none of the platform's standard compare types. */
    public static boolean isCustomCompare(String compareId) {
        // The text "null" counts as unset, like a blank id, so neither is a custom compare.
        if (StringUtils.isBlank(compareId) || "null".equals(compareId)) {
            return false;
        }
        // The id is trimmed first, so surrounding spaces never make a standard type look custom.
        return CompareTypeEnum.getById(compareId.trim()) == null;
    }
}
