/*
 * A Swing main window that looks up a book from the text typed into the field and then downloads
 * it as one PDF file. A search, started by the Search button or the Enter key, runs Book.lookup on
 * a background thread that checkLink keeps to one at a time, and stores the result in b. The
 * Download button is enabled only after a lookup found a book. It starts a DownloadThread, which
 * asks for a target file, runs BookDownloader with the shared listener, and writes progress into
 * the log area and the progress bar. setVisible also runs the login, and the download needs that
 * login object.
 */
package de.telledor.springerLoad.GUI;

import de.telledor.springerLoad.lib.Book;
import de.telledor.springerLoad.lib.BookDownloadListener;
import de.telledor.springerLoad.lib.BookDownloader;
import de.telledor.springerLoad.lib.BookLookupListener;
import de.telledor.springerLoad.lib.Chapter;
import de.telledor.springerLoad.lib.PdfMergeExeption;
import de.telledor.springerLoad.lib.SpringerlinkLogin;
import de.telledor.springerLoad.lib.Tools;
import de.telledor.springerLoad.lib.http.HttpIOException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This class is the download tool's main GUI
 */
public class SpringerDownloader extends javax.swing.JFrame {

    /**
     * Created in the constructor and attached to each BookDownloader made by DownloadThread, so
     * chapter states reach the log and the progress bar.
     */
    BookDownloadListener bookDownloadListstener;
    /**
     * Passed to Book.lookup; each action string it reports becomes one log line.
     */
    private final BookLookupListener bookListener;
    /**
     * Used to put the text field's normal foreground and background colors back.
     */
    UIDefaults uiDefaults = UIManager.getDefaults();
    /**
     * The prompt text as set by initComponents; the focus handler compares the field with it so
     * that only the prompt is cleared, never text the user typed.
     */
    String txUrlStartup;
    /**
     * Latest lookup result, written by the lookup thread and read when Download is pressed; null
     * when the last lookup found nothing.
     */
    private Book b;
    /**
     * Set in setVisible; DownloadThread reads and stores the last download folder through it, so a
     * download needs setVisible to have run first, as main does.
     */
    SpringerlinkLogin login;
    private JButton btDownload;
    private JButton btLogin;
    private JButton btSearch;
    private JLabel jLabel1;
    private JScrollPane jScrollPanetaLog;
    private JProgressBar pbDownloadProcess;
    private JTextArea taLog;
    private JTextField txUrl;
    /**
     * True only after a lookup in the current pass found a book; it decides whether the Download
     * button is enabled, also when a download ends.
     */
    private boolean linkOk;

    /**
     * Set system look and feel
     */
    public static void setSystemLookAndFeel() {
        // Any failure is ignored, and the default look and feel stays in use.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }
    }

    /**
     * Non-null while a lookup thread is running; checkLink starts a new thread only when it is
     * null, and volatile makes the worker's reset to null visible to later calls.
     */
    volatile Thread lookupThread;

    public SpringerDownloader() {
        setSystemLookAndFeel();


        initComponents();
        // Must come after initComponents, which sets the prompt text that is copied here.
        txUrlStartup = txUrl.getText();
        btDownload.requestFocus();
        // Centers the frame on the screen; this uses the size that pack() set in initComponents.
        setLocationRelativeTo(null);
        ImageIcon imageIcon = new ImageIcon(getClass().getResource("/de/telledor/springerLoad/GUI/icon2.PNG"));
        setIconImage(imageIcon.getImage());

        bookDownloadListstener = new BookDownloadListener() {
            @Override
            public void downloadChanged(BookDownloader bookDownloader, Chapter chapter, BookDownloader.DownloadState state) {
                // DOWNLOADING prints the chapter title without a line break, and FINISHED or FAIL
                // ends that same line; any other state prints nothing.
                switch (state) {
                    case DOWNLOADING:
                        print(chapter.getTitle() + "...");
                        break;
                    case FINISHED:
                        SpringerDownloader.this.println(" OK!!");
                        // The bar keeps JProgressBar's default range of 0 to 100, so
                        // getDownloadProcess's value is shown against that range.
                        SpringerDownloader.this.pbDownloadProcess.setValue(bookDownloader.getDownloadProcess());
                        break;
                    case FAIL:
                        SpringerDownloader.this.println(" Kein Zugriff!!");
                        break;
                }
            }
        };

        bookListener = new BookLookupListener() {
            public void bookUpdate(String action) {
                println(action);
            }
        };
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        txUrl = new JTextField();
        btDownload = new JButton();
        jScrollPanetaLog = new JScrollPane();
        taLog = new JTextArea();
        pbDownloadProcess = new JProgressBar();
        btLogin = new JButton();
        btSearch = new JButton();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("SpringerlinkDownloader by M. Muster");

        jLabel1.setBackground(new Color(239, 92, 15));
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/de/telledor/springerLoad/GUI/banner.PNG"))); // NOI18N
        jLabel1.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jLabel1.setOpaque(true);
        jLabel1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jLabel1MouseClicked(evt);
            }
        });

        // The prompt is drawn in the disabled-text color; the focus handler switches to the normal
        // foreground.
        txUrl.setForeground(UIManager.getDefaults().getColor("Button.disabledForeground"));
        txUrl.setText("Buch-URL, ISBN-Nummer oder Buchtitel hier eingeben");
        txUrl.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txUrlActionPerformed(evt);
            }
        });
        txUrl.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                txUrlFocusGained(evt);
            }
        });
        txUrl.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                txUrlKeyReleased(evt);
            }
        });

        btDownload.setText("Download");
        // Stays disabled until a lookup finds a book.
        btDownload.setEnabled(false);
        btDownload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btDownloadActionPerformed(evt);
            }
        });

        taLog.setColumns(20);
        taLog.setFont(new Font("Monospaced", Font.PLAIN, 10)); // NOI18N
        taLog.setRows(5);
        jScrollPanetaLog.setViewportView(taLog);

        btLogin.setIcon(new ImageIcon(getClass().getResource("/de/telledor/springerLoad/GUI/config.png"))); // NOI18N
        btLogin.setToolTipText("EInstellungen");
        btLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btLoginActionPerformed(evt);
            }
        });

        btSearch.setText("Suchen");
        btSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btSearchActionPerformed(evt);
            }
        });

        // Horizontally there is a row with the stretching text field and three buttons, then the
        // progress bar, the banner and the log. Vertically the order is banner, input row,
        // progress bar, log, and only the log grows with extra height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(txUrl, GroupLayout.DEFAULT_SIZE, 302, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btSearch)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btDownload)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btLogin)
                                .addContainerGap())
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(pbDownloadProcess, GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE)
                                .addContainerGap())
                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 535, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPanetaLog, GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(txUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btLogin, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btDownload)
                                        .addComponent(btSearch))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(pbDownloadProcess, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPanetaLog, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
                                .addContainerGap())
        );

        pack();
    }

    private void btDownloadActionPerformed(ActionEvent evt) {
        // Each click starts a new thread with the book found last; that thread disables the button
        // until it ends.
        DownloadThread downloadThread = new DownloadThread(b);
        downloadThread.start();
    }

    private void txUrlKeyReleased(KeyEvent evt) {
        // Enter starts the lookup here, because the field's ActionListener does nothing.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            checkLink();
        }
    }

    private void txUrlFocusGained(FocusEvent evt) {
        // The normal color is set on every focus gain, but the text is cleared only while it still
        // equals the prompt.
        txUrl.setForeground(uiDefaults.getColor("TextField.foreground"));

        if (txUrlStartup.equals(txUrl.getText())) {
            txUrl.setText("");
        }
    }

    private void jLabel1MouseClicked(MouseEvent evt) {
        // Modal, so this call blocks the event thread until the About dialog closes.
        new About(this, true).setVisible(true);
    }

    private void btLoginActionPerformed(ActionEvent evt) {
        // Modal settings dialog; the call returns after the dialog closes.
        Config loginDialog = new Config(this, true);
        loginDialog.setVisible(true);
    }

    private void btSearchActionPerformed(ActionEvent evt) {
        checkLink();
    }

    private void txUrlActionPerformed(ActionEvent evt) {
    }

    public void println(String s) {
        // Appends a CRLF line end and moves the caret to the end, so the scroll pane follows the
        // newest line.
        taLog.append(s + "\r\n");
        taLog.setCaretPosition(taLog.getText().length());
    }

    public void print(String s) {
        taLog.append(s);
        taLog.setCaretPosition(taLog.getText().length());
    }

    /**
     * main
     *
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        new SpringerDownloader().setVisible(true);
    }

    /**
     * synchronized together with the null check lets at most one lookup thread start; calls made
     * while one runs start nothing, and the loop condition picks up changed text instead.
     */
    private synchronized void checkLink() {
        if (lookupThread == null) {
            lookupThread = new Thread() {
                String url;

                @Override
                public void run() {
                    // Repeats the lookup while the field changed during a pass. For example, "abc"
                    // is typed and searched, then edited to "abcd" before the lookup returns; the
                    // condition sees "abc" != "abcd" and runs a second pass.
                    do {
                        url = txUrl.getText();
                        // Each pass first resets the state: no valid link, default background, a
                        // busy progress bar, an empty log, and Download and Search disabled.
                        linkOk = false;
                        txUrl.setBackground(uiDefaults.getColor("TextField.background"));
                        pbDownloadProcess.setIndeterminate(true);
                        taLog.setText("");
                        btDownload.setEnabled(linkOk);
                        btSearch.setEnabled(false);

                        // look for book
                        try {
                            b = Book.lookup(txUrl.getText(), bookListener);
                        } catch (HttpIOException ex) {
                            // On a connection error a dialog is shown, and lookupThread is cleared
                            // and Search re-enabled so a later search can start; no further pass
                            // runs.
                            Logger.getLogger(SpringerDownloader.class.getName()).log(Level.SEVERE, null, ex);
                            Dialogs.connectionError(SpringerDownloader.this);
                            pbDownloadProcess.setIndeterminate(false);
                            lookupThread = null;
                            btSearch.setEnabled(true);
                            return;
                        } catch (RuntimeException ex) {
                            // Any other runtime error is written to the log area and ends the
                            // thread the same way.
                            Logger.getLogger(SpringerDownloader.class.getName()).log(Level.SEVERE, null, ex);
                            println("Fehler bei der Suche: " + ex);
                            pbDownloadProcess.setIndeterminate(false);
                            lookupThread = null;
                            btSearch.setEnabled(true);
                            return;
                        }

                        // output
                        if (b != null) {
                            // Example output: "Buch gefunden: Title (12 Kapitel)" for a book with
                            // 12 chapters.
                            println("Buch gefunden: " + b.getTitle() + " (" + b.getChapters().size() + " Kapitel)");
                            linkOk = true;
                            txUrl.setBackground(Color.GREEN);
                            btDownload.setEnabled(linkOk);
                        }
                        pbDownloadProcess.setIndeterminate(false);
                    } while (!url.equals(txUrl.getText()));
                    // Cleared only after the loop ends, so a checkLink call during the last pass
                    // is dropped; the loop condition covers that case, and the check after
                    // clearing covers a change made between the loop condition and the clearing.
                    lookupThread = null;
                    btSearch.setEnabled(true);
                    if (!url.equals(txUrl.getText())) {
                        checkLink();
                    }
                }
            };
            lookupThread.start();
        }
    }

    /**
     * show frame and request login if possible
     *
     * @param visible whether the frame is shown
     */
    @Override
    public void setVisible(boolean visible) {
        // The frame is shown first, then the login runs on the calling thread; this happens on
        // each call, setVisible(false) included.
        super.setVisible(visible);
        try {
            // look for login
            login = SpringerlinkLogin.getInstance();
            // login keeps the instance even when doLogin fails; a connection error only logs and
            // shows a dialog.
            login.doLogin();
        } catch (HttpIOException ex) {
            Logger.getLogger(SpringerDownloader.class
                    .getName()).log(Level.SEVERE, null, ex);
            Dialogs.connectionError(this);
        }
    }

    /**
     * downloads the given book
     */
    class DownloadThread extends Thread {

        /**
         * The book captured at click time, so a lookup that replaces the outer b during the
         * download does not change what is downloaded.
         */
        Book b;

        public DownloadThread(Book b) {
            this.b = b;
        }

        @Override
        public void run() {
            // Inputs are disabled for the whole download, so no new lookup and no second download
            // can start meanwhile.
            txUrl.setEnabled(false);
            btDownload.setEnabled(false);
            btSearch.setEnabled(false);

            // Filechooser
            JFileChooser chooser = new JFileChooser(login.getLastDownloadPath());
            // Opens in the folder stored from the last download and allows only .pdf files to be
            // chosen.
            chooser.setMultiSelectionEnabled(false);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new FileNameExtensionFilter("PDF-Files", "pdf"));
            // The proposed file name is the book title passed through Tools.validFilename.
            chooser.setSelectedFile(new File(Tools.validFilename(b.getTitle() + ".pdf")));
            int retCode = chooser.showSaveDialog(SpringerDownloader.this);

            // A cancel or an error in the dialog skips straight to re-enabling the controls.
            if (retCode == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
                File file;

                // manage filetypes
                if (!chooser.getSelectedFile().getPath().endsWith(".pdf") && !chooser.getSelectedFile().getPath().endsWith(".PDF")) {
                    file = new File(chooser.getSelectedFile().getPath() + ".pdf");
                } else {
                    file = chooser.getSelectedFile();
                }
                try {
                    // Stores the chosen folder for the next dialog; a failure to store it is only
                    // logged and does not stop the download.
                    login.setLastDownloadPath(file.getAbsoluteFile().getParent());
                } catch (IOException ex) {
                    Logger.getLogger(SpringerDownloader.class.getName()).log(Level.SEVERE, null, ex);
                }

                // run download
                BookDownloader bookDownloader = new BookDownloader(file);
                // Attaching the listener lets every chapter's state reach the log and the progress
                // bar during download.
                bookDownloader.attachListener(bookDownloadListstener);

                // Download errors are logged and reported; the completion message and the file
                // opening below run only after a successful download.
                boolean downloaded = false;
                try {
                    // Blocks this thread until all chapters are handled; any of the three caught
                    // exceptions leaves downloaded false.
                    bookDownloader.download(b);
                    downloaded = true;
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(SpringerDownloader.class.getName()).log(Level.SEVERE, null, ex);
                } catch (PdfMergeExeption ex) {
                    Logger.getLogger(SpringerDownloader.class.getName()).log(Level.SEVERE, null, ex);
                } catch (HttpIOException ex) {
                    Logger.getLogger(SpringerDownloader.class.getName()).log(Level.SEVERE, null, ex);
                }

                if (!downloaded) {
                    SpringerDownloader.this.println("Download fehlgeschlagen !!");
                } else {
                    SpringerDownloader.this.println("Download abgeschlossen !!");

                    // open file
                    try {
                        // On Windows, rundll32 with url.dll's FileProtocolHandler opens the file
                        // with its associated program; waitFor blocks this thread until that
                        // command exits.
                        Process p = Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + file.getAbsolutePath());
                        p.waitFor();
                    } catch (IOException ex) {
                        Logger.getLogger(SpringerDownloader.class
                                .getName()).log(Level.SEVERE, null, ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(SpringerDownloader.class
                                .getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            txUrl.setEnabled(true);
            // Download is re-enabled from linkOk, so it stays off if a lookup run during the
            // download found nothing.
            btDownload.setEnabled(linkOk);
            btSearch.setEnabled(true);
        }
    }
}
