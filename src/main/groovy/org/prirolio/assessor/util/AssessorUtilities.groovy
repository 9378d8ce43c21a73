/*
 * Holds the properties loaded from the application's properties files and the user properties given
 * with -D. A user property wins over a loaded one of the same name.
 */
package org.prirolio.assessor.util

@Singleton
class AssessorUtilities {
    Properties loadedProperties = new Properties()

    Map<String, String> userProperties = [:]

    def loadProperties(String path) {
        new File(path).withInputStream { loadedProperties.load(it) }
    }

    def addUserProperty(def name, def value) {
        userProperties[name as String] = value as String
    }

    String getUserProperty(String name) {
        return userProperties.containsKey(name) ? userProperties[name] : loadedProperties.getProperty(name)
    }
}
