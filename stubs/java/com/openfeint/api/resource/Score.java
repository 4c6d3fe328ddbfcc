// Stand-in for the OpenFeint library: a score of the local player. submitTo answers at once on the
// calling thread: onSuccess(true) when the score is above the best kept for that leaderboard (or is
// its first), onSuccess(false) otherwise, onFailure without a leaderboard id. Each accepted
// submission is recorded as "<leaderboard id> <score> \"<display text>\"" for tests to read.
package com.openfeint.api.resource;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Score {
    private static final Map<String, Long> best = new HashMap<String, Long>();
    private static final List<String> submitted = new ArrayList<String>();

    private final long score;
    private final String displayText;

    public abstract static class SubmitToCB {
        public abstract void onSuccess(boolean newHighScore);

        public abstract void onFailure(String exceptionMessage);
    }

    public Score(long score, String displayText) {
        this.score = score;
        this.displayText = displayText;
    }

    public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
        if (leaderboard == null || leaderboard.resourceId == null || leaderboard.resourceId.length() == 0) {
            Log.i("OpenFeint", "score refused: no leaderboard id");
            if (cb != null) {
                cb.onFailure("no leaderboard id");
            }
            return;
        }
        String id = leaderboard.resourceId;
        boolean newHighScore;
        synchronized (best) {
            Long previous = best.get(id);
            // A higher score always counts as better here, unlike OpenFeint leaderboards, which
            // can rank lower scores first.
            newHighScore = previous == null || score > previous;
            if (newHighScore) {
                best.put(id, score);
            }
            submitted.add(id + " " + score + " \"" + displayText + "\"");
        }
        Log.i("OpenFeint", "score " + score + " (" + displayText + ") to " + id
                + (newHighScore ? ": new high score" : ""));
        if (cb != null) {
            cb.onSuccess(newHighScore);
        }
    }

    /** Test hook: the submissions accepted so far, oldest first. */
    public static List<String> getSubmittedForTest() {
        synchronized (best) {
            return new ArrayList<String>(submitted);
        }
    }

    /** Test hook: the best score kept for a leaderboard id, or null. */
    public static Long getBestForTest(String leaderboardId) {
        synchronized (best) {
            return best.get(leaderboardId);
        }
    }

    /** Test hook: forgets submissions and best scores. */
    public static void clearForTest() {
        synchronized (best) {
            best.clear();
            submitted.clear();
        }
    }
}
