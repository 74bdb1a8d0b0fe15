/*
 * Orders Map.Entry objects by their values read as int. With descending true, the entry with the
 * larger value compares as greater, so an ascending sort puts it last; false negates the result.
 * Equal values give 0.
 */
package app.tables;

import java.util.Comparator;
import java.util.Map;

public final class EntryValueComparator implements Comparator {
    public final boolean descending;
    public EntryValueComparator(boolean isDescending) {
        descending = isDescending;
    }
    //compares entries by their integer values; the order is reversed when descending is false
    @Override
    public int compare(Object object1, Object object2) {
        // A non-entry argument, or a value that is not an Integer, throws ClassCastException; a
        // null value throws on unboxing.
        Map.Entry e1 = (Map.Entry) object1, e2 = (Map.Entry) object2;
        int order = 0;
        if(descending) {
            if((int)e1.getValue() > (int)e2.getValue()) {
                order = 1;
            }
            else if((int)e1.getValue() < (int)e2.getValue()) {
                order = -1;
            }
        }
        else {
            if((int)e1.getValue() < (int)e2.getValue()) {
                order = 1;
            }
            else if((int)e1.getValue() > (int)e2.getValue()) {
                order = -1;
            }
        }
        return order;
    }
}
