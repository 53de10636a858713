/*
 * Stand-in for AEM's user properties API (com.adobe.granite.security.user.UserPropertiesManager),
 * written from this project's callers; the AEM host stand-in (stubs/host) implements it.
 */
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.Authorizable;

public interface UserPropertiesManager {

    UserProperties getUserProperties(Authorizable authorizable, String relPath) throws RepositoryException;

}
