/*
 * Stands in for the core SDK's entry point: how this project uses it, a singleton that knows the
 * signed-in user and the app context, keeps the event handler registries, marks the user online,
 * subscribes to users and raw topics, publishes on topics and logs out. The real one talks to the
 * maker's chat server over REST and MQTT; this one talks to the in-process ChatServer.
 */
package com.norrerex.apisdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.mqtt.NorrerexConnectionHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexConversationEventHandler;
import com.norrerex.apisdk.network.mqtt.NorrerexUserEventHandler;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.apisdk.server.ChatServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Norrerex {

    /**
     * Base of every REST path the call SDK builds. Nothing is fetched from it: ApiService takes the
     * path after it and serves it from the in-process server.
     */
    private static final String API_DEFAULT_URL = "local://chat-server/api/";

    private static Norrerex sInstance;

    /**
     * Registries are copy-on-write, so a handler may add or remove handlers while an event is being
     * delivered; the delivery goes on over the list as it was when it started.
     */
    private static final List<NorrerexConnectionHandler> connectionHandlers = new CopyOnWriteArrayList<>();
    private static final List<NorrerexUserEventHandler> userEventHandlers = new CopyOnWriteArrayList<>();
    private static final List<NorrerexConversationEventHandler> conversationEventHandlers = new CopyOnWriteArrayList<>();

    private final Set<String> subscribedUserIds = new HashSet<>();
    private Context context;
    private String currentUserId;

    /**
     * One event for one handler; run once per registered handler.
     */
    public interface Event<H> {
        void on(H handler);
    }

    private Norrerex() {
    }

    public static synchronized Norrerex getInstance() {
        if (sInstance == null) {
            sInstance = new Norrerex();
        }
        return sInstance;
    }

    /**
     * The host's setup call: signs the given user in on this device and opens the real-time link.
     * The user must be one the server knows (see ChatServer).
     */
    public static void initialize(Context context, String currentUserId) {
        Norrerex norrerex = getInstance();
        norrerex.context = context.getApplicationContext();
        norrerex.currentUserId = currentUserId;
        synchronized (norrerex) {
            norrerex.subscribedUserIds.clear();
        }
    }

    /**
     * Null when nobody is signed in.
     */
    public String getCurrentUserId() {
        return currentUserId;
    }

    public Context getContext() {
        return context;
    }

    public String getApiDefaultUrl() {
        return API_DEFAULT_URL;
    }

    /**
     * Presence and profile events of this user are delivered from now on.
     */
    public synchronized void addSubscriberOnUser(String userId) {
        subscribedUserIds.add(userId);
    }

    public synchronized void addSubscriberOnUser(List<User> users) {
        for (User user : users) {
            subscribedUserIds.add(user.getId());
        }
    }

    /**
     * Server side: whether presence and profile events of that user reach this device.
     */
    public synchronized boolean isSubscribedOnUser(String userId) {
        return subscribedUserIds.contains(userId);
    }

    /**
     * Messages later published on this topic, by this device too, reach the connection handlers'
     * onRealTimeDataUpdate.
     */
    public void addSubscriber(String topic) {
        if (currentUserId != null) ChatServer.get().subscribe(currentUserId, topic);
    }

    /**
     * Goes out to every subscriber of the topic, this device too when it subscribed.
     */
    public static void publishMqttData(String topic, JSONObject data) {
        String userId = getInstance().currentUserId;
        if (userId != null) ChatServer.get().publish(userId, topic, data);
    }

    public boolean isConnected() {
        return currentUserId != null;
    }

    public static boolean isMqttConnected() {
        return getInstance().isConnected();
    }

    public void setUserOnline() {
        if (currentUserId != null) ChatServer.get().setOnline(currentUserId, true);
    }

    /**
     * Takes the user offline, drops this device's topic subscriptions and signs out.
     */
    public static void logout(final CompletionHandler<RequestResponse> completionHandler) {
        final Norrerex norrerex = getInstance();
        if (norrerex.currentUserId != null) {
            ChatServer.get().setOnline(norrerex.currentUserId, false);
            ChatServer.get().unsubscribeAll(norrerex.currentUserId);
        }
        norrerex.currentUserId = null;
        synchronized (norrerex) {
            norrerex.subscribedUserIds.clear();
        }
        if (completionHandler != null) {
            new Handler(Looper.getMainLooper()).post(() -> completionHandler.onComplete(new RequestResponse(true), null));
        }
    }

    public static void addConnectionHandler(NorrerexConnectionHandler handler) {
        addOnce(connectionHandlers, handler);
    }

    public static void removeConnectionHandler(NorrerexConnectionHandler handler) {
        removeSame(connectionHandlers, handler);
    }

    public static void addUserEventHandler(NorrerexUserEventHandler handler) {
        addOnce(userEventHandlers, handler);
    }

    public static void removeUserEventHandler(NorrerexUserEventHandler handler) {
        removeSame(userEventHandlers, handler);
    }

    public static void addConversationEventHandler(NorrerexConversationEventHandler handler) {
        addOnce(conversationEventHandlers, handler);
    }

    public static void removeConversationEventHandler(NorrerexConversationEventHandler handler) {
        removeSame(conversationEventHandlers, handler);
    }

    /**
     * Server side: delivers an event to this device's connection handlers on the main looper.
     */
    public static void fireConnectionEvent(Event<NorrerexConnectionHandler> event) {
        fire(connectionHandlers, event);
    }

    public static void fireUserEvent(Event<NorrerexUserEventHandler> event) {
        fire(userEventHandlers, event);
    }

    public static void fireConversationEvent(Event<NorrerexConversationEventHandler> event) {
        fire(conversationEventHandlers, event);
    }

    /**
     * Posted, never run inside the call that caused it. Handlers registered when the event runs get
     * it; each call of event.on builds its own copies of the models.
     */
    private static <H> void fire(final List<H> handlers, final Event<H> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (H handler : handlers) {
                event.on(handler);
            }
        });
    }

    /**
     * Registries go by identity, and adding the same handler twice keeps one entry.
     */
    private static synchronized <H> void addOnce(List<H> handlers, H handler) {
        for (H h : handlers) {
            if (h == handler) return;
        }
        handlers.add(handler);
    }

    private static synchronized <H> void removeSame(List<H> handlers, H handler) {
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i) == handler) {
                handlers.remove(i);
                return;
            }
        }
    }
}
