/**
 * Holds the current level in one static field, which SaveData reads and writes.
 */
public final class Stage {

    public static int level;

}
