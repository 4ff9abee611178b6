package de.pelveno;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import de.pelveno.model.TablePdfModel;
import de.pelveno.utils.CodeHelper;
import de.pelveno.utils.DialogHelper;
import de.pelveno.utils.PdfHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Main Form Controller.
 *
 */
public class Controller implements Initializable {

    /*
     * Buttons
     */
    @FXML
    Button buttonSearchFile;
    @FXML
    Button buttonSearchOutputFile;
    @FXML
    Button buttonReadPdf;
    @FXML
    Button buttonFillValues;
    @FXML
    Button buttonGeneratePdf;
    /*
     * TextFields
     */
    @FXML
    TextField textFieldPdfFile;
    @FXML
    TextField textFieldOutputPdf;
    @FXML
    TextArea textAreaJavascript;
    @FXML
    TextArea textAreaJavaCode;
    /*
     * Table View
     */
    @FXML
    TableView<TablePdfModel> tableViewPdfFields;
    @FXML
    TableColumn<TablePdfModel, String> tableColumnFieldname;
    @FXML
    TableColumn<TablePdfModel, String> tableColumnValue;
    /**
     * Original Model from PDF
     * needed for filling checkbox values.
     */
    List<TablePdfModel> originalModel;

    /**
     * Initialize method of FXML forms.
     *
     * @param location  FXML location
     * @param resources Resources Bundle
     */
    public void initialize(URL location, ResourceBundle resources) {
        //init button listeners
        registerButtonSearchFile();
        registerButtonSearchOutputFile();
        registerButtonReadPdf();
        registerButtonFillValues();
        registerButtonGeneratePdf();
    }

    /**
     * Button Listener Search PDF
     */
    protected void registerButtonSearchFile() {
        buttonSearchFile.setOnAction(event -> {
            openSearchFileDialog();
        });
    }

    /**
     * Button Listener Search Output File
     */
    protected void registerButtonSearchOutputFile() {
        buttonSearchOutputFile.setOnAction(event -> {
            saveSearchFileDialog();
        });
    }

    /**
     * Button Listener Read PDF
     */
    protected void registerButtonReadPdf() {
        buttonReadPdf.setOnAction(event -> {
            readPdf();
        });
    }

    /**
     * Button Listener Fill Values
     */
    protected void registerButtonFillValues() {
        buttonFillValues.setOnAction(event -> {
            // Starts from originalModel, not the table items, because filled rows carry no
            // selection lists. Filling from the table would lose the choices. Rows with choices
            // get their first state, rows with one state keep it; other rows get their own field
            // name as value.
            ObservableList<TablePdfModel> tablePdfModels = PdfHelper.fillTableModel(FXCollections.observableList(originalModel));
            tableViewPdfFields.getItems().setAll(tablePdfModels);
            textAreaJavaCode.setText(CodeHelper.generateJavaCode(tablePdfModels, textFieldPdfFile.getText(), textFieldPdfFile.getText()));
        });
    }

    /**
     * Button Listener Generate PDF
     */
    protected void registerButtonGeneratePdf() {
        buttonGeneratePdf.setOnAction(event -> {
            // Both the source and the target path must be non-blank. Otherwise only an error
            // dialog is shown and nothing is written.
            if (StringUtils.isNotBlank(textFieldPdfFile.getText()) && StringUtils.isNotBlank(textFieldOutputPdf.getText())) {
                // Writes whatever rows the table holds now: the values read from the PDF, or the
                // filled ones after the fill button.
                PdfHelper.createPdf(tableViewPdfFields.getItems(), textFieldPdfFile.getText(), textFieldOutputPdf.getText());
            } else {
                DialogHelper.alertExceptionDialog("Error", "Ungültige PDF-Dateien", "Bitte prüfen, ob Quell- und Zieldatei korrekt angegeben wurden.", null, false);
            }
        });
    }

    /**
     * Open Search File Dialog for Source PDF.
     * Additionaly fills the input field for source PDF.
     */
    protected void openSearchFileDialog() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("PDF auswählen");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files (*.pdf)", "*.pdf"));
        //Show open file dialog
        File file = fileChooser.showOpenDialog(new Stage());
        // The chooser returns null on cancel, and the field then keeps its old text.
        if (file != null && file.exists()) {
            textFieldPdfFile.setText(file.getAbsolutePath());
        }
    }

    /**
     * Open Save File Dialog for result PDF.
     * Additionally fills the result path input field.
     */
    protected void saveSearchFileDialog() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("PDF speichern");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files (*.pdf)", "*.pdf"));
        String directory = null;
        // The save dialog starts in the folder of the output path if one is set, otherwise in the
        // folder of the source PDF. For example, "/home/u/form.pdf" gives "/home/u".
        if (StringUtils.isBlank(textFieldOutputPdf.getText()) && StringUtils.isNotBlank(textFieldPdfFile.getText())) {
            directory = new File(textFieldPdfFile.getText()).getParent();
        } else if (StringUtils.isNotBlank(textFieldOutputPdf.getText())) {
            directory = new File(textFieldOutputPdf.getText()).getParent();
        }
        if (StringUtils.isNotBlank(directory)) {
            fileChooser.setInitialDirectory(new File(directory).getAbsoluteFile());
        }
        File file = fileChooser.showSaveDialog(new Stage());
        // Null means the dialog was cancelled, so the previous output path stays.
        if (file != null) {
            textFieldOutputPdf.setText(file.getAbsolutePath());
        }
    }

    /**
     * Reads PDF Elements and its available values from input PDF
     * and fills corresponding elements within tableViewPdfFields.
     */
    protected void readPdf() {
        PdfReader reader = null;
        PdfStamper stamp = null;
        InputStream is = null;

        // Disable some buttons while loading PDF
        buttonFillValues.setDisable(true);
        buttonGeneratePdf.setDisable(true);
        buttonSearchOutputFile.setDisable(true);

        try {
            // needed for creating a PdfStamper object out of PdfReader for being able to read out form fields
            is = new FileInputStream(new File(textFieldPdfFile.getText()));
            reader = new PdfReader(is);
        } catch (IOException e) {
            DialogHelper.alertExceptionDialog("Error", "PDF-Öffnen", "Leider konnte das PDF nicht geöffnet werden.", e, true);
        }

        // The reader stays null when the file could not be opened. The table and text areas then
        // keep their previous content.
        if (reader != null) {
            try {
                // The stamper writes into an in-memory buffer that is thrown away, so reading the
                // form fields never writes to the source file.
                BufferedOutputStream buf = new BufferedOutputStream(new ByteArrayOutputStream());
                stamp = new PdfStamper(reader, buf);

                String javaScript = reader.getJavaScript(); // get included JavaScript
                if (javaScript != null) {
                    // With (?m), ^ and $ match at each line, so whitespace-only lines are removed
                    // together with their line breaks.
                    javaScript = javaScript.replaceAll("(?m)^\\s*$[\n\r]{1,}", ""); // ignore empty lines
                    textAreaJavascript.setText(javaScript);
                }

                // get all values of PDF and fill into Table Model List
                ObservableList<TablePdfModel> model = PdfHelper.createTableModel(stamp);

                tableViewPdfFields.setItems(model);
                tableColumnFieldname.setCellValueFactory(new PropertyValueFactory<TablePdfModel, String>("pdfField"));
                // PropertyValueFactory finds getPdfValues by this name, and that getter returns
                // either a ComboBox or a String. Renaming the getter leaves the column empty.
                tableColumnValue.setCellValueFactory(new PropertyValueFactory<TablePdfModel, String>("pdfValues")); //method needed cause of checkbox
                tableViewPdfFields.setEditable(true);
                // This is a copy because the table shares the model list, and the fill button
                // replaces its contents with setAll.
                originalModel = new ArrayList<>(model);  // only needed for recreating checkbox values

                // generate java code
                textAreaJavaCode.setText(CodeHelper.generateJavaCode(tableViewPdfFields.getItems(), textFieldPdfFile.getText(), textFieldPdfFile.getText()));

                // Suggesting an output pdf file name for convenience, never the source itself:
                // "form.PDF" gives "form_test.PDF", "form" gives "form_test"
                textFieldOutputPdf.setText(textFieldPdfFile.getText().replaceFirst("(?i)(\\.pdf)?$", "_test$1"));

                // Enable some buttons after read
                buttonFillValues.setDisable(false);
                buttonGeneratePdf.setDisable(false);
                buttonSearchOutputFile.setDisable(false);
            } catch (Exception e) {
                DialogHelper.alertExceptionDialog("Error", "Problem beim Auslesen", "Elemente konnten nicht sauber aus PDF ausgelesen werden.", e, true);
            } finally {
                // cleanup
                try {
                    if (stamp != null) {
                        stamp.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                }
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }
}
