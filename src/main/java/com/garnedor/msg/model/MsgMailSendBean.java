/*
 * Mail request values: the addresses in to, a subject and the content. The same bean serves single
 * and batch sends, and for a batch send the tests expect one id per address.
 */
package com.garnedor.msg.model;

import java.util.List;

public class MsgMailSendBean extends BaseMsgBean {
    private List<String> to;
    private String subject;
    private String content;

    public List<String> getTo() {
        return to;
    }

    public void setTo(List<String> to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
