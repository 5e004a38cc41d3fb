/*
 * Tracks eight runtime permissions with two flags each: whether the permission is known to be
 * granted, and whether the user has already answered a request for it. requestPermissions asks for
 * every permission that is neither granted nor answered, sending one platform request per
 * permission. The activity must forward the results to onRequestPermissionsResult, which sets both
 * flags according to the request code. checkPermissions reports whether anything is left to ask,
 * and isPermissionsDenied reports whether anything is not granted. As a singleton, the flags
 * persist across activities, and a cached grant is not checked against the system again.
 */
package com.cynenia.phone.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.inject.Singleton;

@Singleton
public class PermissionHelper {

    /**
     * One request code per permission, so onRequestPermissionsResult can map a result back to its
     * permission; the values must stay distinct from each other.
     */
    private static final int RECORD_AUDIO_CODE = 101;

    private static final int PROCESS_CALLS_CODE = 102;

    private static final int CALL_PHONE_CODE = 103;

    private static final int READ_PHONE_CODE = 104;

    private static final int READ_CONTACTS_CODE = 105;

    private static final int WRITE_CONTACTS_CODE = 106;

    private static final int WRITE_EXTERNAL_CODE = 107;

    private static final int READ_EXTERNAL_CODE = 108;

    /**
     * Cached grant state for each permission. A successful system check or a granted result sets
     * it true, and only onRequestPermissionsResult sets it back to false.
     */
    private boolean mRecordAudioPermissionGranted = false;

    private boolean mProcessCallsPermissionGranted = false;

    private boolean mCallPhonePermissionGranted = false;

    private boolean mReadPhoneStatePermissionGranted = false;

    private boolean mReadContactsPermissionGranted = false;

    private boolean mWriteContactsPermissionGranted = false;

    private boolean mWriteExternalPermissionGranted = false;

    private boolean mReadExternalPermissionGranted = false;

    /**
     * Set once the user has answered a request, so a denied permission stops counting as pending;
     * nothing here ever resets these flags.
     */
    private boolean mRecordAudioPermissionAsked = false;

    private boolean mProcessCallsPermissionAsked = false;

    private boolean mCallPhonePermissionAsked = false;

    private boolean mReadPhoneStatePermissionAsked = false;

    private boolean mReadContactsPermissionAsked = false;

    private boolean mWriteContactsPermissionAsked = false;

    private boolean mWriteExternalPermissionAsked = false;

    private boolean mReadExternalPermissionAsked = false;

    /**
     * Sends a separate request for each permission that is neither granted nor answered, in the
     * order below. A permission denied earlier is skipped because its asked flag stays set.
     * Calling this again before results arrive repeats every unanswered request, because the asked
     * flags are only set in onRequestPermissionsResult.
     */
    public void requestPermissions(Activity activity) {
        if (!recordAudioGranted(activity) && !mRecordAudioPermissionAsked) {
            requestRecordAudioPermission(activity);
        }

        if (!processCallsGranted(activity) && !mProcessCallsPermissionAsked) {
            requestProcessCallsPermission(activity);
        }

        if (!readExternalGranted(activity) && !mReadExternalPermissionAsked) {
            requestReadExternalPermission(activity);
        }

        if (!writeExternalGranted(activity) && !mWriteExternalPermissionAsked) {
            requestWriteExternalPermission(activity);
        }

        if (!callPhoneGranted(activity) && !mCallPhonePermissionAsked) {
            requestCallPhonePermission(activity);
        }

        if (!readPhoneStateGranted(activity) && !mReadPhoneStatePermissionAsked) {
            requestReadPhonePermission(activity);
        }

        if (!readContactsGranted(activity) && !mReadContactsPermissionAsked) {
            requestReadContactsPermission(activity);
        }

        if (!wriiteContactsGranted(activity) && !mWriteContactsPermissionAsked) {
            requestWriteContactsPermission(activity);
        }
    }

    /**
     * True when nothing is left to ask: every permission is either granted or already answered.
     * For example, a recording permission the user denied still passes, while any permission that
     * was never requested and is not granted makes this false. The grant checks also refresh the
     * cached flags as a side effect.
     */
    public boolean checkPermissions(Context context) {
        boolean result = true;

        if (!recordAudioGranted(context) && !mRecordAudioPermissionAsked) {
            result = false;
        }

        if (!processCallsGranted(context) && !mProcessCallsPermissionAsked) {
            result = false;
        }

        if (!readExternalGranted(context) && !mReadExternalPermissionAsked) {
            result = false;
        }

        if (!writeExternalGranted(context) && !mWriteExternalPermissionAsked) {
            result = false;
        }

        if (!callPhoneGranted(context) && !mCallPhonePermissionAsked) {
            result = false;
        }

        if (!readPhoneStateGranted(context) && !mReadPhoneStatePermissionAsked) {
            result = false;
        }

        if (!readContactsGranted(context) && !mReadContactsPermissionAsked) {
            result = false;
        }

        if (!wriiteContactsGranted(context) && !mWriteContactsPermissionAsked) {
            result = false;
        }

        return result;
    }

    /**
     * Ignores the asked flags and returns true if any of the eight permissions is not currently
     * granted, including ones the user was never asked about.
     */
    public boolean isPermissionsDenied(Context context) {
        boolean result = false;

        if (!recordAudioGranted(context)) {
            result = true;
        }

        if (!processCallsGranted(context)) {
            result = true;
        }

        if (!readExternalGranted(context)) {
            result = true;
        }

        if (!writeExternalGranted(context)) {
            result = true;
        }

        if (!callPhoneGranted(context)) {
            result = true;
        }

        if (!readPhoneStateGranted(context)) {
            result = true;
        }

        if (!readContactsGranted(context)) {
            result = true;
        }

        if (!wriiteContactsGranted(context)) {
            result = true;
        }

        return result;
    }

    /**
     * A cached true is returned without asking the system. Otherwise the system is queried and the
     * answer cached, so a grant is remembered while a denial is checked again on each call. The
     * seven grant methods below work the same way.
     */
    public boolean recordAudioGranted(Context context) {
        boolean result;
        if (mRecordAudioPermissionGranted) {
            result = true;
        } else {
            mRecordAudioPermissionGranted = checkPermission(context, android.Manifest.permission.RECORD_AUDIO);
            result = mRecordAudioPermissionGranted;
        }

        return result;
    }

    /**
     * Same cache-then-query pattern for PROCESS_OUTGOING_CALLS.
     */
    public boolean processCallsGranted(Context context) {
        boolean result;
        if (mProcessCallsPermissionGranted) {
            result = true;
        } else {
            mProcessCallsPermissionGranted = checkPermission(context, android.Manifest.permission.PROCESS_OUTGOING_CALLS);
            result = mProcessCallsPermissionGranted;
        }
        return result;
    }

    public boolean readExternalGranted(Context context) {
        boolean result;
        if (mReadExternalPermissionGranted) {
            result = true;
        } else {
            mReadExternalPermissionGranted = checkPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            result = mReadExternalPermissionGranted;
        }
        return result;
    }

    public boolean writeExternalGranted(Context context) {
        boolean result;
        if (mWriteExternalPermissionGranted) {
            result = true;
        } else {
            mWriteExternalPermissionGranted = checkPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            result = mWriteExternalPermissionGranted;
        }

        return result;
    }

    public boolean callPhoneGranted(Context context) {
        boolean result;
        if (mCallPhonePermissionGranted) {
            result = true;
        } else {
            mCallPhonePermissionGranted = checkPermission(context, android.Manifest.permission.CALL_PHONE);
            result = mCallPhonePermissionGranted;
        }
        return result;
    }

    /**
     * Same cache-then-query pattern for READ_PHONE_STATE.
     */
    public boolean readPhoneStateGranted(Context context) {
        boolean result;
        if (mReadPhoneStatePermissionGranted) {
            result = true;
        } else {
            mReadPhoneStatePermissionGranted = checkPermission(context, android.Manifest.permission.READ_PHONE_STATE);
            result = mReadPhoneStatePermissionGranted;
        }
        return result;
    }

    public boolean readContactsGranted(Context context) {
        boolean result;
        if (mReadContactsPermissionGranted) {
            result = true;
        } else {
            mReadContactsPermissionGranted = checkPermission(context, android.Manifest.permission.READ_CONTACTS);
            result = mReadContactsPermissionGranted;
        }
        return result;
    }

    /**
     * Same cache-then-query pattern for WRITE_CONTACTS.
     */
    public boolean wriiteContactsGranted(Context context) {
        boolean result;
        if (mWriteContactsPermissionGranted) {
            result = true;
        } else {
            mWriteContactsPermissionGranted = checkPermission(context, android.Manifest.permission.WRITE_CONTACTS);
            result = mWriteContactsPermissionGranted;
        }
        return result;
    }

    /**
     * The activity must call this with the platform's results. The platform delivers an empty
     * grantResults when a request is interrupted, and that changes nothing here, so the permission
     * stays unasked and will be requested again. Otherwise the request code selects the
     * permission, and its index in permissions locates its result. The asked flag is set even when
     * the name is missing from the array. Unknown request codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0) {
            switch (requestCode) {
                case RECORD_AUDIO_CODE: {
                    int index = findIndexForPermission(permissions, android.Manifest.permission.RECORD_AUDIO);

                    if (index >= 0) {
                        // A result overwrites the cache, so a later denial clears an earlier
                        // grant.
                        mRecordAudioPermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    } else {
                        mRecordAudioPermissionGranted = false;
                    }

                    // Marks the permission as answered whether it was granted, denied or missing
                    // from the result array.
                    mRecordAudioPermissionAsked = true;
                }
                break;
                case PROCESS_CALLS_CODE: {
                    int index = findIndexForPermission(permissions, android.Manifest.permission.PROCESS_OUTGOING_CALLS);

                    if (index >= 0) {
                        mProcessCallsPermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    } else {
                        mProcessCallsPermissionGranted = false;
                    }

                    mProcessCallsPermissionAsked = true;
                }
                break;

                case CALL_PHONE_CODE: {
                    int index = findIndexForPermission(permissions, Manifest.permission.CALL_PHONE);
                    if (index >= 0) {
                        mCallPhonePermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    } else {
                        mCallPhonePermissionGranted = false;
                    }

                    mCallPhonePermissionAsked = true;
                }
                break;

                case READ_PHONE_CODE: {
                    int index = findIndexForPermission(permissions, Manifest.permission.READ_PHONE_STATE);
                    if (index >= 0) {
                        mReadPhoneStatePermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    } else {
                        mReadPhoneStatePermissionGranted = false;
                    }
                    mReadPhoneStatePermissionAsked = true;
                }
                break;

                case READ_CONTACTS_CODE: {
                    int index = findIndexForPermission(permissions, Manifest.permission.READ_CONTACTS);
                    if (index >= 0) {
                        mReadContactsPermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    } else {
                        mReadContactsPermissionGranted = false;
                    }
                    mReadContactsPermissionAsked = true;
                }
                break;

                case WRITE_CONTACTS_CODE: {
                    int index = findIndexForPermission(permissions, Manifest.permission.WRITE_CONTACTS);
                    if (index >= 0) {
                        mWriteContactsPermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    } else {
                        mWriteContactsPermissionGranted = false;
                    }
                    mWriteContactsPermissionAsked = true;
                }
                break;

                case WRITE_EXTERNAL_CODE: {
                    int index = findIndexForPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (index >= 0) {
                        mWriteExternalPermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    } else {
                        mWriteExternalPermissionGranted = false;
                    }
                    mWriteExternalPermissionAsked = true;
                }
                break;

                case READ_EXTERNAL_CODE: {
                    int index = findIndexForPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (index >= 0) {
                        mReadExternalPermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    } else {
                        mReadExternalPermissionGranted = false;
                    }
                    mReadExternalPermissionAsked = true;
                }
                break;
            }
        }
    }

    /**
     * Each request method asks for a single permission under its own code. The answer arrives
     * later through the activity's callback, not as a return value here.
     */
    public void requestRecordAudioPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO},
                RECORD_AUDIO_CODE);
    }

    public void requestProcessCallsPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.PROCESS_OUTGOING_CALLS},
                PROCESS_CALLS_CODE);
    }

    public void requestCallPhonePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE},
                CALL_PHONE_CODE);
    }

    public void requestReadPhonePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                READ_PHONE_CODE);
    }

    public void requestReadContactsPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},
                READ_CONTACTS_CODE);
    }

    public void requestWriteContactsPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS},
                WRITE_CONTACTS_CODE);
    }

    public void requestReadExternalPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                READ_EXTERNAL_CODE);
    }

    /**
     * Result arrives with WRITE_EXTERNAL_CODE and is handled in onRequestPermissionsResult.
     */
    public void requestWriteExternalPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                WRITE_EXTERNAL_CODE);
    }

    /**
     * Queries the current system grant state with no caching; the grant methods above do the
     * caching.
     */
    private boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context,
                permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Linear, case-insensitive search that returns the first match or -1. For example, permissions
     * {"android.permission.READ_CONTACTS"} with that same name returns 0.
     */
    private int findIndexForPermission(String[] permissions, String permissionName) {
        int result = -1;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equalsIgnoreCase(permissionName)) {
                result = i;
                break;
            }
        }
        return result;
    }
}
