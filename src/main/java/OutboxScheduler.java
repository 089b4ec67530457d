/**
 * A three-slot outbox that enqueue fills and run drains, one message at a time. enqueue copies
 * messageText, messageId and state.targetId into the first free slot from nextSlot onward. run
 * picks the occupied slot with the lowest retry value and copies it into payload, payloadType and
 * payloadAddress. It then drives the modem through stages 0, 1 and 2, polling its busy flag every
 * 200 ms with its own timeout per stage. After stage 2, lastResult decides whether the slot is
 * dropped, an error screen is shown, or the loop backs off and tries again later. state and modem
 * must be set before run starts; until they are, each pass throws and is retried after 500 ms.
 */
public final class OutboxScheduler implements Runnable {
    private static final int SCREEN_NAME_ID = 55;
    private static final int MIN_SEND_INTERVAL_MS = 2500;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int RESPONSE_TIMEOUT_MS = 5000;
    private static final int RECEIVE_TIMEOUT_MS = 25000;
    private static final int MAX_QUEUED_MESSAGES = 3;
    /**
     * Parallel per-slot arrays indexed by slot number; a slot counts as free when its
     * queuedLengths entry is 0.
     */
    private byte[][] queuedPayloads = new byte[MAX_QUEUED_MESSAGES][];
    private short[] queuedLengths = new short[MAX_QUEUED_MESSAGES];
    private int[] queuedIds = new int[MAX_QUEUED_MESSAGES];
    private int[] queuedAddresses = new int[MAX_QUEUED_MESSAGES];
    private int[] queuedRetries = new int[MAX_QUEUED_MESSAGES];

    byte[] payload;
    int payloadType;
    int payloadAddress;
    long sendAttempts;
    long lastTickMillis;
    int messageId;
    String messageText;
    ChatScreen state;
    RequestWorker modem;
    boolean running;
    String[] receivedStrings = new String[2];
    byte lastCode;
    /**
     * -1 means no message is in flight, and dropCurrent then does nothing.
     */
    private int currentSlot = -1;
    private int currentRetries;
    boolean sendAllowed;
    private int nextSlot;
    private int activeSlot;
    int progressCode;
    int retryLimit;
    boolean closed;
    boolean paused;
    long startMillis;
    boolean enabled;
    boolean completed;
    byte lastResult = 0;

    public OutboxScheduler() {
        retryLimit = 0;
        reset();
        closed = false;
        enabled = true;
        paused = false;
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                progressCode = 700006;
                progressCode = 700010;
                // At most three sends per pass; with an empty outbox every iteration skips.
                for (int send = 0; send < MAX_QUEUED_MESSAGES; send++) {
                    activeSlot = -1;
                    int minRetries = -1;
                    // Pick the queued message with the lowest retry value
                    for (int i = 0; i < MAX_QUEUED_MESSAGES; i++) {
                        // The strict comparison makes the lowest-numbered slot win ties: with
                        // retries {2,1,1} and all slots occupied, slot 1 is picked.
                        if (queuedLengths[i] > 0 && (minRetries < 0 || minRetries > queuedRetries[i])) {
                            minRetries = queuedRetries[i];
                            activeSlot = i;
                        }
                    }
                    if (activeSlot < 0) {
                        continue;
                    }
                    // Preset to a non-negative value, so if nothing changes it during the stages
                    // the message counts as delivered and its slot is dropped.
                    lastResult = 2;
                    progressCode = 700011 + activeSlot;
                    // A copy is sent, so enqueue or reset can reuse the slot without changing the
                    // bytes in flight.
                    payload = new byte[queuedLengths[activeSlot]];
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = queuedPayloads[activeSlot][i];
                    }

                    payloadType = queuedIds[activeSlot];
                    payloadAddress = queuedAddresses[activeSlot];

                    // Mode 0 always allows sending, mode 1 only without a session id, mode 2 only
                    // with one; any other mode gives false.
                    sendAllowed = (state.syncMode == 0) || (state.syncMode == 1 && state.session.sessionId == 0) || (state.syncMode == 2 && state.session.sessionId != 0);

                    // Captured so that dropCurrent clears the slot only if its retry value still
                    // matches this one.
                    currentSlot = activeSlot;
                    currentRetries = queuedRetries[activeSlot];
                    boolean senderOk;

                    state.networkState = 1;
                    modem.requestCount++;
                    modem.stage = 0;
                    modem.wake();

                    // A stage 0 timeout only ends the wait; the send still moves on to stage 1.
                    long time = System.currentTimeMillis();
                    while (modem.busy) {
                        if (System.currentTimeMillis() - time > CONNECT_TIMEOUT_MS) {
                            break;
                        }

                        sleepMillis(200L);
                    }

                    progressCode = 700030;
                    sendAttempts++;

                    modem.requestCount++;
                    modem.stage = 1;
                    modem.wake();

                    time = System.currentTimeMillis();
                    while (modem.busy) {
                        if (System.currentTimeMillis() - time > RESPONSE_TIMEOUT_MS) {
                            break;
                        }

                        sleepMillis(200L);
                    }

                    progressCode = 700050;
                    senderOk = true;

                    modem.requestCount++;
                    modem.stage = 2;
                    modem.wake();

                    time = System.currentTimeMillis();
                    // Only a stage 2 timeout marks the send as failed, and it also clears busy so
                    // the modem reads as idle afterwards.
                    while (modem.busy) {
                        if (System.currentTimeMillis() - time > RECEIVE_TIMEOUT_MS) {
                            senderOk = false;
                            modem.busy = false;
                            break;
                        }

                        sleepMillis(200L);

                        // For this message type, refresh is called on every poll once the wait
                        // passes two seconds.
                        if (payloadType == SCREEN_NAME_ID && System.currentTimeMillis() - time > 2000L) {
                            state.controller.refresh();
                        }
                    }

                    if (senderOk) {
                        state.lastResponseTime = System.currentTimeMillis();
                        // A -8 result keeps the attempt counter growing; any other result resets
                        // it to 0.
                        if (lastResult != -8) {
                            sendAttempts = 0L;
                        }
                        if (lastResult < 0) {
                            modem.link.close();
                        }
                        // A negative result while logged out or disconnected counts as a failure,
                        // so the slot is kept for a later pass.
                        if (lastResult < 0 && (state.getLoginState() == 0 || state.connectionState == 0)) {
                            senderOk = false;
                        } else {
                            // Results -5 and -2 also keep the slot and back off, unless the
                            // controller is quiet or the type is 4 or lower or one of the listed
                            // ones.
                            if ((lastResult == -5 || lastResult == -2) && !state.controller.quiet && payloadType > 4 && payloadType != 60 && payloadType != 36 && payloadType != 31 && payloadType != 39 && payloadType != 30) {
                                senderOk = false;
                            } else {
                                // Any other result removes the slot; a negative one may show
                                // screen 63 with its error code negated, e.g. -3 gives errorCode
                                // 3.
                                dropCurrent();
                                if (lastResult < 0 && !state.controller.quiet && payloadType != -1 && payloadType != 60 && payloadType != 0 && payloadType != 39 && payloadType != 31 && payloadType != 30) {
                                    state.errorCode = -lastResult;
                                    state.showScreen(63, true);
                                }
                                if (lastResult < 0) {
                                    state.pendingRequest = 0;
                                }
                                senderOk = true;
                            }
                        }
                    } else {
                        // On a stage 2 timeout while logged in and connected, the whole outbox is
                        // discarded, not just this message.
                        if (state.getLoginState() != 0 && state.connectionState != 0) {
                            reset();
                        }
                        if (state.controller.pendingCount == 0 && state.screenId == 14 && payloadType != 38) {
                            state.errorCode = 9;
                            state.showScreen(63, true);
                        }
                        modem.link.close();
                        if (payloadType == SCREEN_NAME_ID) {
                            state.controller.refresh();
                        }
                        lastResult = 0;
                        senderOk = false;
                    }

                    // After a failure the loop waits 2.5 s and ends the pass early, so the
                    // remaining messages wait for the next pass.
                    if (!senderOk) {
                        sleepMillis(MIN_SEND_INTERVAL_MS);
                        break;
                    }
                }
                currentSlot = -1;
            } catch (Exception exception) {
            }
            // Exceptions are swallowed; a fixed 500 ms pause separates passes.
            sleepMillis(500L);
        }
    }

    /**
     * Marks every slot free by zeroing its length only; the old payload arrays stay until
     * overwritten.
     */
    final void reset() {
        for (int i = 0; i < MAX_QUEUED_MESSAGES; i++) {
            queuedLengths[i] = 0;
        }
        activeSlot = nextSlot = 0;
    }

    /**
     * When all slots are full, the whole outbox is discarded first, so the new message always gets
     * a slot.
     */
    final void enqueue() {
        int full = 1;
        for (int i = 0; i < MAX_QUEUED_MESSAGES; i++) {
            if (queuedLengths[i] == 0) {
                full = 0;
                break;
            }
        }
        if (full != 0) {
            reset();
        }
        // Searches round-robin from nextSlot: with nextSlot 2, slot 2 taken and slot 0 free, the
        // message goes to slot 0 and nextSlot becomes 1.
        for (int i = 0; i < MAX_QUEUED_MESSAGES; i++) {
            int slot = (nextSlot + i) % MAX_QUEUED_MESSAGES;
            if (queuedLengths[slot] == 0) {
                queuedLengths[slot] = (short) messageText.length();
                queuedPayloads[slot] = new byte[queuedLengths[slot]];
                for (int j = 0; j < queuedLengths[slot]; j++) {
                    // Each character keeps only its low 8 bits.
                    queuedPayloads[slot][j] = (byte) messageText.charAt(j);
                }

                queuedIds[slot] = messageId;
                queuedAddresses[slot] = state.targetId;
                // New messages start at the current retryLimit, which the run loop uses to choose
                // what to send first.
                queuedRetries[slot] = retryLimit;
                new StringBuffer().append("TO SEND ").append(messageId).append(" at ").append(nextSlot).toString();
                nextSlot = (slot + 1) % MAX_QUEUED_MESSAGES;
                break;
            }
        }
    }

    /**
     * Frees the slot of the message just sent, unless that slot's retry value has changed since
     * the send began.
     */
    final void dropCurrent() {
        if (currentSlot >= 0) {
            if (currentRetries == queuedRetries[currentSlot]) {
                queuedLengths[currentSlot] = 0;
                queuedPayloads[currentSlot] = null;
            }
        }
    }

    /**
     * Rebuilds two strings from state.textData: entry k covers textData from textOffsets[161+k] up
     * to, but not including, textOffsets[162+k]. With offsets 10 and 13, bytes 10 to 12 form the
     * first string.
     */
    final void decodeStrings() {
        for (int index = 0; index < 2; index++) {
            receivedStrings[index] = "";
            for (int j = state.textOffsets[index + 161]; j < state.textOffsets[index + 161 + 1]; j++) {
                // Masking with 0xff turns each byte into a char from 0 to 255.
                receivedStrings[index] = new StringBuffer().append(receivedStrings[index]).append((char) (state.textData[j] & 0xff)).toString();
            }
        }
    }

    /**
     * Non-positive durations become 1 ms; an interrupt ends the sleep early and is ignored.
     */
    private static void sleepMillis(long millis) {
        if (millis <= 0L) {
            millis = 1L;
        }

        try {
            MrAn.WorkerThread.sleep(millis);
        } catch (InterruptedException exception) {
        }
    }
}
