package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * "Likes" given by the current user to what another user made (a voucher template, an exchange
 * adjustment or transfer scheme, …): one like per liker, owner and object.
 */
public class GLFabulousOperation {

    private static final String ENTITY = "gl_fabulous";
    private static final String OWNER = "owner";
    private static final String OBJECT_KEY = "objectkey";
    private static final String LIKER = "liker";
    private static final String CREATE_TIME = "createtime";

    private GLFabulousOperation() {
    }

    /**
     * True while the current user has not yet liked the object of this owner.
     */
    public static boolean isCanThumbUp(long ownerId, String objectKey) {
        // Owner 0 can never be liked.
        if (ownerId == 0L) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(OWNER, "=", ownerId));
        filters.add(new QFilter(LIKER, "=", RequestContext.get().getCurrUserId()));
        // With no object key, any like of this owner by the current user counts, whatever its
        // object.
        if (objectKey != null) {
            filters.add(new QFilter(OBJECT_KEY, "=", objectKey));
        }
        // True when no such like row exists.
        return !QueryServiceHelper.exists(ENTITY, filters.toArray(new QFilter[0]));
    }

    /**
     * True while the object still shows the "like" (not yet liked) image for the current user.
     */
    public static boolean isThumbUp(long ownerId, String objectKey) {
        // Same check as isCanThumbUp: true means not yet liked.
        return isCanThumbUp(ownerId, objectKey);
    }

    /**
     * Adds a row on every call, stamped with the current user and time; isCanThumbUp is where an
     * earlier like is looked for.
     */
    public static void createFabulous(long ownerId, String objectKey) {
        DynamicObject fabulous = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        fabulous.set(OWNER, ownerId);
        fabulous.set(OBJECT_KEY, objectKey);
        fabulous.set(LIKER, RequestContext.get().getCurrUserId());
        fabulous.set(CREATE_TIME, new Date());
        SaveServiceHelper.save(new DynamicObject[] {fabulous});
    }

    /**
     * Number of likes the owner received.
     *
     * @param objectKey only likes of this object; null for all objects
     * @param todayOnly only likes given today
     * @param distinctLiker count each liker once
     */
    public static int getFabulousOne(long ownerId, String objectKey, boolean todayOnly, boolean distinctLiker) {
        // A null object key counts likes of all objects of the owner.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(OWNER, "=", ownerId));
        if (objectKey != null) {
            filters.add(new QFilter(OBJECT_KEY, "=", objectKey));
        }
        if (todayOnly) {
            // Midnight today in the default time zone, e.g. a call at 15:20 counts likes from
            // 00:00:00.000.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            filters.add(new QFilter(CREATE_TIME, ">=", calendar.getTime()));
        }
        // Only the liker and the object are read, the pair that distinct counting uses.
        List<DynamicObject> likes = QueryServiceHelper.query(ENTITY, LIKER + ", " + OBJECT_KEY,
                filters.toArray(new QFilter[0]));
        if (!distinctLiker) {
            return likes.size();
        }
        // Distinct by liker and object: A liking X twice, A liking Y and B liking X gives 3, or 4
        // without distinct.
        return (int) likes.stream().map(x -> x.getLong(LIKER) + "#" + x.getString(OBJECT_KEY)).distinct().count();
    }
}
