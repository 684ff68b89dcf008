/*
 * Tests a Swing folder-picking window end to end by clicking its own buttons and menu on the event
 * thread and answering the dialogs they open. Before each test, open() shows a fresh window and
 * finds its fields, buttons and status label by their order in the component tree; close()
 * disposes every window afterwards. Dialogs are found by polling the open windows until a showing
 * window other than the main one holds a component of the wanted type. File tests build inputs
 * with adx() in a temporary folder, then check which files reach the output folder and under what
 * names.
 */
package dalnotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the window as a person would: through its own buttons, menu and dialogs. */
public class SelectWindowTest {
    /**
     * TemporaryFolder deletes its folders after each test, so every test starts from empty
     * directories.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SelectWindow window;
    private JTextField inFolder, outFolder, prefix;
    private JButton browseIn, browseOut, check;
    private JLabel status;

    @Before
    public void open() throws Exception {
        // invokeAndWait builds and shows the window on the event thread and returns only once it
        // exists, so the lookups below can see its components.
        SwingUtilities.invokeAndWait(() -> {
            window = new SelectWindow();
            window.setVisible(true);
        });
        // Components are picked by their position in a depth-first walk of the content pane; the
        // button text checks below catch a layout change that would reorder them.
        List<JTextField> fields = all(window.getContentPane(), JTextField.class);
        inFolder = fields.get(0);
        outFolder = fields.get(1);
        prefix = fields.get(2);
        List<JButton> buttons = all(window.getContentPane(), JButton.class);
        browseIn = buttons.get(0);
        browseOut = buttons.get(1);
        check = buttons.get(2);
        assertEquals("Browse", browseIn.getText());
        assertEquals("Browse", browseOut.getText());
        assertEquals("Begin checking files", check.getText());
        // If no label reads "Ready!" at startup, status stays null and any test that reads it
        // fails; if several do, the last one found is kept.
        for (JLabel label : all(window.getContentPane(), JLabel.class)) {
            if (label.getText().equals("Ready!")) status = label;
        }
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Every window is disposed, not just the main one, so a chooser or message left open
            // by a failed test cannot be taken for a dialog in the next test.
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    @Test
    public void startShowsEmptySelection() {
        assertEquals("PSU Music Finder", window.getTitle());
        assertEquals("Nothing selected!", inFolder.getText());
        assertEquals("Nothing selected!", outFolder.getText());
        assertEquals("Track_", prefix.getText());
        assertEquals("Ready!", status.getText());
    }

    @Test
    public void browseInputTakesApprovedFolderOnly() throws Exception {
        assertBrowse(browseIn, inFolder, outFolder);
    }

    @Test
    public void browseOutputTakesApprovedFolderOnly() throws Exception {
        assertBrowse(browseOut, outFolder, inFolder);
    }

    /** Cancel keeps the field, approve fills it, and the other field stays untouched. */
    private void assertBrowse(JButton browse, JTextField field, JTextField other) throws Exception {
        File dir = tmp.newFolder();
        // Cancelling while the folder is already set in the chooser shows that only approval, not
        // selection, changes the field.
        choose(browse, dir, false);
        assertEquals("Nothing selected!", field.getText());
        choose(browse, dir, true);
        assertEquals(dir.getAbsolutePath(), field.getText());
        assertEquals("Nothing selected!", other.getText());
    }

    @Test
    public void checkCopiesOnlyAdxFiles() throws Exception {
        File in = tmp.newFolder("in");
        File out = tmp.newFolder("out");
        // Two valid files that differ in size and header offset; with offset 0x120 the "(c" marker
        // sits at 0x11e and 0x11f.
        byte[] big = adx(3000, 0x120, 1);
        byte[] other = adx(700, 0x100, 2);
        write(new File(in, "a.bin"), big);
        write(new File(in, "b.bin"), other);
        byte[] noMagic = adx(1000, 0x120, 3);
        noMagic[0] = 0;
        write(new File(in, "nomagic.bin"), noMagic);
        byte[] noCopyright = adx(1000, 0x120, 4);
        // Byte 0x11f is the 'c' of the marker for offset 0x120, so this file keeps the lead byte
        // and offset but loses the marker.
        noCopyright[0x11f] = 0;
        write(new File(in, "nocopyright.bin"), noCopyright);
        // A 255-byte file with a valid header, its marker at 0x1e and 0x1f, is expected to be
        // skipped.
        write(new File(in, "small.bin"), adx(255, 0x20, 5));
        File sub = new File(in, "sub");
        sub.mkdir();
        // This file is valid, but the expected output below leaves it out, so files in subfolders
        // must not be picked up.
        write(new File(sub, "nested.bin"), adx(1000, 0x120, 6));
        choose(browseIn, in, true);
        choose(browseOut, out, true);
        SwingUtilities.invokeAndWait(() -> prefix.setText("Song_"));

        clickAndWaitDone();

        // Names and contents are compared as sets (ByteBuffer compares by content), so the test
        // does not fix which input gets number 1.
        Set<String> names = new HashSet<>(Arrays.asList(out.list()));
        assertEquals(new HashSet<>(Arrays.asList("Song_1.adx", "Song_2.adx")), names);
        Set<ByteBuffer> copies = new HashSet<>();
        for (String name : names) copies.add(ByteBuffer.wrap(Files.readAllBytes(new File(out, name).toPath())));
        assertEquals(new HashSet<>(Arrays.asList(ByteBuffer.wrap(big), ByteBuffer.wrap(other))), copies);
    }

    @Test
    public void checkWithoutOutputFolderCopiesNothing() throws Exception {
        File in = tmp.newFolder("in");
        write(new File(in, "a.bin"), adx(1000, 0x120, 1));
        choose(browseIn, in, true);

        clickAndWaitDone();

        // With the output still reading "Nothing selected!", the input folder must be unchanged
        // and nothing of that literal name may appear in the working directory.
        assertArrayEquals(new String[] {"a.bin"}, in.list());
        assertFalse(new File("Nothing selected!").exists());
    }

    @Test
    public void writeErrorIsReportedAndScanEnds() throws Exception {
        File in = tmp.newFolder("in");
        File out = tmp.newFolder("out");
        write(new File(in, "a.bin"), adx(1000, 0x120, 1));
        choose(browseIn, in, true);
        choose(browseOut, out, true);
        // Deleting the chosen output folder makes the copy fail.
        out.delete();

        // The click is queued with invokeLater so this thread stays free to find and answer the
        // dialog it opens.
        SwingUtilities.invokeLater(check::doClick);
        JOptionPane message = waitForDialog(JOptionPane.class);
        assertEquals("File read or write error. Unable to continue.", message.getMessage());
        // Setting the option pane's value closes its dialog, as pressing OK would.
        SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> status.getText().equals("Done!"));
        String input = new File(in, "a.bin").getCanonicalPath();
        // Walks this process's open file descriptors under the Linux /proc path and requires that
        // none still points at the input file after the failed copy.
        for (File fd : new File("/proc/self/fd").listFiles()) assertNotEquals(input, fd.getCanonicalPath());
    }

    @Test
    public void quitDisposesWindow() throws Exception {
        // The first menu is expected to be File, and its first item Quit.
        JMenuItem quit = window.getJMenuBar().getMenu(0).getItem(0);
        assertEquals("File", window.getJMenuBar().getMenu(0).getText());
        assertEquals("Quit", quit.getText());
        SwingUtilities.invokeAndWait(quit::doClick);
        assertFalse(window.isDisplayable());
    }

    /** Random bytes headed 0x80 0x00, a big-endian offset, and "(c" at offset - 2. */
    private static byte[] adx(int length, int offset, long seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        data[0] = (byte) 0x80;
        data[1] = 0;
        data[2] = (byte) (offset >> 8);
        data[3] = (byte) offset;
        data[offset - 2] = 0x28;
        data[offset - 1] = 0x63;
        return data;
    }

    private static void write(File file, byte[] data) throws Exception {
        Files.write(file.toPath(), data);
    }

    /** Clicks a Browse button, selects dir in its chooser, then approves or cancels. */
    private void choose(JButton browse, File dir, boolean approve) throws Exception {
        // Queued with invokeLater so this thread can go on to find and answer the chooser.
        SwingUtilities.invokeLater(browse::doClick);
        JFileChooser chooser = waitForDialog(JFileChooser.class);
        // The chooser must accept directories only.
        assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(dir);
            if (approve) {
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        });
        // After approve or cancel, the chooser must be closed and no other dialog showing.
        assertNoDialog();
    }

    private void clickAndWaitDone() throws Exception {
        SwingUtilities.invokeLater(check::doClick);
        // The scan may end after the click event returns, so the label is polled until it reads
        // "Done!".
        waitFor(() -> status.getText().equals("Done!"));
        assertNoDialog();
    }

    private void assertNoDialog() throws Exception {
        // An empty invokeAndWait lets events already queued run before the windows are checked.
        SwingUtilities.invokeAndWait(() -> { });
        for (Window w : Window.getWindows()) {
            if (w != window && w.isShowing()) fail("unexpected dialog");
        }
    }

    private static <T extends Component> T waitForDialog(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The main window is skipped so only dialogs are searched; the first match in
                // window order is returned.
                if (w.isShowing() && !(w instanceof SelectWindow)) found.addAll(all(w, type));
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // 200 polls 50 ms apart allow about ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Each parent is checked before its children, so the results follow the depth-first order the
     * callers rely on.
     */
    private static <T extends Component> List<T> all(Container parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }
}
