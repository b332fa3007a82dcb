package com.ark;

/**
 * Stand-in for the com.ark hearing-aid SDK (see README): an operation with a hearing aid that runs
 * in the background, reports its progress, and fails when the aid goes away or it is cancelled.
 */
public class AsyncResult {
    interface Operation {
        void run() throws ArkException;
    }

    private static final int STEPS = 10;
    private volatile int progress;
    private volatile boolean finished, canceled;
    private volatile ArkException error;

    AsyncResult(SimulatedHearingAid aid, CommunicationAdaptor adaptor, Operation operation) {
        new Thread(() -> {
            try {
                for (int step = 1; step <= STEPS && !canceled; step++) {
                    Thread.sleep(40);
                    aid.check(adaptor);
                    progress = step;
                }
                if (!canceled) {
                    operation.run();
                }
            } catch (ArkException e) {
                error = e;
            } catch (InterruptedException e) {
                error = new ArkException("interrupted");
            } finally {
                finished = true;
            }
        }).start();
    }

    public boolean isIsFinished() {
        return finished;
    }

    public boolean isIsCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    public int getProgressValue() {
        return progress;
    }

    public int getProgressMaximum() {
        return STEPS;
    }

    /** Throws when the operation failed or was cancelled. */
    public void getResult() throws ArkException {
        if (canceled) {
            throw new ArkException("operation cancelled");
        }
        if (error != null) {
            throw error;
        }
    }
}
