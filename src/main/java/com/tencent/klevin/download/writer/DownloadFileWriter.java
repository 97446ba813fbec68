/*
 * Writes downloaded bytes at explicit offsets into a file through a RandomAccessFile and its
 * FileChannel, so bytes land at their position whatever the order of writes. open must come first
 * and may be called again to switch files. write and flush use the channel it created, close
 * releases both handles, and renameTo closes and then moves the file to its final path. Failures
 * surface as SdkException with a numeric code and a message built from the original error and the
 * file path.
 */
package com.tencent.klevin.download.writer;

import android.text.TextUtils;

import com.tencent.klevin.download.manager.SdkException;
import com.tencent.klevin.download.util.FileUtils;
import com.tencent.klevin.download.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;

public class DownloadFileWriter implements FileStore {

    /**
     * Used only in log lines.
     */
    private final int taskId;
    private File tempFile;
    private FileChannel channel;
    private RandomAccessFile raf;

    public DownloadFileWriter(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public void open(File targetFile) {
        // Recorded before opening so buildErrorMessage can name the path even when opening fails.
        this.tempFile = targetFile;

        // Handles from an earlier open are closed first; errors here are only printed, so the new
        // file can still be opened.
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Mode rw creates the file when it is absent and keeps existing content, so a partly
            // written file can be continued.
            raf = new RandomAccessFile(tempFile, "rw");
        } catch (Exception e) {
            // The message includes FileUtils.getFileInfo details for both the parent folder and
            // the file.
            StringBuilder sb = new StringBuilder();
            sb.append("Folder[").append(FileUtils.getFileInfo(targetFile.getParentFile())).append(
                    "]");
            sb.append(",File[").append(FileUtils.getFileInfo(targetFile)).append("]");
            throw new SdkException(-300009,
                    buildErrorMessage(e, sb.toString()));
        }
        channel = raf.getChannel();

        Logger2.log("KLEVINSDK_DOWNLOAD::DownWriter",
                "setTempFilePath TASK_ID=[" + taskId
                        + "], file=[" + tempFile.getAbsolutePath() + "]");
    }

    @Override
    public int write(ByteBuffer buffer, long offset) {
        try {
            // A positional write leaves the channel's own position unchanged and returns the
            // number of bytes written, which the FileChannel contract allows to be fewer than
            // buffer.remaining().
            return channel.write(buffer, offset);
        } catch (Exception e) {
            // Known channel failures map to -300003 (for example a negative offset), -300004 and
            // -300005. Anything else, such as an IOException from the device, is rethrown as a
            // checked IOException the method does not declare.
            if (e instanceof IllegalArgumentException) {
                throw new SdkException(-300003,
                        buildErrorMessage(e, "Position err, position=" + offset));
            } else if (e instanceof NonWritableChannelException) {
                throw new SdkException(-300004,
                        buildErrorMessage(e, "Channel Read Only"));
            } else if (e instanceof ClosedChannelException) {
                throw new SdkException(-300005,
                        buildErrorMessage(e, "Channel Closed"));
            } else {
                throw sneakyThrow(new IOException(buildErrorMessage(e, null)));
            }
        }
    }

    /**
     * Example: err "Channel Closed" with original message m gives Ori:{m} Err:{Channel Closed}
     * Detail:{path}; an empty err drops the Err part.
     */
    private String buildErrorMessage(Exception e, String err) {
        if (TextUtils.isEmpty(err)) {
            return "Ori:{" + e.getMessage() + "}" + " Detail:{" + tempFile.getAbsolutePath() + "}";
        } else {
            return "Ori:{" + e.getMessage() + "}" + " Err:{" + err + "}" + " Detail:{" + tempFile.getAbsolutePath() + "}";
        }
    }

    @Override
    public void flush() {
        Logger2.log("KLEVINSDK_DOWNLOAD::DownWriter",
                "flush TASK_ID=[" + taskId + "]");
        // force(false) pushes file content, but not metadata, to the device; a closed channel is
        // skipped instead of raising an error.
        if (channel.isOpen()) {
            try {
                channel.force(false);
            } catch (Exception e) {
                throw new SdkException(-300007,
                        buildErrorMessage(e, null));
            }
        }
    }

    @Override
    public void close() {
        Logger2.log("KLEVINSDK_DOWNLOAD::DownWriter",
                "close TASK_ID=[" + taskId + "]");

        // Closing the RandomAccessFile also closes its channel, and closing an already closed
        // channel again does nothing, so the second step normally succeeds.
        try {
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SdkException(-300008,
                    buildErrorMessage(e, "RAF_CLOSE_ERR"));
        }
        try {
            channel.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SdkException(-300008,
                    buildErrorMessage(e, "CHANNEL_CLOSE_ERR"));
        }
    }

    @Override
    public boolean renameTo(String destinationfilePath) {
        // Both handles are released before the move, and a close failure throws before any rename
        // is tried.
        close();
        if (tempFile != null) {
            try {
                File destinationFile = new File(destinationfilePath);
                boolean renameOk = tempFile.renameTo(destinationFile);
                Logger2.log("KLEVINSDK_DOWNLOAD::DownWriter",
                        "renameFile TASK_ID=[" + taskId + "], rename=[" +
                                tempFile.getAbsolutePath() + "]=>[" + destinationfilePath + "], result=[" + renameOk + "]");
                // File.renameTo only returns false on failure, so it is turned into an exception
                // that the catch below wraps as SdkException -300001 with details of both files.
                if (!renameOk) {

                    throw new Exception(
                            "Err=[" + tempFile.getAbsolutePath() + "]=>[" + destinationfilePath
                                    + "] Detail=[" + FileUtils.getFileInfo(tempFile) + FileUtils.getFileInfo(destinationFile) + "]");
                }
                return true;
            } catch (Exception e) {
                throw new SdkException(-300001,
                        buildErrorMessage(e, "Rename To=[" + destinationfilePath + "]"));
            }
        }
        return false;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
