/*
 * Carries only the inherited server and credentials, for the registration lookup.
 */
package com.garnedor.msg.model;

public class AppServiceBean extends BaseMsgBean {
}
