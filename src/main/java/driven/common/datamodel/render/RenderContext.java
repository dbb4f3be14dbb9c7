/*
 * Holds per-request user values and back-end settings that BackEnd builds once per request and
 * renderers read. Every field but appId is final and set in the constructor.
 */
package driven.common.datamodel.render;

import driven.management.entity.User;

import java.util.Collection;

/**
 * What a renderer knows of the request's user and of the back end's settings.
 */
public class RenderContext {
    /**
     * Null when BackEnd gets no X-Timezone-Offset header.
     */
    private final Long userTimezoneOffsetMS;
    private final int weekStartsOnDay;
    private final User user;
    /**
     * Kept as passed, not copied; BackEnd passes an empty list when the teams header is absent.
     */
    private final Collection<String> userTeamIds;
    private final boolean appAccessTeamControlled;
    private final boolean appsVisibilityDefault;
    /**
     * The only field that can change after construction; the constructor leaves it null.
     */
    private String appId;

    /**
     * @param weekStartsOnDay Joda day of week, 1 Monday to 7 Sunday
     */
    public RenderContext(Long userTimezoneOffsetMS, int weekStartsOnDay, User user, Collection<String> userTeamIds,
                         boolean appAccessTeamControlled, boolean appsVisibilityDefault) {
        this.userTimezoneOffsetMS = userTimezoneOffsetMS;
        this.weekStartsOnDay = weekStartsOnDay;
        this.user = user;
        this.userTeamIds = userTeamIds;
        this.appAccessTeamControlled = appAccessTeamControlled;
        this.appsVisibilityDefault = appsVisibilityDefault;
    }

    public Long getUserTimezoneOffsetMS() {
        return userTimezoneOffsetMS;
    }

    public int getWeekStartsOnDay() {
        return weekStartsOnDay;
    }

    public User getUser() {
        return user;
    }

    public Collection<String> getUserTeamIds() {
        return userTeamIds;
    }

    public boolean isAppAccessTeamControlled() {
        return appAccessTeamControlled;
    }

    public boolean getAppsVisibilityDefault() {
        return appsVisibilityDefault;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
