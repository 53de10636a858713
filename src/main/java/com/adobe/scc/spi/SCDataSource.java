/*
 * Declares access to the config, a DAM root string, new connections, and a user name with its JCR
 * session.
 */
package com.adobe.scc.spi;

import javax.jcr.Session;

public interface SCDataSource {

    SCConfig getConfig();

    String getDamRoot();

    SCConnection createConnection();

    String getSCUser();

    Session getSCSession();

}
