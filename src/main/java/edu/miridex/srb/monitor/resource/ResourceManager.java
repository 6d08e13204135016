/*
 * Declares a public class with no fields or methods.
 */
package edu.miridex.srb.monitor.resource;

public class ResourceManager {

}
