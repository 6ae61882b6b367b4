/*
 * Mutable holder that pairs response content with its content type.
 */
package dev.paoding.longan.core;

public class ResultWrap {
    /**
     * Defaults to JSON until setType replaces it.
     */
    private String type = "application/json";
    private Object content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
