package com.obvilin.arijitsinghbest2019;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start command (see README): opens the launcher activity under Robolectric, serves the
 * services it starts or binds, then prints what the screen shows and saves a screenshot. With
 * -DautoPlay=N the launching intent carries AutoPlayTrack=N, so track N plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        String autoPlay = System.getProperty("autoPlay", "");
        if (autoPlay.length() > 0) {
            intent.putExtra("AutoPlayTrack", Integer.parseInt(autoPlay));
        }
        host.launch(intent);
        if (autoPlay.length() > 0) {
            host.advance(2000);
        }
        File shot = new File("target/screenshot.png");
        host.screenshot(shot);
        System.out.println("=== screen ===");
        System.out.print(host.screen());
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }
}
