package b.c.b.a.h.e;

import java.util.concurrent.Executor;

/** Stand-in for the consent SDK's updater: c is the executor the request runs on, here inline. */
public class a2 {

    public Executor c = Runnable::run;
}
