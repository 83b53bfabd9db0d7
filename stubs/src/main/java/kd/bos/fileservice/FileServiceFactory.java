/* Stand-in for the host platform: gives the file services (each a local folder, see FileService). */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService("attachment");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
