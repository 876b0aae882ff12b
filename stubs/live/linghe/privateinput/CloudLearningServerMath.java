/*
 * Part of the sync service stand-in (stubs/): the cloud learning service must compute its digests,
 * row identities and row merges exactly as the clients check them, so it uses the app's own
 * canonical form (CloudLearningCanonical, CloudLearningState, LearningModel.Entry) through this
 * door into their package.
 */
package live.linghe.privateinput;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudLearningServerMath {
    public static final String ALGORITHM = CloudLearningState.ALGORITHM;

    public static String hash(JSONObject value) throws Exception { return CloudLearningCanonical.hash(value); }

    public static String canonical(Object value) throws Exception { return CloudLearningCanonical.encode(value); }

    public static String uuid(String value) { return PersonalLexicon.uuid(value); }

    /** The row's identity: its canonical reading and text. */
    public static String id(JSONObject row) throws Exception { return CloudLearningState.id(row); }

    /** Two rows of one identity merged as a client merges them, the stored row first. */
    public static JSONObject merge(JSONObject current, JSONObject incoming) throws Exception {
        return LearningModel.Entry.decode(current).merging(LearningModel.Entry.decode(incoming)).json();
    }

    public static JSONArray ordered(JSONObject rows) throws Exception { return CloudLearningState.orderedRows(rows); }

    public static String componentDigest(String producer, JSONObject accepted) throws Exception {
        return CloudLearningState.componentDigest(producer, accepted);
    }

    private CloudLearningServerMath() { }
}
