/*
 * Map view that reports every touch to an optional listener before normal dispatch and publishes
 * the GoogleMap once it is ready. Each layout asks for the map asynchronously, and onMapReady
 * stores it and completes the subject. getMapObservable hands out either the stored map or the
 * pending subject.
 */
package com.pellenex.trax.foundation.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class TraxMapView extends MapView implements OnMapReadyCallback {

    private GoogleMap map;
    private PublishSubject<GoogleMap> mapObservable = PublishSubject.create();

    private OnUserInteractionListener m_listener;

    public TraxMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TraxMapView(Context context) {
        super(context);
    }

    public TraxMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    public TraxMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (m_listener != null) {
            // The listener sees every event, including ones the map consumes; its boolean result
            // does not change dispatch.
            m_listener.onUserInteraction(this, event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs on every layout pass, so onMapReady can be called more than once; after
        // onComplete the subject ignores further items.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        mapObservable.onNext(map);
        // Completing after the single item lets subscribers finish once the map is known.
        mapObservable.onComplete();
    }

    @Nullable
    protected GoogleMap getMap() {
        return map;
    }

    public boolean isMapReady() {
        return map != null;
    }

    /**
     * Passing null stops notifications.
     */
    public void setOnUserInteractionListener(OnUserInteractionListener listener) {
        if (listener != m_listener) {
            m_listener = listener;
        }
    }

    public Observable<GoogleMap> getMapObservable() {
        // Once the map is ready, a fresh one-item observable is returned, since a new subscriber
        // to a completed PublishSubject would receive only completion.
        return isMapReady() ? Observable.just(map) : mapObservable;
    }


    public interface OnUserInteractionListener {
        boolean onUserInteraction(View view, MotionEvent event);
    }

}
