/*
 * Drives the main window the way a user would, and checks its effects. A JavaFX toolkit is started
 * once, and an iText form PDF is written into a temporary folder. Each test then gets a fresh
 * stage running Main. The fx helper runs code on the FX thread and blocks the test thread until
 * that code finishes. fireForDialog fires a button that opens a modal error dialog, closes the
 * dialog and hands its pane back for assertions. The generated output PDF is read back with iText
 * to check the written field values.
 */
package de.pelveno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;

import de.pelveno.model.TablePdfModel;
import de.pelveno.utils.CodeHelper;
import de.pelveno.utils.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Works the main window as a user does, on a headless stage.
 *
 */
public class PdfFormFillerTest {

    /**
     * Static, so the folder and the form written into it in startToolkit are shared by every test;
     * the generated form_test.pdf also lands here.
     */
    @TempDir
    static Path dir;
    static File pdf;
    /**
     * Written on the FX thread inside fireForDialog and read by the test thread only after fx has
     * returned.
     */
    static String dialogTitle;
    Stage stage;

    @BeforeAll
    static void startToolkit() throws Exception {
        // Platform.startup may be called only once per JVM, which is why it runs in a static
        // @BeforeAll.
        Platform.startup(() -> { });
        // Without this, closing the only stage in closeMain would shut the toolkit down, and later
        // runLater calls would never run.
        Platform.setImplicitExit(false);
        // form with a text field, a checkbox, a choice with two options, a choice with one option
        pdf = dir.resolve("form.pdf").toFile();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        // Left empty, so the generated PDF later reads back "" for this field.
        writer.addAnnotation(new com.itextpdf.text.pdf.TextField(writer, new Rectangle(50, 700, 250, 720), "strasse").getTextField());
        // The checkbox's on-state is "Ja"; the test expects the table to offer both "Ja" and
        // "Off".
        writer.addAnnotation(new RadioCheckField(writer, new Rectangle(50, 660, 70, 680), "bestaetigt", "Ja").getCheckField());
        com.itextpdf.text.pdf.TextField farbe = new com.itextpdf.text.pdf.TextField(writer, new Rectangle(50, 620, 250, 640), "farbe");
        farbe.setChoices(new String[] {"rot", "gruen"});
        writer.addAnnotation(farbe.getComboField());
        com.itextpdf.text.pdf.TextField land = new com.itextpdf.text.pdf.TextField(writer, new Rectangle(50, 580, 250, 600), "land");
        // With a single option, the test expects the table to show the plain string "DE" rather
        // than a combo box.
        land.setChoices(new String[] {"DE"});
        writer.addAnnotation(land.getComboField());
        // The empty and whitespace-only lines are there to check that the app drops them, leaving
        // "var a = 1;\nvar b = 2;\n".
        writer.addJavaScript("var a = 1;\n\n   \nvar b = 2;\n");
        document.close();
    }

    @BeforeEach
    void startMain() throws Exception {
        // Main.start builds scene nodes, so it runs on the FX thread; its checked exception is
        // wrapped so the lambda fits Runnable and surfaces through fx.
        fx(() -> {
            stage = new Stage();
            try {
                new Main().start(stage);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterEach
    void closeMain() throws Exception {
        fx(() -> stage.close());
    }

    /**
     * Must not be called from the FX thread, since the queued runnable could never run while that
     * thread waits.
     */
    static void fx(Runnable runnable) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // runLater returns at once; the future is what makes the caller wait for the runnable to
        // finish.
        Platform.runLater(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (Throwable t) {
                // Anything thrown reaches the caller as an ExecutionException whose cause is the
                // original throwable, which fileChoosersOpenTheirDialogs relies on.
                done.completeExceptionally(t);
            }
        });
        // A dialog left open or a stuck handler ends in a TimeoutException after 20 seconds
        // instead of hanging the build.
        done.get(20, TimeUnit.SECONDS);
    }

    /** Fires the button, closes the error dialog that it opens and returns the dialog's pane. */
    static DialogPane fireForDialog(Button button) throws Exception {
        // Not wrapped in fx: showAndWait blocks inside the button's handler until the dialog
        // closes, so fx would wait forever. Its nested event loop still runs the runnable queued
        // next.
        Platform.runLater(button::fire);
        // A one-element array, so the lambda can hand the pane out to this method.
        DialogPane[] pane = new DialogPane[1];
        fx(() -> {
            // The main window's root is not a DialogPane, so this finds the open dialog;
            // orElseThrow fails the test when no dialog appeared.
            Window window = Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().orElseThrow();
            dialogTitle = ((Stage) window).getTitle();
            pane[0] = (DialogPane) window.getScene().getRoot();
            ((Button) pane[0].lookupButton(ButtonType.OK)).fire();
        });
        return pane[0];
    }

    @SuppressWarnings("unchecked")
    <T> T node(String id) {
        // The id is looked up as a CSS selector; the unchecked cast fails only where the caller
        // uses the node as a wrong type.
        return (T) stage.getScene().lookup("#" + id);
    }

    TableView<TablePdfModel> table() {
        return node("tableViewPdfFields");
    }

    void readPdf(String path) throws Exception {
        // Two separate fx calls, so the path is set before the read handler runs, and the read has
        // finished when this returns.
        fx(() -> ((TextField) node("textFieldPdfFile")).setText(path));
        fx(((Button) node("buttonReadPdf"))::fire);
    }

    @Test
    void startShowsWindowWithDisabledButtons() throws Exception {
        assertEquals("PdfFormFiller", stage.getTitle());
        assertEquals(720, stage.getScene().getWidth());
        assertEquals(780, stage.getScene().getHeight());
        assertFalse(stage.isResizable());
        assertFalse(stage.getIcons().get(0).isError());
        for (String id : List.of("buttonFillValues", "buttonGeneratePdf", "buttonSearchOutputFile")) {
            assertTrue(((Button) node(id)).isDisabled(), id);
        }
    }

    @Test
    void fileChoosersOpenTheirDialogs() throws Exception {
        // the headless platform has no file dialogs: reaching it throws UnsupportedOperationException
        fx(() -> ((TextField) node("textFieldPdfFile")).setText(pdf.getAbsolutePath()));
        // Firing reaches the file chooser, which throws on the headless platform; the text field
        // must keep its path.
        ExecutionException open = assertThrows(ExecutionException.class, () -> fx(((Button) node("buttonSearchFile"))::fire));
        assertInstanceOf(UnsupportedOperationException.class, open.getCause());
        assertEquals(pdf.getAbsolutePath(), ((TextField) node("textFieldPdfFile")).getText());
        // the save dialog starts in the source's folder, which must be a valid folder
        readPdf(pdf.getAbsolutePath());
        // With an empty output path, the save dialog has to fall back to the source's folder.
        fx(() -> ((TextField) node("textFieldOutputPdf")).setText(""));
        ExecutionException save = assertThrows(ExecutionException.class, () -> fx(((Button) node("buttonSearchOutputFile"))::fire));
        assertInstanceOf(UnsupportedOperationException.class, save.getCause());
    }

    @Test
    void readFillAndGeneratePdf() throws Exception {
        readPdf(pdf.getAbsolutePath());
        List<TablePdfModel> rows = table().getItems();
        // The test expects the rows sorted by name, not in the order the fields were added.
        assertEquals(List.of("bestaetigt", "farbe", "land", "strasse"), rows.stream().map(TablePdfModel::getPdfField).toList());
        // containsAll, because the order of the checkbox states is not fixed.
        assertTrue(rows.get(0).getPdfSelection().containsAll(List.of("Ja", "Off")));
        assertEquals(List.of("rot", "gruen"), rows.get(1).getPdfSelection());
        assertInstanceOf(ComboBox.class, rows.get(1).getPdfValues());
        assertEquals("DE", rows.get(2).getPdfValues());
        assertNull(rows.get(3).getPdfValues());
        assertEquals("var a = 1;\nvar b = 2;\n", ((TextArea) node("textAreaJavascript")).getText());
        assertTrue(((TextArea) node("textAreaJavaCode")).getText().contains("form.setField(\"land\", \"DE\");"));
        assertEquals(dir.resolve("form_test.pdf").toString(), ((TextField) node("textFieldOutputPdf")).getText());
        assertFalse(((Button) node("buttonGeneratePdf")).isDisabled());

        // a choice picked in the table's combo box is written, rows without a value keep the source's values
        fx(() -> {
            // Forces cell creation, so the rows' combo boxes exist before lookupAll searches for
            // them.
            table().layout();
            table().lookupAll(".combo-box").stream().map(box -> (ComboBox<String>) box)
                    .filter(box -> box.getItems().contains("gruen")).findFirst().orElseThrow().setValue("gruen");
        });
        // Expected values: the checkbox stays "Off" as in the source, "gruen" was picked, "DE" is
        // the only option, and the empty text field gives "".
        assertEquals(Arrays.asList("Off", "gruen", "DE", ""), generatePdf());

        String firstState = rows.get(0).getPdfSelection().get(0);
        fx(((Button) node("buttonFillValues"))::fire);
        rows = table().getItems();
        // Fill gives each kind of field a value: the first state for the checkbox, the first
        // option for a choice, the only option, and the field's own name for a text field.
        assertEquals(List.of(firstState, "rot", "DE", "strasse"), rows.stream().map(TablePdfModel::getPdfValue).toList());
        assertTrue(((TextArea) node("textAreaJavaCode")).getText().contains("form.setField(\"strasse\", \"strasse\");"));

        assertEquals(Arrays.asList(firstState, "rot", "DE", "strasse"), generatePdf());

        // an upper-case extension must not make the source its own output
        File upper = dir.resolve("FORM.PDF").toFile();
        Files.copy(pdf.toPath(), upper.toPath());
        readPdf(upper.getAbsolutePath());
        // The output keeps the extension's case: FORM.PDF becomes FORM_test.PDF, so it is not the
        // source file itself.
        assertEquals(dir.resolve("FORM_test.PDF").toString(), ((TextField) node("textFieldOutputPdf")).getText());
    }

    /** Generates the output PDF and reads its field values back. */
    List<String> generatePdf() throws Exception {
        fx(((Button) node("buttonGeneratePdf"))::fire);
        // Always reads the default output path, so callers must leave textFieldOutputPdf at its
        // derived value.
        PdfReader reader = new PdfReader(dir.resolve("form_test.pdf").toString());
        AcroFields form = reader.getAcroFields();
        // Arrays.asList rather than List.of, because getField may return null.
        List<String> values = Arrays.asList(form.getField("bestaetigt"), form.getField("farbe"), form.getField("land"), form.getField("strasse"));
        reader.close();
        return values;
    }

    @Test
    void errorPathsShowTheirDialogs() throws Exception {
        readPdf(pdf.getAbsolutePath());
        File out = dir.resolve("form_test.pdf").toFile();
        // Deleted first, so the exists check proves that the blank path wrote nothing.
        out.delete();
        fx(() -> ((TextField) node("textFieldOutputPdf")).setText(" "));
        assertEquals("Ungültige PDF-Dateien", fireForDialog(node("buttonGeneratePdf")).getHeaderText());
        assertFalse(out.exists());

        // The folder "fehlt" does not exist, so writing fails and the generation error dialog
        // appears.
        fx(() -> ((TextField) node("textFieldOutputPdf")).setText(dir.resolve("fehlt/out.pdf").toString()));
        assertEquals("Fehler bei der PDF Erzeugung", fireForDialog(node("buttonGeneratePdf")).getHeaderText());

        fx(() -> ((TextField) node("textFieldPdfFile")).setText(dir.resolve("fehlt.pdf").toString()));
        DialogPane dialog = fireForDialog(node("buttonReadPdf"));
        assertEquals("PDF-Öffnen", dialog.getHeaderText());
        // A failed read leaves the four rows of the earlier successful read in the table.
        assertEquals(4, table().getItems().size());
    }

    @Test
    void errorDialogShowsStackTraceOnlyWhenAsked() throws Exception {
        // Never added to a scene; fire still runs its handler, which is all fireForDialog needs.
        Button show = new Button();
        show.setOnAction(event -> DialogHelper.alertExceptionDialog("Error", "Kopf", "Text", new IllegalStateException("kaputt"), true));
        DialogPane dialog = fireForDialog(show);
        assertEquals("Kopf", dialog.getHeaderText());
        assertEquals("Text", dialog.getContentText());
        // The expandable text area holds the printStackTrace output, whose first line names the
        // exception class and its message.
        assertTrue(((TextArea) dialog.getExpandableContent()).getText().contains("IllegalStateException: kaputt"));
        assertEquals("Error", dialogTitle);

        show.setOnAction(event -> DialogHelper.alertExceptionDialog("Error", "Kopf", "Text", new IllegalStateException(), false));
        assertNull(fireForDialog(show).getExpandableContent());
    }

    @Test
    void javaCodeListsStatesAndSkipsNamelessRows() {
        // Of these rows, only "farbe" has a usable name; the null row and the rows with a null or
        // blank name must produce no setField.
        String code = CodeHelper.generateJavaCode(FXCollections.observableArrayList(
                new TablePdfModel("farbe", List.of("rot", "gruen")), new TablePdfModel(null, "x"), null, new TablePdfModel(" ", "y")),
                "C:\\pdf\\in.pdf", "out\".pdf");
        assertTrue(code.contains("import com.lowagie.text.pdf.PdfStamper;"));
        assertTrue(code.contains("public class FillPdf {"));
        // Backslashes and quotes in the paths are escaped for a Java literal: C:\pdf\in.pdf
        // becomes "C:\\pdf\\in.pdf".
        assertTrue(code.contains("String fileNameIn = \"C:\\\\pdf\\\\in.pdf\";\n\t\tString fileNameOut = \"out\\\".pdf\";"));
        // The row has no value, so the code writes the text "null", preceded by a comment listing
        // each quoted option.
        assertTrue(code.contains("// Konstanten: \"rot\" | \"gruen\" | \n\t\t\tform.setField(\"farbe\", \"null\");"));
        // Splitting on the call yields one more piece than there are occurrences, so this asserts
        // exactly one setField.
        assertEquals(1, code.split("form\\.setField").length - 1);
    }

    @Test
    void resourceBundleIsLookedUpByPath() {
        assertEquals("PdfFormFiller", Main.getResourceBundle("testbundle").getString("titel"));
        // An unknown bundle name is expected to raise MissingResourceException, not to return
        // null.
        assertThrows(MissingResourceException.class, () -> Main.getResourceBundle("fehlt"));
    }
}
