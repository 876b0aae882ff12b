/*
 * Holds a service, an id, a candidate item, an input provider, decision evidence and a timeout,
 * and call() passes them unchanged to one LingheInputService method and returns its result. All
 * fields are public and final and are set once by the constructor, so the call always sees the
 * values captured at construction.
 */
package live.linghe.privateinput;

import java.util.concurrent.Callable;

public final class ChooseItemCallable implements Callable {
    public ChooseItemCallable(live.linghe.privateinput.LingheInputService arg1, long arg2, live.linghe.privateinput.CandidateViews.Item arg3, live.linghe.privateinput.ActivityArchiveManager.InputProvider arg4, live.linghe.privateinput.InputDecisionEvidence arg5, long arg6) {
        this.service = arg1;
        this.id = arg2;
        this.item = arg3;
        this.provider = arg4;
        this.evidence = arg5;
        this.timeoutMillis = arg6;
    }

    @Override  // java.util.concurrent.Callable
    public final Object call() throws Exception {
        return this.service._lambda$chooseItem$87$live_linghe_privateinput_LingheInputService(this.id, this.item, this.provider, this.evidence, this.timeoutMillis);
    }

    public final live.linghe.privateinput.LingheInputService service;
    public final long id;
    public final live.linghe.privateinput.CandidateViews.Item item;
    public final live.linghe.privateinput.ActivityArchiveManager.InputProvider provider;
    public final live.linghe.privateinput.InputDecisionEvidence evidence;
    public final long timeoutMillis;
}
