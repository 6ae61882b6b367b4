/*
 * Builds a cwebp command line from settings gathered through chained calls and runs it as a child
 * process. of() sets the paths, quantity, crop and resize record options, and encode() turns them
 * into arguments placed before the input and output paths.
 */
package dev.paoding.longan.util;

import dev.paoding.longan.exception.SystemException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes an image file to WebP with the cwebp program.
 */
public class WebpEncoder {
    private String input;
    private String output;
    /**
     * Stays 0 unless quantity() is called, so encode then passes -q 0.
     */
    private int quantity;
    /**
     * Null means the option is left off the command.
     */
    private int[] crop;
    private int[] resize;

    public static WebpEncoder of(String input, String output) {
        WebpEncoder webpEncoder = new WebpEncoder();
        webpEncoder.input = input;
        webpEncoder.output = output;
        return webpEncoder;
    }

    /**
     * Runs cwebp with -q, and -crop and -resize when they were set; fails with SystemException
     * when cwebp fails.
     */
    public void encode() {
        List<String> command = new ArrayList<>(List.of("cwebp", "-q", String.valueOf(quantity)));
        addOption(command, "-crop", crop);
        addOption(command, "-resize", resize);
        command.addAll(List.of(input, "-o", output));
        try {
            // Merging stderr into stdout lets one read drain all output, so cwebp cannot stall on
            // an unread pipe and the error text reaches the message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String message = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new SystemException("cwebp failed: " + message);
            }
        } catch (IOException | InterruptedException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * For example, crop(10, 20, 300, 200) appends -crop 10 20 300 200.
     */
    private static void addOption(List<String> command, String name, int[] values) {
        if (values != null) {
            command.add(name);
            for (int value : values) {
                command.add(String.valueOf(value));
            }
        }
    }

    public WebpEncoder quantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public WebpEncoder crop(int x, int y, int width, int height) {
        this.crop = new int[]{x, y, width, height};
        return this;
    }

    public WebpEncoder resize(int width, int height) {
        this.resize = new int[]{width, height};
        return this;
    }


}
