package de.pelveno.model;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;

/**
 * Simple Model holding PDF-Elements, Values and Selections
 * used for table model in main form.
 *
 */
public class TablePdfModel {

    /**
     * PDF Field Name.
     */
    protected String pdfField;

    /**
     * Current PDF Value of Field.
     */
    protected String pdfValue;

    /**
     * List of available values.
     */
    protected List<String> pdfSelection;

    /**
     * Constructor setting PDF Field.
     *
     * @param pdfField PDF Field
     */
    public TablePdfModel(String pdfField) {
        // Only the name is set. Value and selection stay null, as for fields without appearance
        // states.
        this.pdfField = pdfField;
    }

    /**
     * Constructor setting PDF Field and one String Value.
     *
     * @param pdfField    PDF Field
     * @param pdfSelected Value to be set to Field
     */
    public TablePdfModel(String pdfField, String pdfSelected) {
        this.pdfField = pdfField;
        this.pdfValue = pdfSelected;
    }

    /**
     * Constructor setting PDF Field and a list of possible Values as selection.
     *
     * @param pdfField     PDF Field
     * @param pdfSelection Selection List
     */
    public TablePdfModel(String pdfField, List<String> pdfSelection) {
        // A non-empty list here takes precedence over pdfValue in getPdfValues.
        this.pdfField = pdfField;
        this.pdfSelection = pdfSelection;
    }

    /**
     * Getter PDF Field.
     *
     * @return PDF Field
     */
    public String getPdfField() {
        return pdfField;
    }

    /**
     * Setter PDF Field.
     *
     * @param pdfField PDF Field
     */
    public void setPdfField(String pdfField) {
        this.pdfField = pdfField;
    }

    /**
     * Getter PDF Value. Sets the Value to be used in Table.
     *
     * @return PDF Value
     */
    public String getPdfValue() {
        return pdfValue;
    }

    /**
     * Setter PDF Value. Sets the used Value.
     *
     * @param pdfValue PDF Value
     */
    public void setPdfValue(String pdfValue) {
        this.pdfValue = pdfValue;
    }

    /**
     * Getter PDF Selection.
     *
     * @return PDF Selection
     */
    public List<String> getPdfSelection() {
        return pdfSelection;
    }

    /**
     * Setter PDF Selection.
     *
     * @param pdfSelection PDF Selection.
     */
    public void setPdfSelection(List<String> pdfSelection) {
        this.pdfSelection = pdfSelection;
    }

    /**
     * Getter Value to be retrieved in Table.
     * Fills either Combobox with selectile values or a
     * simple String Value
     *
     * @return Values
     */
    public Object getPdfValues() {
        // A new ComboBox is built on every call. It shows pdfValue, and the item chosen in it is
        // copied back to pdfValue.
        if (getPdfSelection() != null && !getPdfSelection().isEmpty()) {
            ComboBox<String> comboBox = new ComboBox<String>();
            comboBox.getItems().setAll(getPdfSelection());
            comboBox.setValue(getPdfValue());
            comboBox.valueProperty().addListener((observable, oldValue, newValue) -> setPdfValue(newValue));
            // Double.MAX_VALUE lets the box stretch to the cell width, and the 10.0 right padding
            // keeps a gap at the cell edge.
            comboBox.setPrefWidth(Double.MAX_VALUE);
            comboBox.setPadding(new Insets(0,10.0,0,0));
            return comboBox;
        }
        // This may be null for rows created with the name only.
        return getPdfValue();
    }

}
