/*
 * Lets the user pick email addresses to share one tracker with, then sends the share requests and
 * returns the resulting sharee IDs to the caller. onCreate resolves the tracker from the intent
 * through the service's tracker handler and lists emails already shared as read-only rows. New
 * addresses come from the footer field or the contact picker; addEmail checks their format and
 * adds an editable row, and verifyEmailInView checks each row with the tracking handler or flags
 * it as a duplicate. evaluateShouldEnableSave keeps the save item in step with the rows'
 * verification state. On save, requests are sent one at a time and each success removes its row.
 */
package com.pellenex.trax.sharing;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.handler.TrackingHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.CustomDialogFragment;
import com.pellenex.trax.foundation.SimpleTextWatcher;
import com.pellenex.trax.utils.StringUtils;
import com.pellenex.trax.utils.ValueFormat;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ShareTrackerActivity extends TraxMainActivity {
	/**
	 * Intent extra holding the tracker ID; onCreate throws if it is absent or no tracker matches
	 * it.
	 */
	public static final String ExtraShareTrackerID = "ShareTrackerID";
	public static final String ExtraIsShareDurationFixed = "ShareTrackerIsShareDurationFixed";
	public static final String ExtraShareDuration = "ShareTrackerShareDuration";
	/**
	 * Intent extra with the emails the tracker is already shared with; they are shown read-only
	 * and count as duplicates during verification.
	 */
	public static final String ExtraShareEmailList = "ShareTrackerEmailList";
	/**
	 * Result extra carrying the sharee IDs collected by successful share requests, as strings.
	 */
	public static final String ExtraShareIDList = "ShareTrackerShareIDList";

	/**
	 * Identifies contact-picker replies in onActivityResult.
	 */
	private static final int RequestCodeContacts = 1001;

	/**
	 * Share duration in minutes; onSaveButtonClicked multiplies it by 60 to get seconds, and
	 * updateDuration keeps it at 1 or more.
	 */
	private long m_minutes = 5260000l;
	/**
	 * Trimmed, lowercased emails already shared, from the intent and from requests that succeeded
	 * here; verifyEmailInView treats any match as a duplicate.
	 */
	@SuppressWarnings({"CanBeFinal"})
	private Set<String> m_oldEmailItems = new HashSet<String>();

	private Tracker m_tracker;
	private Toolbar m_toolbar;
	private MenuItem saveButton;
	private ViewGroup m_emailListHolder;
	private TextView m_durationTextView;
	private EditText m_emailEditText;

	/**
	 * These three listeners are built once, on the first addEmail call, and shared by every row;
	 * each finds its own row from the view hierarchy.
	 */
	private TextView.OnEditorActionListener m_onEditorActionListener;
	private View.OnFocusChangeListener m_onFocusChangeListener;
	private View.OnClickListener m_onClickListener;

	private TimePickerDialog m_timePickerDialog;
	/**
	 * Sharee IDs in the order their requests succeeded; kept across save attempts, so a retry
	 * after a failure appends to the earlier IDs.
	 */
	private final ArrayList<String> m_shareeIDs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the keyboard shown and resizes the window so the footer email field stays above
		// it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Retrieve communication data:
		Intent intent = getIntent();
		// An empty intent makes the extra lookups return null, so the tracker check below fails
		// with its own message.
		if (intent == null) {
			intent = new Intent();
		}

		Tracker tracker = null;
		String trackerID = intent.getStringExtra(ExtraShareTrackerID);
		if (trackerID != null) {
			WTSApplication app = (WTSApplication) getApplication();
			TraxService service = app.getService();
			TrackerHandler trackerHandler = service.getTrackerHandler();
			tracker = trackerHandler.existingTracker(trackerID);
		}

		// Thrown before super.onCreate, so no UI is built for a missing tracker.
		if (tracker == null) {
			throw new IllegalArgumentException("Tracker not found.");
		}

		m_tracker = tracker;
		super.onCreate(savedInstanceState);

		// Standard UI:
		setContentView(R.layout.share_tracker_main);

		m_toolbar = (Toolbar) findViewById(R.id.toolbar);
		m_toolbar.setNavigationIcon(R.drawable.tool_bar_back_icon);
		m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ShareDebug", "CLICK BACK BUTTON");
			}
		});

		setSupportActionBar(m_toolbar);

		//Footer
		View contactButton = findViewById(R.id.share_tracker_footer_contacts_button);
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the typed text before opening the picker; the chosen contact's address
				// arrives in onActivityResult.
				m_emailEditText.setText("");
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				contactPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(contactPickerIntent, RequestCodeContacts);
			}
		});

		// Main list:
		EditText emailEditText = (EditText) findViewById(R.id.share_tracker_footer_email);
		m_emailEditText = emailEditText;
		emailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
				// On Done, non-empty text becomes a new row and the field is cleared; text with a
				// bad format stays for editing and a toast is shown. Empty text just hides the
				// keyboard. Returning true marks the action as handled in every case.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String text = v.getText().toString().trim();
					if (text.length() > 0) {
						boolean isValid = addEmail(text);
						if (isValid) {
							v.setText("");
						} else {
							Toast.makeText(ShareTrackerActivity.this, getString(R.string.requests_sharing_invalid_email), Toast.LENGTH_SHORT).show();
						}
					} else {
						// Close keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				return true;
			}
		});

		// Check for old email items to add:
		m_oldEmailItems.clear();
		List<String> oldEmailList = intent.getStringArrayListExtra(ExtraShareEmailList);
		if (oldEmailList != null) {
			ViewGroup oldListHolder = (ViewGroup) findViewById(R.id.share_tracker_list_holder_old);
			for (String email : oldEmailList) {
				email = email.trim().toLowerCase(Locale.getDefault());
				m_oldEmailItems.add(email);

				// Old rows are disabled and go into a separate holder, so they are never saved and
				// evaluateShouldEnableSave never sees them.
				ShareEmailView view = new ShareEmailView(this);
				view.emailEditText.setEnabled(false);
				view.emailEditText.setText(email);
				view.detailTextView.setText(R.string.requests_sharing_verify_ok);
				oldListHolder.addView(view);
			}
		}

		m_emailListHolder = (ViewGroup) findViewById(R.id.share_tracker_list_holder);

		// Set focus on the email input:
		m_emailEditText.requestFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Every item is reported as handled, including ones matched by neither branch.
		if (item.getItemId() == R.id.action_save) {
			onSaveButtonClicked();
		}else if(item.getItemId() == android.R.id.home){
			finish();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trax_basic_save_menu, menu);

		// The save item starts disabled and only evaluateShouldEnableSave turns it on.
		saveButton = menu.getItem(0);
		saveButton.setEnabled(false); // Disabled by default


		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked contact URI's last path segment is used as the contact ID to query its email
		// rows; only the first row's address is taken.
		if (resultCode == RESULT_OK && requestCode == RequestCodeContacts) {
			String email = "";

			Cursor cursor = null;
			try {
				Uri result = data.getData();
				String id = result.getLastPathSegment();
				cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
				int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				if (cursor.moveToFirst()) {
					email = cursor.getString(emailIdx);
				}
			} catch (Exception ignored) {
			} finally {
				// The cursor is closed whether the query succeeded or threw.
				if (cursor != null) {
					cursor.close();
				}
			}

			boolean isValid = addEmail(email);
			if (!isValid) {
				Toast.makeText(this, getString(R.string.requests_sharing_no_email_from_contact), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Profiler.passScreen("Tracker share settings");
	}

	@Override
	public void showAlertDialog(String title, String message) {
		// One shared tag means an earlier dialog is dismissed first, so at most one such dialog is
		// showing.
		final String tag = "CustomDialogFragment";
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment oldDialogFragment = (DialogFragment) fm.findFragmentByTag(tag);
		if (oldDialogFragment != null) {
			oldDialogFragment.dismiss();
		}

		CustomDialogFragment dialogFragment = new CustomDialogFragment();
		dialogFragment.setTag(tag);
		dialogFragment.setPositiveButton(R.string.ok, new CustomDialogFragment.OnClickListener() {
			@Override
			public void onClick(DialogFragment dialog) {
				dialog.dismiss();
			}
		});

		dialogFragment.setTitle(title);
		dialogFragment.setMessage(message);
		dialogFragment.show(getSupportFragmentManager());
	}

	//region Internal Methods
	private void onSaveButtonClicked() {
		// Re-checks the rows, so an edit made after the item was enabled stops the save.
		if (!evaluateShouldEnableSave()) {
			return;
		}

		ViewGroup listHolder = m_emailListHolder; // Caching access
		int count = listHolder.getChildCount();
		final ArrayList<String> emails = new ArrayList<String>(count);

		// Only non-empty, verified rows are collected, in list order.
		for (int i = 0; i < count; i++) {
			ShareEmailView view = (ShareEmailView) listHolder.getChildAt(i);
			String email = view.email;
			if (email != null && email.length() != 0 && view.isEmailVerified) {
				emails.add(email);
			}
		}

		showLoader();

		WTSApplication app = (WTSApplication) getApplication();
		TraxService service = app.getService();

		// One-element arrays let processBlock, built first, use the callback assigned after it,
		// and let the callback read which email was just sent.
		final TrackingHandler.AddTrackShareeCallback[] callback = { null };
		final TrackingHandler trackingHandler = service.getTrackingHandler();
		final long duration = m_minutes * 60;
		final Tracker tracker = m_tracker;
		final ArrayList<String> shareeIDs = m_shareeIDs;
		final String[] sentEmail = { null };

		// Sends one share request per email; finishes once all are done
		final Runnable processBlock = new Runnable() {
			@Override
			public void run() {
				if (emails.size() > 0) {
					String email = emails.remove(emails.size()-1);
					sentEmail[0] = email;
					trackingHandler.requestShareMyTracker(tracker, email, duration, callback[0]);
				} else {
					hideLoader();
					Intent intent = new Intent();
					intent.putStringArrayListExtra(ExtraShareIDList, shareeIDs);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		};

		callback[0] = new TrackingHandler.AddTrackShareeCallback() {
			@Override
			public void didCompleteRequest(Long shareeID, String errorMessage) {
				// A null sharee ID signals failure.
				boolean success = (shareeID != null);
				if (success) {
					shareeIDs.add(shareeID.toString());
					// Removes the sent row and records its email as shared, so retyping it later
					// is flagged as a duplicate.
					removeSentEmail(sentEmail[0]);
					processBlock.run();
				} else {
					// A failure ends the chain: the result already carries the IDs gathered so
					// far, the activity stays open with an error dialog, and unsent rows remain
					// for another save.
					hideLoader();
					Intent intent = new Intent();
					intent.putStringArrayListExtra(ExtraShareIDList, shareeIDs);
					setResult(RESULT_OK, intent);
					showAlertDialog(getString(R.string.error), errorMessage);
				}
			}
		};

		processBlock.run();
	}

	/**
	 * Walks backwards so removing a row does not shift the indices still to be checked; every row
	 * holding this email is removed.
	 */
	private void removeSentEmail(String email) {
		m_oldEmailItems.add(email);
		ViewGroup listHolder = m_emailListHolder;
		for (int i = listHolder.getChildCount() - 1; i >= 0; i--) {
			ShareEmailView view = (ShareEmailView) listHolder.getChildAt(i);
			if (email.equals(view.email)) {
				listHolder.removeViewAt(i);
			}
		}
		evaluateShouldEnableSave();
	}

	private boolean addEmail(String email) {
		// Format is checked before any listener or row is created; the caller reports the
		// rejection.
		boolean isValid = StringUtils.isValidEmail(email);
		if (!isValid) {
			return false;
		}

		TextView.OnEditorActionListener editorActionListener = m_onEditorActionListener;
		if (editorActionListener == null) {
			m_onEditorActionListener = editorActionListener = new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						ViewGroup listHolder = m_emailListHolder;
						// Expects the edit text's parent's parent to be the row.
						ShareEmailView emailView = (ShareEmailView) v.getParent().getParent();
						int idx = listHolder.indexOfChild(emailView);

						if (idx >= 0) {
							EditText targetEdit;
							// Done moves focus to the next row's field, or back to the footer
							// field after the last row, with the cursor at the end of the text.
							if (idx < (listHolder.getChildCount()-1)) {
								ShareEmailView nextEmailView = (ShareEmailView) listHolder.getChildAt(idx+1);
								targetEdit = nextEmailView.emailEditText;
							} else {
								targetEdit = m_emailEditText;
							}

							targetEdit.requestFocus();
							targetEdit.setSelection(targetEdit.length(), targetEdit.length());
						}
					}
					return true;
				}
			};
		}

		View.OnFocusChangeListener onFocusChangeListener = m_onFocusChangeListener;
		if (onFocusChangeListener == null) {
			m_onFocusChangeListener = onFocusChangeListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (v.getRootView() != null) {
						// Leaving a row's field verifies whatever was typed there.
						if (!hasFocus) {
							ShareEmailView emailView = (ShareEmailView) v.getParent().getParent();
							verifyEmailInView(emailView);
						}
					}
				}
			};
		}

		View.OnClickListener clickListener = m_onClickListener;
		if (clickListener == null) {
			m_onClickListener = clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewGroup listHolder = m_emailListHolder;
					// Expects the remove button's direct parent to be the row.
					ShareEmailView emailView = (ShareEmailView) v.getParent();
					int idx = listHolder.indexOfChild(emailView);
					if (idx >= 0) {
						listHolder.removeViewAt(idx);
						evaluateShouldEnableSave();
					}
				}
			};
		}

		// Add new row:
		final ShareEmailView view = new ShareEmailView(this);
		view.emailEditText.setText(email);
		view.emailEditText.setOnEditorActionListener(editorActionListener);
		view.emailEditText.setOnFocusChangeListener(onFocusChangeListener);
		// Any edit hides the previous result and drops verification at once, updating the save
		// item; re-verification waits for focus loss.
		view.emailEditText.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				view.detailTextView.setVisibility(View.GONE);
				if (view.isEmailVerified) {
					view.isEmailVerified = false;
					evaluateShouldEnableSave();
				}
			}
		});
		view.removeButton.setOnClickListener(clickListener);

		m_emailListHolder.addView(view);
		// Verification starts at once; the row stays unverified until the callback reports back.
		verifyEmailInView(view);

		return true;
	}

	private void verifyEmailInView(final ShareEmailView view) {
		String trackerID = m_tracker.getTrackerID();

		// Same text as the stored email (ignoring case) on an already verified row returns early,
		// so refocusing without editing sends no new request.
		String email = view.emailEditText.getText().toString().trim().toLowerCase(Locale.getDefault());
		if (view.email != null && view.email.compareToIgnoreCase(email) == 0 && view.isEmailVerified) {
			return;
		}

		// The row is marked unverified before any request; an empty field stops here and, being
		// empty, neither enables nor blocks saving.
		view.email = email;
		view.isEmailVerified = false;
		evaluateShouldEnableSave();

		if (email.length() == 0) return;

		final TrackingHandler.ShareTrackerCallback callback = new TrackingHandler.ShareTrackerCallback() {
			@Override
			public void didCompleteRequest(boolean success, String errorMessage, String message) {
				Log.d("ShareDebug","ErrorMessage: " + errorMessage);
				// Only the row's current callback may update it, so a reply to an earlier request
				// for since-edited text is dropped.
				if (view.callbackInfo != this || view.getRootView() == null) {
					return;
				}

				String detailsMessage;
				if (success) {
					detailsMessage = getString(R.string.requests_sharing_verify_ok);
				} else if (errorMessage != null && errorMessage.length() > 0) {
					detailsMessage = errorMessage;
				} else {
					detailsMessage = getString(R.string.requests_sharing_verify_err_misc);
				}

				view.callbackInfo = null;
				view.detailTextView.setText(detailsMessage);
				view.detailTextView.setVisibility(View.VISIBLE);
				view.detailTextView.setEnabled(success);
				view.progressView.setVisibility(View.GONE);
				view.removeButton.setVisibility(View.VISIBLE);
				view.isEmailVerified = success;

				evaluateShouldEnableSave();
			}
		};

		boolean emailExists = m_oldEmailItems.contains(email);
		if (!emailExists) {
			ViewGroup listHolder = m_emailListHolder; // Caching access
			int count = listHolder.getChildCount();

			for (int i = 0; i < count; i++) {
				ShareEmailView otherView = (ShareEmailView) listHolder.getChildAt(i);
				if (otherView != view && otherView.email != null && otherView.email.contentEquals(email)) {
					emailExists = true;
					break;
				}
			}
		}

		if (!emailExists) {
			view.callbackInfo = callback;
			// setText fires the row's text watcher, which hides the detail text, so it must run
			// before the detail text is shown below.
			view.emailEditText.setText(email);
			view.detailTextView.setVisibility(View.VISIBLE);
			view.detailTextView.setEnabled(true);
			view.detailTextView.setText(R.string.requests_sharing_verify_load);
			view.progressView.setVisibility(View.VISIBLE);
			view.removeButton.setVisibility(View.GONE);

			WTSApplication app = (WTSApplication) getApplication();
			TraxService service = app.getService();
			TrackingHandler trackingHandler = service.getTrackingHandler();
			trackingHandler.verifyShareMyTracker(trackerID, email, callback);

		} else {
			// Set so the callback's stale check passes; the failure is then reported synchronously
			// without a request.
			view.callbackInfo = callback;
			callback.didCompleteRequest(false, getString(R.string.requests_sharing_verify_err_duplicate), null);
		}
	}

	/**
	 * Enables save only with at least one verified row and no unverified non-empty row; empty rows
	 * are ignored. Example: one verified row plus one still loading gives hasItems true and
	 * hasInvalid true, so save stays disabled.
	 */
	private boolean evaluateShouldEnableSave() {
		boolean hasItems = false;
		boolean hasInvalid = false;
		ViewGroup listHolder = m_emailListHolder; // Caching access
		int count = listHolder.getChildCount();

		for (int i = 0; i < count; i++) {
			ShareEmailView view = (ShareEmailView) listHolder.getChildAt(i);
			boolean isEmpty = view.email == null || view.email.length() == 0;
			hasItems |= !isEmpty && view.isEmailVerified;
			hasInvalid |= !isEmpty && !view.isEmailVerified;
		}

		boolean shouldEnable = (hasItems && !hasInvalid);
		saveButton.setEnabled(shouldEnable);

		return shouldEnable;
	}

	private void updateDuration(long durationMinutes) {
		m_minutes = Math.max(1l, durationMinutes);
		// Minutes are converted to milliseconds for formatting, e.g. 90 becomes 5,400,000.
		m_durationTextView.setText(ValueFormat.formatDuration(getResources(), ValueFormat.kShort, ValueFormat.kHours | ValueFormat.kMinutes | ValueFormat.kSeconds, m_minutes * 60l * 1000l));
	}

	/**
	 * Built once and cached in m_timePickerDialog.
	 */
	private TimePickerDialog getTimePickerDialog() {
		TimePickerDialog timePickerDialog = m_timePickerDialog;
		if (timePickerDialog == null) {
			TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Hours and minutes become total minutes, e.g. 1:30 gives 90.
					updateDuration(60 * hourOfDay + minute);
				}
			};

			// Starts at 0:01 in 24-hour mode.
			timePickerDialog = new TimePickerDialog(this, listener, 0, 1, true) {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					// A choice of 0:00 snaps back to 0:01, so the duration is never zero.
					if (hourOfDay == 0 && minute < 1) {
						updateTime(0, 1);
					}
				}
			};
			timePickerDialog.setTitle(R.string.requests_sharing_share_duration);

			m_timePickerDialog = timePickerDialog;
		}

		return m_timePickerDialog;
	}
	//endregion

	//region Helper Classes
	private static class ShareEmailView extends FrameLayout {
		/**
		 * callbackInfo is the verification callback the row currently expects; email is the last
		 * normalised value checked; isEmailVerified is true only after a successful check of that
		 * value.
		 */
		Object callbackInfo = null;
		String email = null;
		boolean isEmailVerified = false;

		final EditText emailEditText;
		final TextView detailTextView;
		final View progressView;
		final View removeButton;

		public ShareEmailView(Context context) {
			super(context);

			final LayoutInflater inflater = LayoutInflater.from(context);
			final Typeface typefaceNormal = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR);

			// Inflates the item layout into this frame and keeps references to its parts.
			View view = inflater.inflate(R.layout.share_tracker_list_item, this, true);
			this.emailEditText = (EditText) view.findViewById(R.id.share_tracker_list_item_email);
			this.emailEditText.setTypeface(typefaceNormal);
			this.detailTextView = (TextView) view.findViewById(R.id.share_tracker_list_item_error);
			this.detailTextView.setTypeface(typefaceNormal);
			this.progressView = view.findViewById(R.id.share_tracker_list_item_progressbar);
			this.removeButton = view.findViewById(R.id.share_tracker_list_item_remove);
		}
	}
	//endregion
}
