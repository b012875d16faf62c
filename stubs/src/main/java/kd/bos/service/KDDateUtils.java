// Stand-in for the host platform: date arithmetic.
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

public class KDDateUtils {

    public static Date addYears(Date date, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }
}
