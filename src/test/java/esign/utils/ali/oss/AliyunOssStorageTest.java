package esign.utils.ali.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import esign.utils.constants.MimeTypeUtil;
import esign.utils.constants.TimeDuration;
import esign.utils.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import ossstub.OssStandIn;

/** Runs the storage through the real OSS SDK against the stand-in in stubs/. */
public class AliyunOssStorageTest {

    private static HttpServer server;
    private final AliyunOssStorage storage = new AliyunOssStorage("testbucket", true);
    private final byte[] pdf = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);
    /** stubs/hosts doesn't name this bucket's host, so every request to it fails. */
    private final AliyunOssStorage unreachable = new AliyunOssStorage("nobucket", true);

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = OssStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    /** The stored object's headers straight from the stand-in, or null when it has none. */
    private static HttpURLConnection head(String bucket, String key) throws Exception {
        // Bypasses AliyunOssStorage, so the test sees the headers that the upload actually stored.
        URL url = new URL("http://" + bucket + ".oss-cn-hangzhou-internal.aliyuncs.com/" + key);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");
        // Any status other than 200, such as 404 for a missing object, gives null.
        return connection.getResponseCode() == 200 ? connection : null;
    }

    private static void assertFails(String code, ThrowingRunnable call) {
        String message = assertThrows(BusinessException.class, call).getMessage();
        // ErrorCodes messages begin with the code name, so a prefix match tells the failures
        // apart.
        assertTrue(message, message.startsWith(code));
    }

    @Test
    public void uploadsAFileWithTheTypeOfItsName() throws Exception {
        File file = File.createTempFile("upload", ".pdf");
        Files.write(file.toPath(), pdf);
        String key = storage.uploadFile(file, "docs", "contract", "a.PDF");
        // Keys look like folder/prefix_ followed by a 36-character UUID, and the upper-case .PDF
        // still maps to application/pdf.
        assertTrue(key, key.matches("docs/contract_[0-9a-f-]{36}"));
        assertArrayEquals(pdf, storage.downloadFileByte(key));
        assertEquals("application/pdf", head("testbucket", key).getContentType());

        // A null file name falls back to image/png.
        String untyped = storage.uploadFile(file, "docs", "image", null);
        assertEquals("image/png", head("testbucket", untyped).getContentType());
        assertFails("FILE_NULL", () -> storage.uploadFile((File) null, "docs", "x", "a.pdf"));
        // Requests to nobucket fail, and that must surface as the UPLOAD_FAILED business error.
        assertFails("UPLOAD_FAILED", () -> unreachable.uploadFile(file, "docs", "x", "a.pdf"));
    }

    @Test
    public void uploadsAStreamAsAnAttachment() throws Exception {
        String key = storage.uploadFile("a b", new ByteArrayInputStream(pdf), "att", "spec.pdf", MimeTypeUtil.APPLICATION_PDF);
        // This overload stores under folder/specName; the first argument only names the download,
        // and its space becomes %20 in both filename forms.
        assertEquals("att/spec.pdf", key);
        HttpURLConnection stored = head("testbucket", key);
        assertEquals("application/pdf", stored.getContentType());
        assertEquals("attachment; filename=\"a%20b.pdf\"; filename*=utf-8''a%20b.pdf", stored.getHeaderField("Content-Disposition"));
        // With a null specName the key is the folder and a bare UUID.
        assertTrue(storage.uploadFile(new ByteArrayInputStream(pdf), "att", null, MimeTypeUtil.APPLICATION_PDF)
                .matches("att/[0-9a-f-]{36}"));

        // This name and type pair is refused, and the HEAD below shows that nothing was written.
        assertFails("UNSUPPORTED_FILE_TYPE", () -> storage.uploadFile("a", new ByteArrayInputStream(pdf), "att",
                "png", MimeTypeUtil.IMAGE_PNG));
        assertEquals(null, head("testbucket", "att/png"));
        assertFails("UPLOAD_FAILED", () -> unreachable.uploadFile(new ByteArrayInputStream(pdf), "att", "x",
                MimeTypeUtil.APPLICATION_PDF));
    }

    @Test
    public void uploadsBytesAndTextUnderAFolder() throws Exception {
        assertEquals("bytes/one", storage.uploadBytes(pdf, "bytes", "p", "one"));
        // Besides the object, a zero-length object named after the folder, bytes/, is stored.
        assertEquals(0, head("testbucket", "bytes/").getContentLength());
        assertArrayEquals(pdf, storage.downloadFileByte("bytes/one"));

        String text = "签名 ünïcode";
        String key = storage.uploadStream(text, "text", null);
        // A null key yields text/global_ followed by a UUID, and the non-ASCII text must
        // round-trip.
        assertTrue(key, key.matches("text/global_[0-9a-f-]{36}"));
        assertEquals(text, storage.downloadString(key));
        assertFails("FILE_NULL", () -> storage.uploadBytes(null, "bytes", "p", "two"));
    }

    @Test
    public void readsFromTheBucketNamedInTheKeyWhenTheOwnBucketLacksIt() throws Exception {
        new AliyunOssStorage("otherbucket", true).uploadBytes(pdf, "path", "p", "x");
        // The full path is not an object in testbucket, yet downloadFileByte finds it by reading
        // the first segment as the bucket.
        assertFalse(storage.exist("otherbucket/path/x"));
        assertArrayEquals(pdf, storage.downloadFileByte("otherbucket/path/x"));
    }

    @Test
    public void signsDownloadLinksOnThePublicEndpoint() throws Exception {
        storage.uploadBytes(pdf, "links", "p", "own.pdf");
        new AliyunOssStorage("otherbucket", false).uploadBytes(pdf, "links", "p", "other.pdf");
        TimeDuration hour = new TimeDuration(1, TimeUnit.HOURS);

        String own = storage.downloadFileURI("links/own.pdf", hour);
        // Links use https on the public endpoint without -internal, and they carry Expires, the
        // access key id and a signature as query parameters.
        assertTrue(own, own.matches("https://testbucket\\.oss-cn-hangzhou\\.aliyuncs\\.com/links/own\\.pdf\\?"
                + "Expires=\\d+&OSSAccessKeyId=test-key-id&Signature=.+"));
        // A leading slash is accepted, and the bucket is taken from the first path segment.
        String other = storage.downloadFileURI("/otherbucket/links/other.pdf", hour);
        assertTrue(other, other.startsWith("https://otherbucket.oss-cn-hangzhou.aliyuncs.com/links/other.pdf?Expires="));
        // Unlike "links/own.pdf", a name with no slash is refused.
        assertFails("INVALID_OSS_KEY", () -> storage.downloadFileURI("abc", hour));
    }

    @Test
    public void existsOnlyAfterAnUpload() throws Exception {
        // No other test writes exist/x, so it is absent until the upload below.
        assertFalse(storage.exist("exist/x"));
        storage.uploadBytes(pdf, "exist", "p", "x");
        assertTrue(storage.exist("exist/x"));
    }
}
