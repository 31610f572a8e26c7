/*
 * Checks that a session survives an exit by running the MIDlet twice in child JVMs that share one
 * user.home, and so one file-backed RMS folder. The JUnit test starts the stub server in this JVM,
 * runs main in a child with exit, writes an avatar for alice into the stub's data, then runs a
 * child with restart. Each child prints a line starting with user as its result, which run picks
 * out of the child's output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * Exit shows the goodbye dialog and quits; the stores kept in RMS bring the user's session
 * back at the next start, with the own stored avatar. Each start is its own JVM sharing one RMS
 * folder.
 */
public class ExitTest
{
    /** One run of the program: "exit" logs in and exits, "restart" waits for the session. */
    public static void main(String[] args) throws Exception
    {
        try
        {
            runOnce(args[0]);
        }
        finally
        {
            // exit(0) ends the child JVM, with the MicroEmulator threads still running, even when
            // runOnce throws, so run's read loop finishes.
            System.exit(0);
        }
    }

    static void runOnce(String mode) throws Exception
    {
        Emulator.startMidlet();
        if (mode.equals("exit"))
        {
            Emulator.login("alice", "wonderland");
            Emulator.waitForRoster();
            // The right soft key on the roster starts the exit; the 3 s sleep lets it run before
            // main calls System.exit.
            Emulator.key(Screen.RIGHT_SOFT_KEY);
            Thread.sleep(3000);
        } else
        {
            Emulator.waitForRoster();
            Emulator.waitFor("the own stored avatar", new Emulator.Condition()
            {
                boolean holds()
                {
                    // Holds once the self info has an avatar other than the default image.
                    return AppState.getSelfInfo().avatar != null && AppState.getSelfInfo().avatar != AppState.defaultAvatarImage;
                }
            });
        }
        System.out.println("user " + AppState.getSession().user + " state " + AppState.getState());
    }

    static String run(String mode, File home) throws Exception
    {
        // Children get the stub's proxy port on the command line; -Drms=file makes startMidlet
        // keep RMS under the given user.home.
        Process p = new ProcessBuilder("java", "-Duser.home=" + home, "-Drms=file", "-Djava.awt.headless=true",
            "-Ddomain=example", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + Emulator.httpPort,
            "-cp", System.getProperty("java.class.path"), "unnamed.ExitTest", mode).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        String last = null;
        // Keeps the last user line only; if the child printed none, null is returned and the
        // assertion fails.
        while ((line = out.readLine()) != null)
            if (line.startsWith("user "))
                last = line;
        p.waitFor();
        return last;
    }

    @Test
    public void theStoredSessionComesBackAfterExit() throws Exception
    {
        Emulator.startStub();
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        assertEquals("user alice state 5", run("exit", home));
        // The avatar is written only between the two runs, after the exit run ends.
        new File(Emulator.data, "avatars").mkdirs();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(Emulator.data, "avatars/alice"));
        assertEquals("user alice state 5", run("restart", home));
    }
}
