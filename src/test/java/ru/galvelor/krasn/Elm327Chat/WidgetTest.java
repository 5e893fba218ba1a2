package ru.galvelor.krasn.Elm327Chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.IOException;
import java.net.ServerSocket;

import elm327.Elm327Adapter;

/** A configured widget shows the value computed from a reply; removal deletes its settings. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private MainDriver driver;
    private ServerSocket adapter;

    @After
    public void tearDown() throws IOException {
        if (driver != null) driver.finish();
        if (adapter != null) adapter.close();
    }

    /**
     * Reads the text of a view inside the widget's inflated layout.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Sets the widget's name, formula and text size in its configuration and saves them. */
    private static WidgetConfigure configure(int id, String name, String formula, String size) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
        ((EditText) configure.findViewById(R.id.widget_name)).setText(name);
        ((EditText) configure.findViewById(R.id.widget_formula)).setText(formula);
        ((EditText) configure.findViewById(R.id.widget_text_size)).setText(size);
        configure.findViewById(R.id.widget_save).performClick();
        return configure;
    }

    /**
     * The value that the widget shows for the formula after the reply to 0105, as Main refreshes
     * it; an empty text size keeps the layout's.
     */
    private static String shown(Context context, View widget, int id, String formula) {
        configure(id, "Test", formula, "");
        // The reply's bytes by index are 41 at 0, 05 at 1, FF at 2 and 10 at 3, and formulas refer
        // to the bytes by these indexes.
        WidgetProvider.put("0105", "41 05 FF 10\r\r>");
        // Sends the forced update that Main sends, then runs the main looper so the provider has
        // redrawn before the text is read.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra("FORCE_WIDGET_UPDATE", WidgetProvider.FORCE_WIDGET_UPDATE));
        MainDriver.idle();
        return text(widget, R.id.valueParameter);
    }

    @Test
    public void signedByteBeforeUnsignedFlagPastTheReplyAndEmptyTextSize() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_txt);
        View widget = widgets.getViewFor(id);
        // S[2] reads FF as a signed byte, -1, and $[3] reads 10 as unsigned, 16, so the result is
        // 15.
        assertEquals("15", shown(context, widget, id, "0105;S[2]+$[3];0"));
        // Index 9 lies past the four-byte reply, so the widget shows text starting with
        // WidgetProvider.ERROR.
        assertTrue(shown(context, widget, id, "0105;F[9-0]").startsWith(WidgetProvider.ERROR));
    }

    @Test
    public void configuredWidgetShowsValueFromReplyAndRemovalDeletesSettings() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_txt);

        // Command 010C, with bytes 2 to 3 read as one number and divided by 4, and text size 20.
        WidgetConfigure configure = configure(id, "RPM", "010C;$[2-3]/4;0", "20");
        ShadowActivity shadow = shadowOf(configure);
        // Saving returns RESULT_OK with the widget id and closes the configuration activity.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.isFinishing());

        driver = MainDriver.start();
        // On a device every context reaches the one system AppWidgetManager; Robolectric gives
        // each ContextImpl its own, and Main's broadcasts reach the provider with Main's context.
        Context mainImpl = driver.main;
        while (mainImpl instanceof ContextWrapper) mainImpl = ((ContextWrapper) mainImpl).getBaseContext();
        ((ShadowContextImpl) Shadow.extract(mainImpl))
                .setSystemService(Context.APPWIDGET_SERVICE, AppWidgetManager.getInstance(context));
        driver.chooseTransport(1);
        adapter = Elm327Adapter.listen(0);
        driver.connectWiFi(adapter.getLocalPort());
        driver.send("010C");
        // The reply 41 0C 0C 80 gives bytes 2 to 3 as 0C80, which is 3200, and 3200 divided by 4
        // is 800.
        driver.waitForLine("41 0C 0C 80");
        View widget = widgets.getViewFor(id);
        MainDriver.waitUntil(() -> text(widget, R.id.valueParameter).equals("800"));
        assertEquals("RPM", text(widget, R.id.nameParameter));
        // A tap on the widget opens its configuration.
        widget.findViewById(R.id.layoutParam).performClick();
        // The tap's intent comes from the application's list of started activities and names
        // WidgetConfigure with the same widget id.
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetConfigure.class.getName(), tapped.getComponent().getClassName());
        assertEquals(id, tapped.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The deletion broadcast is addressed to WidgetProvider explicitly and carries the id
        // being removed.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        MainDriver.idle();
        // After deletion, loading the id no longer gives the saved RPM name and formula.
        assertArrayEquals(new String[] {"ELM327", "20", "", "No"},
                WidgetConfigure.loadWidgetPref(context, id));
    }
}
