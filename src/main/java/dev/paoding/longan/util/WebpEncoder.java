package dev.paoding.longan.util;

public class WebpEncoder {
    private String input;
    private String output;
    private int quantity;

    public static WebpEncoder of(String input, String output) {
        WebpEncoder webpEncoder = new WebpEncoder();
        return webpEncoder;
    }

    public static void encode() {

    }

    /**
     * Stores the value unchecked, with no range limit, and returns this so setting calls can be
     * chained.
     */
    public WebpEncoder quantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public WebpEncoder crop(int x, int y, int width, int height) {
        return this;
    }

    public WebpEncoder resize(int width, int height) {
        return this;
    }


}
