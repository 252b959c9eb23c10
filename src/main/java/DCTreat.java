/**
 * The shell's shared state: the feature switches (read from the descriptor at start), the
 * account and the avatar, the request flags and the account sprites.
 */
public final class DCTreat {
    /**
     * Engine's constructor sets these from descriptor properties. Only the exact text "true"
     * switches one on.
     */
    public static boolean onlineMode;
    public static boolean messagingEnabled;
    public static boolean linkEnabled;
    public static boolean trackBonus;

    public static LevelSource account = new LevelSource();
    public static LevelTrack player;

    /**
     * 1 while the program runs without an account of its own (guest), 0 otherwise.
     */
    public static int accountMode;
    public static String pendingName;
    public static int resumeAction;
    public static int menuVisits;
    public static boolean connectionBusy;
    /**
     * Milliseconds between the last two rounds of Engine's loop.
     */
    public static int tick;

    public static boolean cancelled;
    public static boolean errorFlag;
    public static int errorState;

    public static Sprite levelIconOn;
    public static Sprite levelIconOff;
    public static Sprite barEmpty;
    public static Sprite barFull;
    public static int barLength;

    /**
     * 0 not validated, 1 validation asked for, 2 code sent, 3 validated.
     */
    public static int getAccountState() {
        return account.accountState;
    }

    public static String getUserId() {
        // Never null, so the id can go straight into a Hashtable of request parameters.
        return account.userId == null ? "" : account.userId;
    }
}
