/*
 * Defines the two fixed capacity profiles, each a set of row, key, byte and batch limits, and
 * resolves an id and version pair to one of them. The Profile constructor is private, so these
 * constants are the only instances and callers can compare them by identity.
 */
package live.linghe.privateinput;

public final class LearningCapacityProfiles {
    /**
     * Holds only final int limits plus an id, so a profile never changes after it is built; byte
     * limits are plain ints counted in bytes.
     */
    public static final class Profile {
        public final String id;
        public final int version, termRows, nativePositiveRows, producerTermRows;
        public final int modelTermRows, modelTombstoneRows;
        public final int observedCountKeys, appliedGenerationKeys, producerAcceptedKeys;
        public final int producerRepresentedKeys, recentTermRows, cloudFenceKeys;
        public final int learningArchiveBytes, nativeTsvBytes, recentArchiveBytes;
        public final int journalBytes, checkpointStateBytes;
        public final int runtimeBytes, producerFileBytes, cloudStateBytes;
        public final int responseBytes, producerRecordsPerBatch, eventRecordsPerBatch;
        public final int recentComponents, producersPerDevice, producersPerGroup;
        public final int componentRows, requestBodyBytes, requestWrapperBytes;
        public final int eventRows, pendingObservationRows, contentStateBytes;
        /**
         * All arguments after id are ints passed by position in field order, so swapping two of
         * them compiles but silently puts the wrong limit on a field.
         */
        private Profile(String id,int version,int termRows,int nativePositiveRows,
            int producerTermRows,int modelTermRows,int modelTombstoneRows,
            int observedCountKeys,int appliedGenerationKeys,int producerAcceptedKeys,
            int producerRepresentedKeys,int recentTermRows,int cloudFenceKeys,
            int learningArchiveBytes,int nativeTsvBytes,int recentArchiveBytes,
            int journalBytes,int checkpointStateBytes,int runtimeBytes,
            int producerFileBytes,int cloudStateBytes,int responseBytes,
            int producerRecordsPerBatch,int eventRecordsPerBatch,int recentComponents,
            int producersPerDevice,int producersPerGroup,int componentRows,
            int requestBodyBytes,int requestWrapperBytes,int eventRows,
            int pendingObservationRows,int contentStateBytes){
            this.id=id;this.version=version;this.termRows=termRows;
            this.nativePositiveRows=nativePositiveRows;this.producerTermRows=producerTermRows;
            this.modelTermRows=modelTermRows;this.modelTombstoneRows=modelTombstoneRows;
            this.observedCountKeys=observedCountKeys;this.appliedGenerationKeys=appliedGenerationKeys;
            this.producerAcceptedKeys=producerAcceptedKeys;
            this.producerRepresentedKeys=producerRepresentedKeys;
            this.recentTermRows=recentTermRows;this.cloudFenceKeys=cloudFenceKeys;
            this.learningArchiveBytes=learningArchiveBytes;
            this.nativeTsvBytes=nativeTsvBytes;this.recentArchiveBytes=recentArchiveBytes;
            this.journalBytes=journalBytes;this.checkpointStateBytes=checkpointStateBytes;
            this.runtimeBytes=runtimeBytes;this.producerFileBytes=producerFileBytes;
            this.cloudStateBytes=cloudStateBytes;
            this.responseBytes=responseBytes;
            this.producerRecordsPerBatch=producerRecordsPerBatch;
            this.eventRecordsPerBatch=eventRecordsPerBatch;
            this.recentComponents=recentComponents;
            this.producersPerDevice=producersPerDevice;this.producersPerGroup=producersPerGroup;
            this.componentRows=componentRows;this.requestBodyBytes=requestBodyBytes;
            this.requestWrapperBytes=requestWrapperBytes;this.eventRows=eventRows;
            this.pendingObservationRows=pendingObservationRows;
            this.contentStateBytes=contentStateBytes;
        }
    }
    /**
     * Version 1 caps termRows through recentTermRows at 5000 each, and cloudFenceKeys is 10000.
     * The byte sizes are in bytes, for example 2*1024*1024 is 2,097,152 for learningArchiveBytes.
     */
    public static final Profile LEGACY_5000=new Profile(
        "legacy-5000",1,5000,5000,5000,5000,5000,5000,5000,5000,5000,5000,10000,
        2*1024*1024,2*1024*1024,2*1024*1024,8*1024*1024,8*1024*1024,12*1024*1024,
        4*1024*1024,12*1024*1024,4*1024*1024,128,128,40000,8,64,64_000,
        512*1024,1024*1024,100_000,8192,8*1024*1024);
    /**
     * Differs from LEGACY_5000 only in id, version and the ten row and key counts from termRows
     * through recentTermRows, which are doubled to 10000. cloudFenceKeys and every byte, batch and
     * component limit are the same in both profiles.
     */
    public static final Profile EXPANDED_10000=new Profile(
        "expanded-10000",2,10000,10000,10000,10000,10000,10000,10000,10000,10000,
        10000,10000,2*1024*1024,2*1024*1024,2*1024*1024,8*1024*1024,8*1024*1024,
        12*1024*1024,4*1024*1024,12*1024*1024,4*1024*1024,128,128,40000,8,64,
        64_000,512*1024,1024*1024,100_000,8192,8*1024*1024);
    private LearningCapacityProfiles(){}
    /**
     * Both id and version must match one profile: ("expanded-10000",1) throws. A null id also
     * throws, because equals is called on the constant's id and returns false for null.
     */
    public static Profile require(String id,int version){
        if(LEGACY_5000.id.equals(id)&&version==1) return LEGACY_5000;
        if(EXPANDED_10000.id.equals(id)&&version==2) return EXPANDED_10000;
        throw new IllegalArgumentException("unknown learning capacity profile");
    }
}
