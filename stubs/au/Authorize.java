package au;

/**
 * Stand-in for the vendor's licence check, which cannot be had. It always refuses: b() answers 10,
 * above the 9 that GameEngine.isAuthorized accepts, so the program ends after loading. a() answers
 * 0 (no closing link offered) and a(n) a link on this machine.
 */
public final class Authorize {

    private Authorize() {
    }

    public static int a() {
        return 0;
    }

    public static int b() {
        return 10;
    }

    public static String a(int n) {
        return "http://localhost/" + n;
    }
}
