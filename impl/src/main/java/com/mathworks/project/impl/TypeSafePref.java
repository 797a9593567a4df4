/*
 * Wraps the Prefs store in typed preferences (string, integer, boolean, double, and integer or
 * string arrays) whose keys come from the names of the fields that hold them. Each Pref takes the
 * next index from its Group when it is constructed. getKey later finds the Pref-typed declared
 * field of the Group's container class at that index and turns prefix plus field name into the
 * key. For this to work, Prefs must be constructed in the same order that getDeclaredFields lists
 * their fields. Array prefs are stored as one delimited string through join and split.
 */
package com.mathworks.project.impl;

import com.mathworks.services.PrefEvent;
import com.mathworks.services.PrefListener;
import com.mathworks.services.Prefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class TypeSafePref {
    private TypeSafePref() {
        // Do not instantiate
    }

    /**
     * Builds the key from prefix plus field name. The first character and each character after an
     * underscore are kept unchanged, and the underscore itself is dropped; all other characters
     * are lowercased. For prefix "Apps_" and field "LAST_DIR", "Apps_LAST_DIR" becomes
     * "AppsLastDir". A second underscore in a row is kept, so "A__B" becomes "A_b".
     */
    private static java.lang.String convertFieldNameToKey(final java.lang.String iPrefPrefix, final java.lang.String iFieldName) {
        java.lang.String theKey = iPrefPrefix + iFieldName;
        final StringBuilder theBuilder = new StringBuilder();
        boolean theCharToCaptialise = true;

        for (int i = 0; i < theKey.length(); i++) {
            if (theCharToCaptialise) {
                theBuilder.append(theKey.charAt(i));
                theCharToCaptialise = false;
            } else if (theKey.charAt(i) == '_') {
                theCharToCaptialise = true;
            } else {
                // Lowercasing with a fixed locale gives the same key whatever the default locale
                // is.
                theBuilder.append(java.lang.String.valueOf(theKey.charAt(i)).toLowerCase(Locale.ENGLISH));
            }
        }
        
        theKey = theBuilder.toString();
        return theKey;
    }

    /**
     * Puts the separator between elements but not after the last, so {1, 2, 3} with ';' gives
     * "1;2;3" and an empty array gives an empty string.
     */
    private static java.lang.String join(final Object[] iArray, final char iJoin) {
    	final StringBuilder theBuilder = new StringBuilder();
    	for (int i = 0; i < iArray.length; /*incremented in body*/) {
    		theBuilder.append(iArray[i]);
    		if (++i < iArray.length) {
    			theBuilder.append(iJoin);
    		}
    	}
    	return theBuilder.toString();
    }

    /**
     * Ties a set of Prefs to the class whose fields hold them and to their key prefix, and hands
     * out construction indices starting at 0.
     */
    public static class Group {
        private final Class<?> fContainer;
        private final java.lang.String fPrefix;
        private int fIndex = 0;

        public Group(final Class<?> iContainer, final java.lang.String iPrefix) {
            fContainer = iContainer;
            fPrefix = iPrefix;
        }

        /**
         * Synchronized so that Prefs constructed on different threads never get the same index.
         */
        synchronized int nextIndex() {
            return fIndex++;
        }

        public java.lang.String getPrefix() {
            return fPrefix;
        }

        public Class<?> getContainer() {
            return fContainer;
        }
    }

    public static abstract class Pref<T> {
        private final Group fGroup;
        private final T fDefault;
        /**
         * Position among the container's Pref-typed fields, which getKey maps to a field name.
         */
        private final int fIndex;
        private final List<ChangeListener> fListeners = new ArrayList<ChangeListener>();
        private java.lang.String fKey;

        Pref(final Group iGroup, final T iDefault) {
            fDefault = iDefault;
            fGroup = iGroup;
            fIndex = fGroup.nextIndex();
            // The listener is registered for this Pref's key, so getKey already runs during
            // construction.
            Prefs.addListener(new PrefListener() {
                public void prefChanged(final PrefEvent iEvent) {
                    final List<ChangeListener> theListeners;
                    // Copies the listeners under the lock and notifies them outside it, so a
                    // listener may add or remove listeners without disturbing this loop.
                    synchronized (fListeners) {
                        theListeners = new ArrayList<ChangeListener>(fListeners);
                    }
                    final ChangeEvent theEvent = new ChangeEvent(Pref.this);
                    for (final ChangeListener theListener : theListeners) {
                        theListener.stateChanged(theEvent);
                    }
                }
            }, getKey());
        }

        public boolean isSet() {
            return Prefs.exists(getKey());
        }

        /**
         * Counts only declared fields whose type is Pref or a subclass, skipping others such as
         * the Group; the fIndex-th of them names this Pref. Inherited fields are not searched. If
         * nothing matches, fKey stays null, which only the assertion reports, and only when
         * assertions are enabled.
         */
        public synchronized java.lang.String getKey() {
            if (fKey == null) {
                int theCounter = 0;
                for (final Field theField : fGroup.getContainer().getDeclaredFields()) {
                    if (Pref.class.isAssignableFrom(theField.getType())) {
                        if (theCounter++ == fIndex) {
                            fKey = convertFieldNameToKey(fGroup.getPrefix(), theField.getName());
                            break;
                        }
                    }
                }
            }
            assert fKey != null;
            return fKey;
        }

        protected T getDefault() {
            return fDefault;
        }

        /**
         * Duplicates are kept, so a listener added twice is notified twice per change, and each
         * remove drops one occurrence.
         */
        public synchronized void addChangeListener(final ChangeListener iListener) {
            synchronized (fListeners) {
                fListeners.add(iListener);
            }
        }

        public void removeChangeListener(final ChangeListener iListener) {
            synchronized (fListeners) {
                fListeners.remove(iListener);
            }
        }
    }

    public static class String extends Pref<java.lang.String> {
        public String(final Group iGroup) {
            this(iGroup, "");
        }

        public String(final Group iGroup, final java.lang.String iDefault) {
            super(iGroup, iDefault);
        }

        public java.lang.String get() {
            return Prefs.getStringPref(getKey(), getDefault());
        }

        public void set(final java.lang.String iValue) {
            Prefs.setStringPref(getKey(), iValue);
        }
    }

    public static class Integer extends Pref<java.lang.Integer> {
        public Integer(final Group iGroup) {
            this(iGroup, java.lang.Integer.valueOf(0));
        }

        public Integer(final Group iGroup, final java.lang.Integer iDefault) {
            super(iGroup, iDefault);
        }

        public java.lang.Integer get() {
            // The default is unboxed here, so it must not be null; the same holds for the Boolean
            // and Double prefs.
            return Prefs.getIntegerPref(getKey(), getDefault().intValue());
        }

        public void set(final java.lang.Integer iValue) {
            Prefs.setIntegerPref(getKey(), iValue);
        }
    }

    public static class Boolean extends Pref<java.lang.Boolean> {
        public Boolean(final Group iGroup) {
            this(iGroup, java.lang.Boolean.FALSE);
        }

        public Boolean(final Group iGroup, final java.lang.Boolean iDefault) {
            super(iGroup, iDefault);
        }

        public java.lang.Boolean get() {
            return Prefs.getBooleanPref(getKey(), getDefault().booleanValue());
        }

        public void set(final java.lang.Boolean iValue) {
            Prefs.setBooleanPref(getKey(), iValue);
        }
    }

    public static class Double extends Pref<java.lang.Double> {
        public Double(final Group iGroup) {
            this(iGroup, java.lang.Double.valueOf(0.0));
        }

        public Double(final Group iGroup, final java.lang.Double iDefault) {
            super(iGroup, iDefault);
        }

        public java.lang.Double get() {
            return Prefs.getDoublePref(getKey(), getDefault().doubleValue());
        }

        public void set(final java.lang.Double iValue) {
            Prefs.setDoublePref(getKey(), iValue);
        }
    }

    public static class IntegerArray extends Pref<java.lang.Integer[]> {
    	public IntegerArray(final Group iGroup) {
    		this(iGroup, new java.lang.Integer[0]);
    	}
    	
    	public IntegerArray(final Group iGroup, final java.lang.Integer... iDefault) {
    		super(iGroup, iDefault);
    	}
    		
    	public java.lang.Integer[] get() {
    		// The default is joined into the stored string form so that a missing key also goes
    		// through split; a default of {1, 2} reads back as [1, 2].
    		return split(Prefs.getStringPref(getKey(), join(getDefault(), ';')));
    	}
    	
    	public void set(final java.lang.Integer[] iValue) {
    		Prefs.setStringPref(getKey(), join(iValue, ';'));
    	}

    	/**
    	 * Blank input gives an empty array. Otherwise empty tokens between repeated ';' are
    	 * skipped, and each token is trimmed and parsed, so " 3; 5;;7" gives [3, 5, 7]. A
    	 * non-numeric token throws NumberFormatException.
    	 */
    	private static java.lang.Integer[] split(final java.lang.String iValue) {
    		if (iValue.trim().length() == 0) {
    			return new java.lang.Integer[0];
    		} else {
	    		final StringTokenizer theTok = new StringTokenizer(iValue, ";");
	    		final java.lang.Integer[] theArr = new java.lang.Integer[theTok.countTokens()];
	    		for (int i = 0; i < theArr.length;) {
	    			theArr[i] = new java.lang.Integer(theTok.nextToken().trim());
	    			++i;
	    		}
	    		return theArr;
    		}
    	}
    }
    
    public static class StringArray extends Pref<java.lang.String[]> {
        /**
         * Every character here acts as a delimiter when splitting, but only the first is written
         * when joining.
         */
        private final java.lang.String iDelimiters;

        public StringArray(final Group iGroup) {
            this(iGroup, new char[]{';'}, new java.lang.String[0]);
        }

        public StringArray(final Group iGroup, final java.lang.String... iDefault) {
            this(iGroup, new char[]{';'}, iDefault);
        }

        public StringArray(final Group iGroup, final char[] iDelimiters) {
            this(iGroup, iDelimiters, new java.lang.String[0]);
        }

        public StringArray(final Group iGroup, final char[] iDelimiters, final java.lang.String... iDefault) {
            // The default array is cloned so that later changes to the caller's array do not alter
            // it.
            super(iGroup, iDefault.clone());
            // At least one delimiter is needed because get and set both use the first one.
            assert iDelimiters != null;
            assert iDelimiters.length > 0;
            this.iDelimiters = new java.lang.String(iDelimiters);
        }

        public java.lang.String[] get() {
            return split(Prefs.getStringPref(getKey(), join(getDefault(), iDelimiters.charAt(0))));
        }

        public void set(final java.lang.String[] iValue) {
            Prefs.setStringPref(getKey(), join(iValue, iDelimiters.charAt(0)));
        }

        /**
         * With delimiters ";," the stored "a, b;c" reads back as ["a", "b", "c"]. Tokens are
         * trimmed and empty ones skipped, so elements lose their outer spaces, and an element
         * containing a delimiter comes back split.
         */
        private java.lang.String[] split(final java.lang.String iValue) {
            if (iValue.trim().length() == 0) {
                return new java.lang.String[0];
            } else {
                final StringTokenizer theTok = new StringTokenizer(iValue, iDelimiters);
                final java.lang.String[] theArr = new java.lang.String[theTok.countTokens()];
                for (int i = 0; i < theArr.length; /*incremented in body*/) {
                    theArr[i] = theTok.nextToken().trim();
                    ++i;
                }
                return theArr;
            }
        }
    }
}
