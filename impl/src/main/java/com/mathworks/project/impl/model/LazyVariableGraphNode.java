/*
 * A variable node whose value is kept separately for each profile key, each in its own
 * ProfileState with explicit value, generated default, lock state and cached XML. Most node
 * methods delegate to the current state, which setProfile switches. A state resolves its value as
 * the explicit value if non-null, otherwise the default; a dormant default is generated on first
 * read by first regenerating the inputs, then calling the generator with a view of the graph. Each
 * change is applied under the graph's shared lock, and the Runnable from applyChange that fires
 * the change event and regenerates outputs is run after that synchronized block.
 */
package com.mathworks.project.impl.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread-safety notes:
 *  - changes to profile state are made while holding the graph's lock.
 */
final class LazyVariableGraphNode {
    /**
     * Owning graph: supplies the shared lock, the frozen check, event firing and the base for
     * views.
     */
    private final LazyVariableGraph fGraph;
    private final String fName;
    private final List<LazyVariableGraphNode> fInputs;
    private final List<LazyVariableGraphNode> fOutputs;
    /**
     * Keyed by profile key, or a single entry under the null key when the node has no profile
     * support; never empty, so iterator().next() fallbacks always find a state.
     */
    private final Map<String, ProfileState> fProfileStates;
    private VariableGraph.Generator fDefaultGenerator;
    private VariableGraph.XmlSerializer fSerializer;
    private ProfileState fCurrentProfileState;

    /**
     * DORMANT means the default has not been generated yet, READY that it has; LOCKED keeps the
     * state it replaced in fUnlockedState.
     */
    public static enum State { DORMANT, LOCKED, READY };

    LazyVariableGraphNode(LazyVariableGraph graph, String name, Set<String> profiles) {
        this.fGraph = graph;
        this.fName = name;
        this.fProfileStates = new HashMap<String, ProfileState>();
        this.fInputs = new LinkedList<LazyVariableGraphNode>();
        this.fOutputs = new LinkedList<LazyVariableGraphNode>();
        if (profiles == null || profiles.isEmpty()) {
            fProfileStates.put(null, new ProfileState());
        } else {
            for (String profile : profiles) {
                fProfileStates.put(profile, new ProfileState());
            }
        }
        // With several profiles this starts as whichever entry the HashMap yields first, until
        // setProfile picks one.
        this.fCurrentProfileState = fProfileStates.values().iterator().next();
    }

    VariableGraph.Generator getDefaultGenerator() {
        return fDefaultGenerator;
    }

    //////////////////////////////////////////
    // Methods that delegate to current-state
    //////////////////////////////////////////

    void setDefaultGenerator(VariableGraph.Generator generator) {
        // checkFrozen throws once the graph is frozen, so generators, serializers and edges can
        // only be configured before the first freeze.
        fGraph.checkFrozen();
        this.fDefaultGenerator = generator;
    }


    void setSerializer(VariableGraph.XmlSerializer serializer) {
        fGraph.checkFrozen();
        this.fSerializer = serializer;
    }

    VariableGraph.XmlSerializer getSerializer() {
        return this.fSerializer;
    }

    void setProfile(Profile profile) {
        final ProfileState oldState = fCurrentProfileState;
        // A key this node lacks falls back to the first state; for a node with only the null-keyed
        // state every profile maps to that same state, so no event is fired.
        this.fCurrentProfileState = fProfileStates.get(profile.getKey());
        if (this.fCurrentProfileState == null) {
            this.fCurrentProfileState = fProfileStates.values().iterator().next();
        }

        if (this.fCurrentProfileState != oldState) {
            // Reading a dormant state would generate its default, so when both states are dormant
            // nothing is compared or fired.
            if (!oldState.isDormant() || !fCurrentProfileState.isDormant()) {
                // Only dormant if both are.
                final Object oldValue = oldState.getValue();
                final Object newValue = fCurrentProfileState.getValue();
                // Fires only when the effective values differ: switching from "a" to an equal "a"
                // fires nothing.
                if (!matches(oldValue, newValue)) {
                    fGraph.firePropertyChange(fName, oldValue, newValue);
                }
            }
        }
    }

    void updateDefault(boolean recompute, boolean cascade) {
        fCurrentProfileState.updateDefault(recompute, cascade, true);
    }

    void updateDefault(boolean recompute, boolean cascade, boolean updateInputs) {
        fCurrentProfileState.updateDefault(recompute, cascade, updateInputs);
    }

    boolean isDormant() {
        return fCurrentProfileState.isDormant();
    }

    boolean isLocked() {
        return fCurrentProfileState.isLocked();
    }

    void lock(Object value) {
        fCurrentProfileState.lock(value);
    }

    void reset() {
        fCurrentProfileState.reset();
    }

    /////////////////////////////////////////
    // Methods that operate on the overall node.
    /////////////////////////////////////////

    String getName() {
        return fName;
    }

    @Override
    public String toString() {
        return fName;
    }

    /**
     * Builds a frozen graph that shares this graph's lock and the node objects of this node's
     * transitive inputs, so the generator sees only dependencies; a fresh view is built on each
     * call.
     */
    VariableGraph getView() {
        return new LazyVariableGraph(fGraph, this);
    }

    void addInput(LazyVariableGraphNode pathNode) {
        fGraph.checkFrozen();
        this.fInputs.add(pathNode);
    }

    /**
     * Returns a copy, so callers can iterate it while edge lists stay untouched.
     */
    public List<LazyVariableGraphNode> getInputs() {
        return new LinkedList<LazyVariableGraphNode>(fInputs);
    }

    public List<LazyVariableGraphNode> getOutputs() {
        return new LinkedList<LazyVariableGraphNode>(fOutputs);
    }

    public boolean hasInput(LazyVariableGraphNode node) {
        return fInputs.contains(node);
    }

    void addOutput(LazyVariableGraphNode pathNode) {
        fGraph.checkFrozen();
        this.fOutputs.add(pathNode);
    }

    boolean isExcludedFromProfile(String profile) {
        // True only when the node has profile-specific states and the given key is not among them;
        // a node with just the null-keyed state is never excluded. Example: states {"a","b"} with
        // profile "c" gives true, states {null} gives false.
        return (fProfileStates.size() != 1 || fProfileStates.keySet().iterator().next() != null) && !fProfileStates.containsKey(profile);
    }

    boolean hasProfileValue(String profile) {
        // The profile must be one of this node's keys; a missing key yields no state to query.
        return fProfileStates.get(profile).isExplicitlySet();
    }

    Object getProfileValue(String profile) {
        return fProfileStates.get(profile).getExplicitValue();
    }

    void restoreProfileValue(String profile, Object value) {
        // Sets the explicit value directly: no event, no XML reset and no regeneration of outputs.
        fProfileStates.get(profile).restoreValue(value);
    }

    Object getValue() {
        return fCurrentProfileState.getValue();
    }

    Object getExplicitValue() {
        return fCurrentProfileState.getExplicitValue();
    }

    void setExplicitValue(Object value) {
        fCurrentProfileState.setExplicitValue(value);
    }

    boolean isExplicitlySet() {
        return fCurrentProfileState.isExplicitlySet();
    }

    Object getDefaultValue() {
        return fCurrentProfileState.getDefaultValue();
    }

    Object getDefaultValueIfLoaded() {
        return fCurrentProfileState.getDefaultValueIfLoaded();
    }

    void setDefaultValue(Object value) {
        fCurrentProfileState.setDefaultValue(value);
    }

    String getXml() {
        return fCurrentProfileState.getXml();
    }

    private static boolean matches(Object a, Object b) {
        // Null-safe equality: two nulls match, one null never matches a non-null value.
        return (a == b) || ((a != null && b != null) && a.equals(b));
    }

    //////////////////////////
    // Profile-specific state
    //////////////////////////

    private class ProfileState {
        private State fState = State.DORMANT;
        private Object fDefaultValue;
        private Object fExplicitValue;
        private String fXml;
        private State fUnlockedState;
        /**
         * Thread currently running the generator for this state; lets updateDefault return early
         * when the generator reads this same node from that thread.
         */
        private Thread fDefaultUpdateThread;

        ProfileState() {
        }


        void restoreValue(Object value) {
            fExplicitValue = value;
        }

        void setDefaultValue(final Object value) {
            final Runnable change;
            synchronized (fGraph.getLock()) {
                // An equal default changes nothing, so no event or output regeneration follows.
                if (matches(value, fDefaultValue)) {
                    return;
                }

                change = applyChange(true, new Runnable() {
                    public void run() {
                        fDefaultValue = value;
                    }
                });
            }
            // Notify outside the lock.
            change.run();
        }

        void lock(Object value) {
            synchronized (fGraph.getLock()) {
                // Locking an already locked state keeps the first saved state, so reset returns to
                // the state from before locking, not to LOCKED.
                if (fState != State.LOCKED) {
                    fUnlockedState = fState;
                    fState = State.LOCKED;
                }
            }
            // The locked value is stored as the explicit value, which getValue prefers over the
            // default.
            setExplicitValue(value);
        }

        void reset() {
            synchronized (fGraph.getLock()) {
                // Only locked states are reset; the explicit value is cleared without an event
                // here, since the graph's reset fires its own.
                if (fState != State.LOCKED) {
                    return;
                }
                fState = fUnlockedState;
                fExplicitValue = null;
            }
        }

        void setExplicitValue(final Object value) {
            final Runnable change;
            synchronized (fGraph.getLock()) {
                // Don't set explicit value if the value unchanged.
                if (matches(value, fExplicitValue)) {
                    // We might have been restored from the model. We must compute the XML if applicable.
                    if (fSerializer != null) {
                        fXml = fSerializer.serialize(getValue());
                    }
                    return;
                }
                change = applyChange(true, new Runnable() {
                    public void run() {
                        fExplicitValue = value;
                    }
                });
            }
            // Notify outside the lock.
            change.run();
        }

        private Runnable applyChange(boolean updateDefaults, Runnable r) {
            return applyChange(updateDefaults, r, true);
        }
        
        private Runnable applyChange(final boolean updateDefaults, Runnable r, final boolean updateInputs) {
            synchronized (fGraph.getLock()) {
                // Reading the old value may itself generate a dormant default when no explicit
                // value is set.
                final Object oldValue = getValue();

                // Make the change.
                r.run();
                final Object newValue = getValue();

                if (!matches(oldValue, newValue)) {
                    // The cached XML no longer matches the value, so the next getXml serializes
                    // again.
                    fXml = null;
                    // We will now fire the event...
                    return new Runnable() {
                        public void run() {
                            fGraph.firePropertyChange(fName, oldValue, newValue);
                            // Outputs are regenerated only if this state is not dormant; dormant
                            // outputs ignore these non-forced updates anyway.
                            if (!isDormant() && updateDefaults) {
                                for (LazyVariableGraphNode output : fOutputs) {
                                    output.updateDefault(false, true, updateInputs);
                                }
                            }
                        }
                    };
                }
            }

            // No change returns a no-op, so callers can run the result unconditionally.
            return new Runnable() {
                public void run() {
                }
            };
        }

        boolean isDormant() {
            synchronized (fGraph.getLock()) {
                return fState == State.DORMANT;
            }
        }

        boolean isLocked() {
            synchronized (fGraph.getLock()) {
                return fState == State.LOCKED;
            }
        }

        void updateDefault(boolean force, boolean updateOutputs) {
            this.updateDefault(force, updateOutputs, true);
        }
        
        void updateDefault(boolean force, boolean updateOutputs, boolean updateInputs) {
            // The first generation freezes the graph, so no nodes or edges can be added after any
            // default has been computed.
            fGraph.freeze();
            // Breaks recursion when the generator reads this node's value through the view, which
            // would call back into updateDefault on the same thread.
            if (fDefaultUpdateThread == Thread.currentThread()) {
                return;
            }

            // Unless forced, dormant defaults stay dormant until they are needed.
            synchronized (fGraph.getLock()) {
                if (!force && isDormant()) {
                    return;
                }
            }

            // We first get all of the inputs and *then* we will generate this.
            if (updateInputs) {
                // Inputs are forced to generate but do not cascade to their outputs; each input
                // recursively updates its own inputs first.
                for (LazyVariableGraphNode input : fInputs) {
                    input.updateDefault(true, false);
                }
            }

            // This calls back into the plugin to generate a new value. This may take a while...
            fDefaultUpdateThread = Thread.currentThread();
            final Object defaultValue;
            try {
                defaultValue = fDefaultGenerator.generateValue(fName, getView());
            } finally {
                fDefaultUpdateThread = null;
            }

            // Now we (re) acquire the lock and agree on what we will do.
            final Runnable change;
            synchronized (fGraph.getLock()) {
                // The first generation turns DORMANT into READY while LOCKED stays locked; the
                // default is stored even if an explicit value was set meanwhile, and then the
                // effective value does not change.
                if (isDormant()) {
                    fState = State.READY;
                } // It doesn't matter if has been set since the calculation!
                change = applyChange(updateOutputs, new Runnable() {
                    public void run() {
                        fDefaultValue = defaultValue;
                    }
                }, updateInputs);
            }
            change.run(); // Do the work now.
        }


        Object getValue() {
            final Object expl = getExplicitValue();
            // A null explicit value counts as unset, so null can never be set explicitly; the
            // default is used instead.
            if (expl != null) {
                return expl;
            }

            // Lazy generation: the first read of a dormant state forces it to generate its default
            // and cascade to outputs.
            if (isDormant()) {
                // Caller wants the effective value but we are dormant?
                updateDefault(true, true);
            }
            synchronized (fGraph.getLock()) {
                return fDefaultValue;
            }
        }

        Object getExplicitValue() {
            synchronized (fGraph.getLock()) {
                return fExplicitValue;
            }
        }

        boolean isExplicitlySet() {
            synchronized (fGraph.getLock()) {
                return fExplicitValue != null;
            }
        }

        Object getDefaultValue() {
            if (isDormant()) {
                // Caller wants the default value but we are dormant?
                updateDefault(true, true);
            }
            return getDefaultValueIfLoaded();
        }

        Object getDefaultValueIfLoaded() {
            synchronized (fGraph.getLock()) {
                return fDefaultValue;
            }
        }

        public String getXml() {
            // Without a serializer there is no XML; writeAllXml then skips this variable.
            if (fSerializer == null) {
                return null;
            }

            // This lock is not fully required. But it prevents calling the serializer twice.
            synchronized (fGraph.getLock()) {
                if (fXml != null) {
                    return fXml;
                }
            }
            // Only call without the lock!
            final String xml = fSerializer.serialize(getValue());
            synchronized (fGraph.getLock()) {
                this.fXml = xml;
            }
            return xml;
        }
    }

}
