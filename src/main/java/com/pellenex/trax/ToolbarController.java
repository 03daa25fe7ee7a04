package com.pellenex.trax;

import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.pellenex.trax.main.map.MainMapFragment;

/**
 * Controls Root Actions for Toolbar
 * Can create Individual Look and feel for Toolbar
 */
public class ToolbarController {

    /**
     * Positions in the toolbar menu passed to Menu.getItem, not item ids; they must match the
     * order of the items in the inflated menu.
     */
    public static final int CLOSE_BUTTON = 0;
    public static final int AUGMENT_BUTTON = 1;
    public static final int GEOFENCE_MODE_BUTTON = 2;
    public static final int SAVE_BUTTON = 3;

    private Toolbar m_toolbar;
    private MainMapFragment m_mainMapFragment;
    private Menu m_menu;
    private ActionBarDrawerToggle m_toggle;
    /**
     * Single shared instance. The setters must be called before any show method, or those methods
     * dereference null fields.
     */
    private static ToolbarController m_instance = null;
    private TraxActivity m_traxActivity;
    private DrawerLayout m_navigationDrawerView;

    public void setIcon(int a_menuItem, Drawable a_icon)
    {
        // A null icon is ignored and the current icon stays.
        if(a_icon != null) {
            this.m_menu.getItem(a_menuItem).setIcon(a_icon);
        }
    }

    /**
     * Create mode: geofence-mode and save items shown, back arrow discards the edit, FAB hidden,
     * drawer locked closed.
     */
    public void showGeofenceToolbarMode(){
        // Sets the Toolbar to Geofence Mode

        m_toolbar.setTitle( m_traxActivity.getString(R.string.toolbar_controller_geofence_create) );
        m_menu.getItem(GEOFENCE_MODE_BUTTON).setVisible(true);
        m_menu.getItem(CLOSE_BUTTON).setVisible(false);
        m_menu.getItem(SAVE_BUTTON).setVisible(true);
        m_menu.getItem(AUGMENT_BUTTON).setVisible(false);

        m_toolbar.setNavigationIcon( R.drawable.tool_bar_back_icon);
        // Handle Navigation icon press
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // The fragment is looked up through the activity at click time, not through
            // m_mainMapFragment.
            @Override
            public void onClick(View v) {
                // Discard the geofence being edited
                m_traxActivity.getMainMapFragment().getGeofenceModeCtrl().discardEditingGeofence(true);
            }
        });

        // Hide fab button
        m_mainMapFragment.showFloatingActionButton(false);

        // Keeps the drawer from being swiped open while editing; only showNormalToolbarMode
        // unlocks it again.
        this.m_navigationDrawerView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Same as create mode, except that the geofence-mode item stays hidden.
     */
    public void showGeofenceProximityToolbarMode(){
        // Sets the Toolbar to Proximity Mode

        m_toolbar.setTitle( m_traxActivity.getString(R.string.toolbar_controller_proximity_fence) );
        m_menu.getItem(GEOFENCE_MODE_BUTTON).setVisible(false);
        m_menu.getItem(CLOSE_BUTTON).setVisible(false);
        m_menu.getItem(SAVE_BUTTON).setVisible(true);
        m_menu.getItem(AUGMENT_BUTTON).setVisible(false);

        m_toolbar.setNavigationIcon( R.drawable.tool_bar_back_icon);
        // Handle Navigation icon press
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discard the geofence being edited
                m_traxActivity.getMainMapFragment().getGeofenceModeCtrl().discardEditingGeofence(true);
            }
        });

        // Hide fab button
        m_mainMapFragment.showFloatingActionButton(false);

        this.m_navigationDrawerView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Same item layout as proximity mode; only the title differs.
     */
    public void showGeofenceEditToolbarMode(){
        // Sets the Toolbar to Edit Mode

        m_toolbar.setTitle( m_traxActivity.getString(R.string.toolbar_controller_geofence_edit) );
        m_menu.getItem(GEOFENCE_MODE_BUTTON).setVisible(false);
        m_menu.getItem(CLOSE_BUTTON).setVisible(false);
        m_menu.getItem(SAVE_BUTTON).setVisible(true);
        m_menu.getItem(AUGMENT_BUTTON).setVisible(false);

        m_toolbar.setNavigationIcon( R.drawable.tool_bar_back_icon);
        // Handle Navigation icon press
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discard the geofence being edited
                m_traxActivity.getMainMapFragment().getGeofenceModeCtrl().discardEditingGeofence(true);
            }
        });

        // Hide fab button
        m_mainMapFragment.showFloatingActionButton(false);

        this.m_navigationDrawerView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Restores the hamburger icon and the FAB. This is the only mode that unlocks the drawer.
     */
    public void showNormalToolbarMode(){
        // Sets the Toolbar to Normal Look and Feel

        m_toolbar.setTitle( "Trax" );
        m_toolbar.setNavigationIcon( R.drawable.tool_bar_hamburger_icon );
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show left Menu Panel
                m_navigationDrawerView.openDrawer( m_traxActivity.m_navigationView );
            }
        });

        m_menu.getItem(AUGMENT_BUTTON).setVisible(true);
        m_menu.getItem(CLOSE_BUTTON).setVisible(false);
        m_menu.getItem(GEOFENCE_MODE_BUTTON).setVisible(false);
        m_menu.getItem(SAVE_BUTTON).setVisible(false);

        // Show fab button
        m_mainMapFragment.showFloatingActionButton(true);

        this.m_navigationDrawerView.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Leaves the FAB and the drawer lock as the previous mode set them; only the menu items and
     * navigation icon change.
     */
    public void showPopupFragmentToolbarMode( String a_title ){
        // Sets the Toolbar for a popup fragment
        m_toolbar.setTitle( a_title);
        // Remove the navigation icon
        m_toolbar.setNavigationIcon( null );

        // Runs after the navigation icon was cleared.
        m_toggle.setDrawerIndicatorEnabled(true);

        // Only the close button
        m_menu.getItem(AUGMENT_BUTTON).setVisible(false);
        m_menu.getItem(CLOSE_BUTTON).setVisible(true);
        m_menu.getItem(GEOFENCE_MODE_BUTTON).setVisible(false);
        m_menu.getItem(SAVE_BUTTON).setVisible(false);
    }

    public void setToolbarTitle( String a_title ){
        m_toolbar.setTitle( a_title);
    }

    /**
     * a_itemID is a menu position such as CLOSE_BUTTON, not a resource id.
     */
    public void setIndividualToolbarItemVisibility( int a_itemID, boolean a_isVisible ){
        this.m_menu.getItem(a_itemID).setVisible( a_isVisible );
    }

    // Set Toolbar of activity to access it from Main Fragment too
    public void setToolbar(Toolbar a_toolbar){
        m_toolbar = a_toolbar;
    }

    // Set MainMap-fragment to change the FloatingButton visibility on state change
    public void setMainMapFragment( MainMapFragment a_mainMapFragment ){
        m_mainMapFragment = a_mainMapFragment;
    }

    // Set Menu to be able to control visibility of menu items
    public void setMenu(Menu a_menu){
        m_menu = a_menu;
    }

    // Set Toggle Ctrl
    public void setToggle(ActionBarDrawerToggle a_toggle){
        m_toggle = a_toggle;
    }

    /*
    Set TraxActivity
     */
    public void setTraxActivity( TraxActivity a_traxActivity){
        this.m_traxActivity = a_traxActivity;
    }
    public TraxActivity getTraxActivity() { return this.m_traxActivity; }

    /*
        Set the DrawerLayout for the navigation drawer
     */
    public void setNavigationDrawerView( DrawerLayout a_navigationDrawerView){
        this.m_navigationDrawerView = a_navigationDrawerView;
    }

    /*
        Create Singleton Toolbar Ctrl instance
     */
    public static ToolbarController getInstance(){
        // Created lazily on the first call; creation takes no lock.
        if( m_instance == null ) m_instance = new ToolbarController();
        return m_instance;
    }
}
