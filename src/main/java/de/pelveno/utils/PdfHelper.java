package de.pelveno.utils;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import de.pelveno.model.TablePdfModel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * PDF Helper class.
 * PDF Element and Value Parser and Write Helper.
 *
 */
public class PdfHelper {

    /**
     * Creates a table model list from
     * elements found within PDFStamper.
     *
     * @param stamp PDFStamper
     * @return Model
     */
    public static ObservableList<TablePdfModel> createTableModel(PdfStamper stamp) {
        ObservableList<TablePdfModel> tablePdfModelList = FXCollections.observableArrayList();

        AcroFields form = stamp.getAcroFields();

        Map<String, AcroFields.Item> fields = form.getFields();
        // TreeSet sorts the field names in natural String order, so table rows come out
        // alphabetically rather than in document order.
        TreeSet<String> keys = new TreeSet<>(fields.keySet());

        for (String formFieldName : keys) {
            // With no states, the row gets only the name. With more than one state, the states
            // become the selection list. With exactly one state, that state becomes the value.
            String[] states = form.getAppearanceStates(formFieldName);
            if (states == null || states.length == 0) {
                tablePdfModelList.add(new TablePdfModel(formFieldName));
            } else if (states.length > 1) {
                tablePdfModelList.add(new TablePdfModel(formFieldName, Arrays.asList(states)));
            } else {
                tablePdfModelList.add(new TablePdfModel(formFieldName, states[0]));
            }
        }

        return tablePdfModelList;
    }

    /**
     * Creates a table model list from given Model list with selected values.
     *
     * @param currentPdfModel given Model
     * @return Model list with selected values
     */
    public static ObservableList<TablePdfModel> fillTableModel(ObservableList<TablePdfModel> currentPdfModel) {
        // Builds new row objects, so the input rows are not changed, and the results carry only a
        // value with no selection list. A row without states gets its own field name as value, so
        // "street" is filled with "street". A row with one state keeps it, a row with choices gets
        // its first state.
        ObservableList<TablePdfModel> filledTableModel = FXCollections.observableArrayList();

        for (TablePdfModel tablePdfModel : currentPdfModel) {
            if (tablePdfModel.getPdfSelection() == null || tablePdfModel.getPdfSelection().isEmpty()) {
                filledTableModel.add(new TablePdfModel(tablePdfModel.getPdfField(), Objects.toString(tablePdfModel.getPdfValue(), tablePdfModel.getPdfField())));
            } else {
                filledTableModel.add(new TablePdfModel(tablePdfModel.getPdfField(), tablePdfModel.getPdfSelection().get(0)));
            }
        }

        return filledTableModel;
    }

    /**
     * Generates result PDF with given Fields and Values.
     *
     * @param pdfFields Fields
     * @param fileIn    source PDF
     * @param fileOut   result PDF
     */
    public static void createPdf(List<TablePdfModel> pdfFields, String fileIn, String fileOut) {
        PdfReader reader = null;
        InputStream is = null;
        PdfStamper stamp = null;

        try {
            is = new FileInputStream(fileIn);
            reader = new PdfReader(is);
        } catch (IOException e) {
            DialogHelper.alertExceptionDialog("Error", "Ungültige PDF-Datei", "Die angegebene Quelldatei konnte nicht gelesen werden.", e, true);
            return;
        }

        try {
            stamp = new PdfStamper(reader, new FileOutputStream(fileOut));
            AcroFields form = stamp.getAcroFields();

            int size = pdfFields.size();
            for (int i = 0; i < size; i++) {
                //Avoid NPE, rows without a value leave their field as it is
                if (pdfFields.get(i) != null && pdfFields.get(i).getPdfValue() != null) {
                    // Rows are written in list order, so a later row with the same name overwrites
                    // the earlier value.
                    form.setField(pdfFields.get(i).getPdfField(), pdfFields.get(i).getPdfValue());
                }
            }

            // The stamper must be closed before the reader, because closing it writes the output
            // file from the reader's content.
            stamp.close();
            reader.close();
            is.close();
        } catch (Exception e) {
            DialogHelper.alertExceptionDialog("Error", "Fehler bei der PDF Erzeugung", "Es ist ein Problem beim erzeugen oder speichern des Ziel-PDF aufgetreten.", e, true);
        }
    }
}
