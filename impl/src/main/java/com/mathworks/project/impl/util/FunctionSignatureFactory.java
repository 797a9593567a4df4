/*
 * Builds a FunctionSignature from a file by parsing it into an MTree and taking the input and
 * output argument names of the first FUNCTION node found. The signature is named after the file's
 * base name. A parse failure is printed and leaves both argument lists empty, as does a file with
 * no function.
 */
package com.mathworks.project.impl.util;

import com.mathworks.project.impl.model.FunctionSignature;
import com.mathworks.widgets.text.mcode.MTree;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FunctionSignatureFactory
{
    public static FunctionSignature getFunctionSignature(File file) 
    {
    	return getSignatureFromFile(file);
    }

    private static FunctionSignature getSignatureFromFile(File file) 
    {
    	List<String> inputs = new LinkedList<String>();
    	List<String> outputs = new LinkedList<String>();    		
    	
        if(file != null)
        {
        	MTree file_parse_tree = null;
        	try {
            	file_parse_tree = MTree.parse(new File(file.toString()));        		
        	} catch (Exception e)
        	{
        		e.printStackTrace();
        	}

        	if(file_parse_tree != null && !file_parse_tree.isEmpty())
        	{
        		List<MTree.Node> functions = file_parse_tree.findAsList(new MTree.NodeType[]{MTree.NodeType.FUNCTION});
        		if(!functions.isEmpty()) {
        			// Only the first function found supplies arguments; later functions in the
        			// same file are ignored.
        			List<MTree.Node> i_args = functions.get(0).getInputArguments();
        			List<MTree.Node> o_args = functions.get(0).getOutputArguments();

        			// Ignored arguments ("~") are kept as placeholders
        			for(MTree.Node n : i_args)
        			{
        				if(MTree.NodeType.NOT.equals(n.getType()))
            				inputs.add("~");
        				else
        					inputs.add(n.getText());
        			}
        			for (MTree.Node d : o_args)
        			{
        				if(MTree.NodeType.NOT.equals(d.getType()))
            				outputs.add("~");
        				else
        					outputs.add(d.getText());
        			}
        		}
        	}
        }
        // The name drops directory and extension, so a file named foo.m gives the name foo.
        return new FunctionSignature(FilenameUtils.getBaseName(file.getName()), inputs, outputs);
    }
}
