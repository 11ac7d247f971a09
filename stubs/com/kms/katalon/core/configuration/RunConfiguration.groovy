/*
 * Stand-in for Katalon Studio, the host program that runs test cases: the running test project's
 * settings.
 */
package com.kms.katalon.core.configuration

public class RunConfiguration {

	// The test project's folder: here the working folder.
	static String getProjectDir() {

		return System.getProperty("user.dir")
	}
}
