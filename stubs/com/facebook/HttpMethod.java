// Stands in for the Facebook SDK's HttpMethod: the verb of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
