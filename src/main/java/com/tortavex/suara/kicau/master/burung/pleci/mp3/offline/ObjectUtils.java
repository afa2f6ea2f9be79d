package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return True if both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
