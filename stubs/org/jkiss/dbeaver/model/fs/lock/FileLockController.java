/*
 * Stand-in for the host platform: the plug-in runs inside a larger application whose platform API
 * is not available here. Only the members that this plug-in and its launcher call.
 */
package org.jkiss.dbeaver.model.fs.lock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Locks named files in one folder, so that applications sharing the folder take turns.
 */
public class FileLockController {
    private final String applicationId;
    private final Path folder;

    public FileLockController(String applicationId, Path folder) {
        this.applicationId = applicationId;
        this.folder = folder;
    }

    /**
     * Waits for an exclusive lock on the file "name.lock" in the folder and writes the owner and
     * the operation into it. The lock is held until the returned FileLock is closed.
     */
    public FileLock lock(String name, String operationName) throws IOException {
        Files.createDirectories(folder);
        FileChannel channel = FileChannel.open(folder.resolve(name + ".lock"),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            java.nio.channels.FileLock lock = channel.lock();
            channel.truncate(0);
            channel.write(ByteBuffer.wrap((applicationId + ": " + operationName).getBytes(StandardCharsets.UTF_8)));
            return new FileLock(channel, lock);
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }
}
