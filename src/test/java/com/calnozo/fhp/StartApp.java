package com.calnozo.fhp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app here, in Robolectric, the way Android starts it: FhpApp from the manifest, then the
 * launcher StartupActivity. Lets the intro and the licence check finish, prints what the main menu
 * shows and saves a picture of it as target/startup.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();
        // Every device has an ANDROID_ID; Robolectric's has none until one is given.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9b4e21c07d5f3a86");

        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status_text)).getText());
        System.out.println("Store link: " + (activity.findViewById(R.id.status_panel).getVisibility() == View.VISIBLE));
        for (StartupActivity.MenuItem item : StartupActivity.MenuItem.values()) {
            if (item.viewId == -1) continue;
            System.out.println("Button " + app.getString(item.titleId) + ": "
                    + (activity.findViewById(item.viewId).isEnabled() ? "enabled" : "disabled"));
        }
        System.out.println(((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.devcredit)).getChildAt(0)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.version_info)).getText());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The build directory (target/) is where the build put the resource package.
        Properties build = new Properties();
        build.load(ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties"));
        File buildDir = new File(build.getProperty("android_resource_apk")).getParentFile();
        File file = new File(buildDir, "startup.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
