/*
 * Answers a request by reading the named stored file whole into memory and returning it with a
 * MIME type taken from its extension. It gives 404 when Datastore has no such file or it is not on
 * disk, and 500 when reading fails; start and stop do nothing.
 */
package com.brisalio.network;

import android.webkit.MimeTypeMap;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Serves /static/<name> from the stored file of that name (Datastore.getFile), for HtmlActivity's
 * pages and the images and scripts they load. A name that isn't stored, or isn't on disk, gets 404.
 */
public class FileRequestServerDelegate implements TristanWebServer.Delegate {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public TristanHttpResponse fetch(TristanHttpRequest request) {
        TristanHttpResponse response = new TristanHttpResponse();
        // Strips the first path segment: /static/img/a.png becomes img/a.png, the name looked up
        // in Datastore.
        String name = request.path.replaceFirst("^/[^/]*/", "");
        File file = Datastore.getFile(name);
        if (file == null || !file.exists()) {
            response.status = 404;
            return response;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                response.body = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            response.status = 500;
            return response;
        }
        String extension = StringUtils.getExtension(name);
        // The extension is lowercased first, so a.PNG gets image/png; an unknown one falls back to
        // application/octet-stream.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        response.contentType = type != null ? type : "application/octet-stream";
        return response;
    }
}
