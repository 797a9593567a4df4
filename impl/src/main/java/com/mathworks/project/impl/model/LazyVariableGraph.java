package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlWriter;
import com.mathworks.util.ParameterRunnable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * A DAG (Directed Acyclic Graph) for project variables (of arbitrary Java type).
 * Each node can have dependencies on zero or more other nodes.
 *
 * A node's value can be explicitly set or, if one has not been set,
 * will be generated from a 'default generator'.
 * Default generators will generate values based on one or more dependencies.
 * A node can be locked at a value until it is reset.
 *
 * A view of this graph can be created that contains just the transitive
 * inputs (dependencies) of a single node.
 * 
 * Additionally, this graph can support node-specific 'profile-based' value sets.
 * Each profile supplies a set of variables with values. 
 */
public final class LazyVariableGraph implements VariableGraph, ProfileManager {
    private final Map<String, LazyVariableGraphNode> fNodes;
    /**
     * Param key to the profile keys it supports. Views share this map with their parent.
     */
    private final Map<String, Set<String>> fProfiles;
    /**
     * Variables with an async default load in flight. isTreatDefaultAsValid rejects a default
     * while any direct dependency is in this set.
     */
    private final Set<String> fVariablesPending;
    /**
     * Outputs moved out of the pending set when an input got a value. generateQueuedDefaults
     * regenerates exactly this set.
     */
    private final Set<String> fVariablesNotPending;
    private final PropertyChangeSupport fPropertySupport;
    private final Object fLock;
    /**
     * Once true, it never returns to false. After that, unknown names throw in getNode and edits
     * throw in checkFrozen.
     */
    private boolean fFrozen;
    /**
     * Nodes with no inputs, rebuilt once in freeze. Before that it is empty, so a traversal from
     * here visits nothing on an unfrozen graph.
     */
    private List<LazyVariableGraphNode> fRootLevelNodes;


    public LazyVariableGraph(List<ParamSet> param) {
        fPropertySupport = new PropertyChangeSupport(this);
        fLock = new Object();
        fVariablesNotPending = new HashSet<String>();
        fVariablesPending = new HashSet<String>();
        fNodes = new HashMap<String, LazyVariableGraphNode>();
        fRootLevelNodes = new LinkedList<LazyVariableGraphNode>();
        fProfiles = new HashMap<String, Set<String>>();
        for (ParamSet paramSet : param) {
            for (Param p : paramSet.getParams()) {
                Set<String> profileKeys = paramSet.getProfileKeys();
                // A param's own non-empty profile keys replace its set's keys. If a key appears in
                // several params, the last one wins.
                if (!p.getProfileKeys().isEmpty()) { // Overridden
                    profileKeys = p.getProfileKeys();
                }
                fProfiles.put(p.getKey(), profileKeys);
            }
        }

        // When "__selected_profile" changes value, every node moves to the newly selected profile.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("__selected_profile")) {
                    swapInProfile((Profile) evt.getNewValue());
                }
            }
        });
    }

    /**
     * Builds a view of all transitive inputs of output, not including output itself. For example,
     * if a depends on b and b on c, the view of a holds b and c.
     */
    public LazyVariableGraph(LazyVariableGraph parent, LazyVariableGraphNode output) {
        fProfiles = parent.fProfiles;

        // Views have no listeners of their own.
        fPropertySupport = null;
        // The lock is shared because shared nodes synchronize on the lock of the graph that
        // created them.
        fLock = parent.fLock;

        fNodes = new HashMap<String, LazyVariableGraphNode>();
        fRootLevelNodes = new LinkedList<LazyVariableGraphNode>();
        fVariablesNotPending = new HashSet<String>();
        fVariablesPending = new HashSet<String>();

        Set<String> properNames = new HashSet<String>();
        // getInputs keeps no visited set, so a shared input is walked once per path. This only
        // terminates because the graph is acyclic.
        getInputs(output, properNames);

        // Share the parent's nodes for all transitive inputs.
        for (LazyVariableGraphNode childNode : parent.getNodes(properNames)) {
            fNodes.put(childNode.getName(), childNode);
        }

        // Make it official.
        freeze();
    }

    Object getLock() {
        return fLock;
    }

    public boolean hasVariable(String name) {
        return fNodes.containsKey(name);
    }

    public Set<String> getKeys() {
        return fNodes.keySet();
    }

    /**
     * Freezes first so fRootLevelNodes exists. Each node runs after its outputs, and again for
     * every extra path that reaches it. The repeated setProfile finds the state unchanged and does
     * nothing.
     */
    public void swapInProfile(final Profile profile) {
        freeze();

        // Visit every node from the roots down and switch it to the new profile.
        dfs(fRootLevelNodes, new HashSet<String>(), new ParameterRunnable<LazyVariableGraphNode>() {
            public void run(LazyVariableGraphNode node) {
                node.setProfile(profile);
            }
        });
    }

    /**
     * Notify this graph that the configuration is over and we will not need to add anything in the future.
     * This allows us to make certain optimizations.
     */
    public void freeze() {
        // Idempotent: later calls keep the first root list. In a view, roots are the shared nodes
        // that have no inputs at all, even in the parent.
        synchronized (fLock) {
            if (!fFrozen) {
                fFrozen = true;

                fRootLevelNodes = new LinkedList<LazyVariableGraphNode>();
                for (LazyVariableGraphNode node : fNodes.values()) {
                    if (node.getInputs().isEmpty()) {
                        fRootLevelNodes.add(node);
                    }
                }
            }
        }
    }

    /**
     * Must not be called on a view, whose fPropertySupport is null.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        fPropertySupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        fPropertySupport.removePropertyChangeListener(l);
    }

    ///////////////////////////////////
    //  Methods for graph definition
    ///////////////////////////////////

    public void setDefaultGenerator(String name, final Generator generator) {
        getNode(name).setDefaultGenerator(generator);
    }


    public void setSerializer(String name, XmlSerializer serializer) {
        getNode(name).setSerializer(serializer);
    }

    public XmlSerializer getSerializer(String name) {
        return getNode(name).getSerializer();
    }

    /**
     * Before freeze, unknown names are created here; after it, getNode or checkFrozen throws.
     * Edges are stored on both ends, adding the same edge twice lists it twice, and no cycle check
     * is made.
     */
    public void addDependency(String name, String input) {
        final LazyVariableGraphNode node = getNode(name);
        final LazyVariableGraphNode inputNode = getNode(input);
        node.addInput(inputNode);
        inputNode.addOutput(node);
    }

    /**
     * Checks direct edges only.
     */
    public boolean hasDependency(String name, String input) {
        return getNode(name).hasInput(getNode(input));
    }

    public Set<String> getDependenciesOf(String var) {
        return getNames(getNode(var).getInputs());
    }

    /**
     * Returns direct outputs only, not the transitive closure.
     */
    public Set<String> getAllAffectedVariables(String var) {
        return getNames(getNode(var).getOutputs());
    }

    /*
    * Get a String representation of this node, if possible.
    * @param var
    * @return The XML value or <code>null</code> if none is available.
    */
    public String getXml(String var) {
        return getNode(var).getXml();
    }

    /**
    * @param name         the property name,
    * @return             the value of the property.
    */
    public Object getValue(String name) {
        synchronized (fLock) {
            return getNode(name).getValue();
        }
    }

    public Object getExplicitValue(String name) {
        synchronized (fLock) {
            return getNode(name).getExplicitValue();
        }
    }

    public boolean isExplicitlySet(String name) {
        synchronized (fLock) {
            return getNode(name).isExplicitlySet();
        }
    }

    public void setDefaultValue(String name, Object value) {
        synchronized (fLock) {
            markDefaultNotNeeded(name);
            getNode(name).setDefaultValue(value);
        }
    }


    /**
    * Lock the specified variable such that it will always return {@code value}
    * @param name
    * @param value
    */
    public void lock(String name, Object value) {
        synchronized (fLock) {
            getNode(name).lock(value);
        }
    }

    /**
     * Unlock the specified variable.
     * @param key
     */
    public void reset(String key) {
        synchronized (fLock) {
            LazyVariableGraphNode node = getNode(key);
            boolean oldUnlocked = !node.isLocked();
            node.reset();
            // Fires under the variable's own name with old and new unlocked flags.
            // PropertyChangeSupport drops the event when both flags are equal, so only a variable
            // that was locked produces one.
            firePropertyChange(key, oldUnlocked, !node.isLocked());
        }
    }

    /**
     * Whether the nodes default is dormant, meaning that the default is not yet computed.
     * @param name
     */
    public boolean isDormant(String name) {
        synchronized (fLock) {
            return getNode(name).isDormant();
        }
    }

    public void forceLoadProfile() {
        Profile p = (Profile) getValue("__selected_profile");
        // Reading each value forces dormant defaults to be generated now, which may run
        // generators.
        for (LazyVariableGraphNode node : fNodes.values()) {
            LazyVariableGraphNode parent = fNodes.get(Configuration.getBaseKey(node.getName()));
            // Only load nodes whose base node exists and is not excluded from this profile
            if (parent != null && !parent.isExcludedFromProfile(p.getKey())) {
                node.getValue();
            }
        }
    }

    public void setValue(String name, Object value) {
        synchronized (fLock) {
            markDefaultNotNeeded(name);
            getNode(name).setExplicitValue(value);
        }
    }

    public Generator getDefaultGenerator(String name) {
        // Unlike the other accessors, an unknown name gives null instead of creating a node or
        // throwing.
        final LazyVariableGraphNode node = fNodes.get(name);
        return (node == null) ? null : node.getDefaultGenerator();
    }

    /**
     * Gets the default value. If you get a null, it may really be the default value.
     *
     * @param key
     * @param refresh
     *  <code>true</code> to force the computing of the value
     *  <code>false</code> to avoid expensive computation of this value (but it may return you
     *  a stale value!)
     */
    public Object getDefaultValue(String key, boolean refresh) {
        synchronized (fLock) {
            if (!refresh) {
                return getNode(key).getDefaultValueIfLoaded();
            } else {
                return getNode(key).getDefaultValue();
            }
        }
    }

    public void writeAllXml(XmlWriter writer) {
        for (String key : this.getKeys()) {
            String xml = this.getXml(key);
            if (xml != null) {
                writer.writeXML(xml);
            }
        }

    }

    /**
     * Not forced: dormant nodes stay dormant. Only already-computed defaults are regenerated and
     * cascaded to outputs.
     */
    public void generateDefaults(Set<String> names) {
        generateDefaults(names, true);
    }

    public void generateQueuedDefaults() {
        // Regenerates the queued outputs without first refreshing their inputs.
        generateDefaults(getVariablesWithPendingAsyncLoads(), false);
    }

    private void generateDefaults(Set<String> names, boolean updateInputs) {
        for (LazyVariableGraphNode node : getNodes(names)) {
            node.updateDefault(false, true, updateInputs);
        }
    }

    /**
     * Removes this variable from the pending sets and moves its pending outputs to not pending.
     * @param name
     */
    private void markDefaultNotNeeded(String name) {
        // Runs before every value change, so a variable given a value stops counting as pending.
        // Before freeze, getNode may create the node here.
        synchronized (fLock) {
            // It's no longer pending nor not pending...
            fVariablesPending.remove(name);
            fVariablesNotPending.remove(name);

            // But outputs have definitely become not pending.
            for (LazyVariableGraphNode node : getNode(name).getOutputs()) {
                if (fVariablesPending.remove(node.getName())) {
                    fVariablesNotPending.add(node.getName());
                }
            }
        }
    }

    public void notifyPendingAsyncLoad(String name) {
        synchronized (fLock) {
            fVariablesPending.add(name);
            fVariablesNotPending.remove(name);
        }
    }

    public void notifyOfAsyncDefaultUpdate(String name) {
        synchronized (fLock) {
            // Only the not-pending entry is removed; a pending entry stays.
            fVariablesNotPending.remove(name);
        }
    }

    ////////////////
    // Private.
    ////////////////

    private LazyVariableGraphNode getNode(String name) {
        // Before freeze, any name creates a node. fProfiles.get returns null for names outside the
        // constructor's param sets, and the node treats null as having no profiles.
        LazyVariableGraphNode node = fNodes.get(name);
        if (node == null) {
            if (fFrozen) {
                throw new IllegalStateException("Node not configured: " + name);
            }
            node = new LazyVariableGraphNode(this, name, fProfiles.get(name));
            fNodes.put(name, node);
        }
        return node;
    }

    /**
     * Must not be reached on a view, whose fPropertySupport is null. Nodes only call this on the
     * graph that created them.
     */
    void firePropertyChange(String name, Object oldValue, Object newValue) {
        fPropertySupport.firePropertyChange(name, oldValue, newValue);
    }

    void checkFrozen() {
        if (fFrozen) {
            throw new IllegalStateException();
        }
    }


    private static Set<String> getNames(Collection<LazyVariableGraphNode> nodes) {
        final Set<String> names = new HashSet<String>();
        for (LazyVariableGraphNode node : nodes) {
            names.add(node.getName());
        }
        return names;
    }

    private List<LazyVariableGraphNode> getNodes(Collection<String> names) {
        final List<LazyVariableGraphNode> nodes = new LinkedList<LazyVariableGraphNode>();
        for (String name : names) {
            nodes.add(getNode(name));
        }
        return nodes;
    }


    /**
     * visited is keyed by name. The runnable runs even for already visited nodes, once per
     * occurrence.
     */
    private void dfs(List<LazyVariableGraphNode> nodes, Set<String> visited, ParameterRunnable<LazyVariableGraphNode> r) {
        for (LazyVariableGraphNode node : nodes) {
            if (visited.add(node.getName())) {
                dfs(node.getOutputs(), visited, r);
            }
            r.run(node);
        }
    }

    /**
     * Adds every transitive input of node, but not node itself.
     */
    private static void getInputs(LazyVariableGraphNode node, Set<String> results) {
        for (LazyVariableGraphNode parent : node.getInputs()) {
            results.add(parent.getName());
            getInputs(parent, results);
        }
    }


    /**
     * Do the various things necessary when the caller has finished reading from disk.
     * For now, just set the active profile.
     */
    public void loadingFinished() {
        final Profile newProfile = (Profile) getValue("__selected_profile");
        if (newProfile != null) {
            // Ensures the variables are updated to the state that matters for that profile.
            swapInProfile(newProfile);

        }
    }

    // Methods for ProfileManager.

    public boolean hasAnyProfileSupport(Param param) {
        // Requires the param's key to appear in a ParamSet given to the constructor; otherwise
        // fProfiles.get returns null.
        return !fProfiles.get(param.getKey()).isEmpty();
    }

    public boolean hasProfileSupport(Profile profile, Param param) {
        return fProfiles.get(param.getKey()).contains(profile.getKey());
    }

    public boolean hasProfileValue(Profile profile, Param param) {
        // Requires an existing node whose profiles include the given key; otherwise a lookup
        // returns null.
        return fNodes.get(param.getKey()).hasProfileValue(profile.getKey());
    }

    public Object getProfileValue(Profile profile, Param param) {
        return fNodes.get(param.getKey()).getProfileValue(profile.getKey());
    }

    public void setProfileValue(Profile profile, Param param, Object value) {
        // Writes the stored explicit value directly, with no event, no XML reset and no output
        // regeneration.
        fNodes.get(param.getKey()).restoreProfileValue(profile.getKey(), value);
    }

    /**
     * @return Set of variables whose defaults are queued for regeneration.
     */
    public Set<String> getVariablesWithPendingAsyncLoads() {
        synchronized (fLock) {
            // Returns a copy of the not-pending set, which generateQueuedDefaults regenerates, so
            // callers may change it freely.
            return new HashSet<String>(fVariablesNotPending);
        }
    }

    /**
     * False when any direct dependency still has a pending async load. An unknown variable counts
     * as valid.
     */
    public boolean isTreatDefaultAsValid(String nodeXPath) {
        synchronized (fLock) {
            boolean result = true;
            if (this.hasVariable(nodeXPath)) {
                for (String dependency : this.getDependenciesOf(nodeXPath)) {
                    if (fVariablesPending.contains(dependency)) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }
    }
}
