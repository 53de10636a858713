/*
 * Declares read access to a user's id, first and last names, and email.
 */
package com.adobe.scc.spi;

public interface SCUser {

    String getId();

    String getFirstName();

    String getLastName();

    String getEmail();

}
