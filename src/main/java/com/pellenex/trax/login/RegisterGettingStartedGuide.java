/*
 * Shows a paged getting-started guide after registration, with a circle indicator following the
 * pager. It keeps the email and password from RegisterActivity and a no-login flag in public
 * fields; the page-change listener does nothing.
 */
package com.pellenex.trax.login;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class RegisterGettingStartedGuide extends TraxMainActivity {

    public final static String GETTING_STARTED_PASS = "password";
    public final static String GETTING_STARTED_EMAIL = "email";
    public final static String GETTING_STARTED_NOLOGIN = "nologin";

    public String m_password;
    public String m_email;
    public boolean m_noLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("TRAXDEV", "WTSRegisterGettingStartedGuide - Started");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wtsregister_getting_started_guide);
        // Missing extras leave the strings null, and m_noLogin defaults to false; RegisterActivity
        // does not set that extra.
        m_password = getIntent().getStringExtra(GETTING_STARTED_PASS);
        m_email = getIntent().getStringExtra(GETTING_STARTED_EMAIL);
        m_noLogin = getIntent().getBooleanExtra(GETTING_STARTED_NOLOGIN, false);

        ViewPager pager = (ViewPager) findViewById(R.id.wtsregister_getting_started_pager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.wtsregister_getting_started_page_indicator);
        RegisterPagerAdabter adapter = new RegisterPagerAdabter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // The indicator is attached after the adapter is set, so it can read the pages from the
        // pager.
        pageIndicator.setViewPager(pager);
        adapter.setListener(new RegisterPagerAdabter.WTSRegisterPageSelectListener() {
            @Override
            public void onPageChange(int position) {

            }
        });
    }
}
