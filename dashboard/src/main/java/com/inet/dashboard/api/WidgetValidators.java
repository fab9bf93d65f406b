package com.inet.dashboard.api;

import com.inet.annotations.InternalApi;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;

import java.util.Map;

/**
 * Collection of small validators that dashboard widgets can use.
 */
@InternalApi
public class WidgetValidators {

    /**
     * Adds validators to check whether the current value value of the widget setting is an Integer and is positive.
     *
     * @param ui The builder to append base settings to.
     * @param settingKey The key of the setting to check.
     * @param settingName The name of the setting to describe it in error messages to the user.
     * @param includeNullValue If true a <code>null</code> value is not allowed
     */
    public static void addValidatorIntegerMustBePositive(UIBuilder ui, String settingKey, String settingName,
                                                         boolean includeNullValue) {
        ui.validator(settings -> {
            Object maxValue = settings.get(settingKey);
            // intValue truncates, so 0.9 counts as 0 and is rejected.
            if (maxValue instanceof Number) {
                if (((Number)maxValue).intValue() < 1) {
                    throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("validators.numberGreater0",
                                                                                      settingName));
                }
            } else if (includeNullValue) {
                throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("validators.numberMissing",
                                                                                  settingName));
            }
        });
    }
}
