/*
 * Shows notifications in a tabbed pager: an "All" tab plus one tab per tracker, each page listing
 * that tab's notifications, with unread counts on the tab indicator. onCreate fetches the tracker
 * and notification handlers and must run before anything else. The observers registered in
 * onResume and removed in onPause keep m_tabData, m_listData and m_listUnreadCount current. The
 * notification observer rebuilds the grouped lists and counts, then pushes them into the pages
 * that are alive. Binding a row marks its notification read locally, lowers the counts and queues
 * its ID, and onPause sends the queued IDs to the handler in one batch.
 */
package com.pellenex.trax.main.menu.notificationcenter;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.data.notification.SharingNotificationInfo;
import com.pellenex.trax.core.data.notification.TrackRequestNotificationInfo;
import com.pellenex.trax.core.data.notification.TrackerNotificationInfo;
import com.pellenex.trax.core.data.notification.TrackingNotificationInfo;
import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.OptimizedAdapter;
import com.pellenex.trax.foundation.util.BitmapCache;
import com.pellenex.trax.foundation.viewpagerindicator.TabPageIndicator;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.ValueFormat;
import com.pellenex.trax.utils.WTSTypefaceFactory;
import com.pellenex.trax.utils.WTSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

@Deprecated
public class NotificationCenterActivity extends AppCompatActivity {

  private TrackerHandler                        m_trackerHandler;
  private NotificationHandler                   m_notificationHandler;

  private BitmapCache                           m_bitmapCache;

  /**
   * Tab model and page count: after a tracker load, index 0 holds null for the "All" tab and every
   * later index holds a tracker; it stays empty until the first load callback.
   */
  private List<Tracker>                         m_tabData = new ArrayList<>();
  /**
   * Notification lists grouped by tracker ID, with the null key meaning the "All" tab (HashMap
   * accepts a null key); rebuilt from scratch by refreshLists.
   */
  private Map<String,List<NotificationInfo>>    m_listData = new HashMap<>();
  /**
   * Unread counts under the same keys as m_listData; a missing key reads as 0 through
   * getListUnreadCount.
   */
  private Map<String,Integer>                   m_listUnreadCount = new HashMap<>();
  /**
   * IDs marked read on screen but not yet sent to the notification handler; flushed and cleared in
   * onPause.
   */
  private List<Long>                            m_pendingReadIDs = new ArrayList<>();

  private ViewPager                             m_viewPager;
  private TabPageIndicator                      m_tabPageIndicator;

  /**
   * Kept so that unregisterObservers can hand the handlers the same instances it registered.
   */
  private TrackerHandler.TrackerListObserver          m_trackerListObserver;
  private NotificationHandler.NotificationListObserver  m_notificationListObserver;

//
// MARK: - Activity functions
//
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notification_center_main);

    WTSApplication wtsApplication = (WTSApplication) getApplication();
    TraxService serviceLocator = wtsApplication.getService();
    m_trackerHandler = serviceLocator.getTrackerHandler();
    m_notificationHandler = serviceLocator.getNotificationHandler();

    m_bitmapCache = new BitmapCache();

    m_viewPager = (ViewPager) findViewById(R.id.notification_pager);
    m_viewPager.setAdapter(new MainPageAdapter());

    m_tabPageIndicator = (TabPageIndicator) findViewById(R.id.notification_indicator);
    m_tabPageIndicator.setViewPager(m_viewPager);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registration pairs with the unregister call in onPause, so no callbacks reach the views
    // while the activity is paused.
    registerObservers();
    Profiler.passScreen("Notification center");
  }

  @Override
  protected void onPause() {
    List<Long> readIDs = m_pendingReadIDs;
    if (readIDs.size() > 0) {
      // The IDs are copied and the pending list cleared before the request, so each queued ID is
      // sent once and later additions do not touch the list in flight; the empty callback means
      // the result is not acted on.
      List<Long> list = new ArrayList<>(readIDs);
      readIDs.clear();
      m_notificationHandler.updateNotificationToReadStatus(list, new NotificationHandler.NotificationHandlerCallback() {
        @Override
        public void didCompleteRequest(boolean success, String message, String errorDetails) {
        }
      });
    }
    unregisterObservers();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    m_trackerHandler = null;
    m_notificationHandler = null;

    m_bitmapCache = null;
    super.onDestroy();
  }

//
// MARK: - Observers
//
  private void registerObservers() {

    // Every tracker callback ends by notifying both the pager adapter and the indicator; because
    // getItemPosition returns POSITION_NONE, the pages are rebuilt to match the new tab order.
    m_trackerListObserver = new TrackerHandler.TrackerListObserver() {

      @Override
      public void didUpdateTracker(Tracker tracker, Set<String> updatedProperties) {
      }

      @Override
      public void willRemoveTracker(Tracker tracker) {
        // Removes only the first tab whose tracker ID matches; the null "All" entry is passed over
        // by the null check, and the views are refreshed even when nothing matched.
        List<Tracker> trackerList = m_tabData;
        for (int i = 0; i < trackerList.size(); ++i) {
          Tracker theTracker = trackerList.get(i);
          if (theTracker != null && theTracker.getTrackerID().contentEquals(tracker.getTrackerID())) {
            trackerList.remove(i);
            break;
          }
        }
        m_viewPager.getAdapter().notifyDataSetChanged();
        m_tabPageIndicator.notifyDataSetChanged();
      }

      @Override
      public void willLoadTrackers() {
        m_tabData.clear();
        // The null placeholder at index 0 is read as the "All" tab by getPageTitle,
        // getPageHighlightColor, getPagePhoto and the count lookups.
        m_tabData.add(null); // for "All"
        m_viewPager.getAdapter().notifyDataSetChanged();
        m_tabPageIndicator.notifyDataSetChanged();
      }

      @Override
      public void didLoadTrackers(List<Tracker> trackers) {
        m_tabData.clear();
        m_tabData.add(null); // for "All"
        m_tabData.addAll(trackers);
        m_viewPager.getAdapter().notifyDataSetChanged();
        m_tabPageIndicator.notifyDataSetChanged();
      }

      @Override
      public void didAddTracker(Tracker tracker) {
        // A new tracker is appended after the existing tabs, so positions of earlier tabs stay the
        // same.
        m_tabData.add(tracker);
        m_viewPager.getAdapter().notifyDataSetChanged();
        m_tabPageIndicator.notifyDataSetChanged();
      }
    };

    m_trackerHandler.registerListObserver(m_trackerListObserver);

    m_notificationListObserver = new NotificationHandler.NotificationListObserver() {

      // The observer's own copy of the notifications, with every TrackRequestNotificationInfo left
      // out; refreshLists derives all groups and counts from it.
      private List<NotificationInfo> im_notifList = new ArrayList<>();

      @Override
      public void willRemoveNotification(NotificationInfo notif) {
        // Track requests are skipped here as in load and add, so they never appear in any tab.
        if (notif instanceof TrackRequestNotificationInfo) {
          return;
        }
        List<NotificationInfo> list = im_notifList;
        int size = list.size();
        for (int i = 0; i < size; ++i) {
          NotificationInfo theNotif = list.get(i);
          if (theNotif.getNotificationID().equals(notif.getNotificationID())) {
            list.remove(i);
            break;
          }
        }
        refreshLists();
      }

      @Override
      public void willLoadNotifications() {
        // Cleared as loading starts, so pages show the empty placeholder row until
        // didLoadNotifications arrives.
        im_notifList.clear();
        refreshLists();
      }

      @Override
      public void didLoadNotifications(List<NotificationInfo> notificationInfos) {
        im_notifList.clear();
        for (NotificationInfo notif : notificationInfos) {
          if (notif instanceof TrackRequestNotificationInfo) {
            continue;
          }
          im_notifList.add(notif);
        }
        refreshLists();
      }

      @Override
      public void didAddNotification(NotificationInfo newNotification) {
        if (newNotification instanceof TrackRequestNotificationInfo) {
          return;
        }
        im_notifList.add(newNotification);
        refreshLists();
      }

      // Walks im_notifList from its end, so each grouped list holds notifications in reverse of
      // that order. Each notification goes into the null ("All") list and, when a tracker ID
      // resolves, into that tracker's list, and unread ones raise both counts. Example: A (tracker
      // t1, unread), B (no tracker, read), C (t1, read) gives lists {null: [C, B, A], t1: [C, A]}
      // and counts {null: 1, t1: 1}.
      private void refreshLists() {
        m_listData.clear();
        m_listUnreadCount.clear();

        List<NotificationInfo> list = im_notifList;
        int size = list.size();

        for (int i = size - 1; i >= 0; i--) {
          NotificationInfo notification = list.get(i);
          boolean unread = (notification.getReadStatus() == false);
          String trackerID = null;

          getListData(null).add(notification);

          if (unread) {
            m_listUnreadCount.put(null, getListUnreadCount(null) + 1);
          }

          // Three notification kinds carry a tracker ID in different places; any other kind has
          // none and appears only on the "All" tab. updateView and readNotificationInfo resolve
          // the ID with the same chain, so they must be kept matching.
          if (notification instanceof TrackerNotificationInfo) {
            TrackerNotificationInfo theNotif = (TrackerNotificationInfo) notification;
            trackerID = theNotif.getTracker().getTrackerID();
          }
          else if (notification instanceof TrackingNotificationInfo) {
            TrackingNotificationInfo theNotif = (TrackingNotificationInfo) notification;
            trackerID = theNotif.getTrackerIDReference();
          }
          else if (notification instanceof SharingNotificationInfo) {
            SharingNotificationInfo theNotif = (SharingNotificationInfo) notification;
            trackerID = theNotif.getSharedTrackerID();
          }

          if (trackerID != null) {
            getListData(trackerID).add(notification);
            if (unread) {
              m_listUnreadCount.put(trackerID, getListUnreadCount(trackerID) + 1);
            }
          }
        }

        // notifyDataSetChanged(int) only updates tabs whose ListView is currently active; other
        // tabs read the fresh data when instantiateItem builds them.
        MainPageAdapter pageAdapter = (MainPageAdapter) m_viewPager.getAdapter();
        List<Tracker> trackers = m_tabData;

        for (int i = 0; i < trackers.size(); ++i) {
          pageAdapter.notifyDataSetChanged(i);
        }

        // Refreshes the indicator badges, since the unread totals were rebuilt.
        m_tabPageIndicator.notifyDataCountsChanged();
      }
    };

    m_notificationHandler.registerListObserver(m_notificationListObserver);
  }

  /**
   * Nulling the fields drops the old observers; onResume creates and registers new ones.
   */
  private void unregisterObservers() {
    m_trackerHandler.unregisterListObserver(m_trackerListObserver);
    m_trackerListObserver = null;

    m_notificationHandler.unregisterListObserver(m_notificationListObserver);
    m_notificationListObserver = null;
  }

//
// MARK: - MainListAdapter
//
  private class MainListAdapter extends OptimizedAdapter {

    /**
     * TypeEmpty doubles as the lone Integer item stored for an empty list, and getItemViewType
     * returns that Integer as the type; the two values must stay within getViewTypeCount's 2.
     */
    private static final int TypeItem = 0;
    private static final int TypeEmpty = 1;

    /**
     * Holds either NotificationInfo rows or a single Integer TypeEmpty marker, never both.
     */
    private List<Object> m_items = new ArrayList<>();
    private final Typeface TypefaceNormal = WTSTypefaceFactory.getTypeFaceForId(NotificationCenterActivity.this, WTSTypefaceFactory.ROBOTO_REGULAR);
    private final Typeface TypefaceItalic = WTSTypefaceFactory.getTypeFaceForId(NotificationCenterActivity.this, WTSTypefaceFactory.ROBOTO_ITALIC);

    public MainListAdapter() {
    }

    /**
     * Null or empty input yields one TypeEmpty row, so getCount is 1 rather than 0 and the list
     * shows a blank placeholder.
     */
    public void setData(List<NotificationInfo> notificationInfoList) {
      m_items.clear();
      if (notificationInfoList != null && notificationInfoList.size() > 0) {
        m_items.addAll(notificationInfoList);
      }
      else {
        m_items.add(TypeEmpty);
      }
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return m_items.size();
    }

    @Override
    public Object getItem(int i) {
      return m_items.get(i);
    }

    @Override
    public long getItemId(int i) {
      // The ID is the row position, so IDs are not stable across data changes.
      return i;
    }

    @Override
    public int getItemViewType(int position) {
      // Any item that is neither an Integer nor a NotificationInfo gets -1.
      int result = -1;
      Object obj = getItem(position);
      if (obj != null) {
        if (obj instanceof Integer) {
          result = (int) obj;
        }
        else if (obj instanceof NotificationInfo) {
          result = TypeItem;
        }
      }
      return result;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public boolean isEnabled(int position) {
      // No row is enabled, so rows cannot be clicked or selected.
      return false;
    }

    @Override
    public View createView(int position, ViewGroup parent) {
      // Empty rows get a bare View whose holder stays unfilled; item rows keep their child views
      // in the holder, stored as the tag that updateView reads back.
      View view = null;

      LayoutInflater inflater = getLayoutInflater();
      ListItemHolder holder = new ListItemHolder();
      int type = getItemViewType(position);

      switch (type) {
        case TypeEmpty: {
          // placeholder row for an empty list
          view = new View(parent.getContext());
          break;
        }
        case TypeItem: {
          view = inflater.inflate(R.layout.notification_center_list_item, parent, false);
          holder.label = (TextView) view.findViewById(R.id.notification_center_list_item_label);
          holder.subLabel = (TextView) view.findViewById(R.id.notification_center_list_item_sublabel);
          holder.divider = view.findViewById(R.id.notification_center_list_item_divider);
          holder.overlay = view.findViewById(R.id.notification_center_list_item_overlay);
          holder.imageView = (ImageView) view.findViewById(R.id.notification_center_list_item_photo);
          holder.imageBorder = view.findViewById(R.id.notification_center_list_item_photoborder);

          holder.label.setTypeface(this.TypefaceNormal);
          holder.subLabel.setTypeface(this.TypefaceNormal);
          break;
        }
        default:
          break;
      }

      view.setTag(holder);
      return view;
    }

    @Override
    public void updateView(int position, View view) {
      ListItemHolder holder = (ListItemHolder) view.getTag();
      int type = getItemViewType(position);

      switch (type) {
        case TypeEmpty: {
          break;
        }
        case TypeItem: {
          // Tracker notifications carry their tracker; tracking and sharing notifications look it
          // up by ID through existingTracker, which may return null, and a null tracker falls back
          // to the generic info icon.
          NotificationInfo notificationInfo = (NotificationInfo) m_items.get(position);
          Tracker tracker = null;
          if (notificationInfo instanceof TrackerNotificationInfo) {
            TrackerNotificationInfo theNotif = (TrackerNotificationInfo) notificationInfo;
            tracker = theNotif.getTracker();
          }
          else if (notificationInfo instanceof TrackingNotificationInfo) {
            TrackingNotificationInfo theNotif = (TrackingNotificationInfo) notificationInfo;
            String trackerID = theNotif.getTrackerIDReference();
            if (trackerID != null) {
              tracker = m_trackerHandler.existingTracker(trackerID);
            }
          }
          else if (notificationInfo instanceof SharingNotificationInfo) {
            SharingNotificationInfo theNotif = (SharingNotificationInfo) notificationInfo;
            String trackerID = theNotif.getSharedTrackerID();
            if (trackerID != null) {
              tracker = m_trackerHandler.existingTracker(trackerID);
            }
          }
          String label = ValueFormat.formatDateTime(NotificationCenterActivity.this, ValueFormat.kMedium, notificationInfo.getTimeStamp());
          holder.label.setText(label);
          holder.subLabel.setText(notificationInfo.getDisplayText());
          // The divider is hidden only on the last row.
          holder.divider.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);

          if (tracker != null) {
            int color = ColorUtils.parseColor(tracker.getColorString());
            holder.overlay.setVisibility(View.VISIBLE);
            holder.imageBorder.setVisibility(View.VISIBLE);
            // Tints the photo border with the tracker's color; the photo comes from getBitmap, or
            // the placeholder when there is none.
            holder.imageBorder.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            Bitmap bitmap = getBitmap(tracker);
            if (bitmap != null) {
              holder.imageView.setImageBitmap(bitmap);
            }
            else {
              holder.imageView.setImageResource(R.drawable.sidebarmenu_pic_placeholder);
            }
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          }
          else {
            holder.overlay.setVisibility(View.GONE);
            holder.imageBorder.setVisibility(View.GONE);
            holder.imageView.setImageResource(R.drawable.ui_icn_info);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
          }
          // Binding a row marks its notification read and queues its ID; notifications that are
          // already read are left alone inside.
          readNotificationInfo(notificationInfo);
          break;
        }
        default:
          break;
      }
    }

  }

//
// MARK: - MainPageAdapter
//
  private class MainPageAdapter extends TabPageIndicator.TabPagerAdapter {

    /**
     * ListViews from destroyed pages, each still holding its MainListAdapter, kept for reuse by
     * instantiateItem.
     */
    private Stack<ListView> m_viewCache = new Stack<>();
    /**
     * Maps a page position to its live ListView, so notifyDataSetChanged(int) can reach that page.
     */
    private SparseArray<ListView> m_activeViews = new SparseArray<>();

    @Override
    public int getCount() {
      return m_tabData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager destroy and rebuild every page on a data change, since
      // adding or removing a tracker shifts tab positions.
      return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      ListView view;
      // Reuses a recycled ListView when one exists and otherwise inflates a new one with its own
      // adapter.
      if (m_viewCache.size() > 0) {
        view = m_viewCache.pop();
      }
      else {
        view = null;
      }
      if (view == null) {
        view = (ListView) getLayoutInflater().inflate(R.layout.notification_center_list_main, null, false);
        view.setAdapter(new MainListAdapter());
      }
      m_activeViews.put(position, view);
      // Fills the page with its current list before it is added to the container.
      notifyDataSetChanged(position);
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      ListView view = (ListView) object;
      container.removeView(view);
      // The view goes back to the cache and its position leaves the active map, so later updates
      // skip it.
      m_viewCache.push(view);
      m_activeViews.remove(position);
    }

    @Override
    public int getPageHighlightColor(int position) {
      Tracker tracker = m_tabData.get(position);
      // The "All" tab has no tracker and uses a fixed color constant.
      return tracker != null ? ColorUtils.parseColor(tracker.getColorString()) : -6710887;
    }

    @Override
    public boolean getShouldDisplayPhoto(int position) {
      // Every tab shows a photo except index 0, the "All" tab.
      return (position != 0);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      Tracker tracker = m_tabData.get(position);
      return tracker != null ? tracker.getName() : getString(R.string.generic_all);
    }

    @Override
    public Bitmap getPagePhoto(int position) {
      Bitmap bitmap = null;
      Tracker tracker = m_tabData.get(position);
      if (tracker != null) {
        bitmap = getBitmap(tracker);
      }
      return bitmap;
    }

    @Override
    public int getPageListCount(int position) {
      // The badge is the unread count for this tab's key, with null for "All".
      Tracker tracker = m_tabData.get(position);
      String trackerID = tracker != null ? tracker.getTrackerID() : null;
      return getListUnreadCount(trackerID);
    }

    /**
     * An overload of the pager's own notifyDataSetChanged: it only resets the list of the page at
     * this position, and only when that page is active.
     */
    public void notifyDataSetChanged(int position) {
      Tracker tracker = m_tabData.get(position);
      String trackerID = tracker != null ? tracker.getTrackerID() : null;
      List<NotificationInfo> data = getListData(trackerID);
      ListView listView = m_activeViews.get(position);
      if (listView != null) {
        ((MainListAdapter) listView.getAdapter()).setData(data);
      }
    }
  }

//
// MARK: - Helper functions
//
  private List<NotificationInfo> getListData(String trackerID) {
    // An unknown key gets a new empty list that is stored before it is returned, so callers can
    // add to the result directly; null is a valid key.
    Map<String,List<NotificationInfo>> listData = m_listData;
    List<NotificationInfo> list = listData.get(trackerID);
    if (list == null) {
      list = new ArrayList<>();
      listData.put(trackerID, list);
    }
    return list;
  }
  private int getListUnreadCount(String trackerID) {
    Integer result = m_listUnreadCount.get(trackerID);
    return result != null ? result : 0;
  }

  /**
   * Acts only on an unread notification: it sets the flag on the object itself, queues the ID, and
   * lowers the "All" count and the matching tracker count. Both counts are clamped at 0, so 1
   * becomes 0 and 0 stays 0. The grouped lists are not rebuilt; only the indicator badges are
   * refreshed.
   */
  public void readNotificationInfo(NotificationInfo notif) {
    if (notif.getReadStatus() == false) {
      notif.setReadStatus(true);
      m_pendingReadIDs.add(notif.getNotificationID());

      m_listUnreadCount.put(null, Math.max(0, getListUnreadCount(null) - 1));

      String trackerID = null;
      if (notif instanceof TrackerNotificationInfo) {
        TrackerNotificationInfo theNotif = (TrackerNotificationInfo) notif;
        trackerID = theNotif.getTracker().getTrackerID();
      }
      else if (notif instanceof TrackingNotificationInfo) {
        TrackingNotificationInfo theNotif = (TrackingNotificationInfo) notif;
        trackerID = theNotif.getTrackerIDReference();
      }
      else if (notif instanceof SharingNotificationInfo) {
        SharingNotificationInfo theNotif = (SharingNotificationInfo) notif;
        trackerID = theNotif.getSharedTrackerID();
      }

      if (trackerID != null) {
        m_listUnreadCount.put(trackerID, Math.max(0, getListUnreadCount(trackerID) - 1));
      }
      m_tabPageIndicator.notifyDataCountsChanged();
    }
  }

  private Bitmap getBitmap(Tracker tracker) {
    Bitmap bitmap = null;
    // Cached by tracker ID. A miss decodes the photo bytes into a square of 24 density-independent
    // pixels, for example 48×48 at density 2.0. Only non-empty photos are decoded and cached, so a
    // tracker without a photo returns null on every call.
    if (tracker != null && tracker.getTrackerID() != null) {
      String cacheKey = tracker.getTrackerID();
      bitmap = m_bitmapCache.loadFromCache(cacheKey);
      if (bitmap == null) {
        byte[] data = tracker.getPhoto();
        if (data != null && data.length > 0) {
          int size = (int) (24.0f * getResources().getDisplayMetrics().density);
          bitmap = WTSUtils.createImageBitmap(data, size, size);
          m_bitmapCache.addToCache(cacheKey, bitmap);
        }
      }
    }
    return bitmap;
  }

  /**
   * Child views of an item row, stored as the row's tag so that updateView does not look them up
   * again.
   */
  private static class ListItemHolder {
    public TextView label;
    public TextView subLabel;
    public View divider;
    public View  overlay;
    public View  imageBorder;
    public ImageView imageView;
  }
}
