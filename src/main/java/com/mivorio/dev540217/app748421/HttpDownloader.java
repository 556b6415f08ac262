package com.mivorio.dev540217.app748421;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Plain HTTP downloads into a file, with progress reports that can stop the transfer. */
public final class HttpDownloader {

    public interface TransferListener {
        /** Called after each chunk with the bytes read so far; true stops the transfer. */
        boolean onProgress(long bytes);
        void onBytesWritten(long len);
    }

    private HttpDownloader() {
    }

    /**
     * Returns null when the address is not an HTTP one. Nothing is sent until the connection is
     * first read.
     */
    public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent, final int connectTimeout, final int readTimeout) throws IOException {
        final URLConnection con = new URL(url).openConnection();
        if (!(con instanceof HttpURLConnection)) {
            return null;
        }
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            con.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) con;
    }

    /** True when the response's Content-Type, without its parameters, is one of the given types. */
    public static boolean hasUnacceptableType(final HttpURLConnection con, final Collection<String> types) {
        final String contentType = con.getContentType();
        if (contentType == null) {
            return false;
        }
        final String type = contentType.split(";")[0].trim();
        for (final String unacceptable : types) {
            if (unacceptable.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. Returns false when the listener stopped the transfer;
     * a stopped or failed transfer leaves no partial file behind.
     */
    public static boolean download(final HttpURLConnection con, final File file, final TransferListener listener) throws IOException {
        boolean complete = false;
        try {
            final InputStream in = con.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                boolean stopped = false;
                int len;
                while (!stopped && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    listener.onBytesWritten(len);
                    bytes += len;
                    stopped = listener.onProgress(bytes);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            con.disconnect();
            if (!complete) {
                file.delete();
            }
        }
        return complete;
    }
}
