/*
 * Keeps one immutable diagnostics Snapshot that writers replace whole under the object lock, while
 * readers fetch it without locking through the volatile field and so always see a consistent set
 * of values. event records a stage and stores a reason in one of three bit fields chosen by
 * bucket. began counts a new attempt and clears the begin bits, and apply ties an outcome to the
 * current attempt. print writes the snapshot as key=value lines.
 */
package live.linghe.privateinput;

import java.io.PrintWriter;

final class LearningTinyDiagnostics {
    private volatile Snapshot value = new Snapshot(0,0,0,0,0,0,0,0,0,0,false,false,false);
    Snapshot snapshot() { return value; }
    /**
     * Bucket 1, 2 or 3 puts reason into startBits, scheduleBits or beginBits; any other bucket
     * only changes stage. For example, event(5,2,9) gives stage 5 and scheduleBits 9 and leaves
     * every other field as it was.
     */
    synchronized void event(int stage, int bucket, int reason) {
        Snapshot v=value;
        value=new Snapshot(v.attempt,v.applyAttempt,stage,bucket==1?reason:v.startBits,bucket==2?reason:v.scheduleBits,
                bucket==3?reason:v.beginBits,v.preBits,v.postBits,v.leaseReason,v.failureKind,v.closeAttempted,v.closeOK,v.applied);
    }
    /**
     * Sets stage 4 and resets beginBits to 0 so begin bits from the previous attempt do not carry
     * into the new one.
     */
    synchronized void began() {
        Snapshot v=value;
        value=new Snapshot(v.attempt+1,v.applyAttempt,4,v.startBits,v.scheduleBits,0,v.preBits,v.postBits,v.leaseReason,v.failureKind,v.closeAttempted,v.closeOK,v.applied);
    }
    /**
     * Stage is fixed at 7, and applyAttempt copies the current attempt counter, so the recorded
     * outcome shows which began() call it belongs to.
     */
    synchronized void apply(int pre,int post,int lease,int failure,boolean attempted,boolean ok,boolean applied) {
        Snapshot v=value;
        value=new Snapshot(v.attempt,v.attempt,7,v.startBits,v.scheduleBits,v.beginBits,pre,post,lease,failure,attempted,ok,applied);
    }


    static final class Snapshot {
        final long attempt, applyAttempt; final int stage,startBits,scheduleBits,beginBits,preBits,postBits,leaseReason,failureKind;
        final boolean closeAttempted,closeOK,applied;
        Snapshot(long attempt,long applyAttempt,int stage,int startBits,int scheduleBits,int beginBits,int preBits,int postBits,
                 int leaseReason,int failureKind,boolean closeAttempted,boolean closeOK,boolean applied){
            this.attempt=attempt; this.applyAttempt=applyAttempt; this.stage=stage; this.startBits=startBits; this.scheduleBits=scheduleBits; this.beginBits=beginBits;
            this.preBits=preBits; this.postBits=postBits; this.leaseReason=leaseReason; this.failureKind=failureKind; this.closeAttempted=closeAttempted;
            this.closeOK=closeOK; this.applied=applied;
        }
        void print(PrintWriter w){
            w.println("linghe_learning_diagnostic=1");
            w.println("attempt="+attempt+" apply_attempt="+applyAttempt+" stage="+stage);
            w.println("start_bits="+startBits+" schedule_bits="+scheduleBits+" begin_bits="+beginBits);
            w.println("pre_bits="+preBits+" post_bits="+postBits+" lease_reason="+leaseReason+" failure_kind="+failureKind);
            w.println("close_attempted="+closeAttempted+" close_ok="+closeOK+" applied="+applied);
        }
    }
}
