/*
 * An immutable value set once in the constructor; serverid travels with the role alongside the
 * server's display name.
 */
package com.renribex.sdkproxy.entity;

/**
 * The role the game reports with sdkReport; pay sends its name and server.
 */
public class RoleEntity {
    private final String rolename;
    private final String servername;
    private final String serverid;

    public RoleEntity(String rolename, String servername, String serverid) {
        this.rolename = rolename;
        this.servername = servername;
        this.serverid = serverid;
    }

    public String getRolename() {
        return rolename;
    }

    public String getServername() {
        return servername;
    }

    public String getServerid() {
        return serverid;
    }
}
