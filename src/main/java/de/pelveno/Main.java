package de.pelveno;

import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Main Application class. Launching the main controller
 * PdfFormFiller.fxml
 *
 */
public class Main extends Application {

    /**
     * Loading Application Controller.
     *
     * @param primaryStage Main Stage
     * @throws Exception Exception
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        // The leading slash makes the FXML resolve from the classpath root.
        Parent root = FXMLLoader.load(getClass().getResource("/fxml/PdfFormFiller.fxml"));
        primaryStage.setTitle("PdfFormFiller");
        primaryStage.getIcons().add(new Image("/icons/pdficon64.png"));
        // The window is fixed at 720 by 780, and resizing is switched off.
        primaryStage.setScene(new Scene(root, 720, 780));
        primaryStage.setResizable(false);
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Resource Bundle Getter
     *
     * @param resourceBundlePath Resource Bundle Path
     * @return Resource Bundle
     */
    public static ResourceBundle getResourceBundle(final String resourceBundlePath) {
        // Looks up the bundle for the default locale. It throws MissingResourceException if no
        // bundle exists.
        return ResourceBundle.getBundle(resourceBundlePath);
    }

}
