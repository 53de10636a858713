/*
 * Declares the single operation of adding an access control entry to an ACL.
 */
package com.adobe.scc.spi;

public interface SCACL {

    void extendACL(SCACE ace);

}
