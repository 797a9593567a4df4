/*
 * Finds the preference names that a target's plugin XML refers to, listens for changes to them,
 * and keeps an XML snapshot of their current values. The constructor scans the XML and registers
 * one shared listener under each name; each change rebuilds the snapshot and then notifies the
 * ChangeListeners added here. getPreferenceXml builds the snapshot on first use, and destroy
 * removes the Prefs registrations.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlWriter;
import com.mathworks.services.PrefEvent;
import com.mathworks.services.PrefListener;
import com.mathworks.services.Prefs;
import com.mathworks.util.MulticastChangeListener;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PrefsWatcher
{
    /**
     * Preference names found in the plugin XML, filled only by the constructor; a repeated name is
     * kept once.
     */
    private final Set<String> fUsedPrefs = new HashSet<String>();
    private final PrefListener fPrefListener;
    /**
     * Null until the first getPreferenceXml call or preference change.
     */
    private String fPreferenceXml;
    private final MulticastChangeListener fChangeListeners
                                        = new MulticastChangeListener();

    PrefsWatcher(final Target target) {
        final String targetXml = target.getPlugin().getXml();
        // The XML is split on braces, angle brackets, slashes, quotes and whitespace, and the
        // token after each prefs token is taken as a name; for example, text containing
        // {prefs/Foo} yields Foo. A final prefs token with nothing after it is ignored.
        final StringTokenizer strtok = new StringTokenizer(targetXml, "{}<>/\"' \t");
        while (strtok.hasMoreTokens()) {
            final String token = strtok.nextToken();
            if (token.equals("prefs")) {
                if (strtok.hasMoreTokens())
                    fUsedPrefs.add(strtok.nextToken());
            }
        }

        fPrefListener = new PrefListener() {
            public void prefChanged(final PrefEvent evt) {
                // The snapshot is rebuilt before listeners are told, so a listener that calls
                // getPreferenceXml sees the new values; the event source is this anonymous
                // PrefListener, not the watcher.
                regeneratePreferenceXml();
                fChangeListeners.stateChanged(new ChangeEvent(this));
            }
        };

        for (String pref: fUsedPrefs) {
            Prefs.addListener(fPrefListener, pref);
        }
    }

    public void addChangeListener(final ChangeListener l) {
        fChangeListeners.addChangeListener(l);
    }

    public void removeChangeListener(final ChangeListener l) {
        fChangeListeners.removeChangeListener(l);
    }

    /**
     * Synchronized with regeneratePreferenceXml, so a caller never reads a half-built snapshot.
     */
    public synchronized String getPreferenceXml() {
        if (fPreferenceXml == null)
            regeneratePreferenceXml();
        return fPreferenceXml;
    }

    private synchronized void regeneratePreferenceXml()
    {
        // The snapshot holds a prefdir element with the preference directory and one element per
        // used preference with its current value; HashSet order means the element order is not
        // fixed.
        final XmlWriter writer = XmlApi.getInstance().create("prefs");
        writer.writeText("prefdir", new Object[] {Prefs.getPropertyDirectory()});

        for (String pref: fUsedPrefs)
            writer.writeText(pref, new Object[] {Prefs.getPref(pref)});
        fPreferenceXml = writer.getXML();
    }

    public Set<String> getUsedKeys() {
        // Returns a copy, so callers cannot change the set the watcher iterates.
        return new HashSet<String>(fUsedPrefs);
    }

    public void destroy() {
        // Removes the shared listener from each preference; ChangeListeners added to this watcher
        // stay in place.
        for (String pref: fUsedPrefs)
            Prefs.removeListener(fPrefListener, pref);
    }
}
