package kd.fi.gl.formplugin.voucher.list.utils;

public class PageUtil {

    public static int getPageNumber(int startIndex, int pageSize) {
        // Pages are 1-based; startIndex 40 with pageSize 20 gives page 3. Non-positive input falls
        // back to page 1.
        return startIndex <= 0 || pageSize <= 0 ? 1 : startIndex / pageSize + 1;
    }
}
