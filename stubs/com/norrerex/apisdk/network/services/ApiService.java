/*
 * Stands in for the core SDK's generic REST helper: how this project uses it, the call SDK sends
 * GET/POST/PUT/DELETE requests to the maker's chat server under Norrerex.getApiDefaultUrl() and
 * gets the JSON answer, raw or parsed into a response class. Here the call endpoints are served
 * by the in-process ChatServer.
 */
package com.norrerex.apisdk.network.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.server.ChatServer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {

    private final ChatServer server = ChatServer.get();

    public ApiService(Context context) {
    }

    /**
     * GET; a null class answers the raw JSONObject.
     */
    public <T> void getResponse(String url, Map<String, Object> params, Map<String, String> headers, Class<T> cls, CompletionHandler<T> completionHandler) {
        request("GET", url, params, cls, completionHandler);
    }

    public <T> void sendPostRequest(String url, Map<String, Object> params, Class<T> cls, CompletionHandler<T> completionHandler) {
        request("POST", url, params, cls, completionHandler);
    }

    public <T> void sendPutRequest(String url, Map<String, Object> params, Class<T> cls, CompletionHandler<T> completionHandler) {
        request("PUT", url, params, cls, completionHandler);
    }

    public <T> void sendDeleteRequest(String url, Map<String, Object> params, Class<T> cls, CompletionHandler<T> completionHandler) {
        request("DELETE", url, params, cls, completionHandler);
    }

    /**
     * Serves the request now, as the signed-in user, and answers on the main looper.
     */
    @SuppressWarnings("unchecked")
    private <T> void request(String method, String url, Map<String, Object> params, Class<T> cls, final CompletionHandler<T> completionHandler) {
        T result = null;
        NorrerexError error = null;
        try {
            String answer = serve(method, url, params).toString();
            result = cls == null ? (T) new JSONObject(answer) : new Gson().fromJson(answer, cls);
        } catch (ChatServer.Refused | JSONException e) {
            error = new NorrerexError(e.getMessage(), params);
        }
        if (completionHandler != null) {
            final T answer = result;
            final NorrerexError answerError = error;
            new Handler(Looper.getMainLooper()).post(() -> completionHandler.onComplete(answer, answerError));
        }
    }

    /**
     * The call endpoints, relative to the API URL:
     * GET recentCalls?userId=&limit=&skip= (the call log), GET users/unread_missed_calls/count,
     * POST calls {callerId, userId, id, type}, PUT calls/{id}/response {type, duration},
     * PUT recentCalls/{id}/markAsRead and recentCalls/multiple/markAsRead {userId},
     * DELETE recentCalls/{id}?userId=.
     */
    private JSONObject serve(String method, String url, Map<String, Object> params) throws JSONException {
        String self = Norrerex.getInstance().getCurrentUserId();
        if (self == null) throw new ChatServer.Refused("Not signed in");
        Uri uri = Uri.parse(url);
        String[] path = url.substring(Norrerex.getInstance().getApiDefaultUrl().length()).split("\\?")[0].split("/");
        String route = method + " " + path[0] + (path.length > 2 ? " " + path[2] : "");
        JSONObject success = new JSONObject().put("success", true);
        switch (route) {
            case "GET recentCalls":
                return server.getRecentCalls(uri.getQueryParameter("userId"), Integer.parseInt(uri.getQueryParameter("limit")),
                        Integer.parseInt(uri.getQueryParameter("skip")));
            case "GET users count":
                return new JSONObject().put("count", server.getMissedCallCount(self));
            case "POST calls":
                server.postCall((String) params.get("callerId"), (String) params.get("userId"), (String) params.get("id"), (String) params.get("type"));
                return success;
            case "PUT calls response":
                server.answerCall(path[1], (String) params.get("type"), params.get("duration") == null ? 0 : ((Number) params.get("duration")).longValue());
                return success;
            case "PUT recentCalls markAsRead":
                server.markCallsSeen((String) params.get("userId"), path[1].equals("multiple") ? null : path[1]);
                return success;
            case "DELETE recentCalls":
                server.deleteRecentCall(uri.getQueryParameter("userId"), path[1]);
                return success;
            default:
                throw new ChatServer.Refused("Not found: " + method + " " + url);
        }
    }
}
