/*
 * Runs a piece of work while holding an operating-system file lock on a named file inside a
 * directory, creating the directory when needed. A static map from canonical path to Entry gives
 * callers of the same file one shared monitor; while a thread holds that monitor and the FileLock,
 * other threads for the same path wait, and a nested call on the owning thread runs directly.
 */
package live.linghe.privateinput;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * 同一 JVM 内对同一文件重复加锁会抛出 OverlappingFileLockException，因此按规范路径
 * 在进程内串行化，并允许同一线程重入。
 */
final class ScopedFileLocks {
    interface Work<T> {
        T run() throws Exception;
    }

    /**
     * owner and depth describe the thread inside the lock; users counts threads that have looked
     * up the entry and not yet left, so the entry is removed only when no thread still needs the
     * same monitor.
     */
    private static final class Entry {
        Thread owner;
        int depth;
        int users;
    }

    private static final Map<String, Entry> entries = new HashMap<>();

    static <T> T run(File directory, String name, Work<T> work) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法打开输入记忆目录");
        }
        File file = new File(directory, name);
        // Symbolic links are refused before the path is canonicalized and again under the monitor,
        // right before the file is opened.
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Invalid lock file");
        }
        String key = file.getCanonicalPath();
        Entry entry;
        synchronized (entries) {
            entry = entries.get(key);
            if (entry == null) {
                entry = new Entry();
                entries.put(key, entry);
            }
            entry.users++;
        }
        try {
            synchronized (entry) {
                if (Files.isSymbolicLink(file.toPath())) {
                    throw new IOException("Invalid lock file");
                }
                // A nested call only bumps depth and runs the work, without requesting a second
                // FileLock on the same file.
                if (entry.owner == Thread.currentThread()) {
                    entry.depth++;
                    try {
                        return work.run();
                    } finally {
                        entry.depth--;
                    }
                }
                // The channel lock blocks until another process releases the file; owner is
                // cleared in the finally before try-with-resources releases the lock.
                try (RandomAccessFile raw = new RandomAccessFile(file, "rw");
                     FileLock ignored = raw.getChannel().lock()) {
                    entry.owner = Thread.currentThread();
                    entry.depth = 1;
                    try {
                        return work.run();
                    } finally {
                        entry.depth = 0;
                        entry.owner = null;
                    }
                }
            }
        } finally {
            synchronized (entries) {
                --entry.users;
                if (entry.users == 0) {
                    entries.remove(key);
                }
            }
        }
    }

    private ScopedFileLocks() {
    }
}
