/*
 * Fixed description of one kind of build target, assembled from the values passed to its
 * constructor and never reassigned afterwards. Collections are copied on the way in and again
 * whenever a getter hands one out, so callers cannot change the target's lists or see each other's
 * edits. Param sets are merged once at construction from the target's own list and every step of
 * its workflow. The lookups by key scan that merged list in order and return the first match or
 * null. Some values are evaluated later against a project or its XML, such as whether the target
 * is enabled or which package types apply.
 */
package com.mathworks.project.impl.model;

import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.project.api.ConfigurationValidator;
import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.util.Converter;
import com.mathworks.util.ParameterRunnable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Represents a "target" of the build, i.e. the type of thing being built.
 */
public final class Target implements LicensedObject {

    private final String fKey;
    private final String fName;
    private final String fDescription;
    private final String fProductName;

    private final String fClientClassName;
    private final String fDetailedTooltipProviderClassName;

    /**
     * Private copy of the constructor's set; getLicenseNames hands out further copies.
     */
    private final Set<String> fLicenseNames;
    private final List<Profile> fProfiles;

    private final String fHelpMapPath;
    private final String fHelpTopicKey;

    private final Plugin fPlugin;

    private final DynamicTargetScript fBuildScript;
    private final DynamicTargetScript fPackageScript;
    private final DynamicTargetAttribute fPackageEnable;

    private final DynamicTargetAttribute fEnable;
    private final DynamicTargetAttribute fProjectWindowTitle;
    private final DynamicTargetAttribute fNewWindowTitle;
    private final DynamicTargetAttribute fSettingsDialogWidth;
    private final DynamicTargetAttribute fSettingsDialogHeight;
    private final List<PackageType> fPackageTypes;
    
    private final Icon fIcon;
    private final List<ParamSet> fParameters;
    private final List<ParamSet> fNonWorkflowParameters;
    private final List<FileSetDefinition> fFileSets;
    private final List<ProjectTabDefinition> fProjectTabs;
    /**
     * Sorted by key, because the constructor copies the given map into a TreeMap.
     */
    private final Map<String, String> fExtraAttributes;
    private final ConfigurationValidator fValidator;
    private final ResourceStringProvider fResources;
    private final String fProjectXslOut;
    private final String fProjectXslIn;
    private final DynamicFileSubset fBuildDeliverables;

    private final MatlabExpression fProjectOpenCode;
    private final MatlabExpression fProjectCloseCode;
    private final MatlabExpression fWorkflowResetCode;
    private final boolean fRequiresMatlabPathInProjectFile;

    private final Workflow fWorkflow;
    private final String fSettingsHelpKeyGeneratorClass;


    /**
     * Each collection argument is copied, so a null collection throws NullPointerException here.
     * Some other values, such as the enable attribute, package script and validator, are checked
     * for null by the methods that use them. The workflow and the non-workflow param sets must be
     * assigned before the merged list is built, and the assignment order below keeps that.
     */
    public Target(
            final String key,
            final String name,
            final String description,
            final String productName,
            final String clientClassName,
            final String detailedToolTipProviderClassName,
            final Set<String> licenseNames,
            final List<Profile> profiles,
            final String helpMapPath,
            final String helpTopicKey,
            final Plugin plugin,
            final Icon icon,
            final DynamicTargetAttribute enabled,
            final DynamicTargetAttribute projectWindowTitle,
            final DynamicTargetAttribute newProjectWindowTitle,
            final DynamicTargetAttribute settingsDialogWidth,
            final DynamicTargetAttribute settingsDialogHeight,
            final List<ParamSet> parameters,
            final List<FileSetDefinition> fileSets,
            final List<ProjectTabDefinition> projectTabs,
            final Map<String, String> extraAttributes,
            final DynamicTargetScript buildScript,
            final List<PackageType> packageTypes,
            final DynamicTargetScript packageScript,
            final DynamicTargetAttribute packageEnabledScript,
            final ConfigurationValidator validator,
            final ResourceStringProvider resources,
            final String projectXslOut,
            final String projectXslIn,
            final DynamicFileSubset buildDeliverables,
            final MatlabExpression projectOpenCode,
            final MatlabExpression projectCloseCode,
            final MatlabExpression workflowResetCode,
            final boolean requiresMatlabPathInProjectFile,
            final Workflow workflow,
            final String settingsHelpKeyGenerator) {

        fKey = key;
        fName = name;
        fDescription = description;
        fIcon = icon;
        fWorkflow = workflow;
        fLicenseNames = new HashSet<String>(licenseNames);
        fClientClassName = clientClassName;
        fDetailedTooltipProviderClassName = detailedToolTipProviderClassName;
        fProfiles = new ArrayList<Profile>(profiles);
        fHelpMapPath = helpMapPath;
        fHelpTopicKey = helpTopicKey;
        fPlugin = plugin;
        fEnable = enabled;
        fProjectWindowTitle = projectWindowTitle;
        fNewWindowTitle = newProjectWindowTitle;
        fSettingsDialogWidth = settingsDialogWidth;
        fSettingsDialogHeight = settingsDialogHeight; 
        fProductName = productName;
        fProjectXslOut = projectXslOut;
        fProjectXslIn = projectXslIn;
        fBuildScript = buildScript;
        fProjectTabs = new ArrayList<ProjectTabDefinition>(projectTabs);
        fNonWorkflowParameters = new ArrayList<ParamSet>(parameters);
        // Moving this above the assignment of fNonWorkflowParameters makes addAll throw
        // NullPointerException. Moving it above the assignment of fWorkflow silently drops the
        // workflow's param sets.
        fParameters = getAllParamSets();
        fFileSets = new ArrayList<FileSetDefinition>(fileSets);
        fExtraAttributes = new TreeMap<String, String>(extraAttributes);
        fPackageTypes = new ArrayList<PackageType>(packageTypes);
        fPackageScript = packageScript;
        fPackageEnable = packageEnabledScript;
        fValidator = validator;
        fResources = resources;
        fBuildDeliverables = buildDeliverables;
        fProjectOpenCode = projectOpenCode;
        fProjectCloseCode = projectCloseCode;
        fWorkflowResetCode = workflowResetCode;
        fRequiresMatlabPathInProjectFile = requiresMatlabPathInProjectFile;
        fSettingsHelpKeyGeneratorClass = settingsHelpKeyGenerator;
    }



    public String getClientClassName() {
        return fClientClassName;
    }



    public String getDetailedToolTipProviderClassName() {
        return fDetailedTooltipProviderClassName;
    }



    /**
     * A fresh copy on each call, so callers may reorder or trim it freely.
     */
    public List<Profile> getProfiles() {
        return new ArrayList<Profile>(fProfiles);
    }

    /**
     * Linear scan in declaration order; the first profile with an equal key wins, and a null key
     * matches nothing.
     */
    public Profile getProfile(final String key) {
        for (final Profile profile : fProfiles) {
            if (profile.getKey().equals(key)) {
                return profile;
            }
        }

        return null;
    }

    /**
     * The default is the first profile, in declaration order, whose selected attribute is null; if
     * every profile has one, null is returned.
     */
    public Profile getDefaultProfile() {
        for (final Profile profile : fProfiles) {
            if (profile.getSelectedAttribute() == null) {
                return profile;
            }
        }

        return null;
    }



    public MatlabExpression getProjectOpenCode() {
        return fProjectOpenCode;
    }


    public MatlabExpression getProjectCloseCode() {
        return fProjectCloseCode;
    }



    public MatlabExpression getWorflowResetCode() {
        return fWorkflowResetCode;
    }



    public boolean requiresMatlabPathInProjectFile() {
        return fRequiresMatlabPathInProjectFile;
    }



    /**
     * Depends only on a package script being present; the package-enabled attribute and the
     * package types are not consulted here.
     */
    public boolean supportsPackaging() {
        return fPackageScript != null;
    }
    

    /**
     * Returns the plugin that contributed this target to the system.
     * 
     * @return The contributing plugin.
     */
    public Plugin getPlugin() {
        return fPlugin;
    }

    /**
     * A target with no enable attribute is always enabled; otherwise the attribute is evaluated as
     * a boolean against an XslInput wrapping the given reader.
     */
    public boolean isEnabled(final XmlReader reader) {
        return (fEnable == null) || fEnable.evaluateBoolean(new XslInput(reader));
    }

    public DynamicTargetAttribute getProjectWindowTitle() {
        return fProjectWindowTitle;
    }
    
    public DynamicTargetAttribute getNewWindowTitle() {
    	return fNewWindowTitle;
    }
    
    public DynamicTargetAttribute getSettingsDialogWidth() {
    	return fSettingsDialogWidth;
    }
    
    public DynamicTargetAttribute getSettingsDialogHeight() {
    	return fSettingsDialogHeight;
    }

    public String getProjectXslOut() {
        return fProjectXslOut;
    }

    public String getProjectXslIn() {
        return fProjectXslIn;
    }

    public Icon getIcon() {
        return fIcon;
    }

    /**
	 * An internal key for this target.
	 * 
	 * @return Internal key for this target.
	 */
	public String getKey() {
		return fKey;
	}

	/**
	 * The name of this target that will be displayed to the end user.
	 * 
	 * @return Name suitable for display to the end user.
	 */
	public String getName() {
		return fName;
	}

	public String getDescription() {
		return fDescription;
	}

    public DynamicFileSubset getBuildDeliverables() {
        return fBuildDeliverables;
    }

    /**
     * Searches the merged param sets in order, so when two sets hold the same key, one from the
     * target's own list beats one from the workflow, and earlier workflow steps beat later ones.
     */
    public Param getParam(final String key) {
        for (final ParamSet pset : getParamSets()) {
            for (final Param param : pset.getParams()) {
                if (param.getKey().equals(key)) {
                    return param;
                }
            }
        }

        return null;
    }

    /**
     * Asks each param set in turn and returns the first non-null category, so a param placed in
     * several sets gets the category of the earliest one.
     */
    public String getCategoryName(final Param param) {
        for (final ParamSet pset : getParamSets()) {
            final String category = pset.getCategoryName(param);
            if (category != null) {
                return category;
            }
        }

        return null;
    }

    /**
     * Same first-match scan over the merged list; a null key matches nothing.
     */
    public ParamSet getParamSet(final String key) {
        for (final ParamSet ps : getParamSets()) {
            if (ps.getKey().equals(key)) {
                return ps;
            }
        }

        return null;
    }


	public String getProductName() {
		return fProductName;
	}

	@Override
	public Set<String> getLicenseNames() {
		return new HashSet<String>(fLicenseNames);
	}

    public String getHelpMapPath() {
        return fHelpMapPath;
    }

    public String getHelpTopicKey() {
        return fHelpTopicKey;
    }

    /**
     * A new Vector over the list merged at construction; the workflow is not walked again, so
     * later changes to its steps are not reflected.
     */
    public List<ParamSet> getParamSets() {
        return new Vector<ParamSet>(fParameters);
    }
    
    public List<ParamSet> getNonWorkflowParamSets() {
        return new ArrayList<ParamSet>(fNonWorkflowParameters);
    }
    
    /**
     * Adds the own param sets first, then walks each workflow step depth-first, placing a step's
     * sets before those of its sub-steps. The LinkedHashSet keeps first-seen order and drops
     * repeats by equals. Example: own sets [A, B], step one with [B, C] and a sub-step with [D],
     * step two with [E] gives [A, B, C, D, E].
     */
    private List<ParamSet> getAllParamSets() {
    	final Set<ParamSet> found = new LinkedHashSet<ParamSet>();
    	found.addAll(fNonWorkflowParameters);
		if (fWorkflow != null) {
			addParamSets(found, fWorkflow.getSteps());
		}
		return new ArrayList<ParamSet>(found);
    }
    
    /**
     * Recursion depth follows the nesting depth of sub-steps.
     */
    private static void addParamSets(final Set<ParamSet> output, final List<WorkflowStep> steps) {
    	for (final WorkflowStep step : steps) {
    		output.addAll(step.getParamSets());
    		addParamSets(output, step.getSubSteps());
    	}
    }

	public List<FileSetDefinition> getFileSets() {
		return new Vector<FileSetDefinition>(fFileSets);
	}

    /**
     * Scans the stored list directly rather than a copy; the first equal key wins, and null means
     * no match.
     */
    public FileSetDefinition getFileSet(final String key) {
        for (final FileSetDefinition fsl : fFileSets) {
            if (fsl.getKey().equals(key)) {
                return fsl;
            }
        }

        return null;
    }

    public DynamicTargetScript getBuildScript() {
        return fBuildScript;
    }

    public DynamicTargetScript getPackageScript() {
        return fPackageScript;
    }
    
    public DynamicTargetAttribute getPackageEnabledAttribute() {
        return fPackageEnable;
    }
    
    public Workflow getWorkflow() {
    	return fWorkflow;
    }

    /**
     * Builds a new list on each call, keeping declaration order and only the types whose isEnabled
     * accepts this project, so the result can differ from project to project.
     */
    public List<PackageType> getSupportedPackageTypes(Project project) {
        final List<PackageType> out = new ArrayList<PackageType>();
        for (final PackageType p : fPackageTypes) {
            if (p.isEnabled(project)) {
                out.add(p);
            }
        }

        return out;
    }

    /**
     * Only the enabled types are searched, so a type whose key matches but is disabled for this
     * project yields null.
     */
    public PackageType getPackageTypeByKey(Project project, String key) {
        for (final PackageType p : getSupportedPackageTypes(project)) {
            if (p.getKey().equals(key)) {
                return p;
            }
        }

        return null;
    }

    /**
     * With no validator the project gets an empty message list; otherwise the project's current
     * configuration is validated.
     */
    public List<ValidationMessage> validate(final Project project) {
        if (fValidator == null) {
            return new ArrayList<ValidationMessage>(0);
        }
        return fValidator.validate(project.getConfiguration());
    }
    
    /**
     * Validates the configuration passed in. The result is false only when some message has ERROR
     * severity; no validator, a null message list, or only lesser severities all count as valid.
     * Example: one warning plus one error gives false, while two warnings give true.
     */
    public boolean isValid(final Project project, Configuration configuration) {
        if (fValidator == null) {
            return true;
        }

        final List<ValidationMessage> messages = fValidator.validate(configuration);
        if (messages == null) {
            return true;
        }

        for (final ValidationMessage message : messages) {
            if (message.getSeverity() == Severity.ERROR) {
                return false;
            }
        }
        return true;
    }

	public Map<String, String> getExtraAttributes() {
		return new TreeMap<String, String>(fExtraAttributes);
	}

    /**
     * Delegates to the resource provider given at construction.
     */
    public String getResourceString(final String path) {
        return fResources.getResource(path);
    }

    public List<ProjectTabDefinition> getProjectTabs() {
        return new ArrayList<ProjectTabDefinition>(fProjectTabs);
    }

    /**
     * Returns the class name of
     * the key generator for the build settings
     * help.
     */
    public String getSettingsHelpKeyGeneratorClassName() {
        return fSettingsHelpKeyGeneratorClass;
    }

    /**
     * The code that opens this target's projects in place of the project window. A target read
     * from a plugin has none, so its projects open in the window of its client.
     */
    public ParameterRunnable<ProjectGUI.OpenRequest> getOpener() {
        return null;
    }

    /**
     * The description of this target's project files in file views. A target read from a plugin
     * has none, so its name is used.
     */
    public Converter<FileSystemEntry, String> getFileDescriptorOverride() {
        return null;
    }

    /**
     * Whether this target's projects are saved only on request. Projects of a target read from a
     * plugin are saved automatically.
     */
    public boolean isAutoSaveDisabled() {
        return false;
    }


    /**
     * Returns the display name of this target.
     * 
     * @return The name of this target.
     */
    @Override
    public String toString() {
        return getName();
    }
}
