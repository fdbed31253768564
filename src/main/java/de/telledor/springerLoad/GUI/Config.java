/*
 * Edits the login, proxy and merge settings held by the SpringerlinkLogin singleton and shows the
 * result of the last login. The constructor builds the form, then copies every stored value into
 * its fields and fills the two status labels from the singleton. Save pushes every field back
 * through the setters, logs in again, reports a connection failure in a message box and refreshes
 * the status labels in both outcomes. Close only disposes the dialog, so edits that were never
 * saved do not reach the singleton.
 */
package de.telledor.springerLoad.GUI;

import de.telledor.springerLoad.lib.SpringerlinkLogin;
import de.telledor.springerLoad.lib.http.HttpIOException;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Settings and login dialog, opened by the gear button
 */
public class Config extends javax.swing.JDialog {

    /**
     * Shared settings object from SpringerlinkLogin.getInstance(); the same instance is read when
     * the form opens and written on Save, so changes here are seen by every other user of the
     * singleton.
     */
    private SpringerlinkLogin login;
    private JButton btClose;
    private JButton btSave;
    private JCheckBox cbMergeAfterDownload;
    private JCheckBox cbUseProxy;
    private JCheckBox cbUseSpringerLogin;
    private JLabel lbLoggedinUser;
    /**
     * Filled only by showLoginState with the user name that the last login produced.
     */
    private JLabel lbLoggedinUserValue;
    private JLabel lbPassword;
    private JLabel lbProxyHost;
    private JLabel lbProxyPass;
    private JLabel lbProxyPort;
    private JLabel lbProxyUser;
    private JLabel lbRecognized;
    /**
     * Filled only by showLoginState with the recognition text that the last login produced.
     */
    private JLabel lbRecognizedValue;
    private JLabel lbUsername;
    private JPasswordField pwPassword;
    private JPasswordField pwProxyPass;
    private JSpinner spProxyPort;
    private JTextField txProxyHost;
    private JTextField txProxyUser;
    private JTextField txUsername;

    public Config(Frame parent, boolean modal) {
        super(parent, modal);
        // Has to come first: it creates every field that the lines below fill, and any earlier
        // access would hit a null field.
        initComponents();

        // load the saved settings
        login = SpringerlinkLogin.getInstance();
        // Each stored setting is mirrored into its matching control, so the form opens showing the
        // current values rather than the defaults from initComponents.
        cbUseSpringerLogin.setSelected(login.isUseSpringerLogin());
        txUsername.setText(login.getUsername());
        pwPassword.setText(login.getPassword());
        cbUseProxy.setSelected(login.isUseProxy());
        txProxyHost.setText(login.getProxyHost());
        // Replaces the spinner's starting value of 8080 set in initComponents with the stored
        // port.
        spProxyPort.setValue(login.getProxyPort());
        txProxyUser.setText(login.getProxyUser());
        pwProxyPass.setText(login.getProxyPass());
        cbMergeAfterDownload.setSelected(login.isMergeAfterDownload());
        // Shows the outcome of whatever login happened before; opening the dialog does not log in
        // again.
        showLoginState();
        // Comes after pack in initComponents, so the centring uses the final dialog size.
        setLocationRelativeTo(parent);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        cbUseSpringerLogin = new JCheckBox();
        lbUsername = new JLabel();
        txUsername = new JTextField();
        lbPassword = new JLabel();
        pwPassword = new JPasswordField();
        cbUseProxy = new JCheckBox();
        lbProxyHost = new JLabel();
        txProxyHost = new JTextField();
        lbProxyPort = new JLabel();
        spProxyPort = new JSpinner();
        lbProxyUser = new JLabel();
        txProxyUser = new JTextField();
        lbProxyPass = new JLabel();
        pwProxyPass = new JPasswordField();
        cbMergeAfterDownload = new JCheckBox();
        lbLoggedinUser = new JLabel();
        lbLoggedinUserValue = new JLabel();
        lbRecognized = new JLabel();
        lbRecognizedValue = new JLabel();
        btSave = new JButton();
        btClose = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Einstellungen");

        cbUseSpringerLogin.setText("Springerlink-Login verwenden");

        lbUsername.setText("Benutzername:");

        lbPassword.setText("Passwort:");

        cbUseProxy.setText("Proxy verwenden");

        lbProxyHost.setText("Proxy-Host:");

        lbProxyPort.setText("Proxy-Port:");

        // The spinner starts at 8080 and holds whole numbers from 0 to 65535 in steps of one;
        // because all four values are ints, getValue yields an Integer, which the cast in
        // btSaveActionPerformed depends on.
        spProxyPort.setModel(new SpinnerNumberModel(8080, 0, 65535, 1));
        // The "#" pattern shows the port without grouping separators, so 8080 appears as 8080 and
        // not as 8,080.
        spProxyPort.setEditor(new JSpinner.NumberEditor(spProxyPort, "#"));

        lbProxyUser.setText("Proxy-Benutzer:");

        lbProxyPass.setText("Proxy-Passwort:");

        cbMergeAfterDownload.setText("Kapitel nach dem Download zu einer PDF zusammenfügen");

        lbLoggedinUser.setText("Eingeloggt als:");

        lbRecognized.setText("Erkannt als:");

        btSave.setText("Speichern");
        btSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btSaveActionPerformed(evt);
            }
        });

        btClose.setText("Schließen");
        btClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btCloseActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The checkboxes and the button row span the full width; each label sits in a first column
        // and its input in a second one. Text and password fields start at 250 pixels and may
        // stretch, while the port spinner keeps a fixed 80 pixels. The button row is aligned to
        // the trailing edge, with Save left of Close.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(cbUseSpringerLogin)
                                        .addComponent(cbUseProxy)
                                        .addComponent(cbMergeAfterDownload)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(lbUsername)
                                                        .addComponent(lbPassword)
                                                        .addComponent(lbProxyHost)
                                                        .addComponent(lbProxyPort)
                                                        .addComponent(lbProxyUser)
                                                        .addComponent(lbProxyPass)
                                                        .addComponent(lbLoggedinUser)
                                                        .addComponent(lbRecognized))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(txUsername, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                                                        .addComponent(pwPassword, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                                                        .addComponent(txProxyHost, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                                                        .addComponent(spProxyPort, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(txProxyUser, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                                                        .addComponent(pwProxyPass, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                                                        .addComponent(lbLoggedinUserValue)
                                                        .addComponent(lbRecognizedValue)))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(btSave)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btClose)))
                                .addContainerGap())
        );
        // Each label is baseline-aligned with its input on one row. Unrelated gaps separate the
        // login block, the proxy block, the merge option, the two status rows and the button row,
        // while related gaps sit between rows of the same block.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(cbUseSpringerLogin)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lbUsername)
                                        .addComponent(txUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lbPassword)
                                        .addComponent(pwPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(cbUseProxy)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lbProxyHost)
                                        .addComponent(txProxyHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lbProxyPort)
                                        .addComponent(spProxyPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lbProxyUser)
                                        .addComponent(txProxyUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lbProxyPass)
                                        .addComponent(pwProxyPass, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(cbMergeAfterDownload)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lbLoggedinUser)
                                        .addComponent(lbLoggedinUserValue))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lbRecognized)
                                        .addComponent(lbRecognizedValue))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btSave)
                                        .addComponent(btClose))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to the preferred sizes that the groups above produce; the constructor
        // relies on this size when it centres the dialog.
        pack();
    }

    /**
     * Show the login result of springerlink
     */
    private void showLoginState() {
        // Both texts come straight from the singleton, so after a failed login they show whatever
        // the singleton holds for that case.
        lbLoggedinUserValue.setText(login.getLoggedinUser());
        lbRecognizedValue.setText(login.getSpringerRecognizedString());
    }

    /**
     * Save every setting, then login again with them
     */
    private void btSaveActionPerformed(ActionEvent evt) {
        // At least one of these setters can throw IOException; if one does, the setters after it
        // in this block are skipped, the error is only logged, and the login below still runs with
        // the values already stored.
        try {
            login.setUseSpringerLogin(cbUseSpringerLogin.isSelected());
            login.setUsername(txUsername.getText());
            // getPassword returns a char array, which is turned into the String that the setter
            // takes; the proxy password below is handled the same way.
            login.setPassword(new String(pwPassword.getPassword()));
            login.setUseProxy(cbUseProxy.isSelected());
            login.setProxyHost(txProxyHost.getText());
            // The cast holds only while the spinner model from initComponents stays int-based; a
            // fractional step or bound would make getValue return a Double and fail here with a
            // ClassCastException.
            login.setProxyPort((Integer) spProxyPort.getValue());
            login.setProxyUser(txProxyUser.getText());
            login.setProxyPass(new String(pwProxyPass.getPassword()));
            login.setMergeAfterDownload(cbMergeAfterDownload.isSelected());
        } catch (IOException ex) {
            Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
        }

        // A separate try so that a failure while storing the settings does not stop the login with
        // the new values.
        try {
            login.doLogin();
        } catch (HttpIOException ex) {
            Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
            // Shows the shared connection error with this dialog as its parent, so the message box
            // appears over the settings window.
            Dialogs.connectionError(this);
        }
        // Runs after both success and failure, so the status labels always match the singleton's
        // state after this login attempt.
        showLoginState();
    }

    /**
     * Leaves the singleton untouched; anything typed since the last Save is dropped.
     */
    private void btCloseActionPerformed(ActionEvent evt) {
        dispose();
    }
}
