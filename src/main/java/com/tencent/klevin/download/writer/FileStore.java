package com.tencent.klevin.download.writer;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The file a download writes into, at the offsets its bytes belong to, renamed to its final name when done.
 */
public interface FileStore {
    void open(File targetFile);

    /**
     * Writes at the given file offset, so slices can land out of order.
     */
    int write(ByteBuffer buffer, long offset);

    void flush();

    void close();

    boolean renameTo(String destinationFilePath);
}
