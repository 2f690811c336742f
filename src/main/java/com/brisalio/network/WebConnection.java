package com.brisalio.network;

import com.brisalio.threading.Mailbox;
import com.brisalio.util.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET. The response goes to the request's mailbox: its body in data, or, for a request
 * with a filename, written to that file (Platform.getFile) and data left null.
 */
public class WebConnection {
    private static final int TIMEOUT_MS = 30000;

    public enum ConnectionStatus {
        SUCCESS,
        FAILED
    }

    public static class Request {
        private final Mailbox<Response> receiver;
        private final String url;
        private String filename;

        public Request(Mailbox<Response> receiver, String url) {
            this.receiver = receiver;
            this.url = url;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Response {
        /** The HTTP status, or -1 when no connection was made. */
        public int code = -1;
        public byte[] data;
        private ConnectionStatus result = ConnectionStatus.FAILED;

        public ConnectionStatus getResult() {
            return result;
        }
    }

    /** Runs the request on the calling thread and posts the response to its mailbox. */
    static Response perform(Request request) {
        Response response = fetch(request.url, request.filename == null ? null : Platform.getFile(request.filename));
        if (request.receiver != null)
            request.receiver.push(response);
        return response;
    }

    /** A GET of url; with a file, a 200 body is written to it (through a temporary file). */
    static Response fetch(String url, File file) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            response.code = connection.getResponseCode();
            if (response.code != 200)
                return response;
            InputStream in = connection.getInputStream();
            try {
                if (file == null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out);
                    response.data = out.toByteArray();
                } else {
                    File parent = file.getParentFile();
                    if (parent != null)
                        parent.mkdirs();
                    File partial = new File(file.getPath() + ".part");
                    OutputStream out = new FileOutputStream(partial);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                    if (!partial.renameTo(file))
                        return response;
                }
            } finally {
                in.close();
            }
            response.result = ConnectionStatus.SUCCESS;
        } catch (IOException e) {
            response.result = ConnectionStatus.FAILED;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return response;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }
}
