// Stand-in for XXPermissions' com.hjq.permissions.XXPermissions (not served): with/permission/request and startPermissionActivity. Grants are read from Android (ContextCompat.checkSelfPermission); missing ones are asked for through a headless fragment, and the settings page is opened for result the same way.
package com.hjq.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects permissions through with and permission; request checks each grant with ContextCompat
 * and, when one is missing and the context is a FragmentActivity, asks Android through one
 * headless RequestFragment found or added by tag, otherwise it reports the current state at once.
 * startPermissionActivity opens the app's details settings and rechecks the grants on return.
 */
public final class XXPermissions {
    static final String TAG = "XXPermissionsStandIn";
    static final int REQUEST_PERMISSIONS = 1025;
    static final int REQUEST_SETTINGS = 1026;

    final Context context;
    final List<String> permissions = new ArrayList<>();

    XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (denied(context, permissions).isEmpty() || !(context instanceof FragmentActivity)) {
            report(context, permissions, callback);
            return;
        }
        RequestFragment fragment = RequestFragment.attach((FragmentActivity) context);
        fragment.permissions = new ArrayList<>(permissions);
        fragment.callback = callback;
        fragment.requestPermissions(permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    public static void startPermissionActivity(Context context, List<String> permissions, OnPermissionPageCallback callback) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof FragmentActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        RequestFragment fragment = RequestFragment.attach((FragmentActivity) context);
        fragment.permissions = new ArrayList<>(permissions);
        fragment.pageCallback = callback;
        fragment.startActivityForResult(intent, REQUEST_SETTINGS);
    }

    static List<String> denied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    static void report(Context context, List<String> permissions, OnPermissionCallback callback) {
        List<String> denied = denied(context, permissions);
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            // doNotAskAgain is always false in this stub, whereas XXPermissions tells whether the
            // user chose never to be asked again.
            callback.onDenied(denied, false);
        }
    }

    public static class RequestFragment extends Fragment {
        List<String> permissions;
        OnPermissionCallback callback;
        OnPermissionPageCallback pageCallback;

        static RequestFragment attach(FragmentActivity activity) {
            RequestFragment fragment = (RequestFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RequestFragment();
                activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
            }
            return fragment;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_PERMISSIONS && callback != null) {
                OnPermissionCallback cb = callback;
                callback = null;
                report(requireContext(), this.permissions, cb);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_SETTINGS && pageCallback != null) {
                OnPermissionPageCallback cb = pageCallback;
                pageCallback = null;
                if (denied(requireContext(), permissions).isEmpty()) {
                    cb.onGranted();
                } else {
                    cb.onDenied();
                }
            }
        }
    }
}
