/*
 * Checks WebpEncoder end to end: it writes a 200 by 120 PNG, encodes it with a crop and a resize,
 * then reads the frame size back out of the WebP bytes. It also checks that a missing input fails
 * with SystemException.
 */
package dev.paoding.longan.util;

import static org.junit.Assert.assertEquals;

import dev.paoding.longan.exception.SystemException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebpEncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encodesACroppedResizedWebpAndFailsOnAMissingInput() throws Exception {
        File png = folder.newFile("in.png");
        ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        File webp = new File(folder.getRoot(), "out.webp");
        // Crops a 100 by 100 square from the top left and resizes it to 50 by 40, so the frame
        // must report those two sizes.
        WebpEncoder.of(png.getPath(), webp.getPath()).quantity(80).crop(0, 0, 100, 100).resize(50, 40).encode();

        // A lossy WebP: RIFF, WEBP, then a "VP8 " chunk whose frame header holds the size.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(webp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WEBPVP8 ", new String(bytes.array(), 8, 8, StandardCharsets.US_ASCII));
        // Bytes 26 to 29 follow the 20 bytes of RIFF and chunk headers plus the 3-byte frame tag
        // and 3-byte start code. Each size is 14 bits, with a 2-bit scale in the top bits that the
        // mask drops.
        assertEquals(50, bytes.getShort(26) & 0x3fff);
        assertEquals(40, bytes.getShort(28) & 0x3fff);

        try {
            // The missing input has to surface as SystemException; if encode returns normally, the
            // AssertionError fails the test.
            WebpEncoder.of(new File(folder.getRoot(), "missing.png").getPath(), webp.getPath()).encode();
            throw new AssertionError("encoded a missing input");
        } catch (SystemException expected) {
        }
    }
}
