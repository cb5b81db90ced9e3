package com.calnozo.fhp.games;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the Google Play Games services (sign-in, leaderboards and achievements), which
 * are not part of this build. isPlayServicesAvailable reports them unavailable, so no screen
 * creates a helper, the Play Games button stays hidden and the settings switch stays off.
 */
public class PlayGamesHelper {
    /** The signed-in client; null while signed out. */
    public SignInClient signInClient = null;
    public Thread syncThread = null;
    private int pendingRequest = 0;

    public static boolean isPlayServicesAvailable(Context context) {
        return false;
    }

    public static boolean isGamesRequest(int requestCode) {
        return false;
    }

    /** True when the result belonged to a sign-in started by this helper. */
    public boolean handleActivityResult(int requestCode, Intent data) {
        return false;
    }

    public int getPendingRequest() {
        return pendingRequest;
    }

    /** Submits a score to the named leaderboard; false means not submitted. */
    public boolean submitScore(String leaderboard, long score) {
        return false;
    }

    /** Sends the pending unlocks; false means nothing changed. */
    public boolean submitAchievements(Object store) {
        return false;
    }

    /** Opens the leaderboard of a level (-1 = the achievements, null = all leaderboards). */
    public void show(Integer index) {
    }

    /** Resets the leaderboard of a level (-1 or null = the achievements); for test accounts. */
    public void reset(Integer index) {
    }

    public interface SignInClient {
        Task signOut();
    }

    public interface Task {
        void addOnCompleteListener(OnCompleteListener listener);
    }

    public interface OnCompleteListener {
        void onComplete(Task task);
    }

    /** Forgets the client once the sign-out has completed. */
    public static final class SignOutListener implements OnCompleteListener {
        private final PlayGamesHelper helper;

        public SignOutListener(PlayGamesHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onComplete(Task task) {
            helper.signInClient = null;
        }
    }
}
