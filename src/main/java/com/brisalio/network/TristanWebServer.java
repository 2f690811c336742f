/*
 * Accepts connections on one listener thread and serves each on a thread of its own. serve parses
 * the request line, query, headers and a form body into a TristanHttpRequest, picks a delegate
 * with delegateFor, writes the delegate's response and closes the socket. Routes are tried in the
 * order they were added, and the routes list is guarded by the server's lock, which the serve
 * threads also take. start and stop also start and stop every registered delegate.
 */
package com.brisalio.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A small HTTP/1.0 server on the loopback address. Each request goes to the first delegate whose
 * pattern matches: a path pattern is the first path segment (e.g. "static" for /static/...), a URI
 * pattern a regular expression found in the path. Unmatched requests get 404.
 */
public class TristanWebServer {
    private static final String TAG = "TristanWebServer";

    public interface Delegate {
        void start();
        void stop();
        TristanHttpResponse fetch(TristanHttpRequest request);
    }

    private static class Route {
        final Pattern pattern;
        final Delegate delegate;

        Route(Pattern pattern, Delegate delegate) {
            this.pattern = pattern;
            this.delegate = delegate;
        }
    }

    private final int port;
    private final List<Route> routes = new ArrayList<Route>();
    private ServerSocket serverSocket;
    private Thread thread;

    public TristanWebServer(int port) {
        this.port = port;
    }

    public synchronized void addDelegateWithPathPattern(String pathPattern, Delegate delegate) {
        // The segment is quoted and anchored: "static" matches /static and /static/a.png but not
        // /statics or /x/static.
        routes.add(new Route(Pattern.compile("^/" + Pattern.quote(pathPattern) + "(/|$)"), delegate));
    }

    public synchronized void addDelegateWithURIPattern(String uriPattern, Delegate delegate) {
        // Not anchored, as delegateFor uses find: the pattern may match anywhere in the decoded
        // path unless it carries its own ^ or $.
        routes.add(new Route(Pattern.compile(uriPattern), delegate));
    }

    public synchronized void clearDelegatesFromHandler() {
        routes.clear();
    }

    public synchronized boolean isRunning() {
        return serverSocket != null;
    }

    public synchronized void start() {
        if (serverSocket != null)
            return;
        try {
            final ServerSocket socket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
            socket.setReuseAddress(true);
            serverSocket = socket;
            for (Route route : routes)
                route.delegate.start();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // stop closes the socket, which makes accept throw; the loop then sees
                    // isClosed and the thread ends.
                    while (!socket.isClosed()) {
                        try {
                            final Socket client = socket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            }).start();
                        } catch (IOException e) {
                            // closed by stop()
                        }
                    }
                }
            }, TAG);
            thread.start();
        } catch (IOException e) {
            Log.e(TAG, "can't listen on port " + port, e);
            // A bind failure leaves the server not running, and the delegates are not started.
            serverSocket = null;
        }
    }

    public synchronized void stop() {
        if (serverSocket == null)
            return;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        serverSocket = null;
        for (Route route : routes)
            route.delegate.stop();
    }

    private Delegate delegateFor(String path) {
        synchronized (this) {
            for (Route route : routes)
                if (route.pattern.matcher(path).find())
                    return route.delegate;
        }
        return null;
    }

    private void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            TristanHttpRequest request = new TristanHttpRequest();
            // The request line is e.g. GET /static/a.png?w=2 HTTP/1.0; with fewer than two words
            // the connection is closed without a response.
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2)
                return;
            request.method = requestLine[0];
            String target = requestLine[1];
            int query = target.indexOf('?');
            // A literal + in the path becomes %2B before decoding, so it stays + rather than
            // turning into a space; query and form fields are decoded with + as space.
            request.path = URLDecoder.decode((query < 0 ? target : target.substring(0, query)).replace("+", "%2B"), "UTF-8");
            if (query >= 0)
                parseForm(target.substring(query + 1), request);
            String line;
            // Headers end at the first empty line, or at end of stream, where readLine returns an
            // empty string; names are lowercased, and a repeated header keeps its last value.
            while ((line = readLine(in)).length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            String length = request.headers.get("content-length");
            if (length != null) {
                // A Content-Length that is not a number throws here; the exception is logged and
                // the socket closed with no response.
                byte[] body = new byte[Integer.parseInt(length)];
                int read = 0, n;
                // Stops at the declared length or at end of stream, so read can end short of
                // body.length.
                while (read < body.length && (n = in.read(body, read, body.length - read)) > 0)
                    read += n;
                String type = request.headers.get("content-type");
                // A body without Content-Type is taken as a form; its fields are put after the
                // query's, so a body field replaces a query field of the same name.
                if (type == null || type.startsWith("application/x-www-form-urlencoded"))
                    parseForm(new String(body, 0, read, "UTF-8"), request);
            }

            Delegate delegate = delegateFor(request.path);
            TristanHttpResponse response;
            if (delegate == null) {
                response = new TristanHttpResponse();
                response.status = 404;
            } else {
                response = delegate.fetch(request);
            }
            write(client.getOutputStream(), response);
        } catch (Exception e) {
            Log.w(TAG, "request failed", e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private static void parseForm(String form, TristanHttpRequest request) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            request.payload.put(key, value);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r')
                line.write(c);
        }
        // Stops at \n and drops every \r, so lines ending in CRLF or in a bare LF both work.
        return line.toString("UTF-8");
    }

    private static void write(OutputStream out, TristanHttpResponse response) throws IOException {
        byte[] body = response.body == null ? new byte[0] : response.body;
        // The reason phrase is OK below 400 and Error from 400 on; Connection: close matches serve
        // closing the socket after each response.
        String head = "HTTP/1.0 " + response.status + " " + (response.status < 400 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }
}
