/*
 * Shows user-written markdown text as HTML on the dashboard. register reads the "memotext"
 * setting, converts it with MarkDown2Html (blankTarget, hardbreak and emptyLine enabled) and hands
 * the result to sendData under a key built from session and widget ID. unregister does nothing.
 * getSettingsUI builds the editor for text, colours, style and design. getRendererOptions forwards
 * the visual settings to the client renderer "dashboard-widget-memo".
 */
package com.inet.dashboard.widgets.memo;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Displays a markdown memo.
 */
public class MemoWidget implements DashboardWidget
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "memo";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return WidgetsUtils.MSG.getMsg("memo.name");
    }

    @Override
    public @Nonnull String getDescription()
    {
        return WidgetsUtils.MSG.getMsg("memo.description");
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource("memo.svg");
    }

    @Override
    public @Nonnull String getCategory()
    {
        return WidgetsUtils.MSG.getMsg("category.system");
    }

    @Override
    public @Nonnull String getRenderer(@Nonnull Map<String, Object> widgetSettings)
    {
        return "dashboard-widget-memo";
    }
    
    @Override
    public void register(@Nonnull String sessionID, @Nonnull DashboardWidgetDefinition widget)
    {
        ClientWidgetKey key = new ClientWidgetKey(sessionID, widget.getID());
        // A missing "memotext" setting yields an empty string to convert; a non-String value makes
        // the cast throw ClassCastException.
        String markdown = (String)widget.getSettings().getOrDefault("memotext", "");
        // The text is captured when register runs, so later edits reach the client only through
        // another register call. The conversion itself runs in the supplier given to sendData.
        sendData(key, () -> {
            return new MarkDown2Html().blankTarget(true).hardbreak(true).emptyLine(true).convert(markdown);
        });
    }

    @Override
    public void unregister(@Nonnull String sessionID, @Nonnull DashboardWidgetDefinition widget)
    {
    }

    @Override
    public @Nonnull Map<String, Object> getRendererOptions(@Nonnull Map<String, Object> settings)
    {
        Map<String, Object> options = DashboardWidget.super.getRendererOptions(settings);
        // The default "memostyle.plain" matches the select default in getSettingsUI. The colour
        // and design entries are put as null when unset.
        options.put("memostyle", (String)settings.getOrDefault("memostyle", "memostyle.plain"));
        options.put("memocolor", settings.get("memocolor"));
        options.put("memobgcolor", settings.get("memobgcolor"));
        options.put("memodesign", settings.get("memodesign"));
        return options;
    }

    @Override
    public UIBuilder getSettingsUI()
    {
        UIBuilder ui = new UIBuilder(WidgetsUtils.MSG, "memo.");
        appendBaseSettings(ui);

        UIGroup group = ui.group("memogroup");
        group.chooser().color("memocolor", WidgetsUtils.MSG.getMsg("memo.memocolor"), null, null);
        group.chooser().color("memobgcolor", WidgetsUtils.MSG.getMsg("memo.memobgcolor"), null, null);
        // These option keys are the values getRendererOptions forwards under "memostyle" and
        // "memodesign".
        ui.defaultValue(group.select().optionsFromKeys("memostyle", Arrays.asList("memostyle.plain", "memostyle.bold", "memostyle.italic", "memostyle.italic.bold")), "memostyle.plain");
        ui.defaultValue(group.select().optionsFromKeys("memodesign", Arrays.asList("memodesignplain", "memodesignindexcard", "memodesignringbinder")), "memodesignplain");
        group.input().multiline("memotext", WidgetsUtils.MSG.getMsg("memo.memotext"), null, WidgetsUtils.MSG.getMsg("memo.placeholder"));
        return ui;
    }
}
