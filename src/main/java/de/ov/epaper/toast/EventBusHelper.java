package de.ov.epaper.toast;

import de.ov.epaper.models.TextValue;

public class EventBusHelper {

    public static void register(Object obj) {
        de.a.a.c.a().a(obj);
    }

    public static void postStatus(String status) {
        TextValue sValue = new TextValue();
        sValue.value = status;
        de.a.a.c.a().c(sValue);
    }

    public static void unregister(Object obj) {
        de.a.a.c.a().b(obj);
    }
}
