package com.garririx.client.gcm;

import android.app.ActionBar;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garririx.client.TestHost;
import com.garririx.client.activities.HomeActivity;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.activities.SplashActivity;
import com.garririx.client.data.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 38: push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

    @Test
    public void registrationOnHomeStartReachesTheServer() {
        TestHost.signedInUser("push_registered");
        UserData.removeMe();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splash hands over to HomeActivity some time later, so the test polls until the start
        // intent is queued; getNextStartedActivity then takes that intent to build Home with it.
        TestHost.waitFor("HomeActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        Context context = home.getApplicationContext();
        // Registration finishes some time after Home starts, so the id can still be null at first.
        TestHost.waitFor("registration id", () -> GCMManager.getRegistrationId(context) != null);
        // the next API calls (opening the feed) carry it in X-CF-HERMES
        ActionBar bar = home.getActionBar();
        bar.selectTab(bar.getTabAt(HomeActivity.TAB_FEED));
        // The local id was waited non-null above, so equals cannot throw; while the server has no
        // id yet, equals(null) is false and polling goes on.
        TestHost.waitFor("id stored by the server",
                () -> GCMManager.getRegistrationId(context).equals(TestHost.server().pushId("push_registered")));
    }

    @Test
    public void pushMessageShowsNotificationThatOpensItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = "cf://profile/owned/@push_friend/0";
        // The data extra is JSON whose t is the text shown and whose l is the link to open, as the
        // assertions below read them.
        deliverPush(app, new Intent(ACTION_RECEIVE).putExtra("data",
                "{\"t\":\"push_friend started following you\",\"l\":\"" + link + "\"}"));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The service posts id 0 after it has handled the push, so the test polls rather than
        // reading the notification at once.
        TestHost.waitFor("notification", () -> shadowOf(manager).getNotification(0) != null);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("push_friend started following you", shadowOf(notification).getContentText().toString());

        // Sending the content intent stands in for a tap; the activity is started on the
        // application, so the intent is read from the app's shadow and not from an activity's.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(link, opened.getDataString());
        assertEquals(ProfileActivity.class.getName(), opened.resolveActivity(app.getPackageManager()).getClassName());
    }

    @Test
    public void pushOfAnotherTypeShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // With message_type deleted_messages, getMessageType returns that type instead of gcm, so
        // the service must skip this payload even though it is well-formed.
        deliverPush(app, new Intent(ACTION_RECEIVE).putExtra("message_type", "deleted_messages")
                .putExtra("data", "{\"t\":\"never shown\",\"l\":\"cf://profile/owned/@push_friend/0\"}"));

        // the service is done when it hands the receiver's wake lock back
        TestHost.waitFor("service done", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        // This runs only after the service is done, so null here means no notification at all and
        // not one still pending.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0));
    }

    /** Broadcasts the push as the device does; the app's receiver hands it to GCMIntentService, which then runs. */
    private static void deliverPush(Application app, Intent push) {
        // the receiver takes broadcasts only from a sender holding SEND, which the push service does
        shadowOf(app).grantPermissions(PERMISSION_SEND);
        // The push is aimed at this app's own package, with the package name as its category.
        app.sendOrderedBroadcast(push.setPackage(app.getPackageName()).addCategory(app.getPackageName()), PERMISSION_SEND);
        // Robolectric delivers the broadcast on the paused main looper, so idling the looper is
        // what runs the receiver and makes it start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // The receiver only queues the start; this controller creates the service and hands it the
        // intent, with flags 0 and start id 1, which is when it handles the push.
        Robolectric.buildIntentService(GCMIntentService.class, service).create().startCommand(0, 1);
    }
}
