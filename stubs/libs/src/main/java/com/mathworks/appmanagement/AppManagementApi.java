/* Stand-in for the host program's app management (com.mathworks.appmanagement): installs packaged apps. */
package com.mathworks.appmanagement;

public interface AppManagementApi {
    /**
     * Installs the app package (.mlappinstall file).
     */
    void install(String appPackage);
}
