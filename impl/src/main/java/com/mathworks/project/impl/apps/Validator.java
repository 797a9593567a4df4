package com.mathworks.project.impl.apps;

import com.mathworks.project.api.ConfigurationValidator;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.BuiltInResources;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Requires a non-blank app name and a dotted numeric version.
 */
public class Validator implements ConfigurationValidator {

    /**
     * Application name.
     */
    private static final String APP_NAME_KEY = "param.appname";

    /**
     * Version key.
     */
    private static final String VERSION_KEY = "param.version";

    /**
     * Version pattern.
     * Two to four integer groups connected by dots.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+\\.){1,3}+[\\d]+$");

    /**
     * No-arg constructor.
     */
    public Validator() {
        //no-op
    }

    @Override
    public List<ValidationMessage> validate(ReadableConfiguration model) {
        List<ValidationMessage> messages = new ArrayList<ValidationMessage>();

        final String name = model.getParamAsString(APP_NAME_KEY);

        // A null, empty or whitespace-only name is rejected.
        if ((name == null) || (name.trim().length() == 0)) {
            messages.add(new ValidationMessage(Severity.ERROR, BuiltInResources.getString("error.appname.blank")));
        }

        final String version = model.getParamAsString(VERSION_KEY);
        if (version != null && VERSION_PATTERN.matcher(version).matches()) {
            //Matches the version pattern, now check the size of each integer group.
            final String [] integerGroups = version.split("\\.");

            for (String integer: integerGroups) {
                // One error per over-long group, so "123456.1234567" yields two messages.
                if (integer.length() > 5) { //Each integer may have at most five digits.
                    messages.add(new ValidationMessage(Severity.ERROR, BuiltInResources.getString("error.version.length"), VERSION_KEY));
                }
            }
        } else {
            // A null version gets the same format error as a malformed one.
            messages.add(new ValidationMessage(Severity.ERROR, BuiltInResources.getString("error.version.string"), VERSION_KEY));
        }
        return messages;
    }
}
