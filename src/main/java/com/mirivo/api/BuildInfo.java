package com.mirivo.api;

/**
 * API Library - Build Information
 * 
 * This class contains constant fields with information about current package build.
 */
public class BuildInfo {

	/**
	 * Version of the library build.
	 */
	public final static String VERSION = "3.5.84";

}
