package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlWriter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * A variable's value is its explicit value when one is set. Otherwise it is a default computed by
 * a generator from the variables it depends on. Defaults are generated all at once on first need,
 * and dependents are regenerated when a variable changes.
 */
public final class DefaultVariableGraph implements VariableGraph { 
    private final Map<String,Generator> fDefaultGenerators = new HashMap<String,Generator>(100);
    private final Map<String,XmlSerializer> fSerializers = new HashMap<String,XmlSerializer>(100);

    private final Map<String,Object> fDefaultValues = new HashMap<String,Object>(100);
    /**
     * Holds each variable's default from before its last regeneration. setDefaultValue uses it as
     * the old value in its change event.
     */
    private final Map<String,Object> fPriorDefaults;
    private final Map<String,Object> fExplicitValues = new HashMap<String,Object>(100);
    private final Map<String,String> fXml = new HashMap<String,String>();
    /**
     * Maps a variable to the variables it depends on directly. Dependents are found by scanning
     * every entry.
     */
    private final Map<String,Set<String>> fDependencies = new HashMap<String,Set<String>>(100);

    /**
     * Counts the changes per variable. The count is part of the view signature, so a change leads
     * to a fresh view.
     */
    private final Map<String,Integer> fSetCounts = new HashMap<String,Integer>();
    private final Map<String,String> fSignatures = new HashMap<String,String>();

    private final PropertyChangeSupport fPropertySupport = new PropertyChangeSupport(this);
    /**
     * Views are cached by signature, and fSignatures caches the signature per variable. Both are
     * dropped when a variable they depend on changes.
     */
    private final Map<String,VariableGraph> fViews = new HashMap<String,VariableGraph>();
    private final Set<String> fVariablesWithPendingAsyncLoads = new HashSet<String>();
    
    /**
     * Variables that have an async load associated with them at ANY time during the
     * life of this variable graph.
     */
    private final Set<String> fAsyncLoadedVariables = new HashSet<String>();

    private final Set<String> fLocked = new HashSet<String>();
    
    public DefaultVariableGraph() {
        fPriorDefaults = new HashMap<String, Object>(100);
    }

    /**
     * Constructs a new view to the graph with only those dependent variables in it.
     */
    private DefaultVariableGraph(final DefaultVariableGraph prototype, final String variable) {
        // A view copies only the XML, defaults and explicit values of the direct dependencies, as
        // they are at this moment. Generators, serializers and dependency links are not copied.
        this();
        for (String key : prototype.getDependenciesOf(variable)) {
            if (prototype.fXml.containsKey(key)) {
                fXml.put(key, prototype.fXml.get(key));
            }
            if (prototype.fDefaultValues.containsKey(key)) {
                fDefaultValues.put(key, prototype.fDefaultValues.get(key));
            }
            if (prototype.isExplicitlySet(key)) {
                fExplicitValues.put(key, prototype.fExplicitValues.get(key));
            }
        }
    }

    /**
     * Gets a cached view of the graph that holds only the dependencies of a
     * given variable.
     */
    private synchronized VariableGraph getView(final String variable) {
        final String signature = getSignature(variable);
        // Variables with the same signature share one view.
        VariableGraph graph = fViews.get(signature);
        if (graph == null) {
            graph = new DefaultVariableGraph(this,variable);
            fViews.put(signature,graph);
        }
        return graph;
    }

    /**
     * Generates a view signature for a given variable.
     */
    private synchronized String generateSignature(final String variable) {
        final StringBuilder builder = new StringBuilder();
        // Dependencies come from a TreeSet, so they appear in sorted order. With dependencies a
        // and b and a count of 2, the signature is "a:2,b:2,". A variable with no dependencies
        // gets "".
        for (String dependency : getDependenciesOf(variable)) {
            builder.append(dependency);
            builder.append(':');
            builder.append(fSetCounts.containsKey(variable) ? Integer.toString(fSetCounts.get(variable)) : "0");
            builder.append(',');
        }
        return builder.toString();
    }

    /**
     * Gets the current signature for a given variable; returns cached value if
     * possible.
     */
    private synchronized String getSignature(final String variable) {
        String signature = fSignatures.get(variable);
        if (signature == null) {
            signature = generateSignature(variable);
            fSignatures.put(variable,signature);
        }
        return signature;
    }

    /**
     * Updates the state of a given variable based on change.
     */
    private synchronized void updateState(final String variable) {
        // The first change stores 1.
        fSetCounts.put(variable, fSetCounts.containsKey(variable) ? fSetCounts.get(variable) + 1 : 1);
        fSignatures.put(variable,generateSignature(variable));
        // Every variable that depends on this one, directly or indirectly, loses its cached
        // signature and view. Its next getView then builds a fresh snapshot.
        for (String dependency : getAllAffectedVariables(variable)) {
            final String signature = fSignatures.get(dependency);
            if (signature != null) {
                fViews.remove(signature);
            }
            fSignatures.remove(dependency);
        }
    }

    /**
     * Answers whether this graph makes reference to a given variable.
     */
    public synchronized boolean hasVariable(final String variable) {
        return fExplicitValues.containsKey(variable) || fDefaultValues.containsKey(variable)
            || fDefaultGenerators.containsKey(variable) || fSerializers.containsKey(variable);
    }

    /**
     * Gets a collection of names of all variables in this graph.
     */
    public synchronized Set<String> getKeys() {
        final Set<String> set = new HashSet<String>();
        set.addAll(fExplicitValues.keySet());
        set.addAll(fDefaultValues.keySet());
        set.addAll(fDefaultGenerators.keySet());
        set.addAll(fSerializers.keySet());
        return set;
    }

    /**
     * Adds a property change listener to this graph.
     */
    public synchronized void addPropertyChangeListener(final PropertyChangeListener listener) {
        fPropertySupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a property change listener from this graph.
     */
    public synchronized void removePropertyChangeListener(final PropertyChangeListener listener) {
        fPropertySupport.removePropertyChangeListener(listener);
    }

    /**
     * Adds a generator for given variable.
     */
    public synchronized void setDefaultGenerator(final String variable, final Generator generator) {
        // Generators, serializers and dependencies must be configured before any default exists.
        // This is checked only when assertions are enabled.
        assert(fDefaultValues.isEmpty());
        fDefaultGenerators.put(variable,generator);
    }

    /**
     * Sets the XML serializer for a given variable.
     */
    public synchronized void setSerializer(final String variable, final XmlSerializer serializer) {
        assert(fDefaultValues.isEmpty());
        fSerializers.put(variable,serializer);
    }

    /**
     * Gets direct access to the serializer for a given variable.
     */
    public VariableGraph.XmlSerializer getSerializer(String variable) {
        return fSerializers.get(variable);
    }

    /**
     * Adds a dependency from a given variable to another.
     */
    public synchronized void addDependency(final String variable, final String dependency) {
        assert(fDefaultValues.isEmpty());
        Set<String> dependencies = fDependencies.get(variable);
        if (dependencies == null) {
            dependencies = new HashSet<String>();
            fDependencies.put(variable,dependencies);
        }
        dependencies.add(dependency);
    }

    /**
     * Returns whether a given variable is dependent upon another.
     */
    public synchronized boolean hasDependency(final String variable, final String dependency) {
        final Set<String> dependencies = fDependencies.get(variable);
        return dependencies != null && dependencies.contains(dependency);
    }

    /**
     * Gets a collection of the names of graph variables, on which a given 
     * variable is directly dependent.
     *
     * @param variable The variable name for which dependencies are requested.
     *
     * @return The dependencies.
     */
    public synchronized Set<String> getDependenciesOf(final String variable) {
        final Set<String> dependencies = fDependencies.get(variable);
        return dependencies == null ? new TreeSet<String>() : new TreeSet<String>(dependencies);
    }

    /**
     * Gets a collection of the names of graph variables that directly or
     * indirectly depend on a given variable.
     *
     * @param variable The variable name whose dependents are requested.
     * @return The dependent variables.
     */
    public synchronized Set<String> getAllAffectedVariables(final String variable) {
        final HashSet<String> result = new HashSet<String>();
        getAllAffectedVariables(result, variable);
        return result;
    }

    private synchronized void getAllAffectedVariables(final Set<String> result, final String variable) {
        // Every entry is scanned at each level, so a variable reachable by several routes is
        // visited again for each route.
        for (Map.Entry<String,Set<String>> entry : fDependencies.entrySet()) {
            if (entry.getValue().contains(variable)) {
                result.add(entry.getKey());
                getAllAffectedVariables(result, entry.getKey());
            }
        }
    }

    /**
     * Gets the stored Xml for a variable.
     */
    public synchronized String getXml(final String variable) {
        String xml = fXml.get(variable);
        // This path expects that no defaults exist yet, since generateDefaults() asserts that.
        if (xml == null && fSerializers.get(variable) != null && fDefaultValues.isEmpty()) {
            generateDefaults();
            xml = fXml.get(variable);
        }
        return xml;
    }

    /**
     * Gets the value of a given variable.
     */
    public Object getValue(final String variable) {
        return getValue(variable,true);
    }

    /**
     * Gets the value of a given variable.
     */
    private synchronized Object getValue(final String variable, final boolean fromDefaultGenerator) {
        // An explicit value wins even when it is null, because presence is tested with
        // containsKey.
        if (isExplicitlySet(variable)) {
            return fExplicitValues.get(variable);
        } else {
            return getDefaultValue(variable,fromDefaultGenerator);
        }
    }
    
    /**
     * Gets the explicitly set value of a variable.
     *
     * @param variable  variable name whose explicit value is desired
     *
     * @return explicitly set value (null if not set)
     */
    public synchronized Object getExplicitValue(String variable) {
        return fExplicitValues.get(variable);
    }

    /**
     * Answers whether a variable is explicitly set.
     */
    public synchronized boolean isExplicitlySet(String variable) {
        return fExplicitValues.containsKey(variable);
    }

    /**
     * Notifies the VariableGraph to expect an asynchronous load for the given variable
     * 
     * @param variableName the name of the variable to load
     */
    public synchronized void notifyPendingAsyncLoad(final String variableName) {
        fVariablesWithPendingAsyncLoads.add(variableName);
        // Entries are only ever added to fAsyncLoadedVariables, while the pending set is cleared
        // as loads complete.
        fAsyncLoadedVariables.add(variableName);
    }

    @Override
    public void notifyOfAsyncDefaultUpdate(final String varName) { 
        // don't do anything
    }
    
    /**
     * Sets a default values for a variable.
     */
    public synchronized void setDefaultValue(final String variable, final Object value) {
        // Receiving a default completes a pending async load, whether or not the variable is
        // explicitly set.
        fVariablesWithPendingAsyncLoads.remove(variable);
        if (!isExplicitlySet(variable)) {
            Object priorDefault = fPriorDefaults.remove(variable);
            // A stored prior default of null counts as none, so the current default is read before
            // it is replaced.
            if (priorDefault == null && fDefaultValues.containsKey(variable)) {
                // no prior default was recorded, so use the current value
                priorDefault = getValue(variable);
            }
            fDefaultValues.put(variable,value);
            updateState(variable);
            serialize(variable);
            // Dependents are regenerated only when the default changed. The event is still fired,
            // and PropertyChangeSupport drops it when old and new are equal and non-null.
            if (!Objects.equals(priorDefault, value)) {
                generateDefaults(getAllAffectedVariables(variable)); 
            }
            fPropertySupport.firePropertyChange(variable,priorDefault,value);
        } else {
            // While an explicit value overrides it, the new default is stored silently: no
            // serialization, no event and no regeneration of dependents.
            fPriorDefaults.remove(variable);
            fDefaultValues.put(variable, value);
        }
    }

    /**
     * Always stores the value explicitly, even when it equals the default, and records the
     * variable in fLocked until reset.
     */
    public synchronized void lock(final String variable, final Object value) {
        final Object oldValue = getValue(variable);
        fLocked.add(variable);
        fExplicitValues.put(variable,value);
        updateState(variable);
        serialize(variable);
        fPropertySupport.firePropertyChange(variable,oldValue,value);
        generateDefaults(getAllAffectedVariables(variable));
    }

    /**
     * Reverts a variable to its default state. If a default value has already been set it will be set back to that value,
     * otherwise it will get recalculated from its dependencies.
     */
    public synchronized void reset(final String variable) {
        final Object oldValue = getValue(variable);
        fLocked.remove(variable);
        fExplicitValues.remove(variable);
        updateState(variable);
        serialize(variable);
        // The new value is read after the explicit value is removed, so it is the default, which
        // may be generated at this point.
        fPropertySupport.firePropertyChange(variable,oldValue,getValue(variable));
        generateDefaults(getAllAffectedVariables(variable));
    }

    /**
     * Sets an explicit value for a variable.
     */
    public synchronized void setValue(final String variable, final Object value) {
        final Object oldValue = getValue(variable);

        // Only add the value to explicitValues if it is different from the default,
        // or, while an async load is pending, if it differs from the old value
        if (!fVariablesWithPendingAsyncLoads.contains(variable) 
                && valueEquals(value,fDefaultValues.get(variable))) {
            // While no async load is pending, a value equal to the default drops the explicit
            // value, so the variable follows its default again. While a load is pending, the value
            // is stored if the old value is null or a non-null value differs from it. For example,
            // setting "a" over "a" is ignored, and so is setting null over "a".
            fExplicitValues.remove(variable);
        } else if (!fVariablesWithPendingAsyncLoads.contains(variable) 
                || oldValue == null 
                || (value != null && !value.equals(oldValue))) {
            
            // update explicitValues map with new value
            fExplicitValues.put(variable,value);
        }
        
        // State, XML and the event are updated even when the explicit map did not change.
        updateState(variable);
        serialize(variable);
        fPropertySupport.firePropertyChange(variable,oldValue,value);
        // The pending flag is cleared only after the event, so listeners still see the load as
        // pending.
        fVariablesWithPendingAsyncLoads.remove(variable);
        generateDefaults(getAllAffectedVariables(variable));
    }

    /**
     * Gets default generator for a given variable.
     */
    public Generator getDefaultGenerator(String variable) {
        return fDefaultGenerators.get(variable);
    }

    /**
     * Gets the default value of a given variable.
     */
    public synchronized Object getDefaultValue(String variable,final boolean fromDefaultGenerator) {
        if (!fDefaultValues.containsKey(variable)) {
            if (fVariablesWithPendingAsyncLoads.contains(variable)) {
                // there is a pending async load that has not yet been fulfilled. 
                // since we do not yet have a default value, return null to hide
                // concurrency issues
                return null;                
            }
            if (fDefaultGenerators.get(variable) == null) {                
                throw new IllegalArgumentException("No default generator for " + variable 
                        + " or something has a non-configured dependency on it.");
            }
            /*
             * Defaults have not been generated yet; generate them for all
             * variables.
             */
            generateDefaults();
            assert(fDefaultValues.containsKey(variable));
        }
        
        final Object value = fDefaultValues.get(variable);
        
        final Generator generator = fDefaultGenerators.get(variable);
        // With fromDefaultGenerator true, the stored default passes through the generator's access
        // method with a view of its dependencies. serialize passes false to get the stored default
        // instead.
        if (generator != null && fromDefaultGenerator) { 
            return generator.access(variable,fDefaultValues.get(variable),getView(variable));
        }
        
        return value;
    }

    public synchronized void writeAllXml(final XmlWriter writer) {
        // The order follows HashSet iteration and is unspecified. getXml may trigger default
        // generation.
        for (String variable : getKeys()) {
            final String xml = getXml(variable);
            if (xml != null) {
                writer.writeXML(xml);
            }
        }
    }

    /**
     * Generates default values for all variables.
     */
    private synchronized void generateDefaults() {
        assert(fDefaultValues.isEmpty());
        // Sorted names make the evaluation order deterministic.
        generateDefaults(new TreeSet<String>(fDefaultGenerators.keySet()));
    }

    /**
     * <p>Regenerates defaults for the given variables. Each round picks a
     * variable whose dependencies are all satisfied until none are left;
     * change events are fired afterwards.</p>
     */
    public synchronized void generateDefaults(Set<String> states) {
        // The copy leaves the caller's set untouched and allows removal inside the loop. It keeps
        // the order of the given set.
        states = new LinkedHashSet<String>(states);

        // A snapshot taken before the removal below supplies each event's old value.
        final Map<String,Object> existing = new HashMap<String,Object>(fDefaultValues);
        for (String state : states) {
            // Removing a default marks the variable unsatisfied, so no dependent is computed
            // before its dependencies are regenerated.
            fPriorDefaults.put(state, fDefaultValues.remove(state));
        }

        final List<Runnable> firing = new ArrayList<Runnable>();

        while (!states.isEmpty() ) {
            // Variables outside the set keep their defaults and count as satisfied.
            final String next = findVariableWithSatisfiedDependencies(states);
            if (next == null) {
                throw new IllegalStateException("Circular dependency prevents evaluation from completing for: "
                    + Arrays.toString(states.toArray()));
            }
            // Every variable in the set must have a generator.
            final Object value = fDefaultGenerators.get(next).generateValue(next,getView(next));
            final Object old = existing.get(next);
            // updateState runs before the new default is stored, so views of dependents are
            // evicted and rebuilt against the new value.
            updateState(next);
            fDefaultValues.put(next,value);

            /*
             * Serialize and notify only when no explicit value overrides the
             * new default.
             */
            if (fExplicitValues.get(next) == null && (value != null || old != null)) {
                serialize(next);
                // Events wait until every default is regenerated, so listeners never see a
                // half-updated graph. An explicit value set in the meantime suppresses the event.
                firing.add(new Runnable() {
                    public void run() {
                        if (fExplicitValues.get(next) == null) {
                            fPropertySupport.firePropertyChange(next,old,value);
                        }
                    }
                });
            }

            states.remove(next);
        }

        for (Runnable runnable : firing) {
            runnable.run();
        }
    }

    public synchronized void generateQueuedDefaults() {
        final Set<String> queuedVariables = getVariablesWithPendingAsyncLoads();
        if (!queuedVariables.isEmpty()) {
            generateDefaults(queuedVariables);
        }
    }
    
    public synchronized Set<String> getVariablesWithPendingAsyncLoads() {
        // This is an unmodifiable view, not a copy, so it reflects later changes to the pending
        // set.
        return Collections.unmodifiableSet(fVariablesWithPendingAsyncLoads);
    }

    /**
     * Serializes a variable to XML.
     */
    private synchronized void serialize(final String variable) {
        fXml.remove(variable);
        // Without an explicit value, the stored default is serialized without going through the
        // generator's access method.
        final Object value = getValue(variable,false);
        final XmlSerializer serializer = fSerializers.get(variable);
        if (serializer != null) {
            fXml.put(variable,serializer.serialize(value));
        }
    }

    private synchronized String findVariableWithSatisfiedDependencies(final Set<String> states) {
        for (String state : states) {
            if (!hasAnyUnsatisfiedDependencies(state)) {
                return state;
            }
        }
        return null;
    }

    private synchronized boolean hasAnyUnsatisfiedDependencies(final String state) {
        for (String dependency : getDependenciesOf(state)) {
            // A dependency counts as satisfied when it has an explicit value or a stored default.
            if (!isExplicitlySet(dependency) && !fDefaultValues.containsKey(dependency)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares values for equality.
     */
    private static boolean valueEquals(final Object value1, final Object value2) {
        if (value1 == null && value2 == null) {
            return true;
        } else if (value1 != null && value2 != null) {
            return value1.equals(value2);
        }
        /*
         * At this point, one value is null while the other is not.
         */
        return false;
    }

       
    /**
     * Only direct dependencies are checked; a pending load further up the chain does not make the
     * default invalid.
     */
    public synchronized boolean isTreatDefaultAsValid(String variable) {       
        final Set<String> pendingAsyncVariables = getVariablesWithPendingAsyncLoads();
        
        // determine which dependencies of this variable currently have pending async loads
        for (final String dependentVar : getDependenciesOf(variable)) {
            if (pendingAsyncVariables.contains(dependentVar)) {                
                return false;
            }
        }
        
        return true;        
    }
    
    @Override
    public void freeze() {
        // Do nothing
    }
}
