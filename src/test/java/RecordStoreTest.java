/*
 * Writes three values to a fresh record store named "test", reopens it, checks that they come back
 * in reverse order, then deletes the store; toMainMenu runs first so that the emulator and its
 * in-memory record stores are up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The options and continue records are read back last written first (see GameScreen.loadState). */
public class RecordStoreTest {
    @Test
    public void recordStoreReadsBackLastWrittenFirst() throws Exception {
        Phone.toMainMenu();
        GameUtil.beginWrite(7);
        GameUtil.write(GameUtil.encodeInt(-300));
        GameUtil.write(GameUtil.encodeInts(new int[] {1, 2}));
        GameUtil.write(GameUtil.encodeBoolean(true));
        GameUtil.commit("test");
        GameUtil.close();
        assertTrue(GameUtil.exists("test"));
        // The store was begun with 7, so opening it with any other size must fail.
        assertFalse("wrong size", GameUtil.open("test", 8));
        assertTrue(GameUtil.open("test", 7));
        // The reads run against the write order: boolean, then the two ints, then the single int.
        assertTrue(GameUtil.readBoolean());
        assertArrayEquals(new int[] {1, 2}, GameUtil.readInts(2));
        assertEquals(-300, GameUtil.readInt(1));
        GameUtil.close();
        GameUtil.delete("test");
        assertFalse(GameUtil.exists("test"));
    }
}
