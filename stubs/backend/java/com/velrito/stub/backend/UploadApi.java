/*
 * Part of the backend stand-in (stands in for the upload router, the upload host and the file
 * download host): the router names this server as upload host; blocks are kept per requestId and
 * joined by /filesystem-new/resolve into a file served at /filesystem/<id> (also under the sizes the app
 * asks for, <id>_2x, and with an extension, <id>.jpg). The upload host answers
 * the envelope with status 200 (as UploadResultModel.createResultFromUrl does), 500 on failure.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves chunked uploads over Router routes. The upload-host lookup answers with this server's own
 * address. Each multipart block is kept in the shared Store under its requestId. resolve
 * concatenates the blocks in blockList order into one stored file, drops that requestId's blocks
 * and replies with a download URL. Downloads look a file up by the id part before the first dot or
 * underscore, so "abc_2x" and "abc.jpg" both give file "abc", typed by its stored extension.
 * Missing multipart fields, an unknown requestId, an empty blockList or a missing block give
 * status 500.
 */
final class UploadApi {
    private final BackendServer server;
    private final Store store;

    UploadApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void routes(Router r) {
        r.get("/management/file-upload/load-balancer-new/get-upload", call -> server.address());
        r.post("/filesystem-new/upload", this::upload);
        r.post("/filesystem-new/resolve", this::resolve);
        r.get("/filesystem/{id}", this::download);
    }

    /** multipart userId, idx, requestId, file -> {idx, blockName} */
    private Object upload(Router.Call call) throws Router.Failure {
        Map<String, byte[]> parts = multipart(call);
        if (parts == null || !parts.containsKey("file") || !parts.containsKey("requestId") || !parts.containsKey("idx")) {
            throw new Router.Failure(500, "无效的上传");
        }
        String requestId = text(parts.get("requestId"));
        int idx = Integer.parseInt(text(parts.get("idx")).trim());
        String blockName = requestId + "-" + idx + "-" + Store.newId();
        store.blocks.computeIfAbsent(requestId, k -> new HashMap<>()).put(blockName, parts.get("file"));
        JsonObject block = new JsonObject();
        block.addProperty("idx", idx);
        block.addProperty("blockName", blockName);
        return new Router.Reply(200, block);
    }

    /** {userId, ext, requestId, blockList} -> UploadResultModel {original: {downloadUrl}} */
    private Object resolve(Router.Call call) throws Exception {
        String requestId = call.param("requestId");
        Map<String, byte[]> blocks = store.blocks.get(requestId);
        JsonElement list = call.params().get("blockList");
        if (blocks == null || list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            throw new Router.Failure(500, "合并文件失败");
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (JsonElement name : list.getAsJsonArray()) {
            byte[] block = blocks.get(name.getAsString());
            if (block == null) throw new Router.Failure(500, "缺少分块 " + name.getAsString());
            joined.write(block);
        }
        store.blocks.remove(requestId);
        String ext = call.param("ext") == null ? "" : call.param("ext").toLowerCase();
        String id = Store.newId();
        store.saveFile(id, new Store.StoredFile(ext, joined.toByteArray()));
        System.out.println("[backend] file " + id + " (" + joined.size() + " bytes, ." + ext + ") from " + call.param("userId"));
        JsonObject original = new JsonObject();
        original.addProperty("downloadUrl", server.baseUrl() + "/filesystem/" + id);
        JsonObject result = new JsonObject();
        result.add("original", original);
        return new Router.Reply(200, result);
    }

    private Object download(Router.Call call) {
        String id = call.pathParams.get("id");
        Store.StoredFile file = store.files.get(id.split("[._]")[0]);
        if (file == null) return new Router.Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        String type = URLConnection.guessContentTypeFromName("f." + file.ext());
        return new Router.Raw(200, type == null ? "application/octet-stream" : type, file.bytes());
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(Router.Call call) {
        String type = call.headers.getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        String boundaryText = type.substring(at + 9).replace("\"", "");
        if (boundaryText.contains(";")) boundaryText = boundaryText.substring(0, boundaryText.indexOf(';'));
        byte[] boundary = ("--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.body;
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headerStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                int from = headerEnd + 4;
                byte[] value = new byte[Math.max(0, next - 2 - from)];
                System.arraycopy(body, from, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
