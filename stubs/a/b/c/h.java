package a.b.c;

/** Stand-in for the support library's activity base class: the screens use only what Activity has. */
public class h extends android.app.Activity {
}
