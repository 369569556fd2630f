// Stand-in for the platform type kd.bos.servicehelper.image.ImageServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.image;

public class ImageServiceHelper {
}
