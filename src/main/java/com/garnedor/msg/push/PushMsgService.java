/*
 * Sends messages (SMS, mail, mp, app IM, app push, notice), uploads attachments and looks up app
 * service data on a remote messaging server over HTTP. Every public method follows the same path:
 * it takes server, scope, clientId and clientSecret from the request bean, filling each empty one
 * from the msg_push.setting resource loaded once at class load. It then gets a client token
 * through getMsgToken, which reuses an unexpired entry in the static TOKEN_CACHE or calls
 * requestToken to fetch and store a new one. Finally it posts the bean as JSON, or for attachments
 * the file as multipart, to the server path from Api with the token in an Authorization header,
 * and parses the reply into an ApiResponse. All state is static, so every instance shares the
 * loaded settings and the token cache.
 */
package com.garnedor.msg.push;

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
import com.garnedor.msg.utils.HttpClientUtil;
import com.garnedor.msg.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Instances hold no fields, so any number of them can be created and they all see the same
 * settings and cached tokens.
 */
public class PushMsgService {
    /**
     * Filled only by the static block below. Its keys server, scope, clientId and clientSecret are
     * the fallbacks each public method reads when the bean leaves a value empty.
     */
    private static final Properties PROPERTIES = new Properties();
    // Cached token data per server, scope and client credentials, including "validTime" (expiry in epoch seconds)
    private static final ConcurrentHashMap<String, HashMap<String, Object>> TOKEN_CACHE = new ConcurrentHashMap<>(10);

    static {
        // Reads the settings from the classpath root once, when the class is first loaded.
        try (InputStream is = PushMsgService.class.getResourceAsStream("/msg_push.setting")) {
            PROPERTIES.load(is);
        } catch (IOException e) {
            // An IOException while reading is only printed, so PROPERTIES stays empty or partly
            // filled and later fallback lookups return null.
            e.printStackTrace();
        }
    }

    /**
     * Posts the whole bean as JSON to the getAppServiceApi path and returns the server's parsed
     * reply.
     */
    public ApiResponse getAppService(AppServiceBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        // Each of the four values falls back on its own. For example, a bean with a server but no
        // scope keeps its server and takes scope from the settings file.
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        // Both the cache key and the token request use the resolved values, so beans that differ
        // only in which fields they leave empty still share one token when they resolve to the
        // same four values.
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        // getMsgToken returns null when the token reply has no usable data; a failure ApiResponse
        // is then returned and nothing is posted.
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        // The token is sent as the whole header value, with no scheme prefix added.
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.getAppServiceApi, JSONObject.toJSONString(params), headerMap);
        // fastjson's parseObject returns null for a null or empty reply, so the caller may receive
        // null instead of an ApiResponse.
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Only params.getFile() is sent, as a multipart form to msgAttachmentApi. The bean's other
     * fields serve only to resolve credentials.
     */
    public ApiResponse uploadMsgAttachment(MsgAttachmentSendBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        // The multipart helper is used here instead of the JSON post that every other method uses.
        String result = HttpClientUtil.httpPostFormMultipart(server + Api.msgAttachmentApi, params.getFile(), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow as getAppService; the JSON bean goes to the SMS send path.
     */
    public ApiResponse postMsgSmsMessage(MsgSmsSendBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgSmsMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow; the JSON bean goes to the mp send path.
     */
    public ApiResponse postMsgMpMessage(MsgMpSendBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgMpMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow; posts a text message bean to the app IM text path.
     */
    public ApiResponse postMsgAppImTextMessage(MsgAppImSendTextBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgAppImTextMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow; posts an article message bean to the app IM article path.
     */
    public ApiResponse postMsgAppImArticleMessage(MsgAppImSendArticleBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgAppImArticleMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow; posts an image message bean to the app IM image path. The bean is serialized as
     * JSON, not sent as multipart.
     */
    public ApiResponse postMsgAppImImgMessage(MsgAppImSendImgBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgAppImImgMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow; posts a file message bean to the app IM file path as JSON. Any file content must
     * already be referenced inside the bean.
     */
    public ApiResponse postMsgAppImFileMessage(MsgAppImSendFileBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgAppImFileMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow; posts a single mail bean to msgMailMessageApi.
     */
    public ApiResponse postMsgMailMessage(MsgMailSendBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgMailMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Takes the same bean type as postMsgMailMessage and differs only in posting to
     * msgMailBathMessageApi.
     */
    public ApiResponse postMsgMailBathMessage(MsgMailSendBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgMailBathMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow; posts an app push bean to msgAppPushMessageApi.
     */
    public ApiResponse postMsgAppPushMessage(MsgAppSendBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgAppPushMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Same flow; posts a notice bean to msgNoticeMessageApi.
     */
    public ApiResponse postMsgNoticeMessage(MsgNoticeSendBean params) {
        String server = params.getServer();
        String scope = params.getScope();
        String clientId = params.getClientId();
        String clientSecret = params.getClientSecret();
        if(StringUtils.isEmpty(server)){
            server = PROPERTIES.getProperty("server");
        }
        if(StringUtils.isEmpty(scope)){
            scope = PROPERTIES.getProperty("scope");
        }
        if(StringUtils.isEmpty(clientId)){
            clientId = PROPERTIES.getProperty("clientId");
        }
        if(StringUtils.isEmpty(clientSecret)){
            clientSecret = PROPERTIES.getProperty("clientSecret");
        }
        String clientToken = getMsgToken(server, scope, clientId, clientSecret);
        if (StringUtils.isEmpty(clientToken)) {
            return ApiResponse.fail("获取token失败");
        }

        HashMap<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", clientToken);

        String result = HttpClientUtil.httpPost(server + Api.msgNoticeMessageApi, JSONObject.toJSONString(params), headerMap);
        return JSONObject.parseObject(result, ApiResponse.class);
    }
    /**
     * Builds the two query parameters for the client-credentials token request. The map is sized 1
     * but still takes both entries, because HashMap grows as needed.
     */
    private static HashMap<String, Object> buildTokenRequestParams(String scope) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("grant_type", "client_credentials");
        // A null scope is stored as is and later appended as the literal text "null" in the query
        // string.
        params.put("scope", scope);
        return params;
    }

    /**
     * Returns a cached token while its validTime is still in the future, and otherwise fetches a
     * new one. The result can be null when the fetch fails.
     */
    private String getMsgToken(String server, String scope, String clientId, String clientSecret) {
        HashMap<String, Object> params = buildTokenRequestParams(scope);
        // The key is the JSON array of all four values, e.g. ["s1","msg","id1","sec1"]. Changing
        // any one of them, including the secret, selects a separate cache entry.
        String cacheKey = JSONObject.toJSONString(new String[]{server, scope, clientId, clientSecret});
        // The unchecked cast reads stored values as Strings. This works for "validTime" because
        // requestToken always stores it as a String.
        HashMap<String, String> cacheToken = (HashMap<String, String>) (HashMap) TOKEN_CACHE.get(cacheKey);
        if (cacheToken == null) {
            // Callers that miss the cache at the same moment each fetch a token, and the later put
            // replaces the earlier entry.
            return requestToken(server, cacheKey, clientId, clientSecret, params);
        } else {
            // Reuse the cached token while it has not expired
            String validTime = cacheToken.get("validTime");
            // The current time in whole epoch seconds, the same unit requestToken uses for
            // validTime.
            long nowSeconds = TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis());
            // The token stays in use up to the second before expiry. For validTime "8200", a call
            // at 8199 reuses it and a call at 8200 fetches a new one.
            if (validTime != null && nowSeconds < Long.parseLong(validTime)) {
                return cacheToken.get("client-token");
            } else {
                return requestToken(server, cacheKey, clientId, clientSecret, params);
            }
        }
    }

    /**
     * Fetches a token, caches it under cacheKey and returns it. The credentials travel as
     * client-id and client-secret headers, while the map entries go into the query string.
     */
    private String requestToken(String server, String cacheKey, String clientId, String clientSecret, Map<String, Object> params) {
        HashMap<String, String> headerMap = new HashMap<>(2);
        headerMap.put("client-id", clientId);
        headerMap.put("client-secret", clientSecret);
        StringBuilder param = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The first pair gets no leading "&", giving e.g.
                // grant_type=client_credentials&scope=msg. HashMap iteration order decides which
                // pair comes first, and values are appended without URL encoding.
                if (param.toString().isEmpty()) {
                    param.append(entry.getKey()).append("=").append(entry.getValue());
                } else {
                    param.append("&").append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
        }
        server = server + Api.clientTokenApi;
        // The "?" is added only when there are parameters. getMsgToken always passes two entries,
        // so a query string is always present on that path.
        server = param.toString().isEmpty() ? server : server + "?" + param;
        // The POST carries only headers and the URL, with no body.
        String result = HttpClientUtil.httpPost(server, headerMap);

        // The body is expected to be a JSON object whose "data" field holds the token fields; an
        // empty body or one without "data", such as a refusal, returns null, while a non-JSON
        // response makes parsing throw.
        JSONObject jsonObject = JSONObject.parseObject(result);
        // The token fields come from the "data" member of the reply, not from its top level.
        String data = jsonObject == null ? null : jsonObject.getString("data");
        // A null data string parses to null, which ends the method without touching the cache.
        HashMap<String, Object> cacheToken = JSONObject.parseObject(data, HashMap.class);
        if (cacheToken == null) {
            return null;
        }
        // Expiry is now plus "expires-in" seconds, stored as a String. For example, now 1000 and
        // expires-in 7200 give "8200". A missing "expires-in" raises a NullPointerException, and a
        // non-numeric one raises a NumberFormatException.
        String validTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis()) + Long.parseLong(cacheToken.get("expires-in").toString()));
        cacheToken.put("validTime", validTime);
        // Overwrites any expired entry under the same key, so the cache holds at most one token
        // for each credential combination.
        TOKEN_CACHE.put(cacheKey, cacheToken);
        // The returned token is the "client-token" value from the same map that was just cached.
        return (String) cacheToken.get("client-token");
    }

    /**
     * Paths that every method appends directly to the resolved server value. Each starts with "/",
     * so server is expected to be a base address without a trailing slash.
     */
    public static final class Api {
        public static String msgAttachmentApi = "/msg/attachment/uploadfilewithdrag";
        public static String msgSmsMessageApi = "/msg/sms/sendSmsMsg";
        public static String msgMpMessageApi = "/msg/mp/sendMpMsg";
        public static String msgAppImTextMessageApi = "/msg/appIm/send/text";
        public static String msgAppImArticleMessageApi = "/msg/appIm/send/article";
        public static String msgAppImImgMessageApi = "/msg/appIm/send/img";
        public static String msgAppImFileMessageApi = "/msg/appIm/send/file";
        public static String msgMailMessageApi = "/msg/msgMail/send";
        public static String msgMailBathMessageApi = "/msg/msgMail/bathsend";
        public static String msgAppPushMessageApi = "/msg/appPushInfo/add";
        public static String msgNoticeMessageApi = "/msg/notice/send/insertOrUpdate";
        /**
         * Used only by requestToken; the other paths are used by the public send, upload and
         * lookup methods.
         */
        public static String clientTokenApi = "/oauth2/client_token";
        public static String getAppServiceApi = "/msg/app/access/getAppService";
    }
}
