/*
 * The app's host for the README's start command, not part of the app: Robolectric plays the phone
 * (or, with -Dapp.screen=tablet, a tablet). It pairs and connects the speaker stand-in
 * (SpeakerStandIn), starts the launcher activity that the manifest names,
 * lets the splash animation end, follows each activity that the app then starts, prints the screen
 * it ends on (activity class and the texts shown) and writes a PNG of it to target/start.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.screen=tablet]
 */
package com.fennolor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static final String PHONE = "w360dp-h640dp-xhdpi";
    static final String TABLET = "w1280dp-h800dp-land-mdpi";

    @Test
    public void start() throws Exception {
        boolean tablet = "tablet".equals(System.getProperty("app.screen"));
        RuntimeEnvironment.setQualifiers(tablet ? TABLET : PHONE);
        SpeakerStandIn.pairAndConnect(RuntimeEnvironment.getApplication());
        Activity screen = run(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        if (screen == null) {
            return;
        }
        System.out.println("SCREEN " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG target/start.png");
    }

    /** Starts the intent's activity and follows the activities it starts; returns the last one. */
    static Activity run(Intent intent) throws Exception {
        Activity last = null;
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("NOT IN THIS BUILD " + intent.getComponent().getClassName());
                return last;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            last = controller.get();
            System.out.println("STARTED " + type.getName());
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            intent = shadowOf(last).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        return last;
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
