// Stands in for Android's hidden com.android.internal.http.multipart.MultipartEntity: a
// multipart/form-data request body, built by httpmime's MultipartEntityBuilder from the parts.
package com.android.internal.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MultipartEntity extends HttpEntityWrapper {
    public MultipartEntity(Part[] parts) {
        super(build(parts));
    }

    private static HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Part part : parts) {
            builder.addPart(part.name, part.body());
        }
        return builder.build();
    }
}
