package de.pelveno.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextArea;

/**
 * Dialog Helper class.
 * Shows error dialogs in main form.
 *
 */
public class DialogHelper {

    /**
     * Shows a modal error dialog, optionally with the stack trace of the exception.
     *
     * @param title          dialog title
     * @param header         header text
     * @param content        content text
     * @param e              exception, may be null
     * @param showStackTrace show the stack trace of the exception
     */
    public static void alertExceptionDialog(String title, String header, String content, Exception e, boolean showStackTrace) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        if (showStackTrace && e != null) {
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            TextArea textArea = new TextArea(stackTrace.toString());
            textArea.setEditable(false);
            alert.getDialogPane().setExpandableContent(textArea);
        }

        alert.showAndWait();
    }
}
