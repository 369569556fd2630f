package kd.fi.gl.business.service.reciprocal;

import java.util.Calendar;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Keeps the system status "maxdiffday": the largest gap in days between the booked date and the
 * business date of any current-account entry. Queries by business date use it to bound the booked
 * date as well.
 */
public class ReciprocalDateDiffService {

    private static final DBRoute GL = DBRoute.of("gl");

    private static final String NUMBER = "maxdiffday";

    private ReciprocalDateDiffService() {
    }

    /**
     * Raises the stored gap to maxDay when it is larger; creates the status row if there is none.
     */
    public static synchronized void store(int maxDay) {
        // Read first so that the update only ever raises the stored value.
        Integer stored = getMaxDiffDay();
        if (stored == null) {
            // The first store writes maxDay as given, even 0 or negative.
            String insert = "insert into t_gl_sysstatus(fid,fnumber,fvalue,fdesc) values(?,?,?,?)";
            DB.execute(GL, insert, new Object[] {DB.genLongId("t_gl_sysstatus"), NUMBER, String.valueOf(maxDay),
                    "the max of (fbookeddate-fbizdate)"});
        } else if (maxDay > stored) {
            DB.execute(GL, "update t_gl_sysstatus set fvalue = ? where fnumber = ?",
                    new Object[] {String.valueOf(maxDay), NUMBER});
        }
    }

    /**
     * The stored gap in days, or null when none is stored.
     */
    public static Integer getMaxDiffDay() {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fvalue from t_gl_sysstatus where fnumber = ?", NUMBER);
        return DB.query(GL, sql, rs -> {
            if (rs.next()) {
                String value = rs.getString("fvalue");
                // fvalue is text: blank counts as none, and non-numeric text throws
                // NumberFormatException.
                return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
            }
            return null;
        });
    }

    /**
     * The last booked date an entry with a business date up to bizEndDate can have: bizEndDate plus
     * the stored gap, but not after bookedDate. Without a stored gap it is bookedDate.
     */
    public static Date transferDate(Date bizEndDate, Date bookedDate) {
        Integer maxDay = getMaxDiffDay();
        // Without a business end date or a stored gap, bookedDate is returned as given, possibly
        // null.
        if (bizEndDate == null || maxDay == null) {
            return bookedDate;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(bizEndDate);
        // Example: a gap of 5 gives bizEndDate + 5 days, time of day kept. If bookedDate is
        // earlier, bookedDate is returned.
        cal.add(Calendar.DAY_OF_MONTH, maxDay);
        Date date = cal.getTime();
        return bookedDate != null && date.after(bookedDate) ? bookedDate : date;
    }
}
