/*
 * Contract for filling the replace table with assist ids to be replaced.
 */
package kd.fi.gl.tools;

public interface IAssistIdFinder {
    /**
     * 构造待替换辅助资料id到replace表中
     */
    void prepareReplaceAssistIds();
}
