// Stand-in for the platform type kd.bos.fileservice.FileServiceFactory: not the real platform, only what the general ledger calls.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();
    private static final FileService IMAGES = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        return IMAGES;
    }
}
