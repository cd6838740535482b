/*
 * Declares an empty public class in the service package.
 */
package ai.brivetix.service;

public class DatabaseManager {

}
