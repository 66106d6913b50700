/*
 * Sends requests to one server destination as gzip-compressed JSON and uploads or downloads
 * attachment files. getInstance keeps one instance per destination, holding the access token and
 * MFA status in package-visible fields that this class reads but never assigns. postMessage adds
 * locale, timezone and token, posts the request with OkHttp and parses the reply into a
 * GeneralServerReply. At most five posts run at once across all instances through a shared static
 * semaphore. Attachment transfers use HttpURLConnection directly and do not take a permit.
 */
package com.bramelia.apps.mm.datasource;

import com.bramelia.comps.data.enums.MfaStatus;
import com.bramelia.comps.data.json.JsonAttachment;
import com.bramelia.comps.data.servermsg.GeneralServerReply;
import com.bramelia.comps.data.servermsg.ServerRequest;
import com.bramelia.comps.data.servermsg.SrAuthenticate;
import com.bramelia.comps.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Single inet point to server. Retries requests that may be posted twice once on network errors.
 */
public class ConnToServer {

    /**
     * Evaluated once when the class loads; while the marker file exists, each post's duration is
     * printed.
     */
    private static final boolean IS_VALDIS_COMPUTER = new File("c:\\source\\isalexscomputer.txt").exists();

    /**
     * Holds one instance per destination. getInstance is synchronized, so its check-then-put
     * cannot create two instances for the same key.
     */
    private static ConcurrentHashMap<ServerDestination, ConnToServer> INSTANCES = new ConcurrentHashMap<>();

    synchronized static ConnToServer getInstance (ServerDestination server) {
        ConnToServer ret = INSTANCES.get(server);
        if (ret == null) {
            ret = new ConnToServer(server);
            INSTANCES.put(server, ret);
        }
        return ret;
    }

    private final ServerDestination _destination;
    private ConnToServer(ServerDestination server) {
        _destination = server;
    }

    /**
     * Sent as the Authorization header. While it is null, every request except SrAuthenticate is
     * refused before any network call.
     */
    String _accessToken;
    MfaStatus _mfaStatus;

    /**
     * A shared client with a 5-second connect timeout and the default read timeout. Requests that
     * need another read timeout get a client derived from this one.
     */
    OkHttpClient defaultClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(ServerRequest.DEFAULT_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS).build();

    /**
     * Retries only requests that declare they can be posted twice, only once, and only after an
     * IOException. A second failure or any other exception propagates to the caller. The printed
     * pause is the time since the first attempt began.
     */
    GeneralServerReply postMessage (ServerRequest post) throws Exception {
        long startTime = System.currentTimeMillis();
        if (post.canBePostedTwiceInRetry()) {
            try {
                return postMessage2(post);
            } catch (IOException e) {
                System.err.println("Will retry " + post.getClass().getSimpleName() + " (ms pause=" + (System.currentTimeMillis()-startTime) + "): " + e.toString());
                return postMessage2(post);
            }
        } else {
            return postMessage2(post);
        }
    }

    private GeneralServerReply postMessage2 (ServerRequest post) throws Exception {
        // Blocks until one of the five permits is free. The finally block gives it back whether
        // the call returns or throws.
        LETS_NOT_GO_CRAZY.acquire();
        try {
            if (!post.getClass().getName().startsWith("com.bramelia.comps.data.servermsg"))
                System.err.println("NOW ALEX IS WORRIED THAT SOMEONE HAS OBFUSCATED com.bramelia.comps.data.servermsg CLASSES");
            if (post == null) {
                return new GeneralServerReply();
            }
            // Authentication requests are the only ones allowed before a token exists.
            if (!(post instanceof SrAuthenticate) && _accessToken == null) {
                throw new Exception("Not logged on");
            }
            long startTime = System.currentTimeMillis();
            //Identifying user locale as well as timezone for the server.
            post.language = Locale.getDefault().getLanguage();
            post.timezone = TimeZone.getDefault().getID();
            // The request's full class name travels in the query string next to the body.
            String url = _destination.getUrl() + "?jsonclass=" + post.getClass().getName();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the writer finishes the GZIP stream, so bos holds the complete compressed
            // bytes only after this block.
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(bos), StandardCharsets.UTF_8))) {
                JsonUtils.GSON.toJson(post, bw);
            }
            Request.Builder builder = new Request.Builder().url(url).post(
                    RequestBody.create(MediaType.get("application/json; charset=utf-8"), bos.toByteArray()))
                    .header("Content-Encoding", "UTF-8").header("Content-Type", "application/json");
            if (_accessToken != null) {
                builder.header("Authorization", _accessToken);
            }
            // Reuses defaultClient unless the request asks for a different read timeout. OkHttp's
            // newBuilder shares the default client's connection pool.
            OkHttpClient client = post.getReadTimeoutSeconds() == ServerRequest.DEFAULT_READ_TIMEOUT_SECONDS ? defaultClient : defaultClient.newBuilder()
                    .readTimeout(post.getReadTimeoutSeconds(), TimeUnit.SECONDS).build();
            Request request = builder.build();
            String body = null;
            int responseCode = 0;
            // The try-with-resources closes the response. The body is read only on success, so a
            // failed call's error message shows "null" as its body.
            try (Response response = client.newCall(request).execute()) {
                responseCode = response.code();
                if (response.isSuccessful()) {
                    body = response.body().string();
                }
            }
            // Integer division keeps the hundreds digit: 204/100=2 passes, while 404/100=4 and
            // 500/100=5 throw.
            boolean error = (responseCode / 100) != 2;
            if (error) {
                throw new Exception("Error " + responseCode + " " + body);
            }
            GeneralServerReply reply = JsonUtils.GSON.fromJson(body, GeneralServerReply.class);
            if (IS_VALDIS_COMPUTER) {
                System.out.println(post.getClass().getSimpleName() + " took ms " + (System.currentTimeMillis() - startTime));
            }
            // Replies to SrAuthenticate skip throwOnErrors and reach the caller as they are.
            if (reply != null && !(post instanceof SrAuthenticate)) {
                reply.throwOnErrors();
            }
            return reply;
        } finally {
            LETS_NOT_GO_CRAZY.release();
        }
    }

    /**
     * Static, so one limit of five concurrent posts covers every destination together.
     */
    private static final Semaphore LETS_NOT_GO_CRAZY = new Semaphore(5);

    /**
     * Uploads to the regular, non-chat attachment operation under the attachment's id.
     */
    public void streamAttachmentToServer(File file, JsonAttachment attachment) throws Exception {
        streamAttachmentToServer(file, String.valueOf(attachment.id), false);
    }

    /**
     * Streams the file as the raw POST body and declares its length up front. The id and the
     * URL-encoded file name go in the query, and chat selects the chat upload operation.
     */
    public void streamAttachmentToServer(File file, String id, boolean chat) throws Exception {
        String op = chat ? "uploadchatattachment" : "uploadattachment";
        String url = _destination.getUrl() + "?" + op + "=" + id;
        url = url + "&filename=" + URLEncoder.encode(file.getName(), "UTF-8");
        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setConnectTimeout(20000); //20 seconds
        conn.setRequestMethod("POST");
        conn.addRequestProperty("Authorization", _accessToken);
        conn.addRequestProperty("Content-Length", String.valueOf(file.length()));
        conn.addRequestProperty("Content-Type", "application/octet-stream");
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
             BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {
            bis.transferTo(bos);
        }
        // Waits for the server's status once the body has been sent. A non-2xx code becomes an
        // exception whose message holds the code and every line of the error body.
        int response = conn.getResponseCode();
        boolean error = (response / 100) != 2;
        InputStream stream = error ? conn.getErrorStream() : conn.getInputStream();
        try {
            if (error) {
                String msg = "Server error " + response + "\n";
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    for (String next = br.readLine(); next != null; next = br.readLine()) {
                        msg += next + "\n";
                    }
                }
                throw new Exception(msg);
            }
        } finally {
            // Runs whether the transfer succeeded or an exception was thrown.
            conn.disconnect();
        }
    }

    /**
     * Builds the download URL from the attachment id and delegates to download.
     */
    public void downloadAttachment(File localFile, JsonAttachment attachment) throws Exception {
        String url = _destination.getUrl() + "?downloadattachment=" + attachment.id;
        download(url, localFile);
    }

    /**
     * Issues a GET carrying the access token and copies the response body into localFile,
     * replacing its content.
     */
    public void download(String url, File localFile) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
        conn.setConnectTimeout(20000); //20 seconds
        conn.setRequestMethod("GET");
        conn.addRequestProperty("Authorization", _accessToken);
        try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFile))) {
            bis.transferTo(bos);
        }
        // The status is checked as in the upload: a non-2xx code throws with the error body's
        // lines.
        int response = conn.getResponseCode();
        boolean error = (response / 100) != 2;
        InputStream stream = error ? conn.getErrorStream() : conn.getInputStream();
        try {
            if (error) {
                String msg = "Server error " + response + "\n";
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    for (String next = br.readLine(); next != null; next = br.readLine()) {
                        msg += next + "\n";
                    }
                }
                throw new Exception(msg);
            }
        } finally {
            conn.disconnect();
        }
    }
}
