/*
 * Starts the example application once against a local PostgreSQL database, after dropping its
 * tables, then checks it over HTTP. The checks cover JSON RPC under /api, the /ext producers,
 * /doc, error codes, uploads, logging, created indexes, and repository reads and writes. All tests
 * share one running application and one database, so the book tests each add their own author and
 * count only that author's books.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.paoding.longan.http.HttpFilter;
import dev.paoding.longan.persistence.SqlLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Runs the example application on the PostgreSQL of application.properties and calls it over HTTP.
 */
public class ExampleApplicationTest {

    /**
     * Pins HTTP/1.1, so plain http requests go out without an HTTP/2 upgrade attempt.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private static final String URL = "jdbc:postgresql://localhost:5432/longan";

    @BeforeClass
    public static void start() throws Exception {
        // The tables are dropped before the application starts, so startup has to create them and
        // their index.
        dropTables(URL);
        ExampleApplication.main(new String[0]);
    }

    /**
     * So that the application that starts next has to create them.
     */
    static void dropTables(String url) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "longan", "longan")) {
            connection.createStatement().execute("drop table if exists book, author");
        }
    }

    /**
     * headers are name and value pairs. The guard skips builder.headers when none are given,
     * because that call rejects an empty array. A null body is sent as no body.
     */
    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:8080" + path))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return client.send(builder.build(), BodyHandlers.ofString());
    }

    static HttpResponse<String> api(String path, String body) throws Exception {
        // Sends every /api call as POST with the token that the interceptor compares against
        // example.token.
        return send("POST", "/api" + path, body, "Authorization", "example-token");
    }

    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static void assertCode(int status, int code, HttpResponse<String> response) {
        // The body is the failure message, so a wrong status shows what the server answered.
        assertEquals(response.body(), status, response.statusCode());
        assertEquals(code, json(response).get("code").getAsInt());
    }

    @Test
    public void apiAnswersJsonOverPostAndGet() throws Exception {
        // hello echoes times when it is given and answers 1 when it is left out.
        HttpResponse<String> response = api("/example/hello", "{\"name\": \"abc\", \"times\": 2}");
        assertEquals(200, response.statusCode());
        assertEquals("application/json;charset=UTF-8", response.headers().firstValue("Content-Type").get());
        assertEquals("hello abc", json(response).get("greeting").getAsString());
        assertEquals(2, json(response).get("times").getAsInt());

        // A GET with a query string also reaches the RPC method. The Content-Language header comes
        // back as the JSON string "zh-CN".
        response = send("GET", "/api/example/language?x=1", null, "Authorization", "example-token", "Content-Language", "zh-CN");
        assertEquals("\"zh-CN\"", response.body());
    }

    @Test
    public void brokenRulesAnswer400() throws Exception {
        // Each line breaks one rule: uppercase fails [a-z]+, a blank fails notBlank, 11 letters
        // exceed size 10, a missing book fails notNull, an empty title fails notBlank, and author
        // id -1 fails exists.
        assertCode(400, 400000, api("/example/hello", "{\"name\": \"ABC\"}"));
        assertCode(400, 400000, api("/example/hello", "{\"name\": \" \"}"));
        assertCode(400, 400000, api("/example/hello", "{\"name\": \"abcdefghijk\"}"));
        assertCode(400, 400000, api("/book/add", "{\"author\": {\"id\": 1}}"));
        assertCode(400, 400000, api("/book/add", "{\"book\": {\"title\": \"\"}, \"author\": {\"id\": 1}}"));
        assertCode(400, 400000, api("/book/add", "{\"book\": {\"title\": \"t\"}, \"author\": {\"id\": -1}}"));
    }

    @Test
    public void failuresAnswerTheirCodes() throws Exception {
        assertCode(404, 404000, api("/example/missing", "{}"));
        // A JSON array is not an object, so toMap throws BadRequestException; the cut-off JSON on
        // the next line fails to parse the same way.
        assertCode(400, 400000, api("/example/hello", "[1, 2]"));
        assertCode(400, 400000, api("/example/hello", "{\"name\": "));
        // "two" cannot convert to Integer, so the TypeFormatException answers code 411.
        assertCode(400, 411, api("/example/hello", "{\"name\": \"abc\", \"times\": \"two\"}"));
        // The ServiceException code 1234 is passed through as the body's code, with status 500.
        assertCode(500, 1234, api("/example/fail", "{\"code\": 1234}"));
        assertCode(401, 401000, send("POST", "/api/example/hello", "{\"name\": \"abc\"}", "Authorization", "wrong"));
        // A null result answers 204, and an empty body counts as an empty JSON object.
        assertEquals(204, api("/example/nothing", "").statusCode());
        // Without an Authorization header, preHandle returns false and the call answers 204 with
        // no service run.
        assertEquals(204, send("POST", "/api/example/hello", "{\"name\": \"abc\"}").statusCode());
    }

    @Test
    public void uploadStoresTheFileAndDownloadAnswersAnAttachment() throws Exception {
        // A one-part multipart body whose boundary b matches the Content-Type header sent with it.
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload-test.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded content\r\n--b--\r\n";
        HttpResponse<String> response = send("POST", "/api/example/upload", body,
                "Authorization", "example-token", "Content-Type", "multipart/form-data; boundary=b");
        // upload answers the stored path as a JSON string, and the file is deleted afterwards so
        // the temp dir stays as it was.
        Path stored = Path.of(JsonParser.parseString(response.body()).getAsString());
        assertEquals("uploaded content", Files.readString(stored));
        Files.delete(stored);

        // The decoder's temporary files are gone once the service has returned or thrown.
        long before = uploadTempFiles();
        send("POST", "/api/example/nothing", body, "Authorization", "example-token", "Content-Type", "multipart/form-data; boundary=b");
        // A service that returns and a path that does not exist both have to leave the FUp_ count
        // unchanged.
        send("POST", "/api/example/missing", body, "Authorization", "example-token", "Content-Type", "multipart/form-data; boundary=b");
        assertEquals(before, uploadTempFiles());

        response = api("/example/download", "{\"name\": \"é.txt\"}");
        // The non-ASCII name é is sent percent-encoded as UTF-8 in the filename* form.
        assertEquals("attachment;filename*=UTF-8''%C3%A9.txt", response.headers().firstValue("Content-Disposition").get());
        assertEquals("content of é.txt", response.body());
    }

    private static long uploadTempFiles() throws Exception {
        try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            // Counts the files in java.io.tmpdir whose names start with FUp_.
            return files.filter(file -> file.getFileName().toString().startsWith("FUp_")).count();
        }
    }

    @Test
    public void extAnswersEachProducesType() throws Exception {
        String[] token = {"Authorization", "example-token"};
        // The path segment after the method name binds to @PathVariable(0), so "7" becomes the
        // Long 7.
        assertEquals("{\"id\":7}", send("GET", "/ext/example/json/7", null, token).body());
        assertEquals("text hi", send("POST", "/ext/example/text/hi?x=1", null, token).body());
        HttpResponse<String> image = send("GET", "/ext/example/image/3", null, token);
        assertEquals("image/png", image.headers().firstValue("Content-Type").get());
        // The PNG signature includes the text PNG, which survives reading the body as a string.
        assertTrue(image.body().contains("PNG"));
        assertEquals("<request method=\"GET\">bob</request>", send("GET", "/ext/example/xml/bob", null, token).body());

        // /ext without a token answers 404. Under /api the same missing header answers 204.
        assertEquals(404, send("GET", "/ext/example/text/hi", null).statusCode());
        assertEquals("method not found: /example/missing", send("GET", "/ext/example/missing", null, token).body());
        // "seven" is not a Long, so the call answers 400; /ext/x, with no method segment, answers
        // 500.
        assertEquals(400, send("GET", "/ext/example/json/seven", null, token).statusCode());
        assertEquals(500, send("GET", "/ext/x", null, token).statusCode());
    }

    @Test
    public void docServesItsPageJsonAnd404() throws Exception {
        assertTrue(send("GET", "/doc", null).body().contains("doc.json"));
        JsonObject doc = json(send("GET", "/doc/doc.json", null));
        // doc.json lists RPC paths, the produces type of the /ext image method, and Book's alias.
        assertTrue(doc.toString().contains("\"path\":\"/api/book/add\""));
        assertTrue(doc.toString().contains("\"produces\":\"image/png\""));
        assertTrue(doc.toString().contains("\"alias\":\"书\""));
        HttpResponse<String> missing = send("GET", "/doc/missing", null);
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("Not found"));
    }

    @Test
    public void otherMethodsAndPaths() throws Exception {
        // An OPTIONS preflight answers 200 with an open CORS origin, PUT answers 405, and a path
        // outside the known prefixes answers 404 with code 404.
        HttpResponse<String> options = send("OPTIONS", "/api/example/hello", null);
        assertEquals(200, options.statusCode());
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").get());
        assertEquals(405, send("PUT", "/api/example/hello", "{}").statusCode());
        assertCode(404, 404, send("GET", "/other", null));
    }

    @Test
    public void logsRequestsAndStatements() throws Exception {
        // One appender collects from both loggers, in order: entry 0 is the HttpFilter request
        // line and entry 1 is the SqlLogger line. This depends on show-sql being on.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(HttpFilter.class)).addAppender(appender);
        ((Logger) LoggerFactory.getLogger(SqlLogger.class)).addAppender(appender);
        api("/book/count", "{\"authorId\": 42}");
        assertTrue(appender.list.get(0).getMessage().contains("uri:/book/count, event:request"));
        // SqlLogger joins the SQL and the values map with a space, so authorId 42 is logged as
        // {authorId=42}.
        assertEquals("select count(*) from book where author_id = :authorId {authorId=42}", appender.list.get(1).getMessage());
    }

    @Test
    public void tablesAndIndexAreCreated() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "longan", "longan");
             ResultSet resultSet = connection.createStatement().executeQuery(
                     "select indexdef from pg_indexes where indexname = 'idx_book_title'")) {
            assertTrue(resultSet.next());
            // The index comes from Book's @Index on title. The test reads its definition from
            // pg_indexes.
            assertTrue(resultSet.getString(1).endsWith("ON public.book USING btree (title)"));
        }
    }

    static long addAuthor(String name) throws Exception {
        // addAuthor answers the inserted Author with its generated id, which is read back here.
        return json(api("/book/addAuthor", "{\"name\": \"" + name + "\"}")).get("id").getAsLong();
    }

    static long addBook(long authorId, String title) throws Exception {
        // The book JSON and the author reference are separate parameters of /book/add.
        String body = "{\"book\": {\"title\": \"" + title + "\", \"pageCount\": 100}, \"author\": {\"id\": " + authorId + "}}";
        return json(api("/book/add", body)).get("id").getAsLong();
    }

    @Test
    public void booksAreAddedReadRenamedAndRemoved() throws Exception {
        long bookId = addBook(addAuthor("Lu Xun"), "Call to Arms");
        JsonObject book = json(api("/book/get", "{\"id\": " + bookId + "}"));
        assertEquals("Call to Arms", book.get("title").getAsString());
        assertEquals(100, book.get("pageCount").getAsInt());
        // The book read back carries the author's name, not only the author's id.
        assertEquals("Lu Xun", book.getAsJsonObject("author").get("name").getAsString());

        // rename answers its update count, so "1" means exactly one row changed.
        assertEquals("1", api("/book/rename", "{\"id\": " + bookId + ", \"title\": \"Wandering\"}").body());
        assertEquals("Wandering", json(api("/book/get", "{\"id\": " + bookId + "}")).get("title").getAsString());
        assertEquals("1", api("/book/remove", "{\"id\": " + bookId + "}").body());
        // After remove, get finds nothing and the null result answers 204.
        assertEquals(204, api("/book/get", "{\"id\": " + bookId + "}").statusCode());
    }

    @Test
    public void queriesAnswerListsScalarsAndDynamicConditions() throws Exception {
        long authorId = addAuthor("Ba Jin");
        addBook(authorId, "Family");
        addBook(authorId, "Spring");
        String author = "{\"authorId\": " + authorId;
        assertEquals(2, JsonParser.parseString(api("/book/list", author + "}").body()).getAsJsonArray().size());
        assertEquals("2", api("/book/count", author + "}").body());
        // With no title, the dynamic search drops that condition and finds both books; "Spring" on
        // the next lines narrows it to one.
        assertEquals(2, JsonParser.parseString(api("/book/search", author + "}").body()).getAsJsonArray().size());
        String found = api("/book/search", author + ", \"title\": \"Spring\"}").body();
        assertEquals(1, JsonParser.parseString(found).getAsJsonArray().size());
        assertEquals("Ba Jin", json(api("/book/author", "{\"id\": " + authorId + "}")).get("name").getAsString());
        // An unknown author id surfaces only when attach loads it, and answers code 500404.
        assertCode(500, 500404, api("/book/author", "{\"id\": -1}"));
    }

    @Test
    public void writesFailWhenReadOnlyAndRollBackOnException() throws Exception {
        long authorId = addAuthor("Lao She");
        // The author is nested inside the book here, because these methods take the Book alone.
        String book = "{\"book\": {\"title\": \"Teahouse\", \"author\": {\"id\": " + authorId + "}}}";
        assertCode(500, 500, api("/book/addReadOnly", book));
        assertCode(500, 409, api("/book/addThenFail", book));
        // A count of 0 shows that neither insert was kept: one was refused as read-only, the other
        // was rolled back.
        assertEquals("0", api("/book/count", "{\"authorId\": " + authorId + "}").body());
    }
}
