/*
 * Sends the app's HTTPS requests to the configured API host, returns the replies as strings or
 * JSON maps, and uploads video files in chunks. initializeTrustManager must run first: it loads a
 * bundled certificate store into the shared trustManagerFactory, which getHttpsConnection reads
 * for each connection. Requests follow one path. A do* method logs the request, then a make*
 * builder (or getHttpsConnection directly) sets the method, headers and body. Finally
 * readStringResponse or readJsonResponse reads the reply and disconnects. Most failures are logged
 * and turned into a null result rather than thrown.
 */
package com.telvomex.studio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.telvomex.studio.BuildConfig;
import com.telvomex.studio.Config;
import com.telvomex.studio.R;
import com.telvomex.studio.enumerator.SslCertificateDomain;
import com.telvomex.studio.enumerator.UploadStatus;
import com.telvomex.studio.exception.InvalidCertificateException;
import com.telvomex.studio.model.UploadingVideo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpManager {
    private static final String TAG = "HttpManager";
    /**
     * One shared Jackson mapper parses every JSON reply body. This class only reads through it and
     * never reconfigures it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Copy buffer for chunk uploads, 32 KiB per read, so a chunk is streamed to the connection in
     * pieces instead of being held whole in memory.
     */
    private static final int CHUNK_BUFFER_SIZE = 32 * 1024;
    /**
     * Shared by all connections and null until initializeTrustManager succeeds. getHttpsConnection
     * dereferences it, so that call must come first.
     */
    private static TrustManagerFactory trustManagerFactory;


    /**
     * Picks the raw BKS keystore that matches the build's certificate-domain setting and builds
     * trust managers whose trust anchors are the certificates in that store. Any failure is only
     * logged.
     */
    public static void initializeTrustManager(Context context) {
        // Stays 0 when the setting matches neither domain. openRawResource then throws and the
        // catch below logs it.
        int certResource = 0;

        if (BuildConfig.SSL_CERTIFICATE_DOMAIN == SslCertificateDomain.DBLABS) {
            certResource = R.raw.cert_dblabs;
        } else if (BuildConfig.SSL_CERTIFICATE_DOMAIN == SslCertificateDomain.TELVOMEX) {
            certResource = R.raw.cert_telvomex;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(certResource);
            // A null password loads the keystore without an integrity check.
            keyStore.load(in, null);
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
        } catch (Exception e) {
            DbLog.e(TAG, "Unable to create trust manager", e);
        }
    }

    /**
     * Builds the User-Agent from the app version, kernel version, SDK level and device
     * identifiers. A null packageInfo leaves the version name and code null, and String.format
     * prints each of them as "null".
     */
    private static String generateUserAgent(PackageInfo packageInfo) {
        String versionName = null;
        Integer versionCode = null;
        if (packageInfo != null) {
            try {
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {
                DbLog.w(TAG, "Could not get version name and version code");
            }
        }
        return String.format(
                "Android; Dream Broker Studio %s %d; kernel %s sdk %d %s %s %s",
                versionName, versionCode, System.getProperty("os.version"),
                Build.VERSION.SDK_INT, Build.DEVICE, Build.MODEL, Build.PRODUCT);
    }

    /**
     * Looks up this app's own package. If the lookup fails, it logs and returns an empty string
     * rather than a partial agent.
     */
    public static String generateUserAgent(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return generateUserAgent(packageManager.getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            DbLog.e(TAG, "Unable to create UserAgent", e);
            return "";
        }
    }

    /**
     * Builds and fires an HTTP GET request to the specified endpoint.
     *
     * @param endpoint the endpoint, e.g. /video/1
     * @return the parsed JSON response including a "code" entry, or null if no connection could be made
     */
    public Map<String, Object> doHttpGet(String endpoint, boolean authenticate) {
        DbLog.i(TAG, "GET " + endpoint);
        HttpsURLConnection connection = getHttpsConnection(endpoint, authenticate);
        if (connection != null) {
            // readJsonResponse disconnects after reading, so each connection serves exactly one
            // request.
            return readJsonResponse(connection);
        } else {
            return null;
        }
    }

    /**
     * Works like doHttpGet but returns the body text unparsed. For status 400 and above the text
     * comes from the error stream. Returns null when no connection is made or the read fails.
     */
    public String doHttpGetRaw(String endpoint, boolean authenticate) {
        DbLog.i(TAG, "GET " + endpoint);
        HttpsURLConnection connection = getHttpsConnection(endpoint, authenticate);
        if (connection != null) {
            return readStringResponse(connection);
        } else {
            return null;
        }
    }

    /**
     * Selects the request Content-Type: JSON sends application/json, FORM sends
     * application/x-www-form-urlencoded, and MULTIPART sends multipart/form-data built from a JSON
     * object. Only doHttpPost routes MULTIPART to its own builder.
     */
    public enum ContentType {
        JSON, FORM, MULTIPART
    }

    /**
     * When the optional trailing flag's first value is true, completeUrl uses the upload API
     * version. For MULTIPART, postData must be a JSON object with primitive values, each of which
     * becomes one form field.
     */
    public Map<String, Object> doHttpPost(String endpoint, boolean authenticate, String postData, ContentType contentType, boolean... isUploadEndpoint) {
        DbLog.i(TAG, "POST " + endpoint + ", " + contentType.name() + ": " + postData);
        HttpsURLConnection connection;
        if (contentType == ContentType.MULTIPART) {
            connection = makePostMultipartRequest(endpoint, authenticate, postData, isUploadEndpoint);
        } else {
            connection = makePostRequest(endpoint, authenticate, postData, contentType, isUploadEndpoint);
        }
        if (connection != null) {
            return readJsonResponse(connection);
        } else {
            return null;
        }
    }

    /**
     * Sends no body. Returns null only when the DELETE method cannot be set.
     */
    public Map<String, Object> doHttpDelete(String endpoint, boolean authenticate) {
        DbLog.i(TAG, "DELETE " + endpoint);
        HttpsURLConnection connection = makeDeleteRequest(endpoint, authenticate);
        if (connection != null) {
            return readJsonResponse(connection);
        } else {
            return null;
        }
    }

    /**
     * MULTIPART is not split out here, so it falls through to makePostRequest and is sent with the
     * form-encoded Content-Type.
     */
    public String doHttpPostRaw(String endpoint, boolean authenticate, String postData, ContentType contentType, boolean... isUploadEndpoint) {
        DbLog.i(TAG, "POST " + endpoint + ", " + contentType.name() + ": " + postData);
        HttpsURLConnection connection = makePostRequest(endpoint, authenticate, postData, contentType, isUploadEndpoint);
        if (connection != null) {
            return readStringResponse(connection);
        } else {
            return null;
        }
    }

    /**
     * Shorthand for a form-encoded POST against the regular API version.
     */
    public String doHttpPostRaw(String endpoint, boolean authenticate, String postData) {
        return doHttpPostRaw(endpoint, authenticate, postData, ContentType.FORM);
    }

    /**
     * Returns the parsed reply as doHttpPost does. Returns null when no connection is made or the
     * body cannot be written.
     */
    public Map<String, Object> doHttpPut(String endpoint, boolean authenticate, String putData, ContentType contentType) {
        DbLog.i(TAG, "PUT " + endpoint + ", " + contentType.name() + ": " + putData);
        HttpsURLConnection connection = makePutRequest(endpoint, authenticate, putData, contentType);
        if (connection != null) {
            return readJsonResponse(connection);
        } else {
            return null;
        }
    }

    /**
     * Sends the chunk at index getCurrentChunk() of the upload's file to the chunked-upload
     * endpoint and classifies the outcome. CHUNK_FAILED means this request failed: no connection,
     * an I/O error or an unreadable reply. UPLOAD_FAILED means the whole upload failed: a missing
     * file, a bad method, or a server reply that it was deleted. Otherwise it returns
     * UPLOAD_FINISHED when this chunk reached the end of the file and CHUNK_SUCCEEDED before that.
     * It updates progress but never advances the chunk index.
     */
    public UploadStatus doChunkUpload(UploadingVideo upload) {

        String relativePath = upload.getRelativePath();
        // The long constant keeps the offset in long arithmetic, so files past 2 GiB do not
        // overflow.
        long chunkStart = upload.getCurrentChunk() * UploadingVideo.CHUNK_SIZE;
        // The last chunk is shorter. For example, with 4 MiB chunks and a 10 MiB file, chunk 2
        // starts at 8 MiB and sends min(4, 10 - 8) = 2 MiB.
        long bytesToWrite = Math.min(UploadingVideo.CHUNK_SIZE,
                upload.getFileLength() - chunkStart);

        // Uri.Builder encodes each appended segment, so relativePath is sent as one escaped path
        // segment. The byte range travels as query parameters.
        String endpoint = new Uri.Builder()
                .appendPath("mobile")
                .appendPath("chunkedupload")
                .appendPath(relativePath)
                .appendPath("data")
                .appendQueryParameter("bytesStart", String.valueOf(chunkStart))
                .appendQueryParameter("bytesLength", String.valueOf(bytesToWrite))
                .build()
                .toString();

        DbLog.i(TAG, "POST " + endpoint + ", BLOB: [...]");

        // The true flag makes completeUrl use the upload API version.
        HttpsURLConnection connection = getHttpsConnection(endpoint, true, true);
        if (connection == null) {
            return UploadStatus.CHUNK_FAILED;
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            DbLog.e(TAG, "ProtocolException when posting file: " + e.getMessage());
            connection.disconnect();
            return UploadStatus.UPLOAD_FAILED;
        }
        // The body is the file's raw bytes, sent as video/mp4.
        connection.setRequestProperty("Content-Type", "video/mp4");
        connection.setUseCaches(false);

        try {
            File uploadFile = new File(upload.getFilepath());
            FileInputStream fis = new FileInputStream(uploadFile);
            // Positions the stream at chunkStart, the same offset sent as bytesStart.
            fis.skip(upload.getCurrentChunk() * UploadingVideo.CHUNK_SIZE);
            long writtenBytes = 0;
            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            byte[] buf = new byte[CHUNK_BUFFER_SIZE];
            int readBytes = 0;

            // Each read is limited to the bytes still due, so exactly bytesToWrite are sent. A
            // file that ends early fails the chunk.
            while (writtenBytes < bytesToWrite) {
                // The int cast cannot overflow because the minimum is at most buf.length.
                readBytes = fis.read(buf, 0, (int) Math.min(buf.length, bytesToWrite - writtenBytes));
                if (readBytes == -1) {
                    throw new EOFException("File ended before its recorded length");
                }
                writtenBytes += readBytes;
                os.write(buf, 0, readBytes);
            }
            // Closing the output ends the request body, and the reply can only be read after that.
            os.flush();
            os.close();
            fis.close();

            // Progress counts the bytes through the end of this chunk, truncated to a whole
            // percent. For example, 8 MiB + 2 MiB of a 10 MiB file gives 100, and 4 MiB of 10 MiB
            // gives 40.
            int progress = (int) (100 * ((upload.getCurrentChunk() * UploadingVideo.CHUNK_SIZE)
                    + writtenBytes) / upload.getFileLength());
            upload.setProgress(progress);
            Map<String, Object> response = readJsonResponse(connection);
            if (response == null) {
                return UploadStatus.CHUNK_FAILED;
            } else {
                // A reply with error "deleted" fails the whole upload even though this chunk was
                // sent.
                if (response.containsKey("error") && response.get("error").equals("deleted")) {
                    return UploadStatus.UPLOAD_FAILED;
                }
                // The upload is finished only when this chunk's end equals the file length
                // exactly, e.g. 8 MiB + 2 MiB = 10 MiB.
                if ((upload.getCurrentChunk() * UploadingVideo.CHUNK_SIZE) + writtenBytes == upload.getFileLength()) {
                    return UploadStatus.UPLOAD_FINISHED;
                } else {
                    return UploadStatus.CHUNK_SUCCEEDED;
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException has to be caught before its superclass IOException. A missing
            // file fails the whole upload, while other I/O errors fail only this chunk.
            DbLog.e(TAG, "File not found! " + e.getMessage());
            connection.disconnect();
            return UploadStatus.UPLOAD_FAILED;
        } catch (IOException e) {
            DbLog.e(TAG, "IOException when sending file to server: " + e.getMessage());
            connection.disconnect();
            return UploadStatus.CHUNK_FAILED;
        }
    }

    /**
     * Prefixes the protocol and host and appends the API version parameter, joining with & when
     * the endpoint already has a query: "/video/1" gets "?v=", while "/a?b=1" gets "&v=". The
     * upload version is used only when the first flag is true; passing no flags or an explicit
     * null array selects the regular version.
     */
    private static String completeUrl(String endpoint, boolean... isUploadEndpoint) {
        String delimiter = endpoint.contains("?") ? "&" : "?";
        String apiVersion = isUploadEndpoint != null && isUploadEndpoint.length > 0 &&
                isUploadEndpoint[0] ? Config.getUploadApiVersion() : Config.getApiVersion();
        return Config.getProtocol() + Config.getHost() + endpoint +
                delimiter + "v=" + apiVersion;
    }

    /**
     * Opens an HTTPS connection to the completed URL without connecting yet, and sets its hostname
     * check, User-Agent, TLS context and optional bearer token. Callers then set the method and
     * headers before writing any body. The cast requires Config to yield an https URL, because any
     * other scheme throws ClassCastException, which is not caught here. Returns null after logging
     * when opening the connection or setting up TLS fails.
     */
    private HttpsURLConnection getHttpsConnection(String endpoint, boolean authenticate, boolean... isUploadEndpoint) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(completeUrl(endpoint, isUploadEndpoint)).openConnection();
            connection.setHostnameVerifier((hostname, session) -> hostname.equals(Config.getHost()));

            connection.setRequestProperty("User-Agent", Config.getUserAgent());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Each connection gets a fresh TLS context built on the trust managers from
            // initializeTrustManager. The null key managers mean no client certificate is offered.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());

            if (authenticate) {
                // The current access token is read once per connection. This class does not
                // refresh it.
                connection.setRequestProperty("Authorization", "bearer " + AuthStateManager.getInstance().getAccessToken());
            }

            return connection;
        } catch (IOException e) {
            DbLog.e(TAG, "IOException when creating HTTPS connection: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            DbLog.e(TAG, "NoSuchAlgorithmException when creating HTTPS connection: " + e.getMessage());
        } catch (KeyManagementException e) {
            DbLog.e(TAG, "KeyManagementException when creating HTTPS connection: " + e.getMessage());
        }
        return null;
    }

    /**
     * Prepares a POST. The method and Content-Type are set before the body is written, because
     * getOutputStream connects and fixes the headers. A null postData sends no body. Returns the
     * connection ready for reading, or null after disconnecting on failure.
     */
    private HttpsURLConnection makePostRequest(String endpoint, boolean authenticate, String postData, ContentType contentType, boolean... isUploadEndpoint) {
        HttpsURLConnection connection = getHttpsConnection(endpoint, authenticate, isUploadEndpoint);
        if (connection == null) {
            return null;
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            DbLog.e(TAG, "ProtocolException when making post request: " + e.getMessage());
            connection.disconnect();
            return null;
        }

        if (contentType == ContentType.JSON) {
            connection.setRequestProperty("Content-Type",
                    "application/json");
        } else {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }

        if (postData != null) {
            try {
                // The body is always sent as UTF-8 bytes, so form data must already be
                // URL-encoded.
                byte[] contentAsBytes = postData.getBytes("UTF-8");

                OutputStream os = new BufferedOutputStream(connection.getOutputStream());

                os.write(contentAsBytes);
                os.close();
            } catch (IOException e) {
                DbLog.e(TAG, "IOException when making post request: " + e.getMessage());
                connection.disconnect();
                return null;
            }
        }
        return connection;
    }

    /**
     * Builds a multipart/form-data POST from a JSON object, where each top-level member becomes
     * one text/plain part named by its key. For {"title":"A"} with boundary ===123===, the body is
     * --===123===, the disposition and type lines, a blank line, A, and then --===123===--, with
     * every line ending in CRLF.
     */
    private HttpsURLConnection makePostMultipartRequest(String endpoint, boolean authenticate, String postData, boolean... isUploadEndpoint) {
        // The boundary comes from the current time in milliseconds and is shared by the header and
        // every delimiter line.
        String boundary = "===" + System.currentTimeMillis() + "===";
        HttpsURLConnection connection = getHttpsConnection(endpoint, authenticate, isUploadEndpoint);
        if (connection == null) {
            return null;
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            DbLog.e(TAG, "ProtocolException when making post request: " + e.getMessage());
            connection.disconnect();
            return null;
        }

        if (postData != null) {
            try {
                OutputStream output = new BufferedOutputStream(connection.getOutputStream());
                // PrintWriter records write errors instead of throwing, so the catch below sees
                // only failures from getOutputStream. Its autoflush flag does not cover append,
                // which is why each part is flushed explicitly.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), true);

                // postData must be a JSON object. A syntax error or any other JSON type throws an
                // unchecked exception that this method does not catch.
                JsonObject jsonPostData = new JsonParser().parse(postData).getAsJsonObject();

                // Iterating over all name/value pairs for any in the passed JSON and add them to the multipart
                Set<Map.Entry<String, JsonElement>> entries = jsonPostData.entrySet();
                for (Map.Entry<String, JsonElement> entry : entries) {
                    // Convert the json body to multipart form data
                    writer.append("--").append(boundary).append("\r\n");
                    writer.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append("\r\n");
                    writer.append("Content-Type: text/plain; charset=UTF-8").append("\r\n");
                    writer.append("\r\n");
                    // getAsString works for primitive values; a nested object throws.
                    writer.append(jsonPostData.get(entry.getKey()).getAsString()).append("\r\n");
                    writer.flush();
                }

                // Multipart form data finishes with the boundary with hyphens prepended and
                // appended; the line break before it already ends the last field
                writer.append("--").append(boundary).append("--").append("\r\n");

                // Closing the writer also closes the connection's output stream, which completes
                // the body.
                writer.close();
            } catch (IOException e) {
                DbLog.e(TAG, "IOException when making post request: " + e.getMessage());
                connection.disconnect();
                return null;
            }
        }
        return connection;
    }

    private HttpsURLConnection makeDeleteRequest(String endpoint, boolean authenticate) {
        HttpsURLConnection connection = getHttpsConnection(endpoint, authenticate);
        // A failed connection surfaces here as a NullPointerException to the caller rather than as
        // a null return.
        Objects.requireNonNull(connection);
        try {
            connection.setRequestMethod("DELETE");
        } catch (ProtocolException e) {
            DbLog.e(TAG, "ProtocolException when making delete request: " + e.getMessage());
            connection.disconnect();
            return null;
        }
        return connection;
    }

    /**
     * Prepares a PUT in the same order as makePostRequest: the method and Content-Type first, then
     * the optional UTF-8 body. Returns null after disconnecting on failure.
     */
    private HttpsURLConnection makePutRequest(String endpoint, boolean authenticate, String putData, ContentType contentType) {
        HttpsURLConnection connection = getHttpsConnection(endpoint, authenticate);
        if (connection == null) {
            return null;
        }
        connection.setDoInput(true);
        try {
            connection.setRequestMethod("PUT");
        } catch (ProtocolException e) {
            DbLog.e(TAG, "ProtocolException when making put request: " + e.getMessage());
            connection.disconnect();
            return null;
        }
        if (contentType == ContentType.JSON) {
            connection.setRequestProperty("Content-Type",
                    "application/json");
        } else {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }

        if (putData != null) {
            try {
                byte[] contentAsBytes = putData.getBytes("UTF-8");
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());

                os.write(contentAsBytes);
                os.close();
            } catch (IOException e) {
                DbLog.e(TAG, "IOException when making put request: " + e.getMessage());
                connection.disconnect();
                return null;
            }
        }
        return connection;
    }

    /**
     * Reads the whole reply as one string, using the normal stream below status 400 and the error
     * stream from 400 up, so error bodies are returned too. readLine drops line breaks, so the
     * lines are joined without them, which leaves JSON valid because raw line breaks may appear
     * only between tokens. The finally block disconnects in every case.
     */
    private String readStringResponse(HttpsURLConnection connection) {
        String result = null;
        try {
            InputStream inputStream;
            if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = new BufferedInputStream(connection.getInputStream());
            } else {
                inputStream = new BufferedInputStream(connection.getErrorStream());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            reader.close();
            inputStream.close();
        } catch (IOException e) {
            DbLog.e(TAG, "IOException when reading HTTP response: " + e.getMessage());
            // A certificate failure arrives as the cause of the IOException and is rethrown as the
            // unchecked InvalidCertificateException. Other I/O errors return null.
            if (e.getCause() instanceof CertificateException) {
                throw new InvalidCertificateException();
            }
        } finally {
            connection.disconnect();
        }
        return result;
    }

    /**
     * Parses the reply into a map and makes sure it has a "code" entry. Returns null only when the
     * body could not be read. An empty body, or one that fails to parse as a JSON object, gives a
     * map holding only the HTTP status, e.g. an empty 204 reply yields {code=204}. A body with its
     * own non-null "code" keeps that value instead.
     */
    private Map<String, Object> readJsonResponse(HttpsURLConnection connection) {
        Map<String, Object> response = null;
        String stringResponse = readStringResponse(connection);
        if (stringResponse != null) {
            response = new HashMap<>();
            if (!stringResponse.isEmpty()) {
                try {
                    response = objectMapper.readValue(stringResponse, new TypeReference<Map<String, Object>>() { });
                } catch (IOException ignore) { }
            }
            if (response.get("code") == null) {
                try {
                    // The HTTP status is stored as an Integer, while a server-sent code keeps
                    // whatever JSON type Jackson produced for it.
                    response.put("code", connection.getResponseCode());
                } catch (IOException ignore) { }
            }
        }
        return response;
    }

}
