/*
 * Directory-list parameter widget built on AbstractListWidget in DIRECTORIES style; setData and
 * getData hand the file list straight to and from the base class's field.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.io.File;
import java.util.List;

public class DirListWidget extends AbstractListWidget<File>
{
    public DirListWidget(Param param, Project project)
    {
        super(project, param, ListTextFieldStyle.DIRECTORIES);
    }

    @Override
    public void setData(List<File> data)
    {
        getField().setFileList(data);
    }

    @Override
    public List<File> getData()
    {
        return getField().getFileList();
    }
}
