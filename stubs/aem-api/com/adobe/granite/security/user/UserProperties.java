/*
 * Stand-in for AEM's user properties API (com.adobe.granite.security.user.UserProperties), written
 * from this project's callers; the AEM host stand-in (stubs/host) implements it.
 */
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;

public interface UserProperties {

    String PROFILE = "profile";

    String getAuthorizableID();

    String getDisplayName() throws RepositoryException;

    String getProperty(String relPath) throws RepositoryException;

}
