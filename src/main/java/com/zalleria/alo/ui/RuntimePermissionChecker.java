package com.zalleria.alo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission helper for an activity or a fragment. Requests made through a fragment
 * report to the fragment's onRequestPermissionsResult, those made through an activity to the
 * activity's.
 */
public class RuntimePermissionChecker {
    private final Activity mActivity;
    private final Fragment mFragment;

    public RuntimePermissionChecker(Activity activity) {
        mActivity = activity;
        mFragment = null;
    }

    public RuntimePermissionChecker(Fragment fragment) {
        mActivity = null;
        mFragment = fragment;
    }

    private Context getContext() {
        return mFragment != null ? mFragment.getContext() : mActivity;
    }

    /**
     * Checks the given permissions.
     *
     * @param permissions The permissions to check.
     * @param rationalePermissions Receives the denied permissions whose rationale should be shown
     *                             (the user refused them before). Left empty when the denied
     *                             permissions can simply be requested.
     * @return true when every permission is granted.
     */
    public boolean checkSelfPermission(String[] permissions, List<String> rationalePermissions) {
        Context context = getContext();
        boolean grantAll = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                grantAll = false;
                if (shouldShowRequestPermissionRationale(permission)) {
                    rationalePermissions.add(permission);
                }
            }
        }
        return grantAll;
    }

    private boolean shouldShowRequestPermissionRationale(String permission) {
        if (mFragment != null) {
            return mFragment.shouldShowRequestPermissionRationale(permission);
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
    }

    /**
     * Returns the names to show the user for the given permissions: the label of each
     * permission's group, or of the permission itself when it has no group. Permissions sharing a
     * group are named once.
     */
    public List<String> getPermissionDisplayName(List<String> permissions) {
        PackageManager pm = getContext().getPackageManager();
        List<String> names = new ArrayList<String>();
        for (String permission : permissions) {
            String name;
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                if (info.group != null) {
                    PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(info.group, 0);
                    name = groupInfo.loadLabel(pm).toString();
                } else {
                    name = info.loadLabel(pm).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                name = permission;
            }
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        if (mFragment != null) {
            mFragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
        }
    }

    /**
     * @return true when the results hold at least one entry and every entry is granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
