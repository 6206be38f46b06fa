// Stands in for Android's hidden com.android.internal.http.multipart.FilePartSource: the source
// of a file part's bytes.
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePartSource {
    private final File file;

    /**
     * fileName is ignored and there is no getFileName or getLength, unlike the real
     * FilePartSource; a missing file shows only when createInputStream opens it.
     */
    public FilePartSource(String fileName, File file) {
        this.file = file;
    }

    public InputStream createInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
