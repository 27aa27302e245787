/*
 * Request values for an app IM image message: the recipients and a mediaId, which the tests take
 * from the id in an upload reply.
 */
package com.garnedor.msg.model;

import java.util.List;

public class MsgAppImSendImgBean extends BaseMsgBean {
    private List<String> toUsers;
    private String mediaId;

    public List<String> getToUsers() {
        return toUsers;
    }

    public void setToUsers(List<String> toUsers) {
        this.toUsers = toUsers;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }
}
