/*
 * Request values for an app IM article message: the recipients, a title and a link url, plus the
 * inherited server and credentials.
 */
package com.garnedor.msg.model;

import java.util.List;

public class MsgAppImSendArticleBean extends BaseMsgBean {
    private List<String> toUsers;
    private String title;
    private String url;

    public List<String> getToUsers() {
        return toUsers;
    }

    public void setToUsers(List<String> toUsers) {
        this.toUsers = toUsers;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
