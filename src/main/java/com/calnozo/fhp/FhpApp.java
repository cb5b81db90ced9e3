package com.calnozo.fhp;

import android.app.Application;
import android.content.res.Resources;

import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.Controller;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.game.animation.CardBitmapCache;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.perform.AchievementManager;

import java.util.Locale;

public class FhpApp extends Application {

    // Global variables
    public CardBitmapCache cardCache;
    public AppSettings config;
    public AchievementManager performance;
    public Controller appData;
    public MusicPlayer engine;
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
        config = AppSettings.load(this);
        performance = new AchievementManager(this, config);
        // The engine takes the achievement manager, so that must be created before it.
        engine = new MusicPlayer(this, performance, config.getMatchFilter(),
                config.isSoundFilterOn(), config.getMovementScale());
        cardCache = new CardBitmapCache(this);
        appData = new Controller();
    }
}
