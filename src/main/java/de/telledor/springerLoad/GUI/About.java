/*
 * Shows a small fixed-size dialog with the program name in large bold type, an author line and a
 * close button. The constructor builds and packs the components first and only then centres the
 * window over its parent, because centring needs the final size. Both the button and the window's
 * close box end the dialog with dispose.
 */
package de.telledor.springerLoad.GUI;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

/**
 * About dialog, opened by a click on the banner
 */
public class About extends javax.swing.JDialog {

    private JButton btClose;
    private JLabel lbAuthor;
    private JLabel lbName;

    /**
     * A null parent leaves the dialog without an owner, and setLocationRelativeTo then centres it
     * on the screen.
     */
    public About(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must follow initComponents: pack there fixes the dialog size that the centring is
        // computed from, and centring an unpacked dialog would place its corner instead of its
        // middle.
        setLocationRelativeTo(parent);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        lbName = new JLabel();
        lbAuthor = new JLabel();
        btClose = new JButton();

        // The close box disposes the dialog just as the button does, so both ways out release the
        // window in the same way.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Über");
        setResizable(false);

        lbName.setFont(new Font("Dialog", Font.BOLD, 18)); // NOI18N
        lbName.setText("SpringerlinkDownloader");

        lbAuthor.setText("von M. Muster");

        btClose.setText("Schließen");
        btClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btCloseActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // All three components share one column; the button is aligned to the trailing edge of
        // that column, so it sits under the right end of the widest label.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(lbName)
                                        .addComponent(lbAuthor)
                                        .addComponent(btClose, GroupLayout.Alignment.TRAILING))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Name, author and button are stacked top to bottom, with the larger unrelated gap above
        // the button to set it apart from the two labels.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lbName)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lbAuthor)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(btClose)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void btCloseActionPerformed(ActionEvent evt) {
        dispose();
    }
}
