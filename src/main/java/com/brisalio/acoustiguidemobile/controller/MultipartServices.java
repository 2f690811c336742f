/*
 * Builds one multipart/form-data body from a map of named values and sends it as a POST, through
 * one shared NetHttpTransport, to a URL formatted from a pattern and its arguments. Parts follow
 * the map's iteration order, each with its own Content-Disposition header.
 */
package com.brisalio.acoustiguidemobile.controller;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * multipart/form-data POSTs, for uploads that carry files (the scrapbook photos).
 */
public abstract class MultipartServices {

    /**
     * One transport for all posts; each call makes a new request factory from it.
     */
    private static final NetHttpTransport TRANSPORT = new NetHttpTransport();

    /**
     * Posts each parameter as a form-data part: a File value as a file part (image/jpeg), any
     * other value as its text. A status other than 2xx throws HttpResponseException.
     */
    public static HttpResponse post(Map<String, Object> parameters, String urlFormat, Object... urlArgs) throws IOException {
        MultipartContent content = new MultipartContent()
                .setMediaType(new HttpMediaType("multipart/form-data").setParameter("boundary", "__END_OF_PART__"));
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            String disposition = String.format("form-data; name=\"%s\"", parameter.getKey());
            HttpContent partContent;
            if (parameter.getValue() instanceof File) {
                File file = (File) parameter.getValue();
                disposition += String.format("; filename=\"%s\"", file.getName());
                partContent = new FileContent("image/jpeg", file);
            } else {
                // Text parts carry no content type; a null value is sent as the text "null".
                partContent = ByteArrayContent.fromString(null, String.valueOf(parameter.getValue()));
            }
            content.addPart(new MultipartContent.Part(new HttpHeaders().set("Content-Disposition", disposition), partContent));
        }
        // Locale.US keeps numbers formatted into the URL in ASCII digits, whatever the device
        // locale.
        String url = String.format(Locale.US, urlFormat, urlArgs);
        return TRANSPORT.createRequestFactory().buildPostRequest(new GenericUrl(url), content).execute();
    }
}
