// Stand-in for the OpenFeint library: a leaderboard, named by its id.
package com.openfeint.api.resource;

public class Leaderboard {
    final String resourceId;

    public Leaderboard(String resourceId) {
        this.resourceId = resourceId;
    }
}
