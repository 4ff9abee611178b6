package de.pelveno.utils;

import de.pelveno.model.TablePdfModel;

import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;

/**
 * PDF Java Code generator Helper class.
 * Code is pretty much just a boilerplate with a
 * setField call for each field value.
 *
 */
public class CodeHelper {

    /**
     * Generating the java code for PDF reading
     * out a custom fieldlist along the file path parameters.
     *
     * @param fieldList   List containing the fields
     * @param inputFile   input file
     * @param outputFile  output file
     * @return Generated Java Code
     */
    public static String generateJavaCode(ObservableList<TablePdfModel> fieldList, String inputFile, String outputFile) {
        // Paths, names and values are inserted between quotes, with backslashes and quotes
        // escaped, so a Windows path such as C:\forms\a.pdf stays a valid string literal.
        StringBuilder code = new StringBuilder();

        code.append("package test.pdf;\n\n");

        /*
         * Imports for iText 2.x and 5.x
         */
        code.append("import java.io.FileInputStream;\n");
        code.append("import java.io.FileOutputStream;\n");
        code.append("import java.io.IOException;\n");
        code.append("import java.io.InputStream;\n");
        code.append("import java.util.HashMap;\n");
        code.append("import java.util.Iterator;\n");
        code.append("import java.util.Set;\n\n");
        code.append("// iText 5\n");
        code.append("// import com.itextpdf.text.pdf.AcroFields;\n");
        code.append("// import com.itextpdf.text.pdf.PdfReader;\n");
        code.append("// import com.itextpdf.text.pdf.PdfStamper;\n\n");
        code.append("// iText 2\n");
        // The generated class compiles against iText 2 (com.lowagie). Switching to iText 5 means
        // swapping the commented imports with the active ones.
        code.append("import com.lowagie.text.pdf.AcroFields;\n");
        code.append("import com.lowagie.text.pdf.PdfReader;\n");
        code.append("import com.lowagie.text.pdf.PdfStamper;\n\n");

        code.append("public class FillPdf {\n");

        code.append("\tpublic static void main(String[] argv) {\n");
        code.append("\t\tPdfReader reader = null;\n");
        code.append("\t\tInputStream is = null;\n");
        code.append("\t\tPdfStamper stamp = null;\n");

        // add input and output path
        code.append("\t\tString fileNameIn = " + "\"" + escape(inputFile) + "\"" + ";\n");
        code.append("\t\tString fileNameOut = " + "\"" + escape(outputFile) + "\"" + ";\n");

        code.append("\t\ttry {\n");
        code.append("\t\t\tis = new FileInputStream(fileNameIn);\n");
        code.append("\t\t\treader = new PdfReader(is);\n");
        code.append("\t\t} catch (IOException e) {\n");
        code.append("\t\t\te.printStackTrace();\n");
        code.append("\t\t}\n\n");

        code.append("\t\ttry {\n");

        code.append("\t\t\tstamp = new PdfStamper(reader, new FileOutputStream(fileNameOut));\n");
        code.append("\t\t\tAcroFields form = stamp.getAcroFields();\n\n");

        code.append("\t\t\t// set form params\n");

        // Rows are emitted in list order, with one setField line each.
        int size = fieldList.size();
        for (int i = 0; i < size; i++) {
            // Avoid NPE and empty field names!
            if (fieldList.get(i) != null && StringUtils.isNotBlank(fieldList.get(i).getPdfField())) {
                // Addd Constant information as comments
                if (fieldList.get(i).getPdfSelection() != null && !fieldList.get(i).getPdfSelection().isEmpty()) {
                    // Lists every state, each followed by a separator, for example: // Konstanten:
                    // "A" | "B" |
                    code.append("\t\t\t// Konstanten: ");
                    for (String selectionValue : fieldList.get(i).getPdfSelection()) {
                        code.append("\"" + selectionValue + "\" | ");
                    }
                    code.append("\n");
                }
                // A null value is concatenated as the text null, giving form.setField("x",
                // "null").
                code.append("\t\t\tform.setField(" + "\"" + escape(fieldList.get(i).getPdfField()) + "\", " + "\"" + escape(fieldList.get(i).getPdfValue()) + "\"" + ");" + "\n");
            }
        }

        code.append("\n");

        // The emitted close calls sit inside the try. In the generated program they run only when
        // no exception occurred before them.
        code.append("\t\t\t// Please optimize to finally block\n");
        code.append("\t\t\tstamp.close();\n");
        code.append("\t\t\treader.close();\n");
        code.append("\t\t\tis.close();\n");

        code.append("\t\t} catch (Exception e) {\n");
        code.append("\t\t\te.printStackTrace();\n");
        code.append("\t\t}\n");
        code.append("\t}\n");

        code.append("}");

        return code.toString();
    }

    /**
     * Escapes backslashes and quotes for use within a Java string literal.
     *
     * @param text text, null gives "null"
     * @return escaped text
     */
    private static String escape(String text) {
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
