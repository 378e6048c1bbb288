/*
 * Runs the full-screen play dialog: it shows a connecting overlay with the client's id, name and
 * owner, then splits the screen into four panes using the layout type and sizes in ClientData,
 * places the clock and hands the panes to a Player. The expected order is the FXML initialize,
 * then setMainApp and setDialogStage, then setConnecting and start; after start has run, the
 * started flag turns further setConnecting and start calls into no-ops. close and stop both stop
 * the Player, and close also closes the stage. A hidden keypad, opened by ten presses on a hidden
 * area, ends the program when the right digit code is entered.
 */
package net.lanbeno.dispy.client.view;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.lanbeno.dispy.client.MainApp;
import net.lanbeno.dispy.client.Player;
import net.lanbeno.dispy.client.Setting;
import net.lanbeno.dispy.lib.ClientData;

public class PlayDialogController {
    @FXML
    private AnchorPane root;
    @FXML
    private Pane holder;
    @FXML
    private BorderPane connecting;
    @FXML
    private Label id;
    @FXML
    private Label name;
    @FXML
    private Label owner;
    @FXML
    private ImageView background;
    @FXML
    private Label clock;
    /**
     * The four layout panes, created in start and passed to the Player; their order matches the
     * indexes used by data.cell and clockpos.
     */
    private Pane[] cell = new Pane[4];

    private MainApp mainApp;
    private Stage dialogStage;
    /**
     * 12-hour time with day name and AM/PM marker, in the default locale.
     */
    private DateTimeFormatter format = DateTimeFormatter.ofPattern("MM-dd (E) a hh:mm");
    private Player player;
    /**
     * Set by the first start call; from then on setConnecting and start return at once.
     */
    private boolean started = false;
    @FXML
    private BorderPane hidden;
    /**
     * Presses on the hidden area since the keypad last opened or closed.
     */
    private int hiddenCount = 0;
    /**
     * Digits typed on the hidden keypad; cleared whenever the keypad opens or closes.
     */
    private String pw = "";

    @FXML
    private void initialize() {
        // The background image always stretches to the root's size.
        background.fitWidthProperty().bind(root.widthProperty());
        background.fitHeightProperty().bind(root.heightProperty());
        updateClock();
        clock.setStyle("-fx-text-fill: white; -fx-font-size: 40;");
        // The clock stays hidden until start finds a place with room for it.
        clock.setVisible(false);
        connecting.setVisible(false);
    }

    public void close() {
        // Stops the Player before closing the stage; the null check makes repeat calls harmless.
        if (player != null) {
            player.stop();
            player = null;
        }
        dialogStage.close();
    }

    public void setMainApp(MainApp mainApp) {
        this.mainApp = mainApp;
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
        // holder takes the stage's size at this moment, so the stage should already have its final
        // size; holder is also the clock's target when clockpos names no cell.
        holder.setPrefSize(dialogStage.getWidth(), dialogStage.getHeight());
        // Window close requests go through close, so the Player is stopped too.
        dialogStage.setOnCloseRequest(e -> {
            close();
        });
    }

    public void setConnecting(Setting setting) {
        // Fills the overlay labels from the current ClientData; ignored once playback has started.
        if (started) {
            return;
        }
        ClientData data = setting.getData();
        id.setText("id = " + data.id);
        name.setText("name = " + data.name);
        owner.setText("owner = " + data.owner);
        connecting.setVisible(true);

    }

    public void start(Setting setting) {
        if (started) {
            return;
        }
        started = true;

        ClientData data = setting.getData();

        // A background name with no matching file in the background folder leaves the image
        // unchanged.
        if (data.background != null) {
            File f = new File(MainApp.DISPY_DIR, "background" + File.separator + data.background);
            if (f.exists()) {
                background.setImage(new Image(f.toURI().toString()));
            }
        }

        cell[0] = new Pane();
        cell[1] = new Pane();
        cell[2] = new Pane();
        cell[3] = new Pane();
        // data.cell holds four sizes whose meaning depends on data.type; any other type leaves
        // every pane at 0,0 with no preferred size set.
        switch (data.type) {
        // Four full-width bands stacked top to bottom, each cell[i] a height; e.g. heights 100,
        // 600, 300 and 80 put the panes at y 0, 100, 700 and 1000.
        case 1:
            cell[0].setLayoutX(0);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width,  data.cell[0]);
            cell[1].setLayoutX(0);
            cell[1].setLayoutY(data.cell[0]);
            cell[1].setPrefSize(data.width, data.cell[1]);
            cell[2].setLayoutX(0);
            cell[2].setLayoutY(data.cell[0] + data.cell[1]);
            cell[2].setPrefSize(data.width, data.cell[2]);
            cell[3].setLayoutX(0);
            cell[3].setLayoutY(data.cell[0] + data.cell[1] + data.cell[2]);
            cell[3].setPrefSize(data.width, data.cell[3]);
            break;
        // A top band of height cell[0], then three columns of widths cell[1], cell[2] and cell[3]
        // filling the rest of the height.
        case 2:
            cell[0].setLayoutX(0);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width,  data.cell[0]);
            cell[1].setLayoutX(0);
            cell[1].setLayoutY(data.cell[0]);
            cell[1].setPrefSize(data.cell[1], data.height - data.cell[0]);
            cell[2].setLayoutX(data.cell[1]);
            cell[2].setLayoutY(data.cell[0]);
            cell[2].setPrefSize(data.cell[2], data.height - data.cell[0]);
            cell[3].setLayoutX(data.cell[1] + data.cell[2]);
            cell[3].setLayoutY(data.cell[0]);
            cell[3].setPrefSize(data.cell[3], data.height - data.cell[0]);
            break;
        // A top band, then a row of height cell[2] split into a left part of width cell[1] and a
        // right part taking the rest, then a bottom band of height cell[3].
        case 3:
            cell[0].setLayoutX(0);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width,  data.cell[0]);
            cell[1].setLayoutX(0);
            cell[1].setLayoutY(data.cell[0]);
            cell[1].setPrefSize(data.cell[1], data.cell[2]);
            cell[2].setLayoutX(data.cell[1]);
            cell[2].setLayoutY(data.cell[0]);
            cell[2].setPrefSize(data.width - data.cell[1], data.cell[2]);
            cell[3].setLayoutX(0);
            cell[3].setLayoutY(data.cell[0] + data.cell[2]);
            cell[3].setPrefSize(data.width, data.cell[3]);
            break;
        // A top band, then a left column of width cell[1] beside two stacked right parts of
        // heights cell[2] and cell[3].
        case 4:
            cell[0].setLayoutX(0);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width,  data.cell[0]);
            cell[1].setLayoutX(0);
            cell[1].setLayoutY(data.cell[0]);
            cell[1].setPrefSize(data.cell[1], data.cell[2] + data.cell[3]);
            cell[2].setLayoutX(data.cell[1]);
            cell[2].setLayoutY(data.cell[0]);
            cell[2].setPrefSize(data.width - data.cell[1], data.cell[2]);
            cell[3].setLayoutX(data.cell[1]);
            cell[3].setLayoutY(data.cell[0] + data.cell[2]);
            cell[3].setPrefSize(data.width - data.cell[1], data.cell[3]);
            break;
        // Type 4 mirrored: the cell[1]-wide column sits at the right edge.
        case 5:
            cell[0].setLayoutX(0);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width,  data.cell[0]);
            cell[1].setLayoutX(data.width - data.cell[1]);
            cell[1].setLayoutY(data.cell[0]);
            cell[1].setPrefSize(data.cell[1], data.cell[2] + data.cell[3]);
            cell[2].setLayoutX(0);
            cell[2].setLayoutY(data.cell[0]);
            cell[2].setPrefSize(data.width - data.cell[1], data.cell[2]);
            cell[3].setLayoutX(0);
            cell[3].setLayoutY(data.cell[0] + data.cell[2]);
            cell[3].setPrefSize(data.width - data.cell[1], data.cell[3]);
            break;
        // A top row of height cell[0] whose right part is cell[1] wide, then two full-width bands
        // of heights cell[2] and cell[3].
        case 6:
            cell[0].setLayoutX(0);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width - data.cell[1], data.cell[0]);
            cell[1].setLayoutX(data.width - data.cell[1]);
            cell[1].setLayoutY(0);
            cell[1].setPrefSize(data.cell[1], data.cell[0]);
            cell[2].setLayoutX(0);
            cell[2].setLayoutY(data.cell[0]);
            cell[2].setPrefSize(data.width, data.cell[2]);
            cell[3].setLayoutX(0);
            cell[3].setLayoutY(data.cell[0] + data.cell[2]);
            cell[3].setPrefSize(data.width, data.cell[3]);
            break;
        // A top row as in type 6, then a row of height cell[2] whose right part is cell[3] wide.
        case 7:
            cell[0].setLayoutX(0);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width - data.cell[1], data.cell[0]);
            cell[1].setLayoutX(data.width - data.cell[1]);
            cell[1].setLayoutY(0);
            cell[1].setPrefSize(data.cell[1], data.cell[0]);
            cell[2].setLayoutX(0);
            cell[2].setLayoutY(data.cell[0]);
            cell[2].setPrefSize(data.width - data.cell[3], data.cell[2]);
            cell[3].setLayoutX(data.width - data.cell[3]);
            cell[3].setLayoutY(data.cell[0]);
            cell[3].setPrefSize(data.cell[3], data.cell[2]);
            break;
        // Three stacked left bands of heights cell[0] to cell[2] beside a right column of width
        // cell[3] as tall as all three.
        case 8:
            cell[0].setLayoutX(0);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width - data.cell[3], data.cell[0]);
            cell[1].setLayoutX(0);
            cell[1].setLayoutY(data.cell[0]);
            cell[1].setPrefSize(data.width - data.cell[3], data.cell[1]);
            cell[2].setLayoutX(0);
            cell[2].setLayoutY(data.cell[0] + data.cell[1]);
            cell[2].setPrefSize(data.width - data.cell[3], data.cell[2]);
            cell[3].setLayoutX(data.width - data.cell[3]);
            cell[3].setLayoutY(0);
            cell[3].setPrefSize(data.cell[3], data.cell[0] + data.cell[1] + data.cell[2]);
            break;
        // Type 8 mirrored: the cell[3]-wide column is on the left and the bands start at x =
        // cell[3].
        case 9:
            cell[0].setLayoutX(data.cell[3]);
            cell[0].setLayoutY(0);
            cell[0].setPrefSize(data.width - data.cell[3], data.cell[0]);
            cell[1].setLayoutX(data.cell[3]);
            cell[1].setLayoutY(data.cell[0]);
            cell[1].setPrefSize(data.width - data.cell[3], data.cell[1]);
            cell[2].setLayoutX(data.cell[3]);
            cell[2].setLayoutY(data.cell[0] + data.cell[1]);
            cell[2].setPrefSize(data.width - data.cell[3], data.cell[2]);
            cell[3].setLayoutX(0);
            cell[3].setLayoutY(0);
            cell[3].setPrefSize(data.cell[3], data.cell[0] + data.cell[1] + data.cell[2]);
            break;
        }
        // All four panes are added even when the type matched no case.
        holder.getChildren().add(cell[0]);
        holder.getChildren().add(cell[1]);
        holder.getChildren().add(cell[2]);
        holder.getChildren().add(cell[3]);

        // clockcolor is stored with alpha first; move it to the end for Color.valueOf
        clock.setTextFill(Color.valueOf("#" + data.clockcolor.subSequence(2, 8) + data.clockcolor.subSequence(0, 2)));
        // clockpos: cell index digit, then horizontal and vertical alignment
        int p = data.clockpos.charAt(0) - '0';
        Pane c;
        // A digit outside 0 to 3, or any non-digit character, makes holder the target.
        if ((p < 0) || (p >= cell.length)) {
            c = holder;
        } else {
            c = cell[p];
        }
        char horizontal = data.clockpos.charAt(1);
        char vertical = data.clockpos.charAt(2);
        // 'c' centers and 'l' left-aligns; any other letter right-aligns, using the label's
        // current width.
        switch (horizontal) {
        case 'c':
            clock.setLayoutX(c.getLayoutX() + (c.getPrefWidth() - clock.getWidth()) / 2);
            break;
        case 'l':
            clock.setLayoutX(c.getLayoutX());
            break;
        default:
            clock.setLayoutX(c.getLayoutX() + c.getPrefWidth() - clock.getWidth());
            break;
        }
        // 'b' aligns to the bottom and 't' to the top; anything else centers vertically.
        switch (vertical) {
        case 'b':
            clock.setLayoutY(c.getLayoutY() + c.getPrefHeight() - clock.getHeight());
            break;
        case 't':
            clock.setLayoutY(c.getLayoutY());
            break;
        default:
            clock.setLayoutY(c.getLayoutY() + (c.getPrefHeight() - clock.getHeight()) / 2);
            break;
        }
        // Shown only when enabled and the target has a positive preferred size, so a zero-size
        // cell, or a pane whose type set no size, keeps the clock hidden.
        if (data.clock && (c.getPrefWidth() > 0) && (c.getPrefHeight() > 0)) {
            clock.setVisible(true);
        }

        // The Player gets the panes only after they are placed and attached to holder.
        player = new Player(mainApp, setting);
        player.start(cell);
        // The connecting overlay stays two seconds more, without blocking the FX thread.
        PauseTransition pause = new PauseTransition(Duration.seconds(2));
        pause.setOnFinished(e -> connecting.setVisible(false));
        pause.play();
    }

    public void stop() {
        // Stops playback but leaves the dialog open; the null check makes a second call do
        // nothing.
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    public void updateClock() {
        // Reads the time once per call; within this class only initialize calls it, so any later
        // refresh depends on outside callers.
        clock.setText(LocalDateTime.now().format(format));
    }

    public WritableImage snapshot() {
        // Renders the whole dialog, background and clock included, into a new image.
        return root.snapshot(new SnapshotParameters(), null);
    }

    @FXML
    private void actionHidden() {
        // The tenth press opens the keypad and resets both the count and the typed digits.
        hiddenCount++;
        if (hiddenCount >= 10) {
            hiddenCount = 0;
            pw = "";
            hidden.setVisible(true);
        }
    }

    @FXML
    private void actionHiddenKey(ActionEvent ev) {
        // Keys are told apart by their button text: digits append to pw, and any other button ends
        // entry.
        Button button = (Button)ev.getSource();
        String key = button.getText();
        switch(key) {
        case "0":
        case "1":
        case "2":
        case "3":
        case "4":
        case "5":
        case "6":
        case "7":
        case "8":
        case "9":
            pw += key;
            break;
        default:
            // The code is checked before pw is cleared, so the non-digit key acts as enter.
            checkExit();
            hiddenCount = 0;
            pw = "";
            hidden.setVisible(false);
            break;
        }
    }

    private void checkExit() {
        // Compares the typed digits with a fixed code and, on a match, ends the JVM at once.
        if (pw.equals("2018")) {
            System.exit(0);
        }
    }
}
