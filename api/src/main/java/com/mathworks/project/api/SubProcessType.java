/*
 * Kinds of subprocess a deployment process reports as its initial or current step.
 */
package com.mathworks.project.api;

public enum SubProcessType {
    USER_REQUESTED_BUILD,
    USER_REQUESTED_PACKAGE,
    BUILD_OUTDATED,
    BUILD_MISSING,
    DOWNLOAD_MCRINSTALLER,
    WORKFLOW_STEP
}
