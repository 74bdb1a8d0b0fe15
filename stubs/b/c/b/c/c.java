package b.c.b.c;

/** Stand-in for the consent SDK's request parameters (and their builder, a); nothing is read from them. */
public class c {

    public static class a {
    }

    public c(a builder, Object unused) {
    }
}
