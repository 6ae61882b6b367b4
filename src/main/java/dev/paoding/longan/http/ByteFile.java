package dev.paoding.longan.http;

/**
 * A file in memory that a service returns; HttpFilter sends it as an attachment.
 */
public class ByteFile {

    private final String name;
    private final String contentType;
    private final byte[] content;

    public ByteFile(String name, String contentType, byte[] content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public int length() {
        return content.length;
    }
}
