/*
 * A single shared instance links the system clipboard with clipboard sync in both directions.
 * Outgoing: a clipboard listener, or observe calls when the app comes to the foreground or the
 * input method becomes active, record eligible text in AutoClipboardState. sendPending then queues
 * that text on the live channel first, falling back to the regular sync client. Incoming: items
 * arrive through beginPass and completedPass, which check the consent generations again before
 * placing the newest accepted text on the clipboard. The polling and sending flags are cleared by
 * posts to the main handler after worker tasks finish.
 */
package live.linghe.privateinput;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AutoClipboardBridge {
    /**
     * GENERATION is raised on every setEnabled call, so queued background work can tell that the
     * setting changed after it was scheduled.
     */
    static final String ENABLED = "automatic-clipboard";
    static final String GENERATION = "automatic-clipboard-generation";

    static final class Incoming {
        final String identity;
        final String text;
        final long expires;
        final String event;
        final boolean ownSender;

        /**
         * The sender and event ids are parsed as UUIDs, so a malformed id throws
         * IllegalArgumentException. Parsing also makes the identity text lower case, so
         * differently cased ids compare equal.
         */
        Incoming(
            String sender, String eventId, String text, long exp,
            boolean own
        ) {
            event = eventId;
            UUID s = UUID.fromString(sender), e = UUID.fromString(eventId);
            identity = s.toString() + "/" + e.toString();
            this.text = text;
            expires = exp;
            ownSender = own;
        }
    }

    private static AutoClipboardBridge instance;

    /**
     * Created lazily, and only from the application context, so the instance does not hold on to
     * an activity.
     */
    static synchronized AutoClipboardBridge get(Context context) {
        if (instance == null) {
            instance = new AutoClipboardBridge(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private final ClipboardManager clipboard;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AutoClipboardState state = new AutoClipboardState();
    private final ExecutorService liveWorker =
        Executors.newSingleThreadExecutor();
    private final AutomaticSyncCadence cadence =
        new AutomaticSyncCadence();
    /**
     * A random token for this process. markOwn writes it into clip extras, and observe compares
     * against it to recognise clips this instance placed itself.
     */
    private final String origin = UUID.randomUUID().toString();
    /**
     * Volatile because liveWorker writes it while other threads read it in activePollDelay.
     */
    private volatile boolean liveAvailable;
    private boolean livePolling;
    private int liveFailures;
    private final Runnable livePoll = this::runLivePoll;
    private final Runnable poll = this::runAutomaticPoll;
    private int foreground;
    private boolean imeSafe;
    private boolean polling;
    private boolean sending;
    private long undatedVersion;

    private AutoClipboardBridge(Context context) {
        this.context = context;
        clipboard = (ClipboardManager) context.getSystemService(
            Context.CLIPBOARD_SERVICE
        );
        prefs = context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE);
        // If registration fails, copies are noticed only through observe(false) calls from
        // foreground, imeActive and the setters.
        if (clipboard != null) {
            try {
                clipboard.addPrimaryClipChangedListener(
                    () -> observe(true)
                );
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Uses the clipboard scope, or the learning scope when that one is empty. The cadence chooses
     * the learning turn from elapsed realtime.
     */
    void synchronizeActive(SyncClient client) throws Exception {
        String scope = client.automaticClipboardScope();
        if (scope.isEmpty()) scope = client.automaticLearningScope();
        client.synchronizeAutomatic(cadence.learningTurn(
            scope, SystemClock.elapsedRealtime()
        ));
    }

    void learningSoon() {
        cadence.learningSoon();
    }

    /**
     * When system is true and live sync is available, the delay is fixed at 15 s, whatever the
     * cadence says. runAutomaticPoll passes its success flag as system.
     */
    long activePollDelay(boolean system) {
        long delay = cadence.pollDelay(system);
        return system && liveAvailable
            ? 15000L
            : delay;
    }

    boolean enabled() {
        return prefs.getBoolean(ENABLED, false);
    }

    boolean syncEnabled() {
        return ClipboardSyncConsent.enabled(prefs);
    }

    /**
     * Requires this feature's own switch and the general "clipboard" preference. A personal reset
     * must not have expired, and no privacy reset may be pending.
     */
    private boolean allowed() {
        return enabled()
            && prefs.getBoolean("clipboard", false)
            && !PersonalReset.expired(context)
            && !context.getSharedPreferences(
            "privacy-reset", Context.MODE_PRIVATE
        ).getBoolean("pending", false);
    }

    /**
     * commit is synchronous inside CONSENT_LOCK, so the new generation is stored before gen is
     * read. The queued credential clear runs only if no later call has raised the generation and
     * the feature is still off.
     */
    void setEnabled(boolean value) {
        synchronized (SyncClient.CONSENT_LOCK) {
            prefs.edit()
                .putBoolean(ENABLED, value)
                .putLong(
                    GENERATION,
                    prefs.getLong(GENERATION, 0) + 1
                )
                .commit();
            if (!value) {
                liveAvailable = false;
                long gen = prefs.getLong(GENERATION, 0L);
                liveWorker.execute(() -> {
                    try {
                        if (prefs.getLong(GENERATION, 0L) == gen && !enabled()) {
                            new ClipboardLiveStore(context).clearCredential();
                        }
                    } catch (Exception ignored) {
                    }
                });
            }
        }
        state.reset("");
        observe(false);
        wake();
    }

    /**
     * The credential clear is queued both when sync is turned off and when the call reports no
     * change. In either case it runs only if the generation is unchanged and the automatic feature
     * is disabled. The state reset and the fresh observation are posted to the main thread.
     */
    boolean setSyncEnabled(boolean value) {
        boolean changed = ClipboardSyncConsent.set(prefs, value);
        if (!value || !changed) {
            liveAvailable = false;
            long gen = prefs.getLong(
                GENERATION, 0L
            );
            liveWorker.execute(() -> {
                try {
                    if (prefs.getLong(GENERATION, 0L) == gen && !enabled()) {
                        new ClipboardLiveStore(context).clearCredential();
                    }
                } catch (Exception ignored) {
                }
            });
        }
        main.post(() -> {
            state.reset("");
            observe(false);
            wake();
        });
        return changed;
    }

    void foreground(boolean value) {
        // Counts overlapping foreground holders. The value is clamped at zero, so an extra false
        // call cannot make it negative.
        foreground = Math.max(0, foreground + (value ? 1 : -1));
        if (value) observe(false);
        wake();
    }

    void imeActive(boolean active) {
        imeSafe = active;
        if (active) observe(false);
        wake();
    }

    private boolean active() {
        return foreground > 0 || imeSafe;
    }

    /**
     * The automatic poll runs only while the input method is active and no screen holds the
     * foreground. Live polling runs while either one is active.
     */
    private void wake() {
        main.removeCallbacks(poll);
        if (imeSafe && foreground == 0 && allowed()) main.post(poll);
        wakeLive();
    }

    private void wakeLive() {
        main.removeCallbacks(livePoll);
        if (active() && allowed() && !livePolling)
            main.post(livePoll);
    }

    /**
     * livePolling keeps live polls from overlapping. The flag is cleared on the main thread after
     * each attempt, whether it succeeded or failed.
     */
    private void runLivePoll() {
        if (!active() || !allowed() || livePolling) return;
        livePolling = true;
        liveWorker.execute(() -> {
            boolean ok = false;
            try {
                new ClipboardLiveClient(context).synchronize();
                liveAvailable = new ClipboardLiveStore(context).available();
                ok = true;
            } catch (Exception ignored) {
            } finally {
                boolean finalOk = ok;
                main.post(() -> {
                    livePolling = false;
                    // Exponential backoff capped at 2^4 after failures.
                    liveFailures = finalOk
                        ? 0
                        : Math.min(4, liveFailures + 1);
                    main.removeCallbacks(livePoll);
                    if (!active() || !allowed()) return;
                    int currentFailures = liveFailures;
                    // The delay is 3000 << failures ms: 3 s after a success, 6 s after one
                    // failure, 12 s after two, and at most 48 s after four or more.
                    main.postDelayed(
                        livePoll, 3000L << currentFailures
                    );
                });
            }
        });
    }

    private void runAutomaticPoll() {
        // polling keeps runs from overlapping. It is cleared on the main thread after the sync,
        // even if the sync threw.
        if (!imeSafe || foreground > 0 || !allowed() || polling) return;
        polling = true;
        SyncTasks.worker.execute(() -> {
            boolean ok = false;
            try {
                synchronizeActive(new SyncClient(context));
                ok = true;
            } catch (Exception ignored) {
            } finally {
                boolean finalOk = ok;
                main.post(() -> {
                    polling = false;
                    main.removeCallbacks(poll);
                    if (!imeSafe || foreground > 0 || !allowed()) return;
                    main.postDelayed(
                        poll, activePollDelay(finalOk)
                    );
                });
            }
        });
    }

    /**
     * Returns false when not allowed (after resetting the state), when inactive, when there is no
     * clipboard service, when the keyguard is locked, for an undated clip on a poll, or on any
     * exception. Otherwise it reports whether the clipboard was actually inspected. completedPass
     * uses this result to gate its write.
     */
    private boolean observe(boolean eventDriven) {
        if (!allowed()) {
            state.reset("");
            return false;
        }
        if (!active() || clipboard == null) return false;
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(
            Context.KEYGUARD_SERVICE
        );
        if (keyguard != null && keyguard.isKeyguardLocked()) return false;
        try {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            if (description == null) {
                String ime = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD
                );
                boolean own = ime != null
                    && ime.startsWith(context.getPackageName() + "/");
                // An empty clipboard seen through an event gets a unique id based on uptime, so
                // each change counts as new. Empty clipboards seen on a poll share the fixed
                // "known-empty" id.
                String id = eventDriven
                    ? ("cleared-or-unavailable:"
                    + SystemClock.uptimeMillis())
                    : "known-empty";
                return AutoClipboardObservation.noDescription(
                    state, id, eventDriven, true, own,
                    clipboard.hasPrimaryClip()
                );
            }
            // Non-text clips, clips with more than one item, URI or intent items, and ineligible
            // text are all recorded under an id built from the description timestamp, with null
            // text. sendPending is not called on these paths.
            String unsupported =
                "unsupported:" + description.getTimestamp();
            if (!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                state.observe(unsupported, null, false);
                return true;
            }
            PersistableBundle extras = description.getExtras();
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() != 1) {
                state.observe(unsupported, null, false);
                return true;
            }
            ClipData.Item item = clip.getItemAt(0);
            if (
                item.getUri() != null
                    || item.getIntent() != null || item.getText() == null
            ) {
                state.observe(unsupported, null, false);
                return true;
            }
            String text = item.getText().toString();
            if (!AutoClipboardState.eligible(text)) {
                state.observe(unsupported, null, false);
                return true;
            }
            long stamp = description.getTimestamp();
            // Clips without a timestamp are taken only from listener events. Each one gets a new
            // "undated:n" version from a counter, so the same text copied twice still yields two
            // identities.
            if (stamp <= 0 && !eventDriven) return false;
            String version = stamp > 0
                ? Long.toString(stamp) : ("undated:" + ++undatedVersion);
            // The identity joins the version to a base64 SHA hash of the text, for example
            // "12345:<hash>", so the text itself is not part of the id.
            String identity = version + ":" + SyncCrypto.b64(SyncCrypto.sha(
                SyncCrypto.bytes(text)
            ));
            // The third argument is true when the clip carries this instance's origin token, that
            // is, when completedPass wrote it.
            state.observe(
                identity, text,
                extras != null
                    && origin.equals(
                    extras.getString("live.linghe.clipboard.auto.origin", "")
                )
            );
            sendPending();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * sending lets only one send chain run at a time. Both the live path and the fallback path
     * clear it through the main handler.
     */
    private void sendPending() {
        if (sending || !active() || !allowed() || state.pending() == null) return;
        sending = true;
        liveWorker.execute(() -> {
            AutoClipboardState.Copy candidate = state.pending();
            boolean liveQueued = false;
            try {
                ClipboardLiveStore store = new ClipboardLiveStore(context);
                JSONObject snapshot = store.snapshot();
                JSONObject credential = snapshot.optJSONObject("credential");
                if (
                    candidate != null && credential != null
                        && store.authorized(credential)
                ) {
                    String scope = credential.getString("scope");
                    AutoClipboardState.Pass pass = state.begin(scope);
                    // The text is queued live only if the pass is still current and the pending
                    // copy is the same object that was read at the start. A copy made in the
                    // meantime is therefore not sent under this pass.
                    if (state.current(pass) && state.pending() == candidate) {
                        liveQueued = new ClipboardLiveClient(
                            context
                        ).queue(candidate.text, scope);
                    }
                    if (liveQueued) state.queued(candidate);
                }
            } catch (Exception ignored) {
            }
            if (liveQueued) {
                main.post(() -> {
                    sending = false;
                    wakeLive();
                });
                return;
            }
            // Fall back to the regular sync channel.
            SyncTasks.worker.execute(() -> {
            try {
                SyncClient client = new SyncClient(context);
                String scope = client.automaticClipboardScope();
                AutoClipboardState.Pass pass = state.begin(scope);
                AutoClipboardState.Copy next = state.pending();
                // An empty scope or an outdated pass ends the attempt without marking the copy as
                // queued.
                if (next == null || scope.isEmpty()
                        || !state.current(pass)) return;
                client.queueAutomaticText(next.text, scope);
                state.queued(next);
                synchronizeActive(client);
            } catch (Exception ignored) {
            } finally {
                main.post(() -> sending = false);
            }
            });
        });
    }

    AutoClipboardState.Pass beginPass(String scope, boolean initialHydration) {
        return state.begin(scope, initialHydration);
    }

    /**
     * The generation checks run twice. They run first before any once-receipts are claimed, and
     * again on the main thread before the clipboard is touched, because the outbox, policy or
     * reset generation may change in between.
     */
    void completedPass(
        AutoClipboardState.Pass pass,
        List<Incoming> candidates,
        boolean writeNewest,
        long outboxGeneration,
        long policyGeneration,
        String resetGeneration
    ) {
        if (
            !allowed() || prefs.getLong(
                "generation", 0L
            ) != outboxGeneration
                || prefs.getLong(
                GENERATION, 0L
            ) != policyGeneration
                || !resetGeneration.equals(PersonalReset.generation(context))
        ) return;
        ArrayList<Incoming> admitted = new ArrayList<>();
        for (Incoming candidate : candidates) {
            // Candidates are dropped when they come from this device's own sender, when their text
            // is ineligible, or when their once-receipt is already claimed or the claim fails.
            if (candidate.ownSender
                || !AutoClipboardState.eligible(candidate.text)) continue;
            try {
                if (!ClipboardOnceReceipts.claim(
                    context, 1, candidate.text, resetGeneration
                )) continue;
            } catch (Exception ignored) {
                continue;
            }
            admitted.add(candidate);
        }
        main.post(() -> {
            if (
                !allowed() || prefs.getLong(
                    "generation", 0L
                )
                    != outboxGeneration
                    || prefs.getLong(
                    GENERATION, 0L
                )
                    != policyGeneration
                    || !resetGeneration.equals(PersonalReset.generation(context))
                    || !state.current(pass)
            ) return;
            // observe refreshes the local state first. Its result gates the write, so nothing is
            // written while the device is locked or the app is inactive.
            boolean foregroundOnly = observe(false);
            Incoming newest = null;
            for (Incoming candidate : admitted) {
                // Every admitted candidate is passed to accept, in order. A candidate counts as
                // expired once expires, in seconds, is at or below the current epoch second. For
                // example, expires 100 at second 100 is expired. The last candidate accepted while
                // active becomes newest.
                if (state.accept(
                    pass, candidate.identity,
                    candidate.expires
                        <= System.currentTimeMillis() / 1000L,
                    candidate.ownSender
                ) && active() && foregroundOnly) newest = candidate;
            }
            if (writeNewest) state.drained(pass);
            if (newest != null && clipboard != null) {
                ClipData copy = ClipData.newPlainText(
                    "\u7075\u9e64\u5171\u4eab\u6587\u672c", newest.text
                );
                // The copy carries the origin token and an incoming flag, so observe sees it as
                // this instance's own when the listener fires. The archive manager is told about
                // the copy before it is set.
                markOwn(copy, newest.event);
                copy.getDescription().getExtras().putBoolean(
                    "live.linghe.clipboard.auto.incoming", true
                );
                ActivityArchiveManager.get(
                    context
                ).ownClipboard(copy, newest.event);
                try {
                    clipboard.setPrimaryClip(copy);
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    /**
     * Puts the origin token into the description extras, creating the bundle when the description
     * has none.
     */
    void markOwn(ClipData data, String ignoredEvent) {
        PersistableBundle extras = data.getDescription().getExtras();
        if (extras == null) extras = new PersistableBundle();
        extras.putString(
            "live.linghe.clipboard.auto.origin", origin
        );
        data.getDescription().setExtras(extras);
    }
}
