/*
 * The code generation plugin's own code, played by the host stand-in: the help key of a page of its workflow
 * target's settings dialog that names none, such as All Settings, which has no param set: the target's help key.
 */
package deploytool.plugins;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.util.Converter;

public class SettingsHelpKeyGenerator implements Converter<ParamSet, String> {

    private final Configuration fConfiguration;

    public SettingsHelpKeyGenerator(Configuration configuration) {
        fConfiguration = configuration;
    }

    public String convert(ParamSet paramSet) {
        return paramSet == null ? fConfiguration.getTarget().getHelpTopicKey() : "help." + paramSet.getKey();
    }
}
