/*
 * Reads and publishes a learning archive file under a lock file in the given directory, checking
 * each archive by merging it into a throwaway expanded-capacity model, which throws on bad input,
 * before it is returned or written. Publishing refuses once the directory's reset generation
 * differs from the one captured at construction. It combines the new archive with the stored one
 * and writes only when the result differs.
 */
package live.linghe.privateinput;

import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;

final class LearningSnapshotFile {
    private final File directory;
    private final AtomicFile file;
    private final String epoch;

    LearningSnapshotFile(File directory) {
        this.directory = directory;
        epoch = PersonalReset.fileGeneration(directory);
        file = new AtomicFile(new File(directory, "learning-v1.json"));
    }

    String read() throws Exception {
        return AppFiles.locked(directory, "learning-publication.lock", this::readLocked);
    }

    private String readLocked() throws Exception {
        String value = AppFiles.readOptional(file, LearningModel.MAX_BYTES);
        if (value != null) new LearningModel(LearningCapacityProfiles.EXPANDED_10000).merge(value);
        return value;
    }

    void publish(String value) throws Exception {
        // Checks the incoming archive before the lock is taken, so malformed input fails without
        // touching the file.
        new LearningModel(LearningCapacityProfiles.EXPANDED_10000).merge(value);
        AppFiles.locked(directory, "learning-publication.lock", () -> {
            if (!epoch.equals(PersonalReset.fileGeneration(directory))) {
                throw new IOException("个人资料已重置");
            }
            String existing = read();
            LearningModel publication = new LearningModel(LearningCapacityProfiles.EXPANDED_10000);
            publication.merge(value);
            if (existing != null) publication.merge(existing);
            String merged = publication.export();
            if (!merged.equals(existing)) {
                AppFiles.write(file, merged, LearningModel.MAX_BYTES);
            }
            return null;
        });
    }
}
