/*
 * Onboarding pane with two switches for near-store notifications, both starting from the values
 * stored in UserLocalSettings. The main switch saves its setting, starts or stops the service
 * through IxnoriaInitializer, and enables the high-quality switch only while it is on. The
 * high-quality switch saves its flag and restarts the service if it is running. Turning the main
 * switch on first needs READ_PHONE_STATE and ACCESS_FINE_LOCATION: any missing ones are requested
 * and the switch falls back to off, and a full grant checks it again, which runs its listener once
 * more.
 */
package grocery.shopping.list.capitan.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.UserLocalSettings;
import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;
import grocery.shopping.list.capitan.backend.analytics.ixnoria.IxnoriaInitializer;

import java.util.ArrayList;

public class TutorialLocationPane extends TutorialPane {

    /**
     * Request code matched in onRequestPermissionsResult to recognise this pane's location and
     * phone-state request.
     */
    private static final int REQUEST_PERMISSION_CODE = 2;

    Switch switchNearToStoreNotification;
    Switch switchNearToStoreNotificationHighQuality;

    public static TutorialPane newInstance(int layoutResId) {
        TutorialLocationPane fragment = new TutorialLocationPane();
        return TutorialPane.newInstance(fragment, layoutResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            return null;
        }

        final UserLocalSettings settings = new UserLocalSettings(getContext());

        switchNearToStoreNotificationHighQuality = (Switch) root.findViewById(R.id.switchNearToStoreNotificationHighQuality);
        // Each switch is set from settings before its listener is attached, so the initial state
        // fires no listener.
        switchNearToStoreNotificationHighQuality.setChecked(settings.getNearToStoreNotificationHighQuality());
        switchNearToStoreNotificationHighQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsUtils.trackingButton(buttonView, "Onboarding, Notification, Near to Store, high quality - " + (isChecked ? "ENABLE" : "DISABLE"));
                settings.setNearToStoreNotificationHighQuality(isChecked);

                Context context = getContext();
                // A new initializer is built on every change. The service is restarted only if it
                // is already on, so a stopped service stays stopped and the new quality simply
                // applies on its next start.
                final IxnoriaInitializer ixnoria = new IxnoriaInitializer(new UserInitializer(context), context);
                ixnoria.setHighQuality(isChecked);
                if (ixnoria.isOn()) {
                    ixnoria.restartIxnoria();
                }
            }
        });

        switchNearToStoreNotification = (Switch)root.findViewById(R.id.switchNearToStoreNotification);
        switchNearToStoreNotification.setChecked(settings.getNearToStoreNotification());
        switchNearToStoreNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsUtils.trackingButton(buttonView, "Onboarding, Notification, Near to Store - " + (isChecked ? "ENABLE" : "DISABLE"));

                final Activity activity = getActivity();

                boolean readPhoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                boolean accessFineLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Only permissions not yet granted are collected. For example, with location
                // granted but phone state not, the array holds just READ_PHONE_STATE.
                ArrayList<String> permissions = new ArrayList<>();
                if (!readPhoneState) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (!accessFineLocation) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // Permissions are requested only when turning on with something missing. Turning
                // off, or turning on with both granted, goes straight to the else branch.
                if (isChecked && !permissions.isEmpty()) {
                    String[] array = new String[permissions.size()];
                    array = permissions.toArray(array);

                    ActivityCompat.requestPermissions(activity, array, REQUEST_PERMISSION_CODE);

                    // The switch is unchecked until the permissions come back. The listener runs
                    // again here with isChecked false, which turns notifications off without asking
                    // again.
                    switchNearToStoreNotification.setChecked(false);
                }
                else {
                    settings.setNearToStoreNotification(isChecked);

                    final IxnoriaInitializer ixnoria = new IxnoriaInitializer(new UserInitializer(activity), activity);
                    if (isChecked) {
                        ixnoria.startIxnoria();
                    } else {
                        ixnoria.stopIxnoria();
                    }

                    // The high-quality switch can be changed only while notifications are on.
                    switchNearToStoreNotificationHighQuality.setEnabled(isChecked);
                }
            }
        });

        // Matches the high-quality switch to the main switch's state as loaded from settings.
        switchNearToStoreNotificationHighQuality.setEnabled(switchNearToStoreNotification.isChecked());

        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result, such as a cancelled request, grants nothing.
            boolean result = grantResults.length > 0;
            for (int code : grantResults) {
                if (code != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }

            if (result) {
                // Checking the switch fires its listener with both permissions now granted, so it
                // takes the else branch, saving the setting and starting the service.
                switchNearToStoreNotification.setChecked(true);
            } else {
                Snackbar.make(switchNearToStoreNotification, R.string.permissions_denied, Snackbar.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
