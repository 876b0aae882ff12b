/*
 * Holds a service, an id, a candidate item, an input provider, decision evidence and a timeout,
 * and call() passes them unchanged to one LingheInputService method and returns its result. All
 * fields are public and final and are set once by the constructor, so the call always sees the
 * values captured at construction.
 */
package live.linghe.privateinput;

import java.util.concurrent.Callable;

public final class ChooseItemCallable implements Callable<Object> {
    public ChooseItemCallable(LingheInputService service, long id, CandidateViews.Item item, ActivityArchiveManager.InputProvider provider, InputDecisionEvidence evidence, long timeoutMillis) {
        this.service = service;
        this.id = id;
        this.item = item;
        this.provider = provider;
        this.evidence = evidence;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final Object call() throws Exception {
        return this.service.chooseOnWorker(this.id, this.item, this.provider, this.evidence, this.timeoutMillis);
    }

    public final LingheInputService service;
    public final long id;
    public final CandidateViews.Item item;
    public final ActivityArchiveManager.InputProvider provider;
    public final InputDecisionEvidence evidence;
    public final long timeoutMillis;
}
