/*
 * Holds the definition of one project configuration setting in final fields: its type, labels,
 * help link, static or computed options, file filters, default and the visible, enabled and syntax
 * conditions. It also works out the setting's value for a project. evaluate returns the value
 * saved in the project's configuration when there is one; otherwise evaluateDefault either runs
 * the XSL default attribute and lets the ParamType deserialize the result, or takes the
 * ParamType's own default. Collections are copied on construction, and all of them except the
 * dependent keys are copied again by their getters.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.settingsui.validation.ValidationRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Representation of a single project configuration setting.
 * 
 */
public final class Param {
    private final ResourceStringProvider fResourceProvider;
    private final String fKey, fName, fDescription, fDetailedDescriptionHtml, fInstanceKey, fInstanceName,
            fMoreInfoLinkText, fMoreInfoLinkCallback;
    /**
     * Visibility condition for the more-info link; stripMoreInfoCallback sets it and the link text
     * and callback to null.
     */
    private final DynamicTargetAttribute fMoreInfoLinkVisible;
    private final ParamType fType;
    private final boolean fExcludeFromChecksum;
    private final boolean fLoadOptionsOnDemand;
    /**
     * Computes options at run time; fOptions holds the static list given at construction.
     */
    private final EnumOptionExpression fOptionExpression;
    private final MatlabExpression fDefaultValueExpression;
    private final boolean fShouldSaveUnsetValue;
    /**
     * XSL attribute that yields the default; when it is null, evaluateDefault falls back to the
     * ParamType's default.
     */
    private final DynamicTargetAttribute fDefaultValue;
    private final DynamicTargetAttribute fVisible;
    private final DynamicTargetAttribute fEnabled;
    private final DynamicTargetAttribute fSyntax;
    private final Map<String, String> fOptions;
    private final List<FileSetFilter> fFileFilters;
    private final String fCustomWidgetClass;
    private final ValidationRule fValidationRule;
    private final boolean fExperimental;
    private final Map<String, String> fExtraAttributes;
    private final Map<String, String> fInfrastructureAttributes;
    /**
     * Copied into HashSets, so the iteration order of these keys is unspecified.
     */
    private final Set<String> fProfileKeys, fDependentKeys;

    public Param(
            ParamType type, ResourceStringProvider resourceProvider,
            String key, String name,
            String description,
            String detailedDescriptionHtml,
            String moreInfoLinkText, String moreInfoLinkCallback,
            DynamicTargetAttribute moreInfoLinkVisible,
            boolean isExcludedFromChecksum,
            boolean loadOptionsOnDemand,
            String instanceKey,
            String instanceName,
            EnumOptionExpression optionExpression,
            MatlabExpression defaultValueExpression,
            DynamicTargetAttribute defaultValue,
            Map<String, String> options,
            List<FileSetFilter> fileFilters,
            String customWidgetClassName,
            boolean shouldSaveUnsetValue,
            DynamicTargetAttribute visible,
            DynamicTargetAttribute enabled,
            DynamicTargetAttribute syntax,
            ValidationRule validationRule,
            boolean isExperimental,
            Set<String> profileKeys,
            Map<String, String> infrastructureAttributes,
            Map<String, String> extraAttributes,
            Set<String> dependentKeys) {
        fResourceProvider = resourceProvider;
        fKey = key;
        fName = name;
        fDescription = description;
        fDetailedDescriptionHtml = detailedDescriptionHtml;
        fMoreInfoLinkText = moreInfoLinkText;
        fMoreInfoLinkCallback = moreInfoLinkCallback;
        fMoreInfoLinkVisible = moreInfoLinkVisible;
        fExcludeFromChecksum = isExcludedFromChecksum;
        fLoadOptionsOnDemand = loadOptionsOnDemand;
        fInstanceKey = instanceKey;
        fInstanceName = instanceName;
        fDefaultValueExpression = defaultValueExpression;
        fOptionExpression = optionExpression;
        fType = type;
        // A null file-filter list or option map becomes an empty one; both are copied, so later
        // changes by the caller don't reach this Param.
        fFileFilters = (fileFilters == null) ?
                new ArrayList<FileSetFilter>(0) :
                new ArrayList<FileSetFilter>(fileFilters);
        fOptions = (options == null) ? 
            new LinkedHashMap<String, String>() : 
            new LinkedHashMap<String, String>(options);
        fDefaultValue = defaultValue;
        fCustomWidgetClass = customWidgetClassName;
        fVisible = visible;
        fShouldSaveUnsetValue = shouldSaveUnsetValue;
        fEnabled = enabled;
        fSyntax = syntax;
        fValidationRule = validationRule;
        fExperimental = isExperimental;
        // Unlike the filters and options, these four collections are copied without a null check,
        // so each must be non-null or the copy constructor throws NullPointerException; TreeMap
        // also sorts the attributes by key.
        fExtraAttributes = new TreeMap<String, String>(extraAttributes);
        fInfrastructureAttributes = new TreeMap<String, String>(infrastructureAttributes);
        fProfileKeys = new HashSet<String>(profileKeys);
        fDependentKeys = new HashSet<String>(dependentKeys);
    }
    
    public ResourceStringProvider getResourceProvider() {
        return fResourceProvider;
    }
    
    public DynamicTargetAttribute getDefaultValueAttribute() {
        return fDefaultValue;
    }
    
    public Set<String> getProfileKeys() {
        // Returns a copy, as do the list and map getters below.
        return new HashSet<String>(fProfileKeys);
    }
    
    public boolean isExperimental() {
        return fExperimental;
    }
    
    public String getInstanceKey() {
        return fInstanceKey;
    }
    
    public String getInstanceName() {
        return fInstanceName;
    }
    
    public String getCustomWidgetClassName() {
        return fCustomWidgetClass; // maybe null
    }
    
    public ParamType getType() {
        return fType;
    }
    
    public EnumOptionExpression getOptionExpression() {
        return fOptionExpression;
    }
    
    public MatlabExpression getDefaultValueExpression() {
    	return fDefaultValueExpression;
    }
    
    public DynamicTargetAttribute getVisibleAttribute() {
        return fVisible;
    }
    
    public DynamicTargetAttribute getEnabledAttribute() {
        return fEnabled;
    }
    
    public DynamicTargetAttribute getSyntax() {
        return fSyntax;
    }
    
    public ValidationRule getValidationRule() {
        return fValidationRule;
    }
    
    public boolean shouldSaveUnsetValue() {
    	return fShouldSaveUnsetValue;
    }
    
    public boolean shouldLoadOptionsOnDemand() {
    	return fLoadOptionsOnDemand;
    }
    
    public String getKey() {
        return fKey;
    }
    
    public String getName() {
        return fName;
    }
    
    public String getDescription() {
        return fDescription;
    }
    
    public String getDetailedDescriptionHtml() {
        return fDetailedDescriptionHtml;
    }
    
    public String getMoreInfoLinkText() {
        return fMoreInfoLinkText;
    }
    
    public String getMoreInfoLinkCallback() {
        return fMoreInfoLinkCallback;
    }
    
    public DynamicTargetAttribute getMoreInfoLinkVisible() {
        return fMoreInfoLinkVisible;
    }
    
    public boolean isExcludedFromChecksum() {
        return fExcludeFromChecksum;
    }
    
    public List<FileSetFilter> getFileFilters() {
        return new ArrayList<FileSetFilter>(fFileFilters);
    }
    
    public Map<String, String> getExtraAttributes() {
        return new TreeMap<String, String>(fExtraAttributes);
    }
    
    public Map<String, String> getInfrastructureAttributes() {
        return new TreeMap<String, String>(fInfrastructureAttributes);
    }
    
    /**
     * The return type is LinkedHashMap, so callers get the options in their declared order.
     */
    public LinkedHashMap<String, String> getOptions() {
        return new LinkedHashMap<String, String>(fOptions);
    }
    
    /**
     * Look up the parameter's value within the given project. If no override exists, the
     * default specified in the target will be evaluated and returned.
     *
     */
    public Object evaluate(final Project proj) {
    	// Uses a fresh XmlGenerationContext when the caller supplies none.
    	return evaluate(proj, new XmlGenerationContext());
    }
    
    /**
     * Look up the parameter's value within the given project. If no override exists, the
     * default specified in the target will be evaluated and returned.
     *
     */
    public Object evaluate(final Project proj, XmlGenerationContext context) {
        // Use the project's saved value if one exists.
        Object overrideValue = proj.getConfiguration().getSetParameterValue(fKey);
        // Any non-null saved value wins; only an absent value falls through to the target's
        // default.
        if(overrideValue != null) {
            return overrideValue;
        }
        
        return evaluateDefault(proj, context);
    }
    
    /**
     * Skips the saved value and always evaluates the default, with a fresh context.
     */
    public Object evaluateDefault(final Project proj) {
    	return evaluateDefault(proj, new XmlGenerationContext());
    }
    
    /**
     * Evaluate the default value specified in the given target.
     * 
     */
    public Object evaluateDefault(final Project proj, XmlGenerationContext context) {
        if(fDefaultValue != null) {
            XmlReader result = null;
            try {
                // The project XML is built with a context derived from the caller's and this
                // parameter's key, with build deliverables excluded, and it becomes the input to
                // the default XSL.
                String xmlForProject =
                        ProjectManager.configurationToXslInput(proj,
                                new XmlGenerationContext(context, fKey).withFlags(XmlGenerationFlag.EXCLUDE_BUILD_DELIVERABLES));
                result = fDefaultValue.evaluate(new XslInput(xmlForProject));
                // The ParamType turns the XSL result into the typed value, and signals a rejected
                // value with InvalidParameterValueException.
                return fType.deserialize(proj, this, result);
            }
            catch(InvalidParameterValueException e) {
                // Rethrown unchecked and carrying the offending XML, so an unacceptable target
                // default stops evaluation instead of producing a value.
                throw new IllegalStateException(
                		"The default parameter XSL for " + fKey
                		+ " generated the unacceptable result: " + result.getXML());
            }
        }
        else {
            // With no XSL default, the ParamType supplies the value for this parameter.
            return fType.getDefaultValue(this);
        }
    }
    
    public String toString() {
        return fName;
    }
    
    public Set<String> getDependentKeys() {
    	// Returns the held set itself rather than a copy, so changes made through it are seen by
    	// this Param; copies made by stripMoreInfoCallback get their own set.
    	return fDependentKeys;
    }
    
    /*
     * Return a copy of this parameter without the more info link text, callback and visibility.
     */
    public Param stripMoreInfoCallback() {
    	// Every other field is passed through unchanged; the constructor copies the collections
    	// again, so the new Param shares none of them with this one but does share the expression,
    	// attribute and rule objects.
    	return new Param(
                this.fType,
                this.fResourceProvider,
                this.fKey,
                this.fName,
                this.fDescription,
                this.fDetailedDescriptionHtml,
                null,
                null,
                null,
                this.fExcludeFromChecksum,
                this.fLoadOptionsOnDemand,
                this.fInstanceKey,
                this.fInstanceName,
                this.fOptionExpression,
                this.fDefaultValueExpression,
                this.fDefaultValue,
                this.fOptions,
                this.fFileFilters,
                this.fCustomWidgetClass,
                this.fShouldSaveUnsetValue,
                this.fVisible,
                this.fEnabled,
                this.fSyntax,
                this.fValidationRule,
                this.fExperimental,
                this.fProfileKeys,
                this.fInfrastructureAttributes,
                this.fExtraAttributes,
                this.fDependentKeys);
    }
}
