/*
 * Holds an immutable pair of absolute shared and user paths and compares it with another pair by
 * exact string equality.
 */
package live.linghe.privateinput;

import java.io.File;

final class NativeEnginePaths {
    final String shared;
    final String user;

    private NativeEnginePaths(String shared, String user) {
        this.shared = shared;
        this.user = user;
    }

    static NativeEnginePaths prepared(File sharedRoot, File userRoot) {
        // getAbsolutePath does not resolve ".." or symbolic links, so samePair compares paths as
        // spelled.
        return new NativeEnginePaths(sharedRoot.getAbsolutePath(),
                userRoot.getAbsolutePath());
    }

    boolean samePair(String sharedPath, String userPath) {
        return shared.equals(sharedPath) && user.equals(userPath);
    }
}
