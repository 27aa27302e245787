/*
 * Starts two local servers before any test runs. One listens on the port of msg_push.setting with
 * that file's client; the other listens on port 8091 with its own client and one-second tokens.
 * Each public PushMsgService call is then driven against them. The helpers data and id assert a
 * 200 reply and unwrap its data or its id, and upload writes a temp file and sends it. Some tests
 * chain calls: image and file messages use an uploaded id, a notice is saved twice, and the token
 * tests count the tokens a server has issued.
 */
package com.garnedor.msg.push;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garnedor.msg.model.AppServiceBean;
import com.garnedor.msg.model.MsgAppImSendArticleBean;
import com.garnedor.msg.model.MsgAppImSendFileBean;
import com.garnedor.msg.model.MsgAppImSendImgBean;
import com.garnedor.msg.model.MsgAppImSendTextBean;
import com.garnedor.msg.model.MsgAppSendBean;
import com.garnedor.msg.model.MsgAttachmentSendBean;
import com.garnedor.msg.model.MsgMailSendBean;
import com.garnedor.msg.model.MsgMpSendBean;
import com.garnedor.msg.model.MsgNoticeSendBean;
import com.garnedor.msg.model.MsgSmsSendBean;
import com.garnedor.msg.result.ApiResponse;
import msgserver.MsgServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every job through PushMsgService, against the stand-in service of stubs/ on the port of
 * msg_push.setting; the beans leave server and credentials empty unless a test sets them.
 */
class PushMsgServiceTest {
    /**
     * Two recipients shared by every test that addresses users.
     */
    private static final List<String> USERS = Arrays.asList("zhangsan", "lisi");
    /**
     * startServers reads its port, 8091, back out of this URL, so the server and the beans that
     * name it always agree.
     */
    private static final String SHORT_LIVED_SERVER = "http://localhost:8091";

    /**
     * The same values the service falls back to, so the assertions compare against the clientId
     * and scope the server was started with.
     */
    private static Properties settings;
    private static MsgServer msgServer;
    private static MsgServer shortLivedServer;

    /**
     * Because the field is static, JUnit makes one directory for the whole class, and each upload
     * overwrites the same note.txt in it.
     */
    @TempDir
    static Path tempDir;

    /**
     * JUnit by default makes one test instance per test method, so each test builds its own
     * PushMsgService.
     */
    private final PushMsgService service = new PushMsgService();

    /**
     * Both servers must be listening before any test runs; if a port is already taken,
     * HttpServer.create throws and every test fails. shortLivedServer issues tokens that live 1
     * second, which the expiry test relies on.
     */
    @BeforeAll
    static void startServers() throws IOException {
        settings = MsgServer.settings();
        msgServer = MsgServer.fromSettings();
        msgServer.start();
        shortLivedServer = new MsgServer(URI.create(SHORT_LIVED_SERVER).getPort(), "other-client", "other-secret", "other", 1);
        shortLivedServer.start();
    }

    /**
     * stop(0) closes each server without waiting for exchanges still in progress.
     */
    @AfterAll
    static void stopServers() {
        msgServer.stop();
        shortLivedServer.stop();
    }

    /**
     * When the code is not 200, the reply's msg becomes the assertion message, so a refusal shows
     * why it happened. A 200 reply without data fails as well.
     */
    private static Object data(ApiResponse reply) {
        assertEquals(200, reply.getCode(), reply.getMsg());
        assertNotNull(reply.getData());
        return reply.getData();
    }

    /**
     * Use this for replies whose data is a JSON object with an id, such as message, upload and
     * notice replies. A batch mail reply holds an array and goes through data instead.
     */
    private static String id(ApiResponse reply) {
        String id = ((JSONObject) data(reply)).getString("id");
        assertNotNull(id);
        return id;
    }

    /**
     * Writes content to note.txt as UTF-8, replacing any earlier file of that name, and uploads
     * it. It returns the raw reply so each caller chooses how to unwrap it.
     */
    private ApiResponse upload(String content) throws IOException {
        MsgAttachmentSendBean bean = new MsgAttachmentSendBean();
        bean.setFile(Files.write(tempDir.resolve("note.txt"), content.getBytes(StandardCharsets.UTF_8)).toFile());
        return service.uploadMsgAttachment(bean);
    }

    /**
     * An AppServiceBean with nothing set must reach the server of the settings, which answers with
     * its own clientId and scope.
     */
    @Test
    void getAppServiceAnswersWithTheClientOfTheSettings() {
        JSONObject registration = (JSONObject) data(service.getAppService(new AppServiceBean()));
        assertEquals(settings.getProperty("clientId"), registration.getString("clientId"));
        assertEquals(settings.getProperty("scope"), registration.getString("scope"));
    }

    /**
     * The size is counted in bytes: "hello, " is 7 bytes and each of the two Chinese characters
     * takes 3 in UTF-8, so 13 is expected.
     */
    @Test
    void uploadMsgAttachmentStoresTheFile() throws IOException {
        JSONObject attachment = (JSONObject) data(upload("hello, 世界"));
        assertNotNull(attachment.getString("id"));
        assertEquals("note.txt", attachment.getString("name"));
        assertEquals("hello, 世界".getBytes(StandardCharsets.UTF_8).length, attachment.getIntValue("size"));
    }

    /**
     * Passes when the reply is 200 and carries an id; the value of the id is not checked.
     */
    @Test
    void postMsgSmsMessage() {
        MsgSmsSendBean bean = new MsgSmsSendBean();
        bean.setPhones(Arrays.asList("13800000001", "13800000002"));
        bean.setContent("Your code is 1234");
        id(service.postMsgSmsMessage(bean));
    }

    @Test
    void postMsgMpMessage() {
        MsgMpSendBean bean = new MsgMpSendBean();
        bean.setToUsers(USERS);
        bean.setContent("Your order has shipped");
        id(service.postMsgMpMessage(bean));
    }

    @Test
    void postMsgAppImTextMessage() {
        MsgAppImSendTextBean bean = new MsgAppImSendTextBean();
        bean.setToUsers(USERS);
        bean.setContent("Meeting at ten");
        id(service.postMsgAppImTextMessage(bean));
    }

    @Test
    void postMsgAppImArticleMessage() {
        MsgAppImSendArticleBean bean = new MsgAppImSendArticleBean();
        bean.setToUsers(USERS);
        bean.setTitle("Release notes");
        bean.setUrl("http://localhost/notes");
        id(service.postMsgAppImArticleMessage(bean));
    }

    /**
     * The mediaId must be one the server stored from an upload; the server answers 400 to an
     * unknown one.
     */
    @Test
    void postMsgAppImImgMessageWithAnUploadedId() throws IOException {
        MsgAppImSendImgBean bean = new MsgAppImSendImgBean();
        bean.setToUsers(USERS);
        bean.setMediaId(id(upload("image")));
        id(service.postMsgAppImImgMessage(bean));
    }

    @Test
    void postMsgAppImFileMessageWithAnUploadedId() throws IOException {
        MsgAppImSendFileBean bean = new MsgAppImSendFileBean();
        bean.setToUsers(USERS);
        bean.setMediaId(id(upload("file")));
        id(service.postMsgAppImFileMessage(bean));
    }

    @Test
    void postMsgMailMessage() {
        MsgMailSendBean bean = new MsgMailSendBean();
        bean.setTo(Collections.singletonList("a@example.com"));
        bean.setSubject("Hello");
        bean.setContent("One mail");
        id(service.postMsgMailMessage(bean));
    }

    /**
     * Two addresses must give two ids that differ, meaning one mail per address.
     */
    @Test
    void postMsgMailBathMessageGivesOneIdForEachAddress() {
        MsgMailSendBean bean = new MsgMailSendBean();
        bean.setTo(Arrays.asList("a@example.com", "b@example.com"));
        bean.setSubject("Hello");
        bean.setContent("Two mails");
        JSONArray ids = (JSONArray) data(service.postMsgMailBathMessage(bean));
        assertEquals(2, ids.size());
        assertNotEquals(ids.get(0), ids.get(1));
    }

    @Test
    void postMsgAppPushMessage() {
        MsgAppSendBean bean = new MsgAppSendBean();
        bean.setToUsers(USERS);
        bean.setTitle("Reminder");
        bean.setContent("Check in today");
        id(service.postMsgAppPushMessage(bean));
    }

    /**
     * The first save leaves id empty and gets a new id. The second sends that id with new content
     * and must get the same id back, which shows the notice was changed rather than added.
     */
    @Test
    void postMsgNoticeMessageSavedAgainKeepsItsId() {
        MsgNoticeSendBean bean = new MsgNoticeSendBean();
        bean.setTitle("Maintenance");
        bean.setContent("Sunday 2:00");
        String id = id(service.postMsgNoticeMessage(bean));
        bean.setId(id);
        bean.setContent("Sunday 3:00");
        assertEquals(id, id(service.postMsgNoticeMessage(bean)));
    }

    /**
     * The first call makes sure the settings client already has a token, whatever ran before. The
     * second names the same server and clientId, and the test expects the number of issued tokens
     * to stay the same.
     */
    @Test
    void aTokenIsReusedForTheSameServerScopeAndClient() {
        data(service.getAppService(new AppServiceBean()));
        int issued = msgServer.issuedTokens();
        AppServiceBean sameClient = new AppServiceBean();
        sameClient.setServer(settings.getProperty("server"));
        sameClient.setClientId(settings.getProperty("clientId"));
        data(service.getAppService(sameClient));
        assertEquals(issued, msgServer.issuedTokens());
    }

    /**
     * Every connection value is overridden to reach the port-8091 server. The first call must get
     * that server's first token. After the sleep, that token is past its one-second lifetime, so
     * the second call must fetch a second one.
     */
    @Test
    void beanValuesOverrideTheSettingsAndAnExpiredTokenIsFetchedAnew() throws InterruptedException {
        AppServiceBean bean = new AppServiceBean();
        bean.setServer(SHORT_LIVED_SERVER);
        bean.setScope("other");
        bean.setClientId("other-client");
        bean.setClientSecret("other-secret");
        JSONObject registration = (JSONObject) data(service.getAppService(bean));
        assertEquals("other-client", registration.getString("clientId"));
        assertEquals(1, shortLivedServer.issuedTokens());

        // 2100 ms is 1100 ms beyond the 1000 ms lifetime, which leaves room for a slow first call.
        Thread.sleep(2100);
        data(service.getAppService(bean));
        assertEquals(2, shortLivedServer.issuedTokens());
    }

    /**
     * Without content, the server answers 400 with a message naming the missing field, and the
     * test expects that code and message to reach the caller. Once the content is set, a wrong
     * secret makes the token request fail, and the test expects the fixed message shown in place
     * of the server's.
     */
    @Test
    void aRefusedMessageOrTokenComesBackAsAFailure() {
        MsgSmsSendBean bean = new MsgSmsSendBean();
        bean.setPhones(Collections.singletonList("13800000001"));
        ApiResponse reply = service.postMsgSmsMessage(bean);
        assertEquals(400, reply.getCode());
        assertTrue(reply.getMsg().contains("content"), reply.getMsg());

        bean.setContent("Your code is 1234");
        bean.setClientSecret("wrong-secret");
        assertEquals("获取token失败", service.postMsgSmsMessage(bean).getMsg());
    }
}
