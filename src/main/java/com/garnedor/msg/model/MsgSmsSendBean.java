/*
 * SMS request values: the phone numbers in phones and the text content, plus the inherited server
 * and credentials.
 */
package com.garnedor.msg.model;

import java.util.List;

public class MsgSmsSendBean extends BaseMsgBean {
    private List<String> phones;
    private String content;

    public List<String> getPhones() {
        return phones;
    }

    public void setPhones(List<String> phones) {
        this.phones = phones;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
