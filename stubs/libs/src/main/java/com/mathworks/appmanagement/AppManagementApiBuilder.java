/*
 * Stand-in for the host program's app management (com.mathworks.appmanagement). Installing runs the
 * host's install function matlab.apputil.install in the engine and waits for it; a failure is thrown
 * as an IllegalStateException carrying the engine's message.
 */
package com.mathworks.appmanagement;

import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.mvm.exec.MvmExecutionException;

public final class AppManagementApiBuilder {
    private static final AppManagementApi sApi = new AppManagementApi() {
        public void install(String appPackage) {
            try {
                MvmContext.get().getExecutor().submit(new MatlabFevalRequest<Object>("matlab.apputil.install", 0, appPackage)).get();
            } catch (MvmExecutionException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    };

    private AppManagementApiBuilder() {
    }

    public static AppManagementApi getAppManagementApi() {
        return sApi;
    }
}
