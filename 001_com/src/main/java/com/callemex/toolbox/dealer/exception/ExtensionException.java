/*
 * Checked exception that only carries the message given to its constructor.
 */
package com.callemex.toolbox.dealer.exception;

public class ExtensionException extends Exception{

	private static final long serialVersionUID = 1L;
    
	public ExtensionException(String message) {  
    	super(message);  
    }  

}
