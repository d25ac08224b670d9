/*
 * Swing form that loads a private key and certificate into a Java KeyStore, keyed by the RFC typed
 * by the user. main builds the frame and calls init, with the mode chosen by the first argument.
 * The mode is kept in justUpdate and decides which fields are required and which action the save
 * button runs. In normal mode newKeysPair reads the key file with the typed password, checks the
 * certificate, and writes a new entry into config/store/keys.store. In update mode addCertificate
 * opens a chosen .store file, finds the RFC's existing key, checks the new certificate, and
 * appends it to that entry's chain.
 */
package fe.keysapp;

import fe.cert.OCSPClient;
import fe.pki.PKI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.ocsp.OCSPException;

/**
 * The applet is hosted inside the JFrame created by main. Every user action reaches the single
 * actionPerformed listener.
 */
public class LoadKeysFrame extends JApplet implements ActionListener {

    /**
     * Holds the path from the most recent file chooser approval. It is only copied into the
     * matching text field.
     */
    private String archivo;
    /**
     * Frame that hosts this applet. Cancel disposes of it.
     */
    private JFrame parent;
    private String[] args;

    private JLabel imgLogo = new JLabel();
    private JLabel lblRFC = new JLabel("RFC:");
    private JLabel lblPK = new JLabel("Llave privada:");
    private JLabel lblPW = new JLabel("Clave:");
    private JLabel lblPWVerify = new JLabel("repetir clave:");
    private JLabel lblCer = new JLabel("Certificado:");

    private JTextField txtRFC = new JTextField();
    private JTextField txtPKPath = new JTextField();
    private JTextField txtCerPath = new JTextField();
    private JPasswordField txtPW = new JPasswordField();
    private JPasswordField txtPWVerify = new JPasswordField();
    private JButton btnBrowsePK = new JButton();
    private JButton btnBrowseCer = new JButton();
    private JButton btnSignSend = new JButton();
    private JButton btnCancel = new JButton();

    private JFileChooser fc1 = new JFileChooser();//key
    private JFileChooser fc2 = new JFileChooser();//cer
    private JFileChooser fc3 = new JFileChooser();//store
    
    /**
     * When true, the form only appends a certificate to an existing keystore entry, so the key
     * path and password fields are disabled and not validated.
     */
    private boolean justUpdate;

    /**
     * init runs before the applet is added to the frame, so that its 500x300 size is set when the
     * frame copies getWidth and getHeight.
     */
    public static void main(String[] args) {
        LoadKeysFrame keys = new LoadKeysFrame();
        keys.parent = new JFrame("Control de Seguridad");
        keys.args = args;
        // Only the exact first argument "update" selects append mode. No arguments, or any other
        // value, creates a new key pair.
        if (args.length > 0 && args[0].equals("update")) {
            keys.init(true);
        } else {
            keys.run();
        }
        keys.parent.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        keys.parent.add(keys);
        keys.parent.setSize(keys.getWidth(), keys.getHeight());
        keys.parent.setLocationRelativeTo(null);
        keys.parent.setVisible(true);
    }

    public void run() {
        init(false);
    }

    /**
     * Builds and lays out every component. It must run once before the applet is shown, since the
     * fields, buttons and listeners only take effect here.
     */
    public void init(boolean justUpdate) {

        this.justUpdate = justUpdate;
        getContentPane().setBackground(Color.white);

        // With no layout manager, each added component shows only because it gets an explicit
        // setSize and setLocation below.
        setLayout(null);

        fc1.setFileFilter(new FileFilter() {

            public boolean accept(File f) {
                // The filter needs ".KEY" at index 1 or later, in any letter case. For example
                // "a.key.bak" is accepted and ".key" is not. Directories pass so the user can
                // navigate.
                return (f.getName().toUpperCase().indexOf(".KEY") > 0) || (f.isDirectory());
            }

            @Override
            public String getDescription() {
                return "Llaves privadas (*.key)";
            }
        });
        fc2.setFileFilter(new FileFilter() {

            public boolean accept(File f) {
                return (f.getName().toUpperCase().indexOf(".CER") > 0) || (f.isDirectory());
            }

            @Override
            public String getDescription() {
                return "Centificados (*.cer)";
            }
        });

        fc3.setFileFilter(new FileFilter() {

            public boolean accept(File f) {
                return (f.getName().toUpperCase().indexOf(".STORE") > 0) || (f.isDirectory());
            }

            @Override
            public String getDescription() {
                return "KeyStores (*.store)";
            }
        });

        // All three choosers start in the working directory. The browse handlers later keep fc1
        // and fc2 pointing at the same folder.
        fc1.setCurrentDirectory(new File("./"));
        fc2.setCurrentDirectory(fc1.getCurrentDirectory());
        fc3.setCurrentDirectory(fc1.getCurrentDirectory());

        // If loading the logo fails, the trace is printed and imgLogo keeps the label created at
        // field initialisation.
        try {
            imgLogo = new JLabel(new ImageIcon(getClass().getResource("/sb/emitir/resources/keys.jpg")));
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

        imgLogo.setSize(imgLogo.getIcon().getIconWidth(), imgLogo.getIcon().getIconHeight());
        imgLogo.setLocation(13, 15);

        lblRFC.setSize(50, 25);
        lblRFC.setLocation(123, 105);

        lblPK.setSize(100, 25);
        lblPK.setLocation(23, 135);

        lblPW.setSize(70, 25);
        lblPW.setLocation(23, 165);

        lblPWVerify.setSize(90, 25);
        lblPWVerify.setLocation(220, 165);

        lblCer.setSize(90, 25);
        lblCer.setLocation(23, 195);

        txtRFC.setSize(320, 20);
        txtRFC.setLocation(155, 107);

        txtPKPath.setSize(315, 25);
        txtPKPath.setLocation(105, 135);
        txtPKPath.setEnabled(!justUpdate);

        txtPW.setSize(100, 25);
        txtPW.setLocation(105, 165);
        txtPW.setEnabled(!justUpdate);

        txtPWVerify.setSize(100, 25);
        txtPWVerify.setLocation(300, 165);
        txtPWVerify.setEnabled(!justUpdate);

        txtCerPath.setSize(315, 25);
        txtCerPath.setLocation(105, 195);

        btnBrowsePK.setText("...");
        btnBrowsePK.setSize(40, 25);
        btnBrowsePK.setLocation(435, 135);
        btnBrowsePK.setEnabled(!justUpdate);

        btnBrowseCer.setText("...");
        btnBrowseCer.setSize(40, 25);
        btnBrowseCer.setLocation(435, 195);

        // The button label reflects the mode. The action it triggers is chosen in actionPerformed
        // from justUpdate, not from this text.
        btnSignSend.setText(justUpdate?"Agregar":"Guardar");
        btnSignSend.setSize(120, 25);
        btnSignSend.setLocation(23, 232);

        btnCancel.setText("Cancelar");
        btnCancel.setSize(120, 25);
        btnCancel.setLocation(355, 232);

        JLabel lblAdvert = new JLabel("<html><Center><h3>Control de Seguridad</h3><br/><font color='#0000ff'>Nuevo juego de Llave y Certificado</font></Center></html>");
        lblAdvert.setLocation(200, 0);
        lblAdvert.setSize(290, 100);
        lblAdvert.setFont(new Font("Arial", Font.PLAIN, lblAdvert.getFont().getSize()));

        add(imgLogo);
        add(lblRFC);
        add(lblPK);
        add(lblPW);
        add(lblPWVerify);
        add(lblCer);
        add(txtRFC);
        add(txtPKPath);
        add(txtPW);
        add(txtPWVerify);
        add(txtCerPath);
        add(btnBrowsePK);
        add(btnBrowseCer);
        add(btnSignSend);
        add(btnCancel);
        add(lblAdvert);

        btnSignSend.addActionListener(this);
        btnCancel.addActionListener(this);
        btnBrowsePK.addActionListener(this);
        btnBrowseCer.addActionListener(this);

        // This size is what main reads to size the frame.
        setSize(500, 300);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((int) (dim.getWidth() - getWidth()) / 2, (int) (dim.getHeight() - getHeight()) / 2);

    }

    /**
     * Each source is tested in its own if, so one event runs only the branch for the component
     * that fired it.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == btnBrowsePK) {
            if (fc1.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                archivo = fc1.getSelectedFile().getPath();
                txtPKPath.setText(archivo);
            }

            // The directory is synced even when the dialog is cancelled, so the certificate
            // chooser opens where the key chooser was left.
            fc2.setCurrentDirectory(fc1.getCurrentDirectory());
        }

        if (e.getSource() == btnBrowseCer) {
            if (fc2.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                archivo = fc2.getSelectedFile().getPath();
                txtCerPath.setText(archivo);
            }

            fc1.setCurrentDirectory(fc2.getCurrentDirectory());
        }

        if (e.getSource() == btnCancel) {
            parent.dispose();
        }

        if (e.getSource() == btnSignSend) {

            // In update mode only the certificate path and the RFC must be non-blank. Otherwise
            // the key path and both passwords must be non-blank and must match after trimming. For
            // example "abc " and "abc" count as equal.
            if ((justUpdate ? false : txtPKPath.getText().trim().equals(""))
                    || txtCerPath.getText().trim().equals("")
                    || txtRFC.getText().trim().equals("")
                    || (justUpdate ? false : new String(txtPW.getPassword()).trim().equals(""))
                    || (justUpdate ? false : new String(txtPWVerify.getPassword()).trim().equals(""))
                    || (justUpdate ? false : !new String(txtPW.getPassword()).trim().equals(new String(txtPWVerify.getPassword()).trim()))) {

                JOptionPane.showMessageDialog(this, "¡ Informacion incorrecta !");

            } else {

                // Only reached once the mode's required fields passed the check above.
                if (justUpdate) {
                    addCertificate();
                } else {
                    newKeysPair();
                }

            }
        }
    }

    /**
     * Checks run in a fixed order: not the flagged type, the RFC in the subject, key and
     * certificate match, then validity now. The keystore is opened and written only after all of
     * them pass. Any exception shows its message, and the finally block always restores the
     * cursor.
     */
    private void newKeysPair() {

        try {
            this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

            FileInputStream in = new FileInputStream(txtPKPath.getText());

            PKI pki = new PKI();
            // The untrimmed password is passed here, although the match check above compared
            // trimmed text.
            PrivateKey pk = pki.getPrivateKeySAT(in, new String(txtPW.getPassword()));
            in.close();

            // The stored chain holds just this one certificate.
            X509Certificate cer[] = new X509Certificate[]{pki.getMyCertificate(txtCerPath.getText())};

            isFIEL(cer[0]);
            
            // The RFC is upper-cased and trimmed for the check. The alias below is upper-cased but
            // not trimmed.
            validaCertificadoVsRfc(cer[0], txtRFC.getText().toUpperCase().trim());

            pki.validaParDeLlaves(cer[0], pk);

            pki.chkCertificate(new java.util.Date(), cer[0]);
            
            KeyStore ks = pki.getKeyStore("config/store/keys.store", "<keystore-password>");
            // KeyStore.setKeyEntry replaces any existing entry under the same alias, so reloading
            // an RFC overwrites its key and chain.
            ks.setKeyEntry(txtRFC.getText().toUpperCase(), pk, "<key-password>".toCharArray(), cer);
            
            pki.setKeyStore("config/store/keys.store", "<keystore-password>", ks);
            
            JOptionPane.showMessageDialog(this, "¡ Carga exitosa ! para " + txtRFC.getText().toUpperCase());

        } catch (Exception ex) {

            ex.printStackTrace(System.out);
            JOptionPane.showMessageDialog(this, ex.getMessage());

        } finally {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private void chkCertificadoSelloDigital(X509Certificate cer) throws Exception {
        String dn = cer.getSubjectDN().getName();
        int x = dn.indexOf("OU=FACTURA ELECTRONICA");
        if (x < 0) {
            throw new Exception("¡ No es un Certificado de Sello Digital !"
                    + "\n\n- Podr\u00eda ser Certificado de FIEL, verifique.");
        }
    }

    /**
     * Throws when the certificate matches the identifier tested below. Any failure while parsing
     * or casting the DER structure is swallowed and leaves resp false, so only a successful match
     * rejects the certificate.
     */
    private void isFIEL(X509Certificate cer) throws Exception {

        boolean resp = false;

        try {
            // The encoded certificate is read as a raw ASN.1 sequence. Element 0 is the
            // to-be-signed part, and its element 7 is taken as the tagged block tested for tag
            // number 3.
            ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(cer.getEncoded()));
            DERSequence seq = (DERSequence) aIn.readObject();

            DERTaggedObject tag = (DERTaggedObject) ((DERSequence) seq.getObjectAt(0)).getObjectAt(7);
            if (tag.getTagNo() == 3) {

                // The string form of this nested element is compared exactly with the fixed
                // identifier.
                String id = ((DERSequence) ((DERSequence) DERSequence.getInstance(tag, false).getObjectAt(0)).getObjectAt(2)).getObjectAt(0).toString();
                resp = id.equals("2.16.840.1.113730.1.1");

            }

        } catch (Exception ex) {
        }

        if (resp) {
            throw new Exception("¡ No es un Certificado de Sello Digital !"
                    + "\n\n- Es un Certificado de FIEL, verifique.");
        }

    }

    /**
     * Passes only if the subject DN contains the "OID.2.5.4.45=" attribute and, ignoring case,
     * contains the RFC anywhere in its text. This is a substring test: for example, the RFC "ABC"
     * matches a DN containing "XABCY".
     */
    private void validaCertificadoVsRfc(X509Certificate cer, String rfc) throws Exception {
        String dn = cer.getSubjectDN().getName();
        int x = dn.indexOf("OID.2.5.4.45=");
        if (x >= 0) {
            
            // The match is not limited to the value of that attribute.
            if (dn.toUpperCase().indexOf(rfc.toUpperCase())<0) {
                throw new Exception("¡ El certificado no pertenece a la licencia adquirida !");
            
            } else {
                return;
            }
        } else {
            throw new Exception("¡ El certificado no pertenece a la licencia adquirida !");
        }
    }

    /**
     * Runs only if the user approves a .store file. Cancelling the dialog does nothing.
     */
    private void addCertificate() {

        if (fc3.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {

            try {
                this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

                PKI pki = new PKI();

                X509Certificate nCer = pki.getMyCertificate(txtCerPath.getText());

                isFIEL(nCer);

                KeyStore ks = pki.getKeyStore(fc3.getSelectedFile().getPath(), "<keystore-password>");

                // The alias is the upper-cased RFC, the same form newKeysPair uses when it writes
                // an entry.
                PrivateKey pk = (PrivateKey) ks.getKey(txtRFC.getText().toUpperCase(), "<key-password>".toCharArray());

                Certificate cer[] = ks.getCertificateChain(txtRFC.getText().toUpperCase());

                // getKey returns null for an unknown alias, so a missing RFC ends here with a
                // message.
                if (pk == null) {
                    throw new Exception("No se encontró par de llaves con este RFC");
                }

                pki.validaParDeLlaves(nCer, pk);

                // Rejects a certificate already present in the chain, compared with
                // Certificate.equals.
                for (Certificate c : cer) {
                    if (nCer.equals(c)) {
                        throw new Exception("Este certificado ya esta cargado");
                    }
                }

                pki.chkCertificate(new java.util.Date(), nCer);

                OCSPClient ocsp = new OCSPClient();
                boolean ocspOk = true;

                try {
                    
                    // The byte at index 11 of the serial number's encoding decides which issuer
                    // file is passed to the OCSP check. A serial shorter than 12 bytes throws an
                    // index exception, which is not an OCSPException, so it reaches the outer
                    // catch and is shown to the user.
                    ocspOk = ocsp.validaCertOnOCSPX509(nCer, (nCer.getSerialNumber().toByteArray()[11]==49?"config/cert/AC1_SAT.cer":"config/cert/AC0_SAT.cer"), "http://www.sat.gob.mx/ocsp");

                    // A false result becomes a plain Exception, which escapes the inner catch and
                    // stops the load.
                    if (!ocspOk) {
                        throw new Exception("¡ Certificado revocado !"
                                + "\n\n- Tramitar otro certificado de Sello Digital ante el SAT.");
                    }

                } catch (OCSPException oex) {
                    // An OCSPException is only logged, and the certificate is still appended.
                    oex.printStackTrace(System.out);
                }

                // The new certificate goes last. For example, a chain of 2 becomes an array of 3,
                // with the new certificate at index 2.
                X509Certificate cer2[] = new X509Certificate[cer.length + 1];

                System.arraycopy(cer, 0, cer2, 0, cer.length);

                cer2[cer2.length - 1] = nCer;

                // The existing key is written back with the extended chain, then the whole store
                // is saved to the same file.
                ks.setKeyEntry(txtRFC.getText().toUpperCase(), pk, "<key-password>".toCharArray(), cer2);

                pki.setKeyStore(fc3.getSelectedFile().getPath(), "<keystore-password>", ks);

                JOptionPane.showMessageDialog(this, "¡ Carga exitosa ! para " + txtRFC.getText().toUpperCase());

            } catch (Exception ex) {
                ex.printStackTrace(System.out);
                JOptionPane.showMessageDialog(this, ex.getMessage());

            } finally {
                this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

        }
    }

}
