/*
 * Parses a binding of the form group UUID, epoch and revision, separated by slashes, into
 * canonical parts. It also checks that a replacement scope keeps the same group and does not move
 * the reference day backwards.
 */
package live.linghe.privateinput;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Locale;

final class RecentLearningScope {
  static final String[] PERSONAL_FILES = {"recent-learning-v2.json", "recent-learning-policy-v2.json", "recent-learning-receipts-v1.json"};

  final String group;
  final BigInteger epoch;
  final BigInteger revision;
  final String binding;

  RecentLearningScope(String value) throws Exception {
    var parts = value.split("/", -1);
    RecentLearning.require(parts.length == 3, "Invalid recent binding");
    RecentLearningWire.uuid(parts[0]);
    // Each number has no leading zero, lies between 1 and MAX_VERSION, and is 1 to 20 digits long.
    for (int i = 1; i < parts.length; i++) RecentLearning.require(parts[i].matches("[1-9][0-9]{0,19}") && new BigInteger(parts[i]).compareTo(RecentLearning.MAX_VERSION) <= 0, "Invalid recent epoch");
    group = parts[0].toUpperCase(Locale.ROOT);
    epoch = new BigInteger(parts[1]);
    revision = new BigInteger(parts[2]);
    // The binding is rebuilt from the parsed parts, so equal scopes compare equal as strings.
    binding = group + "/" + epoch + "/" + revision;
  }

  void validateReplacement(RecentLearningScope replacement, int previousDay, int replacementDay) throws IOException {
    RecentLearning.require(group.equals(replacement.group), "Recent group changed without departure reset");
    RecentLearning.require(replacementDay >= previousDay, "Recent reference day rollback");
  }
}
