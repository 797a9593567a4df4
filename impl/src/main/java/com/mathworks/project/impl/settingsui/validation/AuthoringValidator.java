/*
 * Checks a readable configuration for a blank app name and a badly formed version string. All
 * error messages go into one list instead of stopping at the first problem, and an empty list
 * means both checks passed.
 */
package com.mathworks.project.impl.settingsui.validation;

import com.mathworks.project.api.ConfigurationValidator;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.BuiltInResources;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AuthoringValidator implements ConfigurationValidator {
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+\\.){1,3}+[\\d]+$");
    private static final String APP_NAME_KEY = "param.appname";
    private static final String VERSION_KEY = "param.version";
    
    @Override
    public List<ValidationMessage> validate( ReadableConfiguration rc )
    {
        List<ValidationMessage> vmArray = new ArrayList<>();
        
        // validate the appname 
        if (   ( rc.getFileSetKeys().contains( "fileset.rootdir" )
                 && rc.getFileSet("fileset.rootdir").getCurrentCount() > 0 )
            || ( rc.getFileSetKeys().contains( "fileset.main" )
                 && rc.getFileSet("fileset.main").getCurrentCount() > 0 ) ) {
            // A name is required only once either file set holds at least one file; each
            // getFileSet call sits behind a contains test that short-circuits when the key is
            // absent.
            String appName = rc.getParamAsString(APP_NAME_KEY);
            if (appName == null || appName.length() == 0) {
                vmArray.add( new ValidationMessage( Severity.ERROR, 
                                                    BuiltInResources.getString("error.appname.blank"),
                                                    APP_NAME_KEY ) );
            }
        }
        
        // Validate the version number 1.0.0
        String version = rc.getParamAsString(VERSION_KEY);
        // A leading zero is rejected even when the pattern matches, so "0.1" or "01.2" fails while
        // "10.1" passes.
        if (version == null || !VERSION_PATTERN.matcher(version).matches() || version.startsWith("0")) {
            vmArray.add(new ValidationMessage(Severity.ERROR, 
                                              BuiltInResources.getString("error.version.string"), 
                                              VERSION_KEY));
        } else {
            String[] versionParts = version.split("\\.");
            // Each part longer than five digits adds its own message, so "1.123456.1234567" yields
            // two length errors.
            for (String versionPart : versionParts) {
                if (versionPart.length() > 5) {
                    vmArray.add( new ValidationMessage( Severity.ERROR, 
                                                        BuiltInResources.getString("error.version.length"),
                                                        VERSION_KEY ) );
                }
            }
        }
        
        return vmArray;
    }

}
