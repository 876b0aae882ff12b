/*
 * Installs a packaged resource tree into a fixed directory under a parent as a single unit. It
 * holds a monitor and a file lock, recovers from any interrupted earlier run, and copies every
 * leaf asset into a stage directory, verifying each by size and SHA-256. It then writes a ready
 * marker holding the digest of SOURCE.json, renames the old tree to a backup, promotes the stage,
 * and deletes the backup. A marker file tying a directory to this root is what allows the stage or
 * backup to be deleted. Failures roll back to the previous tree where it is still usable.
 */
package live.linghe.privateinput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Exact-source, all-or-nothing installer for the public Rime resource tree.
 * One stable canonical lock, one marker ready at the end of each candidate,
 * and one rollback backup that survives restarts are the only transition state.
 */
final class RimeResourceInstaller {
  private static final String TARGET = "rime-v2";
  private static final String STAGE = "rime-v2.assets-stage";
  private static final String BACKUP = "rime-v2.assets-backup";
  private static final String OWNER = ".assets-installer-owner-v1";
  private static final String MAGIC = "Linghe/public-rime-assets/v1\n";
  /**
   * Upper bound on distinct leaf paths, checked in collect.
   */
  private static final int MAX_FILES = 4096;
  /**
   * 256 MiB cap on the summed bytes of all copied files, not per file.
   */
  private static final long MAX_TOTAL = 256L * 1024L * 1024L;
  private static final int MAX_SOURCE = 1024 * 1024;
  /**
   * No-op hook used by the public entry point, so no fault is ever injected there.
   */
  private static final Faults NONE = point -> {};

  private RimeResourceInstaller() {}

  static Result prepare(File parent, Assets assets) throws IOException {
    return prepare(parent, assets, NONE);
  }

  /**
   * The FileLock excludes other processes. A second overlapping lock inside the same JVM would
   * throw OverlappingFileLockException, so synchronized serializes callers within it.
   */
  static synchronized Result prepare(File parent, Assets assets, Faults faults) throws IOException {
    if (parent == null || assets == null || faults == null) {
      throw new IOException("resource installer arguments");
    }
    // Canonical root lets requireDirect compare it directly with each child's canonical parent.
    File root = parent.getCanonicalFile();
    if (!root.isDirectory()) throw new IOException("resource parent missing");
    File target = new File(root, TARGET);
    File stage = new File(root, STAGE);
    File backup = new File(root, BACKUP);
    requireDirect(root, target);
    requireDirect(root, stage);
    requireDirect(root, backup);
    File lockFile = new File(root, "rime-assets-install-v1.lock");
    requireDirect(root, lockFile);
    // The lock stays held across recovery, copying and both renames, and is released by
    // try-with-resources.
    try (RandomAccessFile lockRaw = new RandomAccessFile(lockFile, "rw");
         FileChannel channel = lockRaw.getChannel();
         FileLock lock = channel.lock()) {
      String source;
      try {
        recover(root, target, stage, backup);
        // The SHA-256 of SOURCE.json, read up to 1 MiB, is the version identity written to ready
        // and compared by current.
        source = sha(readBounded(assets.open("rime/SOURCE.json"), MAX_SOURCE));
      } catch (IOException failure) {
        // Keep serving an intact existing tree when recovery or the packaged source fails.
        if (!usable(target)) throw failure;
        return new Result(target, marker(target), false, failure);
      }
      // Already current: nothing is copied and upgraded is false.
      if (current(target, source)) return new Result(target, source, false, null);
      // Captured before anything changes, so the failure path can fall back to the prior tree.
      boolean previousValid = usable(target);
      String previousSource = marker(target);
      try {
        Set<String> expected = new HashSet<>();
        collect(assets, "rime", "", expected);
        if (!expected.contains("SOURCE.json")
            || !expected.contains("build/private_pinyin.table.bin")) {
          throw new IOException("packaged resource inventory");
        }
        // A leftover stage is deleted only if it carries this root's owner marker; otherwise
        // removeOwned throws and the stage is kept.
        if (stage.exists()) removeOwned(root, stage);
        // recover should already have cleared the backup. If it is still present, abort rather
        // than overwrite it.
        if (backup.exists()) throw new IOException("resource backup still retained");
        if (!stage.mkdir()) throw new IOException("resource stage create");
        // The owner marker goes in first, so a crash mid-copy leaves a stage that recover can
        // recognize and delete.
        write(new File(stage, OWNER), (MAGIC + root.getPath()).getBytes("UTF-8"));
        List<String> names = new ArrayList<>(expected);
        // Sorting fixes the copy order, and with it the order of the copy: fault points.
        Collections.sort(names);
        long total = 0L;
        for (String name : names) {
          faults.at("copy:" + name);
          // child validates every path segment, refuses symlinks and rejects paths that resolve
          // outside the stage.
          File output = child(stage, name);
          File parentDir = output.getParentFile();
          if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
            throw new IOException("resource stage directory");
          }
          MessageDigest digest = digest();
          long size = 0L;
          try (InputStream in = assets.open("rime/" + name);
               FileOutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[65536];
            int count;
            // The running total spans all files, so 300 files of 1 MiB fail once the sum passes
            // 268435456 bytes.
            while ((count = in.read(buffer)) != -1) {
              if (count == 0) continue;
              size += count;
              total += count;
              if (total > MAX_TOTAL) throw new IOException("resource size limit");
              digest.update(buffer, 0, count);
              out.write(buffer, 0, count);
            }
            // The file is flushed to disk before it is re-read for verification.
            out.getFD().sync();
          }
          // The file is re-hashed from disk and compared with the digest of the bytes that were
          // streamed into it.
          if (size != output.length() || !hex(digest.digest()).equals(sha(output))) {
            throw new IOException("resource copy verification");
          }
        }
        // The copied SOURCE.json must hash to the value read at the start. Otherwise the package
        // changed between those two reads.
        if (!source.equals(sha(new File(stage, "SOURCE.json")))) {
          throw new IOException("resource source changed during copy");
        }
        // ready is written last, so its presence with a matching digest marks a complete stage.
        write(new File(stage, "ready"), (source + "\n").getBytes("US-ASCII"));
        if (!current(stage, source)) throw new IOException("resource incomplete stage");
        faults.at("before-old-rename");
        if (target.exists()) {
          // Refuses to move a tree holding symlinks or files outside the inventory. Such a tree
          // would become a backup that later gets deleted.
          publicTree(target, expected);
          // Marks the old tree as owned so the backup it becomes can be restored by recover or
          // deleted afterwards.
          write(new File(target, OWNER), (MAGIC + root.getPath()).getBytes("UTF-8"));
          // From here until the promote, the target name is absent. A crash in this gap is undone
          // by recover renaming the backup back.
          if (!target.renameTo(backup)) throw new IOException("resource old rename");
        }
        faults.at("after-old-rename");
        if (!stage.renameTo(target)) throw new IOException("resource promote");
        faults.at("after-promote");
        IOException cleanupFailure = null;
        try {
          // A failure to delete the backup does not undo the install. It is returned as a deferred
          // failure with upgraded true.
          if (backup.exists()) removeOwned(root, backup);
        } catch (IOException failure) {
          cleanupFailure = failure;
        }
        return new Result(target, source, true, cleanupFailure);
      } catch (IOException installFailure) {
        // Restores the backup only when the target is missing and the backup is owned. If that
        // rename fails, the backup is left in place.
        if (!target.exists() && backup.exists() && owned(root, backup) && !backup.renameTo(target)) {
          throw new IOException(
              "resource rollback failed; old public backup retained", installFailure);
        }
        // A failure after the promote, such as at after-promote, still leaves the new tree in
        // place, so it is reported as installed.
        if (current(target, source)) {
          return new Result(target, source, true, installFailure);
        }
        try {
          if (stage.exists()) removeOwned(root, stage);
        } catch (IOException cleanupFailure) {
          // Stage cleanup errors are attached to the install failure rather than replacing it.
          installFailure.addSuppressed(cleanupFailure);
        }
        // Falls back to the tree that was usable before the attempt, reporting its old marker
        // digest.
        if (previousValid && usable(target)) {
          return new Result(target, previousSource, false, installFailure);
        }
        throw installFailure;
      }
    }
  }

  /**
   * Handles an interrupted run. A backup without a target means the crash came between the two
   * renames, so the backup is restored. When both exist, the backup is deleted only if the target
   * is an owned, promoted stage whose ready holds a 64-hex digest matching its own SOURCE.json.
   * Otherwise both are preserved and an error is thrown.
   */
  private static void recover(File root, File target, File stage, File backup)
      throws IOException {
    if (backup.exists()) {
      if (!owned(root, backup)) throw new IOException("unowned resource backup");
      if (!target.exists()) {
        if (!backup.renameTo(target)) throw new IOException("resource interrupted rollback");
      } else {
        if (!owned(root, target) || !marker(target).matches("[0-9a-f]{64}")
            || !current(target, marker(target))) {
          throw new IOException("resource ambiguous recovery; backup preserved");
        }
        removeOwned(root, backup);
      }
    }
    // Any remaining stage is an incomplete copy and is deleted, but only if owned.
    if (stage.exists()) removeOwned(root, stage);
  }

  /**
   * Walks the asset listing depth-first. A path with no children is treated as a file and added by
   * its relative path. An empty listing at the top is an error, and a duplicate path or more than
   * 4096 paths throws.
   */
  private static void collect(Assets assets, String prefix, String relative, Set<String> output)
      throws IOException {
    String[] children = assets.list(prefix);
    if (children == null || children.length == 0) {
      if (relative.isEmpty()) throw new IOException("empty resource package");
      if (!output.add(relative) || output.size() > MAX_FILES) {
        throw new IOException("resource file limit");
      }
      return;
    }
    for (String child : children) {
      safeName(child);
      // The reserved names are refused at every depth, so build/ready is rejected too.
      if (child.equals("ready") || child.equals(OWNER)) {
        throw new IOException("reserved resource asset");
      }
      collect(assets, prefix + "/" + child, relative.isEmpty() ? child : relative + "/" + child, output);
    }
  }

  private static void publicTree(File target, Set<String> expected) throws IOException {
    publicTree(target, target, expected);
  }

  /**
   * Checks only files against the inventory, plus ready and the owner marker. Directories
   * themselves, including empty ones, pass.
   */
  private static void publicTree(File root, File node, Set<String> expected)
      throws IOException {
    if (Files.isSymbolicLink(node.toPath())) throw new IOException("resource symlink refused");
    if (node.isDirectory()) {
      File[] children = node.listFiles();
      if (children == null) throw new IOException("resource tree listing");
      for (File child : children) publicTree(root, child, expected);
      return;
    }
    String relative = root.toPath().relativize(node.toPath()).toString().replace(File.separatorChar, '/');
    if (!relative.equals("ready") && !relative.equals(OWNER) && !expected.contains(relative)) {
      throw new IOException("unrecognized data in public resource tree; preserved");
    }
  }

  /**
   * Requires five files, each non-empty except ready. No digests are compared here.
   */
  private static boolean usable(File target) throws IOException {
    if (!target.isDirectory() || Files.isSymbolicLink(target.toPath())) return false;
    String[] required = {
      "ready", "SOURCE.json", "build/private_pinyin.table.bin",
      "build/private_pinyin.schema.yaml", "build/private_nine.schema.yaml"
    };
    for (String name : required) {
      File file = child(target, name);
      if (!file.isFile() || (!name.equals("ready") && file.length() == 0L)) return false;
    }
    return true;
  }

  private static boolean current(File target, String source) throws IOException {
    return usable(target) && source.equals(marker(target))
        && source.equals(sha(new File(target, "SOURCE.json")));
  }

  private static String marker(File target) throws IOException {
    File marker = new File(target, "ready");
    // Returns an empty string when there is no ready file. Trimming drops the newline written at
    // install.
    if (!marker.isFile()) return "";
    return new String(readBounded(new FileInputStream(marker), 128), "US-ASCII").trim();
  }

  private static boolean owned(File root, File target) throws IOException {
    if (!target.isDirectory() || Files.isSymbolicLink(target.toPath())) return false;
    File owner = new File(target, OWNER);
    if (!owner.isFile() || Files.isSymbolicLink(owner.toPath())) return false;
    // An exact match on magic text plus canonical root path. A tree marked for another root is not
    // owned, and content over 4096 bytes throws.
    return new String(readBounded(new FileInputStream(owner), 4096), "UTF-8")
        .equals(MAGIC + root.getPath());
  }

  private static void removeOwned(File root, File target) throws IOException {
    if (!owned(root, target)) {
      throw new IOException("unowned resource temporary tree preserved");
    }
    // The whole tree is checked for symlinks before anything is deleted. One link aborts the
    // deletion entirely.
    noLinks(target);
    removeTree(target);
  }

  private static void noLinks(File node) throws IOException {
    if (Files.isSymbolicLink(node.toPath())) {
      throw new IOException("resource temporary symlink preserved");
    }
    if (node.isDirectory()) {
      File[] children = node.listFiles();
      if (children == null) throw new IOException("resource temporary listing");
      for (File child : children) noLinks(child);
    }
  }

  /**
   * Deletes children before their parent, because delete fails on a non-empty directory.
   */
  private static void removeTree(File node) throws IOException {
    if (node.isDirectory()) {
      File[] children = node.listFiles();
      if (children == null) throw new IOException("resource cleanup listing");
      for (File child : children) removeTree(child);
    }
    if (!node.delete()) throw new IOException("resource cleanup retained");
  }

  private static File child(File parent, String name) throws IOException {
    File file = parent;
    // The -1 limit keeps empty segments, so "a/" or "a//b" fails safeName.
    for (String part : name.split("/", -1)) {
      safeName(part);
      file = new File(file, part);
      if (Files.isSymbolicLink(file.toPath())) {
        throw new IOException("resource symlink refused");
      }
    }
    // Appending the separator stops a sibling such as rime-v2x from passing the prefix test.
    if (!file.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) {
      throw new IOException("resource path escaped");
    }
    return file;
  }

  private static void safeName(String name) throws IOException {
    // "." and ".." match the character class, so they are refused explicitly.
    if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
        || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
        || !name.matches("[A-Za-z0-9._-]+")) {
      throw new IOException("resource name");
    }
  }

  private static void requireDirect(File root, File child) throws IOException {
    if (Files.isSymbolicLink(child.toPath())
        || !child.getCanonicalFile().getParentFile().equals(root)) {
      throw new IOException("resource direct path");
    }
  }

  private static void write(File file, byte[] bytes) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
      out.getFD().sync();
    }
  }

  private static byte[] readBounded(InputStream raw, int limit) throws IOException {
    try (InputStream in = raw) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        if (count == 0) continue;
        // The limit is checked before buffering. With limit 128, holding 100 bytes and then
        // reading 40 throws.
        if (output.size() + count > limit) throw new IOException("resource metadata size");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  private static MessageDigest digest() throws IOException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException failure) {
      throw new IOException(failure);
    }
  }

  private static String sha(byte[] bytes) throws IOException { return hex(digest().digest(bytes)); }

  private static String sha(File file) throws IOException {
    MessageDigest digest = digest();
    byte[] buffer = new byte[65536];
    int count;
    try (InputStream in = new FileInputStream(file)) {
      while ((count = in.read(buffer)) != -1) if (count > 0) digest.update(buffer, 0, count);
    }
    return hex(digest.digest());
  }

  private static String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder();
    // Two lowercase digits per byte, so a SHA-256 yields the 64 characters that recover expects.
    for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return output.toString();
  }

  interface Assets {
    String[] list(String path) throws IOException;
    InputStream open(String path) throws IOException;
  }

  /**
   * Called at copy:<name>, before-old-rename, after-old-rename and after-promote. Throwing there
   * takes the install's failure path.
   */
  interface Faults { void at(String point) throws IOException; }

  static final class Result {
    final File directory;
    /**
     * The digest of the tree in use: either the packaged source or the previous tree's marker.
     */
    final String installedDigest;
    /**
     * True once the new tree has been promoted, even if cleanup or a later step failed.
     */
    final boolean upgraded;
    /**
     * An error that did not stop a usable tree from being returned.
     */
    final IOException deferredFailure;

    Result(File directory, String installedDigest, boolean upgraded, IOException deferredFailure) {
      this.directory = directory;
      this.installedDigest = installedDigest;
      this.upgraded = upgraded;
      this.deferredFailure = deferredFailure;
    }
  }
}
