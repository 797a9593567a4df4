/*
 * Produces an enum parameter's options and default by running a MATLAB expression against the
 * project configuration document. evaluate fills the expression's XPath placeholders, then runs it
 * asking for two outputs: directly when already on the MATLAB thread, or queued through a shared
 * Matlab instance otherwise. One CompletionObserver checks the output of either path and hands an
 * OptionListWithDefault to the callback.
 */
package com.mathworks.project.impl.model;

import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.project.impl.plugin.DefaultXpathEvaluator;
import com.mathworks.util.ParameterRunnable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * A MATLAB expression that returns enum options and their default value.
 */
public class MatlabEnumOptionExpression implements EnumOptionExpression {
    private final String fParamKey;
    private final MatlabExpression fExpression;
    /**
     * Static, so every instance queues its asynchronous calls through the same Matlab object.
     */
    private static Matlab sMatlab = new Matlab();
	
    public MatlabEnumOptionExpression(String paramKey, MatlabExpression expression) {
    	fParamKey = paramKey;
        fExpression = expression;
    }
    
	@Override
	public boolean hasReference(String path) {
        return fExpression.hasReference(path);
    }

	@Override
	public void evaluate(final XslInput input, final ParameterRunnable<OptionListWithDefault> r) {
		// The "configuration" evaluator resolves each ${...} XPath in the expression against the
		// input document before the code is run.
		final String code = fExpression.getCode(input.getDocument(), new DefaultXpathEvaluator("configuration"));
        // Captured once, so the observer knows which path produced its value.
        final boolean isSync = NativeMatlab.nativeIsMatlabThread();
        
        final CompletionObserver ob = new CompletionObserver() {
			public void completed(int exitCode, Object value) {
            	// The exit-code check applies only to the asynchronous path; the synchronous path
            	// passes a placeholder exit code and reports failures through its catch block
            	// instead.
            	if(!isSync && Matlab.getExecutionStatus(exitCode) != 0) {
            		throw new IllegalStateException("Unable to execute MATLAB code: '" + code + "'");
            	}
                
            	Object[] output = (Object[]) value;
                // MATLAB's empty [] arrives as a zero-length double[], which is rejected here
                // before the cast to String[] below.
                if((output[0] instanceof double[]) && (((double[])output[0]).length == 0)) {
                	throw new IllegalStateException("The following MATLAB code for populating the options for '" + fParamKey + "' returned nothing. An enum option callback must always return at least one option. " + code);
                }
            	
                // If no options are returned, use a single empty option.
            	String[] options = (String[]) output[0];
                if(options.length==0) {
                	Map<String, String> optionMap = new HashMap<String, String>();
                	optionMap.put("", "");
        			OptionListWithDefault result = new OptionListWithDefault(optionMap, "");
                    r.run(result);
                }
                // Otherwise parse the output to extract the default option.
                else {
	                // The second output is the default and must be one of the options, so options
	                // {"a", "b"} with default "c" throws.
	                String defaultOption = (String) output[1];
	                // LinkedHashMap keeps MATLAB's option order; each option maps to itself, and
	                // duplicates collapse into one entry.
	                Map<String, String> optionMap = new LinkedHashMap<String, String>();
	                for(String option : options) {
	                	optionMap.put(option, option);
	                }
	                
	                if(!optionMap.containsKey(defaultOption)) {
	                	throw new IllegalStateException(
	                			"MATLAB code '"
	                					+ code
	                					+ "' returned default option '"
	                					+ defaultOption
	                					+ "' not in the list of options: "
	                					+ optionMap.values());
	                }
	
	    			r.run(new OptionListWithDefault(optionMap, defaultOption));
                }
            }
        };
        
        if(isSync) {
            try {
            	Logger.log(this, "evaluate", "Running %s synchronously", code);
                
                // Blocking call on the current MATLAB thread, asking for two outputs: the options
                // and the default.
                Object outputs = Matlab.mtFevalConsoleOutput("eval", new Object[] {code}, 2);
                
                Matlab.whenMatlabReady(new Runnable() {
                	public void run() {
                		
                	}
                });
                
                // Reuses the observer so both paths share the same checks; here the callback runs
                // before evaluate returns.
                ob.completed(Integer.MAX_VALUE, outputs);
                Logger.log(this, "evaluate", "%s returned synchronously", code);
            }
            catch(Exception e) {
            	Logger.log(this, "evaluate", "Failed to run %s synchronously", code);
                e.printStackTrace();
                // Any failure, including an IllegalStateException thrown by the observer, is
                // wrapped again and rethrown to the caller.
                throw new IllegalStateException(e);
            }
        }
        else {
        	Logger.log(this, "evaluate", "Running %s asynchronously", code);
            // Returns at once; the observer runs later with the result, so the callback fires
            // after evaluate has returned.
            sMatlab.fevalConsoleOutput("eval", new Object[] {code}, 2, ob);
        }
	}
}
