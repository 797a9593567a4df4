/*
 * Stand-in for the host program's preferences (com.mathworks.services). The values are kept in the
 * properties file "prefs.properties" in the preference folder: the folder named by the system
 * property "deploytool.prefdir", otherwise ".deploytool" in the user's home folder.
 */
package com.mathworks.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public final class Prefs {
    private static final String FILE_NAME = "prefs.properties";
    private static Properties sValues;
    private static final Map<String, List<PrefListener>> sListeners = new HashMap<String, List<PrefListener>>();

    private Prefs() {
    }

    /**
     * The preference folder, made when it does not exist yet.
     */
    public static String getPropertyDirectory() {
        String dir = System.getProperty("deploytool.prefdir");
        File folder = dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".deploytool");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    private static synchronized Properties values() {
        if (sValues == null) {
            sValues = new Properties();
            File file = new File(getPropertyDirectory(), FILE_NAME);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    sValues.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sValues;
    }

    public static void addListener(PrefListener listener, String key) {
        synchronized (sListeners) {
            List<PrefListener> list = sListeners.get(key);
            if (list == null) {
                list = new ArrayList<PrefListener>();
                sListeners.put(key, list);
            }
            list.add(listener);
        }
    }

    public static void removeListener(PrefListener listener, String key) {
        synchronized (sListeners) {
            List<PrefListener> list = sListeners.get(key);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public static boolean exists(String key) {
        return getPref(key) != null;
    }

    /**
     * The stored text of the preference; null when it is not set.
     */
    public static synchronized String getPref(String key) {
        return values().getProperty(key);
    }

    public static String getStringPref(String key, String defaultValue) {
        String value = getPref(key);
        return value != null ? value : defaultValue;
    }

    public static void setStringPref(String key, String value) {
        setPref(key, value);
    }

    public static int getIntegerPref(String key, int defaultValue) {
        String value = getPref(key);
        try {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setIntegerPref(String key, int value) {
        setPref(key, String.valueOf(value));
    }

    public static boolean getBooleanPref(String key) {
        return getBooleanPref(key, false);
    }

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        String value = getPref(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public static void setBooleanPref(String key, boolean value) {
        setPref(key, String.valueOf(value));
    }

    public static double getDoublePref(String key, double defaultValue) {
        String value = getPref(key);
        try {
            return value != null ? Double.parseDouble(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setDoublePref(String key, double value) {
        setPref(key, String.valueOf(value));
    }

    /**
     * Stores the value, writes the file and tells the key's listeners when the value changed.
     */
    private static void setPref(String key, String value) {
        synchronized (Prefs.class) {
            Properties values = values();
            if (Objects.equals(values.getProperty(key), value)) {
                return;
            }
            if (value == null) {
                values.remove(key);
            } else {
                values.setProperty(key, value);
            }
            try (OutputStream out = new FileOutputStream(new File(getPropertyDirectory(), FILE_NAME))) {
                values.store(out, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        List<PrefListener> listeners;
        synchronized (sListeners) {
            List<PrefListener> list = sListeners.get(key);
            listeners = list != null ? new ArrayList<PrefListener>(list) : new ArrayList<PrefListener>();
        }
        PrefEvent event = new PrefEvent(key);
        for (PrefListener listener : listeners) {
            listener.prefChanged(event);
        }
    }
}
