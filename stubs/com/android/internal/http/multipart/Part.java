// Stands in for Android's hidden com.android.internal.http.multipart.Part: one named part of a
// multipart/form-data body; MultipartEntity hands the parts on to httpmime.
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.content.ContentBody;

public abstract class Part {
    final String name;

    Part(String name) {
        this.name = name;
    }

    abstract ContentBody body();
}
