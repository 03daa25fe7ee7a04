/*
 * Exercises Connection against the backend server from TestBackend. The first test shows what the
 * last send argument decides while the socket is closed. With true, the callback fails at once
 * with NOT_CONNECTED. With false, send returns null and hands a Request to the request listener,
 * which the test sends itself once the socket is ready. Each reply then reaches the callback of
 * its own request, as a status or as error data. The second test holds the connection's request
 * map lock so that two requests are still pending when onFailure runs.
 */
package com.pellenex.trax.core.connection;

import com.pellenex.trax.TestBackend;
import com.pellenex.trax.core.connection.BaseConnection.ConnectionMessageStatus;
import com.pellenex.trax.core.connection.BaseConnection.ConnectionResponseCallback;
import com.pellenex.trax.core.connection.request.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.pellenex.trax.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
    @Test
    public void repliesMatchTheirRequestsAndOneTimeDecidesWhatASendWhileClosedDoes() throws Exception
    {
        TestBackend.get().addAccount("lu@mail.example", TestBackend.PASSWORD, "Lu", "Ho");
        JSONObject known = new JSONObject().put("email_address", "lu@mail.example");
        Connection connection = new Connection();
        List<Request> held = new ArrayList<>();
        // The listener receives the requests that could not go out yet; they are kept in order so
        // the test can send them later.
        connection.setRequestListener(held::add);
        // A concurrent map, because callbacks may run on the socket's thread while the test thread
        // polls the size.
        Map<String, Object> replies = new ConcurrentHashMap<>();

        connection.send("accounts_reset_password", known, (status, data) -> replies.put("oneTime", status), true);
        assertEquals(ConnectionMessageStatus.NOT_CONNECTED, replies.get("oneTime"));
        // The deferred send returns null, passes its request to the listener and does not call its
        // callback yet.
        assertNull(connection.send("accounts_reset_password", known, (status, data) -> replies.put("deferred", status), false));
        assertEquals(1, held.size());
        assertFalse(replies.containsKey("deferred"));

        connection.open();
        waitFor("the socket", connection::isReady);
        // The held request is sent now that the socket is ready; its reply is stored under
        // "deferred".
        held.get(0).send();
        connection.send("accounts_reset_password", new JSONObject().put("email_address", "nobody@mail.example"), (status, data) -> replies.put("unknown", status), true);
        connection.send("accounts_login", new JSONObject().put("email_address", "lu@mail.example").put("password", "wrong"), (status, data) -> replies.put("login", status), true);
        // A null payload gets an error reply; this callback stores the data rather than the
        // status, so the error text can be checked.
        connection.send("accounts_register", null, (status, data) -> replies.put("register", data), true);
        // Five entries: the NOT_CONNECTED stored before the socket opened, plus the replies to the
        // four requests sent after it opened.
        waitFor("the replies", () -> replies.size() == 5);
        assertEquals(ConnectionMessageStatus.OK, replies.get("deferred"));
        assertEquals(ConnectionMessageStatus.NOT_FOUND, replies.get("unknown"));
        assertEquals(ConnectionMessageStatus.UNAUTHORIZED, replies.get("login"));
        assertEquals("An e-mail address and a password are needed", ((JSONObject)replies.get("register")).getString("error_desc"));
        connection.close();
    }

    /** A socket failure fails every pending request, even when a failed request's callback sends again at once, and leaves the connection not ready. */
    @Test
    public void aFailedSocketFailsEveryPendingRequestEvenWhenOneResends() throws Exception
    {
        TestBackend.get();
        Connection connection = new Connection();
        connection.open();
        waitFor("the socket", connection::isReady);
        List<ConnectionMessageStatus> replies = new ArrayList<>();
        ConnectionResponseCallback resend = (status, data) ->
        {
            replies.add(status);
            // The resend happens inside the failure callback, after the socket has failed, so it
            // fails at once with NOT_CONNECTED.
            connection.send("accounts_reset_password", null, (again, none) -> replies.add(again), true);
        };
        synchronized (connection.m_requestMap)    // holds the replies back: both requests are pending when the socket fails
        {
            connection.send("accounts_reset_password", null, resend, true);
            connection.send("accounts_reset_password", null, resend, true);
            // Calling onFailure by hand produces a socket error on the test thread without
            // involving the server.
            connection.onFailure(null, new IOException("gone"), null);
        }
        // Each SERVER_ERROR is followed at once by the NOT_CONNECTED of its own resend, which
        // gives this alternating list for the two requests.
        assertEquals(Arrays.asList(ConnectionMessageStatus.SERVER_ERROR, ConnectionMessageStatus.NOT_CONNECTED,
                ConnectionMessageStatus.SERVER_ERROR, ConnectionMessageStatus.NOT_CONNECTED), replies);
        assertFalse(connection.isReady());
        connection.close();
    }
}
