/*
 * Builds a POST with a JSON body, with no body, or with one multipart file part. It copies the
 * given headers onto the request, runs it on a new default client for each call and reads the body
 * as text.
 */
package com.garnedor.msg.utils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * POST calls on Apache HttpClient. Each returns the response body whatever the HTTP status, so a
 * refusal from the service reaches the caller as data; a failed connection throws UncheckedIOException.
 */
public final class HttpClientUtil {
    private HttpClientUtil() {
    }

    /**
     * ContentType.APPLICATION_JSON carries the UTF-8 charset, so non-ASCII text in json is sent as
     * UTF-8 bytes.
     */
    public static String httpPost(String url, String json, Map<String, String> headers) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post, headers);
    }

    public static String httpPost(String url, Map<String, String> headers) {
        return execute(new HttpPost(url), headers);
    }

    /**
     * The part is named file, and the builder gives it file.getName() as its filename and the
     * generic binary content type; the test server reads that filename back as the attachment
     * name.
     */
    public static String httpPostFormMultipart(String url, File file, Map<String, String> headers) {
        HttpPost post = new HttpPost(url);
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file).build());
        return execute(post, headers);
    }

    private static String execute(HttpPost post, Map<String, String> headers) {
        // The headers map must not be null, because entrySet on null throws NullPointerException;
        // pass an empty map when there are no headers.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            post.setHeader(header.getKey(), header.getValue());
        }
        // The client and the response are opened and closed on every call, so no connection is
        // reused between calls.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            // UTF-8 applies only when the response's Content-Type names no charset; a named
            // charset wins.
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapping the exception lets callers skip a throws clause; a refused request still
            // returns its body and does not get here.
            throw new UncheckedIOException(e);
        }
    }
}
