/*
 * Stand-in for Katalon Studio, the host program that loads keyword classes: the annotation that
 * marks a method as a keyword.
 */
package com.kms.katalon.core.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Keyword {
}
