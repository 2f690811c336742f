/*
 * Parses a network response body as a Jackson JsonNode and passes it to the subclass's
 * handleJsonResponse, returning the code that method gives.
 */
package com.brisalio.autour.loader;

import com.brisalio.autour.db.Model;
import com.brisalio.network.WebConnection;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;

/**
 * Convenience class to return a JsonNode as the result of an operation
 */
public abstract class JsonNetworkOperation extends NetworkOperation {
    public JsonNetworkOperation(NetworkOperation.Delegate delegate) {
        super(delegate);
    }

    @Override
    protected FailureCode handleResponse(WebConnection.Response response) {
        try {
            JsonNode result = Model.objectmapper.readValue(response.data, JsonNode.class);
            // Both a null parse result and an IOException end in ResponseFormatError.
            if (result != null) {
                return handleJsonResponse(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return NetworkOperation.FailureCode.ResponseFormatError;
    }

    protected abstract FailureCode handleJsonResponse(JsonNode result);

}
