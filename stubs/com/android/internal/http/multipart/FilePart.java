// Stands in for Android's hidden com.android.internal.http.multipart.FilePart: a file field of a
// multipart/form-data body, as an httpmime FileBody whose bytes are written by sendData, which
// callers may override.
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class FilePart extends Part {
    private final String fileName;
    private final File file;

    /**
     * Nothing checks here that the file exists, so a missing file fails only when the bytes are
     * written; the real FilePart constructor throws FileNotFoundException.
     */
    public FilePart(String name, String fileName, File file) {
        super(name);
        this.fileName = fileName;
        this.file = file;
    }

    protected void sendData(OutputStream out) throws IOException {
        new FileBody(file).writeTo(out);
    }

    @Override
    ContentBody body() {
        return new FileBody(file, ContentType.DEFAULT_BINARY, fileName) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                sendData(out);
            }
        };
    }
}
