package com.lorsatro.carAid;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's own shadows of the tab classes never start a tab's activity.
 * These leave TabHost, TabSpec, TabActivity and ActivityGroup real, and give LocalActivityManager
 * a start that builds each tab's activity as a device would, so that TabhostActivity runs whole.
 */
public class HostShadows {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, Activity> activities = new HashMap<>();
        private String currentId;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity activity = activities.get(id);
            if (activity == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null)
                        .resume().get();
                // A tab's activity is a child of the tab host. Its starts and results stay its
                // own here, so that a test reads them from the tab's activity.
                Shadows.shadowOf(activity).setParent(ReflectionHelpers.getField(real, "mParent"));
                activities.put(id, activity);
            }
            currentId = id;
            return activity.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : activities.get(currentId);
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return activities.get(id);
        }
    }
}
