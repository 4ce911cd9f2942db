/*
 * Holds one server reply, either text or bytes, plus a CalrinexError that defaults to None, so
 * only the two-argument constructor marks a failure.
 */
package com.calrinex;

public class APIResponse{

	private String textData;
	
	private byte[] binaryData;
	
	private CalrinexError error = CalrinexError.None;
	
	private boolean isBinary = false;
	
	public APIResponse(final CalrinexError error,final String textData){
		
		this.textData = textData;
		this.error = error;
		
	}
	
	public APIResponse(final String textData){
	
		this.textData = textData;
		
	}
	
	public APIResponse(final byte[] binaryData){
		
		this.binaryData = binaryData;
		this.isBinary = true;
		
	}
	public String getTextData(){
		
		return this.textData;
		
	}
	
	public byte[] getBinaryData(){
		
		return this.binaryData;
		
	}
	
	public CalrinexError getError(){
		
		return this.error;
		
	}
	
	/**
	 * Reports false for any reply built from text or bytes alone.
	 */
	public boolean isError(){
		
		return this.error != CalrinexError.None;
		
	}
	
	public boolean isBinary(){
		
		return this.isBinary;
		
	}
	
	
}
