/*
 * Holds MATLAB code whose ${...} segments are XPath expressions, and runs that code with the
 * segments filled in from a project's configuration. The constructor replaces each ${...} with a
 * one-character '*' placeholder and records its position; getCode later splices each XPath result
 * into those positions. The evaluate variants send the spliced code to MATLAB's eval: with no
 * result and an optional wait, as an option list with a default, or as a raw object or string. The
 * object and string forms run inline when the current thread may execute MATLAB code.
 */
package com.mathworks.project.impl.model;

import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabWorker;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.project.impl.plugin.DefaultXpathEvaluator;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.project.impl.plugin.XpathEvaluator;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.util.ParameterRunnable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class MatlabExpression implements ReferenceSource {
    private final String fText;
    /**
     * Keys are placeholder offsets into fText, kept in ascending order by LinkedHashMap insertion
     * order; getCode relies on that order to shift later offsets.
     */
    private final Map<Integer, String> fParameters;
    private static final Matlab MATLAB = new Matlab();
    
    public MatlabExpression(String text) {
        final StringBuilder txt = new StringBuilder();
        final Map<Integer, String> params = new LinkedHashMap<Integer, String>();
        for(int i=0; i<text.length(); i++) {
            char ch = text.charAt(i);
            
            // Requires a character after the '$', so a trailing '$' is copied as plain text.
            boolean startBracket = (i < text.length() - 1)
                && (ch == '$')
                && (text.charAt(i + 1) == '{');
            
            if(startBracket) {
                // Parse a parameterized expression contained within ${}.
                i += 2;
                // The name ends at the next '}'; with no closing brace, indexOf returns -1 and
                // substring throws StringIndexOutOfBoundsException.
                int rbracket = text.indexOf('}', i);
                String name = text.substring(i, rbracket);
                                
                // Replace parameter names with '*', and map those locations
                // to the names of the parameters that are substituted for them.
                params.put(txt.length(), name);
                txt.append('*');
                // Jumps to the '}', so the loop's increment resumes just past it.
                i = rbracket;
            }
            else {
                // Leave normal text alone.
                txt.append(ch);
            }
        }   
        
        fText = txt.toString();
        fParameters = params;
    }
	
	@Override
	public boolean hasReference(String path) {
        // Matches by substring, so the path "a" counts as referenced by ${x/ab}.
        for (String ref : fParameters.values()) {
            if (ref.contains(path)) {
                return true;
            }
        }
        return false;
    }

	public void evaluate(Project proj, boolean wait, final String[] args) {
		DefaultXpathEvaluator eval = new DefaultXpathEvaluator("configuration");
		// Builds the project's configuration XML and compiles it, so that getCode can resolve the
		// XPaths against it.
		final String code = getCode(eval.compileInput(ProjectManager.configurationToXslInput(proj).getXML()), eval);
		
	    final CountDownLatch latch = new CountDownLatch(1);
	    new MatlabWorker<String>() {
	        @Override
			public String runOnMatlabThread() throws Exception {
	        	// Arguments are joined with ", " and appended as a call: code "f" with args {"1",
	        	// "'x'"} runs "f(1, 'x')"; an empty array gives "f()", and null runs the code as
	        	// it is.
	        	String argStr = "";
	        	if(args != null) {
		        	for(int i=0; i<args.length; i++) {
		        		argStr += args[i];
		        		if(i < args.length - 1) {
		        			argStr += ", ";
		        		}
		        	}
	        	}
	        	
	        	String execute = args == null ? code : code + "(" + argStr + ")";
	            // Requests no outputs; the empty string returned only moves the worker on to its
	            // dispatch-thread step.
	            feval("eval", new Object[]{execute}, 0);
	            return "";
	        }
	        @Override
			public void runOnAWTEventDispatchThread(String val) {
	            // Releases the caller that is blocked in latch.await below.
	            latch.countDown();
	        }
	    }.start();
	    
	    if(wait) {
	    	try {
	    		// Blocks until the worker's dispatch-thread step has run; an interrupt becomes an
	    		// IllegalStateException.
	    		latch.await();
	    	}
	    	catch(InterruptedException e) {
	    		throw new IllegalStateException(e);
	    	}
	    }
	}
	
	public void evaluate(Project proj, boolean wait) {
		evaluate(proj, wait, null);
	}
	
    /*
     * Evaluate to a list of String options and the default, passed to the callback.
     */
    public <CompiledInputType, CompiledXPathType> void evaluate(
            final CompiledInputType compiledInput,
            final XpathEvaluator<CompiledInputType, CompiledXPathType> eval,
            final ParameterRunnable<OptionListWithDefault> r) {
        final String code = getCode(compiledInput, eval);
        // Always asynchronous, and asks for two outputs: a string array of options and the
        // default, which must be one of them.
        MATLAB.fevalConsoleOutput("eval",new Object[] {code},2,new CompletionObserver() {
            public void completed(int exitCode, Object value) {
                // Failures surface as an IllegalStateException thrown inside the observer, not to
                // the caller of evaluate.
                if(Matlab.getExecutionStatus(exitCode) == 0) {
                    Object[] output = (Object[]) value;
                    String[] options = (String[]) output[0];
                    String defaultOption = (String) output[1];
                    Map<String, String> optionMap = new LinkedHashMap<String, String>();
                    // Each option maps to itself in MATLAB's order; duplicates collapse into one
                    // entry.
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
    
                    OptionListWithDefault result = new OptionListWithDefault(optionMap, defaultOption);
                    r.run(result);
                }
                else {
                    throw new IllegalStateException("Unable to execute MATLAB code: '" + code + "'");
                }
            }
        });
    }
    
	/*
	 * Evaluate the MATLAB expression. The evaluation can happen on any thread, synchronously or asynchronously.
	 */
    public <CompiledInputType, CompiledXPathType> void evaluateAsString(
            final CompiledInputType compiledInput,
            final XpathEvaluator<CompiledInputType, CompiledXPathType> eval,
            final ParameterRunnable<String> r) {
		evaluateAsObject(compiledInput, eval, new ParameterRunnable<Object>() {
			public void run(Object o) {
				// toString is applied to whatever MATLAB returned, so a numeric result arrives as
				// its Java string form.
				r.run(o.toString());
			}
		});
    }

    public <CompiledInputType, CompiledXPathType> void evaluateAsObject(
            final CompiledInputType compiledInput,
            final XpathEvaluator<CompiledInputType, CompiledXPathType> eval,
            final ParameterRunnable<Object> r) {
        final String code = getCode(compiledInput, eval);
        
        // Create observer for code completion.
        CompletionObserver ob = new CompletionObserver() {
			public void completed(int exitCode, Object value) {
            	if(Matlab.getExecutionStatus(exitCode) == 0) {
            		r.run(value);
            	}
            	else {
            		throw new IllegalStateException("Unable to execute MATLAB code: '" + code + "'");
            	}
            }
        };
        
        // Runs inline only when plugins may use the MATLAB thread, MATLAB is available and this is
        // that thread; otherwise the call is queued with the observer.
        boolean isSync = PluginManager.isMatlabThreadUseAllowed()
        	&& Matlab.isMatlabAvailable()
        	&& NativeMatlab.nativeIsMatlabThread();
        
        // Run code on the current thread.
        if(isSync) {
        	try {
        		Object output = Matlab.mtFevalConsoleOutput("eval", new Object[] {code}, 1);
        		// On the synchronous path the callback runs before evaluateAsObject returns, and
        		// any exception it throws is wrapped in the IllegalStateException below.
        		r.run(output);
        	}
        	catch(Exception e) {
        		throw new IllegalStateException("Unable to execute MATLAB code: '" + code + "'", e);
        	}
        }
        // Run code on the MATLAB thread.
        else {
        	MATLAB.fevalConsoleOutput("eval", new Object[] {code}, 1, ob); 
        }
	}
    
    <CompiledInputType, CompiledXPathType> String getCode(
            final CompiledInputType compiledInput,
            final XpathEvaluator<CompiledInputType, CompiledXPathType> eval) {
        
        // Compile all expressions within ${} for evaluation.
        Map<String, String> paramExpressions = new HashMap<String, String>();
        // Results are stored by XPath text, so a name repeated in the expression maps to a single
        // entry.
        for(String p : fParameters.values()) {
            CompiledXPathType compiled = eval.compileXPath(p);
            String expr = eval.evaluate(compiledInput, compiled);
            paramExpressions.put(p, expr);
        }
        
        // Replace the expressions within ${} with MATLAB code.
        StringBuilder result = new StringBuilder(fText);
        int offset = 0;
        for(Map.Entry<Integer, String> e : fParameters.entrySet()) {
            String expr = e.getValue();
            // offset is the total length change from earlier splices; each splice swaps one '*'
            // for its text and grows the string by length minus 1. Example: fText "a*b*" with
            // results "10" and "xyz" gives "a10b*" (offset 1), and then position 3+1=4 gives
            // "a10bxyz".
            int start = e.getKey() + offset;
            
            String replacement = paramExpressions.get(expr);
            result.replace(start, start + 1, replacement);
            
            int replacementLength = replacement.length();
            offset += replacementLength - 1;
        }
        
        String resultStr = result.toString();
        String normalized = StringUtils.normalizeSpace(resultStr);
        return normalized;
    }
}
