package b.c.b.a.h.e;

/** Stand-in for the consent SDK's consent information; b is the updater that runs the request. */
public class w1 {

    public a2 b = new a2();
}
