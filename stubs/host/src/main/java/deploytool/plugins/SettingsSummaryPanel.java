/*
 * The plugins' own code, played by the host stand-in: a panel listing the settings and the files of
 * a project, kept up to date. The plugins name it as a param-set panel, a section type and a
 * workflow output tab.
 */
package deploytool.plugins;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.model.Configuration;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.TreeSet;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The text area is refilled on the event dispatch thread after any configuration property change:
 * first the params sorted by key as "key = value" lines, then each file set's files sorted, as
 * "key: path" lines; dispose only removes the listener.
 */
public class SettingsSummaryPanel implements ProjectComponent {

    private final Configuration fConfiguration;
    private final JTextArea fText = new JTextArea(12, 50);
    private final JScrollPane fScrollPane = new JScrollPane(fText);
    private final PropertyChangeListener fListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            MJUtilities.runOnEventDispatchThread(new Runnable() {
                public void run() {
                    update();
                }
            });
        }
    };

    public SettingsSummaryPanel(ReadableConfiguration configuration) {
        fConfiguration = (Configuration) configuration;
        fText.setEditable(false);
        fText.setName("settings.summary");
        update();
        fConfiguration.addPropertyChangeListener(fListener);
    }

    public SettingsSummaryPanel(WritableConfiguration configuration) {
        this((ReadableConfiguration) configuration);
    }

    private void update() {
        final StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<String>(fConfiguration.getParamKeys())) {
            text.append(key).append(" = ").append(fConfiguration.getParamAsObject(key)).append('\n');
        }
        for (String key : new TreeSet<String>(fConfiguration.getFileSetKeys())) {
            for (File file : new TreeSet<File>(fConfiguration.getFileSet(key).getFiles())) {
                text.append(key).append(": ").append(file.getAbsolutePath()).append('\n');
            }
        }
        fText.setText(text.toString());
    }

    public Component getComponent() {
        return fScrollPane;
    }

    public void dispose() {
        fConfiguration.removePropertyChangeListener(fListener);
    }
}
