/*
 * Drives LoadKeysFrame through its Swing controls in two modes: save mode, where the button reads
 * "Guardar" and stores a key with its certificate, and "update" mode, where it reads "Agregar" and
 * appends a renewed certificate. Before all tests the stub script sat.sh issues key and
 * certificate files for three RFCs and starts an OCSP responder. Each test opens a frame and sets
 * its private fields through reflection. It clicks buttons and finds the file chooser or message
 * dialog by polling open windows. It then checks the message text and the keystore file the frame
 * wrote.
 */
package fe.keysapp;

import static org.junit.Assert.*;

import fe.pki.PKI;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadKeysFrameTest {

    /**
     * File names are built from these values plus a suffix, for example A + "_renovado.cer".
     */
    static final String A = "AAA010101AAA", B = "BBB020202BBB", C = "CCC030303CCC", PW = "12345678a";
    /**
     * The path is relative to the working directory. The tests read the keystore the frame writes
     * here.
     */
    static final File STORE = new File("config/store/keys.store");
    static Process ocsp;

    static Process sat(String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", System.getProperty("stubs") + "/sat.sh");
        pb.command().addAll(java.util.Arrays.asList(args));
        // The first argument names the stub command and the log file, so sat("ocsp", ".") writes
        // ocsp.log, with stderr merged into it.
        return pb.redirectErrorStream(true).redirectOutput(new File(args[0] + ".log")).start();
    }

    @BeforeClass
    public static void sat() throws Exception {
        // Starts from no keystore so earlier runs do not affect results.
        STORE.delete();
        for (String rfc : new String[]{A, B, C}) {
            assertEquals(0, sat("issue", ".", rfc, PW).waitFor());
        }
        // The responder keeps running across all tests and is killed in stop().
        ocsp = sat("ocsp", ".");
        // Polls at most 100 times at 100 ms, about 10 seconds, for "ACCEPT" in the log. After that
        // the tests proceed even if the responder never reported ready.
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(Paths.get("ocsp.log"))).contains("ACCEPT"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() {
        ocsp.destroy();
    }

    static LoadKeysFrame open(String... args) {
        LoadKeysFrame.main(args);
        Frame[] frames = Frame.getFrames();
        // Assumes the frame just opened by main is last in Frame.getFrames() and that its panel is
        // the first component of the content pane.
        return (LoadKeysFrame) ((JFrame) frames[frames.length - 1]).getContentPane().getComponent(0);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(LoadKeysFrame keys, String name) throws Exception {
        // Renaming one of these private fields in LoadKeysFrame makes the tests fail with
        // NoSuchFieldException.
        java.lang.reflect.Field f = LoadKeysFrame.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(keys);
    }

    static Object dialog() throws Exception {
        // Waits up to 300 × 100 ms, about 30 seconds, for any showing JDialog. It returns the
        // dialog's first content component, which is either the JFileChooser or the JOptionPane.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        throw new AssertionError("sin dialogo");
    }

    static void choose(JButton b, File f) throws Exception {
        // invokeLater is used because the click opens a modal chooser, and waiting on it here
        // would block until the chooser closed.
        SwingUtilities.invokeLater(b::doClick);
        JFileChooser fc = (JFileChooser) dialog();
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
        // The empty task runs after the events queued by approveSelection, so the chooser's action
        // has finished before returning.
        SwingUtilities.invokeAndWait(() -> { });
    }

    static String answer(LoadKeysFrame keys, File store) throws Exception {
        JButton b = get(keys, "btnSignSend");
        // With a null store the button is clicked directly, with no file chooser expected.
        // Otherwise the click first opens a chooser, which is given the keystore file.
        if (store == null) {
            SwingUtilities.invokeLater(b::doClick);
        } else {
            choose(b, store);
        }
        JOptionPane p = (JOptionPane) dialog();
        // Setting the value closes the message dialog. Cancel then closes the frame so the next
        // open() finds a fresh one.
        SwingUtilities.invokeAndWait(() -> p.setValue(JOptionPane.OK_OPTION));
        SwingUtilities.invokeAndWait(((JButton) get(keys, "btnCancel"))::doClick);
        return (String) p.getMessage();
    }

    static String guardar(String rfc, String key, String pw, String pw2, String cer) throws Exception {
        LoadKeysFrame keys = open();
        ((JTextField) get(keys, "txtRFC")).setText(rfc);
        ((JTextField) get(keys, "txtPKPath")).setText(key);
        ((JTextField) get(keys, "txtPW")).setText(pw);
        ((JTextField) get(keys, "txtPWVerify")).setText(pw2);
        ((JTextField) get(keys, "txtCerPath")).setText(cer);
        return answer(keys, null);
    }

    static String agregar(String rfc, String cer) throws Exception {
        // An empty RFC is rejected before any keystore is requested, so no chooser is driven.
        return agregar(rfc, cer, rfc.isEmpty() ? null : STORE);
    }

    static String agregar(String rfc, String cer, File store) throws Exception {
        LoadKeysFrame keys = open("update");
        ((JTextField) get(keys, "txtRFC")).setText(rfc);
        ((JTextField) get(keys, "txtCerPath")).setText(cer);
        return answer(keys, store);
    }

    static KeyStore store() throws Exception {
        return store(STORE);
    }

    static KeyStore store(File f) throws Exception {
        // A missing file gives an empty keystore, which is why checks such as containsAlias hold
        // even before any save.
        return new PKI().getKeyStore(f.getPath(), "<keystore-password>");
    }

    @Test
    public void abreEnCadaModoYCancelarCierra() throws Exception {
        LoadKeysFrame keys = open();
        assertEquals("Guardar", ((JButton) get(keys, "btnSignSend")).getText());
        assertEquals(180, ((JLabel) get(keys, "imgLogo")).getIcon().getIconWidth());
        assertTrue(((JTextField) get(keys, "txtPKPath")).isEnabled());
        SwingUtilities.invokeAndWait(((JButton) get(keys, "btnCancel"))::doClick);
        assertFalse(SwingUtilities.getWindowAncestor(keys).isDisplayable());

        keys = open("update");
        assertEquals("Agregar", ((JButton) get(keys, "btnSignSend")).getText());
        // Update mode disables every key-related control.
        for (String name : new String[]{"txtPKPath", "txtPW", "txtPWVerify", "btnBrowsePK"}) {
            assertFalse(name, ((java.awt.Component) get(keys, name)).isEnabled());
        }
        SwingUtilities.invokeAndWait(((JButton) get(keys, "btnCancel"))::doClick);
    }

    @Test
    public void eligeLlaveYCertificado() throws Exception {
        LoadKeysFrame keys = open();
        choose(get(keys, "btnBrowsePK"), new File(A + ".key").getAbsoluteFile());
        choose(get(keys, "btnBrowseCer"), new File(A + ".cer").getAbsoluteFile());
        assertEquals(new File(A + ".key").getAbsolutePath(), ((JTextField) get(keys, "txtPKPath")).getText());
        assertEquals(new File(A + ".cer").getAbsolutePath(), ((JTextField) get(keys, "txtCerPath")).getText());
        JFileChooser key = get(keys, "fc1"), cer = get(keys, "fc2");
        // Each chooser filters by extension: fc1 takes .key files and fc2 takes .cer files.
        assertTrue(key.getFileFilter().accept(new File("a.key")) && !key.getFileFilter().accept(new File("a.cer")));
        assertTrue(cer.getFileFilter().accept(new File("a.cer")) && !cer.getFileFilter().accept(new File("a.key")));
        SwingUtilities.invokeAndWait(((JButton) get(keys, "btnCancel"))::doClick);
    }

    @Test
    public void guardaDosRfc() throws Exception {
        // The RFC is entered in lowercase, but the reported RFC is uppercase.
        assertEquals("¡ Carga exitosa ! para " + A, guardar(A.toLowerCase(), A + ".key", PW, PW, A + ".cer"));
        assertEquals("¡ Carga exitosa ! para " + B, guardar(B, B + ".key", PW, PW, B + ".cer"));
        assertTrue(store().isKeyEntry(A) && store().isKeyEntry(B));
        // A fresh save stores a chain of exactly one certificate.
        assertEquals(1, store().getCertificateChain(A).length);
    }

    @Test
    public void guardarRechaza() throws Exception {
        // The cases in order: empty key path, mismatched password confirmation, wrong password, a
        // "_fiel" certificate, another RFC's certificate, and A's key with C's certificate.
        assertTrue(guardar(C, "", PW, PW, C + ".cer").contains("Informacion incorrecta"));
        assertTrue(guardar(C, C + ".key", PW, PW + "x", C + ".cer").contains("Informacion incorrecta"));
        assertTrue(guardar(C, C + ".key", "otra", "otra", C + ".cer").contains("Clave incorrecta"));
        assertTrue(guardar(C, C + ".key", PW, PW, C + "_fiel.cer").contains("Es un Certificado de FIEL"));
        assertTrue(guardar(C, A + ".key", PW, PW, A + ".cer").contains("no pertenece"));
        assertTrue(guardar(C, A + ".key", PW, PW, C + ".cer").contains("no corresponde"));
        // No rejected attempt may leave C in the keystore.
        assertFalse(STORE.exists() && store().containsAlias(C));
    }

    @Test
    public void agregaRenovadoUnaVez() throws Exception {
        // Saving again resets A to a one-certificate chain, so the test does not depend on test
        // order.
        guardar(A, A + ".key", PW, PW, A + ".cer");
        assertEquals("¡ Carga exitosa ! para " + A, agregar(A, A + "_renovado.cer"));
        // The renewal is appended, giving a chain of 2. Adding the same certificate again is
        // rejected.
        assertEquals(2, store().getCertificateChain(A).length);
        assertTrue(agregar(A, A + "_renovado.cer").contains("ya esta cargado"));

        guardar(A, A + ".key", PW, PW, A + ".cer");
        File otro = new File("otro.store").getAbsoluteFile();
        // A copy of the keystore is updated through the chooser. The copy's chain grows to 2 while
        // the default keystore stays at 1.
        Files.copy(STORE.toPath(), otro.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertEquals("¡ Carga exitosa ! para " + A, agregar(A, A + "_renovado.cer", otro));
        assertEquals(2, store(otro).getCertificateChain(A).length);
        assertEquals(1, store().getCertificateChain(A).length);
    }

    @Test
    public void agregarRechaza() throws Exception {
        guardar(A, A + ".key", PW, PW, A + ".cer");
        // A revoked certificate is rejected, C has no stored entry to add to, and an empty RFC is
        // rejected. None of these changes A's chain.
        assertTrue(agregar(A, A + "_revocado.cer").contains("Certificado revocado"));
        assertTrue(agregar(C, C + "_renovado.cer").contains("No se encontr"));
        assertTrue(agregar("", A + "_renovado.cer").contains("Informacion incorrecta"));
        assertEquals(1, store().getCertificateChain(A).length);
    }
}
