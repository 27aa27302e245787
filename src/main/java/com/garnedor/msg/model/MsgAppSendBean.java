/*
 * Request values for an app push message: the recipients, a title and the content, plus the
 * inherited server and credentials.
 */
package com.garnedor.msg.model;

import java.util.List;

public class MsgAppSendBean extends BaseMsgBean {
    private List<String> toUsers;
    private String title;
    private String content;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
