package com.fyber.fairbid.internal.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers only; every method here is static, so no instance state is shared between calls.
 */
public final class StreamReader {

    /**
     * Read the inputstream and return a string
     *
     * @param inputStream The given inputstream
     * @return The inputstream as a string
     * @throws IOException In case reading the inputstream throws an exception
     */
    @NonNull
    public static String readToString(@Nullable InputStream inputStream) throws IOException {
        // Bytes are always decoded as UTF-8, whatever the stream's real encoding; a null stream
        // yields an empty string.
        return new String(readBytes(inputStream), "UTF-8");
    }

    /**
     * Reads the inputstream and return a byte array
     *
     * @param inputStream The given inputstream
     * @return The inputstream as a byte array
     * @throws IOException In case reading the inputstream throws an exception
     */
    @NonNull
    private static byte[] readBytes(@Nullable InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // A null stream is read as zero bytes, so the result is an empty array rather than an
        // exception.
        if (inputStream != null) {
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 only at end of stream; a return of 0 is written as nothing and the
            // loop keeps reading.
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        }

        byteBuffer.close();
        return byteBuffer.toByteArray();
    }

}
