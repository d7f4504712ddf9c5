/*
 * Keeps a session id in one eagerly created shared instance, reached through instance(); it reads
 * null until setSid is called.
 */
package com.garnovan.cqll.aligames;

public class AccountInfo {
    private static final AccountInfo instance = new AccountInfo();
    private String sid;

    public static final AccountInfo instance() {
        return instance;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return this.sid;
    }
}
