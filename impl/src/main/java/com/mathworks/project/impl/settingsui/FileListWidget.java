/*
 * Edits a param holding a list of files, using the shared list field in its file style with the
 * param's file filters; data is read from and written to the field's file list.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.io.File;
import java.util.List;

public class FileListWidget extends AbstractListWidget<File> {

    public FileListWidget(Param param, Project project) {
        super(project, param, ListTextFieldStyle.FILES, param.getFileFilters());
    }

    @Override
    public void setData(final List<File> value) {
        getField().setFileList(value);
    }

    @Override
    public List<File> getData() {
        return getField().getFileList();
    }
}
