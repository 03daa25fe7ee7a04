package com.pellenex.trax.core.service;

import com.pellenex.trax.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    @Test
    public void passwordLoginRunsTheLoadChain() throws Exception
    {
        TraxService service = TestBackend.login("ann@mail.example");
        assertTrue(service.getAccountHandler() != null);
    }
}
