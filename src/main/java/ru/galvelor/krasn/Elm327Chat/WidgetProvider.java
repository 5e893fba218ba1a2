package ru.galvelor.krasn.Elm327Chat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {
    public static final String FORCE_WIDGET_UPDATE = "ru.galvelor.krasn.Elm327Chat.FORCE_WIDGET_UPDATE";
    public static final String digits = "0123456789ABCDEF";
    public static final String nullValue = "-----";
    /**
     * This is static because the system creates a new provider instance for each broadcast. Stored
     * replies last as long as the process.
     */
    private static HashMap<String, String> querys = new HashMap<>();
    public final static String ERROR = "ERROR ";
    public static String[] yesNo = new String[] {"", ""};

    public static void put (String key, String data) {
        int i = 0;
        // A reply that begins with its own command echo loses that echo and the CR, LF and spaces
        // after it. A reply no longer than the key is stored unchanged.
        if (data.length() > key.length()) {
            if (data.substring(0, key.length()).equals(key)) {
                data = data.substring(key.length());
                while(	i < data.length() &&
                        (	data.charAt(i) == '\r' ||
                                data.charAt(i) == '\n' ||
                                data.charAt(i) == ' '
                        )) i++;
                if (i > 0) data = data.substring(i);
            }
        }
        querys.put(key, data);
    }

    public static void clear() {
        querys.clear();
    }
    Calculator calc = new Calculator();

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d("kkk", "onUpdate");
        yesNo[0] = context.getString(R.string.param_yes);
        yesNo[1] = context.getString(R.string.param_no);
        for (int appWidgetId : appWidgetIds) {
            // Empty strings make updateAppWidget load every value from the stored preferences.
            updateAppWidget(context, appWidgetManager, appWidgetId, "", "","","");
        }
    }

    public static void forceUpdate(Context context) {
        Log.d("kkk", "forceUpdate");
        yesNo[0] = context.getString(R.string.param_yes);
        yesNo[1] = context.getString(R.string.param_no);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, "", "","","");
        }
    }

    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d("kkk", "onReceive");
        // The update trigger is read from an extra named FORCE_WIDGET_UPDATE, not from the intent
        // action.
        String action = intent.getStringExtra("FORCE_WIDGET_UPDATE");
        if(FORCE_WIDGET_UPDATE.equals(action)) {
            Log.d("kkk", FORCE_WIDGET_UPDATE);
            updateWidget(context);
        }

        if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            handleResize(context, intent);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId,
                                String prefName, String prefFormula, String prefTxtSize, String prefCan) {
        Log.d("kkk", "updateAppWidget appWidgetId=" + appWidgetId + " prefName=" + prefName + " prefFormula=" + prefFormula + " prefCan=" + prefCan);
        // An empty argument means the stored preference is used: index 0 is the name, 1 the text
        // size, 3 the "Yes" flag.
        if (prefName.isEmpty()) prefName = WidgetConfigure.loadWidgetPref(context, appWidgetId)[0];
        if (prefTxtSize.isEmpty()) prefTxtSize = WidgetConfigure.loadWidgetPref(context, appWidgetId)[1];
        if (prefCan.isEmpty()) prefCan = WidgetConfigure.loadWidgetPref(context, appWidgetId)[3];

        Intent intent = new Intent(context, WidgetConfigure.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are ignored when intents are matched. With the shared request code 0, a
        // per-widget action is what keeps each widget's PendingIntent and its widget id separate.
        intent.setAction("dummy_unique_action_identifyer" + appWidgetId);
        int targetOS = 0;
        try {
            targetOS = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {

        }
        // FLAG_IMMUTABLE is added only when targeting above Q and running on S or later. If the
        // package lookup fails, targetOS stays 0 and the flag is left out.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                targetOS > Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_txt);
        widgetView.setOnClickPendingIntent(R.id.layoutParam, pIntent);
        widgetView.setTextViewText(R.id.nameParameter, prefName);
        // The placeholder stays until drawWidget writes a computed value.
        widgetView.setTextViewText(R.id.valueParameter, nullValue);
        // The text size preference must parse as a float; an empty one leaves the layout's size.
        if (VersionUtils.isAfter16() && !prefTxtSize.isEmpty())
            widgetView.setTextViewTextSize(R.id.valueParameter, TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(prefTxtSize));
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    private void updateWidget (Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        drawWidget(context, appWidgetManager, appWidgetIds);
    }

    /* Функция строки HEX байтов в одну строку  без Nnn
     * 1 входной параметр: строка HEX байтов
     * возвращаемое значение: строка HEX байтов без Nnn и концов строк
     Пример:
     38 51 38 51 31 38 34 0D 0A 31 30 30 38 20 4E 31 30 20 41 30 31 0D 0A 09 09 09 41 30 31 0D 0A 31 30 30 38 20 42 32 36 0D 0A 09 09 09 32 36 0D 0A 0D 0A 3E
     превращается в
     38 51 38 51 31 38 34 20 31 30 30 38 20 20 41 30 31 20 31 30 30 38 20 20 41 30 31 20 31 30 30 38 20 20 42 32 36 20 20 32 36 */
    public static String toLineMF (String buffer) {
        int j = 0;
        byte[] b = buffer.getBytes();
        int l = b.length;
        for(int i = 0; i < b.length; i++) {
            if (b[i] == 0x0D || b[i] == 0x0A) {
                // A CR or LF becomes one space unless the byte before it is already a space, in
                // which case it is skipped. A CR or LF right after it is skipped as well, so
                // "\r\n" collapses to a single separator.
                if ( i > 0 ? b[i-1] != 0x20 : false) {
                    b[i] = 0x20;
                } else i++;
                if (i < l) if (b[i] == 0x0D || b[i] == 0x0A) i++;
                }
            // One character followed by ':' is a frame label such as "0:". Jumping three bytes
            // drops the label, the colon and the byte after it.
            if (i+1 < l  &&  b[i+1] == 0x3A) i += 3;
            // Compaction happens in place. j never passes i, so bytes only move toward the start,
            // and everything past j is cut off at return.
            if ( i < l ) { if (j < i) b[j] = b[i]; }
            j++;
        }
        return new String(b, 0, j);
    }

    private void drawWidget (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            String[] widgetPref = WidgetConfigure.loadWidgetPref(context, appWidgetId);
            // The formula preference has the form "name;expression[;accuracy]". The name selects
            // the stored reply, and fewer than two fields skips the widget.
            String[] splitFormula = widgetPref[2].split(";");
            if (splitFormula.length < 2) continue;
            String widgetName = splitFormula[0];
            String widgetExp = splitFormula[1];
            int accuracy = 0;
            if (splitFormula.length == 3) accuracy = Integer.valueOf(splitFormula[2]);
            if (widgetName.isEmpty() || widgetExp.isEmpty() || !querys.containsKey(widgetName)) continue;
            String widgetData = querys.get(widgetName);
            // With the "Yes" preference the reply is flattened by toLineMF. When it holds ':'
            // labels, the first three hex characters after space removal are dropped too.
            // Otherwise only spaces are removed.
            widgetData = widgetPref[3].equals("Yes") ?
                    widgetData.contains(":") ?
                            toLineMF(widgetData).replace(" ", "").substring(3):
                            toLineMF(widgetData).replace(" ", "") :
                    widgetData.replace(" ", "");
            widgetData = hexSubstring(widgetData);
            if (widgetData.isEmpty()) continue;
            // An expression containing 'F' is treated as a bit test and is not calculated.
            if (widgetExp.contains("F")) widgetData = getFlag(widgetData, widgetExp);
            else {
                String varString = varToValue(widgetData, widgetExp);
                // If substitution failed or found no variables, the expression text itself is
                // shown.
                if (!varString.contains(ERROR) && !varString.equals(widgetExp)) {
                    try {
                        BigDecimal result = calc.calculateExpression(varString, accuracy);
                        // accuracy sets both the calculator scale and the shown decimals, so 2
                        // gives "%.2f" and 3.14159 becomes "3.14". The default locale is used, so
                        // the separator may be a comma.
                        String scale = "%." + accuracy + "f";
                        widgetData = String.format(scale, result.doubleValue());
                    } catch (NumberFormatException | IllegalStateException e) {
                        widgetData = e.toString();
                    }
                } else widgetData = varString;
            }
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_txt);
            widgetView.setTextViewText(R.id.valueParameter, widgetData);
            if (VersionUtils.isAfter16() && !widgetPref[1].isEmpty())
                widgetView.setTextViewTextSize(R.id.valueParameter, TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(widgetPref[1]));
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
    }

    private void handleResize(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle newOptions = getOptions(intent);
        int appWidgetId = intent.getIntExtra("widgetId", 0);
        if (!newOptions.isEmpty())
            onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    public Bundle getOptions(Intent intent) {
        Bundle mAppWidgetOptions = new Bundle();
        int mAppWidgetId = intent.getIntExtra("widgetId",0);
        int columns = intent.getIntExtra("widgetspanx",0);
        int rows = intent.getIntExtra("widgetspany",0);
        if (VersionUtils.isAfter16()) {
            // Options are filled only when id, columns and rows are all positive; otherwise the
            // bundle stays empty and handleResize does nothing. Two columns by three rows give a
            // minimum width of 148 and a minimum height of 222.
            if (mAppWidgetId > 0 && columns > 0 && rows > 0) {
                mAppWidgetOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, rows * 74);
                mAppWidgetOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, columns * 74);
            }
        }
        return mAppWidgetOptions;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        if (VersionUtils.isAfter16()) {
            int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            Log.d("height", Integer.toString(height));
            Log.d("width", Integer.toString(width));
        }
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            WidgetConfigure.deleteTitlePref(context, appWidgetId);
        }
    }

    /* Функция создания строки расчета на основе формулы  с учетом значений параметров
     * 2 входных параметра: рабочая строка расчета, формула
     * возвращаемое значение: строка расчета
     * функция работает только со строкой данных без Nnn и начала новой строки
     * $[n] - беззнаковое значение байта, S[n] - знаковое; [a-b] - диапазон байтов, при a > b - в обратном порядке */
    private String varToValue (String values, String expression) {
        if (expression.contains("S") || expression.contains("$"))
            if (expression.contains("[") && expression.contains("]")) {
                int varIndex;
                String var, varValue;
                boolean signed = false;
                // Every '$' variable is substituted before any 'S' variable, and signed follows
                // whichever marker was found.
                varIndex = expression.indexOf('$');
                if (varIndex < 0) {
                    varIndex = expression.indexOf('S');
                    signed = true;
                }
                if (varIndex < 0) return expression;
                while (varIndex >= 0) {
                    // A variable runs up to the first ']' after its marker. Each substitution
                    // removes one bracket pair.
                    var = (expression.substring(varIndex, expression.indexOf(']', varIndex) + 1));
                    varValue = var.substring(var.indexOf('[') + 1, var.indexOf(']'));
                    long bytesVal;
                    try {
                        if (varValue.contains("-")) {
                            BigDecimal dist = calc.calculateExpression(varValue, 0);
                            // For [a-b] the calculator yields a-b. With a < b the bytes are read
                            // in order from a. With a >= b they are read from b and reversed, so
                            // byte a is the most significant. For data "1234", $[0-1] gives 0x1234
                            // = 4660 and $[1-0] gives 0x3412 = 13330.
                            if (dist.intValue() < 0) bytesVal = bytesToLong(
                                    values,Integer.valueOf(varValue.substring(0, varValue.indexOf('-'))),
                                    0 - dist.intValue() + 1,signed);
                            else bytesVal = reverseBytesToLong(
                                    values,Integer.valueOf(varValue.substring(varValue.indexOf('-') + 1)),
                                    dist.intValue() + 1,signed);
                        } else bytesVal = bytesToLong(values, Integer.valueOf(varValue), 1, signed);
                    } catch (NumberFormatException | IndexOutOfBoundsException | IllegalStateException e) {
                         // drawWidget looks for the "ERROR " prefix and shows this text instead of
                         // calculating.
                         return ERROR + e.toString();
                    }
                    // replace swaps every identical occurrence, so a repeated variable is read
                    // only once.
                    expression = expression.replace(var, String.valueOf(bytesVal));
                    varIndex = expression.indexOf('$');
                    if (varIndex < 0) {
                        varIndex = expression.indexOf('S');
                        signed = true;
                    } else signed = false;
                }
            } else return expression;
        else return expression;
    return expression;
    }

    /* Функция проверки бита по маске.
     * 2 входных параметра: строка данных без Nnn и начала новой строки, формула вида F[байт-бит]
     * возвращаемое значение: "да", если бит установлен, иначе "нет"
     * функция работает только со строкой данных без Nnn и начала новой строки */
    private String getFlag(String values, String expression) {
        int fIndex = expression.indexOf("F");
        if (!expression.contains("[")) return nullValue;
        if (!expression.contains("]")) return nullValue;
        String bit = expression.substring(fIndex, expression.indexOf(']') + 1);
        String fbits = bit.substring(bit.indexOf('[') + 1, bit.indexOf(']'));
        String[] fbs = fbits.split("-");
        if (fbs.length < 2) return nullValue;
        // F[2-7] tests bit 7 of byte 2, read unsigned. The yesNo labels stay empty strings until
        // onUpdate or forceUpdate fills them.
        try {
            int fl = bytesToInt(values, Integer.valueOf(fbs[0]), 1, false);
            if ((fl & (1 << Integer.valueOf(fbs[1]))) != 0) return yesNo[0]; else return yesNo[1];
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // A byte past the end of the reply, or an index that is no number: drawWidget shows
            // the error text, as it does for varToValue.
            return ERROR + e.toString();
        }
    }

    /* Convert bytes portion (HEX string) to integer.
     * 4 input parameters: string to convert, index of first byte, amount of bytes to convert, is result signed
     * returned value: converted bytes as integer
     * throw IndexOutOfBounds exception*/
    public int bytesToInt(String bytes, int index, int count, boolean sign) throws IndexOutOfBoundsException {
        // Up to four bytes fit in an int. A longer count overflows silently.
        if (checkOffset(bytes, index, count)) {
            bytes = bytes.toUpperCase(Locale.ENGLISH);
            int retval = 0;
            for (int i = index * 2; i < index * 2 + count * 2; i++)
                if (sign && i == index * 2 && digits.indexOf(bytes.charAt(i)) > 7)
                    retval = digits.indexOf(bytes.charAt(i)) - 16;
                else retval = retval * 16 + digits.indexOf(bytes.charAt(i));
            return retval;
        } else throw new IndexOutOfBoundsException();
    }

    /* Convert bytes portion (HEX string) to long.
     * 4 input parameters: string to convert, index of first byte, amount of bytes to convert, is result signed
     * returned value: converted bytes as long
     * throw IndexOutOfBounds exception*/
    public long bytesToLong(String bytes, int index, int count, boolean sign) throws IndexOutOfBoundsException {
        // Up to eight bytes fit. An unsigned eight-byte value with the top bit set comes out
        // negative.
        if (checkOffset(bytes, index, count)) {
            bytes = bytes.toUpperCase(Locale.ENGLISH);
            long retval = 0;
            for (int i = index * 2; i < index * 2 + count * 2; i++)
                if (sign && i == index * 2 && digits.indexOf(bytes.charAt(i)) > 7)
                    retval = digits.indexOf(bytes.charAt(i)) - 16;
                else retval = retval * 16 + digits.indexOf(bytes.charAt(i));
            return retval;
        } else throw new IndexOutOfBoundsException();
    }

    /* Convert reverse (VW way) bytes portion (HEX string) to long.
     * 4 input parameters: string to convert, index of first byte, amount of bytes to convert, is result signed
     * returned value: converted bytes as long
     * throw IndexOutOfBounds exception*/
    public long reverseBytesToLong(String bytes, int index, int count, boolean sign) throws IndexOutOfBoundsException {
        if (checkOffset(bytes, index, count)) {
            String revBytes = "";
            bytes = bytes.substring(index * 2, index * 2 + count * 2).toUpperCase(Locale.ENGLISH);
            for (int i = 0; i < bytes.length(); i += 2) revBytes = bytes.substring(i, i + 2) + revBytes;
            long retval = 0;
            for (int i = 0; i < revBytes.length(); i++)
                if (sign && i == 0 && digits.indexOf(revBytes.charAt(i)) > 7)
                    retval = digits.indexOf(revBytes.charAt(i)) - 16;
                else retval = retval * 16 + digits.indexOf(revBytes.charAt(i));
            return retval;
        } else throw new IndexOutOfBoundsException();
    }

    /* Check of value to convert is correct.
     * 3 input parameters: string to convert, index of first byte, amount of bytes to convert
     * returned value: true if value to convert is correct, otherwise false */
    public boolean checkOffset(String bytes, int index, int count) {
        // index and count are in bytes, two hex characters each. An 8-character string holds 4
        // bytes, so index 2 with count 2 passes (8 <= 8) and count 3 fails.
        return (index + count) * 2 <= bytes.length();
    }

    /* Convert array of bytes (HEX string) to HEX-like substring (the result contains leading string of valid HEX data)
    * 1 input parameter: actually array of bytes
    * returned value: substring which contains string of valid HEX data */
    public String hexSubstring (String bytes) {
        int idx = 0;
        while (idx < bytes.length())
            if (digits.indexOf(bytes.charAt(idx)) == -1) return bytes.substring(0, idx); else idx++;
        return bytes;
    }
}
