/*
 * Tracks named variables, each with an optional explicit value, a default made by a generator, and
 * optional XML from a serializer, linked by dependency edges. Generators, serializers and
 * dependencies are configured first; defaults are then generated in dependency order, each
 * generator reading its inputs through a cached view that holds only the key's direct
 * dependencies. Setting a value or a default bumps a per-key count, rebuilds the key's XML,
 * regenerates every default that depends on it directly or indirectly, and fires property change
 * events. A key marked as awaiting an asynchronous load reads as a null default until
 * setDefaultValue supplies one.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlWriter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class VariableGraph {

    private final Map<String, Generator> fDefaultGenerators;
    private final Map<String, XmlSerializer> fSerializers = new HashMap<String, XmlSerializer>();
    private final Map<String, Object> fDefaultValues;
    private final Map<String, Object> fExplicitValues;
    private final Map<String, String> fXml;
    private final Map<String, Set<String>> fDependencies;
    /**
     * How many times each key has been changed or regenerated; updateState increments it, and it
     * feeds the signature strings.
     */
    private final Map<String, Integer> fSetCounts;
    /**
     * Cached signature per key; the entry is dropped whenever something the key depends on
     * changes.
     */
    private final Map<String, String> fSignatures;
    /**
     * Views keyed by signature, so keys with equal signatures share one view.
     */
    private final Map<String, VariableGraph> fViews;
    /**
     * Keys whose default awaits an asynchronous load; while a key is here, its default reads as
     * null instead of being generated.
     */
    private final Set<String> fVariablesWithPendingAsyncLoads;
	private final Set<String> fAsyncLoadedVariables;
    private final PropertyChangeSupport fPropertySupport;


    /**
     * Always generates null. generateDefaults serializes and fires events for a null default only
     * when it replaces a non-null one.
     */
    public static final Generator NULL_GENERATOR = new AbstractGenerator() {
        @Override
        public Object generateValue(String key, VariableGraph values) {
            return null;
        }
    };


    /**
     * generateValue builds a default from a view of the key's direct dependencies; access turns
     * the stored default into what a public getValue returns, and runs on every such read.
     */
    public interface Generator {
        Object generateValue(String key, VariableGraph values);
        Object access(String key, Object rawValue, VariableGraph values);
    }


    public interface XmlSerializer {
        String serialize(Object value);
    }


    /**
     * Passes the stored default through unchanged, so subclasses need only supply generateValue.
     */
    public static abstract class AbstractGenerator implements Generator {
        @Override
        public Object access(String key, Object rawValue, VariableGraph values) {
            return rawValue;
        }
    }


    public VariableGraph() {
        fDefaultGenerators = new HashMap<String, Generator>();
        fDefaultValues = new HashMap<String, Object>();
        fExplicitValues = new HashMap<String, Object>();
        fDependencies = new HashMap<String, Set<String>>();
        fXml = new HashMap<String, String>();
        fSetCounts = new HashMap<String, Integer>();
        fSignatures = new HashMap<String, String>();
        fPropertySupport = new PropertyChangeSupport(this);
        fViews = new HashMap<String, VariableGraph>();
        fVariablesWithPendingAsyncLoads = new HashSet<String>();
        fAsyncLoadedVariables = new HashSet<String>();
    }


    /**
     * Builds a view holding only the direct dependencies of except, together with their XML,
     * defaults and explicit values. Generators, serializers and dependency links are not copied,
     * so a generator that reads a key outside its declared dependencies gets
     * IllegalArgumentException from the view.
     */
    private VariableGraph(final VariableGraph src, final String except) {
        this();

        for (final String dependency: src.getDependenciesOf(except)) {
            if (src.fXml.containsKey(dependency)) {
                fXml.put(dependency, src.fXml.get(dependency));
            }
            if (src.fDefaultValues.containsKey(dependency)) {
                fDefaultValues.put(dependency, src.fDefaultValues.get(dependency));
            }
            if (src.isExplicitlySet(dependency)) {
                fExplicitValues.put(dependency, src.fExplicitValues.get(dependency));
            }
        }
    }


    /**
     * Reuses a cached view while the key's signature is unchanged; once updateState drops a
     * dependent's signature, the next call here rebuilds its view from current values.
     */
    private synchronized VariableGraph getView(final String key) {
        final String sig = getSignature(key);
        
        VariableGraph view = fViews.get(sig);
        if (view == null) {
            view = new VariableGraph(this, key);
            fViews.put(sig, view);
        }
        return view;
    }


    private synchronized String generateSignature(final String key) {
        final StringBuilder signature = new StringBuilder();
        for (final String dependency : getDependenciesOf(key)) {
            signature.append(dependency);
            signature.append(':');
            signature.append(fSetCounts.containsKey(key) ? Integer.toString(fSetCounts.get(key)) : "0");
            signature.append(',');
        }

        return signature.toString();
    }


    private synchronized String getSignature(final String key) {
        String sig = fSignatures.get(key);
        if (sig == null) {
            sig = generateSignature(key);
            fSignatures.put(key, sig);
        }

        return sig;
    }


    /**
     * Runs after every change to a key's value or default. The count goes from absent to 1, then 2
     * and so on, and every variable depending on key loses its cached signature and view, so its
     * generator never reads stale inputs.
     */
    private synchronized void updateState(final String key) {
        fSetCounts.put(key, fSetCounts.containsKey(key) ? fSetCounts.get(key) + 1 : 1);
        fSignatures.put(key, generateSignature(key));
        for (final String affected : getAllAffectedVariables(key)) {
            final String oldSig = fSignatures.get(affected);
            if (oldSig != null) {
                fViews.remove(oldSig);
            }
            fSignatures.remove(affected);
        }
    }


    /**
     * Dependency edges alone do not make a key known.
     */
    public synchronized boolean hasVariable(final String key) {
        return (fExplicitValues.containsKey(key)
                || fDefaultValues.containsKey(key)
                || fDefaultGenerators.containsKey(key)
                || fSerializers.containsKey(key));
    }


    public synchronized Set<String> getKeys() {
        final Set<String> keys = new HashSet<String>();
        keys.addAll(fExplicitValues.keySet());
        keys.addAll(fDefaultValues.keySet());
        keys.addAll(fDefaultGenerators.keySet());
        keys.addAll(fSerializers.keySet());
        return keys;
    }


    public synchronized void addPropertyChangeListener(final PropertyChangeListener l) {
        fPropertySupport.addPropertyChangeListener(l);
    }


    public synchronized void removePropertyChangeListener(final PropertyChangeListener l) {
        fPropertySupport.removePropertyChangeListener(l);
    }


	/**
	 * Generators, serializers and dependencies must be configured before any default exists; the
	 * assertion checks this only when assertions are enabled.
	 */
	public synchronized void setDefaultGenerator(final String key, final Generator g) {
		assert fDefaultValues.isEmpty();
		fDefaultGenerators.put(key, g);
	}


    public synchronized void setSerializer(final String key, final XmlSerializer s) {
        assert fDefaultValues.isEmpty();
        fSerializers.put(key, s);
    }


	public synchronized void addDependency(final String from, final String to) {
		assert fDefaultValues.isEmpty();
		Set<String> deps = fDependencies.get(from);
		if (deps == null) {
			deps = new HashSet<String>();
			fDependencies.put(from, deps);
		}
		deps.add(to);
	}


	// Returns true if "from" depends directly on "to", else false.
	public synchronized boolean hasDependency(final String from, final String to) {
		final Set<String> deps = fDependencies.get(from);
		return (deps != null && deps.contains(to));
	}


	// Returns the direct dependencies of key.
	public synchronized Set<String> getDependenciesOf(final String key) {
		// A sorted copy, empty when key has none, so callers may change it freely.
		final Set<String> deps = fDependencies.get(key);
		return (deps == null ? new TreeSet<String>() : new TreeSet<String>(deps));
	}


	// All the variables that depend on this one, directly and indirectly, in no particular order.
	public synchronized Set<String> getAllAffectedVariables(final String key) {
		final HashSet<String> affected = new HashSet<String>();
		getAllAffectedVariables(affected, key);
		return affected;
	}


	// helper for above
	private synchronized void getAllAffectedVariables(final Set<String> contributions, final String key) {
		for (final Map.Entry<String, Set<String>> cursor : fDependencies.entrySet()) {
			if (cursor.getValue().contains(key)) {
				contributions.add(cursor.getKey());
				getAllAffectedVariables(contributions, cursor.getKey());	// recurse
			}
		}
	}


	public synchronized String getXml(final String key) {
	    String out = fXml.get(key);
	    if (out == null && fSerializers.get(key) != null) {
	        // Shouldn't happen if the serializers are set up correctly because everything should be serialized.
	        // However, we check here just to cover the error case because the serializers and accessors are completely decoupled, and silent errors are bad.
	        generateDefaults();
	        out = fXml.get(key);
	    }
	    return out;
	}


    public Object getValue(final String key) {
        return getValue(key, true);
    }


	private synchronized Object getValue(final String key, final boolean generate) {
		// An explicit value wins even when it is null, because the check is on whether the key is
		// present.
		return (isExplicitlySet(key) ? fExplicitValues.get(key) : getDefaultValue(key, generate));
	}


	public synchronized Object getExplicitValue(final String key) {
	    // Null both when the key is unset and when it was set to null; isExplicitlySet tells the
	    // two apart.
	    return fExplicitValues.get(key);
	}


    public synchronized boolean isExplicitlySet(final String key) {
        return fExplicitValues.containsKey(key);
    }


	/**
	 * Until setDefaultValue arrives for key, getDefaultValue returns null for it instead of
	 * generating, and setValue never clears its explicit value.
	 */
	public synchronized void notifyPendingAsyncLoad(final String key) {
		fVariablesWithPendingAsyncLoads.add(key);
		fAsyncLoadedVariables.add(key);
	}


    /**
     * Ends any pending asynchronous load for key. When key has an explicit value, the default is
     * only stored: the visible value is unchanged, so no XML rebuild, regeneration or event
     * follows.
     */
    public synchronized void setDefaultValue(final String key, final Object value) {
		fVariablesWithPendingAsyncLoads.remove(key);
		
        if (isExplicitlySet(key)) {
            fDefaultValues.put(key, value);
        } else {
            // The old value is read only when a default already exists, because getValue would
            // otherwise run the generators; with no earlier default, the event reports null as the
            // old value.
            Object oldValue = null;
            if (fDefaultValues.containsKey(key)) {
                oldValue = getValue(key);
            }
            fDefaultValues.put(key, value);
            updateState(key);

            serialize(key);
            // Dependents are regenerated before this key's event fires, so listeners already see
            // the downstream defaults updated.
            generateDefaults(getAllAffectedVariables(key));

            fPropertySupport.firePropertyChange(key, oldValue, value);
        }
    }


    // Set the value explicitly.
    public synchronized void setValue(final String key, final Object value) {
		final Object oldValue = getValue(key);
		
		// Outside an asynchronous load, a value equal to the stored default clears the explicit
		// entry so the variable follows its default again, and any other value is stored. Example:
		// with default "x", setValue "x" removes the explicit value and setValue "y" stores it.
		// While a load is pending, the value is stored only if the old value was null, or the new
		// one is non-null and differs from it.
		if (fVariablesWithPendingAsyncLoads.contains(key) || !valueEquals(value, fDefaultValues.get(key))) {
			if (!fVariablesWithPendingAsyncLoads.contains(key) || oldValue == null || (value != null && !value.equals(oldValue))) {
		        fExplicitValues.put(key, value);
			}
		} else {
            fExplicitValues.remove(key);
        }

        updateState(key);

        serialize(key);
        // Unlike setDefaultValue, the event fires before dependents are regenerated; their own
        // events come from generateDefaults.
        fPropertySupport.firePropertyChange(key, oldValue, value);

        generateDefaults(getAllAffectedVariables(key));
    }


	public Generator getDefaultGenerator(final String key) {
		return fDefaultGenerators.get(key);
	}


	public synchronized Object getDefaultValue(final String key, final boolean generate) {
		// A missing default is null while a load is pending, an error when the key has no
		// generator, and otherwise triggers a full generation pass.
		if (!fDefaultValues.containsKey(key)) {
			if (fVariablesWithPendingAsyncLoads.contains(key)) {
				return null;
			}

			if (fDefaultGenerators.get(key) == null) {
				throw new IllegalArgumentException("No default generator for " + key + " or something has a non-configured dependency on it.");
			}
			generateDefaults();
			assert fDefaultValues.containsKey(key);
		}

		final Object value = fDefaultValues.get(key);
		final Generator generator = fDefaultGenerators.get(key);
		// With generate false the raw stored default comes back; serialize relies on this.
		if (generator != null && generate) {
			return generator.access(key, fDefaultValues.get(key), getView(key));
		}
		return value;
    }


    public synchronized void writeAllXml(final XmlWriter xw) {
        for (final String key : getKeys()) {
            final String xml = getXml(key);
            if (xml != null) {
                xw.writeXML(xml);
            }
        }
    }


    public synchronized void generateDefaults() {
        assert fDefaultValues.isEmpty();
        // Sorted keys make the generation order, and so the event order, repeatable.
        generateDefaults(new TreeSet<String>(fDefaultGenerators.keySet()));
    }


    public synchronized void generateDefaults(final Set<String> keys) {
        // Copied first so each event can report the default it replaces. The caller's set is
        // emptied as keys are processed, and every key in it must have a generator.
        final Map<String, Object> originalDefaultValues = new HashMap<String, Object>(fDefaultValues);

		// clear the old values, then the generators know not to use them
		for (final String key : keys) {
			fDefaultValues.remove(key);
		}

		final List<Runnable> events = new ArrayList<Runnable>();	// fired only after all defaults have been generated

		while (!keys.isEmpty()) {
			// The first key whose dependencies are all explicit or already have a default.
			// Example: with b depending on a, keys {a, b} yield a, then b. A cycle, or a
			// dependency outside keys with neither kind of value, leaves no candidate.
			final String key = findVariableWithSatisfiedDependencies(keys);

			if (key == null) {
                throw new IllegalStateException("Circular dependency prevents evaluation from completing for: " + Arrays.toString(keys.toArray()));
			}

			final Object value = fDefaultGenerators.get(key).generateValue(key, getView(key));
            final Object oldValue = originalDefaultValues.get(key);
			// Runs before the new default is stored, dropping the dependents' views so later
			// generators in this loop rebuild them and see this value.
			updateState(key);
			fDefaultValues.put(key, value);
			// Events fire only for variables with no non-null explicit value and a non-null new or
			// old default, since only then does the visible value follow this default.
			if (fExplicitValues.get(key) == null && (value != null || oldValue != null)) {
				serialize(key);
				events.add(new Runnable() {
					@Override
					public void run() {
						fPropertySupport.firePropertyChange(key, oldValue, value);
					}
				});
			}

			keys.remove(key);
		}

		for (final Runnable event : events) {
			event.run();
		}
    }


    /**
     * Uses the raw value without the access step; a key with no serializer ends up with no XML at
     * all.
     */
    private synchronized void serialize(final String key) {
        fXml.remove(key);
        final Object value = getValue(key, false);
        final XmlSerializer s = fSerializers.get(key);
        if (s != null) {
            fXml.put(key, s.serialize(value));
        }
    }


    // helper function
    private synchronized String findVariableWithSatisfiedDependencies(final Set<String> keys) {
        for (final String key : keys) {
            if (!hasAnyUnsatisfiedDependencies(key)) {
                return key;
            }
        }

        return null;
    }


    private synchronized boolean hasAnyUnsatisfiedDependencies(final String key) {
        // An explicit value counts as satisfied even when it is null.
        for (final String dependency: getDependenciesOf(key)) {
            if (!isExplicitlySet(dependency)  // if it's set then we're good
                && !fDefaultValues.containsKey(dependency) // if the default value is set then we're good
            ) {
                return true;
            }
        }

        return false;
    }


    private static boolean valueEquals(final Object a, final Object b) {
        return (a == null && b == null) || (a != null && b != null && a.equals(b));
    }
}
