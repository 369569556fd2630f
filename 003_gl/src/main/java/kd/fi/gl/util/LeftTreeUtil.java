/*
 * Controls the left tree-entry grid, whose columns are named by a prefix plus an index:
 * basedata0–19, assistantdata0–4 and textfield0–2, plus treename. hideTreeEntryColumns hides all
 * of them, gridSetHVL then sets a column's header and visibility, and the two index checks enforce
 * the same column counts.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;

/**
 * 描述：公共工具类
 * 显示左侧树Entry列的粒度
 */
public class LeftTreeUtil {

    private static final String PREFIX_BD = "basedata";
    private static final String PREFIX_AD = "assistantdata";
    private static final String PREFIX_TXT = "textfield";
    private static final String PREFIX_TREE_NAME = "treename";

    /**
     * Column counts per prefix; valid indexes run from zero to one less than each count.
     */
    private static final int LENGTH_BD = 20;
    private static final int LENGTH_AD = 5;
    private static final int LENGTH_TXT = 3;

    public static void gridSetHVL(TreeEntryGrid grid, String field, String header, boolean vk){
        // Sets the header and gives both "vi" and "l" the same flag.
        grid.setColumnProperty(field, "header", new LocaleString(header));
        grid.setColumnProperty(field, "vi", vk);
        grid.setColumnProperty(field, "l", vk);
    }

    public static void hideTreeEntryColumns(TreeEntryGrid grid){
        grid.setColumnProperty(PREFIX_TREE_NAME, "vi", false);
        for(int i=0;i<LENGTH_BD;i++){
            grid.setColumnProperty(PREFIX_BD+i, "vi", false);
        }
        for(int i=0;i<LENGTH_AD;i++){
            grid.setColumnProperty(PREFIX_AD+i, "vi", false);
        }
        for(int i=0;i<LENGTH_TXT;i++){
            grid.setColumnProperty(PREFIX_TXT+i, "vi", false);
        }
    }

    public static boolean isOutOfIndex(IFormView view, int index1, int index2){
        // Throws instead of returning true: a basedata index of 20 or a text index of 3 raises the
        // localized error. Valid indexes return false.
        if(index1>=LENGTH_BD){
            throw new KDBizException(ResManager.loadKDString("核算维度类型组合不能超过20个。", "SubsiDiaryTreeFormRpt_8", "fi-gl-formplugin"));
        }
        if(index2>=LENGTH_TXT){
            throw new KDBizException(ResManager.loadKDString("文本类型核算维度最多为3个。", "SubsiDiaryTreeFormRpt_9", "fi-gl-formplugin"));
        }
        return false;
    }

    public static boolean isOutOfIndexByBindBaseData(int bdIndex, int txtIndex){
        // Same limits as isOutOfIndex, but reports a breach by returning true instead of throwing.
        if(bdIndex>=LENGTH_BD){
            return true;
        }
        if(txtIndex>=LENGTH_TXT){
            return true;
        }
        return false;
    }
}
