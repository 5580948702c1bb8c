/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.fs.lock;

import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileLock implements AutoCloseable {
    private final FileChannel channel;
    private final java.nio.channels.FileLock lock;

    FileLock(FileChannel channel, java.nio.channels.FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    @Override
    public void close() throws IOException {
        try {
            lock.release();
        } finally {
            channel.close();
        }
    }
}
