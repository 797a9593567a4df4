/*
 * The code generation plugin's own code, played by the host stand-in: the detailed tooltip of a
 * setting of its workflow target, naming the setting and its current value.
 */
package deploytool.plugins;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.DetailedToolTipProvider;
import com.mathworks.project.impl.model.Param;

import org.apache.commons.lang.StringEscapeUtils;

public class SettingsToolTipProvider implements DetailedToolTipProvider {

    public String getContent(Configuration configuration, Param param) {
        return "<html>" + StringEscapeUtils.escapeHtml(param.getName()) + " (" + param.getKey() + ")<br>"
                + StringEscapeUtils.escapeHtml(String.valueOf(configuration.getParamAsObject(param.getKey()))) + "</html>";
    }
}
