import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A first run saves, changes and loads the game and saves the preferences; a second run in a new
 * JVM with the same RecordStore folder loads the save, deletes it and reads the preferences.
 *
 * save/scripts.bin, with no save: load (nothing), newGamePending into var 98, var 100 = 11, flag 300, a
 * trigger, runtime string "FIRST" (id in var 101), save, then var 100 = 22, flag 300 off, a second
 * trigger and string, load, flag 5 and var 17 = 7 saved as preferences, var 110 = 1. With a save:
 * load, delete, exists into var 112, var 113 = 1.
 */
public class SaveTest {
    @Test
    public void saveLoadDeleteAndPreferencesAcrossARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // The file record store lives under user.home. A new temp folder starts with no save and
        // is handed to the second run.
        System.setProperty("user.home", home.getPath());
        Phone.start("save", "--rms", "file");
        Phone.waitFor("the first run", () -> Phone.var(110) == 1);
        assertEquals("a load with no save keeps newGamePending", -1, Phone.var(98));
        assertEquals(11, Phone.var(100));
        assertTrue(Phone.flag(300));
        assertEquals(2, ((short[][]) Phone.get("cellData"))[0].length);
        // After the load only one runtime string is left, and its id still resolves to FIRST.
        assertEquals(1, Phone.get("extraStringCount"));
        assertEquals("FIRST", new String((char[]) Phone.call("getStringChars", Phone.var(101))));

        // Runs this class's main in a new JVM with the same user.home and classpath, merging its
        // error output into the stream read below.
        Process restart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home.getPath(),
                "-Dsun.reflect.inflationThreshold=2147483647", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "SaveTest").redirectErrorStream(true).start();
        String seen = "";
        BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()));
        // Only the last line starting with "restored " counts; other output is skipped.
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("restored ")) {
                seen = line;
            }
        }
        // If the second run timed out, no such line appears and the assert below sees an empty
        // string.
        restart.waitFor();
        // var 100, flag 300, save exists after delete, pref flag 5, pref var 17
        assertEquals("restored 11 true 0 true 7", seen);
    }

    /** The second run. */
    public static void main(String[] args) throws Exception {
        Phone.start("save", "--rms", "file");
        Phone.waitFor("the second run", () -> Phone.var(113) == 1);
        System.out.println("restored " + Phone.var(100) + " " + Phone.flag(300) + " " + Phone.var(112) + " "
                + Phone.flag(5) + " " + Phone.var(17));
        // Ends the JVM right after printing the result line.
        System.exit(0);
    }
}
