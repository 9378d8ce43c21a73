/*
 * A connected target. The OVAL tests read it only through these members.
 */
package org.prirolio.session.intf

interface ISession {
    /** The whole text of a regular file, or null when there is no readable file at the path. */
    String readFile(String path)

    /** The OVAL family of the target, for example unix or windows. */
    String getFamily()

    /** The name of the target host, as reports name it. */
    String getHost()

    def disconnect()
}
