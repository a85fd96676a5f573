/*
 * Builds a demo copy of the game's jar with extra manifest properties, starts the game from it,
 * and checks which menu rows the cursor can reach, that locked or unavailable picks show notices,
 * and that Buy passes the demo address to the phone. reachableRows samples the row id under the
 * cursor while stepping DOWN; its TreeSet keeps the ids sorted and unique, so the string
 * comparisons do not depend on where the cursor starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/** The demo: its locked items stay locked, More games informs, Buy hands the demo URL to the phone. */
public class DemoTest {
    private static final String JAR = "target/demo.jar";

    /** The game's jar, its manifest carrying the demo (URL kept) and upsell (URL cleared) properties. */
    private static void writeDemoJar() throws Exception {
        // Reads target/football.jar, which must already be built, and edits its main manifest
        // attributes in memory before they are written to the copy.
        try (JarFile jar = new JarFile("target/football.jar")) {
            Manifest manifest = jar.getManifest();
            Attributes properties = manifest.getMainAttributes();
            properties.putValue("ms-demoMode", "2");
            properties.putValue("ms-demoUrl", "http://localhost/buy");
            properties.putValue("ms-upSell", "1");
            properties.putValue("ms-upSellUrl", "http://localhost/more");
            try (JarOutputStream copy = new JarOutputStream(new FileOutputStream(JAR), manifest)) {
                byte[] buffer = new byte[8192];
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    // META-INF entries are skipped because the JarOutputStream constructor already
                    // writes the given manifest, and copying the old one would add a duplicate
                    // entry.
                    if (!entry.getName().startsWith("META-INF/")) {
                        copy.putNextEntry(new JarEntry(entry.getName()));
                        InputStream in = jar.getInputStream(entry);
                        // read returns -1 at the end of an entry, which ends the loop.
                        for (int n; (n = in.read(buffer)) > 0;) {
                            copy.write(buffer, 0, n);
                        }
                    }
                }
            }
        }
    }

    /** The row ids the cursor reaches, going down the menu twice round. */
    private static Set<Integer> reachableRows() throws Throwable {
        Set<Integer> rows = new TreeSet<Integer>();
        // altOffsetY holds the menu's row count, and twice that many DOWN presses let the cursor
        // wrap around, so every reachable row is sampled whatever the starting row.
        for (int i = 2 * Phone.getInt("GameScreen", "altOffsetY"); i > 0; i--) {
            // winType is the cursor's row index, and cubeTypes maps it to the row's id.
            rows.add(Phone.getInt("GameScreen", "cubeTypes", Phone.getInt("GameScreen", "winType")));
            Phone.press(Phone.DOWN);
        }
        return rows;
    }

    @Test
    public void lockedItemsStayLockedAndBuyOpensTheDemoUrl() throws Throwable {
        writeDemoJar();
        Phone.start(JAR);
        Phone.waitForState(0, 30000);
        // FIRE takes the game from its first screen through states 2, 1 and 4 to the main menu
        // (5).
        for (int next : new int[] {2, 1, 4, 5}) {
            Phone.press(Phone.FIRE);
            Phone.waitForState(next, 5000);
        }
        // Buy, Play, More games, Practice, Records, Options, Help, Exit; the European cup is locked.
        assertEquals("[0, 1, 6, 7, 8, 10, 55, 108]", reachableRows().toString());

        Phone.select(1);
        Phone.waitForState(6, 3000);
        // Friendly, Competitions, Challenges; quick match, scenarios and create-a-team are locked.
        assertEquals("[3, 4, 85]", reachableRows().toString());
        Phone.select(3);
        assertEquals("the friendly shows the demo notice", 77, Phone.waitForState(77, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 3000);

        Phone.select(6);
        Phone.waitForState(14, 3000);
        // Match length and Reset are locked.
        assertEquals("[14, 15, 53, 54, 84]", reachableRows().toString());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 3000);

        Phone.select(8);
        assertEquals("More games without a URL informs", 25, Phone.waitForState(25, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 3000);

        // System.out is captured because the phone's request to open the address is printed there;
        // finally restores it even when the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.select(0);
            // State 65 means the game has left after Buy; the printed text must then contain the
            // demo address set in writeDemoJar.
            assertEquals("Buy leaves the game", 65, Phone.waitForState(65, 3000));
        } finally {
            System.setOut(out);
        }
        assertTrue("the phone is asked to open the demo URL", printed.toString().contains("http://localhost/buy"));
    }
}
