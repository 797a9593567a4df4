/*
 * Runs packaging and then installation for the same plan file, configuration and reader, waiting
 * for each step to end before deciding whether to go on. Each step reports through its own
 * StepStatus, which passes lines, failures and cancels to the caller's status but keeps finished
 * to itself. As a result the caller's finished is called only once, after installation succeeds.
 * execute blocks the calling thread while each step runs.
 */
package com.mathworks.project.impl.apps;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.BuiltInResources;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class PackageAndInstallCommand implements Command {

    private PackageCommand fPackage;
    private InstallCommand fInstall;
    
    public PackageAndInstallCommand(File projectPlan, WritableConfiguration config, XmlReader xmlReader) {
        fPackage = new PackageCommand(projectPlan, config, xmlReader);
        fInstall = new InstallCommand(projectPlan, config, xmlReader);
        
    }
    
    @Override
    public void execute(CommandStatus commandStatus) {
        final StepStatus packageStatus = new StepStatus(commandStatus);
        fPackage.execute(packageStatus);
        try {
            // await returns once the step has called finished, failed or canceled on
            // packageStatus.
            packageStatus.fDone.await();
        } catch (InterruptedException e) {
            // An interrupt is reported as a failed packaging and the thread's interrupt flag is
            // set again so callers can still see it. The outer status is never finished.
            commandStatus.printErrorLine(BuiltInResources.getString("package.failed"));
            Thread.currentThread().interrupt();
            return;
        }
        // The failure or cancel has already reached the outer status through StepStatus, so the
        // method only stops here.
        if (packageStatus.hasFailed()) return;
        commandStatus.printOutputLine(BuiltInResources.getString("package.success"));
        final StepStatus installStatus = new StepStatus(commandStatus);
        fInstall.execute(installStatus);
        try {
            installStatus.fDone.await();
        } catch (InterruptedException e) {
            commandStatus.printErrorLine(BuiltInResources.getString("install.failed"));
            Thread.currentThread().interrupt();
            return;
        }
        // Installation is skipped for a failed package, and an install failure likewise ends the
        // command without finished.
        if (installStatus.hasFailed()) return;
        commandStatus.printOutputLine(BuiltInResources.getString("install.success"));
        // This is the only place the outer status is finished, because StepStatus.finished does
        // not forward.
        commandStatus.finished();
    }

    /**
     * Status of one step: passes its lines, failure and cancel on to the outer status, and counts
     * down when the step ends, so that only the last step finishes the outer status.
     */
    private static final class StepStatus implements CommandStatus {
        private final CommandStatus fOuter;
        /**
         * Count of one: the first of finished, failed or canceled releases the waiting thread, and
         * later calls leave it released.
         */
        private final CountDownLatch fDone = new CountDownLatch(1);
        /**
         * Declared volatile so that a step reporting from another thread makes its failure visible
         * to the thread that calls hasFailed.
         */
        private volatile boolean fFailed;

        StepStatus(CommandStatus outer) {
            fOuter = outer;
        }

        public void canceled() {
            fFailed = true;
            fOuter.canceled();
            fDone.countDown();
        }

        public void finished() {
            fDone.countDown();
        }

        public void failed(CommandExecutionException exception) {
            fFailed = true;
            fOuter.failed(exception);
            fDone.countDown();
        }

        public boolean hasFailed() {
            return fFailed;
        }

        public void printErrorLine(String line) {
            fOuter.printErrorLine(line);
        }

        public void printOutputLine(String line) {
            fOuter.printOutputLine(line);
        }
    }

    @Override
    public void cancel() {
    }

    /**
     * The label is that of the first step, packaging.
     */
    @Override
    public String toString() {
        return fPackage.toString();
    }

}
