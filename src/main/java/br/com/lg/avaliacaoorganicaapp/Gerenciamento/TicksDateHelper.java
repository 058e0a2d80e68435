/*
 * Converts tick counts to dates and turns a formatted date into a short relative label.
 * ticksToString produces the "dd/MM/yyyy HH:mm" text that formatarTempoRelativo parses back.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TicksDateHelper {
    public static Date ticksToDate (long ticksDataUTC)
    {
        // Subtracting the offset gives ticks since 1970-01-01, and 10000 ticks make one
        // millisecond; for example, the offset plus 25000 gives 2 ms, because long division
        // truncates.
        long millisDesde01_01_1970 = (ticksDataUTC - 621355968000000000L) / (10000);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // creates calendar
        calendar.setTimeInMillis(millisDesde01_01_1970); // sets calendar time

        return calendar.getTime();
    }

    public static String ticksToString(long ticksDataUTC)
    {
        long millisDesde01_01_1970 = (ticksDataUTC - 621355968000000000L) / (10000);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // creates calendar
        calendar.setTimeInMillis(millisDesde01_01_1970); // sets calendar time

        // This formatter uses the device's default time zone, not the UTC calendar above, so the
        // text shows local time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        return sdf.format(calendar.getTime());
    }

    public static String formatarTempoRelativo(String dataFormatada) {

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Date dataPost =  formatter.parse(dataFormatada);
            Date dataAtual =  Calendar.getInstance().getTime();

            Calendar calPost = Calendar.getInstance();
            Calendar calAgora = Calendar.getInstance();
            calPost.setTime(dataPost);
            calAgora.setTime(dataAtual);
            // Counts whole hours, truncated; a future date gives a negative count and falls
            // through to "Hoje ".
            long horas = (calAgora.getTimeInMillis() - calPost.getTimeInMillis()) / DateUtils.HOUR_IN_MILLIS;
            if (horas > 24) {
                // For example, 50 hours give 2 days and "2d ", 30 hours give 1 day and "Hoje ",
                // and 31 days or more return the input unchanged.
                long dias = horas / 24;
                if (dias > 30) {
                    return dataFormatada;
                } else if (dias <= 1) {
                    return "Hoje ";
                } else {
                    return dias + "d ";
                }
            } else {
                return "Hoje ";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dataFormatada;
    }

}
