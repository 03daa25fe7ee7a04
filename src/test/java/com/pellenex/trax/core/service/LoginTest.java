/*
 * Follows login through TraxService. It reads the statuses reported to a StatusHandler observer
 * and the account token kept in the "TraxSettings" preferences. A service that starts with a
 * stored token logs in with it and runs through statuses 0, 3, 5 and 6 until the backend observes
 * the account. A refused token ends at 4 instead. Logout, password logins and the login result
 * codes are checked too. The helper result pairs a login's result code with the service status
 * right after it.
 */
package com.pellenex.trax.core.service;

import com.pellenex.trax.TestBackend;
import com.pellenex.trax.backend.BackendServer;
import com.pellenex.trax.core.handler.AccountHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static com.pellenex.trax.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    @Test
    public void aConnectorConnectsTheServiceAndItLogsInWithTheStoredToken() throws Exception
    {
        BackendServer server = TestBackend.get();
        server.addAccount("cleo@mail.example", TestBackend.PASSWORD, "Cleo", "Ray");
        // A token issued by the server, stored before the service connects, lets the load chain
        // log in without a password; commit writes synchronously, so the value is there when the
        // service reads it.
        TestService.prefs().edit().putString("AccountToken", server.newToken("cleo@mail.example")).commit();
        // fresh closes the shared socket, so the recorded statuses start from the closed state.
        TraxService service = TestService.fresh();
        List<Integer> statuses = TestService.statuses(service);

        // Registering this test object as a connector is what connects the service here;
        // connectService is never called directly.
        TestService.app().registerServiceConnector(this);
        waitFor("the load chain", () -> server.isObserving("cleo@mail.example"));
        assertEquals(Arrays.asList(0, 3, 5, 6), statuses);
    }

    @Test
    public void passwordLoginKeepsTheTokenAndAWrongPasswordGivesResult3() throws Exception
    {
        TraxService service = TestBackend.login("ann@mail.example");
        assertFalse(TestService.prefs().getString("AccountToken", "").isEmpty());

        // A wrong password gives result 3 and leaves the service at status 4.
        assertEquals("3 4", result(service, cb -> service.getAccountHandler().loginAccount("ann@mail.example", "wrong", cb)));
    }

    @Test
    public void theNextStartLogsInWithTheStoredTokenAndARefusedTokenLeadsToStatus4() throws Exception
    {
        // Closing the logged-in service and starting another on the same preferences acts as a new
        // app start that finds the token kept by the password login.
        TestService.close(TestBackend.login("bo@mail.example"));
        TraxService next = TestService.start();
        List<Integer> statuses = TestService.statuses(next);
        next.connectService();
        waitFor("the load chain", () -> TestBackend.get().isObserving("bo@mail.example"));
        assertEquals(Arrays.asList(0, 3, 5, 6), statuses);

        TestService.close(next);
        // The backend refuses this token, so the next start's chain goes 0, 3, 5 and then ends at
        // 4.
        TestService.prefs().edit().putString("AccountToken", "refused").commit();
        TraxService refused = TestService.start();
        List<Integer> refusedStatuses = TestService.statuses(refused);
        refused.connectService();
        waitFor("the login screen's status", () -> refusedStatuses.contains(4));
        assertEquals(Arrays.asList(0, 3, 5, 4), refusedStatuses);
    }

    @Test
    public void logoutClearsTheTokenAndEndsTheLiveUpdates() throws Exception
    {
        TraxService service = TestBackend.login("dan@mail.example");
        int mark = TestBackend.get().getReceived().size();
        boolean[] done = {false};
        // The callback records success; the test then waits for observer_end before checking it.
        service.getAccountHandler().logoutAndClearAccount((success, error, serverMessage) -> done[0] = success);

        waitFor("the end of the live updates", () -> TestService.methods(mark).contains("observer_end"));
        assertTrue(done[0]);
        assertFalse(TestService.prefs().contains("AccountToken"));
        assertEquals(4, service.getServiceStatusHandler().getCurrentStatus());
        // Exactly these two methods follow the mark, the logout request and the end of the live
        // updates, in this order.
        assertEquals(Arrays.asList("accounts_logout", "observer_end"), TestService.methods(mark));
    }

    @Test
    public void loginResultsMapToStatuses() throws Exception
    {
        TraxService service = TestBackend.login("eve@mail.example");
        ServiceAccountHandler accounts = service.getServiceAccountHandler();
        // An empty e-mail and password give result 2 and status 4.
        assertEquals("2 4", result(service, cb -> accounts.loginAccount("", "", cb)));
        accounts.getAccountSettings().setServerToken("refused");
        // The no-argument loginAccount uses the stored token; a refused token gives result 1 and
        // status 4.
        assertEquals("1 4", result(service, cb -> accounts.loginAccount(cb)));

        TestService.close(service);
        // With the socket closed, a token login gives result 0 and status 2.
        assertEquals("0 2", result(service, cb -> accounts.loginAccount(cb)));
    }

    /** "result status": the login's result code and the service's status after it. */
    private static String result(TraxService service, Consumer<AccountHandler.AccountHandlerLoginCallback> login) throws Exception
    {
        // -1 means no result yet; the wait below treats any value of 0 or above as a result.
        int[] result = {-1};
        login.accept((status, serverMessage) -> result[0] = status);
        waitFor("the login result", () -> result[0] >= 0);
        return result[0] + " " + service.getServiceStatusHandler().getCurrentStatus();
    }
}
