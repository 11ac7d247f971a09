/*
 * Stand-in for Katalon Studio, the host program that runs test cases: marks the running test step
 * passed, or failed and stopped.
 */
package com.kms.katalon.core.util

public class KeywordUtil {

	static void markPassed(String message) {

		println(message)
	}

	// An Error, so that no catch (Exception) in a keyword keeps the step from stopping.
	static void markFailedAndStop(String message) {

		println(message)
		throw new AssertionError(message)
	}
}
