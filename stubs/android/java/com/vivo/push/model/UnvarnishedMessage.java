// Stand-in for com.vivo.push.model.UnvarnishedMessage (vivo push SDK, not served by any Maven
// registry): a pass-through push that PushClient.deliver hands to the app's receiver.
package com.vivo.push.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UnvarnishedMessage implements Serializable {
    private long msgId;
    private String content;
    private Map<String, String> params = new HashMap<>();

    public long getMsgId() { return msgId; }
    public void setMsgId(long msgId) { this.msgId = msgId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Map<String, String> getParams() { return params; }
    public void setParams(Map<String, String> params) { this.params = params; }

    public String unpackToJson() {
        try {
            return new JSONObject()
                    .put("msgId", msgId)
                    .put("content", content)
                    .put("params", new JSONObject(params))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
