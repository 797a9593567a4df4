/*
 * Pairs an ordered option map with the chosen default; the map is copied on the way in and on each
 * getOptions call, so callers cannot change the stored list.
 */
package com.mathworks.project.impl.model;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * An enumerated list of options with a default option.
 */
public class OptionListWithDefault {
    private final Map<String, String> fOptions;
    private final String fDefaultOption;
    
    public OptionListWithDefault(Map<String, String> options, String defaultOption) {
        // The LinkedHashMap copy keeps the order in which the options arrived.
        fOptions = new LinkedHashMap<String, String>(options);
        fDefaultOption = defaultOption;
    }
    
    public Map<String, String> getOptions() {
    	return new LinkedHashMap<String, String>(fOptions);
    }
    
    public String getDefault() {
        return fDefaultOption;
    }
    
    public String toString() {
    	return "options: " + fOptions + ", default: " + fDefaultOption;
    }
}
