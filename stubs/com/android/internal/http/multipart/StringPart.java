// Stands in for Android's hidden com.android.internal.http.multipart.StringPart: a text field of a
// multipart/form-data body, as an httpmime StringBody.
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

public class StringPart extends Part {
    private final String value;

    public StringPart(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    ContentBody body() {
        // Always sent as UTF-8 here, while the real StringPart uses US-ASCII unless it is given a
        // charset.
        return new StringBody(value, ContentType.create("text/plain", "UTF-8"));
    }
}
