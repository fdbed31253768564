/*
 * Holds the shared error box shown when Springerlink cannot be reached; Config opens it after a
 * failed login.
 */
package de.telledor.springerLoad.GUI;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message boxes shared by the windows
 */
public class Dialogs {

    /**
     * Show that springerlink could not be reached
     * @param parent parent window
     */
    public static void connectionError(Component parent) {
        // The call blocks until the user closes the box.
        JOptionPane.showMessageDialog(parent,
                "Springerlink konnte nicht erreicht werden.\nBitte die Verbindung und die Proxy-Einstellungen prüfen.",
                "Verbindungsfehler", JOptionPane.ERROR_MESSAGE);
    }
}
