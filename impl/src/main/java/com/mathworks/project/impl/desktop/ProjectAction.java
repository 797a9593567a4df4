package com.mathworks.project.impl.desktop;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.util.StringUtils;

import javax.swing.Icon;

/**
 * Base for project actions. The key determines both the label resource key and the component name.
 */
public abstract class ProjectAction extends MJAbstractAction
{
    private final String fKey;

    public ProjectAction(String key)
    {
        this(key, null);
    }

    public ProjectAction(String key, Icon icon)
    {
        // The label is looked up under the key derived from the action key.
        this(key, BuiltInResources.getString(getLabelKey(key)), icon);
    }

    protected ProjectAction(String key, String name, Icon icon)
    {
        super(name);

        fKey = key;
        setButtonOnlyIcon(icon);
        // The component name equals the label resource key, so both can be found from the action
        // key.
        setComponentName(getLabelKey(key));
    }

    public String getKey()
    {
        return fKey;
    }

    /**
     * Actions need an open project by default. NEW and OPEN override this with false.
     */
    public boolean requiresOpenProject()
    {
        return true;
    }

    private static String getLabelKey(String key)
    {

        // Resource lookup and component naming share this derived key.
        return "action." + StringUtils.upperCaseToCamelCase(key, false);
    }

    /**
     * Returns true if the specified project can support this action. This method
     * should return false if the project is in the transient state during which
     * it cannot support this action but this is not normally an error condition.
     * For example when a project is closed, most actions are disabled and hence
     * return false here. Actions which are permitted even before the project is
     * loaded, such as NEW and OPEN should return true here (though they may be in
     * the disabled state).
     * <p/>
     * Return true by default.
     */
    public boolean isApplicable(Project project)
    {
        return true;
    }
}
