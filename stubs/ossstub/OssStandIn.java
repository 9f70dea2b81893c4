package ossstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Aliyun OSS service, which can't be reached from here: a small HTTP server on
 * 127.0.0.1:80 that keeps objects in memory and answers the PUT, HEAD and GET object requests
 * that the OSS SDK sends. The bucket is the first label of the Host header, the key the decoded
 * path without its first slash. Point a JVM's host names at it with
 * -Djdk.net.hosts.file=stubs/hosts. Run it on its own with: java stubs/ossstub/OssStandIn.java
 */
public class OssStandIn {

    private static final class StoredObject {
        final byte[] body;
        final String contentType;
        final String contentDisposition;

        StoredObject(byte[] body, String contentType, String contentDisposition) {
            this.body = body;
            this.contentType = contentType;
            this.contentDisposition = contentDisposition;
        }
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("OSS stand-in listening on 127.0.0.1:80");
    }

    public static HttpServer start() throws IOException {
        OssStandIn store = new OssStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", store::handle);
        server.start();
        return server;
    }

    /**
     * Neither the request signature nor the bucket is checked here, unlike OSS, which rejects
     * badly signed requests and unknown buckets.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String bucket = host.substring(0, host.indexOf('.'));
        String key = exchange.getRequestURI().getPath().substring(1);
        String name = bucket + "/" + key;
        Headers response = exchange.getResponseHeaders();
        response.set("x-oss-request-id", Integer.toHexString(System.identityHashCode(exchange)));
        switch (exchange.getRequestMethod()) {
            case "PUT":
                byte[] body = exchange.getRequestBody().readAllBytes();
                Headers request = exchange.getRequestHeaders();
                objects.put(name, new StoredObject(body, request.getFirst("Content-Type"),
                        request.getFirst("Content-Disposition")));
                response.set("ETag", etag(body));
                exchange.sendResponseHeaders(200, -1);
                break;
            case "HEAD":
            case "GET":
                StoredObject object = objects.get(name);
                if (object == null) {
                    notFound(exchange, bucket, key);
                    break;
                }
                response.set("Content-Type", object.contentType == null ? "application/octet-stream" : object.contentType);
                if (object.contentDisposition != null) {
                    response.set("Content-Disposition", object.contentDisposition);
                }
                response.set("ETag", etag(object.body));
                if (exchange.getRequestMethod().equals("HEAD")) {
                    response.set("Content-Length", Integer.toString(object.body.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    send(exchange, 200, object.body);
                }
                break;
            default:
                // Any other method, DELETE included, gets 405 here, while OSS deletes objects on
                // DELETE.
                exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }

    private static void notFound(HttpExchange exchange, String bucket, String key) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                + "<Message>The specified key does not exist.</Message><RequestId>"
                + exchange.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId><HostId>"
                + bucket + "</HostId><Key>" + key.replace("&", "&amp;").replace("<", "&lt;") + "</Key></Error>";
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, 404, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String etag(byte[] body) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            return "\"" + String.format("%032X", new BigInteger(1, md5)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
