package net.lanbeno.dispy.client;

import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import net.lanbeno.dispy.client.util.ClientUtil;
import net.lanbeno.dispy.client.view.PlayDialogController;
import net.lanbeno.dispy.lib.ClientData;
import net.lanbeno.dispy.lib.Log;
import net.lanbeno.dispy.lib.Util;

public class MainApp extends Application {

	/**
	 * When APPDATA is unset, java.io.File treats the null parent as absent, so this resolves to
	 * "DispY" relative to the working directory.
	 */
	public static final File DISPY_DIR = new File(System.getenv("APPDATA"), "DispY");
	static {
		DISPY_DIR.mkdirs();
		System.out.println("DISPY_DIR : " + DISPY_DIR.getAbsolutePath());

		// overwrite out pipeline
		if (new File(System.getProperty("user.dir")).getName().equals("app")) {
			try {
				System.setOut(new PrintStream(new File(DISPY_DIR, "log.txt"), "UTF-8"));
			} catch (Exception e) {
				Log.out(e);
			}
		}
	}

	private Stage primaryStage;
	private BorderPane rootLayout;
	private Setting setting;
	private Server server;
	private PlayDialogController playController;

	@Override
	public void start(Stage primaryStage) throws Exception {
		this.primaryStage = primaryStage;
		setting = new Setting();
		server = new Server(this, setting);
		new UsbDetector().start(); // watch path from usb insert/unplug

		initRootLayout();
		showConnectingDialog();
	}

	private void initRootLayout() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("view/RootLayout.fxml"));
			rootLayout = loader.load();
			Scene scene = new Scene(rootLayout);

			scene.setCursor(Cursor.NONE); // hide cursor
			scene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if (event.getCode() == KeyCode.ESCAPE) {
						System.exit(0);
					}
				}
			});

			primaryStage.setScene(scene);
			Rectangle2D screen = setting.getScreen();
			primaryStage.setX(screen.getMinX());
			primaryStage.setY(screen.getMinY());
			primaryStage.setWidth(screen.getWidth());
			primaryStage.setHeight(screen.getHeight());
			// Parks the pointer at the far bottom-right corner so it stays out of view alongside
			// Cursor.NONE. If Robot fails, the error is logged and startup continues.
			try {
				(new Robot()).mouseMove((int) screen.getMaxX(), (int) screen.getMaxY());
			} catch (Exception e) {
				Log.out(e);
			}

			primaryStage.initStyle(StageStyle.UNDECORATED); // no menu bar
			primaryStage.setAlwaysOnTop(true); // comment this out if remote
												// deskop
			primaryStage.show();

			// Every 10 seconds this raises the window above others and refreshes the dialog clock.
			// The loop never ends; stop() relies on System.exit to end it.
			new Thread() {
				@Override
				public void run() {
					while (true) {
						ClientUtil.sleep(10 * 1000);
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								primaryStage.toFront(); // bring my window to
														// front on top
								if (playController != null) {
									playController.updateClock();
								}
							}
						});
					}
				}
			}.start();

		} catch (Exception e) {
			Log.out(e);
		}
	}

	/**
	 * Runs on a background thread. It opens the dialog after 2 s, connects if needed, then polls
	 * once per second until both name and owner are set before starting playback.
	 */
	private void showConnectingDialog() {
		new Thread() {
			@Override
			public void run() {
				ClientUtil.sleep(2 * 1000);
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						showLoadingDialog();
					}
				});

				// restart() disconnects first, so this branch reconnects after every restart.
				if (!server.isConnected()) {
					ClientUtil.sleep(1000);
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (playController != null) {
								playController.setConnecting(setting);
							}
						}
					});
					server.connect();
					ClientUtil.sleep(1000);
				}

				ClientData data = setting.getData(); // name and owner id empty
														// before register
				while (data.name.isEmpty() || data.owner.isEmpty()) {
					ClientUtil.sleep(1000); // wait dispy assigns info
				}

				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (playController != null) {
							playController.setConnecting(setting);
							playController.start(setting);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Must run on the FX thread. Closing an open dialog makes its showAndWait below return, and
	 * the code after it calls showConnectingDialog, which reopens the dialog 2 s later.
	 */
	public void showLoadingDialog() {
		if (playController != null) {
			playController.close();
			return; // calls showLoadingDialog later
		}

		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("view/PlayDialog.fxml"));
			AnchorPane pane = loader.load();

			final Stage dialogStage = new Stage();
			dialogStage.initStyle(StageStyle.UNDECORATED); // no menu bar
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(primaryStage);
			dialogStage.setX(primaryStage.getX());
			dialogStage.setY(primaryStage.getY());
			dialogStage.setWidth(primaryStage.getWidth());
			dialogStage.setHeight(primaryStage.getHeight());

			Scene scene = new Scene(pane);
			scene.getStylesheets().add(MainApp.class.getResource("/css/application.css").toExternalForm());
			dialogStage.setScene(scene);

			scene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if (event.getCode() == KeyCode.ESCAPE) {
						dialogStage.close();
					}
				}
			});

			playController = loader.getController();
			playController.setMainApp(this);
			playController.setDialogStage(dialogStage);
			// This nested wait keeps FX events flowing. The lines after it are the only place the
			// controller is cleared and the cycle re-armed.
			dialogStage.showAndWait(); // blocking until play window is closed
			playController.stop();
			playController = null;
			showConnectingDialog();
		} catch (Exception e) {
			Log.out(e);
		}
	}

	public void requestPlay() {
		restart();
	}

	// run the installer silently
	public void install(File file) {
		try {
			Runtime.getRuntime().exec(new String[] { file.getAbsolutePath(), "/SILENT" });
			// Exits only if exec succeeded, so the silent installer can replace this app's files.
			System.exit(0); // need to exit app from now on
		} catch (Exception e) {
			Log.out(e);
		}
	}

	public void uninstall() {
		try {
			// The uninstaller is looked up in the parent of the working directory.
			Runtime.getRuntime().exec(new String[] { (new File("../unins000.exe")).getAbsolutePath(), "/SILENT" });
			System.exit(0); // need to exit app from now on
		} catch (Exception e) {
			Log.out(e);
		}
	}

	public void snapshot(String user) {
		if (playController != null) {
			// The snapshot is taken on the calling FX thread; only encoding and sending run in the
			// background.
			final WritableImage image = playController.snapshot();
			new Thread() {
				@Override
				public void run() {
					File file = new File(MainApp.DISPY_DIR, "snapshot.jpg");
					try {
						BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
						int width = (int) image.getWidth();
						int height = (int) image.getHeight();
						// JPEG has no alpha channel, so pixels are copied into an RGB image before
						// writing. Each call overwrites the same snapshot.jpg.
						int[] pixels = bufferedImage.getRGB(0, 0, width, height, null, 0, width);
						BufferedImage jpgImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
						jpgImage.setRGB(0, 0, width, height, pixels, 0, width);
						ImageIO.write(jpgImage, "jpg", file);
						server.sendSnapshot(user, file);
					} catch (Exception e) {
						Log.out(e);
					}
				}
			}.start();
		}
	}

	public void restart() {
		// Disconnecting before closing ensures the reopen path sees no connection and reconnects.
		server.disconnect(); // prepare lost connection to be as init condition
								// before closing dialog

		if (playController != null) {
			playController.close();
		}

	}

	public void reboot() { // for windows only
		try {
			// -t 0 -r -f restarts immediately and force-closes running programs.
			Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "shutdown -t 0 -r -f" });
		} catch (Exception e) {
			Log.out(e);
		}
	}

	@Override
	public void stop() throws Exception {
		// Exits the JVM so the endless polling threads do not keep it alive.
		System.exit(0);
	}

	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Detects drives by comparing the count of roots once per second. Replacing one drive with
	 * another between polls goes unnoticed.
	 */
	private class UsbDetector extends Thread {

		private File[] oldListRoot = File.listRoots();

		@Override
		public void run() {
			while (true) {
				try {
					ClientUtil.sleep(1000);
					File[] newListRoot = File.listRoots();

					if (newListRoot.length > oldListRoot.length) {
						File root = diff(oldListRoot, newListRoot);
						Log.out("(main) usb attached : " + root.getAbsolutePath());
						oldListRoot = newListRoot;
						// Only a file named smt.export at the drive root triggers an import.
						File smtFile = new File(root, "smt.export");
						if (smtFile.isFile()) {
							copyPlay(smtFile); // reloads the dialog itself
						}

					} else if (newListRoot.length < oldListRoot.length) {
						File root = diff(oldListRoot, newListRoot);
						Log.out("(main) usb detached : " + root.getAbsolutePath());
						oldListRoot = newListRoot;
					}
				} catch (Exception e) {
					Log.out(e);
				}
			}
		}

		/**
		 * Returns the first root present in only one array, checking removed roots before added
		 * ones. Returns null when both hold the same roots.
		 */
		private File diff(File[] oldRoot, File[] newRoot) {
			Log.out("(main) drives: " + Arrays.toString(oldRoot) + " -> " + Arrays.toString(newRoot));
			for (File a : oldRoot) {
				boolean equal = false;
				for (File b : newRoot) {
					if (Objects.equals(a, b)) {
						equal = true;
						break;
					}
				}
				if (!equal) {
					return a;
				}
			}
			for (File a : newRoot) {
				boolean equal = false;
				for (File b : oldRoot) {
					if (Objects.equals(a, b)) {
						equal = true;
						break;
					}
				}
				if (!equal) {
					return a;
				}
			}
			return null;
		}

		/**
		 * The trailing separator keeps a sibling such as ".../playlist2" from matching
		 * ".../playlist". Canonical paths resolve "..", so "playlist/../x" is outside. The base
		 * itself is not inside.
		 */
		private boolean isInside(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}

		/**
		 * .setting.txt line 1 is type, lines 2–5 are four cell ints, and lines 6–9 are up to four
		 * play names. A missing numeric line makes parseInt throw, and nothing is saved.
		 */
		private void copyPlay(File smtFile) {
			File playDir = new File(MainApp.DISPY_DIR, "playlist");
			playDir.mkdirs();

			if (Util.unzip(smtFile, playDir)) {
				File settingFile = new File(playDir, ".setting.txt");
				if (settingFile.isFile()) {
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(new FileInputStream(settingFile), "UTF-8"));
						int type = Integer.parseInt(reader.readLine());
						int[] cell = new int[4];
						for (int i = 0; i < 4; ++i) {
							cell[i] = Integer.parseInt(reader.readLine());
						}
						String[] play = new String[4];
						try {
							for (int i = 0; i < 4; ++i) {
								play[i] = reader.readLine();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						reader.close();

						ClientData clientData = setting.getData();
						clientData.type = type;
						for (int i = 0; i < 4; ++i) {
							clientData.cell[i] = cell[i];
							// Unzipped entries "0".."3" are renamed only to names that stay inside
							// playDir. Otherwise the slot keeps its numeric name.
							if (play[i] != null && !play[i].isEmpty() && isInside(playDir, new File(playDir, play[i]))) {
								clientData.play[i] = play[i];
								Util.mv(new File(playDir, String.valueOf(i)), new File(playDir, play[i]));
							} else {
								clientData.play[i] = String.valueOf(i);
							}
						}
						setting.saveData();
						server.sendPlayData();
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								showLoadingDialog();
							};
						});
					} catch (Exception e) {
						Log.out(e);
					}
				}
			}
		}
	}
}
