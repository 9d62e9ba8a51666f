/*
 * Thin wrappers over greenrobot's default EventBus. postStatus wraps the string in a TextValue, so
 * it reaches subscribers to TextValue events.
 */
package de.ov.epaper.toast;

import de.ov.epaper.models.TextValue;

public class EventBusHelper {

    public static void register(Object obj) {
        de.greenrobot.event.EventBus.getDefault().register(obj);
    }

    public static void postStatus(String status) {
        TextValue sValue = new TextValue();
        sValue.value = status;
        de.greenrobot.event.EventBus.getDefault().post(sValue);
    }

    public static void unregister(Object obj) {
        de.greenrobot.event.EventBus.getDefault().unregister(obj);
    }
}
