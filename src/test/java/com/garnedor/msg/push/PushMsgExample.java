/*
 * Runs four calls in order against the service of msg_push.setting and prints each reply as JSON.
 * The upload has to come first, because the image message takes its mediaId from the id in the
 * upload reply's data.
 */
package com.garnedor.msg.push;

import com.alibaba.fastjson.JSONObject;
import com.garnedor.msg.model.MsgAppImSendImgBean;
import com.garnedor.msg.model.MsgAttachmentSendBean;
import com.garnedor.msg.model.MsgMailSendBean;
import com.garnedor.msg.model.MsgSmsSendBean;
import com.garnedor.msg.result.ApiResponse;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Uploads a file, sends an SMS, an app IM image and a batch mail; the beans leave server and
 * credentials empty, so msg_push.setting is used.
 */
public class PushMsgExample {
    public static void main(String[] args) {
        PushMsgService service = new PushMsgService();

        MsgAttachmentSendBean attachment = new MsgAttachmentSendBean();
        // The path is relative, so README.md must be in the directory the example is started from.
        attachment.setFile(new File("README.md"));
        ApiResponse uploaded = service.uploadMsgAttachment(attachment);
        System.out.println("upload: " + JSONObject.toJSONString(uploaded));

        MsgSmsSendBean sms = new MsgSmsSendBean();
        sms.setPhones(Arrays.asList("13800000001", "13800000002"));
        sms.setContent("Your code is 1234");
        System.out.println("sms: " + JSONObject.toJSONString(service.postMsgSmsMessage(sms)));

        MsgAppImSendImgBean img = new MsgAppImSendImgBean();
        img.setToUsers(Collections.singletonList("zhangsan"));
        // The cast needs the upload reply's data to be a JSON object, which it is when the upload
        // succeeds; its id becomes the mediaId.
        img.setMediaId(((JSONObject) uploaded.getData()).getString("id"));
        System.out.println("img: " + JSONObject.toJSONString(service.postMsgAppImImgMessage(img)));

        MsgMailSendBean mail = new MsgMailSendBean();
        mail.setTo(Arrays.asList("a@example.com", "b@example.com"));
        mail.setSubject("Weekly report");
        mail.setContent("The report is attached.");
        // One call covers both addresses; the tests expect the reply data to be an array with one
        // id per address.
        System.out.println("mails: " + JSONObject.toJSONString(service.postMsgMailBathMessage(mail)));
    }
}
