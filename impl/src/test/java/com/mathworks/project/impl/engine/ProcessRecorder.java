/*
 * Collects what a run reports to its monitors: sub-process types in start order, a log of command
 * labels prefixed >, output lines, and error lines prefixed !, plus the word for how the run
 * ended. The lists are synchronized and fEnd is volatile because callbacks can come from the
 * engine's threads while the test thread reads after fDone opens.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** Records what a run tells its monitors; the job tests run their processes through it. */
public class ProcessRecorder implements DeploymentProcessMonitor {
    public final List<SubProcessType> fTypes = Collections.synchronizedList(new ArrayList<SubProcessType>());
    public final List<String> fLog = Collections.synchronizedList(new ArrayList<String>());
    public final CountDownLatch fDone = new CountDownLatch(1);
    public volatile String fEnd;

    public void subProcessStarted(SubProcessType type) { fTypes.add(type); }
    public void commandStarted(String label) { fLog.add("> " + label); }
    public void commandOutput(String line) { fLog.add(line); }
    public void commandError(String line) { fLog.add("! " + line); }
    public void finished() { end("finished"); }
    public void failed() { end("failed"); }
    public void canceled() { end("canceled"); }

    /**
     * Each end overwrites fEnd; the latch opens on the first, and later ends only change the word.
     */
    private void end(String how) {
        fEnd = how;
        fDone.countDown();
    }

    /** Starts the process with this recorder as a monitor and waits for its end. */
    public ProcessRecorder run(DeploymentProcess process) throws InterruptedException {
        process.addMonitor(this);
        process.start();
        assertTrue("the run ended", fDone.await(60, TimeUnit.SECONDS));
        return this;
    }
}
