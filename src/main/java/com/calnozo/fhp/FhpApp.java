package com.calnozo.fhp;

import android.app.Application;
import android.content.res.Resources;

import com.calnozo.fhp.config.FhpConfig;
import com.calnozo.fhp.data.FhpPlayerController;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.engine.FhpMusicEngine;
import com.calnozo.fhp.game.controller.FhpGameController;
import com.calnozo.fhp.perform.AchievementManager;

import java.util.Locale;

public class FhpApp extends Application {

    // Global variables
    public FhpGameController gameController;
    public FhpConfig config;
    public AchievementManager performance;
    public FhpPlayerController appData;
    public FhpMusicEngine engine;
    public Locale locale;


    @Override
    public void onCreate() {
        super.onCreate();

        Resources res = getResources();
        // Evaluated once at startup, the result itself is not needed here
        StoreLinks.isLargeScreen(res);

        locale = res.getConfiguration().locale;
        // The configuration locale can be null, so fall back to the JVM default to keep the locale
        // non-null for later users.
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // Config is loaded first because the achievement manager and the engine below are built
        // from its values.
        config = FhpConfig.load(this);
        performance = new AchievementManager(this, config);
        // The engine takes the achievement manager, so that must be created before it.
        engine = new FhpMusicEngine(this, performance, config.getMatchFilter(),
                config.isSoundFilterOn(), config.getMovementScale());
        gameController = new FhpGameController(this);
        appData = new FhpPlayerController();
    }
}
