/*
 * Defines the callback for an HTTP request, and a download task that also knows where to write the
 * response body.
 */
package com.torvenix.sdk.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkDownloader {

    public interface ResponseCallback {
        void onSuccess(Object response);

        void onFailure(int code, String errorMsg);
    }

    /**
     * A request whose body HttpClient saves to dir/fileName; onSuccess gets that File.
     */
    public abstract static class ApkDownloadTask implements ResponseCallback {
        private final String dir;
        private final String fileName;

        public ApkDownloadTask(String dir, String fileName) {
            this.dir = dir;
            this.fileName = fileName;
        }

        /**
         * Creates any missing parent directories and overwrites an existing file of the same name.
         */
        File save(InputStream in) throws IOException {
            File file = new File(dir, fileName);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The input stream is closed here even when writing fails; the output stream
                // closes through try-with-resources.
                in.close();
            }
            return file;
        }
    }
}
