/*
 * Each constant of this enum describes one kind of project parameter value: how its settings
 * widget is built, what its default value is, how the value is written to and read from project
 * XML, and how two values are compared. createWidget prefers a custom widget class named by the
 * param and loaded by reflection; otherwise it calls the constant's own createDefaultWidget. The
 * base serialize writes the value as text, and the base deserialize reads trimmed text and rejects
 * missing text. Constants that hold numbers, lists, files or maps parse on top of that text or
 * replace both methods. DIR, OUT_DIR and DIR_LIST hand their XML handling to FILE and FILE_LIST,
 * and two private wrappers let File-valued widgets serve String-valued params.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.WarningState;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;
import com.mathworks.project.impl.settingsui.BooleanWidget;
import com.mathworks.project.impl.settingsui.DecimalToStringAdapter;
import com.mathworks.project.impl.settingsui.DirListWidget;
import com.mathworks.project.impl.settingsui.DirWidget;
import com.mathworks.project.impl.settingsui.EnumWidget;
import com.mathworks.project.impl.settingsui.EnumWidgetStyle;
import com.mathworks.project.impl.settingsui.FileListWidget;
import com.mathworks.project.impl.settingsui.FileOrDirWidget;
import com.mathworks.project.impl.settingsui.IntWidget;
import com.mathworks.project.impl.settingsui.ParamUtils;
import com.mathworks.project.impl.settingsui.StringListWidget;
import com.mathworks.project.impl.settingsui.StringWidget;
import com.mathworks.project.impl.settingsui.StringWidgetStyle;
import com.mathworks.project.impl.settingsui.VersionWidget;
import com.mathworks.project.impl.settingsui.WarningsWidget;
import com.mathworks.project.impl.settingsui.WatermarkedStringWidget;
import com.mathworks.project.impl.settingsui.validation.BasicTextValidator;
import com.mathworks.project.impl.settingsui.validation.NumericRule;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.ChangeListener;

/**
 * Constant bodies override the protected hooks declared below. A constant that overrides only
 * createDefaultWidget keeps the base text serialization, the null default and the equals-based
 * comparison.
 */
public enum ParamType
{
    BOOLEAN
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            return new BooleanWidget(param, project, isProduct);
        }

        @Override
        protected Boolean getDefaultValue(Param param)
        {
            return Boolean.FALSE;
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in) throws InvalidParameterValueException {
            // The base deserialize has already trimmed the text, so " true " passes here.
            String value = (String) super.deserialize(project, param, in);
            // Only the exact lowercase strings true and false are accepted; "TRUE" or "yes" raise
            // InvalidParameterValueException instead of quietly becoming false, as Boolean.valueOf
            // alone would make them.
            if (value.equals("true") || value.equals("false")) {
                return Boolean.valueOf(value);
            } else {
                throw new InvalidParameterValueException(param.getKey(), in);
            }
        }
    },

    INT
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            // The bounds come from the param's settings through ParamUtils and go straight to
            // IntWidget; deserialize does not check them.
            int min = ParamUtils.getIntParamMin(param);
            int max = ParamUtils.getIntParamMax(param);
            return new IntWidget(param, project, min, max);
        }

        @Override
        protected Integer getDefaultValue(Param param)
        {
            return 0;
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in) throws InvalidParameterValueException {
            final String str = (String) super.deserialize(project, param, in);
            try {
                // Any parse failure, such as "12a" or a number beyond the int range, becomes
                // InvalidParameterValueException.
                return new Integer(str);
            } catch (Exception x) {
                throw new InvalidParameterValueException(param.getKey(), in);
            }
        }
    },

    DECIMAL
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            // Decimal values are edited as text in a one-line StringWidget. A NumericRule uses the
            // param's int min and max to check the text, and DecimalToStringAdapter presents the
            // text widget as a decimal-valued widget.
            final int min = ParamUtils.getIntParamMin(param);
            final int max = ParamUtils.getIntParamMax(param);

            final int lines = 1;
            final int columns = ParamUtils.getStringParamColumns(param);

            final StringWidget stringWidget = new StringWidget(param.getKey(), param.getDescription(),
                                                               lines, columns, false, true, param, project);

            // The validator attaches itself to the text field
            new BasicTextValidator(stringWidget.getField(),
                new NumericRule(min, max, true, null));

            return new DecimalToStringAdapter(stringWidget);
        }

        @Override
        protected BigDecimal getDefaultValue(Param param)
        {
            return BigDecimal.ZERO;
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in) throws InvalidParameterValueException {
            final String str = (String) super.deserialize(project, param, in);
            try {
                // BigDecimal keeps the exact scale of the text, so "1.50" is read as 1.50 and not
                // as 1.5; malformed text becomes InvalidParameterValueException.
                return new BigDecimal(str);
            } catch (Exception x) {
                throw new InvalidParameterValueException(param.getKey(), in);
            }
        }
    },

    STRING
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            int lines = ParamUtils.getStringParamLines(param);
            int columns = ParamUtils.getStringParamColumns(param);
            // A param configured as always disabled gets a plain read-only StringWidget even when
            // a file or directory selector style is set; only enabled params can be shown as a
            // selector.
            final boolean enabledFlag = ! Configuration.isAlwaysDisabled(param);

            if (enabledFlag) {
                final StringWidgetStyle style = ParamUtils.getStringWidgetStyle(param);
                if (style == StringWidgetStyle.FILE_SELECTOR) {
                    // The selector holds a File, so StringWidgetWrapper converts it to and from
                    // the String this type stores.
                    return new StringWidgetWrapper(new FileOrDirWidget(param, project, param.getFileFilters()));
                }
                else if (style == StringWidgetStyle.DIR_SELECTOR) {
                    return new StringWidgetWrapper(new FileOrDirWidget(param, project, true));
                }
            }

            return new StringWidget(param.getKey(), param.getDescription(), lines, columns, !enabledFlag, isProduct, param, project);
        }

        @Override
        protected String getDefaultValue(Param param)
        {
            // With no default the value is null, not an empty string.
            return null;
        }
    },

    WATERMARK_STRING
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            final int lines = ParamUtils.getStringParamLines(param);
            final int columns = ParamUtils.getStringParamColumns(param);
            // Same choice as STRING: a read-only param skips the selector styles and falls through
            // to a WatermarkedStringWidget.
            final boolean readOnly = Configuration.isAlwaysDisabled(param);

            if (!readOnly) {
                final StringWidgetStyle style = ParamUtils.getStringWidgetStyle(param);
                if (style == StringWidgetStyle.FILE_SELECTOR) {
                    return new StringWidgetWrapper(new FileOrDirWidget(param, project, param.getFileFilters()));
                }
                else if (style == StringWidgetStyle.DIR_SELECTOR) {
                    return new StringWidgetWrapper(new FileOrDirWidget(param, project, true));
                }
            }

            return new WatermarkedStringWidget(param.getKey(), param.getDescription(), lines, columns, readOnly, isProduct, param, project);
        }

        @Override
        protected String getDefaultValue(Param param)
        {
            return null;
        }
    },

    STRING_LIST
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            // The file and directory list widgets hold List<File>, so StringListWidgetWrapper
            // adapts them to the List<String> this type stores; other styles edit the strings
            // directly.
            final StringWidgetStyle style = ParamUtils.getStringWidgetStyle(param);
            if (style == StringWidgetStyle.FILE_SELECTOR) {
                return new StringListWidgetWrapper(new FileListWidget(param, project));
            }
            else if (style == StringWidgetStyle.DIR_SELECTOR) {
                return new StringListWidgetWrapper(new DirListWidget(param, project));
            }
            else {
                return new StringListWidget(param, project);
            }
        }

        @Override
        protected List<String> getDefaultValue(Param param)
        {
            // A new empty list is made on each call, so callers never share a default list.
            return new ArrayList<String>(0);
        }

        @Override
        protected void serialize(Project project, Param param, Object data, XmlWriter out,
                                 boolean useAliases)
        {
            // Each element of the collection becomes its own item element, in iteration order.
            out.writeText("item", ((Collection<?>)data).toArray());
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in)
            throws InvalidParameterValueException
        {
            // Unlike the base deserialize, items are not trimmed. Arrays.asList returns a
            // fixed-size list, so items cannot be added to or removed from the result.
            return Arrays.asList(in.readTextList("item"));
        }
    },

    ENUM
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            final EnumWidgetStyle style = ParamUtils.getEnumWidgetStyle(param);
            return new EnumWidget(style, param, isProduct, project);
        }

        @Override
        protected Object getDefaultValue(Param param)
        {
            // The first key of the options map is the default, so the option order decides it;
            // with no options the default is null.
            return param.getOptions().isEmpty() ? null : (param.getOptions().keySet().iterator().next());
        }

        @Override
        protected Object deserialize(final Project project, final Param param, final XmlReader in)
            throws InvalidParameterValueException
        {
            final String value = (String)super.deserialize(project, param, in);

            // For dynamic enums, accept any text:
            if (param.getOptionExpression() != null)
                return value;

            // For static enums, make sure the key corresponds to a known value:
            for (Map.Entry<String,String> entry : param.getOptions().entrySet()) {
                if (entry.getKey().equals(value))
                    return entry.getKey();
            }

            // A key that is unknown, including one that differs only in case, is rejected rather
            // than replaced by the default.
            throw new InvalidParameterValueException(param.getKey(), in);
        }
    },

    FILE
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            // The file selector is built with the param's file filters.
            return new FileOrDirWidget(param, project, param.getFileFilters());
        }

        @Override
        protected void serialize(Project project, Param param, Object data, XmlWriter out, boolean useAliases)
        {
            // When useAliases is set, the context carries USE_FILE_ALIASES into
            // fileToRelativeLocation; in both cases the location is computed from the project file
            // and the File value.
            final XmlGenerationContext ctx;
            if (useAliases) {
                ctx = new XmlGenerationContext(XmlGenerationFlag.USE_FILE_ALIASES);
            } else {
                ctx = new XmlGenerationContext();
            }
            out.writeText(ProjectManager.fileToRelativeLocation(project.getFile(), (File)data, ctx));
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in)
            throws InvalidParameterValueException
        {
            String location = (String)super.deserialize(project, param, in);
            // Turns the trimmed location back into a File against the project file, the reverse of
            // serialize.
            return ProjectManager.relativeLocationToFile(project.getFile(), location);
        }
    },

    FILE_LIST
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            return new FileListWidget(param, project);
        }

        @Override
        protected Object getDefaultValue(Param param)
        {
            return new ArrayList<File>(0);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void serialize(Project project, Param param, Object data, XmlWriter out,
                                 boolean useAliases)
        {
            // Each file becomes its own file element. A new generation context with the same
            // aliasing choice is built for each file.
            for (File file: (List<File>) data) {
                final XmlGenerationContext ctx;
                if (useAliases) {
                    ctx = new XmlGenerationContext(XmlGenerationFlag.USE_FILE_ALIASES);
                } else {
                    ctx = new XmlGenerationContext();
                }
                out.createElement("file").writeText(
                    ProjectManager.fileToRelativeLocation(project.getFile(), file, ctx));
            }
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in)
            throws InvalidParameterValueException
        {
            List<File> list = new ArrayList<File>();
            // Locations are read in document order without trimming; with no file elements the
            // result is an empty list.
            for (String val: in.readTextList("file")) {
                list.add(ProjectManager.relativeLocationToFile(project.getFile(), val));
            }
            return list;
        }
    },

    DIR
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            // The same FileOrDirWidget that STRING uses for its directory selector style.
            return new FileOrDirWidget(param, project, true);
        }

        @Override
        protected void serialize(Project project, Param param, Object data, XmlWriter out, boolean useAliases)
        {
            // Directory values are File objects as well, so FILE's encoding is reused and DIR
            // values look the same as FILE values in XML.
            FILE.serialize(project, param, data, out, useAliases);
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in)
            throws InvalidParameterValueException
        {
            return FILE.deserialize(project, param, in);
        }
    },

    OUT_DIR
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            // Only OUT_DIR uses DirWidget; its XML matches FILE's.
            return new DirWidget(param, project, true);
        }

        @Override
        protected void serialize(Project project, Param param, Object data, XmlWriter out, boolean useAliases)
        {
            FILE.serialize(project, param, data, out, useAliases);
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in)
            throws InvalidParameterValueException
        {
            return FILE.deserialize(project, param, in);
        }
    },

    DIR_LIST
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            return new DirListWidget(param, project);
        }

        @Override
        protected Object getDefaultValue(Param param)
        {
            // Reuses FILE_LIST's default, a new empty list on each call.
            return FILE_LIST.getDefaultValue(param);
        }

        @Override
        protected void serialize(Project project, Param param, Object data, XmlWriter out, boolean useAliases)
        {
            // A directory list is stored exactly like a file list: one file element per entry.
            FILE_LIST.serialize(project, param, data, out, useAliases);
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in)
            throws InvalidParameterValueException
        {
            return FILE_LIST.deserialize(project, param, in);
        }
    },

    WARNINGS
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct)
        {
            // The description comes from the desc infrastructure attribute, resolved through the
            // param's resource provider when present; otherwise null is passed to the widget.
            String desc = (String)param.getInfrastructureAttributes().get("desc");
            if (desc != null) {
                desc = param.getResourceProvider().getResource(desc);
            }

            @SuppressWarnings("unchecked")
            final Map<String,WarningState> valueMap = (Map<String,WarningState>)param.evaluateDefault(project);

            return new WarningsWidget(param.getKey(), desc, param.getOptions(), valueMap);
        }

        @Override
        protected Object getDefaultValue(Param param)
        {
            // A LinkedHashMap keeps the options' order, and every option starts ON; deserialize
            // builds on this map.
            final Map<String,WarningState> map = new LinkedHashMap<String,WarningState>();
            for (String key: param.getOptions().keySet()) {
                map.put(key, WarningState.ON);
            }
            return map;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void serialize(Project project, Param param, Object data, XmlWriter out,
                                 boolean useAliases)
        {
            for (Map.Entry<String,WarningState> entry : ((Map<String,WarningState>)data).entrySet()) {
                // Each entry becomes an element named after the warning key, holding the
                // lowercased toString of its state.
                out.createElement(entry.getKey()).writeText(entry.getValue().toString().toLowerCase(Locale.ENGLISH));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Object deserialize(Project project, Param param, XmlReader in)
            throws InvalidParameterValueException
        {
            // Starts from the all-ON default, so options missing from the XML stay ON, then walks
            // the child elements in order.
            final Map<String,WarningState> valueMap = (Map<String,WarningState>) getDefaultValue(param);
            XmlReader children = in.getChild();
            while (children.isPresent()) {
                final String key = children.getCurrentElementName();
                final String text = children.readText().trim();
                // A child whose name is not an option key rejects the whole value instead of being
                // skipped.
                if (key == null || !param.getOptions().containsKey(key)) {
                    throw new InvalidParameterValueException(param.getKey(), in);
                }

                try {
                    // Empty text means ON. Other text is uppercased with an English locale, which
                    // avoids locale-specific case rules, and must name a WarningState constant, so
                    // "on" reads as ON; unknown text raises InvalidParameterValueException.
                    WarningState state = WarningState.ON;
                    if (text.trim().length() > 0)
                        state = WarningState.valueOf(text.toUpperCase(Locale.ENGLISH));
                    valueMap.put(key, state);
                } catch (Exception e) {
                    throw new InvalidParameterValueException(param.getKey(), in);
                }
                children = children.next();
            }
            return valueMap;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean isEqual(Object data1, Object data2)
        {
            assert data1 instanceof Map;
            assert data2 instanceof Map;
            // Both maps are copied into TreeMaps and compared with equals, so maps with the same
            // keys and states are equal whatever their insertion order.
            return new TreeMap<String,WarningState>((Map<String,WarningState>)data1) .equals(
                   new TreeMap<String,WarningState>((Map<String,WarningState>)data2));
        }
    },

    VERSION
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            return new VersionWidget(param.getKey(), param.getDescription());
        }

        @Override
        protected Object getDefaultValue(Param param)
        {
            return "1.0";
        }

        @Override
        protected Object deserialize(Project project, Param param, XmlReader in)
            throws InvalidParameterValueException
        {
            final String version = (String)super.deserialize(project, param, in);

            // The text must hold exactly one dot, and not at the start: indexOf and lastIndexOf
            // must agree and be above zero. So "1.2.3", ".5" and "12" (where both give -1) are
            // rejected.
            int major = version.indexOf('.');
            if (major != version.lastIndexOf('.') || major <= 0) {
                throw new InvalidParameterValueException(param.getKey(), in);
            }

            final int minor = major + 1;
            try {
                // Both parts are parsed as ints and joined again, which normalizes the text:
                // "01.05" becomes "1.5". An empty or non-numeric part, as in "1.", raises the
                // exception.
                major = Integer.parseInt(version.substring(0, major));
                final String minorString = version.substring(minor);
                final int minorNumber = Integer.parseInt(minorString);
                return major + "." + minorNumber;
            }
            catch (Exception ex) {
                throw new InvalidParameterValueException(param.getKey(), in);
            }
        }
    },

    CUSTOM
    {
        @Override
        protected ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct) {
            // createWidget reaches this only when the param names no custom widget class, so such
            // a CUSTOM param cannot be shown.
            throw new IllegalStateException("A param of type 'custom' must have a custom widget class.");
        }

        @Override
        public boolean isEqual(final Object data1, final Object data2)
        {
            assert data1 instanceof XmlReader;
            assert data2 instanceof XmlReader;
            // CUSTOM values are XmlReader views of stored XML and are compared by their XML text.
            return ((XmlReader)data1).getXML().equals(((XmlReader)data2).getXML());
        }

        @Override
        protected void serialize(final Project project, final Param param, final Object data,
                                 final XmlWriter out, final boolean useAliases)
        {
            // A null value is written as empty text; otherwise the held XML is copied out as raw
            // XML, not as escaped text.
            if (data == null) {
                out.writeText("");
            } else {
                out.writeXML(((XmlReader)data).getXML());
            }
        }

        @Override
        protected Object deserialize(final Project project, final Param param, final XmlReader in)
        {
            // The value is the reader at the first child of the param's element, kept unparsed;
            // unlike the other types this reader throws no InvalidParameterValueException.
            return in.getChild();
        }
    };

    /**
     * A custom widget class name on the param wins over the constant's own widget for every
     * constant; isProduct is used only on the default path.
     */
    public ParamWidget<?> createWidget(Param param, Project project, boolean isProduct) {
        if (param.getCustomWidgetClassName() != null) {
            return createCustomWidget(param, project);
        } else {
            return createDefaultWidget(param, project, isProduct);
        }
    }
    protected abstract ParamWidget<?> createDefaultWidget(Param param, Project project, boolean isProduct);


    /**
     * Base default for the constants that do not override it, namely FILE, DIR, OUT_DIR and
     * CUSTOM, which therefore default to null.
     */
    protected Object getDefaultValue(Param param) {
        return null;
    }

    /**
     * True only for BOOLEAN and ENUM. The default branch throws if a constant is added without a
     * case here.
     */
    public boolean isFinite() {
        switch (this) {
            case BOOLEAN: return true;
            case INT: return false;
            case DECIMAL: return false;
            case STRING: return false;
            case WATERMARK_STRING: return false;
            case STRING_LIST: return false;
            case ENUM: return true;
            case FILE: return false;
            case FILE_LIST: return false;
            case DIR: return false;
            case OUT_DIR: return false;
            case DIR_LIST: return false;
            case WARNINGS: return false;
            case VERSION: return false;
            case CUSTOM: return false;

            default: throw new IllegalStateException("Type not accounted for: " + this);
        }
    }

    /**
     * False for STRING_LIST, FILE_LIST, DIR_LIST, OUT_DIR, WARNINGS and CUSTOM, true for the rest;
     * like isFinite, an unlisted constant throws.
     */
    public boolean isSimple() {
        switch (this) {
            case BOOLEAN: return true;
            case INT: return true;
            case DECIMAL: return true;
            case STRING: return true;
            case WATERMARK_STRING: return true;
            case STRING_LIST: return false;
            case ENUM: return true;
            case FILE: return true;
            case FILE_LIST: return false;
            case DIR: return true;
            case OUT_DIR: return false;
            case DIR_LIST: return false;
            case WARNINGS: return false;
            case VERSION: return true;
            case CUSTOM: return false;

            default: throw new IllegalStateException("Type not accounted for: " + this);
        }
    }

    protected void serialize(final Project project, final Param param, final Object data,
                             final XmlWriter out, final boolean useAliases)
    {
        // Used as-is by BOOLEAN, INT, DECIMAL, STRING, WATERMARK_STRING, ENUM and VERSION, which
        // depend on how writeText renders the object.
        out.writeText(data);
    }

    protected Object deserialize(final Project project, final Param param, final XmlReader in)
        throws InvalidParameterValueException
    {
        // Shared text reader: missing text is an error and surrounding whitespace is trimmed.
        // Several constants call it through super and then parse the result.
        final String value = in.readText();
        if (value == null)
            throw new InvalidParameterValueException(param.getKey(), in);
        return value.trim();
    }

    public boolean isEqual(Object data1, Object data2)
    {
        // Two nulls are equal, and one null against a value is not; otherwise equals decides.
        // WARNINGS and CUSTOM override this.
        return (data1 == null && data2 == null) || (data1 != null && data2 != null && data1.equals(data2));
    }

    private static ParamWidget<?> createCustomWidget(Param param, Project project) {
        try {
            // Loads the class named by the param and builds an instance reflectively; any
            // class-loading or creation failure becomes an IllegalArgumentException that names the
            // class.
            final Class<?> cls = Class.forName(param.getCustomWidgetClassName());

            Object o;
            try {
                // Try "new <classname>(Param, Project)"
                final Constructor<?> ctor = cls.getConstructor(new Class[] {Param.class, Project.class});
                o = ctor.newInstance(param, project);
            } catch (final Exception x) {
                // Try "new <classname>()"
                o = cls.newInstance();
            }

            // A class that loads but does not implement ParamWidget is rejected as well.
            if (!(o instanceof ParamWidget)) {
                throw new IllegalArgumentException("Custom widget class does not implement ParamWidget: " + param.getCustomWidgetClassName());
            }
            else {
                return (ParamWidget<?>)o;
            }
        } catch (ClassNotFoundException e) {
            // Each reflection failure is rethrown with the class name and the original exception
            // as its cause.
            throw new IllegalArgumentException("Custom widget class does not exist: " + param.getCustomWidgetClassName(), e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Custom widget class could not be instantiated: " + param.getCustomWidgetClassName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Custom widget class could not be accessed: " + param.getCustomWidgetClassName(), e);
        }
    }

    /**
     * Passes enabling, label requirements, change listeners, validation messages, the Swing
     * component and disposal on to the wrapped widget; subclasses supply getData and setData to
     * convert values between WrappedType and ExposedType.
     */
    protected static abstract class WidgetWrapper<WrappedType,ExposedType> implements ParamWidget<ExposedType> {

        protected final ParamWidget<WrappedType> fRealWidget;

        WidgetWrapper(final ParamWidget<WrappedType> widget) {
            fRealWidget = widget;
        }

        public void setEnabled(boolean enabled)
        {
            fRealWidget.setEnabled(enabled);
        }

        public boolean isExternalLabelRequired()
        {
            return fRealWidget.isExternalLabelRequired();
        }

        public void addChangeListener(ChangeListener l)
        {
            fRealWidget.addChangeListener(l);
        }

        public void removeChangeListener(ChangeListener l)
        {
            fRealWidget.removeChangeListener(l);
        }

        public boolean showValidationMessage(ValidationMessage msg)
        {
            return fRealWidget.showValidationMessage(msg);
        }

        public void clearValidationMessage()
        {
            fRealWidget.clearValidationMessage();
        }

        public Component getComponent()
        {
            return fRealWidget.getComponent();
        }

        public void dispose()
        {
            fRealWidget.dispose();
        }
    }

    /**
     * Presents a File-valued widget as String-valued: null passes through in both directions, and
     * the path is converted with File.toString and new File.
     */
    private static class StringWidgetWrapper extends WidgetWrapper<File,String>
    {
        StringWidgetWrapper(final ParamWidget<File> w) {
            super(w);
        }

        public String getData()
        {
            final File file = fRealWidget.getData();
            return (file == null) ? null : file.toString();
        }

        public void setData(final String data)
        {
            fRealWidget.setData((data == null) ? null : new File(data));
        }
    }

    /**
     * Converts element by element, keeping order; each getData builds a new list, so changes to
     * the returned list do not reach the wrapped widget.
     */
    private static class StringListWidgetWrapper extends WidgetWrapper<List<File>,List<String>>
    {
        StringListWidgetWrapper(final ParamWidget<List<File>> w) {
            super(w);
        }

        public List<String> getData()
        {
            List<String> result = new ArrayList<String>();
            for (File file: fRealWidget.getData()) {
                result.add(file.toString());
            }
            return result;
        }

        public void setData(final List<String> data)
        {
            List<File> files = new ArrayList<File>();
            for (String str: data) {
                files.add(new File(str));
            }
            fRealWidget.setData(files);
        }
    }
}
