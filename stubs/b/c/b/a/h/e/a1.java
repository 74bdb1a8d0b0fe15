package b.c.b.a.h.e;

import android.content.Context;

/** Stand-in for the consent SDK's entry point: hands out the consent information of this device. */
public class a1 {

    public static a1 a(Context context) {
        return new a1();
    }

    public w1 b() {
        return new w1();
    }
}
