/*
 * Checks learning capacity profiles against the registry in LearningCapacityProfiles, turns them
 * into and out of a two-key JSON object, decides whether a merge is allowed, and picks the profile
 * for an archive from its schema version. Each path goes through LearningCapacityProfiles.require,
 * so any profile returned is one of the two shared constants and can be compared with == rather
 * than equals.
 */
package live.linghe.privateinput;

import java.io.IOException;

import org.json.JSONObject;

final class LearningCapacityMetadata {
    private LearningCapacityMetadata(){}
    /**
     * Looks the profile up again by id and version, so a caller gets the registry instance; an
     * unknown pair makes require throw IllegalArgumentException.
     */
    static LearningCapacityProfiles.Profile checked(LearningCapacityProfiles.Profile profile){
        if(profile==null) throw new IllegalArgumentException("Missing learning capacity profile");
        return LearningCapacityProfiles.require(profile.id,profile.version);
    }
    static boolean legacy(LearningCapacityProfiles.Profile profile){
        return checked(profile)==LearningCapacityProfiles.LEGACY_5000;
    }
    static JSONObject encode(LearningCapacityProfiles.Profile profile) throws Exception {
        LearningCapacityProfiles.Profile checked=checked(profile);
        return new JSONObject().put("profile_id",checked.id).put("profile_version",checked.version);
    }
    static LearningCapacityProfiles.Profile decode(JSONObject object) throws Exception {
        // Exactly two keys are allowed, so an object with any extra key is rejected even if both
        // required keys are there.
        if(object.length()!=2||!object.has("profile_id")||!object.has("profile_version"))
            throw new IOException("Invalid learning capacity metadata");
        return LearningCapacityProfiles.require(
            PersonalLexicon.string(object,"profile_id"),
            LosslessJson.unsigned(object.get("profile_version")).intValueExact());
    }
    static void allowMerge(LearningCapacityProfiles.Profile current,LearningCapacityProfiles.Profile incoming)
            throws IOException {
        LearningCapacityProfiles.Profile checkedCurrent=checked(current),checkedIncoming=checked(incoming);
        // Only a legacy current profile can block a merge: legacy with expanded incoming throws,
        // while expanded current accepts either incoming profile.
        if(checkedCurrent==LearningCapacityProfiles.LEGACY_5000&&checkedIncoming!=checkedCurrent)
            throw new IOException("Learning capacity upgrade required");
    }
    static LearningCapacityProfiles.Profile archive(JSONObject object,int legacyVersion,int acceptedVersion)
            throws Exception {
        int schema=LosslessJson.unsigned(object.get("version")).intValueExact();
        // A legacy-schema archive must have no capacity_profile and always maps to LEGACY_5000.
        if(schema==legacyVersion&&!object.has("capacity_profile"))
            return LearningCapacityProfiles.LEGACY_5000;
        if(schema==acceptedVersion&&object.has("capacity_profile")){
            LearningCapacityProfiles.Profile profile=decode(object.getJSONObject("capacity_profile"));
            // An accepted-schema archive is valid only if its profile is EXPANDED_10000, so a
            // legacy profile under the newer schema falls through and throws.
            if(profile==LearningCapacityProfiles.EXPANDED_10000) return profile;
        }
        throw new IOException("Incompatible learning capacity schema");
    }
}
