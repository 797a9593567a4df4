package com.mathworks.project.api;

import java.awt.Component;

import javax.swing.event.ChangeListener;

/**
 * The editor of the custom data of one file of a file set. Implementations need a public constructor
 * taking the File.
 */
public interface FileDataWidget {
    XmlReader getData();

    void setData(XmlReader data);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    Component getComponent();

    void fileChanged();

    void dispose();
}
