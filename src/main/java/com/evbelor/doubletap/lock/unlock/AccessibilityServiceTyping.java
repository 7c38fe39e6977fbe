/*
 * Accessibility service that tracks whether the user is typing and publishes itself through a
 * static instance, which the lock paths use to run the global lock action. Text-change events set
 * the lock service's shared isInteracting flag, and most other events clear it. Each event or
 * interruption also checks the accessibility requirement on Android 9 and later; when it is not
 * met, both tap features are switched off and the lock service is asked to stop.
 */
package com.evbelor.doubletap.lock.unlock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityServiceTyping extends AccessibilityService {

    public static AccessibilityServiceTyping instance;

    private void fallbackToPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !AdConfigReader.INSTANCE.isAccessibilityServiceEnabled(this)) {
            AppPrefs.setUnlockServiceEnabled(this, false);
            AppPrefs.setTapServiceEnabled(this, false);

            requestPermissions();

        }


    }

    public void requestPermissions()

    {
        Intent intent = new Intent(this, DoubleTapLockService.class);
        intent.setAction("com.evbelor.doubletap.lock.unlock.stopforeground");
        // The "open" extra makes the lock service show its permission toast on Android 9+ before
        // it stops itself.
        intent.putExtra("open", "permissions");
        startService(intent);

    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (event != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
                DoubleTapLockService.isInteracting = true;
            } else if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                DoubleTapLockService.isInteracting = false;
            }


        }
        fallbackToPermissions();

    }


    @Override
    public void onInterrupt() {
        fallbackToPermissions();
    }

    @SuppressLint("NewApi")
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        AccessibilityServiceInfo info = getServiceInfo();

        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED |

                AccessibilityEvent.TYPE_VIEW_FOCUSED |

                AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED |

                AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        }
        // The static is set only after the service connects, and it stays null until then.
        instance = this;
        this.setServiceInfo(info);

    }

}
