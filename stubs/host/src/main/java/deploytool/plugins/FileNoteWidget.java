/*
 * The deployment plugin's own code, played by the host stand-in: the editor of a file's custom data
 * in its resources file set, a note kept with the file as <note>text</note>.
 */
package deploytool.plugins;

import com.mathworks.project.api.FileDataWidget;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Each document change of the text field notifies the change listeners through fireChange; getData
 * writes the current text into a new note element and reads it back, turning a read failure into
 * IllegalStateException, and dispose drops every listener.
 */
public class FileNoteWidget implements FileDataWidget {

    private final JTextField fField = new JTextField(30);
    private final List<ChangeListener> fListeners = new CopyOnWriteArrayList<ChangeListener>();
    /**
     * True while setData fills the field, so data set from outside is not reported back.
     */
    private boolean fSetting;

    public FileNoteWidget(File file) {
        fField.setName("note." + file.getName());
        fField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireChange();
            }

            public void removeUpdate(DocumentEvent e) {
                fireChange();
            }

            public void changedUpdate(DocumentEvent e) {
                fireChange();
            }
        });
    }

    private void fireChange() {
        if (!fSetting) {
            for (ChangeListener listener : fListeners) {
                listener.stateChanged(new ChangeEvent(this));
            }
        }
    }

    public XmlReader getData() {
        final XmlWriter writer = XmlApi.getInstance().create("note");
        writer.writeText(fField.getText());
        try {
            return XmlApi.getInstance().read(writer.getXML());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setData(XmlReader data) {
        fSetting = true;
        fField.setText(data.readText());
        fSetting = false;
    }

    public void addChangeListener(ChangeListener listener) {
        fListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        fListeners.remove(listener);
    }

    public Component getComponent() {
        return fField;
    }

    public void fileChanged() {
    }

    public void dispose() {
        fListeners.clear();
    }
}
