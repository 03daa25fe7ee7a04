// Stands in for the app's backend server (its WebSocket API and the
// push-registration POST of gcm/GCMRegistry), which can't be had. State is kept in memory.
//
// Run: java com.pellenex.trax.backend.BackendServer [PORT [PUSHPORT]]   (none or 0 = a free port)
// It prints "backend ws://127.0.0.1:<port> push http://127.0.0.1:<pushport>/unot" and then reads
// lines from standard input (answered with "ok" or "error ..."):
//   account EMAIL PASSWORD [FIRSTNAME [LASTNAME]]  adds an account
//   device ID PIN                        makes a tracker device known; an account can then add it with
//                                        its PIN (trackers_available / trackers_add_full)
//   status ID LAT LNG BATTERY SPEED      feeds the position (degrees), battery (fraction 0..1) and
//                                        speed (km/h) of a device or phone tracker (a phone tracker's id
//                                        is the e-mail address of the tracked account)
//   notify EMAIL TYPE TRACKERID TEXT     stores and pushes a notification for the account; TYPE is one
//                                        of the app's notification types, TEXT (rest of the line) is the
//                                        JSON object of its "data" or plain text kept as data.text
// The app is pointed here with -Dtrax.backend.url=ws://127.0.0.1:<port> and
// -Dtrax.push.url=http://127.0.0.1:<pushport>/unot.
package com.pellenex.trax.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class BackendServer
{
    /** Accuracy of a fed position in metres, sent as the status "radius". */
    private static final double FixRadius = 15;
    private static final String[] ProfileKeys = {"firstname", "lastname", "city", "country", "photo"};
    private static final String[] SettingKeys = {"battery_alert", "battery_alert_sound", "speed_alert", "speed_alert_sound",
            "geofence_alert", "geofence_alert_sound", "gps_signal_alert", "gps_signal_alert_sound"};
    private static final List<String> NotificationTypes = Arrays.asList("battery", "speed", "geofence", "gps",
            "track_request", "tracking_allowed", "tracking", "share");
    private static final List<String> OpenMethods = Arrays.asList("accounts_login", "accounts_register", "accounts_reset_password");

    private static class Account
    {
        JSONObject info = new JSONObject();
        JSONObject settings = new JSONObject();
        String password;
        String code;
        /** Tracker records by tracker id: own devices, phone trackers (pending ones too) and trackers shared with this account. */
        final Map<String, JSONObject> trackers = new LinkedHashMap<>();
        final Map<Long, JSONObject> geofences = new LinkedHashMap<>();
        final Map<Long, JSONArray> schedules = new HashMap<>();
        /** Newest first. */
        final List<JSONObject> notifications = new ArrayList<>();

        String email()
        {
            return info.optString("email_address");
        }
    }

    private static class Share
    {
        long id;
        long interval;
        long date;
        String trackerId;
        Account owner;
        Account sharee;
    }

    private static class Request
    {
        long id;
        long notificationId;
        long date;
        String trackerId;
        String status;
        String message;
        Account asker;
        Account target;
    }

    /** Attached to each socket: the login belongs to the socket. */
    private static class Session
    {
        Account account;
        String token;
        String observer;
    }

    private final Map<String, Account> m_accounts = new HashMap<>();
    private final Map<String, Account> m_tokens = new HashMap<>();
    private final Map<String, String> m_pins = new HashMap<>();
    private final Map<String, JSONObject> m_status = new HashMap<>();
    private final Map<String, List<JSONObject>> m_points = new HashMap<>();
    private final List<Share> m_shares = new ArrayList<>();
    private final List<Request> m_requests = new ArrayList<>();
    private final List<JSONObject> m_registrations = new ArrayList<>();
    private final List<JSONObject> m_received = new ArrayList<>();
    private final Random m_random = new Random();
    private long m_nextId = 1000;

    private WebSocketServer m_ws;
    private HttpServer m_http;

    // MARK: - Life cycle

    public static BackendServer start(int port) throws IOException
    {
        return start(port, 0);
    }

    public static BackendServer start(int port, int pushPort) throws IOException
    {
        final BackendServer server = new BackendServer();
        final CountDownLatch started = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        server.m_ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port))
        {
            @Override
            public void onStart()
            {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake)
            {
                conn.setAttachment(new Session());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote)
            {
            }

            @Override
            public void onError(WebSocket conn, Exception e)
            {
                if (conn == null)
                {
                    failure[0] = e;
                    started.countDown();
                }
            }

            @Override
            public void onMessage(WebSocket conn, String text)
            {
                server.receive(conn, text);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer bytes)
            {
                server.receive(conn, StandardCharsets.UTF_8.decode(bytes).toString());
            }
        };
        server.m_ws.setReuseAddr(true);
        server.m_ws.start();
        try
        {
            started.await();
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
        if (failure[0] != null)
        {
            throw new IOException(failure[0]);
        }

        server.m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", pushPort), 0);
        server.m_http.createContext("/unot", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                boolean ok = "POST".equals(exchange.getRequestMethod()) && server.registerPush(body.hasNext() ? body.next() : "");
                byte[] reply = (ok ? "OK" : "Bad request").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(ok ? 200 : 400, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.m_http.start();

        // Java-WebSocket drops the write interest of a socket whose reply is queued while its
        // selector finishes the previous write (doWrite resets the key to read-only), so such a
        // reply waits for the next message; ask again for sockets that still hold output.
        Timer nudge = new Timer("backend-write-nudge", true);
        nudge.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                for (WebSocket conn : server.m_ws.getConnections())
                {
                    if (((WebSocketImpl) conn).hasBufferedData())
                    {
                        server.m_ws.onWriteDemand(conn);
                    }
                }
            }
        }, 20, 20);
        return server;
    }

    public void stop()
    {
        m_http.stop(0);
        try
        {
            m_ws.stop(1000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public int getPort()
    {
        return m_ws.getPort();
    }

    public String getUrl()
    {
        return "ws://127.0.0.1:" + getPort();
    }

    public String getPushUrl()
    {
        return "http://127.0.0.1:" + m_http.getAddress().getPort() + "/unot";
    }

    // MARK: - Feeds and accessors

    public synchronized void addAccount(String email, String password, String firstName, String lastName)
    {
        if (account(email) != null)
        {
            throw new IllegalArgumentException("account exists: " + email);
        }
        try
        {
            Account a = newAccount(email.trim(), password);
            a.info.put("firstname", firstName);
            a.info.put("lastname", lastName);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void registerDevice(String trackerId, String pin)
    {
        m_pins.put(trackerId, pin);
    }

    /** Stores the tracker's status and history and pushes the status to every observing socket that sees the tracker. */
    public synchronized void feedStatus(String trackerId, double latitude, double longitude, double battery, double speed)
    {
        try
        {
            long now = now();
            JSONObject status = obj("tracker_id", trackerId, "latitude", latitude, "longitude", longitude, "speed", speed,
                    "battery_level", battery, "battery_left", 0, "radius", FixRadius, "last_updated", now, "gps_signal", 1);
            m_status.put(trackerId, status);

            List<JSONObject> points = m_points.get(trackerId);
            if (points == null)
            {
                points = new ArrayList<>();
                m_points.put(trackerId, points);
            }
            JSONObject last = points.isEmpty() ? null : points.get(points.size() - 1);
            if (last != null)
            {
                last.put("duration", now - last.getLong("date_created"));
            }
            if (last == null || last.getDouble("latitude") != latitude || last.getDouble("longitude") != longitude)
            {
                points.add(obj("latitude", latitude, "longitude", longitude, "date_created", now, "duration", 0));
            }

            for (WebSocket conn : m_ws.getConnections())
            {
                Session s = conn.getAttachment();
                if (s != null && s.observer != null && visible(s.account, trackerId))
                {
                    conn.send(envelope(s.observer, "trackers_get_status", 200, status));
                }
            }
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** text: the JSON object of the notification's "data", or plain text kept as data.text. Returns the notification id. */
    public synchronized long feedNotification(String email, String type, String trackerId, String text)
    {
        Account a = account(email);
        if (a == null || !NotificationTypes.contains(type))
        {
            throw new IllegalArgumentException("unknown account or notification type: " + email + " " + type);
        }
        try
        {
            return notify(a, type, trackerId, text.trim().startsWith("{") ? new JSONObject(text) : obj("text", text));
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** The push registrations received: {"uuid":account token,"token":registration id,"email_address"}. */
    public synchronized List<JSONObject> getRegistrations()
    {
        return new ArrayList<>(m_registrations);
    }

    /** The account's trackers as trackers_get_for_account answers them. */
    public synchronized JSONArray getTrackers(String email)
    {
        try
        {
            return trackerList(account(email));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONArray getNotifications(String email)
    {
        try
        {
            return new JSONArray(new JSONArray(account(email).notifications).toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The account's settings and profile as accounts_get_settings and accounts_get_account answer them. */
    public synchronized JSONObject getSettings(String email)
    {
        try
        {
            return copy(account(email).settings);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONObject getAccountInfo(String email)
    {
        try
        {
            return copy(account(email).info);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The account's geofences as geofences_get_for_account answers them, each with its "schedules" added. */
    public synchronized JSONArray getGeofences(String email)
    {
        try
        {
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, JSONObject> geofence : account(email).geofences.entrySet())
            {
                list.put(copy(geofence.getValue()).put("schedules", account(email).schedules.get(geofence.getKey())));
            }
            return list;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every account, device and request, and logs every socket out: a fresh server on the same port. */
    public synchronized void reset()
    {
        for (Collection<?> state : Arrays.asList(m_accounts.values(), m_tokens.values(), m_pins.values(), m_status.values(),
                m_points.values(), m_shares, m_requests, m_registrations, m_received))
        {
            state.clear();
        }
        for (WebSocket conn : m_ws.getConnections())
        {
            Session s = conn.getAttachment();
            if (s != null)
            {
                s.account = null;
                s.observer = null;
            }
        }
    }

    /** True once a socket logged in as this account has started observing (the end of the app's load chain). */
    public synchronized boolean isObserving(String email)
    {
        Account account = m_accounts.get(key(email));
        for (WebSocket conn : m_ws.getConnections())
        {
            Session s = conn.getAttachment();
            if (s != null && s.account != null && s.account == account && s.observer != null)
            {
                return true;
            }
        }
        return false;
    }

    /** A new login token for the account, as accounts_login would hand out. */
    public synchronized String newToken(String email)
    {
        return newToken(account(email));
    }

    /** Every request received so far, oldest first: {"method","data"}. */
    public synchronized List<JSONObject> getReceived()
    {
        return new ArrayList<>(m_received);
    }

    /** Cuts the account's sockets without a closing handshake, as a lost network does. */
    public synchronized void dropConnections(String email)
    {
        Account account = account(email);
        for (WebSocket conn : m_ws.getConnections())
        {
            Session s = conn.getAttachment();
            if (s != null && s.account == account)
            {
                conn.closeConnection(1006, "dropped");
            }
        }
    }

    /** The code a real server would text to the number given with accounts_integrate_phone_number. */
    public synchronized String getVerificationCode(String email)
    {
        return account(email).code;
    }

    /** Runs one request as the account would send it from its own logged-in socket; returns {status, content}. */
    public synchronized Object[] act(String email, String method, JSONObject data) throws JSONException
    {
        Session session = new Session();
        session.account = account(email);
        return call(session, "0", method, data);
    }

    // MARK: - Requests

    private synchronized void receive(WebSocket conn, String text)
    {
        text = text.trim();
        if (text.isEmpty())
        {
            return;
        }
        String id = null;
        String method = null;
        Object[] result;
        try
        {
            JSONObject message = new JSONObject(text);
            id = message.getString("id");
            method = message.getString("method");
            JSONObject data = message.optJSONObject("data");
            m_received.add(obj("method", method, "data", data));
            result = call((Session) conn.getAttachment(), id, method, data != null ? data : new JSONObject());
        }
        catch (JSONException e)
        {
            result = r(400, "Malformed request: " + e.getMessage());
        }
        catch (RuntimeException e)
        {
            result = r(500, String.valueOf(e));
        }
        if (id != null && method != null)
        {
            conn.send(envelope(id, method, (Integer) result[0], result[1]));
        }
    }

    private Object[] call(Session session, String id, String method, JSONObject d) throws JSONException
    {
        Account a = session.account;
        if (a == null && !OpenMethods.contains(method))
        {
            return r(401, "Not logged in");
        }
        String tid = d.optString("tracker_id");
        JSONObject view = a != null ? a.trackers.get(tid) : null;
        switch (method)
        {
            // MARK: accounts
            case "accounts_login":
            {
                if (d.has("token"))
                {
                    Account t = m_tokens.get(d.optString("token"));
                    return t == null ? r(400, "Token refused") : login(session, t, d.optString("token"));
                }
                Account t = account(d.optString("email_address"));
                if (t == null || !t.password.equals(d.optString("password")))
                {
                    return r(401, "Wrong e-mail address or password");
                }
                return login(session, t, newToken(t));
            }
            case "accounts_logout":
                m_tokens.remove(session.token);
                session.account = null;
                session.token = null;
                session.observer = null;
                return r(200, null);
            case "accounts_register":
            {
                String email = d.optString("email_address").trim();
                if (email.indexOf('@') < 1 || d.optString("password").isEmpty())
                {
                    return r(400, obj("error_desc", "An e-mail address and a password are needed"));
                }
                if (account(email) != null)
                {
                    return r(400, obj("error_desc", "This e-mail address is already registered"));
                }
                Account n = newAccount(email, d.optString("password"));
                for (String key : ProfileKeys)
                {
                    n.info.put(key, d.optString(key));
                }
                return r(200, null);
            }
            case "accounts_get_account":
                return r(200, new JSONArray().put(a.info));
            case "accounts_get_settings":
                return r(200, a.settings);
            case "accounts_update":
            {
                String email = d.optString("email_address", a.email()).trim();
                Account other = account(email);
                if (other != null && other != a)
                {
                    return r(400, obj("error_code", 102, "error_desc", "This e-mail address is already registered"));
                }
                m_accounts.remove(key(a.email()));
                a.info.put("email_address", email);
                m_accounts.put(key(email), a);
                for (String key : ProfileKeys)
                {
                    if (d.has(key))
                    {
                        a.info.put(key, d.get(key));
                    }
                }
                return r(200, null);
            }
            case "accounts_update_settings":
                for (String key : SettingKeys)
                {
                    if (d.has(key))
                    {
                        a.settings.put(key, d.get(key));
                    }
                }
                return r(200, null);
            case "accounts_change_password":
                if (!a.password.equals(d.optString("old_password")))
                {
                    return r(401, "Wrong password");
                }
                if (d.optString("password").isEmpty())
                {
                    return r(400, "The new password is empty");
                }
                a.password = d.optString("password");
                m_tokens.values().removeAll(Collections.singleton(a));
                session.token = newToken(a);
                return r(200, obj("token", session.token));
            case "accounts_reset_password":
                return account(d.optString("email_address")) != null ? r(200, null) : r(404, "No account uses this e-mail address");
            case "accounts_set_platform":
                a.info.put("platform", d.optString("platform"));
                a.info.put("measurement_system", d.optString("measurement_system"));
                return r(200, null);
            case "accounts_update_time_offset":
                a.info.put("time_offset", d.optLong("time_offset"));
                return r(200, null);
            case "accounts_integrate_phone_number":
            {
                String number = d.optString("phone_number").trim();
                for (Account other : m_accounts.values())
                {
                    if (other != a && number.equals(other.info.optString("phone_number")))
                    {
                        return r(400, "This number belongs to another account");
                    }
                }
                a.info.put("phone_number", number);
                a.info.put("is_verified", 0);
                a.code = String.format(Locale.ROOT, "%04d", m_random.nextInt(10000));
                return r(200, null);
            }
            case "accounts_verify_phone_number":
                if (a.code == null || !a.code.equals(d.optString("verification_code").trim()))
                {
                    return r(400, "Wrong verification code");
                }
                a.code = null;
                a.info.put("is_verified", 1);
                return r(200, null);

            // MARK: phone trackers and track requests
            case "accounts_add_phone_tracker":
            {
                String phoneId = d.optString("email_address").trim();
                Account target = account(phoneId);
                if (target == null)
                {
                    return r(404, "No account uses this e-mail address");
                }
                if (target == a || a.trackers.containsKey(phoneId))
                {
                    return r(400, "This phone is already tracked");
                }
                Request q = new Request();
                q.id = ++m_nextId;
                q.asker = a;
                q.target = target;
                q.trackerId = phoneId;
                q.status = "REQUESTED";
                q.message = d.optString("message");
                q.date = now();
                a.trackers.put(phoneId, obj("tracker_id", phoneId, "name", d.optString("name", phoneId), "type", "phone",
                        "pin_color", d.optString("pin_color", null), "photo", target.info.optString("photo"),
                        "is_pending", 1, "is_shared", 0, "date_requested", q.date));
                q.notificationId = notify(target, "track_request", phoneId, obj("request_id", q.id, "tracker_id", phoneId,
                        "email_address", a.email(), "firstname", a.info.optString("firstname"), "lastname", a.info.optString("lastname"),
                        "message", q.message));
                m_requests.add(q);
                return r(200, obj("date_requested", q.date));
            }
            case "accounts_get_phone_tracker_subscribers":
            {
                JSONArray list = new JSONArray();
                for (Request q : m_requests)
                {
                    if (q.target == a)
                    {
                        list.put(obj("request_id", q.id, "firstname", q.asker.info.optString("firstname"),
                                "lastname", q.asker.info.optString("lastname"), "status", q.status, "email_address", q.asker.email(),
                                "message", q.message, "notification_id", q.notificationId, "photo", q.asker.info.optString("photo")));
                    }
                }
                return r(200, list);
            }
            case "accounts_approve_phone_tracker":
            case "accounts_reject_phone_tracker":
            case "accounts_revoke_phone_tracker":
            {
                Request q = null;
                for (Request x : m_requests)
                {
                    if (x.target == a && String.valueOf(x.id).equals(d.optString("request_id").trim()))
                    {
                        q = x;
                    }
                }
                if (q == null)
                {
                    return r(404, "Unknown request");
                }
                boolean revoke = method.equals("accounts_revoke_phone_tracker");
                if ("ALLOWED".equals(q.status) != revoke)
                {
                    return r(400, revoke ? "Tracking was not allowed" : "The request was answered already");
                }
                JSONObject phone = q.asker.trackers.get(q.trackerId);
                String name = phone != null ? phone.optString("name") : q.trackerId;
                if (method.equals("accounts_approve_phone_tracker"))
                {
                    q.status = "ALLOWED";
                    phone.put("is_pending", 0);
                    notify(q.asker, "tracking_allowed", q.trackerId, obj("cached_tracker_id", q.trackerId,
                            "cached_tracker_name", name, "tracker_id", q.trackerId));
                }
                else
                {
                    notify(q.asker, "tracking", q.trackerId, obj("type", revoke ? "revoked" : "rejected",
                            "tracker_name", name, "tracker_id", q.trackerId));
                    dropOwned(q.asker, q.trackerId);
                }
                return r(200, null);
            }

            // MARK: trackers
            case "trackers_get_for_account":
                return r(200, trackerList(a));
            case "trackers_get_full":
                return view != null ? r(200, view(a, tid)) : r(404, "Unknown tracker");
            case "trackers_get_status":
                if (!visible(a, tid))
                {
                    return r(404, "Unknown tracker");
                }
                return r(200, status(tid));
            case "trackers_ping_tracker":
                return view != null ? r(200, null) : r(404, "Unknown tracker");
            case "trackers_available":
            case "trackers_add_full":
            {
                String pin = m_pins.get(tid);
                if (pin == null || !pin.equals(d.optString("pin")))
                {
                    return r(400, "Unknown tracker ID or wrong PIN");
                }
                if (ownerOf(tid) != null)
                {
                    return r(406, "This tracker belongs to an account already");
                }
                if (method.equals("trackers_available"))
                {
                    return r(200, null);
                }
                JSONObject added = copy(d);
                added.remove("pin");
                added.remove("bands");
                added.put("type", "device");
                added.put("state", "active");
                added.put("is_pending", 0);
                added.put("is_shared", 0);
                // the device's own timing defaults when the app sends none
                added.put("time_out", d.optInt("time_out"));
                added.put("time_to_sleep", d.optInt("time_to_sleep"));
                a.trackers.put(tid, added);
                // the app stores every key of this reply
                JSONObject reply = m_status.containsKey(tid) ? copy(m_status.get(tid)) : obj("latitude", 0, "longitude", 0,
                        "speed", 0, "battery_level", 0, "battery_left", 0, "last_updated", 0, "gps_signal", 0);
                reply.put("firmware", "");
                return r(200, reply);
            }
            case "subscription_required":
                return d.optString("subscription").isEmpty() ? r(402, "A subscription is needed for this tracker")
                        : r(406, "This subscription key is not valid");
            case "trackers_update_full":
            {
                if (view == null)
                {
                    return r(404, "Unknown tracker");
                }
                for (Iterator<String> keys = d.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    if (!key.equals("pin") && !key.equals("bands"))
                    {
                        view.put(key, d.get(key));
                    }
                }
                return r(200, null);
            }
            case "trackers_remove":
                if (view == null)
                {
                    return r(404, "Unknown tracker");
                }
                if (view.optInt("is_shared") != 0)
                {
                    for (Share s : new ArrayList<>(m_shares))
                    {
                        if (s.sharee == a && s.trackerId.equals(tid))
                        {
                            m_shares.remove(s);
                        }
                    }
                    dropView(a, tid);
                }
                else
                {
                    dropOwned(a, tid);
                }
                return r(200, null);
            case "trackers_get_points_of_interest":
                if (!visible(a, tid))
                {
                    return r(404, "Unknown tracker");
                }
                return r(200, m_points.containsKey(tid) ? new JSONArray(m_points.get(tid)) : new JSONArray());

            // MARK: sharing
            case "trackers_get_shared":
            case "trackers_get_shared_for_account":
            {
                boolean mine = method.equals("trackers_get_shared");
                JSONArray list = new JSONArray();
                for (Share s : m_shares)
                {
                    if ((mine ? s.owner : s.sharee) == a)
                    {
                        list.put(shareJson(s, mine ? s.sharee : s.owner));
                    }
                }
                return r(200, list);
            }
            case "trackers_can_share_tracker":
            case "trackers_share_tracker":
            {
                Account sharee = account(d.optString("email_address"));
                if (view == null || view.optInt("is_shared") != 0 || view.optInt("is_pending") != 0)
                {
                    return r(400, "Only your own trackers can be shared");
                }
                if (sharee == null)
                {
                    return r(404, "No account uses this e-mail address");
                }
                if (sharee == a || sharee.trackers.containsKey(tid))
                {
                    return r(400, "This account sees the tracker already");
                }
                if (method.equals("trackers_can_share_tracker"))
                {
                    return r(200, null);
                }
                Share s = new Share();
                s.id = ++m_nextId;
                s.trackerId = tid;
                s.owner = a;
                s.sharee = sharee;
                s.interval = d.optLong("time_interval");
                s.date = d.optLong("date_time", now());
                m_shares.add(s);
                JSONObject shared = copy(view);
                shared.put("is_shared", 1);
                sharee.trackers.put(tid, shared);
                notify(sharee, "share", tid, shareData(s, "shared"));
                return r(200, shareJson(s, sharee));
            }
            case "trackers_revoke_shared":
                for (Share s : m_shares)
                {
                    if (s.owner == a && s.id == d.optLong("share_id"))
                    {
                        revokeShare(s);
                        return r(200, null);
                    }
                }
                return r(404, "Unknown share");

            // MARK: geofences and schedules
            case "geofences_get_for_account":
                return r(200, new JSONArray(a.geofences.values()));
            case "geofences_get":
            case "geofences_update":
            case "geofences_delete":
            case "geofences_get_schedules":
            case "geofences_update_schedules":
            {
                long gid = d.optLong("geofence_id");
                if (!a.geofences.containsKey(gid))
                {
                    return r(404, "Unknown geofence");
                }
                if (method.equals("geofences_get"))
                {
                    return r(200, a.geofences.get(gid));
                }
                if (method.equals("geofences_update"))
                {
                    a.geofences.put(gid, copy(d));
                }
                else if (method.equals("geofences_delete"))
                {
                    a.geofences.remove(gid);
                    a.schedules.remove(gid);
                }
                else if (method.equals("geofences_get_schedules"))
                {
                    return r(200, a.schedules.get(gid));
                }
                else
                {
                    JSONArray in = d.optJSONArray("schedules");
                    JSONArray out = new JSONArray();
                    for (int i = 0; in != null && i < in.length(); i++)
                    {
                        JSONObject schedule = copy(in.getJSONObject(i));
                        if (schedule.optString("schedule_id").isEmpty())
                        {
                            schedule.put("schedule_id", String.valueOf(++m_nextId));
                        }
                        schedule.put("all_day", schedule.optBoolean("all_day") || schedule.optInt("all_day") != 0);
                        schedule.put("trackers", known(a, schedule.optJSONArray("trackers")));
                        out.put(schedule);
                    }
                    a.schedules.put(gid, out);
                }
                return r(200, null);
            }
            case "geofences_create":
            {
                long gid = ++m_nextId;
                JSONObject geofence = copy(d);
                geofence.put("geofence_id", gid);
                a.geofences.put(gid, geofence);
                a.schedules.put(gid, new JSONArray());
                return r(200, obj("geofence_id", gid));
            }

            // MARK: notifications and observing
            case "notifications_get_for_account":
                return r(200, new JSONArray(a.notifications));
            case "notifications_read":
            {
                JSONArray ids = d.optJSONArray("notification_id");
                for (int i = 0; ids != null && i < ids.length(); i++)
                {
                    for (JSONObject n : a.notifications)
                    {
                        if (n.getLong("notification_id") == ids.optLong(i))
                        {
                            n.put("read", true);
                        }
                    }
                }
                return r(200, null);
            }
            case "notifications_clear_for_account":
                a.notifications.clear();
                return r(200, null);
            case "observer_start":
                session.observer = id;
                return r(200, null);
            case "observer_end":
                session.observer = null;
                return r(200, null);
            default:
                return r(404, "Unknown method " + method);
        }
    }

    // MARK: - State helpers

    private Account newAccount(String email, String password) throws JSONException
    {
        Account a = new Account();
        a.password = password;
        a.info = obj("email_address", email, "firstname", "", "lastname", "", "city", "", "country", "", "photo", "",
                "phone_number", "", "days_left", 0, "is_starter", 0, "is_verified", 0);
        for (int i = 0; i < SettingKeys.length; i += 2)
        {
            a.settings.put(SettingKeys[i], true);
            a.settings.put(SettingKeys[i + 1], "Tri-tone");
        }
        m_accounts.put(key(email), a);
        return a;
    }

    private Account account(String email)
    {
        return m_accounts.get(key(email));
    }

    private static String key(String email)
    {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private String newToken(Account a)
    {
        String token = UUID.randomUUID().toString();
        m_tokens.put(token, a);
        return token;
    }

    private Object[] login(Session session, Account a, String token) throws JSONException
    {
        session.account = a;
        session.token = token;
        session.observer = null;
        return r(200, obj("token", token));
    }

    /** The account that added the tracker itself (not through a share). */
    private Account ownerOf(String trackerId)
    {
        for (Account a : m_accounts.values())
        {
            JSONObject view = a.trackers.get(trackerId);
            if (view != null && view.optInt("is_shared") == 0)
            {
                return a;
            }
        }
        return null;
    }

    private static boolean visible(Account a, String trackerId)
    {
        return a != null && a.trackers.containsKey(trackerId) && a.trackers.get(trackerId).optInt("is_pending") == 0;
    }

    /**
     * The tracker's last status; for one that never reported, zeros for the numbers the app stores
     * in NOT NULL columns (a missing number reads as NaN there, which SQLite stores as NULL).
     */
    private JSONObject status(String trackerId) throws JSONException
    {
        JSONObject status = m_status.get(trackerId);
        return status != null ? status : obj("tracker_id", trackerId, "latitude", 0, "longitude", 0, "speed", 0,
                "battery_level", 0, "battery_left", 0);
    }

    /** The tracker record with the tracker's last status, as the app reads it. */
    private JSONObject view(Account a, String trackerId) throws JSONException
    {
        JSONObject view = copy(a.trackers.get(trackerId));
        JSONObject status = visible(a, trackerId) ? status(trackerId) : status(null);
        for (Iterator<String> keys = status.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            view.put(key, status.get(key));
        }
        return view;
    }

    private JSONArray trackerList(Account a) throws JSONException
    {
        JSONArray list = new JSONArray();
        for (String trackerId : a.trackers.keySet())
        {
            list.put(view(a, trackerId));
        }
        return list;
    }

    private static JSONArray known(Account a, JSONArray trackerIds)
    {
        JSONArray out = new JSONArray();
        for (int i = 0; trackerIds != null && i < trackerIds.length(); i++)
        {
            if (a.trackers.containsKey(trackerIds.optString(i)))
            {
                out.put(trackerIds.optString(i));
            }
        }
        return out;
    }

    /** Removes a tracker record from the account and from its geofence schedules. */
    private static void dropView(Account a, String trackerId) throws JSONException
    {
        a.trackers.remove(trackerId);
        for (JSONArray schedules : a.schedules.values())
        {
            for (int i = 0; i < schedules.length(); i++)
            {
                JSONObject schedule = schedules.getJSONObject(i);
                schedule.put("trackers", known(a, schedule.optJSONArray("trackers")));
            }
        }
    }

    /** Removes one of the account's own trackers: its shares end, its track request goes. */
    private void dropOwned(Account a, String trackerId) throws JSONException
    {
        for (Share s : new ArrayList<>(m_shares))
        {
            if (s.owner == a && s.trackerId.equals(trackerId))
            {
                revokeShare(s);
            }
        }
        for (Iterator<Request> it = m_requests.iterator(); it.hasNext(); )
        {
            Request q = it.next();
            if (q.asker == a && q.trackerId.equals(trackerId))
            {
                it.remove();
            }
        }
        dropView(a, trackerId);
    }

    private void revokeShare(Share s) throws JSONException
    {
        m_shares.remove(s);
        notify(s.sharee, "share", s.trackerId, shareData(s, "revoked"));
        dropView(s.sharee, s.trackerId);
    }

    private static JSONObject shareJson(Share s, Account other) throws JSONException
    {
        return obj("email_address", other.email(), "firstname", other.info.optString("firstname"),
                "lastname", other.info.optString("lastname"), "photo", other.info.optString("photo"), "tracker_id", s.trackerId,
                "share_id", s.id, "time_interval", s.interval, "date_time", s.date);
    }

    private static JSONObject shareData(Share s, String type) throws JSONException
    {
        JSONObject view = s.owner.trackers.get(s.trackerId);
        return obj("type", type, "owner_first_name", s.owner.info.optString("firstname"),
                "owner_last_name", s.owner.info.optString("lastname"), "owner_email_address", s.owner.email(),
                "cached_tracker_name", view != null ? view.optString("name") : s.trackerId,
                "cached_tracker_id", s.trackerId, "tracker_id", s.trackerId);
    }

    /** Stores a notification for the account and pushes it to the account's observing sockets. */
    private long notify(Account to, String type, String trackerId, JSONObject data) throws JSONException
    {
        long notificationId = ++m_nextId;
        JSONObject n = obj("notification_id", notificationId, "type", type, "time", now(), "read", false,
                "tracker_id", trackerId, "data", data);
        to.notifications.add(0, n);
        for (WebSocket conn : m_ws.getConnections())
        {
            Session s = conn.getAttachment();
            if (s != null && s.account == to && s.observer != null)
            {
                conn.send(envelope(s.observer, "notifications_new", 200, n));
            }
        }
        return notificationId;
    }

    private synchronized boolean registerPush(String body)
    {
        try
        {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            JSONObject data = new JSONObject(form.get("data"));
            Account a = m_tokens.get(data.optString("uuid"));
            if (!"android_register_user".equals(form.get("request")) || a == null || data.optString("token").isEmpty())
            {
                return false;
            }
            data.put("email_address", a.email());
            m_registrations.add(data);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // MARK: - JSON helpers

    private static Object[] r(int status, Object content)
    {
        return new Object[] {status, content};
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException
    {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            o.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject copy(JSONObject o) throws JSONException
    {
        return new JSONObject(o.toString());
    }

    private static String envelope(String id, String method, int status, Object content)
    {
        try
        {
            return new JSONObject().put("id", id).put("method", method).put("status", status).putOpt("content", content).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    // MARK: - Command line

    public static void main(String[] args) throws IOException
    {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("backend " + server.getUrl() + " push " + server.getPushUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
        {
            line = line.trim();
            String command = line.split("\\s+")[0];
            String[] w = line.split("\\s+", command.equals("notify") ? 5 : 0);
            try
            {
                switch (command)
                {
                    case "":
                        continue;
                    case "account":
                        server.addAccount(w[1], w[2], w.length > 3 ? w[3] : "", w.length > 4 ? w[4] : "");
                        break;
                    case "device":
                        server.registerDevice(w[1], w[2]);
                        break;
                    case "status":
                        server.feedStatus(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                        break;
                    case "notify":
                        server.feedNotification(w[1], w[2], w[3], w.length > 4 ? w[4] : "");
                        break;
                    default:
                        throw new IllegalArgumentException("unknown command " + command);
                }
                System.out.println("ok");
            }
            catch (RuntimeException e)
            {
                System.out.println("error " + e);
            }
        }
    }
}
