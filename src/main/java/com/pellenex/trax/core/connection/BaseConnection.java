/*
 * Runs a JSON request/reply protocol over one OkHttp WebSocket and dispatches replies to
 * callbacks. send tags each message with a random id and records the callback and method name
 * under it. processMessage matches incoming replies by that id and method, calls the callback once
 * and drops the entry. observe wraps the callback so that a successful reply also registers an
 * update callback under the same id, which then receives every later message carrying that id. The
 * socket listener methods keep the open/ready flags and, on failure, fail pending requests and
 * forget observers; open must be called before send or close.
 */
package com.pellenex.trax.core.connection;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BaseConnection extends WebSocketListener
{
    /**
     * The endpoint comes from the trax.backend.url system property, read once when the class
     * loads; without it the default address is used.
     */
    private static final String CONNECTION_URL_STRING = System.getProperty("trax.backend.url", "wss://backend.example");

    private static final String CONNECTION_MESSAGE_TAG_ID = "id";
    private static final String CONNECTION_MESSAGE_TAG_METHOD = "method";
    private static final String CONNECTION_MESSAGE_TAG_DATA = "data";
    private static final String CONNECTION_MESSAGE_TAG_CONTENT = "content";
    private static final String CONNECTION_MESSAGE_TAG_STATUS = "status";

    /**
     * Client-side retry is off, so a connection failure is reported through onFailure rather than
     * retried by the client.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .build();

    private WebSocket m_client;

    /**
     * Volatile because the listener callbacks set these on OkHttp's socket thread while send and
     * isReady read them from callers' threads; every assignment here sets both together.
     */
    private volatile boolean m_open;
    private volatile boolean m_ready;

    private ConnectionListener m_listener;

    /**
     * Pending requests keyed by request id: the callback to answer and the method name the reply
     * must echo. Both maps are changed only while holding m_requestMap's lock.
     */
    final Map<String, ConnectionResponseCallback> m_requestMap = new HashMap<>();
    final Map<String, String> m_methodMap = new HashMap<>();

    /**
     * Standing subscriptions keyed by the id of the observe request that created them. They are
     * filled by the observe wrapper, which runs inside processMessage's lock.
     */
    final Map<String, ConnectionUpdateCallback> m_observerMap = new HashMap<>();

    public BaseConnection()
    {

    }

    public void setConnectionListener(ConnectionListener listener)
    {
        m_listener = listener;
    }

    /**
     * Connects asynchronously; the flags only become true later in onOpen, so a send made right
     * after open gets NOT_CONNECTED.
     */
    public void open()
    {
        Request request = new Request.Builder()
                .url(CONNECTION_URL_STRING)
                .build();

        Timber.d("opening socket");
        m_client = okHttpClient.newWebSocket(request, this);
    }

    /**
     * Sends a normal closure (code 1000). m_client is set only by open, so this must follow open.
     */
    public void close()
    {
        Timber.d("disconnecting the socket");
        m_client.close(1000, "Trying to disconnect gracefully");
    }

    /**
     * Returns the generated id even when nothing was sent. When the socket is not ready, or the
     * JSON cannot be built, the callback is answered synchronously on the caller's thread with
     * NOT_CONNECTED or BAD_REQUEST, and no entry is kept. A null callback sends the message
     * untracked, so any reply is ignored unless its id belongs to an observer.
     */
    public String send(String methodName, Object requestData, ConnectionResponseCallback cb)
    {
        String requestId = generateRequestID();

        if (m_open && m_ready)
        {
            Object test;
            // A null body is sent as an empty JSON object so the data field is always present.
            if(requestData == null)
            {
                test = new JSONObject();
            }
            else
            {
                test = requestData;
            }

            JSONObject requestObject = new JSONObject();

            try
            {
                requestObject.put(CONNECTION_MESSAGE_TAG_ID, requestId);
                requestObject.put(CONNECTION_MESSAGE_TAG_DATA, test);
                requestObject.put(CONNECTION_MESSAGE_TAG_METHOD, methodName);

                String message = requestObject.toString();

                // The callback is stored before the message goes out, so a reply that arrives at
                // once on the socket thread already finds it.
                if (cb != null)
                {
                    synchronized (m_requestMap)
                    {
                        m_requestMap.put(requestId, cb);
                        m_methodMap.put(requestId, methodName);
                    }
                }

                // The payload may carry credentials, so only the method and id are logged
                Timber.d("Sending msg: %s (%s)", methodName, requestId);
                m_client.send(ByteString.encodeUtf8(message));
            }
            catch (JSONException e)
            {
                Timber.d(e, "cannot send malformed JSON");

                if (cb != null)
                {
                    cb.onResponseReceived(ConnectionMessageStatus.BAD_REQUEST, null);
                }
            }
        }
        else
        {
            Timber.d("socket is not opened");

            if (cb != null)
            {
                cb.onResponseReceived(ConnectionMessageStatus.NOT_CONNECTED, null);
            }
        }

        return requestId;
    }

    /**
     * processMessage hands this wrapper the whole reply message rather than just its content, so
     * it can read both the content and the echoed id.
     */
    protected String observe(String methodName, Object requestData, ConnectionResponseCallback response, ConnectionUpdateCallback update)
    {
        ConnectionResponseCallback wrap = new ConnectionObserverCallback()
        {
            @Override
            public void onResponseReceived(ConnectionMessageStatus status, Object data)
            {
                JSONObject jsonData = (JSONObject) data;

                Object content = null;
                // Only an OK reply registers the update callback. On any other status no
                // subscription is kept and the caller's callback gets null content.
                if(status.equals(ConnectionMessageStatus.OK))
                {
                    try
                    {
                        content = jsonData.opt(CONNECTION_MESSAGE_TAG_CONTENT);
                        // getString throws if the reply has no id. The exception is logged and no
                        // subscription is kept, but the content already read is still passed on.
                        String requestId = jsonData.getString(CONNECTION_MESSAGE_TAG_ID);

                        if(requestId != null && update != null)
                            m_observerMap.put(requestId, update);

                    }
                    catch (JSONException e)
                    {
                        Timber.d("Observer JSON error: " + e.getLocalizedMessage());
                    }
                }

                if(response != null) {
                    response.onResponseReceived(status, content);
                }
            }
        };

        String req =  send(methodName, requestData, wrap);
        return req;
    }

    /**
     * Drops the pending entry and the subscription for requestId under the lock, so later messages
     * with that id are ignored. It then sends the stop message as a new request with its own id. A
     * null requestId skips the cleanup but still sends.
     */
    protected void unObserve(String requestId, String methodName, Object requestData, ConnectionResponseCallback cb)
    {
        if(requestId != null)
        {
            synchronized (m_requestMap)
            {
                m_requestMap.remove(requestId);
                m_methodMap.remove(requestId);

                m_observerMap.remove(requestId);
            }
        }

        send(methodName, requestData, cb);
    }

    private void processMessage(String message)
    {
        // The bare text true is skipped, as is an empty message.
        if(!message.isEmpty() && !message.equals("true"))
        {
            Timber.d("Processing msg: %s", message);

            try
            {
                JSONObject data = new JSONObject(message);
                String requestId = data.optString(CONNECTION_MESSAGE_TAG_ID);
                String methodName = data.optString(CONNECTION_MESSAGE_TAG_METHOD);
                // optInt yields 0 for a missing or non-numeric status, and 0 is skipped, so
                // NOT_CONNECTED never comes from a server message. A missing status and an
                // unlisted code such as 302 both end as SERVER_ERROR.
                Integer rawStatus = data.optInt(CONNECTION_MESSAGE_TAG_STATUS);
                Object content = data.opt(CONNECTION_MESSAGE_TAG_CONTENT);

                ConnectionMessageStatus status = null;

                if(rawStatus != 0)
                {
                    status = ConnectionMessageStatus.getInstance(rawStatus);
                }

                if (status == null)
                {
                    status = ConnectionMessageStatus.SERVER_ERROR;
                }

                synchronized (m_requestMap)
                {
                    // A pending request takes precedence over an observer with the same id. The
                    // first reply to an observe request lands here; later messages with that id
                    // reach the observer branch once this entry is removed.
                    if(m_requestMap.containsKey(requestId))
                    {
                        ConnectionResponseCallback response = m_requestMap.get(requestId);

                        // A reply whose method differs from the one sent leaves the entry pending
                        // and calls nothing. Example: a request sent as accounts_login but
                        // answered with method accounts_logout is ignored.
                        if(methodName.equals(m_methodMap.get(requestId)))
                        {
                            // Observer wrappers get the full message so they can read the id;
                            // plain callbacks get only the content field.
                            if(response instanceof ConnectionObserverCallback)
                            {
                                response.onResponseReceived(status, data);
                            }
                            else
                            {
                                response.onResponseReceived(status, content);
                            }

                            // The entry is removed after the callback returns. Callbacks run on
                            // the socket thread while the lock is held, and because the lock is
                            // reentrant a callback may itself call send.
                            m_requestMap.remove(requestId);
                            m_methodMap.remove(requestId);
                        }
                    }
                    else if(m_observerMap.containsKey(requestId))
                    {
                        ConnectionUpdateCallback update = m_observerMap.get(requestId);
                        // Updates keep arriving for every message with this id until unObserve or
                        // onFailure removes the subscription.
                        update.onUpdate(status, methodName, content);
                    }
                }
            }
            catch (JSONException e)
            {
                Timber.d(e, "Receive JSON error");
            }
            catch (Exception e){
                Timber.d(e, "Receive Exception error:");
            }
        }
    }

    protected void statusChanged()
    {
        if (m_listener != null)
        {
            m_listener.onConnectionStatusUpdated(this);
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response)
    {
        super.onOpen(webSocket, response);

        Timber.d("Socket opened");

        // Setting both flags at once means send works as soon as the handshake completes;
        // listeners are told only after the flags change.
        m_open = true;
        m_ready = true;
        statusChanged();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response)
    {
        super.onFailure(webSocket, t, response);

        Timber.e(t);

        synchronized (m_requestMap)
        {
            // Pending callbacks are failed only when the socket had been ready. A failed handshake
            // just clears the maps.
            boolean wasReady = m_ready;
            m_open = false;
            m_ready = false;

            if (wasReady)
            {
                // Iterates over a copy because a callback running under this reentrant lock may
                // call send and add to m_requestMap.
                Collection<ConnectionResponseCallback> callbacks = new ArrayList<>(m_requestMap.values());

                for (ConnectionResponseCallback callback : callbacks)
                {
                    callback.onResponseReceived(ConnectionMessageStatus.SERVER_ERROR, null);
                }
            }

            m_requestMap.clear();
            m_methodMap.clear();
            // Subscriptions are forgotten too, so observing must be started again after a
            // reconnect.
            m_observerMap.clear();
        }

        statusChanged();
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason)
    {
        super.onClosed(webSocket, code, reason);

        Timber.d("closed because of :%s", reason);

        // Only the flags are reset here: pending requests and subscriptions stay in the maps, and
        // listeners are not notified.
        m_open = false;
        m_ready = false;
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes)
    {
        // Binary frames are decoded as UTF-8 and then handled exactly like text frames.
        onMessage(webSocket, bytes.utf8());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text)
    {
        super.onMessage(webSocket, text);

        text = text.trim();

        // A frame that is blank after trimming is treated as a keep-alive and is not parsed.
        if(text.isEmpty())
        {
            Timber.d("Websocket Keep-alive");
        }
        else
        {
            processMessage(text);
        }

    }

    /**
     * A random UUID string makes id collisions between pending requests practically impossible.
     */
    protected static String generateRequestID()
    {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    public boolean isOpen()
    {
        return m_open;
    }
    public boolean isReady() { return m_ready; }

    /**
     * Marker type: processMessage gives callbacks of this type the whole message instead of only
     * its content.
     */
    interface ConnectionObserverCallback extends ConnectionResponseCallback {}

    public interface ConnectionUpdateCallback
    {
        void onUpdate(ConnectionMessageStatus status, String method, Object data);
    }

    public interface ConnectionResponseCallback
    {
        void onResponseReceived(ConnectionMessageStatus status, Object data);
    }

    public interface ConnectionListener
    {
        void onConnectionStatusUpdated(BaseConnection connection);
    }

    /**
     * The codes mirror HTTP status codes; NOT_CONNECTED (0) is only ever produced locally.
     */
    public enum ConnectionMessageStatus
    {
        OK(200),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        ADDITIONAL_NEEDED(402),
        INCORRECT_INPUT(406),
        NOT_FOUND(404),
        SERVER_ERROR(500),
        NOT_CONNECTED(0);

        private static final SparseArray<ConnectionMessageStatus> MessageMap = new SparseArray<ConnectionMessageStatus>();

        static {
            for (ConnectionMessageStatus type : values()) {
                MessageMap.put(type.statusCode, type);
            }
        }

        public final int statusCode;
        ConnectionMessageStatus(int statusCodeID)
        {
            statusCode = statusCodeID;
        }

        /**
         * Returns null for a code not listed here; processMessage turns that null into
         * SERVER_ERROR.
         */
        public static ConnectionMessageStatus getInstance(int statusCode)
        {
            return MessageMap.get(statusCode);
        }
    }
}
