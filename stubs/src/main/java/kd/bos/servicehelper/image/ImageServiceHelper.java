// Stand-in for the platform type kd.bos.servicehelper.image.ImageServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.image;

/** The viewing address of a scanned image by its image number. */
public class ImageServiceHelper {
    public static String viewPhoto(String imageNumber, String userId, String userName) {
        return "/image/view.do?imageNumber=" + imageNumber + "&userId=" + userId;
    }
}
