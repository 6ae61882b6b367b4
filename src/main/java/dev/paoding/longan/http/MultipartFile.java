/*
 * Wraps a Netty FileUpload for service methods, passing through its field name, file name and
 * content type and letting the stored upload be moved to a destination file.
 */
package dev.paoding.longan.http;

import io.netty.handler.codec.http.multipart.FileUpload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class MultipartFile {

    public final static Set<PosixFilePermission> permissions = EnumSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.GROUP_READ
    );

    private FileUpload fileUpload;

    public MultipartFile(FileUpload fileUpload) {
        this.fileUpload = fileUpload;
    }

    public String getContentType() {
        return fileUpload.getContentType();
    }

    public String getFilename() {
        return fileUpload.getFilename();
    }

    public String getName() {
        return fileUpload.getName();
    }

    /**
     * renameTo moves the stored upload; only when the move succeeds are the POSIX permissions set,
     * giving the owner read and write and the group read.
     */
    public boolean transferTo(File dest) throws IOException {
        boolean result = fileUpload.renameTo(dest);
        if (result) {
            Files.setPosixFilePermissions(dest.toPath(), permissions);
        }
        return result;
    }

    public File getFile() throws IOException {
        return fileUpload.getFile();
    }
}
