/*
 * Lets the user edit, add and delete the speed alerts of a tracker preset that arrives as a JSON
 * string in the "key_preset_data" intent extra. The preset is parsed once, and its alert list is
 * shown in a ListView through AlertAdapter, where at most one row is expanded to show a checkbox,
 * a speed seek bar and a label editor. Each edit changes the SpeedAlert objects inside that shared
 * list directly. When the screen is left, the list is written back into the preset and returned as
 * JSON under the same key with RESULT_OK. m_currentPosition, the index of the expanded row or -1,
 * is shared by the adding, deleting, row-click and drawing code.
 */
package com.pellenex.trax.settings.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.SimpleTextWatcher;
import com.pellenex.trax.settings.tracker.dictionary.SpeedAlert;
import com.pellenex.trax.settings.tracker.dictionary.SpeedDictionary;
import com.pellenex.trax.settings.tracker.dictionary.TrackerPreset;
import com.pellenex.trax.utils.ValueFormat;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackerSettingsSpeedAlertsActivity extends TraxMainActivity {

	private static final double kKilometersToMetersMultiplier	= 1000.0;
	private static final double kMilesToMetersMultiplier		= 1609.344;
	/**
	 * Turns a stored km/h speed into mph when the seek bar is positioned in imperial mode.
	 */
	private static final double kKilometersToMilesMultiplier	= 0.6213711922;

	private TrackerPreset       m_trackerPreset;
	private SpeedDictionary     m_speedDictionary;

	/**
	 * Holds the same list object the SpeedDictionary returned. Adds, deletes and field edits
	 * change it in place, and returnToPreviousActivity hands it back to the dictionary.
	 */
	private List<SpeedAlert>    m_alerts;
	/**
	 * Index in m_alerts of the expanded row, or -1 when every row is collapsed.
	 */
	private int                 m_currentPosition;
	private ListView            m_listView;
	private RelativeLayout      m_addHolder;
	private AlertAdapter        m_adapter;
	private Toolbar             m_toolbar;

	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		getMenuInflater ( ).inflate ( R.menu.basic_menu , menu );
		android.support.v7.app.ActionBar actionBar = getSupportActionBar ( );
		actionBar.setDisplayHomeAsUpEnabled ( true );
		return super.onCreateOptionsMenu ( menu );
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		boolean result;
		switch ( item.getItemId ( ) ) {
			case android.R.id.home:
				returnToPreviousActivity ( );
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected ( item );
				break;
		}
		return result;
	}

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.settings_listview_main );

		m_toolbar = ( Toolbar ) findViewById ( R.id.tool_bar );
		setSupportActionBar ( m_toolbar );

		m_toolbar.setNavigationIcon ( ContextCompat.getDrawable ( getApplicationContext ( ) ,
								R.drawable.tool_bar_back_icon ) );
		m_toolbar.setNavigationOnClickListener ( new View.OnClickListener ( ) {
			@Override
			public void onClick ( View v ) {
				returnToPreviousActivity ( );
			}
		} );

		if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			getWindow ( ).addFlags ( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
			getWindow ( ).setStatusBarColor ( getResources ( ).getColor ( R.color.ColorPrimaryDark ) );
		}

		// initData must run first so that m_alerts exists when the adapter created in setupViews
		// is asked for rows.
		initData ( );
		setupViews ( );
	}

	private void initData ( ) {
		// The preset is rebuilt from this JSON string, and the same key carries the edited JSON
		// back in the result.
		String data = getIntent ( ).getStringExtra ( "key_preset_data" );
		m_trackerPreset = new TrackerPreset ( data );
		m_speedDictionary = m_trackerPreset.getSpeedAlerts ( );

		m_alerts = m_speedDictionary.getSpeedAlerts ( );
	}

	private void setupViews ( ) {
		m_adapter = new AlertAdapter ( );
		m_listView = ( ListView ) findViewById ( R.id.settings_listview );
		m_listView.setAdapter ( m_adapter );

		// Panning keeps a focused label EditText visible above the soft keyboard, and
		// setItemsCanFocus lets that EditText inside a row take focus.
		getWindow ( ).setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		m_listView.setItemsCanFocus ( true );

		findViewById ( R.id.settings_add_shadow ).setVisibility ( View.VISIBLE );
		m_addHolder = ( RelativeLayout ) findViewById ( R.id.settings_add_button_holder );
		m_addHolder.setVisibility ( View.VISIBLE );
		m_addHolder.setOnClickListener ( new OnClickListener ( ) {
			@Override
			public void onClick ( View v ) {
				SimpleDateFormat format = new SimpleDateFormat ( "hhmmss" , Locale.getDefault ( ) );
				SpeedAlert newAlert = new SpeedAlert ( );
				// The key is the current time as 12-hour hours, minutes and seconds.
				newAlert.setKey ( format.format ( new Date ( ) ) );
				newAlert.setLabel ( "" );
				// 5 km/h when metric, otherwise 3 mph expressed in km/h
				newAlert.setSpeed ( ValueFormat.isMetric ( ) ? 5.0 : 4.828032 );
				m_alerts.add ( newAlert );
				m_adapter.notifyDataSetChanged ( );
				// Marks the new last row as expanded so its editor opens at once, and setSelection
				// scrolls the list to the end.
				m_currentPosition = m_alerts.size ( ) - 1;
				m_listView.setSelection ( m_alerts.size ( ) );
			}
		} );
	}

	@Override
	public void onResume ( ) {
		super.onResume ( );
		Profiler.passScreen ( "Speed alerts" );
	}

	@Override
	public void onBackPressed ( ) {
		returnToPreviousActivity ( );
	}

	/**
	 * The back key, the toolbar arrow and the home menu item all come here, so each of those exits
	 * returns the edited preset.
	 */
	private void returnToPreviousActivity ( ) {
		Intent resultIntent = new Intent ( );

		m_speedDictionary.setSpeedAlerts ( m_alerts );
		m_trackerPreset.setSpeedAlerts ( m_speedDictionary );
		resultIntent.putExtra ( "key_preset_data" , m_trackerPreset.toJSONString ( ) );

		setResult ( Activity.RESULT_OK , resultIntent );
		finish ( );
		overridePendingTransition ( R.anim.activity_pop_in , R.anim.activity_pop_out );
	}

	class AlertAdapter extends BaseAdapter {

		Typeface        im_robotoNormal;
		LayoutInflater  inflater;

		public AlertAdapter ( ) {
			// Starts with no row expanded.
			m_currentPosition = -1;
			inflater = ( LayoutInflater ) getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
			im_robotoNormal = WTSTypefaceFactory.getTypeFaceForId ( getApplicationContext ( ) , WTSTypefaceFactory.ROBOTO_REGULAR );
		}

		@Override
		public int getCount ( ) {
			// A null list is shown as an empty list.
			return m_alerts == null ? 0 : m_alerts.size ( );
		}

		@Override
		public SpeedAlert getItem ( int position ) {
			return m_alerts.get ( position );
		}

		@Override
		public long getItemId ( int position ) {
			return position;
		}

		@Override
		public int getViewTypeCount ( ) {
			return 2;
		}

		/**
		 * The expanded row gets its own view type, so the ListView recycles it separately from the
		 * collapsed rows.
		 */
		@Override
		public int getItemViewType ( int position ) {
			return ( m_currentPosition == position ? 0 : 1 );
		}

		class ItemHolder {
			RelativeLayout  rowHolder;
			TextView        label;
			TextView        speedLabel;
			ImageView       imageView;
			LinearLayout    detailsHolder;
			CheckBox        checkBox;
			SeekBar         seekBar;
			EditText        detailsEditLabel;
			TextWatcher     detailsTextWatcher;
			RelativeLayout  checkboxHolder;
		}

		@Override
		public View getView ( final int position , View convertView , ViewGroup parent ) {
			if ( convertView == null ) {
				convertView = inflater.inflate ( R.layout.settings_speed_alerts_row , null );

				final ItemHolder itemHolder = new ItemHolder ( );
				itemHolder.rowHolder = ( RelativeLayout ) convertView.findViewById ( R.id.settings_speed_alert_top_holder );
				itemHolder.label = ( TextView ) convertView.findViewById ( R.id.settings_speed_alert_label );
				itemHolder.speedLabel = ( TextView ) convertView.findViewById ( R.id.settings_speed_alert_speed_label );
				itemHolder.imageView = ( ImageView ) convertView.findViewById ( R.id.settings_speed_alert_imageview );
				itemHolder.detailsHolder = ( LinearLayout ) convertView.findViewById ( R.id.settings_speed_alert_details_holder );
				itemHolder.checkBox = ( CheckBox ) convertView.findViewById ( R.id.settings_speed_alert_checkbox );
				itemHolder.seekBar = ( SeekBar ) convertView.findViewById ( R.id.settings_speed_alert_seekbar );
				itemHolder.detailsEditLabel = ( EditText ) convertView.findViewById ( R.id.settings_speed_alert_label_edittext );
				itemHolder.checkboxHolder = ( RelativeLayout ) convertView.findViewById ( R.id.settings_speed_alert_checkbox_holder );

				itemHolder.label.setTypeface ( im_robotoNormal );
				itemHolder.speedLabel.setTypeface ( im_robotoNormal );
				itemHolder.detailsEditLabel.setTypeface ( im_robotoNormal );

				convertView.setTag ( itemHolder );
			}

			final ItemHolder itemHolder = ( ItemHolder ) convertView.getTag ( );

			final SpeedAlert mySpeedAlert = getItem ( position );
			itemHolder.checkBox.setChecked ( mySpeedAlert.isEnabled ( ) );
			// The seek bar range starts at zero, so its maximum is the span between the minimum
			// and maximum speed resources, and a speed sits at its value less the minimum.
			int maxSpeed = getResources ( ).getInteger ( R.integer.settings_speed_alerts_max_speed )
							- getResources ( ).getInteger ( R.integer.settings_speed_alerts_min_speed );
			// A recycled row still carries the previous row's listener. Clearing it stops setMax
			// and setProgress from writing a speed into whichever alert that listener captured.
			itemHolder.seekBar.setOnSeekBarChangeListener ( null );
			itemHolder.seekBar.setMax ( maxSpeed );
			// Speeds are stored in km/h, so metric mode uses the value directly and imperial mode
			// converts it to mph first. For example, 4.828032 km/h times 0.6213711922 rounds to 3,
			// and the minimum speed is then subtracted to give the bar position.
			itemHolder.seekBar.setProgress ( ( int ) Math.round ( ( ValueFormat.isMetric ( ) ? 1 : kKilometersToMilesMultiplier ) * mySpeedAlert.getSpeed ( ) )
							- getResources ( ).getInteger ( R.integer.settings_speed_alerts_min_speed ) );
			// The title shows the localized form of the label, while the EditText below shows the
			// raw stored label.
			itemHolder.label.setText ( convertLabelToLocalizedString ( mySpeedAlert.getLabel ( ) ) );
			itemHolder.speedLabel.setText ( ValueFormat.formatSpeed ( getResources ( ) ,
							mySpeedAlert.getSpeed ( ) * kKilometersToMetersMultiplier ) );
			itemHolder.imageView.setTag ( itemHolder );

			itemHolder.checkBox.setTag ( position );

			// The watcher is detached before setText, because otherwise the recycled row's old
			// watcher would copy this alert's label into the alert the row showed before.
			if ( itemHolder.detailsTextWatcher != null ) {
				itemHolder.detailsEditLabel.removeTextChangedListener ( itemHolder.detailsTextWatcher );
				itemHolder.detailsTextWatcher = null;
			}

			// When the expanded row is redrawn with the text unchanged, the user's cursor or
			// selection is saved and restored around setText. In every other case the cursor goes
			// to the end of the label.
			if ( m_currentPosition == position && itemHolder.detailsEditLabel.getText ( ).toString ( ).contentEquals ( mySpeedAlert.getLabel ( ) ) ) {
				int start = itemHolder.detailsEditLabel.getSelectionStart ( );
				int stop = itemHolder.detailsEditLabel.getSelectionEnd ( );
				itemHolder.detailsEditLabel.setText ( mySpeedAlert.getLabel ( ) );
				itemHolder.detailsEditLabel.setSelection ( start , stop );
			} else {
				itemHolder.detailsEditLabel.setText ( mySpeedAlert.getLabel ( ) );
				itemHolder.detailsEditLabel.setSelection ( mySpeedAlert.getLabel ( ).length ( ) );
			}

			itemHolder.detailsHolder.setVisibility ( m_currentPosition == position ? View.VISIBLE : View.GONE );
			itemHolder.imageView.setBackgroundResource ( m_currentPosition == position ? R.drawable.ui_list_expand : R.drawable.ui_list_collapse );

			itemHolder.rowHolder.setOnLongClickListener ( new OnLongClickListener ( ) {

				@Override
				public boolean onLongClick ( View v ) {
					AlertDialog.Builder builder = new AlertDialog.Builder ( TrackerSettingsSpeedAlertsActivity.this );
					builder.setMessage ( getString ( R.string.tracker_speed_delete ) );
					builder.setPositiveButton ( getString ( R.string.yes ) , new DialogInterface.OnClickListener ( ) {

						@Override
						public void onClick ( DialogInterface dialog , int which ) {
							// The index is read before removal so the expanded position can follow
							// the list. If row 3 is expanded, deleting row 1 moves it to 2,
							// deleting row 3 collapses everything, and deleting row 5 leaves it at
							// 3.
							int removedIndex = m_alerts.indexOf ( mySpeedAlert );
							m_alerts.remove ( mySpeedAlert );
							if ( removedIndex >= 0 && removedIndex < m_currentPosition ) {
								m_currentPosition--;
							} else if ( removedIndex >= 0 && removedIndex == m_currentPosition ) {
								m_currentPosition = -1;
							}
							m_adapter.notifyDataSetChanged ( );
						}
					} );

					builder.setNegativeButton ( getString ( R.string.no ) , new DialogInterface.OnClickListener ( ) {

						@Override
						public void onClick ( DialogInterface dialog , int which ) {
							dialog.dismiss ( );
						}
					} );

					builder.show ( );
					return true;
				}
			} );

			itemHolder.rowHolder.setOnClickListener ( new OnClickListener ( ) {
				public void onClick ( View v ) {
					// Tapping the expanded row collapses it, and tapping any other row expands
					// that row instead.
					m_currentPosition = ( m_currentPosition == position ? -1 : position );
					// Hiding the keyboard and moving focus to the list takes focus off a row's
					// EditText before the rows are rebuilt by notifyDataSetChanged.
					View view = getCurrentFocus ( );
					if ( view != null ) {
						InputMethodManager inputManager = ( InputMethodManager ) getSystemService ( Context.INPUT_METHOD_SERVICE );
						inputManager.hideSoftInputFromWindow ( view.getWindowToken ( ) , 0 );
						m_listView.requestFocus ( );
					}
					notifyDataSetChanged ( );
				}
			} );

			itemHolder.detailsTextWatcher = new SimpleTextWatcher ( ) {

				@Override
				public void afterTextChanged ( Editable s ) {
					// Every keystroke writes the typed label straight into the alert and shows it
					// in the row title as typed.
					String n = s.toString ( ) == null ? "" : s.toString ( );
					mySpeedAlert.setLabel ( n );
					itemHolder.label.setText ( n );
				}

				@Override
				public void beforeTextChanged (
																				CharSequence s ,
																				int start ,
																				int count ,
																				int after ) {
					Log.d ( "RENNO" , "Before text change" );
				}

				@Override
				public void onTextChanged (
																		CharSequence s ,
																		int start ,
																		int before ,
																		int count ) {
					Log.d ( "RENNO" , "onTextChanged" );
				}
			};

			itemHolder.detailsEditLabel.addTextChangedListener ( itemHolder.detailsTextWatcher );

			itemHolder.checkboxHolder.setOnClickListener ( new OnClickListener ( ) {

				@Override
				public void onClick ( View v ) {
					// The whole holder acts as the toggle, and it updates the checkbox and the
					// alert together.
					boolean s = !mySpeedAlert.isEnabled ( );
					itemHolder.checkBox.setChecked ( s );
					mySpeedAlert.setEnable ( s );
				}
			} );

			itemHolder.seekBar.setOnSeekBarChangeListener ( new OnSeekBarChangeListener ( ) {

				@Override
				public void onStopTrackingTouch ( SeekBar seekBar ) {
				}

				@Override
				public void onStartTrackingTouch ( SeekBar seekBar ) {
				}

				@Override
				public void onProgressChanged ( SeekBar seekBar , int progress , boolean fromUser ) {
					// The minimum speed is both the bar's offset and the step a position must be a
					// multiple of before the speed is stored.
					int multiplier = getResources ( ).getInteger ( R.integer.settings_speed_alerts_min_speed );
					int snap = getResources ( ).getInteger ( R.integer.settings_speed_alerts_snap_number );
					// Snaps the position down to a multiple of the snap resource, and setProgress
					// fires this callback again with the snapped value. With an assumed snap of 5
					// and minimum of 5, dragging to 23 gives 20, which passes the modulo check and
					// stores 25 km/h.
					progress -= progress % snap;
					seekBar.setProgress ( progress );
					if ( progress % multiplier == 0 ) {
						// The bar position plus the minimum is a whole number of km/h or mph,
						// depending on the unit system. It is converted to metres and divided by
						// 1000, so the alert always stores km/h.
						double newSpeed = ValueFormat.isMetric ( ) ? ( ( progress + multiplier ) * kKilometersToMetersMultiplier )
										: ( ( progress + multiplier ) * kMilesToMetersMultiplier );
						mySpeedAlert.setSpeed ( newSpeed / kKilometersToMetersMultiplier );
						// The label is built here from the bar value and unit suffix, not through
						// ValueFormat.formatSpeed as in getView.
						itemHolder.speedLabel.setText ( ( progress + multiplier ) + ( ValueFormat.isMetric ( ) ? " km/h" : " mph" ) );
					}
				}
			} );

			return convertView;
		}
	}

	/**
	 * Any label containing one of these English words is replaced entirely by the matching
	 * localized string. Any other label, including an empty one, is returned unchanged, and only
	 * the display is affected while the stored label is not.
	 */
	private String convertLabelToLocalizedString ( String label ) {
		if ( label.contains ( "Extremely fast" ) )
			label = getString ( R.string.tracker_settings_speed_alert_extremely_fast );

		else if ( label.contains ( "Fast" ) )
			label = getString ( R.string.tracker_settings_speed_alert_fast );

		else if ( label.contains ( "Slow" ) )
			label = getString ( R.string.tracker_settings_speed_alert_slow );

		return label;
	}
}
