/*
 * A mutable bean: the parser fills it through the setters, and the game reads the uid, game id and
 * channel back through the getters.
 */
package com.renribex.sdkproxy.entity;

/**
 * The game login server's answer as GameApi parses it.
 */
public class AuthEntity {
    /**
     * MainActivity shows this as the first argument of the login_success text.
     */
    private String gameUid;
    private String gameid;
    private String channel;
    private boolean open;
    private String openContent;

    public String getGameUid() {
        return gameUid;
    }

    public void setGameUid(String gameUid) {
        this.gameUid = gameUid;
    }

    public String getGameid() {
        return gameid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setOpenContent(String openContent) {
        this.openContent = openContent;
    }
}
