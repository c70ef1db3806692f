/*
 * Stores one high-accuracy location fix on the respondent and asks for location permission first
 * when it is missing. collectLocation sets the respondent's collection flag and checks coarse
 * location permission; once that is held, it subscribes to fused location updates and removes them
 * after the first non-null fix is written to latitude and longitude. If permission must be
 * requested, the host activity forwards the outcome to onRequestPermissionsResult, which either
 * resumes collection or shows a blocking dialog to retry, open the app settings or drop the
 * survey. The return from the settings screen arrives through onActivityResult.
 */
package com.lanrolor.surveyengine;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.viewmodels.RespondentVM;

public class GeoLocator implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = GeoLocator.class.getSimpleName();

    /**
     * These request codes identify this class's permission and settings results among those the
     * activity forwards.
     */
    private static final int PERMISSIONS_LOCATION_REQUEST_CODE = 1684913;

    private static final int SETTINGS_REQUEST_CODE = 0x6492;

    private Activity activity;
    private RespondentVM respondent;
    private SurveyEngine engine;

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Requested together with coarse listed first, so grantResults[0] in the callback is the
     * coarse result.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    public GeoLocator(Activity activity, SurveyEngine engine) {
        this.activity = activity;
        this.respondent = engine.respondent;
        this.engine = engine;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
    }

    /**
     * Only the return from the settings screen opened by the warning dialog is handled; collection
     * restarts, which checks the permission again.
     */
    public void onActivityResult(int requestCode) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            collectLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_LOCATION_REQUEST_CODE:
                // Collection resumes only if it was requested and coarse location was granted; a
                // denial, or an empty result array such as a dismissed prompt gives, shows the
                // warning instead.
                if (respondent.shouldCollectLocation && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    collectLocation();
                } else {
                    showLocationPermissionWarning();
                }
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must drop the survey or continue. Continue opens
     * the app settings when the permission can now be granted only there, and otherwise calls
     * collectLocation to prompt again.
     */
    private void showLocationPermissionWarning() {
        boolean shouldGrantPermissionsOnSettings = LanrolorApi.shouldGrantPermissionsOnSettings(activity, LOCATION_PERMISSIONS);
        String dialogMessageConfirmation = String.format("%s %s",
                activity.getString(R.string.dialog_allow_permission_location),
                activity.getString(shouldGrantPermissionsOnSettings
                        ? R.string.dialog_access_app_settings
                        : R.string.dialog_ask_permission)
        );

        activity.runOnUiThread(() ->
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(activity.getString(R.string.dialog_title_warning))
                    .setMessage(dialogMessageConfirmation)
                    .setNegativeButton(activity.getString(R.string.interrupt_dialog_abandon_survey), (dialog, which) -> {
                        // Dropping ends the survey with the Dropped disposition and no location
                        // stored.
                        engine.end(DispositionCode.Dropped);
                        dialog.dismiss();
                    })
                    .setPositiveButton(activity.getString(R.string.action_continue), (dialog, which) -> {
                        if (shouldGrantPermissionsOnSettings) {
                            LanrolorApi.openApplicationDetailSettings(activity, SETTINGS_REQUEST_CODE);
                        } else {
                            collectLocation();
                        }
                        dialog.dismiss();
                    })
                    .create()
                    .show()
        );
    }

    public void collectLocation() {
        // Set before the permission check, so the permission callback can see that collection was
        // requested.
        respondent.shouldCollectLocation = true;
        if (!requestPermissions()) {
            return;
        }
        requestLocationUpdates();
    }

    private void setRespondentLocation(Location location, LocationCallback locationCallback) {
        // A null fix is ignored, and updates keep arriving until a non-null one comes.
        if (location != null) {
            respondent.latitude = location.getLatitude();
            respondent.longitude = location.getLongitude();

            // Removing with the same callback instance ends the subscription once a fix is stored.
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Below API 23, permissions are granted at install, so this returns true. Coarse location
     * alone is enough to return true; without it both permissions are requested, this returns
     * false, and collection then continues from onRequestPermissionsResult.
     */
    private boolean requestPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(LOCATION_PERMISSIONS, PERMISSIONS_LOCATION_REQUEST_CODE);
        }
        return activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationUpdates() {
        try {
            LocationRequest locationRequest = new LocationRequest();
            // An interval of 0 asks for updates as often as the provider can deliver them.
            locationRequest.setInterval(0L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Location updates stop once the first non-null location is stored
            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    setRespondentLocation(locationResult.getLastLocation(), this);
                }
            };

            // Callbacks run on the main looper, so the respondent's fields are written on the UI
            // thread.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // A SecurityException is thrown when location permission is not held at request time;
            // it is only logged, and no location is stored.
            FLog.e(TAG, e.getMessage());
        }
    }
}
