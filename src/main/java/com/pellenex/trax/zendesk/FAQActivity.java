/*
 * Builds the FAQ screen: after the base activity's onCreate it inflates the layout, makes the
 * toolbar the action bar with a title and back arrow, and lets that arrow finish the activity.
 */
package com.pellenex.trax.zendesk;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;

/**
 * The drawer's FAQ screen: a toolbar with a back arrow and static questions and answers.
 */
public class FAQActivity extends TraxMainActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = (Toolbar) findViewById(R.id.faq_toolbar);
        // getSupportActionBar below is used without a null check, so the toolbar is installed
        // first.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.faq_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
