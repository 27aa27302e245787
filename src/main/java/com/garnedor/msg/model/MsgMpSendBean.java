/*
 * Request values for an MP message: the recipients and the text content, plus the inherited server
 * and credentials.
 */
package com.garnedor.msg.model;

import java.util.List;

public class MsgMpSendBean extends BaseMsgBean {
    private List<String> toUsers;
    private String content;

    public List<String> getToUsers() {
        return toUsers;
    }

    public void setToUsers(List<String> toUsers) {
        this.toUsers = toUsers;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
