package com.brisalio.network;

/** What a delegate answers; status 200 with the body unless it says otherwise. */
public class TristanHttpResponse {
    public int status = 200;
    public String contentType = "text/plain";
    public byte[] body = new byte[0];
}
