/*
 * Pairs a status code with untyped content; the reader checks getStatus first and then casts
 * getContent to the matching bean.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * A report from the plugin: status 256 login (BmNewInfoEntity), 512 pay (BmPayEntity).
 */
public class BaseEntity {
    private final int status;
    private final Object content;

    public BaseEntity(int status, Object content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public Object getContent() {
        return content;
    }
}
