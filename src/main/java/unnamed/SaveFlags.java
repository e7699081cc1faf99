package unnamed;

/**
 * Flags kept with the saved records: hasSave marks a settings record that was written once,
 * saveExists a challenge saved at record 40 that "continue" may resume.
 */
public final class SaveFlags {
    /**
     * All static, so these flags are one set shared by every screen for the whole run.
     */
    public static boolean hasSave;
    public static boolean saveExists;
    public static boolean savedOption;
    public static int firstCount;
    public static int secondCount;
    public static int thirdCount;
    public static int fourthCount;
    public static int fifthCount;
    public static int sixthCount;
    public static int seventhCount;
    public static int eighthCount;
    public static int ninthCount;
}
