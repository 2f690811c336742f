package com.brisalio.network;

import java.util.HashMap;
import java.util.Map;

/** A request that TristanWebServer hands to a delegate. */
public class TristanHttpRequest {
    public String method;
    /** The path, without the query. */
    public String path;
    public Map<String, String> headers = new HashMap<String, String>();
    /** Query and form (application/x-www-form-urlencoded) fields. */
    public Map<String, String> payload = new HashMap<String, String>();
}
