/*
 * Example RPC methods under /api/example and producer methods under /ext/example, none of which
 * touch the database. They show validation rules, uploads, downloads, error codes, null results,
 * the request language, and path variables bound to JSON, text, PNG and XML responses.
 */
package example;

import dev.paoding.longan.annotation.PathVariable;
import dev.paoding.longan.annotation.Prop;
import dev.paoding.longan.annotation.RequestMethod;
import dev.paoding.longan.annotation.RpcMethod;
import dev.paoding.longan.core.Internationalization;
import dev.paoding.longan.core.ModelService;
import dev.paoding.longan.exception.ServiceException;
import dev.paoding.longan.http.ByteFile;
import dev.paoding.longan.http.MultipartFile;

import io.netty.handler.codec.http.FullHttpRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The services that use no database: /api/example/... and /ext/example/...
 */
@Component
public class ExampleService extends ModelService<Object> {

    /**
     * Falls back to java.io.tmpdir when example.upload-dir is not set.
     */
    @Value("${example.upload-dir:${java.io.tmpdir}}")
    private String uploadDir;

    @RpcMethod(alias = "greeting", description = "greets a name in lower case letters")
    public Map<String, Object> hello(@Prop(name = "name", notBlank = true, size = {1, 10}, regexp = "[a-z]+") String name,
                                     Integer times) {
        // Map.of rejects null values, so a missing times is replaced with 1 first.
        return Map.of("greeting", "hello " + name, "times", times == null ? 1 : times);
    }

    @RpcMethod
    public String upload(MultipartFile file) throws IOException {
        // getName keeps only the last path element of the client's filename, so a/b.txt is stored
        // as b.txt in uploadDir.
        File dest = new File(uploadDir, new File(file.getFilename()).getName());
        file.transferTo(dest);
        return dest.getPath();
    }

    @RpcMethod
    public ByteFile download(String name) {
        // A ByteFile result is sent as an attachment. The name "é.txt" gives the body "content of
        // é.txt".
        return new ByteFile(name, "text/plain", ("content of " + name).getBytes(StandardCharsets.UTF_8));
    }

    @RpcMethod
    public Object fail(int code) {
        // The given code becomes the body's code, with status 500; for example, 1234 answers code
        // 1234.
        throw new ServiceException(code, "failed on purpose");
    }

    @RpcMethod
    public Object nothing() {
        // A null result is answered as 204.
        return null;
    }

    @RpcMethod
    public String language() {
        return Internationalization.getLanguage();
    }

    /**
     * produces sets the Content-Type, and the /ext/example/json/7 response reads {"id":7}.
     */
    @RequestMethod(produces = "application/json")
    public Map<String, Object> json(@PathVariable(0) Long id) {
        return Map.of("id", id);
    }

    @RequestMethod
    public String text(@PathVariable(0) String word) {
        return "text " + word;
    }

    @RequestMethod(produces = "image/png")
    public byte[] image(@PathVariable(0) Integer size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a black square of size by size pixels as PNG bytes; a size of 0 or less makes
        // BufferedImage throw.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @RequestMethod(produces = "text/xml")
    public String xml(@PathVariable(0) String name, FullHttpRequest request) {
        return "<request method=\"" + request.method() + "\">" + name + "</request>";
    }
}
