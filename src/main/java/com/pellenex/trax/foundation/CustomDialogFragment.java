/*
 * Builds a dialog whose title, message, logo, custom view and up to two buttons are set before it
 * is shown; onCreateView inflates one layout and makes visible only the parts that were set. Each
 * setter stores its value in a field and, if the views already exist, also updates the view
 * directly. Button taps go to this class's own OnClickListener, which receives the fragment so the
 * handler can dismiss it. show, dismiss and onDismiss share the m_isShown flag, so repeated show
 * calls add the fragment only once.
 */
package com.pellenex.trax.foundation;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.utils.WTSTypefaceFactory;

@SuppressLint("ValidFragment")
public class CustomDialogFragment extends DialogFragment {

	private static final String TAG = "customDialogFragment";

	/**
	 * String resource id for the title, used only when m_titleText is null; 0 means no title.
	 */
	int               titleId;
	private String    m_titleText;
	int               messageId;
	private String    m_tag;
	private TextView  m_title;
	private TextView  m_message;
	private ImageView m_logo;
	private String    m_messageText;
	/**
	 * 0 means no positive button; any non-zero id makes the button and the button bar visible.
	 */
	@StringRes private int       m_positiveButtonText;
	@StringRes private int       m_negativeButtonText;
	OnClickListener      m_positiveButtonOnClickListener;
	OnClickListener      m_negativeButtonOnClickListener;
	private int m_logoId;
	/**
	 * Set just before showing, and cleared by dismiss, onDismiss or a failed show; it stops a
	 * second show before the dialog becomes visible.
	 */
	private boolean m_isShown;
	private View    m_customView;
	private Button  m_positiveButton;
	/**
	 * Applied at the end of onCreateView; stays false unless a setPositiveButton overload changes
	 * it.
	 */
	private boolean m_isPositiveButtonInitEnabled;

	/**
	 * Called with the fragment itself rather than the dialog or the button.
	 */
	public interface OnClickListener {

		void onClick(DialogFragment dialog);
	}


	public CustomDialogFragment() {
	}

	@Override public View onCreateView(LayoutInflater inflater,
	                                   ViewGroup container,
	                                   Bundle savedInstanceState) {

		Dialog dialog = getDialog();

		// If the dialog is not cancelable, consume the back key so it does not cancel.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override public boolean onKey(DialogInterface dialog,
			                               int keyCode,
			                               KeyEvent event) {

				// Returns true, consuming the key, only for back while not cancelable; other keys,
				// and back on a cancelable dialog, keep their default handling.
				return ((keyCode == KeyEvent.KEYCODE_BACK) && !isCancelable());
			}
		});
		// The dialog's own title bar is removed because the layout has its own title area.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.custom_dialog_main, container, false);

		m_title = (TextView)rootView.findViewById(R.id.custom_dialog_title);
		m_message = (TextView)rootView.findViewById(R.id.custom_dialog_messsage);
		m_logo = (ImageView)rootView.findViewById(R.id.custom_dialog_logo);

		RelativeLayout m_titleHolder = (RelativeLayout)rootView.findViewById(R.id.custom_dialog_title_holder);
		LinearLayout   m_customViewHolder = (LinearLayout)rootView.findViewById(R.id
				                                                             .custom_dialog_custom_view_holder);
		RelativeLayout m_buttonHolder = (RelativeLayout)rootView.findViewById(R.id
				                                                              .custom_dialog_button_holder);
		Button         m_negativeButton = (Button)rootView.findViewById(R.id.custom_dialog_negative_btn);
		m_positiveButton = (Button)rootView.findViewById(R.id.custom_dialog_positive_btn);
		View m_buttonDivider = rootView.findViewById(R.id.custom_dialog_button_divider);

		Typeface robotoTypeface = WTSTypefaceFactory.getTypeFaceForId(getActivity(), WTSTypefaceFactory.ROBOTO_REGULAR);
		m_title.setTypeface(robotoTypeface);
		m_message.setTypeface(robotoTypeface);
		m_negativeButton.setTypeface(robotoTypeface);
		m_positiveButton.setTypeface(robotoTypeface);

		// Set the dialog title.
		if (m_titleText != null) {

			m_title.setText(m_titleText);
			m_title.setVisibility(View.VISIBLE);
			m_titleHolder.setVisibility(View.VISIBLE);
		}
		else if (titleId != 0) {

			// The resolved text is kept, so a later view rebuild takes the string branch above.
			m_titleText = getString(titleId);
			m_title.setText(titleId);
			m_title.setVisibility(View.VISIBLE);
			m_titleHolder.setVisibility(View.VISIBLE);
		}

		// Set the dialog logo
		if (m_logoId != 0) {

			m_logo.setVisibility(View.VISIBLE);
			m_logo.setImageResource(m_logoId);
		}

		// Set the dialog message.
		if (m_messageText != null) {

			m_message.setVisibility(View.VISIBLE);
			m_message.setText(m_messageText);
		}
		else if (messageId != 0) {

			m_message.setVisibility(View.VISIBLE);
			m_message.setText(messageId);
		}

		// Set the custom view
		if (m_customView != null) {

			// If custom view has a parent, remove it.
			if (m_customView.getParent() != null) {

				((ViewGroup)m_customView.getParent()).removeViewInLayout(m_customView);
			}

			m_customViewHolder.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			                                                                 LinearLayout.LayoutParams.WRAP_CONTENT);
			m_customViewHolder.addView(m_customView, params);
		}

		// Set the buttons.
		if ((m_positiveButtonText != 0) || (m_negativeButtonText != 0)) {

			m_buttonHolder.setVisibility(View.VISIBLE);
		}

		if (m_positiveButtonText != 0) {

			m_positiveButton.setText(m_positiveButtonText);
			m_positiveButton.setVisibility(View.VISIBLE);
			m_positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so a null listener leaves the button doing
					// nothing, and the dialog is not dismissed on its own.
					if (m_positiveButtonOnClickListener != null) {

						m_positiveButtonOnClickListener.onClick(CustomDialogFragment.this);
					}
				}
			});
		}

		if (m_negativeButtonText != 0) {

			m_negativeButton.setText(m_negativeButtonText);
			m_negativeButton.setVisibility(View.VISIBLE);
			m_negativeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (m_negativeButtonOnClickListener != null) {

						m_negativeButtonOnClickListener.onClick(CustomDialogFragment.this);
					}
				}
			});
		}

		// The divider only makes sense between two visible buttons.
		if ((m_positiveButtonText != 0) && (m_negativeButtonText != 0)) {

			m_buttonDivider.setVisibility(View.VISIBLE);
		}

		// Runs after m_positiveButton is assigned, so the stored initial state reaches the button.
		enablePositiveButton(m_isPositiveButtonInitEnabled);

		return rootView;
	}

	/**
	 * Only read in onCreateView, so setting it after the view exists has no effect until the view
	 * is rebuilt.
	 */
	public void setCustomView(View view) {

		m_customView = view;
	}

	public void setTitle(@StringRes int textId) {

		titleId = textId;
		m_titleText = null;
		// Before onCreateView m_title is null, so the id is only stored and applied later.
		if (m_title != null) {
			m_title.setText(textId);
		}
	}

	public void setTitle(String title) {

		this.m_titleText = title;
		if (m_title != null) {
			m_title.setText(title);
		}
	}

	public void setLogo(int id) {

		m_logoId = id;
		if (m_logo != null) {

			m_logo.setImageResource(m_logoId);
		}
	}

	public void setMessage(@StringRes int textId) {

		messageId = textId;
		if (m_message != null) {
			m_message.setText(textId);
		}
	}

	public void setMessage(String message) {

		this.m_messageText = message;
		if (m_message != null) {
			m_message.setText(m_messageText);
		}
	}

	public void setTag(String tag) {
		this.m_tag = tag;
	}

	public void setPositiveButton(@StringRes int id,
	                              OnClickListener listener) {

		m_positiveButtonText = id;
		m_positiveButtonOnClickListener = listener;
		// This overload always starts the button enabled.
		m_isPositiveButtonInitEnabled = true;
	}

	public void setPositiveButton(@StringRes int id,
	                              OnClickListener listener,
	                              boolean isInitialStateEnabled) {

		m_positiveButtonText = id;
		m_positiveButtonOnClickListener = listener;
		m_isPositiveButtonInitEnabled = isInitialStateEnabled;
	}

	public void enablePositiveButton(boolean isEnable) {

		// A disabled button is drawn at 30% opacity, an enabled one fully opaque.
		float alpha = (isEnable) ? 1.0f : 0.3f;
		// Before onCreateView there is no button, so this call changes nothing; use the
		// three-argument setPositiveButton to set the starting state.
		if (m_positiveButton != null) {
			m_positiveButton.setEnabled(isEnable);
			m_positiveButton.setAlpha(alpha);
		}
	}

	public void setNegativeButton(@StringRes int id,
	                              OnClickListener listener) {

		m_negativeButtonText = id;
		m_negativeButtonOnClickListener = listener;
	}

	public void show(FragmentManager fm) {

		// Returns early if already requested or on screen, so the same fragment is never added
		// twice.
		if (m_isShown || isVisible()) {
			return;
		}

		try {

			// The flag is set before show; if show throws, for example because the manager's state
			// is already saved, it is reset so a later call can try again.
			m_isShown = true;
			// A null or empty tag falls back to TAG.
			show(fm, (m_tag != null && m_tag.length() > 0) ? m_tag : TAG);
		}
		catch (Exception ex) {

			ex.printStackTrace();
			m_isShown = false;
		}
	}

	@Override public void dismiss() {

		// Does nothing unless the dialog was shown through show and is visible.
		if (m_isShown && isVisible()) {

			super.dismiss();
			m_isShown = false;
		}
	}

	@Override public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
		// Runs for any dismissal, including back and cancel, so show can be called again later.
		m_isShown = false;
	}
}
