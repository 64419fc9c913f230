/*
 * Point-of-sale ids for the seller reminders that PDVDataActivity.showAlert checks. No ids are
 * given, so every list is empty.
 */
package obrato.zenda3.masterfoods.util;

import java.util.ArrayList;

/**
 * Holds no state, and each getter builds its list when called, so any instance answers the same as
 * any other.
 */
public class HardCoded {

    /**
     * Returns a new empty ArrayList on every call, so a contains check against it is false for any
     * id, and an id a caller adds is gone by the next call.
     */
    public ArrayList<Integer> getOpcion1() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion2() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion3() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion4() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion5() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion6() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion7() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion8() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion9() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion10() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion11() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion12() {
        return new ArrayList<>();
    }

    public ArrayList<Integer> getOpcion13() {
        return new ArrayList<>();
    }

    /**
     * Same shape as the thirteen getters above it: a fresh empty list on each call.
     */
    public ArrayList<Integer> getOpcion14() {
        return new ArrayList<>();
    }
}
