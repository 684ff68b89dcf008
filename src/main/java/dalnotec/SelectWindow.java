/*
 * Swing window that scans the top level of a chosen input directory for files whose leading bytes
 * match a fixed header pattern, and copies each match into a chosen output directory under
 * numbered names built from a user-edited prefix. The Browse handlers store the chosen paths as
 * the text of read-only fields, and the scan handler reads those fields back as its only record of
 * the selection. The whole scan runs inside one button handler on the event thread, updating a
 * progress bar and a status label between files. main builds and shows the window on the event
 * thread.
 */
package dalnotec;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class SelectWindow extends JFrame {
    public SelectWindow() {
        initComponents();
    }
    /**
     * Creates every widget, wires each button and menu item to its handler method, and stacks the
     * widgets in a single stretchable column with GroupLayout from the org.jdesktop.layout
     * library; pack then sizes the frame to the preferred sizes.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        btnSelectInput = new JButton();
        txtInFolder = new JTextField();
        jLabel2 = new JLabel();
        btnSelectOutput = new JButton();
        txtOutFolder = new JTextField();
        jLabel3 = new JLabel();
        txtPrefix = new JTextField();
        lblStatus = new JLabel();
        pgbStatusBar = new JProgressBar();
        btnCheckFiles = new JButton();
        jMenuBar1 = new JMenuBar();
        mnuFile = new JMenu();
        mnuFileQuit = new JMenuItem();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("PSU Music Finder");

        jLabel1.setText("Select directory to search inside:");

        btnSelectInput.setText("Browse");
        btnSelectInput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectInputActionPerformed(evt);
            }
        });

        txtInFolder.setEditable(false);
        // This literal doubles as the "no directory chosen" marker: btnCheckFilesActionPerformed
        // compares against the exact same text, so both places must change together.
        txtInFolder.setText("Nothing selected!");

        jLabel2.setText("Select directory to output files:");

        btnSelectOutput.setText("Browse");
        btnSelectOutput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectOutputActionPerformed(evt);
            }
        });

        txtOutFolder.setEditable(false);
        txtOutFolder.setText("Nothing selected!");

        jLabel3.setText("Output file prefix (Example: Track_ will output Track_1.adx,  etc)");

        txtPrefix.setText("Track_");

        lblStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblStatus.setText("Ready!");

        btnCheckFiles.setText("Begin checking files");
        btnCheckFiles.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCheckFilesActionPerformed(evt);
            }
        });

        mnuFile.setText("File");

        mnuFileQuit.setText("Quit");
        mnuFileQuit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuFileQuitActionPerformed(evt);
            }
        });
        mnuFile.add(mnuFileQuit);

        jMenuBar1.add(mnuFile);

        setJMenuBar(jMenuBar1);

        // Horizontally every widget shares one leading column with a preferred width of 380 (305
        // for the path fields, with their Browse button beside them), growing with the frame;
        // vertically they stack in the order label, path row, label, path row, label, prefix,
        // button, status, progress bar.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(jLabel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(txtInFolder, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnSelectInput))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(txtOutFolder, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnSelectOutput))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, txtPrefix, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, btnCheckFiles)
                    .add(lblStatus, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(pgbStatusBar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnSelectInput)
                    .add(txtInFolder, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnSelectOutput)
                    .add(txtOutFolder, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel3)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtPrefix, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnCheckFiles)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lblStatus)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pgbStatusBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }
    /**
     * Runs the scan and copy on the event thread, so the window cannot process other events until
     * the loop ends. Matches are numbered from trackno = 1, which rises only when a file is
     * copied, so skipped files leave no gaps in the output names.
     */
    private void btnCheckFilesActionPerformed(ActionEvent evt) {
        int trackno = 1;
        FileInputStream fread = null;
        FileOutputStream fout = null;
        try {
        // Both folders must have been picked; otherwise nothing runs, and only the "Done!" status
        // is set.
        if ((!txtInFolder.getText().equals("Nothing selected!")) && (!txtOutFolder.getText().equals("Nothing selected!"))) {
        File indir = new File(txtInFolder.getText());
        File outdir = new File(txtOutFolder.getText());
        // listFiles returns null when the path is not a readable directory; reading length on that
        // null throws, and the catch below reports it as a read error.
        File[] infiles = indir.listFiles();
        pgbStatusBar.setMaximum(infiles.length);
        for(int file=0; file < infiles.length; file++) {
            // The bar counts from 0, so the label reads "Scanning file 0 of N" for the first file,
            // and the bar never reaches its maximum N inside the loop.
            pgbStatusBar.setValue(file);
            lblStatus.setText("Scanning file " + file + " of " + infiles.length + ".");
            // Because this handler blocks the event thread, ordinary repaint requests would wait
            // until it returns; painting directly is what makes the progress updates visible
            // during the scan.
            paint(getGraphics());
            // Directories and files of 255 bytes or fewer are skipped without being opened.
            if ((infiles[file].isFile()) && (infiles[file].length() > 255)) {
                //Check for CRI ADX
                fread = new FileInputStream(infiles[file]);
                int t1 = 0;
                int t2 = 0;
                t1 = fread.read();
                t2 = fread.read();
                // The first two bytes must be 0x80 and 0x00; the next two bytes are then combined
                // big-endian into an offset.
                if ((t1 == 0x80) && (t2 == 0)) {
                    t1 = fread.read();
                    t2 = fread.read();
                    t1 <<= 8;
                    t1 += t2;
                    // Four bytes have been read so far, so skipping offset - 6 leaves the stream
                    // at offset - 2, and the next two reads take the bytes just before that
                    // offset. Example: bytes 0x01 0x20 give 288, the skip is 282, and the bytes at
                    // positions 286 and 287 must equal 0x28 and 0x63.
                    t1 = t1 - 6;
                    fread.skip(t1);
                    t1 = fread.read();
                    t2 = fread.read();
                    if ((t1 == 0x28) && (t2 == 0x63)) {
                        //ADX file found! Copy the file!
                        fread.close();
                        long templen = infiles[file].length();
                        fread = new FileInputStream(infiles[file]);
                        // Output name is the output folder, a separator, the prefix text as typed,
                        // the track number and ".adx", for example <out>/Track_3.adx; an existing
                        // file of that name is overwritten.
                        fout = new FileOutputStream(new File(outdir.getAbsolutePath() + File.separatorChar + txtPrefix.getText() + trackno + ".adx"));
                        byte[] buf = new byte[1024];
                        // Copies whole 1024-byte blocks while more than 1024 bytes remain, then
                        // one final block of exactly the remaining size. Example: 2500 bytes gives
                        // two full blocks and a last one of 452; a file of exactly 1024 bytes
                        // skips the loop and is written as one final 1024-byte block.
                        while (templen > 1024) {
                            fread.read(buf);
                            fout.write(buf);
                            templen = templen - 1024;
                        }
                        buf = new byte[(int) templen];
                        fread.read(buf);
                        fout.write(buf);
                        fout.close();
                        trackno++;
                    }
                }
                // fread refers to either the header stream or, after a match, the reopened copy
                // stream, so this one close covers both paths.
                fread.close();
            }
        }
        }
        } catch (Exception e) {
            // Any error ends the whole scan at that file; its open streams are closed, files
            // copied so far remain, and the status below still reads Done!.
            try {
                if (fout != null) {
                    fout.close();
                }
                if (fread != null) {
                    fread.close();
                }
            } catch (Exception ce) {
            }
            JOptionPane.showMessageDialog(this,"File read or write error. Unable to continue.");
        }
        lblStatus.setText("Done!");
    }
    /**
     * Lets the user pick a folder and shows its absolute path in the read-only output field. Any
     * dialog result other than cancel, including an error result, is treated as a selection; any
     * exception becomes a generic message dialog.
     */
    private void btnSelectOutputActionPerformed(ActionEvent evt) {
        JFileChooser fsel = new JFileChooser();
        try {
            fsel.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fsel.showOpenDialog(this) != JFileChooser.CANCEL_OPTION) {
                txtOutFolder.setText(fsel.getSelectedFile().getAbsolutePath());
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,"An error just occured, it probably means this program won't work for you.");
        }
    }
    /**
     * Same folder picker as for the output, but it fills the input field that the scan lists.
     */
    private void btnSelectInputActionPerformed(ActionEvent evt) {
        JFileChooser fsel = new JFileChooser();
        try {
            fsel.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fsel.showOpenDialog(this) != JFileChooser.CANCEL_OPTION) {
                txtInFolder.setText(fsel.getSelectedFile().getAbsolutePath());
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,"An error just occured, it probably means this program won't work for you.");
        }
    }
    /**
     * dispose releases the frame directly instead of going through the window-closing path, so the
     * EXIT_ON_CLOSE operation set in initComponents is not what runs here.
     */
    private void mnuFileQuitActionPerformed(ActionEvent evt) {
        this.dispose();
    }
    /**
     * invokeLater makes the frame get built and shown on the Swing event thread rather than the
     * main thread.
     */
    public static void main(String args[]) {
        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new SelectWindow().setVisible(true);
            }
        });
    }
    /**
     * Widget fields are assigned once in initComponents; the three text fields also hold the input
     * path, the output path and the filename prefix that the scan reads at click time.
     */
    private JButton btnCheckFiles;
    private JButton btnSelectInput;
    private JButton btnSelectOutput;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JMenuBar jMenuBar1;
    private JLabel lblStatus;
    private JMenu mnuFile;
    private JMenuItem mnuFileQuit;
    private JProgressBar pgbStatusBar;
    private JTextField txtInFolder;
    private JTextField txtOutFolder;
    private JTextField txtPrefix;
}
