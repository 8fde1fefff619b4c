/*
 * Holds one settings row: its name, which picks how the row is shown, its title, and values taken
 * from the user at construction. The language is not read from the user. It is the default
 * locale's display language passed through capitalizeTitle.
 */
package com.norrerex.uisdk.settings.model;

import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;

import java.util.Locale;

public class Settings {
    private String settingName;
    private String settingTitle;

    private String language;
    private boolean notificationsEnabled;
    private boolean onlineStatus;

    public Settings(String settingName, String settingTitle, User user) {
        this.settingName = settingName;
        this.settingTitle = settingTitle;
        setCustomerModel(user);
    }

    public void setCustomerModel(User model) {
        // Each call overwrites all three values, so calling it again refreshes an existing entry
        // from another user model.
        this.onlineStatus = model.isVisibility();
        this.notificationsEnabled = model.isNotification();
        language = GlobalFunctionsUtil.capitalizeTitle(Locale.getDefault().getDisplayLanguage());
    }

    public String getSettingName() {
        return settingName;
    }

    public String getSettingTitle() {
        return settingTitle;
    }

    public boolean isOnline() {
        return onlineStatus;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public String getLanguage() {
        return language;
    }
}
