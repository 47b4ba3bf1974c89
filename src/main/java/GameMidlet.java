/*
 * Starts the game once: the first construction creates the shared GameScreen and a thread that
 * runs GameController.run until it returns, then shuts the screen down and destroys the app, while
 * a later construction only shows the existing screen. startApp and pauseApp forward to the
 * screen's show and hide handlers, and the constructor fills static billing strings from
 * application properties.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet implements Runnable {

	private Thread gameThread;
	private static boolean initialized = false;
	public static GameScreen canvas;

	public GameMidlet() {
		if (!(initialized)) {
			canvas = new GameScreen(this);
			initialized = true;
			this.gameThread = new Thread(this);
			this.gameThread.start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
		
		// 读取全局配置
		smsChannel = this.getAppProperty("SMS-Channel");
		smsGameId = this.getAppProperty("SMS-GameId");
		
		// An absent or empty property falls back to a fixed default, so these statics are not null
		// once the constructor has run.
		if (smsChannel == null || smsChannel.length() <= 0) {
			smsChannel = "99E";
		}
		
		serviceNumber = "1066000000";
		commandCode = "BX";
		priceCode = "20";
		priceText = "2元";

		if (smsGameId == null || smsGameId.length() <= 0) {
			smsGameId = "000000";
		}
	}// constructor

	public static String smsChannel;
	public static String serviceNumber;
	public static String commandCode;
	public static String priceCode;
	public static String priceText;
	public static String smsGameId;

	public final void startApp() {
		canvas.showNotify();
	}

	public final void destroyApp(final boolean unconditional) {
	}

	public final void exit() {
		notifyDestroyed();
	}

	public final void pauseApp() {
		canvas.hideNotify();
	}

	public final void run() {
		GameController.run();
		canvas.shutdown();
		canvas = null;
		exit();
	}
}// class GameMidlet
