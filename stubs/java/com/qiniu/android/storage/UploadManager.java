// Stand-in for the Qiniu SDK's UploadManager: sends a file as one multipart/form-data POST (fields
// "key", "token", the "x:" params, then "file") to UPLOAD_HOST on a background thread, and reports
// progress and the JSON answer on the main looper. A form upload is sent whole, so the Recorder and
// KeyGenerator have no block progress to keep.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public final class UploadManager {
    /**
     * Uploads in this stub always go to this fixed host, while the Qiniu SDK picks among its own
     * upload servers.
     */
    public static final String UPLOAD_HOST = "http://upload.ye.example/";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UploadManager() {
    }

    /**
     * Both arguments are dropped in this stub; the Qiniu SDK uses the recorder and key generator
     * to record and resume block uploads of large files.
     */
    public UploadManager(Recorder recorder, KeyGenerator keyGen) {
    }

    public void put(String filePath, final String key, final String token, final UpCompletionHandler completionHandler,
            UploadOptions options) {
        final File file = new File(filePath);
        final UploadOptions opts = options != null ? options : new UploadOptions(null, null, false, null, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                if (token == null || token.length() == 0) {
                    info = new ResponseInfo(ResponseInfo.InvalidArgument, "no token");
                } else if (!file.isFile() || !file.canRead()) {
                    info = new ResponseInfo(ResponseInfo.InvalidFile, "cannot read " + file);
                } else {
                    try {
                        // Every file goes up in one form POST here, whatever its size; the Qiniu
                        // SDK switches to a block-wise resumable upload for files above its size
                        // threshold.
                        String[] answer = post(file, key, token, opts);
                        int status = Integer.parseInt(answer[0]);
                        JSONObject json = null;
                        try {
                            json = new JSONObject(answer[1]);
                        } catch (JSONException e) {
                            // not a JSON answer
                        }
                        if (status == 200 && json != null) {
                            info = new ResponseInfo(status, null);
                            response = json;
                        } else {
                            info = new ResponseInfo(status, json != null ? json.optString("error", "HTTP " + status)
                                    : "HTTP " + status + ": " + answer[1]);
                        }
                    } catch (Exception e) {
                        info = new ResponseInfo(ResponseInfo.NetworkError, e.toString());
                    }
                }
                final ResponseInfo finalInfo = info;
                final JSONObject finalResponse = response;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.complete(key, finalInfo, finalResponse);
                    }
                });
            }
        }).start();
    }

    /** Returns the HTTP status and the body. */
    private String[] post(File file, final String key, String token, UploadOptions opts) throws IOException {
        String boundary = UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        if (key != null) {
            field(head, boundary, "key", key);
        }
        field(head, boundary, "token", token);
        if (opts.params != null) {
            for (Map.Entry<String, String> e : opts.params.entrySet()) {
                if (e.getKey().startsWith("x:") && e.getValue() != null) {
                    field(head, boundary, e.getKey(), e.getValue());
                }
            }
        }
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n");
        byte[] headBytes = head.toString().getBytes("UTF-8");
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        final long total = file.length();

        HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_HOST).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(headBytes.length + total + tailBytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(headBytes);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[64 * 1024];
                long sent = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    if (opts.progressHandler != null) {
                        final double percent = total == 0 ? 1 : (double) sent / total;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                opts.progressHandler.progress(key, percent);
                            }
                        });
                    }
                }
            } finally {
                in.close();
            }
            out.write(tailBytes);
            out.close();
            int status = conn.getResponseCode();
            InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (body != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = body.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                body.close();
            }
            return new String[] {Integer.toString(status), bytes.toString("UTF-8").trim()};
        } finally {
            conn.disconnect();
        }
    }

    private static void field(StringBuilder sb, String boundary, String name, String value) {
        sb.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n");
    }
}
