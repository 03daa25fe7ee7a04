/*
 * Builds and holds one DAO per entity class for a database connection. The constructor takes a
 * shared map of per-DAO configurations and clones each one, so that its identity scope, the cache
 * of loaded entities, belongs to this session alone. It then creates each DAO from its clone with
 * this session as owner and registers it by entity class with AbstractDaoSession. clear empties
 * all eleven caches, and the getters hand out the DAO instances created here.
 */
package com.pellenex.trax.core.data.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * DaoConfig objects contain the specific configuration for a DAO and reference database low level objects
     */
    private final DaoConfig notificationDaoConfig;
    private final DaoConfig trackShareeDaoConfig;
    private final DaoConfig trackerGeofenceScheduleDaoConfig;
    private final DaoConfig geofenceDaoConfig;
    private final DaoConfig batteryAlertSettingsDaoConfig;
    private final DaoConfig geofenceScheduleDaoConfig;
    private final DaoConfig trackSharerDaoConfig;
    private final DaoConfig trackerDaoConfig;
    private final DaoConfig trackRequestDaoConfig;
    private final DaoConfig speedAlertSettingsDaoConfig;
    private final DaoConfig miscAlertSettingsDaoConfig;

    /**
     * References the DAO objects to avoid searching and casting involved when they are fetched
     */
    private final NotificationDao notificationDao;
    private final TrackShareeDao trackShareeDao;
    private final TrackerGeofenceScheduleDao trackerGeofenceScheduleDao;
    private final GeofenceDao geofenceDao;
    private final BatteryAlertSettingsDao batteryAlertSettingsDao;
    private final GeofenceScheduleDao geofenceScheduleDao;
    private final TrackSharerDao trackSharerDao;
    private final TrackerDao trackerDao;
    private final TrackRequestDao trackRequestDao;
    private final SpeedAlertSettingsDao speedAlertSettingsDao;
    private final MiscAlertSettingsDao miscAlertSettingsDao;

    /**
     * daoConfigMap must hold an entry for each of the eleven DAO classes below; a missing one
     * makes get return null, and the clone call then throws NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig>daoConfigMap) {
        super(db);

        // Cloning leaves the map's config untouched, so two sessions opened from the same map
        // never share a cache.
        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        // IdentityScopeType.Session gives the DAO a cache, so that loading the same id twice
        // returns the same object; None turns caching off.
        notificationDaoConfig.initIdentityScope(type);

        trackShareeDaoConfig = daoConfigMap.get(TrackShareeDao.class).clone();
        trackShareeDaoConfig.initIdentityScope(type);

        trackerGeofenceScheduleDaoConfig = daoConfigMap.get(TrackerGeofenceScheduleDao.class).clone();
        trackerGeofenceScheduleDaoConfig.initIdentityScope(type);

        geofenceDaoConfig = daoConfigMap.get(GeofenceDao.class).clone();
        geofenceDaoConfig.initIdentityScope(type);

        batteryAlertSettingsDaoConfig = daoConfigMap.get(BatteryAlertSettingsDao.class).clone();
        batteryAlertSettingsDaoConfig.initIdentityScope(type);

        geofenceScheduleDaoConfig = daoConfigMap.get(GeofenceScheduleDao.class).clone();
        geofenceScheduleDaoConfig.initIdentityScope(type);

        trackSharerDaoConfig = daoConfigMap.get(TrackSharerDao.class).clone();
        trackSharerDaoConfig.initIdentityScope(type);

        trackerDaoConfig = daoConfigMap.get(TrackerDao.class).clone();
        trackerDaoConfig.initIdentityScope(type);

        trackRequestDaoConfig = daoConfigMap.get(TrackRequestDao.class).clone();
        trackRequestDaoConfig.initIdentityScope(type);

        speedAlertSettingsDaoConfig = daoConfigMap.get(SpeedAlertSettingsDao.class).clone();
        speedAlertSettingsDaoConfig.initIdentityScope(type);

        miscAlertSettingsDaoConfig = daoConfigMap.get(MiscAlertSettingsDao.class).clone();
        miscAlertSettingsDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config is initialized, because each DAO takes its
        // identity scope from its config when constructed. Passing this lets each DAO reach the
        // session, as the lazy relation getters of attached entities need.
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        trackShareeDao = new TrackShareeDao(trackShareeDaoConfig, this);
        trackerGeofenceScheduleDao = new TrackerGeofenceScheduleDao(trackerGeofenceScheduleDaoConfig, this);
        geofenceDao = new GeofenceDao(geofenceDaoConfig, this);
        batteryAlertSettingsDao = new BatteryAlertSettingsDao(batteryAlertSettingsDaoConfig, this);
        geofenceScheduleDao = new GeofenceScheduleDao(geofenceScheduleDaoConfig, this);
        trackSharerDao = new TrackSharerDao(trackSharerDaoConfig, this);
        trackerDao = new TrackerDao(trackerDaoConfig, this);
        trackRequestDao = new TrackRequestDao(trackRequestDaoConfig, this);
        speedAlertSettingsDao = new SpeedAlertSettingsDao(speedAlertSettingsDaoConfig, this);
        miscAlertSettingsDao = new MiscAlertSettingsDao(miscAlertSettingsDaoConfig, this);

        // Registration lets the generic AbstractDaoSession methods, such as insert, load, delete
        // and queryBuilder by entity class, find the matching DAO. An entity class not registered
        // here has no DAO in this session.
        registerDao(Notification.class, notificationDao);
        registerDao(TrackSharee.class, trackShareeDao);
        registerDao(TrackerGeofenceSchedule.class, trackerGeofenceScheduleDao);
        registerDao(Geofence.class, geofenceDao);
        registerDao(BatteryAlertSettings.class, batteryAlertSettingsDao);
        registerDao(GeofenceSchedule.class, geofenceScheduleDao);
        registerDao(TrackSharer.class, trackSharerDao);
        registerDao(Tracker.class, trackerDao);
        registerDao(TrackRequest.class, trackRequestDao);
        registerDao(SpeedAlertSettings.class, speedAlertSettingsDao);
        registerDao(MiscAlertSettings.class, miscAlertSettingsDao);
    }
    
    /**
     * Empties each cached entity map. Later loads read fresh rows and build new objects, while
     * objects already handed out stay with their holders but are no longer the cached instances.
     */
    public void clear() {
        notificationDaoConfig.clearIdentityScope();
        trackShareeDaoConfig.clearIdentityScope();
        trackerGeofenceScheduleDaoConfig.clearIdentityScope();
        geofenceDaoConfig.clearIdentityScope();
        batteryAlertSettingsDaoConfig.clearIdentityScope();
        geofenceScheduleDaoConfig.clearIdentityScope();
        trackSharerDaoConfig.clearIdentityScope();
        trackerDaoConfig.clearIdentityScope();
        trackRequestDaoConfig.clearIdentityScope();
        speedAlertSettingsDaoConfig.clearIdentityScope();
        miscAlertSettingsDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the instance built in the constructor and never creates a new DAO.
     */
    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public TrackShareeDao getTrackShareeDao() {
        return trackShareeDao;
    }

    public TrackerGeofenceScheduleDao getTrackerGeofenceScheduleDao() {
        return trackerGeofenceScheduleDao;
    }

    public GeofenceDao getGeofenceDao() {
        return geofenceDao;
    }

    /**
     * The DAO for BatteryAlertSettings rows, including their per-tracker query.
     */
    public BatteryAlertSettingsDao getBatteryAlertSettingsDao() {
        return batteryAlertSettingsDao;
    }

    public GeofenceScheduleDao getGeofenceScheduleDao() {
        return geofenceScheduleDao;
    }

    public TrackSharerDao getTrackSharerDao() {
        return trackSharerDao;
    }

    public TrackerDao getTrackerDao() {
        return trackerDao;
    }

    public TrackRequestDao getTrackRequestDao() {
        return trackRequestDao;
    }

    public SpeedAlertSettingsDao getSpeedAlertSettingsDao() {
        return speedAlertSettingsDao;
    }

    /**
     * The getters match the registered DAOs one to one, so adding an entity means adding a config,
     * a DAO, a registration, a clear call and a getter.
     */
    public MiscAlertSettingsDao getMiscAlertSettingsDao() {
        return miscAlertSettingsDao;
    }

}
